/*
 * A notification recipient persisted through StoreMapper, with its property changes tracked for
 * sync. needsSync decides whether the record must be sent, and syncPropertyChanges merges edits
 * from both sides, looked up by contactId under the type name Recipient. recordTimestamp is
 * compared against the last sync time and only moves forward through updateMaxTimestamp.
 */
package components.core.contacts;

import components.base.mapper.TimestampAdapter;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A notification recipient with the kinds of notification it receives.
 */
@XmlRootElement
@StoreMapper.Entity
public class Recipient extends Contact {
	@ObjectPropertyChange
	public String name1 = "";
	@ObjectPropertyChange
	public String name2 = "";
	@ObjectPropertyChange
	public String company = "";
	@ObjectPropertyChange
	public String mail = "";
	@ObjectPropertyChange
	public boolean receiveCounterNotifications = false;
	@ObjectPropertyChange
	public boolean receiveCounterClearings = false;
	@ObjectPropertyChange
	public boolean receiveSuppliesNotifications = false;
	@ObjectPropertyChange
	public boolean receiveSuppliesOrderNotifications = false;
	@ObjectPropertyChange
	public boolean receiveSuppliesOrders = false;
	@ObjectPropertyChange
	public boolean receiveSuppliesChanges = false;
	@ObjectPropertyChange
	public boolean receiveSuppliesChangeRequests = false;
	@ObjectPropertyChange
	public boolean receiveTickets = false;
	@ObjectPropertyChange
	public boolean receiveContingentNotifications = false;
	@ObjectPropertyChange
	public boolean receiveContingentWarnings = false;
	@ObjectPropertyChange
	public boolean receiveContingentClearings = false;
	@ObjectPropertyChange
	public boolean receiveEventNotifications = false;
	@ObjectPropertyChange
	public boolean receiveTrayLevelNotifications = false;
	@ObjectPropertyChange
	public boolean receiveNewDeviceNotifications = false;

	/**
	 * Converts the timestamp to and from its XML form.
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	/**
	 * "name1 name2 (company)", leaving out the empty parts.
	 */
	public String fqName() {
		// Null parts count as empty; e.g. name1 "X", name2 null and company " Z " give "X (Z)",
		// and with both names empty the result is just "Z".
		String name = ((name1 == null ? "" : name1) + " " + (name2 == null ? "" : name2)).trim();
		if (company == null || company.trim().isEmpty())
			return name;
		return name.isEmpty() ? company.trim() : name + " (" + company.trim() + ")";
	}

	public void updateMaxTimestamp(Timestamp timestamp) {
		// An earlier or equal timestamp leaves it unchanged, so calling this over many records
		// leaves the latest one.
		if (recordTimestamp == null || recordTimestamp.before(timestamp))
			recordTimestamp = timestamp;
	}

	/**
	 * True when forced, never synced, changed since the last sync or with pending changes.
	 */
	public boolean needsSync(boolean force, ObjectChangesList changeList, Timestamp lastSyncTimestamp) throws InterruptedException {
		if (force || lastSyncTimestamp == null || recordTimestamp == null)
			return true;
		// Only a strictly later record time counts; equal to the last sync means it is already
		// synced.
		if (recordTimestamp.compareTo(lastSyncTimestamp) > 0)
			return true;
		// Pending changes are looked up by contactId and the class's simple name.
		return changeList.hasChange(contactId, getClass().getSimpleName());
	}

	/**
	 * Merges the property changes of both sides into this object; true when something changed.
	 */
	public boolean syncPropertyChanges(Recipient other, ObjectChangesList otherChanges, ObjectChangesList ownChanges) throws Exception {
		// The other side's changes are looked up under its own contactId and this side's under
		// this contactId, both with the type key "Recipient".
		return ObjectChangesList.syncPropertyChanges(other, otherChanges.getMaxChanges(other.contactId, "Recipient"), this,
				ownChanges.getMaxChanges(contactId, "Recipient"));
	}
}
