package components.core.interfaces;

import components.core.device.NetworkDevice;

/**
 * Receives the levels that a DeviceUnitTest run has added to a device.
 */
public interface IUnitTestHandler {
	/**
	 * Declares no exception, so implementations handle failures themselves, as
	 * AgentUnitTestHandler does.
	 */
	public abstract void leveladded(NetworkDevice device);
}
