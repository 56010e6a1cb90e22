/*
 * Keeps the agent's contact data in memory and writes each part to its own XML file in the folder
 * that the config handler names. loadContacts fills the recipient, group and login lists through
 * their own load methods, then reads the location, client and customer files only when they exist.
 * Every persist and import method changes the in-memory list first, replacing an entry with the
 * same id or appending a new one, and then rewrites that list's whole file. Delete methods also
 * record the removal with the store handler, and the group lookups build new lists out of
 * recipientGroups without changing it.
 */
package components.core.handler;

import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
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
import components.core.contacts.RecipientGroups;
import components.core.contacts.RecipientList;
import components.core.contacts.UserLoginList;
import components.core.device.list.GroupList;
import components.core.interfaces.IAgentHandlers;
import components.core.interfaces.IContactHandler;
import components.core.netscan.ScanResult;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Client, customer, locations, recipients, recipient groups and logins of the agent, each kept in
 * its XML file in the config folder. Group ids -99/-98 stand for the sync (send/receive)
 * recipient.
 */
public class AgentContactHandler implements IContactHandler {
	private final IAgentHandlers handlers;
	private Client client = new Client();
	private Customer customer = new Customer();
	private LocationList locations = new LocationList();
	private RecipientList recipients = new RecipientList();
	private RecipientGroupList recipientGroups = new RecipientGroupList();
	private final UserLoginList logins = new UserLoginList();
	/**
	 * Both sync recipients are built once per handler, and their getters hand out these same
	 * objects, so a flag changed by one caller is seen by every other caller.
	 */
	private final Recipient syncRecipient = buildSyncRecipient("-99");
	private final Recipient syncReceiveRecipient = buildSyncRecipient("-98");
	private IAgent agent;

	public AgentContactHandler(IAgentHandlers handlers) {
		this.handlers = handlers;
	}

	// The sync recipient gets every notification; the sync hands it on.
	private static Recipient buildSyncRecipient(String id) {
		Recipient r = new Recipient();
		r.contactId = id;
		r.name1 = "Sync";
		// Each chained assignment sets every flag in its chain to true; any flag not named here
		// keeps the value a new Recipient has.
		r.receiveCounterNotifications = r.receiveCounterClearings = r.receiveSuppliesNotifications = true;
		r.receiveSuppliesOrderNotifications = r.receiveSuppliesOrders = r.receiveSuppliesChanges = true;
		r.receiveSuppliesChangeRequests = r.receiveTickets = r.receiveContingentNotifications = true;
		r.receiveContingentWarnings = r.receiveContingentClearings = r.receiveEventNotifications = true;
		r.receiveTrayLevelNotifications = r.receiveNewDeviceNotifications = true;
		return r;
	}

	/**
	 * The path is read again on every call, so a changed config path takes effect at the next load
	 * or save.
	 */
	private String getPath() {
		return handlers.getConfigHandler().getSystemConfig().getConfigPath();
	}

	public void loadContacts() throws Exception {
		String path = getPath();
		// The recipient, group and login lists pick their own file names inside this folder.
		recipients.load(path);
		recipientGroups.load(path);
		// The agent id of a group is not taken from the file; it is set to this agent's id after
		// loading, just as persistRecipientGroup sets it before each save.
		for (RecipientGroup group : recipientGroups) {
			group.agentId = handlers.getAgentId();
		}
		logins.load(path);
		// The locations field is not reassigned, so the same list object stays in place; when the
		// file is missing, the list keeps what it held before.
		if (new File(path, "Locations.xml").exists()) {
			XMLMapper.updateFromXMLFile(path + "/Locations.xml", locations);
		}
		if (new File(path, "Client.xml").exists()) {
			// Client and Customer are replaced by newly read objects; when a file is missing, the
			// object already in the field stays.
			client = XMLMapper.fromXMLFile(path + "/Client.xml", Client.class);
		}
		if (new File(path, "Customer.xml").exists()) {
			customer = XMLMapper.fromXMLFile(path + "/Customer.xml", Customer.class);
		}
	}

	public Client getClient() {
		return client;
	}

	/**
	 * Returns the same object as getClient.
	 */
	public Client getClientSafe() {
		return client;
	}

	public void setClient(Client client) {
		// Only the field changes; the file is written later by persistClient, importClient or
		// persistFull, while setCustomer saves at once.
		this.client = client;
	}

	public void setClientSafe(Client client) throws InterruptedException {
		this.client = client;
	}

	public Customer getCustomer() {
		return customer;
	}

	public Customer getCustomerSafe() {
		return customer;
	}

	public void setCustomer(Customer customer) throws Exception {
		this.customer = customer;
		// The field is set before the write, so if writing throws, memory holds the new customer
		// while the file still holds the old one.
		persistCustomer();
	}

	public void setCustomerSafe(Customer customer) throws Exception {
		setCustomer(customer);
	}

	public LocationList getLocations() {
		return locations;
	}

	public void setLocations(LocationList locations) {
		// Replaces the list without writing Locations.xml; persistLocations must follow for the
		// change to reach the file.
		this.locations = locations;
	}

	public RecipientList getRecipients() {
		return recipients;
	}

	public void setRecipients(RecipientList recipients) {
		this.recipients = recipients;
	}

	public RecipientGroupList getRecipientGroups() {
		return recipientGroups;
	}

	public void setRecipientGroups(RecipientGroupList recipientGroups) {
		this.recipientGroups = recipientGroups;
	}

	public void setAgent(IAgent agent) {
		this.agent = agent;
	}

	public String addUpdateLocation(Location location) throws Exception {
		if (StringUtils.isNullOrEmpty(location.contactId)) {
			// A location without an id gets a random UUID with the dashes removed, which is 32 hex
			// characters, and that id is returned to the caller.
			location.contactId = UUID.randomUUID().toString().replace("-", "");
		}
		persistLocation(location);
		return location.contactId;
	}

	public void persistClient() throws Exception {
		XMLMapper.toXMLFile(client, getPath() + "/Client.xml");
	}

	public void persistCustomer() throws Exception {
		XMLMapper.toXMLFile(customer, getPath() + "/Customer.xml");
	}

	// Adds the location, or puts it in the place of the one with its id, and saves the list.
	public void persistLocation(Location location) throws Exception {
		Location old = locations.getById(location.contactId);
		// Entries are compared by identity: when the caller passes the very object already in the
		// list (for example after editing it in place), nothing is inserted and only the file is
		// rewritten. Otherwise an old entry with the same id is replaced at its index, so the
		// order is kept, or the new location is appended.
		if (old != location) {
			locations.getWriteLock();
			try {
				if (old != null) {
					locations.set(locations.indexOf(old), location);
				} else {
					locations.add(location);
				}
			} finally {
				locations.releaseWriteLock();
			}
		}
		persistLocations();
	}

	public void persistLocations() throws Exception {
		// The read lock stops other threads from changing the list while it is being serialized.
		locations.getReadLock();
		try {
			XMLMapper.toXMLFile(locations, getPath() + "/Locations.xml");
		} finally {
			locations.releaseReadLock();
		}
	}

	public void persistRecipient(Recipient recipient) throws Exception {
		// Recipients are matched by contactId; in both cases the whole file is written again, so
		// importing n recipients writes it n times.
		if (recipients.getById(recipient.contactId) != null) {
			recipients.replace(recipient);
		} else {
			recipients.add(recipient);
		}
		persistRecipients();
	}

	public void persistRecipientGroup(RecipientGroup recipientGroup) throws Exception {
		// Whatever agent id the incoming group carries, it is overwritten with this agent's id.
		recipientGroup.agentId = handlers.getAgentId();
		if (recipientGroups.getById(recipientGroup.groupId) != null) {
			recipientGroups.replace(recipientGroup);
		} else {
			recipientGroups.add(recipientGroup);
		}
		persistRecipientGroups();
	}

	public void persistRecipientGroups() throws Exception {
		recipientGroups.save(getPath());
	}

	public void persistRecipients() throws Exception {
		recipients.save(getPath());
	}

	// Deletions are recorded in the store for the sync, as the lists' Sync methods do.
	public void deleteRecipient(Recipient recipient) throws Exception {
		// The recipient is removed from the list and from its group memberships, and both files
		// are saved before the store records the deletion; if a save throws, the store is not
		// told.
		recipients.removeById(recipient.contactId);
		recipientGroups.removeRecipient(recipient);
		persistRecipients();
		persistRecipientGroups();
		handlers.getStoreHandler().deleteContact(recipient);
	}

	public void deleteLogin(UserLogin login) throws Exception {
		logins.removeById(login.userId);
		logins.save(getPath());
		handlers.getStoreHandler().deleteLogin(login);
	}

	public void deleteLocation(Location location) throws Exception {
		locations.removeById(location.contactId);
		persistLocations();
		// Locations and recipient groups are recorded as deleted items by their id and a type
		// name, with empty strings for the remaining fields.
		handlers.getStoreHandler().addDeletedItem(location.contactId, "", "Location", "");
	}

	public void deleteRecipientGroup(RecipientGroup group) throws Exception {
		recipientGroups.removeById(group.groupId);
		persistRecipientGroups();
		handlers.getStoreHandler().addDeletedItem(group.groupId, "", "RecipientGroup", "");
	}

	public RecipientGroup getRecipientGroup(String groupName) throws Exception {
		return recipientGroups.getByName(groupName);
	}

	private RecipientGroup buildSyncGroup(String groupId) {
		// Each call builds a new private group named Sync whose id equals the sync recipient's
		// contact id ("-99" for send, "-98" for receive); the group is never added to
		// recipientGroups, so no save includes it.
		RecipientGroup group = new RecipientGroup();
		group.agentId = handlers.getAgentId();
		group.groupId = groupId;
		group.groupName = "Sync";
		group.publicGroup = false;
		return group;
	}

	public RecipientGroup getSyncRecipientGroup() throws Exception {
		return buildSyncGroup(syncRecipient.contactId);
	}

	public RecipientGroup getSyncReceiveRecipientGroup() throws Exception {
		return buildSyncGroup(syncReceiveRecipient.contactId);
	}

	public Recipient getSyncRecipient() {
		return syncRecipient;
	}

	public Recipient getSyncReceiveRecipient() {
		return syncReceiveRecipient;
	}

	/**
	 * A RecipientGroups code (all groups; the default supply and/or manager groups) or a group id.
	 */
	public RecipientGroupList getRecipientGroups(String groupId) throws InterruptedException {
		RecipientGroups code = null;
		try {
			// A non-numeric id leaves code null, as does a number that RecipientGroups.get maps to
			// nothing; either way the value is treated as a plain group id.
			code = RecipientGroups.get(Integer.parseInt(groupId));
		} catch (NumberFormatException e) {
		}
		if (code == null) {
			// The g -> false filter adds no defaults, so an unknown id such as "abc" gives an
			// empty list rather than the default groups.
			return getGroups(groupId, false, g -> false);
		}
		switch (code) {
		case all:
			return getGroups(null, true, g -> true);
		case suppliers:
			return getGroups(null, true, g -> g.isDefaultSupply);
		case managers:
			return getGroups(null, true, g -> g.isDefaultManager);
		default:
			// Any other code gives every group that is a default supply or default manager group.
			return getGroups(null, true, g -> g.isDefaultSupply || g.isDefaultManager);
		}
	}

	// The group with that id; the default groups too when withDefaults or when the id finds none.
	private RecipientGroupList getGroups(String groupId, boolean withDefaults, Predicate<RecipientGroup> isDefault) throws InterruptedException {
		// Example: with id "7", if group 7 exists and withDefaults is false, the result is [7]. If
		// 7 is not found, the result is every group matching isDefault. With withDefaults true,
		// the result is group 7 followed by the matching groups other than 7 itself, so it never
		// appears twice. A null id skips the lookup.
		RecipientGroupList result = new RecipientGroupList();
		RecipientGroup group = groupId == null ? null : recipientGroups.getById(groupId);
		if (group != null) {
			result.add(group);
		}
		if (group == null || withDefaults) {
			recipientGroups.getReadLock();
			try {
				for (RecipientGroup g : recipientGroups) {
					if (g != group && isDefault.test(g)) {
						result.add(g);
					}
				}
			} finally {
				recipientGroups.releaseReadLock();
			}
		}
		return result;
	}

	// groupByRef: NotificationConfig.isIncSuppliesDefaultGoup, add the default supply groups
	public RecipientGroupList getSupplyGroups(String supplyString, boolean groupByRef) throws InterruptedException {
		// groupByRef becomes withDefaults, so true adds the default supply groups even when the id
		// is found.
		return getGroups(supplyString, groupByRef, g -> g.isDefaultSupply);
	}

	public RecipientGroupList getManagerGroups(String supplyString, boolean groupByRef) throws InterruptedException {
		return getGroups(supplyString, groupByRef, g -> g.isDefaultManager);
	}

	public RecipientGroupList getServiceGroups(String supplyString, boolean groupByRef) throws InterruptedException {
		return getGroups(supplyString, groupByRef, g -> g.isDefaultService);
	}

	public void persistFull() throws Exception {
		persistClient();
		persistCustomer();
		persistLocations();
		persistRecipients();
		persistRecipientGroups();
		// Logins have no persist method of their own, so their list saves itself here.
		logins.save(getPath());
	}

	public void importRecipients(RecipientList recipientList) throws Exception {
		for (Recipient recipient : recipientList) {
			// Each recipient goes through persistRecipient, which rewrites the recipients file
			// once per entry.
			persistRecipient(recipient);
		}
	}

	public void importRecipientsSupplier(RecipientList recipientList, RecipientGroupList recipientGroupList) throws Exception {
		importRecipients(recipientList);
		importRecipientGroups(recipientGroupList);
	}

	public void importRecipientGroups(RecipientGroupList recipientGroupList) throws Exception {
		for (RecipientGroup group : recipientGroupList) {
			persistRecipientGroup(group);
		}
	}

	public void importRecipientGroupsSupplier(RecipientGroupList recipientGroupList) throws Exception {
		importRecipientGroups(recipientGroupList);
	}

	public void importClient(Client client) throws Exception {
		this.client = client;
		persistClient();
	}

	public void importUserLogins(UserLoginList userLoginList) throws Exception {
		for (UserLogin login : userLoginList) {
			// Logins are matched by userId, and the file is written once after all of them have
			// been merged.
			if (logins.getById(login.userId) != null) {
				logins.replace(login);
			} else {
				logins.add(login);
			}
		}
		logins.save(getPath());
	}

	// A login of this agent by its user id.
	public UserLogin getLogin(String agentId, String remoteId) throws InterruptedException {
		return logins.getById(remoteId);
	}

	public void createGroupsFromDeviceGroups(GroupList groupList) throws Exception {
		throw new UnsupportedOperationException("createGroupsFromDeviceGroups");
	}

	public void exportLocationList(OutputStream outputStream, Map<String, Object> parameters, String templateName, RenderType renderType) throws Exception {
		throw new UnsupportedOperationException("exportLocationList");
	}

	public int removeDuplicateLocations() throws Exception {
		throw new UnsupportedOperationException("removeDuplicateLocations");
	}

	public ScanResult importLocationList(InputStream inputStream, String templateName) throws Exception {
		throw new UnsupportedOperationException("importLocationList");
	}

	public void setupBrotherPrintSmart() throws Exception {
		throw new UnsupportedOperationException("setupBrotherPrintSmart");
	}

	public void removeBrotherPrintSmart(String driverName) throws Exception {
		throw new UnsupportedOperationException("removeBrotherPrintSmart");
	}
}
