/*
 * Runs a network device discovery scan and sorts the results into printers and other devices. scan
 * loads the IP ranges from the settings into a reused IPScanner, and executeScan takes the scan
 * locks and logs the start and end. scanLoop hands each batch of devices that answer a ping to an
 * SNMP updater while the pings are still running. It can then run a local-agent pass, and finally
 * moves printers into foundPrintDevices. scanDeviceList runs the same SNMP and local-agent passes
 * over a given list, with no ping. saveScanResult stores the two lists from the latest scanLoop.
 */
package components.core.netscan;

import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.IpRange;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.localagent.LocalAgentCore;
import components.core.localagent.LocalAgentDeviceUpdater;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;
import components.core.snmp.SnmpCore;
import components.core.snmp.SnmpDeviceUpdater;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceScan {
    private SnmpCore snmpCore;
    private LocalAgentCore localAgentCore;

    /**
     * Both lists are replaced by new ones at the start of each scanLoop. When it ends, each
     * printer has been moved out of foundDevices into foundPrintDevices, so the two lists never
     * share a device. saveScanResult reads both.
     */
    public DeviceList foundPrintDevices;
    public DeviceList foundDevices;
    /**
     * The same scanner is reused for every scan; scan clears its ranges before adding the new
     * ones.
     */
    public IPScanner ipScanner = new IPScanner();

    public DeviceScan(SnmpCore snmpCore, LocalAgentCore localAgentCore) {
        this.snmpCore = snmpCore;
        this.localAgentCore = localAgentCore;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        snmpCore = null;
    }

    /**
     * The ranges from the settings replace any ranges added before. IPScanner.addIPRange casts
     * each one to IPv4Range, so only IPv4 ranges can be passed in.
     */
    public ScanResult scan(ScanSettings settings) throws Exception {
        ipScanner.clearRanges();
        for (IpRange range : settings.ipRanges) {
            ipScanner.addIPRange(range.getRange());
        }

        return executeScan(settings);
    }

    private ScanResult executeScan(ScanSettings settings) throws Exception {
        try {
            // A manual scan is turned away with result code -500 while another scan runs. An auto
            // scan goes on and waits for the scan lock below.
            if (NetworkManager.getInstance().isScanning() && !settings.auto) {
                return new ScanResult(0, 0, -500);
            }

            // The scan log is set up under its own lock before the scan lock is taken, and the
            // SNMP core is pointed at the scan SNMP log. SNMP output of this scan therefore goes
            // to the scan log.
            LockManager.getInstance().getScanLogLock();
            LogHandler.getHandler(LogManager.logger).initLogScan();
            snmpCore.setSnmpLog(LogHandler.getHandler(LogManager.logger).logScanSnmp);

            // The non-blocking try comes first so that a "waiting" message can be logged before
            // blocking on the scan lock.
            if (!LockManager.getInstance().tryScanLock()) {
                LogHandler.getHandler(LogManager.logger).logScan.info(ThreadLocalizer.getRestLocalizer().scanWait);
                LockManager.getInstance().getScanLock();
            }
            NetworkManager.getInstance().setScanning(true);

            // In group mode the log line names the group found by settings.deviceGroupId, so that
            // id must resolve to a group.
            if (settings.scanMode == ScanModes.group.getValue()) {
                LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().startSearchGroup, AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).getGroupById(settings.deviceGroupId).groupName));
                LogManager.logger.getLog().info(String.format(ThreadLocalizer.getRestLocalizer().startSearchGroup, AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).getGroupById(settings.deviceGroupId).groupName));
            } else {
                LogHandler.getHandler(LogManager.logger).logScan.info(ThreadLocalizer.getRestLocalizer().startSearch);
                LogManager.logger.getLog().info(ThreadLocalizer.getRestLocalizer().startSearch);
            }

            ScanResult result = scanLoop(settings);

            LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().endSearch, result.printDevices, result.otherDevices));
            LogManager.logger.getLog().info(String.format(ThreadLocalizer.getRestLocalizer().endSearch, result.printDevices, result.otherDevices));

            return result;
        } finally {
            // The scan and track-task locks are released whether the scan returns or throws.
            LockManager.getInstance().freeScanLock();
            LockManager.getInstance().freeTrackTaskLock();
        }
    }

    public void saveScanResult() throws Exception {
        try {
            DeviceList deviceList = new DeviceList();
            deviceList.addAll(foundPrintDevices);
            deviceList.addAll(foundDevices);

            // If neither list holds a device, nothing is saved. Otherwise the list is saved under
            // "netscan_" plus the current date and time, for the current agent.
            if (deviceList.count() > 0) {
                deviceList.saveDeviceList("netscan_" + StringUtils.FormatDateTimeLong(new Date()), ConfigManager.getCurrentConfig().getAgentId());
            }
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
            throw new LoggedException(ex);
        }
    }

    /**
     * Consumes the scanner's output while the scan is running instead of waiting for it to finish.
     * Each pass drains the devices found so far, sets their SNMP scan options and IP-derived
     * group, and starts an SNMP update for the batch. The integer that updateDevices returns is
     * kept in futureList.
     */
    private ScanResult scanLoop(ScanSettings settings) throws Exception {
        SnmpDeviceUpdater deviceUpdater = new SnmpDeviceUpdater(snmpCore);
        List<Integer> futureList = new ArrayList<Integer>();
        List<Integer> futureListLocal = new ArrayList<Integer>();


        foundDevices = new DeviceList();
        foundPrintDevices = new DeviceList();
        List<NetworkDevice> updateList;

        ipScanner.startIPScan(settings);
        // The loop keeps running while the scan is still going or devices are still waiting to be
        // drained, so devices found just before the scan finishes are still processed.
        while(!ipScanner.isFinished() || ipScanner.foundDevices.size() > 0) {
            try {
                // Polls every loopTime ms (5000 by default) until a device appears or the scan
                // finishes.
                while (ipScanner.foundDevices.size() == 0 && !ipScanner.isFinished()) {
                    Thread.sleep(ipScanner.loopTime);
                }
            } catch (InterruptedException ex) {
                AgentErrorHandler.handleException(ex);
                LockManager.getInstance().freeSnmpLock();
                throw new LoggedException(ex);
            }

            try {
                // Workers keep adding to the scanner's list, so a snapshot is taken first. Each
                // copied device is removed from the scanner's list so the next pass does not
                // submit it again.
                updateList = new ArrayList<NetworkDevice>(ipScanner.foundDevices);
                for (NetworkDevice device : updateList) {
                    device.updateOptions = ConfigManager.getCurrentConfig().getTrackingConfig().getSnmpScanOptions(device);
                    device.preGroupId = AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).getDeviceGroups().getGroupIdByIP(device.ipAddress);
                    ipScanner.foundDevices.remove(device);
                }

                // Each batch uses the scanner's thread count, so the SNMP updater and the ping
                // pool share the same limit.
                futureList.add(deviceUpdater.updateDevices(updateList, null, "SNMP Device Network Scan", ipScanner.numberofThreads));
                foundDevices.addAll(updateList);
            } catch (InterruptedException ex) {
                AgentErrorHandler.handleException(ex);
                LockManager.getInstance().freeSnmpLock();
                throw new LoggedException(ex);
            }
        }

        try {
            // Waits for all pings first, then for the SNMP updates that are still running. Only
            // after both does foundDevices hold every device with its SNMP data.
            ipScanner.waitFinished();
            deviceUpdater.waitFinished();

            // The local-agent pass covers all found devices, but only when both the configuration
            // and the scan settings enable it.
            if (ConfigManager.getCurrentConfig().getSnmpConfig().isLocalAgentEnabled() && settings.scanLocalAgent) {
                // If local agent is supported
                LocalAgentDeviceUpdater localAgentUpdater = new LocalAgentDeviceUpdater(localAgentCore);
                futureListLocal.add(localAgentUpdater.updateDevices(foundDevices, null, "LocalAgent Device Network Scan", ipScanner.numberofThreads));
                localAgentUpdater.waitFinished();
            }
        } catch (InterruptedException ex) {
            AgentErrorHandler.handleException(ex);
            throw new LoggedException(ex);
        } finally {
            // The SNMP and local-agent locks are released on every path, including an interrupted
            // wait.
            LockManager.getInstance().freeSnmpLock();
            LockManager.getInstance().freeLocalAgentLock();
        }

        // Iterates over a copy because printers are removed from foundDevices inside the loop.
        for (NetworkDevice device : new ArrayList<NetworkDevice>(foundDevices)) {
        	if (device.isPrinter()) {
                foundPrintDevices.add(device);
                foundDevices.remove(device);
            }
        }

        // Example: 12 devices found, of which 3 are printers, gives ScanResult(3, 9, 0).
        return new ScanResult(foundPrintDevices.count(), foundDevices.count(), 0);
    }

    /**
     * Updates a given list of devices with no ping scan, logging before and after to both the SNMP
     * log and the main log. textSuffix is added to each message.
     */
    public ScanResult scanDeviceList(List<NetworkDevice> deviceList, String textSuffix) throws Exception {
        snmpCore.getSnmpLog().info("Start updating Networkdevices" + textSuffix + " ....");
        LogManager.logger.getLog().info("Start updating Networkdevices" + textSuffix + " ....");

        ScanResult result = scanDeviceListLoop(deviceList);

        snmpCore.getSnmpLog().info(String.format("Finished updating Networkdevices" + textSuffix + ". Identified %d printing devices and %d other devices.", result.printDevices, result.otherDevices));
        LogManager.logger.getLog().info(String.format("Finished updating Networkdevices" + textSuffix + ". Identified %d printing devices and %d other devices.", result.printDevices, result.otherDevices));
        return result;
    }

    private ScanResult scanDeviceListLoop(List<NetworkDevice> devicesList) throws Exception {
        SnmpDeviceUpdater deviceUpdater = new SnmpDeviceUpdater(snmpCore);
        List<Integer> futureListLocal = new ArrayList<Integer>();
        // The same device objects are also wrapped in a DeviceList, which is what the local-agent
        // updater takes. The SNMP updater gets the list as passed in.
        DeviceList deviceList = new DeviceList();

        deviceList.addAll(devicesList);

        for (NetworkDevice device : devicesList) {
            // Devices here get the new-device options, where scanLoop uses the SNMP scan options.
            device.updateOptions = ConfigManager.getCurrentConfig().getTrackingConfig().getNewDeviceOptions(device);
            device.preGroupId = AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).getDeviceGroups().getGroupIdByIP(device.ipAddress);
        }

        try {
            // Called with -1 as the thread count where scanLoop passes ipScanner.numberofThreads,
            // and it waits for all updates before the local-agent pass.
            deviceUpdater.updateDevices(devicesList, null, "SNMP Device List Scan", -1);
            deviceUpdater.waitFinished();

            // Here only the configuration decides whether the local-agent pass runs; there are no
            // scan settings to check.
            if (ConfigManager.getCurrentConfig().getSnmpConfig().isLocalAgentEnabled()) {
                // If local agent is supported
                LocalAgentDeviceUpdater localAgentUpdater = new LocalAgentDeviceUpdater(localAgentCore);
                futureListLocal.add(localAgentUpdater.updateDevices(deviceList, null, "LocalAgent Device List Scan", -1));
                localAgentUpdater.waitFinished();
            }
        } catch (InterruptedException ex) {
            AgentErrorHandler.handleException(ex);
            throw new LoggedException(ex);
        } finally {
            LockManager.getInstance().freeLocalAgentLock();
            LockManager.getInstance().freeSnmpLock();
        }

        int printDeviceCount = 0;

        // Counts the printers after the updates. Example: 5 devices with 2 printers gives
        // ScanResult(2, 3, 0).
        for (NetworkDevice device : devicesList) {
        	if (device.isPrinter()) {
                printDeviceCount++;
            }
        }
        return new ScanResult(printDeviceCount, devicesList.size() - printDeviceCount, 0);
    }
}
