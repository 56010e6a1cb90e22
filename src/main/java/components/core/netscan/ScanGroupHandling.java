/*
 * Lists the ways scan results can be handled for managed and unmanaged devices, each with a fixed
 * integer code. Through Jackson's OBJECT shape the constants serialize as objects built from their
 * getters. get maps a stored code back to its constant.
 */
package components.core.netscan;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

/**
 * Enum to define how to handle managed and unmanaged devices
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ScanGroupHandling {
    addManaged(0),
    addUnmanaged(1),
    ignore(2),
    createManufacturerGroup(3);

    private int value;

    public int getValue() {
        return value;
    }
    public String getName() {
        return this.name();
    }

    /**
     * The display text comes from the thread's enum localizer, so it follows that thread's locale.
     */
    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    private ScanGroupHandling(int value) {
        this.value = value;
    }

    /**
     * Linear lookup by code; an unknown code returns null, not an exception.
     */
    public static ScanGroupHandling get(int i) {
        for (ScanGroupHandling b : ScanGroupHandling.values()) {
            if (b.value == i) {
                return b;
            }
        }
        return null;
    }
}
