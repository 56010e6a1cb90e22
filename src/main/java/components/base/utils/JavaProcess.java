package components.base.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Starts a jar in a new JVM that runs on after this one ends (updaters).
public class JavaProcess {

	/**
	 * Runs the jar on the JRE of this JVM.
	 */
	public static Process execJar(String jar, String a1, String a2, String a3, String a4) throws IOException {
		return start(System.getProperty("java.home"), jar, a1, a2, a3, a4);
	}

	// Runs the jar on the JRE in jreDir.
	public static Process execJar(String jreDir, String jar, String a1, String a2, String a3, String a4, String a5, String a6) throws IOException {
		return start(jreDir, jar, a1, a2, a3, a4, a5, a6);
	}

	private static Process start(String javaHome, String jar, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		// Uses the launcher of the given JRE rather than whatever "java" is found on the PATH.
		cmd.add(javaHome + File.separator + "bin" + File.separator + "java");
		cmd.add("-jar");
		cmd.add(jar);
		cmd.addAll(Arrays.asList(args));
		// The working directory is the jar's folder, so relative paths in the new process resolve
		// there. Output and errors are discarded, so the child never blocks on a pipe that nobody
		// reads.
		return new ProcessBuilder(cmd).directory(new File(jar).getAbsoluteFile().getParentFile())
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
	}
}
