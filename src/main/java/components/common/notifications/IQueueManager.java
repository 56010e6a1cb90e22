package components.common.notifications;

/**
 * The queue manager handed to IAgentHandlers.initHandlers; the handlers call nothing on it.
 */
public interface IQueueManager {
}
