/*
 * Pulls printer data from a local agent service on a host and merges it into the in-memory
 * NetworkDevice model. getLocalAgentDevices maps each device the agent reports onto an existing or
 * new NetworkDevice. updateLocalDevice fetches PrinterDetailInfo over a LocalAgentRequest session
 * and passes it to updateLocalDeviceData, which refreshes descriptions, counters, toners, levels,
 * trays, alerts and status, each only when the matching updateOptions flag is set. Each option
 * block takes the device write lock around its writes to the device. Agent-reported devices are
 * identified by a virtual MAC that buildVirtualMac derives from the instance id, and discovery,
 * MAC refresh and validation all rely on it.
 */
package components.core.localagent;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.core.contacts.Location;
import components.core.device.DeviceAlert;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.OutputTray;
import components.core.device.PrintCounter;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.PJLStatusCodes;
import components.core.device.enums.PrinterErrorStatus;
import components.core.device.enums.PrinterStatus;
import components.core.device.enums.TonerUnitTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceAlertList;
import components.core.device.list.DeviceList;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;
import components.core.snmp.MacValidateException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

/**
 * Each public entry point that is given a null LocalAgentRequest opens its own session and closes
 * it again in a finally block. A caller that passes in an open request keeps ownership of that
 * session.
 */
public class LocalAgentCore {

	/**
	 * Selects the per-agent handlers, configuration and definition cache used throughout, so every
	 * call on this object works against that agent's data.
	 */
	protected String agentId;
	/**
	 * Shared object returned by getInstance; finalize sets it back to null so the next getInstance
	 * call builds a fresh one.
	 */
	private static LocalAgentCore instance = null;
	/**
	 * Needs at least three ampersands in the id. Because the leading .* is greedy, the groups
	 * capture the last three &-separated segments: "X&1&2&3" gives groups 1, 2 and 3.
	 */
	private Pattern macPattern = Pattern.compile(".*\\.*\\&(.*)&(.*)&(.*)");

	/**
	 * Reset to false by initLocalAgentAPI and set to true by finalize, so callers can tell whether
	 * this object has been finalized.
	 */
	public boolean finalized = false;

	/**
	 * Private, so objects are only created through getInstance or getNewInstance, both of which
	 * set agentId and call initLocalAgentAPI.
	 */
	private LocalAgentCore() {
		LogHandler.getHandler(LogManager.logger).initLogLocalAgent();
	}

	/**
	 * Only the first call creates the shared object and fixes its agentId; later calls return it
	 * unchanged and ignore the argument, even when it names another agent.
	 */
	public static LocalAgentCore getInstance(String agentId) {
		if (instance == null) {
			instance = new LocalAgentCore();
			instance.agentId = agentId;
			instance.initLocalAgentAPI();
		}
		return instance;
	}

	/**
	 * Builds an independent object for the given agent without touching the shared one, so its
	 * agentId is not tied to whichever agent called getInstance first.
	 */
	public static LocalAgentCore getNewInstance(String agentId) {
		LocalAgentCore ret = new LocalAgentCore();
		ret.agentId = agentId;
		ret.initLocalAgentAPI();
		return ret;
	}

	private void initLocalAgentAPI() {
		this.finalized = false;
	}

	/**
	 * Besides marking this object finalized, clears the static reference, so the shared object is
	 * dropped even when a getNewInstance object is the one finalized.
	 */
	protected void finalize() {
		this.finalized = true;
		instance = null;
	}

	/**
	 * Probes the agent by opening a session while holding the device write lock. It returns the
	 * isReachable value it sets, and any exception from the probe counts as unreachable instead of
	 * propagating.
	 */
	public boolean connectAgent(NetworkDevice theDevice, LocalAgentRequest myRequest, boolean log) throws IOException, LocalAgentConnectException {
		boolean sessionOpened = false;
		LogHandler.getHandler(LogManager.logger).logLocalAgent.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + theDevice.ipAddress);
		try {

			theDevice.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
			// Only a request created here is closed in the finally block; a request passed in by
			// the caller stays open for that caller's later calls.
			if (myRequest == null) {
				myRequest = this.getNewRequest(theDevice);
				sessionOpened = true;
			}
			myRequest.openSession();
			theDevice.isReachable = true;

		} catch (Exception e) {
			// The warning is optional, but reachability and offline status are updated whether or
			// not anything is logged.
			if (log == true) {
				LogHandler.getHandler(LogManager.logger).logLocalAgent.warning(String.format(
					"Device: %s/%s does not respond to LocalAgent Requests.",
					theDevice.name,
					theDevice.ipAddress
				));
			}
			theDevice.isReachable = false;

			// Printer status is only forced offline when the device has print data; other device
			// kinds just get isReachable set to false.
			if (theDevice.isPrinter()) {
				theDevice.printDevice.deviceStatus = DeviceStatus.offline.getValue();
				theDevice.printDevice.printerStatus = PrinterStatus.offline.getValue();
			}

		} finally {
			// The lock is released on every path, including a failed openSession, so a probe
			// failure never leaves the device locked.
			if (myRequest != null && sessionOpened == true)
				myRequest.closeSession();
			theDevice.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
		}
		// Reads the field set in the try or catch block above, so the result matches exactly what
		// was stored on the device.
		return theDevice.isReachable;
	}

	/**
	 * Maps each DeviceId listed in the agent info to a NetworkDevice and updates its name, virtual
	 * MAC, type, description, location and flags. Devices not found are created and added to
	 * newDevices, while matched ones are changed in place. A null agent info leaves everything
	 * unchanged.
	 */
	public void getLocalAgentDevices(NetworkDevice theDevice, DeviceList allDevices, DeviceList newDevices, LocalAgentRequest myRequest)
		throws Exception {
		boolean sessionOpened = false;

		LogHandler.getHandler(LogManager.logger).logLocalAgent.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + theDevice.ipAddress);
		try {
			theDevice.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
			if (myRequest == null) {
				myRequest = getNewRequest(theDevice);
				myRequest.openSession();
				sessionOpened = true;
			}
			AgentInfo agentInfo = myRequest.getAgentInfo();
			if (agentInfo != null) {
				// Counts the agent devices handled so far. At zero the current entry is the first
				// one, which decides both the fallback to theDevice and whether managed devices
				// are searched.
				int deviceId = 0;

				DeviceList allExistingDevices = null;
				// Any failure to load the managed devices just leaves the list null, which skips
				// the two lookups in that list below.
				try {
					allExistingDevices = AgentManager.getInstance().getDeviceHandler(this.agentId).getManagedDevices(
						false);
				} catch (Exception e) {
				}

				Location updatedLoc = null;
				// The agent's location replaces the stored one only when it has a contact number
				// or company. Otherwise updatedLoc stays whatever getById found for its contactId,
				// which may be null.
				if (agentInfo.agentLocation != null) {
					updatedLoc = AgentManager.getInstance().getContactHandler(this.agentId).getLocations().getById(
						agentInfo.agentLocation.contactId);

					// Removing the old entry by id before adding keeps a single location per
					// contactId, and the new one is also persisted.
					if (!StringUtils.isNullOrEmpty(agentInfo.agentLocation.contactNo) || (!StringUtils.isNullOrEmpty(agentInfo.agentLocation.company))) {
						if (updatedLoc != null) {
							AgentManager.getInstance().getContactHandler(this.agentId).getLocations().removeById(
								agentInfo.agentLocation.contactId);
						}
						AgentManager.getInstance().getContactHandler(this.agentId).getLocations().add(
							agentInfo.agentLocation);
						AgentManager.getInstance().getContactHandler(this.agentId).persistLocation(agentInfo.agentLocation);
						updatedLoc = agentInfo.agentLocation;
					}
				}

				// Lookup order for each entry: the scan's devices by local id, then by virtual
				// MAC, then, from the second entry on, the managed devices by the same two keys,
				// and finally theDevice for the first entry.
				for (DeviceId newDevice : agentInfo.deviceIds) {
					NetworkDevice updateDevice = allDevices.getByLocalDeviceId(newDevice.deviceInstanceId);
					if (updateDevice == null)
						updateDevice = allDevices.getByMac(this.buildVirtualMac(newDevice.deviceInstanceId));
					// Only applies from the second entry on; the first entry that misses in
					// allDevices falls through to theDevice below.
					if (updateDevice == null && deviceId > 0 && allExistingDevices != null) {
						updateDevice = allExistingDevices.getByLocalDeviceId(newDevice.deviceInstanceId);
					}
					if (updateDevice == null && deviceId > 0 && allExistingDevices != null) {
						updateDevice = allExistingDevices.getByMac(this.buildVirtualMac(newDevice.deviceInstanceId));
					}
					if (updateDevice == null && deviceId == 0) {
						// First device must be the agent device
						updateDevice = theDevice;
					}
					// Reached only for the second or later entries that no lookup found. The new
					// device borrows the host's IP, host name and update options because it is
					// reached through the same agent.
					if (updateDevice == null) {
						updateDevice = new NetworkDevice(ConfigManager.getCurrentConfig().getAgentId());
						updateDevice.ipAddress = theDevice.ipAddress;
						updateDevice.hostName = theDevice.hostName;
						updateDevice.updateOptions = theDevice.updateOptions;
						updateDevice.isReachable = true;
						newDevices.add(updateDevice);
					}
					// The base name is the host device's name, cut down to group 1 when
					// NetworkManager.nameCleanPattern matches the whole name.
					String calcName = theDevice.name;
					Matcher nameMatcher = NetworkManager.nameCleanPattern.matcher(theDevice.name);
					if (nameMatcher.matches()) {
						calcName = nameMatcher.group(1);
					}
					// A name is only replaced when it is empty or still equals the bare base name,
					// so user-given names survive. With base "PC01" and port "USB001" the result
					// is "PC01_#USB001".
					if (StringUtils.isNullOrEmpty(updateDevice.name) || updateDevice.name.equals(calcName)) {
						updateDevice.name = calcName + "_#" + newDevice.portName;
					}
					// An existing MAC is kept; only empty ones get the virtual MAC built from the
					// instance id.
					if (StringUtils.isNullOrEmpty(updateDevice.macAddress))
						updateDevice.macAddress = this.buildVirtualMac(newDevice.deviceInstanceId);
					updateDevice.deviceType = DeviceTypes.SCLocalAgent.getValue();
					updateDevice.sysDescription = agentInfo.agentName + " " + agentInfo.agentVersion;
					if (updatedLoc != null) {
						updateDevice.contactId = updatedLoc.contactId;
					}
					if (updateDevice.printDevice == null) {
						updateDevice.initPrintDevice();
					}
					if (!StringUtils.isNullOrEmpty(newDevice.deviceInstanceId))
						updateDevice.printDevice.localDeviceId = newDevice.deviceInstanceId;
					// Each device starts from the host device's flags with the Mac and NotScanned
					// bits cleared, dropping any flags it carried itself.
					updateDevice.trackingWarningFlags = theDevice.trackingWarningFlags
						& ~TrackingWarningFlags.Mac.getValue();
					updateDevice.trackingWarningFlags &= ~TrackingWarningFlags.NotScanned.getValue();
					deviceId++;
				}
			}
		} finally {
			if (myRequest != null && sessionOpened == true)
				myRequest.closeSession();
			theDevice.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
		}
	}

	/**
	 * Reads printer details from the agent, applies them through updateLocalDeviceData, and then
	 * pushes the custom model info back to the agent when it differs. Unlike the other entry
	 * points it does not take the device write lock itself.
	 */
	public void updateLocalDevice(NetworkDevice theDevice, LocalAgentRequest myRequest, boolean forceCommit,
		String tonerId) throws Exception
	{
		PrinterDetailInfo printerDetails = null;
		boolean sessionOpened = false;
		LogHandler.getHandler(LogManager.logger).logLocalAgent.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + theDevice.ipAddress);
		try {

			// A request created here is opened right away and closed in the finally block, whether
			// or not the update succeeds.
			if (myRequest == null) {
				myRequest = getNewRequest(theDevice);
				myRequest.openSession();
				sessionOpened = true;
			}
			printerDetails = myRequest.getPrinterDetails(theDevice);
			this.updateLocalDeviceData(theDevice, printerDetails, forceCommit, tonerId);
			// A null printerDetails (offline agent) skips the custom name check.
			if (printerDetails != null && (!StringUtils.isNullOrEmpty(theDevice.cmanufacturer) || !StringUtils.isNullOrEmpty(theDevice.cmodel))) {
				// Set when a configured custom manufacturer or model differs, case-insensitively,
				// from what the agent reports. A blank custom value is never compared. For
				// example, cmodel "LaserJet X" against reported "laserjet x" does not trigger a
				// push.
				boolean update = false;
				if (!StringUtils.isNullOrEmpty(theDevice.cmanufacturer))
					update |= !(theDevice.cmanufacturer.equalsIgnoreCase(printerDetails.manufacturer));
				if (!StringUtils.isNullOrEmpty(theDevice.cmodel))
					update |= !(theDevice.cmodel.equalsIgnoreCase(printerDetails.model));
				// pushModelInfo runs only when at least one custom value differs from the reported
				// one.
				if (update) {
					myRequest.pushModelInfo(theDevice);
				}
			}

		} finally {
			if (myRequest != null && sessionOpened == true)
				myRequest.closeSession();
		}
	}

	/**
	 * Applies one PrinterDetailInfo to the device block by block, each block gated by its
	 * updateOptions flag. tonerId limits the toner level refresh to one toner, and forceCommit is
	 * passed through to the toner level merge. Null details mark the device offline and
	 * unreachable instead.
	 */
	public void updateLocalDeviceData(NetworkDevice theDevice, PrinterDetailInfo printerDetails, boolean forceCommit,
		String tonerId) throws Exception
	{

		boolean tonerLevelsInvalid = false;

		DeviceDefinition theDefinition = null;
		LogHandler.getHandler(LogManager.logger).logLocalAgent.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + theDevice.ipAddress);
		try {

			if (printerDetails != null) {

				// validateDeviceMacAddress either returns true or throws, so a mismatch ends the
				// update with an exception before any field is written.
				if (theDevice.updateOptions.validateMac) {
					if (validateDeviceMacAddress(theDevice, printerDetails) == false) {
						return;
					}
				}
				// Same check, but only applied when the device already has a MAC, so devices
				// without one are not rejected.
				if (theDevice.updateOptions.validateMacExists) {
					if (!StringUtils.isNullOrEmpty(theDevice.macAddress)
						&& validateDeviceMacAddress(theDevice, printerDetails) == false) {
						return;
					}
				}
				// Overwrites any stored MAC with the virtual MAC. For ids with fewer than three
				// ampersands this stores an empty string.
				if (theDevice.updateOptions.macAddress) {
					try {
						theDevice.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
						theDevice.macAddress = buildVirtualMac(printerDetails.deviceInstanceID);
					} finally {
						theDevice.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				if (theDevice.updateOptions.description) {
					try {
						theDevice.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

						theDevice.model = printerDetails.model;
						theDevice.manufacturer = printerDetails.manufacturer;

						// An empty location or contact is always filled, while a non-empty one is
						// replaced only when the SNMP config allows data overwrite.
						if (StringUtils.isNullOrEmpty(theDevice.location)) {
							theDevice.location = printerDetails.location;
						} else {
							if (ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite()) {
								theDevice.location = printerDetails.location;
							}
						}

						if (StringUtils.isNullOrEmpty(theDevice.contact)) {
							theDevice.contact = printerDetails.comment;
						} else {
							if (ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite()) {
								theDevice.contact = printerDetails.comment;
							}
						}
					} finally {
						theDevice.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				if (theDevice.updateOptions.printerDescription) {
					try {
						theDevice.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

						// The serial number is copied even when empty, and the SerialNo warning
						// bit follows it: cleared when a serial is present, set when it is
						// missing.
						theDevice.printDevice.serialNo = printerDetails.serialNo;
						if (!StringUtils.isNullOrEmpty(theDevice.printDevice.serialNo))
							theDevice.trackingWarningFlags &= ~TrackingWarningFlags.SerialNo.getValue();
						else
							theDevice.trackingWarningFlags |= TrackingWarningFlags.SerialNo.getValue();
						theDevice.printDevice.firmwareVersion = printerDetails.firmware;
						theDevice.printDevice.powerOnCount = printerDetails.powerOnCount;
						theDevice.printDevice.technologieType = printerDetails.technologieType;
						theDevice.printDevice.numberOfProcessColors = printerDetails.numberOfProcessColors;
						theDevice.printDevice.numberOfSpotColors = printerDetails.numberOfSpotColors;
						theDevice.printDevice.counterUnitType = printerDetails.counterUnitType;

						// The found-printer message goes to the scan log when one exists,
						// otherwise to the local agent log.
						if (LogHandler.getHandler(LogManager.logger).logScan != null) {
							LogHandler.getHandler(LogManager.logger).logScan.info(
								String.format(ThreadLocalizer.getRestLocalizer().printerFound,
									theDevice.name,
									theDevice.ipAddress,
									theDevice.manufacturer,
									theDevice.model
								)
							);
						} else {
							LogHandler.getHandler(LogManager.logger).logLocalAgent.info(
								String.format(ThreadLocalizer.getRestLocalizer().printerFound,
									theDevice.name,
									theDevice.ipAddress,
									theDevice.manufacturer,
									theDevice.model
								)
							);
						}
					} finally {
						theDevice.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				// Fetched once per call and passed to the counter totals and the toner level merge
				// below.
				theDefinition = DefinitionCache.getInstance(this.agentId).getDeviceDefinition(theDevice);

				// Builds a fresh ReadOut counter record from the agent's counters and merges it
				// into the device through addMaxCounter under the write lock.
				if (theDevice.updateOptions.counters) {
					PrintCounter myCounters = new PrintCounter();

					myCounters.deviceId = theDevice.deviceId;
					myCounters.counterType = CounterTypes.ReadOut.getValue();

					myCounters.lifeCount = printerDetails.counter.lifeCount;
					myCounters.printerColor = printerDetails.counter.printerColor;
					myCounters.printerMono = printerDetails.counter.printerMono;
					myCounters.copierMono = printerDetails.counter.copierMono;
					myCounters.copierColor = printerDetails.counter.copierColor;
					myCounters.faxColor = printerDetails.counter.faxColor;
					myCounters.faxMono = printerDetails.counter.faxMono;
					myCounters.scannerCopier = printerDetails.counter.scannerCopier;
					myCounters.scannerFax = printerDetails.counter.scannerFax;
					myCounters.scannerOther = printerDetails.counter.scannerOther;
					myCounters.duplex = printerDetails.counter.duplex;
					myCounters.stapples = printerDetails.counter.stapples;
					myCounters.pagesMonoA4 = printerDetails.counter.pagesMonoA4;
					myCounters.pagesColorA4 = printerDetails.counter.pagesColorA4;
					myCounters.pagesMonoA3 = printerDetails.counter.pagesMonoA3;
					myCounters.pagesColorA3 = printerDetails.counter.pagesColorA3;
					myCounters.pagesMonoA5 = printerDetails.counter.pagesMonoA5;
					myCounters.pagesColorA5 = printerDetails.counter.pagesColorA5;
					myCounters.pagesMonoOther = printerDetails.counter.pagesMonoOther;
					myCounters.pagesColorOther = printerDetails.counter.pagesColorOther;
					myCounters.counterDate = printerDetails.counter.counterDate;
					myCounters.counterCheckDate = printerDetails.counter.counterDate;

					// Derive the life count from the printer counters if it is missing
					if (myCounters.lifeCount == -99999L) {
						// With mono 1200 and color 300 the life count becomes 1500. With only mono
						// 1200 it becomes 1200. When both are -99999 it keeps -99999.
						if ((myCounters.printerMono != -99999L)
							&& (myCounters.printerColor != -99999L)) {
							myCounters.lifeCount = myCounters.printerMono + myCounters.printerColor;
						} else if (myCounters.printerMono != -99999L) {
							myCounters.lifeCount = myCounters.printerMono;
						} else if (myCounters.printerColor != -99999L) {
							myCounters.lifeCount = myCounters.printerColor;
						}
					}

					// The agent's counterDate fills both dates; when it is null each is set by its
					// own update method.
					if (myCounters.counterDate == null)
						myCounters.updateCounterDate();
					if (myCounters.counterCheckDate == null)
						myCounters.updateCheckDate();

					myCounters.updateTimestamp();
					myCounters.calculateTotals(theDefinition);

					try {
						theDevice.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

						theDevice.printDevice.counters.addMaxCounter(myCounters);
						// A total of zero or less counts as no counters received, so the Counters
						// warning bit is set and a warning logged.
						if (myCounters.total > 0L) {
							theDevice.trackingWarningFlags &= ~TrackingWarningFlags.Counters.getValue();
						} else {
							LogHandler.getHandler(LogManager.logger).logLocalAgent.warning(String.format(
								"Unable to receive Counters for Device: %s",
								theDevice.ipAddress
							));
							theDevice.trackingWarningFlags |= TrackingWarningFlags.Counters.getValue();
						}
						// Uses the agent's own update time when it gives one, otherwise the
						// current time.
						if (printerDetails.lastCounterUpdate != null) {
							theDevice.printDevice.lastCounterUpdate = printerDetails.lastCounterUpdate;
						} else {
							theDevice.printDevice.lastCounterUpdate = new Timestamp(new Date().getTime());
						}
					} finally {
						theDevice.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				// Adds toners the device does not yet know, keyed by tonerIndex. Toners already
				// stored under the same index are left unchanged here; the toner level block below
				// updates them.
				if (theDevice.updateOptions.toners) {
					try {
						theDevice.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

						// Performing the commit of the new tonerdata here
						for (Supply printerSupply : printerDetails.supplies) {
							Toner myToner = null;
							TonerTypes tonerType;
							// A code of -1 means the agent sent a name instead of a number, so the
							// enum is resolved by name. Color and filling type follow the same
							// rule below.
							if (printerSupply.tonerType == -1)
								tonerType = TonerTypes.get(printerSupply.tonerTypeName);
							else
								tonerType = TonerTypes.get(printerSupply.tonerType);

							myToner = new Toner(theDevice, ConfigManager.getCurrentConfig().getAgentId());

							myToner.deviceId = theDevice.deviceId;
							myToner.tonerType = tonerType.getValue();

							myToner.colorIndex = printerSupply.colorIndex;
							myToner.tonerIndex = printerSupply.tonerIndex;
							myToner.isColorant = printerSupply.isColorant;

							String tmpDescription = printerSupply.tonerDescription;
							// A non-empty description is passed through cleanTonerDescription; an
							// empty one leaves the new toner's description as it is, logging a
							// warning only if that description is non-empty.
							if (!StringUtils.isNullOrEmpty(tmpDescription))
								myToner.tonerDescription = this.cleanTonerDescription(theDevice, tmpDescription);
							else if (!StringUtils.isNullOrEmpty(myToner.tonerDescription)) {
								LogHandler.getHandler(LogManager.logger).logLocalAgent.warning(String.format(
									"Ignoring invalid SupplyDescription: %s received for Device: %s/%s - %s/%s and Supply %d - %s",
									tmpDescription,
									theDevice.name,
									theDevice.ipAddress,
									theDevice.manufacturer,
									theDevice.model,
									myToner.tonerIndex,
									myToner.tonerDescription
								));
							}

							// The received max level is taken when both are positive or the stored
							// value is -99999, or when the stored value is negative and the
							// received one positive. Stored 1000 with received -2 keeps 1000 and
							// logs a warning.
							if ((myToner.tonerMaxLevel > 0 && printerSupply.tonerMaxLevel > 0) || (myToner.tonerMaxLevel == -99999)) {
								myToner.tonerMaxLevel = printerSupply.tonerMaxLevel;
							} else if (myToner.tonerMaxLevel < 0 && printerSupply.tonerMaxLevel > 0) {
								myToner.tonerMaxLevel = printerSupply.tonerMaxLevel;
							} else {
								LogHandler.getHandler(LogManager.logger).logLocalAgent.warning(String.format(
									"Ignoring invalid Maxlevel: %d/%d received for Device: %s/%s - %s/%s and Supply %d - %s",
									printerSupply.tonerMaxLevel,
									myToner.tonerMaxLevel,
									theDevice.name,
									theDevice.ipAddress,
									theDevice.manufacturer,
									theDevice.model,
									myToner.tonerIndex,
									myToner.tonerDescription
								));
							}

							if (printerSupply.tonerColor == -1)
								myToner.tonerColor = TonerColors.get(printerSupply.tonerColorName).getValue();
							else
								myToner.tonerColor = TonerColors.get(printerSupply.tonerColor).getValue();

							if (printerSupply.tonerFillingType == -1)
								myToner.tonerFillingType = FillingTypes.get(printerSupply.tonerFillingTypeName).getValue();
							else
								myToner.tonerFillingType = FillingTypes.get(printerSupply.tonerFillingType).getValue();

							// A missing unit type (-1) defaults to percent.
							if (printerSupply.tonerUnitType == -1) {
								myToner.tonerUnitType = TonerUnitTypes.percent.getValue();
							} else {
								myToner.tonerUnitType = TonerUnitTypes.get(printerSupply.tonerUnitType).getValue();
							}

							// A toner is added only when its type and index are both known and no
							// toner with that index already exists, so one supply never appears
							// twice.
							if (myToner.tonerType != -1 && myToner.tonerIndex != -1
								&& theDevice.printDevice.toners.getByIndex(myToner.tonerIndex) == null) {
								theDevice.printDevice.toners.add(myToner);
							}

							if (printerDetails.lastTonerUpdate != null) {
								theDevice.printDevice.lastTonerUpdate = printerDetails.lastTonerUpdate;
							} else {
								theDevice.printDevice.lastTonerUpdate = new Timestamp(new Date().getTime());
							}

							myToner.updateTimestamp();
						}

						// Toner data is flagged as invalid when no toners exist or fewer colored
						// toners exist than process plus spot colors. With 4 process colors, 0
						// spot colors and 3 colored toners the Toners bit is set.
						if ((theDevice.printDevice.toners.size() == 0)
							|| (theDevice.printDevice.toners.getByTypeSet(Toner.coloredTonerSet).size()
								< (theDevice.printDevice.numberOfProcessColors + theDevice.printDevice.numberOfSpotColors))) {
							LogHandler.getHandler(LogManager.logger).logLocalAgent.warning(String.format(
								"Unable to receive Toners for Device: %s/%s - %s/%s",
								theDevice.name,
								theDevice.ipAddress,
								theDevice.manufacturer,
								theDevice.model
							));
							theDevice.trackingWarningFlags |= TrackingWarningFlags.Toners.getValue();
							// Toner data invalid - keep old dataset
						} else {
							// Toner data valid
							theDevice.trackingWarningFlags &= ~TrackingWarningFlags.Toners.getValue();
							theDevice.printDevice.lastTonerUpdate = new Timestamp(new Date().getTime());
						}
					} finally {
						theDevice.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				// Adds a new level reading to each toner that matches a reported supply by index.
				// tonerLevelsValid tracks whether every reading produced a percentage;
				// tonerLevelsInvalid tracks whether any merge was reported inconsistent.
				if (theDevice.updateOptions.tonerLevels) {
					try {
						boolean tonerLevelsValid = true;

						theDevice.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

						for (Supply printerSupply : printerDetails.supplies) {

							Toner foundToner = theDevice.printDevice.toners.getByIndex(printerSupply.tonerIndex);
							if (foundToner != null) {
								// With a tonerId given, every other toner is skipped, but its
								// stored inconsistency flag and a -99999 newest level still count
								// toward the device-wide flags, so skipped toners keep their
								// warnings.
								if (!StringUtils.isNullOrEmpty(tonerId) && foundToner.tonerId.equals(tonerId) == false) {
									// only the requested toner is refreshed, the others keep their last known values
									tonerLevelsInvalid |= foundToner.isTonerLevelInvalid;
									TonerLevel maxLevel = foundToner.tonerLevels.getMaxLevel();
									if (maxLevel != null)
										if (maxLevel.tonerPercentLevel == -99999) {
											tonerLevelsValid &= false;
										}
									continue;

								}

								boolean supplyModified = false;
								// Same max-level acceptance rules as the toner block above;
								// supplyModified records whether the toner's part assignment must
								// be redone.
								if (printerSupply.tonerMaxLevel != foundToner.tonerMaxLevel) {
									if ((foundToner.tonerMaxLevel > 0 && printerSupply.tonerMaxLevel > 0) || (foundToner.tonerMaxLevel == -99999)) {
										foundToner.tonerMaxLevel = printerSupply.tonerMaxLevel;
										supplyModified = true;
									} else if (foundToner.tonerMaxLevel < 0 && printerSupply.tonerMaxLevel > 0) {
										foundToner.tonerMaxLevel = printerSupply.tonerMaxLevel;
										supplyModified = true;
									} else {
										LogHandler.getHandler(LogManager.logger).logLocalAgent.warning(String.format(
											"Ignoring invalid Maxlevel: %d/%d received for Device: %s/%s - %s/%s and Supply %d - %s",
											printerSupply.tonerMaxLevel,
											foundToner.tonerMaxLevel,
											theDevice.name,
											theDevice.ipAddress,
											theDevice.manufacturer,
											theDevice.model,
											foundToner.tonerIndex,
											foundToner.tonerDescription
										));
									}
								}

								String tmpDescription = printerSupply.tonerDescription;
								if (!StringUtils.isNullOrEmpty(tmpDescription)) {
									String tonerDescription = this.cleanTonerDescription(theDevice, tmpDescription);

									if (StringUtils.isNullOrEmpty(foundToner.tonerDescription)) {
										foundToner.tonerDescription = tonerDescription;
										supplyModified = true;
									} else {
										if (!(foundToner.tonerDescription.equalsIgnoreCase(tonerDescription))) {
											foundToner.tonerDescription = tonerDescription;
											supplyModified = true;
										}
									}

								} else if (!StringUtils.isNullOrEmpty(foundToner.tonerDescription)) {
									// Skip Invalid SupplyDescription
									LogHandler.getHandler(LogManager.logger).logLocalAgent.warning(String.format(
										"Ignoring invalid SupplyDescription: %s received for Device: %s/%s - %s/%s and Supply %d - %s",
										tmpDescription,
										theDevice.name,
										theDevice.ipAddress,
										theDevice.manufacturer,
										theDevice.model,
										foundToner.tonerIndex,
										foundToner.tonerDescription
									));
								}

								// A changed max level or description may match a different part,
								// so the part is reassigned before querySupply is read below.
								if (supplyModified) {
									theDevice.reassignPart(foundToner);
								}

								// When the assigned part has querySupply turned off, no level is
								// recorded for this toner.
								SupplyPart currentPart = foundToner.getPart();
								if (currentPart != null && !currentPart.querySupply)
									continue;

								TonerLevel currentTonerLevel = new TonerLevel(
									ConfigManager.getCurrentConfig().getAgentId());
								currentTonerLevel.deviceId = theDevice.deviceId;
								currentTonerLevel.tonerId = foundToner.tonerId;
								// Both level dates come from the agent's toner level time; when it
								// is null each is set by its own update method.
								currentTonerLevel.tonerLevelDate = printerDetails.lastTonerLevelUpdate;
								currentTonerLevel.tonerLevelCheckDate = printerDetails.lastTonerLevelUpdate;

								if (currentTonerLevel.tonerLevelDate == null)
									currentTonerLevel.updateLevelDate();
								if (currentTonerLevel.tonerLevelCheckDate == null)
									currentTonerLevel.updateCheckDate();

								currentTonerLevel.updateTimestamp();

								currentTonerLevel.tonerLevel = printerSupply.tonerLevel;
								currentTonerLevel.tonerMaxLevel = printerSupply.tonerMaxLevel;

								currentTonerLevel.calcTonerLevel(DefinitionCache.getInstance(
									this.agentId).getDeviceDefinition(theDevice), foundToner);

								// A reading with no percentage (-99999) clears tonerLevelsValid;
								// codes -4 and -5 are replaced by the computed percentage instead.
								if (currentTonerLevel.tonerPercentLevel == -99999) {
									LogHandler.getHandler(LogManager.logger).logLocalAgent.warning(String.format(
										"Unable to receive Supply Level for Device: %s/%s - %s/%s and Supply %d - %s",
										theDevice.name,
										theDevice.ipAddress,
										theDevice.manufacturer,
										theDevice.model,
										foundToner.tonerIndex,
										foundToner.tonerDescription
									));
									tonerLevelsValid &= false;
								} else if (currentTonerLevel.tonerLevel == -4 || currentTonerLevel.tonerLevel == -5) {
									// special level codes: keep the calculated percentage as level
									currentTonerLevel.tonerLevel = currentTonerLevel.tonerPercentLevel;
								}

								// Only result 2 from addTonerLevel is handled. It logs the
								// previous and new percentages and marks the levels inconsistent;
								// every other result is accepted silently.
								switch (foundToner.tonerLevels.addTonerLevel(currentTonerLevel, forceCommit,
									theDefinition, LogHandler.getHandler(LogManager.logger).logLocalAgent)) {

									case 2:
										LogHandler.getHandler(LogManager.logger).logLocalAgent.warning(String.format(
											"Received inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d",
											theDevice.name,
											theDevice.ipAddress,
											theDevice.manufacturer,
											theDevice.model,
											foundToner.tonerIndex,
											foundToner.tonerDescription,
											foundToner.lastLevel.tonerPercentLevel,
											currentTonerLevel.tonerPercentLevel
										));
										tonerLevelsInvalid |= true;
										break;

									default:
										break;
								}

								foundToner.updateTimestamp();
							}
						}

						// The two flags are independent: TonerLevels reflects missing readings and
						// TonerLevelsInconsistent reflects rejected jumps, and both are recomputed
						// on every pass.
						if (tonerLevelsValid) {
							// TonerLevel data valid
							theDevice.trackingWarningFlags &= ~TrackingWarningFlags.TonerLevels.getValue();
						} else {
							// TonerLevel data invalid
							theDevice.trackingWarningFlags |= TrackingWarningFlags.TonerLevels.getValue();
						}
						if (tonerLevelsInvalid == true) {
							// TonerLevel inconsistent
							theDevice.trackingWarningFlags |= TrackingWarningFlags.TonerLevelsInconsistent.getValue();
						} else {
							// TonerLevel valid
							theDevice.trackingWarningFlags &= ~TrackingWarningFlags.TonerLevelsInconsistent
								.getValue();
						}

						// Copied as given, even when null, unlike the other update times, which
						// fall back to the current time.
						theDevice.printDevice.lastTonerLevelUpdate = printerDetails.lastTonerLevelUpdate;
					} finally {
						theDevice.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				// Rebuilds the console display from up to four agent lines.
				if (theDevice.updateOptions.console) {
					try {
						theDevice.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

						// Clearing first means stale lines never survive; null lines are skipped,
						// so the list can be shorter than numberOfDisplayLines.
						theDevice.printDevice.console.displayLines.clear();
						theDevice.printDevice.console.numberOfDisplayLines = printerDetails.numberOfDisplayLines;
						if (printerDetails.displayLine1 != null) {
							theDevice.printDevice.console.displayLines.add(printerDetails.displayLine1);
						}
						if (printerDetails.displayLine2 != null) {
							theDevice.printDevice.console.displayLines.add(printerDetails.displayLine2);
						}
						if (printerDetails.displayLine3 != null) {
							theDevice.printDevice.console.displayLines.add(printerDetails.displayLine3);
						}
						if (printerDetails.displayLine4 != null) {
							theDevice.printDevice.console.displayLines.add(printerDetails.displayLine4);
						}

						theDevice.printDevice.console.updateTimestamp();

						// The console update time is written to lastDeviceStatusUpdate, and the
						// status block below writes the same field.
						if (printerDetails.lastConsoleUpdate != null) {
							theDevice.printDevice.lastDeviceStatusUpdate = printerDetails.lastConsoleUpdate;
						} else {
							theDevice.printDevice.lastDeviceStatusUpdate = new Timestamp(new Date().getTime());
						}
					} finally {
						theDevice.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				if (theDevice.updateOptions.inputTrays) {
					try {
						theDevice.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

						// Trays are matched by trayIndex. An unknown index adds the received tray
						// object itself after setting its device id and level; a known one copies
						// the received data into the stored tray.
						for (InputTray printerInputTray : printerDetails.inputTrays) {
							InputTray foundInputTray = theDevice.printDevice.inputTrays.getByIndex(
								printerInputTray.trayIndex);
							// The continue skips the update path, so a newly added tray is not
							// updated twice.
							if (foundInputTray == null) {
								printerInputTray.updateDeviceId(theDevice.deviceId);
								printerInputTray.calcTrayLevel(theDevice,
									LogHandler.getHandler(LogManager.logger).logLocalAgent);
								theDevice.printDevice.inputTrays.add(printerInputTray);
								printerInputTray.updateTimestamp();
								continue;
							}
							foundInputTray.update(printerInputTray);
							foundInputTray.calcTrayLevel(theDevice, LogHandler.getHandler(LogManager.logger).logLocalAgent);
							foundInputTray.updateTimestamp();
						}
					} finally {
						theDevice.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				// Only trays already stored get their level refreshed; unknown indexes are ignored
				// here and are added only by the inputTrays block.
				if (theDevice.updateOptions.inputtrayLevels) {
					try {
						theDevice.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

						for (InputTray printerInputTray : printerDetails.inputTrays) {

							InputTray currentInputTray = theDevice.printDevice.inputTrays.getByIndex(
								printerInputTray.trayIndex);

							if (currentInputTray != null) {
								currentInputTray.updateLevel(printerInputTray);
								currentInputTray.updateTimestamp();
								currentInputTray.calcTrayLevel(theDevice, LogHandler.getHandler(LogManager.logger).logLocalAgent);
							}
						}

						if (printerDetails.lastInputTrayLevelUpdate != null) {
							theDevice.printDevice.lastInputTrayLevelUpdate = printerDetails.lastInputTrayLevelUpdate;
						} else {
							theDevice.printDevice.lastInputTrayLevelUpdate = new Timestamp(new Date().getTime());
						}
					} finally {
						theDevice.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				// Same add-or-update pattern as the input trays, but calcTrayLevel takes no device
				// or log for output trays.
				if (theDevice.updateOptions.outputTrays) {
					try {
						theDevice.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

						for (OutputTray printerOutputTray : printerDetails.outputTrays) {
							OutputTray foundInputTray = theDevice.printDevice.outputTrays.getByIndex(
								printerOutputTray.trayIndex);
							if (foundInputTray == null) {
								printerOutputTray.updateDeviceId(theDevice.deviceId);
								printerOutputTray.calcTrayLevel();
								theDevice.printDevice.outputTrays.add(printerOutputTray);
								printerOutputTray.updateTimestamp();
								continue;
							}
							foundInputTray.update(printerOutputTray);
							foundInputTray.calcTrayLevel();
							foundInputTray.updateTimestamp();
						}
					} finally {
						theDevice.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				// Refreshes levels of known output trays only, then stamps the output tray update
				// time.
				if (theDevice.updateOptions.outputtrayLevels) {
					try {
						theDevice.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

						for (OutputTray printerOutputTray : printerDetails.outputTrays) {

							OutputTray currentInputTray = theDevice.printDevice.outputTrays.getByIndex(
								printerOutputTray.trayIndex);

							if (currentInputTray != null) {
								currentInputTray.updateLevel(printerOutputTray);
								currentInputTray.updateTimestamp();
								currentInputTray.calcTrayLevel();
							}
						}
						if (printerDetails.lastOutputTrayLevelUpdate != null) {
							theDevice.printDevice.lastOutputTrayLevelUpdate = printerDetails.lastOutputTrayLevelUpdate;
						} else {
							theDevice.printDevice.lastOutputTrayLevelUpdate = new Timestamp(new Date().getTime());
						}
					} finally {
						theDevice.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				// Builds the new alert list outside the lock and takes the write lock only to
				// merge it into the device's alerts.
				if (theDevice.updateOptions.alerts) {
					try {
						DeviceAlertList newAlerts = new DeviceAlertList(theDevice);
						for (DeviceAlert deviceAlert : printerDetails.alerts) {
							deviceAlert.setParent(theDevice);
							deviceAlert.updateDeviceId(theDevice.deviceId);
							// An alertTime of -1, or a failed time calculation, falls back to the
							// current time, so every alert has a real time.
							if (deviceAlert.alertTime != -1L) {
								try {
									deviceAlert.calculateAlertTime();
								} catch (Exception e) {
									deviceAlert.alertRealTime = new Timestamp(new Date().getTime());
								}
							} else {
								deviceAlert.alertRealTime = new Timestamp(new Date().getTime());
							}
							deviceAlert.updateTimestamp();
							newAlerts.add(deviceAlert);
						}

						// Taken after the loop; the finally still releases it if building an alert
						// throws before this line.
						theDevice.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

						theDevice.printDevice.alerts.updateAlerts(newAlerts, ConfigManager.getCurrentConfig().getAgentId(),
							null, false, null, LogHandler.getHandler(LogManager.logger).logLocalAgent);

						theDevice.printDevice.lastAlertsUpdate = new Timestamp(new Date().getTime());

					} finally {
						theDevice.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				// Maps the agent's status code to printer, device and error status; the isOnline
				// check afterwards overrides the result.
				if (theDevice.updateOptions.status) {
					try {
						theDevice.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

						PJLStatusCodes pjlStatusCode = PJLStatusCodes.get(printerDetails.statusCode);
						// The error status is reset first so that codes which set no error, such
						// as BUSY or TONERLOW, leave it at 0.
						theDevice.printDevice.errorStatus = 0;
						theDevice.printDevice.firmwareVersion = printerDetails.firmware;

						if (StringUtils.isNullOrEmpty(theDevice.location)) {
							theDevice.location = printerDetails.location;
						} else if (ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite()) {
							theDevice.location = printerDetails.location;
						}

						if (StringUtils.isNullOrEmpty(theDevice.contact)) {
							theDevice.contact = printerDetails.comment;
						} else if (ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite()) {
							theDevice.contact = printerDetails.comment;
						}

						// Named codes are handled first; any other code is sorted by the range it
						// falls in.
						switch (pjlStatusCode) {

							case BUSY:
								theDevice.printDevice.printerStatus = PrinterStatus.printing.getValue();
								theDevice.printDevice.deviceStatus = DeviceStatus.running.getValue();
								break;

							case OFFLINE:
								theDevice.printDevice.printerStatus = PrinterStatus.offline.getValue();
								theDevice.printDevice.deviceStatus = DeviceStatus.offline.getValue();
								break;

							case ONLINE:
								theDevice.printDevice.printerStatus = PrinterStatus.idle.getValue();
								theDevice.printDevice.deviceStatus = DeviceStatus.running.getValue();
								break;

							case POWERSAFE:
								theDevice.printDevice.printerStatus = PrinterStatus.idle.getValue();
								theDevice.printDevice.deviceStatus = DeviceStatus.running.getValue();
								break;

							// TONERLOW leaves printer and device status as they were, with the
							// error status already reset to 0.
							case TONERLOW:
								break;

							default:
								// Ranges are half-open by thousands. For example 41500 gives
								// other/warning/noPaper, 42010 gives idle/warning/jammed, 55000
								// gives idle/down/serviceRequested, and 36000 falls through to
								// unknown for all three.
								if ((printerDetails.statusCode >= 35000) && (printerDetails.statusCode < 36000)) {
									theDevice.printDevice.printerStatus = PrinterStatus.other.getValue();
									theDevice.printDevice.deviceStatus = DeviceStatus.warning.getValue();
									theDevice.printDevice.errorStatus = PrinterErrorStatus.offline.getValue();
								} else if ((printerDetails.statusCode >= 40000) && (printerDetails.statusCode < 41000)) {
									theDevice.printDevice.printerStatus = PrinterStatus.other.getValue();
									theDevice.printDevice.deviceStatus = DeviceStatus.warning.getValue();
									theDevice.printDevice.errorStatus = PrinterErrorStatus.offline.getValue();
								} else if ((printerDetails.statusCode >= 41000) && (printerDetails.statusCode < 42000)) {
									theDevice.printDevice.printerStatus = PrinterStatus.other.getValue();
									theDevice.printDevice.deviceStatus = DeviceStatus.warning.getValue();
									theDevice.printDevice.errorStatus = PrinterErrorStatus.noPaper.getValue();
								} else if ((printerDetails.statusCode >= 42000) && (printerDetails.statusCode < 43000)) {
									theDevice.printDevice.printerStatus = PrinterStatus.idle.getValue();
									theDevice.printDevice.deviceStatus = DeviceStatus.warning.getValue();
									theDevice.printDevice.errorStatus = PrinterErrorStatus.jammed.getValue();
								} else if ((printerDetails.statusCode >= 43000) && (printerDetails.statusCode < 44000)) {
									theDevice.printDevice.printerStatus = PrinterStatus.other.getValue();
									theDevice.printDevice.deviceStatus = DeviceStatus.warning.getValue();
									theDevice.printDevice.errorStatus = PrinterErrorStatus.noPaper.getValue();
								} else if ((printerDetails.statusCode >= 44000) && (printerDetails.statusCode < 45000)) {
									theDevice.printDevice.printerStatus = PrinterStatus.idle.getValue();
									theDevice.printDevice.deviceStatus = DeviceStatus.warning.getValue();
									theDevice.printDevice.errorStatus = PrinterErrorStatus.jammed.getValue();
								} else if ((printerDetails.statusCode >= 50000) && (printerDetails.statusCode < 60000)) {
									theDevice.printDevice.printerStatus = PrinterStatus.idle.getValue();
									theDevice.printDevice.deviceStatus = DeviceStatus.down.getValue();
									theDevice.printDevice.errorStatus = PrinterErrorStatus.serviceRequested.getValue();
								} else {
									theDevice.printDevice.printerStatus = PrinterStatus.unknown.getValue();
									theDevice.printDevice.deviceStatus = DeviceStatus.unknown.getValue();
									theDevice.printDevice.errorStatus = PrinterErrorStatus.unknown.getValue();
								}
						}

						// An agent that reports the printer as not online forces offline, whatever
						// status code mapping came before.
						if (!printerDetails.isOnline) {
							theDevice.printDevice.deviceStatus = DeviceStatus.offline.getValue();
							theDevice.printDevice.printerStatus = PrinterStatus.offline.getValue();
						}

						if (printerDetails.lastDeviceStatusUpdate != null) {
							theDevice.printDevice.lastDeviceStatusUpdate = printerDetails.lastDeviceStatusUpdate;
						} else {
							theDevice.printDevice.lastDeviceStatusUpdate = new Timestamp(new Date().getTime());
						}

					} finally {
						theDevice.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}
			} else {
				// Null details come from an offline agent, so the device is marked offline and
				// unreachable without any other field changing.
				theDevice.printDevice.printerStatus = PrinterStatus.offline.getValue();
				theDevice.printDevice.deviceStatus = DeviceStatus.offline.getValue();
				theDevice.isReachable = false;
			}

		} finally {
			// Runs on every exit, including the early returns after MAC validation, after each
			// block has already released its own lock.
			theDevice.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
		}

		return;

	}

	/**
	 * The supply cleaner for the device's manufacturer normalizes the text first; the result is
	 * then trimmed and its separators rewritten.
	 */
	public String cleanTonerDescription(NetworkDevice theDevice, String inputDescription)
		throws XMLStreamException, IOException
	{
		String returnDescription = AgentManager.getInstance().getDefinitionHandler(
			ConfigManager.getCurrentConfig().getAgentId()).getSupplyCleaner().clean(
				inputDescription,
				theDevice.manufacturer);
		// Order matters: " : " is replaced before ": " and ":", so "Black : Toner;X" becomes
		// "Black Toner,X" and not "Black   Toner,X".
		return returnDescription.trim().replaceAll(";", ",").replaceAll(" : ", " ").replaceAll(
			": ",
			" ").replaceAll(":", " ");
	}

	/**
	 * Checks the device's identity using the serial number when both sides have one, otherwise the
	 * virtual MAC. It returns true on a match, records a first MAC when none is stored, and throws
	 * in every other case, setting the DeviceValidate bit on a mismatch.
	 */
	public boolean validateDeviceMacAddress(NetworkDevice theDevice, PrinterDetailInfo printerDetails)
		throws UnknownHostException, Exception
	{
		LogHandler.getHandler(LogManager.logger).logLocalAgent.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + theDevice.ipAddress);
		String tmpMacAddress = this.buildVirtualMac(printerDetails.deviceInstanceID);
		// The serial comparison ignores case and takes precedence, so a matching serial passes
		// even when the virtual MACs differ.
		if (!StringUtils.isNullOrEmpty(theDevice.printDevice.serialNo)
			&& (!StringUtils.isNullOrEmpty(printerDetails.serialNo))) {
			if ((printerDetails.serialNo.toUpperCase().equals(theDevice.printDevice.serialNo.toUpperCase()))) {
				theDevice.trackingWarningFlags &= ~TrackingWarningFlags.DeviceValidate.getValue();
				return true;
			} else {
				theDevice.trackingWarningFlags |= TrackingWarningFlags.DeviceValidate.getValue();
				throw new Exception(
					"SerialNo validation failed for device: " + theDevice.ipAddress + ". SerialNo expected: "
						+ theDevice.printDevice.serialNo
						+ " SerialNo received: " + printerDetails.serialNo,
					new MacValidateException(true, false,
					theDevice.printDevice.serialNo,
					printerDetails.serialNo)
				);
			}
		} else if (!StringUtils.isNullOrEmpty(tmpMacAddress)) {
			// A stored MAC must equal the virtual MAC exactly.
			if ((tmpMacAddress.equals(theDevice.macAddress)) && (!StringUtils.isNullOrEmpty(theDevice.macAddress))) {
				theDevice.trackingWarningFlags &= ~TrackingWarningFlags.DeviceValidate.getValue();
				return true;
			} else if (StringUtils.isNullOrEmpty(theDevice.macAddress)) {
				theDevice.macAddress = tmpMacAddress;
				theDevice.trackingWarningFlags &= ~TrackingWarningFlags.DeviceValidate.getValue();
				return true;
			} else {
				theDevice.trackingWarningFlags |= TrackingWarningFlags.DeviceValidate.getValue();
				throw new Exception(
					"Mac Address validation failed for device: " + theDevice.ipAddress + ". Mac expected: "
						+ theDevice.macAddress + " Mac received: "
						+ tmpMacAddress,
					new MacValidateException(true, false,
					theDevice.macAddress,
					tmpMacAddress)
				);
			}
		} else {
			// Thrown when neither a serial pair nor a virtual MAC is available; DeviceValidate is
			// not changed on this path.
			throw new Exception(
				"Mac Address validation not possible for device: " + theDevice.ipAddress
					+ ". Device updating will be suspended.",
				new MacValidateException(false, true, theDevice.macAddress, tmpMacAddress)
			);
		}
	}

	/**
	 * Returns the last three ampersand-separated segments joined by underscores, or an empty
	 * string when the id has fewer than three ampersands. For example "X&1&2&3" gives "1_2_3".
	 */
	public String buildVirtualMac(String deviceId) {
		String mac = "";
		// matches() must cover the whole id, which the leading .* allows.
		Matcher matcher = this.macPattern.matcher(deviceId);
		if (matcher.matches()) {
			mac = matcher.group(1).toString() + "_" + matcher.group(2).toString() + "_" + matcher.group(3).toString();
		}
		return mac;
	}

	/**
	 * Targets the address NetworkManager.getUpdatedIp resolves for the device, using this agent's
	 * SNMP config.
	 */
	public LocalAgentRequest getNewRequest(NetworkDevice theDevice) throws UnknownHostException {
		LocalAgentRequest newRequest = null;
		newRequest = new LocalAgentRequest(AgentManager.getInstance().getConfigHandler(this.agentId).getSnmpConfig());
		newRequest.setTarget((NetworkManager.getInstance().getUpdatedIp(theDevice)).getHostAddress());
		return newRequest;
	}

	/**
	 * InetAddress.getByName resolves a host name or parses a literal address, and throws
	 * UnknownHostException when it cannot be resolved.
	 */
	public LocalAgentRequest getNewRequest(String ip) throws UnknownHostException {
		LocalAgentRequest newRequest = null;
		newRequest = new LocalAgentRequest(AgentManager.getInstance().getConfigHandler(this.agentId).getSnmpConfig());
		newRequest.setTarget(InetAddress.getByName(ip).getHostAddress());
		return newRequest;
	}
}
