package components.core.device.list;

import components.base.locking.ReadWriteLockList;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.enums.TonerUnitTypes;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Thread-safe list of supply parts; every lookup and mutation takes the read or write lock
 * inherited from ReadWriteLockList, and filter methods return new lists that share the same part
 * instances.
 */
@XmlRootElement
public class SupplyPartList extends ReadWriteLockList<SupplyPart> {

    /**
     * Find a supply part given its part id
     * @param partId Part id key
     * @return SupplyPart found or null
     */
    public SupplyPart getById(String partId) throws InterruptedException {
        getReadLock();

        try {
            // Returns the first part whose partId equals the argument; parts with a null partId
            // never match, and a null argument matches nothing.
            SupplyPart supplyPart=null;
            for (SupplyPart part : this) {
                if (part.partId != null && part.partId.equals(partId)) {
                    supplyPart = part;
                    break;
                }
            }
            return supplyPart;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Adds a supply part to the list under the write lock
     * @param part The supply part to be added
     * @return Result of the add, FALSE if interrupted while locking
     */
    @Override
    public boolean add(SupplyPart part) {
        // Overrides add so external callers are serialised; an interruption while waiting for the
        // lock is swallowed and reported as false, so the part is silently not added.
        try {
            getWriteLock();
            try {
                return super.add(part);
            } finally {
                releaseWriteLock();
            }
        } catch (InterruptedException i) {
            return false;
        }
    }

    /**
     * Filter supply parts by manufacturer and model
     * @param manufacturer Manufacturer filter
     * @param model Model filter
     * @return Corresponding parts
     * @throws InterruptedException
     */
    public SupplyPartList getByManufacturerModel(String manufacturer, String model) throws InterruptedException {
        // An empty or null manufacturer or model acts as a wildcard, so calling with both empty
        // returns a copy of the whole list. Comparison is case sensitive, unlike
        // getByManufacturer.
        SupplyPartList supplyPartList = new SupplyPartList();
        getReadLock();
        try {
            boolean matchedManufacturer, matchedModel;
            for (SupplyPart part : this) {
                matchedManufacturer=false;
                matchedModel=false;
                if (!StringUtils.isNullOrEmpty(manufacturer)) {
                    // A part with a null manufacturer or model throws here when that filter is
                    // set.
                    if (part.manufacturer.equals(manufacturer)) {
                        matchedManufacturer=true;
                    }
                } else {
                    matchedManufacturer=true;
                }
                if (!StringUtils.isNullOrEmpty(model)) {
                    if (part.model.equals(model)) {
                        matchedModel=true;
                    }
                } else {
                    matchedModel=true;
                }
                if (matchedManufacturer && matchedModel) {
                    supplyPartList.add(part);
                }
            }
        } finally {
            releaseReadLock();
        }
        return supplyPartList;
    }

    /**
     * Get supply parts for passed manufacturer
     * @param manufacturer The manufacturer keyword
     * @return The corresponding parts
     * @throws InterruptedException
     */
    public SupplyPartList getByManufacturer(String manufacturer) throws InterruptedException {
        // Case-insensitive match; a null manufacturer argument, or a part with a null
        // manufacturer, throws instead of being skipped.
        SupplyPartList supplyPartList = new SupplyPartList();
        getReadLock();
        try {
            for (SupplyPart part : this) {
                //Find by manufacturer ignoring case
                if (part.manufacturer.toLowerCase().equals(manufacturer.toLowerCase())) {
                    supplyPartList.add(part);
                }
            }
        } finally {
            releaseReadLock();
        }
        return supplyPartList;
    }

    /**
     * Find a supply part given a comparable part keys
     * @param compPart The comparable parts
     * @return The corresponding found part or null
     * @throws InterruptedException
     */
    public SupplyPart getByPart(SupplyPart compPart) throws InterruptedException {
        if (compPart==null) return null;
        getReadLock();
        try {
            // Keys are compared ignoring case, and only the first match is returned even if
            // several parts share the key; use getAllByPart to get every duplicate.
            String compKey=compPart.getUniqueKey();
                for (SupplyPart part : this) {
                //Find by unique key
                if (compKey.equalsIgnoreCase(part.getUniqueKey())) {
                    return part;
                }
            }
            //return null if not found
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Find a supply part given a comparable part old keys values
     * @param compPart The comparable part keys
     * @return The corresponding found part or null
     * @throws InterruptedException
     */
    public SupplyPart getByPartOldKey(SupplyPart compPart) throws InterruptedException {
        getReadLock();
        try {
            // Same as getByPart but against the old key format, so parts stored before a key
            // change can still be found. Unlike getByPart there is no null guard on compPart.
            String compKey=compPart.getOldUniqueKey();
            for (SupplyPart part : this) {
                //Find by unique key
                if (compKey.equalsIgnoreCase(part.getOldUniqueKey())) {
                    return part;
                }
            }
            //return null if not found
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Find all supply parts given a comparable part unique key
     * @param compPart The comparable parts
     * @return The corresponding found parts, empty if none
     * @throws InterruptedException
     */
    public List<SupplyPart> getAllByPart(SupplyPart compPart) throws InterruptedException {
        getReadLock();
        List<SupplyPart> supplyParts = new ArrayList<>();
        try {
            // No null guard: a null compPart throws. The result is always a new list, empty when
            // nothing matches.
            String compKey=compPart.getUniqueKey();
            for (SupplyPart part : this) {
                //Find by unique key
                if (compKey.equalsIgnoreCase(part.getUniqueKey())) {
                    supplyParts.add(part);
                }
            }
            return supplyParts;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Find a supply part given a device and a related toner
     * @param device The device
     * @param toner The toner
     * @return The found part or null
     */
    public SupplyPart getByToner(NetworkDevice device, Toner toner) throws Exception {
        getReadLock();
        try {
            // The device is only checked for a usable manufacturer and model; the match itself
            // uses only the toner's supply key, so the device does not narrow the search.
            if (device == null) return null;
            //Not enough info
            if (StringUtils.isNullOrEmpty(device.manufacturer)
                    || StringUtils.isNullOrEmpty(device.model)) return null;
            //Return found if available
            String compKey=toner.getSupplyKey();
            for (SupplyPart part : this) {
                //Find by unique key
                if (compKey.equalsIgnoreCase(part.getUniqueKey())) {
                    return part;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Find a supply part given a device and a related toner with older supply key
     * @param device The device
     * @param toner The toner
     * @return The found part or null
     */
    public SupplyPart getByTonerOldKey(NetworkDevice device, Toner toner) throws Exception {
        getReadLock();
        try {
            if (device == null) return null;
            //Not enough info
            if (StringUtils.isNullOrEmpty(device.manufacturer)
                    || StringUtils.isNullOrEmpty(device.model)) return null;
            //Return found if available
            String compKey=toner.getOldSupplyKey();
            for (SupplyPart part : this) {
                //Find by unique key
                if (compKey.equalsIgnoreCase(part.getOldUniqueKey())) {
                    return part;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }


    /**
     * Creates a supply part based on a toner information.
     * New part is added to the list.
     * @param device The device
     * @param toner The toner instance
     * @return The added new part or null
     */
    public SupplyPart addByToner(NetworkDevice device, Toner toner) throws InterruptedException {
        // Write lock is held for the whole create-and-add so two callers cannot both miss and add
        // the same part between check and insert. The inner this.add takes the write lock again,
        // which relies on the lock being reentrant.
        getWriteLock();
        try {
            if (device == null) return null;
            //Not enough info
            if (StringUtils.isNullOrEmpty(device.manufacturer)
                    || StringUtils.isNullOrEmpty(device.model)) return null;
            //Convert to lowercase
            String manufacturer = device.manufacturer.toLowerCase();
            String model = device.model.toLowerCase();
            String descr="";
            String supplyPartDesc="";
            // With no description the toner index stands in as the description, e.g. index 3 gives
            // "3"; supplyPartDescription then stays empty rather than copying that number.
            if (StringUtils.isNullOrEmpty(toner.tonerDescription))
                descr=String.format("%d", toner.tonerIndex);
            else
            {
                descr=toner.tonerDescription.toLowerCase();
                supplyPartDesc=toner.tonerDescription;
            }
            //Creates a new supply part and adds it
            SupplyPart part = new SupplyPart();
            part.manufacturer=manufacturer;
            part.model=model;
            part.tonerType=toner.tonerType;
            part.tonerColor=toner.tonerColor;
            part.tonerIndex=toner.tonerIndex;
            part.tonerMaxLevel = toner.tonerMaxLevel;
            part.tonerDescription = descr;
            //Specify the supply part description in case not null
            part.supplyPartDescription = supplyPartDesc;
            //Assign supply pages Reach based on toner unit type
            TonerUnitTypes tonerUnitType= TonerUnitTypes.get(toner.tonerUnitType);
            // Only a known unit type of sheets or impressions with a max level above 100 is
            // treated as a page count; e.g. 5000 sheets sets supplyPagesReach to 5000, while 100
            // or less is left unset.
            if (tonerUnitType != TonerUnitTypes.unknownTonerUnitType && toner.tonerMaxLevel>100) {
                if (tonerUnitType==TonerUnitTypes.sheets || tonerUnitType==TonerUnitTypes.impressions) {
                    //Assign supply pages reach
                    part.supplyPagesReach=toner.tonerMaxLevel;
                }
            }
            //Add the part
            this.add(part);
            return part;
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Sort the list by Manufacturer and Model
     */
    public SupplyPartList sortByManuModel() throws InterruptedException {
        // Sorts in place by manufacturer concatenated with model, case sensitive, and returns this
        // for chaining. A null manufacturer or model is concatenated as the text "null" rather
        // than throwing.
        getWriteLock();
        try {
            // Sort ascending
            Collections.sort(this, new Comparator<SupplyPart>() {
                @Override
                public int compare(SupplyPart p1, SupplyPart p2) {
                    return (p1.manufacturer + p1.model).compareTo(p2.manufacturer + p2.model);
                }
            });
        } finally {
            releaseWriteLock();
        }
        return this;
    }

    /**
     * List of objects needing synchronization with console
     * @param full True if full sync is needed
     * @param sourceChanges Remote objects changes
     * @param lastPublished Timestamp of last synchronization
     * @return The list of items needing sync
     */
    @XmlTransient
    public SupplyPartList getUnsynced(boolean full, ObjectChangesList sourceChanges, Timestamp lastPublished) throws InterruptedException {
        // Each part decides its own need for sync from the full flag, remote changes and last
        // publish time; the result is a new list sharing the same instances.
        getReadLock();
        try {
            SupplyPartList queryList = new SupplyPartList();
            for (SupplyPart part : this) {
                //Sync if part needs sync
                if (part.needsSync(full, sourceChanges, lastPublished)) queryList.add(part);
            }
            return queryList;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Lookup is by partId, so the stored instance is removed even if the argument is a different
     * copy. The lookup and the removal use separate locks, so the list can change between them.
     */
    public void delete(SupplyPart part) throws InterruptedException {
        SupplyPart storedPart = getById(part.partId);
        getWriteLock();
        try {
            if (storedPart != null) remove(storedPart);
        } finally {
            releaseWriteLock();
        }
    }

    public void replace(SupplyPart part) throws InterruptedException {
        // The index lookup runs under the write lock. When no part with that id exists, the part is appended.
        getWriteLock();
        try {
            int replace = indexOf(getById(part.partId));
            if (replace > -1) remove(replace);
            add(replace > -1 ? replace : size(), part);
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Removing an unknown id does nothing.
     */
    public void removeById(String partId) throws InterruptedException {
        SupplyPart storedPart = getById(partId);
        getWriteLock();
        try {
            if (storedPart != null) remove(storedPart);
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Get filtered list of supply parts
     * @param filters Map with filters like searchValue, manufacturer, model
     * @return Filtered list
     */
    public SupplyPartList getFiltered(Map<String, Object> filters) throws InterruptedException {
        // Missing filter keys become empty strings, which disable that filter.
        String manufacturer = (filters.get("manufacturer") == null) ? "" : filters.get("manufacturer").toString();
        String model = (filters.get("model") == null) ? "" : filters.get("model").toString();
        String searchValue = (filters.get("searchValue") == null) ? "" : filters.get("searchValue").toString();
        SupplyPartList supplyParts = new SupplyPartList();
        getReadLock();
        try {
            //Loop for FTS record fields
            for (SupplyPart part : this) {
                //Manufacturer check
                if ((!StringUtils.isNullOrEmpty(manufacturer) && StringUtils.isNullOrEmpty(part.manufacturer))
                        || (!StringUtils.isNullOrEmpty(manufacturer) && !StringUtils.isNullOrEmpty(part.manufacturer)
                        && !part.manufacturer.equalsIgnoreCase(manufacturer))) {
                    continue;
                }
                //Model check
                if ((!StringUtils.isNullOrEmpty(model) && StringUtils.isNullOrEmpty(part.model))
                        || (!StringUtils.isNullOrEmpty(model) && !StringUtils.isNullOrEmpty(part.model)
                        && !part.model.equalsIgnoreCase(model))) {
                    continue;
                }
                if (!StringUtils.isNullOrEmpty(searchValue)) {
                    // searchValue is used as a regular expression, not a literal, so characters
                    // like "." or "(" act as regex syntax; an invalid pattern throws and is
                    // swallowed, so that field simply does not match.
                    String[] fields = {"supplyPartNo", "supplyPartDescription", "tonerDescription", "tonerMaxLevel", "supplyPagesReach"};
                    String fieldValue;
                    for (String field : fields) {
                        try {
                            // Numeric fields must match the whole value, e.g. "500" matches 500
                            // but not 5000; text fields only need to contain the search value.
                            if (field.equalsIgnoreCase("supplyPagesReach") || field.equalsIgnoreCase("tonerMaxLevel")) {
                                //Supply pages reach and Toner Max level exact match search
                                fieldValue = String.valueOf(BeanUtils.getProperty(part, field));
                                //Check the field Exact value eq or not eq filter
                                if (fieldValue.matches("(?i)" + searchValue)) {
                                    //Filter record ok
                                    supplyParts.add(part);
                                    //Jump to next item
                                    break;
                                }
                            } else {
                                //return if any field contains the searched value
                                fieldValue = (String) BeanUtils.getProperty(part, field);
                                //Using matches method with filter eq or not eq
                                if (fieldValue.matches("(?i).*" + searchValue + ".*")) {
                                    //Filter record ok
                                    supplyParts.add(part);
                                    //Jump to next item
                                    break;
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    //No search value exists add it to output
                    supplyParts.add(part);
                }
            }
        } finally {
            releaseReadLock();
        }
        return supplyParts;
    }

    //Comparator class to sort the list by a property compared as string
    public class StringSortComparator implements Comparator<SupplyPart> {

        private String property;
        private String direction;

        public StringSortComparator(String property, String direction) {
            this.property=property;
            this.direction=direction;
        }

        @Override
        public int compare(SupplyPart sP1, SupplyPart sP2) {
            Object o1=null;
            Object o2=null;
            String s1="",s2="";
            try {
                //Get two properties for comparaison
                switch (property) {
                    //Case specials and null protections
                    case "tonerTypeDesc":
                        //Get two properties for comparison
                        o1=sP1.getTonerTypeDesc();
                        o2=sP2.getTonerTypeDesc();
                        if (o1 != null) s1=o1.toString();
                        if (o2 != null) s2=o2.toString();
                        break;
                    case "tonerColorDesc":
                        //Get two properties for comparison
                        o1=sP1.getTonerColorDesc();
                        o2=sP2.getTonerColorDesc();
                        if (o1 != null) s1=o1.toString();
                        if (o2 != null) s2=o2.toString();
                        break;
                    case "tonerMaxLevel":
                    case "supplyPagesReach":
                        //String assume always numbers see them as string with leading zeros
                        o1 = BeanUtils.getProperty(sP1, property);
                        o2 = BeanUtils.getProperty(sP2, property);
                        if (o1 != null) s1=StringUtils.padLeft(o1.toString(), "0", 12);
                        if (o2 != null) s2=StringUtils.padLeft(o2.toString(), "0", 12);
                        break;
                    default:
                        //Other properties compared by their string value
                        o1 = BeanUtils.getProperty(sP1, property);
                        o2 = BeanUtils.getProperty(sP2, property);
                        if (o1 != null) s1=o1.toString();
                        if (o2 != null) s2=o2.toString();
                        break;
                }
            } catch (IllegalAccessException | NoSuchFieldException i) {}
            //Sort dependent of the order
            if (this.direction.toUpperCase().equals("ASC")) {
                //Comparable interface assumed
                return s1.compareTo(s2);
            } else {
                //Inverse invocation
                return s2.compareTo(s1);
            }
        }
    }

    /**
     * Sort the list by the property and direction given in the first map entry
     * @param order The order of the sort
     */
    public void sortBy(Map<String, String> order) throws InterruptedException {
        // Only the first entry of the map is used; an empty map throws NoSuchElementException.
        getWriteLock();
        try {
            Collections.sort(this, new StringSortComparator(order.entrySet().iterator().next().getKey(),
                    order.entrySet().iterator().next().getValue()));
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Synchronize the current list with a source
     * @param source The source to be applied
     * @param sourceChanges Changes expected from wrapper version
     * @param localChanges Local wrapper changes
     * @return TRUE means that items were added or deleted
     */
    public boolean Sync(SupplyPartList source, ObjectChangesList sourceChanges, ObjectChangesList localChanges, IAgentHandlers handlers) throws Exception {
        // Order matters: local deletions are applied first, then deletions from the source are
        // removed from the source, and only then are the remaining source parts merged, so a part
        // deleted on either side is not added back.
        boolean syncChanges = false;
        // Deletions on wrapper
        for (ObjectChange deletion : localChanges.getDeletions(SupplyPart.class.getSimpleName())) {
            SupplyPart deleted = null;
            try {
                deleted = getById(deletion.objectId);
                // Delete stored copy
                if (deleted != null) {
                    // Take it from the list
                    handlers.getDeviceHandler().getSupplyParts().delete(deleted);
                    // Delete from store
                    handlers.getStoreHandler().deletePart(deleted);
                    // Flag the changes
                    syncChanges = true;
                }
            } catch (Exception e) {
                AgentErrorHandler.handleException(e);
            }
        }
        // Process cloud side changes if any and delete object if wrapper requested it
        if (source != null) {
            SupplyPart deleted;
            for (ObjectChange deletion : sourceChanges.getDeletions(SupplyPart.class.getSimpleName())) {
                deleted = null;
                try {
                    deleted = source.getById(deletion.objectId);
                    // Delete source copy
                    if (deleted != null) {
                        source.removeById(deleted.partId);
                    }
                } catch (Exception e) {
                    // Trace error just in case
                    AgentErrorHandler.handleException(e);
                }
            }
            SupplyPart target;
            // New parts are added and persisted; existing ones keep their instance, take copied
            // properties from the source part and are persisted. Only additions and deletions set
            // the return flag, not property updates.
            for (SupplyPart part : source) {
                // Check existance
                target = getById(part.partId);
                // Add it if new
                if (target == null) {
                    add(part);
                    // Synchronization has changes of objects
                    syncChanges = true;
                    // Save the object
                    handlers.getStoreHandler().persistSupplyPart(part);
                } else {
                    // Changes of properties requested
                    if (part.syncPropertyChanges(target, sourceChanges, localChanges)) {
                        // Record timestamp update only when new timestamp is greater
                        part.updateMaxTimestamp(target.recordTimestamp);
                    }
                    //Copy common properties
                    BeanUtils.copyObject(part, target, true);
                    // Save the object
                    handlers.getStoreHandler().persistSupplyPart(target);
                }
            }
        }
        return syncChanges;
    }
}
