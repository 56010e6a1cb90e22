/*
 * Holds the toners of one network device behind the read/write lock inherited from BaseParentList,
 * and offers lookups, filtered sub-lists, in-place sorts and a merge with server data.
 * Single-toner finders take the read lock and return the first match in list order, or null when
 * nothing matches. Filters build a new TonerList with the same parent device that holds the
 * matching Toner objects. Sorts and replace take the write lock. sync applies deletions first,
 * then adds or merges each server toner, then passes each toner's levels, orders, changes and
 * change requests to their own list sync.
 */
package components.core.device.list;

import components.base.log.LogManager;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.manager.AgentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TonerList extends BaseParentList<Toner> {

    /**
     * No-argument constructor for JAXB unmarshalling, which needs one; other code passes the
     * owning device.
     */
    private TonerList() {}

    public TonerList(NetworkDevice device) {
        super(device);
    }

    /**
     * Compares with tonerId.equals(key), so a null key never matches; the first toner in list
     * order with that id wins.
     */
    public Toner getById(String key) throws InterruptedException {
        this.getReadLock();
        try {
            for (Toner toner : this) {
                if (toner.tonerId.equals(key)) {
                    return toner;
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return null;
    }

    /**
     * Swaps in the toner with the same tonerId at its old position. The lookup runs under the
     * write lock; with no match, indexOf gives -1 and remove throws.
     */
    public void replace(Toner usedToner) throws InterruptedException {
        this.getWriteLock();
        try {
            Toner originalToner = this.getById(usedToner.tonerId);
            // Removing and inserting at the same index keeps the toner at the position the
            // original held.
            int toneIndex = this.indexOf(originalToner);
            this.remove(toneIndex);
            this.add(toneIndex, usedToner);
        } finally {
            this.releaseWriteLock();
        }
    }


    /**
     * tonerIndex need not be unique: this returns only the first toner with the index, while
     * getAllByIndex returns all of them.
     */
    public Toner getByIndex(int index) throws InterruptedException {
        this.getReadLock();
        try {
            for (Toner toner : this) {
                if (toner.tonerIndex == index) {
                    return toner;
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return null;
    }

    /**
     * The result is a separate ArrayList, so changing it does not change this list; an index with
     * no toner gives an empty list, never null.
     */
    public List<Toner> getAllByIndex(int index) throws InterruptedException {
        this.getReadLock();
        List<Toner> toners = new ArrayList<Toner>();
        try {
            for (Toner toner : this) {
                if (toner.tonerIndex == index) {
                    toners.add(toner);
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return toners;
    }

    /**
     * Matches on colorIndex, not tonerColor; getByColor is the one that compares tonerColor.
     */
    public Toner getByColorIndex(int index) throws InterruptedException {
        this.getReadLock();
        try {
            for (Toner toner : this) {
                if (toner.colorIndex == index) {
                    return toner;
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return null;
    }

    /**
     * Toners with a null or empty partId are skipped before equals is called, so a null or empty
     * partId argument never matches.
     */
    public Toner getByPartId(String partId) throws InterruptedException {
        this.getReadLock();
        try {
            for (Toner toner : this) {
                if (!StringUtils.isNullOrEmpty(toner.partId)) {
                    if (toner.partId.equals(partId)) {
                        return toner;
                    }
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return null;
    }

    /**
     * Both tonerIndex and tonerColor must equal the arguments; the first toner in list order with
     * both wins.
     */
    public Toner getByColorAndIndex(int color, int index) throws InterruptedException {
        this.getReadLock();
        try {
            for (Toner toner : this) {
                if ((toner.tonerIndex == index) && (toner.tonerColor == color)) {
                    return toner;
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return null;
    }

    /**
     * Compares the stored int tonerType with the enum's getValue(); the result shares this list's
     * parent device.
     */
    public TonerList getByType(TonerTypes type) throws InterruptedException {
        this.getReadLock();
        try {
            TonerList toners = new TonerList((NetworkDevice) this.parent);
            for (Toner toner : this) {
                if (toner.tonerType == type.getValue()) {
                    toners.add(toner);
                }
            }
            return toners;
        } finally {
            this.releaseReadLock();
        }
    }

    /**
     * Type and filling type must both match, so a toner of the requested type with another filling
     * type is left out.
     */
    public TonerList getByTypeAndDirection(TonerTypes type, FillingTypes fillingType) throws InterruptedException {
        this.getReadLock();
        try {
            TonerList toners = new TonerList((NetworkDevice) this.parent);
            for (Toner toner : this) {
                if (toner.tonerType == type.getValue() && toner.tonerFillingType == fillingType.getValue()) {
                    toners.add(toner);
                }
            }
            return toners;
        } finally {
            this.releaseReadLock();
        }
    }

    /**
     * Matches on type, color and description ignoring case; a null description matches only
     * another null description.
     */
    public TonerList getEqual(Toner toner) throws InterruptedException {
        this.getReadLock();
        try {
            TonerList toners = new TonerList((NetworkDevice) this.parent);
            for (Toner innerToner : this) {
                if (innerToner.tonerType == toner.tonerType && innerToner.tonerColor == toner.tonerColor
                        && StringUtils.isEqualTextCI(innerToner.tonerDescription, toner.tonerDescription)) {
                    toners.add(innerToner);
                }
            }
            return toners;
        } finally {
            this.releaseReadLock();
        }
    }

    /**
     * Each toner's int type is turned into a TonerTypes value with TonerTypes.get before the set
     * is checked, so the set must hold TonerTypes values to match anything.
     */
    public TonerList getByTypeSet(EnumSet<?> typeSet) throws InterruptedException {
        this.getReadLock();
        try {
            TonerList toners = new TonerList((NetworkDevice) this.parent);
            for (Toner toner : this) {
                if (typeSet.contains(TonerTypes.get(toner.tonerType))) {
                    toners.add(toner);
                }
            }
            return toners;
        } finally {
            this.releaseReadLock();
        }
    }

    /**
     * Low and empty are kept apart: a toner flagged both low and empty is listed only by
     * getEmptyToners.
     */
    public TonerList getLowToners() throws InterruptedException {
        this.getReadLock();
        try {
            TonerList toners = new TonerList((NetworkDevice) this.parent);
            for (Toner toner : this) {
                if (toner.isTonerLevelLow && toner.isTonerLevelEmpty == false)
                    toners.add(toner);
            }
            return toners;
        } finally {
            this.releaseReadLock();
        }
    }

    public TonerList getEmptyToners() throws InterruptedException {
        this.getReadLock();
        try {
            TonerList toners = new TonerList((NetworkDevice) this.parent);
            for (Toner toner : this) {
                if (toner.isTonerLevelEmpty)
                    toners.add(toner);
            }
            return toners;
        } finally {
            this.releaseReadLock();
        }
    }

    /**
     * Keeps every toner with isTonerOrdered set, whatever its level flags.
     */
    public TonerList getOrderedToners() throws InterruptedException {
        this.getReadLock();
        try {
            TonerList orderedList = new TonerList((NetworkDevice) this.parent);
            for (Toner toner : this) {
                if (toner.isTonerOrdered) {
                    orderedList.add(toner);
                }
            }
            return orderedList;
        } finally {
            this.releaseReadLock();
        }
    }

    /**
     * Returns the first toner with this tonerColor in the current list order, which depends on the
     * last sort.
     */
    public Toner getByColor(int color) throws InterruptedException {
        this.getReadLock();
        try {
            for (Toner toner : this) {
                if (toner.tonerColor == color) {
                    return toner;
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return null;
    }

    public Toner getByColorAndType(int color, int type) throws InterruptedException {
        this.getReadLock();
        try {
            for (Toner toner : this) {
                if (toner.tonerColor == color && toner.tonerType == type) {
                    return toner;
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return null;
    }

    /**
     * Unlike the int overload, any type in the set is accepted; for example, color 2 with a set of
     * two types matches a toner of either type.
     */
    public Toner getByColorAndType(int color, EnumSet<TonerTypes> enumSet) throws InterruptedException {
        this.getReadLock();
        try {
            for (Toner toner : this) {
                TonerTypes typeEnum = TonerTypes.get(toner.tonerType);
                if (toner.tonerColor == color && enumSet.contains(typeEnum)) {
                    return toner;
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return null;
    }

    /**
     * Tries three tests per toner, in order: whether the alert text contains the description,
     * whether it contains the description after color and type words are translated, and whether
     * the translated alert text contains the translated description. Null or empty text returns
     * null before the lock is taken, and toners without a description are skipped.
     */
    @SuppressWarnings({"SimplifiableIfStatement", "UnusedAssignment"})
    public Toner getByAlertText(String text) throws InterruptedException {

        if (StringUtils.isNullOrEmpty(text))
            return null;

        this.getReadLock();
        try {

            for (Toner toner : this) {

                if (StringUtils.isNullOrEmpty(toner.tonerDescription))
                    continue;

                // Lowercasing both sides makes every containment test below ignore case.
                String descL = toner.tonerDescription.toLowerCase();
                String textL = text.toLowerCase();

                // Hyphens become spaces on both sides, so "black-toner" and "black toner" count as
                // the same text.
                descL = descL.replaceAll("-", " ");
                textL = textL.replaceAll("-", " ");

                if (textL.contains(descL))
                    return toner;

                // Color words are translated first and type words second, and the alert text goes
                // through the same two steps further down.
                String descPart = TonerColors.translateColorString(descL);
                descPart = TonerTypes.translateTypeString(descPart);

                if (textL.contains(descPart))
                    return toner;

                // the translated text is carried over to the following toners
                text = TonerColors.translateColorString(textL);
                text = TonerTypes.translateTypeString(text);

                if (text.contains(descPart))
                    return toner;
            }
        } finally {
            this.releaseReadLock();
        }
        return null;
    }

    /**
     * Collects the toners whose isTonerLevelInvalid flag is set.
     */
    public TonerList getInconsistent() throws InterruptedException {
        this.getReadLock();
        try {
            TonerList toners = new TonerList((NetworkDevice) this.parent);
            for (Toner toner : this) {
                if (toner.isTonerLevelInvalid)
                    toners.add(toner);
            }
            return toners;
        } finally {
            this.releaseReadLock();
        }
    }

    /**
     * Puts toners whose type is in Toner.coloredTonerSet first, ordered by tonerColor and then
     * tonerIndex; all other toners follow, ordered by tonerIndex alone.
     */
    public void sortGeneral() throws InterruptedException {
        this.getWriteLock();
        try {
            Collections.sort(this, new Comparator<Toner>() {
                public int compare(Toner toner1, Toner toner2) {
                    // TonerTypes.get maps the stored int type to the enum so it can be looked up
                    // in the colored set.
                    Boolean toner1Colored = Toner.coloredTonerSet.contains(TonerTypes.get(toner1.tonerType));
                    Boolean toner2Colored = Toner.coloredTonerSet.contains(TonerTypes.get(toner2.tonerType));

                    if (toner1Colored && toner2Colored) {
                        if (toner1.tonerColor == toner2.tonerColor) {
                            return (toner1.tonerIndex < toner2.tonerIndex) ? -1 : 1;
                        } else {
                            return (toner1.tonerColor < toner2.tonerColor) ? -1 : 1;
                        }
                    } else if (toner1Colored) {
                        return -1;
                    } else if (toner2Colored) {
                        return 1;
                    }

                    return (toner1.tonerIndex < toner2.tonerIndex) ? -1 : 1;
                }
            });
        } finally {
            this.releaseWriteLock();
        }
    }

    /**
     * Ascending by tonerIndex; Collections.sort is stable, so toners with equal indexes keep their
     * relative order.
     */
    public void sortByIndex() throws InterruptedException {
        this.getWriteLock();
        try {
            Collections.sort(this, new Comparator<Toner>() {
                public int compare(Toner toner1, Toner toner2) {
                    if (toner1.tonerIndex == toner2.tonerIndex) {
                        return 0;
                    }
                    return (toner1.tonerIndex < toner2.tonerIndex) ? -1 : 1;
                }
            });
        } finally {
            this.releaseWriteLock();
        }
    }

    /**
     * Toners with a positive tonerColor come first, in ascending color order, and toners with
     * color 0 or below follow, also ascending among themselves. For example, colors 3, -1, 1, 0
     * end up as 1, 3, -1, 0.
     */
    public void sortByColor() throws InterruptedException {
        this.getWriteLock();
        try {
            Collections.sort(this, new Comparator<Toner>() {
                public int compare(Toner toner1, Toner toner2) {

                    if (toner1.tonerColor <= 0 && toner2.tonerColor > 0)
                        return 1;
                    else if (toner2.tonerColor <= 0 && toner1.tonerColor > 0)
                        return -1;

                    if (toner1.tonerColor == toner2.tonerColor)
                        return 0;

                    return ((toner1.tonerColor < toner2.tonerColor) ? -1 : 1);
                }
            });
        } finally {
            this.releaseWriteLock();
        }
    }

    /**
     * The toner is looked up under the read lock and then removed under the write lock; an unknown
     * id leaves the list unchanged.
     */
    public void removeById(String id) throws InterruptedException {

        Toner toner = this.getById(id);
        this.getWriteLock();
        try {
            if (toner != null) {
                this.remove(toner);
            }
        } finally {
            this.releaseWriteLock();
        }
    }

    /**
     * For each deletion whose objectId belongs to a toner here, removes that toner from this list
     * and then deletes it through the store handler; ids not found are skipped. Each deletion has
     * its own catch, so a failure is handed to AgentErrorHandler and the loop continues.
     */
    public void syncServerDeletions(ObjectChangesList deletedToners, IAgentHandlers agentHandler) throws Exception {

        for (ObjectChange deletion : deletedToners) {

            Toner dbCounter = null;
            try {
                dbCounter = this.getById(deletion.objectId);
                if (dbCounter != null) {
                    this.removeById(deletion.objectId);
                    agentHandler.getStoreHandler().deleteToner(dbCounter);
                }
            } catch (Exception ex) {
                AgentErrorHandler.handleException(ex);
            }
        }
    }

    /**
     * Local deletions of type Toner remove toners here and in the store, and server deletions only
     * drop entries from serverToners so they are not added again. Each remaining server toner is
     * then added or merged under the write lock. With full, all properties are copied from the
     * server; otherwise, with server, only max level, description and serial number are taken.
     */
    public void sync(NetworkDevice localDevice, TonerList serverToners, ObjectChangesList serverChanges, ObjectChangesList localChanges, IAgentHandlers agentHandler, boolean full, boolean server) throws Exception {

        for (ObjectChange deletion : localChanges.getDeletions("Toner")) {

            Toner dbCounter = null;
            try {
                dbCounter = this.getById(deletion.objectId);
                if (dbCounter != null) {
                    this.removeById(deletion.objectId);
                    agentHandler.getStoreHandler().deleteToner(dbCounter);
                }
            } catch (Exception ex) {
                AgentErrorHandler.handleException(ex);
            }
        }

        // Only the incoming serverToners list is trimmed here; local toners are left as they are.
        for (ObjectChange deletion : serverChanges.getDeletions("Toner")) {

            Toner dbCounter = null;
            try {
                dbCounter = serverToners.getById(deletion.objectId);
                if (dbCounter != null) {
                    serverToners.removeById(deletion.objectId);
                }
            } catch (Exception ex) {
                AgentErrorHandler.handleException(ex);
            }
        }

        for (Toner serverToner : serverToners) {
            Toner localToner = this.getById(serverToner.tonerId);

            this.getWriteLock(LogManager.logger.getLogSync());
            try {
                // A server toner missing here is taken over as is, with its parent set to this
                // list's parent. It also becomes localToner, so the child syncs further down pass
                // it its own lists.
                if (localToner == null) {
                    serverToner.setParent(this.parent);
                    this.add(serverToner);
                    localToner = serverToner;
                } else if (full) {
                    // isEqual decides whether the local status message survives the copy. It turns
                    // false, and the server's status wins, when the local status is 0 and the
                    // server shows an ordered toner with status 1, when the local status is
                    // positive and the server shows an unordered toner with status 0, and always
                    // on a sub-agent.
                    boolean isEqual = true;

                    if (localToner.statusMessageValue == 0 && serverToner.isTonerOrdered && serverToner.statusMessageValue == 1)
                        isEqual = false;

                    if (localToner.statusMessageValue > 0 && !serverToner.isTonerOrdered && serverToner.statusMessageValue == 0)
                        isEqual = false;

                    if (AgentManager.getInstance().isSubAgent())
                        isEqual = false;

                    // Status and serial number are saved before copyObject overwrites them, so
                    // they can be put back afterwards.
                    int oldStatusVal = localToner.statusMessageValue;
                    String oldStatusLong = localToner.statusMessageLong;
                    String oldStatusShort = localToner.statusMessageShort;

                    String oldSerialNo = localToner.tonerSerialNo;
                    // serialChanged is true only when the server sends no serial, the local toner
                    // has one, and the device's extServiceTypes is 4; the local serial is then
                    // restored after the copy.
                    boolean serialChanged = StringUtils.isNullOrEmpty(serverToner.tonerSerialNo) && !StringUtils.isNullOrEmpty(localToner.tonerSerialNo);
                    serialChanged = serialChanged && localDevice.extServiceTypes == 4;

                    // tmpToner only carries the three fields a sub-agent keeps across the copy; it
                    // is never added to any list.
                    Toner tmpToner = new Toner(null, "");

                    if (AgentManager.getInstance().isSubAgent()) {
                        tmpToner.tonerMaxLevel = localToner.tonerMaxLevel;
                        tmpToner.tonerDescription = localToner.tonerDescription;
                        tmpToner.tonerSerialNo = localToner.tonerSerialNo;
                    }

                    // Copies the server toner's properties onto the local one; the restore steps
                    // below write back the fields that stay local.
                    BeanUtils.copyObject(serverToner, localToner, true);

                    if (AgentManager.getInstance().isSubAgent()) {
                        localToner.tonerMaxLevel = tmpToner.tonerMaxLevel;
                        localToner.tonerDescription = tmpToner.tonerDescription;
                        localToner.tonerSerialNo = tmpToner.tonerSerialNo;
                    }

                    if (isEqual) {
                        localToner.statusMessageValue = oldStatusVal;
                        localToner.statusMessageLong = oldStatusLong;
                        localToner.statusMessageShort = oldStatusShort;
                    }

                    if (serialChanged)
                        localToner.tonerSerialNo = oldSerialNo;


                    // On a main agent, the suppression counters and the last level are assigned
                    // from the server once more after the copy.
                    if (!AgentManager.getInstance().isSubAgent()) {
                        localToner.supressedCounter = serverToner.supressedCounter;
                        localToner.supressedLevel = serverToner.supressedLevel;

                        localToner.lastLevel = serverToner.lastLevel;
                    }
                } else if (server) {
                    // Here only max level, description and serial number are taken from the
                    // server; every other field keeps its local value.
                    boolean isEqual = true;
                    if (localToner.statusMessageValue == 0 && serverToner.isTonerOrdered && serverToner.statusMessageValue == 1)
                        isEqual = false;

                    if (localToner.statusMessageValue > 0 && !serverToner.isTonerOrdered && serverToner.statusMessageValue == 0)
                        isEqual = false;

                    if (AgentManager.getInstance().isSubAgent())
                        isEqual = false;

                    int oldStatusVal = localToner.statusMessageValue;
                    String oldStatusLong = localToner.statusMessageLong;
                    String oldStatusShort = localToner.statusMessageShort;

                    localToner.tonerMaxLevel = serverToner.tonerMaxLevel;
                    localToner.tonerDescription = serverToner.tonerDescription;
                    localToner.tonerSerialNo = serverToner.tonerSerialNo;

                    if (isEqual) {
                        localToner.statusMessageValue = oldStatusVal;
                        localToner.statusMessageLong = oldStatusLong;
                        localToner.statusMessageShort = oldStatusShort;
                    }
                }
            } finally {
                this.releaseWriteLock(LogManager.logger.getLogSync());
            }

            // With server on a main agent, all child lists are skipped. Otherwise levels are
            // synced only on a main agent, while orders, changes and change requests are synced in
            // both remaining cases.
            if (server && !AgentManager.getInstance().isSubAgent())
                continue;

            if (!AgentManager.getInstance().isSubAgent())
                localToner.tonerLevels.sync(serverToner.tonerLevels);

            // full is passed on as the order list's tenantServer flag.
            localToner.tonerOrders.sync(serverToner.tonerOrders, serverChanges, localChanges, agentHandler, full);
            localToner.tonerChanges.sync(serverToner, serverToner.tonerChanges, serverChanges, localChanges, agentHandler);
            localToner.tonerChangeRequests.sync(serverToner.tonerChangeRequests);
        }
    }
}
