/*
 * Merges incoming device events into the stored ones. An event already in the store has its
 * property changes synced, then is copied and persisted. An event the store does not know is
 * appended to this list and persisted.
 */
package components.core.events;

import components.base.locking.ReadWriteLockList;
import components.base.log.LogManager;
import components.base.utils.BeanUtils;
import components.common.objectchanges.ObjectChangesList;
import components.core.interfaces.IAgentHandlers;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DeviceEventList extends ReadWriteLockList<DeviceEvent> {

    /**
     * Expects the caller to hold this list's write lock, which the finally block releases even
     * when syncing or persisting throws. Events are matched by eventId through the store handler,
     * not against the contents of this list.
     */
    public void sync(DeviceEventList deviceEvents,
        ObjectChangesList changeOld, ObjectChangesList changeNew,
        IAgentHandlers agentHandlers, boolean newOnly) throws Exception {
        try {
            for (DeviceEvent newEvent : deviceEvents) {
                DeviceEvent event = agentHandlers.getStoreHandler()
                                                 .getEvent(newEvent.eventId);
                if (event != null) {
                    if (newEvent.syncPropertyChanges(event, changeOld,
                            changeNew)) {
                        newEvent.updateMaxTimestamp(event.recordTimestamp);
                    }

                    BeanUtils.copyObject(newEvent, event, true);
                    agentHandlers.getStoreHandler()
                                 .persistEvent(newEvent, true);
                }
                else {
                    add(newEvent);
                    agentHandlers.getStoreHandler()
                                 .persistEvent(newEvent, true);
                }
            }
        }
        finally {
            releaseWriteLock(LogManager.logger.getLogSync());
        }
    }
}
