/*
 * Printer status codes with localized display text, resolved either by code alone or, through
 * getCanonStatus, by code plus an error type that can override the result.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum PrinterStatus {
    unknownPrinterStatus(-2), unset(-1), offline(0), other(1), unknown(2), idle(3), printing(4),
    warmup(5), sleeping(101), waiting(102), callErrorIssued(103);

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

    PrinterStatus(int value) {
        this.value = value;
    }

    public static PrinterStatus get(int value) {
        for (PrinterStatus ss : PrinterStatus.values())
            if (ss.value == value)
                return ss;
        // Unmatched codes, such as 6 or 100, give unknownPrinterStatus (-2) rather than null.
        return unknownPrinterStatus;
    }

    /**
     * Code 1 with error type 2 gives sleeping and with type 5 gives callErrorIssued; code 5 with
     * type 2 gives waiting. Any other pair falls through to the plain code lookup, so code 1 with
     * type 3 yields other and an unlisted code yields unknownPrinterStatus.
     */
    public static PrinterStatus getCanonStatus(int value, int errorType) {
        if (value == 1) {
            switch (errorType) {
                case 2:
                    return sleeping;
                case 5:
                    return callErrorIssued;
            }
        }
        if ((value == 5) && (errorType == 2))
            return waiting;

        for (PrinterStatus ss : PrinterStatus.values())
            if (ss.value == value)
                return ss;
        return unknownPrinterStatus;
    }


}
