/*
 * Keeps an agent's network devices in a lock-guarded list and provides lookups, filtered copies,
 * sorting, XML persistence and synchronization with device data received from another agent.
 * Lookups and filters take the inherited read lock, scan the list from the start, and return
 * either the first match or a new DeviceList that shares the same device objects; sorting and bulk
 * edits take the write lock instead. Device lists are stored as '<deviceListsPath>/<name>.xml',
 * and the last scan is chosen by reverse name order. Each sync entry point first applies
 * NetworkDevice deletions from the delta and global change lists, then merges every surviving
 * incoming device into its local copy through syncDevice or syncThinDevice, updating the store,
 * the license handler and the parent's managed or unmanaged device lists along the way.
 */
package components.core.device.list;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.locking.ReadWriteLockList;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.BeanUtils;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.contacts.Contact;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.contacts.Location;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerThresholdValue;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.manager.AgentManager;
import components.core.thinagent.ThinAgentClient;
import components.core.thinagent.ThinAgentClientList;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

/**
 * The list is bound as the XML root element 'DeviceList', and JSON reading ignores unknown
 * properties, so data carrying fields this class does not declare is still read instead of
 * failing.
 */
@XmlRootElement(name = "DeviceList")
@JsonIgnoreProperties(ignoreUnknown=true) 
public class DeviceList extends ReadWriteLockList<NetworkDevice>
{    
    /**
     * Starts empty; loadDeviceList's empty result and every filter method's result list begin from
     * this constructor and are then filled with add.
     */
    public DeviceList()
    {
    }
    
    /**
     * Returns this list itself, not a copy, so the 'data' elements written for the root element
     * are exactly the devices currently held, in their current order.
     */
    @XmlElement(name="data")
    List<NetworkDevice> getDeviceList()
    {
        return this;
    }
    
    /**
     * The synchronized overrides of clear, add, addAll, both remove forms, removeById, count and
     * saveDeviceList all use this object's monitor, so calls to them never interleave with each
     * other. This monitor is separate from the read and write lock that the lookup methods take.
     */
    @Override
    public synchronized void clear()
    {
        super.clear();
    }
    
    /**
     * Appends at the end under the monitor; both getByGroupId and getFiltered rely on this order,
     * so their results keep the order of this list.
     */
    @Override
    public synchronized boolean add(NetworkDevice device)
    {
        return super.add(device);
    }
    
    /**
     * Adds the whole collection in one call under the monitor, so no other synchronized change can
     * land between its elements.
     */
    @Override
    public synchronized boolean addAll(Collection<? extends NetworkDevice> deviceList)
    {
        return super.addAll(deviceList);
    }
    
    @Override
    public synchronized boolean remove(Object device)
    {   
        // The argument is cast to NetworkDevice, so any other type throws ClassCastException. A
        // device with a null or empty id is removed through the parent's own matching. A device
        // that has an id is resolved through getById, so the stored instance with that id is
        // removed even when the caller passes a different object that carries the same id.
        if(StringUtils.isNullOrEmpty(((NetworkDevice)device).deviceId))
        {
            return super.remove(device);
        }
        else
        {
            NetworkDevice storedDevice=null;
            try
            {
                storedDevice = getById(((NetworkDevice)device).deviceId);
            }
            catch (InterruptedException ex)
            {
                // An interrupt during the lookup is swallowed here and leaves storedDevice null,
                // so the removal below runs with null rather than with a stored device.
                storedDevice=null;
            }
            // When no stored device carries the id, getById has returned null, and null is what
            // gets passed to the parent's remove.
            return super.remove(storedDevice);
        }       
    }
    
    /**
     * Unlike remove, this always resolves by id, has no fallback for an empty id, and lets
     * InterruptedException reach the caller. The sync methods use it to take a device out of the
     * managed or unmanaged list when its managed flag changes.
     */
    public synchronized boolean removeById(Object device) throws InterruptedException
    {
          return super.remove(getById(((NetworkDevice)device).deviceId));
    }
    
    @Override
    public synchronized NetworkDevice remove(int index)
    {
        return super.remove(index);
    }
    
    /**
     * Gives the same number as size() but reads it under this object's monitor.
     */
    public synchronized int count()
    {
        return super.size();
    }
    
    /**
     * Answers whether at least one device asks for colour-level counters. The scan stops at the
     * first such device, and an empty list yields false. The finally block releases the read lock
     * on every exit, including the early return inside the loop.
     */
    public boolean isFetchColorLevelCountersEnabled() throws InterruptedException
    {
        getReadLock();
        try
        {    
            Iterator<NetworkDevice> iDevice = this.iterator();  
            while (iDevice.hasNext())
            {
                  NetworkDevice device = iDevice.next();
                  if(device.isFetchColorLevelCounters())
                  {
                      return true;
                  }
            }
            return false;
        }
        finally
        {
            releaseReadLock();
        }
    }
    /**
     * Uses the same scan as isFetchColorLevelCountersEnabled but tests isFetchExtendedCounters. It
     * returns true as soon as one device has the setting and returns false for an empty list.
     */
    public boolean isFetchExtendedCountersEnabled() throws InterruptedException
    {
        getReadLock();
        try
        {    
            Iterator<NetworkDevice> iDevice = this.iterator();  
            while (iDevice.hasNext())
            {
                  NetworkDevice device = iDevice.next();
                  if(device.isFetchExtendedCounters())
                  {
                    return true;
                  }
            }
            return false;
        }
        finally
        {
            releaseReadLock();
        }
    }  
    
    /**
     * Returns true when any device has useStatusWidget set. The field is read directly and the
     * first device with it ends the scan.
     */
    public boolean isServiceWidgetUsed() throws InterruptedException
    {
        getReadLock();
        try
        {    
            Iterator<NetworkDevice> iDevice = this.iterator();  
            while (iDevice.hasNext())
            {
                  NetworkDevice device = iDevice.next();
                  if(device.useStatusWidget)
                  {
                    return true;
                  }
            }
            return false;
        }
        finally
        {
            releaseReadLock();
        }
    } 
    /**
     * Returns the first device whose MAC equals the argument when case is ignored, so upper- and
     * lower-case hex digits match each other. A null or empty argument returns null before the
     * lock is taken. Devices that have no MAC are skipped rather than compared.
     */
    public NetworkDevice getByMac(String macAddress) throws InterruptedException
    {
        if(StringUtils.isNullOrEmpty(macAddress))
            return null;
        getReadLock();
        try
        {
            Iterator<NetworkDevice> i = this.iterator();
            while (i.hasNext())
            {
                  NetworkDevice t = i.next();
                  if(!StringUtils.isNullOrEmpty(t.macAddress))
                  {                      
                      if(t.macAddress.toLowerCase().equals(macAddress.toLowerCase()))
                      {
                        return t;
                      }
                  }
            }
            return null;
        }
        finally
        {
            releaseReadLock();
        }
    }
    
    /**
     * Matches the id exactly and case-sensitively, and the first hit wins. There is no
     * empty-argument check: a null argument matches nothing and returns null. Every stored device
     * needs a non-null deviceId, because equals is called on it. The remove methods,
     * replaceDevice, deleteDevice and all sync paths find devices through this lookup.
     */
    public NetworkDevice getById(String deviceId) throws InterruptedException
    {
        getReadLock();
        try
        {
            Iterator<NetworkDevice> i = this.iterator();
            while (i.hasNext())
            {
                  NetworkDevice t = i.next();
                  if(t.deviceId.equals(deviceId))
                    return t;
            }
            return null;
        }
        finally
        {
            releaseReadLock();
        }
    }
    
    /**
     * Compares the print device's serviceId with case ignored and skips devices that have no print
     * device. The argument must not be null once a device with a print device is reached, because
     * equalsIgnoreCase is called on the argument.
     */
    public NetworkDevice getByServiceId(String serviceId) throws InterruptedException
    {
        getReadLock();
        try
        {
            Iterator<NetworkDevice> i = this.iterator();
            while (i.hasNext())
            {
                  NetworkDevice t = i.next();
                  if((t.printDevice!=null)&&serviceId.equalsIgnoreCase(t.printDevice.serviceId))
                    return t;
            }
            return null;
        }
        finally
        {
            releaseReadLock();
        }
    }
    
    
    /**
     * Looks up the position under the write lock. An unknown id leaves the list unchanged.
     */
    public void replaceDevice(NetworkDevice device) throws InterruptedException
    {
        // The new device takes the exact index of the old one, so the order of the list and the
        // positions of all other devices stay the same. Removing and then adding at pos gives that
        // result.
        getWriteLock();
        try
        {
            // indexOf is given the stored instance found by id, not the argument, because the
            // caller usually passes a different object that carries the same id.
            NetworkDevice networkDevice=getById(device.deviceId);
            int pos = indexOf(networkDevice);
            if(pos>-1)
            {
                remove(pos);
                add(pos,device);
            }
        }
        finally
        {
            releaseWriteLock();
        }
    }
    
    public void deleteDevice(NetworkDevice device) throws InterruptedException
    {
        // The id lookup runs before the write lock is taken; only the flagging and the removal
        // happen while the lock is held.
        NetworkDevice networkDevice=getById(device.deviceId);
        getWriteLock();
        try
        {
            if(networkDevice!=null)
            {
                // Both the stored instance and the caller's object are marked deleted. Any code
                // still holding either reference sees the deletion through the flag, as the merge
                // loop in Sync does when it checks remoteDevice.deleted after calling
                // deviceList.deleteDevice.
                networkDevice.deleted=true;
                device.deleted=true;
                int pos = indexOf(networkDevice);
                if(pos>-1)
                {
                    remove(pos);
                }
            }
        }
        finally
        {
            releaseWriteLock();
        }       
    }
    
    
    /**
     * Matches host names the same way getByMac matches MACs. An empty argument returns null
     * without locking, devices with no host name are skipped, case is ignored, and the first match
     * wins.
     */
    public NetworkDevice getByHostname(String hostName) throws InterruptedException
    {
        if(StringUtils.isNullOrEmpty(hostName))
            return null;
        getReadLock();
        try
        {
            Iterator<NetworkDevice> i = this.iterator();
            while (i.hasNext())
            {
                  NetworkDevice t = i.next();
                  if(!StringUtils.isNullOrEmpty(t.hostName))
                  {                      
                      if(t.hostName.toLowerCase().equals(hostName.toLowerCase()))
                      {
                        return t;
                      }
                  }
            }
            return null;
        }
        finally
        {
            releaseReadLock();
        }
    }
    
     /**
      * Compares the IP text with case ignored and does no parsing. Two spellings of one address
      * that differ in anything other than case, such as leading zeros in a part, therefore do not
      * match.
      */
     public NetworkDevice getByIp(String ipAddress) throws InterruptedException
    {
        if(StringUtils.isNullOrEmpty(ipAddress))
            return null;
        getReadLock();
        try
        {
            Iterator<NetworkDevice> i = this.iterator();
            while (i.hasNext())
            {
                  NetworkDevice t = i.next();
                  if(!StringUtils.isNullOrEmpty(t.ipAddress))
                  {                      
                      if(t.ipAddress.toLowerCase().equals(ipAddress.toLowerCase()))
                      {
                        return t;
                      }
                  }
            }
            return null;
        }
        finally
        {
            releaseReadLock();
        }
    } 
     
     /**
      * Works like getByIp, but only devices with useLicense set qualify. An unlicensed device at
      * the same address is passed over, and a later licensed one can still be returned.
      */
     public NetworkDevice getLicensedByIp(String ipAddress) throws InterruptedException
    {
    
         if(StringUtils.isNullOrEmpty(ipAddress))
        {
            return null;
        }
        getReadLock();
        try
        {
            Iterator<NetworkDevice> i = this.iterator();
            while (i.hasNext())
            {
                  NetworkDevice t = i.next();
                  if(!StringUtils.isNullOrEmpty(t.ipAddress) && t.useLicense && t.ipAddress.toLowerCase().equals(ipAddress.toLowerCase()))
                    return t;
            }
            return null;
        }
        finally
        {
            releaseReadLock();
        }
    } 
     
     
     /**
      * Narrows getLicensedByIp further by skipping inactive devices. A device is returned only if
      * it is licensed, not inactive, and matches the IP with case ignored.
      */
     public NetworkDevice getLicensedActiveByIp(String ipAddress) throws InterruptedException
    {
        if(StringUtils.isNullOrEmpty(ipAddress))
        {
            return null;
        }
        getReadLock();
        try
        {
            Iterator<NetworkDevice> i = this.iterator();
            while (i.hasNext())
            {
                  NetworkDevice t = i.next();
                  if(!StringUtils.isNullOrEmpty(t.ipAddress)
                          && t.useLicense
                          && !t.inactive
                          && t.ipAddress.toLowerCase().equals(ipAddress.toLowerCase()))
                  {
                      return t;
                  }
            }
            return null;
        }
        finally
        {
            releaseReadLock();
        }
    } 
     
    
    /**
     * Compares serial numbers after trimming both sides but keeps case, so ' AB12 ' finds a device
     * with 'AB12' while 'ab12' does not. Devices without a print device or without a serial number
     * are skipped.
     */
    public NetworkDevice getBySerialNo(String serialNo) throws InterruptedException
    {
        if(StringUtils.isNullOrEmpty(serialNo))
            return null;
        getReadLock();
        try
        {
            Iterator<NetworkDevice> i = this.iterator();
            while (i.hasNext())
            {
                  NetworkDevice t = i.next();
                  if(t.printDevice!=null && t.printDevice.serialNo !=null && t.printDevice.serialNo.trim().equals(serialNo.trim()))
                    return t;
            }
            return null;
        }
        finally
        {
            releaseReadLock();
        }
    } 
    
     /**
      * Trims and compares like getBySerialNo, but on the device's own contractNo rather than a
      * print-device field; case still matters.
      */
     public NetworkDevice getByContractNo(String contractNo) throws InterruptedException
    {
        if(StringUtils.isNullOrEmpty(contractNo))
            return null;
        getReadLock();
        try
        {
            Iterator<NetworkDevice> i = this.iterator();
            while (i.hasNext())
            {
                  NetworkDevice t = i.next();

                  if(t.contractNo!=null && t.contractNo.trim().equals(contractNo.trim()))
                  {
                        return t;
                  }
            }
            return null;
        }
        finally
        {
            releaseReadLock();
        }
    } 
    
    
    /**
     * Matches the print device's localDeviceId exactly, with no trimming and no case folding.
     */
    public NetworkDevice getByLocalDeviceId(String localDeviceId) throws InterruptedException
    {
        if(StringUtils.isNullOrEmpty(localDeviceId))
            return null;
        getReadLock();
        try
        {
            Iterator<NetworkDevice> i = this.iterator();
            while (i.hasNext())
            {
                  NetworkDevice t = i.next();
                  if(t.printDevice!=null && t.printDevice.localDeviceId!=null
                          && t.printDevice.localDeviceId.equals(localDeviceId)
                    )
                    return t;
            }
            return null;
        }
        finally
        {
            releaseReadLock();
        }
    } 
    
      
    /**
     * Collects every device of the group into a new DeviceList that holds the same device objects,
     * so changes made through the result affect the devices in this list. A null groupId matches
     * nothing, and each device needs a non-null groupId. The result is empty, not null, when
     * nothing matches.
     */
    public DeviceList getByGroupId(String groupId) throws InterruptedException
    {
        DeviceList returnList = new DeviceList();
        getReadLock();
        try
        {
            for(NetworkDevice t: this)
            {
                  if(t.groupId.equals(groupId))
                    returnList.add(t);
            }
        }
        finally
        {
            releaseReadLock();
        }
        return returnList;
    }
    
    
    /**
     * Keeps devices whose manufacturer and model both equal the arguments with case ignored; a
     * device missing either value is left out. Both arguments must be non-null once a device with
     * those values is reached, since toLowerCase is called on them.
     */
    public DeviceList getByModel(String manufacturer, String model) throws InterruptedException
    {
        DeviceList returnList = new DeviceList();
        getReadLock();
        try
        {
            for(NetworkDevice t: this)
            {
                  if(!StringUtils.isNullOrEmpty(t.manufacturer)&& t.manufacturer.toLowerCase().equals(manufacturer.toLowerCase())
                      &&  !StringUtils.isNullOrEmpty(t.model)
                      &&t.model.toLowerCase().equals(model.toLowerCase()))
                  {
                    returnList.add(t);
                  }
            }
        }
        finally
        {
            releaseReadLock();
        }
        return returnList;
    }
    
     /**
      * Filters on manufacturer only, with the same case folding as getByModel and the same
      * skipping of devices that have no manufacturer.
      */
     public DeviceList getByManufacturer(String manufacturer)
     {
        DeviceList returnList = new DeviceList();

        for(NetworkDevice t: this)
        {
              if(!StringUtils.isNullOrEmpty(t.manufacturer) && t.manufacturer.toLowerCase().equals(manufacturer.toLowerCase()))
              {
                returnList.add(t);
              }
        }
        return returnList;
     }
    
    
    /**
     * Matches the contactId of the contact returned by getContact exactly. Every device must
     * return a contact here, because its contactId is read without a null check.
     */
    public DeviceList getByLocationId(String locationId) throws InterruptedException
    {
        DeviceList returnList = new DeviceList();
        for(NetworkDevice t: this)
        {
              if(t.getContact().contactId.equals(locationId))
              {
                returnList.add(t);
              }
        }
        return returnList;
    }
    
    
    /**
     * Writes this list as XML to '<deviceListsPath>/<fileName>.xml' in the configuration of the
     * given agent. The file name is passed without its extension, in the same form that
     * loadDeviceList accepts and getKnownDeviceLists returns.
     */
    public synchronized void saveDeviceList(String fileName, String agentId) throws XMLStreamException, IOException
    {
        XMLMapper.toXMLFileBuffered(this, AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceListsPath() + "/" +  fileName + ".xml", 0x10000);
    }
    
    public static DeviceList loadDeviceList(String fileName, String agentId) throws XMLStreamException, IOException
    {
        // A null or empty name yields a new empty list without reading any file;
        // loadLastDeviceList relies on this when no scan file exists.
        if(StringUtils.isNullOrEmpty(fileName))
        {
            return new DeviceList();
        }
        // Reads the same path that saveDeviceList writes, so a name returned by
        // getKnownDeviceLists can be passed straight back here.
        return XMLMapper.fromXMLFile(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceListsPath() + "/" + fileName + ".xml", DeviceList.class);
    }
    
    /**
     * Loads the list named by getLastScanFile. When no matching file exists, that name is empty
     * and the result is an empty list rather than an error.
     */
    public static DeviceList loadLastDeviceList(String agentId) throws XMLStreamException, IOException
    {
                
        return loadDeviceList(getLastScanFile(agentId),agentId);
        
    }
    
    /**
     * Sorts the known names in reverse natural string order and takes the first, which is the
     * lexicographically greatest name. For 'netscan_a' and 'netscan_b' it returns 'netscan_b'. It
     * returns an empty string when the directory holds no matching files.
     */
    private static String getLastScanFile(String agentId)
    {
        String fileLast = "";
        List<String> files = getKnownDeviceLists(agentId);
       
        if (files.size() > 0)
        {
            Collections.sort( files, Collections.reverseOrder() );
            fileLast = files.get(0);
        }

        return fileLast;
    }
    
    /**
     * Lists device-list names without the '.xml' extension. A file directly in the device-lists
     * directory counts only when its name starts with 'netscan_' and its extension is 'xml'. The
     * filter also lets directories through, and these take the separate branch inside the loop. A
     * directory that does not exist gives an empty list.
     */
    public static List<String> getKnownDeviceLists(String agentId)
    {       
        List<String> known = new ArrayList<String>();
        File itemsDirectory = new File( AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceListsPath());       
             
        FileFilter fileFilter = new FileFilter()
        {
            public boolean accept(File file)
            {
                if (file.isDirectory())
                {
                    return true;
                }
                else
                {
                    if (file.isFile())
                    {
                        if (file.getName().startsWith("netscan_") && PathUtils.getFileExtension(file).equals("xml"))
                        {
                            return true;

                        }
                    }
                   
                }

                return false;
            }
        };
        FileFilter myLambdaFilter = (File file) ->
        { 
            boolean accepted = false;
            
            if (file.isFile())
            {
                if (file.getPath().startsWith("netscan_") && PathUtils.getFileExtension(file).equals("xml"))
                {
                    return true;

                }
            }
                   
            return accepted;
        };
        
               
        // listFiles returns null for a path that does not exist, and iterating that null would
        // throw, so this early return comes first.
        if ((itemsDirectory == null) || (itemsDirectory.exists() == false))
        {
            return known;
        }

        for (File file : itemsDirectory.listFiles(fileFilter))
        {
            // Only plain files add their base name directly; for example, 'netscan_a.xml' is added
            // as 'netscan_a'.
            if (file.isFile())
            {
                known.add(PathUtils.getFileWithoutExtension(file));
            }

            if (file.isDirectory())
            {

                for (File fileChild : itemsDirectory.listFiles(myLambdaFilter))
                {
                    if (file.isFile())
                    {
                        known.add(PathUtils.getFileWithoutExtension(file) + "/" + PathUtils.getFileWithoutExtension(fileChild));
                    }

                }
            }
        }

        return known;  
    }
    
    /**
     * A null user, or a user without groups, gets this list itself rather than a copy, so changes
     * to the result change the original. Otherwise, each device whose groupId equals any of the
     * user's group ids is added to a new list.
     */
    public DeviceList getByUser(UserLogin user) throws InterruptedException
    {
        if(user==null)
        {
            return this;
        }
        if(!user.hasGroups())
        {
            return this;
        }
        DeviceList returnList = new DeviceList();
        getReadLock();
        try
        {
            for(NetworkDevice t: this)
            {
                // The inner loop does not stop at the first match, so a group id that appears
                // twice in the user's ids adds the matching device twice.
                for(String groupId:user.getGroupIds())
                {
                    if(t.groupId.equals(groupId))
                    {
                        returnList.add(t);
                    }
                }
                  
            }
        }
        finally
        {
            releaseReadLock();
        }
        return returnList;
    }
    
    /**
     * Builds a new list from the devices that pass every filter, applied in this order: status,
     * inactive, manufacturer, model, group, agent, contract type, location, device id, then the
     * free-text search. A missing key falls back to a default that turns its filter off: '-1' or
     * empty text for the ids, and true for the three show flags. Values are read with toString, so
     * any object type can be passed in the map.
     */
    public DeviceList getFiltered(Map<String, Object> filters) throws InterruptedException
    {
        String groupId="-1";        
        boolean showAll = true;
        boolean showOffline = true;
        boolean showInactive = true; 
        
        if(filters.get("showAll")!=null)
        {
            // Boolean.parseBoolean accepts 'true' in any letter case and treats all other text as
            // false, so a value such as 'yes' turns the flag off.
            showAll = Boolean.parseBoolean(filters.get("showAll").toString());
        }
        
        if(filters.get("showOffline")!=null)
        {
            showOffline = Boolean.parseBoolean(filters.get("showOffline").toString());
        }       
        if(filters.get("showInactive")!=null)
        {
             showInactive = Boolean.parseBoolean(filters.get("showInactive").toString());
        }
        
        String manufacturer = filters.get("manufacturer")==null ? "" : filters.get("manufacturer").toString();
        String model = filters.get("model")==null ? "" : filters.get("model").toString();
        groupId = filters.get("groupId")==null ? "-1" : filters.get("groupId").toString();
        String locationId = filters.get("locationId")==null ? "" : filters.get("locationId").toString();
        String agentId = filters.get("agentId")==null ? "-1" : filters.get("agentId").toString();
        String deviceId = filters.get("deviceId")==null ? "-1" : filters.get("deviceId").toString();            
        // contractType must parse as an int, otherwise NumberFormatException is thrown here,
        // before the read lock is taken.
        int contractType =  filters.get("contractType")==null ? -1 : Integer.parseInt(filters.get("contractType").toString());
        String filterGroupId ="-1";
       
        // An empty groupId text leaves filterGroupId at '-1', so a missing group id and an empty
        // one both turn group filtering off.
        if(!StringUtils.isNullOrEmpty(groupId))
        {
           filterGroupId = groupId;
        }
       
        String searchValue = filters.get("searchValue")==null ? "" : filters.get("searchValue").toString();
        
        DeviceList returnList = new DeviceList();
        getReadLock();
        try
        {
            for(NetworkDevice t: this)
            {
                // With showAll false, a device stays only if its status is 3 or 5, or it has
                // critical alerts, or (when showOffline is true) its status is 0 or 99. Every
                // device reaching this check needs a print device, because its deviceStatus is
                // read without a null check. For example, a device with status 0, showOffline
                // false and no critical alerts is skipped.
                if(!showAll)
                {
                    boolean hasStat=false;
                    if(showOffline)
                    {
                        hasStat |= (t.printDevice.deviceStatus==0)||(t.printDevice.deviceStatus==99);
                    }
                    // The non-short-circuit | evaluates hasCriticalAlerts for every device that
                    // reaches this line, so each such print device needs a non-null alerts object.
                    hasStat |= (t.printDevice.deviceStatus==3)|(t.printDevice.deviceStatus==5)|t.printDevice.alerts.hasCriticalAlerts();
                    if(!hasStat)
                        continue;
                }
                // Inactive devices are dropped only when showInactive was explicitly set to false;
                // a missing key keeps them.
                if((showInactive==false)&&(t.inactive==true))
                {
                    continue;
                }
                // A manufacturer filter first excludes every device that has no manufacturer at
                // all, before the case-insensitive comparison below runs.
                if((!StringUtils.isNullOrEmpty(manufacturer))&&(StringUtils.isNullOrEmpty(t.manufacturer)))
                    continue;
                // Case is ignored: the filters "ACME" and "acme" both match the device value "Acme".
                if(!StringUtils.isNullOrEmpty(manufacturer))
                   if(!StringUtils.isNullOrEmpty(t.manufacturer))
                        if(!t.manufacturer.equalsIgnoreCase(manufacturer))
                            continue;

                // Model is filtered the same way as manufacturer: a set filter drops devices with
                // no model, then compares with case ignored.
                if((!StringUtils.isNullOrEmpty(model))&&(StringUtils.isNullOrEmpty(t.model)))
                    continue;
                if(!StringUtils.isNullOrEmpty(model))
                   if(!StringUtils.isNullOrEmpty(t.model))
                      if(!t.model.equalsIgnoreCase(model))
                          continue;

                // The group, agent and device-id filters compare exactly and case-sensitively,
                // with no trimming.
                if(!filterGroupId.equals("-1"))
                {
                    if(!t.groupId.equals(filterGroupId)) continue;
                }
           
              
                // agentId turns the filter off both when the key is missing, giving '-1', and when
                // its value is empty.
                if(!agentId.equals("-1") && !agentId.equals(""))
                {
                    if(!t.agentId.equals(agentId)) continue;
                }
                // A contractType of -1 means no filter; any other value must equal the device's
                // contractType.
                if(contractType != -1 && t.contractType != contractType) continue;
                // An empty locationId turns this filter off. A value of '-1' keeps only devices
                // whose contact carries the fixed id below, and any other value must equal the
                // contact id exactly. getContact must return a non-null contact for each device
                // that reaches this check.
                if(!locationId.equals(""))
                {
                    Contact contact = t.getContact();
                    if(locationId.equals("-1"))
                    {
                        if(!contact.contactId.equals("22222222222222222222222222222222"))
                        {
                            continue;
                        }
                    }
                    else
                    {
                        if(!contact.contactId.equals(locationId))
                        {
                            continue;
                        }
                    }
                }
                if(!deviceId.equals("-1"))
                {
                    if(!t.deviceId.equals(deviceId))
                      continue;
                }
                // The search is a case-insensitive substring test. Pattern.quote makes the search
                // text literal, so 'a.b' matches only the three characters 'a.b' and never 'axb'.
                // The 15 device properties are tried first, and the 6 print-device properties are
                // tried only when none of those matched. Together with the breaks, this adds each
                // device at most once.
                if(!StringUtils.isNullOrEmpty(searchValue))
                {
                    boolean fromDevice=false;
                    String[] itemNetworkDevice=new String[]{"name","model","ipAddress","hostName","location","macAddress","contractNo","customerNo","customerName","deviceId","servicePartner","contact","reference1","reference2","reference3"};
                    String[] itemPrintDevice=new String[]{"serviceId","serialNo","inventoryNo","costCentre","printerName","operator"};

                    for (String item : itemNetworkDevice)
                    {
                        try
                        {
                          // A property that cannot be read, is not a String, or is null throws at
                          // this point or on matches. The empty catch then skips it and goes on to
                          // the next property.
                          String value = (String) BeanUtils.getProperty(t, item);
                          if(value.matches("(?i).*"+Pattern.quote(searchValue)+".*"))
                          {                             
                              fromDevice=true;
                              returnList.add(t);
                              break;
                          }                     
                        } catch (Exception e){} 
                    }
                    if(!fromDevice)
                    {
                        for (String item : itemPrintDevice)
                        {
                            try
                            {
                              String value = (String) BeanUtils.getProperty(t.printDevice, item);
                              if(value.matches("(?i).*"+Pattern.quote(searchValue)+".*"))
                              {
                                  returnList.add(t);
                                  break;
                              }                     
                            } catch (Exception e){}
                        }
                    }  
                }
                else
                {
                    // With no search text, every device that passed the filters above is added.
                    returnList.add(t);
                }
                                                            
            }
        }
        finally
        {
            releaseReadLock();
        }
        return returnList;    
    }
    
    /**
     * Orders devices by the text form of one property, comparing Strings throughout. Numeric
     * values are left-padded with zeros to 12 digits so that string order follows numeric order
     * for non-negative values; for example, 42 becomes '000000000042' and sorts before
     * '000000000100'. A value that cannot be obtained stays '', which comes before every padded
     * number in ascending order. As an inner class, each instance needs an enclosing DeviceList,
     * as sortBy provides.
     */
    public class StringSortComparator implements Comparator<NetworkDevice>{
        /**
         * Holds the property key given by sortBy. A few keys get special handling in compare, and
         * all others are read reflectively from the device or, failing that, from its print
         * device.
         */
        private String property;
        /**
         * 'ASC' in any letter case sorts ascending; any other value, including 'desc' or an empty
         * string, sorts descending.
         */
        private String direction;
       
        public StringSortComparator(String property, String direction){
            this.property=property;
            this.direction=direction;
        }
        /**
         * Turns both devices into comparable strings for the same key and compares them once at
         * the end, in the order set by direction.
         */
        public int compare(NetworkDevice c1, NetworkDevice c2){
 
            String valueStr1="";
            String valueStr2="";
            int value1=0;
            int value2=0;
            PrintCounter printCounter1=null;
            PrintCounter printCounter2=null;
            Object val1 = null;
            Object val2 = null;
            
            switch(property)
            {
                // Builds a numeric rank from the warning flags plus the status. Each flag check
                // overwrites the value set before it, so when several flags are set the last one
                // checked wins. In order of checking, NoLicense (14000) beats GenericDefinition
                // (13000), DeviceValidate (12000), Mac (11000), TonerLevelsInconsistent (9000),
                // TonerOrderSupressed (8000) and TonerChangeSupressed (7000).
                case "isReachable":
                    if((c1.trackingWarningFlags&TrackingWarningFlags.TonerChangeSupressed.getValue())>0)
                    {
                        value1=7000;
                    }
                    if((c2.trackingWarningFlags&TrackingWarningFlags.TonerChangeSupressed.getValue())>0)
                    {
                        value2=7000;
                    }
                    if((c1.trackingWarningFlags&TrackingWarningFlags.TonerOrderSupressed.getValue())>0)
                    {
                        value1=8000;
                    }
                    if((c2.trackingWarningFlags&TrackingWarningFlags.TonerOrderSupressed.getValue())>0)
                    {
                        value2=8000;
                    }
                    if((c1.trackingWarningFlags&TrackingWarningFlags.TonerLevelsInconsistent.getValue())>0)
                    {
                        value1=9000;
                    }
                    if((c2.trackingWarningFlags&TrackingWarningFlags.TonerLevelsInconsistent.getValue())>0)
                    {
                        value2=9000;
                    }                    
                     if((c1.trackingWarningFlags&TrackingWarningFlags.Mac.getValue())>0)
                    {
                        value1=11000;
                    }
                    if((c2.trackingWarningFlags&TrackingWarningFlags.Mac.getValue())>0)
                    {
                        value2=11000;
                    } 
                    
                     if((c1.trackingWarningFlags&TrackingWarningFlags.DeviceValidate.getValue())>0)
                    {
                        value1=12000;
                    }
                    if((c2.trackingWarningFlags&TrackingWarningFlags.DeviceValidate.getValue())>0)
                    {
                        value2=12000;
                    }
                    if((c1.trackingWarningFlags&TrackingWarningFlags.GenericDefinition.getValue())>0)
                    {
                        value1=13000;
                    }
                    if((c2.trackingWarningFlags&TrackingWarningFlags.GenericDefinition.getValue())>0)
                    {
                        value2=13000;
                    }
                    if((c1.trackingWarningFlags&TrackingWarningFlags.NoLicense.getValue())>0)
                    {
                        value1=14000;
                    }
                    if((c2.trackingWarningFlags&TrackingWarningFlags.NoLicense.getValue())>0)
                    {
                        value2=14000;
                    }
                    // The status is then added to the flag rank. A missing print device adds
                    // 10000; status -1 adds 5, status 0 adds 10, status 3 adds 20, status 5 adds
                    // 100, and any other status adds its own value. For example, NoLicense with
                    // status 3 gives 14020, while no flags with status 5 give 100.
                    if(c1.printDevice==null)
                    {
                        value1+=10000;
                    }
                    else
                    {
                        switch(c1.printDevice.deviceStatus)
                        {
                            case -1:
                                value1+=5;
                                break;
                            case 0:
                                value1+=10;
                                break;
                            case 3:
                                value1+=20;
                                break;
                            case 5:
                                value1+=100;
                                break;
                            default:
                                value1+=c1.printDevice.deviceStatus;
                                break;
                        }
                    }
                    if(c2.printDevice==null)
                    {
                        value2+=10000;
                    }
                    else
                    {
                        switch(c2.printDevice.deviceStatus)
                        {
                            case -1:
                                value2+=5;
                                break;
                            case 0:
                                value2+=10;
                                break;
                            case 3:
                                value2+=20;
                                break;
                            case 5:
                                value2+=100;
                                break;
                            default:
                                value2+=c2.printDevice.deviceStatus;
                                break;
                        }
                    }
                    // Padding to 12 digits makes the string comparison follow the numeric rank;
                    // for example, 14020 becomes '000000014020' and 100 becomes '000000000100'.
                    valueStr1=String.format("%012d", value1);
                    valueStr2=String.format("%012d", value2);
                    break;
                // Each address, read reflectively, goes through StringUtils.padIPv4 before the
                // comparison. An empty or unreadable address leaves ''.
                case "ipaddress":
                    try {
                        String ip1 = (String) BeanUtils.getProperty(c1, property);
                        String ip2 = (String) BeanUtils.getProperty(c2, property);
                        if(!StringUtils.isNullOrEmpty(ip1))
                        {
                            valueStr1 = StringUtils.padIPv4(ip1);
                        }
                        if(!StringUtils.isNullOrEmpty(ip2))
                        {
                            valueStr2 = StringUtils.padIPv4(ip2);
                        }
                    } catch (IllegalAccessException | NoSuchFieldException ex)
                    {                       
                    }   
                    break;
                // Compares the names returned by getGroupName as they are, without padding, so
                // case and length decide the order.
                case "groupName":                      
                    valueStr1 = c1.getGroupName();
                    valueStr2 = c2.getGroupName();
                    break; 
                // Counter keys take the print device's maximum counter and pad the chosen field to
                // 12 digits. A missing print device, a null counter or an interrupted lookup
                // leaves ''. The unprefixed keys below all call getMaxCounter() in the same way
                // and differ only in the field they read.
                case "lifeCount":    
                    try
                    {
                        // The counters object is used without a null check, so every print device
                        // sorted by a counter key needs one.
                        if(c1.printDevice!=null) printCounter1 = c1.printDevice.counters.getMaxCounter();  
                        if(c2.printDevice!=null) printCounter2 = c2.printDevice.counters.getMaxCounter();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    // Example: a lifeCount of 1234 becomes '000000001234', so it sorts after
                    // '000000000999' in ascending order.
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.lifeCount), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.lifeCount), "0", 12);
                    break;
                case "total":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter();  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.total), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.total), "0", 12);
                    break;
                case "printerTotal":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter();  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.printerTotal), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.printerTotal), "0", 12);
                    break;
                case "copierTotal":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter();  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.copierTotal), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.copierTotal), "0", 12);
                    break;
                case "faxTotal":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter();  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.faxTotal), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.faxTotal), "0", 12);
                    break;    
                case "pagesTotalA3":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter();  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.pagesTotalA3), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.pagesTotalA3), "0", 12);
                    break;  
                case "pagesTotalA4":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter();  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.pagesTotalA4), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.pagesTotalA4), "0", 12);
                    break;  
                case "totalColorLevel1":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter();  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.totalColorLevel1), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.totalColorLevel1), "0", 12);
                    break;
                case "totalColorLevel2":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter();  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.totalColorLevel2), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.totalColorLevel2), "0", 12);
                    break;
                case "totalColorLevel3":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter();  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.totalColorLevel3), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.totalColorLevel3), "0", 12);
                    break;
                case "totalColorLevel0":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter();  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.totalColorLevel0), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.totalColorLevel0), "0", 12);
                    break;
                // Keys with the prefix 'p' take the maximum counter of type PeriodSum instead,
                // then pad the same fields as the matching unprefixed keys.
                case "ptotal":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.total), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.total), "0", 12);
                    break;
                case "pprinterTotal":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.printerTotal), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.printerTotal), "0", 12);
                    break;
                case "pcopierTotal":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.copierTotal), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.copierTotal), "0", 12);
                    break;
                case "pfaxTotal":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.faxTotal), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.faxTotal), "0", 12);
                    break;    
                case "ppagesTotalA3":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.pagesTotalA3), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.pagesTotalA3), "0", 12);
                    break;  
                case "ppagesTotalA4":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.pagesTotalA4), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.pagesTotalA4), "0", 12);
                    break;  
                case "ptotalColorLevel1":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.totalColorLevel1), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.totalColorLevel1), "0", 12);
                    break;
                case "ptotalColorLevel2":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.totalColorLevel2), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.totalColorLevel2), "0", 12);
                    break;
                case "ptotalColorLevel3":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.totalColorLevel3), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.totalColorLevel3), "0", 12);
                    break;
                case "ptotalColorLevel0":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.totalColorLevel0), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.totalColorLevel0), "0", 12);
                    break;
                    
                // Keys with the prefix 't' use the TotalSum counter type in the same way as the
                // 'p' keys use PeriodSum.
                case "ttotal":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.total), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.total), "0", 12);
                    break;
                case "tprinterTotal":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.printerTotal), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.printerTotal), "0", 12);
                    break;
                case "tcopierTotal":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.copierTotal), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.copierTotal), "0", 12);
                    break;
                case "tfaxTotal":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.faxTotal), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.faxTotal), "0", 12);
                    break;    
                case "tpagesTotalA3":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.pagesTotalA3), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.pagesTotalA3), "0", 12);
                    break;  
                case "tpagesTotalA4":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.pagesTotalA4), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.pagesTotalA4), "0", 12);
                    break;  
                case "ttotalColorLevel1":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.totalColorLevel1), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.totalColorLevel1), "0", 12);
                    break;
                case "ttotalColorLevel2":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.totalColorLevel2), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.totalColorLevel2), "0", 12);
                    break;
                case "ttotalColorLevel3":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.totalColorLevel3), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.totalColorLevel3), "0", 12);
                    break;
                case "ttotalColorLevel0":    
                    try
                    {
                        if(c1.printDevice!=null)printCounter1 = c1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);  
                        if(c2.printDevice!=null)printCounter2 = c2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    if(printCounter1!=null)valueStr1 = StringUtils.padLeft(String.valueOf(printCounter1.totalColorLevel0), "0", 12);  
                    if(printCounter2!=null)valueStr2 = StringUtils.padLeft(String.valueOf(printCounter2.totalColorLevel0), "0", 12);
                    break;
                // Compares the text from fullModel() unpadded and case-sensitively.
                case "fullModel":                   
                    valueStr1 = c1.fullModel();
                    valueStr2 = c2.fullModel();
                    break;
                // Uses getMinSupplyLevel of the print device as unpadded text; a device without a
                // print device compares as ''.
                case "minSupplyLevel":                   
                    if(c1.printDevice!=null) valueStr1 =String.valueOf(c1.printDevice.getMinSupplyLevel());
                    if(c2.printDevice!=null) valueStr2 =String.valueOf(c2.printDevice.getMinSupplyLevel());
                    break;    
                // Other keys are read reflectively from the device first. Only when the device has
                // no such field does the comparator fall back to the same property on the print
                // device. A null value or an access failure leaves ''.
                default:
                    try {
                        val1 = BeanUtils.getProperty(c1, property);
                        val2 = BeanUtils.getProperty(c2, property);                          
                        if(val1!=null)valueStr1 = val1.toString();
                        if(val2!=null)valueStr2 = val2.toString();
                        break;
                    } catch (IllegalAccessException ex)
                    {                       
                    }  
                    catch (NoSuchFieldException ex) {
                        // The break inside each try leaves the switch as soon as both values have
                        // been read; the outer break is reached only after a failure.
                        try
                        {
                            val1 = BeanUtils.getProperty(c1.printDevice, property);
                            val2 = BeanUtils.getProperty(c2.printDevice, property);
                            if(val1!=null)valueStr1 = val1.toString();
                            if(val2!=null)valueStr2 = val2.toString();
                            break;                                    
                        } catch (IllegalAccessException | NoSuchFieldException e)
                        {                           
                        }                       
                    }
                    break;
            }
            // toUpperCase makes 'asc', 'Asc' and 'ASC' all ascending. Descending swaps the
            // operands rather than negating the result.
            if (direction.toUpperCase().equals("ASC"))
            {
                return valueStr1.compareTo(valueStr2);
            }
            else
            {
                return valueStr2.compareTo(valueStr1);
            }
        }  
    }
    
    /**
     * Sorts in place by the first entry of orderBy only: the entry's key is the property and its
     * value is the direction. Further entries are ignored, and an empty map throws
     * NoSuchElementException from the iterator.
     */
    public void sortBy(Map<String, String> orderBy) throws InterruptedException
    {       
        // The write lock is needed because Collections.sort reorders this list in place; lookups
        // holding the read lock must not see it halfway through.
        getWriteLock();
        try
        {
            Collections.sort(this, new StringSortComparator(
             orderBy.entrySet().iterator().next().getKey()
            ,orderBy.entrySet().iterator().next().getValue())); 
        }
        finally
        {
            releaseWriteLock();
        }
    }
    
    
    /**
     * Sorts by plain string order on ipAddress, so a last part '10' sorts before '9' because '1'
     * precedes '9'. Unlike the 'ipaddress' key of StringSortComparator, no padding is applied.
     * Every device needs a non-null ipAddress here.
     */
    public void sortByIpAsc() throws InterruptedException {		
        getWriteLock();
        try
        {
            Collections.sort(this, new Comparator<NetworkDevice>() {
                public int compare(NetworkDevice o1, NetworkDevice o2) {			
                   return o1.ipAddress.compareTo(o2.ipAddress);
                }
            });
        }
        finally
        {
            releaseWriteLock();
        }
    }
    
    /**
     * Asks each device to drop the recipient group while the write lock keeps the list from
     * changing. An exception from one device stops the loop, leaves the devices after it
     * untouched, and still releases the lock in finally.
     */
    public void removeRecipientGroup(RecipientGroup recipientGroup) throws Exception
    {
        getWriteLock();
        try
        {
            for(NetworkDevice t: this)
            {
                t.removeRecipientGroup(recipientGroup);
            }
        }
        finally
        {
            releaseWriteLock();
        }
    }
    
    /**
     * Uses the same pattern as removeRecipientGroup, for a location, including stopping at the
     * first device that throws.
     */
    public void removeLocation(Location location) throws Exception
    {
        getWriteLock();
        try
        {
            for(NetworkDevice t: this)
            {
                t.removeLocation(location);
            }
        }
        finally
        {
            releaseWriteLock();
        }
    }
    
    /**
     * Uses the same pattern again, for a toner threshold value removed from every device.
     */
    public void removeTonerThresholdValue(TonerThresholdValue tonerThresholdValue) throws Exception
    {
        getWriteLock();
        try
        {
            for(NetworkDevice t: this)
            {
                t.removeTonerThresholdValue(tonerThresholdValue);
            }
        }
        finally
        {
            releaseWriteLock();
        }
    }
    
    public void setReadOnly(boolean readOnly) throws Exception{
    }

    /**
     * Merges a single device received from a thin agent. Deletions are applied first:
     * NetworkDevice deletions in delta, then those in global, each remove the stored record, the
     * license, and the entry in the managed or unmanaged list that matches the device's managed
     * flag. The incoming device is merged through syncThinDevice only if it survives both passes.
     */
    public void ThinSync(NetworkDevice remoteDevice, ObjectChangesList global, ObjectChangesList delta, IAgentHandlers parent, boolean isServer) throws Exception
    {
        NetworkDevice localDevice;
        
        for(ObjectChange objectChange: delta.getDeletions("NetworkDevice"))
        {
            localDevice=null;
            try
            {
                localDevice=getById(objectChange.objectId); 
                if(localDevice!=null)
                {
                    parent.getStoreHandler().deleteDevice(localDevice, "sync");
                    parent.getLicenseHandler().removeLicense(localDevice);                    
                    if(localDevice.managed)
                        parent.getDeviceHandler().getManagedDevices().deleteDevice(localDevice);
                    else 
                        parent.getDeviceHandler().getUnmanagedDevices().deleteDevice(localDevice);
                    if(localDevice.deviceId.equals(objectChange.objectId))
                    {                       
                        // Setting remoteDevice to null keeps the final step from merging a device
                        // that has just been deleted.
                        remoteDevice = null;
                    }
                }                    
            } 
            catch (Exception ex)
            {
                // A failed deletion is passed to AgentErrorHandler, and the loop goes on with the
                // next change instead of aborting the whole sync.
                AgentErrorHandler.handleException(ex);
            }                           
        }        
        
        for(ObjectChange objectChange: global.getDeletions("NetworkDevice"))
        {
            localDevice=null;
            try
            {
                localDevice=getById(objectChange.objectId); 
                if(localDevice!=null)
                {
                    parent.getStoreHandler().deleteDevice(localDevice, "sync");
                    parent.getLicenseHandler().removeLicense(localDevice);
                    if(localDevice.managed)
                        parent.getDeviceHandler().getManagedDevices().deleteDevice(localDevice);
                    else 
                        parent.getDeviceHandler().getUnmanagedDevices().deleteDevice(localDevice);
                    // The global deletion marks the incoming device deleted, so the check after
                    // the loops skips it.
                    remoteDevice.deleted=true;                    
                }                    
            } 
            catch (Exception ex)
            {
               AgentErrorHandler.handleException(ex);
            }                           
        }         
        // A merge happens only when the incoming device was neither cleared by a delta deletion
        // nor flagged by a global one.
        if((remoteDevice!=null)&&(!remoteDevice.deleted))
        {
           syncThinDevice(remoteDevice,global, delta, parent, isServer);
        }  
    }
    
    /**
     * Merges one thin-agent device into local state. An unknown id is inserted as a new device,
     * and a known one is updated in place, with the direction depending on isServer. On the
     * server, remote properties win, except for console, warning flags and status fields, which
     * are kept from the local copy. On a client, these fields are taken from the remote device.
     */
    private void syncThinDevice(NetworkDevice remoteDevice, ObjectChangesList global, ObjectChangesList delta, IAgentHandlers parent, boolean isServer) throws Exception
    {
        NetworkDevice localDevice;  
        remoteDevice.setParent(remoteDevice);
        localDevice=getById(remoteDevice.deviceId);
        if(localDevice==null)
        {
            try
            {
                // A new device's contract is given the device id before persisting, so the stored
                // contract refers to this device.
                remoteDevice.printDevice.contract.deviceId=remoteDevice.deviceId;
                // The new device is stored in full, together with its toner changes and change
                // requests, before it is added to the managed or unmanaged list that matches its
                // flag.
                parent.getStoreHandler().persistDeviceFull(remoteDevice);
                parent.getStoreHandler().persistTonerChanges(remoteDevice);
                parent.getStoreHandler().persistTonerChangeRequests(remoteDevice);
                if(remoteDevice.managed)
                    parent.getDeviceHandler().getManagedDevices().add(remoteDevice);
                else
                    parent.getDeviceHandler().getUnmanagedDevices().add(remoteDevice);                    
                // The trays, counters and toners of a new device are synced against themselves
                // under the device's own write lock. The toner sync gets true as its last argument
                // here, whereas the insert path of syncDevice passes false.
                remoteDevice.getWriteLock(LogManager.logger.getLogSync());
                if(remoteDevice.printDevice.inputTrays!=null)
                {
                    remoteDevice.printDevice.inputTrays.sync(remoteDevice.printDevice.inputTrays,isServer);
                }
                if(remoteDevice.printDevice.outputTrays!=null)
                {
                    remoteDevice.printDevice.outputTrays.sync(remoteDevice.printDevice.outputTrays, isServer);
                }
                if(remoteDevice.printDevice.counters!=null)
                {
                    remoteDevice.printDevice.counters.sync(remoteDevice.printDevice.counters);
                }
                if(remoteDevice.printDevice.toners!=null)
                {                       
                    remoteDevice.printDevice.toners.sync(remoteDevice, remoteDevice.printDevice.toners, global, delta,parent, isServer, true);                                              
                }
            }
            finally
            {
                remoteDevice.releaseWriteLock(LogManager.logger.getLogSync());
            }
        }
        else
        {    
            // The managed flag is captured before the property copy below overwrites it, so the
            // transition check later compares the old local state with the remote one.
            boolean isLocalManaged=localDevice.managed;
            if(isServer)
            {
                // An incoming contract without a contractId is replaced by the local contract, so
                // the copy below keeps the existing contract.
                if(StringUtils.isNullOrEmpty(remoteDevice.printDevice.contract.contractId))
                    remoteDevice.printDevice.contract=localDevice.printDevice.contract;

                // When property changes were merged into the remote copy, updateMaxTimestamp is
                // given the local recordTimestamp.
                if(remoteDevice.syncPropertyChanges(localDevice, global, delta))
                {
                    remoteDevice.updateMaxTimestamp(localDevice.recordTimestamp);
                }
                localDevice.getWriteLock(LogManager.logger.getLogSync());
                try
                {                                   
                    // Console, warning flags and the three status values are first copied from the
                    // local device into the remote one. The full copy that follows therefore
                    // writes the local values back instead of replacing them with remote ones.
                    remoteDevice.printDevice.console=localDevice.printDevice.console;
                    remoteDevice.trackingWarningFlags = localDevice.trackingWarningFlags;
                    remoteDevice.printDevice.deviceStatus=localDevice.printDevice.deviceStatus;
                    remoteDevice.printDevice.errorStatus=localDevice.printDevice.errorStatus;
                    remoteDevice.printDevice.printerStatus=localDevice.printDevice.printerStatus;
                    // extServiceTypes is saved before the copy and restored after it, so the local
                    // value survives whatever the remote device carries.
                    int extServiceTypes = localDevice.extServiceTypes;
                    BeanUtils.copyObject(remoteDevice, localDevice, true);
                    BeanUtils.copyObject(remoteDevice.printDevice, localDevice.printDevice, true);
                    BeanUtils.copyObject(remoteDevice.printDevice.contract, localDevice.printDevice.contract, true);
                    localDevice.extServiceTypes=extServiceTypes;
                }
                finally
                {
                    localDevice.releaseWriteLock(LogManager.logger.getLogSync());
                }
                // A change of the managed flag moves the local device between the unmanaged and
                // managed lists. Becoming managed applies a license; becoming unmanaged removes
                // the license and marks the device unreachable. Both transitions are logged with
                // the agent id.
                if(remoteDevice.managed&&(!isLocalManaged))
                {
                   parent.getDeviceHandler().getUnmanagedDevices().removeById(localDevice);
                   parent.getDeviceHandler().getManagedDevices().add(localDevice);
                   parent.getLicenseHandler().applyLicense(localDevice);
                   LogManager.logger.getLog().info("Agent: " + parent.getAgentId() + " Device with ip: " + localDevice.ipAddress + " set to managed state by remote sync request");
                }
                else if(!remoteDevice.managed&&isLocalManaged)
                {
                    parent.getDeviceHandler().getManagedDevices().removeById(localDevice);
                    parent.getDeviceHandler().getUnmanagedDevices().add(localDevice);
                    localDevice.isReachable=false;
                    parent.getLicenseHandler().removeLicense(localDevice);
                    LogManager.logger.getLog().info("Agent: " + parent.getAgentId() + " Device with ip: " + localDevice.ipAddress + " set to unmanaged state by remote sync request");
                }
                localDevice.getWriteLock(LogManager.logger.getLogSync());
                try
                {
                    // Alerts are merged and the cleared ones cleaned up only when the remote
                    // extServiceTypes is not 5.
                    if(remoteDevice.extServiceTypes!=5)
                    {
                        if(remoteDevice.printDevice.alerts!=null)
                            localDevice.printDevice.alerts.sync(remoteDevice.printDevice.alerts);
                        localDevice.printDevice.alerts.cleanCleared();
                    }
                }
                finally
                {
                    localDevice.releaseWriteLock(LogManager.logger.getLogSync());
                }
               
                // The remote object, now carrying the merged values, is what gets persisted, along
                // with its toner changes and change requests.
                parent.getStoreHandler().persistDeviceFull(remoteDevice);
                parent.getStoreHandler().persistTonerChanges(remoteDevice);
                parent.getStoreHandler().persistTonerChangeRequests(remoteDevice);  
                localDevice.getWriteLock(LogManager.logger.getLogSync());                    
                try
                {
                    if(remoteDevice.printDevice.inputTrays!=null)
                    {
                        // On the server, trays are synced with false and the toner sync is passed
                        // true as its server flag, whatever isServer's value.
                        localDevice.printDevice.inputTrays.sync(remoteDevice.printDevice.inputTrays,false);
                    }
                    if(remoteDevice.printDevice.outputTrays!=null)
                    {
                        localDevice.printDevice.outputTrays.sync(remoteDevice.printDevice.outputTrays,false);
                    }
                    if(remoteDevice.printDevice.counters!=null)
                    {
                        localDevice.printDevice.counters.sync(remoteDevice.printDevice.counters);
                    }
                    if(remoteDevice.printDevice.toners!=null)
                    {
                        localDevice.printDevice.toners.sync(remoteDevice, remoteDevice.printDevice.toners,global, delta, parent, true, true);                    
                    }
                }
                finally
                {
                    localDevice.releaseWriteLock(LogManager.logger.getLogSync());
                }
            }
            else
            {               
                // On a client, property changes are applied to the local copy with delta and
                // global in the reverse argument order from the server branch. Console, warning
                // flags and statuses are then overwritten from the remote device, all under the
                // local device's write lock.
                localDevice.getWriteLock(LogManager.logger.getLogSync());
                try
                {   
                    if(localDevice.syncPropertyChanges(remoteDevice, delta, global))
                    {
                        localDevice.updateMaxTimestamp(remoteDevice.recordTimestamp);
                    }               
                    localDevice.printDevice.console=remoteDevice.printDevice.console;
                    localDevice.trackingWarningFlags = remoteDevice.trackingWarningFlags;
                    localDevice.printDevice.deviceStatus=remoteDevice.printDevice.deviceStatus;
                    localDevice.printDevice.errorStatus=remoteDevice.printDevice.errorStatus;
                    localDevice.printDevice.printerStatus=remoteDevice.printDevice.printerStatus;
                    
                    // Toner deletions listed in delta are removed from the local toners before the
                    // toner sync further down runs.
                    ObjectChangesList ocl = delta.getDeletions("Toner");
                    if(ocl.size()>0)
                    {
                        localDevice.printDevice.toners.syncServerDeletions(ocl, parent);
                    }                                 
                }
                finally
                {
                    localDevice.releaseWriteLock(LogManager.logger.getLogSync());
                }

                localDevice.getWriteLock(LogManager.logger.getLogSync());
                try
                {
                    // On a client, trays are synced with true, and counters are not synced in this
                    // branch at all.
                    if(remoteDevice.printDevice.inputTrays!=null)
                    {
                        localDevice.printDevice.inputTrays.sync(remoteDevice.printDevice.inputTrays,true);
                    }
                    if(remoteDevice.printDevice.outputTrays!=null)
                    {
                        localDevice.printDevice.outputTrays.sync(remoteDevice.printDevice.outputTrays,true);
                    }                         
                    if(remoteDevice.printDevice.toners!=null)
                    {
                        localDevice.printDevice.toners.sync(remoteDevice, remoteDevice.printDevice.toners,global, delta, parent, isServer, true);                    
                    }
                }
                finally
                {
                    localDevice.releaseWriteLock(LogManager.logger.getLogSync());
                }
                // The managed and unmanaged transition matches the server branch, but the log
                // lines here do not include the agent id.
                if(remoteDevice.managed&&(!isLocalManaged))
                {                   
                   parent.getDeviceHandler().getUnmanagedDevices().removeById(localDevice);
                   parent.getDeviceHandler().getManagedDevices().add(localDevice);
                   parent.getLicenseHandler().applyLicense(localDevice);
                   LogManager.logger.getLog().info("Device with ip: " + localDevice.ipAddress + " set to managed state by remote sync request");
                }
                else if(!remoteDevice.managed&&isLocalManaged)
                {
                    parent.getDeviceHandler().getManagedDevices().removeById(localDevice);
                    parent.getDeviceHandler().getUnmanagedDevices().add(localDevice);
                    localDevice.isReachable=false;
                    parent.getLicenseHandler().removeLicense(localDevice);
                    LogManager.logger.getLog().info("Device with ip: " + localDevice.ipAddress + " set to unmanaged state by remote sync request");
                }
            }
        }
    }
    
      /**
       * Runs only the deletion passes of ThinSync and merges nothing. In the global pass,
       * remoteDevice is flagged deleted whenever a deletion carries its id, even when no local
       * device has that id.
       */
      public void ThinSyncDelete(NetworkDevice remoteDevice, ObjectChangesList global, ObjectChangesList delta, IAgentHandlers parent) throws Exception
    {
        NetworkDevice localDevice;
        
        for(ObjectChange objectChange: delta.getDeletions("NetworkDevice"))
        {
            localDevice=null;
            try
            {
                localDevice=getById(objectChange.objectId); 
                if(localDevice!=null)
                {
                    parent.getStoreHandler().deleteDevice(localDevice, "sync");
                    parent.getLicenseHandler().removeLicense(localDevice);
                    if(localDevice.managed)
                        parent.getDeviceHandler().getManagedDevices().deleteDevice(localDevice);
                    else 
                        parent.getDeviceHandler().getUnmanagedDevices().deleteDevice(localDevice);
                    if(localDevice.deviceId.equals(objectChange.objectId))
                    {                       
                        remoteDevice = null;
                    }
                }                    
            } 
            catch (Exception ex)
            {
                AgentErrorHandler.handleException(ex);
            }                           
        }        
        for(ObjectChange objectChange: global.getDeletions("NetworkDevice"))
        {
            localDevice=null;
            try
            {
                localDevice=getById(objectChange.objectId); 
                if(localDevice!=null)
                {
                    parent.getStoreHandler().deleteDevice(localDevice, "sync");
                    parent.getLicenseHandler().removeLicense(localDevice);
                    if(localDevice.managed)
                        parent.getDeviceHandler().getManagedDevices().deleteDevice(localDevice);
                    else 
                        parent.getDeviceHandler().getUnmanagedDevices().deleteDevice(localDevice);                    
                }
                // A caller can read remoteDevice.deleted after this call to learn whether the
                // incoming device was deleted globally.
                if(objectChange.objectId.equals(remoteDevice.deviceId))
                {
                    remoteDevice.deleted=true;                    
                }  
            } 
            catch (Exception ex)
            {
                AgentErrorHandler.handleException(ex);
            }                           
        }         
    }

    /**
     * Merges a full list of received devices. A deletion in delta is applied both to local state
     * (store, license, managed or unmanaged list) and to the received list. A deletion in global
     * only removes the device from the received list, so the local copy of such a device is left
     * in place. Every received device not flagged deleted is then merged through syncDevice.
     */
    public void Sync(DeviceList deviceList, ObjectChangesList global, ObjectChangesList delta,IAgentHandlers parent, boolean isServer) throws Exception
    {
        NetworkDevice localDevice;
        
        for(ObjectChange objectChange: delta.getDeletions("NetworkDevice"))
        {
            localDevice=null;
            try
            {
                localDevice=getById(objectChange.objectId); 
                if(localDevice!=null)
                {
                    parent.getStoreHandler().deleteDevice(localDevice, "sync");
                    parent.getLicenseHandler().removeLicense(localDevice);
                    if(localDevice.managed)
                        parent.getDeviceHandler().getManagedDevices().deleteDevice(localDevice);
                    else 
                        parent.getDeviceHandler().getUnmanagedDevices().deleteDevice(localDevice);
                }
                // The device is also removed from the received list through deleteDevice, which
                // flags it deleted, so the merge loop below does not bring it back.
                localDevice=deviceList.getById(objectChange.objectId);
                if(localDevice!=null)
                {
                    deviceList.deleteDevice(localDevice);
                }
            } 
            catch (Exception ex)
            {
                AgentErrorHandler.handleException(ex);
            }                           
        }        
        
        if(deviceList!=null)
        {
            // Global deletions only thin out the received list; no local store, license or list
            // change is made for them here.
            for(ObjectChange objectChange: global.getDeletions("NetworkDevice"))
            {
                localDevice=null;
                try
                {
                    localDevice=deviceList.getById(objectChange.objectId);                     
                    if(localDevice!=null)
                    {
                        deviceList.deleteDevice(localDevice);
                    }                    
                } 
                catch (Exception ex)
                {
                  AgentErrorHandler.handleException(ex);
                }                           
            }                      
            // Devices flagged deleted by deleteDevice are skipped, so only live received devices
            // reach syncDevice.
            for(NetworkDevice remoteDevice:deviceList)
            {
                if(!remoteDevice.deleted)
                {
                    syncDevice(remoteDevice,global, delta, parent, isServer);                   
                }
            }
        }
    }
    
    /**
     * Merges devices that changed remotely, each identified by id and read from
     * '<remotePath>/<id>.xml'. The caller's changedDevices list is modified: ids deleted in delta
     * or global are removed from it before any file is loaded. Returns the devices deleted locally
     * because of delta. Deletions from global are not applied locally here.
     */
    public List<NetworkDevice> Sync(List<String> changedDevices, ObjectChangesList global, ObjectChangesList delta,IAgentHandlers parent, boolean isServer,String remotePath, ThinAgentClientList thinClients) throws Exception
    {
        List<NetworkDevice> deletions= new ArrayList<NetworkDevice>();
        NetworkDevice localDevice;
        
        for(ObjectChange objectChange: delta.getDeletions("NetworkDevice"))
        {
            localDevice=null;
            try
            {
                localDevice=getById(objectChange.objectId); 
                if(localDevice!=null)
                {
                    parent.getStoreHandler().deleteDevice(localDevice, "sync");
                    parent.getLicenseHandler().removeLicense(localDevice);
                    if(localDevice.managed)
                        parent.getDeviceHandler().getManagedDevices().deleteDevice(localDevice);
                    else 
                        parent.getDeviceHandler().getUnmanagedDevices().deleteDevice(localDevice);
                    deletions.add(localDevice);
                    // For a device whose extServiceTypes is 5, the pending NetworkDevice deletion
                    // changes for its id are persisted as well.
                    if(localDevice.extServiceTypes==5)
                    {
                        parent.getStoreHandler().persistObjectChanges(parent.getStoreHandler().getObjectChanges().getDeletions(localDevice.deviceId, "NetworkDevice", true));
                    }
                }
                // The id is dropped from the change list so that a deleted device is not loaded
                // and re-created below.
                if((changedDevices!=null)&&changedDevices.contains(objectChange.objectId))
                    changedDevices.remove(objectChange.objectId);
            } 
            catch (Exception ex)
            {
                // Failures are logged as severe only on the server, are always passed to
                // AgentErrorHandler, and processing continues with the next change.
                if(isServer) LogManager.logger.getLog().severe("Error during Processing Devices Syncdata for agent: " + parent.getAgentId());
                AgentErrorHandler.handleException(ex);
            }                           
        }        
        
        if(changedDevices!=null)
        {
            for(ObjectChange objectChange: global.getDeletions("NetworkDevice"))
            {
                try
                {                    
                    if(changedDevices.contains(objectChange.objectId))
                    {
                        changedDevices.remove(objectChange.objectId);
                    }                    
                } 
                catch (Exception ex)
                {
                   if(isServer)LogManager.logger.getLog().severe("Error during Processing Devices Syncdata for agent: " + parent.getAgentId());
                  AgentErrorHandler.handleException(ex);
                }                           
            }                      
            // Each remaining id is loaded and merged on its own; a failure for one id does not
            // stop the others.
            for(String  id:changedDevices)
            {
                try
                {
                    // A device file that loads as null is skipped without any merge.
                    NetworkDevice remoteDevice=parent.getDeviceHandler().loadDeviceFile(remotePath+"/"+id+".xml");
                    if(remoteDevice!=null)
                    {
                        // For extServiceTypes 5, when the thin client holding the device is
                        // flagged cleanFirst, its stored counters, toner levels and alerts are
                        // deleted before the merge writes the received data.
                        if(remoteDevice.extServiceTypes==5)
                          {
                             if(thinClients!=null)
                             {
                               String agentId=thinClients.getDeviceAgentId(id);
                               if(!StringUtils.isNullOrEmpty(agentId))
                               {
                                  ThinAgentClient client=  thinClients.getThinAgentClient(agentId);
                                  if((client!=null)&&client.cleanFirst)
                                  {
                                      parent.getStoreHandler().deleteCounters(remoteDevice,false);
                                      parent.getStoreHandler().deleteTonerLevels(remoteDevice);
                                      parent.getStoreHandler().deleteAlerts(remoteDevice);
                                  }
                               }
                             }
                         }                               
                        syncDevice(remoteDevice,global, delta, parent, isServer);
                        // After such a device is merged, the highest object changes for both
                        // NetworkDevice and PrintDevice are persisted.
                        if(remoteDevice.extServiceTypes==5)
                          {
                              parent.getStoreHandler().persistObjectChanges(parent.getStoreHandler().getObjectChanges().getMaxChanges(remoteDevice.deviceId, "NetworkDevice", true));
                              parent.getStoreHandler().persistObjectChanges(parent.getStoreHandler().getObjectChanges().getMaxChanges(remoteDevice.deviceId, "PrintDevice", true));
                          }
                    }
                    remoteDevice=null;    
                } 
                catch (Exception ex)
                {
                 if(isServer)LogManager.logger.getLog().severe("Error during Processing Devices Syncdata for agent: " + parent.getAgentId());
                 AgentErrorHandler.handleException(ex);
                }                           
            }
        }
        return deletions;
    }
    
    /**
     * Merges one device from a full sync into local state, following the same structure as
     * syncThinDevice. The server branch copies every remote property over the local device without
     * keeping local status fields, and always merges alerts. The client branch can push changed
     * values to the device through SNMP, updates toner status messages, persists the local device,
     * and finally clears the remote copy's print device.
     */
    private void syncDevice(NetworkDevice remoteDevice, ObjectChangesList global, ObjectChangesList delta, IAgentHandlers parent, boolean isServer) throws Exception
    {
        NetworkDevice localDevice;  
        remoteDevice.setParent(remoteDevice);
        localDevice=getById(remoteDevice.deviceId);
        if(localDevice==null)
        {
            try
            {
                remoteDevice.printDevice.contract.deviceId=remoteDevice.deviceId;
                parent.getStoreHandler().persistDeviceFull(remoteDevice);
                parent.getStoreHandler().persistTonerChanges(remoteDevice);
                parent.getStoreHandler().persistTonerChangeRequests(remoteDevice);
                if(remoteDevice.managed)
                    parent.getDeviceHandler().getManagedDevices().add(remoteDevice);
                else
                    parent.getDeviceHandler().getUnmanagedDevices().add(remoteDevice);                    
                remoteDevice.getWriteLock(LogManager.logger.getLogSync());
                if(remoteDevice.printDevice.inputTrays!=null)
                {
                    remoteDevice.printDevice.inputTrays.sync(remoteDevice.printDevice.inputTrays,isServer);
                }
                if(remoteDevice.printDevice.outputTrays!=null)
                {
                    remoteDevice.printDevice.outputTrays.sync(remoteDevice.printDevice.outputTrays, isServer);
                }
                if(remoteDevice.printDevice.counters!=null)
                {
                    remoteDevice.printDevice.counters.sync(remoteDevice.printDevice.counters);
                }
                if(remoteDevice.printDevice.toners!=null)
                {                       
                    // Passing false as the last toner-sync argument is where this insert path
                    // differs from syncThinDevice.
                    remoteDevice.printDevice.toners.sync(remoteDevice, remoteDevice.printDevice.toners, global, delta,parent, isServer, false);                                              
                }
            }
            finally
            {
                remoteDevice.releaseWriteLock(LogManager.logger.getLogSync());
            }
        }
        else
        {    
            // The flag is captured here for the same reason as in syncThinDevice: the copy below
            // replaces localDevice.managed with the remote value.
            boolean isLocalManaged=localDevice.managed;
            if(isServer)
            {
                if(StringUtils.isNullOrEmpty(remoteDevice.printDevice.contract.contractId))
                    remoteDevice.printDevice.contract=localDevice.printDevice.contract;

                if(remoteDevice.syncPropertyChanges(localDevice, global, delta))
                {
                    remoteDevice.updateMaxTimestamp(localDevice.recordTimestamp);
                }
                localDevice.getWriteLock(LogManager.logger.getLogSync());
                try
                {                                   
                    
                   // Only extServiceTypes is kept across the copy; console, warning flags and
                   // status fields take the remote values in this path.
                   int extServiceTypes=localDevice.extServiceTypes;
                   BeanUtils.copyObject(remoteDevice, localDevice, true);
                   BeanUtils.copyObject(remoteDevice.printDevice, localDevice.printDevice, true);
                   BeanUtils.copyObject(remoteDevice.printDevice.contract, localDevice.printDevice.contract, true);
                   localDevice.extServiceTypes=extServiceTypes;
                }
                finally
                {
                    localDevice.releaseWriteLock(LogManager.logger.getLogSync());
                }
                if(remoteDevice.managed&&(!isLocalManaged))
                {
                   parent.getDeviceHandler().getUnmanagedDevices().removeById(localDevice);
                   parent.getDeviceHandler().getManagedDevices().add(localDevice);
                   parent.getLicenseHandler().applyLicense(localDevice);
                   LogManager.logger.getLog().info("Agent: " + parent.getAgentId() + " Device with ip: " + localDevice.ipAddress + " set to managed state by remote sync request");
                }
                else if(!remoteDevice.managed&&isLocalManaged)
                {
                    parent.getDeviceHandler().getManagedDevices().removeById(localDevice);
                    parent.getDeviceHandler().getUnmanagedDevices().add(localDevice);
                    localDevice.isReachable=false;
                    parent.getLicenseHandler().removeLicense(localDevice);
                    LogManager.logger.getLog().info("Agent: " + parent.getAgentId() + " Device with ip: " + localDevice.ipAddress + " set to unmanaged state by remote sync request");
                }
                localDevice.getWriteLock(LogManager.logger.getLogSync());
                try
                {
                    // Alerts are merged here regardless of extServiceTypes, unlike the server
                    // branch of syncThinDevice.
                    if(remoteDevice.printDevice.alerts!=null)
                        localDevice.printDevice.alerts.sync(remoteDevice.printDevice.alerts);
                    localDevice.printDevice.alerts.cleanCleared();
                }
                finally
                {
                    localDevice.releaseWriteLock(LogManager.logger.getLogSync());
                }
               
                // The remote object is persisted after the merge, as in syncThinDevice, while the
                // local object is updated in memory.
                parent.getStoreHandler().persistDeviceFull(remoteDevice);
                parent.getStoreHandler().persistTonerChanges(remoteDevice);
                parent.getStoreHandler().persistTonerChangeRequests(remoteDevice);  
                localDevice.getWriteLock(LogManager.logger.getLogSync());                    
                try
                {
                    if(remoteDevice.printDevice.inputTrays!=null)
                    {
                        localDevice.printDevice.inputTrays.sync(remoteDevice.printDevice.inputTrays,isServer);
                    }
                    if(remoteDevice.printDevice.outputTrays!=null)
                    {
                        localDevice.printDevice.outputTrays.sync(remoteDevice.printDevice.outputTrays,isServer);
                    }
                    if(remoteDevice.printDevice.counters!=null)
                    {
                        localDevice.printDevice.counters.sync(remoteDevice.printDevice.counters);
                    }
                    if(remoteDevice.printDevice.toners!=null)
                    {
                        localDevice.printDevice.toners.sync(remoteDevice, remoteDevice.printDevice.toners,global, delta, parent, true, false);                    
                    }
                }
                finally
                {
                    localDevice.releaseWriteLock(LogManager.logger.getLogSync());
                }
            }
            else
            {               
                // When the SNMP configuration allows data updates and the remote device is
                // managed, remote property changes are first tried on a temporary copy of the
                // local device. updateSnmpData is called only if that copy actually changes, and
                // the local device itself is not altered by this step.
                if(parent.getConfigHandler().getSnmpConfig().isAllowDataUpdate()&&remoteDevice.managed)
                {
                    NetworkDevice tempDevice;
                    tempDevice= new NetworkDevice(parent.getAgentId());
                    tempDevice.initPrintDevice();
                    BeanUtils.copyObject(localDevice, tempDevice, true); 
                    BeanUtils.copyObject(localDevice.printDevice, tempDevice.printDevice, true);                      
                    if(tempDevice.syncPropertyChanges(remoteDevice, delta, global))
                    {
                        parent.getDeviceHandler().updateSnmpData(tempDevice);
                    }
                }
                
                // The local device's write lock covers the property merge, the toner deletions and
                // the toner status updates below.
                localDevice.getWriteLock(LogManager.logger.getLogSync());
                
                
                try
                {   
                    if(localDevice.syncPropertyChanges(remoteDevice, delta, global))
                    {
                        localDevice.updateMaxTimestamp(remoteDevice.recordTimestamp);
                    }    
                    ObjectChangesList ocl = delta.getDeletions("Toner");
                    if(ocl.size()>0)
                    {
                        localDevice.printDevice.toners.syncServerDeletions(ocl, parent);
                    }     
                    
                    // Toner status messages are copied from remote to local per toner id. A toner
                    // that exists only on the remote side is ignored, and the local timestamp is
                    // updated only when the status value actually differs.
                    if((remoteDevice.printDevice.toners!=null)&&(localDevice.printDevice!=null))
                    {                        
                        for(Toner toner:remoteDevice.printDevice.toners)
                        {
                            Toner localToner=localDevice.printDevice.toners.getById(toner.tonerId);
                            // The list's own write lock is taken around each toner update, nested
                            // inside the device's write lock that is already held.
                            getWriteLock(LogManager.logger.getLogSync());
                            try
                            {
                                if((localToner!=null))
                                {
                                    if(!isServer)
                                    {
                                        if(localToner.statusMessageValue!=toner.statusMessageValue)
                                        {
                                            localToner.updateTimestamp();
                                        }                            
                                        localToner.statusMessageValue=toner.statusMessageValue;
                                        localToner.statusMessageLong=toner.statusMessageLong;
                                        localToner.statusMessageShort=toner.statusMessageShort;
                                    }

                                }
                            }
                            finally
                            {
                                releaseWriteLock(LogManager.logger.getLogSync());
                            }
                        }
                    }                   
                }
                finally
                {
                    localDevice.releaseWriteLock(LogManager.logger.getLogSync());
                }

                if(remoteDevice.managed&&(!isLocalManaged))
                {
                   parent.getDeviceHandler().getUnmanagedDevices().removeById(localDevice);
                   parent.getDeviceHandler().getManagedDevices().add(localDevice);
                   parent.getLicenseHandler().applyLicense(localDevice);
                   LogManager.logger.getLog().info("Device with ip: " + localDevice.ipAddress + " set to managed state by remote sync request");
                }
                else if(!remoteDevice.managed&&isLocalManaged)
                {
                    parent.getDeviceHandler().getManagedDevices().removeById(localDevice);
                    parent.getDeviceHandler().getUnmanagedDevices().add(localDevice);
                    localDevice.isReachable=false;
                    parent.getLicenseHandler().removeLicense(localDevice);
                    LogManager.logger.getLog().info("Device with ip: " + localDevice.ipAddress + " set to unmanaged state by remote sync request");
                }
                // The client persists its local device after all changes, whereas the server
                // branch persists the remote copy.
                parent.getStoreHandler().persistDeviceFull(localDevice);
            }
            // After an existing device is merged, the received device is left without a print
            // device; a newly inserted device keeps its own print device, because it is now the
            // stored instance.
            remoteDevice.printDevice=null;
        }
    }
}
