package components.core.snmp;

import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.device.NetworkDevice;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.CharSets;
import components.core.device.enums.CounterUnitTypes;
import components.core.device.enums.TechnologieTypes;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnmpCore
{

    // API-Instance
    private SnmpAPI snmpAPI = null;
    int counterRound = 0;
    // Logger
    private Logger snmpLog = null;
    private DeviceDefinition defaultDefinition;

    /**
     * Get General Device Informations
     * 
     * @param device
     *            - Networkdevice
     * @param request
     *            - Open SnmpRequest or null
     * @throws UnknownHostException
     * @throws SnmpException
     * @throws Exception
     */
    public void getDeviceInformations(NetworkDevice device,
            SnmpRequest request) throws UnknownHostException, SnmpException,
            Exception
    {
        // When SNMP data injecting is enabled, the round counter is reset at the start of every
        // description query.
        if (RuntimeUtils.getInstance().enableSNMPDataInjecting)
        {
            counterRound = 0;
        }
        // Definition
        DeviceDefinition definition = null;
        snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: "
                + device.ipAddress);
        if (device.snmpDebug)
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: "
                    + device.ipAddress);
        boolean requestCreated = false;
        try
        {
            // The write lock is taken before any SNMP call and released in finally, so device
            // fields are never changed while another holder has the lock.
            device.getWriteLock(snmpLog);
            // Use existing request if provided
            if (request == null)
            {
                // Only a request created here is closed in finally; a request passed in by the
                // caller stays open for them to reuse.
                request = getNewRequest(device);
                requestCreated = true;
            }
            // First we get device index if index is not already set
            if (device.mainDeviceIndex == 0)
            {
                getDeviceTypeAndIndex(device, request);
            }
            // If no definition use default
            if (definition == null)
            {
                definition = defaultDefinition;
            }
            // Now we try to get description information
            request.resetOIDs();
            String oidDeviceLocation = request
                    .addOID(definition.oidDeviceLocation.replace("?", String
                            .valueOf(device.mainDeviceIndex)));
            String oidDeviceContact = request
                    .addOID(definition.oidDeviceContact.replace("?", String
                            .valueOf(device.mainDeviceIndex)));

            SnmpResult snmpResult = snmpAPI.snmpGet(request);

            // Falls back to UTF-8 for devices that are not printers; printers use their own stored
            // encoding.
            String encoding = "UTF-8";
            if (device.printDevice != null)
            {
                encoding = device.printDevice.encoding;
            }

            // Set Device Location
            if (snmpResult.getResultList().containsKey(oidDeviceLocation)
                    && snmpResult.getResultList().get(oidDeviceLocation) != null)
            {
                // Values already known are only replaced when the configuration allows
                // overwriting.
                if (StringUtils.isNullOrEmpty(device.location)
                        || ConfigManager.getCurrentConfig().getSnmpConfig()
                                .isAllowDataOverwrite())
                {
                    String location = getEncodedString(((SnmpPDU) snmpResult
                            .getResultList().get(oidDeviceLocation))
                            .getByteValue(), encoding, true);
                    device.location = location;
                }
            }

            // Set Device Contact
            if (snmpResult.getResultList().containsKey(oidDeviceContact)
                    && snmpResult.getResultList().get(oidDeviceContact) != null)
            {
                if (StringUtils.isNullOrEmpty(device.contact)
                        || ConfigManager.getCurrentConfig().getSnmpConfig()
                                .isAllowDataOverwrite())
                {
                    String contact = getEncodedString(((SnmpPDU) snmpResult
                            .getResultList().get(oidDeviceContact))
                            .getByteValue(), encoding, true);
                    device.contact = contact;
                }
            }

            // Get MAC when empty
            if (StringUtils.isNullOrEmpty(device.macAddress))
            {
                device.macAddress = getDeviceMacAddress(device, request);
            }
            // Record when the description was last refreshed, then touch the general update
            // timestamp.
            device.lastDescriptionUpdate = new Timestamp(
                    new Date(System.currentTimeMillis()).getTime());
            device.updateTimestamp();
        } finally
        {
            if (request != null)
            {
                if (requestCreated)
                {
                    request.closeSession();
                }
            }
            device.releaseWriteLock(snmpLog);
        }
    }

    /**
     * Reads the general and console locale indices, then resolves each one into a charset and a
     * language on the printer. If a value is missing or unusable, the existing printDevice setting
     * is kept.
     */
    public void getPrintDeviceEncoding(NetworkDevice device,
            SnmpRequest request) throws UnknownHostException, SnmpException,
            Exception
    {
        boolean requestCreated = false;
        snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: "
                + device.ipAddress);
        if (device.snmpDebug)
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: "
                    + device.ipAddress);
        try
        {
            device.getWriteLock(snmpLog);

            // Use existing request if provided
            if (request == null)
            {
                request = getNewRequest(device);
                requestCreated = true;
            }
            // Get Current Definition for Device
            DeviceDefinition definition = DefinitionCache
                    .getInstance(ConfigManager.getCurrentConfig().getAgentId())
                    .getDeviceDefinition(device);

            // Now we try to get description informations
            request.resetOIDs();
            String oidGeneralIndex = request
                    .addOID(definition.oidGeneralLocale.replace("?", String
                            .valueOf(device.mainDeviceIndex)));
            String oidPrtLocalizationIndex = request
                    .addOID(definition.oidConsoleLocale.replace("?", String
                            .valueOf(device.mainDeviceIndex)));

            SnmpResult snmpResult = snmpAPI.snmpGet(request);

            // Both locales are read in one GET, and the charset/language lookups need these
            // indices, so they must come first.
            int generalIndex = -99999;
            int prtLocalizationIndex = -99999;
            // These defaults are never read in the code shown.
            String defaultLanguage = "DE";
            String defaultEncoding = "DE";

            if (snmpResult.getResultList().containsKey(oidGeneralIndex))
            {
                generalIndex = ((SnmpPDU) snmpResult.getResultList().get(
                        oidGeneralIndex)).getValueAsInt();
            }

            if (snmpResult.getResultList().containsKey(oidPrtLocalizationIndex))
            {
                prtLocalizationIndex = ((SnmpPDU) snmpResult.getResultList()
                        .get(oidPrtLocalizationIndex)).getValueAsInt();
            }

            // General Language Encoding
            if (generalIndex != -99999)
            {
                // The locale OIDs have two placeholders: '?' takes the main device index and '*'
                // takes the locale index read above, e.g. index 1 and locale 2 fill both into one
                // template.
                request.resetOIDs();
                String oidLocaleEncoding = request
                        .addOID(definition.oidLocaleCharset.replace("?", String
                                .valueOf(device.mainDeviceIndex)).replace("*",
                                String.valueOf(generalIndex)));
                String oidLocaleLanguage = request
                        .addOID(definition.oidLocaleLanguage.replace("?", String
                                .valueOf(device.mainDeviceIndex)).replace("*",
                                String.valueOf(generalIndex)));

                SnmpResult localeLanguageEncoding = snmpAPI.snmpGet(request);
                // Set Locale Encoding
                if (localeLanguageEncoding.getResultList().containsKey(
                        oidLocaleEncoding))
                {
                    if (((SnmpPDU) localeLanguageEncoding.getResultList().get(
                            oidLocaleEncoding)).getValueType().equals("STRING"))
                    {
                        // Charset.forName throws for names the JVM does not know, so only a usable
                        // charset name is stored and anything else keeps the previous encoding.
                        try
                        {
                            // Check if valid enoding
                            Charset.forName(((SnmpPDU) localeLanguageEncoding
                                    .getResultList().get(oidLocaleEncoding))
                                    .getValue());
                            device.printDevice.encoding = ((SnmpPDU) localeLanguageEncoding
                                    .getResultList().get(oidLocaleEncoding))
                                    .getValue();
                        } catch (Exception e)
                        {
                            // NOP - Encoding not supported
                        }
                    } else if (((SnmpPDU) localeLanguageEncoding
                            .getResultList().get(oidLocaleEncoding))
                            .getValueType().equals("INTEGER"))
                    {
                        // An INTEGER value is mapped through the CharSets table, and -1 is used
                        // when no int can be read. Whether get returns null for an unknown code
                        // depends on CharSets.
                        CharSets charset = CharSets
                                .get(((SnmpPDU) localeLanguageEncoding
                                        .getResultList().get(oidLocaleEncoding))
                                        .getValueAsInt(-1));
                        // Writes straight into printDevice, so this method needs
                        // device.printDevice to be set.
                        device.printDevice.encoding = charset.getEncoding();
                    }
                }

                // Get Locale Language
                if (localeLanguageEncoding.getResultList().containsKey(
                        oidLocaleLanguage))
                {
                    String value = ((SnmpPDU) localeLanguageEncoding
                            .getResultList().get(oidLocaleLanguage)).getValue();
                    device.printDevice.deviceLanguage = value;
                }
            }

            // Console Language Encoding
            if (prtLocalizationIndex != -99999)
            {
                request.resetOIDs();
                String oidLocaleEncoding = request
                        .addOID(definition.oidLocaleCharset.replace("?", String
                                .valueOf(device.mainDeviceIndex)).replace("*",
                                String.valueOf(prtLocalizationIndex)));
                String oidLocaleLanguage = request
                        .addOID(definition.oidLocaleLanguage.replace("?", String
                                .valueOf(device.mainDeviceIndex)).replace("*",
                                String.valueOf(prtLocalizationIndex)));

                SnmpResult localeLanguageEncoding = snmpAPI.snmpGet(request);
                // Set Locale Encoding
                if (localeLanguageEncoding.getResultList().containsKey(
                        oidLocaleEncoding))
                {
                    if (((SnmpPDU) localeLanguageEncoding.getResultList().get(
                            oidLocaleEncoding)).getValueType().equals("STRING"))
                    {
                        try
                        {
                            // Check if valid encoding
                            Charset.forName(((SnmpPDU) localeLanguageEncoding
                                    .getResultList().get(oidLocaleEncoding))
                                    .getValue());
                            device.printDevice.consoleEncoding = ((SnmpPDU) localeLanguageEncoding
                                    .getResultList().get(oidLocaleEncoding))
                                    .getValue();
                        } catch (Exception e)
                        {
                            // NOP - Encoding not supported
                        }
                    } else if (((SnmpPDU) localeLanguageEncoding
                            .getResultList().get(oidLocaleEncoding))
                            .getValueType().equals("INTEGER"))
                    {
                        CharSets charset = CharSets
                                .get(((SnmpPDU) localeLanguageEncoding
                                        .getResultList().get(oidLocaleEncoding))
                                        .getValueAsInt(-1));
                        device.printDevice.consoleEncoding = charset.getEncoding();
                    }
                }
                if (localeLanguageEncoding.getResultList().containsKey(
                        oidLocaleLanguage))
                {
                    String value = ((SnmpPDU) localeLanguageEncoding
                            .getResultList().get(oidLocaleLanguage)).getValue();
                    device.printDevice.consoleLanguage = value;
                }
            }

            snmpLog.fine("Language for Device: " + device.ipAddress + " is "
                    + device.printDevice.deviceLanguage);
            snmpLog.fine("Encoding for Device: " + device.ipAddress + " is "
                    + device.printDevice.encoding);

            snmpLog.fine("Console Language for Device: " + device.ipAddress
                    + " is " + device.printDevice.consoleLanguage);
            snmpLog.fine("Console Encoding for Device: " + device.ipAddress
                    + " is " + device.printDevice.consoleEncoding);
           
        } finally {
            // In this method the lock is released before the session is closed, which is the
            // reverse of the other methods.
            device.releaseWriteLock(snmpLog);
            if (request != null)
            {
                if (requestCreated)
                {
                    request.closeSession();
                }
            }
        }
    }

    /**
     * Reads hostname, serial number and printer MIB attributes into device and printDevice. String
     * values are decoded with the printer's stored encoding, so getPrintDeviceEncoding should run
     * first if the encoding is needed.
     */
    public void getPrintDeviceInformations(NetworkDevice device,
            SnmpRequest request) throws UnknownHostException, SnmpException,
            Exception
    {
        boolean requestCreated = false;
        snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: "
                + device.ipAddress);
        if (device.snmpDebug)
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: "
                    + device.ipAddress);
        try
        {
            device.getWriteLock(snmpLog);

            // Use existing request if provided
            if (request == null)
            {
                request = getNewRequest(device);
                requestCreated = true;
            }
            // Get Current Definition for Device
            DeviceDefinition definition = DefinitionCache
                    .getInstance(ConfigManager.getCurrentConfig().getAgentId())
                    .getDeviceDefinition(device);

            // Now we try to get description informations
            String oidDeviceHostname = "";
            String deviceHostname = "";
            request.resetOIDs();
            oidDeviceHostname = request.addOID(definition.oidDeviceHostname);
            SnmpResult snmpResult = snmpAPI.snmpGet(request);

            if (snmpResult.getResultList().containsKey(oidDeviceHostname))
            {
                deviceHostname = ((SnmpPDU) snmpResult.getResultList().get(
                        oidDeviceHostname)).getValue();
            }

            // An empty hostname never replaces an existing device name.
            if (!StringUtils.isNullOrEmpty(deviceHostname))
            {
                device.name = deviceHostname;
            }

            // Set device serial (and get detected serial no)
            String deviceSerialNo = getDeviceSerialNo(device, request);
            if (!StringUtils.isNullOrEmpty(deviceSerialNo))
            {
                device.printDevice.serialNo = deviceSerialNo;
            }

            // Now we try to get description information
            request.resetOIDs();
            String oidPrtCurrentOperator = request
                    .addOID(definition.oidPrtCurrentOperator.replace("?", String
                            .valueOf(device.mainDeviceIndex)));
            String oidPrtServicePerson = request
                    .addOID(definition.oidPrtServicePerson.replace("?", String
                            .valueOf(device.mainDeviceIndex)));
            String oidPrtTechnologie = request
                    .addOID(definition.oidPrtTechnologie.replace("?", String
                            .valueOf(device.mainDeviceIndex)));
            String oidPrtCounterUnit = request
                    .addOID(definition.oidPrtCounterUnit.replace("?", String
                            .valueOf(device.mainDeviceIndex)));
            String oidPrtNoProcessColors = request
                    .addOID(definition.oidPrtNoProcessColors.replace("?", String
                            .valueOf(device.mainDeviceIndex)));

            String oidPrtNoSpotColors = request
                    .addOID(definition.oidPrtNoSpotColors.replace("?", String
                            .valueOf(device.mainDeviceIndex)));
            String oidPrtPowerCont = request
                    .addOID(definition.oidPrtPowerCount.replace("?", String
                            .valueOf(device.mainDeviceIndex)));
            String oidPrtPrinterName = request
                    .addOID(definition.oidPrtGeneralPrinterName.replace("?",
                            String.valueOf(device.mainDeviceIndex)));
            // The inventory OID takes no index, unlike the other OIDs in this request.
            String oidDeviceInventory = request
                    .addOID(definition.oidDeviceInventory);
            snmpResult = snmpAPI.snmpGet(request);

            // Set Current Operator
            if (snmpResult.getResultList().containsKey(oidPrtCurrentOperator)
                    && ((SnmpPDU) snmpResult.getResultList().get(
                            oidPrtCurrentOperator)).getByteValue() != null)
            {
                if (StringUtils.isNullOrEmpty(device.printDevice.operator)
                        || ConfigManager.getCurrentConfig().getSnmpConfig()
                                .isAllowDataOverwrite())
                {
                    String devOperator = getEncodedString(((SnmpPDU) snmpResult
                            .getResultList().get(oidPrtCurrentOperator))
                            .getByteValue(), device.printDevice.encoding, true);
                    device.printDevice.operator = devOperator;
                }
            }

            // Set Current Service Person
            if (snmpResult.getResultList().containsKey(oidPrtServicePerson)
                    && ((SnmpPDU) snmpResult.getResultList().get(
                            oidPrtServicePerson)).getByteValue() != null)
            {
                if (StringUtils.isNullOrEmpty(device.printDevice.servicePerson)
                        || ConfigManager.getCurrentConfig().getSnmpConfig()
                                .isAllowDataOverwrite())
                {
                    String devServicePerson = getEncodedString(
                            ((SnmpPDU) snmpResult.getResultList().get(
                                    oidPrtServicePerson)).getByteValue(),
                            device.printDevice.encoding, true);
                    device.printDevice.servicePerson = devServicePerson;
                }
            }

            // Set Printer Technology
            if (snmpResult.getResultList().containsKey(oidPrtTechnologie))
            {
                TechnologieTypes technologie = TechnologieTypes
                        .get(((SnmpPDU) snmpResult.getResultList().get(
                                oidPrtTechnologie)).getValueAsInt());
                // Codes that the enum does not know are ignored and the stored type is kept.
                if (technologie != null)
                {
                    device.printDevice.technologieType = technologie.getValue();
                }
            }

            // Set Counter Unit
            if (snmpResult.getResultList().containsKey(oidPrtCounterUnit))
            {
                CounterUnitTypes counterUnit = CounterUnitTypes
                        .get(((SnmpPDU) snmpResult.getResultList().get(
                                oidPrtCounterUnit)).getValueAsInt());
                if (counterUnit != null)
                {
                    device.printDevice.counterUnitType = counterUnit.getValue();
                }
            }

            // Get Number of Colors (Process Color)
            if (!StringUtils.isNullOrEmpty(definition.prtNoProcessColors))
            {
                device.printDevice.numberOfProcessColors = Integer
                        .parseInt(definition.prtNoProcessColors);
            } else if (snmpResult.getResultList()
                    .containsKey(oidPrtNoProcessColors))
            {
                device.printDevice.numberOfProcessColors = ((SnmpPDU) snmpResult
                        .getResultList().get(oidPrtNoProcessColors))
                        .getValueAsInt();
            }

            // Get Number of Colors (Spot Color)
            if (!StringUtils.isNullOrEmpty(definition.prtNoSpotColors))
            {
                device.printDevice.numberOfSpotColors = Integer
                        .parseInt(definition.prtNoSpotColors);
            } else if (snmpResult.getResultList().containsKey(
                    oidPrtNoSpotColors))
            {
                device.printDevice.numberOfSpotColors = ((SnmpPDU) snmpResult
                        .getResultList().get(oidPrtNoSpotColors))
                        .getValueAsInt();
            }

            // Power on Counter
            if (snmpResult.getResultList().containsKey(oidPrtPowerCont))
            {
                // Reads the value as long first and falls back to int. If both fail the old count
                // is kept.
                try
                {
                    device.printDevice.powerOnCount = ((SnmpPDU) snmpResult
                            .getResultList().get(oidPrtPowerCont))
                            .getValueAsLong();
                } catch (Exception e)
                {
                    try
                    {
                        device.printDevice.powerOnCount = ((SnmpPDU) snmpResult
                                .getResultList().get(oidPrtPowerCont))
                                .getValueAsInt();
                    } catch (Exception e1)
                    {
                        // NOP
                    }
                }
            }

            // Printer Name
            if (snmpResult.getResultList().containsKey(oidPrtPrinterName)
                    && ((SnmpPDU) snmpResult.getResultList().get(
                            oidPrtPrinterName)).getByteValue() != null)
            {
                // The printer name is decoded without cleaning and always overwrites, with no
                // check of the overwrite setting.
                String devPrinterName = getEncodedString(((SnmpPDU) snmpResult
                        .getResultList().get(oidPrtPrinterName)).getByteValue(),
                        device.printDevice.encoding, false);
                device.printDevice.printerName = devPrinterName;
            }

            // Device Inventory No
            if (snmpResult.getResultList().containsKey(oidDeviceInventory)
                    && ((SnmpPDU) snmpResult.getResultList().get(
                            oidDeviceInventory)).getByteValue() != null)
            {
                if (StringUtils.isNullOrEmpty(device.printDevice.inventoryNo)
                        || ConfigManager.getCurrentConfig().getSnmpConfig()
                                .isAllowDataOverwrite())
                {
                    device.printDevice.inventoryNo = getEncodedString(
                            ((SnmpPDU) snmpResult.getResultList().get(
                                    oidDeviceInventory)).getByteValue(),
                            device.printDevice.encoding, true);
                }
            }

            device.lastDescriptionUpdate = new Timestamp(
                    new Date(System.currentTimeMillis()).getTime());
            // Uses the scan log when one is set up, otherwise the SNMP log.
            if (LogHandler
                    .getHandler(LogManager.logger).logScan != null)
            {
                LogHandler
                        .getHandler(LogManager.logger).logScan
                        .info(String.format(
                                ThreadLocalizer.getRestLocalizer().printerFound,
                                device.name, device.ipAddress,
                                device.manufacturer, device.model));
            } else
            {
                snmpLog.info(String.format(ThreadLocalizer
                        .getRestLocalizer().printerFound, device.name,
                        device.ipAddress, device.manufacturer, device.model));
            }

        } finally {

            // Only sessions opened by this method are closed here.
            if (request != null)
            {
                if (requestCreated)
                {
                    request.closeSession();
                }
            }
            device.releaseWriteLock(snmpLog);
        }
    }

    /**
     * Returns a Cleaned serial number
     * 
     * @return
     */
    public String cleanSerialNp(NetworkDevice device,
            String value, String definitionPattern)
    {
        String serialNo = "";
        // Return device serial if serial is from device
        if (!StringUtils.isNullOrEmpty(value))
        {
            if (!StringUtils.isNullOrEmpty(definitionPattern))
            {
                try
                {
                    // Get serial with def pattern
                    Pattern pattern = Pattern.compile(definitionPattern);
                    Matcher matcher = pattern.matcher(value);

                    // matches() needs the whole value to fit the pattern, and group(1) needs the
                    // pattern to have at least one capture group. Otherwise an exception is thrown
                    // and caught below, leaving the serial empty.
                    if (matcher.matches())
                    {
                        serialNo = matcher.group(1);
                    } else
                    {
                        snmpLog.warning("Failed to match device serial : "
                                + value + " Pattern: " + definitionPattern);
                    }

                } catch (Exception e)
                {
                    snmpLog.warning("Failed to match device serial : " + value
                            + " Pattern: " + definitionPattern);
                }

            } else
            {
                serialNo = value;
            }
        }

        // Trimming happens after the pattern match, so a definition pattern must allow any leading
        // or trailing whitespace in the raw value. An empty or unmatched value still reaches this
        // line and gives "".
        String cleanedSerialNo = serialNo.trim().replace("ύθ", "");

        // For this manufacturer one trailing "00" is removed, e.g. "ABC12300" becomes "ABC123".
        // Only one pair is removed per call.
        if (device.isManufacturer("SHARP"))
        {
            if (cleanedSerialNo.endsWith("00"))
            {
                cleanedSerialNo = cleanedSerialNo.substring(0,
                        cleanedSerialNo.length() - 2);
            }
        }
        return cleanedSerialNo;
    }

    /**
     * Decodes the given bytes with the given encoding. If the bytes do not fit
     * that encoding, a list of common encodings is tried before falling back
     * to the platform default.
     * 
     * @param bytes
     * @param encoding
     * @param clean
     *            - also clean the MIB string and replace umlauts
     * @return
     */
    public String getEncodedString(byte[] bytes, String encoding, boolean clean)
    {
        String result = "";
        try
        {
            if (!StringUtils.isNullOrEmpty(encoding))
            {
                if (encodingIsCorrect(bytes, encoding))
                {
                    result = new String(bytes, encoding).trim();
                } else
                {
                    boolean found = false;
                    // Fallbacks are tried in this fixed order and the first charset that decodes
                    // the bytes strictly wins. ISO-8859-1 maps every byte, so any bytes that reach
                    // it always decode and the later entries are not tried.
                    for (String fallback : new String[] { "UTF-8", "Cp1252",
                            "US-ASCII", "ISO-8859-1", "Cp850", "Cp852" })
                    {
                        // The requested encoding already failed above, so it is skipped here,
                        // compared without regard to case.
                        if (!encoding.equalsIgnoreCase(fallback))
                        {
                            if (encodingIsCorrect(bytes, fallback))
                            {
                                result = new String(bytes, fallback).trim();
                                found = true;
                                break;
                            }
                            // Until a fallback succeeds, each failed try sets the result to the
                            // platform default decoding, so it stands if no fallback fits.
                            if (!found)
                            {
                                result = new String(bytes).trim();
                            }
                        }
                    }
                }
            } else
            {
                result = new String(bytes).trim();
            }
        } catch (UnsupportedEncodingException e)
        {
            result = new String(bytes).trim();
        }
        if (clean)
        {
            // A literal "NULL" text from the device is treated as empty before the MIB cleaning
            // and umlaut replacement.
            if (result.equalsIgnoreCase("NULL"))
            {
                result = "";
            }
            result = StringUtils.replaceCharsetUmlauts(StringUtils
                    .cleanMibString(result));
        }
        return result;
    }

    /**
     * Function check if given byte array and string are compatible
     * 
     * @param bytes
     * @param charset
     * @return
     */
    private boolean encodingIsCorrect(byte[] bytes, String charset) {
    	// Any failure, including an unknown or illegal charset name and malformed or unmappable
    	// input, counts as incompatible; a fresh CharsetDecoder reports errors instead of
    	// replacing bytes, so this is a strict test.
    	try {
    		CharsetDecoder decoder = Charset.forName(charset).newDecoder();
    		decoder.decode(ByteBuffer.wrap(bytes));
    		} catch (Exception e) {
    			return false;
    	}
    	return true;
    }

}
