/*
 * Reads printer and host data over SNMP into NetworkDevice objects and writes a few management
 * values back. OIDs come from DeviceDefinition entries, where "?" stands for the device's main
 * index and "*" for a table row index. A shared object is made once by initInstance, or a private
 * one by getNewInstance; both load MIB files into a MibTranslator, build the SnmpAPI and load a
 * default definition that serves discovery before a device-specific definition is known. Most
 * public methods accept an optional SnmpRequest, opening and closing their own when none is given,
 * and hold the device write lock for the call. Discovery through getDeviceTypeAndIndex must run
 * first, since it sets deviceType, mainDeviceIndex and printDevice, which the toner, tray,
 * counter, alert and status readers rely on; each reader records its outcome by setting or
 * clearing TrackingWarningFlags bits.
 */
package components.core.snmp;

import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.events.FleetEventTypes;
import components.core.configuration.SnmpSetting;
import components.core.device.Cover;
import components.core.device.DeviceAlert;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.OutputTray;
import components.core.device.PrintCounter;
import components.core.device.SupplyPart;
import components.core.device.TCounter;
import components.core.device.TCounterRow;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.definition.CounterIndex;
import components.core.device.definition.CustomTonerLevel;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.definition.TCountersDefinition;
import components.core.device.definition.TonerLevelTranslation;
import components.core.device.enums.A3CounterMode;
import components.core.device.enums.AlertCodes;
import components.core.device.enums.AlertGroups;
import components.core.device.enums.AlertServerityLevels;
import components.core.device.enums.AlertTrainingLevels;
import components.core.device.enums.CapacityUnitTypes;
import components.core.device.enums.CharSets;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.CounterUnitTypes;
import components.core.device.enums.DeliveryOrientationTypes;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.HostDeviceTypes;
import components.core.device.enums.MediaUnitTypes;
import components.core.device.enums.PJLStatusCodes;
import components.core.device.enums.PrinterErrorStatus;
import components.core.device.enums.PrinterStatus;
import components.core.device.enums.StackingOrderTypes;
import components.core.device.enums.TechnologieTypes;
import components.core.device.enums.TonerUnitTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceAlertList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;
import components.core.snmp.counteridx.CounterIdxSnmp;
import components.core.snmp.counteridx.sharp.CounterIdxSharp;
import components.snmp.MibException;
import components.snmp.MibTranslator;
import components.snmp.SnmpAPI;
import components.snmp.SnmpConfiguration;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import components.snmp.SnmpVersionEnum;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

/**
 * Performs all SNMP operations
 *
 * Reads device data over SNMP and writes it into the NetworkDevice. Each public method accepts an
 * optional SnmpRequest; when none is given it opens one and closes it again before returning.
 */
public class SnmpCore {

	/**
	 * tests model-name detection for devices with crazy SNMP system descriptions
	 */
	public void testModelCleanup() {
		// Builds a throwaway device with fixed system and device descriptions, then runs the same
		// parseManufacturer-then-parseModel chain that discovery uses, and prints the detected
		// manufacturer and model to standard output. As in the discovery callers, parseModel
		// receives the device description as its primary model text and the system description as
		// its fallback. The manufacturer status returned by parseManufacturer decides which of the
		// two is used: 0 picks the first text and any other value the second. It needs a running
		// agent configuration, because both parsers fetch cleaners from the AgentManager
		// definition handler.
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
		// A zero raw level with a non-negative percent is turned into a raw level through
		// setLevelByPercent; any other pair stores the raw level unchanged. Both filling-type
		// branches apply this same outer test. Example: injectLevel passes -3 and -1, so the
		// percent test fails and tonerLevel simply becomes -3, leaving tonerPercentLevel as
		// calcTonerLevel computed it.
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
		// The mono argument has three meanings. A negative value sets printerMono to its absolute
		// value, zeroes copier and fax mono and recomputes lifeCount as printer mono plus printer
		// color. Both arguments zero resets the mono side the same way. A positive value is added
		// to printerMono and lifeCount. Example: printerMono 500, lifeCount 800, mono 1000, color
		// 0 gives printerMono 1500 and lifeCount 1800.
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

		// The color side follows the same rules with one exception: -1 sets printerColor to 0
		// rather than 1, so -1 acts as "reset color to zero" while other negatives give the
		// absolute value. Example: color -250 sets printerColor 250, zeroes copier and fax color
		// and recomputes lifeCount from the current mono and color values.
		if (color < 0) {
			if (color == -1) {
				counter.printerColor = java.lang.Math.abs(0);
			} else {
				counter.printerColor = java.lang.Math.abs(color);
			}
			counter.copierColor = 0;
			counter.faxColor = 0;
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

		// calculateTotals derives the total fields from the per-function counters using the
		// definition, so the injected values reach the totals that the counter readers later check
		// (counter.total > 0).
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
		// Copies each argument into a new DeviceAlert bound to the device, converts the enum
		// arguments to their stored int values, and appends the alert to the given list. Nothing
		// is sent to the device; the alert only exists in the list the caller later hands to
		// updateAlerts.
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
	 * Round counters for data injection. calcRound advances counterRound, copies its previous
	 * value into levelRound and alertRound, and wraps counterRound back to 0 once it exceeds
	 * maxRound.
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

		// maxRound is reset to 20 on each injected counter read, so counterRound cycles through
		// 0..20 regardless of the initial value of 2.
		maxRound = 20;

		// With mono 1000 and color 0, fakeCounter takes its increment branch for mono and adds 0
		// to color. Each injected read therefore raises printer mono and lifeCount by 1000 on top
		// of the values just read from the device.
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
			// Recomputes the percent level from the raw value without a device definition before
			// any override. Exceptions are only printed, so injection never aborts the surrounding
			// level read.
			level.calcTonerLevel(null, toner);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (toner.isColorant && toner.tonerColor == TonerColors.black.getValue()) {
		}
		if (toner.isColorant && toner.tonerColor == TonerColors.black.getValue()) {
		}
		// Waste supplies get raw level -3 and percent -1. Under fakeLevel's rules the nonzero raw
		// level is stored as is, and the real calcTonerLevel call in getDeviceTonersLevels runs
		// afterwards on that value.
		if (toner.isWasteSupply()) {
			fakeLevel(device, toner, level, -3, -1);
		}
	}

	/**
	 * Static, so one timestamp is shared by every SnmpCore object. It is set on the first
	 * injectAlert call and is not reset anywhere in this class.
	 */
	static Timestamp alert14Tst = null;

	/**
	 * injects simulated alert
	 * 
	 * @param list
	 * @param device
	 */
	private void injectAlert(DeviceAlertList list, NetworkDevice device) {
		// Only records the time of the first injected round; the alert list and the device are
		// left unchanged here.
		if (alert14Tst == null) {
			alert14Tst = new Timestamp(new Date().getTime());
		}
	}

	/**
	 * Example with maxRound 20: when counterRound is 20, levelRound and alertRound become 20 and
	 * counterRound becomes 21, which exceeds maxRound and is set back to 0. The next call
	 * therefore starts a new cycle at 0.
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

	/**
	 * Shared object returned by getInstance. initInstance sets it once; finalize clears it only
	 * when the finalized object is the one marked with isInstance, so private objects from
	 * getNewInstance never touch it.
	 */
	private static SnmpCore instance;
	/** true if this object is the shared instance */
	private boolean isInstance = false;
	/**
	 * Implementation class for logging component messages
	 */
	private Logger snmpLog = null;
	/**
	 * Created by initSnmpAPI from the public MIB file and every configured MIB file. Besides
	 * feeding SnmpAPI, it translates the host printer device-type OID to numbers when discovery
	 * compares type values.
	 */
	private MibTranslator mibTranslator = null;
	/**
	 * SnmpAPI for SNMP requests
	 */
	private SnmpAPI snmpAPI = null;
	/**
	 * Definition loaded at construction. It supplies the generic OIDs used before a
	 * device-specific definition exists (discovery, interface, MAC and reachability queries) and
	 * serves as the baseline that device definitions are compared against to decide whether a
	 * second query is needed.
	 */
	private DeviceDefinition defaultDefinition = null;
	/**
	 * Taken from the SNMP configuration's default setting; the getNewRequest and
	 * getNewWriteRequest variants use it whenever their config argument is null.
	 */
	private SnmpConfiguration defaultConfig = null;

	/**
	 * Only a true flag initializes the SNMP log on the shared LogHandler and adopts it. With
	 * false, snmpLog stays null until setSnmpLog supplies a logger, and the request methods log
	 * through snmpLog at their start.
	 */
	private SnmpCore(boolean logSnmp) {
		if (logSnmp) {
			LogHandler.getHandler(LogManager.logger).initLogSnmp();
			snmpLog = LogHandler.getHandler(LogManager.logger).logSnmp;
		}
	}

	/** captures the last part of an OID */
	private Pattern indexPattern = Pattern.compile("^.*\\.(.*$)");

	/**
	 * The accessors are synchronized on this object; the SNMP methods themselves read snmpLog and
	 * mibTranslator directly.
	 */
	public synchronized MibTranslator getMibTranslator() {
		return mibTranslator;
	}

	public synchronized Logger getSnmpLog() {
		return snmpLog;
	}

	public synchronized void setSnmpLog(Logger snmpLog) {
		this.snmpLog = snmpLog;
	}

	/**
	 * Returns null until initInstance has run, and again after the shared object has been
	 * finalized.
	 */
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
			// The order matters: the object is marked as shared before initSnmpAPI(true), which
			// asks SnmpAPI to throw on its own errors, and the default definition is loaded last
			// because it needs the agent's definition handler. IO, MIB and XML failures are
			// reported through AgentErrorHandler and rethrown wrapped in LoggedException, so
			// callers see them as already logged. A second call while instance is set does
			// nothing.
			try {
				instance = new SnmpCore(logSnmp);
				instance.isInstance = true;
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
		// Builds an independent object that is not stored in the static field. isInstance stays
		// false, so its finalize never clears the shared reference, and initSnmpAPI(false) asks
		// SnmpAPI not to throw on its own errors.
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

	/**
	 * Discards the SNMP API and MIB translator, marks the object finalized and, for the shared
	 * object only, clears the static reference so getInstance returns null until initInstance runs
	 * again.
	 */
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
			// The write lock is taken before any SNMP traffic and released in finally, so
			// isReachable and the printer status fields change under the lock.
			device.getWriteLock(snmpLog);

			if (request == null) {
				request = getNewRequest(device);
				requestCreated = true;
			}

			// Only the system description is requested; any successful get counts as a response,
			// and the returned value is not examined.
			request.resetOIDs();
			request.addOID(defaultDefinition.oidDeviceSysDescription);
			request.setClearUSM(true);
			snmpAPI.snmpGet(request);

			// device responded
			device.isReachable = true;
			// Only a printer previously marked notReachable is promoted to reachable; any other
			// stored device status is left for getDeviceStatus to refresh.
			if (device.isPrinter() && device.printDevice.deviceStatus == DeviceStatus.notReachable.getValue()) {
				device.printDevice.deviceStatus = DeviceStatus.reachable.getValue();
			}
		} catch (Exception e) {
			// Failures fall into three groups. A timeout cause marks the device unreachable (and
			// its printer offline), with a warning only if logNonReachable. An
			// InterruptedException is rethrown so thread cancellation propagates. Anything else is
			// logged: an SNMPv3 protocol-error message gets the same warning when logNonReachable,
			// then the message is logged with the cause text appended only when the message does
			// not already contain it, and the device is marked unreachable.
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
					// Example: message "Request failed: timeout" with cause message "timeout" logs
					// the message once; cause message "auth" would log "Request failed: timeout
					// Reason: auth". Without any cause the entry is logged as severe rather than
					// warning.
					if (e.getMessage().contains(e.getCause().getMessage())) {
						snmpLog.warning(String.format("SNMP JobId: %d Device: %s/%s", agentJobId, device.name, device.ipAddress) + " " + e.getMessage());
					} else {
						snmpLog.warning(String.format("SNMP JobId: %d Device: %s/%s", agentJobId, device.name, device.ipAddress) + " " + e.getMessage() + " Reason: "
								+ e.getCause().getMessage());
					}
				} else {
					snmpLog.severe(String.format("SNMP JobId: %d Device: %s/%s", agentJobId, device.name, device.ipAddress) + " " + e.getMessage());
				}

				device.isReachable = false;
				if (device.isPrinter()) {
					device.printDevice.deviceStatus = DeviceStatus.notReachable.getValue();
					device.printDevice.printerStatus = PrinterStatus.offline.getValue();
				}
			}
		} finally {
			// Only a session this method opened is closed; a request passed in by the caller stays
			// open for further calls. The other request-taking methods in this class follow the
			// same rule.
			if (request != null && requestCreated) {
				request.closeSession();
			}
			device.releaseWriteLock(snmpLog);
		}
		// The return value is the flag just written in the try or catch path, so it is true only
		// when the get succeeded.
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
		// Works on a bare IP address: no NetworkDevice, no lock and no status fields. It reports
		// only whether the system description get succeeded.
		boolean isReachable = false;
		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for IP: " + ip);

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
			// A timeout returns false, with a warning if requested; an InterruptedException is
			// rethrown; every other failure returns false silently.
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
	 * Sends the same single system-description get as checkDeviceIsReachable but leaves the
	 * device's reachability and status fields untouched, returning the answer directly. Here the
	 * InterruptedException test is made on the exception's cause, and every other failure,
	 * timeouts included, returns false.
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
				// Any system description reply classifies the device as OtherSNMPEnabled. That
				// type is what later routes it into printer detection unless the object ID
				// overrides it.
				device.sysDescription = result.getResultList().get(sysDescriptionOid).getValue();
				device.deviceType = DeviceTypes.OtherSNMPEnabled.getValue();
			}
			if (result.getResultList().containsKey(hostnameOid)) {
				device.name = result.getResultList().get(hostnameOid).getValue();
			}

			// Without an SNMP hostname, the DNS hostName is used: if it equals the IP the IP
			// becomes the name, otherwise its first label. Example: "prn01.floor2.example" becomes
			// "prn01".
			if (StringUtils.isNullOrEmpty(device.name) && !StringUtils.isNullOrEmpty(device.hostName)) {
				if (device.hostName.equals(device.ipAddress)) {
					device.name = device.ipAddress;
				} else {
					String hostParts[] = device.hostName.split("\\.");
					if (hostParts.length > 0) {
						device.name = hostParts[0];
					} else {
						device.name = device.hostName;
					}
				}
			}

			// The object ID is matched by substring against three fixed prefixes. The first two
			// set one of the two PC types. The third keeps OtherSNMPEnabled but reads the first
			// host device description and sets forcePrinter when that text starts with the fixed
			// prefix tested below, so the next step skips printer type checks.
			if (result.getResultList().containsKey(objectIdOid)) {
				if (result.getResultList().get(objectIdOid).getValue() != null) {
					if (result.getResultList().get(objectIdOid).getValue().contains(objectIdWindows)) {
						device.deviceType = DeviceTypes.WindowsPC.getValue();
					} else if (result.getResultList().get(objectIdOid).getValue().contains(objectIdLinux)) {
						device.deviceType = DeviceTypes.LinuxPC.getValue();
					} else if (result.getResultList().get(objectIdOid).getValue().contains(objectIdEpson)) {

						// The shared request is reused; resetOIDs drops the three OIDs of the
						// first get before the single description OID is added.
						request.resetOIDs();

						String hrDeviceDescrOid = request.addOID("host.hrDevice.hrDeviceTable.hrDeviceEntry.hrDeviceDescr.1");
						SnmpResult hrResult = snmpAPI.snmpGet(request);

						if (hrResult.getResultList().containsKey(hrDeviceDescrOid)) {
							String value = hrResult.getResultList().get(hrDeviceDescrOid).getValue();
							if (!StringUtils.isNullOrEmpty(value)) {
								if (value.toUpperCase().startsWith("EPSON DS-")) {
									device.forcePrinter = true;
								}
							}
						}
					}
				}
			}

			// Only OtherSNMPEnabled devices go through printer detection. The two PC types are
			// probed for the local agent only when the SNMP configuration enables it; a device
			// that returned no system description keeps its previous type and gets neither probe.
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

            request.resetOIDs();
            // Both OIDs come from the default definition: one carries the agent identification
            // text, the other a device count.
            String oidText = request.addOID(defaultDefinition.oidKyoLocalAgent);
            String devOidText = request.addOID(defaultDefinition.oidKyoLocalAgentDevices);
            SnmpResult result = this.snmpAPI.snmpGet(request);

            // The probe stops unless the identification OID answered with a value containing the
            // agent marker text, compared case-insensitively. It also stops when the device count
            // reads exactly "0". In both cases the device keeps its PC type.
            if (!result.getResultList().containsKey(oidText) || result.getResultList().get(oidText).getValue() == null
                    || !result.getResultList().get(oidText).getValue().toLowerCase().contains("kyolocalagent")) {
                return;
            }

            if (result.getResultList().containsKey(devOidText) && result.getResultList().get(devOidText).getValue().equals("0")) {
                return;
            }

            // The type is switched and printDevice created before any further read, because the
            // serial and console fields below are stored on printDevice. The definition is fetched
            // by a fixed manufacturer and model key rather than from the device's own
            // descriptions.
            device.deviceType = DeviceTypes.KyoLocalAgent.getValue();
            device.initPrintDevice();

            DeviceDefinition devDef = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId())
                    .getDeviceDefinition("KYOCERA", "KYOLOCALAGENT_165", device);
            // The agent always exposes its data at main index 1, so "?" in each definition OID
            // below is replaced with 1.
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
                // A non-empty serial is cleaned with the definition's serialNoPattern and clears
                // the SerialNo warning; an empty or missing serial sets it.
                if (!StringUtils.isNullOrEmpty(device.printDevice.serialNo)) {
                    device.printDevice.serialNo = cleanSerialNp(device, device.printDevice.serialNo, devDef.serialNoPattern);
                    device.trackingWarningFlags = device.trackingWarningFlags & ~TrackingWarningFlags.SerialNo.getValue();
                } else {
                    device.trackingWarningFlags |= TrackingWarningFlags.SerialNo.getValue();
                }
            } else {
                device.trackingWarningFlags |= TrackingWarningFlags.SerialNo.getValue();
            }

            if (result.getResultList().containsKey(oidText7)) {
                // The stored macAddress is not a hardware address but the IP, "_" and the reported
                // hostname, or the IP alone. getKyoLocalAgentMacAddress builds the same string, so
                // validateDevice compares like with like.
                device.macAddress = device.ipAddress + "_" + result.getResultList().get(oidText7).getValue();
            } else {
                device.macAddress = device.ipAddress;
            }

            // Manufacturer and model are parsed while sysDescription still holds the device's own
            // text. Only afterwards is sysDescription replaced with the fixed agent label plus the
            // reported version.
            parseModel(device, device.deviceDescription, device.sysDescription, parseManufacturer(device));
            device.sysDescription = "KyoLocalAgent";
            if (result.getResultList().containsKey(oidText)) {
                device.sysDescription += " " + result.getResultList().get(oidText).getValue();
            }
            // The agent has no readable console dimensions, so a fixed 4 lines of 80 characters is
            // set and the console timestamped.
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
     * Per candidate row of printer discovery: deviceIndex is the candidate index, refIndex the
     * index read back for it, and refOID and refOID2 hold the result keys of the current request.
     * refOID is reused: it first keys the index read and is then overwritten with the type key.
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

            // A forced device skips all type checks: it becomes a network printer at index 1 with
            // its description read, NotScanned cleared, printDevice created and the model parsed.
            // forcePrinter is cleared so the shortcut applies to one detection only.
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
                device.trackingWarningFlags = device.trackingWarningFlags & ~TrackingWarningFlags.NotScanned.getValue();
                device.initPrintDevice();
                parseModel(device, device.deviceDescription, device.sysDescription, parseManufacturer(device));
                device.forcePrinter = false;
                return;
            }

            // Get all possible reference indexes
            request.resetOIDs();
            // Walks the reference-index column from the default definition to learn which device
            // indexes exist.
            request.addOID(defaultDefinition.oidDeviceRefIndex);

            SnmpResult indexResult = this.snmpAPI.snmpWalk(request);
            List<refIndexes> deviceRefs = new ArrayList<refIndexes>();

            // Each non-empty walked value becomes a candidate, with "0" and "-1" mapped to "1". If
            // the walk returns nothing, indexes 1 through 7 are tried. Example: walked values "0",
            // "3" give candidates "1" and "3"; duplicates are kept.
            if (indexResult.getResultList().size() > 0) {
                // we found some Indexes. Using them instead of default list 1..7
                for (SnmpPDU currentResult : indexResult.getResultList().values()) {
                    if (!StringUtils.isNullOrEmpty(currentResult.getValue())) {
                        refIndexes values = new refIndexes();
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

            // One get reads the device index stored under each candidate. A candidate with no
            // answer uses its own index as refIndex, so later steps always have a value to
            // compare.
            request.resetOIDs();
            for (refIndexes values : deviceRefs) {
                values.refOID = request.addOID(defaultDefinition.oidDeviceIndex.replace("?", values.deviceIndex));
            }

            indexResult = snmpAPI.snmpGet(request);

            for (refIndexes values : deviceRefs) {
                if (indexResult.getResultList().containsKey(values.refOID)) {
                    values.refIndex = indexResult.getResultList().get(values.refOID).getValue();
                } else {
                    values.refIndex = values.deviceIndex;
                }
            }

            // Each candidate contributes its type OID. A second type OID is added only when the
            // index read back is non-empty and differs from the candidate, so rows whose two
            // indexes disagree are checked both ways in the same get.
            request.resetOIDs();
            for (refIndexes values : deviceRefs) {
                // add all possible device index to the request
                values.refOID = request.addOID(defaultDefinition.oidDeviceType.replace("?", values.deviceIndex));
                // if we have an alternative index which is not the same as the first option, add it as well
                if (!StringUtils.isNullOrEmpty(values.refIndex) && !values.refIndex.equals(values.deviceIndex)) {
                    values.refOID2 = request.addOID(defaultDefinition.oidDeviceType.replace("?", values.refIndex));
                }
            }

            SnmpResult result = snmpAPI.snmpGet(request); // check HOST MIB first
            if (result.getResultList().size() > 0) {
                for (refIndexes values : deviceRefs) {
                    if (result.getResultList().containsKey(values.refOID)) {
                        SnmpPDU value = result.getResultList().get(values.refOID);
                        snmpLog.fine(device.ipAddress + " - found DeviceType for Index: " + shortenTextOid(value.getOidName()) + " is: " + getCleanTagString(value));
                        // A row is a printer when its type value equals the printer device-type
                        // OID in numeric form, or the fixed numeric string written here.
                        // Descriptions are then read and the sanity check decides; the first row
                        // that passes ends detection with the device typed and indexed.
                        if (value.getValue().equals(mibTranslator.translateToNumbers(HostDeviceTypes.Printer.getOID()))
                        || value.getValue().equals(".0.1.3.6.1.2.1.25.3.1")) {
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
                            // A match found through refOID2 still passes the candidate's
                            // deviceIndex, not refIndex, to the description read and the sanity
                            // check.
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
            // Fallback when no type value identified a printer: one get asks every candidate for
            // the fallback OID. Each answered row is then tried in result order. If none passes,
            // the method returns with the device left as OtherSNMPEnabled.
            request.resetOIDs();
            for (refIndexes values : deviceRefs) {
                request.addOID(defaultDefinition.oidDeviceTypeFallback.replace("?",  values.deviceIndex));
            }

            SnmpResult fallbackResult = snmpAPI.snmpGet(request);

            for (SnmpPDU currentResult : fallbackResult.getResultList().values()) {
                // The row index is the text after the last dot of the returned numeric OID.
                // Example: ".1.3.6.1.2.1.25.3.2.1.1.5" yields 5.
                Matcher oidMatcher = this.indexPattern.matcher(currentResult.getOidNumber());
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

    /**
     * Reads the system and device descriptions for one device index in up to three gets. The first
     * uses the default definition's OIDs. A second follows when the definition chosen from the
     * parsed manufacturer uses other description OIDs. A third follows when the definition chosen
     * after model parsing differs again. Each step can pick a more specific definition whose OIDs
     * may differ.
     */
    private void getDeviceDescriptions(NetworkDevice device, SnmpRequest request, int deviceIndex) throws SnmpException, UnknownHostException, Exception {
        request.resetOIDs();
        // An existing printDevice's encoding is used; before the first detection no printDevice
        // exists and UTF-8 is assumed.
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
            // The manufacturer is parsed here only so DefinitionCache can pick a
            // manufacturer-level definition; the returned status is not used.
            parseManufacturer(device); // get the definition already for refined OIDs
            defDef = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
            if (defDef != null) {
                if (!defDef.oidDeviceDescription.equalsIgnoreCase(defaultDefinition.oidDeviceDescription) || !defDef.oidDeviceSysDescription.equalsIgnoreCase(defaultDefinition.oidDeviceSysDescription)) {
                    request.resetOIDs();
                    oidSysDesc = request.addOID(defDef.oidDeviceSysDescription.replace("?",  String.valueOf(deviceIndex)));
                    oidDesc = request.addOID(defDef.oidDeviceDescription.replace("?",  String.valueOf(deviceIndex)));
                    result = snmpAPI.snmpGet(request);
                }
            }
        }
        // After a re-query, oidDesc and oidSysDesc are the keys of the manufacturer definition's
        // OIDs, so the description is read from that second result.
        if (result.getResultList().containsKey(oidDesc)) {
            device.deviceDescription = getEncodedString(result.getResultList().get(oidDesc).getByteValue(), charWidth, true);
        }
        // Model parsing runs if either description arrived. The model-level definition found
        // afterwards decides whether a third read is needed.
        if (result.getResultList().containsKey(oidSysDesc) || result.getResultList().containsKey(oidDesc)) {
            parseModel(device, device.deviceDescription, device.sysDescription, parseManufacturer(device));
            DeviceDefinition madeDef = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId())
                    .getDeviceDefinition(device);
            if (madeDef != null) {
                // Uses defDef, which is set only when sysDescription was returned. A
                // description-only reply was read with the default definition's OIDs.
                if (defDef == null) defDef = defaultDefinition;
                // forcePrinter comes from the manufacturer-level definition (or the default one
                // when no system description arrived), not from the model-level definition.
                device.forcePrinter = defDef.isForcePrinter();
                // The third read happens only when the model-level definition uses other
                // description OIDs. Both descriptions are then replaced where answered and
                // manufacturer and model parsed once more.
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
     * Confirms a printer candidate: the definition matching the device as identified so far
     * supplies two sanity OIDs for the index. Either one answering is enough, and the value itself
     * is not inspected. A set forcePrinter also passes, so the first candidate reaching this check
     * is accepted.
     */
    private boolean sanityCheckPrinter(NetworkDevice device, SnmpRequest request, int mainDeviceIndex)
            throws SnmpException, UnknownHostException, Exception {
        request.resetOIDs();
        DeviceDefinition defDef = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId())
                    .getDeviceDefinition(device);
        String oidText = request.addOID(defDef.oidDeviceTypeSanity.replace("?", String.valueOf(mainDeviceIndex)));
        String oidText2 = request.addOID(defDef.oidDeviceTypeSanity2.replace("?", String.valueOf(mainDeviceIndex)));

        SnmpResult result = this.snmpAPI.snmpGet(request);

        // On success the device becomes a network printer at this index, NotScanned is cleared,
        // printDevice is created and forcePrinter reset.
        if (result.getResultList().containsKey(oidText) || result.getResultList().containsKey(oidText2) || device.forcePrinter) {
            device.forcePrinter = false;
            device.deviceType = DeviceTypes.NetworkPrinter.getValue();
            device.mainDeviceIndex = mainDeviceIndex;
            device.trackingWarningFlags = device.trackingWarningFlags & ~TrackingWarningFlags.NotScanned.getValue();
            device.initPrintDevice();
            return true;
        }
        return false;
    }

    public boolean validateDevice(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception
    {
        snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        if (device.snmpDebug)
        {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

        // Checks that the device at this address is still the one on record by comparing MAC
        // address, then serial number. Success returns true; every failure path throws
        // SnmpException carrying a MacValidateException, so false is never returned.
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

            // Local-agent devices are compared with the IP-and-hostname string built at detection;
            // all other devices with the hardware MAC.
            String checkMac = "";
            if (device.deviceType == DeviceTypes.KyoLocalAgent.getValue())
            {
                checkMac = getKyoLocalAgentMacAddress(device, request);
            }
            else
            {
                checkMac = getDeviceMacAddress(device, request);
            }

            // An empty MAC stops validation before the serial check. The MacValidateException
            // flags are false/true here, unlike the true/false of a mismatch.
            if (StringUtils.isNullOrEmpty(checkMac))
            {
                throw new SnmpException("Mac validation not possible for device: " + device.ipAddress + ". Device updating will be suspended.", new MacValidateException(false, true, device.macAddress, checkMac));
            }

            // MAC rules: an exact (case-sensitive) match is valid; an empty stored MAC, or a
            // stored value equal to the hostname, is replaced by the read MAC and accepted. Any
            // other difference fails. Example: stored "00:11:22:33:44:55", read
            // "00:11:22:33:44:56" fails.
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

            // Serial rules: an empty read serial passes unchecked; an empty stored serial is
            // adopted only when the MAC was valid; otherwise the trimmed values must match.
            String checkSN = getDeviceSerialNo(device, request);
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
                        // For the manufacturer tested here, a stored serial that contains the read
                        // one is accepted, and the shorter read serial replaces it.
                        if (device.isManufacturer("LEXMARK") && device.printDevice.serialNo.trim().contains(checkSN.trim()))
                        {
                            device.printDevice.serialNo = checkSN;
                            snValid = true;
                        }

                        // For this manufacturer, a stored serial ending in "00" is compared with
                        // those two characters removed. Example: stored "ABC12300", read "ABC123"
                        // matches and the stored serial becomes "ABC123".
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
                    // Adopted only when the MAC was valid, so a device with an unknown serial and
                    // a mismatching MAC does not receive a new serial.
                    device.printDevice.serialNo = checkSN;
                    snValid = true;
                }
            }
            else
            {
                // Not able to Validate SerialNo, ignore it and process rest
                snValid = true;
            }

            // On failure, a validation event is raised once: the deviceValidation bit in
            // eventState suppresses repeats until a later success clears it. Errors while raising
            // the event are handled and do not stop the throw that follows.
            if (!macValid || !snValid)
            {
                if ((device.eventState & FleetEventTypes.deviceValidation.getFlag()) != FleetEventTypes.deviceValidation.getFlag())
                {
                    try
                    {
                        AgentManager.getInstance().getEventHandler(ConfigManager.getCurrentConfig().getAgentId()).addDeviceValidation(device, device.macAddress, checkMac, device.printDevice.serialNo, checkSN);
                        device.eventState = device.eventState | FleetEventTypes.deviceValidation.getFlag();
                    }
                    catch (Exception e)
                    {
                        AgentErrorHandler.handleException(e, device);
                    }
                }
                // The DeviceValidate warning is set before throwing, so it stays visible when the
                // exception is caught upstream.
                device.trackingWarningFlags = device.trackingWarningFlags | TrackingWarningFlags.DeviceValidate.getValue();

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
                // A successful validation clears both the warning bit and the event-state bit,
                // allowing a future mismatch to raise a fresh event.
                device.trackingWarningFlags = device.trackingWarningFlags & (~TrackingWarningFlags.DeviceValidate.getValue());
                device.eventState = device.eventState & (~FleetEventTypes.deviceValidation.getFlag());
            }
        }
        finally
        {
            if ((request != null) && (localRequest))
            {
                request.closeSession();
            }
        }

        return true;
    }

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

            // The NetInterface warning is set up front and cleared only when a qualifying
            // interface is found.
            device.trackingWarningFlags = device.trackingWarningFlags | TrackingWarningFlags.NetInterface.getValue();

            request.resetOIDs();
            String numOfInterfacesOID = request.addOID(defaultDefinition.oidDeviceNumberOfInterfaces);
            SnmpResult result = snmpAPI.snmpGet(request);

            // One get per interface, from 1 to the reported count. An interface qualifies when all
            // three values arrived, its operational or administrative state is 1, and its type
            // value is 6 or 7.
            if (result.getResultList().containsKey(numOfInterfacesOID))
            {
                int numOfInterfaces = result.getResultList().get(numOfInterfacesOID).getValueAsInt();
                for (int idx = 1; idx <= numOfInterfaces; idx++)
                {
                    request.resetOIDs();
                    String devDefOIDParam0 = request.addOID(defaultDefinition.oidDeviceInterfaceType.replace("?", String.valueOf(idx)));
                    String devDefOIDParam1 = request.addOID(defaultDefinition.oidDeviceInterfaceOpState.replace("?", String.valueOf(idx)));
                    String devDefOIDParam2 = request.addOID(defaultDefinition.oidDeviceInterfaceAdminState.replace("?", String.valueOf(idx)));

                    result = snmpAPI.snmpGet(request);
                    // The loop keeps going after a match, so the last qualifying interface wins.
                    // Example: with three interfaces where 1 and 3 qualify, the result is 3. A
                    // zero or missing count returns 0.
                    if (result.getResultList().containsKey(devDefOIDParam0) &&
                        result.getResultList().containsKey(devDefOIDParam1) &&
                        result.getResultList().containsKey(devDefOIDParam2) &&
                        ((result.getResultList().get(devDefOIDParam1).getValueAsInt() == 1 ||
                          result.getResultList().get(devDefOIDParam2).getValueAsInt() == 1) &&
                         (result.getResultList().get(devDefOIDParam0).getValueAsInt() == 6 ||
                          result.getResultList().get(devDefOIDParam0).getValueAsInt() == 7)))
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

            // Same warning handling as the full scan, but a single get of an OID keyed by the
            // device's IP.
            device.trackingWarningFlags = device.trackingWarningFlags | TrackingWarningFlags.NetInterface.getValue();

            // "$Ip" in the definition OID is replaced by the dotted IP. Example: a template ending
            // in ".$Ip" becomes one ending in ".192.168.1.20".
            String netInterfaceIndexOID = request.addOID(defaultDefinition.oidDeviceInterfaceIndexIp.replace("$Ip", device.ipAddress));

            SnmpResult result = snmpAPI.snmpGet(request);
            if (result.getResultList().containsKey(netInterfaceIndexOID))
            {
                // getValueAsInt(0) is given 0 as its fallback, and only an index above 0 clears
                // the warning, so 0 means "not found" for the caller.
                netIdx = result.getResultList().get(netInterfaceIndexOID).getValueAsInt(0);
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
     * Address-only variant: no device, no flags. The raw value goes through Integer.parseInt, so a
     * non-numeric answer throws NumberFormatException to the caller.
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
                netIdx = Integer.parseInt(result.getResultList().get(netInterfaceIndexOID).getValue());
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

            // Uses the device-specific definition, so the serial OID and the cleaning pattern
            // depend on the detected manufacturer and model.
            DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

            request.resetOIDs();
            String serialNoOid = request.addOID(deviceDefinition.oidPrtDeviceSerialNo.replace("?", String.valueOf(device.mainDeviceIndex)));

            SnmpResult result = snmpAPI.snmpGet(request);
            if (result.getResultList().containsKey(serialNoOid))
            {
                serialNo = result.getResultList().get(serialNoOid).getValue();
                if (!StringUtils.isNullOrEmpty(serialNo))
                {
                    // Cleaning applies the definition pattern and the manufacturer rule in
                    // cleanSerialNp. A missing or empty answer returns "" and sets the SerialNo
                    // warning.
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

            // The MAC is read either through the device definition's own MAC OID or, when that
            // equals the default OID, through an interface index found by lookup. Both paths
            // format the bytes the same way.
            DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

            // Use the net interface index fixed by the device definition, if any
            if (!StringUtils.isNullOrEmpty(deviceDefinition.netInterfaceIndex))
            {
                // A fixed interface index in the definition overrides any stored or looked-up
                // index and clears the NetInterface warning.
                device.netInterfaceIndex = Integer.parseInt(deviceDefinition.netInterfaceIndex);
                device.trackingWarningFlags = device.trackingWarningFlags & (~TrackingWarningFlags.NetInterface.getValue());
            }

            // A definition with its own MAC OID is queried at the current netInterfaceIndex
            // without any lookup. If no index is stored or defined, that is 0.
            if (!deviceDefinition.oidDeviceMacAddress.equalsIgnoreCase(defaultDefinition.oidDeviceMacAddress))
            {
                request.resetOIDs();
                String macAddressOID = request.addOID(deviceDefinition.oidDeviceMacAddress.replace("?", String.valueOf(device.netInterfaceIndex)));

                SnmpResult result = snmpAPI.snmpGet(request);
                if (result.getResultList().containsKey(macAddressOID))
                {
                    // Each byte becomes two upper-case hex digits plus ":" (negative bytes print
                    // as their unsigned form, so 0xFF gives "FF"). The text is cut to 17
                    // characters. Example: 00 1B A9 12 34 56 gives "00:1B:A9:12:34:56:" (18
                    // characters), cut to "00:1B:A9:12:34:56".
                    byte[] macBytes = result.getResultList().get(macAddressOID).getByteValue();

                    StringBuilder sb = new StringBuilder();
                    for (byte b : macBytes)
                    {
                        sb.append(String.format("%02X:", b));
                    }

                    // Only values over 17 characters are cut, so a short value keeps its trailing
                    // colon. Example: four bytes give "00:1B:A9:12:". An empty byte array gives ""
                    // and sets the Mac warning.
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
                    // A requested MAC update forces the index to be looked up again instead of
                    // trusting the stored one.
                    device.netInterfaceIndex = 0;
                }

                // The fast IP-keyed lookup is tried first; the per-interface scan runs only when
                // it returns 0.
                if (device.netInterfaceIndex == 0)
                {
                    device.netInterfaceIndex = getDeviceNetInterfaceIndexFastMode(device, request);
                }

                if (device.netInterfaceIndex == 0)
                {
                    device.netInterfaceIndex = getDeviceNetInterfaceIndex(device, request);
                }

                // Applied again after the lookups so that a definition's fixed index wins even
                // when a lookup found a different one.
                if (!StringUtils.isNullOrEmpty(deviceDefinition.netInterfaceIndex))
                {
                    device.netInterfaceIndex = Integer.parseInt(deviceDefinition.netInterfaceIndex);
                    device.trackingWarningFlags = device.trackingWarningFlags & (~TrackingWarningFlags.NetInterface.getValue());
                }

                // An index of 0 means no interface was found: no MAC get is made, macAddress stays
                // "", and the Mac warning is left as it was.
                if (device.netInterfaceIndex > 0)
                {
                    request.resetOIDs();
                    String macAddressOID = request.addOID(defaultDefinition.oidDeviceMacAddress.replace("?", String.valueOf(device.netInterfaceIndex)));

                    SnmpResult result = snmpAPI.snmpGet(request);
                    if (result.getResultList().containsKey(macAddressOID))
                    {
                        byte[] macBytes = result.getResultList().get(macAddressOID).getByteValue();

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
                // For the manufacturer tested above, when no MAC was found, three fixed OIDs are
                // read in one get and tried in order; the first value that parses wins. Success
                // clears the Mac warning; failure leaves it as set earlier.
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
                    String macText = result.getResultList().get(mac1Req).getValue();
                    macAddress = parseSamsungMacText(macText);
                }
                if (StringUtils.isNullOrEmpty(macAddress) && result.getResultList().containsKey(mac2Req))
                {
                    String macText = result.getResultList().get(mac2Req).getValue();
                    macAddress = parseSamsungMacText(macText);
                }
                if (StringUtils.isNullOrEmpty(macAddress) && result.getResultList().containsKey(mac3Req))
                {
                    String macText = result.getResultList().get(mac3Req).getValue();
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
     * Extracts a MAC from text that embeds it after a fixed "(SEC" marker. The text after the
     * marker, minus its last character, is split into 2-character groups joined with ":" and cut
     * to 17 characters. Example: "x(SEC001122334455)" gives "00:11:22:33:44:55". Text without the
     * marker gives "".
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
                // The \G lookbehind splits after every two characters. Example: "0011AB" gives
                // ["00","11","AB"].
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

    /**
     * Returns the same pseudo-address that getLocalDeviceTypeAndIndex stores: the IP, "_" and the
     * hostname read at the device's main index, or the IP alone when no hostname answers.
     */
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

            DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition("KYOCERA", "KYOLOCALAGENT_165", device);
            request.resetOIDs();
            String hostNameOID = request.addOID(deviceDefinition.oidDeviceHostname.replace("?", String.valueOf(device.mainDeviceIndex)));

            SnmpResult result = snmpAPI.snmpGet(request);
            if (result.getResultList().containsKey(hostNameOID))
            {
                macAddress = device.ipAddress + "_" + result.getResultList().get(hostNameOID).getValue();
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
            device.releaseWriteLock(snmpLog);
        }
    }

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
        // With injection enabled, each description read restarts the injection cycle at round 0.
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
            // The write lock covers the whole read; getDeviceTypeAndIndex and getDeviceMacAddress
            // are called while it is held.
            device.getWriteLock(snmpLog);
            // Use existing request if provided
            if (request == null)
            {
                request = getNewRequest(device);
                requestCreated = true;
            }
            // First we get device index if index is not already set
            if (device.mainDeviceIndex == 0)
            {
                // A main index of 0 means discovery has not run, so type and index are detected
                // first; the OIDs below need that index.
                getDeviceTypeAndIndex(device, request);
            }
            // If no definition use default
            if (definition == null)
            {
                // definition is null on every call, so location and contact are always read
                // through the default definition's OIDs.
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

            // Before a printDevice exists, UTF-8 is assumed; afterwards the device's detected
            // encoding decodes the text.
            String encoding = "UTF-8";
            if (device.printDevice != null)
            {
                encoding = device.printDevice.encoding;
            }

            // Set Device Location
            if (snmpResult.getResultList().containsKey(oidDeviceLocation)
                    && snmpResult.getResultList().get(oidDeviceLocation) != null)
            {
                // Location and contact are overwritten only when empty or when the SNMP
                // configuration allows overwriting, so values set centrally survive unless
                // overwriting is enabled.
                if (StringUtils.isNullOrEmpty(device.location)
                        || ConfigManager.getCurrentConfig().getSnmpConfig()
                                .isAllowDataOverwrite())
                {
                    String location = getEncodedString(snmpResult
                            .getResultList().get(oidDeviceLocation)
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
                    String contact = getEncodedString(snmpResult
                            .getResultList().get(oidDeviceContact)
                            .getByteValue(), encoding, true);
                    device.contact = contact;
                }
            }

            // Get MAC when empty
            if (StringUtils.isNullOrEmpty(device.macAddress))
            {
                // A MAC is read only when none is stored; an existing MAC is left for
                // validateDevice to check.
                device.macAddress = getDeviceMacAddress(device, request);
            }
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
            // Two index values are read first: the general localization row and the console
            // localization row. Each then selects a row of the locale table.
            String oidGeneralIndex = request
                    .addOID(definition.oidGeneralLocale.replace("?", String
                            .valueOf(device.mainDeviceIndex)));
            String oidPrtLocalizationIndex = request
                    .addOID(definition.oidConsoleLocale.replace("?", String
                            .valueOf(device.mainDeviceIndex)));

            SnmpResult snmpResult = snmpAPI.snmpGet(request);

            // -99999 marks an index that was not answered, so the matching locale block is skipped
            // and the stored encoding stays.
            int generalIndex = -99999;
            int prtLocalizationIndex = -99999;
            String defaultLanguage = "DE";
            String defaultEncoding = "DE";

            if (snmpResult.getResultList().containsKey(oidGeneralIndex))
            {
                generalIndex = snmpResult.getResultList().get(
                        oidGeneralIndex).getValueAsInt();
            }

            if (snmpResult.getResultList().containsKey(oidPrtLocalizationIndex))
            {
                prtLocalizationIndex = snmpResult.getResultList()
                        .get(oidPrtLocalizationIndex).getValueAsInt();
            }

            // General Language Encoding
            if (generalIndex != -99999)
            {
                // "?" is replaced with the main index and "*" with the localization row. Example:
                // general index 2 reads the charset and language of locale row 2.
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
                    // A STRING charset is accepted only if Charset.forName knows it. An unknown
                    // name throws inside the try and leaves the stored encoding unchanged.
                    if (localeLanguageEncoding.getResultList().get(
                            oidLocaleEncoding).getValueType().equals("STRING"))
                    {
                        try
                        {
                            // Check if valid enoding
                            Charset.forName(localeLanguageEncoding
                                    .getResultList().get(oidLocaleEncoding)
                                    .getValue());
                            device.printDevice.encoding = localeLanguageEncoding
                                    .getResultList().get(oidLocaleEncoding)
                                    .getValue();
                        } catch (Exception e)
                        {
                            // NOP - Encoding not supported
                        }
                    } else if (localeLanguageEncoding
                            .getResultList().get(oidLocaleEncoding)
                            .getValueType().equals("INTEGER"))
                    {
                        // An INTEGER charset is mapped through CharSets, with -1 as the fallback
                        // when the value is not numeric, and the enum supplies the Java encoding
                        // name.
                        CharSets charset = CharSets
                                .get(localeLanguageEncoding
                                        .getResultList().get(oidLocaleEncoding)
                                        .getValueAsInt(-1));
                        device.printDevice.encoding = charset.getEncoding();
                    }
                }

                // Get Locale Language
                if (localeLanguageEncoding.getResultList().containsKey(
                        oidLocaleLanguage))
                {
                    String value = localeLanguageEncoding
                            .getResultList().get(oidLocaleLanguage).getValue();
                    device.printDevice.deviceLanguage = value;
                }
            }

            // Console Language Encoding
            if (prtLocalizationIndex != -99999)
            {
                // Same steps for the console row, but the results go to consoleEncoding and
                // consoleLanguage, which getDeviceConsole uses to decode display lines.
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
                    if (localeLanguageEncoding.getResultList().get(
                            oidLocaleEncoding).getValueType().equals("STRING"))
                    {
                        try
                        {
                            // Check if valid encoding
                            Charset.forName(localeLanguageEncoding
                                    .getResultList().get(oidLocaleEncoding)
                                    .getValue());
                            device.printDevice.consoleEncoding = localeLanguageEncoding
                                    .getResultList().get(oidLocaleEncoding)
                                    .getValue();
                        } catch (Exception e)
                        {
                            // NOP - Encoding not supported
                        }
                    } else if (localeLanguageEncoding
                            .getResultList().get(oidLocaleEncoding)
                            .getValueType().equals("INTEGER"))
                    {
                        CharSets charset = CharSets
                                .get(localeLanguageEncoding
                                        .getResultList().get(oidLocaleEncoding)
                                        .getValueAsInt(-1));
                        device.printDevice.consoleEncoding = charset.getEncoding();
                    }
                }
                if (localeLanguageEncoding.getResultList().containsKey(
                        oidLocaleLanguage))
                {
                    String value = localeLanguageEncoding
                            .getResultList().get(oidLocaleLanguage).getValue();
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
            // The hostname OID is used without "?" replacement; a non-empty answer becomes the
            // device name.
            oidDeviceHostname = request.addOID(definition.oidDeviceHostname);
            SnmpResult snmpResult = snmpAPI.snmpGet(request);

            if (snmpResult.getResultList().containsKey(oidDeviceHostname))
            {
                deviceHostname = snmpResult.getResultList().get(
                        oidDeviceHostname).getValue();
            }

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
            // The inventory OID is added as defined, with no index replacement.
            String oidDeviceInventory = request
                    .addOID(definition.oidDeviceInventory);
            snmpResult = snmpAPI.snmpGet(request);

            // Set Current Operator
            if (snmpResult.getResultList().containsKey(oidPrtCurrentOperator)
                    && snmpResult.getResultList().get(
                            oidPrtCurrentOperator).getByteValue() != null)
            {
                // Operator, service person and inventory number follow the same rule as location:
                // written only when empty or when overwriting is allowed.
                if (StringUtils.isNullOrEmpty(device.printDevice.operator)
                        || ConfigManager.getCurrentConfig().getSnmpConfig()
                                .isAllowDataOverwrite())
                {
                    String devOperator = getEncodedString(snmpResult
                            .getResultList().get(oidPrtCurrentOperator)
                            .getByteValue(), device.printDevice.encoding, true);
                    device.printDevice.operator = devOperator;
                }
            }

            // Set Current Service Person
            if (snmpResult.getResultList().containsKey(oidPrtServicePerson)
                    && snmpResult.getResultList().get(
                            oidPrtServicePerson).getByteValue() != null)
            {
                if (StringUtils.isNullOrEmpty(device.printDevice.servicePerson)
                        || ConfigManager.getCurrentConfig().getSnmpConfig()
                                .isAllowDataOverwrite())
                {
                    String devServicePerson = getEncodedString(
                            snmpResult.getResultList().get(
                                    oidPrtServicePerson).getByteValue(),
                            device.printDevice.encoding, true);
                    device.printDevice.servicePerson = devServicePerson;
                }
            }

            // Set Printer Technology
            if (snmpResult.getResultList().containsKey(oidPrtTechnologie))
            {
                // Technology and counter unit are stored only when the value maps to a known enum
                // entry; otherwise the previous value stays.
                TechnologieTypes technologie = TechnologieTypes
                        .get(snmpResult.getResultList().get(
                                oidPrtTechnologie).getValueAsInt());
                if (technologie != null)
                {
                    device.printDevice.technologieType = technologie.getValue();
                }
            }

            // Set Counter Unit
            if (snmpResult.getResultList().containsKey(oidPrtCounterUnit))
            {
                CounterUnitTypes counterUnit = CounterUnitTypes
                        .get(snmpResult.getResultList().get(
                                oidPrtCounterUnit).getValueAsInt());
                if (counterUnit != null)
                {
                    device.printDevice.counterUnitType = counterUnit.getValue();
                }
            }

            // Get Number of Colors (Process Color)
            if (!StringUtils.isNullOrEmpty(definition.prtNoProcessColors))
            {
                // A static color count in the definition wins over the device's answer. Example:
                // prtNoProcessColors "4" stores 4 whatever the device reports. getDeviceToners
                // compares these counts against the colored toners found.
                device.printDevice.numberOfProcessColors = Integer
                        .parseInt(definition.prtNoProcessColors);
            } else if (snmpResult.getResultList()
                    .containsKey(oidPrtNoProcessColors))
            {
                device.printDevice.numberOfProcessColors = snmpResult
                        .getResultList().get(oidPrtNoProcessColors)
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
                device.printDevice.numberOfSpotColors = snmpResult
                        .getResultList().get(oidPrtNoSpotColors)
                        .getValueAsInt();
            }

            // Power on Counter
            if (snmpResult.getResultList().containsKey(oidPrtPowerCont))
            {
                // The power-on count is read as a long and, if that conversion throws, as an int.
                // If both fail, the previous value is kept.
                try
                {
                    device.printDevice.powerOnCount = snmpResult
                            .getResultList().get(oidPrtPowerCont)
                            .getValueAsLong();
                } catch (Exception e)
                {
                    try
                    {
                        device.printDevice.powerOnCount = snmpResult
                                .getResultList().get(oidPrtPowerCont)
                                .getValueAsInt();
                    } catch (Exception e1)
                    {
                        // NOP
                    }
                }
            }

            // Printer Name
            if (snmpResult.getResultList().containsKey(oidPrtPrinterName)
                    && snmpResult.getResultList().get(
                            oidPrtPrinterName).getByteValue() != null)
            {
                // The printer name is decoded without cleaning and overwritten whenever the device
                // answers, unlike the operator fields.
                String devPrinterName = getEncodedString(snmpResult
                        .getResultList().get(oidPrtPrinterName).getByteValue(),
                        device.printDevice.encoding, false);
                device.printDevice.printerName = devPrinterName;
            }

            // Device Inventory No
            if (snmpResult.getResultList().containsKey(oidDeviceInventory)
                    && snmpResult.getResultList().get(
                            oidDeviceInventory).getByteValue() != null)
            {
                if (StringUtils.isNullOrEmpty(device.printDevice.inventoryNo)
                        || ConfigManager.getCurrentConfig().getSnmpConfig()
                                .isAllowDataOverwrite())
                {
                    device.printDevice.inventoryNo = getEncodedString(
                            snmpResult.getResultList().get(
                                    oidDeviceInventory).getByteValue(),
                            device.printDevice.encoding, true);
                }
            }

            device.lastDescriptionUpdate = new Timestamp(
                    new Date(System.currentTimeMillis()).getTime());
            // The found-printer message goes to the scan log when one is configured, otherwise to
            // the SNMP log.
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
        // With a pattern, the whole value must match, and group 1 becomes the serial; a non-match
        // or a pattern error logs a warning and yields "". Without a pattern the value is used as
        // is. Null or empty input yields "".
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

        // The result is trimmed and a fixed two-character sequence is removed from anywhere in it.
        String cleanedSerialNo = serialNo.trim().replace("ύθ", "");

        // For the manufacturer tested here, a trailing "00" is removed. Example: "XY1234500"
        // becomes "XY12345". validateDevice applies the same rule when it compares stored serials.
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
            // Decoding order: the requested encoding if the bytes decode strictly in it, else the
            // first of six fixed fallbacks that decodes them, else the platform default. Example:
            // encoding "UTF-8" with bytes 47 E4 fails strictly, "UTF-8" is skipped in the loop,
            // "Cp1252" succeeds and gives "Gä".
            if (!StringUtils.isNullOrEmpty(encoding))
            {
                if (encodingIsCorrect(bytes, encoding))
                {
                    result = new String(bytes, encoding).trim();
                } else
                {
                    boolean found = false;
                    for (String fallback : new String[] { "UTF-8", "Cp1252",
                            "US-ASCII", "ISO-8859-1", "Cp850", "Cp852" })
                    {
                        if (!encoding.equalsIgnoreCase(fallback))
                        {
                            if (encodingIsCorrect(bytes, fallback))
                            {
                                result = new String(bytes, fallback).trim();
                                found = true;
                                break;
                            }
                            // Each fallback that fails stores the platform-default decoding, so if
                            // none succeeds the platform decoding is what remains. A success
                            // breaks out with its own result.
                            if (!found)
                            {
                                result = new String(bytes).trim();
                            }
                        }
                    }
                }
            } else
            {
                // A null or empty encoding name, or an encoding the runtime does not support,
                // decodes with the platform default charset.
                result = new String(bytes).trim();
            }
        } catch (UnsupportedEncodingException e)
        {
            result = new String(bytes).trim();
        }
        if (clean)
        {
            // With clean set, a literal "NULL" (any case) becomes empty, then the MIB string
            // cleaner and umlaut replacement run on the result.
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
    	// A fresh CharsetDecoder reports malformed and unmappable input by default, so decode
    	// throws for bytes that do not fit the charset. That exception, like one for an unknown
    	// charset name, makes this return false.
    	try {
    		CharsetDecoder decoder = Charset.forName(charset).newDecoder();
    		decoder.decode(ByteBuffer.wrap(bytes));
    		} catch (Exception e) {
    			return false;
    	}
    	return true;
    }

  /**
   * Get toners for a device by snmp
   *
   * @param device
   *          NetworkDevice object with device information
   * @param snmpRequest
   *          SnmpRequest object
   * @return true=data was retrieved, false=no data retrieved
   * @throws UnknownHostException
   * @throws SnmpException
   */
  public boolean getDeviceToners(NetworkDevice device, SnmpRequest snmpRequest) throws UnknownHostException, SnmpException, Exception
  {
    int freeSnmpObject=0;
    boolean result = true;
    String oid = "";
    String oidRes = "";
    Toner newToner;
    SnmpResult snmpRes = null;
    CustomTonerLevel tonerLevelDef = null;

    snmpLog.fine("Executing "+TraceUtils.getMethodName(0)+" for Device: "+device.ipAddress);
    if (device.snmpDebug)snmpLog.info("Executing "+TraceUtils.getMethodName(0)+" for Device: "+device.ipAddress);
    try
    {
      // The lock is taken before the open-cover check, so the early return still releases it in
      // finally.
      device.getWriteLock(snmpLog);
      // If configured in agent configuration file, check if door is open, if yes then skip tonerlevel processing
      if (ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover() && device.hasDoorOpen())
      {
        // With the configuration option on, no supply data is read while a cover is open; the
        // CoverOpenNoSupplies warning is set and false returned. A later call with the cover
        // closed clears it.
        snmpLog.info("Skipping getDeviceToners for device: "+device.getDeviceLogShort()+" Device has open cover/door.");
        device.trackingWarningFlags |= TrackingWarningFlags.CoverOpenNoSupplies.getValue();
        return false;
      }
      else
      {
        device.trackingWarningFlags &= ~TrackingWarningFlags.CoverOpenNoSupplies.getValue();
      }

      if (snmpRequest==null)
      {
        snmpRequest = getNewRequest(device);
        freeSnmpObject=1;
      }
      // The device-specific definition supplies every toner OID below, with custom toner levels
      // overriding individual OIDs or providing static values.
      DeviceDefinition devDef = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

      // scanners have no toners
      if (devDef.isScanner())
      {
        // Scanner definitions have no supplies: the Toners warning is cleared and true returned
        // without any query.
        device.trackingWarningFlags &= ~TrackingWarningFlags.Toners.getValue();
        return true;
      }

      // Trigger a toner update on devices that define an oid for it
      snmpRequest.resetOIDs();
      // Some definitions need a walk of a trigger OID to refresh supply data; the thread then
      // sleeps one second before reading.
      if (!StringUtils.isNullOrEmpty(devDef.oidForceTonerUpdate))
      {
        oidRes = snmpRequest.addOID(devDef.oidForceTonerUpdate);
        snmpAPI.snmpWalk(snmpRequest);
        Thread.sleep(1000);
      }

      // Removes Wildcard from device query
      oid = devDef.oidTonerTyp.replace("?",String.valueOf(device.mainDeviceIndex)).replace(".*","");
      // Removing ".*" turns the table template into a walk root. Example: a template ending ".?.*"
      // with main index 1 becomes the column root ending ".1".
      snmpRequest.resetOIDs();
      oidRes = snmpRequest.addOID(oid);
      snmpRes = snmpAPI.snmpWalk(snmpRequest);
      snmpLog.fine("Device: "+device.ipAddress+" -> TonerType Oid request: "+oid+" returned "+snmpRes.getResultList().size()+" entries");

      // Try to get toner types instance by instance if we did not succeed
      if (snmpRes.getResultList().size()==0)
      {
        snmpRequest.resetOIDs();
        // If the walk returns nothing, rows 1 to 20 are requested individually in a single get, so
        // devices that refuse walks are still covered up to 20 supplies.
        for (int toneridx=1; toneridx<=20; toneridx++)
        {
          oid = devDef.oidTonerTyp.replace("?",String.valueOf(device.mainDeviceIndex)).replace("*",String.valueOf(toneridx));
          oidRes = snmpRequest.addOID(oid);
        }
        snmpRes = snmpAPI.snmpGet(snmpRequest);
      }

      int countToners = 0;
      for (SnmpPDU pdu : (Collection<SnmpPDU>) (Collection) snmpRes.getResultList().values())
      {
        countToners++;
        // Each returned row gives a toner type from its value and an index from its OID's last
        // component. Rows with type or index -1 are skipped.
        TonerTypes tonertype = TonerTypes.get(pdu.getValueAsInt());
        newToner = new Toner(device, ConfigManager.getCurrentConfig().getAgentId()); // create device toner from snmp data
        // define base values to find device toner
        newToner.deviceId = device.deviceId;
        newToner.tonerType = tonertype.getValue();

        //extract index number from oid
        Matcher matcher = indexPattern.matcher(pdu.getOidNumber());
        matcher.find();
        newToner.tonerIndex = Integer.parseInt(matcher.group(1));

        snmpLog.fine("Device: "+device.ipAddress+" -> TonerType entry: "+countToners+" is of type:"+tonertype.getName());
        if (newToner.tonerType==-1 || newToner.tonerIndex==-1) continue; // index or type not valid -> skip

        // Toners are matched by index. An unknown index is added, and a known one only has its
        // type updated, keeping its history and other fields.
        Toner tmpToner = device.printDevice.toners.getByIndex(newToner.tonerIndex);
        // toner type not found? new toner
        if (tmpToner == null)
        {
          device.printDevice.toners.add(newToner);
        }
        else
        {
          if (newToner.tonerType != tmpToner.tonerType) tmpToner.tonerType=newToner.tonerType;
        }
      } // end snmpRes result loop

      // Check if this was successfull, if not, log and flag it
      if (device.printDevice.toners.size()==0 ||
          device.printDevice.toners.getByTypeSet(Toner.coloredTonerSet).size()<device.printDevice.numberOfProcessColors+device.printDevice.numberOfSpotColors)
      {
        // Fewer colored toners than the printer's process plus spot colors counts as a failure.
        // Example: 4 process colors, 0 spot, only 3 colored toners found sets the warning and
        // returns false, but processing continues.
        snmpLog.warning(String.format("Unable to receive Toners for Device: %s/%s - %s/%s"
            , device.name , device.ipAddress, device.manufacturer, device.model));
        device.trackingWarningFlags = device.trackingWarningFlags | TrackingWarningFlags.Toners.getValue();
        result &= false;
      }
      else
      {
        device.trackingWarningFlags &= ~TrackingWarningFlags.Toners.getValue();
      }

      // Add toners that are only defined as custom toner levels
      for (CustomTonerLevel tonerLevel : devDef.customTonerLevels)
      {
        // Custom toner levels with an index add supplies that the device does not list, with the
        // custom type when one is given.
        if (StringUtils.isNullOrEmpty(tonerLevel.tonerIndex)) continue;
        if (device.printDevice.toners.getByIndex(Integer.parseInt(tonerLevel.tonerIndex)) == null)
        {
          newToner = new Toner(device, ConfigManager.getCurrentConfig().getAgentId());
          newToner.deviceId = device.deviceId;
          newToner.tonerIndex = Integer.parseInt(tonerLevel.tonerIndex);
          if (!StringUtils.isNullOrEmpty(tonerLevel.tonerTyp)) newToner.tonerType = Integer.parseInt(tonerLevel.tonerTyp);
          device.printDevice.toners.add(newToner);
        }
      }

      //Clear Handler HashMap
      AgentManager.getInstance().getAgentHandlerHolder(ConfigManager.getCurrentConfig().getAgentId()).clearStoreHandler();

      // fill TonerColor Data
      for (Toner toner : (Iterable<Toner>) device.printDevice.toners)
      {
        // The custom level is looked up by index here; a lookup by color name follows later if
        // this finds nothing.
        tonerLevelDef = devDef.getCustomTonerLevel(toner.tonerIndex);

        // find color index
        snmpRequest.resetOIDs();
        // The color index comes from the default OID, a custom OID, or a static custom index. The
        // static case empties the OID so no get is made.
        oid = devDef.oidTonerColorIndex.replace("?","" + device.mainDeviceIndex).replace("*",String.valueOf(toner.tonerIndex));
        if (tonerLevelDef!=null)
        {
          //use configured oidcolorindex
          if (!StringUtils.isNullOrEmpty(tonerLevelDef.oidTonerColorIndex))
          {
            oid = tonerLevelDef.oidTonerColorIndex.replace("?","" + device.mainDeviceIndex);
          }
          //or use configured color index
          else if (!StringUtils.isNullOrEmpty(tonerLevelDef.tonerColorIndex))
          {
            oid = "";
            toner.colorIndex = Integer.parseInt(tonerLevelDef.tonerColorIndex);
          }
        }
        if (!StringUtils.isNullOrEmpty(oid))
        {
          oidRes = snmpRequest.addOID(oid);
          snmpRes = snmpAPI.snmpGet(snmpRequest);
          if (snmpRes.getResultList().containsKey(oidRes)) toner.colorIndex = snmpRes.getResultList().get(oidRes).getValueAsInt();
        }

        if (toner.isColoredSupply()) //normal colored supply
        {
          // A colored supply with an invalid color index (-99999, -1 or 0) is read at color row 1.
          if (toner.colorIndex==-99999 || toner.colorIndex==-1 || toner.colorIndex==0) toner.colorIndex = 1;

          // find color, if color index known
          snmpRequest.resetOIDs();
          oid = devDef.oidTonerColor.replace("?","" + device.mainDeviceIndex).replace("*",String.valueOf(toner.colorIndex));
          if (tonerLevelDef!=null)
          {
            //use configured oid
            if (!StringUtils.isNullOrEmpty(tonerLevelDef.oidTonerColor))
            {
              oid = tonerLevelDef.oidTonerColor.replace("?","" + device.mainDeviceIndex);
            }
            //use configured static color from device definition
            else if (!StringUtils.isNullOrEmpty(tonerLevelDef.tonerColor))
            {
              oid = "";
              toner.tonerColor=TonerColors.get(tonerLevelDef.tonerColor).getValue();
              if (!StringUtils.isNullOrEmpty(tonerLevelDef.isColorant) && tonerLevelDef.isColorant.equalsIgnoreCase("true")) toner.isColorant = true;
            }
          }
          if (!StringUtils.isNullOrEmpty(oid))
          {
            oidRes = snmpRequest.addOID(oid);
            snmpRes = snmpAPI.snmpGet(snmpRequest);
            if (snmpRes.getResultList().containsKey(oidRes))
            {
              String resColor = snmpRes.getResultList().get(oidRes).getValue().trim().toLowerCase();
              snmpLog.fine("Received SupplyColor: "+resColor+" for Device: "+device.ipAddress+" SupplyIndex: "+toner.tonerIndex);
              if (device.snmpDebug) snmpLog.info("Received SupplyColor: "+resColor+" for Device: "+device.ipAddress+" ColorIndex: "+toner.colorIndex);
              // An empty color text, or no answer, makes the toner black, and an unknown color
              // name is mapped to black below, so every colored supply ends with a concrete color
              // and isColorant set.
              if (resColor.equals("")) toner.tonerColor = TonerColors.black.getValue(); else toner.tonerColor = TonerColors.getFromText(resColor).getValue();
            }
            else toner.tonerColor = TonerColors.black.getValue(); // no color received, so assume black toner
          }
          if (toner.tonerColor == TonerColors.unknownColor.getValue()) toner.tonerColor= TonerColors.black.getValue();
          toner.isColorant  = true;
        }
        // additional color supply without color, use indexed color
        else if (toner.colorIndex>0) // monochrome toner but indexed color supply
        {
          // A non-colored supply with a color index gets its color read the same way but stays
          // non-colorant and has no black default.
          toner.isColorant = false;
          snmpRequest.resetOIDs();
          oid = devDef.oidTonerColor.replace("?","" + device.mainDeviceIndex).replace("*",String.valueOf(toner.colorIndex));
          if (tonerLevelDef!=null)
          {
            //use configured oid
            if (!StringUtils.isNullOrEmpty(tonerLevelDef.oidTonerColor))
            {
              oid = tonerLevelDef.oidTonerColor.replace("?","" + device.mainDeviceIndex);
            }
            //use configured static color from device definition
            else if (!StringUtils.isNullOrEmpty(tonerLevelDef.tonerColor))
            {
              oid = "";
              toner.tonerColor=TonerColors.get(tonerLevelDef.tonerColor).getValue();
            }
          }
          if (!StringUtils.isNullOrEmpty(oid))
          {
            oidRes = snmpRequest.addOID(oid);
            snmpRes = snmpAPI.snmpGet(snmpRequest);
            if (snmpRes.getResultList().containsKey(oidRes))
            {
              String resColor = snmpRes.getResultList().get(oidRes).getValue().trim().toLowerCase();
              snmpLog.fine("Received SupplyColor: "+resColor+" for Device: "+device.ipAddress+" SupplyIndex: "+toner.tonerIndex);
              if (device.snmpDebug) snmpLog.info("Received SupplyColor: "+resColor+" for Device: "+device.ipAddress+" ColorIndex: "+toner.colorIndex);
              toner.tonerColor = TonerColors.getFromText(resColor).getValue();
            }
          }
        }
        else
        {
          toner.isColorant = false;
        }

        // Default OIDs come from the definition for this toner's row; the custom level may replace
        // each with its own OID or a static value.
        snmpRequest.resetOIDs();
        //Default oids from the device definition
        String oidDescription = devDef.oidTonerDescription.replace("?","" + device.mainDeviceIndex).replace("*",String.valueOf(toner.tonerIndex));
        String oidFillingType = devDef.oidTonerFillingType.replace("?","" + device.mainDeviceIndex).replace("*",String.valueOf(toner.tonerIndex));
        String oidTonerUnitType = devDef.oidTonerSupplyUnit.replace("?","" + device.mainDeviceIndex).replace("*",String.valueOf(toner.tonerIndex));
        String oidTonerTyp = "";
        String oidTonerSerial="";
        String oidTonerMaxLevel = devDef.oidTonerMaxLevel.replace("?","" + device.mainDeviceIndex).replace("*",String.valueOf(toner.tonerIndex));

        if (!StringUtils.isNullOrEmpty(devDef.oidTonerSerial))
        {
          oidTonerSerial = devDef.oidTonerSerial.replace("?","" + device.mainDeviceIndex).replace("*",String.valueOf(toner.tonerIndex));
          // For the manufacturer tested here, or a definition of that brand, supplies whose type
          // is outside the colored set get no serial OID and their serial is cleared.
          if (device.isManufacturer("lexmark") || devDef.isLexmarkBrand())
          {
            //Lexmark: no serial number for non colored supplies
            if (!Toner.coloredTonerSet.contains(TonerTypes.get(toner.tonerType)))
            {
              oidTonerSerial = "";
              toner.tonerSerialNo = "";
            }
          }
        }


        // A second custom-level lookup by the toner's color name is made only when the index
        // lookup found nothing.
        if (tonerLevelDef==null)
        {
          TonerColors tcolor = TonerColors.get(toner.tonerColor);
          if (tcolor!=null)
          {
            tonerLevelDef = devDef.getCustomTonerLevel(tcolor.getName());
          }
        }

        if (tonerLevelDef!=null)
        {
          if (!StringUtils.isNullOrEmpty(tonerLevelDef.oidTonerDescription))
          {
            oidDescription = tonerLevelDef.oidTonerDescription.replace("?","" + device.mainDeviceIndex);
          }
          else if (!StringUtils.isNullOrEmpty(tonerLevelDef.tonerDescription)) // or use tonertext from device definition directly
          {
            oidDescription ="";
            toner.tonerDescription = tonerLevelDef.tonerDescription;
          }

          if (!StringUtils.isNullOrEmpty(tonerLevelDef.oidTonerFillingType))
          {
            oidFillingType = tonerLevelDef.oidTonerFillingType.replace("?","" + device.mainDeviceIndex);
          }
          else if (!StringUtils.isNullOrEmpty(tonerLevelDef.tonerFillingType))
          {
            oidFillingType ="";
            toner.tonerFillingType=FillingTypes.get(Integer.parseInt(tonerLevelDef.tonerFillingType)).getValue();
          }

          if (!StringUtils.isNullOrEmpty(tonerLevelDef.oidTonerSupplyUnit))
          {
            oidTonerUnitType = tonerLevelDef.oidTonerSupplyUnit.replace("?","" + device.mainDeviceIndex);
          }
          else if (!StringUtils.isNullOrEmpty(tonerLevelDef.tonerSupplyUnit))
          {
            oidTonerUnitType ="";
            toner.tonerUnitType=TonerUnitTypes.get(Integer.parseInt(tonerLevelDef.tonerSupplyUnit)).getValue();
          }

          if (!StringUtils.isNullOrEmpty(tonerLevelDef.oidTonerTyp))
          {
            oidTonerTyp = tonerLevelDef.oidTonerTyp.replace("?","" + device.mainDeviceIndex);
          }
          else if (!StringUtils.isNullOrEmpty(tonerLevelDef.tonerTyp))
          {
            oidTonerTyp ="";
            toner.tonerType=TonerTypes.get(Integer.parseInt(tonerLevelDef.tonerTyp)).getValue();
          }

          if (!StringUtils.isNullOrEmpty(tonerLevelDef.oidTonerSerial))
          {
            oidTonerSerial = tonerLevelDef.oidTonerSerial.replace("?","" + device.mainDeviceIndex).replace("*",String.valueOf(toner.tonerIndex));
          }

          if (!StringUtils.isNullOrEmpty(tonerLevelDef.oidTonerMaxLevel))
          {
            oidTonerMaxLevel = tonerLevelDef.oidTonerMaxLevel.replace("?","" + device.mainDeviceIndex);
          }
          else if (!StringUtils.isNullOrEmpty(tonerLevelDef.tonerMaxLevel))
          {
            oidTonerMaxLevel = "";
            toner.tonerMaxLevel = Integer.parseInt(tonerLevelDef.tonerMaxLevel);
          }

        }

        // Only non-empty OIDs are added. addOID's returned key replaces each variable, so the
        // result lookups below use the request's own keys, and an emptied OID was never requested.
        if (!StringUtils.isNullOrEmpty(oidDescription)) oidDescription = snmpRequest.addOID(oidDescription);
        if (!StringUtils.isNullOrEmpty(oidFillingType)) oidFillingType = snmpRequest.addOID(oidFillingType);
        if (!StringUtils.isNullOrEmpty(oidTonerUnitType)) oidTonerUnitType = snmpRequest.addOID(oidTonerUnitType);
        if (!StringUtils.isNullOrEmpty(oidTonerTyp)) oidTonerTyp = snmpRequest.addOID(oidTonerTyp);
        if (!StringUtils.isNullOrEmpty(oidTonerSerial)) oidTonerSerial = snmpRequest.addOID(oidTonerSerial);
        if (!StringUtils.isNullOrEmpty(oidTonerMaxLevel)) oidTonerMaxLevel = snmpRequest.addOID(oidTonerMaxLevel);

        snmpRes = snmpAPI.snmpGet(snmpRequest);
        if (snmpRes.getResultList().containsKey(oidDescription))
        {
          String tmpstr =  getEncodedString(snmpRes.getResultList().get(oidDescription).getByteValue(), device.printDevice.encoding,true);
          if (!StringUtils.isNullOrEmpty(tmpstr))
          {
            toner.tonerDescription = tmpstr;

            // For the manufacturer tested here, the serial is taken from the description text
            // starting at ";SN", without the ";". Example: "Black Toner;SN1234567" gives
            // "SN1234567". A description with no ";SN" after position 0 clears the serial.
            if (device.isManufacturer("xerox"))
            {
              try
              {
                int startSNnum = toner.tonerDescription.indexOf(";SN");
                if (startSNnum>0)
                {
                  String SNnum = toner.tonerDescription.substring(startSNnum+1);
                  if (!StringUtils.isNullOrEmpty(SNnum))
                  {
                    // Placeholder serials are logged and not stored; a stored placeholder
                    // containing "SNUNKNOWN" is cleared.
                    if (SNnum.toUpperCase().contains("SNUNKNOWN") || SNnum.toUpperCase().startsWith("SN00000000000000"))
                    {
                      snmpLog.warning(String.format("Invalid Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s"
                          ,SNnum, device.name,device.ipAddress,device.manufacturer,device.model,toner.tonerIndex,toner.tonerDescription));
                      if (toner.tonerSerialNo.toUpperCase().contains("SNUNKNOWN")) toner.tonerSerialNo = "";
                    }
                    else
                    {
                      if (!StringUtils.isNullOrEmpty(toner.tonerSerialNo))
                      {
                        if (!toner.tonerSerialNo.equalsIgnoreCase(SNnum))
                        {
                          snmpLog.info(String.format("New Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s"
                              ,SNnum, device.name,device.ipAddress,device.manufacturer,device.model,toner.tonerIndex,toner.tonerDescription));
                        }
                      }
                      else
                      {
                        snmpLog.info(String.format("New Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s"
                            ,SNnum, device.name,device.ipAddress,device.manufacturer,device.model,toner.tonerIndex,toner.tonerDescription));
                      }
                      toner.tonerSerialNo = SNnum;
                    }
                  }
                }
                else
                {
                  // no serial number in the description
                  toner.tonerSerialNo = "";
                }
              }
              catch(Exception ignoreException1)
              {
                //ignored
              }
            }
            // The description is cleaned after the serial is taken. Supplies of the other-colored
            // type then take their color from the first TonerColors name (English, or its
            // translation) found in the description, in enum order.
            toner.tonerDescription = cleanTonerDescription(device,toner.tonerDescription);
            if (toner.isOtherColoredSupply()) // use supplycolor by color string in description
            {
              for (TonerColors tcol : TonerColors.values())
              {
                if (toner.tonerDescription.toLowerCase().contains(tcol.getName().toLowerCase()))
                {
                  toner.tonerColor=tcol.getValue();
                  break;
                }
                // use also german color names for color values in description
                else if (toner.tonerDescription.toLowerCase().contains(TonerColors.translateColorStringToGerman(tcol.getName())))
                {
                  toner.tonerColor=tcol.getValue();
                  break;
                }
              }
            }
          }
        }
        // Filling type, unit and type are mapped with -1 as the non-numeric fallback; an unknown
        // code leaves the previous value.
        if (snmpRes.getResultList().containsKey(oidFillingType))
        {
          FillingTypes tfillingtype = FillingTypes.get(snmpRes.getResultList().get(oidFillingType).getValueAsInt(-1));
          if (tfillingtype!=null) toner.tonerFillingType=tfillingtype.getValue();
        }
        if (snmpRes.getResultList().containsKey(oidTonerUnitType))
        {
          TonerUnitTypes ttonerunittype = TonerUnitTypes.get(snmpRes.getResultList().get(oidTonerUnitType).getValueAsInt(-1));
          if (ttonerunittype!=null) toner.tonerUnitType=ttonerunittype.getValue();
        }
        if (snmpRes.getResultList().containsKey(oidTonerTyp))
        {
          TonerTypes ttonertype = TonerTypes.get(snmpRes.getResultList().get(oidTonerTyp).getValueAsInt(-1));
          if (ttonertype!=null) toner.tonerType=ttonertype.getValue();
        }
        // The maximum level is replaced when stored and new values are both positive, when the
        // stored value is the unknown marker -99999, or when a non-positive stored value meets a
        // positive new one. Example: stored -2, new 500 gives 500; stored 1000, new -2 keeps 1000.
        if (snmpRes.getResultList().containsKey(oidTonerMaxLevel))
        {
          // Take the max level from the device if it reports a positive value
          if ((toner.tonerMaxLevel>0 && snmpRes.getResultList().get(oidTonerMaxLevel).getValueAsInt()>0) || toner.tonerMaxLevel==-99999)
          {
            toner.tonerMaxLevel = snmpRes.getResultList().get(oidTonerMaxLevel).getValueAsInt();
          }
          else if (toner.tonerMaxLevel<0 && snmpRes.getResultList().get(oidTonerMaxLevel).getValueAsInt()>0)
          {
            toner.tonerMaxLevel = snmpRes.getResultList().get(oidTonerMaxLevel).getValueAsInt();
          }
        }

        // read the toner serial number
        try
        {
          // The serial is cleaned, and a value equal to the manufacturer name is cleared. When no
          // serial OID was requested or answered, the serial is set to "".
          if (snmpRes.getResultList().containsKey(oidTonerSerial))
          {
            toner.tonerSerialNo = snmpRes.getResultList().get(oidTonerSerial).getValue();
            if (!StringUtils.isNullOrEmpty(toner.tonerSerialNo))
            {
              toner.tonerSerialNo = StringUtils.cleanMibString(toner.tonerSerialNo);
              //Some printers do return the manufacturer instead length 0 in serno snmp value
              //Cleanup them here
              if (toner.tonerSerialNo.equalsIgnoreCase(device.manufacturer)) toner.tonerSerialNo = "";
            }
          }
          else toner.tonerSerialNo = "";
        }
        catch(Exception error)
        {
          AgentErrorHandler.handleException(snmpLog, error, device, true);
        }

        // Each toner's timestamp is updated even when some of its reads failed.
        toner.updateTimestamp();

      } // end oidtoner loop

      // Sorted once after all toners are updated, so later toner additions do not change the order
      // seen by callers.
      device.printDevice.toners.sortGeneral();

      // lastTonerUpdate moves only on success, so a failed read leaves the previous time.
      if (result) device.printDevice.lastTonerUpdate = new Timestamp((new Date()).getTime());
    }
    finally
    {
      if (snmpRequest!=null && freeSnmpObject!=0) snmpRequest.closeSession();
      device.releaseWriteLock(snmpLog);
    }
    return result;
  }

	/**
	 * Runs the definition handler's supply cleaner for the manufacturer, then trims and normalizes
	 * punctuation: ";" becomes ",", and colons with or without surrounding spaces become one
	 * space. Example: "Black : A1;B2" becomes "Black A1,B2".
	 */
	public String cleanTonerDescription(NetworkDevice networkDevice, String tonerDescription) throws XMLStreamException, IOException
	{
		return AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getSupplyCleaner().clean(tonerDescription,
				networkDevice.manufacturer).trim().replaceAll(";", ",").replaceAll(" : ", " ").replaceAll(": ", " ").replaceAll(":", " ");
	}

	/**
	 * Reads every toner of the device with no forced max-level or description update.
	 */
	public boolean getDeviceTonersLevels(NetworkDevice networkDevice, SnmpRequest snmpRequest) throws UnknownHostException, SnmpException, Exception
	{
		return getDeviceTonersLevels(networkDevice, snmpRequest, null, false, false);
	}

	/**
	 * Calls the full level read once per toner, with that toner's id. Each call reports failure
	 * when any toner's latest level is unknown, so one bad toner makes every call false. An empty
	 * list returns true without any query.
	 */
	public boolean getDeviceTonersLevels(NetworkDevice networkDevice, SnmpRequest snmpRequest, List<Toner> toners) throws UnknownHostException, SnmpException, Exception
	{
		boolean isOK = true;

		for (Toner toner : toners)
		{
			isOK &= getDeviceTonersLevels(networkDevice, snmpRequest, toner.tonerId, false, false);
		}

		return isOK;
	}

	public boolean getDeviceTonersLevels(NetworkDevice networkDevice, SnmpRequest snmpRequest, String tonerId, boolean forceMaxLevel, boolean forceDescription) throws UnknownHostException, SnmpException, Exception
	{
		boolean isSnmpRequestNew = false;
		boolean isMethodOk = true;
		boolean isInconsistent = false;

		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + networkDevice.ipAddress);

		try
		{
			networkDevice.getWriteLock(snmpLog);

			// Same open-cover rule as getDeviceToners.
			if (ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover() && networkDevice.hasDoorOpen())
			{
				snmpLog.info("Skipping getDeviceTonersLevels for device: " + networkDevice.getDeviceLogShort() + " Device has open cover/door.");
				networkDevice.trackingWarningFlags |= TrackingWarningFlags.CoverOpenNoSupplies.getValue();
				return false;
			}
			else
			{
				networkDevice.trackingWarningFlags &= ~TrackingWarningFlags.CoverOpenNoSupplies.getValue();
			}

			if (snmpRequest == null)
			{
				snmpRequest = getNewRequest(networkDevice);
				isSnmpRequestNew = true;
			}

			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(networkDevice);

			// ** if the oidForceTonerUpdate is set, we do a simple snmpWalk on it
			// ** to let the device update its supplies
			if (!StringUtils.isNullOrEmpty(deviceDefinition.oidForceTonerUpdate))
			{
				// The trigger walk and one-second sleep happen once per call, before any toner is
				// read.
				snmpRequest.addOID(deviceDefinition.oidForceTonerUpdate);
				snmpAPI.snmpWalk(snmpRequest);
				Thread.sleep(1000); // ** Sleep to let the device react
			}

			// ** if the snmpRequest is reused, clear all OIDs
			snmpRequest.resetOIDs();

			for (Toner toner : networkDevice.printDevice.toners)
			{
				// With a tonerId, other toners are not read but still count: an invalid-level flag
				// marks the result inconsistent, and a latest level with percent -99999 makes the
				// method fail. The flags thus describe all toners of the device.
				if (!StringUtils.isNullOrEmpty(tonerId) && !toner.tonerId.equals(tonerId))
				{
					// Setting isInconsistent to true raises TonerLevelsInconsistent at the end.
					isInconsistent |= toner.isTonerLevelInvalid;
					TonerLevel maxLevel = toner.tonerLevels.getMaxLevel();
					if (maxLevel != null && maxLevel.tonerPercentLevel == -99999)
					{
						isMethodOk &= false;
					}
					continue;
				}

				// Supplies whose part says querySupply false are skipped entirely and leave the
				// result untouched.
				SupplyPart tonerPart = toner.getPart();
				if (tonerPart != null && tonerPart.querySupply == false)
				{
					continue;
				}

				snmpRequest.resetOIDs();

				// ** Beware of '?' and '*' delimiters!
				// ** '?' replaces the mainDeviceIndex if present
				// ** '*' replaces the tonerIndex if present
				String tonerLevelOID = deviceDefinition.oidTonerLevel.replace("?", String.valueOf(networkDevice.mainDeviceIndex)).replace("*", String.valueOf(toner.tonerIndex));
				// "?" takes the main index and "*" the toner index. Example: index 1, toner 3
				// turns a level template ending ".?.*" into one ending ".1.3".
				String maxLevelOID = deviceDefinition.oidTonerMaxLevel.replace("?", String.valueOf(networkDevice.mainDeviceIndex)).replace("*", String.valueOf(toner.tonerIndex));
				String descriptionOID = deviceDefinition.oidTonerDescription.replace("?", String.valueOf(networkDevice.mainDeviceIndex)).replace("*", String.valueOf(toner.tonerIndex));
				String serialOID = "";
				String oidTonerMaxLevelPointer = "";
				String oidTonerLevelPointerBrother = "";
				// The new level is stamped with the current level, check and record times before
				// any value is read.
				TonerLevel newTonerLevel = new TonerLevel(ConfigManager.getCurrentConfig().getAgentId());
				newTonerLevel.deviceId = networkDevice.deviceId;
				newTonerLevel.tonerId = toner.tonerId;
				newTonerLevel.updateLevelDate();
				newTonerLevel.updateCheckDate();
				newTonerLevel.updateTimestamp();

				SnmpResult snmpResult = null;

				// ** Get custom tonerLevel. First try by tonerIndex, then by Color/Type, then by Color
				CustomTonerLevel customTonerLevel = deviceDefinition.getCustomTonerLevel(toner.tonerIndex);
				// Custom level lookup order: toner index, then color name with type, then color
				// name alone, the last only for colored supplies.
				if (customTonerLevel == null)
				{
					TonerColors tonerColor = TonerColors.get(toner.tonerColor);
					TonerTypes tonerType = TonerTypes.get(toner.tonerType);
					if (tonerColor != null && tonerType != null)
					{
						customTonerLevel = deviceDefinition.getCustomTonerLevel(tonerColor.getName(), tonerType.getValue());
					}

					if (customTonerLevel == null && tonerColor != null && toner.isColoredSupply())
					{
						customTonerLevel = deviceDefinition.getCustomTonerLevel(tonerColor.getName());
					}
				}

				// ** Replace default OIDs for custom ones
				if (customTonerLevel != null)
				{
					// ** Check if oidTonerLevelPointer is set
					if (!StringUtils.isNullOrEmpty(customTonerLevel.oidTonerLevelPointer))
					{
						// Pointer mode: the custom oidTonerLevelPointer is not an OID but a search
						// byte, and the custom level OID becomes the "brother" whose hex blob
						// holds the value. The default level OID stays as a fallback.
						oidTonerMaxLevelPointer = customTonerLevel.oidTonerLevelPointer;
						if (!StringUtils.isNullOrEmpty(customTonerLevel.oidTonerLevel))
						{
							oidTonerLevelPointerBrother = customTonerLevel.oidTonerLevel.replace("?", String.valueOf(networkDevice.mainDeviceIndex));
						}

						if (!StringUtils.isNullOrEmpty(customTonerLevel.oidTonerMaxLevel))
						{
							maxLevelOID = customTonerLevel.oidTonerMaxLevel.replace("?", String.valueOf(networkDevice.mainDeviceIndex));
						}
						else if (!StringUtils.isNullOrEmpty(customTonerLevel.tonerMaxLevel)) // ** static value. In this case property tonerMaxLevel repalces oidTonerMaxLevel
						{
							maxLevelOID = "";
							newTonerLevel.tonerMaxLevel = Integer.parseInt(customTonerLevel.tonerMaxLevel);
							// ** important that maxlevel is always updated from custom definition even if already set
							toner.tonerMaxLevel = newTonerLevel.tonerMaxLevel;
						}
					}
					else // ** not set oidTonerLevelPointer
					{
						// Without a pointer, the custom level OID replaces the default, or a
						// static custom level is used and no level OID is requested.
						if (!StringUtils.isNullOrEmpty(customTonerLevel.oidTonerLevel))
						{
							tonerLevelOID = customTonerLevel.oidTonerLevel.replace("?", String.valueOf(networkDevice.mainDeviceIndex));
						}
						else if (!StringUtils.isNullOrEmpty(customTonerLevel.tonerLevel)) // ** static value. In this case property tonerLevel repalces oidTonerLevel
						{
							tonerLevelOID = "";
							newTonerLevel.tonerLevel = Integer.parseInt(customTonerLevel.tonerLevel);
						}

						if (!StringUtils.isNullOrEmpty(customTonerLevel.oidTonerMaxLevel))
						{
							maxLevelOID = customTonerLevel.oidTonerMaxLevel.replace("?", String.valueOf(networkDevice.mainDeviceIndex));
						}
						else if (!StringUtils.isNullOrEmpty(customTonerLevel.tonerMaxLevel)) // ** static value. In this case property tonerMaxLevel repalces oidTonerMaxLevel
						{
							maxLevelOID = "";
							newTonerLevel.tonerMaxLevel = Integer.parseInt(customTonerLevel.tonerMaxLevel);
							// ** important that maxlevel is always updated from custom definition even if already set
							toner.tonerMaxLevel = newTonerLevel.tonerMaxLevel;
						}
					}

					// A custom description OID replaces the default; a static description is
					// stored directly and no description OID is requested.
					if (!StringUtils.isNullOrEmpty(customTonerLevel.oidTonerDescription))
					{
						descriptionOID = customTonerLevel.oidTonerDescription.replace("?", String.valueOf(networkDevice.mainDeviceIndex));
					}
					else if (!StringUtils.isNullOrEmpty(customTonerLevel.tonerDescription)) // ** static value. In this case property tonerDescription repalces oidTonerDescription
					{
						descriptionOID = ""; // ** no OID needed
						toner.tonerDescription = customTonerLevel.tonerDescription;
					}
				}

				if (!StringUtils.isNullOrEmpty(tonerLevelOID))
				{
					tonerLevelOID = snmpRequest.addOID(tonerLevelOID);
				}
				if (!StringUtils.isNullOrEmpty(oidTonerLevelPointerBrother))
				{
					oidTonerLevelPointerBrother = snmpRequest.addOID(oidTonerLevelPointerBrother);
				}
				if (!StringUtils.isNullOrEmpty(maxLevelOID))
				{
					maxLevelOID = snmpRequest.addOID(maxLevelOID);
				}
				if (!StringUtils.isNullOrEmpty(descriptionOID))
				{
					descriptionOID = snmpRequest.addOID(descriptionOID);
				}

				// *** Serial OID from the custom toner level first
				if (customTonerLevel != null && !StringUtils.isNullOrEmpty(customTonerLevel.oidTonerSerial))
				{
					// Serial OID priority: the custom level's serial OID, then the definition's,
					// then, for the manufacturer tested next, the description OID, whose text
					// carries the serial.
					serialOID = customTonerLevel.oidTonerSerial.replace("?", String.valueOf(networkDevice.mainDeviceIndex)).replace("*", String.valueOf(toner.tonerIndex));
				}

				// *** Otherwise the serial OID from the device definition
				if (!StringUtils.isNullOrEmpty(deviceDefinition.oidTonerSerial) && StringUtils.isNullOrEmpty(serialOID))
				{
					serialOID = deviceDefinition.oidTonerSerial.replace("?", String.valueOf(networkDevice.mainDeviceIndex)).replace("*", String.valueOf(toner.tonerIndex));
				}
				// ** Try to get the Xerox SN from the Toner description (encoded string)
				else if (networkDevice.isManufacturer("xerox") && StringUtils.isNullOrEmpty(serialOID))
				{
					serialOID = deviceDefinition.oidTonerDescription.replace("?", String.valueOf(networkDevice.mainDeviceIndex)).replace("*", String.valueOf(toner.tonerIndex));
				}

				// For the manufacturer tested here, or a definition of that brand, non-colored
				// supplies never get a serial: the OID is dropped and the stored serial cleared.
				if ((networkDevice.isManufacturer("lexmark") || deviceDefinition.isLexmarkBrand()) && Toner.coloredTonerSet.contains(TonerTypes.get(toner.tonerType)) == false)
				{
					serialOID = "";
					toner.tonerSerialNo = "";
				}

				if (!StringUtils.isNullOrEmpty(serialOID))
				{
					serialOID = snmpRequest.addOID(serialOID);
				}

				snmpResult = snmpAPI.snmpGet(snmpRequest);

				// The level starts at whatever the new TonerLevel holds (the static custom level,
				// if one was set) and is replaced only when the level OID answered.
				int tonerLevel = newTonerLevel.tonerLevel; // ** static level from the custom definition, if any
				if (snmpResult.getResultList().containsKey(tonerLevelOID))
				{
					int currentTonerLevel = -99999;

					// *** Check for a level pointer
					if (!StringUtils.isNullOrEmpty(oidTonerMaxLevelPointer) && snmpResult.getResultList().containsKey(oidTonerLevelPointerBrother))
					{
						SnmpPDU tonerLevelBrotherPDU = snmpResult.getResultList().get(oidTonerLevelPointerBrother);
						String hexString = tonerLevelBrotherPDU.getHexString();
						// The brother value's hex string is split into byte pairs and searched
						// with bytePtr 2. Each record is a search byte, one extra byte, a length
						// byte and that many value bytes.
						long pointedTonerBrotherLevel = getPointerValueBrother(hexString.split("(?<=\\G.{2})"), oidTonerMaxLevelPointer, 2);

						// If the search byte is not found, the plain level OID value is used
						// instead.
						if (pointedTonerBrotherLevel == -99999L)
						{
							// *** No pointed value, fall back to the plain level OID
							currentTonerLevel = snmpResult.getResultList().get(tonerLevelOID).getValueAsInt();
						}
						else
						{
							// A found pointer value is divided by 100. Example: a pointed value of
							// 4500 gives level 45.
							currentTonerLevel = Integer.parseInt(Long.toString(pointedTonerBrotherLevel)) / 100;
						}
					}
					else
					{
						currentTonerLevel = snmpResult.getResultList().get(tonerLevelOID).getValueAsInt();
					}

					tonerLevel = currentTonerLevel;
				}

				boolean isTonerChange = false;
				boolean isChangeInvalid = false;
				if (snmpResult.getResultList().containsKey(maxLevelOID))
				{
					// A returned max level is always stored on the new level; whether the toner's
					// own max level changes follows the rules below.
					int maxLevel = snmpResult.getResultList().get(maxLevelOID).getValueAsInt();
					newTonerLevel.tonerMaxLevel = maxLevel;

					// Example: stored 500, new 0 satisfies none of the update rules, so the
					// warning is logged and isChangeInvalid is set; stored -99999, new 0 is
					// accepted.
					if (newTonerLevel.tonerMaxLevel != toner.tonerMaxLevel)
					{
						// *** Update toner if old and new maxLevel are both > 0
						// *** Update toner if old maxLevel is unknown (-99999)
						// *** Update toner if old maxLevel <= 0 and new maxLevel > 0
						if ((toner.tonerMaxLevel > 0 && maxLevel > 0) || toner.tonerMaxLevel == -99999)
						{
							toner.tonerMaxLevel = maxLevel;
							isTonerChange = true;
						}
						else if (toner.tonerMaxLevel <= 0 && maxLevel > 0)
						{
							toner.tonerMaxLevel = maxLevel;
							isTonerChange = true;
						}
						else
						{
							// *** Otherwise, we ignore the new tonerMaxLevel 
							snmpLog.warning(String.format("Ignoring invalid Maxlevel: %d/%d received for Device: %s/%s - %s/%s and Supply %d - %s", maxLevel, toner.tonerMaxLevel,
									networkDevice.name, networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex, toner.tonerDescription));
							// An invalid max-level change only matters when combined with a zero
							// level, which is then treated as a suspect reading.
							isChangeInvalid = true;
						}
					}
				}

				if (snmpResult.getResultList().containsKey(descriptionOID))
				{
					// ** The newDescription value has to be encoded according to device encoding
					String newDescription = getEncodedString(snmpResult.getResultList().get(descriptionOID).getByteValue(), networkDevice.printDevice.encoding, true);

					// A new non-empty description is cleaned and, when it differs ignoring case,
					// replaces the stored one and counts as a toner change. An empty answer while
					// a description exists is logged and counts as an invalid change.
					if (!StringUtils.isNullOrEmpty(newDescription))
					{
						newDescription = cleanTonerDescription(networkDevice, newDescription);

						if (toner.tonerDescription == null)
						{
							toner.tonerDescription = "";
						}

						if (!toner.tonerDescription.equalsIgnoreCase(newDescription))
						{
							toner.tonerDescription = newDescription;
							isTonerChange = true;
						}
					}
					else if (!StringUtils.isNullOrEmpty(toner.tonerDescription))
					{
						snmpLog.warning(String.format("Ignoring invalid SupplyDescription: %s received for Device: %s/%s - %s/%s and Supply %d - %s", newDescription,
								networkDevice.name, networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex, toner.tonerDescription));
						isChangeInvalid |= true;
					}
				}

				// *** A level of 0 on a device with a life count of 0 is treated as suspect
				boolean possibleBogusChnage = false;
				// A zero level on a device whose latest life count is 0 is suspect and marked as
				// an invalid change.
				if (networkDevice.printDevice.counters.getMaxCounter() != null && networkDevice.printDevice.counters.getMaxCounter().lifeCount == 0 && tonerLevel == 0)
				{
					isChangeInvalid |= true;
				}

				// An invalid change with a zero level leaves the read level off the new level and
				// flags a possible bogus change. That level is later passed to setDownIncLevel
				// instead of the history. Example: the description came back empty while one was
				// stored and the level reads 0.
				if (isChangeInvalid && tonerLevel == 0)
				{
					snmpLog.warning(String.format("Assumning invalid Supplylevel: %d received for Device: %s/%s - %s/%s and Supply %d - %s", tonerLevel, networkDevice.name,
							networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex, toner.tonerDescription));
					possibleBogusChnage = true;
				}
				else
				{
					newTonerLevel.tonerLevel = tonerLevel;
				}

				// *** Only reassign the part if the supply changed
				if (isTonerChange)
				{
					// A changed max level or description reassigns the supply part, since these
					// identify which part is installed.
					networkDevice.reassignPart(toner);
				}

				boolean bogusSerialNo = false;
				boolean clearSerialNo = false;
				if (snmpResult.getResultList().containsKey(serialOID))
				{
					if (networkDevice.isManufacturer("xerox"))
					{
						// For the manufacturer tested here, the serial is parsed from the
						// description text in the serial OID, decoded without cleaning so ";SN"
						// survives.
						String tonerSerial = getEncodedString(snmpResult.getResultList().get(serialOID).getByteValue(), networkDevice.printDevice.encoding, false);
						if (!StringUtils.isNullOrEmpty(tonerSerial))
						{
							int j = 0;
							try
							{
								// Example: "Cyan Toner;SN123456" gives "SN123456". The index must
								// be above 0, so text starting with ";SN" counts as having no
								// serial.
								j = tonerSerial.indexOf(";SN");
								if (j > 0)
								{
									j += 1; // ** skip the ';'
									String tonerSerialNo = tonerSerial.substring(j);
									if (!StringUtils.isNullOrEmpty(tonerSerialNo))
									{
										if (tonerSerialNo.toUpperCase().contains("SNUNKNOWN"))
										{
											snmpLog.warning(String.format("Invalid Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s", tonerSerialNo,
													networkDevice.name, networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex,
													toner.tonerDescription));
											if (toner.tonerSerialNo.toUpperCase().contains("SNUNKNOWN"))
											{
												toner.tonerSerialNo = "";
											}
										}
										else if (tonerSerialNo.toUpperCase().startsWith("SN00000000000000"))
										{
											// The all-zero placeholder serial marks the reading
											// bogus only when the new level's percent is 0.
											// calcTonerLevel has not run yet, so this is the
											// percent the new level was created with.
											if (newTonerLevel.tonerPercentLevel == 0)
											{
												snmpLog.warning(String.format("Invalid Supply SerialNo %s and tonerLevel = 0 received for Device: %s/%s - %s/%s and Supply %d - %s", tonerSerialNo,
														networkDevice.name, networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex,
														toner.tonerDescription));
												bogusSerialNo = true;
												clearSerialNo = true;
												newTonerLevel.tonerSerialNo = tonerSerialNo; // ** update toner level with invalid SerialNo
											}
										}
										else
										{
											if (!StringUtils.isNullOrEmpty(toner.tonerSerialNo))
											{
												if (!toner.tonerSerialNo.equalsIgnoreCase(tonerSerialNo))
												{
													snmpLog.info(String.format("New Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s", tonerSerialNo,
															networkDevice.name, networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex,
															toner.tonerDescription));
												}
											}
											else
											{
												snmpLog.info(String.format("New Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s", tonerSerialNo,
														networkDevice.name, networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex,
														toner.tonerDescription));
											}

											toner.tonerSerialNo = tonerSerialNo;
										}
									}
								}
								else
								{
									// With no serial in the text, the stored serial is cleared
									// only when the level is above 0, so an empty supply keeps its
									// last serial.
									if (newTonerLevel.tonerLevel > 0)
									{
										// ** no SerialNo in the description: clear it, but not if the level is 0
										toner.tonerSerialNo = "";
										clearSerialNo = true;
									}
								}
							} // ** end try
							catch (Exception e)
							{
							}
						} // ** end if ! IsNullOrEmpty(tonerSerial)
					} // ** end xerox
					else
					{
						// ** for all non Xerox
						toner.tonerSerialNo = snmpResult.getResultList().get(serialOID).getValue();
						// Other manufacturers store the raw serial after MIB cleaning; a value
						// equal to the manufacturer name is cleared. No answer clears the serial.
						if (!StringUtils.isNullOrEmpty(toner.tonerSerialNo))
						{
							toner.tonerSerialNo = StringUtils.cleanMibString(toner.tonerSerialNo);

							// ** some devices report the manufacturer instead of a SerialNo
							if (toner.tonerSerialNo.equalsIgnoreCase(networkDevice.manufacturer))
							{
								toner.tonerSerialNo = "";
							}
						}
					}
				}
				else
				{
					toner.tonerSerialNo = "";
				}

				// *** Try to translate the tonerLevel if defined in customTonerLevel
				if (customTonerLevel != null && customTonerLevel.tonerLevelTranslation != null)
				{
					// The first translation entry whose level equals the raw level replaces it.
					// Example: an entry with level -3 and translatedLevel 5 turns a raw -3 into 5.
					for (TonerLevelTranslation levelTranslation : customTonerLevel.tonerLevelTranslation)
					{
						if (levelTranslation.level == newTonerLevel.tonerLevel)
						{
							newTonerLevel.tonerLevel = levelTranslation.translatedLevel;
							break;
						}
					}
				}

				// ** copy the toner SerialNo to the new level unless it was marked for clearing

				if (!clearSerialNo)
				{
					// The toner's serial is copied to the new level unless clearing was requested,
					// in which case the level keeps a serial set in the bogus branch, if any.
					newTonerLevel.tonerSerialNo = toner.tonerSerialNo;
				}

				// ** If enabled, the SNMP data can be injected for testing purpose
				
				if (RuntimeUtils.getInstance().enableSNMPDataInjecting)
				{
					// Injection runs after all device values are in place and before the percent
					// is calculated, so injected raw values pass through the normal calculation.
					injectLevel(networkDevice, toner, newTonerLevel);
				}
				

				// calcTonerLevel turns the raw level into a percent using the definition and the
				// toner's max level; -99999 afterwards means no usable level.
				newTonerLevel.calcTonerLevel(deviceDefinition, toner);

				if (newTonerLevel.tonerPercentLevel == -99999)
				{
					snmpLog.warning(String.format("Unable to receive Supply Level for Device: %s/%s - %s/%s and Supply %d - %s", networkDevice.name,
							networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex, toner.tonerDescription));
					isMethodOk &= false;
				}

				// ** A bogus SerialNo or a suspect zero level is not added to the history,
				// ** it is handled as an inconsistent level instead
				int addNewSupplyLevel = 0;
				// addTonerLevel returns 2 for an inconsistent level and 3 while it waits for a
				// possible supply change. Bogus serials and suspect zeros skip the history, are
				// forced to code 2 and passed to setDownIncLevel with the latest stored level.
				if (bogusSerialNo == false && possibleBogusChnage == false)
				{
					addNewSupplyLevel = toner.tonerLevels.addTonerLevel(newTonerLevel, forceMaxLevel | forceDescription, deviceDefinition, snmpLog);
				}
				else
				{
					addNewSupplyLevel = 2;
					toner.setDownIncLevel(networkDevice, newTonerLevel, toner.tonerLevels.getMaxLevel());
				}

				// An inconsistent level sets the TonerLevelsInconsistent warning after the loop
				// but does not fail the method.
				if (addNewSupplyLevel == 2)
				{
					snmpLog.warning(String.format("Received inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d",
							networkDevice.name, networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex, toner.tonerDescription,
							toner.tonerLevels.getMaxLevel().tonerPercentLevel, newTonerLevel.tonerPercentLevel));

					isInconsistent |= true;

				}
				else if (addNewSupplyLevel == 3)
				{
					snmpLog.info(String.format("Waiting for possible Supply Change for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d, possibleChangeCount: %d -> lifeCount: %d",
							networkDevice.name, networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex, toner.tonerDescription,
							toner.tonerLevels.getMaxLevel().tonerPercentLevel, newTonerLevel.tonerPercentLevel, toner.possibleChangeLifecount,
							networkDevice.printDevice.counters.getMaxCounter().lifeCount));

					toner.updateTimestamp();
				}
				else
				{
					// Only an accepted level triggers a description refresh, when the toner was
					// marked changed or the caller forced it.
					if (toner.isTonerChanged || forceDescription)
					{
						updateSupplyDescription(networkDevice, snmpRequest, toner, deviceDefinition);
					}
				}

				toner.updateTimestamp();
			}

			// Both warnings are recomputed on each call from the collected results, so they clear
			// as soon as every toner reads well again.
			if (isMethodOk)
			{
				networkDevice.trackingWarningFlags &= ~TrackingWarningFlags.TonerLevels.getValue();
			}
			else
			{
				networkDevice.trackingWarningFlags |= TrackingWarningFlags.TonerLevels.getValue();
			}

			if (isInconsistent)
			{
				networkDevice.trackingWarningFlags |= TrackingWarningFlags.TonerLevelsInconsistent.getValue();
			}
			else
			{
				networkDevice.trackingWarningFlags &= ~TrackingWarningFlags.TonerLevelsInconsistent.getValue();
			}

			// lastTonerLevelUpdate moves even when levels failed, unlike lastTonerUpdate in
			// getDeviceToners.
			networkDevice.printDevice.lastTonerLevelUpdate = new java.sql.Timestamp((new java.util.Date()).getTime());
		}
		finally
		{
			// ** close the new SnmpSession
			// ** if it was created new
			if (snmpRequest != null && isSnmpRequestNew == true)
			{
				snmpRequest.closeSession();
			}

			networkDevice.releaseWriteLock(snmpLog);
		}

		return isMethodOk;
	}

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
		// Reads one supply's description and, when it differs ignoring case, stores the cleaned
		// text and reassigns the supply part. The definition is fetched here when the caller
		// passes null.
		SnmpResult snmpResult = null;
    SnmpRequest snmpRequest = null;
    CustomTonerLevel custLevel = null;
    boolean privateRequest = false;
    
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
      
      if (def == null)
      {
        def = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
      }

      // OID for single supply get with real oid
      custLevel = def.getCustomTonerLevel(sup.tonerIndex);
      
      snmpRequest.resetOIDs();
      
      // The description OID is the definition's, or the custom level's own OID; a static custom
      // description is stored directly and the OID emptied.
      String tonerDescOID = def.oidTonerDescription.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(sup.tonerIndex));
      if (custLevel != null)
      {
        if (!StringUtils.isNullOrEmpty(custLevel.oidTonerDescription))
        {
          tonerDescOID = custLevel.oidTonerDescription.replace("?", String.valueOf(device.mainDeviceIndex));
        }
        else if (!StringUtils.isNullOrEmpty(custLevel.tonerDescription))
        {
          tonerDescOID = "";
          sup.tonerDescription = custLevel.tonerDescription;
        }
      }
      String key = snmpRequest.addOID(tonerDescOID);      
      
      snmpResult = this.snmpAPI.snmpGet(snmpRequest);
      if (snmpResult.getResultList().containsKey(key))
      {
        String tonerDescription = getEncodedString(snmpResult.getResultList().get(key).getByteValue(), device.printDevice.encoding, true);
        if (!StringUtils.isNullOrEmpty(tonerDescription))
        {
        	String cleanDesc = cleanTonerDescription(device, tonerDescription);
        	// Compared after cleaning, so formatting differences removed by cleanTonerDescription
        	// do not count as a change.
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
        // The timestamp moves whenever the description OID answered, even if nothing changed.
        sup.updateTimestamp();
      }
    }
    finally
    {
      if ((snmpRequest != null) && (privateRequest))
      {
        snmpRequest.closeSession();
      }
      // The write lock taken at the start is released here; a caller's own hold stays.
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
			// Walks the cover description column; ".*" is removed so the template becomes the walk
			// root.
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
					// Each row's index is the OID's last component; rows are added or replaced by
					// index, and an index of -1 is not stored.
					matcher.find();
					idx = Integer.parseInt(matcher.group(1));
					
					cover.coverIndex = idx;
					cover.coverDescription = StringUtils.cleanMibString(v.getValue());
					cover.updateTimestamp();
					
					if (cover.coverIndex != -1) //invalid values
					{
						device.printDevice.covers.addReplace(cover);
					}
	
					// processOK becomes true on the first walked row, so an empty walk returns
					// false. The Covers warning is cleared in both cases.
					processOK = true;
			}
			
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
    	
    	// One get per known cover, using the index found by getDeviceCovers; a cover with no
    	// answer keeps its old status.
    	for (Cover cover : (Iterable<Cover>) device.printDevice.covers)
    	{
    		snmpRequest.resetOIDs();
    		
    		// get single cover
    		String key = snmpRequest.addOID(def.oidCoverState.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(cover.coverIndex)));
    		result = snmpAPI.snmpGet(snmpRequest);
    		if (result.getResultList().containsKey(key))
    		{
    			cover.coverStatus = result.getResultList().get(key).getValueAsInt();
    		}
    			
    		// Timestamps move for every cover, answered or not; the method returns true unless a
    		// get throws.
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
			// Walks the input tray type column to find the trays; ".*" is removed to turn the
			// template into the walk root.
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
				
				// A row with type or index -1 logs a warning, sets the InputTrays warning and
				// makes the result false; valid rows are added or replaced by index and clear it.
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
					device.trackingWarningFlags &= ~TrackingWarningFlags.InputTrays.getValue();	
				}
			}
			
			// Details are read for every stored tray, including trays kept from earlier calls,
			// with eleven OIDs in one get per tray.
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
					tray.trayDesc = StringUtils.cleanMibString(result.getResultList().get(key1).getValue());
				}
				if (result.getResultList().containsKey(key2))
				{
					tray.trayName = StringUtils.cleanMibString(result.getResultList().get(key2).getValue());
				}
				if (result.getResultList().containsKey(key3))
				{
					// Capacity and dimension units are mapped with -1 as the non-numeric fallback;
					// an unknown code leaves the stored unit.
					CapacityUnitTypes unit = CapacityUnitTypes.get(result.getResultList().get(key3).getValueAsInt(-1));
					if (unit != null)
					{
						tray.trayCapacityUnitType = unit.getValue();
					}
				}
				if (result.getResultList().containsKey(key4))
				{
					tray.trayMaxLevel = result.getResultList().get(key4).getValueAsInt();
				}
				if (result.getResultList().containsKey(key5))
				{
					tray.trayVendorName = StringUtils.cleanMibString(result.getResultList().get(key5).getValue());
				}
				if (result.getResultList().containsKey(key6))
				{
					tray.trayModel = StringUtils.cleanMibString(result.getResultList().get(key6).getValue());
				}
				if (result.getResultList().containsKey(key7))
				{
					tray.trayVersion = StringUtils.cleanMibString(result.getResultList().get(key7).getValue());
				}
				if (result.getResultList().containsKey(key8))
				{
					tray.traySerialNo = StringUtils.cleanMibString(result.getResultList().get(key8).getValue());
				}
				if (result.getResultList().containsKey(key9))
				{
					MediaUnitTypes unit = MediaUnitTypes.get(result.getResultList().get(key9).getValueAsInt(-1));
					if (unit != null)
					{
						tray.trayDimensionUnitType = unit.getValue();
					}
				}
				if (result.getResultList().containsKey(key10))
				{
					tray.trayDimMaxX = result.getResultList().get(key10).getValueAsInt();
				}
				if (result.getResultList().containsKey(key11))
				{
					tray.trayDimMaxY = result.getResultList().get(key11).getValueAsInt();
				}
				
				tray.updateTimestamp();
			}
			
			// The InputTrays warning is cleared after the detail loop, so a failing row shows only
			// in the return value.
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

	
	public boolean getDeviceInputTraysLevels(NetworkDevice device, SnmpRequest storageRequest) throws UnknownHostException, SnmpException, Exception
	{
		SnmpResult result = null;
    SnmpRequest snmpRequest = null;
    boolean privateRequest = false;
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
				
				// Seven dynamic values per tray in one get; calcTrayLevel then derives the percent
				// level from the values just read.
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
					tray.trayLevel = result.getResultList().get(key1).getValueAsInt();
				}
				if (result.getResultList().containsKey(key2))
				{
					tray.trayStatus = result.getResultList().get(key2).getValueAsInt();
				}
				if (result.getResultList().containsKey(key3))
				{
					tray.trayMediaName = StringUtils.cleanMibString(result.getResultList().get(key3).getValue());
				}
				if (result.getResultList().containsKey(key4))
				{
					tray.trayMediaColor = StringUtils.cleanMibString(result.getResultList().get(key4).getValue());
				}
				if (result.getResultList().containsKey(key5))
				{
					tray.trayMediaType = StringUtils.cleanMibString(result.getResultList().get(key5).getValue());
				}
				if (result.getResultList().containsKey(key6))
				{
					tray.trayDimChoosenX = result.getResultList().get(key6).getValueAsInt();
				}
				if (result.getResultList().containsKey(key7))
				{
					tray.trayDimChoosenY = result.getResultList().get(key7).getValueAsInt();
				}
				
				tray.calcTrayLevel(device, snmpLog);
				device.printDevice.lastInputTrayLevelUpdate = new Timestamp((new Date()).getTime());
				tray.recordTimestamp = new Timestamp((new Date()).getTime());
				
				// Each tray level is also written to the tray-level log when one is configured.
				if (LogHandler.getHandler(LogManager.logger).logTrayLevels != null)
				{
	        LogHandler.getHandler(LogManager.logger).logTrayLevels.info("TrayLevel for device: "+device.getDeviceLogShort()+" Tray: "+tray.trayName+" Level: "+tray.trayLevel+"/"+tray.trayPercentLevel);
	      }
				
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
    
		// levelsOK is never set to false, so the method returns true unless a get throws.
		return levelsOK;
	}

  /**
   * Get information about available OutputTrays from a device (network connection via SNMP)
   * 
   * @param device Device
   * @param snmpRequest snmpRequest for snmp commands (created, if null)
   * @return result
   * @throws UnknownHostException UnknownHostException
   * @throws SnmpException SnmpException
   * @throws Exception Exception
   */
  public boolean getDeviceOutputTrays(NetworkDevice device, SnmpRequest snmpRequest) throws UnknownHostException, SnmpException,
      Exception {
    boolean requestCreated = false;
    boolean result = true;

    snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
    if (device.snmpDebug) {
      snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
    }

    try {
      device.getWriteLock(snmpLog);

      if (snmpRequest == null) {
        snmpRequest = getNewRequest(device);
        requestCreated = true;
      }

      // get definitions
      DeviceDefinition deviceDefinition =
          DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

      // get available OutputTrays (walk - variable amount OIDs)
      snmpRequest.resetOIDs();
      // Walks the output tray type column to find trays, in the same way as the input trays.
      snmpRequest.addOID(deviceDefinition.oidOutputTrayType.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*", ""));

      SnmpPDU pdu;
      Matcher m;
      OutputTray outputTray;
      SnmpResult snmpResult = snmpAPI.snmpWalk(snmpRequest);
      for (Iterator i = snmpResult.getResultList().values().iterator(); i.hasNext();) {
        outputTray = new OutputTray();
        outputTray.updateTimestamp();
        outputTray.deviceId = device.deviceId;

        pdu = (SnmpPDU) i.next();

        // get and set index
        m = indexPattern.matcher(pdu.getOidNumber());
        m.find();

        outputTray.trayTyp = pdu.getValueAsInt();
        outputTray.trayIndex = Integer.parseInt(m.group(1));

        // got valid OutputTray info, add to list, otherwise create error
        if (outputTray.trayTyp != -1 && outputTray.trayIndex != -1) {
          // Valid rows are added or replaced by index. A row with type or index -1 logs a warning
          // and makes the result false.
          device.printDevice.outputTrays.addReplace(outputTray);
          // The walk clears and sets the OutputTrays flag, but the
          // OutputTrays flag is cleared unconditionally after the detail loop.
          device.trackingWarningFlags &= ~TrackingWarningFlags.OutputTrays.getValue(); // clear flag
        } else {
          snmpLog.warning(String.format("Unable to receive OutputTrays for Device: %s/%s - %s/%s", device.name, device.ipAddress, device.manufacturer, device.model));
          device.trackingWarningFlags |= TrackingWarningFlags.OutputTrays.getValue(); // set flag
          result &= false;
        }
      }

      // get additional OutputTray information (get - fixed amount OIDs)
      for (OutputTray outputTrayItem : (Iterable<OutputTray>) device.printDevice.outputTrays) {
        // Fifteen static values per stored tray in one get; "?" takes the main index and "*" the
        // tray index.
        snmpRequest.resetOIDs();

        // add OIDs, replacing defaults ? and *
        String key0 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayDescription.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));
        String key1 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayName.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*",
                String.valueOf(outputTrayItem.trayIndex)));
        String key2 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayCapacityUnit.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));
        String key3 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayDeliveryOrientation.replace("?", String.valueOf(device.mainDeviceIndex))
                .replace("*", String.valueOf(outputTrayItem.trayIndex)));
        String key4 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayStackingOrder.replace("?", String.valueOf(device.mainDeviceIndex))
                .replace("*", String.valueOf(outputTrayItem.trayIndex)));
        String key5 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayMaxLevel.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));
        String key6 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayVendorName.replace("?", String.valueOf(device.mainDeviceIndex))
                .replace("*", String.valueOf(outputTrayItem.trayIndex)));
        String key7 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayModel.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*",
                String.valueOf(outputTrayItem.trayIndex)));
        String key8 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayVersion.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));
        String key9 =
            snmpRequest.addOID(deviceDefinition.oidOutputTraySerialNo.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));
        String key10 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayDimUnit.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));
        String key11 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayDimMaxX.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));
        String key12 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayDimMaxY.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));
        String key13 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayDimMinX.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));
        String key14 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayDimMinY.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));

        // make request
        SnmpResult snmpGetResult = snmpAPI.snmpGet(snmpRequest);

        // parse result and add to OutputTray

        // OID results
        if (snmpGetResult.getResultList().containsKey(key0)) {
          outputTrayItem.trayDesc = StringUtils.cleanMibString(snmpGetResult.getResultList().get(key0).getValue());
        }

        if (snmpGetResult.getResultList().containsKey(key1)) {
          outputTrayItem.trayName = StringUtils.cleanMibString(snmpGetResult.getResultList().get(key1).getValue());
        }

        if (snmpGetResult.getResultList().containsKey(key2)) {
          int val = snmpGetResult.getResultList().get(key2).getValueAsInt(-1);
          // Capacity unit, delivery orientation and stacking order are mapped through their enum
          // lookups with -1 as the non-numeric fallback.
          outputTrayItem.trayCapacityUnitType = CapacityUnitTypes.get(val).getValue();
        }

        if (snmpGetResult.getResultList().containsKey(key3)) {
          int val = snmpGetResult.getResultList().get(key3).getValueAsInt(-1);
          outputTrayItem.trayDeliveryOrientation = DeliveryOrientationTypes.get(val).getValue();
        }

        if (snmpGetResult.getResultList().containsKey(key4)) {
          int val = snmpGetResult.getResultList().get(key4).getValueAsInt(-1);
          outputTrayItem.trayStackingOrder = StackingOrderTypes.get(val).getValue();
        }

        if (snmpGetResult.getResultList().containsKey(key5)) {
          outputTrayItem.trayMaxLevel = snmpGetResult.getResultList().get(key5).getValueAsInt();
        }

        if (snmpGetResult.getResultList().containsKey(key6)) {
          outputTrayItem.trayVendorName = StringUtils.cleanMibString(snmpGetResult.getResultList().get(key6).getValue());
        }

        if (snmpGetResult.getResultList().containsKey(key7)) {
          outputTrayItem.trayModel = StringUtils.cleanMibString(snmpGetResult.getResultList().get(key7).getValue());
        }

        if (snmpGetResult.getResultList().containsKey(key8)) {
          outputTrayItem.trayVersion = StringUtils.cleanMibString(snmpGetResult.getResultList().get(key8).getValue());
        }

        if (snmpGetResult.getResultList().containsKey(key9)) {
          outputTrayItem.traySerialNo = StringUtils.cleanMibString(snmpGetResult.getResultList().get(key9).getValue());
        }

        if (snmpGetResult.getResultList().containsKey(key10)) {
          int val = snmpGetResult.getResultList().get(key10).getValueAsInt(-1);
          MediaUnitTypes type = MediaUnitTypes.get(val);
          if (type != null) {
            outputTrayItem.trayDimensionUnitType = type.getValue();
          }
        }

        if (snmpGetResult.getResultList().containsKey(key11)) {
          outputTrayItem.trayDimMaxX = snmpGetResult.getResultList().get(key11).getValueAsInt();
        }

        if (snmpGetResult.getResultList().containsKey(key12)) {
          outputTrayItem.trayDimMaxY = snmpGetResult.getResultList().get(key12).getValueAsInt();
        }

        if (snmpGetResult.getResultList().containsKey(key13)) {
          outputTrayItem.trayDimMinX = snmpGetResult.getResultList().get(key13).getValueAsInt();
        }

        if (snmpGetResult.getResultList().containsKey(key14)) {
          outputTrayItem.trayDimMinY = snmpGetResult.getResultList().get(key14).getValueAsInt();
        }

        outputTrayItem.updateTimestamp();
      }

      // The OutputTrays warning is cleared after all trays are read, whatever the walk reported; a
      // bad row shows only in the return value.
      device.trackingWarningFlags &= ~TrackingWarningFlags.OutputTrays.getValue(); // clear flag
    } finally {
      if (snmpRequest != null && requestCreated)
        snmpRequest.closeSession();

      device.releaseWriteLock(snmpLog);
    }

    return result;
  }

  /**
   * Get current levels of OutputTrays of a device (network connection via SNMP)
   * 
   * @param device Device
   * @param snmpRequest snmpRequest for snmp commands (created, if null)
   * @return result
   * @throws UnknownHostException UnknownHostException
   * @throws SnmpException SnmpException
   * @throws Exception Exception
   */
  public boolean getDeviceOutputTraysLevels(NetworkDevice device, SnmpRequest snmpRequest) throws UnknownHostException, SnmpException,
      Exception {
    boolean requestCreated = false;
    boolean result = true;

    snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
    if (device.snmpDebug) {
      snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
    }

    try {
      device.getWriteLock(snmpLog);

      if (snmpRequest == null) {
        snmpRequest = getNewRequest(device);
        requestCreated = true;
      }

      // get definitions
      DeviceDefinition deviceDefinition =
          DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

      // get additional OutputTray information (get - fixed amount OIDs)
      for (OutputTray outputTrayItem : (Iterable<OutputTray>) device.printDevice.outputTrays) {

        // Level, status, orientation and stacking order are re-read per stored tray; calcTrayLevel
        // then derives the percent level.
        snmpRequest.resetOIDs();

        // add OIDs, replacing defaults ? and *
        String key0 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayLevel.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*",
                String.valueOf(outputTrayItem.trayIndex)));
        String key1 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayStatus.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*",
                String.valueOf(outputTrayItem.trayIndex)));
        String key2 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayDeliveryOrientation.replace("?", String.valueOf(device.mainDeviceIndex))
                .replace("*", String.valueOf(outputTrayItem.trayIndex)));
        String key3 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayStackingOrder.replace("?", String.valueOf(device.mainDeviceIndex))
                .replace("*", String.valueOf(outputTrayItem.trayIndex)));

        // make request
        SnmpResult snmpGetResult = snmpAPI.snmpGet(snmpRequest);

        // parse result and add to OutputTray
        if (snmpGetResult.getResultList().containsKey(key0)) {
          outputTrayItem.trayLevel = snmpGetResult.getResultList().get(key0).getValueAsInt();
        }

        if (snmpGetResult.getResultList().containsKey(key1)) {
          outputTrayItem.trayStatus = snmpGetResult.getResultList().get(key1).getValueAsInt();
        }

        if (snmpGetResult.getResultList().containsKey(key2)) {
          int val = snmpGetResult.getResultList().get(key2).getValueAsInt(-1);
          outputTrayItem.trayDeliveryOrientation = DeliveryOrientationTypes.get(val).getValue();
        }

        if (snmpGetResult.getResultList().containsKey(key3)) {
          int val = snmpGetResult.getResultList().get(key3).getValueAsInt(-1);
          outputTrayItem.trayStackingOrder = StackingOrderTypes.get(val).getValue();
        }

        // save level percentage
        outputTrayItem.calcTrayLevel();

        // update last level update
        device.printDevice.lastOutputTrayLevelUpdate = new Timestamp(new Date().getTime());

        // update record timestamp
        outputTrayItem.recordTimestamp = new Timestamp(new Date().getTime());
      }

      // The OutputTrayLevels warning is cleared unconditionally, and the method returns true
      // unless a get throws.
      device.trackingWarningFlags &= ~TrackingWarningFlags.OutputTrayLevels.getValue(); // clear flag
    } finally {
      if (snmpRequest != null && requestCreated)
        snmpRequest.closeSession();

      device.releaseWriteLock(snmpLog);
    }

    return result;
  }

  /**
   * Get print counters of a device using a counter pointer
   * 
   * @param device Device
   * @param snmpRequest SnmpRequest to use
   * @param deviceDefinition deviceDefinition to use
   * @return result
   * @throws UnknownHostException UnknownHostException
   * @throws SnmpException SnmpException
   * @throws Exception Exception
   */
  public boolean getDevicePrintCountersFromPointer(NetworkDevice device, SnmpRequest snmpRequest, DeviceDefinition deviceDefinition)
      throws UnknownHostException, SnmpException, Exception {
    boolean result = true;

    snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

    String hex = "";

    // prepare oids (hex value and single counters)
    String oidPointer = deviceDefinition.oidCounterPointer.replace("?", String.valueOf(device.mainDeviceIndex));
    // The life-count list is built on the caller's request before the get. fillResults later reads
    // its values from that get's result, alongside the pointer OID.
    OidRequestList oidList = new OidRequestList(device, snmpRequest, deviceDefinition.oidPrtLifeCount.replace("?",
        String.valueOf(device.mainDeviceIndex)));
    // The pointer OID returns one hex blob holding all counters as records, decoded by
    // getPointerValueBrother.
    String key0 = snmpRequest.addOID(oidPointer);

    // make snmp request
    SnmpResult snmpResult = snmpAPI.snmpGet(snmpRequest);

    // parse result
    PrintCounter counter = new PrintCounter();
    // Reading is done without the device lock, which is taken only when the counter is stored.
    counter.deviceId = device.deviceId;
    counter.counterType = CounterTypes.ReadOut.getValue(); // counter is read out from device data
    oidList.fillResults(snmpResult);
    // The life count comes from the standard life-count OID list, not from the blob.
    counter.lifeCount = oidList.calcResult();

    if (snmpResult.getResultList().containsKey(key0)) {
      // The blob is split into byte pairs; each configured counter's definition field holds a
      // search byte, not an OID. Records are searched with bytePtr 1, meaning search byte, length
      // byte, value bytes.
      hex = snmpResult.getResultList().get(key0).getHexString();

      // split into each hex list element
      String[] hexArray = hex.split("(?<=\\G.{2})");

      // read each configured counter from the pointer value
      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPrinterMono))
        counter.printerMono = getPointerValueBrother(hexArray, deviceDefinition.oidPrinterMono, 1);

      // Counters without a search byte in the definition keep their default value in the new
      // PrintCounter.
      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPrinterColor))
        counter.printerColor = getPointerValueBrother(hexArray, deviceDefinition.oidPrinterColor, 1);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidCopierMono))
        counter.copierMono = getPointerValueBrother(hexArray, deviceDefinition.oidCopierMono, 1);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidCopierColor))
        counter.copierColor = getPointerValueBrother(hexArray, deviceDefinition.oidCopierColor, 1);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidFaxMono))
        counter.faxMono = getPointerValueBrother(hexArray, deviceDefinition.oidFaxMono, 1);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidFaxColor))
        counter.faxColor = getPointerValueBrother(hexArray, deviceDefinition.oidFaxColor, 1);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPagesMonoA4))
        counter.pagesMonoA4 = getPointerValueBrother(hexArray, deviceDefinition.oidPagesMonoA4, 1);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPagesColorA4))
        counter.pagesColorA4 = getPointerValueBrother(hexArray, deviceDefinition.oidPagesColorA4, 1);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPagesMonoA3))
        counter.pagesMonoA3 = getPointerValueBrother(hexArray, deviceDefinition.oidPagesMonoA3, 1);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPagesColorA3))
        counter.pagesColorA3 = getPointerValueBrother(hexArray, deviceDefinition.oidPagesColorA3, 1);
    }

    // update dates and timestamp and calculate totals
    counter.updateCounterDate();
    // Dates are set and totals calculated before the lock, so only the store and the flag update
    // happen under it.
    counter.updateCheckDate();
    counter.updateTimestamp();
    counter.calculateTotals(deviceDefinition);

    try {
      device.getWriteLock(snmpLog);

      // add counter
      device.printDevice.counters.addMaxCounter(counter);

      // A total of 0 or less counts as a failed read: warning logged, Counters warning set, false
      // returned. The counter is stored either way.
      if (counter.total > 0) {
        device.trackingWarningFlags &= ~TrackingWarningFlags.Counters.getValue(); // clear flag
      } else {
        snmpLog.warning(String.format("Unable to receive Counters for Device: %s/%s - %s/%s", device.name, device.ipAddress, device.manufacturer, device.model));

        device.trackingWarningFlags |= TrackingWarningFlags.Counters.getValue(); // set flag
        result &= false;
      }

      // update last counter update
      device.printDevice.lastCounterUpdate = new Timestamp(new Date().getTime());
    } finally {
      device.releaseWriteLock(snmpLog);
    }

    return result;
  }

	/**
	 * get the current read out counters from specified print device
	 * if no SnmpRequest object (request parameter) is submitted, a new one will be created
	 * and its session closed at the end of this method.
	 *
	 * @param device device to get print counter from
	 * @param request SnmpRequest object. if no SnmpRequest object is submitted, a new one will be created
	 * @param retry counter getter has called itself for a 2nd (or possible later) try
	 * @return true on success, false on error
	 * @throws UnknownHostException
	 * @throws SnmpException
	 */
	public boolean getDevicePrintCounters(NetworkDevice device, SnmpRequest request, boolean retry) throws java.net.UnknownHostException, SnmpException, Exception {
		boolean requestCreated = false;
		boolean success = true;
		boolean forceTotals = false;
		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}


		try {

			// Unlike most readers, this method holds no lock while querying; the lock is taken
			// only for the write segment at the end.
			if (request==null) {
				request = getNewRequest(device);
				requestCreated = true;
			}
			// get the device definition file that is associated with this device
			DeviceDefinition deviceDefinition =  DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
			//execute Force Counter Update
			if (!StringUtils.isNullOrEmpty(deviceDefinition.oidForceCounterUpdate)) {
				// A force-update OID, when defined, is read once before the counter index context
				// is built; the request is cleared afterwards.
				request.addOID(deviceDefinition.oidForceCounterUpdate);
				snmpAPI.snmpGet(request);
			}
			// ++++++++++++++++++++++++++++++++++
			// *** grab the counter index context (necessary for OIDs with a ? in their name and some devices even without)
			CounterIndex cidx = CounterIndex.getCounterIndex(snmpAPI, request, device, deviceDefinition);
			// ++++++++++++++++++++++++++++++++++
			request.resetOIDs();

			// ++++++++++++++++++++++++++++++++++
			// check for "forceTotalOids" of "A3 Counter Mode" switch oid
			if ((deviceDefinition.oidA3CounterMode!=null) && (!StringUtils.isNullOrEmpty(deviceDefinition.oidA3CounterMode.oid))) {
				// The A3 counter-mode switch decides forceTotals. With both double and single
				// values defined, a match of either sets the mode and any other value means
				// unknown. With only the double value, a non-match means unknown. forceTotals
				// becomes true only for double mode when the definition asks for it.
				String oid = request.addOID(deviceDefinition.oidA3CounterMode.oid);
				SnmpResult resultTotals = snmpAPI.snmpGet(request);
				if (resultTotals.getResultList().containsKey(oid)) {
					// Example: a3CounterDoubleInt 2, a3CounterSingleInt 1, forceTotalOids true and
					// a reading of 2 give doubleCount mode and forceTotals true; a reading of 3
					// gives unknown and forceTotals false.
					if ((deviceDefinition.oidA3CounterMode.a3CounterDoubleInt!=-99999) && (deviceDefinition.oidA3CounterMode.a3CounterSingleInt!=-99999)) {
						if (resultTotals.getResultList().get(oid).getValueAsInt() == deviceDefinition.oidA3CounterMode.a3CounterDoubleInt) {
							if (deviceDefinition.oidA3CounterMode.forceTotalOids) {
								forceTotals = true;
							}
							device.printDevice.a3CounterMode = A3CounterMode.doubleCount.getValue();
						} else if (resultTotals.getResultList().get(oid).getValueAsInt() == deviceDefinition.oidA3CounterMode.a3CounterSingleInt) {
							forceTotals = false;
							device.printDevice.a3CounterMode = A3CounterMode.singleCount.getValue();
						} else {
							forceTotals = false;
							device.printDevice.a3CounterMode = A3CounterMode.unknown.getValue();
						}
					} else if (deviceDefinition.oidA3CounterMode.a3CounterDoubleInt!=-99999) {
						if (resultTotals.getResultList().get(oid).getValueAsInt() == deviceDefinition.oidA3CounterMode.a3CounterDoubleInt) {
							if (deviceDefinition.oidA3CounterMode.forceTotalOids) {
								forceTotals = true;
							}
							device.printDevice.a3CounterMode = A3CounterMode.doubleCount.getValue();
						} else {
							forceTotals = false;
							device.printDevice.a3CounterMode = A3CounterMode.unknown.getValue();
						}
					} else {
						// count mode switch detection not supported
					}
				}
			}
			// Cleared so that the counter lists below are added to an empty request and fetched
			// together in one get.
			request.resetOIDs();
			// ++++++++++++++++++++++++++++++++++

			// Check to see if we using the counter pointer mode
			if (!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterPointer)) {
				// Pointer-mode definitions bypass everything below, including context validation
				// and the retries.
				return getDevicePrintCountersFromPointer(device, request, deviceDefinition);
			}

			// ++++++++++++++++++++++++++++++++++

			// ***  principal counter from printer
			OidRequestList oidMainPrinterCounters = new OidRequestList(device, request, deviceDefinition.oidPrtLifeCount.replace("?", String.valueOf(device.mainDeviceIndex)));
			// ++++++++++++++++++++++++++++++++++
			// *** printer incremental  counters from printer
			OidRequestList oidPrinterMono =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPrinterMono));
			// Each list is built on the same request with the OID prepared by the counter index
			// context, so one get later returns every counter.
			OidRequestList oidPrinterColor =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPrinterColor));
			OidRequestList oidCopierMono =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidCopierMono));
			OidRequestList oidCopierColor =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidCopierColor));
			OidRequestList oidFaxMono =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidFaxMono));
			OidRequestList oidFaxColor =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidFaxColor));
			OidRequestList oidScannerCopier =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidScannerCopier));
			OidRequestList oidScannerFax =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidScannerFax));
			OidRequestList oidScannerOther =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidScannerOther));
			OidRequestList oidDuplex =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidDuplex));
			OidRequestList oidStapples =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidStapples));
			OidRequestList oidPagesA3 =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesA3));
			OidRequestList oidPagesMonoA3 =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesMonoA3));
			OidRequestList oidPagesColorA3 =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA3));
			OidRequestList oidPagesA4 =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesA4));
			OidRequestList oidPagesMonoA4 =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesMonoA4));
			OidRequestList oidPagesColorA4 =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA4));
			OidRequestList oidPagesA5 =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesA5));
			OidRequestList oidPagesMonoA5 =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesMonoA5));
			OidRequestList oidPagesColorA5 =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA5));
			OidRequestList oidPagesOther =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesOther));
			OidRequestList oidPagesMonoOther =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesMonoOther));
			OidRequestList oidPagesColorOther =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorOther));
			// color level counters
			OidRequestList oidPrinterColorLevel1 = null;
			OidRequestList oidPrinterColorLevel2 = null;
			OidRequestList oidPrinterColorLevel3 = null;
			OidRequestList oidPrinterColorLevel0 = null;
			OidRequestList oidCopierColorLevel1 = null;
			OidRequestList oidCopierColorLevel2 = null;
			OidRequestList oidCopierColorLevel3 = null;
			OidRequestList oidCopierColorLevel0 = null;
			OidRequestList oidFaxColorLevel1 = null;
			OidRequestList oidFaxColorLevel2 = null;
			OidRequestList oidFaxColorLevel3 = null;
			OidRequestList oidFaxColorLevel0 = null;
			OidRequestList oidPagesA3ColorLevel1 = null;
			OidRequestList oidPagesA3ColorLevel2 = null;
			OidRequestList oidPagesA3ColorLevel3 = null;
			OidRequestList oidPagesA3ColorLevel0 = null;
			OidRequestList oidPagesA4ColorLevel1 = null;
			OidRequestList oidPagesA4ColorLevel2 = null;
			OidRequestList oidPagesA4ColorLevel3 = null;
			OidRequestList oidPagesA4ColorLevel0 = null;
			OidRequestList oidPagesA5ColorLevel1 = null;
			OidRequestList oidPagesA5ColorLevel2 = null;
			OidRequestList oidPagesA5ColorLevel3 = null;
			OidRequestList oidPagesA5ColorLevel0 = null;
			OidRequestList oidPagesOtherColorLevel1 = null;
			OidRequestList oidPagesOtherColorLevel2 = null;
			OidRequestList oidPagesOtherColorLevel3 = null;
			OidRequestList oidPagesOtherColorLevel0 = null;
			// Color-level lists are created only when the device asks for them; otherwise they
			// stay null and the parse block below is skipped by the same test.
			if (device.isFetchColorLevelCounters()) {
				// printer device counters
				oidPrinterColorLevel1 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPrinterColorLevel1));
				oidPrinterColorLevel2 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPrinterColorLevel2));
				oidPrinterColorLevel3 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPrinterColorLevel3));
				oidPrinterColorLevel0 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPrinterColorLevel0));
				// copy counters
				oidCopierColorLevel1 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidCopierColorLevel1));
				oidCopierColorLevel2 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidCopierColorLevel2));
				oidCopierColorLevel3 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidCopierColorLevel3));
				oidCopierColorLevel0 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidCopierColorLevel0));
				// fax device counters
				oidFaxColorLevel1 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidFaxColorLevel1));
				oidFaxColorLevel2 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidFaxColorLevel2));
				oidFaxColorLevel3 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidFaxColorLevel3));
				oidFaxColorLevel0 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidFaxColorLevel0));
				// A3 counters
				oidPagesA3ColorLevel1 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA3Level1));
				oidPagesA3ColorLevel2 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA3Level2));
				oidPagesA3ColorLevel3 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA3Level3));
				oidPagesA3ColorLevel0 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA3Level0));
				// A4 counters
				oidPagesA4ColorLevel1 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA4Level1));
				oidPagesA4ColorLevel2 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA4Level2));
				oidPagesA4ColorLevel3 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA4Level3));
				oidPagesA4ColorLevel0 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA4Level0));
				// A5 counters
				oidPagesA5ColorLevel1 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA5Level1));
				oidPagesA5ColorLevel2 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA5Level2));
				oidPagesA5ColorLevel3 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA5Level3));
				oidPagesA5ColorLevel0 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA5Level0));
				// other paper counters
				oidPagesOtherColorLevel1 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorOtherLevel1));
				oidPagesOtherColorLevel2 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorOtherLevel2));
				oidPagesOtherColorLevel3 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorOtherLevel3));
				oidPagesOtherColorLevel0 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorOtherLevel0));
			}
			// ++++++++++++++++++++++++++++++++++
			OidRequestList oidTotalsMono = null;
			OidRequestList oidTotalsColor = null;
			// Total OIDs are requested when the configuration enables them or the A3 mode forces
			// them; the same condition guards their parsing.
			if ((ConfigManager.getCurrentConfig().getSnmpConfig().isUseTotalOIDs()) || (forceTotals)) {
				oidTotalsMono =
								new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidTotalMono));
				oidTotalsColor =
								new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidTotalColor));
			}
			// ++++++++++++++++++++++++++++++++++

			// fetch counters
			SnmpResult result = snmpAPI.snmpGet(request);

			// ++++++++++++++++++++++++++++++++++
			// *** Create new print counter object for storing
			PrintCounter counter = new PrintCounter();
			// The new counter is of type ReadOut, as opposed to calculated counters stored
			// elsewhere.
			counter.deviceId = device.deviceId;
			counter.counterType = CounterTypes.ReadOut.getValue();


			// ++++++++++++++++++++++++++++++++++
			// *** parse main counter
			oidMainPrinterCounters.fillResults(result);
			// Each list reads its values from the shared result with fillResults and combines them
			// with calcResult.
			counter.lifeCount = oidMainPrinterCounters.calcResult();

			// ++++++++++++++++++++++++++++++++++
			// *** parse device counter

			oidPrinterMono.fillResults(result);
			counter.printerMono = oidPrinterMono.calcResult();
			oidPrinterColor.fillResults(result);
			counter.printerColor = oidPrinterColor.calcResult();

			oidCopierMono.fillResults(result);
			counter.copierMono = oidCopierMono.calcResult();
			oidCopierColor.fillResults(result);
			counter.copierColor = oidCopierColor.calcResult();

			oidFaxMono.fillResults(result);
			counter.faxMono = oidFaxMono.calcResult();
			oidFaxColor.fillResults(result);
			counter.faxColor = oidFaxColor.calcResult();

			oidScannerCopier.fillResults(result);
			counter.scannerCopier = oidScannerCopier.calcResult();
			oidScannerFax.fillResults(result);
			counter.scannerFax = oidScannerFax.calcResult();
			oidScannerOther.fillResults(result);
			counter.scannerOther = oidScannerOther.calcResult();

			oidDuplex.fillResults(result);
			counter.duplex = oidDuplex.calcResult();

			oidStapples.fillResults(result);
			counter.stapples = oidStapples.calcResult();

			// ++++++++++++++++++++++++++++++++++
			// *** parse pages counters
			oidPagesA3.fillResults(result);
			counter.pagesTotalA3 = oidPagesA3.calcResult();
			oidPagesMonoA3.fillResults(result);
			counter.pagesMonoA3 = oidPagesMonoA3.calcResult();
			oidPagesColorA3.fillResults(result);
			counter.pagesColorA3 = oidPagesColorA3.calcResult();

			oidPagesA4.fillResults(result);
			counter.pagesTotalA4 = oidPagesA4.calcResult();
			oidPagesMonoA4.fillResults(result);
			counter.pagesMonoA4 = oidPagesMonoA4.calcResult();
			oidPagesColorA4.fillResults(result);
			counter.pagesColorA4 = oidPagesColorA4.calcResult();

			oidPagesA5.fillResults(result);
			counter.pagesTotalA5 = oidPagesA5.calcResult();
			oidPagesMonoA5.fillResults(result);
			counter.pagesMonoA5 = oidPagesMonoA5.calcResult();
			oidPagesColorA5.fillResults(result);
			counter.pagesColorA5 = oidPagesColorA5.calcResult();

			oidPagesOther.fillResults(result);
			counter.pagesTotalOther = oidPagesOther.calcResult();
			oidPagesMonoOther.fillResults(result);
			counter.pagesMonoOther = oidPagesMonoOther.calcResult();
			oidPagesColorOther.fillResults(result);
			counter.pagesColorOther = oidPagesColorOther.calcResult();



			// ++++++++++++++++++++++++++++++++++
			// *** parse color level counters
			if (device.isFetchColorLevelCounters()) {
				//++++++++++++++++++++++
				// ** printer device
				oidPrinterColorLevel1.fillResults(result);
				counter.printerColorLevel1 = oidPrinterColorLevel1.calcResult();
				oidPrinterColorLevel2.fillResults(result);
				counter.printerColorLevel2 = oidPrinterColorLevel2.calcResult();
				oidPrinterColorLevel3.fillResults(result);
				counter.printerColorLevel3 = oidPrinterColorLevel3.calcResult();
				oidPrinterColorLevel0.fillResults(result);
				counter.printerColorLevel0 = oidPrinterColorLevel0.calcResult();
				//++++++++++++++++++++++
				// ** copier
				oidCopierColorLevel1.fillResults(result);
				counter.copierColorLevel1 = oidCopierColorLevel1.calcResult();
				oidCopierColorLevel2.fillResults(result);
				counter.copierColorLevel2 = oidCopierColorLevel2.calcResult();
				oidCopierColorLevel3.fillResults(result);
				counter.copierColorLevel3 = oidCopierColorLevel3.calcResult();
				oidCopierColorLevel0.fillResults(result);
				counter.copierColorLevel0 = oidCopierColorLevel0.calcResult();
				//++++++++++++++++++++++
				// ** fax
				oidFaxColorLevel1.fillResults(result);
				counter.faxColorLevel1 = oidFaxColorLevel1.calcResult();
				oidFaxColorLevel2.fillResults(result);
				counter.faxColorLevel2 = oidFaxColorLevel2.calcResult();
				oidFaxColorLevel3.fillResults(result);
				counter.faxColorLevel3 = oidFaxColorLevel3.calcResult();
				oidFaxColorLevel0.fillResults(result);
				counter.faxColorLevel0 = oidFaxColorLevel0.calcResult();
				//++++++++++++++++++++++
				// ** pages (total)
					//-- A3
					oidPagesA3ColorLevel1.fillResults(result);
					counter.pagesColorA3Level1 = oidPagesA3ColorLevel1.calcResult();
					oidPagesA3ColorLevel2.fillResults(result);
					counter.pagesColorA3Level2 = oidPagesA3ColorLevel2.calcResult();
					oidPagesA3ColorLevel3.fillResults(result);
					counter.pagesColorA3Level3 = oidPagesA3ColorLevel3.calcResult();
					oidPagesA3ColorLevel0.fillResults(result);
					counter.pagesColorA3Level0 = oidPagesA3ColorLevel0.calcResult();
					//-- A4
					oidPagesA4ColorLevel1.fillResults(result);
					counter.pagesColorA4Level1 = oidPagesA4ColorLevel1.calcResult();
					oidPagesA4ColorLevel2.fillResults(result);
					counter.pagesColorA4Level2 = oidPagesA4ColorLevel2.calcResult();
					oidPagesA4ColorLevel3.fillResults(result);
					counter.pagesColorA4Level3 = oidPagesA4ColorLevel3.calcResult();
					oidPagesA4ColorLevel0.fillResults(result);
					counter.pagesColorA4Level0 = oidPagesA4ColorLevel0.calcResult();
					//-- A5
					oidPagesA5ColorLevel1.fillResults(result);
					counter.pagesColorA5Level1 = oidPagesA5ColorLevel1.calcResult();
					oidPagesA5ColorLevel2.fillResults(result);
					counter.pagesColorA5Level2 = oidPagesA5ColorLevel2.calcResult();
					oidPagesA5ColorLevel3.fillResults(result);
					counter.pagesColorA5Level3 = oidPagesA5ColorLevel3.calcResult();
					oidPagesA5ColorLevel0.fillResults(result);
					counter.pagesColorA5Level0 = oidPagesA5ColorLevel0.calcResult();
					//-- Other
					oidPagesOtherColorLevel1.fillResults(result);
					counter.pagesColorOtherLevel1 = oidPagesOtherColorLevel1.calcResult();
					oidPagesOtherColorLevel2.fillResults(result);
					counter.pagesColorOtherLevel2 = oidPagesOtherColorLevel2.calcResult();
					oidPagesOtherColorLevel3.fillResults(result);
					counter.pagesColorOtherLevel3 = oidPagesOtherColorLevel3.calcResult();
					oidPagesOtherColorLevel0.fillResults(result);
					counter.pagesColorOtherLevel0 = oidPagesOtherColorLevel0.calcResult();
			}

			// ++++++++++++++++++++++++++++++++++
			// ** grab extended counters
			if (device.isFetchExtendedCounters()) {
				//++++++++++++++++++++++
				getDeviceTCounters(device, counter, request);
			}

			// ++++++++++++++++++++++++++++++++++
			// *** indexed (incremental) pages counting
			// +++ check for OID from mono incremental counters (printer)
			if ((deviceDefinition.oidPrinterMonoIdx!=null) || (deviceDefinition.oidPrinterColorIdx!=null) || (deviceDefinition.oidFaxMonoIdx!=null)) {
				// determine type of counting
				int idxType = 0;
				// When several indexed OIDs are defined, the last non-null one's idxType decides,
				// so the fax entry wins over the printer entries. Type 0 uses the generic
				// implementation, type 1 the second one.
				if (deviceDefinition.oidPrinterMonoIdx!=null) idxType = deviceDefinition.oidPrinterMonoIdx.idxType;
				if (deviceDefinition.oidPrinterColorIdx!=null) idxType = deviceDefinition.oidPrinterColorIdx.idxType;
				if (deviceDefinition.oidFaxMonoIdx!=null) idxType = deviceDefinition.oidFaxMonoIdx.idxType;
				if (idxType==0) CounterIdxSnmp.getPageCounters(snmpAPI, device, request, deviceDefinition, counter);
				else if (idxType==1) CounterIdxSharp.getPageCounters(snmpAPI, device, request, deviceDefinition, counter);
			}
			// +++ check for OID from incremental page format counters (printer)
			if ((deviceDefinition.oidPagesMonoA4Idx!=null) || (deviceDefinition.oidPagesColorA4Idx!=null)) {
				// Page-format counters always use the generic implementation.
				CounterIdxSnmp.getPageFormatCounters(snmpAPI, device, request, deviceDefinition, counter);
			}
			// +++++++++++++++++++++++++
			// +++ check for OID from incremental scanner counters
			if ((deviceDefinition.oidScannerOtherIdx!=null) || (deviceDefinition.oidScannerFaxIdx!=null) || (deviceDefinition.oidScannerCopierIdx!=null)) {
				// determine type of counting
				int idxType = 0;
				// Scanner indexed counters choose their implementation the same way, with the
				// copier entry checked last and therefore deciding.
				if (deviceDefinition.oidScannerOtherIdx!=null) idxType = deviceDefinition.oidScannerOtherIdx.idxType;
				if (deviceDefinition.oidScannerFaxIdx!=null) idxType = deviceDefinition.oidScannerFaxIdx.idxType;
				if (deviceDefinition.oidScannerCopierIdx!=null) idxType = deviceDefinition.oidScannerCopierIdx.idxType;
				if (idxType==0) CounterIdxSnmp.getScanCounters(snmpAPI, device, request, deviceDefinition, counter);
				else if (idxType==1) CounterIdxSharp.getScanCounters(snmpAPI, device, request, deviceDefinition, counter);
			}

			// ++++  Update CounterDate and recalc the average
			counter.updateCounterDate();
			// update check Date (actual date)
			counter.updateCheckDate();
			// update Timestamp (actual date)
			counter.updateTimestamp();
			// some simple recalcs
			counter.calculateTotals(deviceDefinition);

			// ++++++++++++++++++++++++++++++++++
			// *** parse optional total counters
			if ((ConfigManager.getCurrentConfig().getSnmpConfig().isUseTotalOIDs()) || (forceTotals)) {
				//++++++++
				// ** total mono
				oidTotalsMono.fillResults(result);
				long totalMono = oidTotalsMono.calcResult();
				// A total that was answered (not -99999) overrides the calculated one, and
				// calculateOIDTotal recomputes the overall total from them.
				if (totalMono!=-99999) counter.totalMono = totalMono;
				// ++++++++
				// ** total color
				oidTotalsColor.fillResults(result);
				long totalColor = oidTotalsColor.calcResult();
				if (totalColor!=-99999) counter.totalColor = totalColor;
				// ++++++++
				// ** recalc total
				if ((totalMono!=-99999) || (totalColor!=-99999)) counter.calculateOIDTotal();
			}

			// ++++ validate context
			if (!retry) {
				// Only the first attempt validates the counter index context. On failure the
				// context is reset and the method calls itself once with retry set; that result is
				// returned, and the second call does not validate again.
				if (!cidx.validateCtx(counter)) {
					// *** reset context
					cidx.resetCtx(device);
					// *** try again with new context
					success = getDevicePrintCounters(device, request, true);
					return success;
				}
			}

			// ++++ detect T-counter support
			if (device.isManufacturer("canon")) {
				// For the manufacturer tested here, a zero total under an auto-detected definition
				// switches to the definition variant with "T" appended and reads again. If that
				// variant also reads zero, the device goes back to "auto", so the switch cannot
				// repeat in one call.
				if (counter.total<=0) {
					// check detected file
					final String defFile = DeviceDefinition.getDefinitionFileName(device.manufacturer, device.model, ConfigManager.getCurrentConfig().getAgentId());
					if ((device.printDevice.detectedDefinitionFile.equalsIgnoreCase(defFile)) && (device.printDevice.deviceDefinitionFile.equalsIgnoreCase("auto"))) {
						device.printDevice.deviceDefinitionFile = defFile + "T";
						return getDevicePrintCounters(device, request, false);
					} else if (device.printDevice.deviceDefinitionFile.equalsIgnoreCase(defFile+"T")) {
						device.printDevice.deviceDefinitionFile = "auto";
					}
				}
			}


			// ++++++++++++++++++++++++++++++++++
			// *** WRITE RELATED SEGMENT
			//++++++++++++
			try {
				//++++++++
				// ** Write operations  -- note the device WriteLock has be acquired and will be release at the end of this block
				device.getWriteLock(snmpLog);

				// **++++++++
				// ** Inject data if enabled
				if (RuntimeUtils.getInstance().enableSNMPDataInjecting) {
					// Injection alters the counter under the lock, just before it is stored.
					injectCounter(counter, deviceDefinition);
				}
				//++++++++

				//++++++++
				// ** store counter
				device.printDevice.counters.addMaxCounter(counter);

				// ++++++++
				// ** check if we've got some counter data (some sanity check for ALL zeros)
				if ((counter.total<=0) && ((!deviceDefinition.isScanner()) || (counter.scannerTotal<=0))) {
					// A total of 0 or less fails unless the device is a scanner with a positive
					// scanner total. The counter is still stored.
					snmpLog.warning(String.format("Unable to receive Counters for Device: %s/%s - %s/%s", device.name, device.ipAddress, device.manufacturer, device.model));
					device.trackingWarningFlags |= TrackingWarningFlags.Counters.getValue();
					success &= false;
				} else {
					device.trackingWarningFlags &= ~TrackingWarningFlags.Counters.getValue();
				}
				device.printDevice.lastCounterUpdate = new Timestamp(new Date().getTime());
			} finally {
				device.releaseWriteLock(snmpLog);
			}
			//**++++++++++
			// Write operations end ***********
			// ++++++++++++++++++++++++++++++++++

		} finally {
			// Nested calls receive this request, so only the outermost call, which opened it,
			// closes it.
			if ((request!=null) && (requestCreated)) request.closeSession();
		}
		return success;
	}

    public boolean getDeviceTCounters( NetworkDevice device, PrintCounter printObj, SnmpRequest req ) 
		throws UnknownHostException, SnmpException, Exception {

    	boolean newReq = false;
    	boolean ret = true;

    	snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		if(device.snmpDebug) snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
    	
		try {
			// Returns true in every non-throwing case; a device without a T-counter definition
			// reads nothing.
			if ( req == null ) {
				req = getNewRequest( device );
				newReq = true;
			}

			TCountersDefinition aTCountersDefinition = DefinitionCache.getInstance(
					ConfigManager.getCurrentConfig().getAgentId())
					.getTCounterDefinition(device);

			req.resetOIDs();

			String oid = null;

			// Add the OIDs for the t-counters

			if( aTCountersDefinition != null ) {

				boolean newCountersAdded = false;
				java.util.Map<TCounter, String> keys = new java.util.HashMap<>();

				for( TCounter counter: aTCountersDefinition.tCounters ) {

					// Only "?" is replaced; each counter's key is kept in a map so the shared
					// definition objects are not changed.
					oid = counter.counterOid.replace("?", ""+ device.mainDeviceIndex );

					// The key returned by addOID is kept per counter, so the result lookups below
					// use that key. The shared definition object keeps its own counterOid.
					keys.put(counter, req.addOID(oid));
				}
				
				SnmpResult result = snmpAPI.snmpGet( req );
				TCounterRow aTCounterRow = new TCounterRow();
				if (printObj != null) {
					boolean anyValue = false;
					for( TCounter counter: aTCountersDefinition.tCounters ) {
						
						try {
							// The lock is taken per counter while its value is copied into the row
							// and its name registered.
							device.getWriteLock(snmpLog);
							if( result.getResultList().containsKey( keys.get(counter) ) ) {
								anyValue = true;

								counter.setRowValue( aTCounterRow,
										result.getResultList().get( keys.get(counter) ).getValueAsLong() );

								// The agent-wide name list is sorted once, only when a new name
								// was added.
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
					// The row is attached only if at least one value arrived, and only when a
					// PrintCounter was given.
					if (anyValue)
						printObj.tCounter = aTCounterRow;
				}
			} 
			
		} finally {
			if ( req != null && newReq )
				req.closeSession();
		} 

    	
    	return ret;
    }    
    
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
			
			// Five status OIDs are always requested; contact, location and operator are added only
			// when empty or overwrite is allowed. An OID that was not added keeps an empty key and
			// is not read.
			String deviceUpTimeOID		 = req.addOID( deviceDef.oidDeviceUptime.replace("?", ""+ device.mainDeviceIndex) );
			String deviceStatusOID 		 = req.addOID( deviceDef.oidDeviceState.replace("?", ""+ device.mainDeviceIndex) );
			String printerStatusOid 	 = req.addOID( deviceDef.oidDevicePrinterState.replace("?", ""+ device.mainDeviceIndex) );
			String printerErrorStatusOid = req.addOID( deviceDef.oidDevicePrinterErrorState.replace("?", ""+ device.mainDeviceIndex) );
			String firmwareOid 			 = req.addOID( deviceDef.oidDeviceFirmware.replace("?", ""+ device.mainDeviceIndex) );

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
				device.upTime = result.getResultList().get( deviceUpTimeOID ).getValueAsLong();

			if ( result.getResultList().containsKey(deviceStatusOID ) ) {

				// An empty answer stores unknown rather than a numeric value.
				if (!result.getResultList().get(deviceStatusOID).isEmpty())
					device.printDevice.deviceStatus = result.getResultList().get( deviceStatusOID ).getValueAsInt();
				else 
					device.printDevice.deviceStatus = DeviceStatus.unknown.getValue();

			}

			if ( result.getResultList().containsKey(printerStatusOid ) ) {

				if (!result.getResultList().get(printerStatusOid).isEmpty()) {

					device.printDevice.printerStatus = result.getResultList().get( printerStatusOid ).getValueAsInt();

					//Canon device under special care
					if (!StringUtils.isNullOrEmpty(device.manufacturer) && device.isManufacturer("canon")) {
						// For the manufacturer tested here, the printer status is remapped from
						// both the printer and device status. The device status read earlier in
						// this call is used.
						PrinterStatus canonStatus = PrinterStatus.getCanonStatus(device.printDevice.printerStatus, device.printDevice.deviceStatus);
						device.printDevice.printerStatus = canonStatus.getValue();
					}

				} else {
					device.printDevice.printerStatus = PrinterStatus.unknown.getValue();
				}

			}

			if ( result.getResultList().containsKey(printerErrorStatusOid ) &&
					result.getResultList().get(printerErrorStatusOid).getByteValue().length > 0 ){

				// Only the first byte of the error-status bit string is stored; masking with 255
				// removes Java's sign. Example: byte 0x80 reads as -128 and becomes 128.
				int errorStatus = result.getResultList().get( printerErrorStatusOid ).getByteValue()[0];
				errorStatus = errorStatus & 255;
				device.printDevice.errorStatus = errorStatus;
			}

			if( result.getResultList().containsKey(firmwareOid)) {

				SnmpPDU firmware = result.getResultList().get(firmwareOid);

				if ( !firmware.isEmpty() ) {

					// The firmware text is taken as a string, turned back into bytes and decoded
					// with the device encoding and cleaning.
					String firmwareString = getEncodedString(
							firmware.getValue().getBytes(), device.printDevice.encoding, true);

					if (!StringUtils.isNullOrEmpty(deviceDef.firmwarePattern)) {

						try {
							// With a firmware pattern, a full match stores group 1 and a non-match
							// stores "". A pattern or group error logs a warning and keeps the old
							// version.
							Pattern clean = Pattern.compile(deviceDef.firmwarePattern);

							Matcher fwGroups = clean.matcher(firmwareString);

							if (fwGroups.matches()) {

								device.printDevice.firmwareVersion = fwGroups.group(1); //TODO: If incorect will throw exception

							} else {
								snmpLog.warning("Failed to match device firmware : "+ firmware.getValue() + " Pattern: " + deviceDef.firmwarePattern);
								
								device.printDevice.firmwareVersion = "";
							}

						} catch (Exception e) {
							snmpLog.warning("Failed to match device firmware : "+ firmware.getValue() + " Pattern: " + deviceDef.firmwarePattern);
						}
					} else {
						// Without a pattern, the definition handler's firmware cleaner extracts
						// the version for the manufacturer.
						device.printDevice.firmwareVersion = AgentManager.getInstance().getDefinitionHandler(
								ConfigManager.getCurrentConfig().getAgentId()).getFirmwareCleaner().
								clean(firmwareString, device.manufacturer).trim();
					}
				}
			}

			if( result.getResultList().containsKey(contactOid) && 
					result.getResultList().get(contactOid).getByteValue() != null ) {

				device.contact = getEncodedString( 
						result.getResultList().get(contactOid).getByteValue(), device.printDevice.encoding, true );
			}

			if( result.getResultList().containsKey(locationOid) && 
					result.getResultList().get(locationOid).getByteValue() != null ) {

				device.location = getEncodedString( 
						result.getResultList().get(locationOid).getByteValue(), device.printDevice.encoding, true );
			}

			if( result.getResultList().containsKey(operatorOid) && 
					result.getResultList().get(operatorOid).getByteValue() != null ) {

				device.printDevice.operator = getEncodedString( 
						result.getResultList().get(operatorOid).getByteValue(), device.printDevice.encoding, true );
			}
			
			//saves the device host name 
			if( result.getResultList().containsKey(deviceHostNameOid)) {
				
				String deviceHostName = result.getResultList().get(deviceHostNameOid).getValue();
				
				// The device name follows the hostname on every status read when the answer is
				// non-empty.
				if (!StringUtils.isNullOrEmpty(deviceHostName))
					device.name = deviceHostName.trim();
				
			}

			device.printDevice.lastDeviceStatusUpdate = new Timestamp( new Date().getTime() );
			device.trackingWarningFlags &= ~TrackingWarningFlags.Status.getValue();

		} catch ( Exception e ){
			// A timeout marks both device and printer offline before the exception is rethrown;
			// every exception reaches the caller.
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

				// Up to five client rows are checked, each with its own get. Only "*" is replaced
				// here, not "?".
				for( int i=1; i<=5; ++i ) {

					req.resetOIDs();

					String oid = deviceDef.oidClientName.replace("*", String.valueOf( i ) );
					String nameOid = req.addOID( oid );
					SnmpResult result = snmpAPI.snmpGet( req );

					if( result.getResultList().containsKey( nameOid ) ) {

						String name = result.getResultList().get( nameOid ).getValue();

						// Names are matched case-insensitively against the two patterns. The first
						// matching row stores its name and reads the version at the same row, then
						// stops. Example: a match at row 2 reads the version at row 2.
						if( name.matches("(?iu).*IQ.*Serverless.*") ) {

							device.printDevice.clientName = name;

							req.resetOIDs();
							nameOid = deviceDef.oidClientVersion.replace("*", String.valueOf( i ) );
							String verOid = req.addOID( nameOid );

							result = snmpAPI.snmpGet( req );

							if( result.getResultList().containsKey( verOid ) ) {

								device.printDevice.clientVersion = result.getResultList().get( verOid ).getValue();
							}

							break;

						} else if( name.matches("(?iu).*KC.*Serverless.*") ) {

							device.printDevice.clientName = name;

							req.resetOIDs();
							nameOid = deviceDef.oidClientVersion.replace("*", String.valueOf( i ) );
							String verOid = req.addOID( nameOid );

							result = snmpAPI.snmpGet( req );

							if( result.getResultList().containsKey( verOid ) ) {

								device.printDevice.clientVersion = result.getResultList().get( verOid ).getValue();

							}

							break;
						}
					} 
				}
			}

			// Null client fields become "", so callers never see null after this call.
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
			// Console dimensions are read first; the number of lines bounds the loop below.
			String linesOid = req.addOID(oid);
	
			oid = deviceDef.oidPrtDisplayChars.replace("?", ""+ device.mainDeviceIndex );	
			String charsOid = req.addOID(oid);	
	
			SnmpResult result = snmpAPI.snmpGet(req);
	
			if( result.getResultList().containsKey(linesOid) ) {
				device.printDevice.console.numberOfDisplayLines = result.getResultList().get(linesOid).getValueAsInt();
			}
			if( result.getResultList().containsKey(charsOid) )
				device.printDevice.console.numberOfDisplayChars = result.getResultList().get(charsOid).getValueAsInt();
	
			//If reading a new console, reset it.
	
			boolean clearConsole = true;
	
			//Loop through as many lines as specified in the numberOfDisplayLines
			for( int i=1; i<= device.printDevice.console.numberOfDisplayLines ; ++i ) {
	
				req.resetOIDs();
	
				// One get per display line, numbered from 1.
				oid = deviceDef.oidPrtDisplayBuffer.replace("?", ""+ device.mainDeviceIndex ).replace("*", String.valueOf(i) );		
				String lineOid = req.addOID(oid);
	
				SnmpResult lineResult = snmpAPI.snmpGet( req );
	
				if( lineResult.getResultList().containsKey(lineOid) ) {
	
					//Clear console lines on the first line found
					if( clearConsole ) {
						// The first answered line clears the stored lines and the Console warning,
						// so lines from the previous read never mix with new ones.
						device.printDevice.console.displayLines.clear();
						device.printDevice.console.updateTimestamp();
	
						device.trackingWarningFlags &= ~TrackingWarningFlags.Console.getValue();
						clearConsole = false;
					}
	
					byte[] lineBytes = lineResult.getResultList().get(lineOid).getByteValue();
	
					if ( lineBytes != null ) {
	
						String cline = getEncodedString(
								lineBytes, device.printDevice.consoleEncoding, true);

						//Trim spaces and remove empty lines
						if( !StringUtils.isNullOrEmpty(cline.trim())) {
							// Lines are decoded with the console encoding, trimmed, and dropped
							// when empty.
							device.printDevice.console.displayLines.add(cline.trim());
						}
					}
				} else {
					if( clearConsole ) {
						device.trackingWarningFlags |= TrackingWarningFlags.Console.getValue();
						ret &= false;
					} 
				}
			}
	
			//Optional extra console line defined for some devices
			
			if( !StringUtils.isNullOrEmpty(deviceDef.oidConsoleExtraLine) ) {
				
				// The optional extra line is appended after the regular lines without clearing
				// them.
				req.resetOIDs();

				oid = deviceDef.oidConsoleExtraLine.replace("?", ""+ device.mainDeviceIndex);
				String lineOid = req.addOID(oid);

				SnmpResult lineResult = snmpAPI.snmpGet( req );

				if( lineResult.getResultList().containsKey(lineOid) ) {
	
					byte[] lineBytes = lineResult.getResultList().get(lineOid).getByteValue();
	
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
	
				// The console timestamp is set here only if it was never set; otherwise the clear
				// step above keeps it current.
				device.printDevice.console.updateTimestamp();
	
			}
		} finally {
			
			device.releaseWriteLock(snmpLog);
			
			if ( req != null && newReq )
				req.closeSession();

		}

    	return ret; 
	}    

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
			device.getWriteLock(snmpLog);
			if (session == null) {
				session = this.getNewRequest(device);
				sessionCreated = true;
			}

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
			// Walks the alert code column; each row becomes one alert.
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
				// The alert index is the last component of the row's OID.
				deviceAlert.alertIndex = Integer.parseInt(m.group(1));
				deviceAlert.alertCode = pdu.getValueAsInt();
				session.resetOIDs();

				// Uptime plus seven alert columns for this row are read in one get per alert.
				oidUptime = session.addOID(deviceDefinition.oidDeviceUptime.replace("?", String.valueOf(device.mainDeviceIndex)));
				oidAlertLevel = session.addOID(deviceDefinition.oidPrtAlertServerityLevel.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
				oidAlertTrainingLevel = session.addOID(deviceDefinition.oidPrtAlertTrainingLevel.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
				oidAlertGroup = session.addOID(deviceDefinition.oidPrtAlertGroup.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
				oidAlertGroupIndex = session.addOID(deviceDefinition.oidPrtAlertGroupIndex.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
				oidAlertDescription = session.addOID(deviceDefinition.oidPrtAlertDescription.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
				oidAlertTime = session.addOID(deviceDefinition.oidPrtAlertTime.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
				oidAlertLocation = session.addOID(deviceDefinition.oidPrtAlertLocation.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
				snmpResult = snmpAPI.snmpGet(session);
				if (snmpResult.getResultList().containsKey(oidUptime)) {
					deviceAlert.sysUpTime = snmpResult.getResultList().get(oidUptime).getValueAsLong();
				}

				if (snmpResult.getResultList().containsKey(oidAlertLevel)) {
					// Level, training level, group and group index fall back to -1 when not
					// numeric, and the location to 0.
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
					deviceAlert.alertLocation = snmpResult.getResultList().get(oidAlertLocation).getValueAsInt(0);
				}
				if (snmpResult.getResultList().containsKey(oidAlertTime)) {
					// The device alert time goes through calculateAlertTime. A failed conversion
					// or a missing value uses the current time.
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

				try {
					// A snapshot of the current console text is stored with each alert; any error
					// leaves it unset.
					deviceAlert.displayText = device.printDevice.console.displayText();
				}
				catch (Exception e1) {
				}
				deviceAlert.updateTimestamp();
				// The runtime skip switch drops alerts from the list while still reading them.
				if (!RuntimeUtils.getInstance().skipAlerts) {
					deviceAlertList.add(deviceAlert);
				}
			}

			if (RuntimeUtils.getInstance().enableSNMPDataInjecting) {
				this.injectAlert(deviceAlertList, device);
			}
			// The lock is released while updateAlerts runs with the open session and taken again
			// afterwards for the timestamp and flag; finally releases it.
			device.releaseWriteLock(snmpLog);
			device.printDevice.alerts.updateAlerts(deviceAlertList, ConfigManager.getCurrentConfig().getAgentId(), session, Boolean.FALSE, deviceDefinition, snmpLog);
			device.getWriteLock(snmpLog);
			device.printDevice.lastAlertsUpdate = new Timestamp((new Date()).getTime());
			device.trackingWarningFlags &= ~TrackingWarningFlags.Alerts.getValue();
		}
		finally {
			if (session != null && sessionCreated) {
				session.closeSession();
			}
			device.releaseWriteLock(snmpLog);
		}
		// Always true; failures are thrown.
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
			// The uptime OID is added only to obtain its key, which identifies the uptime variable
			// in the trap.
			oidUptime = session.addOID(deviceDefinition.oidDeviceUptime);
			for (SnmpPDU snmpPDU : snmpResult.getResultList().values()) {
				// The code comment marks this OID as the trap number, which is ignored.
				if (snmpPDU.getOidNumber().contains(".1.3.6.1.6.3.1.1.4.1.0")) { // nothing, trap Number
				}
				else if (snmpPDU.getOidNumber().contains(oidUptime)) {
					sysUptime = snmpPDU.getValueAsLong();
				}

				else if (snmpPDU.getOidNumber().contains(".1.3.6.1.2.1.43.18.1.1.7")) { // OID from Table Alert
					
					m = indexPattern.matcher(snmpPDU.getOidNumber());
					m.find();
					index = Integer.parseInt(m.group(1));
					// Trap variables for the same row arrive together; a new alert is built only
					// when the row index changes and is above 0.
					if (index!=currentIndex && index>0) {
						currentIndex = index;
						deviceAlert = new DeviceAlert(device);
						deviceAlert.alertByTrap = true;
						deviceAlert.updateDeviceId(device.deviceId);
						deviceAlert.alertIndex = currentIndex;
						deviceAlert.sysUpTime = sysUptime;
						deviceAlert.trapType = snmpResult.getTrapType();
						deviceAlert.privateTrapType = snmpResult.getSpecificTrapType();
						deviceAlert.alertTime = snmpResult.getTrapTime();
						// Keys for all the row's columns are made to look values up in the trap
						// itself. The request is then cleared so that only the description OID
						// remains for a possible get.
						session.resetOIDs();
						oidAlertCode = session.addOID(deviceDefinition.oidPrtAlertCode.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
						oidAlertLevel = session.addOID(deviceDefinition.oidPrtAlertServerityLevel.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
						oidAlertTrainingLevel = session.addOID(deviceDefinition.oidPrtAlertTrainingLevel.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
						oidAlertGroup = session.addOID(deviceDefinition.oidPrtAlertGroup.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
						oidAlertGroupIndex = session.addOID(deviceDefinition.oidPrtAlertGroupIndex.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
						oidAlertLocation = session.addOID(deviceDefinition.oidPrtAlertLocation.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
						oidAlertTime = session.addOID(deviceDefinition.oidPrtAlertTime.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));
						session.resetOIDs();
						oidAlertDescription = session.addOID(deviceDefinition.oidPrtAlertDescription.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(deviceAlert.alertIndex)));

						// Values come from the trap's own variables; missing ones keep the alert's
						// defaults.
						if (snmpResult.getResultList().containsKey(oidAlertCode)) {
							deviceAlert.alertCode = snmpResult.getResultList().get(oidAlertCode).getValueAsInt();
						}
						if (snmpResult.getResultList().containsKey(oidAlertLevel)) {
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
						// Without a trap time, the alert time variable is converted, or the
						// current time used when it is missing or fails. A trap time is converted
						// directly.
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
							// When the trap carries no description, it is fetched from the device
							// with the single OID left in the request.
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
						// Only alerts with a code above -1 are kept; every alert is logged to the
						// trap log.
						if (deviceAlert.alertCode > -1) {
							deviceAlertList.add(deviceAlert);
						}
						LogHandler.getHandler(LogManager.logger).logTrap.info(
								 "SNMP TrapReceiver received Alert: " + deviceAlert.toString() +  " for Device: "+device.ipAddress);

					}
				}

			}
			// After all trap alerts are built, the console, alert list, status and persistence are
			// refreshed in this order. updateAlerts receives TRUE to mark trap-sourced alerts.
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
			
			// The contact is sent as raw bytes in the platform's default encoding; ".*" is removed
			// from the OID.
			session.addOIDValueByte(deviceDefinition.oidDeviceContact.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*", ""),device.contact.getBytes(), "STRING");
			snmpResult = snmpAPI.snmpSet(session);
			
			// Error code 10 (wrongValue, per the code comment) triggers one retry with umlauts
			// substituted. Any error left after that throws.
			if (snmpResult.getErrorCode() == 10) { //(wrongValue = 0xA), retry without umlauts
				session.resetOIDs();
				contact = StringUtils.substituteUmlauts(device.contact);
				session.addOIDValue(deviceDefinition.oidDeviceContact.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*", ""), contact, "STRING");
				snmpResult = snmpAPI.snmpSet(session);
			}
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
			// Same sequence as the contact setter, for the location.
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
			// The inventory OID is used as defined, and there is no umlaut retry.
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

	public boolean setSNMPOperator(NetworkDevice device,SnmpRequest request) throws UnknownHostException,SnmpException,Exception
	{
		boolean doClose=false;

		boolean status = true;

		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		if (device.snmpDebug)
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		try
		{
			if (request==null)
			{
				request = getNewRequest(device);
				doClose=true;
			}

			DeviceDefinition def = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

			request.resetOIDs();

			// The operator is sent as bytes in the device's detected encoding.
			request.addOIDValueByte(def.oidPrtCurrentOperator.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*",""),device.printDevice.operator.getBytes(device.printDevice.encoding),"STRING");

			SnmpResult result = snmpAPI.snmpSet(request);

			// Retry with umlauts substituted if the device rejected the raw bytes
			if (result.getErrorCode() == 10)
			{
				request.resetOIDs();

				String opValue = StringUtils.substituteUmlauts(device.printDevice.operator);

				request.addOIDValue(def.oidPrtCurrentOperator.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*",""), opValue, "STRING");

				result = snmpAPI.snmpSet(request);
			}

			if (!StringUtils.isNullOrEmpty(result.getError()))
			{
				// Error code 17, or the "no such object" message, throws with the flag true; other
				// errors throw with false.
				if (result.getErrorCode() == 17 || result.getError().contains("There is no such object in this MIB"))
				{
					throw new SnmpException("SNMPOperator -> " + result.getError(),true);
				}

				throw new SnmpException("SNMPOperator -> " + result.getError(),false);
			}
		}
		finally
		{
			if (request!=null&&doClose)
				request.closeSession();
		}

		return status;
	}

	public boolean setSNMPHostname(NetworkDevice device,SnmpRequest request)throws UnknownHostException,SnmpException,Exception
	{
		boolean doClose=false;
		boolean status = true;

		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		if (device.snmpDebug)
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		try
		{
			if (request==null)
			{
				request = getNewRequest(device);
				doClose=true;
			}

			DeviceDefinition def = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

			request.resetOIDs();

			// The hostname is set from device.name. The set's result is not examined, so this
			// returns true unless the set throws.
			request.addOIDValue(def.oidDeviceHostname.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*",""), device.name, "STRING");

			snmpAPI.snmpSet(request);

		}
		finally
		{
			if (request!=null&&doClose)
				request.closeSession();
		}

		return status;
	}

	/**
	 * Uses the device's own SNMP setting; a null setting falls back to the default configuration.
	 */
	public SnmpRequest getNewRequest(NetworkDevice device)throws UnknownHostException,SnmpException
	{
		return getNewRequest(device, device.getSnmpSetting());
	}

	public SnmpRequest getNewValidatedRequest(NetworkDevice device, SnmpConfiguration config) throws Exception
	{
		SnmpRequest request = null;

		// The reachability check logs non-response only when the version is not V2c_V1, since that
		// case gets a V1 retry.
		request = getNewRequest(device, config);

		// Check if the device is reachable using the new request we have
		// If it fails, and the request was V2c_V1 switch it back to V1 and try again
		if (!checkDeviceIsReachable(device, request, request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue(),0))
		{
			if (request.getConfig().getVersion() == SnmpVersionEnum.V2c_V1.getValue())
			{
				// A V2c_V1 setting that got no answer is copied, switched to V1 and retried once
				// with a new session.
				SnmpSetting newConf = new SnmpSetting((SnmpSetting)request.getConfig());
				newConf.setVersion(SnmpVersionEnum.V1.getValue());

				if (request != null) request.closeSession();

				request = getNewRequest(device, newConf);
				if (!checkDeviceIsReachable(device,request,true,0))
				{
					request.closeSession();
					return null;
				}
			}
			else
			{
				request.closeSession();
				return null;
			}
		}

		// After reachability, the setting's phase-2 timeout replaces the first timeout when
		// enabled.
		if (((SnmpSetting)request.getConfig()).isUsePhase2Timeout())
		{
			// Set Phase2 Timeout
			request.setTimeout(((SnmpSetting)request.getConfig()).getSnmpPhase2Timeout());
		}

		// Validate the device if MAC validation on tracking is enabled
		if (AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSnmpConfig().isValidateMacOnTrack())
		{
			// With MAC validation on tracking enabled, the device must validate; on failure the
			// session is closed and null returned.
			if (!validateDevice(device,request))
			{
				request.closeSession();
				return null;
			}
		}

		return request;
	}

	public SnmpRequest getNewRequest(NetworkDevice device, SnmpConfiguration config)throws UnknownHostException,SnmpException
	{
		SnmpRequest request = null;

		if (config==null)
		{
			request = snmpAPI.getNewRequestInstance(defaultConfig);
		}
		else
		{
			request = snmpAPI.getNewRequestInstance(config);
		}

		// The target is the device's current IP from NetworkManager, with the device's debug flag;
		// openSession(false) opens a read session.
		request.setTarget(NetworkManager.getInstance().getUpdatedIp(device).getHostAddress());
		request.setEnableDebug(device.snmpDebug);

		request.setBroadcast(false);

		request.openSession(false);

		return request;
	}

	public SnmpRequest getNewValidatedRequest(String ip, SnmpConfiguration config) throws Exception
	{
		SnmpRequest request = null;

		request = getNewRequest(ip, config);

		// Check if the device is reachable using the new request we have
		// If it fails, and the request was V2c_V1 switch it back to V1 and try again
		if (!checkIpIsReachable(ip,request,request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue()))
		{
			// Address variant: same V2c_V1-to-V1 retry and timeout handling, without MAC
			// validation.
			if (request.getConfig().getVersion() == SnmpVersionEnum.V2c_V1.getValue())
			{
				SnmpSetting newConf = new SnmpSetting((SnmpSetting)request.getConfig());
				newConf.setVersion(SnmpVersionEnum.V1.getValue());

				if (request != null) request.closeSession();
				request = getNewRequest(ip, newConf);
				if (!checkIpIsReachable(ip,request,true))
				{
					request.closeSession();
					return null;
				}

			}
			else
			{
				request.closeSession();
				return null;
			}
		}

		if (((SnmpSetting)request.getConfig()).isUsePhase2Timeout())
		{
			// Set Phase2 Timeout
			request.setTimeout(((SnmpSetting)request.getConfig()).getSnmpPhase2Timeout());
		}

		return request;
	}

	public SnmpRequest getNewRequest(String ip, SnmpConfiguration config)throws UnknownHostException, SnmpException
	{
		SnmpRequest request = null;

		if (config==null)
		{
			request = snmpAPI.getNewRequestInstance(defaultConfig);
		}
		else
		{
			request = snmpAPI.getNewRequestInstance(config);
		}

		// The address or name is resolved through InetAddress.getByName, which throws
		// UnknownHostException for unknown names.
		InetAddress targetIp = InetAddress.getByName(ip);

		request.setTarget(targetIp.getHostAddress());

		request.setBroadcast(false);
		request.openSession(false);

		return request;
	}

	public SnmpRequest getNewRequest(String ip)throws UnknownHostException,SnmpException
	{
		return getNewRequest(ip, null);
	}

	public SnmpRequest getNewWriteRequest(NetworkDevice device)throws UnknownHostException,SnmpException
	{
		return getNewWriteRequest(device,device.getSnmpSetting());
	}

	public SnmpRequest getNewWriteRequest(NetworkDevice device,SnmpConfiguration config)throws UnknownHostException,SnmpException
	{
		SnmpRequest request = null;

		if (config==null)
		{
			request = snmpAPI.getNewRequestInstance(defaultConfig);
		}
		else
		{
			request = snmpAPI.getNewRequestInstance(config);
		}

		request.setTarget(NetworkManager.getInstance().getUpdatedIp(device).getHostAddress());
		request.setEnableDebug(device.snmpDebug);

		request.setBroadcast(false);
		// Write requests differ from read requests only in opening the session with true.
		request.openSession(true);

		return request;
	}

	public SnmpRequest getNewWriteRequest(String ip, SnmpConfiguration config)throws UnknownHostException, SnmpException
	{
		SnmpRequest request = null;

		if (config==null)
		{
			request = snmpAPI.getNewRequestInstance(defaultConfig);
		}
		else
		{
			request = snmpAPI.getNewRequestInstance(config);
		}

		InetAddress targetIp = InetAddress.getByName(ip);

		request.setTarget(targetIp.getHostAddress());

		request.setBroadcast(false);
		request.openSession(true);

		return request;
	}


	public SnmpRequest getNewWriteRequest(String ip)throws UnknownHostException,SnmpException
	{
		return getNewWriteRequest(ip, null);
	}

	private void loadDefaultDefinition() throws Exception
	{
		// The default definition is loaded with the definition handler's encryption setting.
		defaultDefinition = DeviceDefinition.loadDefaultDefinition(AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).isEnableCrypt(), ConfigManager.getCurrentConfig().getAgentId());
	}

	private void initSnmpAPI(boolean throwError) throws IOException,MibException,SnmpException
	{
		// The translator starts from the public MIB file and loads each configured MIB file in
		// order.
		mibTranslator = MibTranslator.getNewInstance(ConfigManager.getCurrentConfig().getSystemConfig().getPublicMibFilePath());

		for (String mibFile : ConfigManager.getCurrentConfig().getMibConfig().getMibFiles())
		{
			mibTranslator.loadMibFile(mibFile);
		}

		// The configured implementation name defaults to "v1".
		String implementation = "v1";

		if (!StringUtils.isNullOrEmpty(ConfigManager.getCurrentConfig().getSnmpConfig().getSnmpImplementation()))
		{
			implementation = ConfigManager.getCurrentConfig().getSnmpConfig().getSnmpImplementation();
		}
		try
		{
			// A class-version error makes v1 fall back to v2, and any other name fall back to v1.
			// Example: "v2" failing falls back to "v1". The fallback is logged and not retried
			// further.
			snmpAPI = SnmpAPI.getNewInstance(mibTranslator,implementation,throwError);
		}

		// Thrown if the implementation's class version is not supported by the running JVM
		catch(UnsupportedClassVersionError e)
		{
			// Fallback to v1 version if the current version failed
			String fallback = "v1";

			// If v1 was the failing version, try v2 otherwise
			if (implementation.equalsIgnoreCase("v1"))
				fallback = "v2";

			// Log the incident and the fallback that will be used
			LogHandler.getHandler(LogManager.logger).getLog().warning("Failed to initialize snmp implemenation: " + implementation + " Trying fallback version: " + fallback);

			// Try to load the fallback version
			snmpAPI = SnmpAPI.getNewInstance(mibTranslator, fallback,throwError);
		}

		snmpAPI.setLog(this.snmpLog);

		// Init the defaultConfig for use where there is no config specified
		defaultConfig = ConfigManager.getCurrentConfig().getSnmpConfig().getDefaultSetting();

		// Reset so an object reinitialized after finalize reports itself usable.
		finalized = false;
	}

	private int parseManufacturer(NetworkDevice device) throws XMLStreamException,IOException
	{
		String manufacturer = "";

		int manufacturerStatus = 0;

		if (!StringUtils.isNullOrEmpty(device.sysDescription))
		{
			String parseString = device.sysDescription;

			// A leading "Linux" word is removed from the system description, and an empty
			// remainder becomes one space so the cleaner always gets text.
			if (parseString.startsWith("Linux"))
				parseString = parseString.replaceFirst("Linux", "");

			if (StringUtils.isNullOrEmpty(parseString))
				parseString = " ";

			manufacturer = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getManufacturerCleaner().clean(parseString, ConfigManager.getCurrentConfig().getPreferredBrands().getPreffered()).trim() ;

			// When the cleaned name is not a known manufacturer, the device description is parsed
			// instead.
			if (!AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).isKnownManufacturer(manufacturer))
			{
				if (!StringUtils.isNullOrEmpty(device.deviceDescription))
				{
					parseString = device.deviceDescription;

					manufacturer = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getManufacturerCleaner().clean(parseString, ConfigManager.getCurrentConfig().getPreferredBrands().getPreffered()).trim();
				}

			}
		}
		else if (!StringUtils.isNullOrEmpty(device.deviceDescription))
		{
			// Without a system description, only the device description is parsed, with a warning.
			snmpLog.warning(String.format("Empty SysDescription detected for Device: %s/%s. Parsing manufacturer/model may fail!!!", device.name, device.ipAddress));

			String parseString = device.deviceDescription;

			manufacturer = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getManufacturerCleaner().clean(parseString, ConfigManager.getCurrentConfig().getPreferredBrands().getPreffered()).trim() ;
		}

		// A custom manufacturer set on the device overrides everything parsed.
		if (!StringUtils.isNullOrEmpty(device.cmanufacturer))
			manufacturer = device.cmanufacturer;

		// Status -1 with "not parsable" and the Manufacturer warning; otherwise 0, or 2 for the
		// one name needing extended detection, which parseModel uses to switch to its second text.
		if (manufacturer.equals(""))
		{
			device.manufacturer = "not parsable";
			device.trackingWarningFlags |= TrackingWarningFlags.Manufacturer.getValue();
			snmpLog.warning(String.format("Device manufacturer not parsable for Device: %s/%s", device.name, device.ipAddress));
			manufacturerStatus = -1;
		}
		else
		{
			device.trackingWarningFlags &= ~TrackingWarningFlags.Manufacturer.getValue();
			device.manufacturer = manufacturer;

			// DEVELOP devices need extended detection
			if (manufacturer.equalsIgnoreCase("DEVELOP"))
			{
				manufacturerStatus = 2;
			}
		}

		return manufacturerStatus;
	}

	private boolean parseModel(NetworkDevice device, String model, String deviceDescription, int extendedDetect) throws XMLStreamException,IOException
	{
		if (!StringUtils.isNullOrEmpty(model) && extendedDetect == 0)
		{
			// Model cleanup: "/P" removed, slashes and backslashes turned into "_", the
			// manufacturer name removed case-insensitively (used as a regex), then the model
			// cleaner runs. Example: "ABC 123/P" with manufacturer "ABC" gives "123" before the
			// cleaner.
			device.model = model.replaceAll("\\/P", "").replaceAll("\\\\", "_").replaceAll("\\/", "_").trim();
			device.model = device.model.replaceAll("(?i)" + device.manufacturer, "").trim();
			device.model = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getModelCleaner().clean(device.model, device.manufacturer).trim();

			// Clear the model warning flag
			device.trackingWarningFlags &= ~TrackingWarningFlags.Model.getValue();
			snmpLog.fine("Model Parsed for Device: " + device.ipAddress + " as " + device.model);

			// A custom model on the device overrides the parsed one, after the warning is cleared.
			if (!StringUtils.isNullOrEmpty(device.cmodel))
			{
				device.model = device.cmodel;
			}

			return true;
		}
		// One last chance, try and pull the model from the deviceDescription
		else if (!StringUtils.isNullOrEmpty(deviceDescription) || extendedDetect > 0)
		{
			// With status not 0, the second text is used; callers pass the system description
			// here.
			device.model = deviceDescription.replaceAll("\\/P", "").replaceAll("\\\\", "_").replaceAll("\\/", "_").trim();
			device.model = device.model.replaceAll("(?i)" + device.manufacturer, "").trim();
			device.model = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getModelCleaner().clean(device.model, device.manufacturer).trim();

			device.trackingWarningFlags &= ~TrackingWarningFlags.Model.getValue();
			snmpLog.fine("Model Parsed for Device: " + device.ipAddress + " as " + device.model);

			if (!StringUtils.isNullOrEmpty(device.cmodel))
			{
				device.model = device.cmodel;
			}

			return true;
		}
		else
		{
			// Neither text usable: "not parsable" with the Model warning, unless a custom model
			// exists, which returns true.
			device.model = "not parsable";
			device.trackingWarningFlags |= TrackingWarningFlags.Model.getValue();
			snmpLog.warning(String.format("Device model: %s not parsable for Device: %s/%s", model, device.name, device.ipAddress));

			if (!StringUtils.isNullOrEmpty(device.cmodel))
			{
				device.model = device.cmodel;
				return true;
			}

			return false;
		}
	}

	public List<OidPair> doWalk(NetworkDevice device, SnmpRequest request, String rootOid, List<SnmpPDU> extraWalks, List<SnmpPDU> directGets) throws UnknownHostException,SnmpException,Exception
	{
		boolean doClose=false;

		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		if (device.snmpDebug)
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		try
		{
			if (request==null)
			{
				request = getNewRequest(device);
				doClose=true;
			}

			// Delegates to the address variant with the device's IP, after opening a session from
			// the device's settings when needed.
			return doWalk(device.ipAddress, request, rootOid, extraWalks, directGets);
		}
		finally
		{
			if (request!=null&&doClose)
				request.closeSession();
		}
	}

	public List<OidPair> doWalk(String ip, SnmpRequest request, String rootOid, List<SnmpPDU> extraWalks, List<SnmpPDU> directGets) throws UnknownHostException,SnmpException,Exception
	{
		boolean doClose = false;
		List<OidPair> output = new ArrayList<OidPair>();

		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + ip);

		try
		{
			if (request==null)
			{
				request = getNewRequest(ip, null);
				doClose=true;
			}

			// One walk covers the root OID plus any extra walks with their own roots.
			request.resetOIDs();

			request.addOID(rootOid);

			// Add additional walks we want while walking the address table
			if (extraWalks != null)
			{
				for(SnmpPDU pdu: extraWalks)
				{
					request.addOID(pdu.getOid(), pdu.getRootOid());
				}
			}

			for(SnmpPDU pdu: (Collection<SnmpPDU>) (Collection) snmpAPI.snmpWalk(request).getResultList().values())
			{
				// Each result becomes an OidPair with a shortened name, number, type, value and
				// tag text; 4-byte STRING values also carry their float reading.
				OidPair pair = new OidPair(shortenTextOid(pdu.getOidName()), pdu.getOidNumber(), pdu.getValueType(), pdu.getValue(), getCleanTagString(pdu), pdu.getValueType()=="STRING" && pdu.getByteValue().length==4 ? String.valueOf(pdu.getHexValueAsFloat()):null);
				pair.oidNumber = pdu.getOidNumber();
				output.add(pair);
			}

			// Direct gets are made after the walk in one separate get and appended to the same
			// output.
			if (directGets != null)
			{
				request.resetOIDs();

				for(SnmpPDU pdu: directGets)
					request.addOID(pdu.getOid());

				for(SnmpPDU pdu: (Collection<SnmpPDU>) (Collection) snmpAPI.snmpGet(request).getResultList().values())
				{
					OidPair pair = new OidPair(shortenTextOid(pdu.getOidName()), pdu.getOidNumber(), pdu.getValueType(), pdu.getValue(), getCleanTagString(pdu), pdu.getValueType()=="STRING" && pdu.getByteValue().length==4 ? String.valueOf(pdu.getHexValueAsFloat()):null);
					pair.oidNumber = pdu.getOidNumber();
					output.add(pair);
				}
			}
		}
		finally
		{
			if (request != null && doClose)
				request.closeSession();
		}

		return output;
	}

	/**
	 * The tag text loses its "Object ID:" prefix and line breaks, keeping only the value part.
	 */
	private String getCleanTagString(SnmpPDU pdu)
	{
		return pdu.getTagString().replace("Object ID: " + pdu.getOidName(), "").replace("\n", "");
	}

	/**
	 * Removes the standard MIB tree name prefixes. Example:
	 * "iso.org.dod.internet.mgmt.mib-2.host.hrDevice" becomes "host.hrDevice".
	 */
	private String shortenTextOid(String oidText)
	{
		// Add the preceeding dot
		if(!oidText.startsWith("."))
			oidText = "." + oidText;

		// Now clear all the reference String
		oidText = oidText.replaceAll("(?i)\\.iso", "");
		oidText = oidText.replaceAll("(?i)\\.org", "");
		oidText = oidText.replaceAll("(?i)\\.dod", "");
		oidText = oidText.replaceAll("(?i)\\.internet", "");
		oidText = oidText.replaceAll("(?i)\\.mgmt", "");
		oidText = oidText.replaceAll("(?i)\\.mib-2", "");
		oidText = oidText.replaceAll("(?i)\\.mib-1", "");
		// "mib-2" and "mib-1" are removed before "mib", so no "-2" or "-1" is left behind.
		oidText = oidText.replaceAll("(?i)\\.mib", "");

		// If we have some remaining dot cleanup
		if (oidText.startsWith("."))
			oidText = oidText.substring(1);

		return oidText;
	}

	/*
	 * SNMP Routinen zum initialen Abrufen sämtlicher Geräte-, Status-, Konfigurations- und Zählerdaten
	 */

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

		// Setting management data is skipped entirely when the configuration disallows it, and for
		// non-printers.
		if (!ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataUpdate())   {
			// Management Daten setzen ist deaktiviert.
			return true;
		}

		if (device.deviceType != DeviceTypes.NetworkPrinter.getValue()) {
			// setManagementData ist nur bei NetworkPrintern vorgesehen.
			return true;
		}

		/** requestCreated ist true, wenn der Request zur Anfrage im Rahmen der getMethode erzeugt wird */
		boolean requestCreated = false;

		snmpLog.fine ("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		if (device.snmpDebug) {snmpLog.info ("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);}

		try {
			device.getWriteLock(snmpLog);

			if (request == null) {
				// A write session is opened when none is passed; each setter reuses it.
				request = this.getNewWriteRequest(device);
				requestCreated = true;
			}

			/** Alle OID´s aus der letzten Abfrage der Instanz entfernen */
			request.resetOIDs();

			// The hostname is written only when enabled. Each other field is written only when
			// non-empty, and a failing setter throws and leaves pendingSet set.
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

			// pendingSet is cleared only after every setter succeeded.
			device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();

		} // try
		finally {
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

            DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition("KYOCERA", "KYOLOCALAGENT_165", device);

            // Mono and color counter lists come from the fixed local-agent definition and are read
            // in one get.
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

            counter.updateCounterDate();
            counter.updateCheckDate();
            counter.updateTimestamp();

            counter.calculateTotals (deviceDefinition);
            // The life count equals the printer total computed from mono and color.
            counter.lifeCount = counter.printerTotal; // mono + colour, each only when read

            try    {
                // manuellen Lock anfordern
                device.getWriteLock(snmpLog);

                // Only a positive total is stored; otherwise the Counters warning is set and false
                // returned.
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
            device.getWriteLock(snmpLog);

            if (request == null) {
                request = getNewRequest(device);
                requestCreated = true;
            }

            // Alle OID´s aus der letzten Abfrage der Instanz entfernen
            request.resetOIDs();

            DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition("KYOCERA", "KYOLOCALAGENT_165", device);

            // Firmware and printer state come from the fixed local-agent definition; the firmware
            // is stored raw.
            String firmwareVersionOid = request.addOID(deviceDefinition.oidDeviceFirmware. replace("?", String.valueOf(device.mainDeviceIndex)));
            String statusOid          = request.addOID(deviceDefinition.oidDevicePrinterState.replace("?", String.valueOf(device.mainDeviceIndex)));

            SnmpResult snmpResult = snmpAPI.snmpGet (request);

                if (snmpResult.getResultList().containsKey(firmwareVersionOid)) {
                    device.printDevice.firmwareVersion = snmpResult.getResultList().get(firmwareVersionOid).getValue();
                }

                if (snmpResult.getResultList().containsKey(statusOid)) {
                    // Console lines are rebuilt from the status code, and the error status starts
                    // as unset.
                    device.printDevice.console.displayLines.clear();

                    int snmpValue = snmpResult.getResultList().get(statusOid).getValueAsInt(-1);
                    PJLStatusCodes code = PJLStatusCodes.get(snmpValue);
                    // Schon 'mal den Initialwert für den Drucker in einen korrekten Zustand bringen
                    device.printDevice.errorStatus = PrinterErrorStatus.unset.getValue();

                    // Known codes set fixed printer and device states. The toner-low case only
                    // adds a console line and leaves the statuses as they were.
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
                    case TONERLOW:
                        device.printDevice.console.displayLines.add("Toner fast leer....");
                        break;
                    case POWERSAFE:
                        device.printDevice.printerStatus = PrinterStatus.idle.getValue();
                        device.printDevice.deviceStatus  = DeviceStatus.running.getValue();
                        device.printDevice.console.displayLines.add("Ruhemodus....");
                        break;
                    default:
                        // Range codes: 42000–42999 and 44000–44999 give jammed, 50000–59999
                        // service requested, anything else unknown.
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
        // Returns -99999 when the search byte is absent.
        long result = -99999;

        int outerLoopIdx = 0;

        // Records are walked in order. Each is the search byte, bytePtr-1 further bytes, a length
        // byte, then that many value bytes.
        while (outerLoopIdx < pjlContent.length) {
            int hexValue = Integer.parseInt(pjlContent[outerLoopIdx], 16);
            if (hexValue == Integer.parseInt(pjlSearchVar, 16)) {
                String hexNumberString = "";
                int bytePosIdx = outerLoopIdx + bytePtr;
                int innerLoopIdx = bytePosIdx + 1;
                // Example with bytePtr 1: bytes 01 02 00 0A 05 01 03, searching 05: the first
                // record is skipped to position 4, where 05 matches with length 1 and value 03,
                // giving 3.
                while (innerLoopIdx <= (bytePosIdx + (Integer.parseInt(pjlContent[bytePosIdx], 16)))) {
                    hexNumberString += pjlContent[innerLoopIdx];
                    innerLoopIdx++;
                }
                result = Integer.parseInt(hexNumberString, 16);
                break;
            }
            // A non-matching record is skipped by bytePtr plus its length plus 1.
            outerLoopIdx += bytePtr + Integer.parseInt(pjlContent[outerLoopIdx + bytePtr], 16) + 1;
        }

        return result;
    } // getPointerValueBrother

} // class SnmpCore
