package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TrayStatus {
    /**
     * Values 0 to 7 come from the low three bits of a raw status, 8 to 64 from bits 3 to 6; getMainStatus
     * and getSubStatus read the two groups separately.
     */
    empty(-2), unset(-1), availableIdle(0),
    unavailableOnRequest(1), availableStandby(2), unavailableBroken(3), availableActive(4), unknown(
            5),
    // additional
    availableBusy(6), nonCriticalAlerts(8), criticalAlerts(16), offline(32), transitioning(64);

	private int value;

    public int getValue() {
        return value;
    }
    public String getName() { return name();}
    public String getDisplayValue(){return ThreadLocalizer.getEnumLocalizer().translate(this);}

    private TrayStatus(int value) {
        this.value = value;
    }

    /**
     * Keeps only bits 0 to 2, e.g. 13 becomes 5 (unknown); 7 has no constant and also falls back
     * to unknown.
     */
    public static TrayStatus getMainStatus(int value) {
        if (value < 0) // negative values are matched as they are, without masking
            {}
        else
	        value = value & 7;
        for (TrayStatus i : values())
            if (i.value == value)
                return i;
        return unknown;
    }
    /**
     * Keeps only bits 3 to 6, e.g. 24 becomes 24, which matches no constant and falls back to
     * empty; only single-bit results match a constant.
     */
    public static TrayStatus getSubStatus(int value) {
        if (value < 0) // negative values are matched as they are, without masking
        {}
        else value = value & 120;
        if (value <= 0) value = -2; // no status bits set, treated as empty
        for (TrayStatus i : values())
            if (i.value == value)
                return i;
        return empty;
    }
}
