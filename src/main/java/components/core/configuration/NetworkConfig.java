/*
 * Holds the agent's network settings and keeps them in step with the host, a saved file and a
 * second copy of the same settings. Scan ranges come from each IPv4 network that is up, through
 * `NetworkManager`. The local address comes from the first IPv4 network that is not
 * point-to-point, and shell commands picked by operating system then fill in DHCP, gateway and
 * DNS. `setPI2` hands new addresses to an interface script and reboots the device.
 * `buildChangesList` and `syncPropertyChanges` compare two instances field by field and carry IP
 * range deletions between them as "from,to" text. Saving wraps the proxy password in an encoded
 * form and is refused while a shutdown lock is held.
 */
package components.core.configuration;

import components.base.branding.Branding;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.configuration.ProxyConfig;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;
import components.common.net.Network;
import components.common.net.NetworkTypeEnum;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.core.device.IpRange;
import components.core.device.list.IpRangeList;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Paths;
import java.util.StringTokenizer;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class NetworkConfig extends ProxyConfig {

	/**
	 * Format version given to the base class; `load` treats a stored version of 0 as a file whose
	 * proxy password was never encoded.
	 */
	protected int currentVersion() {
		return (1);
	}

	/**
	 * Stored as the enum's integer value rather than the enum itself, so readers compare it
	 * against `getValue()` results.
	 */
	private int networkType = NetworkTypeEnum.IPV4.getValue();
	private int numberOfICMPThreads = 254;
	private int icmpTimeout = 5000;
	private int ipScannerWaitTime = 5000;
	private boolean allowSnmpNameReplace = true;
	private boolean allowHostnameReplace = true;
	private boolean hostnameFirst = false;
	private boolean forceIp = false;
	private TaskIntervalConfig groupScanIntervalConfig;
	private TaskIntervalConfig systemScanIntervalConfig;
	/**
	 * Replaced wholesale by `fillIpRanges` on detection or update; range ids assigned by
	 * `updateRangeIds` are what `buildChangesList` uses to match ranges between two configs.
	 */
	private IpRangeList ipRanges = new IpRangeList();
	/**
	 * Once true, `fillIpRanges(false)` leaves the current ranges untouched, so detected or edited
	 * ranges survive restarts.
	 */
	@ObjectPropertyChange
	private boolean ipRangesDetected = false;

	@ObjectPropertyChange
	private boolean assignNewToGroup = false;
	@ObjectPropertyChange
	private boolean includeGroupRanges = true;
	@ObjectPropertyChange
	private String newDevicesGroup = "0";

	@ObjectPropertyChange
	private boolean autoScan = false;
	@ObjectPropertyChange
	private boolean autoScanLocalAgent = true;
	@ObjectPropertyChange
	private boolean notifyNewDevices = false;
	@ObjectPropertyChange
	private int scanGroupHandling = 0;
	@ObjectPropertyChange
	private boolean portDetected = false;
	@ObjectPropertyChange
	private boolean hostapdEnabled = true;
	@ObjectPropertyChange
	private int hostapdPort = 25100;
	@ObjectPropertyChange
	private int serverPort = 80;
	@ObjectPropertyChange
	private int secureServerPort = 443;
	@ObjectPropertyChange
	private boolean serverPortEnabled = true;
	@ObjectPropertyChange
	private boolean secureServerPortEnabled = false;
	@ObjectPropertyChange
	private boolean secureRedirectEnabled = true;
	@ObjectPropertyChange
	private boolean useDHCP = true;
	@ObjectPropertyChange
	private String interfaceName = "";
	@ObjectPropertyChange
	private String interfaceDisplayName = "";
	@ObjectPropertyChange
	private String ipAddress = "";
	@ObjectPropertyChange
	private String hostName = "";
	@ObjectPropertyChange
	private String netMask = "";
	@ObjectPropertyChange
	private String gateway = "";
	@ObjectPropertyChange
	private String dnsServer = "";
	@ObjectPropertyChange
	private String dnsSearch = "";
	@ObjectPropertyChange
	private String dhcpServer = "";
	@ObjectPropertyChange
	private String macAddress = "";
	/**
	 * Starts from the branding's agent name and can then be renamed.
	 */
	@ObjectPropertyChange
	private String agentName = Branding.agentName;
	@ObjectPropertyChange
	private boolean allowWeakSSLChipers = false;
	@ObjectPropertyChange
	private boolean httpOnlyCookies = true;
	/**
	 * Space-separated protocol names in a single string, not a list.
	 */
	@ObjectPropertyChange
	private String allowedSSLProtocols = "TLSv1 TLSv1.1 TLSv1.2";
	
	

	public synchronized boolean isAllowSnmpNameReplace() {
		return allowSnmpNameReplace;
	}

	public synchronized void setAllowSnmpNameReplace(boolean allowSnmpNameReplace) {
		this.allowSnmpNameReplace = allowSnmpNameReplace;
	}

	public synchronized boolean isHostapdEnabled() {
		return hostapdEnabled;
	}

	public synchronized void setHostapdEnabled(boolean hostapdEnabled) {
		this.hostapdEnabled = hostapdEnabled;
	}

	public synchronized int getServerPort() {
		return serverPort;
	}

	public synchronized void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public synchronized int getSecureServerPort() {
		return secureServerPort;
	}

	public synchronized void setSecureServerPort(int secureServerPort) {
		this.secureServerPort = secureServerPort;
	}

	public synchronized boolean isServerPortEnabled() {
		return serverPortEnabled;
	}

	public synchronized void setServerPortEnabled(boolean serverPortEnabled) {
		this.serverPortEnabled = serverPortEnabled;
	}

	public synchronized boolean isSecureServerPortEnabled() {
		return secureServerPortEnabled;
	}

	public synchronized void setSecureServerPortEnabled(boolean secureServerPortEnabled) {
		this.secureServerPortEnabled = secureServerPortEnabled;
	}

	public synchronized boolean isSecureRedirectEnabled() {
		return secureRedirectEnabled;
	}

	public synchronized void setSecureRedirectEnabled(boolean secureRedirectEnabled) {
		this.secureRedirectEnabled = secureRedirectEnabled;
	}

	/**
	 * Both scan schedules start as one-day intervals; a loaded file or a setter can replace them
	 * later.
	 */
	public NetworkConfig() {
		groupScanIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
		systemScanIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
	}

	public boolean isHostnameFirst() {
		return hostnameFirst;
	}

	public synchronized void setHostnameFirst(boolean hostnameFirst) {
		this.hostnameFirst = hostnameFirst;
	}

	public synchronized TaskIntervalConfig getGroupScanIntervalConfig() {
		return groupScanIntervalConfig;
	}

	public synchronized void setGroupScanIntervalConfig(TaskIntervalConfig groupScanIntervalConfig) {
		this.groupScanIntervalConfig = groupScanIntervalConfig;
	}

	public synchronized TaskIntervalConfig getSystemScanIntervalConfig() {
		return systemScanIntervalConfig;
	}

	public synchronized void setSystemScanIntervalConfig(TaskIntervalConfig systemScanIntervalConfig) {
		this.systemScanIntervalConfig = systemScanIntervalConfig;
	}

	public int getNetworkType() {
		return networkType;
	}

	public synchronized void setNetworkType(int networkType) {
		this.networkType = networkType;
	}

	public int getNumberOfICMPThreads() {
		return numberOfICMPThreads;
	}

	public synchronized void setNumberOfICMPThreads(int numberOfICMPThreads) {
		this.numberOfICMPThreads = numberOfICMPThreads;
	}

	public int getIcmpTimeout() {
		return icmpTimeout;
	}

	public synchronized void setIcmpTimeout(int icmpTimeout) {
		this.icmpTimeout = icmpTimeout;
	}

	public int getIpScannerWaitTime() {
		return ipScannerWaitTime;
	}

	public synchronized void setIpScannerWaitTime(int ipScannerWaitTime) {
		this.ipScannerWaitTime = ipScannerWaitTime;
	}

	public boolean isUseDHCP() {
		return useDHCP;
	}

	public synchronized void setUseDHCP(boolean useDHCP) {
		this.useDHCP = useDHCP;
	}

	public synchronized boolean isIpRangesDetected() {
		return ipRangesDetected;
	}

	public synchronized void setIpRangesDetected(boolean ipRangesDetected) {
		this.ipRangesDetected = ipRangesDetected;
	}

	public synchronized int getHostapdPort() {
		return hostapdPort;
	}

	public synchronized void setHostapdPort(int hostapdPort) {
		this.hostapdPort = hostapdPort;
	}

	public synchronized String getDhcpServer() {
		return dhcpServer;
	}

	public synchronized void setDhcpServer(String dhcpServer) {
		this.dhcpServer = dhcpServer;
	}

	public synchronized String getIpAddress() {
		return ipAddress;
	}

	public synchronized void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public synchronized String getHostName() {
		return hostName;
	}

	public synchronized void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public synchronized String getNetMask() {
		return netMask;
	}

	public synchronized void setNetMask(String netMask) {
		this.netMask = netMask;
	}

	public synchronized String getGateway() {
		return gateway;
	}

	public synchronized void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public synchronized String getDnsServer() {
		return dnsServer;
	}

	public synchronized void setDnsServer(String dnsServer) {
		this.dnsServer = dnsServer;
	}

	public synchronized String getMacAddress() {
		return macAddress;
	}

	public synchronized void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	/**
	 * Hands back the result of `sortByIpAsc`, so callers see ranges in ascending IP order rather
	 * than insertion order.
	 */
	public synchronized IpRangeList getIpRanges() {
		return ipRanges.sortByIpAsc();
	}

	public synchronized void setIpRanges(IpRangeList ipRanges) {
		this.ipRanges = ipRanges;
	}

	public synchronized boolean isAutoScan() {
		return autoScan;
	}

	public synchronized boolean isAssignNewToGroup() {
		return assignNewToGroup;
	}

	public synchronized void setAssignNewToGroup(boolean assignNewToGroup) {
		this.assignNewToGroup = assignNewToGroup;
	}

	public synchronized boolean isIncludeGroupRanges() {
		return includeGroupRanges;
	}

	public synchronized void setIncludeGroupRanges(boolean includeGroupRanges) {
		this.includeGroupRanges = includeGroupRanges;
	}

	public synchronized String getNewDevicesGroup() {
		return newDevicesGroup;
	}

	public synchronized void setNewDevicesGroup(String newDevicesGroup) {
		this.newDevicesGroup = newDevicesGroup;
	}

	public synchronized void setAutoScan(boolean autoScan) {
		this.autoScan = autoScan;
	}

	public synchronized boolean isAutoScanLocalAgent() {
		return autoScanLocalAgent;
	}

	public synchronized void setAutoScanLocalAgent(boolean autoScanLocalAgent) {
		this.autoScanLocalAgent = autoScanLocalAgent;
	}

	public boolean isAllowHostnameReplace() {
		return allowHostnameReplace;
	}

	public synchronized boolean isNotifyNewDevices() {
		return notifyNewDevices;
	}

	public synchronized int getScanGroupHandling() {
		return scanGroupHandling;
	}

	public synchronized void setScanGroupHandling(int scanGroupHandling) {
		this.scanGroupHandling = scanGroupHandling;
	}

	public synchronized void setNotifyNewDevices(boolean notifyNewDevices) {
		this.notifyNewDevices = notifyNewDevices;
	}

	public synchronized void setAllowHostnameReplace(boolean allowHostnameReplace) {
		this.allowHostnameReplace = allowHostnameReplace;
	}

	public synchronized String getInterfaceName() {
		return interfaceName;
	}

	public synchronized void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public synchronized String getAgentName() {
		return agentName;
	}

	public synchronized void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public synchronized String getInterfaceDisplayName() {
		return interfaceDisplayName;
	}

	public synchronized void setInterfaceDisplayName(String interfaceDisplayName) {
		this.interfaceDisplayName = interfaceDisplayName;
	}

	public synchronized boolean isForceIp() {
		return forceIp;
	}

	public synchronized void setForceIp(boolean forceIp) {
		this.forceIp = forceIp;
	}

	public synchronized String getDnsSearch() {
		return dnsSearch;
	}

	public synchronized void setDnsSearch(String dnsSearch) {
		this.dnsSearch = dnsSearch;
	}


	public synchronized boolean isAllowWeakSSLChipers() {
		return allowWeakSSLChipers;
	}

	public synchronized void setAllowWeakSSLChipers(boolean allowWeakSSLChipers) {
		this.allowWeakSSLChipers = allowWeakSSLChipers;
	}

	public synchronized String getAllowedSSLProtocols() {
		return allowedSSLProtocols;
	}

	public synchronized void setAllowedSSLProtocols(String allowedSSLProtocols) {
		this.allowedSSLProtocols = allowedSSLProtocols;
	}

	// fill or update Ranges
	public synchronized void fillIpRanges(boolean doUpdate) throws SocketException, InterruptedException {
		// Rebuilds only on the first run or on request. Each up IPv4 network gives one range, from
		// the network's low address to its high address. Any ranges already in the list, including
		// ones entered by hand, are cleared first.
		if ((!ipRangesDetected) || (doUpdate)) {
			ipRanges.clear();
			for (Network network : NetworkManager.getInstance().getIPV4Networks()) {
				// `isUp` can throw `SocketException`; it is not caught here, so one failing
				// interface stops the whole rebuild after the list has already been cleared.
				if (!network.netInterface.isUp())
					continue;

				IpRange ipRange = new IpRange();
				ipRange.fromIp = network.network.getLowAddress();
				ipRange.toIp = network.network.getHighAddress();
				ipRanges.add(ipRange);
			}

			// Ids are assigned once all ranges have been added, so that each range in the rebuilt
			// list gets its id in one pass.
			ipRanges.updateRangeIds();
			ipRangesDetected = true;
			LogManager.logger.getLog().info("NetworkConfig: IpRanges have been updated.");
		}
	}

	public synchronized boolean isPortDetected() {
		return portDetected;
	}

	public synchronized void setPortDetected(boolean portDetected) {
		this.portDetected = portDetected;
	}
	
	public synchronized boolean isHttpOnlyCookies() {
		return httpOnlyCookies;
	}

	public synchronized void setHttpOnlyCookies(boolean httpOnlyCookies) {
		this.httpOnlyCookies = httpOnlyCookies;
	}

	public synchronized void fillIpSettings(boolean doUpdate) {
		// Runs when no address is known yet or when an update is forced; otherwise the stored
		// values stay as they are.
		if ((StringUtils.isNullOrEmpty(ipAddress)) || (doUpdate)) {
			// Only the first network that is not point-to-point is used, because both return
			// statements below end the method after that network has been handled. A
			// `SocketException` from one network is reported, and the loop then moves on to the
			// next network.
			for (Network network : NetworkManager.getInstance().getIPV4Networks()) {
				try {
					if (network.netInterface.isPointToPoint())
						continue;

					ipAddress = network.network.getAddress();
					// The IP is put in first as the host name, so a failed local host lookup
					// leaves the address in place of a name.
					hostName = ipAddress;
					try {
						hostName = InetAddress.getLocalHost().getHostName();
					} catch (Exception e) {
						
					}
					netMask = network.network.getNetmask();
					macAddress = network.getHardwareAddress();
					interfaceName = network.netInterface.getName();
					interfaceDisplayName = network.netInterface.getDisplayName();
					
					RuntimeUtils runtime = RuntimeUtils.getInstance();
					// The checks run in order. Windows parses ipconfig. A Raspberry device returns
					// right after `getPi2`, so `getUnix` never runs for it even when the runtime
					// also reports Unix. Every other Unix system reads the dhclient lease file.
					if (runtime.isWindows()) {
						getWindows();
					}
					
					if (runtime.isRaspberry()) {
						getPi2();
						return;
					} 
					
					if (runtime.isUnix()){
						getUnix();
					}
					
					return;
				} catch (SocketException e) {
					AgentErrorHandler.handleException(e);
				}
			}
		}
	}

	/**
	 * Fills the DHCP flag, DHCP server, gateway and DNS server from "ipconfig /all". First it
	 * skips to the block whose header contains the interface display name. If no such header
	 * appears, the reader is already at the end and no field changes.
	 */
	private void getWindows() {
		// Execute
		Process p;
		try {
			p = Runtime.getRuntime().exec("ipconfig /all");
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = input.readLine();
			while (line != null) {
				if (line.contains(interfaceDisplayName))
					break;
				line = input.readLine();
			}
			// Drops the line that follows the interface header before parsing starts.
			line = input.readLine();
			while (line != null) {
				String lowerLine = line.toLowerCase();
				// Matches the "DHCP enabled" line but not the "DHCP server" line. For example,
				// "dhcp enabled. . . : yes" contains "dhcp " and " yes", which sets DHCP on. " ja"
				// covers the German wording.
				if (lowerLine.contains("dhcp ") && !lowerLine.contains("dhcp server")) {
					if ((lowerLine.contains(" ja")) || (lowerLine.contains(" yes")))
						useDHCP = true;
					else
						useDHCP = false;
				}
				if (lowerLine.contains("dhcp-") || lowerLine.contains("dhcp server")) {
					dhcpServer = lowerLine.split(":")[1].trim();
				}

				if (lowerLine.contains("gateway")) {
					gateway = lowerLine.split(":")[1].trim();
				}

				// The first DNS line ends parsing, so only that line's server is kept and any
				// later lines of the block are never read.
				if (lowerLine.contains("dns-") || lowerLine.contains("dns servers")) {
					dnsServer = lowerLine.split(":")[1].trim();
					break;
				}
				line = input.readLine();
			}
		} catch (IOException e) {
			AgentErrorHandler.handleException(e);
		}
	}

	/**
	 * Reads the interface's dhclient lease file. DHCP is assumed off until a dhcp-server entry
	 * turns up, so a missing or empty lease file leaves it false.
	 */
	private void getUnix() {		
		// Execute
		Process p;
		try {
			useDHCP = false;
			// The interface name is appended straight into the file path passed to `cat`.
			p = Runtime.getRuntime().exec("cat /var/lib/dhcp/dhclient." + interfaceName + ".leases");
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = input.readLine();
			// Skips to the first line that names the interface, then drops one more line before
			// option parsing begins.
			while (line != null) {
				if ((line.contains(interfaceDisplayName)) || (line.contains(interfaceName)))
					break;
				line = input.readLine();
			}
			line = input.readLine();
			while (line != null) {
				line = line.toLowerCase();
				if (line.contains("dhcp-server")) {
					useDHCP = true;
					StringTokenizer st = new StringTokenizer(line);
					st.nextToken();
					st.nextToken();
					dhcpServer = st.nextToken().replace(";", "");
					break;
				}
				if (line.contains("routers")) {
					StringTokenizer st = new StringTokenizer(line);
					st.nextToken();
					st.nextToken();
					gateway = st.nextToken().replace(";", "");
				}
				if (line.contains("domain-name-servers")) {
					StringTokenizer st = new StringTokenizer(line);
					st.nextToken();
					st.nextToken();
					dnsServer = st.nextToken().replace(";", "");
				}
				line = input.readLine();
			}
		} catch (IOException e) {
			AgentErrorHandler.handleException(e);
		}
	}

	/**
	 * Reads the static view of the Pi's network. The gateway comes from the default route, and DNS
	 * comes from resolv.conf. `getPi2` clears these fields beforehand so the appends below start
	 * from empty.
	 */
	private void getPi2_staticConfig() {
		// Execute
		try {
			String[] cmd = new String[] { "/bin/sh", "-c", "route -n | grep -Po \"^0.0.0.0[[:space:]]+\\K([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)\"" };

			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String gw = input.readLine();
			if (gw != null)
				gateway = gw;
			input.close();

			p = Runtime.getRuntime().exec("cat /etc/resolv.conf");
			input = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line = input.readLine();
			while (line != null) {
				String lLine = line.toLowerCase();
				// Any line containing "domain" sets the search domain to its second
				// space-separated token with single quotes removed; when several lines match, the
				// last one wins.
				if (lLine.contains("domain")) {
					StringTokenizer st = new StringTokenizer(lLine, " ");
					st.nextToken();
					String token = st.nextToken().replace("'", "");
					dnsSearch = token;
				}
				if (lLine.contains("nameserver")) {
					StringTokenizer st = new StringTokenizer(lLine, " ");
					st.nextToken();
					String token = st.nextToken().replace("'", "");
					dnsServer += " " + token;
					dnsServer = dnsServer.trim();
				}

				line = input.readLine();
			}
		} catch (IOException e) {
			AgentErrorHandler.handleException(e);
		}
	}

	/**
	 * Reports whether any process line from "ps -ax" contains "/sbin/dhcpcd". Read errors are
	 * passed up to the caller rather than handled here.
	 */
	private boolean checkPI2_DHCPRunning() throws IOException {
		boolean dhcpRunning = false;
		Process p = Runtime.getRuntime().exec("ps -ax");
		BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = input.readLine();
		while (line != null) {
			String lLine = line.toLowerCase();
			if (lLine.contains("/sbin/dhcpcd")) {
				dhcpRunning = true;
				break;
			}
			line = input.readLine();
		}

		return dhcpRunning;
	}

	/**
	 * grep lets through lines that have leading whitespace, but only a line that begins exactly
	 * with "static ip_address=" counts as a static setup. Each matched line is also echoed to
	 * standard output. A read error is reported, and the method then returns false.
	 */
	private boolean checkPI2_staticIP() {
		boolean staticIP = false;
		try {
			String[] cmd = new String[] { "/bin/sh", "-c", "grep -E \"[[:space:]]*static[[:space:]]+ip_address\" /etc/dhcpcd.conf" };

			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = input.readLine();
			while (line != null) {
				String lLine = line.toLowerCase();
				System.out.println(lLine);
				if (lLine.startsWith("static ip_address="))
					return true;
				line = input.readLine();
			}
		} catch (IOException e) {
			AgentErrorHandler.handleException(e);
		}

		return staticIP;
	}

	/**
	 * The four fields are reset so that values from an earlier run neither linger nor pile up
	 * through the nameserver appends.
	 */
	private void getPi2() {
		// Execute
		try {
			dhcpServer = "";
			gateway = "";
			dnsServer = "";
			dnsSearch = "";

			getPi2_staticConfig();

			// DHCP counts as in use only when the dhcpcd daemon is running and dhcpcd.conf has no
			// static address. If the daemon is not running, the config file is never checked.
			useDHCP = checkPI2_DHCPRunning() && !checkPI2_staticIP();

			if (useDHCP) {
				Process p = Runtime.getRuntime().exec("dhcpcd -U eth0");
				BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

				String line = input.readLine();
				while (line != null) {
					String lLine = line.toLowerCase();
					if (lLine.contains("dhcp_server")) {
						useDHCP = true;
						StringTokenizer st = new StringTokenizer(lLine, "=");
						st.nextToken();
						String val = st.nextToken().replace("'", "");
						dhcpServer = val;
						break;
					}
					line = input.readLine();
				}
			}
		} catch (IOException e) {
			AgentErrorHandler.handleException(e);
		}
	}

	/**
	 * Applies new interface settings through the eth0config script, then reboots. The comparison
	 * with current fields makes an unchanged request a no-op. A null argument fails at `equals`.
	 * Every failure is logged and rethrown. The fields of this object are not changed here.
	 */
	public void setPI2(boolean newUseDHCP, String newIpAddress, String newNetMask, String newGateway, String newDnsServer, String newDnsSearch) throws Exception {
		try {
			Process proc = null;
			boolean updated = false;

			if (newUseDHCP != useDHCP)
				updated = true;

			if (!newIpAddress.equals(ipAddress))
				updated = true;

			if (!newNetMask.equals(netMask))
				updated = true;

			if (!newGateway.equals(gateway))
				updated = true;

			if (!newDnsServer.equals(dnsServer))
				updated = true;

			if (!newDnsSearch.equals(dnsSearch))
				updated = true;

			if (!updated)
				return;

			// The dhcpcd service is enabled whenever its daemon is not running, even for a static
			// setup, and the call blocks until systemctl finishes.
			boolean dhcpEnabled = checkPI2_DHCPRunning();
			if (!dhcpEnabled) {
				String[] cmd = new String[] { "/bin/sh", "-c", "systemctl enable dhcpcd" };
				proc = Runtime.getRuntime().exec(cmd);
				if (proc != null) {
					proc.waitFor();
				}
				proc = null;
			}

			// Makes the interface script executable before either branch runs it, resolved
			// relative to the working directory.
			String[] cmd = new String[] { "chmod", "+x", "./ifacescripts/pi/eth0config" };
			Process psx = Runtime.getRuntime().exec(cmd);
			psx.waitFor();
			psx = null;

			if (newUseDHCP) {
				// The DHCP mode passes only "true"; the address arguments are ignored in this
				// branch.
				String[] cmdx = new String[] { "/bin/sh", "-c", "./ifacescripts/pi/eth0config true" };
				proc = Runtime.getRuntime().exec(cmdx);
			} else {
				// Values are handed to the shell as positional parameters instead of being spliced into the command text
				String[] cmdx = new String[] { "/bin/sh", "-c", "./ifacescripts/pi/eth0config false \"$1\" \"$2\" \"$3\" \"$4\" \"$5\"", "eth0config",
						newIpAddress, newNetMask, newGateway, newDnsServer, newDnsSearch };
				proc = Runtime.getRuntime().exec(cmdx);
			}

			// A nonzero script exit becomes an exception, so no reboot happens. On success the
			// reboot is started without waiting for it.
			if (proc != null) {
				proc.waitFor();
				if (proc.exitValue() != 0) {
					throw new Exception("Got Script result: " + proc.exitValue());
				}
				String[] cmdr = new String[] { "/bin/sh", "-c", "reboot" };
				Runtime.getRuntime().exec(cmdr);
			}
		} catch (Exception e) {
			// Log Error Message
			AgentErrorHandler.handleException(e);

			// Throw exception
			throw e;
		}
	}

	@Override
	public String toString() {
		// Null objects and strings are left out instead of printed as "null", and only a subset of
		// the fields appears, with no proxy settings.
		return "NetworkConfig [networkType=" + networkType + ", numberOfICMPThreads=" + numberOfICMPThreads + ", icmpTimeout=" + icmpTimeout + ", ipScannerWaitTime=" + ipScannerWaitTime + ", "
				+ (groupScanIntervalConfig != null ? "groupScanIntervalConfig=" + groupScanIntervalConfig + ", " : "")
				+ (systemScanIntervalConfig != null ? "systemScanIntervalConfig=" + systemScanIntervalConfig + ", " : "") + (ipRanges != null ? "ipRanges=" + ipRanges + ", " : "") + "autoScan="
				+ autoScan + ", hostapdEnabled=" + hostapdEnabled + ", serverPort=" + serverPort + ", secureServerPort=" + secureServerPort + ", serverPortEnabled=" + serverPortEnabled
				+ ", secureServerPortEnabled=" + secureServerPortEnabled + ", useDHCP=" + useDHCP + ", "
				+ (interfaceName != null ? "interfaceName=" + interfaceName + ", " : "") + (interfaceDisplayName != null ? "interfaceDisplayName=" + interfaceDisplayName + ", " : "")
				+ (ipAddress != null ? "ipAddress=" + ipAddress + ", " : "") + (netMask != null ? "netMask=" + netMask + ", " : "") + (gateway != null ? "gateway=" + gateway + ", " : "")
				+ (dnsServer != null ? "dnsserver=" + dnsServer + ", " : "") + (dhcpServer != null ? "dhcpserver=" + dhcpServer + ", " : "")
				+ (macAddress != null ? "macAddress=" + macAddress : "") + "]";
	}

	/**
	 * Collects differences between an older copy and this one. The base fields come first under
	 * the caller's field name. The two interval configs follow under their own names. Last come
	 * DELETE entries for each old range whose id no longer exists here; added or edited ranges are
	 * not recorded by this loop.
	 */
	public ObjectChangesList buildChangesList(NetworkConfig old, String fieldName) throws NoSuchFieldException, SecurityException, IllegalAccessException, InterruptedException {
		// Base Settings
		ObjectChangesList changes = ObjectChangesList.buildChangesList(null, old, this, fieldName);

		// Interval Configs
		ObjectChangesList.buildChangesList(changes, "groupScanIntervalConfig", null, old.getGroupScanIntervalConfig(), this.getGroupScanIntervalConfig(), fieldName);
		ObjectChangesList.buildChangesList(changes, "systemScanIntervalConfig", null, old.getSystemScanIntervalConfig(), this.getSystemScanIntervalConfig(), fieldName);

		// Add deletions for ranges that no longer exist
		IpRange currentRange = null;
		// `getIpRanges` re-sorts this list on every turn of the loop, and ranges are matched only
		// by `rangeId`.
		for (IpRange range : old.getIpRanges()) {
			currentRange = this.getIpRanges().getById(range.rangeId);
			if (currentRange == null) {
				changes.add(new ObjectChange(null, range.rangeId, "IpRange", ObjectChange.DELETE, range.fromIp + "," + range.toIp, null));
			}
		}

		return changes;
	}

	/**
	 * Merges two copies that were both changed. The newest base and interval changes are applied
	 * through `ObjectChangesList`. Then each side's recorded range deletions are applied to the
	 * other side, and this instance is returned.
	 */
	public NetworkConfig syncPropertyChanges(NetworkConfig old, ObjectChangesList oldChangesList, ObjectChangesList currentChangesList)
			throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
		// Base Settings
		ObjectChangesList.syncPropertyChanges(old, oldChangesList.getMaxChanges(null, "NetworkConfig"), this, currentChangesList.getMaxChanges(null, "NetworkConfig"));

		// Interval Configs
		ObjectChangesList.syncPropertyChanges(old.getGroupScanIntervalConfig(), oldChangesList.getMaxChanges(null, "groupScanIntervalConfig"), this.getGroupScanIntervalConfig(),
				currentChangesList.getMaxChanges(null, "groupScanIntervalConfig"));
		ObjectChangesList.syncPropertyChanges(old.getSystemScanIntervalConfig(), oldChangesList.getMaxChanges(null, "systemScanIntervalConfig"), this.getSystemScanIntervalConfig(),
				currentChangesList.getMaxChanges(null, "systemScanIntervalConfig"));

		// Delete Ip Ranges
		IpRange range;
		IpRange oldRange;
		// Deletions recorded on the old side are removed from this copy. Ranges are found by their
		// "from,to" address pair rather than by id, because ids can differ between the copies.
		for (ObjectChange rangeChange : oldChangesList.getDeletions(null, "IpRange")) {
			// Any failure for one entry, such as a value without a comma, is swallowed so the
			// remaining deletions still run.
			try {
				range = new IpRange();
				String[] parts = rangeChange.property.split(",");
				range.fromIp = parts[0];
				range.toIp = parts[1];
				oldRange = this.ipRanges.getByRange(range);
				this.ipRanges.removeById(oldRange.rangeId);
			} catch (Exception e) {
				// Ignore
			}
		}

		// Delete old Ip Ranges
		for (ObjectChange rangeChange : currentChangesList.getDeletions(null, "IpRange")) {
			try {
				range = new IpRange();
				String[] parts = rangeChange.property.split(",");
				range.fromIp = parts[0];
				range.toIp = parts[1];
				oldRange = old.ipRanges.getByRange(range);
				old.ipRanges.removeById(oldRange.rangeId);
			} catch (Exception e) {
				// Ignore
			}
		}

		return this;
	}

	/**
	 * Both save overloads refuse to write while the shutdown lock is held, so a config is not
	 * written during shutdown.
	 */
	@Override
	public synchronized void save(String fileName, boolean secretsFile, boolean backup, boolean append) throws Exception {
		// Check if shutdown is locked
		if (LockManager.getInstance().isShutDownLock()) {
			throw (new Exception("System is shutting down. Config saving is locked"));
		}

		super.save(fileName, secretsFile, backup, append);
	}

	@Override
	public synchronized void save(String fileName, boolean secretsFile, boolean backup) throws Exception {
		// Check if shutdown is locked
		if (LockManager.getInstance().isShutDownLock()) {
			throw (new Exception("System is shutting down. Config saving is locked"));
		}

		// The password is encoded only for the duration of the parent save and restored
		// afterwards, so callers keep the plain value in memory. A null or empty password comes
		// back as an empty string.
		String realPassword = proxyPassword;

		if (!StringUtils.isNullOrEmpty(proxyPassword))
			proxyPassword = encodePassword(proxyPassword);
		else
			realPassword = "";

		super.save(fileName, secretsFile, backup);

		proxyPassword = realPassword;
	}

	@Override
	public synchronized boolean load(String fileName) throws Exception {
		// A file with version 0 is re-saved at once with the secrets and backup flags set, so its
		// password gets encoded; later versions are decoded after reading.
		boolean loadOK = super.load(fileName);
		if (loadOK) {
			if (version > 0) {
				proxyPassword = decodePassword(proxyPassword);
			} else
				save(fileName, true, true);
		}

		return (loadOK);
	}

	/**
	 * The JSON round trip gives the GUI its own copy, and any set proxy password is replaced with
	 * a fixed mask so the real one is never shown.
	 */
	public synchronized NetworkConfig buildGuiClone() throws JSONStreamException, IOException {
		NetworkConfig result = JSONMapper.fromJSON(JSONMapper.toJSON(this), NetworkConfig.class);

		if (!StringUtils.isNullOrEmpty(result.proxyPassword))
			result.proxyPassword = "############";

		return (result);
	}
	
	public synchronized void rebuildDesktopUrlFile() {		
		// Create the *.url Windows Internet File
		String fileName = Paths.get("").toAbsolutePath().toString()+"/" + Branding.brand.toLowerCase() + ".url";
		File oFile = new File(fileName);
		if (oFile.exists())
			oFile.delete();

		int serverPort = this.serverPort;
		if (secureServerPortEnabled)
			serverPort = secureServerPort;
			
		try {
			OutputStream os = new FileOutputStream(fileName);
			OutputStreamWriter osw = new OutputStreamWriter(os);
			osw.write("[InternetShortcut]\r\n");
			if (secureServerPortEnabled)
				osw.write("url=https://localhost:"+serverPort+"/\r\n");
			else
				osw.write("url=http://localhost:"+serverPort+"/\r\n");
			osw.write("IDList=\r\n");
			osw.write("HotKey=0\r\n");
			osw.flush();
			osw.close();
			os.close();
		} catch(Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}	

}
