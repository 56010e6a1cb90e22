package components.core.localagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.enums.TonerColors;
import components.core.Agent;
import components.core.TestAgent;
import components.core.configuration.SnmpConfig;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.PrinterErrorStatus;
import components.core.device.enums.PrinterStatus;
import components.core.handler.AgentStoreHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;
import components.core.manager.TaskScheduler;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.LocalAgentStandIn;

// The local-agent stand-in (stubs/data/localagent.xml: two USB printers) on 127.0.0.4 at a free port that SnmpConfig
// names; the SNMP side on a free port too, so the sweep finds the workstation only through its local agent.
public class LocalAgentTest {
	private static final String HOST = "127.0.0.4", MONO = HOST + "_#USB001", COLOR = HOST + "_#USB002";

	@Test
	void scanStoresOnePrinterPerPortAndTrackingUpdatesLicensedOnes(@TempDir Path dir) throws Exception {
		Path data = dir.resolve("localagent.xml");
		// Copied into the temp folder because the test rewrites it; the shipped file stays as it
		// is.
		Files.copy(Path.of("stubs/data/localagent.xml"), data);
		SnmpConfig sc = TestAgent.snmpConfig(TestAgent.freeUdpPort(null));
		sc.setLocalAgentPort(TestAgent.freePort());
		TestAgent.save(dir, TestAgent.scanConfig(HOST, HOST), sc);
		LocalAgentStandIn standIn = new LocalAgentStandIn(HOST, sc.getLocalAgentPort(), data.toString());
		standIn.start();
		Agent agent = Agent.start(dir.toString());
		String agentId = ConfigManager.currentConfig.getAgentId();
		try {
			// Neither switch is set by the test, so both must already be on after save and start.
			assertTrue(ConfigManager.currentConfig.getSnmpConfig().isLocalAgentEnabled() && ConfigManager.currentConfig.getNetworkConfig().isAutoScanLocalAgent());
			ScanResult scan = NetworkManager.getInstance().scanforDevices(new ScanSettings(ConfigManager.currentConfig.getNetworkConfig()));
			assertEquals(2, scan.printDevices);
			assertEquals(2, scan.newPrintDevices);

			// one managed printer a port, without a licence (3), with what the agent reports
			NetworkDevice m = stored(agentId, MONO), c = stored(agentId, COLOR);
			for (NetworkDevice device : new NetworkDevice[] { m, c }) {
				assertTrue(device.managed && !device.hasLicense && device.isReachable);
				assertEquals(DeviceTypes.SCLocalAgent.getValue(), device.deviceType);
				assertEquals("SCLocalAgent 2.4.1", device.sysDescription);
				// Each printer has the localized no-licence line in the newest scan log, filled
				// with its name, host, manufacturer and model.
				assertTrue(scanLog(dir).contains(String.format(ThreadLocalizer.getRestLocalizer().addNoLicense, device.name, HOST, device.manufacturer, device.model)));
			}
			// The location the local agent reports is stored as a contact location under the
			// device's contactId.
			assertEquals("Example Trading Ltd", AgentManager.getInstance().getContactHandler(agentId).getLocations().getById(m.contactId).company);
			assertEquals("USBPRINT\\BROTHERHL-L5100DN_SERIES\\7&2A1B3C4D&0&USB001", m.printDevice.localDeviceId);
			// The expected MAC is the device id's last part without its first field, with "&"
			// turned into "_".
			assertEquals("2A1B3C4D_0_USB001 Brother/HL-L5100DN series/E78123A4N567890", m.macAddress + " " + m.manufacturer + "/" + m.model + "/" + m.printDevice.serialNo);
			assertEquals(48213L, m.printDevice.counters.getMaxCounter().lifeCount);
			assertEquals(64, level(m.printDevice.toners.getByIndex(1)));
			assertEquals(150, m.printDevice.inputTrays.getByIndex(2).trayLevel);
			assertEquals(20, m.printDevice.outputTrays.getByIndex(1).trayLevel);
			assertEquals(DeviceStatus.running.getValue(), m.printDevice.deviceStatus);
			assertEquals(PrinterStatus.idle.getValue(), m.printDevice.printerStatus);
			assertEquals("Canon/MF640C series", c.manufacturer + "/" + c.model);
			assertEquals(8021L, c.printDevice.counters.getMaxCounter().printerColor);
			assertEquals(4, c.printDevice.toners.size());
			assertEquals(TonerColors.cyan.getValue(), c.printDevice.toners.getByIndex(2).tonerColor, "colour taken from its name");
			assertEquals(77, level(c.printDevice.toners.getByIndex(2)));
			assertEquals(0, c.printDevice.inputTrays.getByIndex(1).trayLevel);
			assertEquals(1, c.printDevice.alerts.size());
			assertEquals(DeviceStatus.warning.getValue(), c.printDevice.deviceStatus, "PJL 41001 is out of paper");
			assertEquals(PrinterErrorStatus.noPaper.getValue(), c.printDevice.errorStatus);

			// behind the licence check: this test's own call licenses the mono printer; both printers move on
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getByMac(m.macAddress).hasLicense = true;
			standIn.stop();
			// New readings for the next run: counter 48213 to 49000, toner 64 to 33, 10001 to
			// 42001, colour counter 8021 to 8500.
			Files.writeString(data, Files.readString(data).replace("48213", "49000").replace("<tonerLevel>64<", "<tonerLevel>33<")
					.replace("10001", "42001").replace("8021", "8500"));
			// a new port: the old one may still be held by the closed sessions
			ConfigManager.currentConfig.getSnmpConfig().setLocalAgentPort(TestAgent.freePort());
			standIn = new LocalAgentStandIn(HOST, ConfigManager.currentConfig.getSnmpConfig().getLocalAgentPort(), data.toString());
			standIn.start();
			// A scheduler on this agent's handler holder; track runs a tracking pass with the full
			// update options, and the checks right after it rely on that pass having finished on
			// return.
			TaskScheduler scheduler = new TaskScheduler(AgentManager.getInstance().getAgentHandlerHolder(agentId), null, null);
			scheduler.track("Tracking", ConfigManager.currentConfig.getTrackingConfig()::getFullUpdateOptions);
			m = stored(agentId, MONO);
			assertTrue(m.isReachable);
			assertEquals(49000L, m.printDevice.counters.getMaxCounter().lifeCount);
			assertEquals(33, level(m.printDevice.toners.getByIndex(1)));
			assertEquals(PrinterErrorStatus.jammed.getValue(), m.printDevice.errorStatus, "PJL 42001 is a jam");
			// Still 8021, although the file now says 8500.
			assertEquals(8021L, stored(agentId, COLOR).printDevice.counters.getMaxCounter().printerColor, "unlicensed: not tracked");

			// a port the agent no longer knows goes offline
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getByMac(m.macAddress).printDevice.localDeviceId = "USBPRINT\\GONE\\7&0&0&USB009";
			scheduler.track("Tracking", ConfigManager.currentConfig.getTrackingConfig()::getFullUpdateOptions);
			m = stored(agentId, MONO);
			assertFalse(m.isReachable);
			assertEquals(DeviceStatus.offline.getValue(), m.printDevice.deviceStatus);
		} finally {
			TestAgent.stop(agent, agentId);
			standIn.stop();
		}
	}

	private static NetworkDevice stored(String agentId, String name) throws Exception {
		// Loads every device from the store anew and takes the first with that name; get() throws
		// if none has it.
		return ((AgentStoreHandler) AgentManager.getInstance().getStoreHandler(agentId)).loadDevices(true).stream().filter(d -> name.equals(d.name)).findFirst().get();
	}

	private static int level(Toner toner) {
		// The level last in the list.
		return toner.tonerLevels.get(toner.tonerLevels.size() - 1).tonerPercentLevel;
	}

	// the newest scan log
	private static String scanLog(Path dir) throws Exception {
		try (Stream<Path> logs = Files.list(dir.resolve("log"))) {
			// Names are sorted as text and reduce keeps the last; get() throws if the log folder
			// has no scan log.
			return Files.readString(logs.filter(p -> p.getFileName().toString().startsWith("scanlog_")).sorted().reduce((a, b) -> b).get());
		}
	}
}
