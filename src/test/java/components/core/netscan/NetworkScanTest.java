package components.core.netscan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.core.Agent;
import components.base.log.LogManager;
import components.core.TestAgent;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.list.DeviceList;
import components.core.handler.LogHandler;
import components.core.handler.AgentStoreHandler;
import components.core.interfaces.IDeviceHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.PrinterStandIn;

public class NetworkScanTest {

	// Two printer stand-ins on a high port that SnmpConfig names; the range is a NetworkConfig setting.
	@Test
	void scanFindsStoresKnowsAndMissesPrinters(@TempDir Path dir) throws Exception {
		int port = TestAgent.freeUdpPort("127.0.0.2");
		PrinterStandIn mono = TestAgent.printer("127.0.0.2", port, "stubs/data/printer-mono.txt");
		PrinterStandIn color = TestAgent.printer("127.0.0.3", port, "stubs/data/printer-color.txt");
		TestAgent.save(dir, TestAgent.scanConfig("127.0.0.1", "127.0.0.4"), TestAgent.snmpConfig(port));

		Agent agent = Agent.start(dir.toString());
		String agentId = ConfigManager.currentConfig.getAgentId();
		try {
			IDeviceHandler devices = AgentManager.getInstance().getDeviceHandler(agentId);
			ScanResult first = NetworkManager.getInstance().scanforDevices(new ScanSettings(ConfigManager.currentConfig.getNetworkConfig()));
			assertEquals(0, first.resultCode);
			assertEquals(2, first.printDevices);
			assertEquals(2, first.newPrintDevices);
			// The two addresses that are not printers count as other devices.
			assertEquals(2, first.otherDevices);
			// Each scan writes a netscan_ file under scans in the agent folder.
			assertTrue(Files.list(dir.resolve("scans")).anyMatch(p -> p.getFileName().toString().startsWith("netscan_")));

			// managed without a licence (3): stored with what the data files hold, and logged
			DeviceList stored = ((AgentStoreHandler) AgentManager.getInstance().getStoreHandler(agentId)).loadDevices(true);
			assertEquals(2, stored.size());
			NetworkDevice m = stored.getByMac("00:17:C8:2A:4B:10"), c = stored.getByMac("3C:52:82:1A:2B:3C");
			assertTrue(m.managed && !m.hasLicense && !c.hasLicense);
			assertEquals("KYOCERA/ECOSYS P3145dn/VCF9401234", m.manufacturer + "/" + m.model + "/" + m.printDevice.serialNo);
			assertEquals("HP/Color LaserJet MFP M479fdw/CNBRM7X0AB", c.manufacturer + "/" + c.model + "/" + c.printDevice.serialNo);
			assertEquals(48213, m.printDevice.counters.getMaxCounter().lifeCount);
			assertEquals(125873, c.printDevice.counters.getMaxCounter().lifeCount);
			// Each toner as its description and last percent, in stored order; the colour printer
			// has five, the mono one two.
			assertEquals("Black Cartridge HP W2030A 80, Cyan Cartridge HP W2031A 45, Magenta Cartridge HP W2033A 60, Yellow Cartridge HP W2032A 8, Toner Collection Unit 10",
					c.printDevice.toners.stream().map(NetworkScanTest::level).collect(Collectors.joining(", ")));
			assertEquals("TK-3160 65, Waste Toner Box 10", m.printDevice.toners.stream().map(NetworkScanTest::level).collect(Collectors.joining(", ")));
			assertEquals(3, m.printDevice.inputTrays.size());
			assertEquals(3, c.printDevice.inputTrays.size());
			String log = scanLog(dir);
			assertTrue(log.contains(String.format(ThreadLocalizer.getRestLocalizer().addNoLicense, m.name, m.ipAddress, m.manufacturer, m.model)), log);
			assertTrue(log.contains(String.format(ThreadLocalizer.getRestLocalizer().addNoLicense, c.name, c.ipAddress, c.manufacturer, c.model)), log);

			// a second, manual scan runs; one asked for meanwhile is refused and leaves it alone
			ExecutorService pool = Executors.newSingleThreadExecutor();
			Future<ScanResult> running = pool.submit(() -> NetworkManager.getInstance().scanforDevices(new ScanSettings(ConfigManager.currentConfig.getNetworkConfig())));
			// Waits until the manager reports a scan, or until that scan is already done; without
			// the isDone check, a scan ending before the first look would keep this loop going for
			// ever.
			while (!NetworkManager.getInstance().isScanning() && !running.isDone()) {
				Thread.sleep(10);
			}
			// A scan asked for while one runs returns -500 at once and leaves the running one
			// going.
			assertEquals(-500, NetworkManager.getInstance().scanforDevices(new ScanSettings(ConfigManager.currentConfig.getNetworkConfig())).resultCode);
			assertTrue(NetworkManager.getInstance().isScanning());
			ScanResult second = running.get();
			pool.shutdown();
			assertEquals(0, second.resultCode);
			assertEquals(2, second.printDevices);
			// Nothing is new the second time, as both printers are already managed.
			assertEquals(0, second.newPrintDevices);
			assertFalse(NetworkManager.getInstance().isScanning());
			assertTrue(scanLog(dir).contains(String.format(ThreadLocalizer.getRestLocalizer().addKnown, c.name, c.ipAddress, c.manufacturer, c.model)));
			assertEquals(2, devices.getManagedDevices().size());

			// the colour printer gone: its stored printer is missing
			color.stop();
			ScanResult third = NetworkManager.getInstance().scanforDevices(new ScanSettings(ConfigManager.currentConfig.getNetworkConfig()));
			assertEquals(1, third.printDevices);
			// The stopped printer counts as missing and is listed by its MAC among the handler's
			// missing print devices.
			assertEquals(1, third.missingPrintDevices);
			assertNotNull(devices.getMissingPrintDevices().getByMac("3C:52:82:1A:2B:3C"));
		} finally {
			TestAgent.stop(agent, agentId);
			mono.stop();
			color.stop();
		}
	}

	private static String level(Toner toner) {
		// E.g. "TK-3160 65": the description and the percent of the last level.
		return toner.tonerDescription + " " + toner.tonerLevels.get(toner.tonerLevels.size() - 1).tonerPercentLevel;
	}

	// the newest scan log
	private static String scanLog(Path dir) throws Exception {
		try (Stream<Path> logs = Files.list(dir.resolve("log"))) {
			// Sorted by name, and reduce keeps the last; get() throws if there is no scan log.
			Path last = logs.filter(p -> p.getFileName().toString().startsWith("scanlog_")).sorted().reduce((a, b) -> b).get();
			return Files.readString(last);
		}
	}

	// A device without a host name whose name does not resolve keeps its IP address: the empty host
	// name is not looked up (the resolver would answer it with the loopback address).
	@Test
	void emptyHostNameKeepsTheDeviceIp(@TempDir Path dir) throws Exception {
		// No agent is started here: the handler set brings the config and the logger, then the
		// SNMP log and the network manager come up.
		TestAgent.handlers(dir);
		LogHandler.getHandler(LogManager.logger).initLogSnmp();
		NetworkManager.initInstance();
		NetworkDevice device = new NetworkDevice(ConfigManager.currentConfig.getAgentId());
		device.name = "4711";
		device.hostName = "";
		// An address from a range set aside for documentation.
		device.ipAddress = "192.0.2.10";
		assertEquals("192.0.2.10", NetworkManager.getInstance().getUpdatedIp(device).getHostAddress());
		// The device keeps the address as well, not just the returned value.
		assertEquals("192.0.2.10", device.ipAddress);
	}
}
