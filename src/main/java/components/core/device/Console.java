package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Console entity for one device, stored through StoreMapper and serialized to XML and JSON;
 * unknown JSON properties are ignored on read.
 */
@XmlRootElement
@StoreMapper.Entity()
@JsonIgnoreProperties(ignoreUnknown = true)
public class Console implements Serializable
{
    /** serial Id */
    private static final long serialVersionUID = 1L;

    public String deviceId;
    public int numberOfDisplayLines;
    public int numberOfDisplayChars;
    public List<String> displayLines = new ArrayList<>();

    /**
     * Record timestamp from server, used for date/time based synchronization
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    /**
     * Every new instance starts stamped with the current time, so recordTimestamp is never null
     * straight after construction.
     */
    public Console()
    {
        // generally set timestamp
        this.updateTimestamp();
    }

    public void updateDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    //*** Update timestamp methods

    /** Set timestamp to current timestamp from server */
    public void updateTimestamp()
    {
        this.recordTimestamp = new Timestamp(new Date().getTime());
    }

    /** Set maximum record timestamp, only if newer */
    public void updateMaxTimestamp(Timestamp recordTimestamp)
    {
        // Only moves the timestamp forward; an older or equal value is ignored.
        if(this.recordTimestamp.before(recordTimestamp))
        {
            this.recordTimestamp = recordTimestamp;
        }
    }

    /**
     * Each line is followed by a newline, so two lines "A","B" give "A\nB\n"; an empty list gives
     * an empty string.
     */
    @JsonProperty
    public String displayLinesText()
    {
        String text = "";

        for (String line : displayLines)
        {
            text += line + "\n";
        }

        return text;
    }

    /**
     * Single-line form with " / " after every line, so "A","B" give "A / B / ".
     */
    @JsonProperty
    public String displayText()
    {
        String text = "";

        for (String line : displayLines)
        {
            text += line + " / ";
        }

        return text;
    }

    /**
     * Function for decide if synchronization is necessary
     * force = data update is forced
     * timestamp = timestamp from client to compare
     * return true if data on client must be updated
     */
    public boolean needsSync(boolean force, Timestamp timestamp)
    {
        // Order matters: force, then a missing client timestamp, then a missing record timestamp
        // all mean sync; otherwise sync only when the record is strictly newer than the client's.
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
