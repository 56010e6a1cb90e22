package components.core.device.alerts;

import components.base.utils.StringUtils;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * How one alert code is handled in an alert handling set: stored, hidden or ignored, and whether and when a
 * ticket is raised.
 */
@XmlRootElement
public class AlertHandlingEntry {
	public int alertCode;
	public String alertDescription;
	/**
	 * Alerts are stored unless the entry says otherwise.
	 */
	public int alertHandlingMethod = AlertHandlingMethods.store.getValue();
	public boolean createTicket = false;
	public int ticketRecipient;
	public int ticketServerityLevel;
	public int ticketTrainingLevel;
	// hours an alert must last before a ticket is raised
	public int ticketDelay;

	public AlertHandlingEntry() {
	}

	/**
	 * Copies every field. A field added to this class must be copied here too.
	 */
	public AlertHandlingEntry(AlertHandlingEntry source) {
		alertCode = source.alertCode;
		alertDescription = source.alertDescription;
		alertHandlingMethod = source.alertHandlingMethod;
		createTicket = source.createTicket;
		ticketRecipient = source.ticketRecipient;
		ticketServerityLevel = source.ticketServerityLevel;
		ticketTrainingLevel = source.ticketTrainingLevel;
		ticketDelay = source.ticketDelay;
	}

	/**
	 * The text the set gives for this code, or null when it gives none (the caller then falls back to the
	 * alert's own text).
	 */
	public String alertLocale() {
		// Null and empty both give null.
		return StringUtils.isNullOrEmpty(alertDescription) ? null : alertDescription;
	}
}
