/*
 * Discovers the host's network interfaces and addresses, and on top of them runs device scans,
 * SNMP trap reception and the host service, all through one shared instance. initInstance keeps
 * polling the interfaces into ipNetworks until at least one address exists. It then writes a MAC
 * address and IP settings into the current configuration. scanforDevices builds a scanner from the
 * network config, runs it, passes each found print device to the agent's device handler and logs
 * the outcome; afterwards it resets the scanning flag and the scan log lock. getUpdatedIp
 * re-resolves a device's address from its name, host name or stored IP and records success or
 * failure on the device.
 */
package components.core.manager;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.net.Network;
import components.common.net.NetworkTypeEnum;
import components.core.HostService;
import components.core.device.NetworkDevice;
import components.core.device.definition.DefinitionCache;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.localagent.LocalAgentCore;
import components.core.locale.ThreadLocalizer;
import components.core.netscan.DeviceScan;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;
import components.core.snmp.DeviceTrapReceiver;
import components.core.snmp.LoggedUnknownHostException;
import components.core.snmp.SnmpCore;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkManager{
	/**
	 * Set by initInstance and cleared by reInitInstance; getInstance returns null until
	 * initInstance has run.
	 */
	private static NetworkManager instance;
	/*
	 * ipNetworks holds all networks.
	 */
	private List<Network> ipNetworks=new ArrayList<Network>();
	
	/**
	 * Handler for Trap receiver. Null if disabled.
	 */
	private DeviceTrapReceiver trapReceiver;
	private HostService hostService;
	/**
	 * Case-insensitive; group 1 is everything before the last "_#USB", so a name such as
	 * "Printer1_#USB001" resolves as "Printer1" in getUpdatedIp.
	 */
	public static Pattern nameCleanPattern = Pattern.compile("(?iu)(.*)_#USB.*");
	/**
	 * Read and written only through the synchronized accessors, so threads see changes through the
	 * instance monitor; scanforDevices clears it when a scan ends.
	 */
	private boolean scanning=false;
	
	public synchronized HostService getHostService() {
		return hostService;
	}
	public synchronized void setHostService(HostService hostService) {
		this.hostService = hostService;
	}
	public synchronized boolean isScanning() {
		return scanning;
	}
	public synchronized void setScanning(boolean scanning) {
		this.scanning = scanning;
	}
	public synchronized DeviceTrapReceiver getTrapReceiver() {
		return trapReceiver;
	}
	
	/**
	 * Adds one Network per IPv4 or IPv6 address on each interface that is not loopback, virtual or
	 * point-to-point, and returns the size of the whole list. initInstance uses that size to
	 * decide whether to keep waiting.
	 */
	private int fillIpNetList() throws SocketException {
		Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
	    while(networkInterfaces.hasMoreElements())
	    {
	    	NetworkInterface ni =  networkInterfaces.nextElement();
	    	//Ignore looopback and virtual devices
	        if (ni.isLoopback() || ni.isVirtual() || ni.isPointToPoint()){
	        	continue;
	        }
	        for (InterfaceAddress interfaceAdress : ni.getInterfaceAddresses()) {
	        	// Errors are caught per address, so one unreadable address does not stop the rest
	        	// of the interface or the other interfaces from being listed.
	        	try {
		            InetAddress inetAddress = interfaceAdress.getAddress();
	            	if(inetAddress instanceof Inet4Address){
	            		if(interfaceAdress.getNetworkPrefixLength() < 0){
	            			ipNetworks.add(new Network(NetworkTypeEnum.IPV4, inetAddress.getHostAddress() + "/24",ni));
	            		}else{
	            			ipNetworks.add(new Network(NetworkTypeEnum.IPV4, inetAddress.getHostAddress() + "/" + interfaceAdress.getNetworkPrefixLength(),ni));
	            		}
	            	}else if(inetAddress instanceof Inet6Address){
	            		ipNetworks.add(new Network(NetworkTypeEnum.IPV6, inetAddress.getHostAddress() + "/" + interfaceAdress.getNetworkPrefixLength(),ni));
	            	}
	            } catch (Exception e) {
	            	AgentErrorHandler.handleException(e);
	            }
	        }
	    }
	    return ipNetworks.size();
	}
	
	/**
	 * Returns every interface that passes the loopback, virtual and point-to-point filter, whether
	 * or not it has an IP address; checkMac uses this wider set.
	 */
	private List<NetworkInterface> getInterfaces() throws SocketException {
		List<NetworkInterface> interfaces=new ArrayList<NetworkInterface>();
		Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
	    while(networkInterfaces.hasMoreElements())
	    {
	    	NetworkInterface ni =  networkInterfaces.nextElement();
	    	//Ignore looopback and virtual devices
	        if (ni.isLoopback() || ni.isVirtual() || ni.isPointToPoint()){
	        	continue;
	        }
	        interfaces.add(ni);
	    }
	    return interfaces;
	}
	/**
	 * Unlike getInterfaces, keeps only interfaces that carry an IPv4 or IPv6 address. An interface
	 * is added once for each such address, so it can appear several times, still in enumeration
	 * order.
	 */
	private List<NetworkInterface> getIpInterfaces() throws SocketException {
		List<NetworkInterface> interfaces=new ArrayList<NetworkInterface>();
		Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
	    while(networkInterfaces.hasMoreElements())
	    {
	    	NetworkInterface ni =  networkInterfaces.nextElement();
	    	//Ignore looopback and virtual devices
	        if (ni.isLoopback() || ni.isVirtual() || ni.isPointToPoint()){
	        	continue;
	        }
	        for (InterfaceAddress interfaceAdress : ni.getInterfaceAddresses()) {
	        	try {
		            InetAddress inetAddress = interfaceAdress.getAddress();
	            	if(inetAddress instanceof Inet4Address){
	            		interfaces.add(ni);
	            	}else if(inetAddress instanceof Inet6Address){
	            		interfaces.add(ni);
	            	}
	            } catch (Exception e) {
	            	AgentErrorHandler.handleException(e);
	            }
	        }
	    }
	    return interfaces;
	}
	
	private NetworkManager() {
		//to prevent outside instantiation.
	}
	
	/**
	 * Build the initial instance. Should only be called once.
	 * @throws Exception Fails to get Network instance or if if needed MAC address fails.
	 */
	public static NetworkManager initInstance() throws Exception {
		// Only the first call builds the instance; later calls return the existing one untouched,
		// so reInitInstance must clear the field first.
		if(instance == null){
			instance = new NetworkManager();
			// Blocks the calling thread, checking every 10 seconds, until at least one usable
			// address is found; with no network this never returns.
			while(instance.fillIpNetList() <=0){
				LogHandler.getHandler(LogManager.logger).getLog().info("Waiting for network to get ready");
		    	Thread.sleep(10000);
		    }
			// A MAC already present in the agent config is kept; only an empty one is replaced
			// with getFirstMac, so a missing MAC makes initialisation throw.
			if(StringUtils.isNullOrEmpty(ConfigManager.currentConfig.getAgentConfig().getMacAddress())){
				ConfigManager.currentConfig.getAgentConfig().setMacAddress(instance.getFirstMac());
				ConfigManager.currentConfig.getAgentConfig().save(ConfigManager.currentConfig.getConfigPath(), true, true, false);
			}
			// Runs after the network list is filled, so the IP ranges and settings written to the
			// config come from the addresses just found.
			ConfigManager.currentConfig.getNetworkConfig().fillIpRanges(false);
			ConfigManager.currentConfig.getNetworkConfig().fillIpSettings(true);
			ConfigManager.currentConfig.getNetworkConfig().save(ConfigManager.currentConfig.getConfigPath(), true, true);
		}
		return instance;
	}
	public static NetworkManager reInitInstance() throws Exception {
		// Dropping the reference makes initInstance build a fresh instance with a newly enumerated
		// network list. Callers still holding the old instance keep it, along with its trap
		// receiver and host service.
		instance = null;
		initInstance();
		return instance;
	}
	public static NetworkManager getInstance() {
		return instance;
	}
	public List<Network> getIPNetworks() {
		return ipNetworks;
	}
	/**
	 * Return the MAC address of the first valid interface found. 
	 * @throws SocketException Fails to retrieve mac from interface
	 * @throws Exception Fails to find any valid MAC address.
	 */
	public String getFirstMac() throws Exception {
		// Walks interfaces that have an IP address, in enumeration order, and returns the first
		// non-empty formatted hardware address; an interface without hardware address, such as
		// some tunnels, is skipped.
		for (NetworkInterface ni : getIpInterfaces()) {
			if(ni.getHardwareAddress() == null){
            	continue;
            }
        	String mac=formatMAC(ni.getHardwareAddress());
            if(!StringUtils.isNullOrEmpty(mac)){
            	return mac;
            }
		}
		throw new Exception("Unable to detect hosts MAC Address.");
	}
	/**
	 * Each byte becomes two uppercase hex digits and a colon, so bytes 0x00 0x1A ... 0xFF give
	 * "00:1A:...:FF:". The trailing colon is removed only when the text is longer than 8
	 * characters. Six bytes give "00:1A:2B:3C:4D:5E", while two bytes keep "0A:1B:". An empty
	 * array yields "", which callers skip.
	 */
	private String formatMAC(byte[] bytes){
		String mac="";
		StringBuilder str = new StringBuilder();
        for (byte b : bytes) {
        	str.append(String.format("%02X:", b));
        }
        if(str.length() > 8){
        	mac=str.deleteCharAt(str.length() - 1).toString();
        }else{
        	mac=str.toString();
        }
        return mac;
	}
	/**
	 * Checks given mac against host's configured MAC's.
	 * @throws SocketException  Fails to retrieve mac from interface
	 */
	public boolean checkMac(String macAddress) throws SocketException {
		if(StringUtils.isNullOrEmpty(macAddress)){
			return false;
		}
		// Checks every filtered interface, including those without an IP address. The match
		// ignores case, so "aa:bb:cc:dd:ee:ff" matches a formatted "AA:BB:CC:DD:EE:FF", but only
		// if the given text uses the same colon-separated form.
		for (NetworkInterface ni : getInterfaces()) {
			if(ni.getHardwareAddress() == null){
            	continue;
            }
        	String mac=formatMAC(ni.getHardwareAddress());
            if(!StringUtils.isNullOrEmpty(mac) && mac.equalsIgnoreCase(macAddress)){
            	return true;
            }
		}
		return false;
	}
	/**
	 * Builds a new list on each call from the networks collected at initialisation; interface
	 * changes made later are not reflected.
	 */
	public List<Network> getIPV4Networks(){
		List<Network> foundNets=new ArrayList<Network>();
		for (Network network : ipNetworks) {
			if(network.networkType == NetworkTypeEnum.IPV4){
				foundNets.add(network);
			}
		}
		return foundNets;
	}
	public List<Network> getIPV6Networks(){
		List<Network> foundNets=new ArrayList<Network>();
		for (Network network : ipNetworks) {
			if(network.networkType == NetworkTypeEnum.IPV6){
				foundNets.add(network);
			}
		}
		return foundNets;
	}
	/**
	 * Start device Scanner. Scans and handles the found devices.
	 * @param settings Scan Configuration
	 * @throws Exception Fails to start scanner or save device.
	 */
	public ScanResult scanforDevices(ScanSettings settings) throws Exception{
		// The finally block resets the scanning flag, rebuilds the filter map and closes the scan
		// log, even when the scan or device handling throws, but not for a refused scan (code < 0),
		// whose state belongs to the running scan. The scan log lock is released only if held.
		ScanResult result=null;
		DeviceScan deviceScanner=null;
		try {
			// The definition update cache is cleared before each full scan, so the scan starts
			// without cached definition updates.
			DefinitionCache.getInstance(ConfigManager.currentConfig.getAgentId()).clearUpdateCache();
			// A full scan gets a scanner with a fresh SNMP core, not the shared one that
			// scanDeviceList uses.
			deviceScanner=getDeviceScanner(true);
			result=deviceScanner.scan(settings);
			// A negative result code returns at once; the finally block then leaves the scan log,
			// filter map and scanning flag alone.
			if(result.resultCode < 0){
				return result;
			}
			handleScannedData(settings, deviceScanner, result);
		} finally {
			if(result == null || result.resultCode >= 0){
				LogHandler.getHandler(LogManager.logger).closeLogScan();
				AgentManager.getInstance().getDeviceHandler(ConfigManager.currentConfig.getAgentId()).buildFilterMap();
				NetworkManager.getInstance().setScanning(false);
			}
			if (LockManager.getInstance().scanLogLock.isHeldByCurrentThread()) {
				LockManager.getInstance().scanLogLock.unlock();
			}
		}
		return result;		
	}
	/**
	 * Scan device list
	 * @param deviceList Devices to scan
	 * @param socId Id passed to the scanner
	 * @return Results of scan in list
	 * @throws Exception Returned if something fails
	 */
	public ScanResult scanDeviceList(List<NetworkDevice> deviceList, String socId) throws Exception {
		DeviceScan deviceScanner=null;
		// Reuses the shared SnmpCore instance and does not touch the scanning flag, the scan log
		// or the filter map, unlike scanforDevices.
		deviceScanner = getDeviceScanner(false);
		return deviceScanner.scanDeviceList(deviceList,socId);
	}
	private DeviceScan getDeviceScanner(boolean newInstance) throws Exception {
		DeviceScan deviceScanner=null;
			if(newInstance){
				deviceScanner=new DeviceScan(SnmpCore.getNewInstance(false),LocalAgentCore.getInstance(ConfigManager.currentConfig.getAgentId()));
			}else{
				deviceScanner=new DeviceScan(SnmpCore.getInstance(),LocalAgentCore.getInstance(ConfigManager.currentConfig.getAgentId()));
			}
			// Both kinds of scanner take their ICMP wait time, timeout and thread count from the
			// current network config when they are built, so config changes apply only to later
			// scanners.
			deviceScanner.ipScanner.loopTime=ConfigManager.currentConfig.getNetworkConfig().getIpScannerWaitTime();
			deviceScanner.ipScanner.icmpTimeout=ConfigManager.currentConfig.getNetworkConfig().getIcmpTimeout();
			deviceScanner.ipScanner.numberofThreads=ConfigManager.currentConfig.getNetworkConfig().getNumberOfICMPThreads();
		return deviceScanner;
	}
	private void handleScannedData(ScanSettings settings, DeviceScan deviceScanner, ScanResult result) throws Exception {
		// The handler receives both lists before the null check, so a scan that found no print
		// devices still replaces its stored lists.
		AgentManager.getInstance().getDeviceHandler(ConfigManager.currentConfig.getAgentId()).setFoundOtherDevices(deviceScanner.foundDevices);
		AgentManager.getInstance().getDeviceHandler(ConfigManager.currentConfig.getAgentId()).setFoundPrintDevices(deviceScanner.foundPrintDevices);
		if(deviceScanner.foundPrintDevices == null){
			return;
		}
		// Iterates over an array snapshot because case 7 removes devices from foundPrintDevices
		// during the loop; iterating the list itself could fail on that change.
		for (NetworkDevice pDevice : deviceScanner.foundPrintDevices.toArray(new NetworkDevice[deviceScanner.foundPrintDevices.size()])) {
			try {
				//Handle result of scanned device
				switch (AgentManager.getInstance().getDeviceHandler(ConfigManager.currentConfig.getAgentId()).handleFoundDevice(pDevice, settings.firstTime || settings.auto || settings.addManaged, settings)) {
				case 8:
					// The format takes the manufacturer twice, as its third and fifth arguments.
					LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().addGroupCreated,pDevice.name,pDevice.ipAddress,pDevice.manufacturer,pDevice.model, pDevice.manufacturer));
					break;
				case 1:
					LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().addManaged,pDevice.name,pDevice.ipAddress,pDevice.manufacturer,pDevice.model));
					break;
				case 2:
					LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().addUnmanaged,pDevice.name,pDevice.ipAddress,pDevice.manufacturer,pDevice.model));
					break;
				case 3:
					// Code 3 logs the device as added as managed, and also logs a warning that no
					// license was available.
					LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().addManaged,pDevice.name,pDevice.ipAddress,pDevice.manufacturer,pDevice.model));
					LogHandler.getHandler(LogManager.logger).logScan.warning(String.format(ThreadLocalizer.getRestLocalizer().addNoLicense,pDevice.name,pDevice.ipAddress,pDevice.manufacturer,pDevice.model));
					break;
				case 4:
					// Code 4 means the device was already known, so it is taken off the new-device
					// count; for example, 5 new devices with 2 known ones report 3.
					result.newPrintDevices=result.newPrintDevices - 1;
					LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().addKnown,pDevice.name,pDevice.ipAddress,pDevice.manufacturer,pDevice.model));
					break;
				case 5:
					LogHandler.getHandler(LogManager.logger).logScan.warning(String.format(ThreadLocalizer.getRestLocalizer().addFailed,pDevice.name,pDevice.ipAddress,pDevice.manufacturer,pDevice.model));
					break;
				case 6:
					LogHandler.getHandler(LogManager.logger).logScan.warning(String.format(ThreadLocalizer.getRestLocalizer().addFailedGeneral,pDevice.name,pDevice.ipAddress,pDevice.manufacturer,pDevice.model));
					break;
				case 7:
					// Code 7 both lowers the new-device count and drops the device from the found
					// list, so it is not saved or sorted with the rest below.
					result.newPrintDevices=result.newPrintDevices - 1;
					deviceScanner.foundPrintDevices.remove(pDevice);
					LogHandler.getHandler(LogManager.logger).logScan.warning(String.format(ThreadLocalizer.getRestLocalizer().addIgnored,pDevice.name,pDevice.ipAddress,pDevice.manufacturer,pDevice.model));
					break;
				default:
					break;
				}
			} catch (Exception e) {
				// A failure on one device is reported with that device and the loop goes on, so
				// one bad device does not stop the others from being handled.
				AgentErrorHandler.handleException(e, pDevice);
			}
		}
		//Write results to local DB unless the scan is automatic
		if(!settings.auto){
			deviceScanner.saveScanResult();
			AgentManager.getInstance().getDeviceHandler(ConfigManager.currentConfig.getAgentId()).setMissingPrintDevices(buildMissingPrintDevices());
			result.missingPrintDevices=AgentManager.getInstance().getDeviceHandler(ConfigManager.currentConfig.getAgentId()).getMissingPrintDevices().count();
		}
		// Sorted last, after saving, so later readers of this list see it ordered by ascending IP.
		deviceScanner.foundPrintDevices.sortByIpAsc();
	}
	/**
	 * Returns every print device known to the device handler whose MAC address is not found in the
	 * handler's current found list. For example, if devices A, B and C are known and only A's and
	 * C's MACs were found, the result holds B alone.
	 */
	public DeviceList buildMissingPrintDevices() throws Exception{
		DeviceList foundDevices=new DeviceList();
		for(NetworkDevice dbDevice:AgentManager.getInstance().getDeviceHandler(ConfigManager.currentConfig.getAgentId()).getPrintDevices()){
			NetworkDevice foundFromMac=AgentManager.getInstance().getDeviceHandler(ConfigManager.currentConfig.getAgentId()).getFoundPrintDevices().getByMac(dbDevice.macAddress);
			if(foundFromMac == null){
				foundDevices.add(dbDevice);
			}
		}
		return foundDevices;
	}
	/**
	 * Inititalise trap receiver. Enables Handling of SNMP traps.
	 * @throws Exception Fails to create receiver.
	 */
	public void startTrapReceiver() throws Exception {
		// When trap reception is disabled nothing is created, and trapReceiver stays null.
		if(ConfigManager.currentConfig.getSnmpConfig().isTrapReceiverEnabled()){
			LogHandler.getHandler(LogManager.logger).initLogTrap();
			trapReceiver = new DeviceTrapReceiver();
			// The port is set before start, so the receiver listens on the configured trap port.
			trapReceiver.setPort(ConfigManager.currentConfig.getSnmpConfig().getTrapReceiverPort());
			trapReceiver.start();
			LogManager.logger.getLog().info("SNMP TrapReceiver started on port: " +trapReceiver.getPort());
			LogHandler.getHandler(LogManager.logger).logTrap.info("SNMP TrapReceiver started on port: " +trapReceiver.getPort());
		}
	}
	public void stopTrapReceiver() {
		if(trapReceiver != null){
			try {
				// The field keeps its reference after stopping, so getTrapReceiver still returns
				// the stopped receiver; a failed stop is logged and not rethrown.
				trapReceiver.stop();
				LogManager.logger.getLog().info("Stopped SNMP TrapReceiver on port: " +trapReceiver.getPort());
				LogHandler.getHandler(LogManager.logger).logTrap.info("Stopped SNMP TrapReceiver on port: " +trapReceiver.getPort());
				LogHandler.getHandler(LogManager.logger).closeLogTrap();
			} catch (Exception e) {
				ErrorHandler.handleException(e);
				LogManager.logger.getLog().severe("Unable to shutdown Trapreceiver properbly.");
			}
		}
	}
	/**
	 * Starts the hostappdaemon needed for autodetection.
	 */
	public void startHostService() {
		if(ConfigManager.currentConfig.getNetworkConfig().isHostapdEnabled()){
			try {
				// A start failure is logged and swallowed, so agent startup carries on and
				// hostService keeps its previous value.
				hostService=HostService.start(ConfigManager.currentConfig.getNetworkConfig().getHostapdPort());
				LogManager.logger.getLog().info("Hostappdaemon started on port: " + hostService.port);
			} catch (Exception e) {
				ErrorHandler.handleException(e);
				LogManager.logger.getLog().severe("Unable init Hostappdaemon. You will not be able to autodiscover this agent.");
			}
		}
	}
	/**
	 * Stop hostappd daemon.
	 */
	public void stopHostService() {
		if(hostService != null){
			try {
				hostService.stop();
				LogManager.logger.getLog().info("Stopped Hostappdaemon on port: " + hostService.port);
				// Cleared only after a successful stop; if stop throws, the reference stays and a
				// later call will try again.
				hostService=null;
			} catch (Exception e) {
				ErrorHandler.handleException(e);
				LogManager.logger.getLog().severe("Unable to stop Hostappdaemon.");
			}
		}
	}
	/**
	 * Update the Hosts ip address. Errors will be thrown as known exceptions
	 * @param deviceToCheck Object to try and update.
	 * @return Inetaddress from updated device
	 * @throws UnknownHostException if it fails to resolve name.
	 */
	public InetAddress getUpdatedIp(NetworkDevice deviceToCheck) throws UnknownHostException{
		InetAddress targetAddress=null;
		// By default the device name is resolved; a name ending in "_#USB..." is cut back to the
		// part before that suffix.
		String toResolv=deviceToCheck.name;
		Matcher patternMatch=NetworkManager.nameCleanPattern.matcher(deviceToCheck.name);
		if(patternMatch.matches()){
			toResolv=patternMatch.group(1);
		}
    	//Try to get device ip from name
    	if(ConfigManager.currentConfig.getSnmpConfig().isDisableNameResulution()){
    		try {
    			targetAddress=InetAddress.getByName(deviceToCheck.ipAddress);	
    		} catch (Exception ex) {
    			//Do nothing. No warnings
    		}
    	}
    	else if(ConfigManager.currentConfig.getNetworkConfig().isHostnameFirst()){
    		if(!StringUtils.isNullOrEmpty(deviceToCheck.hostName)){
    			try {
    				targetAddress=InetAddress.getByName(deviceToCheck.hostName);	
    			} catch (Exception ex) {
    				//Do nothing. No warnings
    			}
    		}
    		if(targetAddress == null && !StringUtils.isNullOrEmpty(toResolv)){
    			try {
    				targetAddress=InetAddress.getByName(toResolv);	
    			} catch (Exception ex) {
    				//Do nothing. No warnings
    			}
    		}
    		if(targetAddress == null){
    			try {
    				targetAddress=InetAddress.getByName(deviceToCheck.ipAddress);	
    			} catch (Exception ex) {
    				//Do nothing. No warnings
    			}
    		}
    	}else{
    		//if name and ip equals try hostname before any ip as name
    		if(toResolv.trim().equals(deviceToCheck.ipAddress)){
        		if(!StringUtils.isNullOrEmpty(deviceToCheck.hostName)){
        			try {
        				targetAddress=InetAddress.getByName(deviceToCheck.hostName);	
        			} catch (Exception ex) {
        				//Do nothing. No warnings
        			}
        		}
        		if(targetAddress == null){
        			try {
        				targetAddress=InetAddress.getByName(toResolv);	
        			} catch (Exception ex) {
        				//Do nothing. No warnings
        			}
        		}
    		}else{
    			//Name maybe resolved. Try it. But do not use ip.
    			if(!StringUtils.isNullOrEmpty(toResolv) && !StringUtils.isNumeric(toResolv)){
    				//No ip as name. Try if its resolvable
    				try {
    					targetAddress=InetAddress.getByName(toResolv);
    				} catch (Exception ex) {
    					//Do nothing. No warnings
    				}
    			}
    			//Fallback to hostname if needed
    			if(targetAddress == null && !StringUtils.isNullOrEmpty(deviceToCheck.hostName)){
    				//no reverse resolution. Try to resolv hostname.
        			try {
        				targetAddress=InetAddress.getByName(deviceToCheck.hostName);	
        			} catch (Exception ex) {
        				//Do nothing. No warnings
        			}
    			}
    			
    			//Fallback to ip as last resort
    			if(targetAddress == null){
                	try {
                		targetAddress=InetAddress.getByName(deviceToCheck.ipAddress);
                	} catch (Exception ex) {
                		//Do nothing. No warnings
        			}
    			}
    		}
    	}
    	if(targetAddress != null){
    		if(!targetAddress.getHostAddress().equals(deviceToCheck.ipAddress)){
    			LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Ip Address for device: %s updated from: %s to %s",deviceToCheck.hostName,deviceToCheck.ipAddress,targetAddress.getHostAddress()));
    			// A host name that was only a copy of the old IP is replaced by the canonical host
    			// name of the new address, so it does not keep a stale IP.
    			if(deviceToCheck.ipAddress.equals(deviceToCheck.hostName)){
    				deviceToCheck.hostName=targetAddress.getCanonicalHostName();
    			}
    			deviceToCheck.ipAddress=targetAddress.getHostAddress();
    			deviceToCheck.lastIpUpdate=new Timestamp(new Date().getTime());
    			deviceToCheck.updateTimestamp();
    		}
    		// A successful resolution clears the IPResolv bit and leaves the other tracking
    		// warning bits unchanged, even when the address is unchanged.
    		deviceToCheck.trackingWarningFlags = deviceToCheck.trackingWarningFlags & ~TrackingWarningFlags.IPResolv.getValue();
    		return targetAddress;
    	}else{
    		// On failure the IPResolv bit is set, the device is marked unreachable and any print
    		// device is marked not reachable. Then the error is logged and thrown as
    		// LoggedUnknownHostException.
    		deviceToCheck.trackingWarningFlags = deviceToCheck.trackingWarningFlags | TrackingWarningFlags.IPResolv.getValue();
    		deviceToCheck.isReachable=false;
			if(deviceToCheck.printDevice != null){
				deviceToCheck.printDevice.deviceStatus=DeviceStatus.notReachable.getValue();
			}
    		LogHandler.getHandler(LogManager.logger).logSnmp.severe(String.format("Failed to resolve IPAddress for device: %s/%s",deviceToCheck.name,deviceToCheck.ipAddress));
    		throw new LoggedUnknownHostException(String.format("Failed to resolve IPAddress for device: %s/%s",deviceToCheck.name,deviceToCheck.ipAddress));
    	}
	}
}
