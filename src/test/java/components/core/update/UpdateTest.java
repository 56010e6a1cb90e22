package components.core.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.version.UpdateRequest;
import components.common.configuration.UpdateTestMode;
import components.core.TestAgent;
import components.core.device.NetworkDevice;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.definition.DeviceDefinitionUpdater;
import components.core.interfaces.IAgentHandlers;
import components.core.manager.AgentManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.UpdateServerStandIn;

// The agent against the update server stand-in (stubs/data/updates), set up as Agent.start does.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class UpdateTest {
	private static UpdateServerStandIn server;
	private static IAgentHandlers handlers;
	private static String defPath;

	@BeforeAll
	public static void setUp() throws Exception {
		TestAgent.config(Files.createTempDirectory("updatetest"));
		handlers = AgentManager.getInstance().addAgent(TestAgent.handlers(true, true));
		defPath = handlers.getConfigHandler().getSystemConfig().getDeviceDefinitionPath();

		server = new UpdateServerStandIn(0, "stubs/data/updates");
		server.start();
		String url = "http://127.0.0.1:" + server.getPort();
		handlers.getConfigHandler().getUpdateConfig().setModelUpdateUrl(url + "/model");
		// the update checks reset the configured addresses unless updateTest is set
		BaseSystemUpdater.updateTest = new UpdateTestMode(url + "/agent", url + "/thinagent", url + "/model", url + "/key", url + "/jre");
	}

	@AfterAll
	public static void tearDown() {
		BaseSystemUpdater.updateTest = null;
		server.stop();
		AgentManager.getInstance().removeAgent(handlers.getAgentId());
	}

	@Test
	@Order(1)
	public void missingModelFileIsFetchedButNeedsSupport() throws Exception {
		File modelFile = new File(defPath, "KYOCERA/ECOSYS P3145DN.scmf");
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
		assertFalse(updater.getModelFile(handlers, "KYOCERA", "NO SUCH MODEL", false, temp));
		assertEquals(1, updater.getModelFileUpdate(handlers, DeviceDefinition.loadDefinition("KYOCERA/ECOSYS P3145DN", false, handlers.getAgentId()), false, temp));
	}

	@Test
	@Order(2)
	public void newerModelSetIsFoundAndInstalled() throws Exception {
		BaseSystemUpdater updater = new BaseSystemUpdater();
		UpdateRequest check = updater.checkForModelUpdate(handlers, false);
		assertTrue(check.success && check.updateAvailable);
		assertEquals("2.0", check.updateVersion);

		updater.getModelUpdate(handlers, check, handlers.getConfigHandler().getSystemConfig().getTempPath());
		assertEquals("2.0", DeviceDefinitionUpdater.loadDefinitionFile(new File(defPath, "defaults.scmf"), false).Version);
		assertEquals("1.2", DeviceDefinitionUpdater.loadDefinitionFile(new File(defPath, "KYOCERA/ECOSYS P3145DN.scmf"), false).Version);
		assertTrue(new File(defPath, "HP/COLOR LASERJET MFP M479FDW.scmf").exists());
		// the installed set is the defaults' version: nothing newer now
		assertFalse(updater.checkForModelUpdate(handlers, false).updateAvailable);
	}
}
