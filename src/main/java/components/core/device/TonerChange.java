/*
 * Records one toner replacement on a device in two stages. The constructor snapshots the state at
 * insertion: counter readings, level, supply-part data and insert date. setChanged later snapshots
 * the same values at removal and derives tonerLifecount from the two life counts. setSend marks
 * the record as reported. Counter fields start at -99999 and keep that value when no counter is
 * available. Every mutating method restamps recordTimestamp.
 */
package components.core.device;

import components.base.log.LogManager;
import components.base.mapper.TimestampAdapter;
import components.base.utils.RuntimeUtils;
import components.common.mapper.StoreMapper;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.widget.WidgetBroker;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class TonerChange implements Serializable {

    private static final long serialVersionUID = 1L;

    public String tonerId;
    public int tonerChangeId;
    public String deviceId;

    public String notificationId;
    /**
     * -99999 means no counter reading was taken. setChanged's lifecount check skips any value that
     * is not positive.
     */
    public long insertLifecount = -99999;
    public long changeLifecount = -99999;

    public long insertTotalCount = -99999;
    public long insertMonoCount = -99999;
    public long insertColorCount = -99999;

    public long changeTotalCount = -99999;
    public long changeMonoCount = -99999;
    public long changeColorCount = -99999;

    /**
     * Stays 0 unless both the insert and change life counts are positive.
     */
    public long tonerLifecount = 0;
    public int insertCounterId = 0;
    public int changeCounterId = 0;
    public int insertLevel = 0;
    public int changeLevel = 0;
    public int insertLevelId = 0;
    public int changeLevelId = 0;
    public int insertOffset = 0;
    public int pageCoverage = -99999;

    public boolean verified = false;
    public boolean manualChange = false;

    public String tonerOrderId;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp tonerInsertDate;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp tonerchangeDate;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp tonerChangeSendDate;
    public boolean tonerChangeSend;

    public String supplyPartNo = "";
    public String supplyPartDescription = "";
    public int supplyPagesReach;
    public int supplyPagesCoverage;

    public String tonerSerialNo = "";
    public String tonerDescription = "";

    public void updateDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void updateTonerId(String tonerId) {
        this.tonerId = tonerId;
    }

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    public TonerChange() {
        this.updateTimestamp();
    }

    /**
     * device and toner must be non-null. counter and level are optional and are each applied only
     * when present.
     */
    public TonerChange(NetworkDevice device, Toner toner, TonerLevel level, PrintCounter counter) {
        this.deviceId = device.deviceId;
        this.tonerId = toner.tonerId;

        // A failure reading the supply part is handed to AgentErrorHandler with the device, and
        // construction continues with the supply fields left at "" and 0.
        try {

            SupplyPart supplyPart = toner.getPart();
            if (supplyPart != null) {
                this.supplyPagesReach = supplyPart.supplyPagesReach;
                this.supplyPagesCoverage = supplyPart.supplyPagesCoverage;
                this.supplyPartDescription = supplyPart.supplyPartDescription;
                this.supplyPartNo = supplyPart.supplyPartNo;

            }
        } catch (Exception ex) {
            AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, ex, device, true);
        }

        if (counter != null) {
            this.insertCounterId = counter.counterId;
            this.insertLifecount = counter.lifeCount;

            this.insertCounterId = counter.counterId;
            this.insertTotalCount = counter.total;
            this.insertColorCount = counter.totalColor;
            this.insertMonoCount = counter.totalMono;
        }
        if (level != null) {
            this.insertLevel = level.tonerPercentLevel;
            this.insertLevelId = level.tonerLevelId;
        }
        this.tonerSerialNo = toner.tonerSerialNo;
        this.tonerDescription = toner.tonerDescription;

        // The default insert date is the system time. The injection branch below may replace it
        // with the level's date.
        this.tonerInsertDate = new Timestamp(new Date().getTime());

        // injected or generated SNMP data takes the level's timestamp instead of the system time
        if (level != null && (RuntimeUtils.getInstance().enableSNMPDataInjecting || device.extServiceTypes == 5)) {
            // level is only read when present; a null level keeps the system time set above.
            this.tonerInsertDate = level.tonerLevelDate;
        }

        this.updateTimestamp();
    }

    /**
     * Must run after the constructor has filled the insert fields, because tonerLifecount is
     * computed from insertLifecount. A suppressed change with a stored counter or level takes
     * priority over the counter and level passed in.
     */
    public void setChanged(NetworkDevice device, Toner toner, TonerLevel level, PrintCounter counter, String agentId) {

        if (toner.isChangeSupressed && toner.supressedCounter != null) {

            this.changeCounterId = toner.supressedCounter.counterId;
            this.changeLifecount = toner.supressedCounter.lifeCount;
            this.changeTotalCount = toner.supressedCounter.total;
            this.changeMonoCount = toner.supressedCounter.totalMono;
            this.changeColorCount = toner.supressedCounter.totalColor;

            // Example: insert 1000 and change 3500 give a tonerLifecount of 2500. If either count
            // is still -99999 or 0, tonerLifecount keeps its earlier value.
            if (this.insertLifecount > 0 && this.changeLifecount > 0) {
                this.tonerLifecount = this.changeLifecount - this.insertLifecount;
            }
        } else if (counter != null) {

            this.changeCounterId = counter.counterId;
            this.changeLifecount = counter.lifeCount;
            this.changeTotalCount = counter.total;
            this.changeMonoCount = counter.totalMono;
            this.changeColorCount = counter.totalColor;

            if (this.insertLifecount > 0 && this.changeLifecount > 0) {
                this.tonerLifecount = this.changeLifecount - this.insertLifecount;
            }
        }
        // The level source is chosen on its own. So the counter can come from the arguments while
        // the level comes from the suppressed snapshot, or the other way round.
        if (toner.isChangeSupressed && toner.supressedLevel != null) {
            this.changeLevel = toner.supressedLevel.tonerPercentLevel;
            this.changeLevelId = toner.supressedLevel.tonerLevelId;
        } else if (level != null) {
            this.changeLevel = level.tonerPercentLevel;
            this.changeLevelId = level.tonerLevelId;
        }

        // The coverage calculation receives this object after the change fields are filled, so it
        // must stay after the counter and level blocks. It runs only for colorant toners when both
        // a counter and a level were passed in.
        if (counter != null && level != null) {
            if (toner.isColorant) {
                toner.calcChangeCoverage(this, counter);
            }
        }

        this.tonerchangeDate = new Timestamp(new Date().getTime());

        if (level != null && RuntimeUtils.getInstance().enableSNMPDataInjecting) {
            // Unlike the constructor, this uses the level check date, not the level date.
            this.tonerchangeDate = level.tonerLevelCheckDate;
        }

        this.updateTimestamp();

        // The widget status is cleared last, after all change fields and the stamp are set.
        WidgetBroker.setSupplyWidgetStatusCleared(agentId, device, toner);

    }

    public void updateTimestamp() {
        this.recordTimestamp = new Timestamp(new Date().getTime());
    }

    /**
     * Keeps the later of the two stamps. recordTimestamp is always set by both constructors, so
     * the before() call has a value to work on.
     */
    public void updateMaxTimestamp(Timestamp recordTimestamp) {
        if (this.recordTimestamp.before(recordTimestamp)) {
            this.recordTimestamp = recordTimestamp;
        }
    }

    /**
     * Records when the change was reported, sets the sent flag, and restamps the record so that
     * stamp-based comparisons see the update.
     */
    public void setSend() {
        this.tonerChangeSendDate = new Timestamp(new Date().getTime());
        this.tonerChangeSend = true;
        this.updateTimestamp();
    }

}
