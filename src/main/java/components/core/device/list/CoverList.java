/*
 * Keeps a device's covers, finds them by cover index or by id, merges scanned covers in through
 * addReplace or sync, and checks for open doors. Reads take the read lock; additions and
 * replacements take the write lock.
 */
package components.core.device.list;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.Cover;
import components.core.device.NetworkDevice;
import components.core.device.enums.CoverStatus;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CoverList extends BaseParentList<Cover> {

    private CoverList() {}

    public CoverList(NetworkDevice parent) {super(parent);}

    public void addReplace(Cover p) throws InterruptedException {
        Cover curp = getByIndex(p.coverIndex);
        if (curp != null) {
            // The incoming cover takes over the stored id so that replace can find the old entry;
            // when isNullOrEmpty0 reports that id empty, the update is dropped and the list is
            // unchanged.
            p.coverId = curp.coverId;
            if (!StringUtils.isNullOrEmpty0(p.coverId)) {
                replace(p); // replace looks the current entry up by id
            }
        } else {
            getWriteLock();
            try {
                add(p);
            } finally {
                releaseWriteLock();
            }
        }
    }

    public void replace(Cover p) throws InterruptedException {
        getWriteLock();
        try {
            // Removing and then inserting at the same position keeps the new cover where the old
            // one was in the list.
            int recordNum = indexOf(getById(p.coverId));
            remove(recordNum);
            add(recordNum, p);
        } finally {
            releaseWriteLock();
        }
    }


    public Cover getByIndex(int index) throws InterruptedException {
        getReadLock();
        try {
            for (Cover c : this) {
                if (c.coverIndex == index)
                    return c;
            }
        } finally {
            releaseReadLock();
        }
        return null;
    }

    /**
     * Stored covers with a null coverId are skipped; the id argument itself may be null.
     */
    public Cover getById(String id) throws InterruptedException {
        getReadLock();
        try {
            for (Cover t : this) {
                if (t.coverId != null && t.coverId.equals(id))
                    return t;
            }
        } finally {
            releaseReadLock();
        }
        return null;
    }

    public boolean hasDoorOpen() throws InterruptedException {
        getReadLock();
        try {
            for (Cover cover : this) {
                // Covers whose description contains "job separator", in any case, are ignored; any
                // other cover whose status equals coverOpen makes the result true.
                if ((cover.coverDescription != null && cover.coverDescription.toLowerCase().contains("job separator")) ||
                        cover.coverStatus != CoverStatus.coverOpen.getValue())
                    {
                    continue;
                }
                else return true;
            }
        } finally {
            releaseReadLock();
        }
        return false;
    }

    public void sync(CoverList fromlist) throws InterruptedException {
        for (Cover cover : fromlist) {
            // Only covers whose id is not yet present are appended, and existing entries are not
            // updated; a cover with a null id never matches, so it is appended on every call.
            if (getById(cover.coverId) == null) {
                getWriteLock(LogManager.logger.getLogSync());
                try {
                    add(cover);
                } finally {
                    releaseWriteLock(LogManager.logger.getLogSync());
                }
            }
        }
    }
}
