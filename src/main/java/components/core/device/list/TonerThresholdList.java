/*
 * Keeps a device's toner threshold values in a locked list, looked up by threshold id, and merges
 * it with a list from the other side of a sync. Both add overloads give a fresh id to any entry
 * whose id is null or empty, so later id lookups can match it. Sync first applies deletions, then
 * adds entries missing here and merges property changes for entries present on both sides.
 */
package components.core.device.list;

import components.base.locking.ReadWriteLockList;
import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.TonerThresholdValue;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TonerThresholdList extends ReadWriteLockList<TonerThresholdValue> {

    /**
     * Linear scan that returns the first entry whose id equals the argument, or null when none
     * does; each scanned entry needs a non-null id, which the add overloads set for entries added
     * through them.
     */
    public synchronized TonerThresholdValue getById(String thresholdId) {
        for (TonerThresholdValue thresholdValue : this) {
            if (thresholdValue.thresholdId.equals(thresholdId)) {
                return thresholdValue;
            }
        }
        return null;
    }

    public synchronized void removeById(String thresholdId) {
        TonerThresholdValue threshold = getById(thresholdId);
        if (threshold != null) {
            remove(threshold);
        }
    }

    private synchronized String getNewId() {
        return StringUtils.getUUDIString();
    }

    @Override
    public synchronized void add(int index, TonerThresholdValue threshold) {
        // A supplied id is kept, so ids coming from the other sync side survive being added here.
        if (StringUtils.isNullOrEmpty0(threshold.thresholdId)) {
            threshold.thresholdId = getNewId();
        }
        super.add(index, threshold);
    }

    @Override
    public synchronized boolean add(TonerThresholdValue threshold) {
        if (StringUtils.isNullOrEmpty0(threshold.thresholdId)) {
            threshold.thresholdId = getNewId();
        }
        return super.add(threshold);
    }

    public void Sync(TonerThresholdList others, ObjectChangesList ownDeletions, ObjectChangesList otherDeletions) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {

        // handle deletions
        for (ObjectChange change : otherDeletions.getDeletions("TonerThresholdValue")) {
            // Deletions reported by the other side are removed from this list and from the
            // incoming list, so the merge loop below cannot re-add them.
            TonerThresholdValue own = getById(change.objectId);
            if (own != null) {
                remove(own);
            }
            if (others != null) {
                TonerThresholdValue other = others.getById(change.objectId);
                if (other != null) {
                    others.remove(other);
                }
            }
        }

        // handle changed and new tonerthreshold lists
        if (others != null) {

            // handle deletions from other list
            for (ObjectChange change : ownDeletions.getDeletions("TonerThresholdValue")) {
                // Own deletions are dropped from the incoming list only, so entries deleted here
                // are not brought back by the other side.
                TonerThresholdValue other = others.getById(change.objectId);
                if (other != null) {
                    others.remove(other);
                }
            }

            for (TonerThresholdValue oth : others) {
                // check if threshold is new
                TonerThresholdValue own = getById(oth.thresholdId);
                // An id unknown here means the entry is new and is added with its id kept;
                // otherwise both entries and each side's latest recorded changes for that id go to
                // syncPropertyChanges to merge them.
                if (own == null) {
                    this.add(oth);
                } else {
                    // update changes
                    ObjectChangesList.syncPropertyChanges(own,
                            ownDeletions.getMaxChanges(own.thresholdId, "TonerThresholdValue"),
                            oth,
                            otherDeletions.getMaxChanges(own.thresholdId, "TonerThresholdValue"));
                }
            }
        }
    }
}
