/*
 * Holds the agent's recipients in a list guarded by the read/write lock inherited from
 * ReadWriteLockList, and stores them as Recipients.xml in a given directory through XMLMapper.
 * Lookups and filters hold the read lock, while sorts and structural changes hold the write lock.
 * The remove helpers first look up under the read lock and then remove under the write lock. Sync
 * applies the deletions listed in both sides' change lists, then adds or merges each incoming
 * recipient, sending merged entries to the list returned by the contact handler.
 */
package components.core.contacts;

import components.base.locking.ReadWriteLockList;
import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.common.contacts.ContactTypes;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
@XmlSeeAlso({ Recipient.class, ReadWriteLockList.class })
public class RecipientList extends ReadWriteLockList<Recipient> {

	// JAXB writes each element of this list as a recipient element; the getter hands back the list
	// itself, so changes made through it act on this list.
	@XmlElement(name = "recipient")
	public List<Recipient> getRecipients() {
		return this;
	}

	// Linear scan under the read lock; the first entry whose contactId equals the argument wins,
	// and null is returned when none does.
	public Recipient getById(String contactId) throws InterruptedException {
		getReadLock();
		try {
			for (Recipient contact : this)
				if (contact.contactId.equals(contactId))
					return contact;		
		} finally {
			releaseReadLock();
		}
		return null;
	}

	// A list entry matches when its joined name, contactType and, if set, its company and mail all
	// agree with the argument; the first such entry is returned, otherwise null.
	public Recipient findEqual(Recipient aRecipient) throws InterruptedException {
		getReadLock();
		try {
			for (Recipient contact : this) {
				boolean match = true;
				// The list side joins the raw names and trims only the ends, while the argument's
				// parts are trimmed one by one; name1 "Ann" with name2 "" gives "Ann" on both
				// sides, but a stored name1 "Ann " with name2 "Lee" gives "Ann  Lee" and will not
				// match "Ann Lee".
				String lname = (contact.name1 + " " + contact.name2).trim();
				String rname = (aRecipient.name1.trim() + " " + aRecipient.name2.trim()).trim();
				if (!lname.equals(rname))
					match = false;
				// Company and mail only narrow the match when the list entry has a value; an empty
				// value on the list side accepts anything from the argument.
				if (!StringUtils.isNullOrEmpty(contact.company) && !contact.company.trim().equals(aRecipient.company.trim()))
					match = false;
				if (!StringUtils.isNullOrEmpty(contact.mail) && !contact.mail.trim().equals(aRecipient.mail.trim()))
					match = false;
				if (contact.contactType != aRecipient.contactType)
					match = false;
				if (match)
					return contact;		
			}
		} finally {
			releaseReadLock();
		}
		return null;
	}

	// Builds a new list holding the same element references, so the caller can iterate the result
	// after the read lock is released.
	public RecipientList getByType(ContactTypes type) throws InterruptedException {
		getReadLock();
		try {
			RecipientList result = new RecipientList();			
			for (Recipient contact : this)
				if (contact.contactType == type.getValue())
					result.add(contact);		
			return result;
		} finally {
			releaseReadLock();
		}
	}
    
    public void sortByType() throws InterruptedException {
        getWriteLock();
        try {
	        // Collections.sort is stable, so recipients with equal contactType keep their current
	        // relative order; types are ordered ascending.
	        java.util.Collections.sort(this, new java.util.Comparator<Recipient>() {
	  	      @Override
	  	      public int compare(Recipient arg0, Recipient arg1) {
	  	    	  if (arg0.contactType==arg1.contactType)
	  	    		  return 0;
	  	    	  else
	  	    		  return arg0.contactType < arg1.contactType ? -1 : 1;
	  	      }
	        });
        } finally {
        	releaseWriteLock();
        }
    }
    
    public void sortByTypeName() throws InterruptedException {
        getWriteLock();
        try {
	        java.util.Collections.sort(this, new java.util.Comparator<Recipient>() {
	  	      @Override
	  	      public int compare(Recipient arg0, Recipient arg1) {
	  	    	  // Within one type, recipients are ordered by fqName with case ignored.
	  	    	  if (arg0.contactType==arg1.contactType)
	  	    		  return arg0.fqName().compareToIgnoreCase(arg1.fqName());
	  	    	  else
	  	    		  return arg0.contactType < arg1.contactType ? -1 : 1;
	  	      }
	        });
        } finally {
        	releaseWriteLock();
        }
    }
	
	// Looks up under the read lock and then removes under the write lock; an unknown id leaves the
	// list unchanged.
	public void removeById(String contactId) throws InterruptedException {
		Recipient recipient = getById(contactId);
		getWriteLock();
		try {
			if (recipient!=null) remove(recipient);
		} finally {
			releaseWriteLock();
		}
	}
	
	public void removeByType(ContactTypes type) throws InterruptedException {
		// Takes a snapshot of the matches first, so the removal loop does not change the list it
		// iterates.
		RecipientList recipients = getByType(type);
		getWriteLock();
		try {
			for (Recipient recipient : recipients) {
				remove(recipient);
			}
		} finally {
			releaseWriteLock();
		}
	}
	
	// The new entry takes the index of the entry with the same contactId, so list order is kept;
	// the replaced entry is returned.
	public Recipient replace(Recipient aContact) throws InterruptedException {
		Recipient result;
		getWriteLock();
		try {
			result=getById(aContact.contactId);
			int index=indexOf(result);
			remove(index);
			add(index,aContact);
		} finally {
			releaseWriteLock();
		}
		return result;
	}
	
	
	// Returns false and leaves the list as it is when the file is absent; the existence check does
	// not follow symbolic links, and the file's contents are merged into this instance.
	public synchronized boolean load(String path) throws XMLStreamException, IOException {
		boolean result = false;
		String fileName=path + "/Recipients.xml";
		if (Files.exists(
			    Paths.get(fileName, ""),
			    LinkOption.NOFOLLOW_LINKS)) {
				XMLMapper.updateFromXMLFile(fileName, this);
				result=true;
		}
		return result;
	}
	
	public synchronized void save(String path) throws XMLStreamException, IOException {
		String fileName=path + "/Recipients.xml";
		XMLMapper.toXMLFile(this, fileName);
	}

	// Collects each recipient whose needsSync reports true for the given side, change list and
	// last sync time.
	public RecipientList getUnsynced(boolean isSource, ObjectChangesList aChangesList, Timestamp aLastSync) throws InterruptedException {
		getReadLock();
		try {
			RecipientList Result = new RecipientList();			
			for (Recipient contact : this)
				if (contact.needsSync(isSource,aChangesList,aLastSync))
					Result.add(contact);		
			return Result;
		} finally {
			releaseReadLock();
		}
	}
	
	public void Sync(RecipientList aTargetList, ObjectChangesList aSourceChanges, ObjectChangesList aTargetChanges, IAgentHandlers aHandlers) throws Exception {	
		// Deletions reported by the target are removed from this list and from the store; a
		// failure on one change is logged and the loop goes on.
		for (ObjectChange change: aTargetChanges.getDeletions("Recipient")) {
			Recipient target = null;
			try {
				target = getById(change.objectId);
				if (target!=null) {
					removeById(change.objectId);
					aHandlers.getStoreHandler().deleteContact(target);
				}
			} catch (Exception e) {
				//nur loggen, weitermachen
				AgentErrorHandler.handleException(e);
			}
		}
		
		if (aTargetList!=null) {
			
			// Source deletions are pruned from the incoming list first, so the loop below does not
			// add them back.
			for (ObjectChange change: aSourceChanges.getDeletions("Recipient")) {
				Recipient source = null;
				try {
					source = aTargetList.getById(change.objectId);
					if (source!=null)
						aTargetList.removeById((change.objectId));
				} catch (Exception e) {
					//nur loggen, weitermachen
					AgentErrorHandler.handleException(e);
				}
			}			
			
			// Unknown ids are appended; for known ids syncPropertyChanges merges the two versions,
			// and when it reports true the incoming timestamp is raised to at least the stored
			// one.
			for (Recipient source : aTargetList ) {
				Recipient target = getById(source.contactId);
				if (target==null) {
					// Absolut neuer Datensatz
					add(source);
				} else {
					if (source.syncPropertyChanges(target,aSourceChanges,aTargetChanges))
						source.updateMaxTimestamp(target.recordTimestamp);
					// The merged entry replaces the one in the contact handler's recipient list,
					// not necessarily in this instance.
					aHandlers.getContactHandler().getRecipients().replace(source);
				}
			}
		}
	}
}
