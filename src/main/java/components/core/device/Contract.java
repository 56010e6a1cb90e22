/*
 * Holds a print contingent (mono and color quotas with low-warning thresholds) for a whole system,
 * a device group or one device. getType classifies the contract's scope from its ids and isGlobal,
 * and checkContingentLow compares a PrintCounter against the quotas, flags a low contingent and
 * records the percent used. clearStates and setNotified manage the low-warning notification state
 * and refresh recordTimestamp. needsSync checks that timestamp first and then falls back to an
 * ObjectChangesList lookup keyed by contractId. buildChangesList and syncPropertyChanges hand
 * per-property change tracking to ObjectChangesList.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.device.enums.ContractTypes;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity()
@JsonIgnoreProperties(ignoreUnknown = true)
public class Contract extends ReadWriteLockObject implements Serializable
{
    /** serial Id */
    private static final long serialVersionUID = 1L;

    /**
     * The no-argument constructor leaves both ids at "0"; getType tests them only through
     * StringUtils.isNullOrEmpty0.
     */
    public String deviceId = "0";
    public String deviceGroupId = "0";
    public String contractId;
    @ObjectPropertyChange
    public boolean isGlobal = false;
    @ObjectPropertyChange
    public int contingentMono = 0;
    @ObjectPropertyChange
    public int contingentColor = 0;
    @ObjectPropertyChange
    public int contingentThresholdMono = 0;
    @ObjectPropertyChange
    public int contingentThresholdColor = 0;
    /**
     * checkContingentLow does not write this flag; it returns its result. clearStates resets this
     * flag, and setNotified sets the notified pair.
     */
    public boolean contingentLow = false;
    public boolean contingentLowNotified = false;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp contingentLowNotifiedDate;
    /**
     * Filled by checkContingentLow as used count * 100 / contingent. For example, 250 of 1000
     * gives 25. They stay unchanged when the contingent is 0 or the counter holds -99999.
     */
    public int contingentPercentMono = 0;
    public int contingentPercentColor = 0;

    /**
     * Record timestamp from server, used for date/time based synchronization
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    public Contract()
    {
    }

    public Contract(String deviceId, String deviceGroupId)
    {
        this.deviceId = deviceId;
        this.deviceGroupId = deviceGroupId;
    }

    public void updateContractId(String contractId)
    {
        this.contractId = contractId;
    }

    /**
     * Compares only the four contingent settings and ignores ids, isGlobal, states and timestamps.
     * Two contracts for different devices with the same numbers are therefore equal.
     */
    @Override
    public boolean equals(Object objT)
    {
        boolean res = true;

        Contract obj = (Contract) objT;

        res &= this.contingentMono == obj.contingentMono;
        res &= this.contingentColor == obj.contingentColor;
        res &= this.contingentThresholdMono == obj.contingentThresholdMono;
        res &= this.contingentThresholdColor == obj.contingentThresholdColor;

        return res;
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
        // Requires recordTimestamp to be set already. The constructors leave it null, so call
        // updateTimestamp first or load a stored value.
        if(this.recordTimestamp.before(recordTimestamp))
        {
            this.recordTimestamp = recordTimestamp;
        }
    }

    /**
     * True when either quota is positive. getType reports any contract without a quota as
     * disabled.
     */
    public boolean hasContingent()
    {
        return (contingentMono > 0 || contingentColor > 0);
    }

    /**
     * When both ids fail isNullOrEmpty0, getType gives systemGlobal or systemDevice by isGlobal. A
     * group id with no device id gives groupGlobal or groupDevice. A device id with no group id
     * gives device, whatever isGlobal holds.
     */
    public ContractTypes getType()
    {
        //Check if contract is valid
        if(this.hasContingent() == false)
            return ContractTypes.disabled;

        //Check the type of contract
        if(StringUtils.isNullOrEmpty0(this.deviceGroupId) && StringUtils.isNullOrEmpty0(this.deviceId) && this.isGlobal)
            return ContractTypes.systemGlobal;
        else if(StringUtils.isNullOrEmpty0(this.deviceGroupId) && StringUtils.isNullOrEmpty0(this.deviceId) && !this.isGlobal)
            return ContractTypes.systemDevice;
        else if(!StringUtils.isNullOrEmpty0(this.deviceGroupId) && StringUtils.isNullOrEmpty0(this.deviceId) && this.isGlobal)
            return ContractTypes.groupGlobal;
        else if(!StringUtils.isNullOrEmpty0(this.deviceGroupId) && StringUtils.isNullOrEmpty0(this.deviceId) && !this.isGlobal)
            return ContractTypes.groupDevice;
        else if(StringUtils.isNullOrEmpty0(this.deviceGroupId) && !StringUtils.isNullOrEmpty0(this.deviceId))
            return ContractTypes.device;

        // Reached only when both a group id and a device id are present.
        return ContractTypes.disabled;
    }

    /**
     * Mono and color are checked independently, and either one being low makes the result true.
     */
    public boolean checkContingentLow(PrintCounter counter)
    {
        boolean isLow = false;

        // -99999 marks a counter without value
        if(counter.totalMono != -99999)
        {
            // contingentMono / 100 is integer division done first. So contingent 150 with
            // threshold 20 gives 150 - 1*20 = 130, not 120. Below 100 the percent part is 0 and
            // the limit equals the contingent.
            long limit = 0;

            // Threshold values up to 50 act as a percent of the contingent, larger values as an
            // absolute count. For example, contingent 1000 with threshold 20 gives limit 1000 -
            // (10 * 20) = 800. Contingent 1000 with threshold 2000 gives limit -1000, which never
            // counts as low.
            if(this.contingentThresholdMono <= 50)
                limit = this.contingentMono - (this.contingentMono / 100 * this.contingentThresholdMono);
            else
                limit = this.contingentMono - this.contingentThresholdMono;

            // limit > 0 skips thresholds at or above the contingent. The comparison is inclusive,
            // so a count of 800 against limit 800 is low.
            if(this.contingentMono > 0 && limit > 0 && counter.totalMono >= limit)
                isLow |= true;

            // The percent can pass 100 once the counter exceeds the contingent, for example 1200
            // of 1000 gives 120.
            if(this.contingentMono > 0)
                this.contingentPercentMono = (int)(counter.totalMono * 100 / this.contingentMono);
        }

        // Same rules as mono, applied to the color counter and color settings.
        if(counter.totalColor != -99999)
        {
            long limit = 0;

            if(this.contingentThresholdColor <= 50)
                limit = this.contingentColor - (this.contingentColor / 100 * this.contingentThresholdColor);
            else
                limit = this.contingentColor - this.contingentThresholdColor;

            if(this.contingentColor > 0 && limit > 0 && counter.totalColor >= limit)
                isLow |= true;

            if(this.contingentColor > 0)
                this.contingentPercentColor =  (int)(counter.totalColor * 100 / this.contingentColor);
        }

        return isLow;
    }

    /**
     * Refreshing the timestamp makes needsSync report a change to clients holding an older
     * timestamp.
     */
    public void clearStates()
    {
        this.contingentLow = false;
        this.contingentLowNotified = false;
        this.contingentLowNotifiedDate = null;
        //Refresh the timestamp
        this.updateTimestamp();
    }

    /**
     * The notification date and recordTimestamp each take the current time from separate reads.
     */
    public void setNotified()
    {
        this.contingentLowNotified = true;
        this.contingentLowNotifiedDate = new Timestamp(new java.util.Date().getTime());
        //Refresh the timestamp
        this.updateTimestamp();
    }

    /**
     * Function for decide if synchronization is necessary
     * force = data update is forced
     * timestamp = timestamp from client to compare
     * return true if data on client must be updated
     */
    public boolean needsSync(boolean force, ObjectChangesList changesList, Timestamp timestamp) throws InterruptedException
    {
        // Checks run in order: force, a missing client timestamp, a missing or newer server
        // timestamp, then the changes list. changesList is dereferenced only when every earlier
        // check falls through.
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

        // The simple class name is "Contract", the same type key syncPropertyChanges passes as a
        // literal.
        if(changesList.hasChange(this.contractId, this.getClass().getSimpleName()))
        {
            return true;
        }

        return false;
    }

    /**
     * Delegates with contractId as the key, passing the copy first and this instance second.
     */
    public ObjectChangesList buildChangesList(Contract copy, String deviceId) throws NoSuchFieldException, SecurityException, IllegalAccessException
    {
        return ObjectChangesList.buildChangesList(this.contractId, copy, this, deviceId);
    }

    /**
     *
     * @param changesList Dataset for changes on received device
     * @param otherChangesList Dataset for other changes inside the device changes list to check if data must be taken over
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     * @throws InterruptedException
     */
    public boolean syncPropertyChanges(Contract copy, ObjectChangesList changesList, ObjectChangesList otherChangesList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException
    {
        // Pulls the maximum changes for the copy's contractId from changesList and for this
        // instance's contractId from otherChangesList. It then returns the delegate's result.
        return ObjectChangesList.syncPropertyChanges(copy, changesList.getMaxChanges(copy.contractId, "Contract"), this, otherChangesList.getMaxChanges(this.contractId, "Contract"));
    }
}
