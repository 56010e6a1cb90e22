package components.common.widget;

/**
 * The state of a supply message on a device's widget.
 */
public enum SupplyWidgetStatus {
	unknownStatus(-2),
	cleared(0),
	active(1);

	private final int value;

	private SupplyWidgetStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Any value not listed, -1 included, maps to unknownStatus and never to null.
	 */
	public static SupplyWidgetStatus get(int value) {
		for (SupplyWidgetStatus i : values())
			if (i.value == value)
				return i;
		return unknownStatus;
	}
}
