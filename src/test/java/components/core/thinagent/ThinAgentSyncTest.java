package components.core.thinagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import components.core.TestAgent;
import components.core.configuration.AmqSyncConfig;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.handler.AgentHandlers;
import components.core.manager.ConfigManager;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ThinAgentMasterStandIn;

public class ThinAgentSyncTest {

	// the store file is written (stream header) and holds no package
	static boolean holdsNoPackage(Path store) {
		// The ObjectInputStream constructor reads the stream header, so a missing file or a broken
		// header ends in the generic catch. readObject throws EOFException only when nothing
		// follows the header. A file that still holds an object reads without error and also
		// returns false.
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(store))) {
			in.readObject();
		} catch (EOFException e) {
			return true;
		} catch (Exception e) {
			// absent or half written
		}
		return false;
	}

	// two device packages: the second goes out only after the master acknowledged the first
	@Test
	void devicePackagesAreAcknowledgedByTheMaster(@TempDir Path base) throws Exception {
		// Marks the test as skipped rather than failed when no broker is reachable.
		assumeTrue(TestAgent.brokerAnswers(), "no RabbitMQ broker on 127.0.0.1:5672");
		AgentHandlers handlers = TestAgent.handlers(base);
		ConfigManager config = ConfigManager.currentConfig;
		config.getAgentConfig().setThinAgentServiceBooked(true);
		AmqSyncConfig syncConfig = new AmqSyncConfig();
		// The current time makes the dealer number differ on each run.
		syncConfig.setDealerNo("d" + System.currentTimeMillis());
		syncConfig.setMasterAgentId("master");
		syncConfig.save(config.getConfigPath(), false, false);

		// Uses the same broker URI, dealer number and master id as syncConfig, and starts before
		// the sync so it can receive the first package.
		ThinAgentMasterStandIn master = new ThinAgentMasterStandIn(ThinAgentSync.brokerUri, syncConfig.getDealerNo(), "master");
		master.start();
		ThinAgentSync.start(handlers);
		ThinAgentSync sync = ThinAgentSync.instance;
		try {
			assertNotNull(sync);
			DeviceList devices = new DeviceList();
			for (String id : new String[] { "dev1", "dev2" }) {
				NetworkDevice device = new NetworkDevice(config.getAgentId());
				device.initPrintDevice();
				device.deviceId = id;
				device.printDevice.serialNo = "SN-" + id;
				device.managed = true;
				devices.add(device);
			}
			ThinAgentSync.queueDevices(devices);
			for (String id : new String[] { "dev1", "dev2" }) {
				// Waits up to 20 seconds for each device; null means nothing arrived, and the
				// device id becomes the failure message.
				ThinAgentSyncData data = master.received.poll(20, TimeUnit.SECONDS);
				assertNotNull(data, id);
				assertEquals(id, data.deviceId);
				assertEquals("SN-" + id, data.deviceSerial);
				assertEquals(config.getAgentId(), data.agentId);
				assertTrue(data.waitForAck);
			}
			Path store = Paths.get(config.getConfigPath(), "thinAgentQueue.obj");
			// Polls at most 200 times at 50 ms, about 10 seconds, until all three conditions hold;
			// the assertions below check them again.
			for (int i = 0; i < 200 && (sync.waitingForAck != null || !sync.messageQueue.isEmpty() || !holdsNoPackage(store)); i++)
				Thread.sleep(50);
			assertNull(sync.waitingForAck);
			assertTrue(sync.messageQueue.isEmpty());
			assertTrue(holdsNoPackage(store));
		} finally {
			// Broker queues and the exchange are removed only while the sync is still connected.
			if (sync != null && sync.isConnected()) {
				sync.removeSlaveThinAgentAmq(config.getAgentId());
				sync.removeMasterThinAgentAmq();
				sync.removeMasterExchange();
			}
			ThinAgentSync.stop();
			master.stop();
			handlers.clearStoreHandlers();
		}
	}
}
