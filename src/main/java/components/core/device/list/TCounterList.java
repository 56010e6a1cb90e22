package components.core.device.list;

import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.core.device.PrintCounter;
import components.core.device.TCounter;
import components.core.device.TCounterRow;
import components.core.device.definition.TCountersDefinition;
import components.core.manager.AgentManager;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * List of TCounter entries for one agent; agentId picks the store handler used for persistence,
 * and dirty records that a new counter name was added.
 */
@XmlRootElement
public class TCounterList extends BaseParentList<TCounter> {
    public boolean dirty=false;
    String agentId;

    /**
     * No-argument constructor for XML binding and internal copies; such lists have a null agentId
     * and cannot persist.
     */
    private TCounterList() {}

    public TCounterList(String agentId) {
        super(null);
        this.agentId = agentId;
    }

    /**
     * get a TCounter by id
     * @param id
     */
    public TCounter getById(int id) throws InterruptedException {
        getReadLock();
        try {
            for (TCounter tCounter  : this) {
                if (tCounter.counterId==id) return tCounter;
            }
        } finally {
            releaseReadLock();
        }
        return null;
    }

    /**
     * get a TCounter by origin id
     * @param originId
     */
    public TCounter getByOrigin(int originId) throws InterruptedException {
        getReadLock();
        try {
            for (TCounter tCounter  : this) {
                if (tCounter.originId==originId) return tCounter;
            }
        } finally {
            releaseReadLock();
        }
        return null;
    }

    /**
     * get a TCounter by OID
     * @param oid
     */
    public TCounter getByOid(String oid) throws InterruptedException {
        getReadLock();
        try {
            for (TCounter tCounter  : this) {
                // Case-insensitive match; a counter with a null OID throws.
                if (tCounter.counterOid.equalsIgnoreCase(oid)) return tCounter;
            }
        } finally {
            releaseReadLock();
        }
        return null;
    }

    /**
     * get a TCounter by name
     * @param name
     */
    public TCounter getByName(String name) throws InterruptedException {
        getReadLock();
        try {
            for (TCounter tCounter : this) {
                if (tCounter.counterName.equalsIgnoreCase(name)) return tCounter;
            }
        } finally {
            releaseReadLock();
        }
        return null;
    }

    /**
     * Adds a TCounter if not exist from within the same device
     * @param counter New TCounter to be added
     * @return TRUE when added
     * @throws Exception
     */
    public boolean addCounter(TCounter counter) throws Exception {
        boolean added=false;
        // The existence check by name and the add run under one write lock so the same name is not
        // added twice. getByName takes the read lock while the write lock is held, which relies on
        // the lock allowing that.
        getWriteLock();
        try {
            if ((getByName(counter.counterName)) == null) {
                //Add the counter
                add(counter);
                added=true;
                //Persist just the TCounterName
                AgentManager.getInstance().getStoreHandler(agentId).persistTCounterName(counter);
                dirty=true;
            }
        } finally {
            releaseWriteLock();
        }
        return added;
    }

    /**
     * Set all records to deleted
     * @throws InterruptedException
     */
    public void setDeleted() throws InterruptedException {
        // Only a read lock is taken although each counter is changed, so other readers can see a
        // partly flagged list.
        getReadLock();
        try {
            for (TCounter tCounter  : this) {
                tCounter.deleted=true;
            }
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Synchronize a global list against current existing list
     * @param list  The source of synchronization
     * @throws Exception
     */
    public void sync(TCounterList list) throws Exception {
        // Merge by name: unknown counters are added as the same instance, and known ones keep
        // their stored instance but take copied properties. Nothing is deleted and nothing is
        // persisted here.
        TCounter stored;
        getWriteLock();
        try {
            for (TCounter inputfile : list) {
                stored=getByName(inputfile.counterName);
                if (stored==null) {
                    add(inputfile);
                } else {
                    BeanUtils.copyObject(inputfile, stored, true);
                }
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Check if the list has at least one item with some change
     * @param full True if request for synchronization is full
     * @param lastPublished Last published timestamp
     */
    public boolean needsSync(boolean full, Timestamp lastPublished) {
        //Lazy execution
        if (full) return true;
        //No publish ever
        if (lastPublished==null) return true;
        //Search among items
        for (TCounter counter : this) {
            if (counter.needsSync(full, lastPublished)) return true;
        }
        //None found
        return false;
    }

    /**
     * Compares names in the list to sort them by name
     */
    public synchronized void sortByName() throws InterruptedException {
        getWriteLock();
        try {
            // Sort ascending
            Collections.sort(this, new Comparator<TCounter>() {
                @Override
                public int compare(TCounter t1, TCounter t2) {
                    return t1.counterName.compareToIgnoreCase(t2.counterName);
                }
            });
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Get a TCounterList given a PrintCounter data file and a TCounterRow definition
     * @param counter The counter to be used as data input
     * @param definition The division layout
     * @return Vertical extraction
     */
    public TCounterList getVerticalValues(PrintCounter counter, TCounterRow definition) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException {
        TCounterList distribution = new TCounterList();
        // Clones are numbered from 1 in list order, so ids depend on the current order of this
        // list, e.g. the third counter gets id 3. All clones share the check date of the given
        // PrintCounter.
        int rowCount=1;
        TCounter clone;
        //Loop to extract counter values
        for (TCounter tCounter : this) {
            //Clone counter
            clone = tCounter.smallClone();
            //Assign Id
            clone.counterId = rowCount;
            //Increment number
            rowCount++;
            //Assign date as well from counter check date
            clone.counterDate=counter.counterCheckDate;
            clone.setValue(definition);
            distribution.add(clone);
        }
        return distribution;
    }

    /**
     * Update the counter field of stored TCounters from the CANON definition file
     */
    public void updateTCounterNames() throws Exception {
        //Get the file name definition
        String definitionPath= TCountersDefinition.getDefinitionFileName("CANON", "", agentId);
        //In case of non default file packaged
        if (!StringUtils.isNullOrEmpty(definitionPath)) {
            TCountersDefinition definition = TCountersDefinition.loadDefinition(definitionPath, false, agentId);
            //Check if we have a loaded definition
            if (definition != null) {
                TCounter stored;
                //Check each new definition
                for (TCounter tCounter : definition.tCounters) {
                    //Load stored counter
                    stored = getByName(tCounter.counterName);
                    // Only counters already stored by name are updated, and only when the field
                    // differs ignoring case; each change refreshes the timestamp so it is picked
                    // up by the next sync.
                    if (stored != null && !stored.counterField.equalsIgnoreCase(tCounter.counterField)) {
                        stored.counterField = tCounter.counterField;
                        stored.updateTimestamp();
                        //Persist it
                        AgentManager.getInstance().getStoreHandler(agentId).persistTCounterName(stored);
                    }
                }
            }
        }
    }
}
