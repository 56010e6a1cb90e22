package components.core.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.core.TestAgent;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.definition.DeviceDefinition;
import components.core.device.definition.IdxOidValue;
import components.core.snmp.counteridx.CounterIdxSnmp;
import components.snmp.MibTranslator;
import components.snmp.SnmpAPI;
import components.snmp.SnmpConfiguration;
import components.snmp.SnmpRequest;
import components.snmp.SnmpVersionEnum;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SystemConfig;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.PrinterStandIn;

public class DeviceWalkerTest {
	/**
	 * Path relative to the working directory; the printer serves this file and the first test also
	 * parses it for the expected values.
	 */
	private static final String DATA = "stubs/data/printer-mono.txt";

	// The start's walk of the printer stand-in: the file under the walk path holds the printer's
	// objects, and loading it back gives them all with their values.
	@Test
	void walkIsSavedAndLoadsBack(@TempDir Path base) throws Exception {
		int port = TestAgent.freeUdpPort("127.0.0.2");
		SystemConfig system = new SystemConfig(base.toString());
		// The public MIB path is stored relative to the working directory and points at base/mibs.
		system.setPublicMibFilePath(Paths.get("").toAbsolutePath().relativize(base.resolve("mibs")).toString());
		Files.createDirectories(Paths.get(system.getConfigPath()));
		system.save(system.getConfigPath(), false, false);
		SnmpConfig snmp = new SnmpConfig();
		// The default SNMP setting gets the printer's port so the walk reaches it.
		snmp.getDefaultSetting().setPort(port);
		snmp.save(system.getConfigPath(), false, false);

		PrinterStandIn printer = TestAgent.printer("127.0.0.2", port, DATA);
		String file;
		try {
			// Returns the path of the saved walk file. The finally block stops the printer and
			// removes the current configuration's agent, whether or not the walk threw.
			file = WalkCommand.walk(base.toString(), "127.0.0.2", null);
		} finally {
			printer.stop();
			AgentManager.getInstance().removeAgent(ConfigManager.currentConfig.getAgentId());
		}
		// The file must lie under base/mibwalks and carry the .scsf extension.
		assertTrue(Paths.get(file).startsWith(base.resolve("mibwalks")) && file.endsWith(".scsf"), file);
		String xml = Files.readString(Paths.get(file));
		assertTrue(xml.contains("<oid>system.sysDescr.0</oid>") && xml.contains("<value>KYOCERA Document Solutions Printing System</value>"));

		// numeric OID -> value of the data file, but the binary ones (Hex-STRING)
		Map<String, String> expected = new TreeMap<String, String>();
		int objects = 0;
		for (String line : Files.readAllLines(Paths.get(DATA))) {
			if (line.startsWith("#") || line.isBlank())
				continue;
			objects++;
			// Splits at the first " = TYPE: " separator; the limit of 2 keeps any later match
			// inside the value. For example, a line "X = INTEGER: 7" gives the key "X" and the
			// value "7".
			String[] parts = line.split(" = [A-Za-z0-9]+: ", 2);
			// Hex-STRING lines still count toward objects but are left out of the value
			// comparison.
			if (!line.contains("Hex-STRING"))
				expected.put(parts[0], parts[1].replaceAll("^\"(.*)\"$|^\\((\\d+)\\)$", "$1$2"));
		}
		DeviceWalker loaded = WalkCommand.load(base.toString(), file);
		Map<String, String> found = new TreeMap<String, String>();
		int pairs = 0;
		// Only the first six lists are counted, and their total size must equal the number of
		// objects in the data file.
		for (List<OidPair> list : WalkCommand.lists(loaded).subList(0, 6)) {
			for (OidPair pair : list) {
				pairs++;
				if (expected.containsKey(pair.oidNumber))
					found.put(pair.oidNumber, pair.value);
			}
		}
		assertEquals(objects, pairs);
		// TreeMap equality compares every key and value, independent of the order in which pairs
		// were found.
		assertEquals(expected, found);
	}

	// Format counters of one table: A3 by type and size, A4 by size only. The A4 block uses no type
	// rows, even though the A3 block walked some before it.
	@Test
	void sizeOnlyFormatCounterAfterTypedOne(@TempDir Path base) throws Exception {
		String table = ".1.3.6.1.4.1.99999.1.1.";
		Path data = base.resolve("counters.txt");
		// Rows 1 and 2 of the table: column 2 holds the type (1, 2), column 3 the size (3, 4) and
		// column 4 the count (100, 50).
		Files.write(data, List.of(table + "2.1 = INTEGER: 1", table + "2.2 = INTEGER: 2", table + "3.1 = INTEGER: 3",
				table + "3.2 = INTEGER: 4", table + "4.1 = INTEGER: 100", table + "4.2 = INTEGER: 50"));
		int port = TestAgent.freeUdpPort("127.0.0.2");
		PrinterStandIn printer = TestAgent.printer("127.0.0.2", port, data.toString());
		SnmpAPI api = SnmpAPI.getNewInstance(MibTranslator.getNewInstance("target/no-such-mib-folder"), "v1", true);
		try {
			SnmpConfiguration config = new SnmpConfiguration();
			config.setVersion(SnmpVersionEnum.V2c_V1.getValue());
			config.setPort(port);
			config.setSnmpTimeout(1000);
			SnmpRequest request = api.getNewRequestInstance(config);
			request.setTarget("127.0.0.2");
			// The session has to be open before getPageFormatCounters sends its requests through
			// this request.
			request.openSession(false);

			DeviceDefinition ddef = new DeviceDefinition();
			ddef.oidPagesMonoA3Idx = new IdxOidValue();
			ddef.oidPagesMonoA3Idx.oid = table + "?.*";
			ddef.oidPagesMonoA3Idx.typeCol = 2;
			ddef.oidPagesMonoA3Idx.sizeCol = 3;
			ddef.oidPagesMonoA3Idx.valCol = 4;
			// A3 wants type 1 and size 3, which only row 1 matches, so its counter is 100.
			ddef.oidPagesMonoA3Idx.assignTypes = List.of(1);
			ddef.oidPagesMonoA3Idx.assignSizes = List.of(3);
			ddef.oidPagesMonoA4Idx = new IdxOidValue();
			ddef.oidPagesMonoA4Idx.oid = table + "?.*";
			ddef.oidPagesMonoA4Idx.sizeCol = 3;
			ddef.oidPagesMonoA4Idx.valCol = 4;
			// A4 sets no type column and wants size 4, which matches row 2, so its counter is 50
			// even though the A3 lookup read the type column before.
			ddef.oidPagesMonoA4Idx.assignSizes = List.of(4);
			PrintCounter counter = new PrintCounter();
			CounterIdxSnmp.getPageFormatCounters(api, new NetworkDevice("agent"), request, ddef, counter);
			assertEquals(100L, counter.pagesMonoA3);
			assertEquals(50L, counter.pagesMonoA4);
		} finally {
			// The SNMP API is discarded before the printer stops, and both happen even if an
			// assertion fails.
			api.discard();
			printer.stop();
		}
	}
}
