/*
 * Checks that a toner order made while no SMTP server answers is kept and is mailed after an agent
 * restart. The agent first starts against a port with nothing listening, so the order run records
 * the order and then throws while mailing it. The agent is then stopped, GreenMail is started on
 * that port, and the agent is started again from the same directory. A fresh order run must then
 * deliver the stored order.
 */
package components.core.notifications;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import components.common.enums.TonerColors;
import components.core.Agent;
import components.core.TestAgent;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SmtpConfig;
import components.core.device.Toner;
import components.core.interfaces.IAgentHandlers;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OrderRestartTest {

	// An order stored while the mail server was down is mailed at the first order run after the next start.
	@Test
	void anOrderLeftUnsentIsMailedAfterARestart(@TempDir Path dir) throws Exception {
		// This port is reserved for SMTP, but GreenMail listens on it only from the second start
		// on.
		int smtpPort = TestAgent.freePort();
		NetworkConfig nc = new NetworkConfig();
		nc.setServerPort(TestAgent.freePort());
		nc.setHostapdPort(TestAgent.freeUdpPort(null));
		// The agent's server and hostapd ports are also chosen free and saved before Agent.start
		// reads the directory.
		TestAgent.save(dir, nc, null);
		SmtpConfig smtp = new SmtpConfig();
		smtp.setSmtpServer("127.0.0.1:" + smtpPort);
		smtp.setSenderAddress("agent@example.org");
		smtp.save(dir.resolve("config").toString(), false);

		Agent agent = Agent.start(dir.toString());
		String agentId = ConfigManager.currentConfig.getAgentId();
		GreenMail mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		try {
			IAgentHandlers handlers = AgentManager.getInstance().getAgentHandlerHolder(agentId);
			TestAgent.buyer(handlers);
			Toner toner = TestAgent.toner(handlers, TestAgent.managedPrinter(handlers, "127.0.0.41", true), TonerColors.black, 5);
			// The run throws because nothing answers on smtpPort, yet the order is already
			// recorded: the toner is ordered and the order is not flagged as sent.
			assertThrows(Exception.class, () -> handlers.getNotificationHandler().runTonerOrderRun(false));
			assertTrue(toner.isTonerOrdered);
			assertFalse(toner.tonerOrders.get(0).tonerOrderSend);
			// Stops the agent before the restart, so the second start loads the order that the
			// first start left in the directory.
			TestAgent.stop(agent, agentId);

			mail.start();
			agent = Agent.start(dir.toString());
			// The notification handler is looked up again by agent id after the restart, instead
			// of reusing the handlers from the first start.
			AgentManager.getInstance().getNotificationHandler(agentId).runTonerOrderRun(false);
			assertTrue(mail.waitForIncomingEmail(5000, 1));
			assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("black Toner 127.0.0.41"));
		} finally {
			mail.stop();
			TestAgent.stop(agent, agentId);
		}
	}
}
