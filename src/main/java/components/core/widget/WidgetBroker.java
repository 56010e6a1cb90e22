/*
 * Builds supply widget status messages for one toner of a network device and queues them through
 * the shared message queue. Messages are queued only when the agent's config has the widget
 * service booked. Both status methods update the toner's stored status fields as well as the
 * outgoing data. They then wrap it in AmqSupplyWidgetData with the client's contact number, agent
 * id, device id and serial number. Exceptions from sending go to AgentErrorHandler rather than to
 * the caller.
 */
package components.core.widget;

import components.base.log.LogManager;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.rabbitmq.AmqSupplyWidgetData;
import components.common.rabbitmq.AmqWidgetData;
import components.common.widget.SupplyWidgetData;
import components.common.widget.SupplyWidgetStatus;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;

public class WidgetBroker {

	public static boolean sendWidgetMessage( String agentId, AmqWidgetData widgetData ) throws Exception
	{
		boolean result = true;
		// When the service is not booked, nothing is queued and false is returned; otherwise
		// result stays true.
		if( !AgentManager.getInstance().getConfigHandler(agentId).getAgentConfig().isWidgetServiceBooked() ) {
			return false;
		}
		BaseWidgetMessageQueue.getInstance().sendWidgetMessage( widgetData );
		return result;
	}

	public static void setSupplyWidgetStatusCleared (String agentId, NetworkDevice dev, Toner toner )
	{
		// Only a toner whose stored status value is positive is cleared and reported; otherwise
		// neither the toner nor the queue is touched.
		if( toner.statusMessageValue>0 ) {
			// The toner's own status is reset first, so its stored message texts are emptied along
			// with the value.
			toner.statusMessageValue = SupplyWidgetStatus.cleared.getValue();
			toner.statusMessageLong = "";
			toner.statusMessageShort = "";
			SupplyWidgetData widgetData = new SupplyWidgetData();
			widgetData.statusMessageValue = SupplyWidgetStatus.cleared;
			widgetData.statusMessageLong = "";
			widgetData.statusMessageShort = "";
			widgetData.tonerId = toner.tonerId;
			widgetData.deviceDnsName = dev.hostName;
			widgetData.deviceHostName = dev.name;
			widgetData.deviceIp = dev.ipAddress;
			widgetData.tonerIndex = toner.tonerIndex;
			widgetData.colorIndex = toner.colorIndex;
			widgetData.tonerColor = toner.tonerColor;
			// Readable names for color, type and filling type are looked up from the codes stored
			// on the toner.
			widgetData.tonerColorName = TonerColors.get( toner.tonerColor ).getName();
			widgetData.tonerType = toner.tonerType;
			widgetData.tonerTypeName = TonerTypes.get( toner.tonerType ).getName();
			widgetData.tonerFillingType = toner.tonerFillingType;
			widgetData.tonerFillingTypeName = FillingTypes.get( toner.tonerFillingType ).getName();
			// The contact lookup runs outside the try below, so a failure here reaches the caller
			// instead of the error handler.
			AmqSupplyWidgetData amqWidgetData = new AmqSupplyWidgetData( "",
					AgentManager.getInstance().getContactHandler(agentId).getClient().contactNo, agentId,
					dev.deviceId, dev.printDevice.serialNo, widgetData );
			// A send failure is logged against the device and swallowed, but the toner keeps its
			// cleared status.
			try {
				WidgetBroker.sendWidgetMessage( agentId, amqWidgetData );
			}
			catch( Exception e ) {
				AgentErrorHandler.handleException( LogHandler.getHandler(LogManager.logger).getLogExtension(), e, dev, true );
			}
		}
	}

	/**
	 * Unlike the cleared case, this sends an active status every time it is called, whatever the
	 * toner's current value.
	 */
	public static void setSupplyWidgetStatusActive ( String agentId, NetworkDevice dev, Toner toner )
	{
		SupplyWidgetData widgetData = new SupplyWidgetData();
		widgetData.statusMessageValue = SupplyWidgetStatus.active;
		widgetData.tonerId = toner.tonerId;
		widgetData.deviceDnsName = dev.hostName;
		widgetData.deviceHostName = dev.name;
		widgetData.deviceIp = dev.ipAddress;
		widgetData.tonerIndex = toner.tonerIndex;
		widgetData.colorIndex = toner.colorIndex;
		widgetData.tonerColor = toner.tonerColor;
		widgetData.tonerColorName = TonerColors.get( toner.tonerColor ).getName();
		widgetData.tonerType = toner.tonerType;
		widgetData.tonerTypeName = TonerTypes.get( toner.tonerType ).getName();
		widgetData.tonerFillingType = toner.tonerFillingType;
		widgetData.tonerFillingTypeName = FillingTypes.get( toner.tonerFillingType ).getName();
		// The toner copies its message texts right after this call, so they receive whatever
		// localized text it leaves in widgetData.
		widgetData.localizeStatusMessages( dev.printDevice.consoleLanguage);
		toner.statusMessageValue = widgetData.statusMessageValue.getValue();
		toner.statusMessageLong = widgetData.statusMessageLong;
		toner.statusMessageShort = widgetData.statusMessageShort;
		AmqSupplyWidgetData amqWidgetData = new AmqSupplyWidgetData( "",
				AgentManager.getInstance().getContactHandler(agentId).getClient().contactNo, agentId,
				dev.deviceId, dev.printDevice.serialNo, widgetData );
		try {
			WidgetBroker.sendWidgetMessage( agentId, amqWidgetData );
		}
		catch( Exception e ) {
			AgentErrorHandler.handleException( LogHandler.getHandler(LogManager.logger).getLogExtension(), e, dev, true );
		}
	}

}
