/*
 * Counter kinds that Jackson serializes as objects built from their getters; each int code is the
 * constant's ordinal, so reordering the constants changes the codes, and get returns null for any
 * unmatched code.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum CounterTypes {
    ReadOut, PeriodSum, ContingentSum, TotalSum, PeriodStart, TotalStart, ContingentStart, PeriodEnd, ContingentEnd;

    private int value = this.ordinal();

    public int getValue() {
        return value;
    }

    public String getName() {
        return name();
    }

    public static CounterTypes get(int value) {
        for (CounterTypes ss : values()) if (ss.value == value) return ss;
        return null;
    }
}
