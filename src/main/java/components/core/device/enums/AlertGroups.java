/*
 * Enumerates printer alert groups with the integer values listed in the comment above, plus local
 * groups finDevice to finAttribute (30 to 33) and the sentinels unknownGroup (-2) and unset (-1).
 * get scans all constants and returns unknownGroup for numbers without a constant, such as 2.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

/*printerAlertGroup INTEGER { other(1), hostResourcesMIBStorageTable(3),
 * hostResourcesMIBDeviceTable(4), generalPrinter(5), cover(6),
 * localization(7), input(8), output(9), marker(10), markerSupplies(11),
 * markerColorant(12), mediaPath(13), channel(14), interpreter(15),
 * consoleDisplayBuffer(16), consoleLights(17), alert(18) } */

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum AlertGroups {
	unknownGroup(-2), unset(-1), other(1), hostResourcesMIBStorageTable(3), hostResourcesMIBDeviceTable(
			4), generalPrinter(5), cover(6), localization(7), input(8), output(
			9), marker(10), markerSupplies(11), markerColorant(12), mediaPath(
			13), channel(14), interpreter(15), consoleDisplayBuffer(16), consoleLights(
			17), alert(18), finDevice( 30), finSupply(   31), finSupplyMediaInput( 32), finAttribute( 33);

	public int getValue() {
		return value;
	}

	public String getName() {
		return this.name();
	}

	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}

	private int value;

	private AlertGroups(int value) {
		this.value = value;
	}

	public static AlertGroups get(int value) {
		for (AlertGroups t : AlertGroups.values()) {
			if (t.value == value) {
				return t;
			}
		}
		return AlertGroups.unknownGroup;
	}
}
