/*
 * Gathers facts about the running JVM, the host and the application jar in a lazily built
 * singleton, exposed as public fields filled at construction. The constructor probes the device
 * tree for a Raspberry Pi and reads the manifest of the jar that holds this class. The other
 * methods answer OS checks, compare a packaged JRE version with the running one, and log memory
 * and CPU readings.
 */
package components.base.utils;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;

// Readings of this JVM and host; sent whole as JSON (/systemInfo). The switches are read from
// system properties of the same name (-DskipAlerts=true).
public class RuntimeUtils {
	/**
	 * Created by the first getInstance call; every field below is fixed then, so a system property
	 * set later is not seen.
	 */
	private static RuntimeUtils instance;

	public String osName = System.getProperty("os.name");
	public String osVersion = System.getProperty("os.version");
	public String osArch = System.getProperty("os.arch");
	public String javaVersion = System.getProperty("java.version");
	public String javaMajorVersion = String.valueOf(Runtime.version().feature());
	public String javaHome = System.getProperty("java.home");
	// The manifest of the running jar: [0] is its main section, then one per named section
	// ("agent.service", "thinagent.service"). Without a jar, [0] holds the package's own data.
	public List<PackageInfo> packages = new ArrayList<PackageInfo>();
	private final boolean raspberry;

	/**
	 * Boolean.getBoolean is true only when the system property exists and equals "true" ignoring
	 * case; any other value, or none, gives false.
	 */
	public boolean logRestRequests = Boolean.getBoolean("logRestRequests");
	public boolean logRestParams = Boolean.getBoolean("logRestParams");
	public boolean enableSNMPDataInjecting = Boolean.getBoolean("enableSNMPDataInjecting");
	public boolean noSupplySerialCheck = Boolean.getBoolean("noSupplySerialCheck");
	public boolean skipAlerts = Boolean.getBoolean("skipAlerts");
	public boolean ignoreAlertLevels = Boolean.getBoolean("ignoreAlertLevels");
	public boolean blankTonerSerialOID = Boolean.getBoolean("blankTonerSerialOID");

	public static class PackageInfo {
		public String name;
		public String specificationTitle;
		public String specificationVersion;
		public String implementationTitle;
		public String implementationVersion;
		public String implementationVendor;

		PackageInfo(String name, Attributes a) {
			this.name = name;
			specificationTitle = a.getValue(Attributes.Name.SPECIFICATION_TITLE);
			specificationVersion = a.getValue(Attributes.Name.SPECIFICATION_VERSION);
			implementationTitle = a.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
			implementationVersion = a.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
			implementationVendor = a.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
		}

		PackageInfo(Package p) {
			name = p.getName();
			specificationTitle = p.getSpecificationTitle();
			specificationVersion = p.getSpecificationVersion();
			implementationTitle = p.getImplementationTitle();
			implementationVersion = p.getImplementationVersion();
			implementationVendor = p.getImplementationVendor();
		}
	}

	private RuntimeUtils() {
		String board = "";
		try {
			// The model file exists only on boards with a device tree; elsewhere the read fails,
			// board stays empty and raspberry is false.
			board = new String(Files.readAllBytes(Paths.get("/proc/device-tree/model")), StandardCharsets.US_ASCII);
		} catch (IOException | SecurityException e) {
			// no device tree: no single-board computer
		}
		raspberry = osName.equals("Linux") && board.startsWith("Raspberry Pi");
		Manifest manifest = null;
		try {
			URL location = RuntimeUtils.class.getProtectionDomain().getCodeSource().getLocation();
			File file = new File(location.toURI());
			// When started from a class folder rather than a jar, the location is a directory,
			// manifest stays null and entry [0] falls back to the package data.
			if (file.isFile())
				try (JarFile jar = new JarFile(file)) {
					manifest = jar.getManifest();
				}
		} catch (IOException | java.net.URISyntaxException | SecurityException | NullPointerException e) {
			// A null code source or an unreadable jar ends up here, so the package data is used
			// instead of a manifest.
			manifest = null;
		}
		if (manifest == null)
			packages.add(new PackageInfo(RuntimeUtils.class.getPackage()));
		else {
			packages.add(new PackageInfo("main", manifest.getMainAttributes()));
			for (Map.Entry<String, Attributes> e : manifest.getEntries().entrySet())
				packages.add(new PackageInfo(e.getKey(), e.getValue()));
		}
	}

	public static synchronized RuntimeUtils getInstance() {
		if (instance == null)
			instance = new RuntimeUtils();
		return instance;
	}

	// The manifest section of that name, null when the jar has none.
	public PackageInfo getPackage(String name) {
		// Linear search by exact, case-sensitive name; "main" finds the main section only when a
		// manifest was read.
		for (PackageInfo p : packages)
			if (name.equals(p.name))
				return p;
		return null;
	}

	public boolean isWindows() {
		return osName.startsWith("Windows");
	}

	public boolean isMac() {
		return osName.startsWith("Mac");
	}

	public boolean isUnix() {
		// Any OS name that starts with neither Windows nor Mac counts, Linux included.
		return !isWindows() && !isMac();
	}

	public boolean isRaspberry() {
		return raspberry;
	}

	// < 0 when the package's JRE (pkgVersion, build pkgBuildNo) is older than the running one.
	public int compareJREVersion(String javaVersion, String javaMajorVersion, String pkgVersion, String pkgBuildNo) {
		// versionNumbers("1.8.0_392") gives [1, 8, 0, 392]. Example: pkg "17.0.9" against running
		// "17.0.10", major 17: majors equal, then 17=17, 0=0, 9<10, so the result is -1.
		int[] pkg = versionNumbers(pkgVersion);
		int[] cur = versionNumbers(javaVersion);
		// Majors are compared first, so pkg "1.8.0_392" (major 8) against major 17 gives -1 at
		// once; a part missing from the shorter version counts as 0.
		int result = Integer.compare(major(pkg), Integer.parseInt(javaMajorVersion));
		for (int i = 0; result == 0 && i < Math.max(pkg.length, cur.length); i++)
			result = Integer.compare(i < pkg.length ? pkg[i] : 0, i < cur.length ? cur[i] : 0);
		// The build number breaks a tie only when given, compared with this runtime's build (0
		// when it has none).
		if (result == 0 && !StringUtils.isNullOrEmpty(pkgBuildNo))
			result = Integer.compare(Integer.parseInt(pkgBuildNo.trim()), Runtime.version().build().orElse(0));
		return result;
	}

	private static int[] versionNumbers(String version) {
		String[] parts = version.split("[^0-9]+");
		List<Integer> numbers = new ArrayList<Integer>();
		for (String p : parts)
			if (!p.isEmpty())
				numbers.add(Integer.parseInt(p));
		return numbers.stream().mapToInt(Integer::intValue).toArray();
	}

	// "1.8.0_x" is major 8, "17.0.9" major 17.
	private static int major(int[] v) {
		return v.length == 0 ? 0 : v[0] == 1 && v.length > 1 ? v[1] : v[0];
	}

	public void logMemoryStats(Logger log) {
		Runtime rt = Runtime.getRuntime();
		long mb = 1024L * 1024L;
		// Used is total minus free heap; each value is whole MB, rounded down by integer division.
		log.info(String.format("Memory: used %d MB, free %d MB, total %d MB, max %d MB", (rt.totalMemory() - rt.freeMemory()) / mb,
				rt.freeMemory() / mb, rt.totalMemory() / mb, rt.maxMemory() / mb));
	}

	public void logCPUUsageStats(Logger log) {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		String text = String.format("CPU: %d processors, load average %.2f", os.getAvailableProcessors(), os.getSystemLoadAverage());
		// Process and system load come only from the com.sun extension, each a 0..1 fraction shown
		// as percent and negative when unavailable.
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			com.sun.management.OperatingSystemMXBean sun = (com.sun.management.OperatingSystemMXBean) os;
			text += String.format(", process %.1f%%, system %.1f%%", sun.getProcessCpuLoad() * 100, sun.getCpuLoad() * 100);
		}
		log.info(text);
	}
}
