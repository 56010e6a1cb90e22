/*
 * Names Windows printer status bits, with each constant holding one power of two as a long, and
 * finds a constant by its exact value; each constant has a localized display text.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum WinPrinterStates {

    /**
     * Declaration order does not follow bit order; the values run from 1L for
     * PRINTER_STATUS_PAUSED up to 33554432L for PRINTER_STATUS_SERVER_OFFLINE.
     */
    PRINTER_STATUS_BUSY(512L),

    PRINTER_STATUS_DOOR_OPEN(4194304L),

    PRINTER_STATUS_ERROR(2L),

    PRINTER_STATUS_INITIALIZING(32768L),

    PRINTER_STATUS_IO_ACTIVE(256L),

    PRINTER_STATUS_MANUAL_FEED(32L),

    PRINTER_STATUS_NOT_AVAILABLE(4096L),

    PRINTER_STATUS_NO_TONER(262144L),

    PRINTER_STATUS_OFFLINE(128L),

    PRINTER_STATUS_OUTPUT_BIN_FULL(2048L),

    PRINTER_STATUS_OUT_OF_MEMORY(2097152L),

    PRINTER_STATUS_PAGE_PUNT(524288L),

    PRINTER_STATUS_PAPER_JAM(8L),

    PRINTER_STATUS_PAPER_OUT(16L),
    
    PRINTER_STATUS_PAPER_PROBLEM(64L),

    PRINTER_STATUS_PAUSED(1L),

    PRINTER_STATUS_PENDING_DELETION(4L),

    PRINTER_STATUS_POWER_SAVE(16777216L),

    PRINTER_STATUS_PRINTING(1024L),

    PRINTER_STATUS_PROCESSING(16384L),

    PRINTER_STATUS_SERVER_OFFLINE(33554432L),

    PRINTER_STATUS_SERVER_UNKNOWN(8388608L),

    PRINTER_STATUS_TONER_LOW(131072L),

    PRINTER_STATUS_USER_INTERVENTION(1048576L),

    PRINTER_STATUS_WAITING(8192L),

    PRINTER_STATUS_WARMING_UP(65536L);

	private long value;

    public long getValue() {
        return value;
    }
    public String getName() { return name();}
    public String getDisplayValue(){return ThreadLocalizer.getEnumLocalizer().translate(this);}

    private WinPrinterStates(long value) {
        this.value = value;
    }

    /**
     * Only a single exact bit matches; a combined status such as 3L (paused plus error), 0L, or
     * any unlisted bit matches no constant and returns PRINTER_STATUS_NOT_AVAILABLE.
     */
    public static WinPrinterStates get(long value) {
        for (WinPrinterStates i : values())
            if (i.value == value)
                return i;
        return PRINTER_STATUS_NOT_AVAILABLE;
    }

}
