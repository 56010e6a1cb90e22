package components.common.backend;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * The base of the backend's session listeners, named after the service; subclasses act on the
 * session events (AgentSessionTracker drops the cache of a destroyed session).
 */
public class SessionTracker implements HttpSessionListener {
	/**
	 * The service name, for subclasses to use.
	 */
	protected final String name;

	public SessionTracker(final String name) {
		this.name = name;
	}

	/**
	 * Both events are no-ops here, so a subclass overrides only the ones it needs.
	 */
	@Override
	public void sessionCreated(final HttpSessionEvent event) {
	}

	@Override
	public void sessionDestroyed(final HttpSessionEvent event) {
	}
}
