/*
 * Counter unit codes with explicit int values and localized display text, which Jackson serializes
 * as objects built from the value, name and display getters.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum CounterUnitTypes {
	unknownCounterUnit(-2), unset(-1), other(1), unknown(2), tenThousandthsOfInches(3), micrometers(4),
	characters(5), lines(6), impressions(7), sheets(8), dotRow(9), hours(11), feet(16), meters(17);
	
	
	private int value;

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}

	CounterUnitTypes(int value) {
		this.value = value;
	}

	public static CounterUnitTypes get(int value) {
		for (CounterUnitTypes ss : values())
			if (ss.value == value)
				return ss;
		// Codes with no constant, such as 0 or 10, fall back to unknownCounterUnit (-2) rather
		// than null.
		return unknownCounterUnit;
	}
}
