/*
 * Holds one monitored device of an agent: its identity, its per-device settings and an optional
 * PrintDevice that owns toners, counters, trays, covers, console and contract. Most settings are
 * tri-state FetchTypes values or ids using the "-1" sentinel, and the is…/get… resolvers check the
 * device, then its DeviceGroup, then the agent's configuration reached through AgentManager. Scan
 * results arrive as a second NetworkDevice and are merged under this object's write lock by
 * updateScannedData or updateScannedDataShort. Sync runs through recordTimestamp and an
 * ObjectChangesList: needsSync decides, cloneForSync builds a reduced copy under read locks, and
 * buildChangesList and syncPropertyChanges move property changes between copies.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import components.base.locking.ReadWriteLockObject;
import components.base.log.LogManager;
import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.changedItems.TrackChangedItem;
import components.common.contacts.Contact;
import components.common.contacts.ContactTypes;
import components.common.mapper.StoreMapper;
import components.common.net.NetworkTypeEnum;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.configuration.SnmpSetting;
import components.core.contacts.Location;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.device.alerts.AlertFilterSet;
import components.core.device.alerts.AlertHandlingSet;
import components.core.device.alerts.AlertLocationSet;
import components.core.device.alerts.AlertLocations;
import components.core.device.definition.CounterIndex;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.FetchTypes;
import components.core.device.enums.SupplyEventLevels;
import components.core.device.enums.TrackingWarningFlags;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.snmp.SnmpCore;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB requires every mapped property to appear in propOrder, so a new public field must be added
 * to this list or marked XmlTransient, as deleted, preGroupId and the runtime-only fields further
 * down are. The order listed here is the element order written to XML.
 */
@XmlRootElement
@StoreMapper.Entity
@XmlType(
	propOrder = {
		"agentId",
		"customerNo",
		"customerName",
		"snmpDebug",
		"deviceId",
		"managed",
		"mainDeviceIndex",
		"netInterfaceIndex",
		"groupId",
		"name",
		"hostName",
		"ipAddress",
		"ipAddressType",
		"macAddress",
		"manufacturer",
		"model",
		"sysDescription",
		"deviceDescription",
		"location",
		"contact",
		"deviceType",
		"trackingWarningFlags",
		"upTime",
		"isReachable",
		"useLicense",
		"hasLicense",
		"contingentLow",
		"fetchTonerLevels",
		"fetchCounters",
		"fetchColorLevelCounters",
		"fetchExtendedCounters",
		"fetchTrays",
		"fetchCovers",
		"fetchAlerts",
		"fetchStatus",
		"doCounterClearing",
		"doCounterNotification",
		"doContingentWarning",
		"doContingentNotification",
		"doContingentClearingNotification",
		"doSuppliesOrdering",
		"doSuppliesOrderNotification",
		"doSuppliesNotification",
		"doSuppliesChangeNotification",
		"doSuppliesChangeRequests",
		"doTicketNotification",
		"counterClearingRecipientGroupId",
		"counterNotificationRecipientGroupId",
		"contingentNotificationRecipientGroupId",
		"contingentClearingNotificationRecipientGroupId",
		"contingentWarningRecipientGroupId",
		"suppliesNotificationRecipientGroupId",
		"serviceGroupId",
		"supplyGroupId",
		"managerGroupId",
		"tonerThresholdId",
		"tonerPackThresholdId",
		"tonerChangeThresholdId",
		"alertSetId",
		"snmpConfigId",
		"contactId",
		"serviceThreshold",
		"maxThreshold",
		"contractType",
		"contractNo",
		"servicePartner",
		"salesInfo",
		"administrationInfo",
		"customerInfo",
		"useStatusWidget",
		"statusWidgetDeployed",
		"serviceInfo",
		"serviceInfoShort",
		"serviceInfoStatus",
		"supplyInfo",
		"supplyInfoShort",
		"supplyInfoStatus",
		"deviceAdded",
		"lastIpUpdate",
		"lastDescriptionUpdate",
		"recordTimestamp",
		"printDevice",
		"building",
		"floor",
		"room",
		"cmanufacturer",
		"cmodel",
		"reference1",
		"reference2",
		"reference3",
		"suppressedEventsLevel",
		"inconsistentEventsLevel",
		"eventState",
		"inactive",
		"extServiceTypes",
		"doSuppliesPackOrdering"})
public class NetworkDevice extends ReadWriteLockObject implements Serializable {

	private static final long serialVersionUID = 1L;

	// The no-argument constructor leaves agentId null. cloneForSync uses it and then fills every
	// field through BeanUtils.copyObject.
	private NetworkDevice() {
	}

	// Every lookup that goes through AgentManager passes agentId, so a device built here must keep
	// this id for its group, config, contact and store calls to resolve.
	public NetworkDevice(String agentId) {
		this.agentId = agentId;
	}

	public String agentId;

	// Changing the agent id is pushed down to every toner and every input tray of the print
	// device, so their agent-scoped lookups follow the device. Output trays, covers and counters
	// are not touched here.
	public void setAgentId(String agentId) {
		this.agentId = agentId;
		// A device without a print device has no parts, so only the field is set.
		if (printDevice != null) {
			for (Toner toner : printDevice.toners) {
				toner.setAgentId(agentId);
			}
			for (InputTray tray : printDevice.inputTrays) {
				tray.agentId = agentId;
			}
		}
	}

	public String customerNo;
	public String customerName;
	public boolean snmpDebug = false;

	public String deviceId;

	@ObjectPropertyChange()
	public boolean managed = false;
	@ObjectPropertyChange()
	public boolean inactive = false;

	// Kept only in memory: it is excluded from XML, so it does not survive marshalling.
	@XmlTransient
	public boolean deleted = false;

	// These indexes are stored and serialized as plain values. No method in this class reads them.
	public int mainDeviceIndex = 1;
	public int netInterfaceIndex = 0;
	@ObjectPropertyChange()
	public String groupId = "0";
	// Second group id, consulted only by getSnmpSetting when groupId resolves to no group. It is
	// excluded from XML.
	@XmlTransient
	public String preGroupId = "0";
	@ObjectPropertyChange()
	public String name;
	@ObjectPropertyChange()
	public String hostName;
	@ObjectPropertyChange()
	public String ipAddress;
	// Exposed to JSON as a computed property. It performs the same device-handler lookup as
	// getGroupName on every serialization, and yields an empty string when no group is found.
	@JsonProperty
	public String groupName() {
		return getGroupName();
	}
	// Holds a NetworkTypeEnum value. ipAddressTypeDesc maps it back to a display name through
	// NetworkTypeEnum.get.
	public int ipAddressType = NetworkTypeEnum.IPV4.getValue();
	@ObjectPropertyChange()
	public String macAddress;
	
	@ObjectPropertyChange()
	public String manufacturer;
	
	@ObjectPropertyChange()
	public String model;
	@JsonProperty
	public String ipAddressTypeDesc() {
		return NetworkTypeEnum.get(ipAddressType).getName();
	}
	// When cmanufacturer or cmodel is non-empty, it replaces the scanned manufacturer or model in
	// both scan-merge methods. This keeps a manually set value across rescans.
	@ObjectPropertyChange()
	public String cmanufacturer = "";

	@ObjectPropertyChange()
	public String cmodel = "";
	public String sysDescription;
	public String deviceDescription;
	
	// Joins the two fields with a single space. A null part is printed as the text "null", per
	// Java string concatenation.
	@JsonProperty
	public String fullModel() {
		return manufacturer + " " + model;
	}

	@ObjectPropertyChange()
	@DeviceSwapProperty()
	@TrackChangedItem
	public String location = "";
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	@TrackChangedItem
	public String building = "";
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	@TrackChangedItem
	public String floor = "";

	@ObjectPropertyChange()
	@DeviceSwapProperty()
	@TrackChangedItem
	public String room = "";

	@ObjectPropertyChange()
	@DeviceSwapProperty()
	@TrackChangedItem
	public String contact = "";
	// Holds a DeviceTypes value. isPrinter and the log-selection step in updateScannedData compare
	// against it.
	public int deviceType = DeviceTypes.Unknown.getValue();
	@JsonProperty()
	public String deviceTypeDesc(){
		return DeviceTypes.get(deviceType).name();
	}
	// A bit set of TrackingWarningFlags. updateScannedData sets or clears the inconsistent-level
	// bit, and isDeviceValidateError tests the validate bit.
	public int trackingWarningFlags = 0;
	public long upTime;
	@JsonProperty()
	public String trackingWarningDesc(){
		return TrackingWarningFlags.getText(trackingWarningFlags);
	}
	public boolean isReachable = false;
	@ObjectPropertyChange()
	public boolean useLicense = true;
	public boolean hasLicense = false;
	public boolean contingentLow = false;
	
	// Each fetch… and do… setting holds FetchTypes.yes, no or systemDefault. systemDefault defers
	// first to the device group and then to the agent's tracking or notification configuration, as
	// the matching is… methods show.
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int fetchTonerLevels = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int fetchCounters = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int fetchColorLevelCounters = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int fetchExtendedCounters = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int fetchTrays = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int fetchCovers = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int fetchAlerts = FetchTypes.systemDefault.getValue();
	
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int fetchStatus = FetchTypes.systemDefault.getValue();

	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int doCounterClearing = FetchTypes.systemDefault.getValue();

	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int doCounterNotification = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int doContingentWarning = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int doContingentNotification = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int doContingentClearingNotification = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int doSuppliesOrdering = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int doSuppliesPackOrdering = FetchTypes.systemDefault.getValue();

	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int doSuppliesOrderNotification = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int doSuppliesNotification = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int doSuppliesChangeNotification = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int doSuppliesChangeRequests = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int doTicketNotification = FetchTypes.systemDefault.getValue();

	// A value of -1 makes getSuppressedEvenLevel and getInconsistentEvenLevel fall back to the
	// group value and then to the event configuration. Any other value is used directly as a
	// SupplyEventLevels value.
	@ObjectPropertyChange()
	public int suppressedEventsLevel = -1;
	@ObjectPropertyChange()
	public int inconsistentEventsLevel = -1;

	// Each id below stores the text "-1" to mean "not set on this device". The get… resolvers then
	// substitute the group's id and, for most of them, the notification configuration's id. The
	// remove… methods reset an id to "-1" when the referenced object is deleted.
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public String counterClearingRecipientGroupId = String.valueOf(-1);
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public String counterNotificationRecipientGroupId = String.valueOf(-1);
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public String contingentNotificationRecipientGroupId = String.valueOf(-1);
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public String contingentClearingNotificationRecipientGroupId = String.valueOf(-1);
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public String contingentWarningRecipientGroupId = String.valueOf(-1);

	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public String suppliesNotificationRecipientGroupId = String.valueOf(-1);
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public String serviceGroupId = String.valueOf(-1);

	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public String supplyGroupId = String.valueOf(-1);

	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public String managerGroupId = String.valueOf(-1);

	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public String tonerThresholdId = String.valueOf(-1);

	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public String tonerPackThresholdId = String.valueOf(-1);

	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public String tonerChangeThresholdId = String.valueOf(-1);

	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public String alertSetId = String.valueOf(-1);

	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public String snmpConfigId = String.valueOf(-1);

	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public String contactId = String.valueOf(-1);

	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int serviceThreshold = 0;
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int maxThreshold = 0;
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public int contractType = 0;
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public String contractNo = "";
	@ObjectPropertyChange()
	@DeviceSwapProperty()
	public String servicePartner = "";
	@ObjectPropertyChange()
	public String salesInfo = "";
	@ObjectPropertyChange()
	public String administrationInfo = "";
	@ObjectPropertyChange()
	public String customerInfo = "";
	@ObjectPropertyChange()
	public boolean useStatusWidget;

	public boolean statusWidgetDeployed;
	
	@ObjectPropertyChange()
	public String serviceInfo = "";

	@ObjectPropertyChange()
	public String serviceInfoShort = "";
	
	@ObjectPropertyChange()
	public int serviceInfoStatus;

	@ObjectPropertyChange()
	public String supplyInfo = "";

	@ObjectPropertyChange()
	public String supplyInfoShort = "";

	@ObjectPropertyChange()
	public int supplyInfoStatus;



	// These timestamps are converted through TimestampAdapter when written to and read from XML.
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp deviceAdded;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastIpUpdate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastDescriptionUpdate;
	
	@ObjectPropertyChange()
	public String reference1 = "";
	@ObjectPropertyChange()
	public String reference2 = "";
	@ObjectPropertyChange()
	public String reference3 = "";
	
	@ObjectPropertyChange()
	public int eventState;
	
	@ObjectPropertyChange()
	public int extServiceTypes = 0;
	
	// Marks the last local change. updateTimestamp sets it to now, updateMaxTimestamp only moves
	// it forward, and needsSync compares it with the last sync time.
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;
	// Excluded from store columns and unwrapped into the device's JSON object, so its properties
	// appear at the same level as the device's own. It is null for devices that never called
	// initPrintDevice.
	@StoreMapper.ColumnIgnore
	@JsonUnwrapped
	public PrintDevice printDevice;
	// Filled by the static set…Options methods before an update run. It is kept out of the store,
	// XML and JSON.
	@StoreMapper.ColumnIgnore
	@XmlTransient
	@JsonIgnore
	public DeviceUpdateOptions updateOptions;
	@StoreMapper.ColumnIgnore
	@XmlTransient
	@JsonIgnore
	public boolean forcePrinter = false;
	@StoreMapper.ColumnIgnore
	@XmlTransient
	@JsonIgnore
	public CounterIndex counterIdx;

	// The new id is passed on to the print device, which carries it to the parts it holds, so
	// stored rows stay keyed to this device.
	public void updateDeviceId(String deviceId) {
		this.deviceId = deviceId;
		if (printDevice != null) {
			printDevice.updateDeviceId(deviceId);
		}
	}

	// Only the source device's read lock is taken, not this device's write lock. Callers that
	// share the target must guard it themselves. Both copies assume a non-null print device on
	// each side.
	public void cloneFrom(NetworkDevice device) throws IllegalAccessException, NoSuchFieldException, InterruptedException {
		device.getReadLock();
		try {
			// The device fields are copied first, then the print device fields into this object's
			// existing PrintDevice, so the reference to this device's own PrintDevice is
			// preserved.
			BeanUtils.copyObject(device, this, true);
			BeanUtils.copyObject(device.printDevice, printDevice, true);
		} finally {
			device.releaseReadLock();
		}
	}
	
	// Reports true as soon as one toner has a positive possibleChangeLifecount. updateScannedData
	// logs that count while a supply change is still awaiting confirmation. This method assumes
	// printDevice is set.
	public boolean hasHoldedChange() {
		for (Toner toner : printDevice.toners) {
			if (toner.possibleChangeLifecount > 0) {
				return true;
			}
		}
		return false;
	}

	// Builds a detached copy for synchronisation while holding this device's read lock. Toners are
	// copied into new objects, and only those whose needsSync is true are included. Input trays,
	// output trays, covers and console go in only when includePrintDeviceParts is true, and they
	// are added by reference, not copied.
	public NetworkDevice cloneForSync(boolean fullSync, boolean includePrintDeviceParts, ObjectChangesList objectChangesList, Timestamp lastTimestamp) throws IllegalAccessException, NoSuchFieldException, InterruptedException {
		NetworkDevice clonedDevice = new NetworkDevice();
		getReadLock();
		try {
			BeanUtils.copyObject(this, clonedDevice, true);
			// Re-assigned explicitly after the bean copy so that the clone carries the original
			// record time that needsSync compares against.
			clonedDevice.recordTimestamp = recordTimestamp;
			if (printDevice != null) {
				// The clone must have its own PrintDevice before the copy, because copyObject
				// writes into an existing target object.
				clonedDevice.initPrintDevice();
				BeanUtils.copyObject(printDevice, clonedDevice.printDevice, true);
				clonedDevice.printDevice.contract = printDevice.contract;
				if (printDevice.toners != null) {
					printDevice.toners.getReadLock();
					try {
						for (Toner toner : printDevice.toners) {
							// Toners always use the non-full test (true) together with
							// lastTimestamp, whatever fullSync says. Trays, covers and console, by
							// contrast, pass fullSync through.
							if (toner.needsSync(true, lastTimestamp) == true) {
								// Each cloned toner gets the clone as its parent and has nullPart
								// set, so the clone never points back at this device through its
								// toners.
								Toner clonedToner = new Toner(clonedDevice, agentId);
								BeanUtils.copyObject(toner, clonedToner, true);
								clonedToner.nullPart = true;
								clonedToner.recordTimestamp = toner.recordTimestamp;
								clonedDevice.printDevice.toners.add(clonedToner);
							}
						}
					} finally {
						printDevice.toners.releaseReadLock();
					}
				}
				if (includePrintDeviceParts == true) {
					printDevice.inputTrays.getReadLock();
					try {
						for (InputTray inputTray : printDevice.inputTrays) {
							if (inputTray.needsSync(fullSync, lastTimestamp) == true) {
								clonedDevice.printDevice.inputTrays.add(inputTray);
							}
						}
					} finally {
						printDevice.inputTrays.releaseReadLock();
					}
					printDevice.outputTrays.getReadLock();
					try {
						for (OutputTray outputTray : printDevice.outputTrays) {
							if (outputTray.needsSync(fullSync, lastTimestamp) == true) {
								clonedDevice.printDevice.outputTrays.add(outputTray);
							}
						}
					} finally {
						printDevice.outputTrays.releaseReadLock();
					}
					printDevice.covers.getReadLock();
					try {
						for (Cover cover : printDevice.covers) {
							if (cover.needsSync(fullSync, lastTimestamp) == true) {
								clonedDevice.printDevice.covers.add(cover);
							}
						}
					} finally {
						printDevice.covers.releaseReadLock();
					}
					// Cleared first, so a console that does not need sync is left out of the clone
					// rather than inherited from the bean copy.
					clonedDevice.printDevice.console = null;
					if (printDevice.console.needsSync(fullSync, lastTimestamp) == true) {
						clonedDevice.printDevice.console = printDevice.console;
					}
				}
			}
		} finally {
			releaseReadLock();
		}

		return clonedDevice;
	}

	// The checks run from cheapest to costliest. Sync is needed when syncAll is set, when either
	// timestamp is null, when this record is newer than lastTimestamp, or when the contract needs
	// sync. Otherwise the change list is asked whether it holds an entry for this deviceId under
	// the class's simple name, "NetworkDevice".
	public boolean needsSync(boolean syncAll, ObjectChangesList objectChangesList, Timestamp lastTimestamp) throws InterruptedException {
		if (syncAll == true) {
			return true;
		}
		if (lastTimestamp == null) {
			return true;
		}
		if (recordTimestamp == null) {
			return true;
		}
		// For example, a record stamped one second after lastTimestamp gives compareTo > 0 and
		// returns true. An equal stamp falls through to the remaining checks.
		if (recordTimestamp.compareTo(lastTimestamp) > 0) {
			return true;
		}
		if (printDevice != null) {
			if (printDevice.contract.needsSync(syncAll, objectChangesList, lastTimestamp) == true) {
				return true;
			}
		}

		return objectChangesList.hasChange(deviceId, this.getClass().getSimpleName());
	}

	// Network printers and the three local-agent device types all count as printers. Every other
	// DeviceTypes value returns false.
	public boolean isPrinter() {
		return deviceType == DeviceTypes.NetworkPrinter.getValue()
			|| deviceType == DeviceTypes.KyoLocalAgent.getValue()
			|| deviceType == DeviceTypes.SCLocalAgent.getValue()
			|| deviceType == DeviceTypes.SCPushLocalAgent.getValue();
	}

	// Creates the PrintDevice only once. Existing parts are never replaced by a later call.
	public void initPrintDevice() {
		if (printDevice == null) {
			printDevice = new PrintDevice(this);
		}
	}

	// Returns ": " followed by the IP address.
	@Override
	public String getLogId() {
		return ": " + ipAddress;
	}

	// The argument is ignored. The print device is always re-parented to this instance, which
	// restores the back link after deserialisation or copying.
	public void setParent(Object parent) {
		if (printDevice != null) {
			printDevice.setParent(this);
		}
	}

	// When StringUtils.isNullOrEmpty0 reports groupId as empty, the handler is not consulted and
	// null is returned. Otherwise the result is whatever the agent's device handler holds for that
	// id, which may also be null.
	@XmlTransient
	public DeviceGroup getGroup() {
		if (StringUtils.isNullOrEmpty0(groupId) == true) {
			return null;
		}
		return AgentManager.getInstance().getDeviceHandler(agentId).getGroupById(groupId);
	}

	@XmlTransient
	public DeviceGroup getPreGroup() {
		if (StringUtils.isNullOrEmpty0(preGroupId) == true) {
			return null;
		}
		return AgentManager.getInstance().getDeviceHandler(agentId).getGroupById(preGroupId);
	}

	// Never returns null: an unset id or an unknown group both give an empty string.
	@XmlTransient
	public String getGroupName() {
		if (StringUtils.isNullOrEmpty0(groupId)) {
			return "";
		}
		DeviceGroup group = AgentManager.getInstance().getDeviceHandler(agentId).getGroupById(groupId);
		if (group != null) {
			return group.groupName;
		} else {
			return "";
		}
	}

	// On a sub-agent the device's own id is passed to the notification config as it is, with no
	// group or config fallback, so "-1" is looked up literally there.
	@XmlTransient
	public TonerThresholdValue getTonerOrderThresholdValue() {
		String tonerThresholdValueId = tonerThresholdId;
		if (AgentManager.getInstance().isSubAgent()) {
			return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdValue(tonerThresholdValueId);
		}
		// Fallback chain: device id, then the group's id if the device's is "-1", then the
		// config-wide id if that is still "-1". For example, device "-1" with group "5" resolves
		// to "5" and never consults the config.
		if (tonerThresholdValueId.equals(String.valueOf(-1))) {
			DeviceGroup group = getGroup();
			if (group != null) {
				tonerThresholdValueId = group.tonerThresholdId;
			}
		}
		if (tonerThresholdValueId.equals(String.valueOf(-1))) {
			tonerThresholdValueId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdId();
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdValue(tonerThresholdValueId);
	}
	
	// Uses the same chain as getTonerOrderThresholdValue but returns only the resolved id, and has
	// no sub-agent shortcut.
	@XmlTransient
	public String getTonerOrderThresholdId() {
		String tonerThresholdValueId = tonerThresholdId;
		if (tonerThresholdValueId.equals(String.valueOf(-1))) {
			DeviceGroup group = getGroup();
			if (group != null) {
				tonerThresholdValueId = group.tonerThresholdId;
			}
		}
		if (tonerThresholdValueId.equals(String.valueOf(-1))) {
			tonerThresholdValueId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdId();
		}
		return tonerThresholdValueId;
	}


	// Unlike the order threshold, a sub-agent gets null here instead of a lookup.
	@XmlTransient
	public TonerThresholdValue getTonerOrderPackThresholdValue() {
		if (AgentManager.getInstance().isSubAgent()) {
			return null;
		}
		String tonerThresholdValueId = tonerPackThresholdId;
		if (tonerThresholdValueId.equals(String.valueOf(-1))) {
			DeviceGroup group = getGroup();
			if (group != null) {
				tonerThresholdValueId = group.tonerPackThresholdId;
			}
		}
		if (tonerThresholdValueId.equals(String.valueOf(-1))) {
			tonerThresholdValueId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerPackThresholdId();
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdValue(tonerThresholdValueId);
	}

	// Resolves the change-threshold id through device, group and config in that order, then looks
	// it up in the same threshold table as the order values.
	@XmlTransient
	public TonerThresholdValue getTonerChangeThresholdValue() {
		if (AgentManager.getInstance().isSubAgent()) {
			return null;
		}
		String tonerChangeThresholdValueId = tonerChangeThresholdId;
		if (tonerChangeThresholdValueId.equals(String.valueOf(-1))) {
			DeviceGroup group = getGroup();
			if (group != null) {
				tonerChangeThresholdValueId = group.tonerChangeThresholdId;
			}
		}
		if (tonerChangeThresholdValueId.equals(String.valueOf(-1))) {
			tonerChangeThresholdValueId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerChangeThresholdId();
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdValue(tonerChangeThresholdValueId);
	}

	// Every do… resolver returns false on a sub-agent. Those based on counters also return false
	// when counter fetching resolves to false, so a yes set on the device cannot override disabled
	// counter collection.
	@XmlTransient
	public boolean isDoCounterClearing() {
		if (AgentManager.getInstance().isSubAgent()) {
			return false;
		}
		if (this.isFetchCounters() == false) {
			return false;
		}
		if (doCounterClearing == FetchTypes.yes.getValue()) {
			return true;
		}
		if (doCounterClearing == FetchTypes.no.getValue()) {
			return false;
		}
		// Reached only while the device value is systemDefault. A group that is also
		// systemDefault, or no group at all, hands the decision to the notification configuration.
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.doCounterClearing == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.doCounterClearing == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoCounterClearing();
	}

	@XmlTransient
	public boolean isDoCounterNotification() {
		if (AgentManager.getInstance().isSubAgent()) {
			return false;
		}
		if (this.isFetchCounters() == false) {
			return false;
		}
		if (doCounterNotification == FetchTypes.yes.getValue()) {
			return true;
		}
		if (doCounterNotification == FetchTypes.no.getValue()) {
			return false;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.doCounterNotification == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.doCounterNotification == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoCounterNotification();
	}

	@XmlTransient
	public boolean isDoContingentNotification() {
		if (AgentManager.getInstance().isSubAgent()) {
			return false;
		}
		if (this.isFetchCounters() == false) {
			return false;
		}
		if (doContingentNotification == FetchTypes.yes.getValue()) {
			return true;
		}
		if (doContingentNotification == FetchTypes.no.getValue()) {
			return false;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.doContingentNotification == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.doContingentNotification == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoContingentNotification();
	}

	@XmlTransient
	public boolean isDoContingentClearingNotification() {
		if (AgentManager.getInstance().isSubAgent()) {
			return false;
		}
		if (this.isFetchCounters() == false) {
			return false;
		}
		if (doContingentClearingNotification == FetchTypes.yes.getValue()) {
			return true;
		}
		if (doContingentClearingNotification == FetchTypes.no.getValue()) {
			return false;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.doContingentClearingNotification == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.doContingentClearingNotification == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoContingentClearingNotification();
	}

	@XmlTransient
	public boolean isDoContingentWarning() {
		if (AgentManager.getInstance().isSubAgent()) {
			return false;
		}
		if (this.isFetchCounters() == false) {
			return false;
		}
		if (doContingentWarning == FetchTypes.yes.getValue()) {
			return true;
		}
		if (doContingentWarning == FetchTypes.no.getValue()) {
			return false;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.doContingentWarning == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.doContingentWarning == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoContingentWarning();
	}

	// The supplies resolvers are gated on toner-level fetching instead of counter fetching.
	@XmlTransient
	public boolean isDoSuppliesOrdering() {
		if (AgentManager.getInstance().isSubAgent()) {
			return false;
		}
		if (this.isFetchTonerLevels() == false) {
			return false;
		}
		if (doSuppliesOrdering == FetchTypes.yes.getValue()) {
			return true;
		}
		if (doSuppliesOrdering == FetchTypes.no.getValue()) {
			return false;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.doSuppliesOrdering == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.doSuppliesOrdering == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoSuppliesOrdering();
	}

	@XmlTransient
	public boolean isDoSuppliesPackOrdering() {
		if (AgentManager.getInstance().isSubAgent()) {
			return false;
		}
		if (this.isFetchTonerLevels() == false) {
			return false;
		}
		if (doSuppliesPackOrdering == FetchTypes.yes.getValue()) {
			return true;
		}
		if (doSuppliesPackOrdering == FetchTypes.no.getValue()) {
			return false;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.doSuppliesPackOrdering == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.doSuppliesPackOrdering == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoSuppliesPackOrdering();
	}

	// Both the ordering flag and the notification flag must be yes at the same level for an early
	// true. Either one set to no ends with false. For example, device ordering yes with
	// notification systemDefault passes neither test and moves on to the group. With no decision
	// there, the config needs both of its flags true.
	@XmlTransient
	public boolean isDoSuppliesOrderNotification() {
		if (AgentManager.getInstance().isSubAgent()) {
			return false;
		}
		if (this.isFetchTonerLevels() == false) {
			return false;
		}
		if ((doSuppliesOrdering == FetchTypes.yes.getValue())
				&& (doSuppliesOrderNotification == FetchTypes.yes.getValue())) {
			return true;
		}
		if (doSuppliesOrdering == FetchTypes.no.getValue()) {
			return false;
		}
		if (doSuppliesOrderNotification == FetchTypes.no.getValue()) {
			return false;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if ((group.doSuppliesOrdering == FetchTypes.yes.getValue())
					&& (group.doSuppliesOrderNotification == FetchTypes.yes.getValue())) {
				return true;
			}
			if (group.doSuppliesOrdering == FetchTypes.no.getValue()) {
				return false;
			}
			if (group.doSuppliesOrderNotification == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoSuppliesOrdering() && AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoSuppliesOrderNotification();
	}

	@XmlTransient
	public boolean isDoSuppliesNotification() {
		if (AgentManager.getInstance().isSubAgent()) {
			return false;
		}
		if (this.isFetchTonerLevels() == false) {
			return false;
		}
		if (doSuppliesNotification == FetchTypes.yes.getValue()) {
			return true;
		}
		if (doSuppliesNotification == FetchTypes.no.getValue()) {
			return false;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.doSuppliesNotification == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.doSuppliesNotification == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoSuppliesNotification();
	}

	@XmlTransient
	public boolean isDoSuppliesChangeNotification() {
		if (AgentManager.getInstance().isSubAgent()) {
			return false;
		}
		if (this.isFetchTonerLevels() == false) {
			return false;
		}
		if (doSuppliesChangeNotification == FetchTypes.yes.getValue()) {
			return true;
		}
		if (doSuppliesChangeNotification == FetchTypes.no.getValue()) {
			return false;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.doSuppliesChangeNotification == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.doSuppliesChangeNotification == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoSuppliesChangeNotification();
	}

	@XmlTransient
	public boolean isDoSuppliesChangeRequests() {
		if (AgentManager.getInstance().isSubAgent()) {
			return false;
		}
		if (this.isFetchTonerLevels() == false) {
			return false;
		}
		if (doSuppliesChangeRequests == FetchTypes.yes.getValue()) {
			return true;
		}
		if (doSuppliesChangeRequests == FetchTypes.no.getValue()) {
			return false;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.doSuppliesChangeRequests == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.doSuppliesChangeRequests == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoSuppliesChangeRequests();
	}

	// Ticket notification has no fetch gate. Only the sub-agent check comes before the device,
	// group and config chain.
	@XmlTransient
	public boolean isDoTicketNotification() {
		if (AgentManager.getInstance().isSubAgent()) {
			return false;
		}
		if (doTicketNotification == FetchTypes.yes.getValue()) {
			return true;
		}
		if (doTicketNotification == FetchTypes.no.getValue()) {
			return false;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.doTicketNotification == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.doTicketNotification == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoTicketNotification();
	}

	// Has no per-device or group setting. Apart from the sub-agent check, the configuration alone
	// decides.
	@XmlTransient
	public boolean isDoTrayLevelNotification() {
		if (AgentManager.getInstance().isSubAgent()) {
			return false;
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoTrayLevelNotification();
	}

	// The first level that is not -1 wins: device, then group, then the event configuration. The
	// config value is passed to SupplyEventLevels.get without a -1 check.
	@XmlTransient
	public SupplyEventLevels getSuppressedEvenLevel() {
		if (suppressedEventsLevel != -1) {
			return SupplyEventLevels.get(suppressedEventsLevel);
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.suppressedEventsLevel != -1) {
				return SupplyEventLevels.get(group.suppressedEventsLevel);
			}
		}

		return SupplyEventLevels.get(AgentManager.getInstance().getConfigHandler(agentId).getEventConfig().getSuppressedEventsLevel());
	}

	@XmlTransient
	public SupplyEventLevels getInconsistentEvenLevel() {
		if (inconsistentEventsLevel != -1) {
			return SupplyEventLevels.get(inconsistentEventsLevel);
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.inconsistentEventsLevel != -1) {
				return SupplyEventLevels.get(group.inconsistentEventsLevel);
			}
		}

		return SupplyEventLevels.get(AgentManager.getInstance().getConfigHandler(agentId).getEventConfig().getInconsistentEventsLevel());
	}

	// Ors the contingent checks of the device, group and agent-wide contracts with the
	// non-short-circuit operator, so all three are evaluated even when the device already has one.
	// Returns false without a print device.
	public boolean hasContract() throws Exception {
		if (printDevice == null) {
			return false;
		}
		boolean hasContract = printDevice.contract.hasContingent();
		DeviceGroup group = getGroup();
		if (group != null) {
			hasContract |= group.contract.hasContingent();
		}
		return hasContract | AgentManager.getInstance().getDeviceHandler(agentId).getContract().hasContingent();
	}

	// Returns the first contract that has a contingent, searching device, group and then the
	// agent-wide contract from the device handler. It returns null when none has one or when there
	// is no print device.
	@XmlTransient
	public Contract getContract() throws Exception {
		if (printDevice == null) {
			return null;
		}
		if (printDevice.contract.hasContingent()) {
			return printDevice.contract;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.contract.hasContingent()) {
				return group.contract;
			}
		}
		if (AgentManager.getInstance().getDeviceHandler(agentId).getContract().hasContingent()) {
			return AgentManager.getInstance().getDeviceHandler(agentId).getContract();
		}
		return null;
	}

	// Returns the device's own contract whether or not it has a contingent, unlike getContract.
	@XmlTransient
	public Contract getDeviceContract() {
		if (printDevice == null) {
			return null;
		}
		return printDevice.contract;
	}

	// Each fetch resolver checks in this order: yes or no on the device, then yes or no on the
	// group, then the agent's tracking configuration. Only systemDefault, or any other value that
	// is neither yes nor no, moves on to the next level.
	@XmlTransient
	public boolean isFetchTonerLevels() {
		if (fetchTonerLevels == FetchTypes.yes.getValue()) {
			return true;
		}
		if (fetchTonerLevels == FetchTypes.no.getValue()) {
			return false;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.fetchTonerLevels == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.fetchTonerLevels == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getTrackingConfig().isTrackSuppliesLevels();
	}

	@XmlTransient
	public boolean isFetchCounters() {
		if (fetchCounters == FetchTypes.yes.getValue()) {
			return true;
		}
		if (fetchCounters == FetchTypes.no.getValue()) {
			return false;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.fetchCounters == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.fetchCounters == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getTrackingConfig().isTrackCounters();
	}
	
	@XmlTransient
	public boolean isFetchColorLevelCounters() {
		if (fetchColorLevelCounters == FetchTypes.yes.getValue()) {
			return true;
		}
		if (fetchColorLevelCounters == FetchTypes.no.getValue()) {
			return false;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.fetchColorLevelCounters == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.fetchColorLevelCounters == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getTrackingConfig().isTrackColorLevelCounters();
	}

	@XmlTransient
	public boolean isFetchExtendedCounters() {
		if (fetchExtendedCounters == FetchTypes.yes.getValue()) {
			return true;
		}
		if (fetchExtendedCounters == FetchTypes.no.getValue()) {
			return false;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.fetchExtendedCounters == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.fetchExtendedCounters == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getTrackingConfig().isTrackExtendedCounters();
	}

	// These JSON-only properties expose the resolved fetch decisions, not the raw tri-state
	// fields.
	@JsonProperty()
	public boolean colorLevelCountersEnabled() {return isFetchColorLevelCounters();}
	@JsonProperty()
	public boolean extendedCountersEnabled() { return isFetchExtendedCounters();}

	@XmlTransient
	public boolean isFetchTrays() {
		if (fetchTrays == FetchTypes.yes.getValue()) {
			return true;
		}
		if (fetchTrays == FetchTypes.no.getValue()) {
			return false;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.fetchTrays == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.fetchTrays == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getTrackingConfig().isTrackTrays();
	}

	@XmlTransient
	public boolean isFetchCovers() {
		if (fetchCovers == FetchTypes.yes.getValue()) {
			return true;
		}
		if (fetchCovers == FetchTypes.no.getValue()) {
			return false;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.fetchCovers == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.fetchCovers == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getTrackingConfig().isTrackCovers();
	}

	@XmlTransient
	public boolean isFetchAlerts() {
		if (fetchAlerts == FetchTypes.yes.getValue()) {
			return true;
		}
		if (fetchAlerts== FetchTypes.no.getValue()) {
			return false;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.fetchAlerts == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.fetchAlerts == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getTrackingConfig().isTrackAlerts();
	}

	@XmlTransient
	public boolean isFetchStatus() {
		if (fetchStatus== FetchTypes.yes.getValue()) {
			return true;
		}
		if (fetchStatus== FetchTypes.no.getValue()) {
			return false;
		}
		DeviceGroup group = getGroup();
		if (group != null) {
			if (group.fetchStatus == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.fetchStatus == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getTrackingConfig().isTrackStatus();
	}

	// When the device has no SNMP setting, the group's id is tried, and the pre-group's when
	// groupId resolves to no group. There is no config-level id, so an unresolved "-1" is passed
	// to getSetting as it is.
	@XmlTransient
	public SnmpSetting getSnmpSetting() {
		String snmpSettingId = snmpConfigId;
		if (snmpSettingId.equals(String.valueOf(-1))) {
			DeviceGroup group = getGroup();
			if (group == null) {
				group = getPreGroup();
			}
			if (group != null) {
				snmpSettingId = group.snmpConfigId;
			}
		}
		return AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getSetting(snmpSettingId);
	}

	// When no id is set on the device or the group, the manufacturer's default alert set is used,
	// then the general default. An explicit id is looked up directly and may return null if
	// unknown.
	@XmlTransient
	public AlertHandlingSet getAlertSet() {
		if (AgentManager.getInstance().isSubAgent()) {
			return null;
		}
		String alertSetId = this.alertSetId;
		if (alertSetId.equals(String.valueOf(-1))) {
			DeviceGroup group = getGroup();
			if (group != null) {
				alertSetId = group.alertSetId;
			}
		}
		if (alertSetId.equals(String.valueOf(-1))) {
			AlertHandlingSet alertSet = AgentManager.getInstance().getAlertHandler(agentId).getAlertHandlingSets().getManufacturerDefault(manufacturer);
			if (alertSet == null) {
				alertSet = AgentManager.getInstance().getAlertHandler(agentId).getAlertHandlingSets().getDefault();
			}
			return alertSet;
		}
		return AgentManager.getInstance().getAlertHandler(agentId).getAlertHandlingSets().getById(alertSetId);
	}

	// Filter sets are keyed by manufacturer only. There is no device or group override, and a
	// sub-agent gets null.
	@XmlTransient
	public AlertFilterSet getAlertFilterSet() {
		if (AgentManager.getInstance().isSubAgent()) {
			return null;
		}
		return AgentManager.getInstance().getAlertHandler(agentId).getAlertFilterSets().get(manufacturer);
	}

	// Looked up by manufacturer from the static AlertLocations table, with no sub-agent check.
	@XmlTransient
	public AlertLocationSet getAlertLocationSet() {
		return AlertLocations.getAlertLocationSets().get(manufacturer);
	}

	// Each recipient-group resolver checks the device, then the group, then the notification
	// configuration's id, and asks the contact handler for the groups under the final id.
	@XmlTransient
	public RecipientGroupList getContingentNotificationRecipientGroups() throws InterruptedException {
		String recipientGroupId = contingentNotificationRecipientGroupId;
		if (recipientGroupId.equals(String.valueOf(-1))) {
			DeviceGroup group = getGroup();
			if (group != null) {
				recipientGroupId = group.contingentNotificationRecipientGroupId;
			}
		}
		if (recipientGroupId.equals(String.valueOf(-1))) {
			recipientGroupId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getContingentNotificationRecipientGroupId();
		}
		return AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups(recipientGroupId);
	}

	@XmlTransient
	public RecipientGroupList getContingentClearingNotificationRecipientGroups() throws InterruptedException {
		String recipientGroupId = contingentClearingNotificationRecipientGroupId;
		if (recipientGroupId.equals(String.valueOf(-1))) {
			DeviceGroup group = getGroup();
			if (group != null) {
				recipientGroupId = group.contingentClearingNotificationRecipientGroupId;
			}
		}
		if (recipientGroupId.equals(String.valueOf(-1))) {
			recipientGroupId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getContingentClearingNotificationRecipientGroupId();
		}
		return AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups(recipientGroupId);
	}

	@XmlTransient
	public RecipientGroupList getContingentWarningRecipientGroups() throws InterruptedException {
		String recipientGroupId = contingentWarningRecipientGroupId;
		if (recipientGroupId.equals(String.valueOf(-1))) {
			DeviceGroup group = getGroup();
			if (group != null) {
				recipientGroupId = group.contingentWarningRecipientGroupId;
			}
		}
		if (recipientGroupId.equals(String.valueOf(-1))) {
			recipientGroupId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getContingentWarningRecipientGroupId();
		}
		return AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups(recipientGroupId);
	}

	@XmlTransient
	public RecipientGroupList getCounterNotificationRecipientGroups() throws InterruptedException {
		String recipientGroupId = counterNotificationRecipientGroupId;
		if (recipientGroupId.equals(String.valueOf(-1))) {
			DeviceGroup group = getGroup();
			if (group != null) {
				recipientGroupId = group.counterNotificationRecipientGroupId;
			}
		}
		if (recipientGroupId.equals(String.valueOf(-1))) {
			recipientGroupId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getCounterNotificationRecipientGroupId();
		}
		return AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups(recipientGroupId);
	}

	@XmlTransient
	public RecipientGroupList getCounterClearingRecipientGroups() throws InterruptedException {
		String recipientGroupId = counterClearingRecipientGroupId;
		if (recipientGroupId.equals(String.valueOf(-1))) {
			DeviceGroup group = getGroup();
			if (group != null) {
				recipientGroupId = group.counterClearingRecipientGroupId;
			}
		}
		if (recipientGroupId.equals(String.valueOf(-1))) {
			recipientGroupId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getCounterClearingRecipientGroupId();
		}
		return AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups(recipientGroupId);
	}

	@XmlTransient
	public RecipientGroupList getSuppliesNotificationRecipientGroups() throws InterruptedException {
		String recipientGroupId = suppliesNotificationRecipientGroupId;
		if (recipientGroupId.equals(String.valueOf(-1))) {
			DeviceGroup group = getGroup();
			if (group != null) {
				recipientGroupId = group.suppliesNotificationRecipientGroupId;
			}
		}
		if (recipientGroupId.equals(String.valueOf(-1))) {
			recipientGroupId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getSuppliesNotificationRecipientGroupId();
		}
		return AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups(recipientGroupId);
	}

	// Service, manager and supply groups stop at the device group. There is no configuration
	// fallback, so "-1" can reach the contact handler.
	@XmlTransient
	public RecipientGroupList getServiceGroups() throws InterruptedException {
		String serviceGroupId = this.serviceGroupId;
		if (serviceGroupId.equals(String.valueOf(-1))) {
			DeviceGroup group = getGroup();
			if (group != null) {
				serviceGroupId = group.serviceGroupId;
			}
		}
		// The false argument is passed to the contact handler as the second parameter.
		// getSupplyGroups passes the configuration's flag in that position.
		return AgentManager.getInstance().getContactHandler(agentId).getServiceGroups(serviceGroupId, false);
	}

	@XmlTransient
	public RecipientGroupList getManagerGroups() throws InterruptedException {
		String managerGroupId = this.managerGroupId;
		if (managerGroupId.equals(String.valueOf(-1))) {
			DeviceGroup group = getGroup();
			if (group != null) {
				managerGroupId = group.managerGroupId;
			}
		}
		return AgentManager.getInstance().getContactHandler(agentId).getManagerGroups(managerGroupId, false);
	}

	// Returns null for an empty list, otherwise the first entry in the handler's order.
	@XmlTransient
	public RecipientGroup getFirstManagerGroup() throws InterruptedException {
		RecipientGroupList managerGroups = getManagerGroups();
		if (managerGroups.size() == 0) {
			return null;
		} else {
			return managerGroups.get(0);
		}
	}

	@XmlTransient
	public RecipientGroupList getSupplyGroups() throws InterruptedException {
		String supplyGroupId = this.supplyGroupId;
		if (supplyGroupId.equals(String.valueOf(-1))) {
			DeviceGroup group = getGroup();
			if (group != null) {
				supplyGroupId = group.supplyGroupId;
			}
		}
		return AgentManager.getInstance().getContactHandler(agentId).getSupplyGroups(supplyGroupId,
				AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isIncSuppliesDefaultGoup());
	}	
	
	// A "-1" that survives both the device and the group resolves to the customer contact. An id
	// with no matching location also falls back to the customer, so this never returns a missing
	// location.
	@XmlTransient
	public Contact getContact() throws InterruptedException {
		String contactId = this.contactId;
		if (contactId.equals(String.valueOf(-1))) {
			DeviceGroup group = getGroup();
			if (group != null) {
				contactId = group.contactId;
			}
		}
		if (contactId.equals(String.valueOf(-1))) {
			return AgentManager.getInstance().getContactHandler(agentId).getCustomer();
		}
		Contact contact = AgentManager.getInstance().getContactHandler(agentId).getLocations().getById(contactId);
		if (contact == null) {
			contact = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
		}
		return contact;
	}

	// Sets the record time to the current wall-clock time. The remove… methods call this before
	// persisting, so needsSync sees the change.
	public void updateTimestamp() {
		recordTimestamp = new Timestamp(new Date().getTime());
	}

	// Moves recordTimestamp forward only. For example, with a record at t and an argument at t+1
	// the field becomes t+1, while an argument at t-1 leaves it unchanged. recordTimestamp must
	// already be set.
	public void updateMaxTimestamp(Timestamp timestamp) {
		if (recordTimestamp.before(timestamp)) {
			recordTimestamp = timestamp;
		}
	}

	// Returns the first recipient of type Manager from the first manager group. With no group or
	// no such recipient, it returns a new empty Contact instead of null.
	@XmlTransient
	public Contact getManager() throws InterruptedException {
		RecipientGroup managerGroup = getFirstManagerGroup();
		Contact manager = new Contact();
		if (managerGroup != null) {
			for (Contact contact : managerGroup.getRecipients()) {
				if (contact.contactType == ContactTypes.Manager.getValue()) {
					manager = contact;
					break;
				}
			}
		}
		return manager;
	}

	// Only a managed device that also uses a license needs one. hasLicense is not consulted.
	public boolean needsLicense() {
		return managed && useLicense;
	}

	// Stored counters are deleted before the in-memory list is cleared. A failing delete throws
	// before the list changes.
	public void clearCounters() throws Exception {
		if (printDevice != null) {
			AgentManager.getInstance().getStoreHandler(agentId).deleteCounters(this, true);
			printDevice.counters.clear();
		}
	}

	// Mostly works in reverse: after updating this device's host name, address, model data,
	// description and reachability, it copies this device's identity, licensing, supply
	// collections, timestamps and status onto updateDevice. updateDevice then shares this device's
	// toner, counter and console objects. Both print devices must exist.
	public void updateScannedDataShort(NetworkDevice updateDevice) throws Exception {
		getWriteLock();
		try {
			// The host name is replaced only while it still equals the current address, or when
			// the network configuration allows replacement. This test must run before ipAddress is
			// overwritten on the next line, because it compares against the old address.
			if (hostName.equals(ipAddress) || AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig().isAllowHostnameReplace()) {
				hostName = updateDevice.hostName;
			}
			ipAddress = updateDevice.ipAddress;
			// Model data is taken from the scan only when the SNMP configuration allows it and the
			// scanned manufacturer is non-empty and does not contain "linux" in any letter case.
			// Even then, a custom cmanufacturer or cmodel takes precedence.
			if (AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isAllowModelUpdateOnScan()
					&& StringUtils.isNullOrEmpty(updateDevice.manufacturer) == false
					&& updateDevice.manufacturer.toLowerCase().contains("linux") == false) {
				manufacturer = updateDevice.manufacturer;
				if (StringUtils.isNullOrEmpty(cmanufacturer) == false) {
					manufacturer = cmanufacturer;
				}
				model = updateDevice.model;
				if (StringUtils.isNullOrEmpty(cmodel) == false) {
					model = cmodel;
				}
			}
			deviceDescription = updateDevice.deviceDescription;
			isReachable = updateDevice.isReachable;

			updateDevice.managed = managed;
			updateDevice.useLicense = useLicense;
			updateDevice.hasLicense = hasLicense;

			updateDevice.updateDeviceId(deviceId);
			updateDevice.printDevice.toners = printDevice.toners;
			updateDevice.printDevice.counters = printDevice.counters;
			updateDevice.printDevice.console = printDevice.console;
			updateDevice.printDevice.firmwareVersion = printDevice.firmwareVersion;
			updateDevice.printDevice.clientName = printDevice.clientName;
			updateDevice.printDevice.clientVersion = printDevice.clientVersion;
			updateDevice.printDevice.lastCounterUpdate = printDevice.lastCounterUpdate;
			updateDevice.printDevice.lastTonerUpdate = printDevice.lastTonerUpdate;
			updateDevice.printDevice.lastTonerLevelUpdate = printDevice.lastTonerLevelUpdate;
			updateDevice.printDevice.lastInputTrayLevelUpdate = printDevice.lastInputTrayLevelUpdate;
			updateDevice.printDevice.lastOutputTrayLevelUpdate = printDevice.lastOutputTrayLevelUpdate;
			updateDevice.printDevice.lastCoverStatusUpdate = printDevice.lastCoverStatusUpdate;
			updateDevice.printDevice.lastDeviceStatusUpdate = printDevice.lastDeviceStatusUpdate;
			updateDevice.printDevice.lastAlertsUpdate = printDevice.lastAlertsUpdate;
			
			updateDevice.printDevice.printerStatus = printDevice.printerStatus;
			updateDevice.printDevice.deviceStatus = printDevice.deviceStatus;
			updateDevice.printDevice.errorStatus = printDevice.errorStatus;
			updateDevice.trackingWarningFlags = trackingWarningFlags;
					
		} finally {
			releaseWriteLock();
		}
	}

	// Merges a fresh scan into this device under its write lock. Scalars and status are
	// overwritten. Only the scan's highest counter is added. Toners, trays and covers are matched
	// by index, so unknown indexes are adopted and known ones updated. A scan from an SC local
	// agent is logged to the local-agent logger when that logger exists, otherwise to the SNMP
	// logger.
	public void updateScannedData(NetworkDevice updateDevice) throws Exception {
		Logger logger = LogHandler.getHandler(LogManager.logger).logSnmp;
		if (updateDevice.deviceType == DeviceTypes.SCLocalAgent.getValue() && LogHandler.getHandler(LogManager.logger).logLocalAgent != null) {
			logger = LogHandler.getHandler(LogManager.logger).logLocalAgent;
		}
		getWriteLock();
		try {
			// The name follows the same rule as the host name: replaced when it still equals the
			// old address or when the network configuration allows it. Both tests must come before
			// the address is overwritten.
			if (name.equals(ipAddress) || AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig().isAllowSnmpNameReplace()) {
				name = updateDevice.name;
			}
			if (hostName.equals(ipAddress) || AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig().isAllowHostnameReplace()) {
				hostName = updateDevice.hostName;
			}
			ipAddress = updateDevice.ipAddress;
			if (AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isAllowModelUpdateOnScan()
					&& StringUtils.isNullOrEmpty(updateDevice.manufacturer) == false
					&& updateDevice.manufacturer.toLowerCase().contains("linux") == false) {
				manufacturer = updateDevice.manufacturer;
				if (StringUtils.isNullOrEmpty(cmanufacturer) == false) {
					manufacturer = cmanufacturer;
				}
				model = updateDevice.model;
				if (StringUtils.isNullOrEmpty(cmodel) == false) {
					model = cmodel;
				}
			}
			deviceDescription = updateDevice.deviceDescription;
			printDevice.firmwareVersion = updateDevice.printDevice.firmwareVersion;
			printDevice.clientName = updateDevice.printDevice.clientName;
			printDevice.clientVersion = updateDevice.printDevice.clientVersion;
			printDevice.lastCounterUpdate = updateDevice.printDevice.lastCounterUpdate;
			printDevice.lastTonerUpdate = updateDevice.printDevice.lastTonerUpdate;
			printDevice.lastTonerLevelUpdate = updateDevice.printDevice.lastTonerLevelUpdate;
			printDevice.lastInputTrayLevelUpdate = updateDevice.printDevice.lastInputTrayLevelUpdate;
			printDevice.lastOutputTrayLevelUpdate = updateDevice.printDevice.lastOutputTrayLevelUpdate;
			printDevice.lastCoverStatusUpdate = updateDevice.printDevice.lastCoverStatusUpdate;
			printDevice.lastDeviceStatusUpdate = updateDevice.printDevice.lastDeviceStatusUpdate;
			printDevice.lastAlertsUpdate = updateDevice.printDevice.lastAlertsUpdate;
			
			
			printDevice.console = updateDevice.printDevice.console;			
			printDevice.printerStatus = updateDevice.printDevice.printerStatus;
			printDevice.deviceStatus = updateDevice.printDevice.deviceStatus;
			printDevice.errorStatus = updateDevice.printDevice.errorStatus;
			
			trackingWarningFlags = updateDevice.trackingWarningFlags;
			
			
			deviceType = updateDevice.deviceType;
			isReachable = updateDevice.isReachable;
			// Contact, location and operator are overwritten from the scan only when the SNMP
			// configuration allows data overwrite. Otherwise the values entered locally are kept.
			if (AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isAllowDataOverwrite()) {
				contact = updateDevice.contact;
				location = updateDevice.location;
				printDevice.operator = updateDevice.printDevice.operator;
			}
			// new Counter
			PrintCounter scannedCounter = updateDevice.printDevice.counters.getMaxCounter();
			// The highest scanned counter is re-keyed to this device's id before being added,
			// because updateDevice may carry a different id.
			if (scannedCounter != null) {
				scannedCounter.updateDeviceId(deviceId);
				printDevice.counters.addMaxCounter(scannedCounter);
			}
			// new TonerLevel
			boolean hasInconsistentLevel = false;
			for (Toner newToner : updateDevice.printDevice.toners) {
				Toner toner = printDevice.toners.getByIndex(newToner.tonerIndex);
				// A toner index not yet known is adopted as it stands, re-keyed and re-parented to
				// this device. A known index keeps its existing Toner, and only the new level and
				// descriptive fields are merged into it.
				if (toner == null) {
					newToner.updateDeviceId(deviceId);
					newToner.setParent(this);
					printDevice.toners.add(newToner);
				} else {
					TonerLevel scannedTonerLevel = newToner.tonerLevels.getMaxLevel();
					if (scannedTonerLevel != null) {
						scannedTonerLevel.updateDeviceId(deviceId);
						scannedTonerLevel.updateTonerId(toner.tonerId);
						// An interpolated reading is stored with level -2 before calcTonerLevel
						// runs.
						if (scannedTonerLevel.interpolated == true) {
							scannedTonerLevel.tonerLevel = -2;
						}
						// The device definition is looked up in the cache of the current
						// configuration's agent id, not this device's agentId.
						DeviceDefinition deviceDef = DefinitionCache.getInstance(
							ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(this);
						scannedTonerLevel.calcTonerLevel(deviceDef, toner);
						int tonerEvent = toner.tonerLevels.addTonerLevel(scannedTonerLevel, deviceDef, logger);
						// addTonerLevel's result picks the branch: 2 is logged as an inconsistent
						// level and marks the flag below, 3 is logged as waiting for a possible
						// supply change and refreshes the scanned toner's timestamp. Any other
						// result refreshes the supply description when the scanned toner reports a
						// change.
						if (tonerEvent == 2) {
							logger.warning(String.format("Received inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d",
									updateDevice.name, updateDevice.ipAddress, updateDevice.manufacturer, updateDevice.model, 
									newToner.tonerIndex, newToner.tonerDescription, newToner.tonerLevels.getMaxLevel().tonerPercentLevel, scannedTonerLevel.tonerPercentLevel));									
							hasInconsistentLevel = true;	
							
						} else if (tonerEvent == 3) {
							logger.info(String.format("Waiting for possible Supply Change for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d, possibleChangeCount: %d -> lifeCount: %d",
									updateDevice.name, updateDevice.ipAddress, updateDevice.manufacturer, updateDevice.model, 
									newToner.tonerIndex, newToner.tonerDescription, newToner.tonerLevels.getMaxLevel().tonerPercentLevel, scannedTonerLevel.tonerPercentLevel, 
									newToner.possibleChangeLifecount, (scannedCounter != null ? scannedCounter.lifeCount : null)));
							newToner.updateTimestamp();
	
						} else if (newToner.isTonerChanged == true) {
							SnmpCore.getInstance().updateSupplyDescription(updateDevice, null, newToner, deviceDef);
						}						
					}
					// These descriptive fields are always taken from the scan, even when no new
					// level was read.
					toner.tonerColor = newToner.tonerColor;
					toner.tonerFillingType = newToner.tonerFillingType;
					toner.tonerType = newToner.tonerType;
					toner.tonerUnitType = newToner.tonerUnitType;
				}
			}
			
			// The inconsistency bit is written to updateDevice.trackingWarningFlags and then
			// copied onto this device.
			if (hasInconsistentLevel) {			
				// Sets or clears only this one bit and leaves the other flags unchanged. For
				// example, if the bit arrived set and no toner was inconsistent in this scan, the
				// AND with its complement clears it.
				updateDevice.trackingWarningFlags |= TrackingWarningFlags.TonerLevelsInconsistent.getValue();
			} else {
				updateDevice.trackingWarningFlags &= ~TrackingWarningFlags.TonerLevelsInconsistent.getValue();			
			}
			trackingWarningFlags = updateDevice.trackingWarningFlags;

			// Iterates over an array snapshot of the scanned list, so the loop does not walk the
			// live list while tray objects are moved into this device's list. New trays are added
			// before calcTrayLevel runs on them.
			for (InputTray newInputTray : updateDevice.printDevice.inputTrays.toArray(new InputTray[updateDevice.printDevice.inputTrays.size()])) {
				InputTray inputTray = printDevice.inputTrays.getByIndex(newInputTray.trayIndex);
				if (inputTray == null) {
					newInputTray.updateDeviceId(deviceId);
					printDevice.inputTrays.add(newInputTray);
					newInputTray.calcTrayLevel(updateDevice, logger);
				} else {
					// An existing tray keeps its identity: its properties and level are updated
					// from the scan, and then its level is recalculated.
					inputTray.update(newInputTray);
					inputTray.updateLevel(newInputTray);
					inputTray.calcTrayLevel(updateDevice, logger);
				}
			}
			for (OutputTray newOutputTray : updateDevice.printDevice.outputTrays.toArray(new OutputTray[updateDevice.printDevice.outputTrays.size()])) {
				OutputTray outputTray = printDevice.outputTrays.getByIndex(newOutputTray.trayIndex);
				if (outputTray == null) {
					newOutputTray.updateDeviceId(deviceId);
					printDevice.outputTrays.add(newOutputTray);
					newOutputTray.calcTrayLevel();
				} else {
					outputTray.update(newOutputTray);
					outputTray.updateLevel(newOutputTray);
					outputTray.calcTrayLevel();
				}
			}
			// An existing cover takes only the scanned status. A new index is re-keyed and
			// adopted.
			for (Cover newCover : updateDevice.printDevice.covers.toArray(new Cover[updateDevice.printDevice.covers.size()])) {
				Cover cover = printDevice.covers.getByIndex(newCover.coverIndex);
				if (cover == null) {
					newCover.updateDeviceId(deviceId);
					printDevice.covers.add(newCover);
				} else {
					cover.coverStatus = newCover.coverStatus;
				}
			}
		} finally {
			releaseWriteLock();
		}
	}
	

	// storeDevice is the stored state and this is the new state. Device and print-device
	// differences go into one list keyed by deviceId and hostId. storeDevice must have a print
	// device whenever this one does.
	public ObjectChangesList buildChangesList(NetworkDevice storeDevice, String hostId) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		ObjectChangesList objectChangesList = ObjectChangesList.buildChangesList(deviceId, storeDevice, this, hostId);
		ObjectChangesList.buildChangesList(objectChangesList, deviceId, storeDevice.printDevice, printDevice, hostId);

		return objectChangesList;
	}

	// Merges properties from syncDevice using the newest change recorded on each side for the
	// device, the print device and the contract, each keyed by id and type name. Returns true when
	// any merge changed something. Print-device and contract merges run only when both sides have
	// a print device.
	public boolean syncPropertyChanges(NetworkDevice syncDevice,
			ObjectChangesList syncObjectChangesList,
			ObjectChangesList objectChangesList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
		boolean hasChange = false;
		hasChange |= ObjectChangesList.syncPropertyChanges(syncDevice, syncObjectChangesList.getMaxChanges(syncDevice.deviceId, "NetworkDevice"), this, objectChangesList.getMaxChanges(deviceId, "NetworkDevice"));
		if (syncDevice.printDevice != null) {
			if (printDevice != null) {
				hasChange |= ObjectChangesList.syncPropertyChanges(syncDevice.printDevice, syncObjectChangesList.getMaxChanges(syncDevice.deviceId, "PrintDevice"), printDevice, objectChangesList.getMaxChanges(deviceId, "PrintDevice"));
				// A contract change refreshes only the contract's timestamp, not this device's
				// recordTimestamp.
				if (ObjectChangesList.syncPropertyChanges(syncDevice.printDevice.contract, syncObjectChangesList.getMaxChanges(syncDevice.printDevice.contract.contractId, "Contract"), printDevice.contract, objectChangesList.getMaxChanges(printDevice.contract.contractId, "Contract")) == true) {
					hasChange = true;
					printDevice.contract.updateTimestamp();
				}
			}
		}

		return hasChange;
	}

	// Clearing the cached part before getPart forces each toner to look its part up again. partId
	// is kept, unlike reassignParts.
	public void reloadParts() throws Exception {
		if (printDevice != null) {
			for (Toner toner : printDevice.toners) {
				toner.setPart(null);
				toner.updateInsertPart(toner.getPart(), true);
			}
		}
	}
	
	public void reloadPart(Toner selectedToner) throws Exception {
		selectedToner.setPart(null);
		selectedToner.updateInsertPart(selectedToner.getPart(), true);
	}

	// Also clears partId, so getPart must assign a part from scratch instead of reloading the same
	// one.
	public void reassignParts() throws Exception {
		if (printDevice != null) {
			for (Toner toner : printDevice.toners) {
				toner.setPart(null);
				toner.partId = null;
				toner.updateInsertPart(toner.getPart(), true);
			}
		}
	}

	public void reassignPart(Toner selectedToner) throws Exception {
		selectedToner.setPart(null);
		selectedToner.partId = null;
		selectedToner.updateInsertPart(selectedToner.getPart(), true);
}

	// True only when the DeviceValidate bit is set in trackingWarningFlags. Other set bits do not
	// affect the result.
	public boolean isDeviceValidateError() {
		return (trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) == TrackingWarningFlags.DeviceValidate.getValue();
	}

	// Resets every recipient-group id that equals the deleted group's id back to "-1", so the
	// resolvers fall back to the group or config. The device is stamped and persisted only if at
	// least one id matched.
	public void removeRecipientGroup(RecipientGroup recipientGroupValue) throws Exception {
		boolean isChanged = false;
		if (serviceGroupId.equals(recipientGroupValue.groupId)) {
			serviceGroupId = String.valueOf(-1);
			isChanged = true;
		}
		if (supplyGroupId.equals(recipientGroupValue.groupId)) {
			supplyGroupId = String.valueOf(-1);
			isChanged = true;
		}
		if (serviceGroupId.equals(recipientGroupValue.groupId)) {
			serviceGroupId = String.valueOf(-1);
			isChanged = true;
		}
		if (managerGroupId.equals(recipientGroupValue.groupId)) {
			managerGroupId = String.valueOf(-1);
			isChanged = true;
		}

		if (counterClearingRecipientGroupId.equals(recipientGroupValue.groupId)) {
			counterClearingRecipientGroupId = String.valueOf(-1);
			isChanged = true;
		}
		if (counterNotificationRecipientGroupId.equals(recipientGroupValue.groupId)) {
			counterNotificationRecipientGroupId = String.valueOf(-1);
			isChanged = true;
		}
		if (contingentNotificationRecipientGroupId.equals(recipientGroupValue.groupId)) {
			contingentNotificationRecipientGroupId = String.valueOf(-1);
			isChanged = true;
		}
		if (contingentClearingNotificationRecipientGroupId.equals(recipientGroupValue.groupId)) {
			contingentClearingNotificationRecipientGroupId = String.valueOf(-1);
			isChanged = true;
		}
		if (contingentWarningRecipientGroupId.equals(recipientGroupValue.groupId)) {
			contingentWarningRecipientGroupId = String.valueOf(-1);
			isChanged = true;
		}

		if (suppliesNotificationRecipientGroupId.equals(recipientGroupValue.groupId)) {
			suppliesNotificationRecipientGroupId = String.valueOf(-1);
			isChanged = true;
		}
		if (isChanged) {
			updateTimestamp();
			AgentManager.getInstance().getStoreHandler(agentId).persistDevice(this);
		}
	}

	// Clears the device's contact id when it points at the removed location. getContact then falls
	// back to the group or the customer.
	public void removeLocation(Location location) throws Exception {
		boolean isChanged = false;
		if (contactId.equals(location.contactId)) {
			contactId = String.valueOf(-1);
			isChanged = true;
		}
		if (isChanged) {
			updateTimestamp();
			AgentManager.getInstance().getStoreHandler(agentId).persistDevice(this);
		}
	}

	// Resets the order and change threshold ids that match the removed value, then stamps and
	// persists only on a match.
	public void removeTonerThresholdValue(TonerThresholdValue thresholdValue) throws Exception {
		boolean isChanged = false;
		if (tonerThresholdId.equals(thresholdValue.thresholdId)) {
			tonerThresholdId = String.valueOf(-1);
			isChanged = true;
		}
		if (tonerChangeThresholdId.equals(thresholdValue.thresholdId)) {
			tonerChangeThresholdId = String.valueOf(-1);
			isChanged = true;
		}
		if (isChanged) {
			updateTimestamp();
			AgentManager.getInstance().getStoreHandler(agentId).persistDevice(this);
		}
	}

	// Both the device and its print device are copied into the same target object. The print
	// device must be set.
	public void copyTo(Object targetObject) throws IllegalAccessException, NoSuchFieldException {
		BeanUtils.copyKnownProperties(this, targetObject, true);
		BeanUtils.copyKnownProperties(printDevice, targetObject, true);
	}
	
	// Joins non-empty building, floor and room with dots and writes the result to location when it
	// differs, ignoring letter case. For example, building "A", floor "" and room "12" give
	// "A.12". An existing location "a.12" is kept and false is returned.
	public boolean updateLocationFromBFR() {
		String trackLocation = "";
		if (StringUtils.isNullOrEmpty(building) == false) {
			trackLocation += building;
		}
		if (StringUtils.isNullOrEmpty(floor) == false) {
			if (StringUtils.isNullOrEmpty0(trackLocation) == false) {
				trackLocation += ".";
			}
			trackLocation += floor;
		}
		if (StringUtils.isNullOrEmpty(room) == false) {
			if (StringUtils.isNullOrEmpty0(trackLocation) == false) {
				trackLocation += ".";
			}
			trackLocation += room;
		}
		// When all three parts are empty, the current location is left untouched and false is
		// returned.
		if (StringUtils.isNullOrEmpty(trackLocation) == false) {
			if (StringUtils.isNullOrEmpty(location) == true) {
				location = trackLocation;
				return true;
			} else if (location.equalsIgnoreCase(trackLocation) == false) {
				location = trackLocation;
				return true;
			}
		}
		return false;
	}
	
	// A repeated call with the same type does nothing. Otherwise the new type is stored on the
	// device and copied onto the newest order of each toner from getOrderedToners, and each of
	// those orders is persisted.
	public void updateContractType(int updateContractType) throws Exception {
		if (contractType == updateContractType) {
			return;
		}
		contractType = updateContractType;
		if (printDevice != null) {
			for (Toner toner : printDevice.toners.getOrderedToners()) {
				TonerOrder tonerOrder = toner.tonerOrders.getMaxId();
				if (tonerOrder != null) {
					tonerOrder.contractType = contractType;
					AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(this, tonerOrder);
				}
			}
		}
	}

	// For each toner index held more than once, the loop over that index's toners picks one toner,
	// which is then removed from the list and deleted from the store. The snapshot array keeps the
	// outer loop stable while removal changes the live list.
	public void removeDuplicateSupplies() throws Exception {
		if (printDevice != null) {
			for (Toner toner : printDevice.toners.toArray(new Toner[printDevice.toners.size()])) {
				List<Toner> tonerList = printDevice.toners.getAllByIndex(toner.tonerIndex);
				if (tonerList.size() > 1) {
					Timestamp lastDate = null;
					Toner validToner = null;
					for (Toner currentToner : tonerList) {
						if (validToner == null) {
							validToner = currentToner;
						}
						// A toner with no stored first level becomes the pick at once. Otherwise
						// the pick moves to the toner whose first level date is the latest seen so
						// far.
						TonerLevel tonerLevel = AgentManager.getInstance().getStoreHandler(agentId).getDeviceFirstTonerLevel(this, currentToner);
						if (tonerLevel != null) {
							if (lastDate == null) {
								lastDate = tonerLevel.tonerLevelDate;
								validToner = currentToner;
							} else if (tonerLevel.tonerLevelDate.after(lastDate)) {
								lastDate = tonerLevel.tonerLevelDate;
								validToner = currentToner;
							}
						} else {
							validToner = currentToner;
						}
					}					
					printDevice.toners.remove(validToner);
					if (validToner != null) {
						AgentManager.getInstance().getStoreHandler(agentId).deleteToner(validToner);
					}
				}
			}
		}
	}

	// Builds a log label from the id, name and address, adding "Model: manufacturer-model" only
	// when both are non-empty. For example, deviceId "17", name "P1", manufacturer "M" and model
	// "X" give "17 - P1/<address> Model: M-X".
	@XmlTransient
	public String getDeviceLogEntry() {
		String logEntry = "";
		
		if (StringUtils.isNullOrEmpty(deviceId) == false) {
			if (StringUtils.isNullOrEmpty(manufacturer) == false
					&& StringUtils.isNullOrEmpty(model) == false) {
				logEntry = String.format("%s - %s/%s Model: %s-%s", deviceId, name, ipAddress, manufacturer, model);
			} else {
				logEntry = String.format("%s - %s/%s", deviceId, name, ipAddress);
			}
		} else {
			if (StringUtils.isNullOrEmpty(manufacturer) == false
					&& StringUtils.isNullOrEmpty(model) == false) {
				logEntry = String.format("%s/%s Model: %s-%s", name, ipAddress, manufacturer, model);
			} else {
				logEntry = String.format("%s/%s", name, ipAddress);
			}
		}
		
		return logEntry;
	}

	// A shorter label: it drops the name and manufacturer but keeps the model. When there is
	// neither an id nor a full model, it falls back to "name/address".
	@XmlTransient
	public String getDeviceLogShort() {
		String logEntry = "";
		
		if (StringUtils.isNullOrEmpty(deviceId) == false) {
			if (StringUtils.isNullOrEmpty(manufacturer) == false
					&& StringUtils.isNullOrEmpty(model) == false) {
				logEntry = String.format("%s - %s Model: %s", deviceId, ipAddress, model);
			} else {
				logEntry = String.format("%s - %s", deviceId, ipAddress);
			}
		} else {
			if (StringUtils.isNullOrEmpty(manufacturer) == false
					&& StringUtils.isNullOrEmpty(model) == false) {
				logEntry = String.format("%s Model: %s", ipAddress, model);
			} else {
				logEntry = String.format("%s/%s", name, ipAddress);
			}
		}
		
		return logEntry;
	}

	// True when the print device has a door-open alert or a cover reports an open door. A device
	// without a print device gives false.
	public Boolean hasDoorOpen() throws InterruptedException {
		boolean hasDoorOpen = false;
		if (printDevice != null) {
			hasDoorOpen |= printDevice.alerts.hasDoorOpenAlerts();
			hasDoorOpen |= printDevice.covers.hasDoorOpen();
		}
		return hasDoorOpen;
	}

	// Compares ignoring letter case. An empty or null manufacturer never matches.
	public boolean isManufacturer(String findManufacturer) {
		if (StringUtils.isNullOrEmpty(manufacturer) == false) {
			if (manufacturer.equalsIgnoreCase(findManufacturer)) {
				return true;
			}
		}
		return false;
	}

	// Each static set…Options method stores the option set chosen by the current tracking
	// configuration under the device's write lock. It then returns the set's hasOneActive result,
	// read after the lock has been released.
	public static boolean setUpdateOptions(NetworkDevice device) throws InterruptedException {
		device.getWriteLock();
		try {
			device.updateOptions = ConfigManager.getCurrentConfig().getTrackingConfig().getDataUpdateOptions(device);
		} finally {
			device.releaseWriteLock();
		}
		return device.updateOptions.hasOneActive();
	}
	
	public static boolean setFullUpdateOptions(NetworkDevice device) throws InterruptedException {
		device.getWriteLock();
		try {
			device.updateOptions = ConfigManager.getCurrentConfig().getTrackingConfig().getFullUpdateOptions(device);
		} finally {
			device.releaseWriteLock();
		}
		return device.updateOptions.hasOneActive();
	}
	
	public static boolean setStatusUpdateOptions(NetworkDevice device) throws InterruptedException {
		device.getWriteLock();
		try {
			device.updateOptions = ConfigManager.getCurrentConfig().getTrackingConfig().getStatusUpdateOptions(device);
		} finally {
			device.releaseWriteLock();
		}
		return device.updateOptions.hasOneActive();
	}

	public static boolean setDeviceAddOptions(NetworkDevice device) throws InterruptedException {
		device.getWriteLock();
		try {
			device.updateOptions = ConfigManager.getCurrentConfig().getTrackingConfig().getNewDeviceOptions(device);
		} finally {
			device.releaseWriteLock();
		}
		return device.updateOptions.hasOneActive();
	}
}
