package components.common.rabbitmq;

import components.common.widget.SupplyWidgetData;

public class AmqSupplyWidgetData extends AmqWidgetData {
	private static final long serialVersionUID = 1L;

	public SupplyWidgetData supplyData;

	public AmqSupplyWidgetData() {
	}

	public AmqSupplyWidgetData(String dealerNo, String customerNo, String agentId, String deviceId, String serialNo, SupplyWidgetData supplyData) {
		super(dealerNo, customerNo, agentId, deviceId, serialNo);
		this.supplyData = supplyData;
	}
}
