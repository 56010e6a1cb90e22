/*
 * Builds a flat, read-only summary of a Toner for JSON (Jackson) and XML (JAXB) output. The public
 * constructor copies identity, level, flag and status fields from the toner. Display names for the
 * colour and the type are worked out on demand from the TonerColors and TonerTypes enums, based on
 * the stored int codes. Nothing here writes back to the toner.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.mapper.TimestampAdapter;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * propOrder fixes the XML element order, and ignoreUnknown lets Jackson skip JSON properties this
 * class does not declare when reading.
 */
@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlType(propOrder = {"tonerId", "tonerIndex", "colorIndex", "tonerColor", "tonerPercentLevel", "tonerType",
    "tonerDescription", "tonerSerialNo", "isTonerLevelLow", "isTonerLevelEmpty", "isTonerOrdered",
    "isTonerLevelInvalid", "statusMessageValue", "statusMessageShort", "statusMessageLong", "recordTimestamp"})

public class TonerInfoShort {

    public String tonerId;
    public int tonerIndex = -99999;
    public int colorIndex = -99999;
    // Colour and type are stored as int codes. The derived name methods look them up through
    // TonerColors.get and TonerTypes.get each time they are serialized.
    public int tonerColor = TonerColors.unset.getValue();
    public int tonerPercentLevel = -99999;

    // These non-getter methods are exposed to Jackson only through @JsonProperty, under their own
    // method names.
    @JsonProperty
    public String tonerColorDesc() {
        return TonerColors.get(tonerColor).getWebColor();
    }

    @JsonProperty
    public String tonerColorName() {
        return TonerColors.get(tonerColor).getDisplayValue();
    }

    @XmlElement
    public String getColorName() {
        return TonerColors.get(tonerColor).getName();
    }

    public int tonerType = TonerTypes.unset.getValue();
    public String tonerDescription;

    @JsonProperty
    public String tonerTypeDesc() {
        return TonerTypes.get(tonerType).getDisplayValue();
    }

    @XmlElement
    public String getTypeName() {
        return TonerTypes.get(tonerType).getName();
    }

    public String tonerSerialNo = "";
    public boolean isTonerLevelLow = false;
    public boolean isTonerLevelEmpty = false;

    public boolean isTonerOrdered = false;
    public boolean isTonerLevelInvalid = false;

    public int statusMessageValue = 0;
    public String statusMessageShort = "";
    public String statusMessageLong = "";

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    // Gives the binding frameworks a no-argument constructor without letting other code build an
    // empty instance.
    private TonerInfoShort() {

    }

    public TonerInfoShort(Toner toner) throws InterruptedException {
        this.tonerId = toner.tonerId;
        this.tonerIndex = toner.tonerIndex;
        this.colorIndex = toner.colorIndex;
        this.tonerColor = toner.tonerColor;
        this.tonerType = toner.tonerType;

        // tonerPercentLevel is taken from the toner's maximum level. It stays at -99999 when
        // getMaxLevel returns null.
        if (toner.tonerLevels.getMaxLevel() != null) {
            this.tonerPercentLevel = toner.tonerLevels.getMaxLevel().tonerPercentLevel;
        }

        this.tonerDescription = toner.tonerDescription;
        this.tonerSerialNo = toner.tonerSerialNo;

        this.isTonerLevelLow = toner.isTonerLevelLow;
        this.isTonerLevelEmpty = toner.isTonerLevelEmpty;

        this.isTonerOrdered = toner.isTonerOrdered;
        this.isTonerLevelInvalid = toner.isTonerLevelInvalid;

        this.statusMessageValue = toner.statusMessageValue;
        this.statusMessageShort = toner.statusMessageShort;
        this.statusMessageLong = toner.statusMessageLong;

        // Shares the toner's Timestamp object rather than creating a new stamp, so the summary
        // reports the toner's own record time.
        this.recordTimestamp = toner.recordTimestamp;
    }
}
