/*
 * Input tray kinds keyed by explicit int codes, with localized display text.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum InputTrayTypes
{
    unset(-1),
    other(1),
    unknown(2),
    sheetFeedAutoRemovableTray(3),
    sheetFeedAutoNonRemovableTray(4),
    sheetFeedManual(5),
    continuousRoll(6),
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

    InputTrayTypes(int value)
    {
        this.value = value;
    }


    public static InputTrayTypes get(int value)
    {
        for (InputTrayTypes ss : InputTrayTypes.values())
            if (ss.value == value)
                return ss;
        // Unmatched codes, such as 0 or 8, give unknown (2), the same constant a reported code 2
        // produces, so the two cases cannot be told apart after lookup.
        return unknown;
    }



}
