/*
 * Enumerates contact kinds, each with a fixed int code and an English and German label;
 * getDisplayValue picks the label for the current thread's language through ThreadLocalizer.
 */
package components.common.contacts;

import components.common.locale.ThreadLocalizer;

public enum ContactTypes {
	unknownContactType(-2, "Unknown", "Unbekannt"),
	unset(-1, "Not set", "Nicht gesetzt"),
	Customer(0, "Customer", "Kunde"),
	Location(1, "Location", "Standort"),
	Supplier(2, "Supplier", "Lieferant"),
	Manager(3, "Manager", "Betreuer"),
	Service(4, "Service", "Service");

	private final int value;
	private final String english;
	private final String german;

	private ContactTypes(int value, String english, String german) {
		this.value = value;
		this.english = english;
		this.german = german;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	public String getDisplayValue() {
		return ThreadLocalizer.text(english, german);
	}

	/**
	 * A linear search by code: a code that no constant has, such as 7, gives unknownContactType
	 * (-2), not null and not unset (-1).
	 */
	public static ContactTypes get(int value) {
		for (ContactTypes i : values())
			if (i.value == value)
				return i;
		return unknownContactType;
	}
}
