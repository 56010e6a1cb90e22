package components.common.events;

import components.base.mapper.TimestampAdapter;
import components.common.objectchanges.ObjectPropertyChange;

import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * An event of the fleet, raised by an agent.
 */
public class FleetEvent {
	public String agentId;
	public String eventId;
	// a FleetEventTypes value
	@ObjectPropertyChange
	public int eventType = FleetEventTypes.unset.getValue();
	@ObjectPropertyChange
	public String eventDescription = "";
	@ObjectPropertyChange
	public String objectDescription = "";

	@XmlJavaTypeAdapter(value = TimestampAdapter.class)
	public Timestamp recordTimestamp;

	/**
	 * Leaves eventId and recordTimestamp null.
	 */
	public FleetEvent() {
	}

	// a new event with a new id
	public FleetEvent(String agentId) {
		this.agentId = agentId;
		// 32 hex characters, a UUID without its four dashes.
		this.eventId = UUID.randomUUID().toString().replace("-", "");
		this.recordTimestamp = new Timestamp(new Date().getTime());
	}

	// only moves the timestamp forward
	public void updateMaxTimestamp(Timestamp timestamp) {
		// A null, equal or earlier timestamp keeps the current one.
		if (timestamp != null && (recordTimestamp == null || recordTimestamp.before(timestamp)))
			recordTimestamp = timestamp;
	}
}
