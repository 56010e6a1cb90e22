/*
 * Declares the notification jobs; TaskScheduler calls both with manual false while holding the
 * notification task lock.
 */
package components.core.interfaces;

/**
 * Runs the agent's notification jobs.
 */
public interface INotificationHandler {
	public abstract void runTonerOrderRun(boolean manual) throws Exception;

	public abstract void buildTrayLevelNotifications(boolean manual) throws Exception;
}
