/*
 * Turns device validation results and implausible toner level jumps into DeviceEvent records and
 * hands each one to the store handler's persistEvent. Each public method first checks its own
 * switch in the current EventConfig and returns without building anything when that kind of event
 * is off. The up and down level variants share one builder and differ only in the event type they
 * pass.
 */
package components.core.handler;

import components.common.events.FleetEventTypes;
import components.core.configuration.EventConfig;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.events.DeviceEvent;
import components.core.interfaces.IAgentHandlers;
import components.core.interfaces.IEventHandler;

/**
 * Records device events in the store when the EventConfig enables their kind.
 */
public class AgentEventHandler implements IEventHandler {
	private final IAgentHandlers handlers;

	public AgentEventHandler(IAgentHandlers handlers) {
		this.handlers = handlers;
	}

	/**
	 * Fetched anew on every call, so a change to the event config takes effect from the next event
	 * on.
	 */
	private EventConfig getConfig() {
		return handlers.getConfigHandler().getEventConfig();
	}

	// oldVal1/newVal1: MAC stored/read, oldVal2/newVal2: serial number stored/read
	public void addDeviceValidation(NetworkDevice device, String storedMac, String readMac, String storedSerial, String readSerial) throws Exception {
		if (!getConfig().isValidationEvents()) {
			return;
		}
		DeviceEvent event = new DeviceEvent(handlers.getAgentId(), device);
		event.eventType = FleetEventTypes.deviceValidation.getValue();
		event.oldVal1 = storedMac;
		event.newVal1 = readMac;
		event.oldVal2 = storedSerial;
		event.newVal2 = readSerial;
		// The validation event builds its description from the device, whereas the level event
		// below builds it from the toner.
		event.buildEventDescription(device);
		handlers.getStoreHandler().persistEvent(event, false);
	}

	public void addInconsistentLevelUp(NetworkDevice device, Toner toner, TonerLevel level, TonerLevel otherLevel, int oldPercent, int newPercent, long lifeCount) throws Exception {
		addInconsistentLevel(FleetEventTypes.inconsistentLevelUp, device, toner, level, oldPercent, newPercent, lifeCount);
	}

	public void addInconsistentLevelDown(NetworkDevice device, Toner toner, TonerLevel level, TonerLevel otherLevel, int oldPercent, int newPercent, long lifeCount) throws Exception {
		addInconsistentLevel(FleetEventTypes.inconsistentLevelDown, device, toner, level, oldPercent, newPercent, lifeCount);
	}

	private void addInconsistentLevel(FleetEventTypes type, NetworkDevice device, Toner toner, TonerLevel level, int oldPercent, int newPercent, long lifeCount) throws Exception {
		if (!getConfig().isInconsistentEvents()) {
			return;
		}
		DeviceEvent event = new DeviceEvent(handlers.getAgentId(), device);
		event.eventType = type.getValue();
		event.tonerId = toner.tonerId;
		// A missing level is stored as id 0 rather than failing; the toner must not be null, as
		// its id is read unconditionally.
		event.tonerLevelId = level != null ? level.tonerLevelId : 0;
		// Percentages are stored as text, e.g. 80 and 35 become "80" and "35".
		event.oldVal1 = String.valueOf(oldPercent);
		event.newVal1 = String.valueOf(newPercent);
		event.counter3 = lifeCount;
		event.buildEventDescription(toner);
		handlers.getStoreHandler().persistEvent(event, false);
	}
}
