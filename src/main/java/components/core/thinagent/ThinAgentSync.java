package components.core.thinagent;

import com.rabbitmq.client.Delivery;

import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.core.configuration.AmqSyncConfig;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.interfaces.IAgentHandlers;

import java.util.List;
import java.util.logging.Logger;

/**
 * The agent's thin-agent sync, on while AmqSyncConfig names dealer and master and the service is
 * booked: device packages go to the master through the queue, the master's answers come back on the
 * agent's slave queue.
 */
public class ThinAgentSync extends ThinAgentSyncQueue {
	// the broker of the sync and of the widget messages
	public static String brokerUri = System.getProperty("amqBrokerUri", "amqp://guest:guest@localhost:5672");
	static ThinAgentSync instance;

	private final String masterAgentId;
	private final String agentId;

	private ThinAgentSync(String dealerNo, String masterAgentId, String agentId, Logger logger) {
		super(dealerNo, masterAgentId, agentId, logger);
		this.masterAgentId = masterAgentId;
		this.agentId = agentId;
	}

	// Without the broker the sync stays off; packages queued meanwhile wait in the store file for the next start.
	public static synchronized void start(IAgentHandlers handlers) {
		try {
			AmqSyncConfig config = new AmqSyncConfig();
			if (instance != null || !handlers.getConfigHandler().getAgentConfig().isThinAgentServiceBooked()
					|| !config.load(handlers.getConfigHandler().getSystemConfig().getConfigPath()) || !config.isSyncEnabled())
				return;
			LogHandler log = LogHandler.getHandler(LogManager.logger);
			if (log.logThinAgent == null)
				log.initLogThinAgent();
			instance = new ThinAgentSync(config.getDealerNo(), config.getMasterAgentId(), handlers.getAgentId(), log.logThinAgent);
			instance.connect(brokerUri);
			instance.setupMasterExchange();
			instance.setupMasterThinAgentAmq();
			instance.setupSlaveThinAgentAmq(instance.agentId);
			instance.exchangeInitialized = true;
			instance.channel.basicConsume(instance.getSlaveQueueName(instance.agentId), true, instance::receive, tag -> {});
			instance.startMessageQueue();
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}

	public static synchronized void stop() {
		ThinAgentSync sync = instance;
		instance = null;
		if (sync == null)
			return;
		sync.stopMessageQueue();
		sync.saveMessageQueue();
		try {
			sync.close();
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}

	// One package for the master per managed device, carrying the device and its toners' thin-agent data.
	public static void queueDevices(List<NetworkDevice> devices) {
		ThinAgentSync sync = instance;
		if (sync == null || devices == null)
			return;
		for (NetworkDevice device : devices.toArray(new NetworkDevice[0])) {
			if (!device.managed)
				continue;
			try {
				ThinAgentSyncData data = sync.address(new ThinAgentSyncData(true), sync.masterAgentId);
				data.deviceId = device.deviceId;
				data.smtpDeviceData = device;
				if (device.printDevice != null)
					data.deviceSerial = device.printDevice.serialNo;
				if (device.printDevice != null && device.printDevice.toners != null) {
					data.tonerExtraData = new ThinAgentTonerList();
					for (Toner toner : device.printDevice.toners.toArray(new Toner[0]))
						data.tonerExtraData.add(data.tonerExtraData.createTonerExtraData(toner));
				}
				sync.sendMessage(data);
			} catch (Exception e) {
				AgentErrorHandler.handleException(e, device);
			}
		}
	}

	private ThinAgentSyncData address(ThinAgentSyncData data, String targetAgentId) {
		data.dealerNo = dealerNo;
		data.masterAgentId = masterAgentId;
		data.agentId = agentId;
		data.targetAgentId = targetAgentId;
		return data;
	}

	// A package on the slave queue: an acknowledgement releases the waiting package; one that wants an acknowledgement gets it.
	private void receive(String consumerTag, Delivery delivery) {
		try {
			ThinAgentSyncData data = XMLMapper.fromXML(new String(delivery.getBody()), ThinAgentSyncData.class);
			if (data.ackPackageId != null)
				ackMessage(data.ackPackageId);
			if (data.waitForAck)
				sendMessage(address(new ThinAgentSyncData(data.packageId), data.agentId));
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}
}
