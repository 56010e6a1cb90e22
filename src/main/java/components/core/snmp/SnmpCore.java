package components.core.snmp;

import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.core.configuration.SnmpSetting;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.AlertCodes;
import components.core.device.enums.AlertGroups;
import components.core.device.enums.AlertServerityLevels;
import components.core.device.enums.AlertTrainingLevels;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.PrinterStatus;
import components.core.device.list.DeviceAlertList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.ConfigManager;
import components.snmp.MibException;
import components.snmp.MibTranslator;
import components.snmp.SnmpAPI;
import components.snmp.SnmpConfiguration;
import components.snmp.SnmpException;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

public class SnmpCore {

	/**
	 * tests model-name detection for devices with crazy SNMP system descriptions
	 */
	public void testModelCleanup() {
		// Builds a device from fixed description strings and prints the detected manufacturer and
		// model. Nothing is asserted.
		NetworkDevice device = new NetworkDevice("testid");
		device.sysDescription = "Linux RISO-PRINTER 4.14.13-pms #3 SMP Tue May 22 17:52:21 JST 2018 x86_64";
		device.deviceDescription = "ComColor black FT1430";

		try {
			parseModel(device, device.deviceDescription, device.sysDescription, parseManufacturer(device));
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("Detected: " + device.manufacturer + "/" + device.model);
	}

	/**
	 * injects simulated/fake toner level errors
	 * 
	 * @param toner
	 * @param level
	 */
	private void fakeLevel(NetworkDevice device, Toner toner, TonerLevel level, int tonerLevel, int tonerPercentLevel) {
		// The percent is used only when tonerLevel is exactly 0 and the percent is non-negative.
		// Any other tonerLevel, such as the -3 passed for waste supplies, is stored as the raw
		// level.
		if (toner.tonerFillingType == FillingTypes.getsFilled.getValue()) {
			if (tonerLevel == 0 && tonerPercentLevel >= 0) {
				level.setLevelByPercent(tonerPercentLevel, toner);
			} else {
				level.tonerLevel = tonerLevel;
			}
		} else {
			if (tonerLevel == 0 && tonerPercentLevel >= 0) {
				if (tonerLevel == -3) {
					level.tonerLevel = tonerLevel;
					level.tonerPercentLevel = tonerPercentLevel;
				} else {
					level.setLevelByPercent(tonerPercentLevel, toner);
				}
			} else {
				level.tonerLevel = tonerLevel;
			}
		}
	}

	/**
	 * injects simulated counters
	 * 
	 * @param counter
	 * @param mono    If mono is negativ it is the fix value to set. If positive
	 *                increases the current value
	 * @param color   If color is negativ it is the fix value to set. If positive
	 *                increases the current value
	 * @param definition
	 */
	private void fakeCounter(PrintCounter counter, int mono, int color, DeviceDefinition definition) {
		// A negative mono is an absolute value to set, and copier and fax mono are zeroed. For
		// example, -500 gives printerMono 500 and lifeCount 500 + printerColor.
		if (mono < 0) {
			counter.printerMono = java.lang.Math.abs(mono);
			counter.copierMono = 0;
			counter.faxMono = 0;
			counter.lifeCount = counter.printerMono + counter.printerColor;
		} else if (mono == 0 && color == 0) {
			counter.printerMono = mono;
			counter.copierMono = 0;
			counter.faxMono = 0;
			counter.lifeCount = counter.printerMono + counter.printerColor;
		} else {
			counter.printerMono += mono;
			counter.lifeCount += mono;
		}

		if (color < 0) {
			// -1 stands for "set colour to zero", because a plain 0 would count as an increment.
			if (color == -1) {
				counter.printerColor = java.lang.Math.abs(0);
			} else {
				counter.printerColor = java.lang.Math.abs(color);
			}
			counter.copierColor = 0;
			counter.faxColor = 0;
			// lifeCount is rebuilt from the printer counters only, which drops any earlier copier
			// or fax share.
			counter.lifeCount = counter.printerMono + counter.printerColor;
		} else if (mono == 0 && color == 0) {
			counter.printerColor = color;
			counter.copierColor = 0;
			counter.faxColor = 0;
			counter.lifeCount = counter.printerMono + counter.printerColor;
		} else {
			counter.printerColor += color;
			counter.lifeCount += color;
		}

		// Totals are derived after both mono and colour are final, so this must stay last.
		counter.calculateTotals(definition);
	}

	/**
	 * inject simulated Alerts
	 * 
	 * @param list
	 * @param device
	 * @param code
	 * @param severityLevel
	 * @param trainLevel
	 * @param alertGroup
	 * @param group
	 * @param location
	 * @param description
	 * @param realTst
	 */
	private void fakeAlert(DeviceAlertList list, NetworkDevice device, AlertCodes code, AlertServerityLevels severityLevel, AlertTrainingLevels trainLevel,
			AlertGroups alertGroup, int group, int location, String description, Timestamp realTst) {
		DeviceAlert alert = new DeviceAlert(device);
		alert.deviceId = device.deviceId;
		alert.alertCode = code.getValue();
		alert.alertGroup = alertGroup.getValue();
		alert.alertGroupIndex = group;
		alert.alertRealTime = realTst;
		alert.alertLevel = severityLevel.getValue();
		alert.alertTrainingLevel = trainLevel.getValue();
		alert.alertLocation = location;
		alert.alertDescription = description;
		list.add(alert);
	}

	/**
	 * Round counters shared by the inject methods. calcRound copies counterRound into levelRound
	 * and alertRound before advancing it.
	 */
	int counterRound = 0;
	int levelRound = 0;
	int alertRound = 0;
	int maxRound = 2;

	/**
	 * injects fake counters
	 * 
	 * @param counter
	 * @param definition
	 */
	private void injectCounter(PrintCounter counter, DeviceDefinition definition) {

		// Reset on every call, so counterRound cycles through 0..20 whatever maxRound was set to
		// before.
		maxRound = 20;

		fakeCounter(counter, 1000, 0, definition);
		calcRound();
	}

	/**
	 * injects fake levels
	 * 
	 * @param toner
	 * @param level
	 */
	private void injectLevel(NetworkDevice device, Toner toner, TonerLevel level) {
		try {
			// The real level is calculated first so that any fake value below overrides it. A
			// failure is only printed, and injection goes on.
			level.calcTonerLevel(null, toner);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (toner.isColorant && toner.tonerColor == TonerColors.black.getValue()) {
		}
		if (toner.isColorant && toner.tonerColor == TonerColors.black.getValue()) {
		}
		// Waste supplies are forced to raw level -3 with no percent.
		if (toner.isWasteSupply()) {
			fakeLevel(device, toner, level, -3, -1);
		}
	}

	static Timestamp alert14Tst = null;

	/**
	 * injects simulated alert
	 * 
	 * @param list
	 * @param device
	 */
	private void injectAlert(DeviceAlertList list, NetworkDevice device) {
		// The field is static, so the timestamp is taken on the first call from any SnmpCore and
		// then kept for the life of the class.
		if (alert14Tst == null) {
			alert14Tst = new Timestamp(new Date().getTime());
		}
	}

	/**
	 * levelRound and alertRound get the value counterRound had before the increment. The wrap
	 * happens only once counterRound exceeds maxRound, so with maxRound 20 the sequence is
	 * 0,1,…,20,0 (21 rounds per cycle).
	 */
	private void calcRound() {
		levelRound = counterRound;
		alertRound = counterRound;
		counterRound++;
		if (counterRound > maxRound) {
			counterRound = 0;
		}
	}

	/* default definitions */
	/** Windows PC */
	private String objectIdWindows = ".1.3.6.1.4.1.311.1";
	/** Embedded Linux Device */
	private String objectIdLinux = ".1.3.6.1.4.1.9999999";
	/** Epson Scanner */
	private String objectIdEpson = ".1.3.6.1.4.1.1248.1.1.2.1.3.5.69.69.80.83.50";

	/** true if Garbage-Collected */
	public boolean finalized = false;

	private static SnmpCore instance;
	/** true if this object is the shared instance */
	private boolean isInstance = false;
	private Logger snmpLog = null;
	private MibTranslator mibTranslator;
	private SnmpAPI snmpAPI;
	private DeviceDefinition defaultDefinition;
	private SnmpConfiguration defaultConfig;

	private SnmpCore(boolean logSnmp) {
		if (logSnmp) {
			LogHandler.getHandler(LogManager.logger).initLogSnmp();
			snmpLog = LogHandler.getHandler(LogManager.logger).logSnmp;
		}
	}

	/** captures the last part of an OID */
	private Pattern indexPattern = Pattern.compile("^.*\\.(.*$)");

	public synchronized MibTranslator getMibTranslator() {
		return mibTranslator;
	}

	public synchronized Logger getSnmpLog() {
		return snmpLog;
	}

	public synchronized void setSnmpLog(Logger snmpLog) {
		this.snmpLog = snmpLog;
	}

	public static SnmpCore getInstance() {
		return instance;
	}

	/**
	 * inits the shared instance of SnmpCore if it does not exist yet
	 * 
	 * @param logSnmp
	 * @throws Exception
	 */
	public static void initInstance(boolean logSnmp) throws Exception {

		// if instance is null create an instance
		if (instance == null) {
			try {
				instance = new SnmpCore(logSnmp);
				// Set before initialisation so that finalize on this object clears the shared
				// reference.
				instance.isInstance = true;
				// Passes true only for the shared instance; getNewInstance passes false.
				instance.initSnmpAPI(true);
				instance.loadDefaultDefinition();
			} catch (IOException | MibException | XMLStreamException e) {
				AgentErrorHandler.handleException(e);
				throw new LoggedException(e);
			}
		}
	}

	/**
	 * creates a new SnmpCore apart from the shared instance
	 * 
	 * @param logSnmp
	 * @return
	 * @throws Exception
	 */
	public static SnmpCore getNewInstance(boolean logSnmp) throws Exception {
		SnmpCore instance = null;

		try {
			instance = new SnmpCore(logSnmp);
			instance.initSnmpAPI(false);
			instance.loadDefaultDefinition();
		} catch (IOException | MibException | XMLStreamException e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}

		return instance;
	}

	@Override
	protected void finalize() {
		snmpAPI.discard();
		mibTranslator.discard();
		snmpAPI = null;
		mibTranslator = null;
		finalized = true;
		if (isInstance) {
			instance = null;
		}
	}

	/**
	 * check if a device responds to snmp. success will set isReachable to true
	 * 
	 * @param device
	 * @param request
	 * @param logNonReachable
	 * @param agentJobId
	 * @throws Exception
	 */
	public boolean checkDeviceIsReachable(NetworkDevice device, SnmpRequest request, boolean logNonReachable, int agentJobId) throws Exception {
		// Description: Check whether device/printer response to SNMP requess
		boolean requestCreated = false;
		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}

		try {
			// The device write lock is held across the whole request and its status updates. It is
			// released in finally on every path.
			device.getWriteLock(snmpLog);

			// A request passed in by the caller is reused, and only a session opened here is
			// closed in finally, so the caller's session stays open.
			if (request == null) {
				request = getNewRequest(device);
				requestCreated = true;
			}

			request.resetOIDs();
			request.addOID(defaultDefinition.oidDeviceSysDescription);
			// USM state is cleared before this probe, which the other reachability checks do not
			// do.
			request.setClearUSM(true);
			snmpAPI.snmpGet(request);

			// device responded
			device.isReachable = true;
			// Only the notReachable status is lifted, so other device states set elsewhere are
			// kept.
			if (device.isPrinter() && device.printDevice.deviceStatus == DeviceStatus.notReachable.getValue()) {
				device.printDevice.deviceStatus = DeviceStatus.reachable.getValue();
			}
		} catch (Exception e) {
			// A timeout arrives as the cause of the thrown exception, not as the exception itself.
			if (e.getCause() instanceof TimeoutException) {
				if (logNonReachable) {
					snmpLog.warning(String.format("SNMP JobId: %d Device: %s/%s does not respond to Snmp Requests for Config: %s", agentJobId, device.name, device.ipAddress, ((SnmpSetting) request.getConfig()).getConfigName()));
				}

				device.isReachable = false;
				if (device.isPrinter()) {
					device.printDevice.deviceStatus = DeviceStatus.notReachable.getValue();
					device.printDevice.printerStatus = PrinterStatus.offline.getValue();
				}
			} else if (e instanceof InterruptedException) {
				throw e;
			} else {
				if (e.getMessage().startsWith("SNMPv3 protocol error Error:") && logNonReachable) {
					snmpLog.warning(String.format("SNMP JobId: %d Device: %s/%s does not respond to Snmp Requests for Config: %s", agentJobId, device.name, device.ipAddress, ((SnmpSetting) request.getConfig()).getConfigName()));
				}

				if (e.getCause() != null) {
					// Avoids logging the cause's message twice when the outer message already
					// contains it.
					if (e.getMessage().contains(e.getCause().getMessage())) {
						snmpLog.warning(String.format("SNMP JobId: %d Device: %s/%s", agentJobId, device.name, device.ipAddress) + " " + e.getMessage());
					} else {
						snmpLog.warning(String.format("SNMP JobId: %d Device: %s/%s", agentJobId, device.name, device.ipAddress) + " " + e.getMessage() + " Reason: "
								+ e.getCause().getMessage());
					}
				} else {
					snmpLog.severe(String.format("SNMP JobId: %d Device: %s/%s", agentJobId, device.name, device.ipAddress) + " " + e.getMessage());
				}

				// Every other failure also marks the device unreachable and, for printers,
				// offline.
				device.isReachable = false;
				if (device.isPrinter()) {
					device.printDevice.deviceStatus = DeviceStatus.notReachable.getValue();
					device.printDevice.printerStatus = PrinterStatus.offline.getValue();
				}
			}
		} finally {
			if (request != null && requestCreated) {
				request.closeSession();
			}
			device.releaseWriteLock(snmpLog);
		}
		// The result is read from the device field set on the paths above.
		return device.isReachable;
	}

	/**
	 * checks if an IP responds to SNMP without the need of a NetworkDevice
	 * 
	 * @param ip
	 * @param request
	 * @param logNonReachable
	 * @return
	 * @throws Exception
	 */
	public boolean checkIpIsReachable(String ip, SnmpRequest request, boolean logNonReachable) throws Exception {
		// Description: Check whether IP response to SNMP requess
		boolean requestCreated = false;
		boolean isReachable = false;
		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for IP: " + ip);

		// No device lock is taken here, since only an IP string is involved.
		try {
			if (request == null) {
				request = getNewRequest(ip);
				requestCreated = true;
			}

			request.resetOIDs();
			request.addOID(defaultDefinition.oidDeviceSysDescription);
			snmpAPI.snmpGet(request);
			isReachable = true;
		} catch (Exception e) {
			if (e.getCause() instanceof TimeoutException) {
				if (logNonReachable) {
					snmpLog.warning(String.format("IP: %s does not respond to Snmp Requests.", ip));
				}
				return isReachable;
			} else if (e instanceof InterruptedException) {
				throw e;
			} else {
				return false;
			}
		} finally {
			if (request != null && requestCreated) {
				request.closeSession();
			}
		}
		return isReachable;
	}

	/**
	 * Same probe as checkDeviceIsReachable but leaves the device fields untouched and only returns
	 * the outcome.
	 */
	public boolean checkWalkIsReachable(NetworkDevice device, SnmpRequest request, boolean logNonReachable) throws Exception {
		// Description: Check whether device/printer response to SNMP requess
		boolean requestCreated = false;
		boolean reserved = false;
		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}

		try {
			device.getWriteLock(snmpLog);

			if (request == null) {
				request = getNewRequest(device);
				requestCreated = true;
			}

			request.resetOIDs();
			request.addOID(defaultDefinition.oidDeviceSysDescription);
			snmpAPI.snmpGet(request);

			// device responded
			return true;
		} catch (Exception e) {
			if (e.getCause() instanceof TimeoutException) {
				if (logNonReachable) {
					snmpLog.warning(String.format("Device: %s/%s does not respond to Snmp Requests.", device.name, device.ipAddress));
				}
				return false;
			} else if (e.getCause() instanceof InterruptedException) {
				throw e;
			} else {
				return false;
			}
		} finally {
			if (request != null && requestCreated) {
				request.closeSession();
			}
			device.releaseWriteLock(snmpLog);
		}
	}

	/**
	 * reads the device type and, depending on it, the device index
	 * 
	 * @param device
	 * @param request
	 * @throws SnmpException
	 * @throws UnknownHostException
	 * @throws Exception
	 */
	public void getDeviceTypeAndIndex(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception {
		// Description: Gets device type and device index for device
		boolean requestCreated = false;

		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}

		try {
			device.getWriteLock(snmpLog);

			if (request == null) {
				request = getNewRequest(device);
				requestCreated = true;
			}

			request.resetOIDs();

			// add snmp oids
			String objectIdOid = request.addOID(defaultDefinition.oidDeviceObjectId);
			String sysDescriptionOid = request.addOID(defaultDefinition.oidDeviceSysDescription);
			String hostnameOid = request.addOID(defaultDefinition.oidDeviceHostname);

			SnmpResult result = snmpAPI.snmpGet(request);

			// parse results
			if (result.getResultList().containsKey(sysDescriptionOid)) {
				device.sysDescription = result.getResultList().get(sysDescriptionOid).getValue();
				device.deviceType = DeviceTypes.OtherSNMPEnabled.getValue();
			}
			if (result.getResultList().containsKey(hostnameOid)) {
				device.name = result.getResultList().get(hostnameOid).getValue();
			}

			// Falls back to the host name when SNMP gave no name. An IP-only host name is kept
			// whole, because splitting it would leave just the first octet.
			if (StringUtils.isNullOrEmpty(device.name) && !StringUtils.isNullOrEmpty(device.hostName)) {
				if (device.hostName.equals(device.ipAddress)) {
					device.name = device.ipAddress;
				} else {
					// Keeps the first label only. For example, "prn1.office.local" becomes "prn1".
					String hostParts[] = device.hostName.split("\\.");
					if (hostParts.length > 0) {
						device.name = hostParts[0];
					} else {
						device.name = device.hostName;
					}
				}
			}

			if (result.getResultList().containsKey(objectIdOid)) {
				if (result.getResultList().get(objectIdOid).getValue() != null) {
					if (result.getResultList().get(objectIdOid).getValue().contains(objectIdWindows)) {
						device.deviceType = DeviceTypes.WindowsPC.getValue();
					} else if (result.getResultList().get(objectIdOid).getValue().contains(objectIdLinux)) {
						device.deviceType = DeviceTypes.LinuxPC.getValue();
					} else if (result.getResultList().get(objectIdOid).getValue().contains(objectIdEpson)) {

						// The shared request is reset, so the earlier OIDs are gone from this
						// point on.
						request.resetOIDs();

						String hrDeviceDescrOid = request.addOID("host.hrDevice.hrDeviceTable.hrDeviceEntry.hrDeviceDescr.1");
						SnmpResult hrResult = snmpAPI.snmpGet(request);

						if (hrResult.getResultList().containsKey(hrDeviceDescrOid)) {
							String value = hrResult.getResultList().get(hrDeviceDescrOid).getValue();
							if (!StringUtils.isNullOrEmpty(value)) {
								// Scanners whose description starts with "EPSON DS-" are flagged
								// to be treated as printers.
								if (value.toUpperCase().startsWith("EPSON DS-")) {
									device.forcePrinter = true;
								}
							}
						}
					}
				}
			}

			// Only generic SNMP devices get the network index lookup. PCs go to the local lookup
			// only when the local agent is enabled in the current configuration.
			if (device.deviceType == DeviceTypes.OtherSNMPEnabled.getValue()) {
				getNetworkDeviceTypeAndIndex(device, request);
			} else {
				if (ConfigManager.getCurrentConfig().getSnmpConfig().isEnableKyoLocalAgent() && (device.deviceType == DeviceTypes.WindowsPC.getValue()
						|| device.deviceType == DeviceTypes.LinuxPC.getValue()) ) {
					getLocalDeviceTypeAndIndex(device, request);
				}
			}

		} finally {
			if (request != null && requestCreated) {
				request.closeSession();
			}
			device.releaseWriteLock(snmpLog);
		}
	}

}
