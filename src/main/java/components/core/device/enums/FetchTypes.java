/*
 * Three-way setting, no (0), yes (1) or systemDefault (2), mapped from its int code; get returns
 * null for any other code, so callers must handle null.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum FetchTypes {
    no(0), yes(1), systemDefault(2);

    private int value;

    public int getValue() {
        return value;
    }

    public String getName() {
        return name();
    }

    FetchTypes(int value) {
        this.value = value;
    }

    public static FetchTypes get(int value) {
        for (FetchTypes ss : values())
            if (ss.value == value)
                return ss;
        return null;
    }
}
