package components.core.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.core.Agent;
import components.core.TestAgent;
import components.core.configuration.SnmpConfig;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.PrinterStatus;
import components.core.device.list.DeviceList;
import components.core.handler.AgentStoreHandler;
import components.core.interfaces.IDeviceHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanSettings;
import components.core.snmp.SnmpCore;
import components.core.snmp.SnmpDeviceUpdater;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import stubs.PrinterStandIn;

// One agent start (the SNMP core lives once per JVM): two printer stand-ins on a free high port that SnmpConfig
// names, stored by a scan as managed printers without a licence; the trap receiver on a free port.
public class TrackingTest {
	/**
	 * Both printers are found by MAC address, in the live managed list as well as in devices
	 * reloaded from the store.
	 */
	private static final String MONO = "00:17:C8:2A:4B:10", COLOR = "3C:52:82:1A:2B:3C";

	@TempDir
	static Path dir;
	private static PrinterStandIn mono, color;
	/**
	 * Both printers answer on the same port, which set() also uses; trapPort belongs to the
	 * agent's trap receiver.
	 */
	private static int port, trapPort;
	private static Agent agent;
	private static String agentId;

	@BeforeAll
	static void start() throws Exception {
		port = TestAgent.freeUdpPort("127.0.0.2");
		trapPort = TestAgent.freeUdpPort(null);
		mono = TestAgent.printer("127.0.0.2", port, "stubs/data/printer-mono.txt");
		color = TestAgent.printer("127.0.0.3", port, "stubs/data/printer-color.txt");
		SnmpConfig sc = TestAgent.snmpConfig(port);
		sc.setTrapReceiverEnabled(true);
		sc.setTrapReceiverPort(trapPort);
		TestAgent.save(dir, TestAgent.scanConfig("127.0.0.2", "127.0.0.3"), sc);
		agent = Agent.start(dir.toString());
		agentId = ConfigManager.currentConfig.getAgentId();
		assertEquals(2, NetworkManager.getInstance().scanforDevices(new ScanSettings(ConfigManager.currentConfig.getNetworkConfig())).printDevices);
	}

	@AfterAll
	static void stop() throws Exception {
		try {
			if (agent != null) {
				TestAgent.stop(agent, agentId);
			}
		} finally {
			mono.stop();
			color.stop();
		}
	}

	// Tracking runs as the scheduler's (TaskScheduler.track) with TrackingConfig's full update options.
	@Test
	void trackingSkipsUnlicensedStoresChangesAndMarksSilentOffline() throws Exception {
		IDeviceHandler devices = AgentManager.getInstance().getDeviceHandler(agentId);
		NetworkDevice m = devices.getManagedDevices().getByMac(MONO), c = devices.getManagedDevices().getByMac(COLOR);
		// behind the licence check: this test's own call licenses the mono printer, the colour one stays without
		m.hasLicense = true;
		// The first track stores the baseline that later assertions compare against, such as the
		// first stored toner level, 65.
		track();
		// the printer moves on: 787 pages, toner 65% -> 5%, its paper alert gone and a toner-almost-empty alert instead
		set("127.0.0.2", "1.3.6.1.2.1.43.10.2.1.4.1.1", new Counter32(49000));
		set("127.0.0.2", "1.3.6.1.2.1.43.11.1.1.9.1.1", new Integer32(5));
		set("127.0.0.2", "1.3.6.1.2.1.43.18.1.1.4.1.1", new Integer32(11));
		set("127.0.0.2", "1.3.6.1.2.1.43.18.1.1.5.1.1", new Integer32(1));
		set("127.0.0.2", "1.3.6.1.2.1.43.18.1.1.7.1.1", new Integer32(1104));
		set("127.0.0.2", "1.3.6.1.2.1.43.18.1.1.8.1.1", new OctetString("TK-3160 almost empty"));
		track();

		// Reloaded from the store, so the assertions check persisted data rather than the live
		// object.
		NetworkDevice stored = stored(MONO);
		assertTrue(stored.isReachable);
		assertEquals(49000, stored.printDevice.counters.getMaxCounter().lifeCount);
		Toner toner = stored.printDevice.toners.stream().filter(t -> "TK-3160".equals(t.tonerDescription)).findFirst().get();
		// The last entry in tonerLevels is the newest reading, set to 5 by the SET above.
		assertEquals(5, toner.tonerLevels.get(toner.tonerLevels.size() - 1).tonerPercentLevel);
		assertEquals(65, store().getDeviceFirstTonerLevel(stored, toner).tonerPercentLevel);
		assertTrue(toner.isTonerLevelLow, "below the order threshold");
		// Alerts are sorted by code and joined, so one assertion checks every code and its cleared
		// state. Alert 808 from the first track is cleared, and 1104 from the SET is open.
		assertEquals("808 cleared, 1104 open", stored.printDevice.alerts.stream().sorted(Comparator.comparingLong(a -> a.alertCode))
				.map(a -> a.alertCode + (a.alertCleared ? " cleared" : " open")).collect(Collectors.joining(", ")));
		String log = Files.readString(dir.resolve("log").resolve("snmplog.0"));
		// The unlicensed colour printer is logged as unlicensed; the licensed mono printer must
		// not be.
		assertTrue(log.contains("Update Device: " + c.getDeviceLogEntry() + ". No License!!!"), log);
		assertFalse(log.contains("Update Device: " + m.getDeviceLogEntry() + ". No License!!!"), log);

		// the mono stand-in stops answering
		mono.stop();
		// With the mono printer silent, this track must mark it unreachable, offline and not
		// reachable in the store.
		track();
		stored = stored(MONO);
		assertFalse(stored.isReachable);
		assertEquals(PrinterStatus.offline.getValue(), stored.printDevice.printerStatus);
		assertEquals(DeviceStatus.notReachable.getValue(), stored.printDevice.deviceStatus);
	}

	// A v2c alert trap from the colour stand-in's address; the trap carries no alert text, the agent reads it.
	@Test
	void trapRereadsAlertsAndStatusAndStoresThem() throws Exception {
		set("127.0.0.3", "1.3.6.1.2.1.43.18.1.1.7.1.1", new Integer32(1101));
		set("127.0.0.3", "1.3.6.1.2.1.43.18.1.1.8.1.1", new OctetString("Yellow Cartridge Empty"));
		set("127.0.0.3", "1.3.6.1.2.1.25.3.5.1.1.1", new Integer32(PrinterStatus.printing.getValue()));
		try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.3/0")))) {
			// Sent to the agent's trap receiver on trapPort with community public.
			CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(new UdpAddress("127.0.0.1/" + trapPort), new OctetString("public"));
			target.setVersion(SnmpConstants.version2c);
			PDU trap = new PDU();
			trap.setType(PDU.TRAP);
			// A v2c trap starts with sysUpTime and snmpTrapOID, followed by the alert bindings.
			trap.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(52400000)));
			trap.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.2.1.43.18.2.0.1")));
			trap.add(new VariableBinding(new OID("1.3.6.1.2.1.43.18.1.1.2.1.1"), new Integer32(3)));
			trap.add(new VariableBinding(new OID("1.3.6.1.2.1.43.18.1.1.4.1.1"), new Integer32(11)));
			trap.add(new VariableBinding(new OID("1.3.6.1.2.1.43.18.1.1.5.1.1"), new Integer32(4)));
			trap.add(new VariableBinding(new OID("1.3.6.1.2.1.43.18.1.1.7.1.1"), new Integer32(1101)));
			snmp.send(trap, target);
		}
		DeviceAlert alert = null;
		NetworkDevice stored = null;
		// Polls up to 100 times at 100 ms, about 10 seconds, until the store holds alert 1101.
		for (int i = 0; i < 100 && alert == null; i++) {
			Thread.sleep(100);
			stored = stored(COLOR);
			alert = stored.printDevice.alerts.getByCode(1101);
		}
		assertNotNull(alert, "trap alert stored");
		assertTrue(alert.alertByTrap && !alert.alertCleared);
		assertEquals("Yellow Cartridge Empty", alert.alertDescription);
		// The printing status was set only on the printer, not in the trap, so the agent read it
		// after the trap.
		assertEquals(PrinterStatus.printing.getValue(), stored.printDevice.printerStatus);
	}

	private static void track() throws Exception {
		IDeviceHandler deviceHandler = AgentManager.getInstance().getDeviceHandler(agentId);
		DeviceList devices = deviceHandler.getManagedDevices();
		for (NetworkDevice device : devices)
			device.updateOptions = ConfigManager.getCurrentConfig().getTrackingConfig().getFullUpdateOptions(device);
		SnmpDeviceUpdater updater = new SnmpDeviceUpdater(SnmpCore.getInstance());
		updater.updateDevices(devices, null, "Tracking", -1);
		// Blocks until the updater is done, so the persist loop below sees the fetched data.
		updater.waitFinished();
		for (NetworkDevice device : devices)
			deviceHandler.persistFetchedDeviceData(device);
	}

	private static AgentStoreHandler store() throws Exception {
		return (AgentStoreHandler) AgentManager.getInstance().getStoreHandler(agentId);
	}

	private static NetworkDevice stored(String mac) throws Exception {
		// Loads all devices from the store again on each call, so each lookup shows what was last
		// persisted.
		return store().loadDevices(true).getByMac(mac);
	}

	// a SET on a stand-in, standing for the printer's own change of its data
	private static void set(String address, String oid, Variable value) throws Exception {
		try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
			// listen() starts the transport so the synchronous send can receive the reply.
			snmp.listen();
			CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(new UdpAddress(address + "/" + port), new OctetString("public"));
			target.setVersion(SnmpConstants.version2c);
			PDU pdu = new PDU();
			pdu.setType(PDU.SET);
			pdu.add(new VariableBinding(new OID(oid), value));
			// getResponse is null when the printer does not reply in time, which fails the
			// assertion below.
			PDU response = snmp.send(pdu, target).getResponse();
			assertTrue(response != null && response.getErrorStatus() == PDU.noError, "SET " + oid);
		}
	}
}
