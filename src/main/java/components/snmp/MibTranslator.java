package components.snmp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns MIB names (full ".iso.org..." names or names relative to any defined node, as "host.hrDevice..." or
 * "printmib.prt...") into numeric OIDs with a leading dot, and numeric OIDs back into full names. The names come
 * from the `name ... ::= { parent n }` definitions of the bundled mibs/standard-names.mib and of the MIB files in
 * the public MIB folder.
 */
public class MibTranslator {

	private static final String BUNDLED_MIB = "/mibs/standard-names.mib";
	private static final Pattern DEFINITION = Pattern.compile("\\b([a-z][A-Za-z0-9-]*)\\s+(OBJECT\\s+IDENTIFIER\\s*::=|OBJECT-TYPE|MODULE-IDENTITY|OBJECT-IDENTITY|NOTIFICATION-TYPE|OBJECT-GROUP|NOTIFICATION-GROUP|MODULE-COMPLIANCE|AGENT-CAPABILITIES)");
	private static final Pattern VALUE = Pattern.compile("\\s*\\{([^}]*)\\}");
	private static final Pattern ARC = Pattern.compile("([A-Za-z][A-Za-z0-9-]*)?(?:\\(?(\\d+)\\)?)?");

	private static volatile MibTranslator shared;

	private final File mibDir;
	private final Set<String> loadedFiles = new HashSet<String>();
	// name -> {parent name, arc}, as read; resolved into numbers/names
	private final Map<String, String[]> definitions = new HashMap<String, String[]>();
	private final Map<String, String> numbers = new ConcurrentHashMap<String, String>();
	private final Map<String, String> lowerNames = new ConcurrentHashMap<String, String>();
	private final Map<String, String> names = new ConcurrentHashMap<String, String>();

	private MibTranslator(String publicMibDir) {
		mibDir = publicMibDir == null ? null : new File(publicMibDir);
		addNumber("ccitt", ".0");
		addNumber("iso", ".1");
		addNumber("joint-iso-ccitt", ".2");
	}

	/**
	 * Loads the bundled standard names, then every file in the folder.
	 */
	public static MibTranslator getNewInstance(String publicMibDir) throws IOException, MibException {
		MibTranslator translator = new MibTranslator(publicMibDir);
		try (InputStream in = MibTranslator.class.getResourceAsStream(BUNDLED_MIB)) {
			if (in == null) {
				throw new MibException("Bundled MIB " + BUNDLED_MIB + " is missing");
			}
			translator.parse(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
		}
		File[] files = translator.mibDir == null ? null : translator.mibDir.listFiles(File::isFile);
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				translator.loadMibFile(file.getPath());
			}
		}
		shared = translator;
		return translator;
	}

	/**
	 * The translator last made, or one of the bundled names only.
	 */
	static MibTranslator getShared() throws IOException, MibException {
		if (shared == null) {
			getNewInstance(null);
		}
		return shared;
	}

	/**
	 * Loads a MIB file, given by path or by name inside the public MIB folder; a file loaded before is skipped.
	 */
	public synchronized void loadMibFile(String mibFile) throws IOException, MibException {
		File file = new File(mibFile);
		if (!file.isFile() && mibDir != null) {
			file = new File(mibDir, mibFile);
		}
		if (!file.isFile()) {
			throw new MibException("MIB file not found: " + mibFile);
		}
		if (loadedFiles.add(file.getCanonicalPath())) {
			parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
		}
	}

	private synchronized void parse(String text) {
		// quoted texts and comments may hold anything, so they go first
		text = text.replaceAll("\"[^\"]*\"", "\"\"").replaceAll("--[^\n]*", "");
		Matcher m = DEFINITION.matcher(text);
		Matcher v = VALUE.matcher(text);
		int pos = 0;
		while (m.find(pos)) {
			pos = m.end();
			int assign = m.group(2).endsWith("::=") ? m.end() : text.indexOf("::=", m.end()) + 3;
			if (assign < 3 || !v.region(assign, text.length()).lookingAt()) {
				continue;
			}
			String[] arcs = v.group(1).trim().split("\\s+");
			String parent = null;
			for (int i = 0; i < arcs.length; i++) {
				Matcher a = ARC.matcher(arcs[i]);
				if (!a.matches()) {
					break;
				}
				if (i == 0 && a.group(2) == null) {
					parent = a.group(1);
					continue;
				}
				String name = i == arcs.length - 1 ? m.group(1) : a.group(1);
				if (a.group(2) != null && name != null && parent != null) {
					definitions.put(name, new String[] { parent, a.group(2) });
				}
				parent = name;
			}
			pos = v.end();
		}
		for (String name : definitions.keySet()) {
			resolve(name, 0);
		}
	}

	private String resolve(String name, int depth) {
		String number = numbers.get(name);
		String[] def = definitions.get(name);
		if (number != null || def == null || depth > 64) {
			return number;
		}
		String parent = resolve(def[0], depth + 1);
		if (parent == null) {
			return null;
		}
		addNumber(name, parent + "." + def[1]);
		return numbers.get(name);
	}

	private void addNumber(String name, String number) {
		numbers.put(name, number);
		lowerNames.put(name.toLowerCase(), name);
		names.putIfAbsent(number, name);
	}

	/**
	 * ".iso.org.dod.internet.mgmt.mib-2.system.sysDescr.0", "system.sysDescr.0" and "1.3.6.1.2.1.1.1.0" all give
	 * ".1.3.6.1.2.1.1.1.0": the last name decides, the numbers after it are appended. null or "" gives "".
	 */
	public String translateToNumbers(String oid) throws MibException {
		if (oid == null || oid.trim().isEmpty()) {
			return "";
		}
		String text = oid.trim();
		if (text.startsWith(".")) {
			text = text.substring(1);
		}
		String[] parts = text.split("\\.", -1);
		int last = -1;
		for (int i = 0; i < parts.length; i++) {
			if (!isNumber(parts[i])) {
				last = i;
			}
		}
		StringBuilder result = new StringBuilder();
		if (last >= 0) {
			String name = parts[last];
			String number = numbers.get(name);
			if (number == null && lowerNames.containsKey(name.toLowerCase())) {
				number = numbers.get(lowerNames.get(name.toLowerCase()));
			}
			if (number == null) {
				throw new MibException("Unknown MIB name '" + name + "' in OID " + oid);
			}
			result.append(number);
		}
		for (int i = last + 1; i < parts.length; i++) {
			result.append('.').append(parts[i]);
		}
		return result.toString();
	}

	/**
	 * ".1.3.6.1.2.1.1.1.0" gives "iso.org.dod.internet.mgmt.mib-2.system.sysDescr.0"; arcs without a name stay numbers.
	 */
	public String translateToNames(String oid) {
		if (oid == null || oid.isEmpty()) {
			return "";
		}
		String[] arcs = (oid.startsWith(".") ? oid.substring(1) : oid).split("\\.");
		StringBuilder prefix = new StringBuilder();
		StringBuilder result = new StringBuilder();
		for (String arc : arcs) {
			prefix.append('.').append(arc);
			String name = names.get(prefix.toString());
			if (result.length() > 0) {
				result.append('.');
			}
			result.append(name != null ? name : arc);
		}
		return result.toString();
	}

	private static boolean isNumber(String part) {
		if (part.isEmpty()) {
			return false;
		}
		for (int i = 0; i < part.length(); i++) {
			if (!Character.isDigit(part.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public synchronized void discard() {
		definitions.clear();
		loadedFiles.clear();
	}
}
