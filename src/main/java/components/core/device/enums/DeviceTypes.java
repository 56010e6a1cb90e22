/*
 * Device kinds keyed by explicit int codes, with 4 left out of the numbering; every constant
 * passes its code to the one-argument constructor, so no constant takes its ordinal as its code.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum DeviceTypes {
    unset(-1), Unknown(0), NetworkPrinter(1), WindowsPC(2), LinuxPC(3), OtherSNMPEnabled(5), KyoLocalAgent(6),
    SCLocalAgent(7), NetworkScanner(8), SCPushLocalAgent(9);


    private int value;

    public int getValue() {
        return value;
    }

    public String getName() {
        return name();
    }

    DeviceTypes(int value) {
        this.value = value;
    }

    DeviceTypes() {
        value = this.ordinal();
    }

    public static DeviceTypes get(int value) {
        for (DeviceTypes ss : DeviceTypes.values())
            if (ss.value == value)
                return ss;
        // Unmatched codes, such as 4, resolve to Unknown (0), not to unset (-1) or null.
        return Unknown;
    }
}
