package stubs;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Delivery;

import components.base.mapper.XMLMapper;
import components.common.rabbitmq.AmqConnection;
import components.core.thinagent.ThinAgentSyncData;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the thin-agent master, another program: on a RabbitMQ broker it declares the master exchange and
 * queue <dealerNo>_<masterAgentId>_thinmaster (as ThinAgentSyncQueue does), consumes the queue, prints each package
 * and answers a package that waits for an acknowledgement with one, routed to the sending agent's slave queue.
 * Start: java -cp target/test-classes:target/classes:target/lib/* stubs.ThinAgentMasterStandIn amqp://guest:guest@localhost:5672 <dealerNo> <masterAgentId>
 */
public class ThinAgentMasterStandIn extends AmqConnection {
	// every package received, in order
	public final BlockingQueue<ThinAgentSyncData> received = new LinkedBlockingQueue<>();
	private final String uri;
	private final String masterAgentId;
	private final String name;

	public ThinAgentMasterStandIn(String uri, String dealerNo, String masterAgentId) {
		this.uri = uri;
		this.dealerNo = dealerNo;
		this.masterAgentId = masterAgentId;
		name = dealerNo + "_" + masterAgentId + "_thinmaster";
	}

	public void start() throws Exception {
		connect(uri);
		createExchange(name, 90);
		createQueue(name, 90);
		createBinding(name, masterAgentId, name);
		channel.basicConsume(name, true, (tag, delivery) -> handle(delivery), tag -> {});
	}

	public void stop() throws Exception {
		close();
	}

	private void handle(Delivery delivery) {
		try {
			String xml = new String(delivery.getBody());
			System.out.println("Package " + delivery.getProperties().getMessageId() + " on " + name + ", headers " + delivery.getProperties().getHeaders() + ":\n" + xml);
			ThinAgentSyncData data = XMLMapper.fromXML(xml, ThinAgentSyncData.class);
			if (data.waitForAck) {
				ThinAgentSyncData ack = new ThinAgentSyncData(data.packageId);
				ack.dealerNo = dealerNo;
				ack.masterAgentId = masterAgentId;
				ack.agentId = masterAgentId;
				ack.targetAgentId = data.agentId;
				ack.updateSendTimestamp();
				channel.basicPublish(name, data.agentId, new AMQP.BasicProperties.Builder().contentType("text/xml").deliveryMode(2)
						.type("ThinAgentSyncData").build(), XMLMapper.toXML(ack).getBytes());
				System.out.println("Acknowledged " + data.packageId + " to " + data.agentId);
			}
			received.add(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: java stubs.ThinAgentMasterStandIn <broker uri> <dealerNo> <masterAgentId>");
			System.exit(2);
		}
		ThinAgentMasterStandIn master = new ThinAgentMasterStandIn(args[0], args[1], args[2]);
		master.start();
		System.out.println("Thin-agent master stand-in consuming " + master.name + "; Ctrl-C ends it");
		Thread.currentThread().join();
	}
}
