/*
 * Holds event settings: on/off switches for several kinds of events, some with a numeric level and
 * one with a day count. Every field carries @ObjectPropertyChange. A change list can be built
 * between two instances, and incoming changes can be synced into this one, both through
 * ObjectChangesList. All accessors are synchronized on the instance.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.configuration.ConfigBase;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventConfig extends ConfigBase {
	@Override
	protected int currentVersion() {
		return 0;
	}
	
	@ObjectPropertyChange
	private boolean inconsistentEvents = false;
	@ObjectPropertyChange
	private int inconsistentEventsLevel = 2;
	@ObjectPropertyChange
	private boolean suppressedEvents = true;
	@ObjectPropertyChange
	private int suppressedEventsLevel = 2;
	@ObjectPropertyChange
	private boolean validationEvents = false;
	@ObjectPropertyChange
	private boolean notAccessibleEvents = true;
	@ObjectPropertyChange
	private int notAccessibleDays = 14;
	@ObjectPropertyChange
	private boolean deviceEvents = false;
	
	public synchronized boolean isInconsistentEvents() {
		return inconsistentEvents;
	}
	public synchronized void setInconsistentEvents(boolean inconsistentEvents) {
		this.inconsistentEvents = inconsistentEvents;
	}
	public synchronized int getInconsistentEventsLevel() {
		return inconsistentEventsLevel;
	}
	public synchronized void setInconsistentEventsLevel(int inconsistentEventsLevel) {
		this.inconsistentEventsLevel = inconsistentEventsLevel;
	}
	public synchronized boolean isSuppressedEvents() {
		return suppressedEvents;
	}
	public synchronized void setSuppressedEvents(boolean suppressedEvents) {
		this.suppressedEvents = suppressedEvents;
	}
	
	public synchronized int getSuppressedEventsLevel() {
		return suppressedEventsLevel;
	}
	public synchronized void setSuppressedEventsLevel(int suppressedEventsLevel) {
		this.suppressedEventsLevel = suppressedEventsLevel;
	}
	public synchronized boolean isValidationEvents() {
		return validationEvents;
	}
	public synchronized void setValidationEvents(boolean validationEvents) {
		this.validationEvents = validationEvents;
	}
	public synchronized boolean isNotAccessibleEvents() {
		return notAccessibleEvents;
	}
	public synchronized void setNotAccessibleEvents(boolean notAccessibleEvents) {
		this.notAccessibleEvents = notAccessibleEvents;
	}
	public synchronized int getNotAccessibleDays() {
		return notAccessibleDays;
	}
	public synchronized void setNotAccessibleDays(int notAccessibleDays) {
		this.notAccessibleDays = notAccessibleDays;
	}
	
	public synchronized boolean isDeviceEvents() {
		return deviceEvents;
	}
	public synchronized void setDeviceEvents(boolean deviceEvents) {
		this.deviceEvents = deviceEvents;
	}
	
	/**
	 * Compares config as the first object against this as the second, with no parent, and labels
	 * the result with className. The reflective checked exceptions come from the field access
	 * inside ObjectChangesList.
	 */
	public ObjectChangesList buildChangesList(EventConfig config,String className) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		 return ObjectChangesList.buildChangesList(null, config, this,className);
	}
	
	public EventConfig syncPropertyChanges(EventConfig config, ObjectChangesList oldChanges, ObjectChangesList newChanges)
			throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
		 // Both lists are first reduced to their latest changes for the EventConfig class name.
		 // The method returns this rather than a copy.
		 ObjectChangesList.syncPropertyChanges(config, oldChanges.getMaxChanges(null, EventConfig.class.getSimpleName()), this, newChanges.getMaxChanges(null, EventConfig.class.getSimpleName()));
		 return this;
	}
	
}
