/*
 * Keeps the settings of one device group under an agent and decides which devices belong to it, by
 * manufacturer list or IP ranges. The settings are fetch and notification modes, references to
 * recipient groups, thresholds, an SNMP configuration and a location, plus a contract and a list
 * of IP ranges. needsSync decides whether two copies of a group must be merged: first by flags,
 * then by comparing recordTimestamp with the last sync time, then by asking the agent's change
 * list. buildChangesList and syncPropertyChanges diff and merge two copies. The remove* methods
 * reset references to a deleted object to "-1", then stamp the record and persist it through the
 * agent's store handler.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.contacts.Location;
import components.core.contacts.RecipientGroup;
import components.core.device.enums.FetchTypes;
import components.core.device.list.IpRangeList;
import components.core.manager.AgentManager;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Mapped to XML, to the StoreMapper store and to JSON; unknown JSON properties are ignored when
 * reading, so extra fields in input do not fail deserialization.
 */
@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true) 
public class DeviceGroup extends ReadWriteLockObject {

  /**
   * Used by contact() and the remove* methods to reach this agent's handlers through AgentManager.
   */
  public String agentId;  
  /**
   * Key under which this group's changes are looked up in change lists; set it through
   * updateGroupId so the contract follows.
   */
  public String groupId;
  @ObjectPropertyChange
  public String groupName;
  /**
   * Comma-separated manufacturer names read by isManufacturerMatch; null is turned into "" there.
   */
  @ObjectPropertyChange
  public String assignManufacturer;
  
  /**
   * No-arg constructor for reflective mappers; agentId stays null until set, and contact() and the
   * remove* methods need it.
   */
  private DeviceGroup() {
  }
  
  public DeviceGroup(String agentId) {
    this.agentId = agentId;
  }

  /**
   * Each fetch and do* mode starts at the FetchTypes.systemDefault value, which setDefaults also
   * restores.
   */
  @ObjectPropertyChange
  public int fetchTonerLevels = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  public int fetchCounters = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  public int fetchColorLevelCounters = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  public int fetchExtendedCounters = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  public int fetchTrays = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  public int fetchCovers = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  public int fetchAlerts = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  public int fetchStatus = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  public int doCounterClearing = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  public int doCounterNotification = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  public int doContingentNotification = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  public int doContingentClearingNotification = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  public int doContingentWarning = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  public int doSuppliesNotification = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  public int doSuppliesOrdering = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  public int doSuppliesPackOrdering = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  public int doSuppliesOrderNotification = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  public int doSuppliesChangeNotification = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  public int doSuppliesChangeRequests = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  public int doTicketNotification = FetchTypes.systemDefault.getValue();
  /**
   * -1 is the value setDefaults restores for both event levels.
   */
  @ObjectPropertyChange
  public int suppressedEventsLevel = -1;
  @ObjectPropertyChange
  public int inconsistentEventsLevel = -1;
  
  /**
   * References to other objects are held as id strings; "-1" is the unset value that setDefaults
   * and the remove* methods write back.
   */
  @ObjectPropertyChange
  public String counterClearingRecipientGroupId =  String.valueOf(-1);
  @ObjectPropertyChange
  public String counterNotificationRecipientGroupId = String.valueOf(-1);
  @ObjectPropertyChange
  public String contingentNotificationRecipientGroupId = String.valueOf(-1);
  @ObjectPropertyChange
  public String contingentClearingNotificationRecipientGroupId = String.valueOf(-1);
  @ObjectPropertyChange
  public String contingentWarningRecipientGroupId = String.valueOf(-1);
  @ObjectPropertyChange
  public String suppliesNotificationRecipientGroupId = String.valueOf(-1);
  @ObjectPropertyChange
  public String serviceGroupId = String.valueOf(-1);
  @ObjectPropertyChange
  public String supplyGroupId = String.valueOf(-1);
  @ObjectPropertyChange
  public String managerGroupId = String.valueOf(-1);

  @ObjectPropertyChange
  public String alertSetId = String.valueOf(-1);
  @ObjectPropertyChange
  public String tonerThresholdId = String.valueOf(-1);
  @ObjectPropertyChange
  public String tonerPackThresholdId = String.valueOf(-1);
  @ObjectPropertyChange
  public String tonerChangeThresholdId = String.valueOf(-1);

  @ObjectPropertyChange
  public String snmpConfigId = String.valueOf(-1);

  /**
   * Kept out of the group's store columns; syncPropertyChanges merges it on its own, keyed by its
   * contractId.
   */
  @StoreMapper.ColumnIgnore
  public Contract contract = new Contract(); 
  @ObjectPropertyChange
  public String contactId = String.valueOf(-1);  
  /**
   * Exposed to JSON as a derived property; resolves contactId through the agent's contact handler
   * locations and can throw on store access or interruption.
   */
  @JsonProperty
  public Contact contact() throws SQLException, InterruptedException {
    return AgentManager.getInstance().getContactHandler(agentId).getLocations().getById(contactId);
  }
  @ObjectPropertyChange
  public int serviceThreshold = 0;
  
  /**
   * Kept out of the group's store columns; syncPropertyChanges matches ranges by their from/to
   * addresses, not by rangeId.
   */
  @StoreMapper.ColumnIgnore
  public IpRangeList ipRanges = new IpRangeList(); 
  @ObjectPropertyChange
  public boolean autoAssign = true;
  @ObjectPropertyChange
  public boolean allowReAssign = true;
  @ObjectPropertyChange
  public boolean autoScan = false;
  @ObjectPropertyChange
  public boolean autoScanLocalAgent = true;

  public int noOfDevices = 0;

  
  /**
   * Converted for XML by TimestampAdapter; null means the record was never stamped, which
   * needsSync treats as needing a sync.
   */
  @XmlJavaTypeAdapter(value = TimestampAdapter.class)
  public Timestamp recordTimestamp;

  /**
   * Resets the listed modes, recipient and threshold references, SNMP config, contact, event
   * levels and autoScanLocalAgent. It does not touch identity, name, manufacturer list, contract,
   * IP ranges, serviceThreshold, autoAssign, allowReAssign or autoScan, and it does not stamp the
   * record.
   */
  public void setDefaults() {

    this.fetchTonerLevels = FetchTypes.systemDefault.getValue();
    this.fetchCounters = FetchTypes.systemDefault.getValue();
    this.fetchColorLevelCounters = FetchTypes.systemDefault.getValue();
    this.fetchTrays = FetchTypes.systemDefault.getValue();
    this.fetchCovers = FetchTypes.systemDefault.getValue();
    this.fetchAlerts = FetchTypes.systemDefault.getValue();
    this.fetchStatus = FetchTypes.systemDefault.getValue();
    this.doCounterClearing = FetchTypes.systemDefault.getValue(); 
    this.doCounterNotification = FetchTypes.systemDefault.getValue();
    this.doContingentNotification = FetchTypes.systemDefault.getValue(); 
    this.doContingentClearingNotification = FetchTypes.systemDefault.getValue();
    this.doContingentWarning = FetchTypes.systemDefault.getValue(); 
    this.doSuppliesNotification = FetchTypes.systemDefault.getValue();  
    this.doSuppliesOrdering = FetchTypes.systemDefault.getValue();
    this.doSuppliesPackOrdering = FetchTypes.systemDefault.getValue();
    this.doSuppliesOrderNotification = FetchTypes.systemDefault.getValue();
    this.doSuppliesChangeNotification = FetchTypes.systemDefault.getValue();
    this.doSuppliesChangeRequests = FetchTypes.systemDefault.getValue();
    this.doTicketNotification = FetchTypes.systemDefault.getValue();
    this.counterClearingRecipientGroupId =  String.valueOf(-1); 
    this.counterNotificationRecipientGroupId = String.valueOf(-1); 
    this.contingentNotificationRecipientGroupId = String.valueOf(-1);
    this.contingentClearingNotificationRecipientGroupId =  String.valueOf(-1);
    this.contingentWarningRecipientGroupId =  String.valueOf(-1);
    this.suppliesNotificationRecipientGroupId =  String.valueOf(-1);
    this.alertSetId = String.valueOf(-1);
    this.tonerThresholdId = String.valueOf(-1);
    this.tonerPackThresholdId = String.valueOf(-1);
    this.tonerChangeThresholdId = String.valueOf(-1);
    this.snmpConfigId = String.valueOf(-1);
    this.contactId = String.valueOf(-1);
    this.serviceGroupId = String.valueOf(-1);
    this.managerGroupId = String.valueOf(-1);
    this.supplyGroupId = String.valueOf(-1);
    this.inconsistentEventsLevel = -1;
    this.suppressedEventsLevel = -1;
    this.autoScanLocalAgent = true;

  }

  /**
   * Stamps the record with the current wall-clock time, in milliseconds.
   */
  public void updateTimestamp() {
    this.recordTimestamp = new Timestamp((new Date()).getTime());
  }  
  
  /**
   * Only moves the timestamp forward; a timestamp never set takes the given one.
   */
  public void updateMaxTimestamp(Timestamp recordTimestamp) {
    // before() is strict, so an equal time keeps the stored value; for example, with 10:00 stored
    // and 09:00 given, 10:00 stays.
    if (this.recordTimestamp == null || this.recordTimestamp.before(recordTimestamp)) {
      this.recordTimestamp = recordTimestamp;
    }
  }

  /**
   * Writes the id into the contract too, so that contract.deviceGroupId and groupId do not drift
   * apart.
   */
  public void updateGroupId(String groupId) {
    this.groupId = groupId;
    this.contract.deviceGroupId = groupId;
  }

  /**
   * Checks run in this order: forceSync, no previous sync, an unstamped record, then a record
   * strictly newer than the last sync; only when all of these fail is agentChanges asked. Example:
   * record 12:05 and last sync 12:00 gives true without consulting the change list.
   */
  public boolean needsSync(boolean forceSync, ObjectChangesList agentChanges, Timestamp lastSyncTimestamp) throws InterruptedException {
    if (forceSync) {
      return true;
    }
    if (lastSyncTimestamp == null) {
      return true;
    }
    if (this.recordTimestamp == null) {
      return true;
    } else {
      if (this.recordTimestamp.compareTo(lastSyncTimestamp) > 0) {
        return true;
      }
    }
    // getSimpleName yields "DeviceGroup", the same type key that syncPropertyChanges uses for its
    // lookups.
    return agentChanges.hasChange(groupId, this.getClass().getSimpleName());
  }

  /**
   * Builds the property changes between the given group and this one under this groupId, then adds
   * a DELETE for each of the given group's ranges that has no range with the same rangeId here.
   * The range is encoded as "fromIp,toIp", which syncPropertyChanges splits back apart.
   */
  public ObjectChangesList buildChangesList(DeviceGroup deviceGroup, String userId) throws NoSuchFieldException, SecurityException, IllegalAccessException, InterruptedException {
    ObjectChangesList changes = ObjectChangesList.buildChangesList(this.groupId, deviceGroup, this, userId);
    for (IpRange slave : deviceGroup.ipRanges) {
      if (this.ipRanges.getById(slave.rangeId) == null) {
        changes.add(new ObjectChange(this.groupId, slave.rangeId, "IpRange", ObjectChange.DELETE, slave.fromIp + "," + slave.toIp, null));
      }
    }
    return changes;
  }

  /**
   * Two-way merge. deviceGroup with agentChanges is the other side, and this with changes is the
   * local side. Scalar properties and the contract are merged first from each side's latest
   * changes. Then each side's IP range deletions are applied to the opposite copy, and only after
   * that are the other side's remaining ranges added here. Because of this order, a range deleted
   * locally is first removed from deviceGroup and so is not added back. Returns true if any step
   * changed something.
   */
  public boolean syncPropertyChanges(DeviceGroup deviceGroup, ObjectChangesList agentChanges, ObjectChangesList changes) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {

    boolean changed = false;
    // The type keys "DeviceGroup" and "Contract" must match the keys under which changes were
    // recorded.
    changed |= ObjectChangesList.syncPropertyChanges(deviceGroup, agentChanges.getMaxChanges(deviceGroup.groupId, "DeviceGroup"), this, changes.getMaxChanges(this.groupId, "DeviceGroup"));
    // Only the contract gets a new timestamp here; this group's recordTimestamp is left as it is.
    if (ObjectChangesList.syncPropertyChanges(deviceGroup.contract, agentChanges.getMaxChanges(deviceGroup.contract.contractId, "Contract"), this.contract, changes.getMaxChanges(this.contract.contractId, "Contract"))) {
      changed = true;
      this.contract.updateTimestamp();
    }

    // deletion entries carry the range as "fromIp,toIp"
    for (ObjectChange deletedVLan : agentChanges.getDeletions(deviceGroup.groupId, "IpRange")) {
      try {
        IpRange searchRange = new IpRange();
        String[] p = deletedVLan.property.split(",");
        searchRange.fromIp = p[0];
        searchRange.toIp = p[1];
        IpRange existingLocalRange = this.ipRanges.getByRange(searchRange) ;
        this.ipRanges.removeById(existingLocalRange.rangeId);
        changed = true;
      } catch (Exception e) {

      }
    }

    // Local deletions are removed from the other side's copy, so the addition loop below does not
    // bring them back.
    for (ObjectChange deletedLocalVLan : changes.getDeletions(this.groupId, "IpRange")) {
      try {
        IpRange searchRange = new IpRange();
        String[] p = deletedLocalVLan.property.split(",");
        searchRange.fromIp = p[0];
        searchRange.toIp = p[1];
        IpRange existingRemoteRange = deviceGroup.ipRanges.getByRange(searchRange) ;
        deviceGroup.ipRanges.removeById(existingRemoteRange.rangeId);
        changed = true;
      } catch (Exception e) {
      }
    }

    // A range is added only when no local range has the same from/to addresses, so ranges with
    // matching addresses are not duplicated.
    for (IpRange vLan : deviceGroup.ipRanges) {
      if (this.ipRanges.getByRange(vLan) == null) {
        this.ipRanges.add(vLan);
        changed = true;
      }
    }    
    return changed;
  }
  
  /**
   * Resets to "-1" each reference that equals the deleted group's id. Example: supplyGroupId "7"
   * with deleted group "7" becomes "-1", the record is stamped and persisted. When nothing
   * matches, nothing is written.
   */
  public void removeRecipientGroup(RecipientGroup recipientGroup) throws Exception {
    boolean changed = false;
    if (this.serviceGroupId.equals(recipientGroup.groupId)) {
      this.serviceGroupId = String.valueOf(-1);
      changed = true;
    }
    if (this.supplyGroupId.equals(recipientGroup.groupId)) {
      this.supplyGroupId = String.valueOf(-1);
      changed = true;
    }
    if (this.serviceGroupId.equals(recipientGroup.groupId)) {
      this.serviceGroupId = String.valueOf(-1);
      changed = true;
    }
    if (this.managerGroupId.equals(recipientGroup.groupId)) {
      this.managerGroupId = String.valueOf(-1);
      changed = true;
    }
    if (this.counterClearingRecipientGroupId.equals(recipientGroup.groupId)) {
      this.counterClearingRecipientGroupId = String.valueOf(-1);
      changed = true;
    }
    if (this.counterNotificationRecipientGroupId.equals(recipientGroup.groupId)) {
      this.counterNotificationRecipientGroupId = String.valueOf(-1);
      changed = true;
    }
    if (this.contingentNotificationRecipientGroupId.equals(recipientGroup.groupId)) {
      this.contingentNotificationRecipientGroupId = String.valueOf(-1);
      changed = true;
    }
    if (this.contingentClearingNotificationRecipientGroupId.equals(recipientGroup.groupId)) {
      this.contingentClearingNotificationRecipientGroupId = String.valueOf(-1);
      changed = true;
    }
    if (this.contingentWarningRecipientGroupId.equals(recipientGroup.groupId)) {
      this.contingentWarningRecipientGroupId = String.valueOf(-1);
      changed = true;
    }
    if (this.suppliesNotificationRecipientGroupId.equals(recipientGroup.groupId)) {
      this.suppliesNotificationRecipientGroupId = String.valueOf(-1);
      changed = true;
    }
    // The stamp comes before persisting, so the stored record carries a time newer than the last
    // sync and needsSync reports it next time.
    if (changed) {
      this.updateTimestamp();
      AgentManager.getInstance().getStoreHandler(this.agentId).persistDeviceGroup(this);
    }
  }

  /**
   * Same pattern as removeRecipientGroup, for the single location reference contactId.
   */
  public void removeLocation(Location location) throws Exception {
    boolean changed = false;
    if (this.contactId.equals(location.contactId)) {
      this.contactId = String.valueOf(-1);
      changed = true;
    }
    if (changed) {
      this.updateTimestamp();
      AgentManager.getInstance().getStoreHandler(this.agentId).persistDeviceGroup(this);
    }
  }

  /**
   * Compares the deleted threshold's id with tonerThresholdId and with tonerChangeThresholdId,
   * resets each one that matches, then stamps and persists the record once.
   */
  public void removeTonerThresholdValue(TonerThresholdValue thresholdValue) throws Exception {
    boolean changed = false;
    if (this.tonerThresholdId.equals(thresholdValue.thresholdId)) {
      this.tonerThresholdId = String.valueOf(-1);
      changed = true;
    }
    if (this.tonerChangeThresholdId.equals(thresholdValue.thresholdId)) {
      this.tonerChangeThresholdId = String.valueOf(-1);
      changed = true;
    }
    if (changed) {
      this.updateTimestamp();
      AgentManager.getInstance().getStoreHandler(this.agentId).persistDeviceGroup(this);
    }
  }  
  
  public boolean hasIpRanges() {
    return this.ipRanges.size()  >0;
  }  

  /**
   * The input is trimmed and upper-cased, and each comma-separated entry is trimmed and compared
   * case-insensitively. Example: "HP, Canon" with " canon " gives true. Note that a null
   * assignManufacturer is written back as "". An empty list splits to one empty entry, so it
   * matches a null or blank manufacturer.
   */
  public boolean isManufacturerMatch(String manufacturer) {
    boolean ret = false;
    if (this.assignManufacturer == null) {
      this.assignManufacturer = "";
    }
    if (manufacturer == null) {
      manufacturer = "";
    }
    manufacturer = manufacturer.trim().toUpperCase();
    String[] as = this.assignManufacturer.toUpperCase().split(",");
    for (String am : as) {
      if (am.trim().equalsIgnoreCase(manufacturer)) {
        ret = true;
        break;
      }
    }
    return ret;
  }
  
  /**
   * Returns true at the first range whose isInRange accepts the address; with no ranges the result
   * is false.
   */
  public boolean isIpRangeMatch(String ipAddress) {
    boolean ret = false;

    if (this.ipRanges.size() > 0) {
      for (IpRange range : this.ipRanges) {
        ret = range.isInRange(ipAddress);
        if (ret) {
          break;
        }
      }
    }
    return ret;
  }
}
