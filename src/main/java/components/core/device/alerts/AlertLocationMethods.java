/*
 * Lists how an alert's location index is treated, with integer codes 1 to 4, lookup by code and a
 * localized display name.
 */
package components.core.device.alerts;

import components.core.locale.ThreadLocalizer;

public enum AlertLocationMethods {
	ignore(1), allowFoundIndex(2), useAlertIndex(3), setIndex(4);

	private int value;

	public int getValue() {
		return this.value;
	}

	public String getName() {
		return this.name();
	}

	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}

	private AlertLocationMethods(int value) {
		this.value = value;
	}

	public static AlertLocationMethods get(int value) {
		for (AlertLocationMethods v : values()) {
			if (v.value == value) {
				return v;
			}
		}
		// Codes outside 1 to 4 fall back to ignore.
		return AlertLocationMethods.ignore;
	}

}
