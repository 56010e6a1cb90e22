/*
 * Keeps one process-wide queue of widget messages. initInstance creates the instance on its first
 * call and stores the agent id; later calls return it unchanged. reinitInstance swaps in a fresh,
 * empty queue with the same agent id. sendWidgetMessage appends a message and wakes every thread
 * waiting on queueNotify.
 */
package components.core.widget;

import components.common.rabbitmq.AmqWidgetData;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BaseWidgetMessageQueue {
	// A reference to the singleton instance of this class
	protected static BaseWidgetMessageQueue instance;

	// Object to hold threads waiting for queued messages
	protected Object queueNotify = new Object();

	// Message queue used for queued thread-safe producer
	protected Queue<Object> messageQueue = new ConcurrentLinkedQueue<Object>();

	public String agentId = null;

	/**
	 * Returns null until initInstance has been called.
	 */
	public static BaseWidgetMessageQueue getInstance()
	{
		return instance;
	}

	public static BaseWidgetMessageQueue initInstance(String agentId) throws Exception
	{
		if( BaseWidgetMessageQueue.instance == null ) {
			BaseWidgetMessageQueue.instance = new BaseWidgetMessageQueue ();
			BaseWidgetMessageQueue.instance.agentId = agentId;
		}
		return BaseWidgetMessageQueue.instance;
	}

	/**
	 * Needs an existing instance, because it reads the agent id from it before replacing it.
	 */
	public static BaseWidgetMessageQueue reinitInstance() throws Exception
	{
		String agentId = BaseWidgetMessageQueue.instance.agentId;
		BaseWidgetMessageQueue.instance = null;
		return BaseWidgetMessageQueue.initInstance( agentId );
	}

	public void sendWidgetMessage( AmqWidgetData widgetData ) throws Exception
	{
		messageQueue.add( widgetData );
		// notifyAll may only be called while holding the monitor of queueNotify, so the lock is
		// taken just for the wake-up.
		synchronized (queueNotify) {
			queueNotify.notifyAll();
		}
	}

}
