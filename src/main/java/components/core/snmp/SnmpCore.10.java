package components.core.snmp;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.TCounter;
import components.core.device.TCounterRow;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.definition.TCountersDefinition;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.PrinterStatus;
import components.core.device.enums.TrackingWarningFlags;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads device data over SNMP and writes it into the NetworkDevice. Each public method accepts an
 * optional SnmpRequest; when none is given it opens one and closes it again before returning.
 */
public class SnmpCore {

	private Logger snmpLog = null;
	private SnmpAPI snmpAPI;
	    
    /**
     * Fills printObj.tCounter with one row of counter values read in a single GET. If printObj is
     * null the GET still runs, but nothing is stored. This method always returns true; failures
     * surface as exceptions.
     */
    public boolean getDeviceTCounters( NetworkDevice device, PrintCounter printObj, SnmpRequest req ) 
		throws UnknownHostException, SnmpException, Exception {

    	boolean newReq = false;
    	boolean ret = true;

    	snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		if(device.snmpDebug) snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
    	
		try {
			if ( req == null ) {
				req = getNewRequest( device );
				newReq = true;
			}

			TCountersDefinition aTCountersDefinition = DefinitionCache.getInstance(
					ConfigManager.getCurrentConfig().getAgentId())
					.getTCounterDefinition(device);

			// A request passed in by the caller may still hold OIDs from an earlier call, so they
			// are cleared before this GET is built.
			req.resetOIDs();

			String oid = null;

			// Add the OIDs for the t-counters

			if( aTCountersDefinition != null ) {

				boolean newCountersAdded = false;

				for( TCounter counter: aTCountersDefinition.tCounters ) {

					oid = counter.counterOid.replace("?", ""+ device.mainDeviceIndex );

					// The definition's counterOid is overwritten with the key returned by addOID,
					// so the result lookups below use that key. The shared definition object keeps
					// the rewritten value afterwards.
					counter.counterOid = req.addOID(oid);
				}
				
				SnmpResult result = snmpAPI.snmpGet( req );
				TCounterRow aTCounterRow = new TCounterRow();
				if (printObj != null) {
					boolean anyValue = false;
					for( TCounter counter: aTCountersDefinition.tCounters ) {
						
						try {
							// The write lock is taken and released once per counter, not held for
							// the whole loop, and only after the GET has finished.
							device.getWriteLock(snmpLog);
							if( result.getResultList().containsKey( counter.counterOid ) ) {
								anyValue = true;

								counter.setRowValue( aTCounterRow,
										((SnmpPDU) result.getResultList().get( counter.counterOid )).getValueAsLong() );

								// The flag stays true once any counter name was newly registered,
								// so the names are sorted only once, after the loop.
								newCountersAdded |= AgentManager.getInstance().getDeviceHandler(
										ConfigManager.getCurrentConfig().getAgentId()).getTCounterNames().addCounter(counter);
							}
						} finally{
							device.releaseWriteLock(snmpLog);
						}
					}
					if( newCountersAdded ) {
						AgentManager.getInstance().getDeviceHandler(
								ConfigManager.getCurrentConfig().getAgentId()).getTCounterNames().sortByName();
					}
					// A row with no values is never stored, so a device that answers none of the
					// counters keeps its previous tCounter.
					if (anyValue)
						printObj.tCounter = aTCounterRow;
				}
			} 
			
		} finally {
			// Only a session opened here is closed; a caller's request stays open for reuse.
			if ( req != null && newReq )
				req.closeSession();
		} 

    	
    	return ret;
    }    
    
    /**
     * Reads uptime, states, firmware, contact, location, operator and host name in one GET. The
     * device write lock is held for the whole call, network wait included.
     */
    public boolean getDeviceStatus( NetworkDevice device, SnmpRequest req ) 
    		throws UnknownHostException, SnmpException, Exception {
    	
    	boolean newReq = false;
    	boolean ret = true;

    	snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
    	if(device.snmpDebug) snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
    	    	
		try{
		    	
    		device.getWriteLock(snmpLog);
			if ( req == null ){
				req = getNewRequest( device );
				newReq = true;
			}
	    	
			DeviceDefinition deviceDef = DefinitionCache.getInstance(
					ConfigManager.getCurrentConfig().getAgentId())
					.getDeviceDefinition(device);
					
			req.resetOIDs();
			
			String deviceUpTimeOID		 = req.addOID( deviceDef.oidDeviceUptime.replace("?", ""+ device.mainDeviceIndex) );
			String deviceStatusOID 		 = req.addOID( deviceDef.oidDeviceState.replace("?", ""+ device.mainDeviceIndex) );
			String printerStatusOid 	 = req.addOID( deviceDef.oidDevicePrinterState.replace("?", ""+ device.mainDeviceIndex) );
			String printerErrorStatusOid = req.addOID( deviceDef.oidDevicePrinterErrorState.replace("?", ""+ device.mainDeviceIndex) );
			String firmwareOid 			 = req.addOID( deviceDef.oidDeviceFirmware.replace("?", ""+ device.mainDeviceIndex) );

			// Contact, location and operator are requested only when the stored value is empty or
			// the config allows overwriting. Otherwise they are left out of the GET and the stored
			// value is not touched.
			String contactOid = "";
			String locationOid = "";
			String operatorOid = "";

			//Only overwrite if allowed or empty
			if( StringUtils.isNullOrEmpty(device.contact) || 
				ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite() )
				contactOid = req.addOID( deviceDef.oidDeviceContact.replace("?", ""+ device.mainDeviceIndex) );

			if( StringUtils.isNullOrEmpty(device.location) || 
				ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite() )
				locationOid = req.addOID( deviceDef.oidDeviceLocation.replace("?", ""+ device.mainDeviceIndex) );

			if( StringUtils.isNullOrEmpty(device.printDevice.operator) || 
				ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite() )
				operatorOid = req.addOID( deviceDef.oidPrtCurrentOperator.replace("?", ""+ device.mainDeviceIndex) );

			String deviceHostNameOid = req.addOID( deviceDef.oidDeviceHostname.replace("?", ""+ device.mainDeviceIndex) );

			SnmpResult result = snmpAPI.snmpGet( req );

			if( result.getResultList().containsKey( deviceUpTimeOID ) )
				device.upTime = ((SnmpPDU) result.getResultList().get( deviceUpTimeOID )).getValueAsLong();

			if ( result.getResultList().containsKey(deviceStatusOID ) ) {

				// An empty value maps to the unknown status rather than leaving the old status in
				// place.
				if (!((SnmpPDU) result.getResultList().get(deviceStatusOID)).isEmpty())
					device.printDevice.deviceStatus = ((SnmpPDU) result.getResultList().get( deviceStatusOID )).getValueAsInt();
				else 
					device.printDevice.deviceStatus = DeviceStatus.unknown.getValue();

			}

			if ( result.getResultList().containsKey(printerStatusOid ) ) {

				if (!((SnmpPDU) result.getResultList().get(printerStatusOid)).isEmpty()) {

					device.printDevice.printerStatus = ((SnmpPDU) result.getResultList().get( printerStatusOid )).getValueAsInt();

					//Canon device under special care
					if (!StringUtils.isNullOrEmpty(device.manufacturer) && device.isManufacturer("canon")) {
						// The Canon mapping uses deviceStatus, so the device state must be read
						// before this point.
						PrinterStatus canonStatus = PrinterStatus.getCanonStatus(device.printDevice.printerStatus, device.printDevice.deviceStatus);
						device.printDevice.printerStatus = canonStatus.getValue();
					}

				} else {
					device.printDevice.printerStatus = PrinterStatus.unknown.getValue();
				}

			}

			if ( result.getResultList().containsKey(printerErrorStatusOid ) &&
					((SnmpPDU) result.getResultList().get(printerErrorStatusOid)).getByteValue().length > 0 ){

				// Only the first byte of the error-state value is used.
				int errorStatus = ((SnmpPDU) result.getResultList().get( printerErrorStatusOid )).getByteValue()[0];
				// Java bytes are signed; masking gives 0..255, for example byte -128 becomes 128.
				errorStatus = errorStatus & 255;
				device.printDevice.errorStatus = errorStatus;
			}

			if( result.getResultList().containsKey(firmwareOid)) {

				SnmpPDU firmware = (SnmpPDU) result.getResultList().get(firmwareOid);

				if ( !firmware.isEmpty() ) {

					String firmwareString = getEncodedString(
							firmware.getValue().getBytes(), device.printDevice.encoding, true);

					// With a pattern, the whole firmware string must match and group 1 becomes the
					// version. Without a pattern, the firmware cleaner is used instead.
					if (!StringUtils.isNullOrEmpty(deviceDef.firmwarePattern)) {

						try {
							Pattern clean = Pattern.compile(deviceDef.firmwarePattern);

							Matcher fwGroups = clean.matcher(firmwareString);

							if (fwGroups.matches()) {

								device.printDevice.firmwareVersion = fwGroups.group(1); //TODO: If incorect will throw exception

							} else {
								snmpLog.warning("Failed to match device firmware : "+ firmware.getValue() + " Pattern: " + deviceDef.firmwarePattern);
								
								// A firmware string that does not match clears the version. If the
								// pattern throws, the previous version is kept.
								device.printDevice.firmwareVersion = "";
							}

						} catch (Exception e) {
							snmpLog.warning("Failed to match device firmware : "+ firmware.getValue() + " Pattern: " + deviceDef.firmwarePattern);
						}
					} else {
						device.printDevice.firmwareVersion = AgentManager.getInstance().getDefinitionHandler(
								ConfigManager.getCurrentConfig().getAgentId()).getFirmwareCleaner().
								clean(firmwareString, device.manufacturer).trim();
					}
				}
			}

			if( result.getResultList().containsKey(contactOid) && 
					((SnmpPDU) result.getResultList().get(contactOid)).getByteValue() != null ) {

				device.contact = getEncodedString( 
						((SnmpPDU) result.getResultList().get(contactOid)).getByteValue(), device.printDevice.encoding, true );
			}

			if( result.getResultList().containsKey(locationOid) && 
					((SnmpPDU) result.getResultList().get(locationOid)).getByteValue() != null ) {

				device.location = getEncodedString( 
						((SnmpPDU) result.getResultList().get(locationOid)).getByteValue(), device.printDevice.encoding, true );
			}

			if( result.getResultList().containsKey(operatorOid) && 
					((SnmpPDU) result.getResultList().get(operatorOid)).getByteValue() != null ) {

				device.printDevice.operator = getEncodedString( 
						((SnmpPDU) result.getResultList().get(operatorOid)).getByteValue(), device.printDevice.encoding, true );
			}
			
			//saves the device host name 
			if( result.getResultList().containsKey(deviceHostNameOid)) {
				
				String deviceHostName = ((SnmpPDU) result.getResultList().get(deviceHostNameOid)).getValue();
				
				// The host name is stored trimmed, and only when it is non-empty.
				if (!StringUtils.isNullOrEmpty(deviceHostName))
					device.name = deviceHostName.trim();
				
			}

			// The timestamp is set and the status warning flag cleared only after a full read
			// without exceptions.
			device.printDevice.lastDeviceStatusUpdate = new Timestamp( new Date().getTime() );
			device.trackingWarningFlags &= ~TrackingWarningFlags.Status.getValue();

		} catch ( Exception e ){
			// A timeout marks both statuses offline before rethrowing, so callers see an offline
			// device as well as the exception.
			if( e.getCause() instanceof TimeoutException ) {
				device.printDevice.deviceStatus = DeviceStatus.offline.getValue();
				device.printDevice.printerStatus = PrinterStatus.offline.getValue();
			} 
			throw e;
		} finally{
			
			if ( req != null && newReq )
				req.closeSession();

			device.releaseWriteLock(snmpLog);
		}

    	return ret;
    }
    
    /**
     * Searches client-name slots 1 to 5 for a name containing "IQ" or "KC" followed by
     * "Serverless", ignoring case. It then reads the version from the same slot. Both fields end
     * up non-null.
     */
    public boolean getSequiMeVersion( NetworkDevice device, SnmpRequest req ) 
    		throws UnknownHostException, SnmpException, Exception {
    	
    	boolean newReq = false;
    	boolean ret = true;

    	snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
    	if(device.snmpDebug) snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		try{
	    	
    		device.getWriteLock(snmpLog);

			if ( req == null ){
				req = getNewRequest( device );
				newReq = true;
			}
	    	
			DeviceDefinition deviceDef = DefinitionCache.getInstance(
					ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

			// Find the client name String that matches 'IQ' or 'KC' and 'Serverless'
			// Maximum of five attempts
			
			if ( !StringUtils.isNullOrEmpty( deviceDef.oidClientName ) ) {

				for( int i=1; i<=5; ++i ) {

					req.resetOIDs();

					// "*" in the template is replaced by the slot number being tried.
					String oid = deviceDef.oidClientName.replace("*", String.valueOf( i ) );
					String nameOid = req.addOID( oid );
					SnmpResult result = snmpAPI.snmpGet( req );

					if( result.getResultList().containsKey( nameOid ) ) {

						String name = ((SnmpPDU) result.getResultList().get( nameOid )).getValue();

						if( name.matches("(?iu).*IQ.*Serverless.*") ) {

							device.printDevice.clientName = name;

							req.resetOIDs();
							nameOid = deviceDef.oidClientVersion.replace("*", String.valueOf( i ) );
							String verOid = req.addOID( nameOid );

							result = snmpAPI.snmpGet( req );

							if( result.getResultList().containsKey( verOid ) ) {

								device.printDevice.clientVersion = ((SnmpPDU) result.getResultList().get( verOid )).getValue();
							}

							// Stops at the first matching slot, even if the version read returned
							// nothing.
							break;

						} else if( name.matches("(?iu).*KC.*Serverless.*") ) {

							device.printDevice.clientName = name;

							req.resetOIDs();
							nameOid = deviceDef.oidClientVersion.replace("*", String.valueOf( i ) );
							String verOid = req.addOID( nameOid );

							result = snmpAPI.snmpGet( req );

							if( result.getResultList().containsKey( verOid ) ) {

								device.printDevice.clientVersion = ((SnmpPDU) result.getResultList().get( verOid )).getValue();

							}

							break;
						}
					} 
				}
			}

			// Empty strings replace null so later consumers need no null checks. A value found in
			// an earlier call is kept if no slot matches now.
			if( device.printDevice.clientName == null ) {
				device.printDevice.clientName = "";
			}
			if( device.printDevice.clientVersion == null ) {
				device.printDevice.clientVersion = "";
			}

		} finally {
			if ( req != null && newReq )
				req.closeSession();

			device.releaseWriteLock(snmpLog);
		}

    	return ret;
    }
    
	/**
	 * Reads console size, then each display line with its own GET. Returns false when the first
	 * expected line could not be read.
	 */
	public boolean getDeviceConsole( NetworkDevice device, SnmpRequest req ) 
		throws UnknownHostException, SnmpException, Exception {

		boolean newReq = false;
		boolean ret = true;

		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		if(device.snmpDebug) snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		
		try {
			
			device.getWriteLock(snmpLog);
			
			if (req == null) {
				req = getNewRequest(device);
				newReq = true;
			}
	
			DeviceDefinition deviceDef = DefinitionCache.getInstance(
					ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
	
			req.resetOIDs();
	
			//Add the OIDs to get console dimensions
	
			String oid = deviceDef.oidPrtDisplayLines.replace("?", ""+ device.mainDeviceIndex );		
			String linesOid = req.addOID(oid);
	
			oid = deviceDef.oidPrtDisplayChars.replace("?", ""+ device.mainDeviceIndex );	
			String charsOid = req.addOID(oid);	
	
			SnmpResult result = snmpAPI.snmpGet(req);
	
			if( result.getResultList().containsKey(linesOid) ) {
				// If the size reads fail, the line count from an earlier call is used for the
				// loop.
				device.printDevice.console.numberOfDisplayLines = ((SnmpPDU) result.getResultList().get(linesOid)).getValueAsInt();
			}
			if( result.getResultList().containsKey(charsOid) )
				device.printDevice.console.numberOfDisplayChars = ((SnmpPDU) result.getResultList().get(charsOid)).getValueAsInt();
	
			//If reading a new console, reset it.
	
			boolean clearConsole = true;
	
			//Loop through as many lines as specified in the numberOfDisplayLines
			for( int i=1; i<= device.printDevice.console.numberOfDisplayLines ; ++i ) {
	
				req.resetOIDs();
	
				oid = deviceDef.oidPrtDisplayBuffer.replace("?", ""+ device.mainDeviceIndex ).replace("*", String.valueOf(i) );		
				String lineOid = req.addOID(oid);
	
				SnmpResult lineResult = snmpAPI.snmpGet( req );
	
				if( lineResult.getResultList().containsKey(lineOid) ) {
	
					//Clear console lines on the first line found
					if( clearConsole ) {
						device.printDevice.console.displayLines.clear();
						device.printDevice.console.updateTimestamp();
	
						device.trackingWarningFlags &= ~TrackingWarningFlags.Console.getValue();
						clearConsole = false;
					}
	
					byte[] lineBytes = ((SnmpPDU) lineResult.getResultList().get(lineOid)).getByteValue();
	
					if ( lineBytes != null ) {
	
						String cline = getEncodedString(
								lineBytes, device.printDevice.consoleEncoding, true);

						//Trim spaces and remove empty lines
						if( !StringUtils.isNullOrEmpty(cline.trim())) {
							device.printDevice.console.displayLines.add(cline.trim());
						}
					}
				} else {
					// The warning is raised only while no line has been found yet. Gaps after the
					// first line are ignored.
					if( clearConsole ) {
						device.trackingWarningFlags |= TrackingWarningFlags.Console.getValue();
						ret &= false;
					} 
				}
			}
	
			//Optional extra console line defined for some devices
			
			if( !StringUtils.isNullOrEmpty(deviceDef.oidConsoleExtraLine) ) {
				
				req.resetOIDs();

				oid = deviceDef.oidConsoleExtraLine.replace("?", ""+ device.mainDeviceIndex);
				String lineOid = req.addOID(oid);

				SnmpResult lineResult = snmpAPI.snmpGet( req );

				if( lineResult.getResultList().containsKey(lineOid) ) {
	
					byte[] lineBytes = ((SnmpPDU) lineResult.getResultList().get(lineOid)).getByteValue();
	
					if ( lineBytes != null ) {
	
						String cline = getEncodedString(
								lineBytes, device.printDevice.consoleEncoding, true);
	
						//Trim spaces and remove empty lines
						if( !StringUtils.isNullOrEmpty(cline.trim())) {
							device.printDevice.console.displayLines.add(cline.trim());
						}
					}
				} 
				
			}
	
			//Now create a time stamp for the active console status of this device
			
			if(device.printDevice.console.recordTimestamp == null) {
	
				device.printDevice.console.updateTimestamp();
	
			}
		} finally {
			
			// Here the lock is released before the session is closed, unlike the other methods.
			device.releaseWriteLock(snmpLog);
			
			if ( req != null && newReq )
				req.closeSession();

		}

    	return ret; 
	}    
}
