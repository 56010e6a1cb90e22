package components.core.backend.rest;

/**
 * One server-sent event for a browser session; an id of 0 or less is not sent.
 */
public class SSEEvent {
	/**
	 * Only values above 0 are sent as an id.
	 */
	public long id;
	public String event;
	public String data;
}
