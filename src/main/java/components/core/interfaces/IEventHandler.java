/*
 * Declares how device events are recorded: a mismatch between the stored and the read MAC or
 * serial, and supply levels that rise or fall inconsistently, each passed with its device and the
 * values compared.
 */
package components.core.interfaces;

import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerLevel;

/**
 * Records device events.
 */
public interface IEventHandler {
	public abstract void addDeviceValidation(NetworkDevice device, String storedMac, String readMac, String storedSerial, String readSerial) throws Exception;

	/**
	 * Both level methods take the toner, two levels, the old and new percent and the page count at
	 * which the jump was seen.
	 */
	public abstract void addInconsistentLevelUp(NetworkDevice device, Toner toner, TonerLevel level, TonerLevel otherLevel, int oldPercent, int newPercent, long lifeCount) throws Exception;

	public abstract void addInconsistentLevelDown(NetworkDevice device, Toner toner, TonerLevel level, TonerLevel otherLevel, int oldPercent, int newPercent, long lifeCount) throws Exception;
}
