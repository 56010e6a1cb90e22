/*
 * Enumerates capacity units with their integer codes, which skip numbers such as 5 to 7; the two
 * get overloads look a constant up by code or by exact constant name, and each returns
 * unknownCapacityUnit instead of null when nothing matches.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum CapacityUnitTypes {
	unknownCapacityUnit(-2), unset(-1), other (1), unknown(2), tenThousandthsOfInches (3), micrometers (4), 
	sheets (8), feet (16), meters  (17), items  (18), percent  (19);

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

	private CapacityUnitTypes(int value) {
		this.value = value;
	}

	public static CapacityUnitTypes get(int value) {
		for (CapacityUnitTypes t : CapacityUnitTypes.values()) {			
			if (t.value == value) {
				return t;
			}
		}
		return CapacityUnitTypes.unknownCapacityUnit;
	}	
	
	/**
	 * Case-sensitive: get("sheets") finds sheets, but get("Sheets") gives unknownCapacityUnit.
	 */
	public static CapacityUnitTypes get(String name) {
		for (CapacityUnitTypes t : CapacityUnitTypes.values()) {
			if (t.name().equals(name)) {
				return t;
			}
		}
		return CapacityUnitTypes.unknownCapacityUnit;
	}
}
