/*
 * Maps numeric threshold type codes to named constants, each with a localized display text;
 * Jackson writes each constant as an object built from its getters.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ThresholdTypes {

    supplyOrder(1),

    changeRequest(2),

    supplyOrderPack(3);

	private int value;

    public int getValue() {
        return value;
    }
    public String getName() { return name();}
    public String getDisplayValue(){return ThreadLocalizer.getEnumLocalizer().translate(this);}

    private ThresholdTypes(int value) {
        this.value = value;
    }

    /**
     * Scans every constant for an exact code match; an unknown code falls back to supplyOrder, so
     * get(9) returns supplyOrder.
     */
    public static ThresholdTypes get(int value) {
        for (ThresholdTypes i : values())
            if (i.value == value)
                return i;
        return supplyOrder;
    }

}
