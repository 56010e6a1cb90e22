package components.core.interfaces;

import components.core.device.alerts.AlertFilterSets;
import components.core.device.alerts.AlertHandlingSets;

/**
 * Holds the agent's alert handling sets and per-manufacturer alert filter sets.
 */
public interface IAlertHandler {
	/**
	 * Both return the sets this handler holds for the agent.
	 */
	public abstract AlertHandlingSets getAlertHandlingSets();

	public abstract AlertFilterSets getAlertFilterSets();
}
