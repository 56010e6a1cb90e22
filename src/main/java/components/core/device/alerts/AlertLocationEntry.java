package components.core.device.alerts;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One entry of an alert location set: how the supply of an alert with this code and location is found
 * (locationMethod, an AlertLocationMethods value); alertGroupIndex 0 and an empty model match any.
 */
@XmlRootElement
public class AlertLocationEntry {
	public int filterId;
	public int alertCode;
	public int alertLocation;
	public int alertGroupIndex;
	/**
	 * Empty by default, matching any model.
	 */
	public String model = "";
	public String filterText;
	public String displayFilterText;
	public boolean isRegex = false;
	/**
	 * 0 unless set; unlike AlertFilterEntry there is no default method.
	 */
	public int locationMethod;
}
