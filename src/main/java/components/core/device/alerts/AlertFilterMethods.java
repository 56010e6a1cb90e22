/*
 * Lists the actions a filter entry can take on an alert, each with a fixed integer code from 1 to
 * 4, plus lookup by code and a localized display name.
 */
package components.core.device.alerts;

import components.core.locale.ThreadLocalizer;

public enum AlertFilterMethods {
	ignore(1), store(2), storeHide(3), notify(4);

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

	private AlertFilterMethods(int value) {
		this.value = value;
	}

	public static AlertFilterMethods get(int value) {
		for (AlertFilterMethods v : values()) {
			if (v.value == value) {
				return v;
			}
		}
		// Any code outside 1 to 4, such as 0 or 5, falls back to ignore instead of failing.
		return AlertFilterMethods.ignore;
	}
}
