package components.core.device.alerts;

/**
 * Holds the alert location sets, one per manufacturer, shared by all agents.
 */
public class AlertLocations {
	private static AlertLocationSets alertLocationSets;

	/**
	 * Created on the first call. The lock makes concurrent first calls share one instance.
	 */
	public static synchronized AlertLocationSets getAlertLocationSets() {
		if (alertLocationSets == null) {
			alertLocationSets = new AlertLocationSets();
		}
		return alertLocationSets;
	}
}
