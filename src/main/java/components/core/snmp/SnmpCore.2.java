package components.core.snmp;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.device.NetworkDevice;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.HostDeviceTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.manager.ConfigManager;
import components.snmp.MibTranslator;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Probes network devices over SNMP to decide whether they are printers or a KyoLocalAgent, and to
 * find the main device index. Every public probe holds the device write lock for its whole run.
 */
public class SnmpCore {
    private Logger snmpLog = null;
    private MibTranslator mibTranslator;
    private SnmpAPI snmpAPI;
    private DeviceDefinition defaultDefinition;

    /**
     * Captures everything after the last dot of an OID. For example, ".1.3.6.1.2.1.25.3.2.1.2.3"
     * gives "3", which the fallback reads back as the device index.
     */
    private Pattern indexPattern = Pattern.compile("^.*\\.(.*$)");



    /** Checks whether the device is a KyoLocalAgent and, if so:
     * - sets the device type and reads the device details
     * - main device index
     *
     * @param device
     * @param request - optional the SnmpRequest Object
     * @throws SnmpException
     * @throws UnknownHostException
     * @throws Exception
     */
    public void getLocalDeviceTypeAndIndex(final NetworkDevice device, SnmpRequest request)
            throws SnmpException, UnknownHostException, Exception {
        // Set only when this method opened the request itself. The finally block then closes only
        // sessions it owns and leaves a caller's request open.
        boolean requestNew = false;
        snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        if (device.snmpDebug) {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

        try {
            // The lock is taken inside try so that the finally block always releases it, even when
            // request creation or SNMP calls throw.
            device.getWriteLock(snmpLog);

            if (request == null) {
                request = getNewRequest(device);
                requestNew = true;
            }

            // The request may come from the caller with OIDs still queued. Resetting keeps stale
            // OIDs out of this get.
            request.resetOIDs();
            String oidText = request.addOID(defaultDefinition.oidKyoLocalAgent);
            String devOidText = request.addOID(defaultDefinition.oidKyoLocalAgentDevices);
            SnmpResult result = this.snmpAPI.snmpGet(request);

            // The device is left unchanged unless the agent OID answers with a value containing
            // "kyolocalagent", compared case-insensitively.
            if (!result.getResultList().containsKey(oidText) || result.getResultList().get(oidText).getValue() == null
                    || !result.getResultList().get(oidText).getValue().toLowerCase().contains("kyolocalagent")) {
                return;
            }

            // An agent that reports "0" devices is not treated as a KyoLocalAgent. A missing
            // devices OID does not block detection.
            if (result.getResultList().containsKey(devOidText) && result.getResultList().get(devOidText).getValue().equals("0")) {
                return;
            }

            device.deviceType = DeviceTypes.KyoLocalAgent.getValue();
            // Must run before the serial number is stored, because the serial is written into
            // device.printDevice.
            device.initPrintDevice();

            DeviceDefinition devDef = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId())
                    .getDeviceDefinition("KYOCERA", "KYOLOCALAGENT_165", device);
            // The local agent always uses index 1, which is substituted for "?" in each definition
            // OID below.
            device.mainDeviceIndex = 1;
            request.resetOIDs();
            oidText = request.addOID(defaultDefinition.oidKyoLocalAgentVersion);
            String oidText4 = request.addOID(devDef.oidDeviceDescription.replace("?",  String.valueOf(device.mainDeviceIndex)));
            String oidText5 = request.addOID(devDef.oidDeviceSysDescription.replace("?",  String.valueOf(device.mainDeviceIndex)));
            String oidText6 = request.addOID(devDef.oidPrtDeviceSerialNo.replace("?", String.valueOf(device.mainDeviceIndex)));
            String oidText7 = request.addOID(devDef.oidDeviceHostname.replace("?", String.valueOf(device.mainDeviceIndex)));

            result = this.snmpAPI.snmpGet(request);
            if (result.getResultList().containsKey(oidText4)) {
                device.deviceDescription = result.getResultList().get(oidText4).getValue();
            }
            if (result.getResultList().containsKey(oidText5)){
                device.sysDescription = result.getResultList().get(oidText5).getValue();
            }
            if (result.getResultList().containsKey(oidText6)) {
                device.printDevice.serialNo = result.getResultList().get(oidText6).getValue();
                if (!StringUtils.isNullOrEmpty(device.printDevice.serialNo)) {
                    // A non-empty serial clears the SerialNo warning bit. An empty or missing
                    // serial sets it, so the flag always reflects the latest read.
                    device.printDevice.serialNo = cleanSerialNp(device, device.printDevice.serialNo, devDef.serialNoPattern);
                    device.trackingWarningFlags = device.trackingWarningFlags & ~TrackingWarningFlags.SerialNo.getValue();
                } else {
                    device.trackingWarningFlags |= TrackingWarningFlags.SerialNo.getValue();
                }
            } else {
                device.trackingWarningFlags |= TrackingWarningFlags.SerialNo.getValue();
            }

            if (result.getResultList().containsKey(oidText7)) {
                device.macAddress = device.ipAddress + "_" + result.getResultList().get(oidText7).getValue();
            } else {
                device.macAddress = device.ipAddress;
            }

            // Model parsing uses the real sysDescription. It must run before sysDescription is
            // overwritten with the agent label below.
            parseModel(device, device.deviceDescription, device.sysDescription, parseManufacturer(device));
            device.sysDescription = "KyoLocalAgent";
            if (result.getResultList().containsKey(oidText)) {
                device.sysDescription += " " + result.getResultList().get(oidText).getValue();
            }
            device.printDevice.console.numberOfDisplayLines = 4;
            device.printDevice.console.numberOfDisplayChars = 80;
            device.printDevice.console.updateTimestamp();
        } finally {
            if (request != null && requestNew) {
                request.closeSession();
            }
            device.releaseWriteLock(snmpLog);
        }
    }

    /**
     * Per-candidate state for type detection. It holds the index tried, an alternative index read
     * from the device, and the request keys for each.
     */
    private class refIndexes {
        String deviceIndex;
        String refIndex;
        String refOID;
        String refOID2;

    }

    /**
     * - determine if the device is a printer
     * - main device index
     *
     * @param device
     * @param request - optional the SnmpRequest Object
     * @throws SnmpException
     * @throws UnknownHostException
     * @throws Exception
     */
    public void getNetworkDeviceTypeAndIndex(final NetworkDevice device, SnmpRequest request)
            throws SnmpException, UnknownHostException, Exception {
        boolean requestNew = false;
        snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        if (device.snmpDebug) {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

        try {
            device.getWriteLock(snmpLog);

            if (request == null) {
                request = getNewRequest(device);
                requestNew = true;
            }

            // A forced printer skips all type checks. The flag is consumed (reset) so that the
            // next scan validates normally.
            if (device.forcePrinter) {
                snmpLog.info(device.ipAddress + " - Forced as Printer. No Type validation used.");

                request.resetOIDs();
                device.deviceType = DeviceTypes.NetworkPrinter.getValue();
                device.mainDeviceIndex = 1;
                String oidText = request.addOID(defaultDefinition.oidDeviceDescription.replace("?", String.valueOf(device.mainDeviceIndex)));
                SnmpResult detailResult = this.snmpAPI.snmpGet(request);
                if (detailResult.getResultList().containsKey(oidText)) {
                    device.deviceDescription = detailResult.getResultList().get(oidText).getValue();
                }
                // Clears only the NotScanned bit and keeps the other warning flags.
                device.trackingWarningFlags = device.trackingWarningFlags & ~TrackingWarningFlags.NotScanned.getValue();
                device.initPrintDevice();
                parseModel(device, device.deviceDescription, device.sysDescription, parseManufacturer(device));
                device.forcePrinter = false;
                return;
            }

            // Get all possible reference indexes
            request.resetOIDs();
            request.addOID(defaultDefinition.oidDeviceRefIndex);

            SnmpResult indexResult = this.snmpAPI.snmpWalk(request);
            List<refIndexes> deviceRefs = new ArrayList<refIndexes>();

            // Indexes found by the walk replace the default candidate list 1..7.
            if (indexResult.getResultList().size() > 0) {
                // we found some Indexes. Using them instead of default list 1..7
                for (SnmpPDU currentResult : indexResult.getResultList().values()) {
                    if (!StringUtils.isNullOrEmpty(currentResult.getValue())) {
                        refIndexes values = new refIndexes();
                        // Reported values of "0" and "-1" both map to index 1.
                        if (currentResult.getValue().trim().equals("0")) {
                            values.deviceIndex = "1";
                        } else if (currentResult.getValue().trim().equals("-1")) {
                            values.deviceIndex = "1";
                        } else {
                            values.deviceIndex = String.valueOf(currentResult.getValue());
                        }
                        deviceRefs.add(values);
                    }
                }
            } else {
                for (int i = 1 ; i < 8 ; i++ ) {
                    refIndexes values = new refIndexes();
                    values.deviceIndex = String.valueOf(i);
                    deviceRefs.add(values);
                }
            }

            request.resetOIDs();
            for (refIndexes values : deviceRefs) {
                values.refOID = request.addOID(defaultDefinition.oidDeviceIndex.replace("?", values.deviceIndex));
            }

            indexResult = snmpAPI.snmpGet(request);

            // When no alternative index is reported, refIndex equals deviceIndex, so no second
            // type OID is queued for that candidate.
            for (refIndexes values : deviceRefs) {
                if (indexResult.getResultList().containsKey(values.refOID)) {
                    values.refIndex = indexResult.getResultList().get(values.refOID).getValue();
                } else {
                    values.refIndex = values.deviceIndex;
                }
            }

            request.resetOIDs();
            for (refIndexes values : deviceRefs) {
                // add all possible device index to the request
                values.refOID = request.addOID(defaultDefinition.oidDeviceType.replace("?", values.deviceIndex));
                // if we have an alternative index which is not the same as the first option, add it as well
                if (!StringUtils.isNullOrEmpty(values.refIndex) && !values.refIndex.equals(values.deviceIndex)) {
                    values.refOID2 = request.addOID(defaultDefinition.oidDeviceType.replace("?", values.refIndex));
                }
            }

            // All candidate type OIDs, both primary and alternative, go into one get. Each
            // candidate's refOID is overwritten here to point at its type OID.
            SnmpResult result = snmpAPI.snmpGet(request); // check HOST MIB first
            if (result.getResultList().size() > 0) {
                for (refIndexes values : deviceRefs) {
                    if (result.getResultList().containsKey(values.refOID)) {
                        SnmpPDU value = result.getResultList().get(values.refOID);
                        snmpLog.fine(device.ipAddress + " - found DeviceType for Index: " + shortenTextOid(value.getOidName()) + " is: " + getCleanTagString(value));
                        // Accepts either the translated printer type OID or a literal form with a
                        // leading ".0" prefix.
                        if (value.getValue().equals(mibTranslator.translateToNumbers(HostDeviceTypes.Printer.getOID()))
                        || value.getValue().equals(".0.1.3.6.1.2.1.25.3.1")) {
                            // A printer match is only accepted after the sanity check. On failure
                            // the loop moves on to the next candidate.
                            getDeviceDescriptions(device, request, Integer.parseInt(values.deviceIndex));
                            if (sanityCheckPrinter(device, request, Integer.parseInt(values.deviceIndex))) {
                                return;
                            }
                        } else {
                            // not a printer
                            snmpLog.info(device.ipAddress + " - not identifies as Printer. DeviceType for Index: " + shortenTextOid(value.getOidName()) + " is: " + getCleanTagString(value));
                        }
                    }
                    if (values.refOID2 != null && result.getResultList().containsKey(values.refOID2)) {
                        SnmpPDU value = result.getResultList().get(values.refOID2);
                        snmpLog.fine(device.ipAddress + " - found DeviceType for Index: " + shortenTextOid(value.getOidName()) + " is: " + getCleanTagString(value));
                        if (value.getValue().equals(mibTranslator.translateToNumbers(HostDeviceTypes.Printer.getOID()))
                        || value.getValue().equals(".0.1.3.6.1.2.1.25.3.1")) {
                            // Even when matched through the alternative index, the primary
                            // deviceIndex is what gets described and checked.
                            getDeviceDescriptions(device, request, Integer.parseInt(values.deviceIndex));
                            if (sanityCheckPrinter(device, request, Integer.parseInt(values.deviceIndex))) {
                                return;
                            }
                        } else {
                            // not a printer .. already excluded
                            snmpLog.info(device.ipAddress + " - not identifies as Printer. DeviceType for Index: " + shortenTextOid(value.getOidName()) + " is: " + getCleanTagString(value));
                            continue;
                        }
                    }
                }
            }

            // DeviceType will be used first and if we didn't found one, alternative fall back will be used.
            // The fallback uses ONE request for ALL possible device indexes.

            snmpLog.info(device.ipAddress + " - has no DeviceType Flags. Using alternative fallback method.");
            // Reached when no candidate passed the type and sanity checks, including when type
            // OIDs gave no answers at all.
            request.resetOIDs();
            for (refIndexes values : deviceRefs) {
                request.addOID(defaultDefinition.oidDeviceTypeFallback.replace("?",  values.deviceIndex));
            }

            SnmpResult fallbackResult = snmpAPI.snmpGet(request);

            // The fallback recovers the index from each returned OID's last component, so any
            // responding index is tried. Iteration order follows the result map.
            for (SnmpPDU currentResult : fallbackResult.getResultList().values()) {
                Matcher oidMatcher = this.indexPattern.matcher(currentResult.getOidNumber());
                // find() is not checked. An OID without a dot would make group(1) throw.
                oidMatcher.find();
                int deviceIndex = Integer.parseInt(oidMatcher.group(1));
                getDeviceDescriptions(device, request, deviceIndex);
                if (sanityCheckPrinter(device, request, deviceIndex)) {
                    return;
                }
            }
        } finally {
            if (request != null && requestNew) {
                request.closeSession();
            }
            device.releaseWriteLock(snmpLog);
        }
    }

    private void getDeviceDescriptions(NetworkDevice device, SnmpRequest request, int deviceIndex) throws SnmpException, UnknownHostException, Exception {
        request.resetOIDs();
        // Defaults to UTF-8 until a print device exists with its own encoding.
        String charWidth = "UTF-8";
        if (device.printDevice != null) {
            // we assume we have it already
            charWidth = device.printDevice.encoding;
        }
        String oidSysDesc = request.addOID(defaultDefinition.oidDeviceSysDescription.replace("?",  String.valueOf(deviceIndex)));
        String oidDesc = request.addOID(defaultDefinition.oidDeviceDescription.replace("?",  String.valueOf(deviceIndex)));
        DeviceDefinition defDef = null;

        SnmpResult result = snmpAPI.snmpGet(request);
        if (result.getResultList().containsKey(oidSysDesc)) {
            device.sysDescription = getEncodedString(result.getResultList().get(oidSysDesc).getByteValue(), charWidth, true);
            // The manufacturer must be parsed from sysDescription first, so the cache can pick a
            // vendor definition whose description OIDs may differ from the default.
            parseManufacturer(device); // get the definition already for refined OIDs
            defDef = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
            if (defDef != null) {
                // Descriptions are re-read only when the vendor definition uses different OIDs.
                // Otherwise the first result is reused.
                if (!defDef.oidDeviceDescription.equalsIgnoreCase(defaultDefinition.oidDeviceDescription) || !defDef.oidDeviceSysDescription.equalsIgnoreCase(defaultDefinition.oidDeviceSysDescription)) {
                    request.resetOIDs();
                    oidSysDesc = request.addOID(defDef.oidDeviceSysDescription.replace("?",  String.valueOf(deviceIndex)));
                    oidDesc = request.addOID(defDef.oidDeviceDescription.replace("?",  String.valueOf(deviceIndex)));
                    result = snmpAPI.snmpGet(request);
                }
            }
        }
        // oidDesc here matches whichever request produced the result, either the default or the
        // vendor one.
        if (result.getResultList().containsKey(oidDesc)) {
            device.deviceDescription = getEncodedString(result.getResultList().get(oidDesc).getByteValue(), charWidth, true);
        }
        if (result.getResultList().containsKey(oidSysDesc) || result.getResultList().containsKey(oidDesc)) {
            // After the model is parsed, the definition can become more specific, so it is looked
            // up again.
            parseModel(device, device.deviceDescription, device.sysDescription, parseManufacturer(device));
            DeviceDefinition madeDef = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId())
                    .getDeviceDefinition(device);
            if (madeDef != null) {
                // Uses defDef, which is set only when sysDescription was returned. A
                // description-only reply reaches this line with defDef still null.
                device.forcePrinter = defDef.isForcePrinter();
                if (!madeDef.oidDeviceDescription.equalsIgnoreCase(defDef.oidDeviceDescription) || !madeDef.oidDeviceSysDescription.equalsIgnoreCase(defDef.oidDeviceSysDescription)) {
                    request.resetOIDs();
                    oidSysDesc = request.addOID(madeDef.oidDeviceSysDescription.replace("?",  String.valueOf(deviceIndex)));
                    oidDesc = request.addOID(madeDef.oidDeviceDescription.replace("?",  String.valueOf(deviceIndex)));
                    result = snmpAPI.snmpGet(request);
                    if (result.getResultList().containsKey(oidSysDesc)) {
                        device.sysDescription = getEncodedString(result.getResultList().get(oidSysDesc).getByteValue(), charWidth, true);
                    }
                    if (result.getResultList().containsKey(oidDesc)) {
                        // we need the correct descriptions as well
                        device.deviceDescription = getEncodedString(result.getResultList().get(oidDesc).getByteValue(), charWidth, true);
                    }

                    parseModel(device, device.deviceDescription, device.sysDescription, parseManufacturer(device));
                }
            }
        }
    }

    /**
     * Confirms a printer candidate by checking that either sanity OID answers at the given index.
     * A pending forcePrinter flag also passes. On success it records the type and index, clears
     * NotScanned, and initialises the print device.
     */
    private boolean sanityCheckPrinter(NetworkDevice device, SnmpRequest request, int mainDeviceIndex)
            throws SnmpException, UnknownHostException, Exception {
        request.resetOIDs();
        DeviceDefinition defDef = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId())
                    .getDeviceDefinition(device);
        String oidText = request.addOID(defDef.oidDeviceTypeSanity.replace("?", String.valueOf(mainDeviceIndex)));
        String oidText2 = request.addOID(defDef.oidDeviceTypeSanity2.replace("?", String.valueOf(mainDeviceIndex)));

        SnmpResult result = this.snmpAPI.snmpGet(request);

        if (result.getResultList().containsKey(oidText) || result.getResultList().containsKey(oidText2) || device.forcePrinter) {
            // The force flag is consumed here so it applies to a single detection only.
            device.forcePrinter = false;
            device.deviceType = DeviceTypes.NetworkPrinter.getValue();
            device.mainDeviceIndex = mainDeviceIndex;
            device.trackingWarningFlags = device.trackingWarningFlags & ~TrackingWarningFlags.NotScanned.getValue();
            device.initPrintDevice();
            return true;
        }
        return false;
    }

}
