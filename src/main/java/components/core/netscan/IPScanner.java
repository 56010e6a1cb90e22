/*
 * Finds reachable IPv4 hosts by pinging each address in the configured ranges on a fixed thread
 * pool. startIPScan sizes the pool and a countdown latch from the total address count, then starts
 * run on its own thread. run skips some addresses and gives each of the others to a worker. Every
 * address counts the shared latch down once. Workers put the devices that answer into
 * foundDevices, which the caller drains while polling isFinished; waitFinished blocks until the
 * latch reaches zero and then shuts the pool down.
 */
package components.core.netscan;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.net.IPRange;
import components.common.net.IPv4Range;
import components.common.net.NetworkTypeEnum;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.handler.LogHandler;
import components.core.locale.RestLocalizer;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IPScanner implements Runnable {

    /**
     * Replaced with a new list by each runIPv4Scan. Workers append to it from pool threads, and
     * DeviceScan removes entries as it consumes them.
     */
    public DeviceList foundDevices;

    /**
     * Runnable used to do the ping stuff for one device and to get the name
     * A worker will be created for each IP address, which should be pinged.
     */

    private class worker implements Runnable {

        /**
         * The latch shared with the scanner; each worker counts it down once when it ends.
         */
        public CountDownLatch countDown;
         private InetAddress addr;

        /**
         * @param addr      InetAddress to be pinged
         * @param countDown CountDownLatch which will be decreased after run method finished
         */
        public worker(InetAddress addr, CountDownLatch countDown, RestLocalizer localizer, ExecutorService threadPool) {
            this.addr = addr;
            this.countDown = countDown;
            this.localizer = localizer;
        }

        /**
         * This initializer runs before the constructor body, which then replaces the value with
         * the localizer passed in.
         */
        private RestLocalizer localizer = ThreadLocalizer.getRestLocalizer();

        /**
         * Counts ping attempts; the loop below stops after two.
         */
        private int pingCount = 0;

        /**
         * Delay in ms before the first ping; 0 means no delay.
         */
        private int sleepTime = 0;

        @Override
        public void run() {
            boolean acquired = false;
            try {
                    boolean reachable = false;
                    // The pool thread is named after the address being pinged and set to minimum
                    // priority.
                    Thread.currentThread().setName("ICMP: "+this.addr.getHostAddress());
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    // Optional delay before sending the ping
                    if (sleepTime> 0) {
                        Thread.sleep(sleepTime);
                    }
                    LogHandler.getHandler(LogManager.logger).logScan.finest( new String ("Sending ping to device: " + this.addr.getHostAddress()));
                    // When echo is skipped, every address is treated as reachable, so a device is
                    // created for each one without any ping.
                    if (ConfigManager.getCurrentConfig().getSystemConfig().isSkipEcho()) {
                        // Skip Echo (ICMP) Scan only search for open SNMP Ports
                        reachable = true;
                    } else {
                        // Tries isReachable up to twice, with a 50 ms pause after each failure. An
                        // exception from isReachable counts as unreachable. With the default 2500
                        // ms timeout, an address that never answers takes about 5.1 s.
                        while((!reachable) && pingCount < 2) {
                            pingCount++;
                            try {
                                reachable = addr.isReachable(icmpTimeout);
                            } catch (Exception ex) {}

                            if(!reachable) {
                                LogHandler.getHandler(LogManager.logger).logScan.finest( new String ("Resending ping to device: " + this.addr.getHostAddress()));
                                Thread.sleep(50);
                            }
                        }
                    }

                    if (reachable) {
                        NetworkDevice device = new NetworkDevice(ConfigManager.getCurrentConfig().getAgentId());
                        if (this.addr instanceof Inet4Address) {
                            device.ipAddressType = NetworkTypeEnum.IPV4.getValue();
                        } else if (this.addr instanceof Inet6Address) {
                            device.ipAddressType = NetworkTypeEnum.IPV6.getValue();
                        } else {
                            device.ipAddressType = NetworkTypeEnum.Unsupported.getValue();
                        }

                        // ipAddress is the literal address. hostName comes from a reverse lookup,
                        // and getCanonicalHostName gives back the literal when the lookup fails.
                        device.ipAddress = device.hostName = this.addr.getHostAddress();
                        device.hostName = this.addr.getCanonicalHostName();

                        if (StringUtils.isNullOrEmpty(device.hostName)) {
                            device.hostName = this.addr.getHostName();
                        }

                        device.deviceAdded = new Timestamp(new Date().getTime());

                        // A resolved name gives its first label, so "printer1.office.local"
                        // becomes "printer1". Without a name, the IP address is used.
                        if (!device.ipAddress.equals(device.hostName)) {
                            device.name = device.hostName.split("\\.")[0];
                        } else {
                            device.name = device.ipAddress;
                        }
                        foundDevices.add(device);
                        LogHandler.getHandler(LogManager.logger).logScan.info(String.format(localizer.deviceFound, device.ipAddress, device.name));
                    }
            } catch (Exception e) {
                // Any other error is printed and dropped, so one failing address does not stop the
                // scan.
                e.printStackTrace();
            } finally {
                // The latch is counted down on every exit path, so a failed worker cannot leave
                // waitFinished blocked.
                if (!acquired) this.countDown.countDown();
            }
        }
    }

    // declare and initialize needed variables and constants
    private ThreadPoolExecutor executor = null;
    /**
     * Sized to totalAddressCount; run or a worker counts it down once for each address.
     */
    private CountDownLatch countDown = null;
    /**
     * Sets both the ping pool size and the SNMP batch thread count in DeviceScan. runIPv4Scan can
     * raise it for large scans but never lowers it.
     */
    public int numberofThreads = 254;  // Set Default number of Threads for Scanning
    public int icmpTimeout = 2500;  // Set the icmp request Timeout in ms
    /**
     * Polling interval in ms used by DeviceScan while it waits for devices.
     */
    public int loopTime = 5000;     // Set the Time for one Loop Run
    /**
     * When true, run goes on a new thread and startIPScan returns at once; otherwise startIPScan
     * blocks until every address has been submitted.
     */
    private static boolean runthreaded= true;

    private List<IPv4Range> ip4RangeList = new ArrayList<IPv4Range>();

    /**
     * Sum of the remaining addresses of all valid ranges; also the starting count of the latch.
     */
    public int totalAddressCount = 0;

    /**
     * Start a netscan over the configured IP ranges.
     *
     * @throws InterruptedException
     */
    public void startIPScan(ScanSettings settings) throws InterruptedException {

        // Only the IPv4 ranges are scanned.
        runIPv4Scan();

    }

    public void addIPNet(String addr) {
        this.addIPv4Net(addr);
    }

    public void addIPNet(String addr, String mask) {
        this.addIPv4Net(addr, mask);

    }

    public void addIPRange(String addrStart, String addrEnd) {
        this.addIPv4Range(addrStart, addrEnd);
    }

    /**
     * Casts to IPv4Range, so any other IPRange type throws ClassCastException.
     */
    public void addIPRange(IPRange range) {
        this.addIPv4Range((IPv4Range) range);
    }

    public void addIPv4Net(String addr) {
        IPv4Range r = new IPv4Range(addr, false);
        this.ip4RangeList.add(r);
    }

    public void addIPv4Net(String addr, String mask) {
        IPv4Range r = new IPv4Range(addr, mask, false);
        this.ip4RangeList.add(r);
    }

    public void addIPv4Range(String addrStart, String addrEnd) {
        IPv4Range r = new IPv4Range(addrStart, addrEnd);
        this.ip4RangeList.add(r);
    }

    public void addIPv4Range(IPv4Range v4Range) {
        this.ip4RangeList.add(v4Range);
    }

    public void clearRanges() {
        // Affects only later scans; runIPv4Scan and run read this list when they start.
        ip4RangeList.clear();    // Clear ALL existing IPv4 Ranges
    }

    /**
     * Counts the addresses, logs each range, sizes the pool and latch, then starts run. ranges
     * must be added before this is called, and the latch count must match the addresses that run
     * visits.
     */
    private void runIPv4Scan() throws InterruptedException {

        foundDevices = new DeviceList();
        this.totalAddressCount = 0;
        boolean firstRange = true;
        for (IPv4Range r : this.ip4RangeList) {
            // A range that reports a negative remaining count is logged as invalid and skipped.
            // run skips it too, so the latch count stays correct.
            r.resetCurIp();
            if (r.getRemaining() < 0) {
                LogHandler.getHandler(LogManager.logger).logScan.warning(String.format(ThreadLocalizer.getRestLocalizer().invalidIpRange, r.getStartIp().getAddress(), r.getEndIp().getAddress()));
                continue;
            }
            this.totalAddressCount += r.getRemaining();    // Count ALL IP-Addresses, which we're searching for ICMP Echo
            if(firstRange) {
                LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().startIP4Search, r.getStartIp().getAddress(), r.getEndIp().getAddress(), r.getRemaining()));
            }
            else {
                LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().andIP4Search, r.getStartIp().getAddress(), r.getEndIp().getAddress(), r.getRemaining()));
            }
            firstRange = false ;
        }
        // The pool grows with the scan size. Example: 70,000 addresses with the default 254
        // threads gives 1024. More than 256,000 addresses gives 4096. A value already set higher
        // is kept.
        if (this.totalAddressCount > 256000 && numberofThreads<4096) {
            numberofThreads = 4096;
        }
        else if (this.totalAddressCount > 128000 && numberofThreads<2048) {
            numberofThreads = 2048;
        }
        else if (this.totalAddressCount > 64000 && numberofThreads<1024) {
            numberofThreads = 1024;
        }

        LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().totalIP4Search, this.totalAddressCount, this.numberofThreads));
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(numberofThreads);
        countDown = new CountDownLatch(this.totalAddressCount);
        if(runthreaded) {
            new Thread(this).start();
        }
        else {
            this.run();
        }
    }

    /**
     * Just used to wait until all pings are finished and the executor service is terminated.
     * Must be called after the startIPScan method.
     *
     * @throws InterruptedException
     */
    public void waitFinished() throws InterruptedException {
        // Returns at once if no scan was ever started.
        if(this.countDown==null) return;

        // Waits until every address is counted down. It then shuts the pool down and waits up to 5
        // s for it to end.
        this.countDown.await();
        executor.shutdown();
        executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
        LogHandler.getHandler(LogManager.logger).logScan.info(ThreadLocalizer.getRestLocalizer().endIP4Search);
        LogHandler.getHandler(LogManager.logger).logScan.info(ThreadLocalizer.getRestLocalizer().scanWaitTask);
    }

    /**
     * fast termination
     *
     * @throws InterruptedException
     */
    public void finish() throws InterruptedException {

        // Does not wait on the latch. shutdown still lets queued pings run, and the method waits
        // at most 5 s for the pool to end.
        executor.shutdown();
        executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
        LogHandler.getHandler(LogManager.logger).logScan.info(ThreadLocalizer.getRestLocalizer().abortIP4Search);
    }

    /**
     * @return true if no scan was started or all addresses have been processed.
     */
    public boolean isFinished() {
        // With no scan started there is no latch, so the scanner counts as finished.
        if (this.countDown==null) {
                return true;
        }
        return this.countDown.getCount() <= 0;
    }

    /**
     * Main method which iterates through the IP addresses and starts a worker for each
     */
    @Override
    public void run() {
        // Producer loop: walks each range from its start and either counts an address down
        // directly or submits a worker for it.
        for (IPv4Range r : this.ip4RangeList) {
            r.resetCurIp();
            if (r.getRemaining() < 0) {
                continue;
            }
            InetAddress addr = r.getNextAddress();
            String address;
            do {
                address = addr.toString();
                if(address.endsWith(".0") || address.endsWith(".255") )  { // Exclude Network and Broadcast address
                    countDown.countDown();
                } else {
                    // Link-local addresses (169.254.x.x) are counted down without a ping.
                    if (addr.isLinkLocalAddress()) { // Exclude LinkLocal address from Scan
                        countDown.countDown();
                    } else {
                        //  Get a worker from pool an execute the ping procedure
                        worker w = new worker(addr, countDown, ThreadLocalizer.getRestLocalizer(), executor);
                        executor.execute(w);
                        // Back-pressure: once more than twice the thread count is queued (508 with
                        // the default 254), the producer sleeps 5 s after each submit. An
                        // interrupt here is printed and the loop goes on.
                        if(executor.getQueue().size() > (2 * numberofThreads)) {
                            // There are too many work items, which are waiting.  Wait a moment and continue
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } while( null != (addr=r.getNextAddress()));
            // All devices for this range are inspected
            LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().endIP4Range, r.getStartIp().getAddress(), r.getEndIp().getAddress()));
        }
    }
}
