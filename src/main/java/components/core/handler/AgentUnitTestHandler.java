package components.core.handler;

import components.core.device.NetworkDevice;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.interfaces.IUnitTestHandler;

/**
 * Stores the levels that a DeviceUnitTest round has added to a device (sub-agents).
 */
public class AgentUnitTestHandler implements IUnitTestHandler {
	private final IAgentHandlers handlers;

	public AgentUnitTestHandler(IAgentHandlers handlers) {
		this.handlers = handlers;
	}

	public void leveladded(NetworkDevice device) {
		// Failures go to the error handler with the device, so a failed store never reaches the
		// test run.
		try {
			handlers.getStoreHandler().persistTonerLevels(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
		}
	}
}
