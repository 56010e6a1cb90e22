/*
 * Scan modes with fixed integer codes; ScanSettings.scanMode stores the code, and DeviceScan
 * compares it with group's code.
 */
package components.core.netscan;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ScanModes {
    network(1), group(2), manual(99);

    private int value;

    public int getValue() {
        return value;
    }

    public String getName() {
        return this.name();
    }

    private ScanModes(int value) {
        this.value = value;
    }

    /**
     * Returns null for a code that matches no mode, such as 3.
     */
    public static ScanModes get(int i) {
        for (ScanModes b : ScanModes.values()) {
            if (b.value == i) {
                return b;
            }
        }
        return null;
    }
}
