/*
 * Builds what the integration tests share: an agent environment in a temporary folder, free ports,
 * config files for a full agent start, and stored test records. config must run before
 * handlers(boolean, boolean), because it fills the static agent manager,
 * ConfigManager.currentConfig and LogManager.logger that the handler set then reads;
 * handlers(Path) runs the two in that order. scanConfig, snmpConfig and save prepare a folder for
 * Agent.start, while managedPrinter, toner and buyer write records through a handler set that is
 * already up. stop clears a started agent out of the static managers.
 */
package components.core;

import components.base.log.LogManager;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SnmpConfig;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.device.IpRange;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.enums.DeviceTypes;
import components.core.handler.AgentHandlers;
import components.core.handler.LogHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;
import components.core.netscan.ScanGroupHandling;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.PrinterStandIn;

// The tests' shared setup: the start's handler set, free ports, the configs the start reads.
public class TestAgent {

	// The start's order: agent manager, log, configs (the MIB folder, relative to the working directory, in base)
	public static ConfigManager config(Path base) throws Exception {
		AgentManager.initInstance(false, false);
		ConfigManager.currentConfig = new ConfigManager(base.toString());
		// The logger is built from the system config, so it can only be set once the config
		// manager exists.
		LogManager.logger = new LogHandler(ConfigManager.currentConfig.getSystemConfig());
		// The MIB path is stored relative to the working directory: with working directory /home/w
		// and base /tmp/x it becomes ../../tmp/x/mibs; relativize throws if the two paths have
		// different roots.
		ConfigManager.currentConfig.getSystemConfig().setPublicMibFilePath(Paths.get("").toAbsolutePath().relativize(base.resolve("mibs")).toString());
		return ConfigManager.currentConfig;
	}

	// then the handler set on the current config
	public static AgentHandlers handlers(boolean createDb, boolean initLaunch) throws Exception {
		AgentHandlers handlers = new AgentHandlers();
		// Reads ConfigManager.currentConfig, so config() has to have run first, or this throws a
		// NullPointerException.
		handlers.setAgentId(ConfigManager.currentConfig.getAgentId());
		// The config, store and licence handlers are started one by one, in this order, ahead of
		// initHandlers.
		handlers.initConfigHandler();
		handlers.initStoreHandler();
		handlers.initLicenseHandler();
		handlers.initHandlers(createDb, initLaunch, null);
		return handlers;
	}

	public static AgentHandlers handlers(Path base) throws Exception {
		config(base);
		return handlers(false, true);
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system pick a free TCP port; the socket closes on return, so the port is
		// free but not held, and something else may take it before the test binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	// a free UDP port on that address (null: any)
	public static int freeUdpPort(String address) throws IOException {
		// A null address binds the wildcard address; a given one checks that the port is free on
		// that address alone.
		try (DatagramSocket s = new DatagramSocket(0, address == null ? null : InetAddress.getByName(address))) {
			return s.getLocalPort();
		}
	}

	public static boolean brokerAnswers() {
		try (Socket s = new Socket()) {
			// Any failure, refused or not answered within 2000 ms, ends in the catch and gives
			// false.
			s.connect(new InetSocketAddress("127.0.0.1", 5672), 2000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static PrinterStandIn printer(String address, int port, String data) throws Exception {
		PrinterStandIn printer = new PrinterStandIn(address, port, data);
		// Started before it is returned; the caller has to stop it.
		printer.start();
		return printer;
	}

	// a scan of from-to on free server and discovery ports, found printers managed
	public static NetworkConfig scanConfig(String from, String to) throws IOException {
		NetworkConfig nc = new NetworkConfig();
		// Both ports are free ones, so tests that each start their own agent do not clash over
		// fixed numbers.
		nc.setServerPort(freePort());
		nc.setHostapdPort(freeUdpPort(null));
		nc.setIpRangesDetected(true);
		nc.getIpRanges().add(new IpRange(from, to));
		nc.setIpScannerWaitTime(200);
		nc.setScanGroupHandling(ScanGroupHandling.addManaged.getValue());
		return nc;
	}

	public static SnmpConfig snmpConfig(int port) {
		SnmpConfig sc = new SnmpConfig();
		sc.getDefaultSetting().setPort(port);
		sc.getDefaultSetting().setSnmpTimeout(500);
		return sc;
	}

	// writes the configs where Agent.start(dir) reads them (sc may be null)
	public static void save(Path dir, NetworkConfig nc, SnmpConfig sc) throws Exception {
		// createDirectories gives back the folder and does not fail when it already exists, so
		// save can be called twice on one folder.
		String config = Files.createDirectories(dir.resolve("config")).toString();
		nc.save(config, false, false);
		if (sc != null)
			sc.save(config, false, false);
	}

	// a managed printer, licensed only by the test's own call (the licence check stays in force)
	public static NetworkDevice managedPrinter(IAgentHandlers handlers, String ip, boolean licensed) throws Exception {
		NetworkDevice dev = new NetworkDevice(handlers.getAgentId());
		dev.ipAddress = ip;
		dev.manufacturer = "ACME";
		dev.model = "Laser " + ip;
		dev.deviceType = DeviceTypes.NetworkPrinter.getValue();
		dev.initPrintDevice();
		handlers.getDeviceHandler().addManagedDevice(dev, null);
		// Set after addManagedDevice, so the test's value replaces whatever the add left in
		// hasLicense.
		dev.hasLicense = licensed;
		return dev;
	}

	// a stored toner of the printer at that percent, e.g. "black Toner 127.0.0.21"
	public static Toner toner(IAgentHandlers handlers, NetworkDevice dev, TonerColors color, int percent) throws Exception {
		Toner toner = new Toner(dev, handlers.getAgentId());
		// Counts on from the toners already on the printer: with two there, the new one gets index
		// 3.
		toner.tonerIndex = dev.printDevice.toners.size() + 1;
		toner.tonerDescription = color.getName() + " Toner " + dev.ipAddress;
		toner.isColorant = true;
		toner.tonerColor = color.getValue();
		toner.tonerType = TonerTypes.toner.getValue();
		toner.tonerFillingType = FillingTypes.getsUsed.getValue();
		TonerLevel level = new TonerLevel(handlers.getAgentId());
		// With a maximum of 100 the raw level and the percent are the same number, 40 meaning 40
		// %.
		level.tonerMaxLevel = 100;
		level.tonerLevel = level.tonerPercentLevel = percent;
		toner.tonerLevels.add(level);
		// Added to the printer before it is persisted, so a later call counts it in the next
		// index.
		dev.printDevice.toners.add(toner);
		handlers.getStoreHandler().persistToner(dev, toner);
		return toner;
	}

	// one stored recipient, buyer@example.org, in the default supplier and manager group
	public static void buyer(IAgentHandlers handlers) throws Exception {
		Recipient buyer = new Recipient();
		buyer.contactId = "r1";
		buyer.mail = "buyer@example.org";
		buyer.receiveSuppliesOrders = buyer.receiveTrayLevelNotifications = true;
		handlers.getContactHandler().persistRecipient(buyer);
		RecipientGroup group = new RecipientGroup();
		group.groupId = "g1";
		group.groupName = "Office";
		group.isDefaultSupply = group.isDefaultManager = true;
		// The group holds the recipient by contactId, so this must match the "r1" above.
		group.addRecipient("r1");
		handlers.getContactHandler().persistRecipientGroup(group);
	}

	public static void stop(Agent agent, String agentId) {
		agent.stop();
		// After the agent stops, its shutdown lock is cleared and its id dropped from the agent
		// manager, so the static managers no longer hold it.
		LockManager.getInstance().setShutDownLock(false);
		AgentManager.getInstance().removeAgent(agentId);
	}
}
