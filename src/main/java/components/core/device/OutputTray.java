/*
 * Holds the reported state of one output tray of a device as a stored record mapped to XML and
 * JSON. Enumerated attributes are kept as int codes, each with a description getter exposed only
 * to JSON. update copies descriptive data, updateLevel copies levels and status, and calcTrayLevel
 * derives trayPercentLevel by subtracting the level ratio from 100. recordTimestamp, set by
 * updateTimestamp, decides needsSync.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.core.device.enums.CapacityUnitTypes;
import components.core.device.enums.DeliveryOrientationTypes;
import components.core.device.enums.MediaUnitTypes;
import components.core.device.enums.OutputTrayTypes;
import components.core.device.enums.StackingOrderTypes;
import components.core.device.enums.TrayStatus;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class OutputTray implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String deviceId;
	public String trayId;
	public int trayIndex;
	/**
	 * Numeric value of an OutputTrayTypes constant; trayTypDesc maps it to display text.
	 */
	public int trayTyp = OutputTrayTypes.unset.getValue();

	@JsonProperty
	public String trayTypDesc()
	{
		return OutputTrayTypes.get(trayTyp).getDisplayValue();
	}

	public int trayStackingOrder = StackingOrderTypes.unset.getValue();

	@JsonProperty
	public String trayStackingOrderDesc()
	{
		return StackingOrderTypes.get(trayStackingOrder).getDisplayValue();
	}

	public int trayDeliveryOrientation = DeliveryOrientationTypes.unset.getValue();

	@JsonProperty
	public String trayDeliveryOrientationDesc()
	{
		return DeliveryOrientationTypes.get(trayDeliveryOrientation).getDisplayValue();
	}

	public int trayCapacityUnitType = CapacityUnitTypes.unset.getValue();

	@JsonProperty
	public String trayCapacityUnitDesc()
	{
		return CapacityUnitTypes.get(trayCapacityUnitType).getDisplayValue();
	}

	public String trayName = "";
	public String trayDesc = "";
	/**
	 * -99999 marks a level as unknown, and calcLevel passes it on unchanged.
	 */
	public int trayMaxLevel = -99999;
	public int trayLevel = -99999;
	public int trayPercentLevel = -99999;
	public int trayStatus = TrayStatus.unset.getValue();

	@JsonProperty
	public String trayStatusDesc()
	{
		String substatus = TrayStatus.getSubStatus(trayStatus).getDisplayValue();
		// The sub status is appended as " / sub" only when its text is not null or empty.
		return TrayStatus.getMainStatus(trayStatus).getDisplayValue() + (StringUtils.isNullOrEmpty(substatus) ? "" : (" / " + substatus));
	}

	public int trayDimensionUnitType = MediaUnitTypes.unset.getValue();
	public String trayVendorName = "";
	public String trayModel = "";
	public String trayVersion = "";
	public String traySerialNo = "";
	public int trayDimMaxX = -99999;
	public int trayDimMaxY = -99999;
	public int trayDimMinX = -99999;
	public int trayDimMinY = -99999;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	public void updateDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public void updateTimestamp()
	{
		recordTimestamp = new Timestamp((new Date()).getTime());
	}

	public void updateMaxTimestamp(Timestamp otherTimestamp)
	{
		// recordTimestamp must already be set, or this throws; the later time is kept.
		if (recordTimestamp.before(otherTimestamp))
			recordTimestamp = otherTimestamp;
	}

	public void calcTrayLevel()
	{
		trayPercentLevel = calcLevel();
	}

	/**
	 * Same code handling as the input tray except that -3 gives 0 and -100 gives 90. The normal
	 * case is 100 minus the ratio, truncated: 150 of 500 gives 70, and 1 of 3 gives 66.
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
						return 0;
					case -99999:
						return -99999;
					case -100:
						return 90;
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
		return (int) (100.0 - (((double) trayLevel / (double) trayMaxLevel) * 100));
	}

	/**
	 * Copies descriptive data only; levels, status and timestamps stay as they are. Stacking order
	 * and delivery orientation are copied here and again by updateLevel.
	 */
	public void update(OutputTray outputTray)
	{
		this.trayTyp = outputTray.trayTyp;
		this.trayName = outputTray.trayName;
		this.trayDesc = outputTray.trayDesc;
		this.trayStackingOrder = outputTray.trayStackingOrder;
		this.trayDeliveryOrientation = outputTray.trayDeliveryOrientation;
		this.trayCapacityUnitType = outputTray.trayCapacityUnitType;
		this.trayDimensionUnitType = outputTray.trayDimensionUnitType;
		this.trayVendorName = outputTray.trayVendorName;
		this.trayModel = outputTray.trayModel;
		this.trayVersion = outputTray.trayVersion;
		this.traySerialNo = outputTray.traySerialNo;
		this.trayDimMaxX = outputTray.trayDimMaxX;
		this.trayDimMaxY = outputTray.trayDimMaxY;
		this.trayDimMinX = outputTray.trayDimMinX;
		this.trayDimMinY = outputTray.trayDimMinY;
	}

	public void updateLevel(OutputTray outputTray)
	{
		this.trayMaxLevel = outputTray.trayMaxLevel;
		this.trayLevel = outputTray.trayLevel;
		// Unlike the input tray, the percentage is copied as given, so calcTrayLevel must run
		// afterwards to derive it from the new levels.
		this.trayPercentLevel = outputTray.trayPercentLevel;
		this.trayStackingOrder = outputTray.trayStackingOrder;
		this.trayDeliveryOrientation = outputTray.trayDeliveryOrientation;
		this.trayStatus = outputTray.trayStatus;
	}

	/**
	 * True when forced, with no cutoff, with no record time, or with a record time strictly after
	 * olderThen.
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
}
