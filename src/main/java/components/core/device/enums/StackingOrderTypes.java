/*
 * Stacking order of delivered sheets, first to last or last to first, keyed by int code with
 * localized display text.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum StackingOrderTypes
{
    unset(-1),
    unknown(2),
    firstToLast(3),
    lastToFirst(4);

    private int value;

    public int getValue()
    {
        return value;
    }

    public String getName()
    {
        return name();
    }

    StackingOrderTypes(int value)
    {
        this.value = value;
    }

    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    public static StackingOrderTypes get(int value)
    {
        for (StackingOrderTypes ss : StackingOrderTypes.values())
            if (ss.value == value)
                return ss;
        // Codes with no constant, such as 0, 1 or 5, resolve to unknown (2), the same result as a
        // reported code 2.
        return unknown;
    }
}
