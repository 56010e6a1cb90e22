/*
 * Declares the contact data of the agent: client, customer, locations, recipients, recipient
 * groups and user logins. Each kind is read and replaced through accessors, written through
 * persist methods, removed through delete methods and bulk-loaded through import methods. Group
 * lookups take a serial number or a supply string and return a RecipientGroupList.
 */
package components.core.interfaces;

import components.common.IAgent;
import components.common.backend.login.UserLogin;
import components.common.tplRenderer.RenderType;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.contacts.RecipientList;
import components.core.contacts.UserLoginList;
import components.core.device.list.GroupList;
import components.core.netscan.ScanResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public interface IContactHandler {
	public abstract Client getClient();

	/**
	 * The Safe forms sit beside the plain client and customer accessors. setClientSafe is declared
	 * to throw InterruptedException and setClient is not, so callers of the Safe form must handle
	 * interruption.
	 */
	public abstract Client getClientSafe();

	public abstract void setClient(Client client);

	public abstract void setClientSafe(Client client) throws InterruptedException;

	public abstract Customer getCustomer();

	public abstract Customer getCustomerSafe();

	public abstract void setCustomer(Customer customer) throws Exception;

	public abstract void setCustomerSafe(Customer customer) throws Exception;

	public abstract LocationList getLocations();

	public abstract void setLocations(LocationList locations);

	public abstract RecipientList getRecipients();

	public abstract void setRecipients(RecipientList recipients);

	public abstract RecipientGroupList getRecipientGroups();

	public abstract void setRecipientGroups(RecipientGroupList recipientGroups);

	public abstract void setAgent(IAgent agent);

	public abstract void loadContacts() throws Exception;

	public abstract String addUpdateLocation(Location location) throws Exception;

	/**
	 * The no-argument persist methods have singular counterparts that take the object to write.
	 * All of them may throw any exception.
	 */
	public abstract void persistClient() throws Exception;

	public abstract void persistCustomer() throws Exception;

	public abstract void persistLocation(Location location) throws Exception;

	public abstract void persistLocations() throws Exception;

	public abstract void persistRecipient(Recipient recipient) throws Exception;

	public abstract void persistRecipientGroup(RecipientGroup recipientGroup) throws Exception;

	public abstract void persistRecipientGroups() throws Exception;

	public abstract void deleteRecipient(Recipient recipient) throws Exception;

	public abstract void deleteLogin(UserLogin login) throws Exception;

	public abstract void deleteLocation(Location location) throws Exception;

	public abstract void deleteRecipientGroup(RecipientGroup group) throws Exception;

	public abstract void persistRecipients() throws Exception;

	/**
	 * Looks up a group by name. The sync and sync-receive getters below take no name argument.
	 */
	public abstract RecipientGroup getRecipientGroup(String groupName) throws Exception;

	public abstract RecipientGroup getSyncRecipientGroup() throws Exception;

	public abstract RecipientGroup getSyncReceiveRecipientGroup() throws Exception;

	public abstract Recipient getSyncRecipient();

	public abstract Recipient getSyncReceiveRecipient();

	public abstract RecipientGroupList getRecipientGroups(String serialNo) throws InterruptedException;

	/**
	 * The supply, manager and service group lookups share one signature, a supply string and a
	 * groupByRef flag. Each may throw InterruptedException.
	 */
	public abstract RecipientGroupList getSupplyGroups(String supplyString, boolean groupByRef) throws InterruptedException;

	public abstract RecipientGroupList getManagerGroups(String supplyString, boolean groupByRef) throws InterruptedException;
	
	public abstract RecipientGroupList getServiceGroups(String supplyString, boolean groupByRef) throws InterruptedException;

	public abstract void createGroupsFromDeviceGroups(GroupList groupList) throws Exception;

	public abstract void persistFull() throws Exception;

	public abstract void importRecipients(RecipientList recipientList) throws Exception;

	/**
	 * The Supplier import forms take a group list as well, either with the recipient list or on
	 * its own, next to the plain import calls.
	 */
	public abstract void importRecipientsSupplier(RecipientList recipientList, RecipientGroupList recipientGroupList) throws Exception;

	public abstract void importRecipientGroups(RecipientGroupList recipientGroupList) throws Exception;

	public abstract void importRecipientGroupsSupplier(RecipientGroupList recipientGroupList) throws Exception;

	public abstract void importClient(Client client) throws Exception;

	public abstract void importUserLogins(UserLoginList userLoginList) throws Exception;

	public abstract UserLogin getLogin(String agentId, String remoteId) throws InterruptedException;

	/**
	 * Writes the locations to a stream the caller supplies. It uses a template name and a
	 * RenderType and passes a parameter map along.
	 */
	public abstract void exportLocationList(OutputStream outputStream, Map<String, Object> parameters, String templateName, RenderType renderType) throws Exception;

	public abstract int removeDuplicateLocations() throws Exception;

	/**
	 * Reads locations from a caller stream using a template name and reports the outcome as a
	 * ScanResult. IDeviceHandler uses the same type for device imports.
	 */
	public abstract ScanResult importLocationList(InputStream inputStream, String templateName) throws Exception;

	public abstract void setupBrotherPrintSmart() throws Exception;

	public abstract void removeBrotherPrintSmart(String driverName) throws Exception;
}
