/*
 * Tests the agent's notification handler against a GreenMail SMTP server on a free local port,
 * covering three flows: the toner order run, the empty-tray notice, and an order mailed while the
 * supplier group lists an unknown recipient. The agent, its SMTP configuration and its buyer are
 * set up once in startAgent and shut down once in stop. All tests therefore share one agent and
 * the printers each test adds to it. clearMails runs before each test, so message counts and the
 * index 0 always refer to mail sent by the current test.
 */
package components.core.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import components.common.enums.TonerColors;
import components.core.TestAgent;
import components.core.configuration.SmtpConfig;
import components.core.contacts.RecipientGroup;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.enums.InputTrayTypes;
import components.core.handler.AgentHandlers;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;

import java.nio.file.Path;
import java.util.Locale;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NotificationRunTest {
	@TempDir
	static Path base;
	static GreenMail mail;
	static AgentHandlers handlers;
	static String agentId;
	/**
	 * Captured when the class loads, before startAgent changes the default, so stop can put the
	 * original locale back.
	 */
	static Locale locale = Locale.getDefault();

	@BeforeAll
	static void startAgent() throws Exception {
		// The asserted texts, such as "1 empty" and "black Toner", are English, so the default
		// locale is set to English before the agent starts.
		Locale.setDefault(Locale.ENGLISH);
		int port = TestAgent.freePort();
		mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		TestAgent.config(base);
		SmtpConfig smtp = new SmtpConfig();
		smtp.setSmtpServer("127.0.0.1:" + port);
		smtp.setSenderAddress("agent@example.org");
		// Saved to the path of the configuration that TestAgent.config made current, before
		// TestAgent.handlers creates the handlers.
		smtp.save(ConfigManager.currentConfig.getConfigPath(), false);
		agentId = ConfigManager.currentConfig.getAgentId();
		handlers = TestAgent.handlers(true, false);
		TestAgent.buyer(handlers);
	}

	@AfterAll
	static void stop() {
		mail.stop();
		Locale.setDefault(locale);
		// Runs after the mail server and locale are restored, and shuts down the single agent all
		// tests used.
		AgentManager.getInstance().shutdownAgent(handlers);
	}

	@BeforeEach
	void clearMails() throws Exception {
		mail.purgeEmailFromAllMailboxes();
	}

	@Test
	void aLowTonerOfALicensedPrinterIsOrderedOnceAndMailedToTheSupplier() throws Exception {
		// Three printers: licensed with toner level 5, licensed with level 80, and unlicensed with
		// level 5. Only the first may be ordered, so the run has to check both the level and the
		// licence.
		Toner low = TestAgent.toner(handlers, TestAgent.managedPrinter(handlers, "127.0.0.21", true), TonerColors.black, 5);
		Toner full = TestAgent.toner(handlers, TestAgent.managedPrinter(handlers, "127.0.0.22", true), TonerColors.black, 80);
		Toner unlicensed = TestAgent.toner(handlers, TestAgent.managedPrinter(handlers, "127.0.0.23", false), TonerColors.black, 5);
		handlers.getNotificationHandler().runTonerOrderRun(false);

		assertTrue(low.isTonerOrdered);
		assertFalse(full.isTonerOrdered);
		assertFalse(unlicensed.isTonerOrdered);
		// The order is also persisted, and the store handler finds it by the order id held on the
		// toner.
		assertNotNull(handlers.getStoreHandler().getTonerOrder(low.tonerOrders.get(0).tonerOrderId));
		// Blocks for up to 5000 ms until at least one message has arrived, and returns false on
		// timeout.
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMessage order = mail.getReceivedMessages()[0];
		assertEquals("buyer@example.org", order.getAllRecipients()[0].toString());
		String body = GreenMailUtil.getBody(order);
		assertTrue(body.contains("black Toner 127.0.0.21"), body);
		assertFalse(body.contains("127.0.0.22") || body.contains("127.0.0.23"), body);
		// The order is flagged as sent only once its mail has gone out.
		assertTrue(low.tonerOrders.get(0).tonerOrderSend);

		// the open order stands: no second order, no second mail
		handlers.getNotificationHandler().runTonerOrderRun(false);
		assertEquals(1, low.tonerOrders.size());
		assertEquals(1, mail.getReceivedMessages().length);
	}

	@Test
	void anEmptyTrayIsMailedOnce() throws Exception {
		NetworkDevice dev = TestAgent.managedPrinter(handlers, "127.0.0.31", true);
		// A hand-made tray with level 0 out of a maximum of 500, attached to a licensed managed
		// printer.
		InputTray tray = new InputTray(agentId);
		tray.trayIndex = 1;
		tray.trayName = "Tray 1";
		tray.trayTyp = InputTrayTypes.sheetFeedAutoRemovableTray.getValue();
		tray.trayMaxLevel = 500;
		tray.trayLevel = 0;
		tray.calcTrayLevel(dev, null);
		dev.printDevice.inputTrays.add(tray);
		// Tray notifications are switched on in the current configuration before the build, since
		// they are off unless set here.
		ConfigManager.currentConfig.getNotificationConfig().setDoTrayLevelNotification(true);
		handlers.getNotificationHandler().buildTrayLevelNotifications(false);

		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMessage notice = mail.getReceivedMessages()[0];
		// The subject counts the empty trays; this single tray gives "1 empty".
		assertTrue(notice.getSubject().contains("1 empty"), notice.getSubject());
		assertTrue(GreenMailUtil.getBody(notice).contains("Tray 1"));
		// The tray keeps a reported flag, and the second build below sends nothing because of it.
		assertTrue(tray.trayEmptyReported);
		handlers.getNotificationHandler().buildTrayLevelNotifications(false);
		assertEquals(1, mail.getReceivedMessages().length);
	}

	// the supplier group still lists a recipient that a sync removed: the order is mailed all the same
	@Test
	void anOrderIsMailedWhenTheGroupListsARemovedRecipient() throws Exception {
		RecipientGroup group = handlers.getContactHandler().getRecipientGroups().getById("g1");
		// Puts the id "gone" into group g1. The finally block removes it again because the class
		// shares one agent across its tests.
		group.addRecipient("gone");
		try {
			Toner low = TestAgent.toner(handlers, TestAgent.managedPrinter(handlers, "127.0.0.41", true), TonerColors.black, 5);
			handlers.getNotificationHandler().runTonerOrderRun(false);

			assertTrue(mail.waitForIncomingEmail(5000, 1));
			// The unknown id neither stops the send nor displaces the buyer as first recipient.
			assertEquals("buyer@example.org", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
			assertTrue(low.tonerOrders.get(0).tonerOrderSend);
		} finally {
			group.removeRecipient("gone");
		}
	}
}
