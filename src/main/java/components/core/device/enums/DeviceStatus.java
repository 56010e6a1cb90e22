/*
 * Device status codes with localized display text; get resolves a code by scanning every constant.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum DeviceStatus {
    unset(-1), offline(0), unknown(1), running(2), warning(3), testing(4), down(5), notReachable(99), reachable(100);

    private int value;

    public int getValue() {
        return value;
    }

    public String getName() {
        return name();
    }

    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    DeviceStatus(int value) {
        this.value = value;
    }

    public static DeviceStatus get(int value) {
        for (DeviceStatus ss : DeviceStatus.values())
            if (ss.value == value)
                return ss;
        // Unmatched codes such as 6 or 98 give unknown (1), so after lookup an unrecognized code
        // cannot be told apart from a reported code 1; unset is returned only for -1.
        return unknown;
    }
}
