/*
 * Output tray kinds keyed by explicit int codes, with localized display text.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum OutputTrayTypes
{
    unset(-1),
    other(1),
    unknown(2),
    removableBin(3),
    unRemovableBin(4),
    continuousRollDevice(5),
    mailBox(6),
    continuousFanFold(7);

    private int value;

    public int getValue()
    {
        return value;
    }

    public String getName()
    {
        return name();
    }

    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    OutputTrayTypes(int value)
    {
        this.value = value;
    }

    public static OutputTrayTypes get(int value)
    {
        for (OutputTrayTypes ss : OutputTrayTypes.values())
            if (ss.value == value)
                return ss;
        // Codes without a constant, such as 0 or 8, resolve to unknown (2) rather than null, so
        // they look the same as a reported code 2.
        return unknown;
    }

}
