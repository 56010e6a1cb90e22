/*
 * Records a toner request for a device: at creation it snapshots the optional counter and level
 * readings and the request time, and setSend marks when the request was reported. Unlike
 * TonerChange, its counter fields default to 0, and the class does not implement Serializable.
 */
package components.core.device;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class TonerChangeRequest {

    public String tonerId;
    public int tonerChangeRequestId;
    public String deviceId;
    public String notificationId;

    /**
     * These values stay 0 when the constructor gets no counter or no level. 0 therefore cannot be
     * told apart from a real zero reading.
     */
    public long requestLifecount = 0;
    public int requestCounterId = 0;
    public int requestLevel = 0;
    public int requestLevelId = 0;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp tonerRequestDate;
    public boolean tonerRequestSend;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp tonerRequestSendDate;

    public void updateDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void updateTonerId(String tonerId) {
        this.tonerId = tonerId;
    }

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    public TonerChangeRequest() {
        this.updateTimestamp();
    }

    /**
     * device and toner must be non-null. tonerRequestDate is always the system time here, with no
     * injected-data override.
     */
    public TonerChangeRequest(NetworkDevice device, Toner toner, TonerLevel level, PrintCounter counter) {
        this.deviceId = device.deviceId;
        this.tonerId = toner.tonerId;

        if (counter != null) {
            this.requestCounterId = counter.counterId;
            this.requestLifecount = counter.lifeCount;
        }
        if (level != null) {
            this.requestLevel = level.tonerPercentLevel;
            this.requestLevelId = level.tonerLevelId;
        }

        this.tonerRequestDate = new Timestamp(new Date().getTime());

        this.updateTimestamp();
    }

    public void updateTimestamp() {
        this.recordTimestamp = new Timestamp(new Date().getTime());
    }

    /**
     * Keeps the later of the two stamps. Both constructors set recordTimestamp, so it is never
     * null here.
     */
    public void updateMaxTimestamp(Timestamp recordTimestamp) {
        if (this.recordTimestamp.before(recordTimestamp)) {
            this.recordTimestamp = recordTimestamp;
        }
    }

    public void setSend() {
        this.tonerRequestSendDate = new Timestamp(new Date().getTime());
        this.tonerRequestSend = true;
        this.updateTimestamp();
    }

}
