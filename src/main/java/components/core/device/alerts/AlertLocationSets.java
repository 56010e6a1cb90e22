/*
 * Keeps a lock-protected list of alert location sets and looks up one per manufacturer by
 * case-insensitive name. Removal by name and addSet delegate to the inherited list operations.
 */
package components.core.device.alerts;

import components.base.locking.ReadWriteLockList;

public class AlertLocationSets extends ReadWriteLockList<AlertLocationSet>
{
    public AlertLocationSets()
    {
    }

    public synchronized AlertLocationSet get(String manufacturer)
    {
        for (AlertLocationSet i : this)
        {
            // The first set whose manufacturer matches ignoring case wins.
            if (i.manufacturer.toUpperCase().equals(manufacturer.toUpperCase()))
            {
                return i;
            }
        }
        return null;
    }

    public synchronized void remove(String manufacturer)
    {
        AlertLocationSet set = get(manufacturer);
        if (set!=null) {
            this.remove(set);
        }
    }

    public synchronized boolean addSet(AlertLocationSet set)
    {
        return super.add(set);
    }

    public synchronized void addSet(int index, AlertLocationSet set) {
        super.add(index, set);
    }

}
