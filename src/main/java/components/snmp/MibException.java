package components.snmp;

/**
 * A MIB file that cannot be read or a name that no loaded MIB defines.
 */
public class MibException extends Exception {
	private static final long serialVersionUID = 1L;

	public MibException(String message) {
		super(message);
	}
}
