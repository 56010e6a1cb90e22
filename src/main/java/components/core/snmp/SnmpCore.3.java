package components.core.snmp;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.common.events.FleetEventTypes;
import components.core.device.NetworkDevice;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import java.net.UnknownHostException;
import java.util.logging.Logger;

public class SnmpCore
{
    private Logger snmpLog = null;

    private SnmpAPI snmpAPI = null;

    private DeviceDefinition defaultDefinition;


    /**
     * Checks that the device answering at this address is still the one on record, first by MAC
     * and then by serial number. It returns true or throws, so a caller never sees false. A passed
     * request is reused; when it is null a session is opened and closed here.
     */
    public boolean validateDevice(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception
    {
        snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        if (device.snmpDebug)
        {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

        boolean macValid = false;
        boolean snValid = false;
        boolean localRequest = false;

        try
        {
            if (request == null)
            {
                localRequest = true;
                request = getNewRequest(device);
            }

            // Kyocera local agents give no real MAC, so an ip_hostname string from
            // getKyoLocalAgentMacAddress is compared in its place.
            String checkMac = "";
            if (device.deviceType == DeviceTypes.KyoLocalAgent.getValue())
            {
                checkMac = getKyoLocalAgentMacAddress(device, request);
            }
            else
            {
                checkMac = getDeviceMacAddress(device, request);
            }

            // An empty MAC is a separate case from a mismatch: the MacValidateException flags are
            // (false, true) here and (true, false) for a real mismatch.
            if (StringUtils.isNullOrEmpty(checkMac))
            {
                throw new SnmpException("Mac validation not possible for device: " + device.ipAddress + ". Device updating will be suspended.", new MacValidateException(false, true, device.macAddress, checkMac));
            }

            if (checkMac.equals(device.macAddress))
            {
                macValid = true;
            }
            else if (StringUtils.isNullOrEmpty(device.macAddress))
            {
                device.macAddress = checkMac;
                macValid = true;
            }
            else if (device.macAddress.equalsIgnoreCase(device.hostName))
            {
                device.macAddress = checkMac;
                macValid = true;
            }

            String checkSN = getDeviceSerialNo(device, request);
            // An empty serial from the device cannot be checked, so it counts as valid and does
            // not block the update.
            if (!StringUtils.isNullOrEmpty(checkSN))
            {
                if (!StringUtils.isNullOrEmpty(device.printDevice.serialNo))
                {
                    if (checkSN.trim().equals(device.printDevice.serialNo.trim()))
                    {
                        snValid = true;

                    }
                    else
                    {
                        // For LEXMARK, a stored serial that contains the one read is shortened to
                        // the read value. For example, stored "X1ABC123" and read "ABC123" leave
                        // "ABC123".
                        if (device.isManufacturer("LEXMARK") && device.printDevice.serialNo.trim().contains(checkSN.trim()))
                        {
                            device.printDevice.serialNo = checkSN;
                            snValid = true;
                        }

                        // For SHARP, a stored serial with a trailing "00" matches when the rest
                        // equals the read value. For example, stored "5012300" becomes "50123".
                        if (device.isManufacturer("SHARP") && device.printDevice.serialNo.trim().endsWith("00"))
                        {
                            String sn = device.printDevice.serialNo.substring(0, device.printDevice.serialNo.length() - 2);
                            if (checkSN.trim().equals(sn.trim()))
                            {
                                device.printDevice.serialNo = checkSN;
                                snValid = true;
                            }
                        }
                    }
                }
                else if (macValid)
                {
                    device.printDevice.serialNo = checkSN;
                    snValid = true;
                }
            }
            else
            {
                // Not able to Validate SerialNo, ignore it and process rest
                snValid = true;
            }

            if (!macValid || !snValid)
            {
                // The validation event is raised once per failure spell. The deviceValidation bit
                // suppresses repeats and is only cleared after a later successful validation.
                if ((device.eventState & FleetEventTypes.deviceValidation.getFlag()) != FleetEventTypes.deviceValidation.getFlag())
                {
                    try
                    {
                        AgentManager.getInstance().getEventHandler(ConfigManager.getCurrentConfig().getAgentId()).addDeviceValidation(device, device.macAddress, checkMac, device.printDevice.serialNo, checkSN);
                        // The bit is set only after the event was added, so a failed add is
                        // retried on the next validation.
                        device.eventState = device.eventState | FleetEventTypes.deviceValidation.getFlag();
                    }
                    catch (Exception e)
                    {
                        AgentErrorHandler.handleException(e, device);
                    }
                }
                device.trackingWarningFlags = device.trackingWarningFlags | TrackingWarningFlags.DeviceValidate.getValue();

                // The MAC failure is reported first when both MAC and serial fail.
                if (!macValid)
                {
                    throw new SnmpException("Mac validation failed for device: " + device.ipAddress + ". Mac expected: " + device.macAddress + " Mac received: " + checkMac, new MacValidateException(true, false, device.macAddress, checkMac));
                }
                else
                {
                    throw new SnmpException("SerialNo validation failed for device: " + device.ipAddress + ". SerialNo expected: " + device.printDevice.serialNo + " SerialNo received: " + checkSN, new MacValidateException(true, false, device.printDevice.serialNo, checkSN));
                }
            }
            else
            {
                // On success both the warning flag and the event bit are cleared, so the next
                // failure raises a new event.
                device.trackingWarningFlags = device.trackingWarningFlags & (~TrackingWarningFlags.DeviceValidate.getValue());
                device.eventState = device.eventState & (~FleetEventTypes.deviceValidation.getFlag());
            }
        }
        finally
        {
            // Only a session opened by this method is closed here; a caller's request stays open
            // so it can be reused for later queries.
            if ((request != null) && (localRequest))
            {
                request.closeSession();
            }
        }

        return true;
    }

    /**
     * Walks interfaces 1..N and returns the last one whose type is 6 or 7 and whose operational or
     * admin state is 1. It returns 0 when none match or the interface count is missing. The loop
     * does not stop at the first match.
     */
    public int getDeviceNetInterfaceIndex(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception
    {
        snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        if (device.snmpDebug)
        {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

        int netIdx = 0;
        boolean localRequest = false;

        try
        {
            if (request == null)
            {
                localRequest = true;
                request = getNewRequest(device);
            }

            // The warning is set up front and only cleared when a matching interface is found, so
            // any early exit or exception leaves it set.
            device.trackingWarningFlags = device.trackingWarningFlags | TrackingWarningFlags.NetInterface.getValue();

            request.resetOIDs();
            String numOfInterfacesOID = request.addOID(defaultDefinition.oidDeviceNumberOfInterfaces);
            SnmpResult result = snmpAPI.snmpGet(request);

            if (result.getResultList().containsKey(numOfInterfacesOID))
            {
                int numOfInterfaces = ((SnmpPDU)result.getResultList().get(numOfInterfacesOID)).getValueAsInt();
                for (int idx = 1; idx <= numOfInterfaces; idx++)
                {
                    request.resetOIDs();
                    // The "?" in each definition OID is replaced by the 1-based interface number.
                    String devDefOIDParam0 = request.addOID(defaultDefinition.oidDeviceInterfaceType.replace("?", String.valueOf(idx)));
                    String devDefOIDParam1 = request.addOID(defaultDefinition.oidDeviceInterfaceOpState.replace("?", String.valueOf(idx)));
                    String devDefOIDParam2 = request.addOID(defaultDefinition.oidDeviceInterfaceAdminState.replace("?", String.valueOf(idx)));

                    result = snmpAPI.snmpGet(request);
                    if (result.getResultList().containsKey(devDefOIDParam0) &&
                        result.getResultList().containsKey(devDefOIDParam1) &&
                        result.getResultList().containsKey(devDefOIDParam2) &&
                        ((((SnmpPDU)result.getResultList().get(devDefOIDParam1)).getValueAsInt() == 1 ||
                          ((SnmpPDU)result.getResultList().get(devDefOIDParam2)).getValueAsInt() == 1) &&
                         (((SnmpPDU)result.getResultList().get(devDefOIDParam0)).getValueAsInt() == 6 ||
                          ((SnmpPDU)result.getResultList().get(devDefOIDParam0)).getValueAsInt() == 7)))
                    {
                        netIdx = idx;
                        if (netIdx > 0)
                        {
                            device.trackingWarningFlags = device.trackingWarningFlags & (~TrackingWarningFlags.NetInterface.getValue());
                        }
                    }
                }
            }
        }
        finally
        {
            if ((request != null) && (localRequest))
            {
                request.closeSession();
            }
        }

        return netIdx;
    }

    /**
     * Looks up the interface index directly by this device's IP with one get. It returns 0 when
     * the entry is absent or non-positive, and the caller then falls back to the full walk.
     */
    public int getDeviceNetInterfaceIndexFastMode(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception
    {
        snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        if (device.snmpDebug)
        {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

        int netIdx = 0;
        boolean localRequest = false;

        try
        {
            if (request == null)
            {
                localRequest = true;
                request = getNewRequest(device);
            }

            request.resetOIDs();

            device.trackingWarningFlags = device.trackingWarningFlags | TrackingWarningFlags.NetInterface.getValue();

            // The "$Ip" placeholder is replaced by the dotted IP address of the device.
            String netInterfaceIndexOID = request.addOID(defaultDefinition.oidDeviceInterfaceIndexIp.replace("$Ip", device.ipAddress));

            SnmpResult result = snmpAPI.snmpGet(request);
            if (result.getResultList().containsKey(netInterfaceIndexOID))
            {
                // getValueAsInt(0) yields 0 instead of failing on a value that is not a number.
                netIdx = ((SnmpPDU)result.getResultList().get(netInterfaceIndexOID)).getValueAsInt(0);
                if (netIdx > 0)
                {
                    device.trackingWarningFlags = device.trackingWarningFlags & (~TrackingWarningFlags.NetInterface.getValue());
                }
            }
        }
        finally
        {
            if ((request != null) && (localRequest))
            {
                request.closeSession();
            }
        }

        return netIdx;
    }

    /**
     * Same lookup by IP as the fast mode, but without a device, so no warning flags are touched.
     * Integer.parseInt throws NumberFormatException on a value that is not a number.
     */
    public int getDeviceNetInterfaceIndex(String ipAddress, SnmpRequest request) throws SnmpException, UnknownHostException, Exception
    {
        snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + ipAddress);

        int netIdx = 0;
        boolean localRequest = false;

        try
        {
            if (request == null)
            {
                localRequest = true;
                request = getNewRequest(ipAddress);
            }

            request.resetOIDs();

            String netInterfaceIndexOID = request.addOID(defaultDefinition.oidDeviceInterfaceIndexIp.replace("$Ip", ipAddress));

            SnmpResult result = snmpAPI.snmpGet(request);
            if (result.getResultList().containsKey(netInterfaceIndexOID))
            {
                netIdx = Integer.parseInt(((SnmpPDU)result.getResultList().get(netInterfaceIndexOID)).getValue());
            }
        }
        finally
        {
            if ((request != null) && (localRequest))
            {
                request.closeSession();
            }
        }

        return netIdx;
    }

    /**
     * Returns the cleaned serial, or "" when the device does not report one. The SerialNo warning
     * is set in both empty cases.
     */
    public String getDeviceSerialNo(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception
    {
        snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        if (device.snmpDebug)
        {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

        String serialNo = "";
        boolean localRequest = false;

        try
        {
            if (request == null)
            {
                localRequest = true;
                request = getNewRequest(device);
            }

            DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

            request.resetOIDs();
            // The serial OID is indexed by mainDeviceIndex, the "?" in the definition.
            String serialNoOid = request.addOID(deviceDefinition.oidPrtDeviceSerialNo.replace("?", String.valueOf(device.mainDeviceIndex)));

            SnmpResult result = snmpAPI.snmpGet(request);
            if (result.getResultList().containsKey(serialNoOid))
            {
                serialNo = ((SnmpPDU)result.getResultList().get(serialNoOid)).getValue();
                if (!StringUtils.isNullOrEmpty(serialNo))
                {
                    serialNo = cleanSerialNp(device, serialNo, deviceDefinition.serialNoPattern);

                    device.trackingWarningFlags = device.trackingWarningFlags & (~TrackingWarningFlags.SerialNo.getValue());
                }
                else
                {
                    device.trackingWarningFlags = device.trackingWarningFlags | TrackingWarningFlags.SerialNo.getValue();
                }
            }
            else
            {
                device.trackingWarningFlags = device.trackingWarningFlags | TrackingWarningFlags.SerialNo.getValue();
            }
        }
        finally
        {
            if ((request != null) && (localRequest))
            {
                request.closeSession();
            }
        }

        return serialNo;
    }

    /**
     * Returns the MAC as uppercase hex pairs joined by colons, or "" when none is found. A
     * definition with its own MAC OID is read directly. Otherwise the interface index is resolved
     * first, by fast lookup and then by full walk.
     */
    public String getDeviceMacAddress(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception
    {
        snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        if (device.snmpDebug)
        {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

        boolean localRequest = false;

        String macAddress = "";
        try
        {
            if (request == null)
            {
                localRequest = true;
                request = getNewRequest(device);
            }

            DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

            // Use the net interface index fixed by the device definition, if any
            if (!StringUtils.isNullOrEmpty(deviceDefinition.netInterfaceIndex))
            {
                // A fixed index from the definition overrides any stored or looked-up index and
                // counts as a resolved interface.
                device.netInterfaceIndex = Integer.parseInt(deviceDefinition.netInterfaceIndex);
                device.trackingWarningFlags = device.trackingWarningFlags & (~TrackingWarningFlags.NetInterface.getValue());
            }

            // A definition-specific MAC OID is queried with the stored netInterfaceIndex as is; no
            // interface lookup is done on this path.
            if (!deviceDefinition.oidDeviceMacAddress.equalsIgnoreCase(defaultDefinition.oidDeviceMacAddress))
            {
                request.resetOIDs();
                String macAddressOID = request.addOID(deviceDefinition.oidDeviceMacAddress.replace("?", String.valueOf(device.netInterfaceIndex)));

                SnmpResult result = snmpAPI.snmpGet(request);
                if (result.getResultList().containsKey(macAddressOID))
                {
                    byte[] macBytes = ((SnmpPDU)result.getResultList().get(macAddressOID)).getByteValue();

                    StringBuilder sb = new StringBuilder();
                    for (byte b : macBytes)
                    {
                        // Each byte gives two hex digits plus ":". Six bytes give 18 characters,
                        // and the cut to 17 drops the final colon. Fewer bytes keep a trailing
                        // colon, so 4 bytes give "AA:BB:CC:DD:". Extra bytes are cut to the first
                        // six.
                        sb.append(String.format("%02X:", b));
                    }

                    if (sb.length() > 17)
                    {
                        macAddress = sb.substring(0, 17);
                    }
                    else
                    {
                        macAddress = sb.toString();
                    }

                    if (!StringUtils.isNullOrEmpty(macAddress))
                    {
                        device.trackingWarningFlags = device.trackingWarningFlags & (~TrackingWarningFlags.Mac.getValue());
                    }
                    else
                    {
                        device.trackingWarningFlags = device.trackingWarningFlags | TrackingWarningFlags.Mac.getValue();
                    }
                }
                else
                {
                    device.trackingWarningFlags = device.trackingWarningFlags | TrackingWarningFlags.Mac.getValue();
                }
            }
            else
            {
                // Reset netInterfaceIndex to 0 when the mac address is to be updated, so it is looked up again
                if (device.updateOptions != null && device.updateOptions.macAddress)
                {
                    device.netInterfaceIndex = 0;
                }

                if (device.netInterfaceIndex == 0)
                {
                    device.netInterfaceIndex = getDeviceNetInterfaceIndexFastMode(device, request);
                }

                if (device.netInterfaceIndex == 0)
                {
                    device.netInterfaceIndex = getDeviceNetInterfaceIndex(device, request);
                }

                // This is applied again after the lookups so the definition's fixed index always
                // wins over the looked-up one.
                if (!StringUtils.isNullOrEmpty(deviceDefinition.netInterfaceIndex))
                {
                    device.netInterfaceIndex = Integer.parseInt(deviceDefinition.netInterfaceIndex);
                    device.trackingWarningFlags = device.trackingWarningFlags & (~TrackingWarningFlags.NetInterface.getValue());
                }

                // With index 0 no MAC query is sent, and macAddress stays "" for the fallback
                // below.
                if (device.netInterfaceIndex > 0)
                {
                    request.resetOIDs();
                    String macAddressOID = request.addOID(defaultDefinition.oidDeviceMacAddress.replace("?", String.valueOf(device.netInterfaceIndex)));

                    SnmpResult result = snmpAPI.snmpGet(request);
                    if (result.getResultList().containsKey(macAddressOID))
                    {
                        byte[] macBytes = ((SnmpPDU)result.getResultList().get(macAddressOID)).getByteValue();

                        StringBuilder sb = new StringBuilder();
                        for (byte b : macBytes)
                        {
                            sb.append(String.format("%02X:", b));
                        }

                        if (sb.length() > 17)
                        {
                            macAddress = sb.substring(0, 17);
                        }
                        else
                        {
                            macAddress = sb.toString();
                        }

                        if (!StringUtils.isNullOrEmpty(macAddress))
                        {
                            device.trackingWarningFlags = device.trackingWarningFlags & (~TrackingWarningFlags.Mac.getValue());
                        }
                        else
                        {
                            device.trackingWarningFlags = device.trackingWarningFlags | TrackingWarningFlags.Mac.getValue();
                        }
                    }
                    else
                    {
                        device.trackingWarningFlags = device.trackingWarningFlags | TrackingWarningFlags.Mac.getValue();
                    }
                }
            }

            // Special case for the Samsung Devices whose MAC Address is not found using netInterfaceIndex
            if (!StringUtils.isNullOrEmpty(device.manufacturer) && StringUtils.isNullOrEmpty(macAddress) && device.isManufacturer("samsung"))
            {
                String samsungMAC1Text = "private.enterprises.236.11.5.11.53.51.14.1.1.4.1.1";
                String samsungMAC2Text = "private.enterprises.236.11.5.1.12.7.4.0";
                String samsungMAC3Text = "private.enterprises.236.11.5.11.53.51.57.1.2.0";

                request.resetOIDs();
                String mac1Req = request.addOID(samsungMAC1Text);
                String mac2Req = request.addOID(samsungMAC2Text);
                String mac3Req = request.addOID(samsungMAC3Text);

                SnmpResult result = snmpAPI.snmpGet(request);
                if (result.getResultList().containsKey(mac1Req))
                {
                    String macText = ((SnmpPDU)result.getResultList().get(mac1Req)).getValue();
                    macAddress = parseSamsungMacText(macText);
                }
                if (StringUtils.isNullOrEmpty(macAddress) && result.getResultList().containsKey(mac2Req))
                {
                    String macText = ((SnmpPDU)result.getResultList().get(mac2Req)).getValue();
                    macAddress = parseSamsungMacText(macText);
                }
                if (StringUtils.isNullOrEmpty(macAddress) && result.getResultList().containsKey(mac3Req))
                {
                    String macText = ((SnmpPDU)result.getResultList().get(mac3Req)).getValue();
                    macAddress = parseSamsungMacText(macText);
                }
                if (!StringUtils.isNullOrEmpty(macAddress))
                {
                    device.trackingWarningFlags = device.trackingWarningFlags & (~TrackingWarningFlags.Mac.getValue());
                }
            }
        }
        finally
        {
            if ((request != null) && (localRequest))
            {
                request.closeSession();
            }
        }

        return macAddress;
    }

    /**
     * Takes the text after "(SEC" up to but not including the last character, and splits it into
     * two-character groups joined by ":". For example, "x(SEC001122334455)" gives
     * "00:11:22:33:44:55". Text without "(SEC" gives "".
     */
    private String parseSamsungMacText(String macText)
    {
        String macAddress = "";
        if (!StringUtils.isNullOrEmpty(macText))
        {
            int mac1Index = macText.indexOf("(SEC");
            if (mac1Index >= 0)
            {
                String mac = macText.substring(mac1Index + "(SEC".length(), macText.length() - 1);
                StringBuilder sb = new StringBuilder();
                // The \G lookbehind splits after every second character, so an odd length leaves a
                // final single-character group.
                String[] macArray = mac.split("(?<=\\G..)");
                for (String byteValue : macArray)
                {
                    sb.append(String.format("%s:", byteValue));
                }

                if (sb.length() > 17)
                {
                    macAddress = sb.substring(0, 17);
                }
                else
                {
                    macAddress = sb.toString();
                }
            }
        }
        return macAddress;
    }

    public String getKyoLocalAgentMacAddress(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception
    {
        snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        if (device.snmpDebug)
        {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

        String macAddress = "";
        boolean localRequest = false;

        try
        {
            device.getWriteLock(snmpLog);

            if (request == null)
            {
                localRequest = true;
                request = getNewRequest(device);
            }

            // The definition is always taken for KYOCERA / KYOLOCALAGENT_165, whatever the device
            // reports.
            DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition("KYOCERA", "KYOLOCALAGENT_165", device);
            request.resetOIDs();
            String hostNameOID = request.addOID(deviceDefinition.oidDeviceHostname.replace("?", String.valueOf(device.mainDeviceIndex)));

            SnmpResult result = snmpAPI.snmpGet(request);
            if (result.getResultList().containsKey(hostNameOID))
            {
                macAddress = device.ipAddress + "_" + ((SnmpPDU)result.getResultList().get(hostNameOID)).getValue();
            }
            else
            {
                macAddress = device.ipAddress;
            }

            return macAddress;
        }
        finally
        {
            if ((request != null) && (localRequest))
            {
                request.closeSession();
            }
            // The lock is released after the session is closed, also when the query throws.
            device.releaseWriteLock(snmpLog);
        }
    }
}
