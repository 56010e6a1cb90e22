/*
 * Exercises the agent's update path against a local update server. setUp copies the update data to
 * a temporary directory, raises the offered model set to 2.0, and starts the server and an agent
 * whose updateTestUrl points at it. The agent, its handlers and the definition path are static and
 * shared, and @Order matters because each test relies on files the earlier ones left: the first
 * fetches one model file, the second runs the scheduler's check without and then with support, the
 * third edits the installed defaults.
 */
package components.core.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.core.Agent;
import components.core.TestAgent;
import components.core.configuration.NetworkConfig;
import components.core.device.NetworkDevice;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.definition.DeviceDefinitionUpdater;
import components.core.interfaces.IAgentHandlers;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.TaskScheduler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.UpdateServerStandIn;

// The agent started with -DupdateTestUrl naming the update server stand-in, on a copy of stubs/data/updates whose
// model set gets the shipped defaults.scmf as version 2.0.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class UpdateTest {
	private static UpdateServerStandIn server;
	private static Agent agent;
	private static IAgentHandlers handlers;
	private static Path base;
	/**
	 * Directory of installed definitions, read by each test to see what the update steps wrote.
	 */
	private static String defPath;

	@BeforeAll
	public static void setUp() throws Exception {
		Path dir = Files.createTempDirectory("updatetest");
		File updates = dir.resolve("updates").toFile();
		// Works on a copy so the version rewrite below never alters the files under stubs/data.
		DeviceDefinitionUpdater.copyNew(new File("stubs/data/updates"), updates, true, false, null);
		String defaults = Files.readString(Paths.get("src/main/resources/devicedefs/defaults.scmf"));
		// Only the exact text Version="1.0" is replaced; the installed defaults stay at 1.0, as
		// the second test checks, so the server offers a newer set.
		Files.writeString(updates.toPath().resolve("model/modelset/defaults.scmf"), defaults.replace("Version=\"1.0\"", "Version=\"2.0\""));
		server = new UpdateServerStandIn(0, updates.getPath());
		server.start();

		base = dir.resolve("base");
		NetworkConfig nc = new NetworkConfig();
		nc.setServerPort(TestAgent.freePort());
		nc.setHostapdPort(TestAgent.freeUdpPort(null));
		TestAgent.save(base, nc, null);
		System.setProperty("updateTestUrl", "http://127.0.0.1:" + server.getPort());
		// The property is set before this call, so the agent's update requests go to the local
		// server.
		agent = Agent.start(base.toString());
		handlers = AgentManager.getInstance().getAgentHandlerHolder(ConfigManager.currentConfig.getAgentId());
		defPath = handlers.getConfigHandler().getSystemConfig().getDeviceDefinitionPath();
	}

	@AfterAll
	public static void tearDown() {
		// Cleared first so the system property does not reach tests that run later in the same
		// JVM.
		System.clearProperty("updateTestUrl");
		TestAgent.stop(agent, handlers.getAgentId());
		server.stop();
	}

	@Test
	@Order(1)
	public void missingModelFileIsFetchedButNeedsSupport() throws Exception {
		File modelFile = new File(defPath, "KYOCERA/ECOSYS P3145DN.scmf");
		// The file must not exist yet, so the lookup below is what creates it.
		assertFalse(modelFile.exists());
		NetworkDevice device = new NetworkDevice(handlers.getAgentId());
		device.manufacturer = "KYOCERA";
		device.model = "ECOSYS P3145DN";

		// only defaults match: the cache fetches the model file (getModelFile), imports it, asks for a newer one (405)
		DeviceDefinition def = DefinitionCache.getInstance(handlers.getAgentId()).getDeviceDefinition(device);
		assertEquals("1.1", DeviceDefinitionUpdater.loadDefinitionFile(modelFile, false).Version);
		// no key, no support period: the file released 01.03.2024 fails checkReleaseDate, the defaults serve
		assertEquals(DeviceDefinition.defaultDefinitionFile, def.definitionFile);

		BaseSystemUpdater updater = new BaseSystemUpdater();
		String temp = handlers.getConfigHandler().getSystemConfig().getTempPath();
		// An unknown model name must make getModelFile return false.
		assertFalse(updater.getModelFile(handlers, "KYOCERA", "NO SUCH MODEL", false, temp));
		assertEquals(1, updater.getModelFileUpdate(handlers, DeviceDefinition.loadDefinition("KYOCERA/ECOSYS P3145DN", false, handlers.getAgentId()), false, temp));
	}

	// The scheduler's check: the model set 2.0 comes without support, is reported and not installed; the JRE is current.
	// With support (this test's own call on the stand-in) the next check installs the set.
	@Test
	@Order(2)
	public void updateCheckInstallsTheModelSetOnlyWithSupport() throws Exception {
		TaskScheduler scheduler = new TaskScheduler(handlers, agent, null);
		scheduler.updateCheck();
		// requests records the paths the server received; the message shows them when the check
		// fails.
		assertTrue(server.requests.containsAll(List.of("/model/checkVersion", "/jre/checkVersion")), server.requests.toString());
		String log = Files.readString(base.resolve("log/agentlog.0"));
		// The expected line is built from the same English format string with version 2.0, so it
		// keeps matching if that text changes.
		assertTrue(log.contains(String.format(ThreadLocalizer.getRestLocalizer("EN").modelUpdateAvailableNoSupport, "2.0")), log);
		// Defaults still at 1.0 and no model from the set present: without support nothing was
		// installed.
		assertEquals("1.0", DeviceDefinitionUpdater.loadDefinitionFile(new File(defPath, "defaults.scmf"), false).Version);
		assertFalse(new File(defPath, "HP/COLOR LASERJET MFP M479FDW.scmf").exists());

		// A support date lets the next check install; the same scheduler object is reused.
		server.setSupportUntil(new Date());
		scheduler.updateCheck();
		assertEquals("2.0", DeviceDefinitionUpdater.loadDefinitionFile(new File(defPath, "defaults.scmf"), false).Version);
		// The installed set also replaces the model file from the first test, moving it from 1.1
		// to 1.2.
		assertEquals("1.2", DeviceDefinitionUpdater.loadDefinitionFile(new File(defPath, "KYOCERA/ECOSYS P3145DN.scmf"), false).Version);
		assertTrue(new File(defPath, "HP/COLOR LASERJET MFP M479FDW.scmf").exists());
	}

	// the switch also blanks a toner serial OID that only the defaults give
	@Test
	@Order(3)
	public void blankTonerSerialSwitchCoversTheDefaults() throws Exception {
		Path defaults = Paths.get(defPath, "defaults.scmf");
		// An OID is written into the installed defaults, whose element is otherwise empty, so only
		// the defaults can supply it.
		Files.writeString(defaults, Files.readString(defaults).replace("<oidTonerSerial></oidTonerSerial>", "<oidTonerSerial>.1.3.6.1.2.1.43.11.1.1.6</oidTonerSerial>"));
		components.base.utils.RuntimeUtils.getInstance().blankTonerSerialOID = true;
		try {
			// No model file exists for this name, so the value can only come from the defaults,
			// and the switch must blank it.
			assertEquals("", DeviceDefinition.loadDefinition("KYOCERA/NO SUCH MODEL", false, handlers.getAgentId()).oidTonerSerial);
		} finally {
			// Reset in finally, since the RuntimeUtils instance is shared and later code would
			// otherwise see the switch still on.
			components.base.utils.RuntimeUtils.getInstance().blankTonerSerialOID = false;
		}
	}
}
