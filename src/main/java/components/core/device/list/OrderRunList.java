/*
 * Holds order runs behind the inherited read/write lock. It looks up, removes and replaces runs in
 * place by orderRunId, and finds the most recently dated run. It also removes runs whose two
 * notification flags are both set, sorts by date and selects runs that need syncing. Lookups take
 * the read lock and structural changes the write lock.
 */
package components.core.device.list;

import components.base.locking.ReadWriteLockList;
import components.core.device.OrderRun;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class OrderRunList extends ReadWriteLockList<OrderRun> {

    public OrderRun getById(String orderRunId) throws InterruptedException {
        getReadLock();
        try {
            for (OrderRun o : this) {
                if (o.orderRunId.equals(orderRunId)) {
                    return o;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Finds the run with the latest orderRunDate. Example: dates 2021-03-01, 2022-05-01 and
     * another 2022-05-01 give the first 2022 run, because ties keep the earlier run. Null comes
     * back for an empty list.
     */
    public OrderRun getMaxId() throws InterruptedException {
        getReadLock();
        OrderRun res = null;
        Timestamp l = null;
        try {
            try {
                // The baseline is 2000-01-01 00:00 in the default time zone; a run dated at or
                // before it is never chosen.
                Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS").parse("2000-01-01 00:00:00.0000");
                l = new Timestamp(d.getTime());
            } catch (ParseException ex) {
            }

            for (OrderRun o : this) {
                if (o.orderRunDate.compareTo(l) > 0) {
                    res = o;
                    l = o.orderRunDate;
                }
            }
            if (res == null) {
                return null;
            }
            return res;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * The lookup runs under its own read lock before the write lock is taken; an unknown id leaves
     * the list unchanged.
     */
    public void removeById(String orderRunId) throws InterruptedException {
        OrderRun f = getById(orderRunId);
        getWriteLock();
        try {
            if (f != null) {
                remove(f);
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Expects a run with n's orderRunId to be present. The new run takes that run's index, and
     * nothing is returned.
     */
    public void replace(OrderRun n) throws InterruptedException {

        getWriteLock();
        try {
            int index = indexOf(getById(n.orderRunId));
            remove(index);
            add(index, n);
        } finally {
            releaseWriteLock();
        }
    }

    public void clearFinished() throws InterruptedException {
        getWriteLock();
        try {
            ArrayList<OrderRun> ar = new ArrayList<>();
            for (OrderRun o : this) {
                // A run is removed only when both orderedNotificationsBuild and
                // orderNotificationsBuild are true.
                if (o.orderedNotificationsBuild && o.orderNotificationsBuild) {
                    ar.add(o);
                }
            }
            // Matches are removed after the loop ends, because removing elements while the
            // for-each iterates the list would break that iteration.
            for (OrderRun o : ar) {
                remove(o);
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Sorts ascending, oldest run first; every run must have a non-null orderRunDate.
     */
    public void sortByDate() throws InterruptedException {
        getWriteLock();
        try {
            Collections.sort(this, new Comparator<OrderRun>() {
                @Override
                public int compare(OrderRun orderRun1, OrderRun orderRun2) {
                   
                        return orderRun1.orderRunDate.compareTo(orderRun2.orderRunDate);
                                               
                }

            });
        } finally {
            releaseWriteLock();
        }
    }
    
    /**
     * Builds a new list of the runs whose needsSync reports true for the force flag and last sync
     * time.
     */
    @XmlTransient
    public OrderRunList getUnsynced(boolean forceSync, Timestamp lastSync) throws InterruptedException {
        getReadLock();
        try {
            OrderRunList newList = new OrderRunList();
            for (OrderRun n : this) {
                if (n.needsSync(forceSync, lastSync))
                    newList.add(n);                                       
            }
            return newList;
        } finally {
            releaseReadLock();
        }
    }
    
}
