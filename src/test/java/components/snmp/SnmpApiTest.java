package components.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.snmp4j.PDU;

import stubs.PrinterStandIn;

class SnmpApiTest {

	private static final String HOST = "127.0.0.2";
	private static final int PORT = 16161;
	private static PrinterStandIn printer;
	private static SnmpAPI api;

	@BeforeAll
	static void start() throws Exception {
		printer = new PrinterStandIn(HOST, PORT, "stubs/data/printer-mono.txt");
		printer.start();
		// The MIB folder does not exist, yet the names below still translate, e.g.
		// system.sysDescr.0 to .1.3.6.1.2.1.1.1.0.
		api = SnmpAPI.getNewInstance(MibTranslator.getNewInstance("target/no-such-mib-folder"), "v1", true);
	}

	@AfterAll
	static void stop() throws Exception {
		api.discard();
		printer.stop();
	}

	private static SnmpRequest open(SnmpVersionEnum version, int port, boolean write) throws SnmpException {
		SnmpConfiguration config = new SnmpConfiguration();
		config.setVersion(version.getValue());
		config.setPort(port);
		// One second and no retries, so an unanswered request fails after about one second.
		config.setSnmpTimeout(1000);
		config.setRetries(0);
		SnmpRequest request = api.getNewRequestInstance(config);
		request.setTarget(HOST);
		request.openSession(write);
		return request;
	}

	@ParameterizedTest
	@EnumSource(names = { "V1", "V2c_V1" })
	void getLeavesOutMissingObjects(SnmpVersionEnum version) throws Exception {
		SnmpRequest request = open(version, PORT, false);
		String descr = request.addOID("system.sysDescr.0");
		String missing = request.addOID("printmib.prtGeneral.prtGeneralTable.prtGeneralEntry.prtGeneralSerialNumber.7");
		// A fully named OID with a leading dot also works.
		String serial = request.addOID(".iso.org.dod.internet.mgmt.mib-2.printmib.prtGeneral.prtGeneralTable.prtGeneralEntry.prtGeneralSerialNumber.1");
		String mac = request.addOID("interfaces.ifTable.ifEntry.ifPhysAddress.1");
		String type = request.addOID("host.hrDevice.hrDeviceTable.hrDeviceEntry.hrDeviceType.1");
		Map<String, SnmpPDU> result = api.snmpGet(request).getResultList();

		assertEquals(".1.3.6.1.2.1.1.1.0", descr);
		assertEquals("KYOCERA Document Solutions Printing System", result.get(descr).getValue());
		assertFalse(result.containsKey(missing));
		assertEquals("VCF9401234", result.get(serial).getValue());
		// getHexString gives the bytes with no separators.
		assertEquals("0017C82A4B10", result.get(mac).getHexString());
		assertEquals(api.getMibTranslator().translateToNumbers(".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDevicePrinter"), result.get(type).getValue());
		assertEquals(4, result.size());
	}

	@ParameterizedTest
	@EnumSource(names = { "V1", "V2c_V1" })
	void walkReturnsEachSubtreeInArrivalOrder(SnmpVersionEnum version) throws Exception {
		SnmpRequest request = open(version, PORT, false);
		String level = request.addOID("printmib.prtMarkerSupplies.prtMarkerSuppliesTable.prtMarkerSuppliesEntry.prtMarkerSuppliesLevel.1");
		String tray = request.addOID("printmib.prtInput.prtInputTable.prtInputEntry.prtInputName");
		SnmpResult result = api.snmpWalk(request);

		// The keys keep the order the answers arrived in: first the level subtree, then the input
		// names under instance .1.
		assertEquals(List.of(level + ".1", level + ".2", tray + ".1.1", tray + ".1.2", tray + ".1.3"), new ArrayList<String>(result.getResultList().keySet()));
		assertEquals(65, result.getResultList().get(level + ".1").getValueAsInt());
		assertEquals("Cassette 2", result.getResultList().get(tray + ".1.3").getValue());
	}

	@Test
	void setStoresValueAndReportsErrorStatus() throws Exception {
		SnmpRequest request = open(SnmpVersionEnum.V2c_V1, PORT, true);
		request.addOIDValueByte("system.sysContact.0", "Printer Team".getBytes(), "STRING");
		SnmpResult result = api.snmpSet(request);
		assertEquals(PDU.noError, result.getErrorCode());
		assertEquals("", result.getError());
		assertEquals("Printer Team", printer.get(".1.3.6.1.2.1.1.4.0").toString());

		SnmpRequest v1 = open(SnmpVersionEnum.V1, PORT, true);
		v1.addOIDValue("system.sysContact.9", "x", "STRING");
		result = api.snmpSet(v1);
		assertEquals(PDU.noSuchName, result.getErrorCode());
		assertTrue(result.getError().contains("There is no such object in this MIB"));
	}

	@Test
	void timeoutAndClosedSessionThrow() throws Exception {
		// Nothing listens on PORT + 8, and 300 ms replaces the configured 1000 ms.
		SnmpRequest request = open(SnmpVersionEnum.V2c_V1, PORT + 8, false);
		request.setTimeout(300);
		request.addOID("system.sysDescr.0");
		SnmpException timeout = assertThrows(SnmpException.class, () -> api.snmpGet(request));
		assertInstanceOf(TimeoutException.class, timeout.getCause());

		request.closeSession();
		SnmpException closed = assertThrows(SnmpException.class, () -> api.snmpGet(request));
		assertEquals("The Session has not been established.", closed.getMessage());
	}

	@Test
	void oneApiServesManyThreads() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(16);
		List<Future<String>> answers = new ArrayList<Future<String>>();
		for (int i = 0; i < 48; i++) {
			// i % 3 + 1 picks instance 1, 2 or 3, so expected name i % 3 below matches task i.
			String oid = "printmib.prtInput.prtInputTable.prtInputEntry.prtInputName.1." + (i % 3 + 1);
			answers.add(pool.submit(() -> {
				// Each task opens its own request; only the api is shared among the 16 threads.
				SnmpRequest request = open(SnmpVersionEnum.V2c_V1, PORT, false);
				String key = request.addOID(oid);
				return api.snmpGet(request).getResultList().get(key).getValue();
			}));
		}
		for (int i = 0; i < answers.size(); i++) {
			assertEquals(List.of("MP Tray", "Cassette 1", "Cassette 2").get(i % 3), answers.get(i).get());
		}
		pool.shutdown();
	}
}
