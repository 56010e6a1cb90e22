/*
 * Declares the storage operations for one agent's data. These cover devices and groups, toners
 * with their levels, changes and orders, counters, supply parts, tickets, events, contacts, logins
 * and the object change list. Every method is declared to throw Exception. AgentUnitTestHandler,
 * for one, catches that exception and passes it with the device to AgentErrorHandler, so a failed
 * store does not escape the caller.
 */
package components.core.interfaces;

import components.common.backend.login.UserLogin;
import components.common.objectchanges.ObjectChangesList;
import components.core.contacts.Recipient;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.SupplyPart;
import components.core.device.TCounter;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.tickets.Ticket;
import components.core.events.DeviceEvent;

/**
 * Persistence of one agent's devices, supplies, history, tickets, events, contacts and object
 * changes.
 */
public interface IStoreHandler {
	public abstract void persistDevice(NetworkDevice device) throws Exception;

	/**
	 * Stores the device with everything that hangs off it, as a sync delivers it.
	 */
	public abstract void persistDeviceFull(NetworkDevice device) throws Exception;

	/**
	 * Deleting a device or a group takes a reason string alongside the object, unlike the other
	 * deletes here.
	 */
	public abstract void deleteDevice(NetworkDevice device, String reason) throws Exception;

	public abstract void deleteCounters(NetworkDevice device, boolean all) throws Exception;

	public abstract void deleteTonerLevels(NetworkDevice device) throws Exception;

	public abstract void deleteAlerts(NetworkDevice device) throws Exception;

	public abstract void persistDeviceGroup(DeviceGroup group) throws Exception;

	public abstract void deleteDeviceGroup(DeviceGroup group, String reason) throws Exception;

	public abstract void persistToner(NetworkDevice device, Toner toner) throws Exception;

	public abstract void deleteToner(Toner toner) throws Exception;

	/**
	 * AgentUnitTestHandler calls this after a unit test run has added levels to a device. Only the
	 * device is passed, so whatever levels are stored come from the device object itself.
	 */
	public abstract void persistTonerLevels(NetworkDevice device) throws Exception;

	/**
	 * Stores a single level of one toner, whereas persistTonerLevels takes only the device.
	 */
	public abstract void persistTonerIncLevel(NetworkDevice device, Toner toner, TonerLevel level) throws Exception;

	public abstract TonerLevel getDeviceFirstTonerLevel(NetworkDevice device, Toner toner) throws Exception;

	public abstract void persistTonerChange(NetworkDevice device, TonerChange change) throws Exception;

	public abstract void deleteTonerChange(TonerChange change) throws Exception;

	/**
	 * Overload of deleteTonerChange for callers that hold only the change id, not the object.
	 */
	public abstract void deleteTonerChange(int tonerChangeId) throws Exception;

	public abstract void persistTonerChanges(NetworkDevice device) throws Exception;

	public abstract void persistTonerChangeRequests(NetworkDevice device) throws Exception;

	public abstract void loadTonerChangeSet(NetworkDevice device) throws Exception;

	public abstract void loadTonerOrderSet(NetworkDevice device, Toner toner) throws Exception;

	public abstract void persistTonerOrder(NetworkDevice device, TonerOrder order) throws Exception;

	/**
	 * This overload takes a sync flag instead of a device, as persistTicket and persistEvent do.
	 */
	public abstract void persistTonerOrder(TonerOrder order, boolean sync) throws Exception;

	public abstract TonerOrder getTonerOrder(String tonerOrderId) throws Exception;

	public abstract void deleteTonerOrder(TonerOrder order) throws Exception;

	public abstract PrintCounter getPrintCounter(int counterId, boolean b1, boolean b2) throws Exception;

	public abstract void persistSupplyPart(SupplyPart part) throws Exception;

	public abstract void deletePart(SupplyPart part) throws Exception;

	public abstract void persistTCounterName(TCounter counter) throws Exception;

	public abstract void persistTicket(Ticket ticket, boolean sync) throws Exception;

	public abstract Ticket getTicket(String ticketId) throws Exception;

	public abstract DeviceEvent getEvent(String eventId) throws Exception;

	public abstract void persistEvent(DeviceEvent event, boolean sync) throws Exception;

	public abstract void deleteContact(Recipient recipient) throws Exception;

	public abstract void deleteLogin(UserLogin login) throws Exception;

	/**
	 * getObjectChanges, persistObjectChanges and clearObjectChanges all work on ObjectChangesList;
	 * clearing takes a single object id.
	 */
	public abstract ObjectChangesList getObjectChanges() throws Exception;

	public abstract void persistObjectChanges(ObjectChangesList changes) throws Exception;

	public abstract void clearObjectChanges(String objectId) throws Exception;

	/**
	 * Records a deletion (object id, second id, class name, changed by) for the sync.
	 */
	public abstract void addDeletedItem(String objectId, String objectId2, String className, String changedBy) throws Exception;

	/**
	 * Declared to throw like every other method, so a caller stopping the agent has to handle a
	 * failed store shutdown.
	 */
	public abstract void shutdown() throws Exception;
}
