/*
 * Keeps, per device, the last upward and downward sync timestamps and an order threshold, and per
 * agent a server sync timestamp, in maps that JAXB writes to and reads from XML. The accessors
 * synchronize on the instance, so callers on different threads see whole map updates. save and
 * load both resolve the file as the agent's system config path plus "/" plus configName plus
 * ".xml".
 */
package components.core.thinagent;

import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.core.manager.AgentManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class ThinAgentSyncTimes {
	/**
	 * The adapter turns each timestamp map into an XML form, since JAXB has no direct mapping for
	 * a Map field.
	 */
	@XmlElement(name = "deviceUpSyncTimes")
	@XmlJavaTypeAdapter(SyncTimesMapAdapter.class)
	protected Map<String,Timestamp> deviceUpSyncTimes = new HashMap<String,Timestamp>();
	@XmlElement(name = "deviceDownSyncTimes")
	@XmlJavaTypeAdapter(SyncTimesMapAdapter.class)
	protected Map<String,Timestamp> deviceDownSyncTimes = new HashMap<String,Timestamp>();
	@XmlElement(name = "serverSyncTimes")
	@XmlJavaTypeAdapter(SyncTimesMapAdapter.class)
	protected Map<String,Timestamp> serverSyncTimes = new HashMap<String,Timestamp>();
	@XmlElement(name = "deviceOrderThresholds")
	protected Map<String,String> deviceOrderThresholds = new HashMap<String,String>();
	
	public synchronized void setDownSyncTime(String deviceId, Timestamp syncTime) {
		deviceDownSyncTimes.put(deviceId, syncTime);
	}

	public synchronized Timestamp getDownSyncTime(String deviceId) {
		if (deviceDownSyncTimes.containsKey(deviceId)) { 
			return deviceDownSyncTimes.get(deviceId);
		}
		return null;
	}
	
	
	public synchronized void setOrderThreshold(String deviceId, String orderId) {
		deviceOrderThresholds.put(deviceId, orderId);
	}

	public synchronized String getOrderThreshold(String deviceId) {
		if (deviceOrderThresholds.containsKey(deviceId)) { 
			return deviceOrderThresholds.get(deviceId);
		}
		// With no entry, the threshold falls back to the string "-1", so callers always get a
		// non-null value.
		return String.valueOf(-1);
	}

	
	public synchronized void setUpSyncTime(String deviceId, Timestamp syncTime) {
		deviceUpSyncTimes.put(deviceId, syncTime);
	}

	public synchronized Timestamp getUpSyncTime(String deviceId) {
		if (deviceUpSyncTimes.containsKey(deviceId)) { 
			return deviceUpSyncTimes.get(deviceId);
		}
		return null;
	}


	/**
	 * An existing time for the agent is never overwritten; only the first time is kept. A null
	 * time removes the entry: with no prior key, null is put and then removed at once, so no entry
	 * remains.
	 */
	public synchronized void setServerSyncTime(String agentId, Timestamp syncTime) {
		if (!serverSyncTimes.containsKey(agentId)) { 
			serverSyncTimes.put(agentId, syncTime);
		}
		if (syncTime == null && serverSyncTimes.containsKey(agentId)) {
			serverSyncTimes.remove(agentId);
		}
	}

	public synchronized Timestamp getServerSyncTime(String agentId) {
		if (serverSyncTimes.containsKey(agentId)) { 
			return serverSyncTimes.get(agentId);
		}
		return null;
	}
	
	/**
	 * Only the three timestamp maps are emptied; the order thresholds stay in place.
	 */
	public void clear() {
		this.deviceUpSyncTimes.clear();
		this.deviceDownSyncTimes.clear();
		this.serverSyncTimes.clear();
	}
	
	public Timestamp getTimestamp() {
		return new Timestamp(new Date().getTime());
	}
	
	/**
	 * The id is removed from all four maps, so an agent id passed here also drops its server sync
	 * time.
	 */
	public synchronized void removeThinDevice(String deviceId) {
		if (deviceUpSyncTimes.containsKey(deviceId)) {
			deviceUpSyncTimes.remove(deviceId);
		}
		if (deviceDownSyncTimes.containsKey(deviceId)) {
			deviceDownSyncTimes.remove(deviceId);
		}
		if (serverSyncTimes.containsKey(deviceId)) {
			serverSyncTimes.remove(deviceId);
		}
		if (deviceOrderThresholds.containsKey(deviceId)) {
			deviceOrderThresholds.remove(deviceId);
		}
	}
	
	public synchronized void save(String configName, String agentId) throws XMLStreamException, IOException {
		// The XML is written through a 64 KB buffer, replacing any earlier file of that name.
		XMLMapper.toXMLFileBuffered(this, 
				AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getConfigPath()  + "/" + configName + ".xml", 
				1024*64);  // 64K BufferSize
	}
	 
	public static ThinAgentSyncTimes load(String configName, String agentId) throws Exception {
		ThinAgentSyncTimes result = null;
		
		// A null or empty configName gives an empty instance without touching the file system.
		if (StringUtils.isNullOrEmpty(configName)) {
			result = new ThinAgentSyncTimes();
		}
		else {
			String fileName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getConfigPath() + "/" + configName + ".xml";
			// The existence check does not follow symbolic links; a missing file also yields an
			// empty instance.
			if (Files.exists(Paths.get(fileName, ""), LinkOption.NOFOLLOW_LINKS)) {
				result = XMLMapper.fromXMLFile(fileName, ThinAgentSyncTimes.class);
			}
			else {
				result = new ThinAgentSyncTimes();
			}
		}
		return result;
	}
}
