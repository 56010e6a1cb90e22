package components.core.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import components.base.mapper.XMLMapper;
import components.common.enums.TonerColors;
import components.common.rabbitmq.AmqSupplyWidgetData;
import components.common.widget.SupplyWidgetStatus;
import components.core.TestAgent;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.handler.AgentHandlers;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.thinagent.ThinAgentSync;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class WidgetPublisherTest {

	// the order run's ordered toner goes from WidgetBroker through the queue to the broker's widget queue
	@Test
	void anOrderedTonerReachesTheBroker(@TempDir Path base) throws Exception {
		// Without a broker the test is skipped, not failed.
		assumeTrue(TestAgent.brokerAnswers(), "no RabbitMQ broker on 127.0.0.1:5672");
		AgentHandlers handlers = TestAgent.handlers(base);
		ConfigManager config = ConfigManager.currentConfig;
		AgentManager.getInstance().addAgent(handlers);
		// Booked before WidgetPublisher.start.
		config.getAgentConfig().setWidgetServiceBooked(true);

		ConnectionFactory factory = new ConnectionFactory();
		factory.setUri(ThinAgentSync.brokerUri);
		WidgetPublisher.start(handlers);
		try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
			// Declared before the order run so the message has a queue to land in; the arguments
			// must match any existing declaration of this queue, or RabbitMQ rejects the call.
			channel.queueDeclare(WidgetPublisher.QUEUE, true, false, false, null);
			NetworkDevice device = TestAgent.managedPrinter(handlers, "127.0.0.2", true);
			device.printDevice.serialNo = "SN1";
			Toner toner = TestAgent.toner(handlers, device, TonerColors.cyan, 5);
			handlers.getNotificationHandler().runTonerOrderRun(false);

			AmqSupplyWidgetData got = null;
			// Waits at most about 200 × 50 ms = 10 s; messages for other devices are consumed by
			// the auto-ack get and skipped.
			for (int i = 0; i < 200 && got == null; i++) {
				GetResponse response = channel.basicGet(WidgetPublisher.QUEUE, true);
				if (response == null) {
					Thread.sleep(50);
					continue;
				}
				AmqSupplyWidgetData data = XMLMapper.fromXML(new String(response.getBody()), AmqSupplyWidgetData.class);
				if (device.deviceId.equals(data.deviceId))
					got = data;
			}
			assertNotNull(got);
			assertEquals(config.getAgentId(), got.agentId);
			assertEquals("SN1", got.serialNo);
			assertEquals(toner.tonerId, got.supplyData.tonerId);
			assertEquals(TonerColors.cyan.getValue(), got.supplyData.tonerColor);
			assertEquals(SupplyWidgetStatus.active, got.supplyData.statusMessageValue);
		} finally {
			WidgetPublisher.stop();
			// Removes the agent again so later tests do not see it in AgentManager.
			AgentManager.getInstance().removeAgent(config.getAgentId());
		}
	}
}
