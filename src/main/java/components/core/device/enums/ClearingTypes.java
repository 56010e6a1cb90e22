/*
 * Two clearing kinds whose int code is each constant's ordinal; get scans values and returns null
 * when no code matches.
 */
package components.core.device.enums;

public enum ClearingTypes {
	counterPeriod, contingentPeriod;
	
	
	public int getValue() {
		return value;
	}
	
	public String getName() {
		return name();
	}
	
	public static ClearingTypes get(int value) {
        for (ClearingTypes ss : values())
            if (ss.value == value)
                return ss;
        return null;
    }	
	
	private int value = this.ordinal();	
}
