/*
 * Runs the agent's two mail jobs. The supplies order run records new toner orders for low toners
 * and then mails every order run that is still open. The tray level notification mails the devices
 * whose input trays are low or empty. Both jobs hold LockManager's notification task lock for all
 * of their work, release it in a finally block, and skip their work when their config switch is
 * off unless started manually. The SMTP settings are loaded only once at least one mail has
 * recipients, and the constructor copies the English and German templates into the template folder
 * when they are not already there.
 */
package components.core.handler;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.configuration.NotificationConfig;
import components.core.configuration.SmtpConfig;
import components.core.contacts.RecipientGroup;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.OrderRun;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.list.OrderRunList;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.interfaces.INotificationHandler;
import components.core.interfaces.IStoreHandler;
import components.core.manager.LockManager;
import components.core.notifications.MailNotification;
import components.core.notifications.SuppliesOrderNotification;
import components.core.notifications.TrayLevelNotification;
import components.core.snmp.DeviceUnitTest;
import components.core.widget.WidgetBroker;

import java.io.IOException;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The agent's notification jobs: the toner order run and the tray level notifications, mailed by
 * SMTP after smtpConfig.xml in the config folder.
 */
public class AgentNotificationHandler implements INotificationHandler {
	// shipped under resources/templates, English at the root (any language), German in de/
	private static final String[] TEMPLATES = { "suppliesOrder.xml", "suppliesOrder.html", "bodyTables/suppliesOrder.xml",
			"trayLevelNotification.xml", "trayLevelNotification.html", "bodyTables/trayLevelNotification.xml" };

	private final IAgentHandlers handlers;

	public AgentNotificationHandler(IAgentHandlers handlers) throws Exception {
		this.handlers = handlers;
		String tplPath = handlers.getConfigHandler().getSystemConfig().getTemplatePath();
		// E.g. lang de/ with bodyTables/suppliesOrder.xml copies
		// templates/de/bodyTables/suppliesOrder.xml into the de/bodyTables folder under the
		// template path.
		for (String lang : new String[] { "", "de/" })
			for (String name : TEMPLATES)
				AgentHandlers.putResource("templates/" + lang + name, Paths.get(tplPath, lang + name).getParent().toString());
	}

	// the licence rule of the tracking: an unlicensed printer is not tracked
	private static boolean isTracked(NetworkDevice dev) {
		// A printer with useLicense true and hasLicense false is skipped; the same device with
		// hasLicense true, or one that does not use a licence, is tracked if it has a print
		// device.
		return dev.printDevice != null && !(dev.useLicense && !dev.hasLicense && dev.isPrinter());
	}

	private SmtpConfig loadSmtpConfig() throws Exception {
		SmtpConfig smtp = new SmtpConfig();
		smtp.load(handlers.getConfigHandler().getSystemConfig().getConfigPath());
		// Throwing here makes the calling job fail before anything is marked sent.
		if (!smtp.checkConfig())
			throw new IOException("No mail server set in smtpConfig.xml");
		return smtp;
	}

	@Override
	public void runTonerOrderRun(boolean manual) throws Exception {
		NotificationConfig config = handlers.getConfigHandler().getNotificationConfig();
		// a device unit test replays a level history at the entry's check date: for the one run it starts
		Timestamp replayDate = DeviceUnitTest.orderRunDate;
		DeviceUnitTest.orderRunDate = null;
		if (!manual && !config.isDoSuppliesOrdering())
			return;
		LockManager.getInstance().getNotificationTaskLock();
		try {
			OrderRun run = new OrderRun();
			run.orderRunId = StringUtils.getUUDIString();
			// Only the new run takes the replay date; older open runs keep their stored dates.
			if (replayDate != null)
				run.orderRunDate = replayDate;
			run.updateTimestamp();
			for (NetworkDevice dev : handlers.getDeviceHandler().getManagedDevices())
				if (isTracked(dev))
					createOrders(dev, run, config);
			// Sending covers every open run, not only the one created now, so orders left unsent
			// by an earlier failure are tried again; after sorting, an older run A goes out before
			// a newer run B.
			OrderRunList orderRuns = openOrderRuns();
			orderRuns.sortByDate();
			Exception failed = null;
			// A failing run does not stop the others: each error is reported, and only the first
			// is rethrown once every run has been tried, still under the lock.
			for (OrderRun r : orderRuns) {
				try {
					sendOrders(r);
				} catch (Exception ex) {
					AgentErrorHandler.handleException(ex);
					failed = failed == null ? ex : failed;
				}
			}
			if (failed != null)
				throw failed;
		} finally {
			LockManager.getInstance().freeNotificationTaskLock();
		}
	}

	// the runs of the stored orders that are neither sent nor cancelled, whichever run or start made them
	private OrderRunList openOrderRuns() throws Exception {
		OrderRunList runs = new OrderRunList();
		for (NetworkDevice dev : handlers.getDeviceHandler().getManagedDevices())
			if (dev.printDevice != null)
				for (Toner toner : dev.printDevice.toners)
					for (TonerOrder order : toner.tonerOrders)
						if (!order.tonerOrderSend && !order.orderCanceled && runs.getById(order.orderRunId) == null) {
							OrderRun run = new OrderRun();
							run.orderRunId = order.orderRunId;
							run.orderRunDate = order.orderRunDate;
							runs.add(run);
						}
		return runs;
	}

	// orders what the toners' own thresholds call for: the order threshold, else the pack threshold
	private void createOrders(NetworkDevice dev, OrderRun run, NotificationConfig config) throws Exception {
		IStoreHandler store = handlers.getStoreHandler();
		for (Toner toner : dev.printDevice.toners) {
			// an open order stands until the toner is changed or the order cancelled
			if (toner.isTonerOrdered || toner.isOrderSupressed)
				continue;
			TonerLevel level = toner.tonerLevels.getMaxLevel();
			// The pack check runs only when no regular order is due, so a toner yields at most one
			// order, and packOrder records which threshold fired.
			boolean order = toner.isTonerOrderEnabled() && toner.checkTonerLevelLow(level, LogManager.logger.getLog());
			boolean pack = !order && config.isDoSuppliesPackOrdering() && toner.isTonerPackOrderEnabled() && toner.checkTonerPackLevelLow(level);
			if (!order && !pack)
				continue;
			TonerOrder tonerOrder = new TonerOrder();
			// A toner whose order cannot be prepared is skipped without being marked ordered, so
			// the next run tries it again.
			if (!tonerOrder.prepareTonerOrder(dev, toner, level, dev.printDevice.lastCounter))
				continue;
			tonerOrder.tonerOrderId = StringUtils.getUUDIString();
			tonerOrder.orderRunId = run.orderRunId;
			tonerOrder.orderRunDate = run.orderRunDate;
			tonerOrder.packOrder = pack;
			toner.tonerOrders.addTonerOrder(tonerOrder);
			// Setting this flag makes later runs skip the toner at the check at the top of the
			// loop.
			toner.isTonerOrdered = true;
			toner.isPackOrder = pack;
			toner.isOrderCanceled = false;
			WidgetBroker.setSupplyWidgetStatusActive(handlers.getAgentId(), dev, toner);
			toner.updateTimestamp();
			// The order is persisted before the updated toner.
			store.persistTonerOrder(dev, tonerOrder);
			store.persistToner(dev, toner);
		}
	}

	// one mail per supply group of the devices with unsent orders of the run; all are built before any is marked sent
	private void sendOrders(OrderRun run) throws Exception {
		Map<String, RecipientGroup> groups = new LinkedHashMap<String, RecipientGroup>();
		Map<String, List<NetworkDevice>> groupDevices = new LinkedHashMap<String, List<NetworkDevice>>();
		for (NetworkDevice dev : handlers.getDeviceHandler().getManagedDevices()) {
			if (dev.printDevice == null)
				continue;
			boolean open = false;
			for (Toner toner : dev.printDevice.toners)
				open |= !toner.checkOrderSend(run.orderRunId);
			if (!open)
				continue;
			for (RecipientGroup group : dev.getSupplyGroups()) {
				groups.put(group.groupId, group);
				// Groups keep the order in which they were first seen; a device in two supply
				// groups is listed under both and so appears in two mails.
				groupDevices.computeIfAbsent(group.groupId, k -> new ArrayList<NetworkDevice>()).add(dev);
			}
		}
		List<SuppliesOrderNotification> mails = new ArrayList<SuppliesOrderNotification>();
		List<List<NetworkDevice>> mailDevices = new ArrayList<List<NetworkDevice>>();
		for (RecipientGroup group : groups.values()) {
			SuppliesOrderNotification mail = new SuppliesOrderNotification(handlers.getAgentId(), run);
			mail.build(group, groupDevices.get(group.groupId));
			// A group with no recipients gets no mail, and no devices are marked sent through it.
			if (!mail.recipients.isEmpty()) {
				mails.add(mail);
				mailDevices.add(groupDevices.get(group.groupId));
			}
		}
		if (mails.isEmpty())
			return;
		SmtpConfig smtp = loadSmtpConfig();
		// Mails are sent and marked one at a time, so if the third send fails, the first two stay
		// marked sent and the rest stay open for the next run.
		for (int i = 0; i < mails.size(); i++) {
			mails.get(i).send(smtp);
			mails.get(i).setSend(mailDevices.get(i), run.orderRunId);
		}
	}

	@Override
	public void buildTrayLevelNotifications(boolean manual) throws Exception {
		NotificationConfig config = handlers.getConfigHandler().getNotificationConfig();
		if (!manual && !config.isDoTrayLevelNotification())
			return;
		LockManager.getInstance().getNotificationTaskLock();
		try {
			List<NetworkDevice> devices = new ArrayList<NetworkDevice>();
			for (NetworkDevice dev : handlers.getDeviceHandler().getManagedDevices()) {
				if (!isTracked(dev))
					continue;
				boolean notify = false;
				for (InputTray tray : dev.printDevice.inputTrays)
					notify |= tray.needsEmptyLevelNotify() || tray.needsLowLevelNotify();
				if (notify)
					devices.add(dev);
			}
			if (devices.isEmpty())
				return;
			List<MailNotification> mails = new ArrayList<MailNotification>();
			for (RecipientGroup group : handlers.getContactHandler().getRecipientGroups(config.getTrayLevelNotificationRecipientGroupId())) {
				TrayLevelNotification mail = new TrayLevelNotification(handlers.getAgentId());
				mail.build(group, devices);
				if (!mail.recipients.isEmpty())
					mails.add(mail);
			}
			if (mails.isEmpty())
				return;
			SmtpConfig smtp = loadSmtpConfig();
			for (MailNotification mail : mails)
				mail.send(smtp);
			// Marking happens once, through the first mail, for the whole device list, and only
			// after every send has returned; a failed send leaves every device unmarked.
			mails.get(0).setSend(devices, null);
		} finally {
			LockManager.getInstance().freeNotificationTaskLock();
		}
	}
}
