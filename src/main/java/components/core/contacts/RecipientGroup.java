/*
 * Holds one named group of contacts for an agent, storing its members as a bracketed string of
 * quoted ids and resolving them to Recipient objects through the agent's contact handler.
 * getRecipientIds parses that string, and every lookup, add and remove goes through it, while
 * addRecipient and removeRecipient rebuild the whole string. The getRecipients variants filter
 * members by a per-recipient flag, and the per-type helpers also require a non-empty mail. For
 * synchronization, needsSync decides whether to send the group, buildChangesList records removed
 * members as deletions, and syncPropertyChanges merges another copy into this one.
 */
package components.core.contacts;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Represents a group of instances of {@link Recipient}
 *
 */
@XmlRootElement
@StoreMapper.Entity
public class RecipientGroup extends ReadWriteLockObject{
	/**
	 * Selects which contact handler AgentManager returns in every member lookup, so recipients are
	 * only resolved within this agent's contacts.
	 */
	public String agentId;
	/**
	 * Compared against the two special ids in getRecipients and used as the object key in change
	 * lists during sync.
	 */
	public String groupId;
	@ObjectPropertyChange
	public String groupName;
	@ObjectPropertyChange
	public boolean isDefaultService = false;
	@ObjectPropertyChange
	public boolean isDefaultSupply = false;
	@ObjectPropertyChange
	public boolean isDefaultManager = false;

	/**
	 * Serialized alongside groupName so clients get the name passed through the current thread's
	 * REST localizer.
	 */
	@JsonProperty
	public String getLocGroupName() {
		return ThreadLocalizer.getRestLocalizer().translateDefaults(groupName);
	}

	@ObjectPropertyChange
	public boolean publicGroup = true;
	/**
	 * Member ids as a bracketed, comma-separated list of quoted ids, for example ["a","b"], with
	 * "[]" meaning no members; both writers rebuild it in exactly this form, which getRecipientIds
	 * and hasRecipient rely on.
	 */
	public String assignedContacts = "[]";

	/**
	 * Used to remember the timestamp the last time this object got synchronized.
	 * If this is newer the last sync timestamp, this object has to sync itself anyway.
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;
	
	/**
	 * Returns the members of the group. Ids that are null or empty, and ids with no matching
	 * recipient, are skipped.
	 */
	@JsonIgnore
	public RecipientList getRecipients() throws InterruptedException {
		RecipientList result = new RecipientList();
		
		// special group ids referring to the sync recipients
		if (groupId.equals(String.valueOf(-99))) {
			
			// For this special id the stored member list is ignored and the result holds only the
			// handler's sync recipient.
			result.add(AgentManager.getInstance().getContactHandler(this.agentId).getSyncRecipient());
			
		}
		else if (groupId.equals(String.valueOf(-98))) {
			
			// Same for the second special id, which yields only the handler's sync receive
			// recipient.
			result.add(AgentManager.getInstance().getContactHandler(this.agentId).getSyncReceiveRecipient());
			
		}
		else {
		
			// Ordinary groups resolve each stored id in turn, so the result keeps the stored
			// order.
			for(String id : this.getRecipientIds()) {
				
				if (StringUtils.isNullOrEmpty0(id))
					continue;
				// The lookup goes through the contact handler on every call; an id whose recipient
				// no longer exists yields null and is dropped rather than failing.
				Recipient recipient = AgentManager.getInstance().getContactHandler(this.agentId).getRecipients().getById(id);
				if (recipient != null)
					result.add(recipient);
			
			}
		
		}
		
		return result;
		
	}

	/**
	 * Filters members by the flag matching the given notification type, without the mail check of
	 * the per-type helpers and without the special-id handling of getRecipients(). service, ticket
	 * and alert all test receiveTickets, and any type without its own case adds every resolved
	 * member.
	 */
	@JsonIgnore
	public RecipientList getRecipients(int notificationType) throws InterruptedException {
		RecipientList result = new RecipientList();
		
		for(String id : this.getRecipientIds()) {
			
			if (StringUtils.isNullOrEmpty0(id))
				continue;
			
			Recipient recipient = AgentManager.getInstance().getContactHandler(this.agentId).getRecipients().getById(id);
			
			if (recipient != null) {
				
				// For example, a member with receiveTickets set and receiveCounterNotifications
				// unset is returned for service, ticket and alert but not for counter.
				switch (NotificationTypes.get(notificationType)) {
				
				case counter:
					if (recipient.receiveCounterNotifications)
						result.add(recipient);
					break;
				case counterClearing:
					if (recipient.receiveCounterClearings)
						result.add(recipient);
					break;
				case suppliesLevel:
					if (recipient.receiveSuppliesNotifications)
						result.add(recipient);
					break;
				case suppliesOrdered:
					if (recipient.receiveSuppliesOrderNotifications)
						result.add(recipient);
					break;
				case suppliesOrder:
					if (recipient.receiveSuppliesOrders)
						result.add(recipient);
					break;
				case suppliesChange:
					if (recipient.receiveSuppliesChanges)
						result.add(recipient);
					break;
				case suppliesChangeRequest:
					if (recipient.receiveSuppliesChangeRequests)
						result.add(recipient);
					break;
				case service:
					if (recipient.receiveTickets)
						result.add(recipient);
					break;
				case contingent:
					if (recipient.receiveContingentNotifications)
						result.add(recipient);
					break;
				case contingentWarning:
					if (recipient.receiveContingentWarnings)
						result.add(recipient);
					break;
				case ticket:
					if (recipient.receiveTickets)
						result.add(recipient);
					break;
				case eventNotification:
					if (recipient.receiveEventNotifications)
						result.add(recipient);
					break;
				case alert:
					if (recipient.receiveTickets)
						result.add(recipient);
					break;
				case trayLevelNotification:
					if (recipient.receiveTrayLevelNotifications)
						result.add(recipient);
					break;
				default:
					result.add(recipient);
					break;
				}
				
			}
		
		}
		
		return result;
		
	}
	
	/**
	 * Like the helpers below, this keeps only recipients whose flag is set and whose mail is
	 * non-empty, so the result lists mail targets. Ids with no matching recipient are skipped.
	 */
	@JsonIgnore
	public RecipientList getRecipientsSuppliesOrders() throws InterruptedException {
		RecipientList result = new RecipientList();
		
		for(String id : this.getRecipientIds()) {
			
			if (StringUtils.isNullOrEmpty0(id))
				continue;
			
			Recipient recipient = AgentManager.getInstance().getContactHandler(this.agentId).getRecipients().getById(id);
			
			// All three conditions must hold: the id resolves, the flag is set, and mail passes
			// the non-empty check, so a flagged member without mail is left out.
			if (recipient != null && recipient.receiveSuppliesOrders && !StringUtils.isNullOrEmpty(recipient.mail))
				result.add(recipient);
		
		}
		
		return result;
		
	}
	
	@JsonIgnore
	public RecipientList getRecipientsSuppliesOrderNotifications() throws InterruptedException {
		RecipientList result = new RecipientList();
		
		for(String id : this.getRecipientIds()) {
			
			if (StringUtils.isNullOrEmpty0(id))
				continue;
			
			Recipient recipient = AgentManager.getInstance().getContactHandler(this.agentId).getRecipients().getById(id);
			
			if (recipient != null && recipient.receiveSuppliesOrderNotifications && !StringUtils.isNullOrEmpty(recipient.mail))
				result.add(recipient);
		
		}
		
		return result;
		
	}
	
	@JsonIgnore
	public RecipientList getRecipientsSuppliesNotifications() throws InterruptedException {
		RecipientList result = new RecipientList();
		
		for(String id : this.getRecipientIds()) {
			
			if (StringUtils.isNullOrEmpty0(id))
				continue;
			
			Recipient recipient = AgentManager.getInstance().getContactHandler(this.agentId).getRecipients().getById(id);
			
			if (recipient != null && recipient.receiveSuppliesNotifications && !StringUtils.isNullOrEmpty(recipient.mail))
				result.add(recipient);
		
		}
		
		return result;
		
	}
	
	@JsonIgnore
	public RecipientList getRecipientsSuppliesChanges() throws InterruptedException {
		RecipientList result = new RecipientList();
		
		for(String id : this.getRecipientIds()) {
			
			if (StringUtils.isNullOrEmpty0(id))
				continue;
			
			Recipient recipient = AgentManager.getInstance().getContactHandler(this.agentId).getRecipients().getById(id);
			
			if (recipient != null && recipient.receiveSuppliesChanges && !StringUtils.isNullOrEmpty(recipient.mail))
				result.add(recipient);
		
		}
		
		return result;
		
	}
	
	@JsonIgnore
	public RecipientList getRecipientsSuppliesChangeRequests() throws InterruptedException {
		RecipientList result = new RecipientList();
		
		for(String id : this.getRecipientIds()) {
			
			if (StringUtils.isNullOrEmpty0(id))
				continue;
			
			Recipient recipient = AgentManager.getInstance().getContactHandler(this.agentId).getRecipients().getById(id);
			
			if (recipient != null && recipient.receiveSuppliesChangeRequests && !StringUtils.isNullOrEmpty(recipient.mail))
				result.add(recipient);
		
		}
		
		return result;
		
	}
	
	@JsonIgnore
	public RecipientList getRecipientsCounterNotifications() throws InterruptedException {
		RecipientList result = new RecipientList();
		
		for(String id : this.getRecipientIds()) {
			
			if (StringUtils.isNullOrEmpty0(id))
				continue;
			
			Recipient recipient = AgentManager.getInstance().getContactHandler(this.agentId).getRecipients().getById(id);
			
			if (recipient != null && recipient.receiveCounterNotifications && !StringUtils.isNullOrEmpty(recipient.mail))
				result.add(recipient);
		
		}
		
		return result;
		
	}
	
	@JsonIgnore
	public RecipientList getRecipientsCounterClearings() throws InterruptedException {
		RecipientList result = new RecipientList();
		
		for(String id : this.getRecipientIds()) {
			
			if (StringUtils.isNullOrEmpty0(id))
				continue;
			
			Recipient recipient = AgentManager.getInstance().getContactHandler(this.agentId).getRecipients().getById(id);
			
			if (recipient != null && recipient.receiveCounterClearings && !StringUtils.isNullOrEmpty(recipient.mail))
				result.add(recipient);
		
		}
		
		return result;
		
	}
	
	@JsonIgnore
	public RecipientList getRecipientsContingentNotifications() throws InterruptedException {
		RecipientList result = new RecipientList();
		
		for(String id : this.getRecipientIds()) {
			
			if (StringUtils.isNullOrEmpty0(id))
				continue;
			
			Recipient recipient = AgentManager.getInstance().getContactHandler(this.agentId).getRecipients().getById(id);
			
			if (recipient != null && recipient.receiveContingentNotifications && !StringUtils.isNullOrEmpty(recipient.mail))
				result.add(recipient);
		
		}
		
		return result;
		
	}
	
	@JsonIgnore
	public RecipientList getRecipientsContingentClearingNotifications() throws InterruptedException {
		RecipientList result = new RecipientList();
		
		for(String id : this.getRecipientIds()) {
			
			if (StringUtils.isNullOrEmpty0(id))
				continue;
			
			Recipient recipient = AgentManager.getInstance().getContactHandler(this.agentId).getRecipients().getById(id);
			
			// Tests receiveContingentClearings, a flag that getRecipients(int) has no case for.
			if (recipient != null && recipient.receiveContingentClearings && !StringUtils.isNullOrEmpty(recipient.mail))
				result.add(recipient);
		
		}
		
		return result;
		
	}
	
	@JsonIgnore
	public RecipientList getRecipientsContingentWarnings() throws InterruptedException {
		RecipientList result = new RecipientList();
		
		for(String id : this.getRecipientIds()) {
			
			if (StringUtils.isNullOrEmpty0(id))
				continue;
			
			Recipient recipient = AgentManager.getInstance().getContactHandler(this.agentId).getRecipients().getById(id);
			
			if (recipient != null && recipient.receiveContingentWarnings && !StringUtils.isNullOrEmpty(recipient.mail))
				result.add(recipient);
		
		}
		
		return result;
		
	}
	
	@JsonIgnore
	public RecipientList getRecipientsTicket() throws InterruptedException {
		RecipientList result = new RecipientList();
		
		for(String id : this.getRecipientIds()) {
			
			if (StringUtils.isNullOrEmpty0(id))
				continue;
			
			Recipient recipient = AgentManager.getInstance().getContactHandler(this.agentId).getRecipients().getById(id);
			
			// Same receiveTickets flag that getRecipients(int) uses for service, ticket and alert.
			if (recipient != null && recipient.receiveTickets && !StringUtils.isNullOrEmpty(recipient.mail))
				result.add(recipient);
		
		}
		
		return result;
		
	}
	
	@JsonIgnore
	public RecipientList getRecipientsNewDevice() throws InterruptedException {
		RecipientList result = new RecipientList();
		
		for(String id : this.getRecipientIds()) {
			
			if (StringUtils.isNullOrEmpty0(id))
				continue;
			
			Recipient recipient = AgentManager.getInstance().getContactHandler(this.agentId).getRecipients().getById(id);
			
			// receiveNewDeviceNotifications is likewise only tested here, not in
			// getRecipients(int).
			if (recipient != null && recipient.receiveNewDeviceNotifications && !StringUtils.isNullOrEmpty(recipient.mail))
				result.add(recipient);
		
		}
		
		return result;
		
	}
	
	@JsonIgnore
	public RecipientList getRecipientsEvents() throws InterruptedException {
		RecipientList result = new RecipientList();
		
		for(String id : this.getRecipientIds()) {
			
			if (StringUtils.isNullOrEmpty0(id))
				continue;
			
			Recipient recipient = AgentManager.getInstance().getContactHandler(this.agentId).getRecipients().getById(id);
			
			if (recipient != null && recipient.receiveEventNotifications && !StringUtils.isNullOrEmpty(recipient.mail))
				result.add(recipient);
		
		}
		
		return result;
		
	}
	
	@JsonIgnore
	public RecipientList getRecipientsTrayLevelNotifications() throws InterruptedException {
		RecipientList result = new RecipientList();
		
		for(String id : this.getRecipientIds()) {
			
			if (StringUtils.isNullOrEmpty0(id))
				continue;
			
			Recipient recipient = AgentManager.getInstance().getContactHandler(this.agentId).getRecipients().getById(id);
			
			if (recipient != null && recipient.receiveTrayLevelNotifications && !StringUtils.isNullOrEmpty(recipient.mail))
				result.add(recipient);
		
		}
		
		return result;
		
	}
	
	/**
	 * Delegates by contactId, so two Recipient objects with the same contactId end up as one
	 * entry.
	 */
	public void addRecipient(Recipient recipient) throws Exception {
		
		this.addRecipient(recipient.contactId);
		
	}
	
	/**
	 * Adds the id only when no parsed id equals it exactly; otherwise assignedContacts stays as it
	 * is. The string is rebuilt from the parsed ids plus the new one: ids a and b plus c give
	 * ,"a","b","c", which loses its leading comma and gains brackets as ["a","b","c"]. Unlike
	 * removeRecipient, recordTimestamp is not updated here.
	 */
	public void addRecipient(String recipientId) throws Exception {
		
		boolean contains = false;
		
		List<String> ids = this.getRecipientIds();
		
		for (String id : ids) {
			
			if (StringUtils.isNullOrEmpty0(id))
				continue;
			
			if (recipientId.equals(id)) {
				
				contains = true;
				break;
				
			}
			
		}
		
		if (!contains) {
		
			// Cleared so addAssigendId can append every kept id again in order; the leading comma
			// from the first append is stripped below.
			this.assignedContacts = "";
			
			for (String id : ids) {
				
				if (StringUtils.isNullOrEmpty(id))
					continue;
				
				this.addAssigendId(id);
				
			}
			
			this.addAssigendId(recipientId);
		
			// Since recipientId is always appended, the string starts with a comma at this point;
			// stripping it before bracketing keeps the form getRecipientIds expects.
			if (this.assignedContacts.startsWith(","))
				this.assignedContacts = this.assignedContacts.substring(1);
		
			this.assignedContacts = "[" + this.assignedContacts + "]";
			
		}
		
	}
	
	/**
	 * Appends one id as ,"id"; callers reset assignedContacts first, then strip the leading comma
	 * and add the brackets afterwards.
	 */
	private void addAssigendId(String assignedId) {
		
		this.assignedContacts += ",\"" + assignedId +"\"";
		
	}
	
	/**
	 * Substring test on the raw string rather than on parsed ids; because every stored id is
	 * quoted, id 1 does not match inside ["12"].
	 */
	public boolean hasRecipient(String recipientId) {
		
		return this.assignedContacts.contains("\"" + recipientId + "\"");
		
	}
	
	public void removeRecipient(Recipient recipient) throws Exception {
		
		this.removeRecipient(recipient.contactId);
		
	}
	
	/**
	 * Rebuilds the string from all parsed ids except recipientId, dropping every occurrence, and
	 * always refreshes recordTimestamp even if the id was not a member. For ["a","b"] minus a the
	 * result is ["b"]; removing the only member leaves an empty string, which becomes [].
	 */
	public void removeRecipient(String recipientId) throws Exception {
		
		List<String> ids = this.getRecipientIds();
		
		this.assignedContacts = "";
		
		for (String id : ids) {
			
			if (StringUtils.isNullOrEmpty0(id))
				continue;
			
			if (!recipientId.equals(id)) {
				
				this.addAssigendId(id);
				
			}
			
		}
	
		if (this.assignedContacts.startsWith(","))
			this.assignedContacts = this.assignedContacts.substring(1);
	
		this.assignedContacts = "[" + this.assignedContacts + "]";
		
		// Marks the group as changed, so needsSync reports it to any location whose last sync is
		// older than this time.
		this.updateTimestamp();
		
	}
	
	/**
	 * Parses assignedContacts by deleting every bracket, splitting on commas and deleting every
	 * double quote from each piece, so ["a","b"] yields a and b. Pieces the helper check rejects
	 * are skipped, and ids are returned without trimming.
	 */
	@JsonIgnore
	public List<String> getRecipientIds() {
		
		List<String> result = new ArrayList<>();
		
		String ids = this.assignedContacts.replace("[", "").replace("]", "");
		String[] splitIds = ids.split(",");
		
		for(String id : splitIds) {
			
			if (StringUtils.isNullOrEmpty0(id))
				continue;
			
			id = id.replace("\"", "");
			result.add(id);
			
		}
		
		return result;
		
	}
	
	/**
	 * Updates the record timestamp to the current time.
	 */
	public void updateTimestamp() {
        // Uses the current wall-clock time.
        this.recordTimestamp = new Timestamp(new Date().getTime());
    }

	/**
	 * Updates the record timestamp if recieved timestamp is newer than local one.
	 */
	public void updateMaxTimestamp(Timestamp timestamp) {
        // Keeps the later of the two times, and a null local timestamp always takes the given one:
        // local t=5 with given t=7 becomes 7, while given t=3 keeps 5.
        if (this.recordTimestamp == null || this.recordTimestamp.before(timestamp))
        	this.recordTimestamp = timestamp;
    }
	
	/**
	 * Checks, whether this record needs to be synchronized.
	 * @param force
	 * @param changeList
	 * @param lastSyncTimestamp
	 * @return
	 * @throws InterruptedException 
	 */
	public boolean needsSync(boolean force, ObjectChangesList changeList, Timestamp lastSyncTimestamp) throws InterruptedException {
		
		// Checks run in order and the first true one wins: forced, never synced, never stamped,
		// stamped after the last sync, then a pending change keyed by groupId and class name. With
		// lastSyncTimestamp at t=3 and recordTimestamp at t=5, the fourth check returns true
		// before changeList is consulted.
		if (force) // all entries need sync
			return true;
		
		if (lastSyncTimestamp == null) // this record was not yet synchronized
			return true;
		
		if (this.recordTimestamp == null) // no changes -> current version is not synced
			return true;
			
		if (this.recordTimestamp.compareTo(lastSyncTimestamp) > 0) // record entry timestamp is newer than last sync to that location
			return true;
		
		if (changeList.hasChange(this.groupId, this.getClass().getSimpleName())) // this record has pending changes
			return true;
		 
		return false;
		
	}
	
	public ObjectChangesList buildChangesList(RecipientGroup oldObject, String changedByAgent) throws NoSuchFieldException, SecurityException, IllegalAccessException, InterruptedException {
		
		// Field-level changes come from the shared builder; member removals are added below as
		// separate entries.
		ObjectChangesList result = ObjectChangesList.buildChangesList(this.groupId, oldObject, this, changedByAgent);
		
		List<String> oldContactIds = oldObject.getRecipientIds();
		List<String> deletions = new ArrayList<>();
		
		for(String contactId : oldContactIds) {
			
			// An old id counts as deleted when it is not among this group's resolved recipients,
			// so an id that is still stored but whose recipient no longer exists is also reported.
			// Added members produce no entry.
			if (this.getRecipients().getById(contactId) == null) {
				
				deletions.add(contactId);
				
			}
			
		}
		
		for (String deletion : deletions) {
			
			// Each deletion is keyed by groupId, with the removed contact id as second id and the
			// name AssignedContacts, which syncPropertyChanges reads back through getDeletions.
			ObjectChange objectChange = new ObjectChange(this.groupId, deletion, "AssignedContacts", ObjectChange.DELETE, null, null);
			result.add(objectChange);
			
		}
		
		return result;
		
	}
	
	/**
	 * Sync method
	 * @param otherGroup - the other copy of this group, merged with this one; RecipientGroupList.Sync passes the previous local (stored) object
	 * @param recipientGroupChanges  - Contains the changeList from the new recipient group object
	 * @param lastRecipeintGroupChanges - Contains the changeList from the previous(local) object (needed to determine the changed properties)
	 * @return returns true in case of changed was made to RecipientGroup
	 */
	public boolean syncPropertyChanges(RecipientGroup otherGroup, ObjectChangesList recipientGroupChanges, ObjectChangesList lastRecipeintGroupChanges) throws Exception {
		
		// Merges field values first, passing each side's latest changes for this group to the
		// shared merge, then reconciles members.
		boolean changesDone = ObjectChangesList.syncPropertyChanges(otherGroup, recipientGroupChanges.getMaxChanges(otherGroup.groupId, "RecipientGroup"), this, lastRecipeintGroupChanges.getMaxChanges(this.groupId, "RecipientGroup"));
		
		// Remote deletions are removed from this copy and local deletions from otherGroup, and
		// only then are otherGroup's remaining ids added to this one.
		List<ObjectChange> recipeintChanges = recipientGroupChanges.getDeletions(otherGroup.groupId, "AssignedContacts");
		
		for (ObjectChange objectChange : recipeintChanges) {
			
			try {
			
				this.removeRecipient(objectChange.objectId2);
				// Set for every deletion entry whose removal does not throw, even if the id was
				// not a member, since removeRecipient rebuilds the list regardless.
				changesDone = true;
			
			}
			catch(Exception exc) {}
			
		}
		
		recipeintChanges = lastRecipeintGroupChanges.getDeletions(otherGroup.groupId, "AssignedContacts");
		
		for (ObjectChange objectChange : recipeintChanges) {
			
			try {
			
				otherGroup.removeRecipient(objectChange.objectId2);
				changesDone = true;
			
			}
			catch(Exception exc) {}
			
		}
		
		// Union step: each id of otherGroup missing here is appended, so ids only in this copy are
		// kept and ids in both copies appear once.
		for (String recipeintGroupIds : otherGroup.getRecipientIds()) {
			
			if (!this.hasRecipient(recipeintGroupIds)) {
				
				this.addRecipient(recipeintGroupIds);
				changesDone = true;
				
			}
			
		}
		
		return changesDone;
		
	}
	
}
