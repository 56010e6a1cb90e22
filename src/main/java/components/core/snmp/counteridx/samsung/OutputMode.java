/*
 * Maps a numeric output mode code to Simplex (1) or Duplex (2); get returns unknown for any other
 * input, including 0.
 */
package components.core.snmp.counteridx.samsung;

public enum OutputMode {
	unknown (0),
	Simplex (1),
	Duplex (2);
	
	private int value;
	
	public int getValue() {
		return value;
	}
	
	public String getName() {
		return name();
	}
	
    private OutputMode(int value) {
            this.value = value;
    }
    
    public static OutputMode get (int input) {
		for (OutputMode mode : OutputMode.values()) {
			if (mode.value == input) {
				return mode;
			}
		}

		return OutputMode.unknown;
	}
}
