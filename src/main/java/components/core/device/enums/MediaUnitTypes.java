/*
 * Media length units, each with the number of its units in one millimetre: 393.7 ten-thousandths
 * of an inch or 1000 micrometres, and 1 for the two sentinels.
 */
package components.core.device.enums;

public enum MediaUnitTypes {
	unknownMediaUnit(-2, 1f), unset(-1, 1f), tenThousandthsOfInches(3, 393.7f), micrometers(4, 1000f);
	
	private int value;
	private float mmFactor;
	
	public int getValue() {
		return value;
	}
	
	/**
	 * Dividing a length in this unit by the factor gives millimetres, for example 210000
	 * micrometres / 1000 = 210 mm.
	 */
	public float getFactor() {
		return mmFactor;
	}
	
	public String getName() {
		return name();
	}	

	MediaUnitTypes(int value, float mmFactor) {
		this.value = value;
		this.mmFactor = mmFactor;
	}
	
	public static MediaUnitTypes get(int value) {
        for (MediaUnitTypes ss : MediaUnitTypes.values())
            if (ss.value == value)
                return ss;
        return unknownMediaUnit;
    }		
	
}
