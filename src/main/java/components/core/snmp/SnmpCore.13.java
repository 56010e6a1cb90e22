package components.core.snmp;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.PJLStatusCodes;
import components.core.device.enums.PrinterErrorStatus;
import components.core.device.enums.PrinterStatus;
import components.core.device.enums.TrackingWarningFlags;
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

/**
 * SNMP Routinen zum initialen Abrufen sämtlicher Geräte-, Status-, Konfigurations- und Zählerdaten
 */
public class SnmpCore {
	private Logger        snmpLog = null;
	private SnmpAPI       snmpAPI;

	/**
	 * Geräte Managementdaten in den Drucker schreiben; setzt alle Management Daten, die einen nicht leeren Wert besitzen.
	 *<p>
	 * @param device
	 *              Zu aktualisierendes Gerät
	 * @param request
	 *              Hereingereichter Request (optional)
	 * @return
	 *              <code>true</code>
	 *
	 * @throws Exception
	 */
	public boolean setManagementData(NetworkDevice device, SnmpRequest request)
			throws Exception {
		/** <code>result</code> wird true gesetzt wenn die Funktionsausführung erfolgreich war */
		boolean result = true;

		// This returns true without writing anything, so callers cannot tell a skipped update from
		// a completed one.
		if (!ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataUpdate())   {
			// Management Daten setzen ist deaktiviert.
			return true;
		}

		// Other device types are skipped the same way and also report true.
		if (device.deviceType != DeviceTypes.NetworkPrinter.getValue()) {
			// setManagementData ist nur bei NetworkPrintern vorgesehen.
			return true;
		}

		/** requestCreated ist true, wenn der Request zur Anfrage im Rahmen der getMethode erzeugt wird */
		boolean requestCreated = false;

		snmpLog.fine ("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		if (device.snmpDebug) {snmpLog.info ("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);}

		try {
			// The lock is taken before the request is created, and the finally block always
			// releases it.
			device.getWriteLock(snmpLog);

			if (request == null) {
				request = this.getNewWriteRequest(device);
				requestCreated = true;
			}

			/** Alle OID´s aus der letzten Abfrage der Instanz entfernen */
			request.resetOIDs();

			// The hostname is written only if the configuration allows it. Empty or null fields
			// are never sent, so they cannot clear values on the printer.
			if (!StringUtils.isNullOrEmpty(device.name)) {
				if (ConfigManager.getCurrentConfig().getSnmpConfig().isAllowHostnameSet()) {
					this.setSNMPHostname(device, request);
				}
			}

			if (!StringUtils.isNullOrEmpty(device.contact)) {
				this.setSNMPContact(device, request);
			}

			if (!StringUtils.isNullOrEmpty(device.location)) {
				this.setSNMPLocation(device, request);
			}

			if (!StringUtils.isNullOrEmpty(device.printDevice.inventoryNo)) {
				this.setSNMPInventory(device, request);
			}

			if (!StringUtils.isNullOrEmpty(device.printDevice.operator)) {
				this.setSNMPOperator(device, request);
			}

			// The pendingSet flag is cleared once all non-empty fields have been handled. If a
			// setter throws, the flag stays set.
			device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();

		} // try
		finally {
			// Only a session opened by this method is closed. A request passed in by the caller
			// stays open for further use.
			if (request != null) {
				if (requestCreated) {request.closeSession();}
			}

			device.releaseWriteLock(snmpLog);
		} // finally

		return result;
	} // setManagementData


	public boolean getKyoLocalAgentCounterData(NetworkDevice device, SnmpRequest request)
            throws SnmpException, UnknownHostException, Exception {
        /** <code>result</code> ist false, wenn irgendein Vorgang fehlschlug */
        boolean result = true;

        /** requestCreated ist true, wenn der Request zur Anfrage im Rahmen der getMethode erzeugt wird */
        boolean requestCreated = false;

        snmpLog.fine ("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        if (device.snmpDebug) {snmpLog.info ("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);}

        try    {
            if (request == null) {
                request = this.getNewRequest(device);
                requestCreated = true;
            }

            // Alle OID´s aus der letzten Abfrage der Instanz entfernen
            request.resetOIDs();

            // The definition is looked up under a fixed manufacturer and model key, not the
            // device's own values.
            DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition("KYOCERA", "KYOLOCALAGENT_165", device);

            // Each "?" in the OID template from the definition is replaced by the device's
            // mainDeviceIndex. Both lists are added to the same request, so a single snmpGet
            // answers both.
            OidRequestList monoList  = new OidRequestList(device, request, deviceDefinition.oidPrinterMono. replace("?", String.valueOf(device.mainDeviceIndex)));
            OidRequestList colorList = new OidRequestList(device, request, deviceDefinition.oidPrinterColor.replace("?", String.valueOf(device.mainDeviceIndex)));

            SnmpResult snmpResult = snmpAPI.snmpGet (request);

            PrintCounter counter = new PrintCounter();

            counter.deviceId = device.deviceId;
            counter.counterType = CounterTypes.ReadOut.getValue();

            monoList.fillResults(snmpResult);
            counter.printerMono = monoList.calcResult();

            colorList.fillResults(snmpResult);
            counter.printerColor = colorList.calcResult();

            counter.lifeCount = counter.printerMono + counter.printerTotal;

            counter.updateCounterDate();
            counter.updateCheckDate();
            counter.updateTimestamp();

            // calculateTotals needs the mono and color values filled in first, so it must stay
            // after fillResults and calcResult.
            counter.calculateTotals (deviceDefinition);

            // Here the lock is taken only after the SNMP read, so it is held just while the device
            // is updated.
            try    {
                // manuellen Lock anfordern
                device.getWriteLock(snmpLog);

                // A total of zero counts as a failed read-out. The counter is not stored, the
                // Counters warning flag is set and false is returned. lastCounterUpdate is set in
                // both cases.
                if (counter.total > 0L) {
                    device.printDevice.counters.addMaxCounter (counter);
                    device.trackingWarningFlags &= ~TrackingWarningFlags.Counters.getValue();
                } else {
                    snmpLog.warning (String.format("Unable to receive Counters for Device: %s/%s - %s/%s", device.name, device.ipAddress, device.manufacturer, device.model));
                    device.trackingWarningFlags |= TrackingWarningFlags.Counters.getValue();
                    result &= false;
                }

                // Zeitpunkt des Updates erfassen
                device.printDevice.lastCounterUpdate = new Timestamp(new Date().getTime());

            }
            finally    {
                device.releaseWriteLock(snmpLog);
            }
        }
        finally {
            if (request != null) {
                if (requestCreated) {request.closeSession();}
            }
        }

        return result;
    } // getKyoLocalAgentCounterData


    public boolean getKyoLocalAgentStatus(NetworkDevice device, SnmpRequest request)
            throws SnmpException, UnknownHostException, Exception {
        /** <code>result</code> ist false, wenn irgendein Vorgang fehlschlug */
        boolean result = true;

        /** requestCreated ist true, wenn der Request zur Anfrage im Rahmen der getMethode erzeugt wird */
        boolean requestCreated = false;

        snmpLog.fine ("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        if (device.snmpDebug) {snmpLog.info ("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);}

        try    {
            // The write lock is held for the whole SNMP round trip, so other writers wait for the
            // device to answer. The finally block releases it even if the request fails.
            device.getWriteLock(snmpLog);

            if (request == null) {
                request = getNewRequest(device);
                requestCreated = true;
            }

            // Alle OID´s aus der letzten Abfrage der Instanz entfernen
            request.resetOIDs();

            DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition("KYOCERA", "KYOLOCALAGENT_165", device);

            String firmwareVersionOid = request.addOID(deviceDefinition.oidDeviceFirmware. replace("?", String.valueOf(device.mainDeviceIndex)));
            String statusOid          = request.addOID(deviceDefinition.oidDevicePrinterState.replace("?", String.valueOf(device.mainDeviceIndex)));

            SnmpResult snmpResult = snmpAPI.snmpGet (request);

                // A missing OID in the answer leaves the stored firmware version as it was.
                if (snmpResult.getResultList().containsKey(firmwareVersionOid)) {
                    device.printDevice.firmwareVersion = ((SnmpPDU) snmpResult.getResultList().get(firmwareVersionOid)).getValue();
                }

                if (snmpResult.getResultList().containsKey(statusOid)) {
                    // The display lines are rebuilt on each poll, but only when the status OID was
                    // answered. Otherwise the old lines stay.
                    device.printDevice.console.displayLines.clear();

                    int snmpValue = ((SnmpPDU) snmpResult.getResultList().get(statusOid)).getValueAsInt(-1);
                    PJLStatusCodes code = PJLStatusCodes.get(snmpValue);
                    // Schon 'mal den Initialwert für den Drucker in einen korrekten Zustand bringen
                    device.printDevice.errorStatus = PrinterErrorStatus.unset.getValue();

                    // errorStatus was already reset to unset above, so only the error ranges in
                    // the default branch set it.
                    switch (code) {
                    case ONLINE:
                        device.printDevice.printerStatus = PrinterStatus.idle.getValue();
                        device.printDevice.deviceStatus  = DeviceStatus.running.getValue();
                        break;
                    case OFFLINE:
                        device.printDevice.printerStatus = PrinterStatus.offline.getValue();
                        device.printDevice.deviceStatus  = DeviceStatus.offline.getValue();
                        break;
                    case BUSY:
                        device.printDevice.printerStatus = PrinterStatus.printing.getValue();
                        device.printDevice.deviceStatus  = DeviceStatus.running.getValue();
                        device.printDevice.console.displayLines.add("Belegt....");
                        break;
                    // Only the display line is set here. printerStatus and deviceStatus keep their
                    // values from the last poll, and errorStatus stays unset.
                    case TONERLOW:
                        device.printDevice.console.displayLines.add("Toner fast leer....");
                        break;
                    case POWERSAFE:
                        device.printDevice.printerStatus = PrinterStatus.idle.getValue();
                        device.printDevice.deviceStatus  = DeviceStatus.running.getValue();
                        device.printDevice.console.displayLines.add("Ruhemodus....");
                        break;
                    default:
                        // Status codes not named in PJLStatusCodes are sorted by range: 42xxx and
                        // 44xxx are shown as a paper jam, and 5xxxx as a hardware fault needing
                        // service. Any other code sets all three status fields to unknown.
                        if (snmpValue >= 42000 && snmpValue < 43000) {
                            device.printDevice.printerStatus = PrinterStatus.offline.getValue();
                            device.printDevice.deviceStatus  = DeviceStatus.warning.getValue();
                            device.printDevice.errorStatus   = PrinterErrorStatus.jammed.getValue();
                            device.printDevice.console.displayLines.add("Papierstau....");
                        } else if (snmpValue >= 44000 && snmpValue < 45000) {
                            device.printDevice.printerStatus = PrinterStatus.offline.getValue();
                            device.printDevice.deviceStatus = DeviceStatus.warning.getValue();
                            device.printDevice.errorStatus = PrinterErrorStatus.jammed.getValue();
                            device.printDevice.console.displayLines.add("Papierstau....");
                        } else if (snmpValue >= 50000 && snmpValue < 60000) {
                            device.printDevice.printerStatus = PrinterStatus.offline.getValue();
                            device.printDevice.deviceStatus = DeviceStatus.down.getValue();
                            device.printDevice.errorStatus = PrinterErrorStatus.serviceRequested.getValue();
                            device.printDevice.console.displayLines.add("Hardwarefehler....");
                        } else {
                            device.printDevice.printerStatus = PrinterStatus.unknown.getValue();
                            device.printDevice.deviceStatus  = DeviceStatus.unknown.getValue();
                            device.printDevice.errorStatus   = PrinterErrorStatus.unknown.getValue();
                        }
                        break;
                    }
                }
        }
        finally {
            if (request != null) {
                if (requestCreated) {request.closeSession();}
            }

            device.releaseWriteLock(snmpLog);
        }

        return result;
    } // getKyoLocalAgentStatus


    /**
     * Sucht in den Hex-Bytes den Eintrag <code>pjlSearchVar</code>; an der Position <code>bytePtr</code> dahinter
     * steht die Länge des Wertes, die folgenden Bytes ergeben den Wert. Liefert -99999, wenn nichts gefunden wurde.
     */
    private long getPointerValueBrother(String[] pjlContent, String pjlSearchVar, int bytePtr) {
        // -99999 is the "not found" marker, so callers can tell a missing entry from a real value
        // of zero.
        long result = -99999;

        int outerLoopIdx = 0;

        // The content is a chain of records, each a tag byte, then bytePtr-1 further bytes, then a
        // length byte, then that many value bytes. The loop jumps from tag to tag and never visits
        // value bytes as tags.
        while (outerLoopIdx < pjlContent.length) {
            int hexValue = Integer.parseInt(pjlContent[outerLoopIdx], 16);
            if (hexValue == Integer.parseInt(pjlSearchVar, 16)) {
                String hexNumberString = "";
                // bytePosIdx points at the length byte of the matched record. The value bytes
                // follow directly after it.
                int bytePosIdx = outerLoopIdx + bytePtr;
                int innerLoopIdx = bytePosIdx + 1;
                // The value bytes are joined as hex text in their given order, so the first byte
                // is the most significant. With a length of 0 the string stays empty and parseInt
                // throws NumberFormatException.
                while (innerLoopIdx <= (bytePosIdx + (Integer.parseInt(pjlContent[bytePosIdx], 16)))) {
                    hexNumberString += pjlContent[innerLoopIdx];
                    innerLoopIdx++;
                }
                // A value above 7FFFFFFF, or longer than 8 hex digits, makes Integer.parseInt
                // throw, although the result is a long.
                result = Integer.parseInt(hexNumberString, 16);
                break;
            }
            // This skips to the next tag. Example with bytePtr 1 and content 01 02 00 10 05 01 2A,
            // searching for 05: at index 0 the length byte is 02, so the next tag is at 0+1+2+1 =
            // 4. There tag 05 matches, its length byte 01 sits at index 5, and the value 2A gives
            // 42. If the chain runs past the array end, an ArrayIndexOutOfBoundsException is
            // thrown.
            outerLoopIdx += bytePtr + Integer.parseInt(pjlContent[outerLoopIdx + bytePtr], 16) + 1;
        }

        return result;
    } // getPointerValueBrother

} // class SnmpCore
