/*
 * Holds one concurrent queue of server-sent events per session id; the queue is created the first
 * time it is asked for and dropped by destroyCache.
 */
package components.core.handler;

import components.core.backend.rest.SSEEvent;
import components.core.interfaces.IAgentHandlers;
import components.core.interfaces.ISessionDataHandler;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Server-sent events waiting for each web session; a session's queue goes with the session.
 */
public class AgentSessionDataHandler implements ISessionDataHandler {
	private final Map<String, Queue<SSEEvent>> sseQueues = new ConcurrentHashMap<String, Queue<SSEEvent>>();

	public AgentSessionDataHandler(IAgentHandlers handlers) {
	}

	public Queue<SSEEvent> getSessionSSEQueue(String sessionId) {
		// computeIfAbsent creates the queue atomically, so concurrent callers for one session get
		// the same queue.
		return sseQueues.computeIfAbsent(sessionId, id -> new ConcurrentLinkedQueue<SSEEvent>());
	}

	public void destroyCache(String sessionId) {
		// A later getSessionSSEQueue call for this id starts a new empty queue.
		sseQueues.remove(sessionId);
	}
}
