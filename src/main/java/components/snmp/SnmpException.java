package components.snmp;

/**
 * An SNMP failure. A timeout carries a java.util.concurrent.TimeoutException as its cause.
 */
public class SnmpException extends Exception {
	private static final long serialVersionUID = 1L;

	// set when a SET failed because the object is not writable or does not exist
	private boolean notWritable = false;

	public SnmpException(String message) {
		super(message);
	}

	public SnmpException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * For a failed SET; notWritable is only recorded here, the other constructors leave it false.
	 */
	public SnmpException(String message, boolean notWritable) {
		super(message);
		this.notWritable = notWritable;
	}
}
