package components.core.notifications;

import components.core.contacts.RecipientGroup;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.manager.AgentManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Input trays that turned empty or low and are not yet reported: tables emptyTrays and lowTrays
 * (fields device.*, tray.*); document fields groupName, emptyCount, lowCount.
 */
public class TrayLevelNotification extends MailNotification {

	public TrayLevelNotification(String agentId) {
		super(agentId, "trayLevelNotification");
	}

	@Override
	public void build(RecipientGroup recGroup, List<NetworkDevice> devList) throws Exception {
		List<Map<String, Object>> empty = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> low = new ArrayList<Map<String, Object>>();
		for (NetworkDevice dev : devList)
			for (InputTray tray : dev.printDevice.inputTrays) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("device", dev);
				row.put("tray", tray);
				if (tray.needsEmptyLevelNotify())
					empty.add(row);
				else if (tray.needsLowLevelNotify())
					low.add(row);
			}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("groupName", recGroup.groupName);
		data.put("emptyCount", empty.size());
		data.put("lowCount", low.size());
		Map<String, List<?>> tables = new LinkedHashMap<String, List<?>>();
		tables.put("emptyTrays", empty);
		tables.put("lowTrays", low);
		render(recGroup, recGroup.getRecipientsTrayLevelNotifications(), data, tables);
	}

	// marks the notified trays as reported, so they are notified again only after recovering
	@Override
	public void setSend(List<NetworkDevice> devList, String requestId) throws Exception {
		Timestamp now = new Timestamp(new Date().getTime());
		for (NetworkDevice dev : devList) {
			boolean changed = false;
			for (InputTray tray : dev.printDevice.inputTrays) {
				if (tray.needsEmptyLevelNotify()) {
					tray.trayEmptyReported = true;
					tray.trayEmptyReportedTime = now;
				} else if (tray.needsLowLevelNotify()) {
					tray.trayLowReported = true;
					tray.trayLowReportedTime = now;
				} else
					continue;
				tray.updateTimestamp();
				changed = true;
			}
			if (changed)
				AgentManager.getInstance().getDeviceHandler(agentId).persistFetchedDeviceData(dev, true, false, false, false, false, false, false, false);
		}
	}
}
