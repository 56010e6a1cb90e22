package components.common.widget;

import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.locale.ThreadLocalizer;

import java.io.Serializable;

/**
 * A supply's message for the widget on the device's panel.
 */
public class SupplyWidgetData implements Serializable {
	private static final long serialVersionUID = 1L;

	public SupplyWidgetStatus statusMessageValue = SupplyWidgetStatus.cleared;
	public String statusMessageLong = "";
	public String statusMessageShort = "";
	public String tonerId;
	public String deviceDnsName;
	public String deviceHostName;
	public String deviceIp;
	public int tonerIndex;
	public int colorIndex;
	public int tonerColor;
	public String tonerColorName;
	public int tonerType;
	public String tonerTypeName;
	public int tonerFillingType;
	public String tonerFillingTypeName;

	// sets the texts of the status (active: the supply is ordered) in the device console's language
	public void localizeStatusMessages(String consoleLanguage) {
		String before = ThreadLocalizer.getLocaleString();
		ThreadLocalizer.setLocaleString(consoleLanguage == null ? "en" : consoleLanguage);
		try {
			if (statusMessageValue == SupplyWidgetStatus.active) {
				String supply = TonerTypes.get(tonerType).getDisplayValue();
				if (TonerColors.get(tonerColor).getValue() > 0)
					supply += " " + TonerColors.get(tonerColor).getDisplayValue();
				statusMessageLong = supply + ": " + ThreadLocalizer.text("ordered", "bestellt");
				statusMessageShort = ThreadLocalizer.text("Ordered", "Bestellt");
			} else {
				statusMessageLong = "";
				statusMessageShort = "";
			}
		} finally {
			ThreadLocalizer.setLocaleString(before);
		}
	}
}
