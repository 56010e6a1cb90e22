package components.core.snmp;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceAlertList;
import components.core.handler.LogHandler;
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
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnmpCore {

	private Logger snmpLog = null;

	private SnmpAPI snmpAPI;

	/**
	 * Captures everything after the last dot of an OID, which is taken as the row index of the
	 * alert table. For example, an OID ending in ".18.1.1.7.1.5" yields "5". An OID without a dot
	 * makes find() fail, and group(1) then throws.
	 */
	private Pattern indexPattern = Pattern.compile("^.*\\.(.*$)");
		
	/**
	 * Walks the alert table of the device, reads the details of each alert and updates the alerts of the NetworkDevice Object.
	 * 
	 * @param device
	 *            NetworkDevice Object that containes and to fetches the Information.
	 * @param session
	 *            An existing Session to the NetworkDevice
	 * @return always true
	 * 
	 * @throws Exception
	 */
	public boolean getDeviceAlerts(NetworkDevice device, SnmpRequest session) throws UnknownHostException, SnmpException, Exception {

		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		boolean success = true;
		boolean sessionCreated = false;
		SnmpResult snmpResult = null;

		try {
			// The lock is taken before the session is created. The finally block releases it on
			// every path, including an exception thrown by the walk.
			device.getWriteLock(snmpLog);
			if (session == null) {
				session = this.getNewRequest(device);
				sessionCreated = true;
			}

			// The definition is looked up for the current agent on each call, so OID templates
			// always come from the active config.
			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
			String oidUptime = "";
			String oidAlertLevel = "";
			String oidAlertTrainingLevel = "";
			String oidAlertGroup = "";
			String oidAlertGroupIndex = "";
			String oidAlertDescription = "";
			String oidAlertLocation = "";
			String oidAlertTime = "";

			session.resetOIDs();
			// The "?" is replaced by the main device index and ".*" is dropped, so the walk starts
			// at the alert code column rather than a single cell. For example, "x.?.*" with index
			// 1 becomes "x.1".
			session.addOID(deviceDefinition.oidPrtAlertCode.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*", ""));
			snmpResult = snmpAPI.snmpWalk(session);
			DeviceAlertList deviceAlertList = new DeviceAlertList(device);
			DeviceAlert deviceAlert;
			Matcher m;
			for (SnmpPDU pdu : snmpResult.getResultList().values()) {
				deviceAlert = new DeviceAlert(device);
				deviceAlert.updateDeviceId(device.deviceId);
				m = indexPattern.matcher(pdu.getOidNumber());
				m.find();
				deviceAlert.alertIndex = Integer.parseInt(m.group(1));
				deviceAlert.alertCode = pdu.getValueAsInt();
				// Each alert uses its own get request, so the OIDs of the previous alert and of
				// the walk must be cleared first.
				session.resetOIDs();

				oidUptime = session.addOID(deviceDefinition.oidDeviceUptime.replace("?", String.valueOf(device.mainDeviceIndex)));
				// Here "*" is replaced by the row index, so each OID addresses a single cell of
				// this alert's row.
				oidAlertLevel = session.addOID(deviceDefinition.oidPrtAlertServerityLevel.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
				oidAlertTrainingLevel = session.addOID(deviceDefinition.oidPrtAlertTrainingLevel.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
				oidAlertGroup = session.addOID(deviceDefinition.oidPrtAlertGroup.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
				oidAlertGroupIndex = session.addOID(deviceDefinition.oidPrtAlertGroupIndex.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
				oidAlertDescription = session.addOID(deviceDefinition.oidPrtAlertDescription.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
				oidAlertTime = session.addOID(deviceDefinition.oidPrtAlertTime.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
				oidAlertLocation = session.addOID(deviceDefinition.oidPrtAlertLocation.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
				snmpResult = snmpAPI.snmpGet(session);
				// Columns the device does not answer are skipped and keep the default values of
				// DeviceAlert.
				if (snmpResult.getResultList().containsKey(oidUptime)) {
					deviceAlert.sysUpTime = snmpResult.getResultList().get(oidUptime).getValueAsLong();
				}

				if (snmpResult.getResultList().containsKey(oidAlertLevel)) {
					// A value that cannot be read as an int becomes -1.
					deviceAlert.alertLevel = snmpResult.getResultList().get(oidAlertLevel).getValueAsInt(-1);
				}
				if (snmpResult.getResultList().containsKey(oidAlertTrainingLevel)) {
					deviceAlert.alertTrainingLevel = snmpResult.getResultList().get(oidAlertTrainingLevel).getValueAsInt(-1);
				}
				if (snmpResult.getResultList().containsKey(oidAlertGroup)) {
					deviceAlert.alertGroup = snmpResult.getResultList().get(oidAlertGroup).getValueAsInt(-1);
				}
				if (snmpResult.getResultList().containsKey(oidAlertGroupIndex)) {
					deviceAlert.alertGroupIndex = snmpResult.getResultList().get(oidAlertGroupIndex).getValueAsInt(-1);
				}
				if (snmpResult.getResultList().containsKey(oidAlertDescription)) {
					if (snmpResult.getResultList().get(oidAlertDescription).getByteValue() != null) {
						deviceAlert.alertDescription = getEncodedString(snmpResult.getResultList().get(oidAlertDescription).getByteValue(), device.printDevice.encoding, true);

					}
					else {
						deviceAlert.alertDescription = "";
					}
				}
				if (snmpResult.getResultList().containsKey(oidAlertLocation)) {
					// Location falls back to 0 rather than -1.
					deviceAlert.alertLocation = snmpResult.getResultList().get(oidAlertLocation).getValueAsInt(0);
				}
				if (snmpResult.getResultList().containsKey(oidAlertTime)) {
					// If the device time is unreadable or cannot be converted, the alert is
					// stamped with the local current time instead.
					try {
						deviceAlert.alertTime = snmpResult.getResultList().get(oidAlertTime).getValueAsLong();
						deviceAlert.calculateAlertTime();
					}
					catch (Exception e) {
						deviceAlert.alertRealTime = new Timestamp((new Date()).getTime());
					}
				}
				else {
					deviceAlert.alertRealTime = new Timestamp((new Date()).getTime());
				}

				// A missing or failing console does not stop the alert from being recorded;
				// displayText simply stays unset.
				try {
					deviceAlert.displayText = device.printDevice.console.displayText();
				}
				catch (Exception e1) {
				}
				deviceAlert.updateTimestamp();
				// With skipAlerts set, the list stays empty, but updateAlerts below is still
				// called with it.
				if (!RuntimeUtils.getInstance().skipAlerts) {
					deviceAlertList.add(deviceAlert);
				}
			}

			// Injection runs after the walk, so injected alerts are merged with the real ones
			// before the update.
			if (RuntimeUtils.getInstance().enableSNMPDataInjecting) {
				this.injectAlert(deviceAlertList, device);
			}
			// The write lock is released while updateAlerts runs and is taken again before the
			// device fields below are written. The finally block releases it once more, so each
			// get must stay paired with exactly one release.
			device.releaseWriteLock(snmpLog);
			device.printDevice.alerts.updateAlerts(deviceAlertList, ConfigManager.getCurrentConfig().getAgentId(), session, Boolean.FALSE, deviceDefinition, snmpLog);
			device.getWriteLock(snmpLog);
			device.printDevice.lastAlertsUpdate = new Timestamp((new Date()).getTime());
			// Clears only the Alerts bit and leaves the other tracking flags as they are. For
			// example, flags 0b0110 with an Alerts value of 0b0100 become 0b0010.
			device.trackingWarningFlags &= ~TrackingWarningFlags.Alerts.getValue();
		}
		finally {
			// Only a session opened by this method is closed. A session passed in by the caller
			// stays open for the caller's use.
			if (session != null && sessionCreated) {
				session.closeSession();
			}
			device.releaseWriteLock(snmpLog);
		}
		return success;
	}

	/**
	 * Builds alerts from the variables of a received trap, fetches missing descriptions from the device,
	 * updates the alerts, console and status of the device and persists them.
	 * 
	 * @param device
	 *            NetworkDevice Object the trap was received from.
	 * @param snmpResult
	 *            The received trap
	 * @param session
	 *            An existing Session to the NetworkDevice
	 * @return always true
	 * @throws Exception
	 */
	public boolean handleTrap(NetworkDevice device, SnmpResult snmpResult, SnmpRequest session) throws Exception {

		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		boolean success = true;
		int currentIndex = -1;
		Matcher m;
		int index = -1;
		boolean sessionCreated = false;

		try {
			if (session == null) {
				session = this.getNewRequest(device);
				sessionCreated = true;
			}
			// The lock is held through the whole trap handling, including the console, alert and
			// status updates and the persist call.
			device.getWriteLock(snmpLog);

			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

			String oidUptime = "";
			String oidAlertCode = "";
			String oidAlertLevel = "";
			String oidAlertTrainingLevel = "";
			String oidAlertGroup = "";
			String oidAlertGroupIndex = "";
			String oidAlertDescription = "";
			String oidAlertLocation = "";

			String oidAlertTime = "";
			DeviceAlertList deviceAlertList = new DeviceAlertList(device);
			DeviceAlert deviceAlert;

			long sysUptime = 0;
			// The uptime OID is added only to obtain its key form for matching trap varbinds. The
			// reset for the first alert discards it from the session.
			oidUptime = session.addOID(deviceDefinition.oidDeviceUptime);
			for (SnmpPDU snmpPDU : snmpResult.getResultList().values()) {
				// The trap number varbind is deliberately skipped so that it is not matched by the
				// branches below.
				if (snmpPDU.getOidNumber().contains(".1.3.6.1.6.3.1.1.4.1.0")) { // nothing, trap Number
				}
				else if (snmpPDU.getOidNumber().contains(oidUptime)) {
					// Uptime is read before the table varbinds only if the trap lists it earlier.
					// Alerts created before it is seen get an uptime of 0.
					sysUptime = snmpPDU.getValueAsLong();
				}

				else if (snmpPDU.getOidNumber().contains(".1.3.6.1.2.1.43.18.1.1.7")) { // OID from Table Alert
					
					m = indexPattern.matcher(snmpPDU.getOidNumber());
					m.find();
					index = Integer.parseInt(m.group(1));
					// Consecutive varbinds of the same row produce a single alert. The check
					// compares only with the previous row, so it relies on the trap listing a
					// row's columns together. Rows with index 0 or below are ignored.
					if (index!=currentIndex && index>0) {
						currentIndex = index;
						deviceAlert = new DeviceAlert(device);
						deviceAlert.alertByTrap = true;
						deviceAlert.updateDeviceId(device.deviceId);
						deviceAlert.alertIndex = currentIndex;
						deviceAlert.sysUpTime = sysUptime;
						deviceAlert.trapType = snmpResult.getTrapType();
						deviceAlert.privateTrapType = snmpResult.getSpecificTrapType();
						// A non-zero trap time takes precedence over the alert time column (see
						// the check below).
						deviceAlert.alertTime = snmpResult.getTrapTime();
						session.resetOIDs();
						oidAlertCode = session.addOID(deviceDefinition.oidPrtAlertCode.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
						oidAlertLevel = session.addOID(deviceDefinition.oidPrtAlertServerityLevel.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
						oidAlertTrainingLevel = session.addOID(deviceDefinition.oidPrtAlertTrainingLevel.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
						oidAlertGroup = session.addOID(deviceDefinition.oidPrtAlertGroup.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
						oidAlertGroupIndex = session.addOID(deviceDefinition.oidPrtAlertGroupIndex.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
						oidAlertLocation = session.addOID(deviceDefinition.oidPrtAlertLocation.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
						oidAlertTime = session.addOID(deviceDefinition.oidPrtAlertTime.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
						// The second reset leaves only the description OID in the session, so the
						// fallback get below fetches nothing else. The OID strings built before it
						// serve only as keys into the trap's own varbinds.
						session.resetOIDs();
						oidAlertDescription = session.addOID(deviceDefinition.oidPrtAlertDescription.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));

						if (snmpResult.getResultList().containsKey(oidAlertCode)) {
							deviceAlert.alertCode = snmpResult.getResultList().get(oidAlertCode).getValueAsInt();
						}
						if (snmpResult.getResultList().containsKey(oidAlertLevel)) {
							// These reads use getValueAsInt without a default, unlike the polling
							// path.
							deviceAlert.alertLevel = snmpResult.getResultList().get(oidAlertLevel).getValueAsInt();
						}
						if (snmpResult.getResultList().containsKey(oidAlertTrainingLevel)) {
							deviceAlert.alertTrainingLevel = snmpResult.getResultList().get(oidAlertTrainingLevel).getValueAsInt();
						}
						if (snmpResult.getResultList().containsKey(oidAlertGroup)) {
							deviceAlert.alertGroup = snmpResult.getResultList().get(oidAlertGroup).getValueAsInt();
						}
						if (snmpResult.getResultList().containsKey(oidAlertGroupIndex)) {
							deviceAlert.alertGroupIndex = snmpResult.getResultList().get(oidAlertGroupIndex).getValueAsInt();
						}
						if (snmpResult.getResultList().containsKey(oidAlertLocation)) {
							deviceAlert.alertLocation = snmpResult.getResultList().get(oidAlertLocation).getValueAsInt(0);
						}
						// With no time in the trap, the alert time column is used. If that column
						// is missing too, the local current time is used.
						if (deviceAlert.alertTime == 0) {
							if (snmpResult.getResultList().containsKey(oidAlertTime)) {
								try {
									deviceAlert.alertTime = snmpResult.getResultList().get(oidAlertTime).getValueAsLong();
									deviceAlert.calculateAlertTime();
								}
								catch (Exception e) {
									snmpLog.warning("Failed to convert Alert Time: " + snmpResult.getResultList().get(oidAlertTime).getValue());
									deviceAlert.alertRealTime = new Timestamp((new Date()).getTime());
								}
							}
							else {
								deviceAlert.alertRealTime = new Timestamp((new Date()).getTime());
							}
						}
						else {
							try {
								deviceAlert.calculateAlertTime();
							}
							catch (Exception e) {
								// This warning reads the time column from the trap, which may not
								// contain it when the trap time was used.
								snmpLog.warning("Failed to convert Alert Time: " + snmpResult.getResultList().get(oidAlertTime).getValue());
								deviceAlert.alertRealTime = new Timestamp((new Date()).getTime());
							}
						}
						if (snmpResult.getResultList().containsKey(oidAlertDescription)) {

							if (snmpResult.getResultList().containsKey(oidAlertDescription)) {
								if (snmpResult.getResultList().get(oidAlertDescription).getByteValue() != null) {
									deviceAlert.alertDescription = getEncodedString(snmpResult.getResultList().get(oidAlertDescription).getByteValue(), device.printDevice.encoding, true);
								}
								else {
									deviceAlert.alertDescription = "";
								}
							}

						}
						else {
							// The trap has no description, fetch it from the device
							snmpResult = snmpAPI.snmpGet(session);
							if (snmpResult.getResultList().containsKey(oidAlertDescription)) {
								if (snmpResult.getResultList().get(oidAlertDescription).getByteValue() != null) {
									deviceAlert.alertDescription = getEncodedString(snmpResult.getResultList().get(oidAlertDescription).getByteValue(), device.printDevice.encoding, true);
								}
								else {
									deviceAlert.alertDescription = "";
								}
							}
						}
						deviceAlert.recordTimestamp = new Timestamp((new Date()).getTime());
						// Alerts whose code is below 0, including an unset code, are logged but
						// not stored.
						if (deviceAlert.alertCode > -1) {
							deviceAlertList.add(deviceAlert);
						}
						LogHandler.getHandler(LogManager.logger).logTrap.info(
								 "SNMP TrapReceiver received Alert: " + deviceAlert.toString() +  " for Device: "+device.ipAddress);

					}
				}

			}
			// The console is read before updateAlerts and the status after it.
			// persistFetchedDeviceData then stores the results of all three.
			getDeviceConsole(device, session);
			device.printDevice.alerts.updateAlerts(deviceAlertList, ConfigManager.getCurrentConfig().getAgentId(), session, Boolean.TRUE, deviceDefinition, snmpLog);
			device.printDevice.lastAlertsUpdate = new Timestamp((new Date()).getTime());
			getDeviceStatus(device, session);
			AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).persistFetchedDeviceData(device, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
		}
		finally {
			if (session != null && sessionCreated) {
				session.closeSession();
			}
			device.releaseWriteLock(snmpLog);
		}
		return success;
	}

	/**
	 * Sets the Contact field.
	 * 
	 * @param device
	 *            NetworkDevice Object that containes and to fetches the Information.
	 * @param session
	 *            An existing Session to the NetworkDevice
	 * @return always true
	 * 
	 * @throws SnmpException
	 */
	public boolean setSNMPContact(final NetworkDevice device, SnmpRequest session) throws UnknownHostException, SnmpException, Exception {
		
		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		
		boolean success = true;
		boolean sessionCreated = false;
		SnmpResult snmpResult = null;
		
		try{
			if (session == null) {
				session = this.getNewRequest(device);
				sessionCreated = true;
			}

			String contact = "";
			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
			session.resetOIDs();
			
			// The first attempt sends the raw bytes of the contact in the platform default
			// charset. Only a wrongValue reply leads to the retry with umlauts substituted.
			session.addOIDValueByte(deviceDefinition.oidDeviceContact.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*", ""),device.contact.getBytes(), "STRING");
			snmpResult = snmpAPI.snmpSet(session);
			
			if (snmpResult.getErrorCode() == 10) { //(wrongValue = 0xA), retry without umlauts
				session.resetOIDs();
				contact = StringUtils.substituteUmlauts(device.contact);
				session.addOIDValue(deviceDefinition.oidDeviceContact.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*", ""), contact, "STRING");
				snmpResult = snmpAPI.snmpSet(session);
			}
			// Any non-empty error text, including one left by the retry, becomes an exception.
			// Otherwise the method returns true.
			if (!StringUtils.isNullOrEmpty(snmpResult.getError())) {
				throw new SnmpException("SNMPContact -> " + snmpResult.getError());
			}
		}
		finally{
			if (session != null && sessionCreated) {
				session.closeSession();
			}
		}
		return success;
	}
	

	/**
	 * Sets the Location field.
	 * 
	 * @param device
	 *            NetworkDevice Object that containes and to fetches the Information.
	 * @param session
	 *            An existing Session to the NetworkDevice
	 * @return always true
	 * 
	 * @throws SnmpException
	 */
	public boolean setSNMPLocation(final NetworkDevice device, SnmpRequest session) throws UnknownHostException, SnmpException, Exception {
		
		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		
		boolean success = true;
		boolean sessionCreated = false;
		SnmpResult snmpResult = null;
		
		try{
			if (session == null) {
				session = this.getNewRequest(device);
				sessionCreated = true;
			}

			String location = "";
			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
			session.resetOIDs();
			// The same two-step attempt as for the contact: raw bytes first, then umlauts
			// substituted on wrongValue.
			session.addOIDValueByte(deviceDefinition.oidDeviceLocation.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*", ""),device.location.getBytes(), "STRING");
			snmpResult = snmpAPI.snmpSet(session);
			if (snmpResult.getErrorCode() == 10) { //(wrongValue = 0xA), retry without umlauts
				session.resetOIDs();
				location = StringUtils.substituteUmlauts(device.location);
				session.addOIDValue(deviceDefinition.oidDeviceLocation.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*", ""), location, "STRING");
				snmpResult = snmpAPI.snmpSet(session);
			}
			if (!StringUtils.isNullOrEmpty(snmpResult.getError())) {
				throw new SnmpException("SNMPLocation -> " + snmpResult.getError());
			}
		}
		finally{
			if (session != null && sessionCreated) {
				session.closeSession();
			}
		}
		return success;
	}
	
	/**
	 * Sets the Inventory field.
	 * 
	 * @param device
	 *            NetworkDevice Object that containes and to fetches the Information.
	 * @param session
	 *            An existing Session to the NetworkDevice
	 * @return always true
	 * 
	 * @throws SnmpException
	 */
	public boolean setSNMPInventory(final NetworkDevice device, SnmpRequest session) throws UnknownHostException, SnmpException, Exception {
		
		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		
		boolean success = true;
		boolean sessionCreated = false;
		SnmpResult snmpResult = null;
		
		try{
			if (session == null) {
				session = this.getNewRequest(device);
				sessionCreated = true;
			}

			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
			session.resetOIDs();
			// Unlike contact and location, this OID is used without replacing "?" or ".*", and no
			// retry is made on wrongValue.
			session.addOIDValue(deviceDefinition.oidDeviceInventory, device.printDevice.inventoryNo, "STRING");
			snmpResult = snmpAPI.snmpSet(session);
			if (!StringUtils.isNullOrEmpty(snmpResult.getError())) {
				throw new SnmpException("SNMPInventory -> " + snmpResult.getError());
			}
		}
		finally{
			if (session != null && sessionCreated) {
				session.closeSession();
			}
		}
		return success;
	}
}
