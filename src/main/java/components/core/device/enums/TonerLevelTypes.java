/*
 * Names toner level states by numeric code and resolves them from either a code or a constant
 * name, with normal as the fallback for both.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TonerLevelTypes {

    normal(0),

    incIncreaseLevel(1), // toner inc - level increasing

    incDecreaseLevel(2), //toner inc - level decreasing

    orderSupressed(3),

	changeSupressed (4);

	private int value;

    public int getValue() {
        return value;
    }
    public String getName() { return name();}

    private TonerLevelTypes(int value) {
        this.value = value;
    }

    public static TonerLevelTypes get(int value) {
        for (TonerLevelTypes i : values())
            if (i.value == value)
                return i;
        return normal;
    }

    /**
     * The name match is exact and case-sensitive, so "orderSupressed" gives code 3, while
     * "OrderSupressed" or null fall back to normal.
     */
    public static TonerLevelTypes get(String value){
        for (TonerLevelTypes i : values())
            if (i.name().equals(value))
                return i;
        return normal;
    }

}
