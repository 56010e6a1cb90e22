/*
 * Names ticket kinds by ordinal and maps stored ints back to them, falling back to
 * unknownTicketType for unmatched values.
 */
package components.core.device.tickets;

import components.core.locale.ThreadLocalizer;

public enum TicketTypes {

    manualTicket,
    alertTicket,
    unknownTicketType;

    public int getValue() {
        // Values are ordinals, so reordering the constants changes stored numbers.
        return this.ordinal();
    }

    public static TicketTypes get(int value) {
        for (TicketTypes count : TicketTypes.values()) {
            if (count.ordinal() == value) {
                return count;
            }
        }

        return unknownTicketType;
    }

    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }
}
