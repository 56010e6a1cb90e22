/*
 * Builds one managed printer with a single black toner by hand, passes it to the device handler as
 * a found device, and licenses it. It then runs DeviceUnitTest with SNMP data injecting switched
 * on for the printer's address and pointed at LevelHistory.csv. A direct H2 query on the agent's
 * embedded store must return the toner's levels 80, 60 and 40 in check-date order. In between, an
 * order run for a second printer checks that each run uses its own start time as its order run
 * date.
 */
package components.core.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.utils.RuntimeUtils;
import components.common.enums.TonerColors;
import components.core.TestAgent;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.enums.DeviceTypes;
import components.core.handler.AgentHandlers;
import components.core.manager.AgentManager;
import components.core.netscan.ScanSettings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LevelReplayTest {

	// With injecting on for its address, the worker's replay stores the history file's levels
	// (in date order) for a managed licensed printer and runs the order run at the last check date.
	@Test
	void replayStoresTheHistoryLevels(@TempDir Path base) throws Exception {
		// A fresh agent in the temporary directory; it is removed in the finally block after the
		// database read.
		AgentHandlers handlers = TestAgent.handlers(base);

		NetworkDevice device = new NetworkDevice(handlers.getAgentId());
		device.initPrintDevice();
		device.deviceType = DeviceTypes.NetworkPrinter.getValue();
		device.name = device.hostName = device.ipAddress = "127.0.0.2";
		device.macAddress = "00:17:C8:2A:4B:10";
		device.manufacturer = "Kyocera";
		device.model = "ECOSYS P3145dn";
		Toner toner = new Toner(device, handlers.getAgentId());
		toner.tonerIndex = 1;
		toner.tonerDescription = "TK-3160";
		toner.tonerColor = TonerColors.black.getValue();
		device.printDevice.toners.add(toner);
		assertEquals(3, handlers.getDeviceHandler().handleFoundDevice(device, true, new ScanSettings(handlers.getConfigHandler().getNetworkConfig())));
		// The licence is set on the same object the replay receives, after handleFoundDevice has
		// stored the device.
		device.hasLicense = true;

		System.setProperty("snmpDataInjectingDevice", "127.0.0.2");
		// The CSV is resolved from the classpath next to this class and passed on as a file system
		// path.
		System.setProperty("snmpDataInjectingFile", Paths.get(LevelReplayTest.class.getResource("LevelHistory.csv").toURI()).toString());
		RuntimeUtils.getInstance().enableSNMPDataInjecting = true;
		try {
			assertTrue(new DeviceUnitTest().runUnitTest(device));
		} finally {
			// The flag and both properties are reset in finally, so the injection never outlasts
			// this replay, even if runUnitTest throws.
			RuntimeUtils.getInstance().enableSNMPDataInjecting = false;
			System.clearProperty("snmpDataInjectingDevice");
			System.clearProperty("snmpDataInjectingFile");
		}

		// the replay's date was for the order run it started: a later run of a second printer carries its own date
		Toner low = TestAgent.toner(handlers, TestAgent.managedPrinter(handlers, "127.0.0.5", true), TonerColors.black, 5);
		// Taken just before the run; an order run date at or after it shows the run did not reuse
		// the replay's last check date.
		Timestamp runStart = new Timestamp(System.currentTimeMillis());
		handlers.getNotificationHandler().runTonerOrderRun(false);
		assertFalse(low.tonerOrders.get(0).orderRunDate.before(runStart));

		List<Integer> levels = new ArrayList<Integer>();
		// H2 URL built from the agent's embedded database path plus the store database name.
		String db = "jdbc:h2:" + handlers.getConfigHandler().getSystemConfig().getEmbeddedDbPath() + "/store";
		try (Connection c = DriverManager.getConnection(db, "sa", "");
				PreparedStatement st = c.prepareStatement("SELECT tonerLevel FROM TonerLevel WHERE deviceId = ? AND tonerId = ? ORDER BY tonerLevelCheckDate")) {
			st.setString(1, device.deviceId);
			st.setString(2, toner.tonerId);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next())
					levels.add(rs.getInt(1));
			}
		} finally {
			AgentManager.getInstance().removeAgent(handlers.getAgentId());
		}
		assertEquals(Arrays.asList(80, 60, 40), levels);
	}
}
