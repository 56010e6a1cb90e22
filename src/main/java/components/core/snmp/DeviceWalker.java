/*
 * Walks groups of SNMP variables on one network device and keeps each group's results as a list of
 * OidPair entries that can be written to and read back from an XML file. Either public constructor
 * fixes the device and a timestamped file base name. Each per-group scan method takes the SNMP
 * lock, reuses the caller's request or opens and later closes its own, applies this walker's
 * timeout and retry count, and replaces one list with the result of SnmpCore.doWalk. The two
 * scanMibs methods first check reachability, falling back to SNMP v1 when the configured version
 * is V2c_V1, then run the chosen scans in a fixed order over one shared request and close it.
 * saveWalk writes the whole object as XML, and loadWalk reads it back and recomputes each entry's
 * numeric OID.
 */
package components.core.snmp;

import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.core.configuration.SnmpSetting;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.definition.DeviceCapabilities;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpUtils;
import components.snmp.SnmpVersionEnum;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

/**
 * Class that fetches Mib Values from the connected printer (using the printer's IP Address)
 * and allows for storing and retrieving the fetched Mibs from XML
 */
@XmlRootElement
public class DeviceWalker {

    // region Fields

    @XmlAttribute(name = "AgentVersion")
    public String AgentVersion = "";
    /**
     * Build, like AgentVersion above, is set only by the public constructors and is written as an
     * XML attribute of the root element.
     */
    @XmlAttribute(name = "Build")
    public String Build = "";

    /**
     * AgentId
     */
    public String agentId = "";

    /**
     * Set from SnmpCore.getInstance() by both public constructors, left unset by the private one,
     * and excluded from XML mapping.
     */
    @XmlTransient
    private SnmpCore snmpCore;

    /**
     * Device to be walked
     */
    private NetworkDevice device;
    /**
     * Only the IP-address constructor sets this; the scan methods use it instead of device, and
     * only when device is null.
     */
    private String hostIp;
    /**
     * Holds the last OID handed to scanCustomMib, which is the walk root for customMib.
     */
    private String customMibOid;

    /**
     * Base name with no directory or extension: the IP with its dots turned into underscores, then
     * an optional manufacturer and model, then a timestamp. saveWalk adds the directory and the
     * .scsf suffix.
     */
    private String fileName;

    // The timeout when executing SNMP Walks
    private int timeout = 5000;
    /**
     * Applied with setMaxRetries to every request a scan uses, in the same way that timeout is
     * applied with setSnmpTimeout, including a request the caller passed in.
     */
    private int retries = 8;

    // The different MIBs that can be read & stored
    @XmlTransient
    private final String printMibOID = "printmib";
    @XmlTransient
    private final String systemMibOID = "system";
    @XmlTransient
    private final String hostMibOID = "host";
    @XmlTransient
    private final String privateMibOID = "private";
    @XmlTransient
    private final String interfaceMibOID = "interfaces";
    @XmlTransient
    private final String ipMibOID = "ip";

    /**
     * No scan sets capabilities or counter; they are reached only through the synchronized
     * accessors at the end.
     */
    private DeviceCapabilities capabilities = null;
    private PrintCounter counter = null;

    /**
     * Host Mib Pdu VarBinds
     */
    @XmlElementWrapper(name = "hostMib")
    public List<OidPair> hostMib = new ArrayList<>();

    /**
     * Mib II Pdu VarBinds
     */
    @XmlElementWrapper(name = "systemMib")
    public List<OidPair> systemMib = new ArrayList<>();

    /**
     * Print Mib Pdu VarBinds
     */
    @XmlElementWrapper(name = "printMib")
    public List<OidPair> printMib = null;

    /**
     * Private Mib Pdu VarBinds
     */
    @XmlElementWrapper(name = "privateMib")
    public List<OidPair> privateMib = null;

    /**
     * Interface Mib Pdu VarBinds
     */
    @XmlElementWrapper(name = "interfaceMib")
    public List<OidPair> interfaceMib = null;

    /**
     * IP Mib Pdu VarBinds
     */
    @XmlElementWrapper(name = "ipMib")
    public List<OidPair> ipMib = null;

    /**
     * Custom Mib Pdu VarBinds
     */
    @XmlElementWrapper(name = "customMib")
    public List<OidPair> customMib = null;

    // endregion

    // region Constructors & Initialisation

    /**
     * Constructor for Walker
     * @param device the device to be walked
     */
    public DeviceWalker(NetworkDevice device, String agentId, String agentVersion, String build) throws Exception {
        // Any exception from fetching the core or from reading the device escapes the constructor.
        this.snmpCore = SnmpCore.getInstance();
        this.device = device;
        this.agentId = agentId;
        this.AgentVersion = agentVersion;
        this.Build = build;
        // device.ipAddress must be non-null here. Each of its dots becomes an underscore, so the
        // IP part of the name contains no dots.
        this.fileName = "mib_" + device.ipAddress.replace(".", "_");
        // Manufacturer and model are appended only when non-empty, each one after an underscore.
        if (!StringUtils.isNullOrEmpty(device.manufacturer))
            this.fileName += "_" + device.manufacturer;
        if (!StringUtils.isNullOrEmpty(device.model))
            this.fileName += "_" + device.model;

        // The timestamp is taken at construction and saveWalk uses the name unchanged, so the file
        // name reflects when the walker was built, not when it was saved.
        this.fileName += "_" + StringUtils.FormatDateTimeLong(new Date());
    }

    /**
     * Constructor for a device known only by its IP address
     */
    public DeviceWalker(String ipAddress, String agentId, String agenVersion, String build) throws Exception {
        this.snmpCore = SnmpCore.getInstance();
        // Device that we don't know
        this.device = new NetworkDevice(agentId);
        this.device.initPrintDevice();
        // The IP serves as the device's address, name and host name, and is also kept in hostIp.
        // Since device is non-null, scans still take the device branch.
        this.device.ipAddress = this.device.name = this.device.hostName = this.hostIp = ipAddress;
        this.agentId = agentId;
        this.AgentVersion = agenVersion;
        this.Build = build;
        // No manufacturer or model is known here, so the name holds only the IP and the timestamp.
        this.fileName = "mib_" + ipAddress.replace(".", "_") + "_" + StringUtils.FormatDateTimeLong(new Date());
    }

    /**
     * Default Constructor for Serialisation
     */
    private DeviceWalker() {
    }

    // endregion

    // region Get PrintMibs/HostMibs/SystemMibs/InterfaceMibs/...

    /**
     * Walks the Print MIB of the printer and stores all PDUs in the 'PrintMib' list
     */
    public boolean scanPrintMib(SnmpRequest request) throws UnknownHostException, SnmpException {
        boolean bSuccess = false;
        // Records whether this method opened the request, so the finally block closes only a
        // request it opened itself and leaves a caller's request open for the caller's next scan.
        boolean createdRequest = false;

        try {
            LogHandler.getHandler(LogManager.logger).logSnmp.info("Starting Print Mib Scan");
            // The SNMP lock is held for this one walk only and is released in finally, even when
            // the walk fails.
            LockManager.getInstance().getSnmpLock();

            // device is non-null after either public constructor; the hostIp branch runs only when
            // device was cleared with setDevice or never set.
            if (this.device != null) {
                if ( request == null ) {
                    request = snmpCore.getNewRequest( this.device );
                    createdRequest = true;
                }
                // The walker's timeout and retries overwrite whatever the request carried,
                // including on a request passed in by the caller.
                request.getConfig().setSnmpTimeout(this.timeout);
                request.setMaxRetries(this.retries);
                // The returned list replaces printMib outright; if the walk throws, the previous
                // list stays.
                this.printMib = snmpCore.doWalk(this.device, request, this.printMibOID, null, null);
            } else {
                if ( request == null ) {
                    request = snmpCore.getNewRequest(this.hostIp);
                    createdRequest = true;
                }
                request.getConfig().setSnmpTimeout(this.timeout);
                request.setMaxRetries(this.retries);
                this.printMib = snmpCore.doWalk(this.hostIp, request, this.printMibOID, null, null);
            }

            LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished Print Mib Scan");
            bSuccess = true;
        } catch (Exception ex) {
            // Exceptions go to the error handler and are not rethrown, so callers learn of a
            // failure only through the false return.
            AgentErrorHandler.handleException(ex);
        } finally {
            if ( request != null && createdRequest ) {
                request.closeSession();
            }
            LockManager.getInstance().freeSnmpLock();
        }
        return bSuccess;
    }

    /**
     * Walks the Host MIB of the printer and stores all PDUs in the 'HostMib' list
     */
    public boolean scanHostMib(SnmpRequest request) throws UnknownHostException, SnmpException {
        boolean bSuccess = false;
        boolean createdRequest = false;

        try {
            LogHandler.getHandler(LogManager.logger).logSnmp.info("Starting Host Mib Scan");
            // The lock, request ownership and failure handling match scanPrintMib; only the walk
            // root and the target list differ.
            LockManager.getInstance().getSnmpLock();
            if (this.device != null) {
                if ( request == null ) {
                    request = snmpCore.getNewRequest( this.device );
                    createdRequest = true;
                }
                request.getConfig().setSnmpTimeout(this.timeout);
                request.setMaxRetries(this.retries);
                // hostMib starts as an empty list rather than null, and this result replaces it.
                this.hostMib = snmpCore.doWalk(this.device, request, this.hostMibOID, null, null);
            } else {
                if ( request == null ) {
                    request = snmpCore.getNewRequest( this.hostIp );
                    createdRequest = true;
                }
                request.getConfig().setSnmpTimeout(this.timeout);
                request.setMaxRetries(this.retries);
                this.hostMib = snmpCore.doWalk(this.hostIp, request, this.hostMibOID, null, null);
            }

            LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished Host Mib Scan");

            bSuccess = true;
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        } finally {
            if ( request != null && createdRequest ) {
                request.closeSession();
            }
            LockManager.getInstance().freeSnmpLock();
        }
        return bSuccess;
    }

    /**
     * Walks the System MIB of the printer and stores all PDUs in the 'SystemMib' list
     */
    public boolean scanSystemMib(SnmpRequest request) throws UnknownHostException, SnmpException {
        boolean bSuccess = false;
        boolean createdRequest = false;

        try {
            LogHandler.getHandler(LogManager.logger).logSnmp.info("Starting System Mib Scan");
            // The lock, request ownership and failure handling match scanPrintMib; only the walk
            // root and the target list differ.
            LockManager.getInstance().getSnmpLock();
            if (this.device != null) {
                if ( request == null ) {
                    request = snmpCore.getNewRequest( this.device );
                    createdRequest = true;
                }
                request.getConfig().setSnmpTimeout(this.timeout);
                request.setMaxRetries(this.retries);
                // systemMib starts as an empty list rather than null, and this result replaces it.
                this.systemMib = snmpCore.doWalk(this.device, request, this.systemMibOID, null, null);
            } else {
                if ( request == null ) {
                    request = snmpCore.getNewRequest( this.hostIp );
                    createdRequest = true;
                }
                request.getConfig().setSnmpTimeout(this.timeout);
                request.setMaxRetries(this.retries);
                this.systemMib = snmpCore.doWalk(this.hostIp, request, this.systemMibOID, null, null);
            }

            LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished System Mib Scan");
            bSuccess = true;
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        } finally {
            if ( request != null && createdRequest ) {
                request.closeSession();
            }
            LockManager.getInstance().freeSnmpLock();
        }
        return bSuccess;
    }

    /**
     * Walks the Private MIB of the printer and stores all PDUs, sorted by OID, in the 'PrivateMib' list
     */
    public boolean scanPrivateMib(SnmpRequest request, List<SnmpPDU> pdus, List<SnmpPDU> otherPdus) throws UnknownHostException, SnmpException {
        boolean bSuccess = false;
        boolean createdRequest = false;

        try {
            LogHandler.getHandler(LogManager.logger).logSnmp.info("Starting Private Mib Scan");
            LockManager.getInstance().getSnmpLock();
            if (this.device != null) {
                if ( request == null ) {
                    request = snmpCore.getNewRequest( this.device );
                    createdRequest = true;
                }
                request.getConfig().setSnmpTimeout(this.timeout);
                request.setMaxRetries(this.retries);
                // pdus and otherPdus reach doWalk only on the device branch; the hostIp branch
                // passes null for both.
                this.privateMib = snmpCore.doWalk(this.device, request, this.privateMibOID, pdus, otherPdus);
            } else {
                if ( request == null ) {
                    request = snmpCore.getNewRequest(this.hostIp);
                    createdRequest = true;
                }
                request.getConfig().setSnmpTimeout(this.timeout);
                request.setMaxRetries(this.retries);
                this.privateMib = snmpCore.doWalk(this.hostIp, request, this.privateMibOID, null, null);
            }

            LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished Private Mib Scan");

            //Sort pdu
            Collections.sort(this.privateMib, new Comparator<OidPair>() {

                // Orders numerically, component by component, not as strings. Each oidNumber loses
                // its first character and is split on dots. A component missing from the shorter
                // OID counts as 0. A non-numeric component makes parseInt throw, which lands in
                // the catch below and returns false; a null list from doWalk makes the sort throw
                // with the same outcome.
                public int compare(OidPair comparable, OidPair otherComparable) {
                    String[] numbers = comparable.oidNumber.substring(1).split("\\.");
                    String[] otherNumbers = otherComparable.oidNumber.substring(1).split("\\.");
                    int iMaxLength = numbers.length;
                    if (otherNumbers.length > iMaxLength)
                        iMaxLength = otherNumbers.length;

                    // Components 0 to 4 are skipped and never compared. Example: .1.3.6.1.4.1.11.2
                    // against .1.3.6.1.4.1.9 gives 1 against 1 at position 5, then 11 against 9 at
                    // position 6, so the second sorts first, although as strings "11" comes before
                    // "9".
                    final int cStart = 5;
                    for (int i = cStart; i < iMaxLength; i++) {
                        int iFirstNumber = 0;
                        int iSecondNumber = 0;

                        if (numbers.length > i)
                            iFirstNumber = Integer.parseInt(numbers[i]);
                        if (otherNumbers.length > i)
                            iSecondNumber = Integer.parseInt(otherNumbers[i]);

                        if (iFirstNumber < iSecondNumber)
                            return -1;
                        else if (iFirstNumber > iSecondNumber)
                            return 1;
                    }
                    // OIDs that are equal from position 5 on compare as equal, including ones that
                    // differ only in trailing zeros or in the skipped positions. Collections.sort
                    // is stable, so such entries keep their walk order.
                    return 0;
                }
            });
            LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished Private Mib Sort");

            bSuccess = true;
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        } finally {
            if ( request != null && createdRequest ) {
                request.closeSession();
            }
            LockManager.getInstance().freeSnmpLock();
        }
        return bSuccess;
    }

    /**
     * Walks the Interface MIB of the printer and stores all PDUs in the 'InterfaceMib' list
     */
    public boolean scanInterfaceMib(SnmpRequest request) throws UnknownHostException, SnmpException {
        boolean bSuccess = false;
        boolean createdRequest = false;

        try {
            LogHandler.getHandler(LogManager.logger).logSnmp.info("Starting Interface Mib Scan");
            // The lock, request ownership and failure handling match scanPrintMib; only the walk
            // root and the target list differ.
            LockManager.getInstance().getSnmpLock();
            if (this.device != null) {
                if ( request == null ) {
                    request = snmpCore.getNewRequest( this.device );
                    createdRequest = true;
                }
                request.getConfig().setSnmpTimeout(this.timeout);
                request.setMaxRetries(this.retries);
                this.interfaceMib = snmpCore.doWalk(this.device, request, this.interfaceMibOID, null, null);
            } else {
                if ( request == null ) {
                    request = snmpCore.getNewRequest( this.hostIp );
                    createdRequest = true;
                }
                request.getConfig().setSnmpTimeout(this.timeout);
                request.setMaxRetries(this.retries);
                this.interfaceMib = snmpCore.doWalk(this.hostIp, request, this.interfaceMibOID, null, null);
            }

            LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished Interface Mib Scan");
            bSuccess = true;
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        } finally {
            if ( request != null && createdRequest ) {
                request.closeSession();
            }
            LockManager.getInstance().freeSnmpLock();
        }
        return bSuccess;
    }

    /**
     * Walks the IP MIB of the printer and stores all PDUs in the 'IpMib' list
     */
    public boolean scanIpMib(SnmpRequest request) throws UnknownHostException, SnmpException {
        boolean bSuccess = false;
        boolean createdRequest = false;

        try {
            LogHandler.getHandler(LogManager.logger).logSnmp.info("Starting Ip Mib Scan");
            // The lock, request ownership and failure handling match scanPrintMib; only the walk
            // root and the target list differ.
            LockManager.getInstance().getSnmpLock();
            if (this.device != null) {
                if ( request == null ) {
                    request = snmpCore.getNewRequest( this.device );
                    createdRequest = true;
                }
                request.getConfig().setSnmpTimeout(this.timeout);
                request.setMaxRetries(this.retries);
                this.ipMib = snmpCore.doWalk(this.device, request, this.ipMibOID, null, null);
            } else {
                if ( request == null ) {
                    request = snmpCore.getNewRequest( this.hostIp );
                    createdRequest = true;
                }
                request.getConfig().setSnmpTimeout(this.timeout);
                request.setMaxRetries(this.retries);
                this.ipMib = snmpCore.doWalk(this.hostIp, request, this.ipMibOID, null, null);
            }

            LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished Ip Mib Scan");
            bSuccess = true;
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        } finally {
            if ( request != null && createdRequest ) {
                request.closeSession();
            }
            LockManager.getInstance().freeSnmpLock();
        }
        return bSuccess;
    }

    /**
     * Walks the given custom OID of the printer and stores all PDUs in the 'CustomMib' list
     */
    public boolean scanCustomMib(String customMibOid, SnmpRequest request) throws UnknownHostException, SnmpException {
        boolean bSuccess = false;
        boolean createdRequest = false;

        try {
            // Logged at fine level, unlike the info level used by the fixed scans.
            LogHandler.getHandler(LogManager.logger).logSnmp.fine("Starting Custom Mib Scan");

            // The OID is stored before the lock is taken and the walk runs, so the field changes
            // even if the walk then fails.
            this.customMibOid = customMibOid;
            LockManager.getInstance().getSnmpLock();
            if (this.device != null) {
                if ( request == null ) {
                    request = snmpCore.getNewRequest( this.device );
                    createdRequest = true;
                }
                request.getConfig().setSnmpTimeout(this.timeout);
                request.setMaxRetries(this.retries);
                this.customMib = snmpCore.doWalk(this.device, request, this.customMibOid, null, null);
            } else {
                if ( request == null ) {
                    request = snmpCore.getNewRequest( this.hostIp );
                    createdRequest = true;
                }
                request.getConfig().setSnmpTimeout(this.timeout);
                request.setMaxRetries(this.retries);
                this.customMib = snmpCore.doWalk(this.hostIp, request, this.customMibOid, null, null);

            }

            LogHandler.getHandler(LogManager.logger).logSnmp.fine("Finished Custom Mib Scan");
            bSuccess = true;
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        } finally {
            if ( request != null && createdRequest ) {
                request.closeSession();
            }
            LockManager.getInstance().freeSnmpLock();
        }

        return bSuccess;
    }

    /**
     * Runs all six fixed scans over one request it opens and closes itself, plus the custom scan
     * when customMibOid is non-empty. device must be set: this method reads it directly and has no
     * hostIp fallback.
     */
    public boolean scanMibs( String customMibOid, List<SnmpPDU> pdus, List<SnmpPDU> otherPdus ) throws Exception {
        boolean bSuccess = true, bRetry = false;

        // Check if device is reachable at all...
        SnmpRequest request = this.snmpCore.getNewRequest( this.device );
        LogHandler.getHandler(LogManager.logger).logSnmp.info("Starting Mib Scan for device: " + this.device.ipAddress);
        // The third argument is true unless the configured version is V2c_V1. For V2c_V1 a failed
        // check is not final and leads to one retry with version 1.
        if (!snmpCore.checkWalkIsReachable( this.device, request,
                request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue() )) { // Just retry in V2c_V1...
            // The assignment sets bRetry and tests it in one step. For any other version, an
            // unreachable device ends the scan with false after the request is closed.
            if (!(bRetry = request.getConfig().getVersion() == SnmpVersionEnum.V2c_V1.getValue() )) {
                LogHandler.getHandler(LogManager.logger).logSnmp.warning("Device not reachable for Mib Scan for device: " + this.device.ipAddress);
                request.closeSession();
                return false;
            }
        }

        // tweak request in case of retry
        if ( bRetry ) {
            // The request's config must be an SnmpSetting for this cast. A new setting is built
            // from it and switched to V1, and the old request is closed before its replacement is
            // opened.
            SnmpSetting newSetting = new SnmpSetting( (SnmpSetting) request.getConfig() );
            newSetting.setVersion( SnmpVersionEnum.V1.getValue() );
            if ( request != null ) {
                request.closeSession();
            }
            request = this.snmpCore.getNewRequest( this.device, newSetting );
            // The V1 check passes true and has no further fallback.
            if (!snmpCore.checkWalkIsReachable( this.device, request, true )) {
                LogHandler.getHandler(LogManager.logger).logSnmp.warning("Device not reachable for Mib Scan for device: " + this.device.ipAddress);
                request.closeSession();
                return false;
            }
        }

        // &= on booleans evaluates its right side every time, so each scan runs even after an
        // earlier one failed, and the result stays true only if every scan succeeds. The order is
        // host, system, print, private, interface, IP, then custom.
        bSuccess &= scanHostMib(request);
        bSuccess &= scanSystemMib(request);
        bSuccess &= scanPrintMib(request);
        bSuccess &= scanPrivateMib( request, pdus, otherPdus );
        bSuccess &= scanInterfaceMib( request );
        bSuccess &= scanIpMib( request );
        if ( !StringUtils.isNullOrEmpty( customMibOid ) )
        {
            bSuccess &= scanCustomMib(customMibOid, request);
        }

        LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished Mib Scan for device: " + this.device.ipAddress);

        // The shared request is closed only here; the scan methods leave it open because they did
        // not create it.
        request.closeSession();
        return bSuccess;
    }

    /**
     * Uses the same reachability check and V1 fallback as the other overload, without its log
     * messages. The flags choose which fixed scans run, in the same order, while the custom scan
     * depends only on customMibOid being non-empty.
     */
    public boolean scanMibs( boolean scanHost, boolean scanSystem, boolean scanPrint, boolean scanPrivate, boolean scanInterface, boolean scanIp,
                             String customMibOid, List<SnmpPDU> pdus, List<SnmpPDU> otherPdus) throws Exception {
        boolean bSuccess = true, bRetry = false;

        // Check if device is reachable at all...
        SnmpRequest request = this.snmpCore.getNewRequest( this.device );
        if (!snmpCore.checkWalkIsReachable( this.device, request,
                request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue() )) { // Just retry in V2c_V1...
            if (!(bRetry = request.getConfig().getVersion() == SnmpVersionEnum.V2c_V1.getValue() )) {
                request.closeSession();
                return false;
            }
        }

        // tweak request in case of retry
        if ( bRetry ) {
            SnmpSetting newSetting = new SnmpSetting( (SnmpSetting) request.getConfig() );
            newSetting.setVersion( SnmpVersionEnum.V1.getValue() );
            if ( request != null ) {
                request.closeSession();
            }
            request = this.snmpCore.getNewRequest( this.device, newSetting );
            if (!snmpCore.checkWalkIsReachable( this.device, request, true )) {
                request.closeSession();
                return false;
            }
        }

        // A scan whose flag is false leaves its list untouched, so groups that start as null stay
        // null.
        if ( scanHost )
            bSuccess &= scanHostMib(request);
        if ( scanSystem )
            bSuccess &= scanSystemMib(request);
        if ( scanPrint )
            bSuccess &= scanPrintMib(request);

        if ( scanPrivate )
            bSuccess &= scanPrivateMib( request, pdus, otherPdus );
        if ( scanInterface )
            bSuccess &= scanInterfaceMib( request );
        if ( scanIp )
            bSuccess &= scanIpMib( request );
        if ( !StringUtils.isNullOrEmpty( customMibOid ) )
        {
            bSuccess &= scanCustomMib(customMibOid, request);
        }

        request.closeSession();
        return bSuccess;
    }

    // endregion

    // region Save & Load (instance) to XML
    /**
     * Saves an instance of this DeviceWalker to disk as XML
     *
     * @return the path of the written file
     */
    public String saveWalk() throws XMLStreamException, IOException {
        // This local fileName shadows the field: the directory comes from the current system
        // config, then the base name, then .scsf. The same path is returned so the caller can find
        // the file.
        String fileName = ConfigManager.getCurrentConfig().getSystemConfig().getMibWalkPath() + "/" + this.fileName + ".scsf";
        XMLMapper.toXMLFile(this, fileName);
        return fileName;
    }

    /***
     * Loads a 'DeviceWalker' from a XML
     */
    public static DeviceWalker loadWalk(String fileName) throws XMLStreamException, IOException {
        DeviceWalker walker = XMLMapper.fromXMLFile(fileName, DeviceWalker.class);

        // oidNumber is rebuilt from oid after loading, because the private sort and lookups use
        // it. A list missing from the file is null here and skipped; the custom list is not
        // rebuilt.
        if (walker.hostMib != null) for (OidPair oid : walker.hostMib) {
            oid.oidNumber = SnmpUtils.oidToNumber( oid.oid );
        }
        if (walker.interfaceMib != null) for (OidPair oid : walker.interfaceMib) {
            oid.oidNumber = SnmpUtils.oidToNumber( oid.oid );
        }
        if (walker.ipMib != null) for (OidPair oid : walker.ipMib) {
            oid.oidNumber = SnmpUtils.oidToNumber( oid.oid );
        }
        if (walker.systemMib != null) for (OidPair oid : walker.systemMib) {
            oid.oidNumber = SnmpUtils.oidToNumber( oid.oid );
        }
        if (walker.printMib != null) for (OidPair oid : walker.printMib) {
            oid.oidNumber = SnmpUtils.oidToNumber( oid.oid );
        }
        if (walker.privateMib != null) for (OidPair oid : walker.privateMib) {
            oid.oidNumber = SnmpUtils.oidToNumber( oid.oid );
        }

        return walker;
    }
    // endregion

    // region Getters & Setters
    public synchronized DeviceCapabilities getCapabilities() {
        return capabilities;
    }

    public synchronized void setCapabilities(DeviceCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    public synchronized PrintCounter getCounter() {
        return counter;
    }

    public synchronized void setCounter(PrintCounter counter) {
        this.counter = counter;
    }

    public synchronized NetworkDevice getDevice() {
        return device;
    }

    /**
     * Passing null sends later scan methods to their hostIp branch; both scanMibs overloads still
     * need a non-null device.
     */
    public synchronized void setDevice(NetworkDevice device) {
        this.device = device;
    }

    public synchronized String getHostIp() {
        return hostIp;
    }

    public synchronized void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public synchronized int getTimeout() {
        return timeout;
    }

    /**
     * The next scan passes this value to setSnmpTimeout; the default is 5000. retries has no
     * setter and stays 8.
     */
    public synchronized void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    // endregion
}
