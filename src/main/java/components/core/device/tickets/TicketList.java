package components.core.device.tickets;

import components.base.locking.ReadWriteLockList;
import components.base.log.LogManager;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChangesList;
import components.core.interfaces.IAgentHandlers;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TicketList extends ReadWriteLockList<Ticket> {

    /**
     * Picks the ticket with the latest ticketDate after a fixed floor, or the last ticket with an
     * empty ticketId, which always takes the slot. Returns null if no ticket qualifies. If the
     * floor date fails to parse, maxDate stays null and compareTo would throw.
     */
    public Ticket getMaxId() throws InterruptedException {
        Ticket result = null;
        Timestamp maxDate = null;

        getReadLock();
        try {
            // Determine start date.
            String startDate = "2000-01-01 00:00:00.0000";
            try {
                // prepare start mindate
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS");
                java.util.Date minimalDate = formatter.parse(startDate);
                maxDate = new Timestamp(minimalDate.getTime());
            } catch (ParseException ex) {
                // ignore, maxDate stays null
            }

            // checking all ticket entries to find last ticket date
            for (Ticket ticket : this) {
                // ticketDate must not be null here. The floor is 2000-01-01, so any later ticket
                // date replaces it.
                if (ticket.ticketDate.compareTo(maxDate) > 0 || StringUtils.isNullOrEmpty0(ticket.ticketId)) {
                    maxDate = ticket.ticketDate;
                    result = ticket;
                }
            }

            return result;

        } finally {
            releaseReadLock();
        }
    }

    /**
     * Holds the read lock during the scan and always releases it. Every ticket must have a
     * non-null ticketId.
     */
    public Ticket getById(String ticketId) throws InterruptedException {
        getReadLock();
        try {
            for (Ticket ticket : this) {
                if (ticket.ticketId.equals(ticketId)) {
                    return ticket;
                }
            }
            // nothing found
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Releases the write lock in finally, so the caller must already hold it before calling. The
     * lock is released even when the loop throws.
     */
    public void sync(TicketList sendTickets, ObjectChangesList otherDeletions, ObjectChangesList ownDeletions, IAgentHandlers agentHandler, boolean restart) throws Exception {
        try {
            for (Ticket sendTicket : sendTickets) {
                // try to find this object in the store
                Ticket ticket = agentHandler.getStoreHandler().getTicket(sendTicket.ticketId);
                // For a ticket that already exists, the merge runs first. The timestamp is raised
                // only when something changed. The sent fields are then copied onto the stored
                // object and persisted.
                if (ticket != null) {
                    boolean changed = sendTicket.syncPropertyChanges(ticket, otherDeletions, ownDeletions);
                    if (changed) {
                        sendTicket.updateMaxTimestamp(ticket.recordTimestamp);
                    }

                    // copy sendTicket fields to ticket (work object)
                    BeanUtils.copyObject(sendTicket, ticket, true);

                    // update sendTicket entry in database
                    agentHandler.getStoreHandler().persistTicket(ticket, true);
                } else {
                    // add new object to the store and this list
                    // A failure when persisting a new ticket is passed on to the caller. The
                    // ticket is added to this list only after the persist succeeds.
                    agentHandler.getStoreHandler().persistTicket(sendTicket, true);
                    this.add(sendTicket);
                }
            }
        } finally {
            releaseWriteLock(LogManager.logger.getLogSync());
        }
    }

}
