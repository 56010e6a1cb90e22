/*
 * Keeps the local agent's registry of thin agent clients, keyed by agent id, together with a map
 * from each device id to the thin agent that owns it. Both maps are written to and read from an
 * XML file in the config directory. load parses that file, reattaches each client's location from
 * the contact handler, and loads the device sync times separately, since those are not serialized.
 * addUpdateThinClient keeps earlier timestamps when a client reports again, and removeThinClient
 * deletes that client's devices and location from the datastore. sortBy sorts a copy of the
 * clients with the nested comparator, which turns each sort property into a string key.
 */
package components.core.thinagent;

import components.base.mapper.XMLMapper;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class ThinAgentClientList {

	/**
	 * Returns a new list over the map values, so sorting or editing it leaves the registry
	 * unchanged; its order follows HashMap iteration.
	 */
	public ArrayList<ThinAgentClient> getClients() {
		return new ArrayList<ThinAgentClient>(thinAgents.values());
	}

	public ThinAgentSyncTimes getDeviceSyncTimes() {
		return deviceSyncTimes;
	}

	/**
	 * Contains all Thin Agents related to this local agent
	 */
	@XmlElement(name = "deviceThinAgentMap")
	protected Map<String, String> deviceThinAgentMap;
	/**
	 * Clients keyed by agentId; addUpdateThinClient stores each client under its own agentId, so a
	 * second report replaces the first.
	 */
	@XmlElement(name = "thinAgents")
	protected Map<String, ThinAgentClient> thinAgents;
	
	/**
	 * Excluded from the XML and loaded from its own "deviceSyncTimes" file in load, so it stays
	 * null on an instance made only by the constructor; removeThinDevice guards against that null.
	 */
	@XmlTransient
	protected ThinAgentSyncTimes deviceSyncTimes = null;

	public ThinAgentClientList() {
		deviceThinAgentMap = new HashMap<String, String>();
		thinAgents = new HashMap<String, ThinAgentClient>();
	}

	/**
	 * For a new agentId the added time is set to now; otherwise the added time and the four sync
	 * timestamps are copied from the stored entry onto the incoming object before it replaces that
	 * entry. The caller's object is changed in place.
	 */
	public void addUpdateThinClient(ThinAgentClient thinagent) {
		if (!thinAgents.containsKey(thinagent.agentId)) {
			thinagent.agentAddedTimestamp = new Timestamp(new Date().getTime());
		} else {
			// do not overwrite old sync timestamps
			ThinAgentClient val = thinAgents.get(thinagent.agentId);
			thinagent.agentAddedTimestamp = val.agentAddedTimestamp;
			thinagent.upSyncTimestamp = val.upSyncTimestamp;
			thinagent.downSyncTimestamp = val.downSyncTimestamp;
			thinagent.serverSyncTime = val.serverSyncTime;
			thinagent.lastFullSync = val.lastFullSync;
		}
		thinAgents.put(thinagent.agentId, thinagent);
	}

	/**
	 * Keyed by device id, so assigning a device to another agent overwrites its previous owner.
	 */
	public void addThinDevice(String agentId, String deviceId) {
		deviceThinAgentMap.put(deviceId, agentId);
	}

	/**
	 * The argument is a device id, as removeThinClient passes map keys here; the device is dropped
	 * from the owner map and, when sync times are loaded, from those too.
	 */
	public void removeThinDevice(String agentId) {
		if (deviceThinAgentMap.containsKey(agentId)) {
			deviceThinAgentMap.remove(agentId);
		}
		if (deviceSyncTimes != null) {
			deviceSyncTimes.removeThinDevice(agentId);
		}
	}

	/*
	 * Delete every device && location related to THIN CLIENT (other devices mapped from other thin agents remain)
	 */

	public void removeThinClient(String agentId, String deleteSource) throws Exception {
		// The local agent id selects which AgentManager handlers hold this agent's devices,
		// locations and pending changes.
		String localagentuuid = ConfigManager.getCurrentConfig().getAgentId();

		// The loop runs over a snapshot of the entries because it removes keys from
		// deviceThinAgentMap, and removing from a HashMap while iterating its live entry set fails
		// on the next step.
		List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(deviceThinAgentMap.entrySet());
		for (Map.Entry<String, String> entry : entries) { // delete device data from datastore
			if (entry.getValue().equals(agentId)) {
				// A device that still exists is unmapped, deleted with the given source, and has
				// its pending object changes cleared; a mapping whose device is already gone is
				// only dropped from the map.
				if (AgentManager.getInstance().getDeviceHandler(localagentuuid).getDeviceById(entry.getKey()) != null) {
					this.removeThinDevice(entry.getKey());
					AgentManager
							.getInstance()
							.getDeviceHandler(localagentuuid)
							.deleteDevice(
									AgentManager.getInstance().getDeviceHandler(localagentuuid).getDeviceById(entry.getKey()),
									deleteSource);
					AgentManager.getInstance().getStoreHandler(localagentuuid).clearObjectChanges(entry.getKey());
				} else {
					deviceThinAgentMap.remove(entry.getKey());
				}
			}
		}

		// delete thin agent related location (main device data) from datastore
		if (thinAgents.get(agentId) != null) {
			// The location is deleted and its pending changes cleared only if the contact handler
			// still has it; the client entry is removed either way.
			if (AgentManager.getInstance().getContactHandler(localagentuuid).getLocations()
					.getById(thinAgents.get(agentId).locationId) != null) {
				AgentManager.getInstance().getContactHandler(localagentuuid)
						.deleteLocation(AgentManager.getInstance().getContactHandler(localagentuuid).getLocations()
								.getById(thinAgents.get(agentId).locationId));

				AgentManager.getInstance().getStoreHandler(localagentuuid)
						.clearObjectChanges(thinAgents.get(agentId).locationId);
			} // delete thin agent settings from device list
			thinAgents.remove(agentId);
		}
	}

	/**
	 * Takes a device id and returns the owning thin agent id, or an empty string rather than null
	 * when the device is unmapped.
	 */
	public String getDeviceAgentId(String agentId) {
		if (deviceThinAgentMap.containsKey(agentId)) {
			return deviceThinAgentMap.get(agentId);
		}
		return "";
	}

	public ThinAgentClient getThinAgentClient(String agentId) {
		if (thinAgents.containsKey(agentId)) {
			return thinAgents.get(agentId);
		}
		return null;
	}

	/**
	 * Synchronized on this instance so two saves of the same list cannot write at once; the target
	 * is <config path>/<filePrepend>.xml, and 65536 is the buffer size passed to the writer.
	 */
	public synchronized void save(String filePrepend, String localagentuuid) throws XMLStreamException, IOException {
		XMLMapper.toXMLFileBuffered(this, AgentManager.getInstance().getConfigHandler(localagentuuid).getSystemConfig().getConfigPath() + "/"
				+ filePrepend + ".xml", 65536);
	}

	public static ThinAgentClientList load(String filePrepend, String localagentuuid) throws Exception {
		// A null or empty prefix returns an empty list without reading disk, and deviceSyncTimes
		// is then left null.
		if (StringUtils.isNullOrEmpty(filePrepend)) {
			return new ThinAgentClientList();
		}
		String fname = AgentManager.getInstance().getConfigHandler(localagentuuid).getSystemConfig().getConfigPath() + "/"
				+ filePrepend + ".xml";
		// The check looks at the path itself without following symbolic links.
		if (Files.exists(Paths.get(fname, ""), LinkOption.NOFOLLOW_LINKS)) {
			ThinAgentClientList ret = XMLMapper.fromXMLFile(fname, ThinAgentClientList.class);
			ret.updateLocations(localagentuuid);
			ret.deviceSyncTimes = ThinAgentSyncTimes.load("deviceSyncTimes", localagentuuid);
			return ret;
		}
		// With no file present, the result is an empty list, but its sync times are still loaded.
		ThinAgentClientList tmp = new ThinAgentClientList();
		tmp.deviceSyncTimes = ThinAgentSyncTimes.load("deviceSyncTimes", localagentuuid);
		return tmp;
	}

	/**
	 * Replaces every client's location with the contact handler's current entry for its
	 * locationId.
	 */
	public void updateLocations(String localagentuuid) throws InterruptedException {
		Collection<ThinAgentClient> clientlist = this.thinAgents.values();
		// put location data on thin agent list
		Iterator<ThinAgentClient> iter = clientlist.iterator();
		while (iter.hasNext()) {
			ThinAgentClient item = iter.next();
			item.location = AgentManager.getInstance().getContactHandler(localagentuuid).getLocations().getById(item.locationId);
		}
	}

	/**
	 * Tags every client whose last full sync lies after the given time to clean first; all others are untagged.
	 * 
	 * @param date reference time, nothing is changed if null
	 */
	public void checkFullsync(Timestamp date) {
		if (date == null) {
			return;
		}
		Collection<ThinAgentClient> clientlist = this.thinAgents.values();
		Iterator<ThinAgentClient> iter = clientlist.iterator();
		while (iter.hasNext()) {
			ThinAgentClient tmpClient = iter.next();
			// Resetting first means a client flagged by an earlier call is cleared unless its last
			// full sync is strictly after date; a null lastFullSync leaves the flag off.
			tmpClient.cleanFirst = false;
			if (tmpClient.lastFullSync != null && tmpClient.lastFullSync.after(date)) {
				tmpClient.cleanFirst = true;
			}
		}

	}

	
	/**
	 * Builds a string key for each client from the chosen property and compares the keys
	 * lexically, so numeric values are zero-padded to a fixed width. For example, 5 and 12 devices
	 * become "000000000005" and "000000000012", which sort numerically, while "5" would sort after
	 * "12".
	 */
	public class StringSortComparator implements Comparator<ThinAgentClient> {
		private String property;
		private String direction;
		private DateFormat formatter;
		
		public StringSortComparator(String property, String direction) {
			// The fixed-width, year-first pattern makes formatted build dates sort chronologically
			// as strings.
			this.formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			this.property = property;
			this.direction = direction;
		}

		public int compare(ThinAgentClient b1, ThinAgentClient b2) {
			String v1 = "";
			String v2 = "";
			if (this.property.equals("fullCustomerName")) {
				// no sort key: all clients compare as equal
			} else if (this.property.equals("LocationCity")) {
				v1 = b1.getLocationSort();
				v2 = b2.getLocationSort();
			} else if (this.property.equals("managedDevices")) {
				v1 =  StringUtils.padLeft( String.valueOf(b1.managedDevices +  b1.unmanagedDevices),"0",12);
				v2 =  StringUtils.padLeft( String.valueOf(b2.managedDevices +  b2.unmanagedDevices),"0",12);
			} else if (this.property.equals("agentVersion")) {
				// agentVersion==Buildversion
				if (b1.agentBuildDate != null) {
					v1 = formatter.format(b1.agentBuildDate);
				}
				if (b2.agentBuildDate != null) {
					v2 = formatter.format(b2.agentBuildDate);
				}
				// The key falls back from the formatted build date to agentBuild, then
				// agentVersion, then an empty string, so no null reaches compareTo.
				v1 = StringUtils.isNullOrEmpty(v1) ? b1.agentBuild : v1;
				v2 = StringUtils.isNullOrEmpty(v2) ? b2.agentBuild : v2;
				v1 = StringUtils.isNullOrEmpty(v1) ? b1.agentVersion : v1;
				v2 = StringUtils.isNullOrEmpty(v2) ? b2.agentVersion : v2;
				v1 = StringUtils.isNullOrEmpty(v1) ? "" : v1;
				v2 = StringUtils.isNullOrEmpty(v2) ? "" : v2;
			} else if (this.property.equals("diskSpace")) {
				v1 = StringUtils.padLeft( String.valueOf(b1.agentDiskFreeSpace), "0", 12);
				v2 = StringUtils.padLeft( String.valueOf(b2.agentDiskFreeSpace), "0", 12);
				
			} else if (this.property.equals("agentSysArch")) {
				// Sorting by agentSysArch uses the JRE version field as its key, with null mapped
				// to an empty string.
				v1 = b1.agentJREVersion;
				v2 = b2.agentJREVersion;
				v1 = StringUtils.isNullOrEmpty(v1) ? "" : v1;
				v2 = StringUtils.isNullOrEmpty(v2) ? "" : v2;
			} else if (this.property.equals("agentIP")) {
				// Reads agentIP reflectively and passes non-empty values through
				// StringUtils.padIPv4; an empty or unreadable value stays an empty string.
				try {
					String ip1 = (String) BeanUtils.getProperty(b1, this.property);
					String ip2 = (String) BeanUtils.getProperty(b2, this.property);
					if(!StringUtils.isNullOrEmpty(ip1)) {
						v1 = StringUtils.padIPv4(ip1);
					}
					if(!StringUtils.isNullOrEmpty(ip2)) {
						v2 = StringUtils.padIPv4(ip2);
					}
				} catch (IllegalAccessException  | NoSuchFieldException e) {
					// property not readable: keep empty sort values
				}
			} else if (this.property.equals("syncStatusUp")) {
					// The key is the up and down sync status values added together and padded to
					// seven digits; for example, 3 and 40 give "0000043".
					v1 = String.format("%07d",b1.getSyncStatusUpCompare() + b1.getSyncStatusDownCompare());
					v2 = String.format("%07d", b2.getSyncStatusUpCompare() + b2.getSyncStatusDownCompare());
			} else if (this.property.equals("locationNo")) {
					// A location number of "42" becomes "000000000042".
					v1 = StringUtils.padLeft( b1.getLocationNo(),"0",12) ;
					v2 = StringUtils.padLeft( b2.getLocationNo(),"0",12);
					// A client whose location number pads to all zeros is sorted by its
					// agentId instead.
					if(v1.equals("000000000000")) {
						v1 = b1.agentId;
					}
					if(v2.equals("000000000000")) {
						v2 = b2.agentId;
					}
				
			} else {
				// Any other property is read reflectively and compared by its toString value; a
				// null or unreadable value compares as an empty string.
				try {
					Object v1o = BeanUtils.getProperty(b1, this.property);
					Object v2o = BeanUtils.getProperty(b2, this.property);
					if (v1o != null)
						v1 = v1o.toString();
					if (v2o != null)
						v2 = v2o.toString();
				} catch (IllegalAccessException  | NoSuchFieldException e) {
					// property not readable: keep empty sort values
				}
			}
			// Direction "ASC" in any letter case sorts ascending, and any other value sorts
			// descending; Collections.sort is stable, so equal keys keep their list order.
			if (direction.toUpperCase().equals("ASC")) {
				return v1.compareTo(v2);
			} else {
				return v2.compareTo(v1);
			}
		}
	}
	
	/**
	 * Only the first entry of the sort map is used, as property and direction; an empty map makes
	 * next() throw NoSuchElementException.
	 */
	public ArrayList<ThinAgentClient> sortBy(Map<String, String> sort) throws InterruptedException {
		java.util.ArrayList<ThinAgentClient> clientlist = this.getClients();
		Collections.sort(clientlist, new StringSortComparator(sort.entrySet().iterator().next().getKey(), sort.entrySet()
				.iterator().next().getValue()));
		return clientlist;
	}
	
}
