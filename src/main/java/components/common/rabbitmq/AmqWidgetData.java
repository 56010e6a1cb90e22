package components.common.rabbitmq;

import java.io.Serializable;

/**
 * A message for a device's widget, addressed by dealer, customer, agent and device.
 */
public class AmqWidgetData implements Serializable {
	private static final long serialVersionUID = 1L;

	public String dealerNo;
	public String customerNo;
	public String agentId;
	public String deviceId;
	public String serialNo;

	public AmqWidgetData() {
	}

	public AmqWidgetData(String dealerNo, String customerNo, String agentId, String deviceId, String serialNo) {
		this.dealerNo = dealerNo;
		this.customerNo = customerNo;
		this.agentId = agentId;
		this.deviceId = deviceId;
		this.serialNo = serialNo;
	}
}
