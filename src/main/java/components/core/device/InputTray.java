/*
 * Holds the reported state of one input tray of a network device as a stored record mapped to XML
 * and JSON, and decides when a low or empty level should be notified. update copies descriptive
 * data and updateLevel copies raw levels and status from a freshly read tray. calcTrayLevel turns
 * those levels into trayPercentLevel, which isTrayLow and isTrayEmpty compare with the agent's
 * notification thresholds. needsLowLevelNotify and needsEmptyLevelNotify combine these checks with
 * the reported flags and their times, so a notice repeats only after the level has recovered and
 * the renotify interval has passed. recordTimestamp drives needsSync.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.core.device.enums.CapacityUnitTypes;
import components.core.device.enums.InputTrayTypes;
import components.core.device.enums.MediaUnitTypes;
import components.core.device.enums.TrayStatus;
import components.core.device.list.DeviceAlertList;
import components.core.error.AgentErrorHandler;
import components.core.manager.AgentManager;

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
@JsonIgnoreProperties(ignoreUnknown = true)
public class InputTray implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Tray types that isAutoFeed accepts; only trays of these types can ever need a low or empty
	 * notification. It is kept out of XML and JSON output.
	 */
	@XmlTransient @JsonIgnore
	public static EnumSet<InputTrayTypes> autoFeed = EnumSet.of(InputTrayTypes.sheetFeedAutoNonRemovableTray, InputTrayTypes.sheetFeedAutoRemovableTray, InputTrayTypes.continuousRoll, InputTrayTypes.continuousFanFold);
	public String agentId;
	public String deviceId;
	public String trayId;
	public int trayIndex;
	/**
	 * Stores the numeric value of an InputTrayTypes constant; trayTypDesc maps it back to display
	 * text for JSON only.
	 */
	public int trayTyp = InputTrayTypes.unset.getValue();

	@JsonProperty
	public String trayTypDesc()
	{
		return InputTrayTypes.get(trayTyp).getDisplayValue();
	}

	public String trayName = "";
	public String trayDesc = "";
	public String trayMediaType = "";
	public String trayMediaColor = "";
	public String trayMediaName = "";
	public int trayCapacityUnitType = CapacityUnitTypes.unset.getValue();

	@JsonProperty
	public String trayCapacityUnitDesc()
	{
		return CapacityUnitTypes.get(trayCapacityUnitType).getDisplayValue();
	}

	/**
	 * -99999 marks a level as unknown: calcLevel passes it on, and isTrayLow and isTrayEmpty never
	 * match an unknown percentage.
	 */
	public int trayMaxLevel = -99999;
	public int trayLevel = -99999;
	public int trayPercentLevel = -99999;
	public int trayStatus = TrayStatus.unset.getValue();

	@JsonProperty
	public String trayStatusDesc()
	{
		// When the sub status text is null or empty only the main status is shown, otherwise the
		// two are joined as "main / sub".
		String substatus = TrayStatus.getSubStatus(trayStatus).getDisplayValue();
		return TrayStatus.getMainStatus(trayStatus).getDisplayValue() + (StringUtils.isNullOrEmpty(substatus) ? "" : (" / " + substatus));
	}

	public int trayDimensionUnitType = MediaUnitTypes.unset.getValue();
	public String trayVendorName = "";
	public String trayModel = "";
	public String trayVersion = "";
	public String traySerialNo = "";
	public int trayDimMaxX = -99999;
	public int trayDimMaxY = -99999;
	public int trayDimChoosenX = -99999;
	public int trayDimChoosenY = -99999;
	/**
	 * Set outside this class; validateTrayLowReported clears this flag and its time again.
	 */
	public boolean trayLowReported = false;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp trayLowReportedTime;
	public boolean trayEmptyReported = false;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp trayEmptyReportedTime;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	public void updateTimestamp()
	{
		recordTimestamp = new Timestamp((new Date()).getTime());
	}

	public void updateMaxTimestamp(Timestamp otherTimestamp)
	{
		// recordTimestamp must already be set, or this throws; the later of the two times is kept.
		if (recordTimestamp.before(otherTimestamp))
			recordTimestamp = otherTimestamp;
	}

	/**
	 * Kept private so other code must supply agentId, which every threshold lookup in this class
	 * uses.
	 */
	private InputTray()
	{
	}

	public InputTray(String agentId)
	{
		this.agentId = agentId;
	}

	public void updateDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public void setLevelByPercent(int percent)
	{
		// Example: trayMaxLevel 500 and percent 40 give 500 / 100.0 * 40 = 200 for trayLevel,
		// truncated toward zero.
		trayLevel = (int) ((trayMaxLevel / 100.0) * percent);
		trayPercentLevel = percent;
		updateTimestamp();
	}

	public void calcTrayLevel(NetworkDevice device, Logger taLogger) throws InterruptedException
	{
		// Computed before the alert checks so that checkTrayLevel sees the current percentage.
		trayPercentLevel = calcLevel();
		if (device.printDevice != null)
		{
			DeviceAlertList emptyTrayAlerts = device.printDevice.alerts.getEmptyTrayAlerts();
			DeviceAlertList lowTrayAlerts = device.printDevice.alerts.getLowTrayAlerts();
			// Alerts from getCleared(true) are checked before those from getCleared(false); empty
			// alerts come first in the first pair and low alerts first in the second.
			for (DeviceAlert deviceAlert : emptyTrayAlerts.getCleared(true))
			{
				try
				{
					deviceAlert.checkTrayLevel(device, this, taLogger);
				}
				catch (Exception ex)
				{
					// Each alert has its own try, so one failing check is passed to the error
					// handler and the remaining alerts are still checked.
					AgentErrorHandler.handleException(taLogger, ex, device, true);
				}
			}
			for (DeviceAlert deviceAlert : lowTrayAlerts.getCleared(true))
			{
				try
				{
					deviceAlert.checkTrayLevel(device, this, taLogger);
				}
				catch (Exception ex)
				{
					AgentErrorHandler.handleException(taLogger, ex, device, true);
				}
			}
			for (DeviceAlert deviceAlert : lowTrayAlerts.getCleared(false))
			{
				try
				{
					deviceAlert.checkTrayLevel(device, this, taLogger);
				}
				catch (Exception ex)
				{
					AgentErrorHandler.handleException(taLogger, ex, device, true);
				}
			}
			for (DeviceAlert deviceAlert : emptyTrayAlerts.getCleared(false))
			{
				try
				{
					deviceAlert.checkTrayLevel(device, this, taLogger);
				}
				catch (Exception ex)
				{
					AgentErrorHandler.handleException(taLogger, ex, device, true);
				}
			}
		}
		// Recomputed so trayPercentLevel matches the level fields as they stand after the alert
		// checks.
		trayPercentLevel = calcLevel();
	}

	/**
	 * Negative levels are codes: -1, -2 and -99999 give unknown (-99999), -3 gives 100, -100 gives
	 * 10 and any other negative gives 0. With trayMaxLevel 0 a level from 0 to 100 is taken as a
	 * percentage already; otherwise a non-positive maximum gives 0. The normal case truncates the
	 * ratio, for example 150 of 500 gives 30.
	 */
	private int calcLevel()
	{
		if (trayMaxLevel <= 0 || trayLevel < 0)
		{
			if (trayLevel < 0)
			{
				switch (trayLevel)
				{
					case -1:
					case -2:
						return -99999;
					case -3:
						return 100;
					case -99999:
						return -99999;
					case -100:
						return 10;
					default:
						break;
				}
			}
			else if (trayLevel >= 0 && trayLevel <= 100 && trayMaxLevel == 0)
			{
				return trayLevel;
			}
			return 0;
		}
		return (int) (((double) trayLevel / (double) trayMaxLevel) * 100);
	}

	/**
	 * Copies descriptive fields only; ids, levels, status, reported flags and timestamps stay as
	 * they are.
	 */
	public void update(InputTray inputTray)
	{
		this.trayTyp = inputTray.trayTyp;
		this.trayName = inputTray.trayName;
		this.trayDesc = inputTray.trayDesc;
		this.trayMediaType = inputTray.trayMediaType;
		this.trayMediaColor = inputTray.trayMediaColor;
		this.trayMediaName = inputTray.trayMediaName;
		this.trayCapacityUnitType = inputTray.trayCapacityUnitType;
		this.trayDimensionUnitType = inputTray.trayDimensionUnitType;
		this.trayVendorName = inputTray.trayVendorName;
		this.trayModel = inputTray.trayModel;
		this.trayVersion = inputTray.trayVersion;
		this.traySerialNo = inputTray.traySerialNo;
		this.trayDimMaxX = inputTray.trayDimMaxX;
		this.trayDimMaxY = inputTray.trayDimMaxY;
		this.trayDimChoosenX = inputTray.trayDimChoosenX;
		this.trayDimChoosenY = inputTray.trayDimChoosenY;
	}

	/**
	 * trayPercentLevel is not copied, so calcTrayLevel must run afterwards for the percentage to
	 * match.
	 */
	public void updateLevel(InputTray inputTray)
	{
		this.trayMaxLevel = inputTray.trayMaxLevel;
		this.trayLevel = inputTray.trayLevel;
		this.trayStatus = inputTray.trayStatus;
	}

	/**
	 * True when forced, when there is no cutoff, when the record was never stamped, or when it was
	 * stamped strictly after olderThen; an equal time returns false.
	 */
	public boolean needsSync(boolean force, Timestamp olderThen)
	{
		if (force)
			return true;
		else if (olderThen == null)
			return true;
		else if (recordTimestamp == null)
			return true;
		else if (recordTimestamp.compareTo(olderThen) > 0)
			return true;
		return false;
	}

	public boolean isAutoFeed()
	{
		if (autoFeed.contains(InputTrayTypes.get(trayTyp)))
			return true;
		return false;
	}

	/**
	 * Only auto-feed trays whose maximum is above the configured minimum qualify. The
	 * expired-report reset runs first so a recovered tray can be notified again. Returning true
	 * does not set trayLowReported.
	 */
	public boolean needsLowLevelNotify()
	{
		if (!isAutoFeed())
			return false;
		if (trayMaxLevel <= AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTrayNotifyMinLevelMax())
			return false;
		validateTrayLowReported();
		if (isTrayLow() && !trayLowReported)
			return true;
		return false;
	}

	public boolean needsEmptyLevelNotify()
	{
		if (!isAutoFeed())
			return false;
		if (trayMaxLevel <= AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTrayNotifyMinLevelMax())
			return false;
		validateTrayEmptyReported();
		if (isTrayEmpty() && !trayEmptyReported)
			return true;
		return false;
	}

	private void validateTrayLowReported()
	{
		// Clears the report only while the tray is not low and the renotify interval has passed;
		// for example, a report at 10:00 with 6 hours is cleared on the first call after 16:00.
		if (trayLowReported && trayLowReportedTime != null && !isTrayLow())
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(trayLowReportedTime);
			cal.add(Calendar.HOUR, AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTrayRenotifyAfterHours());
			if (cal.before(Calendar.getInstance()))
			{
				trayLowReportedTime = null;
				trayLowReported = false;
			}
		}
	}

	private void validateTrayEmptyReported()
	{
		// Same reset rule as validateTrayLowReported, applied to the empty report.
		if (trayEmptyReported && trayEmptyReportedTime != null && !isTrayEmpty())
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(trayEmptyReportedTime);
			cal.add(Calendar.HOUR, AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTrayRenotifyAfterHours());
			if (cal.before(Calendar.getInstance()))
			{
				trayEmptyReportedTime = null;
				trayEmptyReported = false;
			}
		}
	}

	public boolean isTrayLow()
	{
		// Without a notification config a tray is never low.
		if (AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig() == null)
			return false;
		// At or below the low threshold counts as low unless the tray is empty, so the two states
		// never overlap; with low 20 and empty 0, a percentage of 15 is low and 0 is only empty.
		if (trayPercentLevel != -99999 && trayPercentLevel <= AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTrayLowThreshold())
			return !isTrayEmpty();
		return false;
	}

	public boolean isTrayEmpty()
	{
		if (AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig() == null)
			return false;
		// Empty needs exact equality with the threshold; a percentage below a non-zero threshold
		// does not count.
		if (trayPercentLevel != -99999 && trayPercentLevel == AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTrayEmptyThreshold())
			return true;
		return false;
	}
}
