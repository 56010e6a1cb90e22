/*
 * Holds the change requests for one toner, using the same read/write locking as the change list.
 * addTonerChangeRequest replaces the whole contents, so through it the list holds at most one
 * request. sync likewise reduces the list to the highest-id request from this list and a slave,
 * and clearSend drops requests flagged tonerRequestSend while keeping the highest-id one.
 */
package components.core.device.list;

import components.base.log.LogManager;
import components.core.device.Toner;
import components.core.device.TonerChangeRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TonerChangeRequestList extends BaseParentList<TonerChangeRequest>
{
	/**
	 * JAXB needs a no-argument constructor to create the list when unmarshalling; it leaves the
	 * list empty.
	 */
	private TonerChangeRequestList()
	{
		
	}
	
	public TonerChangeRequestList(Toner toner)
	{
		super(toner);
	}
	
	public void sortById() throws InterruptedException
	{
		getWriteLock();
		try
		{
			// Collections.sort is stable, so requests with equal ids keep their relative order.
			Collections.sort(this, new Comparator<TonerChangeRequest>(){
				@Override
				public int compare(TonerChangeRequest toner1, TonerChangeRequest toner2)
				{
					if(toner1.tonerChangeRequestId == toner2.tonerChangeRequestId)
					{
						return 0;
					}
					return (toner1.tonerChangeRequestId < toner2.tonerChangeRequestId ? -1 : 1);
				}
			});
		}
		finally
		{
			releaseWriteLock();
		}
	}
	
	public TonerChangeRequest getMaxId() throws InterruptedException
	{
		TonerChangeRequest returnValue = null;
		
		int lastMax = 0;
		
		getReadLock();
		try
		{
			for(TonerChangeRequest entry : this)
			{
				// An entry with id 0 is always taken and resets lastMax, so only a later positive
				// id replaces it; an empty list returns null.
				if(entry.tonerChangeRequestId > lastMax || entry.tonerChangeRequestId == 0)
				{
					lastMax = entry.tonerChangeRequestId;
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
	
	public TonerChangeRequest getById(int tonerChangeRequestId) throws InterruptedException
	{
		getReadLock();
		try
		{
			for(TonerChangeRequest entry : this)
			{
				// The first match in list order wins; null when absent.
				if(entry.tonerChangeRequestId == tonerChangeRequestId)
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
	
	public boolean addTonerChangeRequest(TonerChangeRequest tonerChangeRequest) throws InterruptedException
	{
		getWriteLock();
		try
		{
			// A null argument returns false and leaves the existing request in place.
			if(tonerChangeRequest != null)
			{
				this.clear();
				this.add(tonerChangeRequest);
				return true;
			}
			return false;
		}
		finally
		{
			releaseWriteLock();
		}
	}
	
	/**
	 * save is taken before removal, so the highest-id request is kept even if it was sent.
	 * The tonerChangeSend argument is not read.
	 */
	public void clearSend(boolean tonerChangeSend) throws InterruptedException
	{
		TonerChangeRequest save = getMaxId();
		ArrayList<TonerChangeRequest> tmp = new ArrayList<TonerChangeRequest>();
		
		getWriteLock();
		try
		{
			for(TonerChangeRequest entry : this)
			{
				// The flag read here is tonerRequestSend, not the method argument.
				if(entry.tonerRequestSend)
				{
					tmp.add(entry);
				}
			}

			for(TonerChangeRequest entry : tmp)
			{
				this.remove(entry);
			}

			if(save != null && save.tonerRequestSend)
			{
				this.add(save);
			}
		}
		finally
		{
			releaseWriteLock();
		}
	}
	
	// Keeps only the request with the highest id from both lists
	public void sync(TonerChangeRequestList slave) throws InterruptedException
	{
		// Both maxima are read under their own read locks before this list's write lock is taken.
		TonerChangeRequest sMax = slave.getMaxId();
		TonerChangeRequest mMax = this.getMaxId();

		// An empty slave leaves this list unchanged. On equal ids the slave's request is kept, so
		// slave 6 against master 6 keeps sMax.
		if(sMax != null)
		{
			getWriteLock(LogManager.logger.getLogSync());
			try
			{
				this.clear();
				if(mMax != null)
				{
					if(sMax.tonerChangeRequestId >= mMax.tonerChangeRequestId)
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
