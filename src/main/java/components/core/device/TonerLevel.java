/*
 * Holds one reading of a device supply's level: the raw level, its maximum, a derived percentage,
 * page counters, status flags and timestamps, bound to XML in a fixed element order and marked as
 * a store entity. calcTonerLevel turns the raw level into a percentage by the toner's unit type,
 * swaps negative status codes for configured values, and can estimate the level from print
 * counters counted since the last toner change. setLevelByPercent, setFullLevel and
 * isCompleteEmptyOrFull read percentages through the toner's filling type. The agentId given to
 * the constructor picks the config and store handlers used while estimating. -99999 marks an
 * unknown value throughout.
 */
package components.core.device;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.enums.FillingTypes;
import components.common.mapper.StoreMapper;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.TonerLevelTypes;
import components.core.device.enums.TonerUnitTypes;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * propOrder sets the XML element order and lists every public field, so a new public field has to
 * be added here too, since JAXB rejects a propOrder that leaves out a mapped property.
 */
@XmlRootElement
@StoreMapper.Entity
@XmlType(propOrder = { 
		"tonerId",
		"tonerLevelId",
		"deviceId",
		"tonerLevelType",
		"tonerMaxLevel",
		"tonerLevel", 
		"tonerPercentLevel",
		"levelLifecount",
		"interpolated",
		"incCleared",
		"incClearedManual",
		"changeSuppressed",
		"orderSuppressed",
		"changeInitiated",
		"orderInitiated",
		
		"tonerLevelDate",
		"tonerLevelCheckDate",
		"recordTimestamp",
		"estimatedDays",
		"tonerSerialNo",
		"levelMonocount",
		"levelColorcount",
		"manual",
		"originId"
		})
public class TonerLevel extends ReadWriteLockObject implements Serializable {
	
	private static final long	serialVersionUID	= 1L;
	
	public String			tonerId; 
	public  int			tonerLevelId	= 0;
	public int			originId 				= 0;
	public String			deviceId;
	
	public 	int			tonerLevelType		= TonerLevelTypes.normal.getValue();
	// -99999 means not reported, while -100 and -2 to -5 are status codes that calcTonerLevel
	// resolves through getFixedLevel or by estimating.
	public int			tonerMaxLevel		= -99999;
	public int			tonerLevel			= -99999;
	public int			tonerPercentLevel	= -99999;
	public long			levelLifecount		= -99999;
	public long			levelMonocount		= -99999;
	public long			levelColorcount		= -99999;
	public boolean		interpolated		= false;
	
	public boolean		incCleared			= false;
	public boolean		incClearedManual	= false;
	public boolean		changeSuppressed	= false;
	public boolean		orderSuppressed		= false;
	public boolean		changeInitiated		= false;
	public boolean		orderInitiated		= false;
	public boolean		manual				= false;
	public int			estimatedDays		= -99998;
	
	public String		tonerSerialNo;

	// The adapter handles java.sql.Timestamp, which JAXB cannot bind on its own.
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	tonerLevelDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	tonerLevelCheckDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	recordTimestamp;
	
	public void updateDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public void updateTonerId(String tonerId) {
		this.tonerId = tonerId;
	}

	public void updateTimestamp() {
		recordTimestamp = new Timestamp(new Date().getTime());
	}
	
	// Moves recordTimestamp forward only, never back; recordTimestamp must already be set, because
	// before is called on it.
	public void updateMaxTimestamp(Timestamp newTimestamp) {
		if (recordTimestamp.before(newTimestamp))
			recordTimestamp = newTimestamp;
	}

	public void updateLevelDate() {
		tonerLevelDate = new Timestamp(new Date().getTime());
	}
	
	public void updateCheckDate() {
		tonerLevelCheckDate = new Timestamp(new Date().getTime());
	}
	
	
	
	// Recomputes tonerPercentLevel from the current tonerLevel and tonerMaxLevel, and may
	// overwrite both when it estimates. interpolated is cleared first so an earlier estimate does
	// not carry over.
	public void calcTonerLevel(DeviceDefinition deviceDef, Toner toner) throws Exception {
		
		TonerUnitTypes tonerType = TonerUnitTypes.get(toner.tonerUnitType);
		
		interpolated = false;
		
		boolean forceInterpolate = false;
		
		SupplyPart part = toner.getPart();
		
		if (part != null)
			forceInterpolate = part.forceInterpolate;
		
		// Percent-type units: a maximum of -2 is read as 100. A maximum above 100 is scaled, e.g.
		// max 200 and level 50 give 100/200*50 = 25; otherwise the level is already the
		// percentage.
		switch (tonerType) {
		case unknown:
		case unset:
		case unknownTonerUnitType:
			tonerPercentLevel = -99999; break;
		case other:
		case percent:
			if (tonerMaxLevel == -2)
				tonerMaxLevel = 100;
			// The status-code value from getFixedLevel is only a fallback; the estimate below can
			// still replace it when the level is -2 or -3.
			if (tonerLevel >= -100 && tonerLevel <= -2)
				tonerPercentLevel = getFixedLevel(deviceDef, toner, tonerLevel); 
			else if(tonerLevel == -99999)
				tonerPercentLevel = -99999;
			else if (tonerMaxLevel > 100)
				tonerPercentLevel = (int) (100.0 / (double) tonerMaxLevel * (double) tonerLevel);
			else
				tonerPercentLevel = tonerLevel;
			break;
		// Counted units such as pages: scaled by a positive maximum, e.g. max 5000 and level 1250
		// give 25. With no usable maximum, a level up to 100 is taken as a percentage; anything
		// else stays unknown.
		default:
			if (tonerLevel >= -100 && tonerLevel <= -2)
				tonerPercentLevel = getFixedLevel(deviceDef, toner, tonerLevel); 
			else if(tonerLevel == -99999)
				tonerPercentLevel = -99999;
			else if (tonerMaxLevel > 0)
				tonerPercentLevel = (int) (100.0 / (double) tonerMaxLevel * (double) tonerLevel);
			else if ( (tonerMaxLevel == -99999 || tonerMaxLevel == -2) && tonerLevel <= 100)
				tonerPercentLevel = tonerLevel;
			else
				tonerPercentLevel = -99999;
		}
		
		
		// Pages or sheets with a maximum of -2 or -3 but a real level: the level is set to the
		// part's full page reach, so the reading shows as full.
		if (tonerType == TonerUnitTypes.impressions || tonerType == TonerUnitTypes.sheets) {
			if ( (tonerMaxLevel == -2 || tonerMaxLevel == -3) && tonerLevel >= 0 && part != null && part.allowInterpolate && part.supplyPagesReach > 0) {
				tonerLevel = part.supplyPagesReach;
				tonerPercentLevel = (int) (100.0 / part.supplyPagesReach * tonerLevel);
				interpolated = true;
			} 
		} 
		
		// estimate the level from the pages printed since the last toner change
		if ( (tonerLevel == -3 && 
			  AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isInterpolateLevelMinus3()) ||
			   tonerLevel == -2 || forceInterpolate) {
		
			// Estimating needs a part that allows it and has a positive page reach; otherwise the
			// switch result stands.
			if (part != null && part.allowInterpolate && part.supplyPagesReach > 0) {
				PrintCounter oldCounters = null;
				PrintCounter newCounters = null;
				// The change's insertCounterId points to the stored counter snapshot taken when
				// the toner was put in.
				TonerChange change = toner.tonerChanges.getMaxUnChanged();

				if (change != null) {
					oldCounters = AgentManager.getInstance().getStoreHandler(agentId).getPrintCounter(change.insertCounterId, false, false);
					// toner.parent must be a NetworkDevice, or the cast throws.
					newCounters = ((NetworkDevice)toner.parent).printDevice.counters.getMaxCounter();
				} else if (StringUtils.isNullOrEmpty0(toner.tonerId)) {
					change = new TonerChange();
					oldCounters = ((NetworkDevice)toner.parent).printDevice.counters.getMaxCounter();
					newCounters = ((NetworkDevice)toner.parent).printDevice.counters.getMaxCounter();
				}
				
				
				
				// If neither branch found both snapshots, no estimate is made and the switch
				// values stay.
				if (oldCounters != null && newCounters != null) {
					
					long oldCount = 0;
					long newCount = 0;

					// Each supply kind counts its own pages: colour toner uses the colour total,
					// mono and other colorants the total, with lifeCount used whenever either
					// snapshot lacks that counter. insertOffset moves the starting count.
					if (toner.isColorant) {
						if (toner.isColor()) {
							if (oldCounters.totalColor != -99999 && newCounters.totalColor != -99999) {
								oldCount = oldCounters.totalColor + change.insertOffset;
								newCount = newCounters.totalColor;
							} else {
								oldCount = oldCounters.lifeCount + change.insertOffset;
								newCount = newCounters.lifeCount;
							}
						} else {
							if (oldCounters.total != -99999 && newCounters.total != -99999) {
								oldCount = oldCounters.total + change.insertOffset;
								newCount = newCounters.total;
							} else {
								oldCount = oldCounters.lifeCount + change.insertOffset;
								newCount = newCounters.lifeCount;
							}					
						}
					} else if (toner.isWasteSupply()) {
						if (oldCounters.totalColor != -99999 && newCounters.totalColor != -99999 &&
								oldCounters.totalMono != -99999 && newCounters.totalMono != -99999) {
							oldCount = oldCounters.totalMono + oldCounters.totalColor + change.insertOffset;
							// Colour pages since insertion count twice toward waste. E.g. old mono
							// 1000, colour 500, offset 0; new mono 1200, colour 600: oldCount
							// 1500, newCount 1200+500+200 = 1900, so 400 used (200 mono + 2*100
							// colour).
							newCount = newCounters.totalMono + oldCounters.totalColor + (newCounters.totalColor - oldCounters.totalColor) * 2;
						} else {
							oldCount = oldCounters.lifeCount + change.insertOffset;
							newCount = newCounters.lifeCount;
						}
					} else if (toner.isColored()) {
						if (oldCounters.totalColor != -99999 && newCounters.totalColor != -99999) {
							oldCount = oldCounters.totalColor + change.insertOffset;
							newCount = newCounters.totalColor;
						} else {
							oldCount = oldCounters.lifeCount + change.insertOffset;
							newCount = newCounters.lifeCount;
						}
						
					} else if (toner.isMonoSupply()) {
						if (oldCounters.total != -99999 && newCounters.total != -99999) {
							oldCount = oldCounters.total + change.insertOffset;
							newCount = newCounters.total;
						} else {
							oldCount = oldCounters.lifeCount + change.insertOffset;
							newCount = newCounters.lifeCount;
						}						
					} else {
						oldCount = oldCounters.lifeCount + change.insertOffset;
						newCount = newCounters.lifeCount;
					} 

					// Level = reach minus pages used, clamped at 0. E.g. reach 10000 and 2500 used
					// give level 7500 and percent 75.
					tonerMaxLevel = part.supplyPagesReach;
					tonerLevel = tonerMaxLevel - (int)(newCount - oldCount);
					
					if (tonerLevel < 0)
						tonerLevel = 0;
						
					tonerPercentLevel = (int) (100.0 / tonerMaxLevel * tonerLevel);
					interpolated = true;
				} 
			} 

		} 
			
		// Filled supplies report how full they are, so the used share is inverted, e.g. 30 becomes
		// 70; unknown is left as is.
		if (toner.tonerFillingType == FillingTypes.getsFilled.getValue()
			&& tonerPercentLevel != -99999) {
			tonerPercentLevel = (100 - tonerPercentLevel);
		}
		
	}
	
	
	// The raw level is always maximum times percent / 100, e.g. max 2000 and 40 give 800; the
	// stored percentage is inverted for every filling type except getsUsed.
	public void setLevelByPercent(int tonerPercentLevel, Toner toner) {
		
		if (toner.tonerFillingType == FillingTypes.getsUsed.getValue()) {
			tonerLevel = (int)((double)tonerMaxLevel / 100.0 * (double)tonerPercentLevel);
			this.tonerPercentLevel = tonerPercentLevel;
		} else {
			tonerLevel = (int)((double)tonerMaxLevel / 100.0 * (double)tonerPercentLevel);
			this.tonerPercentLevel = 100 - tonerPercentLevel;
		}
		updateTimestamp();
	}

	// Full means 100 for a used-up supply but 0 for every other filling type, which counts upward.
	public void setFullLevel(Toner toner) {
		tonerLevel = tonerMaxLevel;
		
		if (toner.tonerFillingType == FillingTypes.getsUsed.getValue()) 
			tonerPercentLevel = 100;
 		else 
			tonerPercentLevel = 0;
 		
		updateTimestamp();
 	}
	
	
	// True when a used-up supply is at 0 or any other filling type is at 100.
	public boolean isCompleteEmptyOrFull(Toner toner) {
		if (toner.tonerFillingType == FillingTypes.getsUsed.getValue())
			return tonerPercentLevel == 0;
		else
			return tonerPercentLevel == 100;
	}
	
	// Resolves the status codes -100 and -2 to -5 for colour, waste or other supplies. A non-empty
	// device-definition string wins and is parsed with Integer.parseInt, which throws on
	// non-numeric text; an empty one falls back to the global SNMP config. Other values, such as
	// -50, are returned unchanged.
	private int getFixedLevel(DeviceDefinition deviceDef, Toner toner, int level) {
		
		if (toner.isColoredSupply())
			switch (level) {
			case -100: if (!StringUtils.isNullOrEmpty(deviceDef.tonerLevelMinus100)) return Integer.parseInt(deviceDef.tonerLevelMinus100); else return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus100();
			case -2: if (!StringUtils.isNullOrEmpty(deviceDef.tonerLevelMinus2)) return Integer.parseInt(deviceDef.tonerLevelMinus2); else return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus2();
			case -3: if (!StringUtils.isNullOrEmpty(deviceDef.tonerLevelMinus3)) return Integer.parseInt(deviceDef.tonerLevelMinus3); else return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus3();
			case -4: if (!StringUtils.isNullOrEmpty(deviceDef.tonerLevelMinus4)) return Integer.parseInt(deviceDef.tonerLevelMinus4); else return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus4();
			case -5: if (!StringUtils.isNullOrEmpty(deviceDef.tonerLevelMinus5)) return Integer.parseInt(deviceDef.tonerLevelMinus5); else return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus5();
			default:
				return level;
			}
		else if (toner.isWasteSupply())
			switch (level) {
			case -100: if (!StringUtils.isNullOrEmpty(deviceDef.wasteLevelMinus100)) return Integer.parseInt(deviceDef.wasteLevelMinus100); else return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus100();
			case -2: if (!StringUtils.isNullOrEmpty(deviceDef.wasteLevelMinus2)) return Integer.parseInt(deviceDef.wasteLevelMinus2); else return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus2();
			case -3: if (!StringUtils.isNullOrEmpty(deviceDef.wasteLevelMinus3)) return Integer.parseInt(deviceDef.wasteLevelMinus3); else return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus3();
			case -4: if (!StringUtils.isNullOrEmpty(deviceDef.wasteLevelMinus4)) return Integer.parseInt(deviceDef.wasteLevelMinus4); else return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus4();
			case -5: if (!StringUtils.isNullOrEmpty(deviceDef.wasteLevelMinus5)) return Integer.parseInt(deviceDef.wasteLevelMinus5); else return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus5();
			default:
				return level;
			}
		else
			switch (level) {
			case -100: if (!StringUtils.isNullOrEmpty(deviceDef.otherLevelMinus100)) return Integer.parseInt(deviceDef.otherLevelMinus100); else return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus100();
			case -2: if (!StringUtils.isNullOrEmpty(deviceDef.otherLevelMinus2)) return Integer.parseInt(deviceDef.otherLevelMinus2); else return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus2();
			case -3: if (!StringUtils.isNullOrEmpty(deviceDef.otherLevelMinus3)) return Integer.parseInt(deviceDef.otherLevelMinus3); else return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus3();
			case -4: if (!StringUtils.isNullOrEmpty(deviceDef.otherLevelMinus4)) return Integer.parseInt(deviceDef.otherLevelMinus4); else return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus4();
			case -5: if (!StringUtils.isNullOrEmpty(deviceDef.otherLevelMinus5)) return Integer.parseInt(deviceDef.otherLevelMinus5); else return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus5();
			default:
				return level;
			}
	}
 
	// Two readings match when lifecount, level, maximum and percentage match; ids, flags and
	// timestamps are ignored.
	@Override
	public boolean equals(Object other) {
		boolean retVal = true;
		TonerLevel otherLevel = (TonerLevel)other;
		
		retVal &= levelLifecount == otherLevel.levelLifecount;
		retVal &= tonerLevel == otherLevel.tonerLevel;
		retVal &= tonerMaxLevel == otherLevel.tonerMaxLevel;
		retVal &= tonerPercentLevel == otherLevel.tonerPercentLevel;
		
		return retVal;
	}
	
	
	// Like equals but ignores levelLifecount.
	public boolean equalsLevel(TonerLevel level) {
		boolean retVal = true;
		
		retVal &= tonerLevel == level.tonerLevel;
		retVal &= tonerMaxLevel == level.tonerMaxLevel;
		retVal &= tonerPercentLevel == level.tonerPercentLevel;
		
		return retVal;
	}
	
	// Compares maximum, percentage and the estimate flag but not the raw level; null never
	// matches.
	public boolean equalsLevelPercent(TonerLevel other) {
		boolean result = true; 

		if (other == null)
			return false;
		
		result &= this.tonerMaxLevel == other.tonerMaxLevel;
		result &= this.tonerPercentLevel == other.tonerPercentLevel;
		result &= this.interpolated == other.interpolated;
		
		return result;
	}
	
	// Picks the config and store handlers calcTonerLevel uses when estimating.
	protected String	agentId;

	// Leaves agentId null; JAXB can create instances through a private no-arg constructor.
	private TonerLevel() {
		
	} 
	
	public TonerLevel(String agentId) {
		this.agentId = agentId;
	}

	
    // Copies the known properties first, then resets originId on the copy; a target that is not a
    // TonerLevel fails the cast only after the copy.
    public void copyTo(Object target)
            throws IllegalAccessException, NoSuchFieldException {
        BeanUtils.copyKnownProperties(this, target, true);
        TonerLevel targetLevel = (TonerLevel)target;
        targetLevel.originId = 0;
    }

	// Leaves out the serial number, mono and colour counts, manual and originId.
	@Override
	public String toString() {
		return "TonerLevel [agentId=" + agentId + ", tonerId=" + tonerId
				+ ", tonerLevelId=" + tonerLevelId + ", deviceId=" + deviceId
				+ ", tonerLevelType=" + tonerLevelType + ", tonerMaxLevel="
				+ tonerMaxLevel + ", tonerLevel=" + tonerLevel
				+ ", tonerPercentLevel=" + tonerPercentLevel
				+ ", levelLifecount=" + levelLifecount + ", interpolated="
				+ interpolated + ", incCleared=" + incCleared
				+ ", incClearedManual=" + incClearedManual
				+ ", changeSuppressed=" + changeSuppressed
				+ ", orderSuppressed=" + orderSuppressed
				+ ", changeInitiated=" + changeInitiated
				+ ", orderInitiated=" + orderInitiated + ", estimatedDays="
				+ estimatedDays
				+ ", tonerLevelDate=" + tonerLevelDate + ", tonerLevelCheckDate="
				+ tonerLevelCheckDate + ", recordTimestamp=" + recordTimestamp
				+ "]";
	}

}
