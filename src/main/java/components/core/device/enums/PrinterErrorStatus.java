/*
 * Printer error flags decoded from a bit mask, each paired with a host status threshold of 3 or 5;
 * get turns a mask and the current host status into the list of flags that apply.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

import java.util.ArrayList;
import java.util.List;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum PrinterErrorStatus {
	unknownErrorStatus (-2,0), unset(-1,0), unknown(0,0), lowPaper(128,3), noPaper(64, 5), lowToner(32,3), noToner(16,5), doorOpen(8,5), jammed(4,5), offline(2,5), serviceRequested(1,3);

	private int value;
	private int hostStatus;

	/**
	 * Translates the status passed in, not the constant it is called on.
	 */
	public String getDisplayValue(PrinterErrorStatus status){
		return ThreadLocalizer.getEnumLocalizer().translate(status);
	}

	public int getValue() {
		return value;
	}
	
	public int getStatus() {
		return hostStatus;
	}
	
	public String getName() {
		return name();
	}	
	
	PrinterErrorStatus(int value, int hostStatus) {
		this.value = value;
		this.hostStatus = hostStatus;
	}
	
	
	
	public static List<PrinterErrorStatus> get(int value, int currentStatus) {
		List<PrinterErrorStatus> errors = new ArrayList<>();

		// The two sentinels are tested before the bit loop because in two's complement -1 and -2
		// have most or all low bits set and would otherwise match nearly every flag.
		if (value == -1) { //special status unset
			errors.add(unset);
			return errors;
		}
		if (value == -2) { //special status unknown
			errors.add(unknownErrorStatus);
			return errors;
		}

		for (PrinterErrorStatus ss : values()) {
			// The value >= 1 guard leaves out the sentinels and unknown (0), since a zero flag
			// passes the AND test for any mask. Example: mask 36 with current status 3 matches
			// lowToner (32) and jammed (4), but only lowToner is kept because jammed needs 5; a
			// mask of 0 yields an empty list.
			if (ss.value>=1 && (value & ss.value)==ss.value) {
				if (currentStatus>=ss.hostStatus) { //only errors whose host status does not exceed the current one
					errors.add(ss);
				}
			}
		}

		return errors;
    }
}
