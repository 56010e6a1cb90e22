package components.core.contacts;

import components.base.locking.ReadWriteLockList;
import components.base.mapper.XMLMapper;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.stream.XMLStreamException;

/**
 * A class that derives from {@link ReadWriteLockList}. It represents a list of {@link RecipientGroup} instances.
 */
@XmlRootElement
@XmlSeeAlso({RecipientGroup.class, ReadWriteLockList.class})
public class RecipientGroupList extends ReadWriteLockList<RecipientGroup>{
	
	@XmlElement(name = "recipientGroup")
    public List<RecipientGroup> getRecipientGroups() {
        return this;
    }
	
	/**
	 * Returns an instance of {@link RecipientGroup} within this list having a specific id.
	 * @param agentId the id to look for
	 * @return the {@link RecipientGroup} having the given id
	 * @throws InterruptedException 
	 */
	public RecipientGroup getById(String agentId) throws InterruptedException {
		
		this.getReadLock();
		try {
	
			for (RecipientGroup r : this) {
				
				if (r.groupId.equals(agentId)) {
					
					return r;
					
				}
				
			}
		}
		finally {
			this.releaseReadLock();
		}
			
		return null;
		
	}

	/**
	 * Returns an instance of {@link RecipientGroup} within this list having a specific group name.
	 * @param groupName the group name to look for
	 * @return the {@link RecipientGroup} with the given group name
	 * @throws InterruptedException
	 */
	public RecipientGroup getByName(String groupName) throws InterruptedException {

		this.getReadLock();
		try {

			for (RecipientGroup r : this) {

				if (r.groupName.equals(groupName)) {

					return r;

				}

			}
		}
		finally {
			this.releaseReadLock();
		}

		return null;

	}

	/**
	 * Returns an instance of {@link RecipientGroup} within this list having a specific group name (case insensitive).
	 * @param groupName the group name to look for
	 * @return the {@link RecipientGroup} with the given group name
	 * @throws InterruptedException
	 */
	public RecipientGroup getByNameCI(String groupName) throws InterruptedException {

		this.getReadLock();
		try {

			for (RecipientGroup r : this) {

				// Lowercases both sides with the default locale; a null groupName on either side
				// throws.
				if (r.groupName.toLowerCase().equals(groupName.toLowerCase())) {

					return r;

				}

			}
		}
		finally {
			this.releaseReadLock();
		}

		return null;

	}

	/**
	 * Returns the index of the {@link RecipientGroup} within this list having a specific id.
	 * @param agentId the id to look for
	 * @return the index of the {@link RecipientGroup} having the given id, or -1 if not found
	 * @throws InterruptedException 
	 */
	public int getIdxById(String agentId) throws InterruptedException {
		
		int idx = 0;
		
		this.getReadLock();
		try {
			for (RecipientGroup r : this) {
				
				if (r.groupId.equals(agentId)) {
					
					return idx;
					
				}
				
				idx++;
				
			}
		}
		finally {
			this.releaseReadLock();
		}
			
		return -1;
		
	}
	
	/**
	 * Returns a list of {@link RecipientGroup} instances by a specific recipient id
	 * @param contactId the id to look for
	 * @return the {@link RecipientGroupList} having the given id
	 * @throws InterruptedException 
	 */
	public RecipientGroupList getByRecipeintId(String contactId) throws InterruptedException {
		
		RecipientGroupList result = new RecipientGroupList();
		
		this.getReadLock();
		try {
	
			for (RecipientGroup rg : this) {
				
				if (rg.hasRecipient(contactId)) {
					
					result.add(rg);
					
				}
				
			}
			
		}
		finally {
			
			this.releaseReadLock();
			
		}
		
		return result;
		
	}
	
	/**
	 * Removes a specified instance of {@link RecipientGroup}.
	 * @param contactGroupId the unique id of the contact group to be removed.
	 * @throws InterruptedException 
	 */
	public void removeById(String contactGroupId) throws InterruptedException {
		
		RecipientGroup toRemove = this.getById(contactGroupId);
		
		this.getWriteLock();
		try {
	
			if (toRemove != null) {
				
				this.remove(toRemove);
				
			}
			
		}
		finally {
			this.releaseWriteLock();
		}
		
	}
	
	/**
	 * Replaces an existing instance of {@link RecipientGroup} with another one
	 * @param contactGroup new {@link RecipientGroup} to replace the old one
	 * @return the old {@link RecipientGroup}
	 * @throws InterruptedException 
	 */
	public RecipientGroup replace(RecipientGroup contactGroup) throws InterruptedException {
		
		RecipientGroup old;
		
		this.getWriteLock();
		try {
	
			old = this.getById(contactGroup.groupId);
			
			int idx = this.indexOf(old);
			
			this.remove(idx);
			this.add(idx, contactGroup);
			
		}
		finally {
			this.releaseWriteLock();
		}
		
		return old;
		
	}
	
	// Holds the write lock for the whole pass. Each group rewrites its list and timestamp, even
	// groups that never held this recipient.
	public void removeRecipient(Recipient recipient) throws Exception {
		
		this.getWriteLock();
		try {
	
			for (RecipientGroup rg : this) {
				
				rg.removeRecipient(recipient);
				
			}
			
		}
		finally {
			this.releaseWriteLock();
		}
		
	}
	
	/**
	 * Sorts the object list by the Name
	 * @throws InterruptedException 
	 */
	public void sortByName() throws InterruptedException {
		
		this.getWriteLock();
        try {
        Collections.sort(this, new Comparator<RecipientGroup>() {
            @Override
            public int compare(RecipientGroup o1, RecipientGroup o2) {
            	
            	String m1 = o1.groupName;
            	String m2 = o2.groupName;
            	
            	return m1.compareToIgnoreCase(m2);
                
            }
        });
        } finally {
            releaseWriteLock();
        }
	}
	
	/**
	 * Tries to load the object list from a XML representation in the mainFolderPath
	 * @param mainFolderPath the folder to read the XML file from
	 * @return true if loading succeeded
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public synchronized boolean load(String mainFolderPath) throws XMLStreamException, IOException {
		
		String filename = mainFolderPath + "/RecipientGroups.xml";
		
		// A missing file returns false and leaves the list unchanged.
		if (Files.exists(Paths.get(filename, ""), LinkOption.NOFOLLOW_LINKS)) {
			
			XMLMapper.updateFromXMLFile(filename, this);
		    
			return true;
			
		}
		
		return false;
		
	}
	
	/**
	 * Writes this object to a XML representation in the mainFolderPath
	 * @param mainFolderPath the folder to write the XML file to
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public synchronized void save(String mainFolderPath) throws XMLStreamException, IOException {
		
		String filename = mainFolderPath + "/RecipientGroups.xml";
		
		XMLMapper.toXMLFile(this, filename);
		
	}
	
	/**
	 * The entry point for object synchronization. Returns a list of {@link RecipientGroup}, that need to be synchronized
	 * @param force true if all list elements have to be synchronized
	 * @param changes a {@link ObjectChangesList} of deltas
	 * @param lastSyncTimestamp the last synchronization time
	 * @return the objects to be synchronized
	 * @throws InterruptedException 
	 */
	public RecipientGroupList getUnsynced(boolean force, ObjectChangesList changes, Timestamp lastSyncTimestamp /* Get null when client is not synced */) throws InterruptedException {
		
		 this.getReadLock();
		 try {
			 
		        RecipientGroupList result = new RecipientGroupList();
		        
		        for (RecipientGroup contactGroup : this) {
		        	
		        	if (contactGroup.needsSync(force, changes, lastSyncTimestamp)) {
		        		
		        		result.add(contactGroup);
		        		
		        	}
		        	
		        }
		        
		        return result;
		        
		    } finally {
		        this.releaseReadLock();
		    }
		
	}
	
	/**
	 * Entry point for master synchronization operations
	 * @param syncList list of objects to be synchronized
	 * @param remoteSyncDeletions a {@link ObjectChangesList} of delta deletions
	 * @param localSyncDeletions a {@link ObjectChangesList} of delta deletions
	 * @param agentManager handler instances to work with delete operations
	 * @throws InterruptedException 
	 */
	public void Sync(RecipientGroupList syncList, ObjectChangesList remoteSyncDeletions, ObjectChangesList localSyncDeletions, IAgentHandlers agentManager) throws Exception
	{
		// Deletions of local objects
		for (ObjectChange delObject : localSyncDeletions.getDeletions("RecipientGroup"))
		{
			try
			{ 
				RecipientGroup delRecipientGroup = this.getById(delObject.objectId);
				
				if (delRecipientGroup != null)
					agentManager.getContactHandler().deleteRecipientGroup(delRecipientGroup);
				
			}
			catch(Exception exc) { AgentErrorHandler.handleException(exc); }
		}
		
		if (syncList != null)
		{
			// Deletions from the sync list
			for (ObjectChange synObject : remoteSyncDeletions.getDeletions("RecipientGroup"))
			{
				RecipientGroup util = null;	
				try
				{
					util = syncList.getById(synObject.objectId);
					
					if (util != null)
						syncList.remove(util);
				}
				catch(Exception exc) { AgentErrorHandler.handleException(exc); }
			}
			
			// Sync of the recipient groups
			for (RecipientGroup util : syncList)
			{
				RecipientGroup local = this.getById(util.groupId);
				
				// New groups are taken as they arrive, but ids that do not resolve to a local
				// recipient are stripped first.
				if (local == null) // this is a new or unassigned entry to sync. 
				{
					// remove all recipients that are not in the list
					for (String recipientId : util.getRecipientIds())
					{
						Recipient recipient = agentManager.getContactHandler().getRecipients().getById(recipientId);
						if (recipient == null)
							util.removeRecipient(recipientId);
					}
					this.add(util); 
				}
				else // entry found, need to sync
				{
					// The incoming object is merged with the local copy and becomes the stored
					// one. The merged result keeps the later of the two timestamps.
					boolean changesDone = util.syncPropertyChanges(local, remoteSyncDeletions, localSyncDeletions); // need to sync with the previous local object
                    if (changesDone) // changes done after the sync updating the timestamp
                        util.updateMaxTimestamp(local.recordTimestamp);
                    
                    // remove all recipients that are not in the list
					for (String recipientId : util.getRecipientIds())
					{
						Recipient recipient = agentManager.getContactHandler().getRecipients().getById(recipientId);
						if (recipient == null)
							util.removeRecipient(recipientId);
					}
                    
					this.replace(util);
				}
			}
		}
	}
	
}
