package components.core.device;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;
import components.core.device.enums.ClearingTypes;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Clearing record for a period, with a read/write lock. The contingent counters are excluded from
 * XML and used only at runtime.
 */
@XmlRootElement
@StoreMapper.Entity()
public class CounterClearing extends ReadWriteLockObject
{
    /**
     * Runtime totals for the system-wide contingent.
     */
    @XmlTransient
    public PrintCounter systemContingentCounter = new PrintCounter();
    /**
     * Runtime totals per group, keyed by group id.
     */
    @XmlTransient
    public Map<String, PrintCounter> groupContingentCounters = new HashMap<>();

    public int clearingId;
    public int clearingType;
    public String groupId;
    public String deviceId;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp periodStart;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp periodEnd;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp clearingDate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp clearingSendDate;
    public boolean clearingSend;

    /**
     * Record timestamp from server, used for date/time based synchronization
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    public CounterClearing()
    {
    }

    /**
     * Stores the numeric value of the clearing type, not the enum itself.
     */
    public CounterClearing(ClearingTypes type)
    {
        clearingType = type.getValue();
    }

    public void updateClearingId(int clearingId)
    {
        this.clearingId = clearingId;
    }

    //*** Update timestamp methods
    /** Set timestamp to current timestamp from server */
    public void updateTimestamp()
    {
        this.recordTimestamp = new Timestamp(new java.util.Date().getTime());
    }

    /** Set maximum record timestamp, only if newer */
    public void updateMaxTimestamp(Timestamp recordTimestamp)
    {
        // Requires recordTimestamp to be set already, because no constructor sets it.
        if(this.recordTimestamp.before(recordTimestamp))
        {
            this.recordTimestamp = recordTimestamp;
        }
    }

    /**
     * Marks the clearing as sent, with the send time, and refreshes recordTimestamp so clients see
     * it.
     */
    public void setSend()
    {
        this.clearingSend = true;
        this.clearingSendDate = new Timestamp(new java.util.Date().getTime());
        //Refresh the timestamp
        this.updateTimestamp();
    }

    /**
     * Function for decide if synchronization is necessary
     * force = data update is forced
     * timestamp = timestamp from client to compare
     * return true if data on client must be updated
     */
    public boolean needsSync(boolean force, Timestamp timestamp)
    {
        // Sync is needed when forced, when either timestamp is missing, or when this record is
        // strictly newer than the client's.
        if(force)
        {
            return true;
        }

        if(timestamp == null)
        {
            return true;
        }

        if(this.recordTimestamp == null)
        {
            return true;
        }

        if(this.recordTimestamp.compareTo(timestamp) > 0)
        {
            return true;
        }

        return false;
    }
}
