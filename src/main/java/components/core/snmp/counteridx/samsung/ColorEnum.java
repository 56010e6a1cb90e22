/*
 * Maps a numeric color code to a color mode: 3 is BW, 1 is FullColor, and anything else, for
 * example 2, resolves to unknown.
 */
package components.core.snmp.counteridx.samsung;

public enum ColorEnum {	
	unknown (0),
	BW (3),
	FullColor (1);
	
	private int value;
	
	public int getValue() {
		return value;
	}
	
	public String getName() {
		return name();
	}
	
    private ColorEnum(int value) {
            this.value = value;
    }
    
    public static ColorEnum get (int input) {
		for (ColorEnum fe : ColorEnum.values()) {
			if (fe.value == input) {
				return fe;
			}
		}

		return ColorEnum.unknown;
	}
}
