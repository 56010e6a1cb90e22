package components.core.snmp;

/**
 * Cause of a failed device identity check: validationFailed when the MAC or serial number read differs from
 * the stored one, validationNotPossible when none could be read.
 */
public class MacValidateException extends Exception {
	private static final long serialVersionUID = 1L;

	private final boolean validationFailed;

	public MacValidateException(boolean validationFailed, boolean validationNotPossible, String expected, String received) {
		super((validationNotPossible ? "Validation not possible" : "Validation failed") + ", expected: " + expected + " received: " + received);
		this.validationFailed = validationFailed;
	}

	public boolean isValidationFailed() {
		return validationFailed;
	}
}
