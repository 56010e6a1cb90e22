/*
 * Represents one alert read from a network print device and links it, through the parent
 * NetworkDevice, to the device's alert handling, filter and location settings and to the supply,
 * tray or cover it concerns. Static code sets sort alert codes into low, empty, waste, tray and
 * door alerts. The static predicates combine those sets with per-model custom codes from a
 * DeviceDefinition. getSupply resolves the affected supply from the group index, the alert text
 * and location rules; it may rewrite alertGroupIndex through fixGroupIndex while keeping the
 * previous value in alertGroupIndexOrig, which equals and the useAlertIndex location method read
 * back. checkSupplyLevel and checkTrayLevel then push the alert's low or empty state onto the
 * matching supply or input tray, and the instance methods that reach the device cast parent to
 * NetworkDevice, so parent must be one or null.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.log.LogManager;
import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.mapper.StoreMapper;
import components.core.device.alerts.AlertFilterEntry;
import components.core.device.alerts.AlertFilterSet;
import components.core.device.alerts.AlertHandlingEntry;
import components.core.device.alerts.AlertHandlingMethods;
import components.core.device.alerts.AlertHandlingSet;
import components.core.device.alerts.AlertLocationEntry;
import components.core.device.alerts.AlertLocationMethods;
import components.core.device.alerts.AlertLocationSet;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.AlertCodes;
import components.core.device.enums.AlertGroups;
import components.core.device.enums.AlertServerityLevels;
import components.core.device.enums.AlertTrainingLevels;
import components.core.device.list.TonerList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class DeviceAlert extends BaseParentObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every supply alert that signals a nearly used-up or nearly full unit; it equals the union of
	 * lowTonerSet, lowWasteSet and lowOtherSet plus the two subunit codes, so these sets must be
	 * edited together.
	 */
	public static @XmlTransient @JsonIgnore EnumSet<AlertCodes> lowSuppliesSet = EnumSet.of(
		    AlertCodes.markerDeveloperAlmostEmpty, AlertCodes.markerInkAlmostEmpty,
		    AlertCodes.markerOpcLifeAlmostOver, AlertCodes.markerPrintRibbonAlmostEmpty,
		    AlertCodes.markerTonerAlmostEmpty, AlertCodes.markerWasteInkReceptacleAlmostFull,
		    AlertCodes.markerWasteTonerReceptacleAlmostFull, AlertCodes.subunitAlmostEmpty,
		    AlertCodes.subunitAlmostFull);

	/**
	 * Counterpart of lowSuppliesSet for fully empty or full units: emptyTonerSet, emptyWasteSet
	 * and emptyOtherSet plus the subunit empty and full codes.
	 */
	public static @XmlTransient @JsonIgnore EnumSet<AlertCodes> emptySuppliesSet = EnumSet.of(
		    AlertCodes.markerDeveloperEmpty, AlertCodes.markerInkEmpty,
		    AlertCodes.markerOpcLifeOver, AlertCodes.markerPrintRibbonEmpty,
		    AlertCodes.markerTonerEmpty, AlertCodes.markerWasteInkReceptacleFull,
		    AlertCodes.markerWasteTonerReceptacleFull, AlertCodes.subunitEmpty,
		    AlertCodes.subunitFull);

	/**
	 * lowTonerSet and emptyTonerSet decide which alerts may use the single-color fallback in
	 * getSupply.
	 */
	public static @XmlTransient @JsonIgnore EnumSet<AlertCodes> lowTonerSet = EnumSet
			.of(AlertCodes.markerInkAlmostEmpty, AlertCodes.markerPrintRibbonAlmostEmpty,
			    AlertCodes.markerTonerAlmostEmpty);

	public static @XmlTransient @JsonIgnore EnumSet<AlertCodes> lowWasteSet = EnumSet.of(
	    AlertCodes.markerWasteInkReceptacleAlmostFull,
	    AlertCodes.markerWasteTonerReceptacleAlmostFull);

	/**
	 * Both waste receptacle stages, almost full and full, combined in one set.
	 */
	public static @XmlTransient @JsonIgnore EnumSet<AlertCodes> wasteSet = EnumSet
			.of(AlertCodes.markerWasteInkReceptacleAlmostFull,
			    AlertCodes.markerWasteTonerReceptacleAlmostFull, AlertCodes.markerWasteInkReceptacleFull,
			    AlertCodes.markerWasteTonerReceptacleFull);

	public static @XmlTransient @JsonIgnore EnumSet<AlertCodes> lowOtherSet = EnumSet
			.of(AlertCodes.markerDeveloperAlmostEmpty, AlertCodes.markerOpcLifeAlmostOver);

	/**
	 * Tray codes are kept out of the supply sets, so isLowLevelAlert and isEmptyLevelAlert only
	 * match a tray alert when a device definition registers it as a custom code.
	 */
	public static @XmlTransient @JsonIgnore EnumSet<AlertCodes> lowTraySet = EnumSet
			.of(AlertCodes.inputMediaSupplyLow);

	public static @XmlTransient @JsonIgnore EnumSet<AlertCodes> emptyTonerSet = EnumSet
			.of(AlertCodes.markerInkEmpty, AlertCodes.markerPrintRibbonEmpty,
			    AlertCodes.markerTonerEmpty);

	/**
	 * lowWasteSet and emptyWasteSet drive the waste fallback in getSupply and the waste rule at
	 * the start of checkSupplyLevel.
	 */
	public static @XmlTransient @JsonIgnore EnumSet<AlertCodes> emptyWasteSet = EnumSet
			.of(AlertCodes.markerWasteInkReceptacleFull, AlertCodes.markerWasteTonerReceptacleFull);

	public static @XmlTransient @JsonIgnore EnumSet<AlertCodes> emptyOtherSet = EnumSet
			.of(AlertCodes.markerDeveloperEmpty, AlertCodes.markerOpcLifeOver);

	public static @XmlTransient @JsonIgnore EnumSet<AlertCodes> emptyTraySet = EnumSet
			.of(AlertCodes.inputMediaSupplyEmpty);

	public static @XmlTransient @JsonIgnore EnumSet<AlertCodes> openDoorSet = EnumSet.of(
	    AlertCodes.coverOpen, AlertCodes.doorOpen, AlertCodes.interlockOpen);

	/**
	 * Each of these three predicates maps the numeric alertCode to its AlertCodes constant and
	 * tests membership in one set; a code that AlertCodes.get cannot map is contained in no
	 * EnumSet, so the result is false.
	 */
	public static boolean isDoorOpenAlert(DeviceAlert deviceAlert) {
		if (openDoorSet.contains(AlertCodes.get(deviceAlert.alertCode))) {
			return true;
		}
		return false;
	}

	public static boolean isLowTrayAlert(DeviceAlert deviceAlert) {
		if (lowTraySet.contains(AlertCodes.get(deviceAlert.alertCode))) {
			return true;
		}
		return false;
	}

	public static boolean isEmptyTrayAlert(DeviceAlert deviceAlert) {
		if (emptyTraySet.contains(AlertCodes.get(deviceAlert.alertCode))) {
			return true;
		}
		return false;
	}

	/**
	 * Built-in low codes are tested first; the device definition's custom low codes are consulted
	 * only when the code is not in lowSuppliesSet. manufacturer must be non-null whenever the code
	 * is in the set, because equalsIgnoreCase is called on it. tonerLevel is not read here.
	 */
	public static boolean isLowLevelAlert(final DeviceAlert deviceAlert,
			final DeviceDefinition deviceDefinition, final String manufacturer,
			TonerLevel tonerLevel) {
		if (lowSuppliesSet.contains(AlertCodes.get(deviceAlert.alertCode))) {
			// low level alerts of Samsung devices with a low severity are not counted
			if (manufacturer.equalsIgnoreCase("SAMSUNG")
			    && deviceAlert.alertLevel <= AlertServerityLevels.other.getValue()) {
				return false;
			}
			return true;
		}

		if (deviceDefinition != null) {
			if (deviceDefinition.getCustomLowLevelAlert(deviceAlert.alertCode) != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Same test as the four-argument overload but without the manufacturer and severity exception,
	 * so a low-severity alert from that manufacturer still counts as low here.
	 */
	public static boolean isLowLevelAlert(int alertCode, DeviceDefinition deviceDefinition) {
		if (lowSuppliesSet.contains(AlertCodes.get(alertCode))) {
			return true;
		}
		if (deviceDefinition != null) {
			if (deviceDefinition.getCustomLowLevelAlert(alertCode) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches built-in empty codes first and then the definition's custom empty codes. For the
	 * manufacturer checked below, tonerLevel and alertDescription are dereferenced, so both must
	 * be non-null for alerts from it.
	 */
	public static boolean isEmptyLevelAlert(final DeviceAlert deviceAlert,
			final DeviceDefinition deviceDefinition, final String manufacturer,
			TonerLevel tonerLevel) {
		if (emptySuppliesSet.contains(AlertCodes.get(deviceAlert.alertCode))) {
			// The exception needs all three conditions: that manufacturer, a supply level of
			// exactly -2 and the phrase in the lower-cased alert text; any other empty alert from
			// this manufacturer still counts.
			if (manufacturer.equalsIgnoreCase("EPSON")
			    && tonerLevel.tonerLevel == -2) {
				// ignore the alert if the ink supply is not recognized
				if (deviceAlert.alertDescription.toLowerCase().contains("cannot recognize ink supply")) {
					return false;
				}
			}
			return true;
		}
		if (deviceDefinition != null) {
			if (deviceDefinition.getCustomEmptyLevelAlert(deviceAlert.alertCode) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Code-only variant for callers without an alert object or level reading; no manufacturer
	 * exception applies.
	 */
	public static boolean isEmptyLevelAlert(int alertCode, DeviceDefinition deviceDefinition) {
		if (emptySuppliesSet.contains(AlertCodes.get(alertCode))) {
			return true;
		}
		if (deviceDefinition != null) {
			if (deviceDefinition.getCustomEmptyLevelAlert(alertCode) != null) {
				return true;
			}
		}
		return false;
	}

	public int alertId;
	public int originId = 0;
	public String deviceId;
	public String ticketId;
	public int alertIndex;
	public int alertCode = AlertCodes.unset.getValue();
	public int alertGroupIndex;
	/**
	 * Set by fixGroupIndex; while true, equals and the useAlertIndex location rule read
	 * alertGroupIndexOrig instead of the corrected alertGroupIndex.
	 */
	public boolean alertGroupIndexFixed = false;
	public int alertGroupIndexOrig = -99999;
	public String alertDescription;
	/**
	 * sysUpTime and alertTime are tick counts that calculateAlertTime multiplies by 10 to get
	 * milliseconds; a zero or negative value in either makes it fall back to the current time.
	 */
	public long sysUpTime;
	public long alertTime;
	/**
	 * Filled by calculateAlertTime; checkNotify reads it whenever a ticket delay is configured, so
	 * it must be set before that call.
	 */
	public @XmlJavaTypeAdapter(TimestampAdapter.class) Timestamp alertRealTime;
	public boolean alertReported = false;
	public @XmlJavaTypeAdapter(TimestampAdapter.class) Timestamp alertReportedTime;
	public boolean alertCleared = false;
	public int alertClearedCount = 0;

	public boolean alertByTrap = false;
	/**
	 * When false, checkAlertSend and checkTicketCreated report success without looking at the
	 * report or ticket state.
	 */
	public boolean notifyAlert = false;
	public long alertLifecount = -99999;
	public long clearLifecount = -99999;
	public int alertLevel = AlertServerityLevels.unset.getValue();
	public int alertTrainingLevel = AlertTrainingLevels.unset.getValue();
	public int alertGroup = AlertGroups.unset.getValue();
	public int alertLocation;
	public int trapType;

	public int privateTrapType;
	public String displayText;
	public @XmlJavaTypeAdapter(TimestampAdapter.class) Timestamp alertClearedTime;

	/**
	 * Last-change time of this record, moved forward by updateTimestamp and updateMaxTimestamp.
	 */
	public @XmlJavaTypeAdapter(TimestampAdapter.class) Timestamp recordTimestamp;

	/**
	 * No-argument constructor that frameworks creating instances reflectively, such as JAXB
	 * unmarshalling, can use.
	 */
	private DeviceAlert() {
		super();

	}

	public DeviceAlert(NetworkDevice device) {
		super(device);
	}

	/**
	 * Each of these three description getters maps the stored number through its enum and returns
	 * an empty string when the number has no constant, so JSON output never carries null for them.
	 */
	public @JsonProperty String alertLevelDesc() {
		AlertServerityLevels level = AlertServerityLevels.get(alertLevel);
		return level == null ? "" : level.getDisplayValue();
	}

	public @JsonProperty String alertTrainingLevelDesc() {
		AlertTrainingLevels trainingLevel = AlertTrainingLevels.get(alertTrainingLevel);
		return trainingLevel == null ? "" : trainingLevel.getDisplayValue();
	}

	public @JsonProperty String alertGroupDesc() {
		AlertGroups alertGroup = AlertGroups.get(this.alertGroup);
		return alertGroup == null ? "" : alertGroup.getDisplayValue();
	}

	/**
	 * Text priority: the device's handling entry locale text when non-empty, then the code's
	 * display value when alertDescription is empty, otherwise alertDescription itself. If the code
	 * is unknown and the description is empty, the raw description, possibly null, is returned.
	 */
	public @JsonProperty String alertCodeDesc() {
		String retVal = "";

		NetworkDevice dev = (NetworkDevice) parent;
		if (dev != null) {
			AlertHandlingSet alertSet = dev.getAlertSet();
			if (alertSet != null) {
				AlertHandlingEntry alertEntry = alertSet.getByAlertCode(alertCode);
				if (alertEntry != null) {
					retVal = alertEntry.alertLocale();
				}
				// The locale check sits inside the alert set test, so with no handling set the
				// method goes straight to the code translation.
				if (!StringUtils.isNullOrEmpty(retVal)) {
					return retVal;
				}
			}

		}

		// Translate AlertCodes
		AlertCodes code = AlertCodes.get(alertCode);
		if (code != null) {
			if (StringUtils.isNullOrEmpty(alertDescription)) {
				return code.getDisplayValue();
			}
		}
		return alertDescription;
	}

	/**
	 * A matching filter entry takes precedence over the handling entry for the alert code; with no
	 * device, or with neither entry, the alert is stored.
	 */
	public int getHandlingMethod() {
		NetworkDevice dev = (NetworkDevice) parent;
		if (dev != null) {
			AlertFilterEntry afe = getFilterEntry();
			if (afe != null) {
				return afe.filterMethod;
			}
			AlertHandlingEntry ae = getHandlingEntry();
			if (ae != null) {
				return ae.alertHandlingMethod;
			}
		}
		return AlertHandlingMethods.store.getValue();
	}

	/**
	 * Looks up the handling entry by alert code alone; null when there is no device or no alert
	 * set.
	 */
	public @JsonIgnore AlertHandlingEntry getHandlingEntry() {
		NetworkDevice dev = (NetworkDevice) parent;
		if (dev != null) {

			AlertHandlingSet alertSet = dev.getAlertSet();
			if (alertSet != null) {
				return alertSet.getByAlertCode(alertCode);
			}
		}
		return null;
	}

	/**
	 * Filter and location lookups match the whole alert plus the device model, unlike the handling
	 * lookup, which uses only the alert code.
	 */
	public @JsonIgnore AlertFilterEntry getFilterEntry() {
		NetworkDevice dev = (NetworkDevice) parent;
		if (dev != null) {

			AlertFilterSet alertFilterSet = dev.getAlertFilterSet();
			if (alertFilterSet != null) {
				return alertFilterSet.getByAlert(this, dev.model);
			}
		}
		return null;
	}

	public @JsonIgnore AlertLocationEntry getLocationEntry() {
		NetworkDevice dev = (NetworkDevice) parent;
		if (dev != null) {

			AlertLocationSet alertLocationSet = dev.getAlertLocationSet();
			if (alertLocationSet != null) {
				return alertLocationSet.getByAlert(this, dev.model);
			}
		}
		return null;
	}

	/**
	 * Returns true when nothing has to be sent, or when setReported has already marked the alert.
	 */
	public boolean checkAlertSend() {

		if (!notifyAlert) {
			return true;
		}
		return alertReported;
	}

	/**
	 * Treats the ticket as done when the alert needs no notification or a non-empty ticketId is
	 * present.
	 */
	public boolean checkTicketCreated() {

		if (!notifyAlert) {
			return true;
		}
		if (!StringUtils.isNullOrEmpty(ticketId)) {
			return true;
		}
		return false;
	}

	/**
	 * A null entry allows notification. Otherwise the entry must ask for tickets, and the alert's
	 * severity and training level must each pass moreRelevant against the entry's ticket
	 * thresholds.
	 */
	public boolean checkNotify(AlertHandlingEntry alertEntry) {
		if (alertEntry != null) {
			if (!alertEntry.createTicket) {
				return false;
			}
			if (!AlertServerityLevels.moreRelevant(alertLevel, alertEntry.ticketServerityLevel)) {
				return false;
			}
			if (!AlertTrainingLevels.moreRelevant(alertTrainingLevel,
			    alertEntry.ticketTrainingLevel)) {
				return false;
			}
			// ticketDelay is counted in hours from alertRealTime. Example: an alert at 10:00 with
			// a delay of 2 gives 12:00; at 11:30 that lies in the future, so the method returns
			// false, and from 12:00 on it returns true.
			if (alertEntry.ticketDelay != 0) {
				Calendar cal = Calendar.getInstance();
				Calendar now = Calendar.getInstance();
				now.setTime(new Date());
				cal.setTime(alertRealTime);
				cal.add(Calendar.HOUR, alertEntry.ticketDelay);
				if (cal.compareTo(now) > 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Builds the translated group name and, when the referenced unit is found, appends its
	 * description in parentheses, such as " (Tray 2)" for an input tray named Tray 2. Resolving a
	 * supply goes through getSupply, which can change alertGroupIndex.
	 */
	public String getSubUnitDesc() throws InterruptedException {
		String retVal = "";
		AlertGroups alertGroup = AlertGroups.get(this.alertGroup);
		retVal = ThreadLocalizer.getEnumLocalizer().translate(alertGroup);
		switch (alertGroup) {
		case cover:
			if (getCover() != null) {
				retVal += " (" + getCover().coverDescription + ")";
			}
			break;
		case input:
			InputTray input = getInput();
			if (input != null) {
				// A non-empty trayName is preferred; trayDesc is used only when the name is empty.
				if (!StringUtils.isNullOrEmpty(input.trayName)) {
					retVal += " (" + input.trayName + ")";
				} else if (!StringUtils.isNullOrEmpty(input.trayDesc)) {
					retVal += " (" + input.trayDesc + ")";
				}
			}
			break;
		case markerColorant:
		case markerSupplies:
			if (getSupply() != null) {
				retVal += " (" + getSupply().tonerDescription + ")";
			}
			break;
		case output:
			OutputTray output = getOutput();
			if (output != null) {
				if (!StringUtils.isNullOrEmpty(output.trayName)) {
					retVal += " (" + output.trayName + ")";
				} else if (!StringUtils.isNullOrEmpty(output.trayDesc)) {
					retVal += " (" + output.trayDesc + ")";
				}
			}
			break;
		default:
			break;
		}
		return retVal;
	}

	/**
	 * Acts only on an alert that is still active and whose input group index names the same tray
	 * as inputTray. The device and log parameters are not read.
	 */
	public void checkTrayLevel(NetworkDevice device, InputTray inputTray, Logger log)
			throws InterruptedException {
		InputTray input = getInput();
		int trayLowValue = ConfigManager.getCurrentConfig().getNotificationConfig()
				.getTrayLowThreshold();
		int trayEmptyValue = ConfigManager.getCurrentConfig().getNotificationConfig()
				.getTrayEmptyThreshold();
		if (input != null) {
			if (input.trayIndex == inputTray.trayIndex) {
				if (!alertCleared) {
					if (isLowTrayAlert(this)) {
						// Caps the tray at the configured threshold. Example: a low threshold of
						// 10 and a tray reporting 40 percent gives setLevelByPercent(10), while a
						// tray already at 5 percent keeps its value. A negative trayLevel is also
						// replaced by the threshold.
						if (inputTray.trayPercentLevel > trayLowValue || inputTray.trayLevel < 0) {
							inputTray.setLevelByPercent(trayLowValue);
						}
					}
					if (isEmptyTrayAlert(this)) {
						if (inputTray.trayPercentLevel > trayEmptyValue || inputTray.trayLevel < 0) {
							inputTray.setLevelByPercent(trayEmptyValue);
						}
					}
				}
			}
		}
	}

	/**
	 * Applies this alert's low or empty meaning to toner when the alert resolves to that same
	 * supply. level is the reading for toner, colorantLevel an optional second reading whose
	 * percentage may replace a threshold value, and devDef can switch the feature off or add
	 * custom codes. The changes run under the supply's write lock, which the finally block
	 * releases.
	 */
	public void checkSupplyLevel(NetworkDevice device, Toner toner, TonerLevel level,
			TonerLevel colorantLevel, DeviceDefinition devDef, Logger log)
					throws InterruptedException {
		if (AgentManager.getInstance().isSubAgent()) {
			// Ignore on SubAgent
			return;
		}

		// The SNMP logger is the default; a non-null log argument replaces it.
		Logger log1 = LogHandler.getHandler(LogManager.logger).logSnmp;
		if (log != null) {
			log1 = log;
		}
		// Device definitions flagged with isNoLevelByAlert skip all alert-based level changes.
		if (devDef != null) {
			if (devDef.isNoLevelByAlert()) {
				return;
			}
		}
		AlertCodes code = AlertCodes.get(alertCode);
		Toner supply = getSupply();
		// A waste alert that names no supply applies to the waste toner being checked.
		if (supply == null && (lowWasteSet.contains(code) || emptyWasteSet.contains(code))) {
			if (toner.isWasteSupply()) {
				supply = toner;
			}
		}

		// Only the supply whose index equals that of the toner being checked is changed; an alert
		// for another supply leaves everything untouched.
		if (supply != null) {
			if (supply.tonerIndex == toner.tonerIndex) {
				try {
					supply.getWriteLock(log1);
					// Flags before any change, compared at the end to decide whether the timestamp
					// and the log lines are needed.
					boolean isLow = supply.isTonerLevelLow;
					boolean isEmpty = supply.isTonerLevelEmpty;
					// Stays true unless a branch hands the level to the supply's own check
					// methods; the closing log lines are written only while it is true.
					boolean isIntermediateLevel = true;
					if (level != null) {
						// The branches below depend on whether the reading is valid for this
						// supply and, if so, whether it was interpolated.
						boolean isSupply = supply.checkTonerLevelValid(level);
						if (isSupply) {
							if (level.tonerLevel == -3) {
								// with this option a level of -3 only counts if it is interpolated
								if (ConfigManager.getCurrentConfig().getSnmpConfig()
										.isAlertOrderLevelMinus3()) {
									isSupply = level.interpolated;
								}
							}
						}
						if (isSupply) {
							if (level.interpolated) {
								// A cleared empty alert on an interpolated reading sets the level
								// to full, treating the supply as replaced, and then reruns the
								// supply's own empty and low checks.
								if (alertCleared) {
									// The write lock is dropped around these supply calls and
									// taken again afterward, so it is held once more when the
									// finally block releases it.
									supply.releaseWriteLock(log1);
									if (DeviceAlert.isEmptyLevelAlert(this, devDef,
									    device.manufacturer, level)) {
										level.setFullLevel(supply);
										try {
											supply.setActualLevel(level.tonerLevel, false, level, false);
										} catch (Exception ex) {
											AgentErrorHandler.handleException(ex, device);
										}
										supply.levelByAlert = true;
										if (device != null) {
											log1.info("Alert based Supply Change" + "detected for device: "
											    + device.getDeviceLogShort() + " interpolated Supply: "
											    + supply.tonerDescription);
										}
									}
									supply.checkTonerLevelEmpty(level, log1);
									supply.checkTonerLevelLow(level, log1);
									supply.getWriteLock(log1);
								} else {
									// An active alert on an interpolated reading overwrites the
									// level with the configured alert percentage, the low value
									// for low alerts and the empty value for empty alerts, and
									// sets the flags directly.
									if (DeviceAlert.isLowLevelAlert(this, devDef, device.manufacturer,
									    level)) {
										level.setLevelByPercent(ConfigManager.getCurrentConfig()
												.getSnmpConfig().getLevelAlertLow(), supply);
										try {
											supply.setActualLevel(level.tonerLevel, false, level, false);
										} catch (Exception ex) {
											AgentErrorHandler.handleException(ex, device);
										}
										supply.isTonerLevelLow = true;
										supply.levelByAlert = true;
									}
									if (DeviceAlert.isEmptyLevelAlert(this, devDef, device.manufacturer,
									    level)) {
										level.setLevelByPercent(ConfigManager.getCurrentConfig()
												.getSnmpConfig().getLevelAlertEmpty(), supply);
										try {
											supply.setActualLevel(level.tonerLevel, false, level, false);
										} catch (Exception ex) {
											AgentErrorHandler.handleException(ex, device);
										}
										supply.isTonerLevelLow = true;
										supply.isTonerLevelEmpty = true;
										supply.levelByAlert = true;
									}
								}
							} else {
								if (alertCleared) {
									supply.releaseWriteLock(log1);
									supply.checkTonerLevelEmpty(level, log1);
									supply.checkTonerLevelLow(level, log1);
									supply.getWriteLock(log1);
									supply.levelByAlert = true;
									isIntermediateLevel = false;
								} else {

									if (DeviceAlert.isLowLevelAlert(this, devDef, device.manufacturer,
									    level)) {
										// For a valid measured reading, the alert pulls the level
										// to the order threshold only when the measured value is
										// still on the wrong side of it. Example for a supply that
										// gets used: threshold 20, a reading of 35 percent and a
										// colorant reading of 12 give 12; with no colorant reading
										// the result is 20. Other fill types are mirrored: the
										// reading must be below the threshold, and a higher
										// colorant reading wins.
										int alertLevelT = toner.getTonerOrderThresholdValue();
										if (toner.tonerFillingType == FillingTypes.getsUsed.getValue()) {
											if (level.tonerPercentLevel > toner.getTonerOrderThresholdValue()) {
												int otherLevelT = alertLevelT;
												if (colorantLevel != null) {
													if (colorantLevel.tonerPercentLevel < toner
															.getTonerOrderThresholdValue()) {
														otherLevelT = colorantLevel.tonerPercentLevel;
													}
												}
												level.tonerPercentLevel = otherLevelT;
												supply.levelByAlert = true;
												// The low state is then decided by
												// toner.checkTonerLevelLow on the adjusted reading,
												// outside the lock, and isIntermediateLevel becomes
												// false so the alert log line below is not written.
												supply.releaseWriteLock(log1);

												toner.checkTonerLevelLow(level, log1);
												supply.getWriteLock(log1);
												isIntermediateLevel = false;
											}
										} else {
											if (level.tonerPercentLevel < toner
													.getTonerOrderThresholdValue()) {
												int otherLevelT = alertLevelT;
												if (colorantLevel != null) {
													if (colorantLevel.tonerPercentLevel > toner
															.getTonerOrderThresholdValue()) {
														otherLevelT = colorantLevel.tonerPercentLevel;
													}
												}
												level.tonerPercentLevel = otherLevelT;
												supply.levelByAlert = true;
												supply.releaseWriteLock(log1);

												toner.checkTonerLevelLow(level, log1);
												supply.getWriteLock(log1);
												isIntermediateLevel = false;
											}
										}
									}
									// The empty alert uses the change threshold in the same way,
									// but sets the low and empty flags here instead of calling the
									// supply's checks.
									if (DeviceAlert.isEmptyLevelAlert(this, devDef, device.manufacturer,
									    level)) {
										int alertLevelT = toner.getTonerChangeThresholdValue();
										if (toner.tonerFillingType == FillingTypes.getsUsed.getValue()) {
											if (level.tonerPercentLevel > toner.getTonerChangeThresholdValue()) {
												int otherLevelT = alertLevelT;
												if (colorantLevel != null) {
													if (colorantLevel.tonerPercentLevel < toner
															.getTonerChangeThresholdValue()) {
														otherLevelT = colorantLevel.tonerPercentLevel;
													}
												}
												level.tonerPercentLevel = otherLevelT;
												supply.isTonerLevelLow = true;
												supply.isTonerLevelEmpty = true;
												supply.levelByAlert = true;
											}
										} else {
											if (level.tonerPercentLevel < toner
													.getTonerChangeThresholdValue()) {
												int otherLevelT = alertLevelT;
												if (colorantLevel != null) {
													if (colorantLevel.tonerPercentLevel > toner
															.getTonerChangeThresholdValue()) {
														otherLevelT = colorantLevel.tonerPercentLevel;
													}
												}
												level.tonerPercentLevel = otherLevelT;
												supply.isTonerLevelLow = true;
												supply.isTonerLevelEmpty = true;
												supply.levelByAlert = true;
											}
										}
									}
								}
							}
						} else {
							// When the reading is not valid for this supply, a cleared alert
							// reruns the supply's checks, while an active alert writes a
							// percentage derived from the configured alert levels.
							if (alertCleared) {
								supply.releaseWriteLock(log1);
								supply.checkTonerLevelEmpty(level, log1);
								supply.checkTonerLevelLow(level, log1);
								supply.getWriteLock(log1);
								supply.levelByAlert = true;
							} else {
								if (DeviceAlert.isLowLevelAlert(this, devDef, device.manufacturer,
								    level)) {
									// The percentage is stored in the supply's fill direction.
									// Example: an alert low value of 10 stays 10 for a supply that
									// gets used and becomes 90 for one that gets filled; a
									// colorant reading below 10, or above 90 for other fill types,
									// replaces it.
									int low = ConfigManager.getCurrentConfig().getSnmpConfig()
											.getLevelAlertLow();
									if (toner.tonerFillingType == FillingTypes.getsFilled.getValue()) {
										low = 100 - low;
									}
									int otherLevel = low;
									if (colorantLevel != null) {
										if (toner.tonerFillingType == FillingTypes.getsUsed.getValue()) {
											if (colorantLevel.tonerPercentLevel < ConfigManager
													.getCurrentConfig().getSnmpConfig().getLevelAlertLow()) {
												otherLevel = colorantLevel.tonerPercentLevel;
											}
										} else {
											if (colorantLevel.tonerPercentLevel > 100
													- ConfigManager.getCurrentConfig().getSnmpConfig()
															.getLevelAlertLow()) {
												otherLevel = colorantLevel.tonerPercentLevel;
											}
										}
									}
									level.tonerPercentLevel = otherLevel;
									supply.isTonerLevelLow = true;
									supply.levelByAlert = true;
								}
								if (DeviceAlert.isEmptyLevelAlert(this, devDef, device.manufacturer,
								    level)) {
									// Same derivation with the configured empty value; both the
									// low and the empty flags are set.
									int empty = ConfigManager.getCurrentConfig().getSnmpConfig()
											.getLevelAlertEmpty();
									if (toner.tonerFillingType == FillingTypes.getsFilled.getValue()) {
										empty = 100 - empty;
									}
									int otherLevel = empty;
									if (colorantLevel != null) {
										if (toner.tonerFillingType == FillingTypes.getsUsed.getValue()) {
											if (colorantLevel.tonerPercentLevel < ConfigManager
													.getCurrentConfig().getSnmpConfig()
													.getLevelAlertEmpty()) {
												otherLevel = colorantLevel.tonerPercentLevel;
											}
										} else {
											if (colorantLevel.tonerPercentLevel > 100
													- ConfigManager.getCurrentConfig().getSnmpConfig()
															.getLevelAlertEmpty()) {
												otherLevel = colorantLevel.tonerPercentLevel;
											}
										}
									}
									level.tonerPercentLevel = otherLevel;
									supply.isTonerLevelLow = true;
									supply.isTonerLevelEmpty = true;
									supply.levelByAlert = true;
								}
							}
						}
					} else {

						// Without a reading the flags follow the alert directly: a cleared alert
						// clears them and an active one sets them, and an empty alert changes the
						// low flag as well.
						if (alertCleared) {
							if (DeviceAlert.isLowLevelAlert(this, devDef, device.manufacturer,
							    level)) {
								supply.isTonerLevelLow = false;
							}
							if (DeviceAlert.isEmptyLevelAlert(this, devDef, device.manufacturer,
							    level)) {
								supply.isTonerLevelEmpty = false;
								supply.isTonerLevelLow = false;
							}
						} else {
							if (DeviceAlert.isLowLevelAlert(this, devDef, device.manufacturer,
							    level)) {
								supply.isTonerLevelLow = true;
							}
							if (DeviceAlert.isEmptyLevelAlert(this, devDef, device.manufacturer,
							    level)) {
								supply.isTonerLevelEmpty = true;
								supply.isTonerLevelLow = true;
							}
						}
					}
					// A change of either flag refreshes the supply's timestamp.
					if (isLow != supply.isTonerLevelLow || isEmpty != supply.isTonerLevelEmpty) {
						supply.updateTimestamp();
					}
					// Logs only a transition to low caused by this alert; when the level was
					// handed to the supply's checks, isIntermediateLevel is false and nothing is
					// logged here.
					if (supply.isTonerLevelLow && supply.levelByAlert && isIntermediateLevel) {
						if (isLow != supply.isTonerLevelLow) {
							if (device != null) {
								if (log1 != null) {
									log1.info("SupplyLevel (" + (level != null ? level.tonerPercentLevel : "") + "/"
									    + supply.getTonerOrderThresholdValue()
									    + ") changed by Alert to low for device: "
									    + device.getDeviceLogShort() + " Supply: " + supply.tonerIndex + " - "
									    + supply.tonerDescription);
								}
							}
						}
					}
					if (supply.isTonerLevelEmpty && supply.levelByAlert && isIntermediateLevel) {
						if (isEmpty != supply.isTonerLevelEmpty) {
							if (device != null) {
								if (log1 != null) {
									log1.info("SupplyLevel (" + (level != null ? level.tonerPercentLevel : "") + "/"
									    + supply.getTonerChangeThresholdValue()
									    + ")  changed by Alert to empty for device: "
									    + device.getDeviceLogShort() + " Supply: " + supply.tonerIndex + " - "
									    + supply.tonerDescription);
								}
							}
						}
					}
				} finally {
					supply.releaseWriteLock(log1);
				}
			}
		} else {
			// With no resolved supply, a low or empty supply alert on an active device only sets
			// notifyAlert from the unknown-supply ticket setting and refreshes this alert's
			// timestamp.
			if (alertGroup == AlertGroups.markerSupplies.getValue()
			    || alertGroup == AlertGroups.markerColorant.getValue()) {
				if (!device.inactive) {
					if (DeviceAlert.isLowLevelAlert(this, devDef, device.manufacturer, level)
					    || DeviceAlert.isEmptyLevelAlert(this, devDef, device.manufacturer, level)) {
						notifyAlert = ConfigManager.getCurrentConfig().getNotificationConfig()
								.isDoUnknownSupplyTicketNotification();
						updateTimestamp();
					}
				}
			} else {
				if (alertGroup == AlertGroups.marker.getValue()) {
					// special handling of marker alerts for Lexmark devices
					if (device.isManufacturer("lexmark") && !device.inactive) {
						if (DeviceAlert.isLowLevelAlert(this, devDef, device.manufacturer, level)
						    || DeviceAlert.isEmptyLevelAlert(this, devDef, device.manufacturer,
								    level)) {
							notifyAlert = ConfigManager.getCurrentConfig().getNotificationConfig()
									.isDoUnknownSupplyTicketNotification();
							updateTimestamp();
						}
					}
				}
			}
		}
	}

	/**
	 * Records a corrected group index. Each change copies the index held just before it into
	 * alertGroupIndexOrig, so after two corrections that field holds the first corrected value.
	 * fixType is only written to the log, which is skipped on the server site.
	 */
	public void fixGroupIndex(int alertGroupIndexNew, int fixType, NetworkDevice device) {
		Logger log1 = null;
		if (alertGroupIndex != alertGroupIndexNew) {
			if (!AgentManager.getInstance().isServerSite()) {
				log1 = LogHandler.getHandler(LogManager.logger).logSnmp;
			}

			alertGroupIndexOrig = alertGroupIndex;
			alertGroupIndex = alertGroupIndexNew;
			alertGroupIndexFixed = true;

			if (log1 != null) {
				log1.info("Alert GroupIndex corrected from: " + alertGroupIndexOrig + " to: "
				    + alertGroupIndex + " by FixType: " + fixType + " for device: "
				    + device.getDeviceLogShort() + " Alert: " + alertCode + "-" + alertDescription);
			}
		}
	}

	/**
	 * Resolves the supply this alert refers to in stages: group index and alert text, location
	 * entry rules, an alert-code type check, a single-color fallback and a waste fallback. retries
	 * records which stage decided: 0 when the plain index lookup stands, 1 to 6 for the searches,
	 * 10 when a type check drops the supply and 11 for a location rule; it is passed to
	 * fixGroupIndex as fixType. A found supply with a different index rewrites alertGroupIndex, so
	 * later calls start from the corrected index.
	 */
	public @XmlTransient Toner getSupply() throws InterruptedException {
		int fixedByType = 0;
		int retries = 0;
		Toner supply = null;
		NetworkDevice dev = (NetworkDevice) parent;
		if (dev == null) {
			return supply;
		}
		if (dev.printDevice == null) {
			return supply;
		}
		AlertCodes code = AlertCodes.get(alertCode);
		if (alertGroup == AlertGroups.markerSupplies.getValue()) {
			// An index of -1 or lower means the device gave no index.
			if (alertGroupIndex <= -1) {
				// no group index given: look up the supply by the color named in the alert text
				if (alertLevel != AlertServerityLevels.other.getValue()
				    && alertLevel != AlertServerityLevels.unset.getValue()
				    && alertLevel != AlertServerityLevels.unknownServerityLevel.getValue()
				    && alertTrainingLevel != AlertTrainingLevels.noInterventionRequired.getValue()) {
					if (!StringUtils.isNullOrEmpty(alertDescription)) {
						TonerColors color = TonerColors.getFromText(
								TonerColors.translateColorString(alertDescription.toLowerCase()));
						// An alert whose text names no known color resolves nothing here. Text
						// containing " imaging" or " opc" asks for the OPC supply of that color;
						// otherwise a supply of that color from the colored toner set is taken.
						if (color != TonerColors.unknownColor) {
							int type = -1;
							if (alertDescription.toLowerCase().contains(" imaging")) {
								type = TonerTypes.opc.getValue();
							}
							if (alertDescription.toLowerCase().contains(" opc")) {
								type = TonerTypes.opc.getValue();
							}
							if (type > -1) {
								supply = dev.printDevice.toners.getByColorAndType(color.getValue(), type);
							} else {
								supply = dev.printDevice.toners.getByColorAndType(color.getValue(),
										Toner.coloredTonerSet);
							}

							retries = 4;
						}
					}
				}
			} else {
				// check if the supply found by the group index matches the alert text
				supply = dev.printDevice.toners.getByIndex(alertGroupIndex);
				if (!StringUtils.isNullOrEmpty(alertDescription)) {
					// With index 1, the color named in the text is looked up, and a supply of that
					// color with another index replaces the indexed one.
					if (supply != null && alertGroupIndex == 1) {
						TonerColors color = TonerColors.getFromText(
								TonerColors.translateColorString(alertDescription.toLowerCase()));
						if (color != TonerColors.unknownColor) {
							Toner found = null;
							int type = -1;
							if (alertDescription.toLowerCase().contains(" imaging")) {
								type = TonerTypes.opc.getValue();
							}
							if (alertDescription.toLowerCase().contains(" opc")) {
								type = TonerTypes.opc.getValue();
							}
							if (type > -1) {
								found = dev.printDevice.toners.getByColorAndType(color.getValue(), type);
							} else {
								found = dev.printDevice.toners.getByColorAndType(color.getValue(),
										Toner.coloredTonerSet);
							}

							if (found != null) {
								if (found.tonerIndex != alertGroupIndex) {
									supply = found;
									retries = 1;
								}
							}
						}
					} else if (supply != null && (dev.isManufacturer("canon")
					    || dev.isManufacturer("brother") || dev.isManufacturer("samsung"))) {
						TonerColors color = TonerColors.getFromText(
								TonerColors.translateColorString(alertDescription.toLowerCase()));
						if (color != TonerColors.unknownColor) {
							Toner found = null;
							int type = -1;
							if (alertDescription.toLowerCase().contains(" imaging")) {
								type = TonerTypes.opc.getValue();
							}
							if (alertDescription.toLowerCase().contains(" opc")) {
								type = TonerTypes.opc.getValue();
							}
							if (type > -1) {
								found = dev.printDevice.toners.getByColorAndType(color.getValue(), type);
							} else {
								found = dev.printDevice.toners.getByColorAndType(color.getValue(),
										Toner.coloredTonerSet);
							}

							if (found != null) {
								if (found.tonerIndex != alertGroupIndex) {
									supply = found;
									retries = 2;
								}
							}
						}

					} else if (dev.isManufacturer("lexmark")) {
						// For the manufacturer checked here, the text is searched only when it
						// does not already match the indexed supply's description. The last
						// keyword tested wins: " developer" over " photoconductor" over "
						// cartridge", so "cyan cartridge photoconductor" asks for the OPC type.
						// Without a known color, the supply list's getByAlertText search is used
						// instead.
						if (!supplyMatchesAlertText(supply)) {
							TonerColors color = TonerColors.getFromText(
									TonerColors.translateColorString(alertDescription.toLowerCase()));
							if (color != TonerColors.unknownColor) {
								Toner found = null;
								int type = -1;
								if (alertDescription.toLowerCase().contains(" cartridge")) {
									type = TonerTypes.toner.getValue();
								}
								if (alertDescription.toLowerCase().contains(" photoconductor")) {
									type = TonerTypes.opc.getValue();
								}
								if (alertDescription.toLowerCase().contains(" developer")) {
									type = TonerTypes.other.getValue();
								}
								if (type > -1) {
									found = dev.printDevice.toners.getByColorAndType(color.getValue(),
											type);
								} else {
									found = dev.printDevice.toners.getByColorAndType(color.getValue(),
											Toner.coloredTonerSet);
								}

								if (found != null) {
									if (found.tonerIndex != alertGroupIndex) {
										supply = found;
										retries = 2;
									}
								}
							} else {
								Toner found = null;
								found = dev.printDevice.toners.getByAlertText(alertDescription);
								if (found != null) {
									if (found.tonerIndex != alertGroupIndex) {
										supply = found;
										retries = 2;
									}
								}
							}
						}
					} else if (dev.isManufacturer("hp")) {
						// Subunit full alerts at the two listed locations move to the first filled
						// waste toner supply, else the first filled waste ink supply, else the
						// first filled cleaner unit.
						if (code == AlertCodes.subunitAlmostFull
						    || code == AlertCodes.subunitFull) {
							if ((alertLocation == 10214) || (alertLocation == 40314)) {
								TonerList supplyList = dev.printDevice.toners.getByTypeAndDirection(
								    TonerTypes.wasteToner, FillingTypes.getsFilled);
								if (supplyList.size() == 0) {
									supplyList = dev.printDevice.toners.getByTypeAndDirection(
									    TonerTypes.wasteInk, FillingTypes.getsFilled);
								}
								if (supplyList.size() == 0) {
									supplyList = dev.printDevice.toners.getByTypeAndDirection(
									    TonerTypes.cleanerUnit, FillingTypes.getsFilled);
								}
								if (supplyList.size() > 0) {
									Toner found = supplyList.get(0);
									if (found != null) {
										if (found.tonerIndex != alertGroupIndex) {
											supply = found;
											retries = 3;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// A location entry overrides the search: useAlertIndex returns to the index as received,
		// setIndex uses the entry's own index, allowFoundIndex keeps the found supply, and ignore
		// returns null at once. The first three set fixedByType, which skips the type checks
		// below.
		AlertLocationEntry alertLocationEntry = getLocationEntry();
		if (alertLocationEntry != null) {
			if (alertLocationEntry.locationMethod == AlertLocationMethods.useAlertIndex.getValue()) {
				retries = 11;
				fixedByType = 1;
				if (alertGroupIndexFixed) {
					supply = dev.printDevice.toners.getByIndex(alertGroupIndexOrig);
				} else {
					supply = dev.printDevice.toners.getByIndex(alertGroupIndex);
				}
			} else if (alertLocationEntry.locationMethod == AlertLocationMethods.allowFoundIndex
					.getValue()) {
				retries = 11;
				fixedByType = 1;
			} else if (alertLocationEntry.locationMethod == AlertLocationMethods.setIndex
					.getValue()) {
				retries = 11;
				fixedByType = 1;
				supply = dev.printDevice.toners.getByIndex(alertLocationEntry.alertGroupIndex);
			} else if (alertLocationEntry.locationMethod == AlertLocationMethods.ignore
					.getValue()) {
				retries = 11;
				fixedByType = 0;
				supply = null;
				return supply;
			}

		}

		// drop a supply whose type does not fit the alert code
		if (supply != null) {
			// AlertCodes.isAllowedType decides whether the supply's type and fill direction fit
			// the code; a misfit drops the supply.
			if (fixedByType == 0) {
				if (!AlertCodes.isAllowedType(code, TonerTypes.get(supply.tonerType),
				    FillingTypes.get(supply.tonerFillingType))) {
					supply = null;
					retries = 10;
				}
			}
		}
		// Only alerts with a meaningful severity and training level may use the single-color
		// fallback and its type check.
		if (alertGroup == AlertGroups.markerSupplies.getValue()) {
			if (alertLevel == AlertServerityLevels.other.getValue()
			    || alertLevel == AlertServerityLevels.unset.getValue()
			    || alertLevel == AlertServerityLevels.unknownServerityLevel.getValue()
			    || alertTrainingLevel == AlertTrainingLevels.noInterventionRequired.getValue()) {
				// no more alert relevant
			} else {
				// single color device: use its only colored supply
				if (supply == null) {
					// A device whose process and spot color counts add up to one is treated as
					// having a single colored supply, so an unresolved low or empty toner alert is
					// assigned to the first entry of the colored set.
					if (dev.printDevice.numberOfProcessColors
							+ dev.printDevice.numberOfSpotColors == 1) {
						if (lowTonerSet.contains(code)) {
							TonerList tonerList = dev.printDevice.toners
									.getByTypeSet(Toner.coloredTonerSet);
							if (tonerList.size() > 0) {
								supply = tonerList.get(0);
							}
						} else if (emptyTonerSet.contains(code)) {
							TonerList tonerList = dev.printDevice.toners
									.getByTypeSet(Toner.coloredTonerSet);
							if (tonerList.size() > 0) {
								supply = tonerList.get(0);
							}
						}
						if (supply != null) {
							retries = 5;
						}
					}
				}

				if (supply != null) {
					if (fixedByType == 0) {
						if (!AlertCodes.isAllowedType(code, TonerTypes.get(supply.tonerType),
						    FillingTypes.get(supply.tonerFillingType))) {
							supply = null;
							retries = 10;
						}
					}
				}
			}
		}

		// Still-unresolved waste alerts, almost full or full, take the first supply in the waste
		// toner set.
		if (supply == null) {
			if (lowWasteSet.contains(code)) {
				TonerList tonerList = dev.printDevice.toners.getByTypeSet(Toner.wasteTonerSet);
				if (tonerList.size() > 0) {
					supply = tonerList.get(0);
				}
			} else if (emptyWasteSet.contains(code)) {
				TonerList tonerList = dev.printDevice.toners.getByTypeSet(Toner.wasteTonerSet);
				if (tonerList.size() > 0) {
					supply = tonerList.get(0);
				}
			}
			if (supply != null) {
				retries = 6;
			}
			if (supply != null) {
				if (fixedByType == 0) {
					if (!AlertCodes.isAllowedType(code, TonerTypes.get(supply.tonerType),
					    FillingTypes.get(supply.tonerFillingType))) {
						supply = null;
						retries = 10;
					}
				}
			}
		}

		// Only a resolved supply updates the index; an unresolved alert keeps its group index.
		if (supply != null) {
			fixGroupIndex(supply.tonerIndex, retries, dev);
		}
		return supply;
	}

	/**
	 * Returns true when the alert text contains the supply description, contains the description's
	 * color- and type-translated form, or when the alert text translated the same way contains it.
	 * Null or empty text on either side yields false.
	 */
	private boolean supplyMatchesAlertText(Toner supply) {
		if (supply != null) {
			if (!StringUtils.isNullOrEmpty(supply.tonerDescription)) {
				if (!StringUtils.isNullOrEmpty(alertDescription)) {
					String supTextLow = supply.tonerDescription.toLowerCase();
					String alertLow = alertDescription.toLowerCase();
					// Hyphens become spaces on both sides first, so "photo-conductor" and "photo
					// conductor" compare equal.
					supTextLow = supTextLow.replaceAll("-", " ");
					alertLow = alertLow.replaceAll("-", " ");
					if (alertLow.contains(supTextLow)) {
						return true;
					}
					// compare with color and type names translated
					String supTypeCode = TonerTypes.translateTypeString(
							TonerColors.translateColorString(supTextLow));
					if (alertLow.contains(supTypeCode)) {
						return true;
					}

					String alertToSupText = TonerTypes.translateTypeString(
							TonerColors.translateColorString(alertLow));
					if (alertToSupText.contains(supTypeCode)) {
						return true;
					}

				}
			}
		}

		return false;
	}

	/**
	 * Each of these three lookups returns a unit only when alertGroup is the matching group, and
	 * reads the current alertGroupIndex.
	 */
	public @XmlTransient InputTray getInput() throws InterruptedException {
		NetworkDevice dev = (NetworkDevice) parent;
		if (dev == null) {
			return null;
		}
		if (dev.printDevice == null) {
			return null;
		}
		if (alertGroup == AlertGroups.input.getValue()) {
			return dev.printDevice.inputTrays.getByIndex(alertGroupIndex);
		}
		return null;
	}

	public @XmlTransient OutputTray getOutput() throws InterruptedException {
		NetworkDevice dev = (NetworkDevice) parent;
		if (dev == null) {
			return null;
		}
		if (dev.printDevice == null) {
			return null;
		}
		if (alertGroup == AlertGroups.output.getValue()) {
			return dev.printDevice.outputTrays.getByIndex(alertGroupIndex);
		}
		return null;
	}

	public @XmlTransient Cover getCover() throws InterruptedException {
		NetworkDevice dev = (NetworkDevice) parent;
		if (dev == null) {
			return null;
		}
		if (dev.printDevice == null) {
			return null;
		}
		if (alertGroup == AlertGroups.cover.getValue()) {
			return dev.printDevice.covers.getByIndex(alertGroupIndex);
		}
		return null;
	}

	public void updateDeviceId(String newDeviceId) {
		deviceId = newDeviceId;
	}

	/**
	 * Dates the alert by taking the current time minus sysUpTime as the boot time and adding
	 * alertTime. Example: sysUpTime 360000 ticks is 3,600,000 ms, one hour, and alertTime 180000
	 * ticks is 30 minutes, so the alert lies 30 minutes in the past. A result in the future is
	 * clamped to now.
	 */
	public void calculateAlertTime() {
		if (sysUpTime > 0 && alertTime > 0) {
			long devUpTimeMillis = alertTime * 10;
			long agentUpTimeMillis = sysUpTime * 10;
			long bootTimeMillis = new Date().getTime() - agentUpTimeMillis;
			long alertTimeMillis = bootTimeMillis + devUpTimeMillis;

			alertRealTime = new Timestamp(alertTimeMillis);
			if (alertRealTime.after(new Date())) {
				alertRealTime = new Timestamp(new Date().getTime());
			}
		} else {
			// Without both tick counts the alert is dated to the moment of this call.
			alertRealTime = new Timestamp(new Date().getTime());
		}
	}

	public void updateTimestamp() {
		recordTimestamp = new Timestamp(new Date().getTime());
	}

	/**
	 * Keeps the later of the stored and the given timestamp; a null argument is ignored, and a
	 * null stored value takes the given one.
	 */
	public void updateMaxTimestamp(Timestamp newTimestamp) {
		if (newTimestamp == null) {
			return;
		}
		if (recordTimestamp == null) {
			recordTimestamp = newTimestamp;
		} else {
			if (recordTimestamp.before(newTimestamp)) {
				recordTimestamp = newTimestamp;
			}
		}
	}

	/**
	 * Marks the alert as reported now and refreshes recordTimestamp; from then on checkAlertSend
	 * returns true.
	 */
	public void setReported() {
		alertReportedTime = new Timestamp(new Date().getTime());
		alertReported = true;
		updateTimestamp();
	}

	/**
	 * Compares code, group, received group index, severity, location and, only when both sides
	 * have text, the description without regard to case. The argument must be a DeviceAlert, since
	 * it is cast directly.
	 */
	@Override
	public boolean equals(Object t) {
		DeviceAlert tempAlert = (DeviceAlert) t;
		boolean isEqual = true;
		isEqual &= tempAlert.alertCode == alertCode;
		isEqual &= tempAlert.alertGroup == alertGroup;
		int alertGroupIndexCheck = 0;
		int tempAlertGroupIndexCheck = 0;
		// Corrected indexes are compared by their original value, so an alert fixed by getSupply
		// still equals a freshly read copy. Example: received with index 1 and corrected to 3, it
		// still matches a new alert with index 1.
		if (alertGroupIndexFixed) {
			alertGroupIndexCheck = alertGroupIndexOrig;
		} else {
			alertGroupIndexCheck = alertGroupIndex;
		}
		if (tempAlert.alertGroupIndexFixed) {
			tempAlertGroupIndexCheck = tempAlert.alertGroupIndexOrig;
		} else {
			tempAlertGroupIndexCheck = tempAlert.alertGroupIndex;
		}

		isEqual &= tempAlertGroupIndexCheck == alertGroupIndexCheck;
		isEqual &= tempAlert.alertLevel == alertLevel;
		isEqual &= tempAlert.alertLocation == alertLocation;
		// A missing description on either side does not make the alerts differ.
		if (!StringUtils.isNullOrEmpty(tempAlert.alertDescription)
		    && !StringUtils.isNullOrEmpty(alertDescription)) {
			isEqual &= (tempAlert.alertDescription.compareToIgnoreCase(alertDescription) == 0);
		}
		return isEqual;

	}

	/**
	 * Lists only the alert's content fields; ids, timestamps and state flags are left out.
	 */
	@Override
	public String toString() {
		return "DeviceAlert [alertIndex=" + alertIndex + ", alertCode=" + alertCode
		    + ", alertGroupIndex=" + alertGroupIndex + ", alertDescription=" + alertDescription
		    + ", alertTime=" + alertTime + ", alertRealTime=" + alertRealTime + ", alertLevel="
		    + alertLevel + ", alertTrainingLevel=" + alertTrainingLevel + ", alertGroup="
		    + alertGroup + ", alertLocation=" + alertLocation + ", trapType=" + trapType
		    + ", privateTrapType=" + privateTrapType + "]";
	}

	/**
	 * Delegates the copy to BeanUtils.copyObject; the reflection exceptions it declares propagate
	 * to the caller.
	 */
	public void copyTo(Object t) throws IllegalAccessException, NoSuchFieldException {
		BeanUtils.copyObject(this, t, true);
	}

}
