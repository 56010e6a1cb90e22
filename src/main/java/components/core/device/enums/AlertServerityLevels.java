/*
 * Enumerates alert severities, each with its raw value and a separate sortId that ranks relevance:
 * critical 5, warning 4, warningBinaryChangeEvent 3, other 2, unset 1, unknown 0, ignoreLevel -1.
 * moreRelevant compares the sortIds of two raw values, so moreRelevant(3, 4) is true since 5 >= 4,
 * ties count as true, and unmatched values rank as 0.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

/*printerAlertSeverityLevel INTEGER { other(1), critical(3), warning(4) }*/

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum AlertServerityLevels {
	unknownServerityLevel(-2,0), ignoreLevel(0,-1),unset(-1,1), other(1,2), critical(3,5), warning(4,4),warningBinaryChangeEvent(5,3);

	public int getValue() {
		return value;
	}

	public int getSortId() {
		return sortId;
	}

	public String getName() {
		return this.name();
	}

	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}

	private int value;
	private int sortId;

	private AlertServerityLevels(int value, int sortId) {
		this.value = value;
		this.sortId = sortId;
	}

	public static AlertServerityLevels get(int value) {
		for (AlertServerityLevels t : AlertServerityLevels.values()) {
			if (t.value == value) {
				return t;
			}
		}
		return AlertServerityLevels.unknownServerityLevel;
	}

	public static boolean moreRelevant(int value1, int value2) {
		return get(value1).getSortId() >= get(value2).getSortId();
	}
}
