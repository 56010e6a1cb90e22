/*
 * Holds one device ticket as a record with public fields, serialized to XML and JSON, with unknown
 * JSON properties ignored and the XML element order fixed by propOrder. needsSync compares
 * recordTimestamp with an agent timestamp to decide whether the ticket must be synced. The
 * change-list methods hand the ticket to ObjectChangesList to build and merge property changes.
 * TicketList.sync calls syncPropertyChanges and, when it reports a change, raises recordTimestamp
 * through updateMaxTimestamp.
 */
package components.core.device.tickets;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlType(propOrder = {"ticketId",
    "deviceId",
    "ticketType", "ticketSender",
    "ticketUser", "ticketEmail",
    "ticketPhone", "ticketText",
    "ticketFile", "ticketAlertCode",
    "ticketAlertCodeDesc",
    "ticketDisplayText",
    "ticketServiceStatus",
    "ticketClosed", "ticketClosedDate",
    "ticketDate", "recordTimestamp",
    "ticketTypeDesc",
    "ticketServerityLevel",
    "ticketTrainingLevel",
    "ticketAlertGroupIndex",
    "ticketAlertGroup",
    "externalTicketId",
    "ticketAlertLocation"})
public class Ticket {

    public String ticketId;
    @ObjectPropertyChange
    public String externalTicketId;
    public String deviceId;
    // Stored as an int and mapped through TicketTypes.get, where any value outside the enum's
    // ordinals reads as unknownTicketType.
    public int ticketType;
    public String ticketSender;
    public String ticketUser;
    public String ticketEmail;
    public String ticketPhone;
    public String ticketText;
    public String ticketFile;
    public int ticketAlertCode;
    public String ticketAlertCodeDesc;
    public String ticketDisplayText;

    // These start at -1 rather than 0, so a value never assigned stays distinct from a real zero.
    public int ticketServerityLevel = -1;
    public int ticketTrainingLevel = -1;

    public int ticketAlertGroupIndex = -1;
    public int ticketAlertGroup = -1;
    public int ticketAlertLocation = -1;

    @ObjectPropertyChange
    public String ticketServiceStatus;

    @ObjectPropertyChange
    public boolean ticketClosed;

    @ObjectPropertyChange
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp ticketClosedDate;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp ticketDate;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    /**
     * default constructor
     */
    public Ticket() {
    }

    /**
     * check if object needs to be synced
     */
    public boolean needsSync(boolean forceSync, Timestamp agentTimestamp) {
        // Sync is needed when forced, when either timestamp is missing, or when the record is
        // strictly newer; a record at 10:05 against an agent timestamp of 10:00 syncs, while equal
        // timestamps do not.
        if (forceSync) {
            return true;
        }
        if (agentTimestamp == null) {
            return true;
        }
        if (this.recordTimestamp == null) {
            return true;
        }
        if (this.recordTimestamp.compareTo(agentTimestamp) > 0) {
            return true;
        }
        return false;
    }

    /**
     * get the ticket type as display value
     */
    @XmlElement(name = "ticketTypeDesc")
    public String getTicketTypeDesc() {
        // Derived read-only element: ticketType 1 yields the translated alertTicket text, and an
        // out-of-range value such as 9 yields the unknownTicketType text.
        return TicketTypes.get(ticketType).getDisplayValue();
    }

    public void updateTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    /**
     * update the timestamp of this object
     */
    public void updateTimestamp() {
        recordTimestamp = new Timestamp(new Date().getTime());
    }

    public void updateMaxTimestamp(Timestamp timestamp) {
        // Moves the timestamp only forward; both this recordTimestamp and the argument must be
        // non-null, because before() is called on one with the other.
        if (this.recordTimestamp.before(timestamp)) {
            this.recordTimestamp = timestamp;
        }
    }

    public ObjectChangesList buildChangesList(Ticket that, String className) throws NoSuchFieldException, SecurityException, IllegalAccessException {
        // ObjectChangesList receives the other ticket before this one, with this ticket's id as
        // the object id.
        return ObjectChangesList.buildChangesList(this.ticketId, that, this, className);
    }

    public boolean syncPropertyChanges(Ticket others, ObjectChangesList ownDeletions, ObjectChangesList otherDeletions) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
        boolean changed = false;

        // The roles are swapped relative to the arguments: the passed ticket goes first with
        // ownDeletions and this ticket second with otherDeletions, and each side's latest changes
        // are looked up by its own ticketId. The returned flag reports whether anything changed.
        changed |= ObjectChangesList.syncPropertyChanges(others,
                ownDeletions.getMaxChanges(others.ticketId, "Ticket"),
                this,
                otherDeletions.getMaxChanges(this.ticketId, "Ticket"));

        return changed;
    }
}
