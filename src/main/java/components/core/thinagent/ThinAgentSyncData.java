/*
 * Payload of a sync message between a thin agent and its master agent, inheriting the package id,
 * acknowledgement and send-time fields. It carries routing ids, sync timestamps for the agent and
 * for a single device, optional location, device, toner and remote-command data, and a list of
 * object changes. Unknown JSON properties are ignored when reading.
 */
package components.core.thinagent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.common.objectchanges.ObjectChangesList;
import components.core.contacts.Location;
import components.core.device.NetworkDevice;
import components.core.device.TonerThresholdValue;
import components.core.device.list.TonerLevelList;
import components.core.localagent.PrinterDetailInfo;
import components.core.sync.RemoteCommand;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "ThinAgentSyncData")
public class ThinAgentSyncData extends ThinAgentPackage implements Serializable {

	private static final long serialVersionUID = 8204835069345631062L;

	/**
	 * No-argument constructor for deserializers; all ids stay null.
	 */
	protected ThinAgentSyncData() {

	}

	public ThinAgentSyncData(boolean sendAck) {
		super(sendAck);
	}

	public ThinAgentSyncData(String packageId) {
		super(packageId);
	}

	/**
	 * These four ids are marked required for XML binding, while the others may be left out.
	 */
	@XmlElement(required = true)
	public String masterAgentId;
	@XmlElement(required = true)
	public String dealerNo;
	@XmlElement(required = true)
	public String agentId;
	@XmlElement(required = true)
	public String targetAgentId;
	// identifier for single device
	public String deviceSerial;
	public String deviceId;
	
	/**
	 * Defaults to a non-full sync with result 0 and no timestamps until a sender fills them in.
	 */
	public boolean fullSync = false;

	public int syncResult = 0;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp syncTimestamp = null;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastDownSync = null;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp serverSyncTime = null;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastUpSync = null;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp deviceLastDownSync = null;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp deviceLastUpSync = null;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp deviceServerSyncTime = null;

	public Location agentLocation;

	public NetworkDevice smtpDeviceData;
	
	public PrinterDetailInfo localAgentDeviceData;

	public RemoteCommand remoteCommand;

	public ThinAgentClient thinAgentClient;

	/**
	 * Optional parts default to null, so readers must check for them before use.
	 */
	public TonerLevelList incTonerlevels = null;

	public ThinAgentTonerList tonerExtraData = null;
	
	public List<TonerThresholdValue> orderThresholds = null;
	
    /**
     * Defaults to an empty string rather than null.
     */
    public String deviceOrderThreshold = "";

	@XmlElementWrapper(name = ("changedItems"))
	@XmlElement(name = "changedItems")
	public ObjectChangesList changedItems = new ObjectChangesList();

}
