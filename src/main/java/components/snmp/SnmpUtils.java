package components.snmp;

/**
 * OID helpers that need no request.
 */
public class SnmpUtils {

	/**
	 * A text OID as a walk stores it (e.g. "system.sysDescr.0", "private.enterprises.11.2.3") in numeric form with a
	 * leading dot, by the MIB names last loaded; a text that cannot be translated comes back as given.
	 */
	public static String oidToNumber(String oid) {
		try {
			// Any failure of the translation returns the text unchanged, so callers never see an
			// exception.
			return MibTranslator.getShared().translateToNumbers(oid);
		} catch (Exception e) {
			return oid;
		}
	}
}
