/*
 * Delivery orientation codes, face up (3) or face down (4), plus two sentinel values, with display
 * text taken from the enum localizer that ThreadLocalizer returns.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum DeliveryOrientationTypes
{
    unknownDeliveryOrientation(-2),
    unset(-1),
    faceUp(3),
    faceDown(4);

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

    DeliveryOrientationTypes(int value)
    {
        this.value = value;
    }

    public static DeliveryOrientationTypes get(int value)
    {
        for (DeliveryOrientationTypes ss : DeliveryOrientationTypes.values())
            if (ss.value == value)
                return ss;
        // Any other code, for example 1 or 2, falls back to unknownDeliveryOrientation (-2)
        // instead of null.
        return unknownDeliveryOrientation;
    }

}
