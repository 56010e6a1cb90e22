package components.core.localagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.log.LogManager;
import components.common.enums.TonerColors;
import components.core.configuration.SystemConfig;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.PrinterErrorStatus;
import components.core.device.enums.PrinterStatus;
import components.core.device.list.DeviceList;
import components.core.handler.AgentHandlers;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.LocalAgentStandIn;

// The program's local-agent path against stubs.LocalAgentStandIn (stubs/data/localagent.xml) on 127.0.0.4:9418.
class LocalAgentTest {
	private static final String HOST = "127.0.0.4";
	private static LocalAgentStandIn agent;
	private static String agentId;
	private static AgentHandlers handlers;

	@BeforeAll
	static void start() throws Exception {
		String base = Files.createTempDirectory("localagent").toString();
		SystemConfig systemConfig = new SystemConfig(base);
		systemConfig.initDirectories();
		LogManager.logger = new LogHandler(systemConfig);
		AgentManager.initInstance(false, false);
		ConfigManager.currentConfig = new ConfigManager(base);
		agentId = ConfigManager.currentConfig.getAgentId();
		handlers = new AgentHandlers();
		handlers.setAgentId(agentId);
		handlers.initConfigHandler();
		handlers.initStoreHandler();
		handlers.initLicenseHandler();
		handlers.initHandlers(true, false, null);
		AgentManager.getInstance().addAgent(handlers);
		NetworkManager.initInstance();
		agent = new LocalAgentStandIn(HOST, ConfigManager.currentConfig.getSnmpConfig().getLocalAgentPort(), "stubs/data/localagent.xml");
		agent.start();
	}

	@AfterAll
	static void stop() throws Exception {
		agent.stop();
		AgentManager.getInstance().shutdownAgent(handlers);
	}

	// A host found by the IP sweep, as IPScanner makes it, with DeviceScan's scan options.
	private static NetworkDevice host() {
		NetworkDevice host = new NetworkDevice(agentId);
		host.ipAddress = host.hostName = host.name = HOST;
		host.updateOptions = ConfigManager.currentConfig.getTrackingConfig().getSnmpScanOptions(host);
		return host;
	}

	private static NetworkDevice byName(DeviceList devices, String name) {
		for (NetworkDevice device : devices)
			if (name.equals(device.name))
				return device;
		throw new AssertionError("no device " + name);
	}

	@Test
	void scanYieldsOnePrinterPerPortWithItsData() throws Exception {
		NetworkDevice host = host();
		DeviceList found = new DeviceList();
		found.add(host);
		LocalAgentDeviceUpdater updater = new LocalAgentDeviceUpdater(LocalAgentCore.getInstance(agentId));
		assertTrue(updater.updateDevices(found, null, "LocalAgent Device Network Scan", 4) > 0);
		updater.waitFinished();

		assertEquals(2, found.count());
		NetworkDevice mono = byName(found, HOST + "_#USB001");
		NetworkDevice color = byName(found, HOST + "_#USB002");
		assertSame(host, mono, "the first port is the host itself");
		for (NetworkDevice device : found) {
			assertEquals(DeviceTypes.SCLocalAgent.getValue(), device.deviceType);
			assertTrue(device.isReachable);
			assertEquals("SCLocalAgent 2.4.1", device.sysDescription);
			assertEquals("la-loc-0001", device.contactId);
		}
		assertEquals("Example Trading Ltd", AgentManager.getInstance().getContactHandler(agentId).getLocations().getById("la-loc-0001").company);

		assertEquals("USBPRINT\\BROTHERHL-L5100DN_SERIES\\7&2A1B3C4D&0&USB001", mono.printDevice.localDeviceId);
		assertEquals("2A1B3C4D_0_USB001", mono.macAddress);
		assertEquals("Brother", mono.manufacturer);
		assertEquals("HL-L5100DN series", mono.model);
		assertEquals("E78123A4N567890", mono.printDevice.serialNo);
		assertEquals(48213L, mono.printDevice.counters.getMaxCounter().lifeCount);
		assertEquals(48213L, mono.printDevice.counters.getMaxCounter().printerMono);
		assertEquals(2, mono.printDevice.toners.size());
		Toner black = mono.printDevice.toners.getByIndex(1);
		assertEquals(TonerColors.black.getValue(), black.tonerColor);
		assertEquals(64, black.tonerLevels.getMaxLevel().tonerPercentLevel);
		assertEquals(150, mono.printDevice.inputTrays.getByIndex(2).trayLevel);
		assertEquals(20, mono.printDevice.outputTrays.getByIndex(1).trayLevel);
		assertEquals("Ready", mono.printDevice.console.displayLines.get(0));
		assertEquals(PrinterStatus.idle.getValue(), mono.printDevice.printerStatus);
		assertEquals(DeviceStatus.running.getValue(), mono.printDevice.deviceStatus);

		assertEquals("Canon", color.manufacturer);
		assertEquals(8021L, color.printDevice.counters.getMaxCounter().printerColor);
		assertEquals(4, color.printDevice.toners.size());
		Toner cyan = color.printDevice.toners.getByIndex(2);
		assertEquals(TonerColors.cyan.getValue(), cyan.tonerColor, "colour taken from its name");
		assertEquals(77, cyan.tonerLevels.getMaxLevel().tonerPercentLevel);
		assertEquals(0, color.printDevice.inputTrays.getByIndex(1).trayLevel);
		assertEquals(1, color.printDevice.alerts.size());
		assertEquals(2, color.printDevice.console.displayLines.size());
		assertEquals(DeviceStatus.warning.getValue(), color.printDevice.deviceStatus, "PJL 41001 is out of paper");
		assertEquals(PrinterErrorStatus.noPaper.getValue(), color.printDevice.errorStatus);
	}

	@Test
	void portUnknownToTheAgentGoesOffline() throws Exception {
		NetworkDevice device = host();
		device.deviceType = DeviceTypes.SCLocalAgent.getValue();
		device.initPrintDevice();
		device.printDevice.localDeviceId = "USBPRINT\\GONE\\7&0&0&USB009";
		LocalAgentCore core = LocalAgentCore.getInstance(agentId);
		assertTrue(core.connectAgent(device, null, true));
		core.updateLocalDevice(device, null, false, null);
		assertFalse(device.isReachable);
		assertEquals(DeviceStatus.offline.getValue(), device.printDevice.deviceStatus);
	}
}
