/*
 * Declares the device side of the agent: device lists and groups, supply parts, counter names, the
 * contract and filter maps. Devices come in through found-device handling, addManagedDevice,
 * addUnmanagedDevice, imports or addDevice. They are read back by id, serial number, MAC, service
 * id or contract number. Fetched data is written through the persistFetchedDeviceData overloads.
 * The found, other and missing device lists are plain properties with setters.
 */
package components.core.interfaces;

import components.common.backend.login.UserLogin;
import components.common.objects.StringValue;
import components.common.tplRenderer.RenderType;
import components.core.changedItems.DeviceChangesTracker;
import components.core.contacts.RecipientGroupList;
import components.core.device.Contract;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TCounterList;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

public interface IDeviceHandler {
	public abstract GroupList getDeviceGroups() throws Exception;

	/**
	 * Reads one NetworkDevice from a named file and writes one to it. Both are declared to throw
	 * XML stream, IO and JAXB exceptions.
	 */
	public NetworkDevice loadDeviceFile(String fileName) throws XMLStreamException, IOException, JAXBException;

	public void saveDeviceFile(NetworkDevice device, String fileName) throws XMLStreamException, IOException, JAXBException;

	public void updateLastAccess();

	public void initData() throws Exception;

	public DeviceList getPrintDevices() throws Exception;

	public DeviceList getGroupDevices(String groupName) throws Exception;

	public DeviceList getManagedDevices() throws Exception;

	public DeviceList getManagedDevices(boolean fill) throws Exception;

	public DeviceList getUnmanagedDevices() throws Exception;

	public DeviceList getFoundPrintDevices();

	public void setFoundPrintDevices(DeviceList foundPrintDevices);

	public DeviceList getFoundOtherDevices();

	public void setFoundOtherDevices(DeviceList foundOtherDevices);

	public DeviceList getMissingPrintDevices();

	public void setMissingPrintDevices(DeviceList missingPrintDevices);

	public SupplyPartList getSupplyParts() throws Exception;

	public void loadManagedDevices() throws Exception;

	public void loadUnmanagedDevices() throws Exception;

	public void loadTCounterNames() throws Exception;

	public void loadSupplyParts() throws Exception;

	public void loadSystemContract() throws Exception;

	public abstract boolean loadScanResult(String query);

	/**
	 * setDeviceData works by serial number and may throw InterruptedException. Both
	 * fetchDeviceData overloads take a remote id and return a boolean.
	 */
	public abstract boolean setDeviceData(DeviceList list, String serialNo) throws InterruptedException;

	public abstract boolean fetchDeviceData(DeviceList list, String remoteId) throws Exception;

	public abstract boolean fetchDeviceData(NetworkDevice device, String remoteId) throws Exception;

	/**
	 * There are four overloads. The single-device form has no flags. In the three flag forms,
	 * storeStatus through firmware select which parts are written, and the last form adds
	 * storeErrors. Only the DeviceList form may throw InterruptedException.
	 */
	public abstract void persistFetchedDeviceData(NetworkDevice device) throws SQLException;

	public abstract void persistFetchedDeviceData(DeviceList list, boolean storeStatus, boolean storeCounters, boolean storeSupplies, boolean storeSettings, boolean storeNetworks, boolean storeContact, boolean firmware) throws SQLException, InterruptedException;

	public abstract void persistFetchedDeviceData(NetworkDevice device, boolean storeStatus, boolean storeCounters, boolean storeSupplies, boolean storeSettings, boolean storeNetworks, boolean storeContact, boolean firmware) throws SQLException;

	public abstract void persistFetchedDeviceData(NetworkDevice device, boolean storeStatus, boolean storeCounters, boolean storeSupplies, boolean storeSettings, boolean storeNetworks, boolean storeContact, boolean firmware, boolean storeErrors) throws SQLException;

	public abstract void checkEvents(NetworkDevice device);

	public abstract void writeDeviceStatus() throws Exception;

	/**
	 * addManagedDevice returns an int and throws only SQLException. addUnmanagedDevice returns a
	 * boolean and may throw any exception. Both take the ScanSettings in use.
	 */
	public abstract int addManagedDevice(NetworkDevice device, ScanSettings scanSettings) throws SQLException;

	public abstract boolean addUnmanagedDevice(NetworkDevice device, ScanSettings scanSettings) throws Exception;

	public abstract void updateDeviceCustomer(NetworkDevice device) throws Exception;

	public abstract void updateDevicesCustomer() throws Exception;

	public abstract void checkSupplies(NetworkDevice device);

	public abstract void checkCounters(NetworkDevice device);

	public abstract boolean checkManaged(NetworkDevice device) throws Exception;

	/**
	 * Takes the storeDevice flag and the ScanSettings and returns an int, the same result type as
	 * addManagedDevice.
	 */
	public abstract int handleFoundDevice(NetworkDevice device, boolean storeDevice, ScanSettings scanSettings) throws Exception;

	/**
	 * Takes a field name and is declared to throw IllegalAccessException and NoSuchFieldException,
	 * so a name that matches no field can fail the call.
	 */
	public abstract NetworkDevice updateDeviceBean(NetworkDevice device, String Field) throws IllegalAccessException, NoSuchFieldException, Exception;

	public abstract String updateSnmpData(NetworkDevice device) throws Exception;

	/**
	 * Each getDeviceBy lookup takes one key and may throw any exception. getGroupById alone
	 * declares no checked exception.
	 */
	public abstract NetworkDevice getDeviceById(String id) throws Exception;

	public abstract NetworkDevice getDeviceByServiceId(String serviceId) throws Exception;

	public abstract NetworkDevice getDeviceBySerialNo(String serial) throws Exception;

	public abstract NetworkDevice getDeviceByDeviceObject(NetworkDevice device) throws Exception;

	public abstract NetworkDevice getDeviceByMac(String mac) throws Exception;

	public abstract NetworkDevice getDeviceByContractNo(String contractNo) throws Exception;

	public abstract DeviceGroup getGroupById(String groupId);

	/**
	 * The manufacturer and model lists come in plain forms and UserLogin forms. The results are
	 * lists of StringValue.
	 */
	public abstract ArrayList<StringValue> getManufacturers() throws Exception;

	public abstract ArrayList<StringValue> getManufacturers(UserLogin userLogin) throws Exception;

	public abstract ArrayList<StringValue> getModels(String manufacturer) throws Exception;

	public abstract ArrayList<StringValue> getModels(String manufacturer, UserLogin userLogin) throws Exception;

	public abstract ArrayList<StringValue> getSupplyManufacturers() throws Exception;

	public abstract ArrayList<StringValue> getSupplyModels(String Manufacturer) throws Exception;

	/**
	 * buildFilterMap and buildSupplyFilterMap return nothing. getFilterMap and getDeviceFilterMap
	 * return maps from a string key to a list of strings.
	 */
	public abstract void buildFilterMap() throws Exception;

	public abstract Map<String, ArrayList<String>> getDeviceFilterMap(UserLogin userLogin) throws Exception;

	public abstract void buildSupplyFilterMap() throws Exception;

	public abstract List<StringValue> getLocations(UserLogin userLogin) throws Exception;

	public abstract List<StringValue> getContractNos(UserLogin userLogin) throws Exception;

	public abstract List<StringValue> getCostCenters(UserLogin userLogin) throws Exception;

	public abstract List<StringValue> getContactLocations() throws SQLException;
	
	public abstract Contract getContract() throws Exception;

	public abstract void setContract(Contract contract);

	/**
	 * The address form returns a ScanResult and fetches device data when the flag asks for it. The
	 * NetworkDevice form returns nothing.
	 */
	public abstract ScanResult addDevice(String address, boolean fetchDeviceData) throws Exception;

	public abstract void addDevice(NetworkDevice device) throws Exception;

	public abstract void deleteDevice(NetworkDevice device, String deleteReason) throws Exception;

	public abstract NetworkDevice findDevice(NetworkDevice device) throws Exception;

	/**
	 * Reads devices from a caller stream using a template name and an explicit line delimiter, and
	 * reports the outcome as a ScanResult.
	 */
	public abstract ScanResult importDeviceList(InputStream inputStream, String templateName, String lineDelimiter) throws Exception;

	/**
	 * buildGroupString and buildMailString both turn a RecipientGroupList into one string. Only
	 * buildMailString may throw InterruptedException.
	 */
	public abstract String buildGroupString(RecipientGroupList list);

	public abstract String buildMailString(RecipientGroupList list) throws InterruptedException;

	public abstract String getGroupId(String groupName) throws Exception;

	/**
	 * exportDeviceList takes a parameter map. exportSuppliesList takes only a template name and a
	 * RenderType.
	 */
	public abstract void exportDeviceList(OutputStream outputStream, Map<String, Object> paramMap, String templateName, RenderType renderType) throws Exception;

	public abstract void exportSuppliesList(OutputStream outputStream, String templateName, RenderType renderType) throws Exception;

	public abstract void updateOpenOrders(SupplyPart supply) throws Exception;

	/**
	 * Overload of updateOpenOrders that also takes an order number.
	 */
	public abstract void updateOpenOrders(SupplyPart supply, String orderNo) throws Exception;

	public abstract void updateSupplyInserts(SupplyPart supplyPart) throws Exception;

	public abstract void clearData();

	public abstract void swapDevice(NetworkDevice device) throws Exception;

	public abstract Map<String, ArrayList<String>> getFilterMap() throws Exception;

	/**
	 * Two boolean switches, one for color level counters and one for extended counters, each with
	 * a getter and a setter.
	 */
	public abstract boolean isColorLevelCounterEnabled();

	public abstract void setColorLevelCounterEnabled(boolean colorLevelCounterEnabled);

	public abstract boolean isExtendedCounterEnabled();

	public abstract void setExtendedCounterEnabled(boolean extendedCounterEnabled);

	public abstract DeviceChangesTracker getDeviceChangesTracker();

	public abstract void setDeviceChangesTracker(DeviceChangesTracker deviceChangesTracker);

	public abstract void setDeviceGroups(GroupList deviceGroups);

	/**
	 * The counter name list sits behind this getter and setter pair, named tCounterNames, next to
	 * loadTCounterNames.
	 */
	public abstract TCounterList getTCounterNames();

	public abstract void setTCounterNames(TCounterList tCounterNames);
}
