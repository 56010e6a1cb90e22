package components.core.snmp;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.device.Cover;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.definition.CustomTonerLevel;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.CapacityUnitTypes;
import components.core.device.enums.MediaUnitTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.handler.LogHandler;
import components.core.manager.ConfigManager;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnmpCore
{
  private Logger snmpLog = null;
  private SnmpAPI snmpAPI;

  private Pattern indexPattern = Pattern.compile("^.*\\.(.*$)");

	/**
	 * Get a device supply description update 
	 * 
	 * @param device - Device information
	 * @param sup - toner information of the device
   * @param storageRequest snmp request object
   * @param def snmp device definition
	 * @throws Exception in case of an general error
	 */
	public void updateSupplyDescription(NetworkDevice device, SnmpRequest storageRequest, Toner sup, DeviceDefinition def) throws Exception
	{    
		SnmpResult snmpResult = null;
    SnmpRequest snmpRequest = null;
    CustomTonerLevel custLevel = null;
    boolean privateRequest = false;
    
    try
    {
      if (storageRequest == null)
      {
        snmpRequest = getNewRequest(device);
        privateRequest = true;
      }
      else
      {
        snmpRequest = storageRequest;
      }
      
      if (def == null)
      {
        // Without a definition from the caller, the one cached for the current agent and this
        // device is used.
        def = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
      }

      // OID for single supply get with real oid
      custLevel = def.getCustomTonerLevel(sup.tonerIndex);
      
      // OIDs from an earlier use of a shared request must be cleared, or the get would also fetch
      // them.
      snmpRequest.resetOIDs();
      
      // The OID template is filled in with "?" as the main device index and "*" as the supply
      // index, e.g. "x.?.y.*" with device 1 and supply 3 becomes "x.1.y.3".
      String tonerDescOID = def.oidTonerDescription.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(sup.tonerIndex));
      if (custLevel != null)
      {
        if (!StringUtils.isNullOrEmpty(custLevel.oidTonerDescription))
        {
          // A custom description OID is already complete for its supply, so only the "?" device
          // index is substituted, never "*".
          tonerDescOID = custLevel.oidTonerDescription.replace("?", String.valueOf(device.mainDeviceIndex));
        }
        else if (!StringUtils.isNullOrEmpty(custLevel.tonerDescription))
        {
          // A fixed description from the custom level replaces the SNMP lookup: the OID is blanked
          // and the configured text is stored directly.
          tonerDescOID = "";
          sup.tonerDescription = custLevel.tonerDescription;
        }
      }
      String key = snmpRequest.addOID(tonerDescOID);      
      
      snmpResult = this.snmpAPI.snmpGet(snmpRequest);
      if (snmpResult.getResultList().containsKey(key))
      {
        String tonerDescription = getEncodedString(((SnmpPDU)snmpResult.getResultList().get(key)).getByteValue(), device.printDevice.encoding, true);
        if (!StringUtils.isNullOrEmpty(tonerDescription))
        {
        	String cleanDesc = cleanTonerDescription(device, tonerDescription);
        	// The part is reassigned only when the text really changes, ignoring case, so a
        	// repeated poll with the same description causes no reassignment.
        	if (!sup.tonerDescription.equalsIgnoreCase(cleanDesc))
        	{
        		sup.tonerDescription = cleanDesc;
        		device.reassignPart(sup);
        	}
        }
        else if (!StringUtils.isNullOrEmpty(sup.tonerDescription))
        {
          snmpLog.warning(String.format("Ignoring invalid SupplyDescription: %s received for Device: %s/%s - %s/%s and Supply %d - %s",
          tonerDescription, 
          device.name, device.ipAddress, 
          device.manufacturer, device.model, 
          sup.tonerIndex, sup.tonerDescription));
        }
        // The supply timestamp is refreshed whenever the device answered for the key, even if the
        // description was kept.
        sup.updateTimestamp();
      }
    }
    finally
    {
      // A request passed in by the caller stays open for reuse; only a session opened here with
      // getNewRequest is closed.
      if ((snmpRequest != null) && (privateRequest))
      {
        snmpRequest.closeSession();
      }
      // The write lock is released here although this method never takes it, so the caller must
      // hold the device write lock before calling.
      device.releaseWriteLock(snmpLog);
    }
	}

	
	/**
	 * Get a device cover information of the device with the given ip
	 * 
	 * @param device - Device Parameter
	 * @param storageRequest - SNMP Adapter to be used
	 * @return true on success, else false
	 * @throws UnknownHostException
	 * @throws SnmpException
	 * @throws Exception in case of an general error
	 */
	public boolean getDeviceCovers(NetworkDevice device, SnmpRequest storageRequest) throws UnknownHostException, SnmpException, Exception
	{
		SnmpResult result;
		boolean processOK = false;
    boolean privateRequest = false;
    SnmpRequest snmpRequest = null;
    
    snmpLog.fine("Executing "+TraceUtils.getMethodName(0)+" for Device: "+device.ipAddress);
    if (device.snmpDebug)
    {
      snmpLog.info("Executing "+TraceUtils.getMethodName(0)+" for Device: "+device.ipAddress);
    }
    
    try
    {
    	// The lock is taken inside the try so the finally block always releases it, even if
    	// getting a request or the definition throws.
    	device.getWriteLock(snmpLog);
    	if (storageRequest == null)
    	{
    		snmpRequest = getNewRequest(device);
    		privateRequest = true;
    	}
    	else
    	{
    		snmpRequest = storageRequest;
    	}
    	DeviceDefinition def = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
    	
			// get covers
    	snmpRequest.resetOIDs();
			// Dropping ".*" turns the per-cover template into its table root so the walk returns
			// every cover row.
			snmpRequest.addOID(def.oidCoverDescription.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*", ""));
			result = this.snmpAPI.snmpWalk(snmpRequest);
			Cover cover;
			Matcher matcher;
			int idx;
			for (SnmpPDU v : (Collection<SnmpPDU>) (Collection) result.getResultList().values ())
			{
				cover = new Cover();
				cover.deviceId = device.deviceId;
				
					// get index
					matcher = indexPattern.matcher(v.getOidNumber());
					matcher.find();
					idx = Integer.parseInt(matcher.group(1));
					
					cover.coverIndex = idx;
					cover.coverDescription = StringUtils.cleanMibString(v.getValue());
					cover.updateTimestamp();
					
					// Rows with index -1 are skipped, but they still count as a successful read
					// below.
					if (cover.coverIndex != -1) //invalid values
					{
						device.printDevice.covers.addReplace(cover);
					}
	
					// This stays false when the walk returns no rows, so an empty cover table is
					// reported as failure.
					processOK = true;
			}
			
			// The covers warning flag is cleared even when the walk found nothing; only an
			// exception leaves it set.
			device.trackingWarningFlags &= ~TrackingWarningFlags.Covers.getValue();
    }
    finally
    {
      if ((snmpRequest != null) && (privateRequest))
      {
        snmpRequest.closeSession();
      }
      device.releaseWriteLock(snmpLog);
    }
	    
		return processOK;
	}

	/**
	 * Get a specific device cover status
	 * 
	 * @param device - Device Parameter
	 * @param storageRequest - SNMP Adapter to be used
	 * @throws UnknownHostException
	 * @throws SnmpException
	 * @throws Exception - in case of an general exception
	 */
	public boolean getDeviceCoversStatus(NetworkDevice device, SnmpRequest storageRequest) throws UnknownHostException, SnmpException, Exception
	{
		SnmpResult result;
		SnmpRequest snmpRequest = null;
    boolean privateRequest = false;
    // This is never set to false, so the method returns true unless an exception is thrown.
    boolean processOK = true;
    
    snmpLog.fine("Executing "+TraceUtils.getMethodName(0)+" for Device: "+device.ipAddress);
    if (device.snmpDebug)
    {
      snmpLog.info("Executing "+TraceUtils.getMethodName(0)+" for Device: "+device.ipAddress);
    }
    
    try
    {
    	device.getWriteLock(snmpLog);
    	if (storageRequest == null)
    	{
    		snmpRequest = getNewRequest(device);
    		privateRequest = true;
    	}
    	else
    	{
    		snmpRequest = storageRequest;
    	}
    	DeviceDefinition def = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
    	
    	// Only covers already stored by getDeviceCovers are queried, so that walk has to run
    	// first.
    	for (Cover cover : (Iterable<Cover>) device.printDevice.covers)
    	{
    		snmpRequest.resetOIDs();
    		
    		// get single cover
    		String key = snmpRequest.addOID(def.oidCoverState.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(cover.coverIndex)));
    		result = snmpAPI.snmpGet(snmpRequest);
    		// A cover missing from the reply keeps its previous status but still gets a new
    		// timestamp.
    		if (result.getResultList().containsKey(key))
    		{
    			cover.coverStatus = ((SnmpPDU)result.getResultList().get(key)).getValueAsInt();
    		}
    			
    		device.printDevice.lastCoverStatusUpdate = new Timestamp((new Date()).getTime());
    		cover.recordTimestamp = new Timestamp((new Date()).getTime());
    	}
    	
    	device.trackingWarningFlags &= ~TrackingWarningFlags.CoverStates.getValue();
    }
    finally
    {
      if ((snmpRequest != null) && (privateRequest))
      {
        snmpRequest.closeSession();
      }
      device.releaseWriteLock(snmpLog);
    }
	    
		return processOK;
	}

	/**
	 * Get a specific device input tray information
	 * 
	 * @param device - Device Parameter
	 * @param storageRequest - SNMP Adapter to be used
	 * @throws UnknownHostException
	 * @throws SnmpException
	 * @throws Exception - in case of an general exception
	 */
	public boolean getDeviceInputTrays(NetworkDevice device, SnmpRequest storageRequest) throws UnknownHostException, SnmpException, Exception
	{
		SnmpResult result;
    SnmpRequest snmpRequest = null;
    boolean privateRequest = false;
    boolean traysOK = true;
    
    snmpLog.fine("Executing "+TraceUtils.getMethodName(0)+" for Device: "+device.ipAddress);
    if (device.snmpDebug)
    {
      snmpLog.info("Executing "+TraceUtils.getMethodName(0)+" for Device: "+device.ipAddress);
    }
    
    try
    {
    	device.getWriteLock(snmpLog);
    	if (storageRequest == null)
    	{
    		snmpRequest = getNewRequest(device);
    		privateRequest = true;
    	}
    	else
    	{
    		snmpRequest = storageRequest;
    	}
    	
    	DeviceDefinition def = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
    	
			// get tray indice
    	snmpRequest.resetOIDs();
			// As with covers, removing ".*" gives the tray type table root, and each walked row
			// yields one tray.
			snmpRequest.addOID(def.oidInputTrayType.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*", ""));
			result = this.snmpAPI.snmpWalk(snmpRequest);
			Matcher matcher;
			for (SnmpPDU v : (Collection<SnmpPDU>) (Collection) result.getResultList().values ())
			{
				InputTray tray = new InputTray(ConfigManager.getCurrentConfig().getAgentId());
				tray.updateTimestamp();
				tray.deviceId = device.deviceId;
				
				tray.trayTyp = v.getValueAsInt();
				
				// get index
				matcher = indexPattern.matcher(v.getOidNumber());
				matcher.find();
				tray.trayIndex = Integer.parseInt(matcher.group(1));
				
				// A type or index of -1 marks the row invalid: the tray is not stored, the warning
				// flag is set and the result becomes false.
				if ((tray.trayTyp == -1) || (tray.trayIndex == -1)) //invalid values
				{
					snmpLog.warning(String.format("Unable to receive InputTrays for Device: %s/%s - %s/%s", 
						device.name, device.ipAddress, 
						device.manufacturer, device.model));
					device.trackingWarningFlags |= TrackingWarningFlags.InputTrays.getValue();
					traysOK = traysOK & false;
				}
				else
				{
					device.printDevice.inputTrays.addReplace(tray);
					// A later valid row clears the flag again, so the flag reflects only the last
					// row checked.
					device.trackingWarningFlags &= ~TrackingWarningFlags.InputTrays.getValue();	
				}
			}
			
			// The loop covers every stored tray, including ones kept from earlier polls that the
			// walk no longer returned.
			for (InputTray tray : (Iterable<InputTray>) device.printDevice.inputTrays)
			{
				snmpRequest.resetOIDs();
				
				String key1 = snmpRequest.addOID(def.oidInputTrayDescription.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(tray.trayIndex)));
    		String key2 = snmpRequest.addOID(def.oidInputTrayName.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(tray.trayIndex)));
    		String key3 = snmpRequest.addOID(def.oidInputTrayCapacityUnit.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(tray.trayIndex)));
    		String key4 = snmpRequest.addOID(def.oidInputTrayMaxLevel.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(tray.trayIndex)));
    		String key5 = snmpRequest.addOID(def.oidInputTrayVendorName.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(tray.trayIndex)));
    		String key6 = snmpRequest.addOID(def.oidInputTrayModel.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(tray.trayIndex)));
    		String key7 = snmpRequest.addOID(def.oidInputTrayVersion.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(tray.trayIndex)));
    		String key8 = snmpRequest.addOID(def.oidInputTraySerialNo.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(tray.trayIndex)));
    		String key9 = snmpRequest.addOID(def.oidInputTrayDimUnit.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(tray.trayIndex)));
    		String key10 = snmpRequest.addOID(def.oidInputTrayDimMaxX.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(tray.trayIndex)));
    		String key11 = snmpRequest.addOID(def.oidInputTrayDimMaxY.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(tray.trayIndex)));
    		
    		result = snmpAPI.snmpGet(snmpRequest);
    		
    		// first set of information
    		if (result.getResultList().containsKey(key1))
				{
					tray.trayDesc = StringUtils.cleanMibString(((SnmpPDU)result.getResultList().get(key1)).getValue());
				}
				if (result.getResultList().containsKey(key2))
				{
					tray.trayName = StringUtils.cleanMibString(((SnmpPDU)result.getResultList().get(key2)).getValue());
				}
				if (result.getResultList().containsKey(key3))
				{
					// Unknown unit codes, or unreadable values read as -1, give null and leave the
					// stored unit unchanged.
					CapacityUnitTypes unit = CapacityUnitTypes.get(((SnmpPDU)result.getResultList().get(key3)).getValueAsInt(-1));
					if (unit != null)
					{
						tray.trayCapacityUnitType = unit.getValue();
					}
				}
				if (result.getResultList().containsKey(key4))
				{
					tray.trayMaxLevel = ((SnmpPDU)result.getResultList().get(key4)).getValueAsInt();
				}
				if (result.getResultList().containsKey(key5))
				{
					tray.trayVendorName = StringUtils.cleanMibString(((SnmpPDU)result.getResultList().get(key5)).getValue());
				}
				if (result.getResultList().containsKey(key6))
				{
					tray.trayModel = StringUtils.cleanMibString(((SnmpPDU)result.getResultList().get(key6)).getValue());
				}
				if (result.getResultList().containsKey(key7))
				{
					tray.trayVersion = StringUtils.cleanMibString(((SnmpPDU)result.getResultList().get(key7)).getValue());
				}
				if (result.getResultList().containsKey(key8))
				{
					tray.traySerialNo = StringUtils.cleanMibString(((SnmpPDU)result.getResultList().get(key8)).getValue());
				}
				if (result.getResultList().containsKey(key9))
				{
					MediaUnitTypes unit = MediaUnitTypes.get(((SnmpPDU)result.getResultList().get(key9)).getValueAsInt(-1));
					if (unit != null)
					{
						tray.trayDimensionUnitType = unit.getValue();
					}
				}
				if (result.getResultList().containsKey(key10))
				{
					tray.trayDimMaxX = ((SnmpPDU)result.getResultList().get(key10)).getValueAsInt();
				}
				if (result.getResultList().containsKey(key11))
				{
					tray.trayDimMaxY = ((SnmpPDU)result.getResultList().get(key11)).getValueAsInt();
				}
				
				tray.updateTimestamp();
			}
			
			// The InputTrays flag is cleared here even after invalid rows, so a warning set above
			// does not outlast a successful call; the return value still reports them.
			device.trackingWarningFlags &= ~TrackingWarningFlags.InputTrays.getValue();
    }
    finally
    {
      if ((snmpRequest != null) && (privateRequest))
      {
        snmpRequest.closeSession();
      }
      device.releaseWriteLock(snmpLog);
    }
    
		return traysOK;
	}

	
	/**
	 * Reads the changing state of each stored tray, such as level, status, media and chosen size,
	 * then recalculates its level. Trays must first be loaded by getDeviceInputTrays.
	 */
	public boolean getDeviceInputTraysLevels(NetworkDevice device, SnmpRequest storageRequest) throws UnknownHostException, SnmpException, Exception
	{
		SnmpResult result = null;
    SnmpRequest snmpRequest = null;
    boolean privateRequest = false;
    // This is never set to false, so the method returns true unless an exception is thrown.
    boolean levelsOK = true;
    
    snmpLog.fine("Executing "+TraceUtils.getMethodName(0)+" for Device: "+device.ipAddress);
    if (device.snmpDebug)
    {
      snmpLog.info("Executing "+TraceUtils.getMethodName(0)+" for Device: "+device.ipAddress);
    }
    
    try
    {
    	device.getWriteLock(snmpLog);
    	if (storageRequest == null)
    	{
    		snmpRequest = getNewRequest(device);
    		privateRequest = true;
    	}
    	else
    	{
    		snmpRequest = storageRequest;
    	}
    	
    	DeviceDefinition def = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
    	
			for (InputTray tray : (Iterable<InputTray>) device.printDevice.inputTrays)
			{
				snmpRequest.resetOIDs();
				
				String key1 = snmpRequest.addOID(def.oidInputTrayLevel.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(tray.trayIndex)));
    		String key2 = snmpRequest.addOID(def.oidInputTrayStatus.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(tray.trayIndex)));
    		String key3 = snmpRequest.addOID(def.oidInputTrayMediaName.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(tray.trayIndex)));
    		String key4 = snmpRequest.addOID(def.oidInputTrayMediaColor.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(tray.trayIndex)));
    		String key5 = snmpRequest.addOID(def.oidInputTrayMediaType.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(tray.trayIndex)));
    		String key6 = snmpRequest.addOID(def.oidInputTrayDimChoosenX.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(tray.trayIndex)));
    		String key7 = snmpRequest.addOID(def.oidInputTrayDimChoosenY.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(tray.trayIndex)));
    		
    		result = snmpAPI.snmpGet(snmpRequest);
    		
    		// second set of information
    		if (result.getResultList().containsKey(key1))
				{
					tray.trayLevel = ((SnmpPDU)result.getResultList().get(key1)).getValueAsInt();
				}
				if (result.getResultList().containsKey(key2))
				{
					tray.trayStatus = ((SnmpPDU)result.getResultList().get(key2)).getValueAsInt();
				}
				if (result.getResultList().containsKey(key3))
				{
					tray.trayMediaName = StringUtils.cleanMibString(((SnmpPDU)result.getResultList().get(key3)).getValue());
				}
				if (result.getResultList().containsKey(key4))
				{
					tray.trayMediaColor = StringUtils.cleanMibString(((SnmpPDU)result.getResultList().get(key4)).getValue());
				}
				if (result.getResultList().containsKey(key5))
				{
					tray.trayMediaType = StringUtils.cleanMibString(((SnmpPDU)result.getResultList().get(key5)).getValue());
				}
				if (result.getResultList().containsKey(key6))
				{
					tray.trayDimChoosenX = ((SnmpPDU)result.getResultList().get(key6)).getValueAsInt();
				}
				if (result.getResultList().containsKey(key7))
				{
					tray.trayDimChoosenY = ((SnmpPDU)result.getResultList().get(key7)).getValueAsInt();
				}
				
				// The level is recalculated after all fields are read, so it uses the new level
				// and maximum values.
				tray.calcTrayLevel(device, snmpLog);
				device.printDevice.lastInputTrayLevelUpdate = new Timestamp((new Date()).getTime());
				tray.recordTimestamp = new Timestamp((new Date()).getTime());
				
				// The tray level log exists only when that logger is configured, hence the null
				// check.
				if (LogHandler.getHandler(LogManager.logger).logTrayLevels != null)
				{
	        LogHandler.getHandler(LogManager.logger).logTrayLevels.info("TrayLevel for device: "+device.getDeviceLogShort()+" Tray: "+tray.trayName+" Level: "+tray.trayLevel+"/"+tray.trayPercentLevel);
	      }
				
				// The flag is cleared only inside the loop, so a device with no stored trays keeps
				// its level warning.
				device.trackingWarningFlags &= ~TrackingWarningFlags.InputTrayLevels.getValue();
			}
    }
    finally
    {
      if ((snmpRequest != null) && (privateRequest))
      {
        snmpRequest.closeSession();
      }
      device.releaseWriteLock(snmpLog);
    }
    
		return levelsOK;
	}

}
