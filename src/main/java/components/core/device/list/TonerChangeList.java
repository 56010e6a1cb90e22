/*
 * Holds the toner change records for one toner. Each method reads under the base list's read lock
 * and mutates under its write lock. Lookups scan linearly for a given id or for the highest or
 * lowest id, optionally only among dated entries (non-null tonerchangeDate) or undated ones.
 * Several mutators first call one of these locked lookups, which takes and releases the read lock,
 * and only then take the write lock, so no lock is held across both steps. sync applies deletions
 * queued in two ObjectChangesList instances, then reduces this list to the single highest-id entry
 * from it and a slave list.
 */
package components.core.device.list;

import components.base.log.LogManager;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TonerChangeList extends BaseParentList<TonerChange>
{
	/**
	 * JAXB needs a no-argument constructor to create the list when unmarshalling; it leaves the
	 * list empty.
	 */
	private TonerChangeList()
	{
		
	}
	
	public TonerChangeList(Toner toner)
	{
		super(toner);
	}
	
	public void sortById() throws InterruptedException
	{
		getWriteLock();
		try
		{
			// Collections.sort is stable, so entries with equal ids keep their relative order.
			Collections.sort(this, new Comparator<TonerChange>(){
				@Override
				public int compare(TonerChange toner1, TonerChange toner2)
				{
					if(toner1.tonerChangeId == toner2.tonerChangeId)
					{
						return 0;
					}
					return (toner1.tonerChangeId < toner2.tonerChangeId ? -1 : 1);
				}
			});
		}
		finally
		{
			releaseWriteLock();
		}
	}
	
	public TonerChange getMaxId() throws InterruptedException
	{
		TonerChange returnValue = null;
		
		int lastMax = 0;
		
		getReadLock();
		try
		{
			for(TonerChange entry : this)
			{
				// An entry with id 0 is always taken and resets lastMax to 0, so a later positive
				// id replaces it. For ids [5, 0] the 0 entry is returned; for [0, 5] the 5 entry
				// is returned. An empty list returns null.
				if(entry.tonerChangeId > lastMax || entry.tonerChangeId == 0)
				{
					lastMax = entry.tonerChangeId;
					returnValue = entry;
				}
			}
		}
		finally
		{
			releaseReadLock();
		}
		
		return returnValue;
	}
	
	public TonerChange getMinId() throws InterruptedException
	{
		TonerChange returnValue = null;
		
		int lastMin = 0;
		
		getReadLock();
		try
		{
			for(TonerChange entry : this)
			{
				// lastMin == 0 makes the first entry the starting candidate, and an entry with id
				// 0 sets lastMin back to 0, so the next entry is taken again. For ids [7, 3, 9], 7
				// is taken, then 3, and 9 is skipped, giving the 3 entry.
				if(entry.tonerChangeId < lastMin || lastMin == 0)
				{
					lastMin = entry.tonerChangeId;
					returnValue = entry;
				}
			}
		}
		finally
		{
			releaseReadLock();
		}
		
		return returnValue;
	}
	
	public TonerChange getMaxChanged() throws InterruptedException
	{
		TonerChange returnValue = null;
		
		int lastMax = 0;
		
		getReadLock();
		try
		{
			for(TonerChange entry : this)
			{
				// Same selection as getMaxId, but undated entries are skipped; returns null if no
				// entry carries a date.
				if((entry.tonerChangeId > lastMax || entry.tonerChangeId == 0) && entry.tonerchangeDate != null)
				{
					lastMax = entry.tonerChangeId;
					returnValue = entry;
				}
			}
		}
		finally
		{
			releaseReadLock();
		}
		
		return returnValue;
	}
	
	public TonerChange getMinChanged() throws InterruptedException
	{
		TonerChange returnValue = null;
		
		int lastMin = 0;
		
		getReadLock();
		try
		{
			for(TonerChange entry : this)
			{
				// Same selection as getMinId, limited to dated entries; removeMinChanged uses it
				// to pick the entry to evict.
				if((entry.tonerChangeId < lastMin || lastMin == 0)&& entry.tonerchangeDate != null)
				{
					lastMin = entry.tonerChangeId;
					returnValue = entry;
				}
			}
		}
		finally
		{
			releaseReadLock();
		}
		
		return returnValue;
	}
	
	public int getChangedCount() throws InterruptedException
	{
		int returnValue = 0;

		getReadLock();
		try
		{
			for(TonerChange entry : this)
			{
				// Only dated entries count; addTonerChangeCalcBase compares this figure against
				// maxChanges.
				if(entry.tonerchangeDate != null)
				{
					returnValue++;
				}
			}
		}
		finally
		{
			releaseReadLock();
		}
		
		return returnValue;
	}
	
	public TonerChange getMaxUnChanged() throws InterruptedException
	{
		TonerChange returnValue = null;
		
		int lastMax = 0;
		
		getReadLock();
		try
		{
			for(TonerChange entry : this)
			{
				// Mirror of getMaxChanged for entries whose tonerchangeDate is null.
				if((entry.tonerChangeId > lastMax || entry.tonerChangeId == 0) && entry.tonerchangeDate == null)
				{
					lastMax = entry.tonerChangeId;
					returnValue = entry;
				}
			}
		}
		finally
		{
			releaseReadLock();
		}
		
		return returnValue;
	}
	
	public TonerChange getById(int tonerChangeId) throws InterruptedException
	{
		getReadLock();
		try
		{
			for(TonerChange entry : this)
			{
				// If ids repeat, the first match in list order wins; null when absent.
				if(entry.tonerChangeId == tonerChangeId)
				{
					return entry;
				}
			}
		}
		finally
		{
			releaseReadLock();
		}
		
		return null;
	}
	
	/**
	 * save is taken before removal, so the newest dated entry is kept even if it was already sent.
	 * The tonerChangeSend argument is not read.
	 */
	public void clearSend(boolean tonerChangeSend) throws InterruptedException
	{
		TonerChange save = getMaxChanged();
		// Matches are collected first and removed in a second loop, because removing from the list
		// while the for-each loop walks it can break the iteration.
		ArrayList<TonerChange> tmp = new ArrayList<TonerChange>();
		
		getWriteLock();
		try
		{
			for(TonerChange entry : this)
			{
				if(entry.tonerChangeSend)
				{
					tmp.add(entry);
				}
			}

			for(TonerChange entry : tmp)
			{
				this.remove(entry);
			}

			if(save != null && save.tonerChangeSend)
			{
				// add appends, so the kept entry moves to the end of the list.
				this.add(save);
			}
		}
		finally
		{
			releaseWriteLock();
		}
	}
	
	public List<TonerChange> getUnsend() throws InterruptedException
	{
		List<TonerChange> returnValue = new ArrayList<TonerChange>();

		getReadLock();
		try
		{
			for(TonerChange entry : this)
			{
				// Entries with id 0 or with no date are never reported, even when tonerChangeSend
				// is false.
				if(entry.tonerChangeId != 0 && entry.tonerchangeDate != null)
				{
					if(entry.tonerChangeSend == false)
					{
						returnValue.add(entry);
					}
				}
			}
		}
		finally
		{
			releaseReadLock();
		}
		
		return returnValue;
	}
	
	public boolean addTonerChange(TonerChange tonerChange) throws InterruptedException
	{
		// A null argument returns false without taking the lock.
		if(tonerChange != null)
		{
			getWriteLock();
			try
			{
				this.add(tonerChange);
				return true;
			}
			finally
			{
				releaseWriteLock();
			}
		}
		else
		{
			return false;
		}
	}
	
	public boolean addTonerChangeCalcBase(TonerChange tonerChange, int maxChanges) throws InterruptedException
	{
		if(tonerChange != null)
		{
			// One entry is evicted only when the dated count is strictly greater than maxChanges.
			// With maxChanges 2 and three dated entries, the lowest-id dated entry is removed and
			// then the new one is added; with exactly two, nothing is removed. The count, the
			// eviction and the add each take their own lock.
			if(getChangedCount() > maxChanges)
			{
				removeMinChanged();
			}
			
			getWriteLock();
			try
			{
				this.add(tonerChange);
				return true;
			}
			finally
			{
				releaseWriteLock();
			}
		}
		else
		{
			return false;
		}
	}
	
	public void removeMinChanged() throws InterruptedException
	{
		// The lookup runs before the write lock is taken, because getMinChanged acquires the read
		// lock itself.
		TonerChange tonerChange = getMinChanged();
		getWriteLock();
		try
		{
			if(tonerChange != null)
			{
				this.remove(tonerChange);
			}
		}
		finally
		{
			releaseWriteLock();
		}
	}
	
	public void removeById(int tonerChangeId) throws InterruptedException
	{
		// getById takes the read lock itself, so it runs before the write lock is acquired.
		TonerChange tonerChange = getById(tonerChangeId);
		getWriteLock();
		try
		{
			if(tonerChange != null)
			{
				this.remove(tonerChange);
			}
		}
		finally
		{
			releaseWriteLock();
		}
	}
	
	// Applies pending deletions on both sides, then keeps only the entry with the highest id
	public void sync(Toner toner, TonerChangeList slave, ObjectChangesList masterChanges, ObjectChangesList slaveChanges, IAgentHandlers handlers) throws InterruptedException
	{
		// Deletions recorded on the slave side for this toner's "TonerChange" objects are applied
		// to this list and to the store; objectId is parsed as an int.
		List<ObjectChange> rList = slaveChanges.getDeletionsId2(toner.tonerId, "TonerChange");
		
		for(ObjectChange item : rList)
		{
			Exception ex = null;
			
			try
			{
				if(this.getById(Integer.parseInt(item.objectId)) != null)
				{
					this.removeById(Integer.parseInt(item.objectId));
				}
				
				// The store deletion runs even when the entry is not in this list. The change
				// record is removed only after both steps succeed, so an item that fails stays
				// queued.
				handlers.getStoreHandler().deleteTonerChange(Integer.parseInt(item.objectId));
				slaveChanges.removeById(item.changeId);
			}
			catch(Exception e)
			{
				// The exception is held and handled after the try block, so one failing item does
				// not stop the loop.
				ex = e;
			}
			if(ex != null)
			{
				AgentErrorHandler.handleException(ex);
			}
		}
		
		if(slave != null)
		{
			// Master-side deletions are applied only to the slave list in memory, with no store
			// call.
			rList = masterChanges.getDeletionsId2(toner.tonerId, "TonerChange");
			
			for(ObjectChange item : rList)
			{
				Exception ex = null;
				
				try
				{
					if(slave.getById(Integer.parseInt(item.objectId)) != null)
					{
						slave.removeById(Integer.parseInt(item.objectId));
					}
					masterChanges.removeById(item.changeId);
				}
				catch(Exception e)
				{
					ex = e;
				}
				if(ex != null)
				{
					AgentErrorHandler.handleException(ex);
				}
			}
		
			// Both maxima are read under their own read locks before this list's write lock is
			// taken; mMax stays referenced after clear().
			TonerChange sMax = slave.getMaxId();
			TonerChange mMax = this.getMaxId();
	
			// If the slave is empty, this list is left unchanged; otherwise it ends with exactly
			// one entry.
			if(sMax != null)
			{
				getWriteLock(LogManager.logger.getLogSync());
				try
				{
					this.clear();
					
					if(mMax != null)
					{
						// Ties go to the slave: equal ids of 4 keep sMax, while slave 3 against
						// master 5 keeps mMax.
						if(sMax.tonerChangeId >= mMax.tonerChangeId)
						{
							this.add(sMax);
						}
						else
						{
							this.add(mMax);
						}
					}
					else
					{
						this.add(sMax);
					}
				}
				finally
				{
					releaseWriteLock(LogManager.logger.getLogSync());
				}
			}
		}
	}
}
