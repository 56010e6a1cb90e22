/*
 * Maps the integer codes 0, 1 and 2 to counter-mode constants; get returns unknown for any other
 * code, and getDisplayValue translates through the current thread's enum localizer.
 */
package components.core.device.enums;

import components.core.locale.ThreadLocalizer;

public enum A3CounterMode {

	unknown(0), singleCount(1), doubleCount(2);

	public int getValue() {
		return value;
	}

	public String getName() {
		return this.name();
	}

	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}

	private int value;

	private A3CounterMode(int value) {
		this.value = value;
	}

	public static A3CounterMode get(int value) {
		for (A3CounterMode t : A3CounterMode.values()) {
			if (t.value == value) {
				return t;
			}
		}
		return A3CounterMode.unknown;
	}
}
