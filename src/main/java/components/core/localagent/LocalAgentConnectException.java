/*
 * Checked exception with no state of its own: each of its five constructors passes its arguments
 * unchanged to the matching Exception constructor, so message, cause and suppression settings
 * behave exactly as for Exception.
 */
package components.core.localagent;

public class LocalAgentConnectException extends Exception {

	private static final long serialVersionUID = 5086112807749538358L;

	public LocalAgentConnectException() {
		super();
	}

	public LocalAgentConnectException(
			String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public LocalAgentConnectException(String message, Throwable cause) {
		super(message, cause);
	}

	public LocalAgentConnectException(String message) {
		super(message);
	}

	public LocalAgentConnectException(Throwable cause) {
		super(cause);
	}
}
