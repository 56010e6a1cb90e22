/*
 * Extends the common session tracker so that ending an HTTP session also drops that session's
 * cached data.
 */
package components.core.backend;

import components.common.backend.SessionTracker;
import components.core.interfaces.ISessionDataHandler;

import javax.servlet.http.HttpSessionEvent;

public class AgentSessionTracker extends SessionTracker {

    ISessionDataHandler cacheHandler = null;

    public AgentSessionTracker(final String name, ISessionDataHandler cacheHandler) {
        super(name);
        this.cacheHandler = cacheHandler;
    }

    @Override
    public void sessionDestroyed(final HttpSessionEvent event) {
        // The base handling runs first, then the cache keyed by the session id is removed; with a
        // null handler only the base handling runs.
        super.sessionDestroyed(event);
        if (cacheHandler != null)
            cacheHandler.destroyCache(event.getSession().getId());
    }

}
