package components.common.notifications;

public enum NotificationTypes {
	unknownNotificationType(-2),
	counter(1),
	counterClearing(2),
	suppliesLevel(3),
	suppliesOrdered(4),
	suppliesOrder(5),
	suppliesChange(6),
	suppliesChangeRequest(7),
	service(8),
	contingent(9),
	contingentWarning(10),
	ticket(11),
	eventNotification(12),
	alert(13),
	trayLevelNotification(14);

	private final int value;

	private NotificationTypes(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static NotificationTypes get(int value) {
		for (NotificationTypes i : values())
			if (i.value == value)
				return i;
		return unknownNotificationType;
	}
}
