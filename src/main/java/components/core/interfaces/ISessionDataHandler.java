package components.core.interfaces;

import components.core.backend.rest.SSEEvent;

import java.util.Queue;

/**
 * Per-session data of the web front end.
 */
public interface ISessionDataHandler {
	/**
	 * Server-sent events waiting for one session, keyed by its id.
	 */
	public abstract Queue<SSEEvent> getSessionSSEQueue(String sessionId);

	public abstract void destroyCache(String sessionId);
}
