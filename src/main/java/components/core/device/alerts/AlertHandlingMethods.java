/*
 * Lists how an alert is handled, with integer codes 1 to 3; Jackson writes each constant as an
 * object built from its getters instead of its bare name.
 */
package components.core.device.alerts;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum AlertHandlingMethods {
	ignore(1), store(2), storeHide(3);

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

	private AlertHandlingMethods(int value) {
		this.value = value;
	}

	public static AlertHandlingMethods get(int value) {
		for (AlertHandlingMethods v : values()) {
			if (v.value == value) {
				return v;
			}
		}
		// Unknown codes fall back to store, while the filter and location enums here fall back to
		// ignore.
		return AlertHandlingMethods.store;
	}
}
