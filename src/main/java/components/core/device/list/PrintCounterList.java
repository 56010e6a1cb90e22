/*
 * Holds a device's print counter rows and keeps the derived rows in step with each new reading.
 * Rows are told apart by counterType. ReadOut rows are readings. PeriodStart, TotalStart and
 * ContingentStart rows are baselines. PeriodSum, TotalSum and ContingentSum rows are results. In
 * addMaxCounter, the main entry, the three calculate*Sum methods run first: they create missing
 * start and sum rows and rebuild each sum from its start row and the new counter. It then replaces
 * the highest-id ReadOut row with that counter, unless checkEqual finds no change. Each scan or
 * change of the list itself takes the base class's read or write lock, and sync merges another
 * list by keeping the higher-id row of each type.
 */
package components.core.device.list;

import components.base.log.LogManager;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.TCounterRow;
import components.core.device.enums.CounterTypes;
import components.core.error.AgentErrorHandler;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Marks the list as a JAXB root element so it can be marshalled to and from XML on its own.
 */
@XmlRootElement
public class PrintCounterList extends BaseParentList<PrintCounter> {

    /**
     * JAXB needs a no-argument constructor to create the list while unmarshalling; it is private,
     * so other code has to pass the owning device.
     */
    private PrintCounterList() {
    }

    /**
     * The owning NetworkDevice becomes the parent; the methods below cast parent back to
     * NetworkDevice, and calculateContingentSum calls hasContract on it without a null check.
     */
    public PrintCounterList(NetworkDevice parent) {
        super(parent);
    }

    /**
     * Adds counter to the list and synchronizes data on other rows.
     * <p/>
     * Changes
     * <pre>
     * calculatePeriodSum() updates the periodSum row
     * calculateTotalSum() updates the totalSum row
     * calculateContingentSum() updates the contingentSum row
     * updates entity.printDevice.lastCounter
     * copies color level counters when needed
     * </pre>
     * <p/>
     * Counter
     * is set as max
     * removes old max
     * is not null
     *
     * @param counter PrintCounter object
     * @return <code>true</code>if counter was added
     * @throws Exception
     */
    public boolean addMaxCounter(PrintCounter counter) throws Exception {
        boolean ret = false;

        // A null counter is ignored and the method returns false without touching any row.
        if (counter != null) {
            // The three sums are rebuilt from the incoming counter before it is compared with the
            // stored reading, so they are updated even when the method later returns false because
            // nothing changed.
            calculatePeriodSum(counter);
            calculateTotalSum(counter);
            // Contingent rows are only touched when the parent device has a contract; otherwise
            // this call returns at once.
            calculateContingentSum(counter);

            // The current reading is the ReadOut row with the highest counterId; the sum
            // calculations above add only start and sum rows, so they cannot change which ReadOut
            // is the maximum.
            PrintCounter oldReadout = getMaxCounter();

            if (oldReadout != null) {
                NetworkDevice entity = (NetworkDevice) parent;
                // The stored reading takes over the new check date and gets a fresh timestamp in
                // both branches below, so a repeated identical reading still records that the
                // device was checked.
                oldReadout.counterCheckDate = counter.counterCheckDate;
                oldReadout.updateTimestamp();

                // When checkEqual reports the same values, the new counter is dropped: the old row
                // stays as the maximum and only a missing tCounter is filled from the new one.
                if (oldReadout.checkEqual(counter)) {
                    // no changes were detected, lastCounter is set to
                    // readout if it is null
                    if (entity != null && entity.printDevice != null && entity.printDevice.lastCounter == null) {
                        entity.printDevice.lastCounter = oldReadout;
                    }
                    if (oldReadout.tCounter == null && counter.tCounter != null) {
                        oldReadout.tCounter = counter.tCounter;
                    }
                    // Returning here skips removeMaxCounter and add, so the list keeps exactly the
                    // ReadOut rows it had.
                    return false;
                } else {
                    // lastCounter is always updated
                    if (entity != null && entity.printDevice != null) {
                        // On a changed reading lastCounter points to the previous reading, not to
                        // the counter about to be added.
                        entity.printDevice.lastCounter = oldReadout;
                    }
                }

                // When readings first carry colour-level counters, those values are copied from
                // the new counter into the existing period and total start rows, so later sums
                // have a baseline for them; getByType returns only not-cleared rows here.
                if (!oldReadout.hasColorLevelCounters() && counter.hasColorLevelCounters()) {
                    PrintCounterList periodStarts = getByType(CounterTypes.PeriodStart);
                    PrintCounterList totalStarts = getByType(CounterTypes.TotalStart);
                    for (PrintCounter pc : periodStarts) {
                        pc.copyColorLevelCounters(counter);
                    }
                    for (PrintCounter tc : totalStarts) {
                        tc.copyColorLevelCounters(counter);
                    }
                }
            }

            try {
                // Only the highest-id ReadOut row is removed, so other ReadOut rows stay; the new
                // counter is appended at the end, so list order does not follow counterId.
                removeMaxCounter();
                getWriteLock();
                add(counter);
                ret = true;
            } finally {
                releaseWriteLock();
            }
        }
        return ret;
    }

    /**
     * Puts counter in place of the first not-cleared row of the same counterType, or just appends
     * it when there is none; returns false only for a null counter.
     */
    public boolean addClearedCounter(PrintCounter counter) throws InterruptedException {
        boolean ret = false;
        if (counter != null) {
            // The lookup takes and releases its own read lock before the write lock is taken, so
            // the row removed is the one seen in that snapshot.
            PrintCounterList others = getByType(CounterTypes.get(counter.counterType));
            getWriteLock();
            try {
                if (others.size() > 0) {
                    // Only the first match is removed; if several not-cleared rows share the type,
                    // the others stay alongside the new one.
                    remove(others.get(0));
                }

                add(counter);
                ret = true;
            } finally {
                releaseWriteLock();
            }
        }
        return ret;
    }

    /**
     * Returns list of PrintCounter objects filtered by counterType.
     *
     * @param counterType Counter type
     * @return List of PrintCounter modules
     */
    public PrintCounterList getByType(int counterType) throws InterruptedException {
        // Converts the int code through CounterTypes.get and, like the overload below, returns
        // only rows that are not cleared.
        return getByType(CounterTypes.get(counterType));
    }

    public PrintCounterList getByType(CounterTypes counterType) throws InterruptedException {
        // Passes onlyCleared = false, so this overload never returns cleared rows; getPeriodStart,
        // getTotalSum and the other single-row getters see only active rows through it.
        return getByType(counterType, false);
    }

    /**
     * Returns list of PrintCounter objects filtered by counterType.
     * Includes either only cleared or only not cleared rows, depending on the flag.
     *
     * @param counterType requested counter type
     * @param onlyCleared <code>true</code> to include only cleared rows, <code>false</code> to include only not cleared rows
     * @return List of PrintCounter modules
     */
    public PrintCounterList getByType(CounterTypes counterType, boolean onlyCleared) throws InterruptedException {
        // The result is a separate list with the same parent, holding the matching rows in their
        // current order; rows added here later do not show up in it.
        PrintCounterList l = new PrintCounterList((NetworkDevice) parent);
        getReadLock();
        try {
            for (PrintCounter mess : this) {
                // Both conditions must hold: with onlyCleared false, a cleared PeriodStart row is
                // skipped even though its type matches.
                if (mess.counterType == counterType.getValue() && mess.isCleared() == onlyCleared) {
                    l.add(mess);
                }
            }
        } finally {
            releaseReadLock();
        }
        return l;
    }

    /**
     * Fetch by ID.
     *
     * @param id PrintCounter id
     * @return PrintCounter object
     */
    public PrintCounter getById(int id) throws InterruptedException {
        // Linear scan that returns the first row whose counterId matches, or null; the return
        // inside the try still runs finally, so the read lock is released on both paths.
        getReadLock();
        try {
            for (PrintCounter mess : this) {
                if (mess.counterId == id) {
                    return mess;
                }
            }
        } finally {
            releaseReadLock();
        }
        return null;
    }

    /**
     * Fetch by OriginID.
     *
     * @param originId PrintCounter origin id
     * @return PrintCounter object
     */
    public PrintCounter getByOrigin(int originId) throws InterruptedException {
        // Same scan as getById but on originId; the first match in list order wins, so duplicates
        // after it are never returned.
        getReadLock();
        try {
            for (PrintCounter mess : this) {
                if (mess.originId == originId) {
                    return mess;
                }
            }
        } finally {
            releaseReadLock();
        }
        return null;
    }

    /**
     * Returns counter for yearMonth period.
     *
     * @param year  - counter year
     * @param month - counter month
     * @return row with the given date or <code>null</code>
     */
    public PrintCounter getByYearMonth(int year, int month) throws InterruptedException {
        // Matches on year and month across all counter types; when two rows share the period, the
        // earlier one in list order is returned.
        getReadLock();
        try {
            for (PrintCounter mess : this) {
                if (mess.counterYear == year && mess.counterMonth == month) {
                    return mess;
                }
            }
        } finally {
            releaseReadLock();
        }
        return null;
    }

    /**
     * Returns counter for monthDayHour period.
     *
     * @param month - counter month
     * @param day   - counter day
     * @param hour  - counter hour
     * @return row with the given date or <code>null</code>
     */
    public PrintCounter getByMonthDayHour(int month, int day, int hour) throws InterruptedException {
        // The year is not compared, so a row with the same month, day and hour from another year
        // also matches.
        getReadLock();
        try {
            for (PrintCounter mess : this) {
                if (mess.counterDay == day && mess.counterMonth == month && mess.counterHour == hour) {
                    return mess;
                }
            }
        } finally {
            releaseReadLock();
        }
        return null;
    }

    /**
     * Returns counter for monthDay period.
     *
     * @param month - counter month
     * @param day   - counter day
     * @return row with the given date or <code>null</code>
     */
    public PrintCounter getByMonthDay(int month, int day) throws InterruptedException {
        // Ignores year and hour; the first row with this month and day is returned, whatever its
        // type.
        getReadLock();
        try {
            for (PrintCounter mess : this) {
                if (mess.counterDay == day && mess.counterMonth == month) {
                    return mess;
                }
            }
        } finally {
            releaseReadLock();
        }
        return null;
    }

    /**
     * Returns counter for day period.
     *
     * @param day - counter day
     * @return row with the given date or <code>null</code>
     */
    public PrintCounter getByDay(int day) throws InterruptedException {
        // Only the day field is compared, so day 5 of any month matches, and list order decides
        // which row is returned.
        getReadLock();
        try {
            for (PrintCounter mess : this) {
                if (mess.counterDay == day) {
                    return mess;
                }
            }
        } finally {
            releaseReadLock();
        }
        return null;
    }

    /**
     * Returns counter for hour period.
     *
     * @param hour counter hour
     * @return row with the given date or <code>null</code>
     */
    public PrintCounter getByHour(int hour) throws InterruptedException {
        // Only counterHour is compared; the first row in list order with that hour is returned.
        getReadLock();
        try {
            for (PrintCounter mess : this) {
                if (mess.counterHour == hour) {
                    return mess;
                }
            }
        } finally {
            releaseReadLock();
        }
        return null;
    }

    /**
     * Sorts in place by counterDate milliseconds, oldest first, under the write lock; every row
     * needs a non-null counterDate or the comparator throws a NullPointerException, and rows with
     * equal dates keep their relative order because Collections.sort is stable.
     */
    public void sortByCounterDate() throws InterruptedException {
        getWriteLock();
        try {
            Collections.sort(this, new Comparator<PrintCounter>() {
                @Override
                public int compare(PrintCounter p1, PrintCounter p2) {
                    if (p1.counterDate.getTime() == p2.counterDate.getTime()) {
                        return 0;
                    }
                    // Comparing with < instead of casting the long difference to int keeps dates
                    // that are far apart from overflowing into the wrong sign.
                    return p1.counterDate.getTime() < p2.counterDate.getTime() ? -1 : 1;
                }
            });
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Ascending counterId in place; rows with equal ids keep their order because Collections.sort
     * is stable.
     */
    public void sortById() throws InterruptedException {
        getWriteLock();
        try {
            Collections.sort(this, new Comparator<PrintCounter>() {
                @Override
                public int compare(PrintCounter p1, PrintCounter p2) {
                    if (p1.counterId == p2.counterId) {
                        return 0;
                    }
                    return p1.counterId < p2.counterId ? -1 : 1;
                }
            });
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Ascending originId in place, ordered the same way sortById orders by counterId.
     */
    public void sortByOriginId() throws InterruptedException {
        getWriteLock();
        try {
            Collections.sort(this, new Comparator<PrintCounter>() {
                @Override
                public int compare(PrintCounter p1, PrintCounter p2) {
                    if (p1.originId == p2.originId) {
                        return 0;
                    }
                    return p1.originId < p2.originId ? -1 : 1;
                }
            });
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Sorts the list by counterType and then by id.
     *
     * @throws InterruptedException
     */
    public void sortByTypeAndId() throws InterruptedException {
        // Orders by the counterType code, then by ascending counterId within a type: (type 2, id
        // 7), (type 1, id 9), (type 1, id 3) becomes (1,3), (1,9), (2,7).
        getWriteLock();
        try {
            Collections.sort(this, new Comparator<PrintCounter>() {
                @Override
                public int compare(PrintCounter p1, PrintCounter p2) {
                    if (p1.counterType < p2.counterType) {
                        return -1;
                    } else if (p1.counterType > p2.counterType) {
                        return 1;
                    } else {
                        if (p1.counterType == p2.counterType) {
                            if (p1.counterId < p2.counterId) {
                                return -1;
                            } else if (p1.counterId > p2.counterId) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    }
                    return 0;
                }
            });
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Sorts the list by counterType and then by id; rows with id = 0 are placed last within their type.
     *
     * @throws InterruptedException
     */
    public void sortByTypeAndId0() throws InterruptedException {
        // Example within one type: ids 5, 0 and 3 sort as 3, 5, 0.
        getWriteLock();
        try {
            Collections.sort(this, new Comparator<PrintCounter>() {
                @Override
                public int compare(PrintCounter p1, PrintCounter p2) {
                    if (p1.counterType < p2.counterType) {
                        return -1;
                    } else if (p1.counterType > p2.counterType) {
                        return 1;
                    } else {
                        if (p1.counterType == p2.counterType) {
                            // Mapping id 0 to 9999999 puts it behind any real id below that value;
                            // an id at or above 9999999 is not kept ahead of it.
                            int id1 = p1.counterId == 0 ? 9999999 : p1.counterId;
                            int id2 = p2.counterId == 0 ? 9999999 : p2.counterId;
                            if (id1 < id2) {
                                return -1;
                            } else if (id1 > id2) {
                                return 1;
                            }
                        }
                    }
                    return 0;
                }
            });
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Removes readout data from the list and returns its value.
     *
     * @return counter object
     */
    public PrintCounter removeMaxCounter() throws InterruptedException {
        // The maximum is looked up under the read lock before the write lock is taken; when there
        // is no ReadOut row, nothing is removed and null is returned.
        PrintCounter ret = getMaxCounter();
        getWriteLock();
        try {
            if (ret != null) {
                remove(ret);
            }
        } finally {
            releaseWriteLock();
        }
        return ret;
    }

    /**
     * Returns the ReadOut row with the largest counterId, cleared or not. Trace ids 0, 4, 2: 0 is
     * taken because it and maxNum are both 0, 4 replaces it, 2 does not, so the row with id 4 is
     * returned. With only id-0 rows the last one wins, and rows with negative ids are never
     * chosen.
     */
    public PrintCounter getMaxCounter() throws InterruptedException {
        PrintCounter maxCounter = null;
        int maxNum = 0;
        getReadLock();
        try {
            for (PrintCounter current : this) {
                if (current.counterType == CounterTypes.ReadOut.getValue()
                        && (current.counterId > maxNum || (current.counterId == 0 && maxNum == 0))) {
                    maxNum = current.counterId;
                    maxCounter = current;
                }
            }
        } finally {
            releaseReadLock();
        }
        return maxCounter;
    }

    /**
     * Takes a ReadOut row when its id is below the current minimum, when its id is 0, or while
     * minNum is 0. For ids 5, 3, 7 the rows taken are 5 and then 3, so id 3 is returned. A row
     * with id 0 is always taken and sets minNum back to 0, so the next ReadOut row is taken too.
     */
    public PrintCounter getMinCounter() throws InterruptedException {
        PrintCounter minCounter = null;
        int minNum = 0;
        getReadLock();
        try {
            for (PrintCounter current : this) {
                if (current.counterType == CounterTypes.ReadOut.getValue()
                        && (current.counterId < minNum || current.counterId == 0 || minNum == 0)) {
                    minNum = current.counterId;
                    minCounter = current;
                }
            }
        } finally {
            releaseReadLock();
        }
        return minCounter;
    }

    /**
     * Searches maximum counter object for the requested counter type.
     *
     * @param type counter type
     * @return <code>PrintCounter</code> object or <code>null</code>
     * @throws InterruptedException
     */
    public PrintCounter getMaxCounter(CounterTypes type) throws InterruptedException {
        // Same selection as getMaxCounter() for any given type; isCleared is not checked, so
        // cleared rows count as well, and sync uses this for every type it merges.
        PrintCounter maxCounter = null;
        int maxNum = 0;

        getReadLock();
        try {
            for (PrintCounter current : this) {
                if (current.counterType == type.getValue()
                        && (current.counterId > maxNum || (current.counterId == 0 && maxNum == 0))) {
                    maxNum = current.counterId;
                    maxCounter = current;
                }
            }
        } finally {
            releaseReadLock();
        }
        return maxCounter;
    }

    /**
     * Searches minimum counter object for the requested counter type within cleared and not cleared objects.
     *
     * @param type        counter type
     * @param isCleared   if <code>true</code> the search is performed within cleared objects, otherwise within not cleared objects respectively
     * @return <code>PrintCounter</code> object or <code>null</code>
     * @throws InterruptedException
     */
    public PrintCounter getMinCounter(CounterTypes type, boolean isCleared) throws InterruptedException {
        // Like getMinCounter() but for the given type and only among rows whose isCleared equals
        // the flag; the same id-0 rule applies.
        PrintCounter minCounter = null;
        int minNum = 0;

        getReadLock();
        try {
            for (PrintCounter current : this) {
                if (current.counterType == type.getValue() && current.isCleared() == isCleared
                        && (current.counterId < minNum || current.counterId == 0 || minNum == 0)) {
                    minNum = current.counterId;
                    minCounter = current;
                }
            }
        } finally {
            releaseReadLock();
        }
        return minCounter;
    }

    /**
     * Returns periodSum row for device.
     * Creates empty periodSum row if not present
     *
     * @return PrintCounter object
     * @throws InterruptedException
     */
    public PrintCounter getPeriodSum() throws InterruptedException {
        // Only not-cleared PeriodSum rows count, and the first one found is returned.
        PrintCounterList periodSums = getByType(CounterTypes.PeriodSum);
        if (periodSums.size() > 0) {
            return periodSums.get(0);
        } else {
            // A missing sum row is created, stamped through updateCounterDate and updateCheckDate,
            // typed PeriodSum and given the parent's deviceId, then appended, so this method does
            // not return null.
            PrintCounter row = new PrintCounter();
            row.updateCounterDate();
            row.updateCheckDate();
            row.counterType = CounterTypes.PeriodSum.getValue();
            if (parent != null) {
                row.deviceId = ((NetworkDevice) parent).deviceId;
            }

            getWriteLock();
            try {
                add(row);
            } finally {
                releaseWriteLock();
            }
            return row;
        }
    }

    /**
     * Returns periodStart row for device.
     * Will return null if no rows found
     *
     * @return PrintCounter object
     * @throws InterruptedException
     */
    public PrintCounter getPeriodStart() throws InterruptedException {
        // Unlike getPeriodSum this never creates a row; the PeriodStart row is created by
        // calculatePeriodSum from the counter it is first called with.
        PrintCounterList startRows = getByType(CounterTypes.PeriodStart);
        if (startRows.size() > 0) {
            return startRows.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns totalSum row for device.
     * Creates empty totalSum row if not present
     *
     * @return PrintCounter object
     * @throws InterruptedException
     */
    public PrintCounter getTotalSum() throws InterruptedException {
        // Works like getPeriodSum for TotalSum rows: the first not-cleared row, or a new dated row
        // appended with the parent's deviceId.
        PrintCounterList totalSums = getByType(CounterTypes.TotalSum);
        if (totalSums.size() > 0) {
            return totalSums.get(0);
        } else {
            PrintCounter row = new PrintCounter();
            row.updateCounterDate();
            row.updateCheckDate();
            row.counterType = CounterTypes.TotalSum.getValue();
            if (parent != null) {
                row.deviceId = ((NetworkDevice) parent).deviceId;
            }

            getWriteLock();
            try {
                add(row);
            } finally {
                releaseWriteLock();
            }
            return row;
        }
    }

    /**
     * Returns totalStart row for device.
     * Will return null if no rows found
     *
     * @return PrintCounter object
     * @throws InterruptedException
     */
    public PrintCounter getTotalStart() throws InterruptedException {
        // Returns null when absent; calculateTotalSum is where a TotalStart row gets created.
        PrintCounterList startRows = getByType(CounterTypes.TotalStart);
        if (startRows.size() > 0) {
            return startRows.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns contingentSum row for device.
     * Creates empty row if not present
     *
     * @return PrintCounter object
     * @throws InterruptedException
     */
    public PrintCounter getContingentSum() throws InterruptedException {
        // Creates a ContingentSum row on demand like the other sum getters; calculateContingentSum
        // calls it only for devices with a contract.
        PrintCounterList contingentSums = getByType(CounterTypes.ContingentSum);
        if (contingentSums.size() > 0) {
            return contingentSums.get(0);
        } else {
            PrintCounter row = new PrintCounter();
            row.updateCounterDate();
            row.updateCheckDate();
            row.counterType = CounterTypes.ContingentSum.getValue();
            if (parent != null) {
                row.deviceId = ((NetworkDevice) parent).deviceId;
            }

            getWriteLock();
            try {
                add(row);
            } finally {
                releaseWriteLock();
            }
            return row;
        }
    }

    /**
     * Returns contingentStart row for device.
     * Will return null if no rows found
     *
     * @return PrintCounter object
     * @throws InterruptedException
     */
    public PrintCounter getContingentStart() throws InterruptedException {
        // Null when absent; calculateContingentSum creates this row only for devices with a
        // contract.
        PrintCounterList startRows = getByType(CounterTypes.ContingentStart);
        if (startRows.size() > 0) {
            return startRows.get(0);
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the PeriodSum row from the PeriodStart baseline and the given counter; getPeriodSum
     * runs first so the sum row exists before it is passed to buildCounterSum.
     */
    public void calculatePeriodSum(PrintCounter counter) throws InterruptedException {

        PrintCounter periodSum = getPeriodSum();
        PrintCounter periodStart = getPeriodStart();

        // With no baseline yet, the counter itself becomes the PeriodStart: a copy typed
        // PeriodStart, with its own TCounterRow copy when the counter has one.
        if (periodStart == null) {
            try {
                periodStart = new PrintCounter(counter, CounterTypes.PeriodStart.getValue());

                if (counter.tCounter != null) {
                    periodStart.tCounter = new TCounterRow(counter.tCounter);
                }

                getWriteLock();
                try {
                    add(periodStart);
                } finally {
                    releaseWriteLock();
                }

            } catch (IllegalAccessException | NoSuchFieldException e) {
                // If the PrintCounter constructor throws, periodStart stays null and the steps
                // below are skipped, so the sum row keeps its previous values.
                AgentErrorHandler.handleException(e);
            }
        }

        // An existing baseline gets the values it lacks filled from the counter; its timestamp is
        // refreshed only when updateUnsetValues reports a change.
        if (periodStart != null && periodStart.updateUnsetValues(counter)) {
            periodStart.updateTimestamp();
        }

        if (periodStart != null && counter != null) {
            // Start row and current counter are combined into periodSum, so the sum follows the
            // latest counter passed in.
            PrintCounter.buildCounterSum(periodStart, counter, periodSum);

            // tCounter values are summed only when the counter has them; a missing sum TCounterRow
            // is created empty, and a baseline without one first takes the counter's values.
            if (counter.tCounter != null) {
                if (periodSum.tCounter == null) {
                    periodSum.tCounter = new TCounterRow();
                }

                if (periodStart.tCounter == null) {
                    periodStart.copyTCounters(counter);
                }

                TCounterRow.buildCounterSum(periodStart.tCounter, counter.tCounter, periodSum.tCounter);
            }
        }
    }

    /**
     * Same steps as calculatePeriodSum, applied to the TotalStart baseline and the TotalSum row.
     */
    public void calculateTotalSum(PrintCounter counter) throws InterruptedException {

        PrintCounter totalSum = getTotalSum();
        PrintCounter totalStart = getTotalStart();

        if (totalStart == null) {
            try {
                totalStart = new PrintCounter(counter, CounterTypes.TotalStart.getValue());

                if (counter.tCounter != null) {
                    totalStart.tCounter = new TCounterRow(counter.tCounter);
                }

                getWriteLock();
                try {
                    add(totalStart);
                } finally {
                    releaseWriteLock();
                }

            } catch (IllegalAccessException | NoSuchFieldException e) {
                AgentErrorHandler.handleException(e);
            }
        }

        if (totalStart != null && totalStart.updateUnsetValues(counter)) {
            totalStart.updateTimestamp();
        }

        if (totalStart != null && counter != null) {
            PrintCounter.buildCounterSum(totalStart, counter, totalSum);

            if (counter.tCounter != null) {
                if (totalSum.tCounter == null) {
                    totalSum.tCounter = new TCounterRow();
                }

                if (totalStart.tCounter == null) {
                    totalStart.copyTCounters(counter);
                }

                TCounterRow.buildCounterSum(totalStart.tCounter, counter.tCounter, totalSum.tCounter);
            }
        }
    }

    /**
     * Contingent rows are kept only for devices with a contract; parent must be non-null here
     * because it is cast and called without a check.
     */
    public void calculateContingentSum(PrintCounter counter) throws Exception {
        if (!((NetworkDevice) parent).hasContract()) {
            return;
        }

        PrintCounter contingentSum = getContingentSum();
        PrintCounter contingentStart = getContingentStart();

        if (contingentStart == null) {
            try {
                // Unlike the period and total baselines, the new ContingentStart gets no separate
                // TCounterRow copy, and no tCounter sum is built below.
                contingentStart = new PrintCounter(counter, CounterTypes.ContingentStart.getValue());
                getWriteLock();
                try {
                    add(contingentStart);
                } finally {
                    releaseWriteLock();
                }
            } catch (IllegalAccessException | NoSuchFieldException e) {
                AgentErrorHandler.handleException(e);
            }
        }

        if (contingentStart != null && contingentStart.updateUnsetValues(counter)) {
            contingentStart.updateTimestamp();
        }

        if (contingentStart != null && counter != null) {
            PrintCounter.buildCounterSum(contingentStart, counter, contingentSum);
        }
    }

    /**
     * Merges another list into this one: for each of the seven types it keeps the single row with
     * the higher counterId from either list, and drops every other row. The local maxima are read
     * before the write lock is taken, each under its own read lock.
     */
    public void sync(PrintCounterList list) throws InterruptedException {
        Object o = null;
        PrintCounter thisReadOut = getMaxCounter(CounterTypes.ReadOut);
        PrintCounter thisPeriodStart = getMaxCounter(CounterTypes.PeriodStart);
        PrintCounter thisTotalStart = getMaxCounter(CounterTypes.TotalStart);
        PrintCounter thisContingentStart = getMaxCounter(CounterTypes.ContingentStart);
        PrintCounter thisPeriodSum = getMaxCounter(CounterTypes.PeriodSum);
        PrintCounter thisContingentSum = getMaxCounter(CounterTypes.ContingentSum);
        PrintCounter thisTotalSum = getMaxCounter(CounterTypes.TotalSum);

        // keeps, per counter type, the row with the higher id from both lists
        getWriteLock(LogManager.logger.getLogSync());
        try {
            // Clearing first means that rows of any other type, and all but one row per type, are
            // lost; the kept rows are added back in the order ReadOut, PeriodStart, TotalStart,
            // ContingentStart, PeriodSum, ContingentSum, TotalSum.
            clear();

            // The other list's maxima are read under that list's own read lock while this list's
            // write lock is held.
            PrintCounter remoteReadOut = list.getMaxCounter(CounterTypes.ReadOut);
            if (remoteReadOut != null) {
                if (thisReadOut != null) {
                    // Ties go to the other list's row: local id 12 against remote 12 keeps the
                    // remote row, local 12 against remote 10 keeps the local one.
                    if (remoteReadOut.counterId >= thisReadOut.counterId) {
                        add(remoteReadOut);
                    } else {
                        add(thisReadOut);
                    }
                } else {
                    add(remoteReadOut);
                }
            } else //remoteReadOut == null
            {
                // A type missing from the other list keeps its local row; a type missing from both
                // lists is left out.
                if (thisReadOut != null) {
                    add(thisReadOut);
                }
            }

            PrintCounter remotePeriodStart = list.getMaxCounter(CounterTypes.PeriodStart);
            if (remotePeriodStart != null) {
                if (thisPeriodStart != null) {
                    if (remotePeriodStart.counterId >= thisPeriodStart.counterId) {
                        add(remotePeriodStart);
                    } else {
                        add(thisPeriodStart);
                    }
                } else {
                    add(remotePeriodStart);
                }
            } else //remotePeriodStart == null
            {
                if (thisPeriodStart != null) {
                    add(thisPeriodStart);
                }
            }

            PrintCounter remoteTotalStart = list.getMaxCounter(CounterTypes.TotalStart);
            if (remoteTotalStart != null) {
                if (thisTotalStart != null) {
                    if (remoteTotalStart.counterId >= thisTotalStart.counterId) {
                        add(remoteTotalStart);
                    } else {
                        add(thisTotalStart);
                    }
                } else {
                    add(remoteTotalStart);
                }
            } else //remoteTotalStart == null
            {
                if (thisTotalStart != null) {
                    add(thisTotalStart);
                }
            }

            PrintCounter remoteContingentStart = list.getMaxCounter(CounterTypes.ContingentStart);
            if (remoteContingentStart != null) {
                if (thisContingentStart != null) {
                    if (remoteContingentStart.counterId >= thisContingentStart.counterId) {
                        add(remoteContingentStart);
                    } else {
                        add(thisContingentStart);
                    }
                } else {
                    add(remoteContingentStart);
                }
            } else //remoteContingentStart == null
            {
                if (thisContingentStart != null) {
                    add(thisContingentStart);
                }
            }

            PrintCounter remotePeriodSum = list.getMaxCounter(CounterTypes.PeriodSum);
            if (remotePeriodSum != null) {
                if (thisPeriodSum != null) {
                    if (remotePeriodSum.counterId >= thisPeriodSum.counterId) {
                        add(remotePeriodSum);
                    } else {
                        add(thisPeriodSum);
                    }
                } else {
                    add(remotePeriodSum);
                }
            } else //remotePeriodSum == null
            {
                if (thisPeriodSum != null) {
                    add(thisPeriodSum);
                }
            }

            PrintCounter remoteContingentSum = list.getMaxCounter(CounterTypes.ContingentSum);
            if (remoteContingentSum != null) {
                if (thisContingentSum != null) {
                    if (remoteContingentSum.counterId >= thisContingentSum.counterId) {
                        add(remoteContingentSum);
                    } else {
                        add(thisContingentSum);
                    }
                } else {
                    add(remoteContingentSum);
                }
            } else //remoteContingentSum == null
            {
                if (thisContingentSum != null) {
                    add(thisContingentSum);
                }
            }

            PrintCounter remoteTotalSum = list.getMaxCounter(CounterTypes.TotalSum);
            if (remoteTotalSum != null) {
                if (thisTotalSum != null) {
                    if (remoteTotalSum.counterId >= thisTotalSum.counterId) {
                        add(remoteTotalSum);
                    } else {
                        add(thisTotalSum);
                    }
                } else {
                    add(remoteTotalSum);
                }
            } else //remoteTotalSum == null
            {
                if (thisTotalSum != null) {
                    add(thisTotalSum);
                }
            }
        } finally {
            // The write lock is released with the same argument it was taken with, even when a
            // lookup on the other list throws.
            releaseWriteLock(LogManager.logger.getLogSync());
        }
    }

}
