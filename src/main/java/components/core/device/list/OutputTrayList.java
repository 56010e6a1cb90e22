/*
 * Keeps the output trays of one network device, which it is created with as parent. addReplace
 * matches trays reported by the device by trayIndex, and sync matches remote trays by trayId. The
 * add-or-replace and merge steps follow the same rules as the input tray list.
 */
package components.core.device.list;

import components.base.log.LogManager;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.device.OutputTray;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class OutputTrayList extends BaseParentList<OutputTray> {

    /**
     * Gives JAXB a no-argument constructor, while other callers must supply the owning device.
     */
    private OutputTrayList()
    {
    }
    
    public OutputTrayList(NetworkDevice device)
    {
        super(device);
    }
    
    /**
     * A stored tray at the same trayIndex lends its trayId to the incoming tray, which then
     * replaces it in place. If that id fails isNullOrEmpty0, the incoming tray is dropped. An
     * unknown index appends.
     */
    public void addReplace(OutputTray i) throws InterruptedException {
        OutputTray found = getByIndex(i.trayIndex);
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
    public void replace(OutputTray n) throws InterruptedException {

        getWriteLock();
        try {
            int index = indexOf(getById(n.trayId));
            remove(index);
            add(index, n);
        } finally {
            releaseWriteLock();
        }
    }

    public OutputTray getByIndex(int tbIndex) throws InterruptedException {
        getReadLock();
        try {
            for (OutputTray sb : this) {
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
     * Trays with a null trayId are skipped, so a null argument finds nothing.
     */
    public OutputTray getById(String tbId) throws InterruptedException {
        getReadLock();
        try {
            for (OutputTray sb : this) {
                if (sb.trayId != null && sb.trayId.equals(tbId)) {
                    return sb;
                }            
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }
    
    public void sync(OutputTrayList remoteTrays, boolean changeSync) throws Exception 
    {
        for (OutputTray remoteTray : remoteTrays)
        {
            // Local trays missing from the remote list are kept. An unknown remote tray is
            // appended under the write lock, given the log-sync logger.
            OutputTray localTray = getById(remoteTray.trayId);
            if (localTray == null)
            {
                // get changes from remote
                getWriteLock(LogManager.logger.getLogSync());
                try {
                    add(remoteTray);
                } finally {
                    releaseWriteLock(LogManager.logger.getLogSync());
                }                
            }
            else
            {
                if (changeSync)
                {
                    // Copies the remote fields onto the existing local object instead of swapping
                    // it, so references to the local tray stay valid.
                    BeanUtils.copyObject(remoteTray, localTray, true);
                }
            }            
        }
    }
}
