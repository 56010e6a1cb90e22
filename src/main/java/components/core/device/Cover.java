package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;
import components.core.device.enums.CoverStatus;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One cover of a device, with its status held as the numeric value of CoverStatus.
 */
@XmlRootElement
@StoreMapper.Entity()
@JsonIgnoreProperties(ignoreUnknown = true)
public class Cover implements Serializable
{
    /** serial Id */
    private static final long serialVersionUID = 1L;

    public String deviceId;
    public String coverId;
    public int coverIndex;
    public String coverDescription;
    /**
     * Starts as unset until a real status is assigned.
     */
    public int coverStatus = CoverStatus.unset.getValue();

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    /**
     * Serialized as an extra JSON property holding the status name. It relies on CoverStatus.get
     * resolving the stored number.
     */
    @JsonProperty
    public String coverStatusDesc()
    {
        return CoverStatus.get(coverStatus).name();
    }

    public void updateDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    /** Set timestamp to current timestamp from server */
    public void updateTimestamp()
    {
        this.recordTimestamp = new Timestamp(new Date().getTime());
    }

    /** Set maximum record timestamp, only if newer */
    public void updateMaxTimestamp(Timestamp recordTimestamp)
    {
        // Only advances the timestamp. It requires recordTimestamp to be set already, since this
        // class has no constructor that sets it.
        if(this.recordTimestamp.before(recordTimestamp))
        {
            this.recordTimestamp = recordTimestamp;
        }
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
        // strictly newer than the client's timestamp.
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
