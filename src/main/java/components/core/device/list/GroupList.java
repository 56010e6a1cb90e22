/*
 * Keeps the agent's device groups in a list guarded by the inherited read/write lock. It offers
 * lookups by id, name, location, user and IP address, sorting, and removal of a recipient group,
 * location or toner threshold from every group. Lookups take the read lock and return the first
 * match or null; changes take the write lock. Sync merges a remote list into this one. It applies
 * local deletions to the store and to the device handler's group list, drops remotely deleted
 * groups from the remote list, then adds or replaces each remaining remote group and persists it.
 */
package components.core.device.list;

import components.base.locking.ReadWriteLockList;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.contacts.Location;
import components.core.contacts.RecipientGroup;
import components.core.device.DeviceGroup;
import components.core.device.IpRange;
import components.core.device.TonerThresholdValue;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class GroupList extends ReadWriteLockList<DeviceGroup> {

    /**
     * Calls equals on each stored groupId, so a null argument matches nothing; list order decides
     * which duplicate is returned.
     */
    public DeviceGroup getById(String groupId) throws InterruptedException {
        getReadLock();
        try {
            for (DeviceGroup g : this) {
                if (g.groupId.equals(groupId)) {
                    return g;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Holds the write lock for the whole pass, so no reader sees some groups already changed and
     * others not yet.
     */
    public void removeRecipientGroup(RecipientGroup src) throws Exception {
        getWriteLock();
        try {
            for (DeviceGroup dg : this) {
                dg.removeRecipientGroup(src);
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Same whole-list pass as removeRecipientGroup, applied to a location.
     */
    public void removeLocation(Location src) throws Exception {
        getWriteLock();
        try {
            for (DeviceGroup dg : this) {
                dg.removeLocation(src);
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Same whole-list pass as removeRecipientGroup, applied to a toner threshold value.
     */
    public void removeTonerThresholdValue(TonerThresholdValue src) throws Exception {
        getWriteLock();
        try {
            for (DeviceGroup dg : this) {
                dg.removeTonerThresholdValue(src);
            }
        } finally {
            releaseWriteLock();
        }
    }

    public DeviceGroup getByName(String groupName) throws InterruptedException {
        getReadLock();
        try {
            for (DeviceGroup g : this) {
                if (g.groupName.equals(groupName)) {
                    return g;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }
    
    /**
     * Lowercases both names before comparing, so "office" finds a group stored as "OFFICE";
     * groupName must not be null on any group checked.
     */
    public DeviceGroup getByNameCI(String groupName) throws InterruptedException {
        getReadLock();
        try {
            for (DeviceGroup g : this) {
                if (g.groupName.toLowerCase().equals(groupName.toLowerCase())) {
                    return g;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Unlike getByLocationId, it collects every group whose contactId equals the location's into a
     * new GroupList, which is empty when none match.
     */
    public GroupList getByLocation(Location location) throws InterruptedException {
        GroupList newList = new GroupList();
        getReadLock();
        try {
            for (DeviceGroup g : this) {
                if (g.contactId.equals(location.contactId)) {
                    newList.add(g);
                }
            }
            return newList;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Returns only the first group in list order that carries the contact id.
     */
    public DeviceGroup getByLocationId(String contactId) throws InterruptedException {
        getReadLock();
        try {
            for (DeviceGroup g : this) {
                if (g.contactId.equals(contactId)) {
                    return g;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * The lookup runs under its own read lock, which is released before the write lock is taken
     * for removal. An unknown id leaves the list unchanged.
     */
    public void removeById(String ObjectId) throws InterruptedException {
        DeviceGroup c = getById(ObjectId);
        getWriteLock();
        try {
            if (c != null) {
                remove(c);
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Expects a group with the same groupId to be present. The new group takes that group's index,
     * so list order is kept, and the group it replaced is returned.
     */
    public DeviceGroup replace(DeviceGroup n) throws InterruptedException {
        DeviceGroup local;
        getWriteLock();
        try {
            local = getById(n.groupId);
            int index = indexOf(local);
            remove(index);
            add(index, n);
        } finally {
            releaseWriteLock();
        }
        return local;
    }

    /**
     * Orders by groupName ignoring case, so "beta" follows "Alpha". Both the object monitor and
     * the write lock are held while sorting.
     */
    public synchronized void sortByName() throws InterruptedException {
        getWriteLock();
        try {
            Collections.sort(this, new Comparator<DeviceGroup>() {
                @Override
                public int compare(DeviceGroup event, DeviceGroup event2) {
                    return (event.groupName.compareToIgnoreCase(event2.groupName));
                }

            });
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * A null user, or one without groups, gets this list itself rather than a new one. Otherwise
     * the result holds the groups whose id is among the user's group ids, in this list's order.
     */
    public GroupList getByUser(UserLogin l) throws InterruptedException {
        if (l == null) {
            return this;
        }
        if (!l.hasGroups()) {
            return this;
        }
        GroupList g = new GroupList();
        getReadLock();
        try {
            for (DeviceGroup dg : this) {
                for (String s : l.getGroupIds()) {
                    if (dg.groupId.equals(s)) {
                        g.add(dg);
                    }
                }                
            }
            return g;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Builds a new list of the groups whose needsSync reports true for the force flag, the remote
     * changes and the last sync time.
     */
    @XmlTransient
    public GroupList getUnsynced(boolean forceSync, ObjectChangesList remoteObjectChangesList, Timestamp lastSync) throws InterruptedException {
        getReadLock();
        try {
            GroupList newList = new GroupList();
            for (DeviceGroup n : this) {
                if (n.needsSync(forceSync, remoteObjectChangesList, lastSync)) {
                    newList.add(n);
                }
            }
            return newList;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Returns the Group object witch the given IP is part of
     *
     * If there is no DeviceGroup witch range is matching,
     * null is returned
     *
     * @param ip IP String to find a group for
     * @return The first group found that matches the IP
     * @throws java.lang.InterruptedException
     */
    public DeviceGroup getByIP(String ip) throws InterruptedException {
        // Groups are tried in list order, and each group's ranges in turn, so when ranges of two
        // groups overlap, the earlier group wins.
        getReadLock();
        try {
            for (DeviceGroup dg : this) {
                for (IpRange r : dg.ipRanges) {
                    if (r.isInRange(ip)) {
                        return dg;
                    }
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Returns the identifier of the group that contains the given IP.
     * The identifiers of the group is matched against the ip address and returned if the
     * IP is in the range. If no group is found, "0" is returned
     * return the first hit
     */
    public String getGroupIdByIP(String ip) throws InterruptedException {
        getReadLock();
        try {
            for (DeviceGroup dg : this) {
                for (IpRange r : dg.ipRanges) {
                    if (r.isInRange(ip)) {
                        return dg.groupId;
                    }
                }
            }
            return "0";
        } finally {
            releaseReadLock();
        }
    }

    /*
     * Synchronize two Groups.
     * 1. delete groups deleted locally and remotely
     * 2. add remote groups missing in the local list
     * 3. replace the others with the remote version
     */
    public void Sync(GroupList remoteGroupList, ObjectChangesList remoteObjectChangesList, ObjectChangesList localChangesList, IAgentHandlers agentHandlers) throws Exception{
        // check deletions
         // delete local
        for (ObjectChange oc : localChangesList.getDeletions("DeviceGroup")) {
            // A failure on one deleted id is passed to AgentErrorHandler, and the loop goes on
            // with the next id. The group leaves both the store and the device handler's group
            // list.
            DeviceGroup dg = null;
            try {
                dg = getById(oc.objectId);
                if (dg != null) {
                    agentHandlers.getStoreHandler().deleteDeviceGroup(dg, "sync");
                    agentHandlers.getDeviceHandler().getDeviceGroups().removeById(dg.groupId);
                }
            }
            catch (Exception e)
            {
                AgentErrorHandler.handleException(e);
            }
        }

        // delete remote
        if (remoteGroupList != null) {
            // Removing remotely deleted groups from the remote list keeps the collect loop below
            // from adding or persisting them again.
            for (ObjectChange oc : remoteObjectChangesList.getDeletions("DeviceGroup")) {
                DeviceGroup dg = null;
                try {
                    dg = remoteGroupList.getById(oc.objectId);
                    if (dg != null) {
                        remoteGroupList.removeById(dg.groupId);
                    }
                }
                catch (Exception e)
                {
                    AgentErrorHandler.handleException(e);
                }
            }

            // collect remote
            for (DeviceGroup dg : remoteGroupList) {
                // A contract whose contractId is null or empty is set to null before the group is
                // stored. dg.contract itself must be non-null here.
                if (StringUtils.isNullOrEmpty(dg.contract.contractId)) {
                    dg.contract = null;
                }
                // A group unknown locally is appended and persisted. A known group is merged, then
                // replaces the local one at its index.
                DeviceGroup l = getById(dg.groupId);
                if (l == null) {
                    // we have it not in our list
                    add(dg);
                    agentHandlers.getStoreHandler().persistDeviceGroup(dg);
                } else {
                    // When syncPropertyChanges reports true, the remote group's maximum timestamp
                    // is raised using the local recordTimestamp. This happens before replace, so
                    // the stored object carries it.
                    if (dg.syncPropertyChanges(l, remoteObjectChangesList, localChangesList)) {
                        dg.updateMaxTimestamp(l.recordTimestamp);
                    }
                    replace(dg);
                    agentHandlers.getStoreHandler().persistDeviceGroup(dg);
                }
            }
        }
    }
}
