/*
 * PJL status numbers with localized display text; five status numbers are recognized, plus the
 * UNKNOWN sentinel.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum PJLStatusCodes {
	UNKNOWN(-1), ONLINE(10001), OFFLINE(10002), TONERLOW(10006), BUSY(10023), POWERSAFE(35078);
	
	private int value;
	
	public int getValue() {
		return value;
	}
	
	public String getName() {
		return name();
	}
	
    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }
	
	PJLStatusCodes(int value) {
		this.value = value;
	}
	
	public static PJLStatusCodes get(int value) {
        for (PJLStatusCodes ss : PJLStatusCodes.values())
            if (ss.value == value)
                return ss;
        // Every other status number, including ones close to the listed codes such as 10003,
        // resolves to UNKNOWN (-1) rather than null.
        return UNKNOWN;
    }	

}
