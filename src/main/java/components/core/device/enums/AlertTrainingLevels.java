/*
 * Enumerates alert training levels with raw values and a sortId ranking relevance independently of
 * the raw value: fieldService 8, management 7, trained 6, untrained 5, other 4, unknown 3,
 * noInterventionRequired 2, unset 1, unknown level 0, ignoreLevel -1. moreRelevant(5, 6) is true
 * because 8 >= 7, equal ranks count as true, and values without a constant rank as 0.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

/*
printerAlertTrainingLevel INTEGER
{ other(1),
 unknown(2),
 untrained(3),
 trained(4),
 fieldService(5),
 management(6),
 noTrainingRequired(7) }
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum AlertTrainingLevels {
	unknownTrainingLevel(-2,0), ignoreLevel(0,-1), unset(-1,1), other(1,4), unknown(2,3), untrained(3,5), trained(4,6), fieldService(5,8), management(6,7), noInterventionRequired(7,2);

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
	
	private AlertTrainingLevels(int value, int sortId) {
		this.value = value;
		this.sortId = sortId;
	}

	public static AlertTrainingLevels get(int value) {
		for (AlertTrainingLevels t : AlertTrainingLevels.values()) {
			if (t.value == value) {
				return t;
			}
		}
		return AlertTrainingLevels.unknownTrainingLevel;
	}
	
	public static boolean moreRelevant(int value1, int value2) {
		return get(value1).getSortId() >= get(value2).getSortId();
	}
}
