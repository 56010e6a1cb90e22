/*
 * Lists toner capacity units by numeric code, resolves them from a code or a constant name, and
 * gives each a localized display text; a lookup that finds nothing returns unknownTonerUnitType.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TonerUnitTypes {

    /**
     * The fallback at -2 is distinct from unset at -1 and from unknown at 2, so a failed lookup
     * can be told apart from a reported unknown unit.
     */
    unknownTonerUnitType(-2),

    unset(-1),

    other(1),

    unknown(2),

    tenThousandthsOfInches(3),

    micrometers(4),

    impressions(7),

    sheets(8),

    hours(11),

    thousandthsOfOunces(12),

    tenthsOfGrams(13),

    hundrethsOfFluidOunces(14),

    tenthsOfMilliliters(15),

    feet(16),

    meters(17),

    items(18),

    percent(19),

    interpolated(1000);

    private int value;

    public int getValue() {
        return value;
    }
    public String getName() {return name();}
    public String getDisplayValue(){return ThreadLocalizer.getEnumLocalizer().translate(this);}

    private TonerUnitTypes(int value) {
        this.value = value;
    }

    /**
     * Codes without a constant, such as 5, 9 or 10, return unknownTonerUnitType.
     */
    public static TonerUnitTypes get(int value) {
        for (TonerUnitTypes i : values())
            if (i.value == value)
                return i;
        return unknownTonerUnitType;
    }

    public static TonerUnitTypes get(String name){
        for (TonerUnitTypes i : values())
            if (i.name().equals(name))
                return i;
        return unknownTonerUnitType;
    }
}
