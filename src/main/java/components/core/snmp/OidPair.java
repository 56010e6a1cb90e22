package components.core.snmp;

/**
 * One variable of a MIB walk as stored in a walk file: the shortened text OID, its numeric form, the value
 * type, the value, its tag text and, for 4-byte strings, the value read as a float.
 */
public class OidPair {
	public String oid;
	public String oidNumber;
	public String type;
	public String value;
	public String tag;
	public String floatValue;

	public OidPair() {
	}

	public OidPair(String oid, String oidNumber, String type, String value, String tag, String floatValue) {
		this.oid = oid;
		this.oidNumber = oidNumber;
		this.type = type;
		this.value = value;
		this.tag = tag;
		this.floatValue = floatValue;
	}
}
