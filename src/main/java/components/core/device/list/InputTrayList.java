/*
 * Keeps the input trays of one network device, which it is created with as parent. addReplace
 * matches trays reported by the device by trayIndex, and the incoming tray takes over the stored
 * tray's trayId. sync instead matches remote trays by trayId. It appends unknown trays and, when
 * changeSync is set, copies remote fields onto the existing local tray. hastEmptyTray reports
 * whether any tray says it is empty.
 */
package components.core.device.list;

import components.base.log.LogManager;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class InputTrayList extends BaseParentList<InputTray> {

    /**
     * Gives JAXB a no-argument constructor, while other callers must supply the owning device.
     */
    private InputTrayList()
    {
    }
    
    public InputTrayList(NetworkDevice device)
    {
        super(device);
    }
    
    
    /**
     * Example: a stored tray at index 2 with id "abc" makes an incoming index-2 tray take id "abc"
     * and replace it in place. If the stored id fails isNullOrEmpty0, the incoming tray is
     * dropped. An unknown index appends.
     */
    public void addReplace(InputTray i) throws InterruptedException {
        InputTray found = getByIndex(i.trayIndex);
        getWriteLock();
        try {
            if (found != null) {
                i.trayId = found.trayId;
                if (!StringUtils.isNullOrEmpty0(i.trayId)) {
                    replace(i);
                }
            } else {
                add(i);
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Expects a tray with n's trayId to be present; the new tray keeps that tray's position.
     */
    public void replace(InputTray n) throws InterruptedException {

        getWriteLock();
        try {
            int index = indexOf(getById(n.trayId));
            remove(index);
            add(index, n);
        } finally {
            releaseWriteLock();
        }
    }

    public InputTray getByIndex(int tbIndex) throws InterruptedException {
        getReadLock();
        try {
            for (InputTray sb : this) {
                if (sb.trayIndex == tbIndex) {
                    return sb;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Trays with a null trayId are skipped, so they are never found by id.
     */
    public InputTray getById(String tbId) throws InterruptedException {
        getReadLock();
        try {
            for (InputTray sb : this) {
                if (sb.trayId != null && sb.trayId.equals(tbId)) {
                    return sb;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Local trays missing from the remote list are kept. A matched local tray stays the same
     * object, so references to it remain valid after the fields are copied.
     */
    public void sync(InputTrayList remoteTrays, boolean changeSync) throws Exception {
        for (InputTray remoteTray : remoteTrays) {
            InputTray localTray = getById(remoteTray.trayId);
            if (localTray == null) {
                // get changes from remote
                getWriteLock(LogManager.logger.getLogSync());
                try {
                    add(remoteTray);
                } finally {
                    releaseWriteLock(LogManager.logger.getLogSync());
                }
            } else if (changeSync) {
                BeanUtils.copyObject(remoteTray, localTray, true);
            }
        }
    }

    /**
     * Stops at the first empty tray; an empty list gives false. No lock is taken here.
     */
    public boolean hastEmptyTray() {
        boolean ret = false;
        for (InputTray tray : this) {
            if (tray.isTrayEmpty()) {
                ret = true;
                break;
            }
        }
        return ret;
    }
}
