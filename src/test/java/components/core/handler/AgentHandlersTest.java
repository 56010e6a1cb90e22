/*
 * Brings up a full handler set on a new temporary folder, shared by both tests, and checks what it
 * puts in place: the shipped definition, alert set and MIB files, manufacturer cleaning and
 * lookup, the default alert set, and contact groups read back by a second contact handler. The
 * other test checks how the licence handler treats a managed device when no licence is stored.
 */
package components.core.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.core.configuration.SystemConfig;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.device.enums.TrackingWarningFlags;
import components.core.TestAgent;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AgentHandlersTest {
	@TempDir
	static Path base;
	static AgentHandlers handlers;

	@BeforeAll
	static void start() throws Exception {
		handlers = TestAgent.handlers(base);
	}

	@AfterAll
	static void stop() {
		handlers.clearStoreHandlers();
	}

	@Test
	public void handlerSetPutsShippedDataInPlaceAndAnswers() throws Exception {
		SystemConfig config = handlers.getConfigHandler().getSystemConfig();
		// Each shipped file must exist in the definition folder after start; the file name is the
		// failure message.
		for (String name : new String[] { "defaults.scmf", "manufacturercleanup.xml", "modelcleanup.xml", "firmwarecleanup.xml", "supplycleanup.xml" }) {
			assertTrue(new File(config.getDeviceDefinitionPath(), name).isFile(), name);
		}
		assertTrue(new File(config.getAlertSetsPath(), "000_default.xml").isFile());
		assertTrue(new File(config.getPublicMibFilePath(), "standard-names.mib").isFile());

		AgentDefinitionHandler defs = (AgentDefinitionHandler) handlers.getDefinitionHandler();
		// The cleaner cuts the long vendor string down to "KYOCERA"; trim drops any spacing left.
		assertEquals("KYOCERA", defs.getManufacturerCleaner().clean("KYOCERA Document Solutions Printing System", "").trim());
		assertTrue(defs.isKnownManufacturer("Kyocera"));
		assertFalse(defs.isKnownManufacturer("ACME"));
		// A manufacturer is known once a folder of its name is in the definition path, so making
		// the ACME folder turns the answer to true.
		assertTrue(new File(config.getDeviceDefinitionPath(), "ACME").mkdir());
		assertTrue(defs.isKnownManufacturer("ACME"));

		// The default alert set has id "0" and an entry for alert code 0.
		assertEquals("0", handlers.getAlertHandler().getAlertHandlingSets().getDefault().setId);
		assertNotNull(handlers.getAlertHandler().getAlertHandlingSets().getDefault().getByAlertCode(0));

		// a default supply group, persisted and read back by a new contact handler
		RecipientGroup group = new RecipientGroup();
		group.groupId = "g1";
		group.groupName = "Supplies";
		group.isDefaultSupply = true;
		handlers.getContactHandler().persistRecipientGroup(group);
		AgentContactHandler contacts = new AgentContactHandler(handlers);
		contacts.loadContacts();
		// The group is found for "1" but not for "2", and with "-1" it is a supply group but not a
		// manager group, since only isDefaultSupply is set.
		assertEquals("g1", contacts.getRecipientGroups("1").get(0).groupId);
		assertEquals(0, contacts.getRecipientGroups("2").size());
		assertEquals("g1", contacts.getSupplyGroups("-1", false).get(0).groupId);
		assertEquals(0, contacts.getManagerGroups("-1", false).size());
	}

	@Test
	public void noKeyNoSeatNoSupport() throws Exception {
		NetworkDevice device = new NetworkDevice(handlers.getAgentId());
		device.managed = true;
		handlers.getLicenseHandler().applyLicense(device);
		// applyLicense leaves the device unlicensed and sets the NoLicense bit in its warning
		// flags.
		assertFalse(device.hasLicense);
		assertTrue((device.trackingWarningFlags & TrackingWarningFlags.NoLicense.getValue()) != 0);
		// A release date at the epoch, new Date(0), fails checkReleaseDate.
		assertFalse(handlers.getLicenseHandler().checkReleaseDate(new Date(0)));
	}
}
