package components.core.snmp;

import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.core.configuration.SystemConfig;
import components.core.handler.AgentHandlers;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;
import components.snmp.MibTranslator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start's MIB walk commands on a base data path, without servers or scheduler:
 * Agent <base data path> --walk <address> [custom OID] saves a walk and prints the file's path;
 * Agent <base data path> --load-walk <file> reads a walk file back and prints its lists.
 */
public class WalkCommand {
	private static final String NO_XML = "[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]";
	private static final String[] NAMES = { "hostMib", "systemMib", "printMib", "privateMib", "interfaceMib", "ipMib", "customMib" };

	// Walks every MIB root of the address (and the custom OID when given) and returns the saved file's path.
	// Needs the agent's handlers as the start makes them (the store included), SNMP and the network manager.
	public static String walk(String baseDataPath, String address, String customOid) throws Exception {
		AgentManager.initInstance(false, false);
		ConfigManager config = ConfigManager.currentConfig = new ConfigManager(baseDataPath);
		LogManager.logger = new LogHandler(config.getSystemConfig());
		AgentHandlers handlers = new AgentHandlers();
		handlers.setAgentId(config.getAgentId());
		handlers.initConfigHandler();
		handlers.initStoreHandler();
		handlers.initLicenseHandler();
		handlers.initHandlers(true, true, null);
		SnmpCore.initInstance(true);
		NetworkManager.initInstance();
		String version = RuntimeUtils.getInstance().packages.get(0).implementationVersion;
		DeviceWalker walker = new DeviceWalker(address, config.getAgentId(), version == null ? "" : version, "");
		// a root that fails leaves its list out; with no system group the address gave no answer
		if (!walker.scanMibs(customOid, null, null) && walker.systemMib.isEmpty())
			throw new IOException("No SNMP answer from " + address);
		// XML holds no control characters: those of binary values (MAC addresses, bit sets) become U+FFFD
		for (List<OidPair> list : lists(walker))
			for (OidPair pair : list == null ? new ArrayList<OidPair>() : list) {
				pair.value = xmlText(pair.value);
				pair.tag = xmlText(pair.tag);
			}
		return walker.saveWalk();
	}

	private static String xmlText(String text) {
		return text == null ? null : text.replaceAll(NO_XML, "\uFFFD");
	}

	// Reads a walk file back; its text OIDs are turned into numbers with the MIB names of the base data path.
	public static DeviceWalker load(String baseDataPath, String fileName) throws Exception {
		SystemConfig config = new SystemConfig(baseDataPath);
		config.load(config.getConfigPath());
		MibTranslator.getNewInstance(config.getPublicMibFilePath());
		return DeviceWalker.loadWalk(fileName);
	}

	// args as Agent.main has them: <base data path> --walk <address> [custom OID] | --load-walk <file>
	// (true without the address or file too: Agent.main then prints the usage)
	public static boolean isCommand(String[] args) {
		return args.length > 1 && (args[1].equals("--walk") || args[1].equals("--load-walk"));
	}

	// Runs the command of isCommand; the exit code.
	public static int run(String[] args) {
		try {
			if (args[1].equals("--walk"))
				System.out.println(walk(args[0], args[2], args.length > 3 ? args[3] : null));
			else
				print(load(args[0], args[2]));
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	// Prints each list of the walk as "oid (numeric oid) = type: value" lines.
	public static void print(DeviceWalker walker) {
		List<List<OidPair>> lists = lists(walker);
		for (int i = 0; i < NAMES.length; i++) {
			if (lists.get(i) == null)
				continue;
			System.out.println(NAMES[i] + ": " + lists.get(i).size());
			for (OidPair pair : lists.get(i))
				System.out.println("  " + pair.oid + " (" + pair.oidNumber + ") = " + pair.type + ": " + pair.value);
		}
	}

	// the walk's lists in the order of NAMES; a list not walked or not in the file is null
	public static List<List<OidPair>> lists(DeviceWalker walker) {
		return Arrays.asList(walker.hostMib, walker.systemMib, walker.printMib, walker.privateMib, walker.interfaceMib, walker.ipMib, walker.customMib);
	}
}
