package components.common.backend;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Keeps the ids of the servlet sessions that are open.
 */
public class SessionTracker implements HttpSessionListener {
	protected final String name;
	private final Set<String> sessionIds = ConcurrentHashMap.newKeySet();

	public SessionTracker(final String name) {
		this.name = name;
	}

	@Override
	public void sessionCreated(final HttpSessionEvent event) {
		sessionIds.add(event.getSession().getId());
	}

	@Override
	public void sessionDestroyed(final HttpSessionEvent event) {
		sessionIds.remove(event.getSession().getId());
	}
}
