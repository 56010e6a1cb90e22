package components.snmp;

/**
 * SNMP versions of a configuration. V2c_V1 goes out as v2c; the callers retry with a V1 copy when it gets no answer.
 */
public enum SnmpVersionEnum {
	/**
	 * 0, 1 and 3 are the SNMP message version numbers; 4 exists only here.
	 */
	V1(0), V2c(1), V3(3), V2c_V1(4);

	private final int value;

	SnmpVersionEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
