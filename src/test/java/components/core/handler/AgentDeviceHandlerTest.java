/*
 * Runs the device handler and the store against one store in a temporary folder, set up once for
 * the class and released after it. One test persists a printer with a toner, a counter and an
 * alert, pushes a second readout through the device handler, then reads everything back through a
 * new store handler: current values replace the old ones, while the first counter and the first
 * toner level can still be fetched. The other test hands the device handler a found printer with
 * an empty MAC and checks that nothing ends up managed.
 */
package components.core.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.enums.AlertCodes;
import components.core.device.enums.DeviceTypes;
import components.core.device.list.DeviceList;
import components.core.TestAgent;
import components.core.netscan.ScanSettings;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AgentDeviceHandlerTest {
	@TempDir
	static Path base;
	static AgentHandlers handlers;

	// the handler set on a new store
	@BeforeAll
	static void start() throws Exception {
		handlers = TestAgent.handlers(base);
	}

	@AfterAll
	static void stop() {
		// Releases the store handlers before JUnit removes the temporary folder.
		handlers.clearStoreHandlers();
	}

	private static NetworkDevice printer(String mac) {
		NetworkDevice device = new NetworkDevice(handlers.getAgentId());
		device.initPrintDevice();
		device.deviceType = DeviceTypes.NetworkPrinter.getValue();
		device.name = device.hostName = device.ipAddress = "127.0.0.2";
		device.macAddress = mac;
		device.manufacturer = "Kyocera";
		device.model = "ECOSYS P2135d";
		return device;
	}

	private static TonerLevel level(int percent) {
		TonerLevel level = new TonerLevel(handlers.getAgentId());
		level.tonerLevel = level.tonerPercentLevel = percent;
		return level;
	}

	@Test
	public void storedDeviceIsRebuiltByAFreshStore() throws Exception {
		NetworkDevice device = printer("00:11:22:33:44:01");
		device.managed = true;
		Toner toner = new Toner(device, handlers.getAgentId());
		toner.tonerIndex = 1;
		toner.tonerDescription = "Black";
		device.printDevice.toners.add(toner);
		toner.tonerLevels.add(level(80));
		PrintCounter counter = new PrintCounter();
		counter.lifeCount = 1000;
		device.printDevice.counters.add(counter);
		DeviceAlert jam = new DeviceAlert(device);
		jam.alertCode = AlertCodes.jam.getValue();
		device.printDevice.alerts.add(jam);
		// Storing gives the device an id, and the toner takes the same id as its deviceId.
		handlers.getStoreHandler().persistDeviceFull(device);
		assertNotNull(device.deviceId);
		assertEquals(device.deviceId, toner.deviceId);

		// the next update: a new level and readout, the jam gone and a toner-empty alert instead
		toner.tonerLevels.clear();
		toner.tonerLevels.add(level(60));
		device.printDevice.counters.clear();
		PrintCounter readout = new PrintCounter();
		readout.lifeCount = 1500;
		device.printDevice.counters.add(readout);
		device.printDevice.alerts.clear();
		DeviceAlert tonerEmpty = new DeviceAlert(device);
		tonerEmpty.alertCode = AlertCodes.markerTonerEmpty.getValue();
		device.printDevice.alerts.add(tonerEmpty);
		device.printDevice.console.displayLines.add("Toner low");
		device.printDevice.console.displayLines.add("Ready");
		handlers.getDeviceHandler().persistFetchedDeviceData(device);
		// The new readout gets a higher id, so it is stored beside the first counter, not over it.
		assertTrue(readout.counterId > counter.counterId);

		// A new store handler has to load from the store, not from the objects this test holds.
		AgentStoreHandler fresh = new AgentStoreHandler(handlers);
		DeviceList devices = fresh.loadDevices(true);
		NetworkDevice stored = devices.getById(device.deviceId);
		assertEquals("00:11:22:33:44:01", stored.macAddress);
		assertEquals(1, stored.printDevice.toners.size());
		Toner storedToner = stored.printDevice.toners.get(0);
		assertEquals("Black", storedToner.tonerDescription);
		assertEquals(1, storedToner.tonerLevels.size());
		// Only the latest level, 60, comes back on the loaded toner.
		assertEquals(60, storedToner.tonerLevels.get(0).tonerPercentLevel);
		assertEquals(1500, stored.printDevice.counters.getMaxCounter().lifeCount);
		// The first readout, 1000, can still be fetched by its own id.
		assertEquals(counter.lifeCount, fresh.getPrintCounter(counter.counterId, false, false).lifeCount);
		assertEquals(1, stored.printDevice.alerts.size());
		// Alerts are replaced, not added: the jam is gone and only the toner-empty alert loads.
		assertEquals(AlertCodes.markerTonerEmpty.getValue(), stored.printDevice.alerts.get(0).alertCode);
		assertEquals(java.util.Arrays.asList("Toner low", "Ready"), stored.printDevice.console.displayLines);
		// The toner's first level, 80, stays in the store next to the current 60.
		assertEquals(80, fresh.getDeviceFirstTonerLevel(stored, storedToner).tonerPercentLevel);
	}

	// a found printer without a MAC address cannot be told apart from others: it is not stored
	@Test
	public void foundPrinterWithoutMacIsNotStored() throws Exception {
		ScanSettings settings = new ScanSettings(handlers.getConfigHandler().getNetworkConfig());
		assertEquals(5, handlers.getDeviceHandler().handleFoundDevice(printer(""), true, settings));
		assertTrue(handlers.getDeviceHandler().getManagedDevices().isEmpty());
	}
}
