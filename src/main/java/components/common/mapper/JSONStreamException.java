package components.common.mapper;

/**
 * A value could not be written to or read from JSON.
 */
public class JSONStreamException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSONStreamException(Throwable cause) {
		// cause must not be null, since the message is taken from it.
		super(cause.getMessage(), cause);
	}
}
