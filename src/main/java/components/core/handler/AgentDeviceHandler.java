/*
 * Keeps the agent's devices and related data in memory and writes changes through
 * AgentStoreHandler. initData loads groups, supply parts, counter names, the contract and both
 * device lists, then builds the manufacturer-to-model filter maps from what it loaded; clearData
 * empties the lists and maps. Device lookups search the managed list before the unmanaged one. A
 * device found by a scan goes through handleFoundDevice, which picks a group or follows the scan's
 * group handling, then prepares the device and stores it before putting it into a list. The
 * value-list methods build sorted, deduplicated strings from the printers, either for all of them
 * or for one user.
 */
package components.core.handler;

import components.base.mapper.XMLMapper;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.objects.StringValue;
import components.common.tplRenderer.RenderType;
import components.core.changedItems.DeviceChangesTracker;
import components.core.contacts.Location;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.device.Contract;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TCounterList;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.interfaces.IDeviceHandler;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanGroupHandling;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;
import components.core.snmp.SnmpCore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

/**
 * The agent's devices in memory (managed and unmanaged lists, loaded from the store by initData),
 * the last scan's found and missing devices, the device groups, supply parts, vendor counter names
 * and the agent's own contract. Changes go to the store through AgentStoreHandler.
 */
public class AgentDeviceHandler implements IDeviceHandler {
	private final IAgentHandlers handlers;
	private DeviceList managedDevices = new DeviceList();
	private DeviceList unmanagedDevices = new DeviceList();
	private DeviceList foundPrintDevices = new DeviceList();
	private DeviceList foundOtherDevices = new DeviceList();
	private DeviceList missingPrintDevices = new DeviceList();
	private GroupList deviceGroups = new GroupList();
	private SupplyPartList supplyParts = new SupplyPartList();
	/**
	 * Created empty for this agent in the constructor and in clearData, and replaced by what the
	 * store returns in loadTCounterNames.
	 */
	private TCounterList tCounterNames;
	private Contract contract = new Contract();
	/**
	 * Rebuilt only by buildFilterMap, which initData calls; adding or deleting devices here leaves
	 * the map as it was until the next rebuild.
	 */
	private Map<String, ArrayList<String>> filterMap = new TreeMap<String, ArrayList<String>>();
	private Map<String, ArrayList<String>> supplyFilterMap = new TreeMap<String, ArrayList<String>>();
	private DeviceChangesTracker deviceChangesTracker = new DeviceChangesTracker();
	private boolean colorLevelCounterEnabled;
	private boolean extendedCounterEnabled;
	private Timestamp lastAccess;

	public AgentDeviceHandler(IAgentHandlers handlers) {
		this.handlers = handlers;
		tCounterNames = new TCounterList(handlers.getAgentId());
	}

	private AgentStoreHandler store() throws Exception {
		// The cast fails with ClassCastException if the registered store handler is of any other
		// type.
		return (AgentStoreHandler) handlers.getStoreHandler();
	}

	// ---- loading

	public void initData() throws Exception {
		// Devices and supply parts must be loaded before the two filter maps are built from them,
		// which is why those two calls come last.
		deviceGroups = store().loadDeviceGroups();
		loadSupplyParts();
		loadTCounterNames();
		loadSystemContract();
		loadManagedDevices();
		loadUnmanagedDevices();
		buildFilterMap();
		buildSupplyFilterMap();
	}

	public void loadManagedDevices() throws Exception {
		managedDevices = store().loadDevices(true);
	}

	public void loadUnmanagedDevices() throws Exception {
		unmanagedDevices = store().loadDevices(false);
	}

	public void loadTCounterNames() throws Exception {
		tCounterNames = store().loadTCounterNames();
	}

	public void loadSupplyParts() throws Exception {
		supplyParts = store().loadSupplyParts();
	}

	public void loadSystemContract() throws Exception {
		Contract stored = store().loadSystemContract();
		// A null from the store becomes an empty Contract, so after loading getContract does not
		// return null.
		contract = stored != null ? stored : new Contract();
	}

	public void clearData() {
		// The contract, the change tracker, the counter flags and lastAccess are not reset here.
		managedDevices = new DeviceList();
		unmanagedDevices = new DeviceList();
		foundPrintDevices = new DeviceList();
		foundOtherDevices = new DeviceList();
		missingPrintDevices = new DeviceList();
		deviceGroups = new GroupList();
		supplyParts = new SupplyPartList();
		tCounterNames = new TCounterList(handlers.getAgentId());
		filterMap = new TreeMap<String, ArrayList<String>>();
		supplyFilterMap = new TreeMap<String, ArrayList<String>>();
	}

	// Loads a saved scan ("netscan_<time>") into the found lists.
	public boolean loadScanResult(String query) {
		try {
			DeviceList prints = new DeviceList();
			DeviceList others = new DeviceList();
			// Each device goes to prints or others by isPrinter, and the fields are replaced only
			// once the whole list has loaded, so a failed load keeps the previous found lists and
			// returns false.
			for (NetworkDevice device : DeviceList.loadDeviceList(query, handlers.getAgentId())) {
				(device.isPrinter() ? prints : others).add(device);
			}
			foundPrintDevices = prints;
			foundOtherDevices = others;
			return true;
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			return false;
		}
	}

	// Devices are always held with their data; these reload it from the store.
	public boolean fetchDeviceData(DeviceList list, String remoteId) throws Exception {
		// The result is true whenever the loop completes; an exception stops the loop at that
		// device, after earlier devices have already been reloaded.
		for (NetworkDevice device : list) {
			fetchDeviceData(device, remoteId);
		}
		return true;
	}

	public boolean fetchDeviceData(NetworkDevice device, String remoteId) throws Exception {
		store().loadDeviceParts(device);
		return true;
	}

	public NetworkDevice loadDeviceFile(String fileName) throws XMLStreamException, IOException, JAXBException {
		NetworkDevice device = XMLMapper.fromXMLFile(fileName, NetworkDevice.class);
		if (device != null) {
			// A device read from file is made its own parent, as prepareNewDevice does for new
			// devices.
			device.setParent(device);
		}
		return device;
	}

	public void saveDeviceFile(NetworkDevice device, String fileName) throws XMLStreamException, IOException, JAXBException {
		XMLMapper.toXMLFile(device, fileName);
	}

	// ---- lists

	public DeviceList getManagedDevices() throws Exception {
		return managedDevices;
	}

	public DeviceList getManagedDevices(boolean fill) throws Exception {
		return managedDevices;
	}

	public DeviceList getUnmanagedDevices() throws Exception {
		return unmanagedDevices;
	}

	// the stored printers, managed and unmanaged
	public DeviceList getPrintDevices() throws Exception {
		// A new list is built on each call, holding the same device objects, with managed printers
		// first; each source list stays under its own read lock only while it is being copied.
		DeviceList list = new DeviceList();
		for (DeviceList source : new DeviceList[] { managedDevices, unmanagedDevices }) {
			source.getReadLock();
			try {
				for (NetworkDevice device : source) {
					if (device.isPrinter()) {
						list.add(device);
					}
				}
			} finally {
				source.releaseReadLock();
			}
		}
		return list;
	}

	public DeviceList getGroupDevices(String groupName) throws Exception {
		// An unknown group name gives "0", so this then returns the printers that have no group.
		return getPrintDevices().getByGroupId(getGroupId(groupName));
	}

	public DeviceList getFoundPrintDevices() {
		return foundPrintDevices;
	}

	public void setFoundPrintDevices(DeviceList foundPrintDevices) {
		this.foundPrintDevices = foundPrintDevices;
	}

	public DeviceList getFoundOtherDevices() {
		return foundOtherDevices;
	}

	public void setFoundOtherDevices(DeviceList foundOtherDevices) {
		this.foundOtherDevices = foundOtherDevices;
	}

	public DeviceList getMissingPrintDevices() {
		return missingPrintDevices;
	}

	public void setMissingPrintDevices(DeviceList missingPrintDevices) {
		this.missingPrintDevices = missingPrintDevices;
	}

	public GroupList getDeviceGroups() throws Exception {
		return deviceGroups;
	}

	public void setDeviceGroups(GroupList deviceGroups) {
		this.deviceGroups = deviceGroups;
	}

	public DeviceGroup getGroupById(String groupId) {
		try {
			return deviceGroups.getById(groupId);
		} catch (InterruptedException e) {
			// The interrupt flag is set again, and the caller sees null, the same as for a group
			// that does not exist.
			Thread.currentThread().interrupt();
			return null;
		}
	}

	// "0" (no group) when no group has that name
	public String getGroupId(String groupName) throws Exception {
		// Example: "Office" when no group has that name gives "0", the id that handleFoundDevice
		// also gives a device without a group.
		DeviceGroup group = deviceGroups.getByName(groupName);
		return group != null ? group.groupId : "0";
	}

	public SupplyPartList getSupplyParts() throws Exception {
		return supplyParts;
	}

	public TCounterList getTCounterNames() {
		return tCounterNames;
	}

	public void setTCounterNames(TCounterList tCounterNames) {
		this.tCounterNames = tCounterNames;
	}

	public Contract getContract() throws Exception {
		return contract;
	}

	// The agent's own contract, stored at once.
	public void setContract(Contract contract) {
		// The field is set even if storing fails; the failure goes to the error handler and is not
		// thrown.
		this.contract = contract;
		try {
			store().persistSystemContract(contract);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}

	// ---- lookups in the managed, then the unmanaged devices

	private interface Lookup {
		NetworkDevice get(DeviceList list) throws InterruptedException;
	}

	private NetworkDevice find(Lookup lookup) throws InterruptedException {
		NetworkDevice device = lookup.get(managedDevices);
		// A device held in both lists is returned from the managed list.
		return device != null ? device : lookup.get(unmanagedDevices);
	}

	public NetworkDevice getDeviceById(String id) throws Exception {
		return find(list -> list.getById(id));
	}

	public NetworkDevice getDeviceByServiceId(String serviceId) throws Exception {
		return find(list -> list.getByServiceId(serviceId));
	}

	public NetworkDevice getDeviceBySerialNo(String serial) throws Exception {
		return find(list -> list.getBySerialNo(serial));
	}

	public NetworkDevice getDeviceByMac(String mac) throws Exception {
		return find(list -> list.getByMac(mac));
	}

	public NetworkDevice getDeviceByContractNo(String contractNo) throws Exception {
		return find(list -> list.getByContractNo(contractNo));
	}

	// by id, else by MAC address
	public NetworkDevice getDeviceByDeviceObject(NetworkDevice device) throws Exception {
		// An empty deviceId goes straight to the MAC lookup; an id that matches nothing also falls
		// back to the MAC.
		NetworkDevice stored = StringUtils.isNullOrEmpty(device.deviceId) ? null : getDeviceById(device.deviceId);
		return stored != null ? stored : getDeviceByMac(device.macAddress);
	}

	public NetworkDevice findDevice(NetworkDevice device) throws Exception {
		return getDeviceByDeviceObject(device);
	}

	public boolean checkManaged(NetworkDevice device) throws Exception {
		// Only the managed list is searched, so an unmanaged device gives false.
		return managedDevices.getById(device.deviceId) != null;
	}

	// ---- found devices

	/**
	 * A printer found by a scan: 4 known (same MAC), 5 no MAC address, 0 new but not to be stored;
	 * else it joins a group (an auto-assign group whose IP ranges or manufacturer match, else the
	 * scan's group for new devices) as managed: 1, or 3 without a free licence; a device without a
	 * group follows the scan's group handling: managed 1/3, unmanaged 2, ignored 7, or managed in a
	 * group made for its manufacturer (8 when the group is new). 6 when adding fails.
	 */
	public int handleFoundDevice(NetworkDevice device, boolean storeDevice, ScanSettings scanSettings) throws Exception {
		try {
			// A missing MAC gives 5 before any other check, because the duplicate check below
			// works by MAC.
			if (StringUtils.isNullOrEmpty(device.macAddress)) {
				return 5;
			}
			// A known MAC in either list gives 4 whatever storeDevice is.
			if (getDeviceByMac(device.macAddress) != null) {
				return 4;
			}
			if (!storeDevice) {
				return 0;
			}
			// A group found by IP that is not set to auto-assign is dropped, and the search by
			// manufacturer follows.
			DeviceGroup group = getGroupById(deviceGroups.getGroupIdByIP(device.ipAddress));
			if (group == null || !group.autoAssign) {
				group = null;
				deviceGroups.getReadLock();
				try {
					for (DeviceGroup g : deviceGroups) {
						// The group == null guard keeps the first auto-assign group whose
						// manufacturer matches; later matches do not replace it.
						if (group == null && g.autoAssign && !StringUtils.isNullOrEmpty(g.assignManufacturer) && g.isManufacturerMatch(device.manufacturer)) {
							group = g;
						}
					}
				} finally {
					deviceGroups.releaseReadLock();
				}
			}
			if (group == null && scanSettings.assignNewToGroup) {
				// If the scan's new-devices group id matches no group, group stays null and the
				// group handling below decides.
				group = getGroupById(scanSettings.newDevicesGroup);
			}
			boolean created = false;
			if (group == null) {
				// createManufacturerGroup with an empty manufacturer, or any handling not named
				// here, falls through with group still null, so the device is added as managed
				// with group "0".
				ScanGroupHandling handling = ScanGroupHandling.get(scanSettings.scanGroupHandling);
				if (handling == ScanGroupHandling.addUnmanaged) {
					return addUnmanagedDevice(device, scanSettings) ? 2 : 6;
				} else if (handling == ScanGroupHandling.ignore) {
					return 7;
				} else if (handling == ScanGroupHandling.createManufacturerGroup && !StringUtils.isNullOrEmpty(device.manufacturer)) {
					group = new DeviceGroup(handlers.getAgentId());
					group.setDefaults();
					group.groupName = device.manufacturer;
					group.assignManufacturer = device.manufacturer;
					group.updateTimestamp();
					// The new group is stored before it joins deviceGroups; if storing throws, the
					// group stays out of the list and the result is 6.
					store().persistDeviceGroup(group);
					deviceGroups.add(group);
					created = true;
				}
			}
			device.groupId = group != null ? group.groupId : "0";
			int result = addManagedDevice(device, scanSettings);
			// 8 replaces only a plain 1; a new manufacturer group with a device lacking a licence
			// still gives 3.
			return created && result == 1 ? 8 : result;
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			// Any exception, including a failure inside addManagedDevice, is reported with the
			// device and gives 6.
			return 6;
		}
	}

	private void prepareNewDevice(NetworkDevice device, boolean managed) {
		device.setAgentId(handlers.getAgentId());
		// Sets up the print device part before the device is stored; deviceAdded and the update
		// timestamp both take the current time.
		device.initPrintDevice();
		device.setParent(device);
		device.managed = managed;
		device.deviceAdded = new Timestamp(System.currentTimeMillis());
		device.updateTimestamp();
	}

	// 1 added, 3 added without a free licence
	public int addManagedDevice(NetworkDevice device, ScanSettings scanSettings) throws SQLException {
		try {
			prepareNewDevice(device, true);
			// The licence is applied before storing so the stored row carries its licence state;
			// the device joins managedDevices only after the store succeeds.
			handlers.getLicenseHandler().applyLicense(device);
			store().persistDeviceFull(device);
			managedDevices.add(device);
			return device.needsLicense() && !device.hasLicense ? 3 : 1;
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure is wrapped, so callers need to handle only SQLException.
			throw new SQLException(e);
		}
	}

	public boolean addUnmanagedDevice(NetworkDevice device, ScanSettings scanSettings) throws Exception {
		// The result is true or an exception is thrown; the device joins the list only after it
		// has been stored.
		prepareNewDevice(device, false);
		store().persistDeviceFull(device);
		unmanagedDevices.add(device);
		return true;
	}

	// Scans one address and takes a printer found there as a scan would (fetchDeviceData: the scan
	// reads the new-device data anyway).
	public ScanResult addDevice(String address, boolean fetchDeviceData) throws Exception {
		NetworkDevice device = new NetworkDevice(handlers.getAgentId());
		// The address serves as IP, host name and name. The scan fills this device object in
		// place, and only if it then proves to be a printer is it handled as a found device, with
		// storeDevice true and settings from the network config; otherwise the scan's own result
		// code stays.
		device.ipAddress = device.hostName = device.name = address;
		ScanResult result = NetworkManager.getInstance().scanDeviceList(new ArrayList<NetworkDevice>(Collections.singletonList(device)), "");
		if (device.isPrinter()) {
			result.resultCode = handleFoundDevice(device, true, new ScanSettings(handlers.getConfigHandler().getNetworkConfig()));
		}
		return result;
	}

	// a device as it is (managed or not) into its list and the store
	public void addDevice(NetworkDevice device) throws Exception {
		// The device is stored first and then put into the list that its managed flag names,
		// without any check for a device already held.
		store().persistDeviceFull(device);
		(device.managed ? managedDevices : unmanagedDevices).add(device);
	}

	public void deleteDevice(NetworkDevice device, String deleteReason) throws Exception {
		// The device is removed from both lists because which one holds it is not checked; if the
		// store or licence step throws, it stays in memory.
		store().deleteDevice(device, deleteReason);
		handlers.getLicenseHandler().removeLicense(device);
		managedDevices.deleteDevice(device);
		unmanagedDevices.deleteDevice(device);
	}

	// ---- storing what a device update read

	public void persistFetchedDeviceData(NetworkDevice device) throws SQLException {
		// Every part flag is true, errors included.
		persistFetchedDeviceData(device, true, true, true, true, true, true, true, true);
	}

	public void persistFetchedDeviceData(DeviceList list, boolean storeStatus, boolean storeCounters, boolean storeSupplies, boolean storeSettings, boolean storeNetworks, boolean storeContact, boolean firmware) throws SQLException, InterruptedException {
		// Iterating over a copy keeps changes to the list during the loop from affecting it;
		// Thread.interrupted clears the flag before throwing, so the remaining devices are not
		// written.
		for (NetworkDevice device : new ArrayList<NetworkDevice>(list)) {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			persistFetchedDeviceData(device, storeStatus, storeCounters, storeSupplies, storeSettings, storeNetworks, storeContact, firmware);
		}
	}

	public void persistFetchedDeviceData(NetworkDevice device, boolean storeStatus, boolean storeCounters, boolean storeSupplies, boolean storeSettings, boolean storeNetworks, boolean storeContact, boolean firmware) throws SQLException {
		persistFetchedDeviceData(device, storeStatus, storeCounters, storeSupplies, storeSettings, storeNetworks, storeContact, firmware, true);
	}

	/**
	 * The device and print device rows always (settings, networks, contact and firmware live there);
	 * status: trays, covers and console; counters; supplies: toners with levels, changes and change
	 * requests; errors: the alerts.
	 */
	public void persistFetchedDeviceData(NetworkDevice device, boolean storeStatus, boolean storeCounters, boolean storeSupplies, boolean storeSettings, boolean storeNetworks, boolean storeContact, boolean firmware, boolean storeErrors) throws SQLException {
		try {
			device.getReadLock();
			try {
				// Only the status, counters, supplies and errors flags reach the store call; the
				// read lock keeps a concurrent update from changing the device while its parts are
				// written.
				store().persistDeviceParts(device, storeStatus, storeCounters, storeSupplies, storeErrors);
			} finally {
				device.releaseReadLock();
			}
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	// Writes the device's management data (name, contact, location, inventory, operator) to it.
	public String updateSnmpData(NetworkDevice device) throws Exception {
		SnmpCore.getInstance().setManagementData(device, null);
		// No second argument is passed, and the result is an empty string whenever
		// setManagementData returns.
		return "";
	}

	// Takes the value of one field of device over into the stored device with its id and stores it.
	public NetworkDevice updateDeviceBean(NetworkDevice device, String Field) throws IllegalAccessException, NoSuchFieldException, Exception {
		// Field is a property name read from device and set on the stored object with that id.
		// Example: "location" copies device.location over. An unknown id gives null and nothing is
		// written.
		NetworkDevice stored = getDeviceById(device.deviceId);
		if (stored != null) {
			BeanUtils.setProperty(stored, Field, BeanUtils.getProperty(device, Field));
			stored.updateTimestamp();
			store().persistDevice(stored);
		}
		return stored;
	}

	// ---- supplies

	private void forEachToner(SupplyPart part, TonerAction action) throws Exception {
		// Covers the printers in both lists; a part with a null partId matches no toner, and
		// devices without a print device are skipped.
		for (NetworkDevice device : getPrintDevices()) {
			if (device.printDevice != null) {
				for (Toner toner : device.printDevice.toners) {
					if (part.partId != null && part.partId.equals(toner.partId)) {
						action.run(device, toner);
					}
				}
			}
		}
	}

	private interface TonerAction {
		void run(NetworkDevice device, Toner toner) throws Exception;
	}

	public void updateOpenOrders(SupplyPart supply) throws Exception {
		updateOpenOrders(supply, null);
	}

	// Open (not changed, not cancelled) orders of toners with this part take its part data.
	public void updateOpenOrders(SupplyPart supply, String orderNo) throws Exception {
		forEachToner(supply, (device, toner) -> {
			for (TonerOrder order : toner.tonerOrders) {
				// A null orderNo updates every open order of the matching toners; otherwise only
				// the order with that id is updated. Each changed order is stored at once.
				if (!order.tonerChanged && !order.orderCanceled && (orderNo == null || orderNo.equals(order.tonerOrderId))) {
					order.supplyPartNo = supply.supplyPartNo;
					order.supplyPartDescription = supply.supplyPartDescription;
					order.supplyPagesReach = supply.supplyPagesReach;
					order.updateTimestamp();
					store().persistTonerOrder(device, order);
				}
			}
		});
	}

	public void updateSupplyInserts(SupplyPart supplyPart) throws Exception {
		forEachToner(supplyPart, (device, toner) -> toner.updateInsertPart(supplyPart, true));
	}

	// ---- filters and value lists

	// manufacturer -> its models
	private static Map<String, ArrayList<String>> modelMap(List<String[]> pairs) {
		// The TreeMap sorts manufacturers, blank manufacturers are dropped, and a blank model
		// still leaves its manufacturer in the map with an empty list. Example:
		// (HP,B),(HP,A),(HP,A),(Canon,"") gives {Canon=[], HP=[A, B]}.
		Map<String, ArrayList<String>> map = new TreeMap<String, ArrayList<String>>();
		for (String[] pair : pairs) {
			if (!StringUtils.isNullOrEmpty(pair[0])) {
				ArrayList<String> models = map.computeIfAbsent(pair[0], k -> new ArrayList<String>());
				if (!StringUtils.isNullOrEmpty(pair[1]) && !models.contains(pair[1])) {
					models.add(pair[1]);
					Collections.sort(models);
				}
			}
		}
		return map;
	}

	private Map<String, ArrayList<String>> deviceMap(UserLogin userLogin) throws Exception {
		List<String[]> pairs = new ArrayList<String[]>();
		for (NetworkDevice device : getPrintDevices().getByUser(userLogin)) {
			pairs.add(new String[] { device.manufacturer, device.model });
		}
		return modelMap(pairs);
	}

	private static ArrayList<StringValue> values(Collection<String> strings) {
		ArrayList<StringValue> list = new ArrayList<StringValue>();
		if (strings != null) {
			// The TreeSet sorts and removes duplicates, and it cannot take a null element, which
			// is why distinct removes nulls first; a null collection, such as an unknown
			// manufacturer's models, gives an empty list.
			for (String s : new TreeSet<String>(strings)) {
				if (!StringUtils.isNullOrEmpty(s)) {
					list.add(new StringValue(s));
				}
			}
		}
		return list;
	}

	private List<StringValue> distinct(UserLogin userLogin, Function<NetworkDevice, String> value) throws Exception {
		List<String> strings = new ArrayList<String>();
		for (NetworkDevice device : getPrintDevices().getByUser(userLogin)) {
			strings.add(value.apply(device));
		}
		// Devices lacking the value give null, which has to go before values sorts the strings.
		strings.removeIf(s -> s == null);
		return values(strings);
	}

	public void buildFilterMap() throws Exception {
		// Built from every printer without a user; the per-user methods below build a new map on
		// each call instead of using this one.
		filterMap = deviceMap(null);
	}

	public Map<String, ArrayList<String>> getFilterMap() throws Exception {
		return filterMap;
	}

	public Map<String, ArrayList<String>> getDeviceFilterMap(UserLogin userLogin) throws Exception {
		return deviceMap(userLogin);
	}

	public void buildSupplyFilterMap() throws Exception {
		List<String[]> pairs = new ArrayList<String[]>();
		for (SupplyPart part : supplyParts) {
			pairs.add(new String[] { part.manufacturer, part.model });
		}
		supplyFilterMap = modelMap(pairs);
	}

	public ArrayList<StringValue> getManufacturers() throws Exception {
		// These two read the cached maps, so they show the state as of the last build.
		return values(filterMap.keySet());
	}

	public ArrayList<StringValue> getManufacturers(UserLogin userLogin) throws Exception {
		return values(deviceMap(userLogin).keySet());
	}

	public ArrayList<StringValue> getModels(String manufacturer) throws Exception {
		return values(filterMap.get(manufacturer));
	}

	public ArrayList<StringValue> getModels(String manufacturer, UserLogin userLogin) throws Exception {
		return values(deviceMap(userLogin).get(manufacturer));
	}

	public ArrayList<StringValue> getSupplyManufacturers() throws Exception {
		return values(supplyFilterMap.keySet());
	}

	public ArrayList<StringValue> getSupplyModels(String Manufacturer) throws Exception {
		return values(supplyFilterMap.get(Manufacturer));
	}

	public List<StringValue> getLocations(UserLogin userLogin) throws Exception {
		return distinct(userLogin, device -> device.location);
	}

	public List<StringValue> getContractNos(UserLogin userLogin) throws Exception {
		return distinct(userLogin, device -> device.contractNo);
	}

	public List<StringValue> getCostCenters(UserLogin userLogin) throws Exception {
		return distinct(userLogin, device -> device.printDevice != null ? device.printDevice.costCentre : null);
	}

	// the companies of the contact handler's locations
	public List<StringValue> getContactLocations() throws SQLException {
		List<String> names = new ArrayList<String>();
		// Locations without a company are skipped, and empty names are dropped later by values.
		for (Location location : handlers.getContactHandler().getLocations()) {
			if (location.company != null) {
				names.add(location.company);
			}
		}
		return values(names);
	}

	public String buildGroupString(RecipientGroupList list) {
		List<String> names = new ArrayList<String>();
		for (RecipientGroup group : list) {
			names.add(group.groupName);
		}
		// Names appear in list order, joined by ", "; an empty list gives "".
		return String.join(", ", names);
	}

	// the distinct mail addresses of the groups' recipients
	public String buildMailString(RecipientGroupList list) throws InterruptedException {
		List<String> mails = new ArrayList<String>();
		for (RecipientGroup group : list) {
			for (Recipient recipient : group.getRecipients()) {
				// Addresses keep the order in which they are first seen, and duplicates must match
				// exactly. Example: a@x, b@x, a@x gives "a@x;b@x".
				if (!StringUtils.isNullOrEmpty(recipient.mail) && !mails.contains(recipient.mail)) {
					mails.add(recipient.mail);
				}
			}
		}
		return String.join(";", mails);
	}

	// ---- plain state

	public void updateLastAccess() {
		lastAccess = new Timestamp(System.currentTimeMillis());
	}

	public boolean isColorLevelCounterEnabled() {
		return colorLevelCounterEnabled;
	}

	public void setColorLevelCounterEnabled(boolean colorLevelCounterEnabled) {
		this.colorLevelCounterEnabled = colorLevelCounterEnabled;
	}

	public boolean isExtendedCounterEnabled() {
		return extendedCounterEnabled;
	}

	public void setExtendedCounterEnabled(boolean extendedCounterEnabled) {
		this.extendedCounterEnabled = extendedCounterEnabled;
	}

	public DeviceChangesTracker getDeviceChangesTracker() {
		return deviceChangesTracker;
	}

	public void setDeviceChangesTracker(DeviceChangesTracker deviceChangesTracker) {
		this.deviceChangesTracker = deviceChangesTracker;
	}

	// ---- members with no caller whose work no code of the agent defines

	public boolean setDeviceData(DeviceList list, String serialNo) throws InterruptedException {
		throw new UnsupportedOperationException("setDeviceData");
	}

	public void checkEvents(NetworkDevice device) {
		throw new UnsupportedOperationException("checkEvents");
	}

	public void checkSupplies(NetworkDevice device) {
		throw new UnsupportedOperationException("checkSupplies");
	}

	public void checkCounters(NetworkDevice device) {
		throw new UnsupportedOperationException("checkCounters");
	}

	public void writeDeviceStatus() throws Exception {
		throw new UnsupportedOperationException("writeDeviceStatus");
	}

	public void updateDeviceCustomer(NetworkDevice device) throws Exception {
		throw new UnsupportedOperationException("updateDeviceCustomer");
	}

	public void updateDevicesCustomer() throws Exception {
		throw new UnsupportedOperationException("updateDevicesCustomer");
	}

	public void swapDevice(NetworkDevice device) throws Exception {
		throw new UnsupportedOperationException("swapDevice");
	}

	public ScanResult importDeviceList(InputStream inputStream, String templateName, String lineDelimiter) throws Exception {
		throw new UnsupportedOperationException("importDeviceList");
	}

	public void exportDeviceList(OutputStream outputStream, Map<String, Object> paramMap, String templateName, RenderType renderType) throws Exception {
		throw new UnsupportedOperationException("exportDeviceList");
	}

	public void exportSuppliesList(OutputStream outputStream, String templateName, RenderType renderType) throws Exception {
		throw new UnsupportedOperationException("exportSuppliesList");
	}
}
