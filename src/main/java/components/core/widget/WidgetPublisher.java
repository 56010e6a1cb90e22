package components.core.widget;

import com.rabbitmq.client.AMQP;

import components.base.branding.Branding;
import components.base.mapper.XMLMapper;
import components.common.rabbitmq.AmqConnection;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.thinagent.ThinAgentSync;

/**
 * The consumer of BaseWidgetMessageQueue while the widget service is booked: publishes each message as
 * XML to the direct exchange "widget", routing key the agent id, bound to the durable queue "widget"
 * of the widget service. Unsent messages stay queued and are retried every minute.
 */
public class WidgetPublisher extends AmqConnection implements Runnable {
	public static final String EXCHANGE = "widget";
	public static final String QUEUE = "widget";
	private static WidgetPublisher instance;

	private final BaseWidgetMessageQueue queue;
	private volatile boolean running = true;
	private Thread thread;

	private WidgetPublisher(BaseWidgetMessageQueue queue) {
		this.queue = queue;
	}

	public static synchronized void start(IAgentHandlers handlers) throws Exception {
		if (instance != null || !handlers.getConfigHandler().getAgentConfig().isWidgetServiceBooked())
			return;
		instance = new WidgetPublisher(BaseWidgetMessageQueue.initInstance(handlers.getAgentId()));
		instance.thread = new Thread(instance, "AMQ WidgetHandler");
		instance.thread.setDaemon(true);
		instance.thread.start();
	}

	public static synchronized void stop() {
		WidgetPublisher publisher = instance;
		instance = null;
		if (publisher == null)
			return;
		publisher.running = false;
		publisher.thread.interrupt();
		try {
			publisher.thread.join(10000);
			publisher.close();
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}

	public void run() {
		while (running) {
			boolean failed = false;
			try {
				if (connection == null) {
					connect(ThinAgentSync.brokerUri);
					createExchange(EXCHANGE, 0);
					createQueue(QUEUE, 0);
					createBinding(EXCHANGE, queue.agentId, QUEUE);
				}
				Object message;
				while (running && (message = queue.messageQueue.peek()) != null) {
					channel.basicPublish(EXCHANGE, queue.agentId, new AMQP.BasicProperties.Builder()
							.contentType("text/xml").deliveryMode(2).type(message.getClass().getSimpleName()).appId(Branding.agentName).build(),
							XMLMapper.toXML(message).getBytes());
					queue.messageQueue.remove(message);
				}
			} catch (Exception e) {
				failed = true;
				AgentErrorHandler.handleException(e);
			}
			try {
				synchronized (queue.queueNotify) {
					if (running && (failed || queue.messageQueue.isEmpty()))
						queue.queueNotify.wait(60000);
				}
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
