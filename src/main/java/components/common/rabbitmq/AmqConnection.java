package components.common.rabbitmq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.ShutdownListener;

import java.util.HashMap;
import java.util.Map;

/**
 * A connection to a RabbitMQ broker with one channel, over which exchanges (direct, durable),
 * queues (durable) and bindings are made. A refused declare throws an IOException whose cause is
 * the broker's ShutdownSignalException; the channel is closed then and openChannel makes a new one.
 */
public class AmqConnection {
	protected String dealerNo;
	protected Connection connection;
	protected Channel channel;

	private RecoveryListener recoveryListener;
	private ShutdownListener shutdownListener;

	public void setRecoveryListener(RecoveryListener listener) {
		recoveryListener = listener;
	}

	public void setShutdownListener(ShutdownListener listener) {
		shutdownListener = listener;
	}

	// uri: amqp://user:password@host:port/vhost; the connection recovers by itself after a loss
	public void connect(String uri) throws Exception {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setUri(uri);
		factory.setAutomaticRecoveryEnabled(true);
		connection = factory.newConnection();
		if (recoveryListener != null && connection instanceof Recoverable)
			((Recoverable) connection).addRecoveryListener(recoveryListener);
		if (shutdownListener != null)
			connection.addShutdownListener(shutdownListener);
		openChannel();
	}

	public void close() throws Exception {
		if (connection != null && connection.isOpen())
			connection.close();
		connection = null;
		channel = null;
	}

	public boolean isConnected() {
		return connection != null && connection.isOpen();
	}

	public void openChannel() throws Exception {
		if (!isConnected())
			throw new IllegalStateException("Not connected to the broker");
		channel = connection.createChannel();
		if (recoveryListener != null && channel instanceof Recoverable)
			((Recoverable) channel).addRecoveryListener(recoveryListener);
		if (shutdownListener != null)
			channel.addShutdownListener(shutdownListener);
	}

	// expire: hours unused before the broker drops it (x-expires, at most about 49 days); 0 for never
	private static Map<String, Object> expireArgs(int expire) {
		Map<String, Object> args = new HashMap<String, Object>();
		if (expire > 0)
			args.put("x-expires", expire * 60L * 60 * 1000);
		return args;
	}

	public void createExchange(String name, int expire) throws Exception {
		channel.exchangeDeclare(name, "direct", true, false, expireArgs(expire));
	}

	public void deleteExchange(String name) throws Exception {
		channel.exchangeDelete(name);
	}

	public void createQueue(String name, int expire) throws Exception {
		channel.queueDeclare(name, true, false, false, expireArgs(expire));
	}

	public void deleteQueue(String name) throws Exception {
		channel.queueDelete(name);
	}

	public void createBinding(String exchange, String routingKey, String queue) throws Exception {
		channel.queueBind(queue, exchange, routingKey);
	}

	public void removeBinding(String exchange, String routingKey, String queue) throws Exception {
		channel.queueUnbind(queue, exchange, routingKey);
	}
}
