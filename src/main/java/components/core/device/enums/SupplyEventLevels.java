/*
 * Four supply event levels, numbered 0 to 3, each keyed by its int code, with localized display
 * text.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum SupplyEventLevels {
	none(0), colorants(1), colorantsOther(2), colorantsOtherWaste(3);
	
	
	private int value;
	
	public int getValue() {
		return value;
	}
	
	public String getName() {
		return name();
	}	
	
	SupplyEventLevels(int value) {
		this.value = value;
	}

	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}
	
	public static SupplyEventLevels get(int value) {
        for (SupplyEventLevels ss : SupplyEventLevels.values())
            if (ss.value == value)
                return ss;
        // An unmatched code, such as 4 or -1, falls back to colorantsOther (2), a middle level,
        // rather than to none or null.
        return colorantsOther;
    }

}
