/*
 * Lists supply filling classes with their int codes and English and German labels; the two get
 * methods turn a stored code or a constant name back into a constant.
 */
package components.common.enums;

import components.common.locale.ThreadLocalizer;

/**
 * Whether a supply is used up or filled, with the prtMarkerSuppliesClass codes of RFC 3805.
 */
public enum FillingTypes {
	unknownFillingType(-2, "Unknown", "Unbekannt"),
	unset(-1, "Not set", "Nicht gesetzt"),
	other(1, "Other", "Andere"),
	getsUsed(3, "Gets used", "Wird verbraucht"),
	getsFilled(4, "Gets filled", "Wird gefüllt");

	private final int value;
	private final String english;
	private final String german;

	private FillingTypes(int value, String english, String german) {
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
	 * Codes without a constant, such as 0 or 2, give unknownFillingType.
	 */
	public static FillingTypes get(int value) {
		for (FillingTypes i : values())
			if (i.value == value)
				return i;
		return unknownFillingType;
	}

	/**
	 * Compares with the constant name, not the label, ignoring case: "GETSUSED" gives getsUsed,
	 * while "Gets used" or null give unknownFillingType.
	 */
	public static FillingTypes get(String name) {
		for (FillingTypes i : values())
			if (i.name().equalsIgnoreCase(name))
				return i;
		return unknownFillingType;
	}
}
