package components.core.handler;

import components.core.device.alerts.AlertFilterSets;
import components.core.device.alerts.AlertHandlingSets;
import components.core.interfaces.IAgentHandlers;
import components.core.interfaces.IAlertHandler;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * The agent's alert handling sets (alertsets folder, the shipped default set among them) and
 * alert filter sets (alertfilters folder).
 */
public class AgentAlertHandler implements IAlertHandler {
	private final IAgentHandlers handlers;
	/**
	 * Both sets are created here, so the getters return them even before load() has run.
	 */
	private final AlertHandlingSets alertHandlingSets = new AlertHandlingSets();
	private final AlertFilterSets alertFilterSets = new AlertFilterSets();

	public AgentAlertHandler(IAgentHandlers handlers) {
		this.handlers = handlers;
	}

	// Needs the handler set registered with the AgentManager (the sets find their folders by agent id).
	public void load() throws XMLStreamException, IOException {
		// Handling sets load first; if that throws, the filter sets stay unloaded.
		alertHandlingSets.load(handlers.getAgentId());
		alertFilterSets.load(handlers.getAgentId());
	}

	public AlertHandlingSets getAlertHandlingSets() {
		return alertHandlingSets;
	}

	public AlertFilterSets getAlertFilterSets() {
		return alertFilterSets;
	}
}
