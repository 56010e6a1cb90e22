package components.common.events;

/**
 * Kinds of fleet events; each has its own bit (getFlag) for a device's event state.
 */
public enum FleetEventTypes {
	unknownEventType(-2),
	unset(-1),
	orderSuppressed(1),
	packOrderSuppressed(2),
	changeSuppressed(3),
	changeSuppressedNoOrder(4),
	inconsistentLevelUp(5),
	inconsistentLevelDown(6),
	deviceAdded(7),
	deviceDeleted(8),
	deviceNotAccessible(9),
	deviceValidation(10);

	private final int value;

	private FleetEventTypes(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	// 0 for the unknown and unset types
	public int getFlag() {
		// Example: deviceValidation (10) gives 1 << 9 = 512. A value above 32 would reuse low
		// bits, because Java masks int shift counts to five bits.
		return value > 0 ? 1 << (value - 1) : 0;
	}

	public static FleetEventTypes get(int value) {
		for (FleetEventTypes i : values())
			if (i.value == value)
				return i;
		return unknownEventType;
	}
}
