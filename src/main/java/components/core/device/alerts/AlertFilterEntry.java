package components.core.device.alerts;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One filter of an alert filter set: an alert with this code (0 = any) whose description or display text
 * matches is handled by filterMethod (an AlertFilterMethods value); an empty model matches every model.
 */
@XmlRootElement
public class AlertFilterEntry {
	public int filterId;
	public int alertCode;
	/**
	 * Empty by default, so a new filter matches every model.
	 */
	public String model = "";
	public String filterText;
	public String displayFilterText;
	public boolean isRegex = false;
	/**
	 * New filters store matching alerts unless set otherwise.
	 */
	public int filterMethod = AlertFilterMethods.store.getValue();
}
