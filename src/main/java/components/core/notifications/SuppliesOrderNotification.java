package components.core.notifications;

import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.device.OrderRun;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.manager.AgentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The supplies order of one order run to a supplier group: one table line per unsent order of the
 * group's devices (fields device.*, toner.*, order.*); document fields groupName, orderRunDate, count.
 */
public class SuppliesOrderNotification extends MailNotification {
	private final OrderRun orderRun;

	public SuppliesOrderNotification(String agentId, OrderRun orderRun) {
		super(agentId, "suppliesOrder");
		this.orderRun = orderRun;
	}

	private static boolean isOpen(TonerOrder order, String orderRunId) {
		return orderRunId.equals(order.orderRunId) && !order.tonerOrderSend && !order.orderCanceled;
	}

	@Override
	public void build(RecipientGroup recGroup, List<NetworkDevice> devList) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (NetworkDevice dev : devList)
			for (Toner toner : dev.printDevice.toners)
				for (TonerOrder order : toner.tonerOrders)
					if (isOpen(order, orderRun.orderRunId)) {
						Map<String, Object> row = new HashMap<String, Object>();
						row.put("device", dev);
						row.put("toner", toner);
						row.put("order", order);
						rows.add(row);
					}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("groupName", recGroup.groupName);
		data.put("orderRunDate", orderRun.orderRunDate);
		data.put("count", rows.size());
		render(recGroup, recGroup.getRecipientsSuppliesOrders(), data, Collections.<String, List<?>>singletonMap("orders", rows));
	}

	// marks the run's orders of the devices as sent
	@Override
	public void setSend(List<NetworkDevice> devList, String requestId) throws Exception {
		for (NetworkDevice dev : devList)
			for (Toner toner : dev.printDevice.toners)
				for (TonerOrder order : toner.tonerOrders)
					if (isOpen(order, requestId)) {
						order.setSend();
						AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(dev, order);
					}
	}
}
