/*
 * Tracks one supply of a network device: its type, color and filling direction, its state flags
 * (low, empty, changed, ordered, invalid) and its child lists of levels, changes, change requests
 * and orders. A new level reading can be run through checkTonerLevelConsistence, which holds a
 * suspicious rise or drop in lastIncLevelIncrease or lastIncLevelDecrease until later readings
 * confirm or release it. It can also go through the low, empty and change checks, which compare
 * percent levels with thresholds from the device or, failing that, from the agent's notification
 * config. Those checks write the shared flags under the BaseParentObject write lock and refresh
 * recordTimestamp on each flip, which needsSync later compares with a client's timestamp. Supply
 * parts, estimated reach and page coverage are derived on demand, and all persistence, events and
 * configuration go through the AgentManager handlers chosen by agentId.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.mapper.StoreMapper;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.SupplyEventLevels;
import components.core.device.enums.TonerLevelTypes;
import components.core.device.enums.TonerUnitTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.TonerChangeList;
import components.core.device.list.TonerChangeRequestList;
import components.core.device.list.TonerLevelList;
import components.core.device.list.TonerOrderList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;
import components.core.widget.WidgetBroker;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Serialized to XML in the propOrder sequence and to JSON with unknown properties ignored, and
 * mapped to the store as an entity. The child list fields marked ColumnIgnore stay out of the
 * toner's own row and are written through their own store calls, such as persistTonerChange and
 * persistTonerOrder.
 */
@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlType(propOrder={"agentId","tonerId","deviceId","tonerIndex","colorIndex",
		"tonerColor","tonerType","tonerFillingType",
		"tonerUnitType","isColorant","isTonerLevelLow","isTonerOrdered",
		"isPackOrder","isTonerChanged","isTonerChangeRequested","isTonerLevelEmpty","isTonerLevelInvalid",
		"isChangeSupressed","isOrderSupressed","possibleChangeLifecount","noChangeBy100","noLevelByAlert",
		"tonerDescription","partId","estimatedDays", "estimatedHours",
		"pageCoverage","estimatedDate",
		"tonerLevels","tonerChanges","tonerChangeRequests","tonerOrders",
		"tonerThreshold", "tonerChangeThreshold",
		"recordTimestamp","colorName","fillingTypeName","orderSend","part","tonerChangeDate",
		"tonerInsertDate","tonerOrderDate","typeName","tonerSerialNo","tonerMaxLevel","statusMessageValue",
		"statusMessageShort","statusMessageLong","isOrderCanceled"})
public class Toner extends BaseParentObject implements Serializable {
	private static final long serialVersionUID = 1L;
	public String agentId;
	// Percent used as the order and pack threshold for consumed (getsUsed) supplies when no
	// threshold value is configured or it resolves to 0 or 100; filled supplies fall back to 90
	// instead.
	private static final int defaultThreshold = 10;
	// While this flag is false, the manufacturer test that sits beside it in the serial checks has
	// no effect, and only the runtime noSupplySerialCheck switch turns the serial comparison off.
	private boolean noSerialcheckForXerox = false;

	// Counts consecutive inconsistent drops in checkTonerLevelConsistence when no page data
	// decides them. It is compared with the configured supplyMaxInconsistensCount and set back to
	// 0 when a held drop is released, when a reading passes, or by resetLastIncLevels.
	@XmlTransient
	@JsonIgnore
	public int inconsistensCount = 0;

	@XmlTransient
	@JsonIgnore
	private boolean useBelow10Calc = false;
	
	// No-argument constructor used by cloneToner, which then fills every field by bean copy; it
	// also gives JAXB and Jackson the no-argument constructor they need to create instances.
	private Toner() {}
	// Binds the toner to its device through BaseParentObject and records the owning agent; every
	// AgentManager lookup in this class uses agentId to pick its config, store and event handlers.
	public Toner(NetworkDevice aDevice, String anAgentId) {
		super(aDevice);
		agentId = anAgentId;
	}
	
	// Pushes the agent id down to the level records so they resolve the same agent. Changes,
	// orders and change requests keep their own value here.
	public void setAgentId(String anAgentId) {
		agentId = anAgentId;
		if(tonerLevels != null) {
			for(TonerLevel tonerLevel : tonerLevels) {
				tonerLevel.agentId = anAgentId;
			}
		}
	}


	// When true, getPart returns null at once, with no lookup, creation or persistence.
	@XmlTransient
	@JsonIgnore
	public boolean nullPart = false;
	
	// Supply types that fill up with use; getFillingType treats them as getsFilled when no
	// explicit filling type is stored, and isDoSupplyEvents leaves them out at the colorantsOther
	// level.
	@XmlTransient
	@JsonIgnore
	public static EnumSet<TonerTypes> wasteTonerSet = EnumSet.of(
		TonerTypes.wasteToner,
		TonerTypes.wasteInk,
		TonerTypes.wasteWax,
		TonerTypes.wasteWater
	);

	// Consumable colorant types; getFillingType treats them as getsUsed when the filling type is
	// not explicit, and only these raise events at the colorants level.
	@XmlTransient
	@JsonIgnore
	public static EnumSet<TonerTypes> coloredTonerSet = EnumSet.of(
			TonerTypes.tonerCartridge,
			TonerTypes.toner,
			TonerTypes.inkCartridge,
			TonerTypes.ink,
			TonerTypes.inkRibbon,
			TonerTypes.ribbonWax,
			TonerTypes.solidWax
	);
	
	// Non-colorant parts reported by isOtherColoredSupply; opc is in this set and also has its own
	// isOPCSupply test.
	@XmlTransient
	@JsonIgnore
	public static EnumSet<TonerTypes> coloredOtherSet = EnumSet.of(
			TonerTypes.developer,
			TonerTypes.opc,
			TonerTypes.cleanerUnit
	);

	// Each type predicate maps the stored tonerType int through TonerTypes.get before testing it.
	// Waste supplies are exempt from the rules of checkTonerLevelConsistence.
	@XmlTransient
	@JsonIgnore
	public boolean isWasteSupply() {
		return wasteTonerSet.contains(TonerTypes.get(tonerType));
	}

	@XmlTransient
	@JsonIgnore
	public boolean isColoredSupply() {
		return coloredTonerSet.contains(TonerTypes.get(tonerType));
	}

	@XmlTransient
	@JsonIgnore
	public boolean isFuserSupply() {
		return TonerTypes.get(tonerType) == TonerTypes.fuser;
	}
	
	@XmlTransient
	@JsonIgnore
	public boolean isOPCSupply() {
		return TonerTypes.get(tonerType) == TonerTypes.opc;
	}
	@XmlTransient
	@JsonIgnore
	public boolean isOtherColoredSupply() {
		return coloredOtherSet.contains(TonerTypes.get(tonerType));
	}

	
	// When true, checkTonerLevelConsistence evaluates none of its rules and goes straight to
	// releasing any held levels.
	@XmlTransient
	public boolean levelByAlert = false;
	
	public String tonerId;
	public String deviceId;
	// Numeric fields start at -99999, the value the checks in this class compare against to skip a
	// field that has not been filled in.
	public int tonerIndex = -99999;
	public int colorIndex = -99999;
	public int tonerColor = TonerColors.unset.getValue();
	public int tonerMaxLevel = -99999;
	

	// Exposed only as a derived JSON property; the web color comes from the TonerColors entry for
	// the stored color int.
	@JsonProperty
	public String tonerColorDesc() {
		return TonerColors.get(tonerColor).getWebColor();
	}

	// Example: tonerIndex 3 and colorIndex 1 give "3 / 1"; unset fields show as -99999.
	@JsonProperty
	public String tonerColorIndex() {
		return tonerIndex +" / "+colorIndex;
	}

	@JsonProperty
	public String tonerColorName() {
		return TonerColors.get(tonerColor).getDisplayValue();
	}

	// @XmlElement puts the color name into XML in the colorName slot of propOrder, while the
	// JSON-only methods above are not written to XML.
	@XmlElement
	public String getColorName() {
		return TonerColors.get(tonerColor).getName();
	}


	public int tonerType = TonerTypes.unset.getValue();
	@JsonProperty
	public String tonerTypeDesc() {
		return TonerTypes.get(tonerType).getDisplayValue();
	}
	@XmlElement
	public String getTypeName() {
		return TonerTypes.get(tonerType).getName();
	}

	
	public int tonerFillingType = FillingTypes.unset.getValue();
	@JsonProperty
	public String tonerFillingTypeDesc() {
		return FillingTypes.get(tonerFillingType).getDisplayValue();
	}
	@XmlElement
	public String getFillingTypeName() {
		return FillingTypes.get(tonerFillingType).getName();
	}
	
	
	public int tonerUnitType = TonerUnitTypes.unset.getValue();
	// Reports the interpolated unit whenever the newest level was interpolated, whatever unit type
	// is stored; otherwise the display value of the stored unit type. It relies on tonerLevels
	// being non-null, as its initializer makes it.
	@JsonProperty
	public String tonerUnitTypeDesc() throws InterruptedException {

		if(tonerLevels.getMaxLevel() != null) {
			if(tonerLevels.getMaxLevel().interpolated) {
				return TonerUnitTypes.interpolated.getDisplayValue();
			} else {
				return TonerUnitTypes.get(tonerUnitType).getDisplayValue();
			}
		} else {
			return TonerUnitTypes.get(tonerUnitType).getDisplayValue();
		}
	}


	public boolean isColorant = false;
	
	// Color 1 counts as mono and 99 lies outside the color range: with isColorant true, tonerColor
	// 4 gives true while 1 or 99 give false. isColored applies the same range without requiring
	// isColorant.
	@XmlTransient
	public boolean isColor() {
		if(isColorant && (tonerColor > 1) && (tonerColor < 99)) {
			return true;
		} else {
			return false;
		}
	}

	@XmlTransient
	public boolean isColored() {
		if((tonerColor > 1) && (tonerColor < 99)) {
			return true;
		} else {
			return false;
		}
	}

	// Only colorants qualify here; isMonoSupply accepts any supply whose color is 1.
	@XmlTransient
	public boolean isMono() {
		if(isColorant && tonerColor == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	@XmlTransient
	public boolean isMonoSupply() {
		if(tonerColor == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	// These flags are the supply's current state. checkTonerLevelLow, checkTonerLevelEmpty and
	// checkTonerChanged write them under the write lock and refresh recordTimestamp only when a
	// value flips, which is what makes needsSync report the record to clients.
	public boolean isTonerLevelLow = false;
	
	public boolean isTonerOrdered = false;

	// Set by clearLastOrder; while it is true and wipeOut is false, clearLastOrder refuses to
	// cancel again and throws notOrdered.
	public boolean isOrderCanceled=false;

	public boolean isPackOrder = false;
	
	public boolean isTonerChanged = false;
	
	public boolean isTonerChangeRequested = false;
	
	public boolean isTonerLevelEmpty = false;
	
	public boolean isTonerLevelInvalid = false;
	
	// While set, checkTonerChanged reports a change as soon as the level reaches
	// supplyChangeCeiling; it is cleared when the toner is already low at check time.
	public boolean isChangeSupressed = false;

	// checkTonerLevelLow resets this, together with the device's TonerOrderSupressed tracking
	// flag, every time the result is not low.
	public boolean isOrderSupressed = false;
	
	// Lifecount at which checkTonerLevelConsistence first held back a jump to 100 on a
	// noChangeBy100 device; it is only set while it is 0 or less.
	public long possibleChangeLifecount = 0;
	
	// Context kept alongside isChangeSupressed; checkTonerChanged drops the level and counter
	// references when it ends the suppression, while the id fields are left as they are.
	@XmlTransient
	public TonerLevel supressedLevel;
	@XmlTransient
	public int supressedLevelId = 0;
	@XmlTransient
	public PrintCounter supressedCounter;
	@XmlTransient
	public int supressedCounterId = 0;
	
	// Reads packageSend from the order with the highest id, or false when there are no orders;
	// written to XML as isOrderSend.
	@XmlElement(name="isOrderSend")
	public boolean isOrderSend() throws InterruptedException {
		TonerOrder tonerOrder = tonerOrders.getMaxId();
		if(tonerOrder != null) {
			return (tonerOrder.packageSend);
		} else {
			return false;
		}
	}
	
	public boolean noChangeBy100 = false;
	
	public boolean noLevelByAlert = false;
	
	public String tonerDescription;
	public String tonerSerialNo="";
	
	public String partId;
	private SupplyPart part;
	
	// -99998 marks no estimate: calculateEstimatedReach resets days and hours to it before each
	// calculation, and checkTonerDaysLow takes it as not calculable.
	public int estimatedDays = -99998;
	public int estimatedHours = -99998;
	// Recomputed by calcCurrentCoverage and kept only within 1 to 50, otherwise set to -99999.
	public int pageCoverage = -99999;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp estimatedDate = null;
	

	// The child lists are created with this toner as owner, and setParent points them at it again
	// when the toner is attached to a device.
	@StoreMapper.ColumnIgnore
	public TonerLevelList tonerLevels = new TonerLevelList(this);

	// Last accepted level captured when an inconsistent reading is first held back; it is only
	// assigned while it is null.
	@StoreMapper.ColumnIgnore
	@XmlTransient
	public TonerLevel lastLevel = null;
	
	@StoreMapper.ColumnIgnore
	@XmlTransient
	public TonerLevel rlastLevel = null;

	// Reading held back as an inconsistent drop. While it is non-null, later calls to
	// checkTonerLevelConsistence compare new readings with it and either keep holding, replace it,
	// or mark it incCleared, persist it and set it back to null.
	@StoreMapper.ColumnIgnore
	@XmlTransient
	public TonerLevel lastIncLevelDecrease = null;

	// Same role as lastIncLevelDecrease for a reading held back as an inconsistent rise.
	@StoreMapper.ColumnIgnore
	@XmlTransient
	public TonerLevel lastIncLevelIncrease = null;

	@StoreMapper.ColumnIgnore
	public TonerChangeList tonerChanges = new TonerChangeList(this);
	
	// Change history used only by calculateEstimatedReach, which sorts it by id before use; kept
	// out of XML.
	@StoreMapper.ColumnIgnore
	@XmlTransient
	public TonerChangeList tonerChangesCalcBase = new TonerChangeList(this);
	
	@StoreMapper.ColumnIgnore
	public TonerChangeRequestList tonerChangeRequests = new TonerChangeRequestList(this);
	
	@StoreMapper.ColumnIgnore
	public TonerOrderList tonerOrders = new TonerOrderList(this);


	public int tonerThreshold = -99999;
	public int tonerChangeThreshold = -99999;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	@XmlTransient
	public boolean forceChangeRequest = false;
	
	
	public int statusMessageValue = 0;
	
	public String statusMessageLong;
	
	public String statusMessageShort;
	
	
	// Change date of the record returned by getMaxChanged; null while no change has been recorded.
	@JsonProperty
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp getTonerChangeDate() throws InterruptedException {
		TonerChange change = tonerChanges.getMaxChanged();
		if(change != null) {
			return change.tonerchangeDate;
		} else {
			return null;
		}
	}
	// Insert date of the current record from getMaxUnChanged, the one that has not been changed
	// yet.
	@JsonProperty
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp getTonerInsertDate() throws InterruptedException {
		TonerChange change = tonerChanges.getMaxUnChanged();
		if(change != null) {
			return change.tonerInsertDate;
		} else {
			return null;
		}
	}
	// Null unless isTonerOrdered is set, so after clearLastOrder with wipeOut the date is hidden
	// even though the order row remains.
	@JsonProperty
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp getTonerOrderDate() throws InterruptedException {
		if(!isTonerOrdered) {
			return null;
		} else {
			TonerOrder tonerOrder = tonerOrders.getMaxId();
			if(tonerOrder != null) {
				return tonerOrder.tonerOrderDate;
			} else {
				return null;
			}
		}
	}
	
	// Resolves the supply part lazily and caches it in part. Lookup goes by partId, then by
	// matching the toner against the device handler's parts, then by creating one through
	// addByToner and persisting it. Whenever the found part's id differs from partId, partId is
	// updated and the toner restamped and persisted. Handler failures propagate; callers such as
	// calcCurrentCoverage catch them.
	@JsonProperty
	public SupplyPart getPart() throws Exception {
		if(nullPart) {
			return null;
		}
		
		if(part == null) {
			if(!StringUtils.isNullOrEmpty0(partId)) {
				part = AgentManager.getInstance().getDeviceHandler(agentId).getSupplyParts().getById(partId);
			}
			if(part == null) {
				part = AgentManager.getInstance().getDeviceHandler(agentId).getSupplyParts().getByToner((NetworkDevice)parent,this);
			} 
			if(part == null) {
				// Creation is skipped when tonerMaxLevel is not positive and either no level
				// exists yet or the newest level has no positive max and a reading of -99999. A
				// positive max from the newest level is copied into tonerMaxLevel first, so the
				// part is created with it.
				boolean isNewPart = true;
				
				
				if(tonerMaxLevel <= 0) {
					TonerLevel tonerLevel = tonerLevels.getMaxLevel();
					if(tonerLevel != null) {
						if(tonerLevel.tonerMaxLevel > 0) {
							tonerMaxLevel = tonerLevel.tonerMaxLevel;
						} else if(tonerLevel.tonerLevel == -99999) {
							isNewPart = false;
						}
					} else {
						isNewPart = false;
					}
				}


				if(isNewPart) {
					part = AgentManager.getInstance().getDeviceHandler(agentId).getSupplyParts().addByToner((NetworkDevice)parent, this);
					if(part != null) {
						AgentManager.getInstance().getStoreHandler(agentId).persistSupplyPart(part);
					}
				}

			}
			if(part != null) {
				// partId is set to empty before the comparison so that a null id counts as
				// different from the part's id rather than failing on equals.
				if(partId == null) {
					partId = "";
				}
				

				if(StringUtils.isNullOrEmpty(partId) || !partId.equals(part.partId)) {
					partId = part.partId;
					updateTimestamp();
					// Only a toner that already has a tonerId is persisted here; otherwise the new
					// partId stays in memory only.
					if(!StringUtils.isNullOrEmpty0(tonerId)) {
						AgentManager.getInstance().getStoreHandler(agentId).persistToner((NetworkDevice)parent, this);
					}
				}
			}
		}
		
		
		
		// Fills in a missing page reach from the device: when the part's reach is 0, SNMP data
		// injection is off and the newest level reports a max above 100 in sheets or impressions,
		// that max becomes supplyPagesReach and the part is persisted. Example: a max of 7000
		// sheets sets the reach to 7000, while a max of 100 or less is not used.
		if(part != null) {
			if(part.supplyPagesReach == 0 && !RuntimeUtils.getInstance().enableSNMPDataInjecting) {
				TonerLevel level = tonerLevels.getMaxLevel();
				if(level != null) {
					TonerUnitTypes unitType = TonerUnitTypes.get(tonerUnitType);
					if(unitType != TonerUnitTypes.unknownTonerUnitType) {
						
						if(level.tonerMaxLevel > 100) {
							if(unitType == TonerUnitTypes.sheets || unitType == TonerUnitTypes.impressions) {
								part.supplyPagesReach = level.tonerMaxLevel;
								AgentManager.getInstance().getStoreHandler(agentId).persistSupplyPart(part);							
							}
						}
					}
				}
			}
		}

		return part;
	}

	// Copies reach, coverage, description and part number of newPart into the current unchanged
	// record and returns whether any of them differed; with update true it also stamps and
	// persists that record. A null part or no current record gives false. Text fields are compared
	// ignoring case, so a difference in case alone is not copied. Exceptions are swallowed, so the
	// result only covers the fields copied before a failure.
	public boolean updateInsertPart(SupplyPart newPart, boolean update) {
		boolean iTonerChanged = false;
		try {
			TonerChange tonerChange = tonerChanges.getMaxUnChanged();
			if(tonerChange != null) {
				if(newPart != null) {
					if(tonerChange.supplyPagesReach != newPart.supplyPagesReach) {
						tonerChange.supplyPagesReach = newPart.supplyPagesReach;
						iTonerChanged = true;
					}
					if(tonerChange.supplyPagesCoverage != newPart.supplyPagesCoverage) {
						tonerChange.supplyPagesCoverage = newPart.supplyPagesCoverage;
						iTonerChanged = true;
					}
					if(!tonerChange.supplyPartDescription.equalsIgnoreCase(newPart.supplyPartDescription)) {
						tonerChange.supplyPartDescription = newPart.supplyPartDescription;
						iTonerChanged = true;
					}
					if(!tonerChange.supplyPartNo.equalsIgnoreCase(newPart.supplyPartNo)) {
						tonerChange.supplyPartNo = newPart.supplyPartNo;
						iTonerChanged = true;
					}
					
					if(iTonerChanged && update) {
						tonerChange.updateTimestamp();
						AgentManager.getInstance().getStoreHandler(agentId).persistTonerChange((NetworkDevice)parent, tonerChange);
					}
				}
			}
		} catch (InterruptedException e) {
		} catch (Exception e) {
		}
		
		return iTonerChanged;
	}
	
	
	// Concatenates the lowercased manufacturer and model, the type and color ints, the lowercased
	// description (or the index when it is empty) and tonerMaxLevel, with no separators. Example:
	// manufacturer "AB", model "X1", type 21, color 1, empty description, index 2 and max 500 give
	// "abx12112500". The parent's manufacturer and model must be non-null.
	@JsonIgnore
	public String getSupplyKey() {
		String tonerKey="";
		String tonerModel="";
		String tonerDesc="";
		NetworkDevice device = (NetworkDevice)this.parent;
		tonerKey=device.manufacturer.toLowerCase();
		tonerModel=device.model.toLowerCase();
		tonerDesc=StringUtils.isNullOrEmpty(tonerDescription)? String.format("%d", tonerIndex):tonerDescription.toLowerCase();
		tonerKey = tonerKey + tonerModel + tonerType + tonerColor + tonerDesc + tonerMaxLevel;
		return tonerKey;
	}
	// Same key as getSupplyKey without the trailing tonerMaxLevel, so the example there gives
	// "abx12112".
	@JsonIgnore
	public String getOldSupplyKey() {
		String tonerKey="";
		String tonerModel="";
		String tonerDesc="";
		NetworkDevice device = (NetworkDevice)this.parent;
		
		tonerKey=device.manufacturer.toLowerCase();
		tonerModel=device.model.toLowerCase();
		
		tonerDesc=StringUtils.isNullOrEmpty(tonerDescription)? String.format("%d", tonerIndex):tonerDescription.toLowerCase();

		tonerKey = tonerKey + tonerModel + tonerType + tonerColor + tonerDesc;

		return tonerKey;
	}
	
	// Keeps partId in step with the cached part; null clears partId to empty, and getPart then
	// looks the part up again unless nullPart is set.
	public void setPart(SupplyPart part) {
		this.part = part;
		if(this.part != null) {
			partId = this.part.partId;
		} else {
			partId = "";
		}
	}
	

	// Pushes a new device id into every level, change and order record and into the held
	// inconsistency levels; change requests and rlastLevel are not updated.
	public void updateDeviceId(String aDeviceId) {
		deviceId = aDeviceId;
		for(TonerLevel tonerLevel : tonerLevels) {
			tonerLevel.updateDeviceId(aDeviceId);
		}
		for(TonerChange tonerChange : tonerChanges) {
			tonerChange.updateDeviceId(aDeviceId);
		}
		for(TonerOrder tonerOrder : tonerOrders) {
			tonerOrder.updateDeviceId(aDeviceId);
		}
		if(lastLevel != null) {
			lastLevel.updateDeviceId(aDeviceId);
		}
		if(lastIncLevelIncrease != null) {
			lastIncLevelIncrease.updateDeviceId(aDeviceId);
		}
		if(lastIncLevelDecrease != null) {
			lastIncLevelDecrease.updateDeviceId(aDeviceId);
		}		
	}
	// Same propagation as updateDeviceId, applied to the toner id.
	public void updateTonerId(String aTonerId) {
		tonerId = aTonerId;
		for(TonerLevel tonerLevel : tonerLevels) {
			tonerLevel.updateTonerId(aTonerId);
		}
		for(TonerChange tonerChange : tonerChanges) {
			tonerChange.updateTonerId(aTonerId);
		}
		for(TonerOrder tonerOrder : tonerOrders) {
			tonerOrder.updateTonerId(aTonerId);
		}
		if(lastLevel != null) {
			lastLevel.updateTonerId(aTonerId);
		}
		if(lastIncLevelIncrease != null) {
			lastIncLevelIncrease.updateTonerId(aTonerId);
		}
		if(lastIncLevelDecrease != null) {
			lastIncLevelDecrease.updateTonerId(aTonerId);
		}		
	}
	// recordTimestamp is the change marker that needsSync compares with a client's timestamp, so
	// every state change meant for clients calls this.
	public void updateTimestamp() {
		recordTimestamp = new Timestamp(new java.util.Date().getTime());
	}
	// Keeps the later of the two timestamps; recordTimestamp must already be set.
	public void updateMaxTimestamp(Timestamp anotherRecordTimestamp) {
		if(recordTimestamp.before(anotherRecordTimestamp)) {
			this.recordTimestamp = anotherRecordTimestamp;
		}
	}
	// Points the four child lists at this toner again after the parent changes, so list code
	// reaches the current toner and, through it, the device.
	@Override
	public void setParent(Object aParent) {
		super.setParent(aParent);
		tonerLevels.setParent(this);
		tonerOrders.setParent(this);
		tonerChanges.setParent(this);
		tonerChangeRequests.setParent(this);
	}
	
	


	
	// A null level counts as valid; only the raw values -99999, -2 and -1 are rejected, so -3 and
	// other negative values pass.
	public boolean checkTonerLevelValid(TonerLevel aLevel) {
		boolean iValid = true;
		if(aLevel != null) {
			if(aLevel.tonerLevel == -99999) {
				iValid = false;
			} 
			if(aLevel.tonerLevel == -2) {
				iValid = false;
			}
			if(aLevel.tonerLevel == -1) {
				iValid = false;
			}
		}
		return iValid;
	}

	// Second gate of the low checks, applied after the percent test. With no day threshold (0 or
	// less) it agrees. With an estimate it agrees unless the supply lasts longer than the
	// threshold while its percent is still above the configured minimum level for estimated days.
	// Example: threshold 14 days, estimate 30 days, level 25 percent, minimum 5 gives false; an
	// estimate of 10 days gives true. Without an estimate it agrees only near the end: 90 percent
	// or more when filled, 10 or less when consumed. logType picks the logged message; 0 logs
	// nothing.
	@SuppressWarnings("squid:S3776")
	private boolean checkTonerDaysLow(TonerLevel tonerLevel, int aThresholdDays, int logType) {
		boolean iLowDaysChecked=false;
		if(aThresholdDays > 0) {
			if(estimatedDays != -99998) {
				if((estimatedDays > aThresholdDays) && (tonerLevel.tonerPercentLevel > AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getMinEstimatedDaysLevel())) {
					iLowDaysChecked = false;
					NetworkDevice device = (NetworkDevice)this.parent;
					if(logType==2){
							LogHandler.getHandler(LogManager.logger).logSnmp.info("!!! Estimated Days: "+estimatedDays +" is > ThresholdDays: " +aThresholdDays +" Supply Packorder skipped for device: " + device.getDeviceLogShort() + " Supply: " +tonerIndex + " - "+tonerDescription);
					}else if(logType==1){
							LogHandler.getHandler(LogManager.logger).logSnmp.info("!!! Estimated Days: "+estimatedDays +" is > ThresholdDays: " +aThresholdDays +" Supply low skipped for device: " + device.getDeviceLogShort() + " Supply: " +tonerIndex + " - "+tonerDescription);
					}
				} else {
					iLowDaysChecked = true;
				}
			} else {
				if(getFillingType()==FillingTypes.getsFilled.getValue()){
					if(tonerLevel.tonerPercentLevel >= 90) {
						iLowDaysChecked = true;
						NetworkDevice device = (NetworkDevice)this.parent;
						if(logType==1){
							LogHandler.getHandler(LogManager.logger).logSnmp.info("!!! min. Estimated Days is set but cannot be calculated. Forcing Supply to low because remaining capactity <= 10% for device: " + device.getDeviceLogShort() + " Supply: " +tonerIndex + " - "+tonerDescription);
						}
					}	
				}else if (getFillingType()==FillingTypes.getsUsed.getValue()){
					if(tonerLevel.tonerPercentLevel <= 10) {
						iLowDaysChecked = true;
						NetworkDevice device = (NetworkDevice)this.parent;
						if(logType==1){
							LogHandler.getHandler(LogManager.logger).logSnmp.info("!!! min. Estimated Days is set but cannot be calculated. Forcing Supply to low because remaining capactity <= 10% for device: " + device.getDeviceLogShort() + " Supply: " +tonerIndex + " - "+tonerDescription);
						}
					}
				}
			}
		} else {
			iLowDaysChecked = true;
		}
		return iLowDaysChecked;
	}
	// Effective filling direction: an explicit getsFilled or getsUsed wins, otherwise colorants
	// count as used and waste as filled. Any other supply returns its raw value, which matches
	// neither direction, so the percent checks never find it low, empty or changed.
	private int getFillingType() {
		if((tonerFillingType==FillingTypes.getsFilled.getValue())||(tonerFillingType==FillingTypes.getsUsed.getValue())){
			return tonerFillingType;
		} else if(isColoredSupply()){
			return FillingTypes.getsUsed.getValue();
		} else if(isWasteSupply()){
			return FillingTypes.getsFilled.getValue();
		} else {
			return tonerFillingType;
		}
	}
	
	// Decides whether the supply is at or past the order threshold in the direction from
	// getFillingType and past the day gate, and stores the result in isTonerLevelLow. Example for
	// a consumed supply with threshold 10: 8 percent is low, 12 is not. The flag is written under
	// the write lock; only a flip restamps the record and logs. A non-null aLogger replaces the
	// SNMP logger.
	@SuppressWarnings("squid:S3776")
	
	public boolean checkTonerLevelLow(TonerLevel aTonerLevel, Logger aLogger) throws InterruptedException {


		
		Logger iLogger = LogHandler.getHandler(LogManager.logger).logSnmp;
		if(aLogger != null) {
			iLogger = aLogger;
		}
		
		
		boolean isLevelLow = false;
		boolean isLevelLowPercent = false;
		boolean isLevelLowDays = false;
		boolean distribute = false;
		
		if(aTonerLevel != null) {
			if(aTonerLevel.tonerPercentLevel != -99999) {


				if(getFillingType() == FillingTypes.getsFilled.getValue()) {
					if(aTonerLevel.tonerPercentLevel >= getTonerOrderThresholdValue()) {
						isLevelLowPercent = true;
					}
				} else if(getFillingType() == FillingTypes.getsUsed.getValue()) {
					if(aTonerLevel.tonerPercentLevel <= getTonerOrderThresholdValue()) {
						isLevelLowPercent = true;
					}
				}
				if(isLevelLowPercent) {
					isLevelLowDays = checkTonerDaysLow(aTonerLevel, getTonerOrderThresholdDays(),1);
				}
				
				isLevelLow = (isLevelLowDays & isLevelLowPercent);

				try {
					boolean wasLow = false;
					getWriteLock(iLogger);
					wasLow = isTonerLevelLow;
					if(wasLow != isLevelLow) {
						distribute = true;
					}
					if(distribute) {
						updateTimestamp();
					}
					isTonerLevelLow = isLevelLow;
				} finally {
					releaseWriteLock(iLogger);
				}
			} else {
				// Unread level: the stored flag is returned as it is and distribute stays false,
				// so nothing is logged below.
				isLevelLow = isTonerLevelLow;
			}
		}
		if(isLevelLow) {
			if(distribute) {
				NetworkDevice device = (NetworkDevice)this.parent;
				if((device != null) && (iLogger != null)) {
					iLogger.info("SupplyLevel (" +aTonerLevel.tonerPercentLevel  + "/" + getTonerOrderThresholdValue() +") changed to low for device: " + device.getDeviceLogShort() + " Supply: " +tonerIndex + " - "+tonerDescription);
				}
			}
		} else {
			// Whenever the result is not low, order suppression is lifted on the toner and on the
			// device, even when nothing flipped and even for a null level.
			isOrderSupressed = false;
			NetworkDevice device = (NetworkDevice)this.parent;
			device.trackingWarningFlags &= ~TrackingWarningFlags.TonerOrderSupressed.getValue();
			if(distribute) {
				if((device != null) && (iLogger != null)) {
					iLogger.info("Low SupplyLevel (" +aTonerLevel.tonerPercentLevel  + "/" + getTonerOrderThresholdValue() +") changed to normal for device: " + device.getDeviceLogShort() + " Supply: " +tonerIndex + " - "+tonerDescription);
				}
			}
		}
		return isLevelLow;
	}

	// Pack-order variant of the low check that stores no flag. Without a pack day threshold the
	// percent must lie between the pack threshold and the order threshold, so a supply already
	// order-low is not pack-low; with one, the pack threshold alone decides the percent part.
	// Example for a consumed supply with pack 20 and order 10: 15 percent qualifies, while 8
	// percent qualifies only when pack days are set, and then still has to pass the day gate.
	@SuppressWarnings("squid:S3776")
	public boolean checkTonerPackLevelLow(TonerLevel aTonerLevel) {


		
		
		boolean isLevelLow = false;
		boolean isLevelLowPercent = false;
		boolean isLevelLowDays = false;
		
		boolean iPackThresholdDaysDefined = (getTonerOrderPackThresholdDays() > 0);
		
		if(aTonerLevel != null) {
			if(aTonerLevel.tonerPercentLevel != -99999) {
				

				if(getFillingType() == FillingTypes.getsFilled.getValue()) {
					if(!iPackThresholdDaysDefined) {
						if(aTonerLevel.tonerPercentLevel >= getTonerOrderPackThresholdValue() && aTonerLevel.tonerPercentLevel < getTonerOrderThresholdValue()) {
							isLevelLowPercent = true;
						}
					} else {
						if(aTonerLevel.tonerPercentLevel >= getTonerOrderPackThresholdValue()) {
							isLevelLowPercent = true;
						}
					}
				} else if(getFillingType() == FillingTypes.getsUsed.getValue()) {
					if(!iPackThresholdDaysDefined) {
						if(aTonerLevel.tonerPercentLevel <= getTonerOrderPackThresholdValue() && aTonerLevel.tonerPercentLevel > getTonerOrderThresholdValue()) {
							isLevelLowPercent = true;
						}
					} else {
						if(aTonerLevel.tonerPercentLevel <= getTonerOrderPackThresholdValue()) {
							isLevelLowPercent = true;
						}
					}
				}
			}
			// isLevelLowPercent stays false for a -99999 level, so the day gate is not consulted
			// then.
			if(isLevelLowPercent) {
				isLevelLowDays = checkTonerDaysLow(aTonerLevel, getTonerOrderPackThresholdDays(),2);
			}
			
			isLevelLow = (isLevelLowDays & isLevelLowPercent);

		}
		return isLevelLow;
	}
	
	
	// Same decision as checkTonerLevelLow without flags, locks or logging, for thisTonerChanged.
	// The day gate is evaluated even when the percent test failed, but the AND with the percent
	// result still decides.
	@SuppressWarnings("squid:S3776")
	public boolean thisTonerLevelLow(TonerLevel aTonerLevel) {


		
		
		boolean isLevelLow = false;
		boolean isLevelLowPercent = false;
		boolean isLevelLowDays = false;
		
		if(aTonerLevel != null) {
			if(aTonerLevel.tonerPercentLevel != -99999) {
				

				if(getFillingType() == FillingTypes.getsFilled.getValue()) {
					if(aTonerLevel.tonerPercentLevel >= getTonerOrderThresholdValue()) {
						isLevelLowPercent = true;
					}
				} else if(getFillingType() == FillingTypes.getsUsed.getValue()) {
					if(aTonerLevel.tonerPercentLevel <= getTonerOrderThresholdValue()) {
						isLevelLowPercent = true;
					}
				}
			}
			
			isLevelLowDays = checkTonerDaysLow(aTonerLevel, getTonerOrderThresholdDays(),0);
			
			isLevelLow = (isLevelLowDays & isLevelLowPercent);

		}
		return isLevelLow;
	}
	
	// Compares the level with the change threshold in the filling direction and stores
	// isTonerLevelEmpty under the write lock. Example for a consumed supply with change threshold
	// 2: 1 percent is empty, 3 is not. An empty supply also gets isTonerLevelLow forced on, but
	// leaving the empty state does not clear it. A -99999 level keeps the stored flag.
	public boolean checkTonerLevelEmpty(TonerLevel aTonerLevel, Logger aLogger) throws InterruptedException {


		Logger iLogger = LogHandler.getHandler(LogManager.logger).logSnmp;
		if(aLogger != null) {
			iLogger = aLogger;
		}
		
		NetworkDevice device = (NetworkDevice)this.parent;


	
		boolean isEmpty = false;
		boolean distribute = false;
		
		if(aTonerLevel != null) {
			if(aTonerLevel.tonerPercentLevel != -99999) {
				if(getFillingType() == FillingTypes.getsFilled.getValue()) {
					if(aTonerLevel.tonerPercentLevel >= getTonerChangeThresholdValue()) {
						isEmpty = true;
					}
				} else if(getFillingType() == FillingTypes.getsUsed.getValue()) {
					if(aTonerLevel.tonerPercentLevel <= getTonerChangeThresholdValue()) {
						isEmpty = true;
					}
				}
				
				try {
					boolean wasEmpty = false;
					getWriteLock(iLogger);
					wasEmpty = isTonerLevelEmpty;
					if(wasEmpty != isEmpty) {
						distribute = true;
					}
					if(distribute) {
						updateTimestamp();
					}
					isTonerLevelEmpty = isEmpty;
					if(isEmpty) {
						isTonerLevelLow = true;
					}
				} finally {
					releaseWriteLock(iLogger);
				}
			} else {
				isEmpty = isTonerLevelEmpty;
			}

		}

		if(isEmpty) {
			if((distribute) && (device != null) && (iLogger != null)) {
				iLogger.info("SupplyLevel (" +aTonerLevel.tonerPercentLevel  + "/" + getTonerChangeThresholdValue() +")  changed to empty for device: " + device.getDeviceLogShort() + " Supply: " +tonerIndex + " - "+tonerDescription);
			}
		} else {
			if((distribute) && (device != null) && (iLogger != null)) {
				iLogger.info("Empty SupplyLevel (" +aTonerLevel.tonerPercentLevel  + "/" + getTonerChangeThresholdValue() +")  changed to normal for device: " + device.getDeviceLogShort() + " Supply: " +tonerIndex + " - "+tonerDescription);
			}
		}
		return isEmpty;
	}

	// Returns one named consistency setting: the device definition's string value parsed as an int
	// when present, otherwise the agent's SNMP config value. An unknown domain name returns 0, and
	// a non-numeric definition value makes parseInt throw NumberFormatException.
	@SuppressWarnings("squid:S3776")
	public int getConsistenceValue(DeviceDefinition aDeviceDefinition, String aConfigDomain) {
		int iConsistenceValue = 0; 
		switch(aConfigDomain) {
			case "supplyChangeIncrease": {
				if(aDeviceDefinition == null) {
					iConsistenceValue = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getSupplyChangeIncrease();
				} else {
					if(!StringUtils.isNullOrEmpty(aDeviceDefinition.supplyChangeIncrease)) {
						iConsistenceValue = Integer.parseInt(aDeviceDefinition.supplyChangeIncrease);
					} else {
						iConsistenceValue = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getSupplyChangeIncrease();
					}
				}
				break;
			}
			case "supplyChangeCeiling": {
				if(aDeviceDefinition == null) {
					iConsistenceValue = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getSupplyChangeCeiling();
				} else {
					if(!StringUtils.isNullOrEmpty(aDeviceDefinition.supplyChangeCeiling)) {
						iConsistenceValue = Integer.parseInt(aDeviceDefinition.supplyChangeCeiling);
					} else {
						iConsistenceValue = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getSupplyChangeCeiling();
					}
				}
				break;
			}
			case "supplyMaxDecrease": {
				if(aDeviceDefinition == null) {
					iConsistenceValue = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getSupplyMaxDecrease();
				} else {
					if(!StringUtils.isNullOrEmpty(aDeviceDefinition.supplyMaxDecrease)) {
						iConsistenceValue = Integer.parseInt(aDeviceDefinition.supplyMaxDecrease);
					} else {
						iConsistenceValue = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getSupplyMaxDecrease();
					}
				}
				break;
			}
			case "supplyMaxDecreasePages": {
				if(aDeviceDefinition == null) {
					iConsistenceValue = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getSupplyMaxDecreasePages();
				} else {
					if(!StringUtils.isNullOrEmpty(aDeviceDefinition.supplyMaxDecreasePages)) {
						iConsistenceValue = Integer.parseInt(aDeviceDefinition.supplyMaxDecreasePages);
					} else {
						iConsistenceValue = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getSupplyMaxDecreasePages();
					}
				}
				break;
			}
			case "supplyMaxIncrease": {
				if(aDeviceDefinition == null) {
					iConsistenceValue = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getSupplyMaxIncrease();
				} else {
					if(!StringUtils.isNullOrEmpty(aDeviceDefinition.supplyMaxIncrease)) {
						iConsistenceValue = Integer.parseInt(aDeviceDefinition.supplyMaxIncrease);
					} else {
						iConsistenceValue = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getSupplyMaxIncrease();
					}
				}
				break;
			}
			case "supplyChangeMinLevel": {
				if(aDeviceDefinition == null) {
					iConsistenceValue = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getSupplyChangeMinLevel();
				} else {
					if(!StringUtils.isNullOrEmpty(aDeviceDefinition.supplyChangeMinLevel)) {
						iConsistenceValue = Integer.parseInt(aDeviceDefinition.supplyChangeMinLevel);
					} else {
						iConsistenceValue = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getSupplyChangeMinLevel();
					}
				}
				break;
			}
		}
		return iConsistenceValue;
	}
	
	// Decides whether a new reading (aIncLevelIncrease) may follow the previous one (aLevel). It
	// returns false while a suspicious rise or drop is held in lastIncLevelIncrease or
	// lastIncLevelDecrease, with isTonerLevelInvalid set, and true when the reading is consistent
	// or a held reading is released. Released readings are marked incCleared, persisted and logged
	// with a rule number. Manual clearance, waste supplies, interpolated readings and levelByAlert
	// skip the rules and go straight to releasing.
	@SuppressWarnings("squid:S3776")
	public boolean checkTonerLevelConsistence(NetworkDevice aDevice, TonerLevel aIncLevelIncrease, TonerLevel aLevel, boolean aIncClearedManual, DeviceDefinition aDeviceDefinition, boolean ignoreIncrease) throws InterruptedException {

		
		Logger iLogger = LogHandler.getHandler(LogManager.logger).logSnmp;


		if(aIncLevelIncrease != null && aLevel != null && !aIncClearedManual && !isWasteSupply() && !aIncClearedManual && !aIncLevelIncrease.interpolated && !aLevel.interpolated && !levelByAlert) {

			int iSupplyChangeIncrease = getConsistenceValue(aDeviceDefinition,"supplyChangeIncrease");
			int iSupplyChangeCeiling = getConsistenceValue(aDeviceDefinition,"supplyChangeCeiling");
			int iSupplyMaxDecrease = getConsistenceValue(aDeviceDefinition,"supplyMaxDecrease");
			int iSupplyMaxDecreasePages = getConsistenceValue(aDeviceDefinition,"supplyMaxDecreasePages");
			int iSupplyMaxIncrease = getConsistenceValue(aDeviceDefinition,"supplyMaxIncrease");

			int iSupplyChangeMinLevel = getConsistenceValue(aDeviceDefinition,"supplyChangeMinLevel");
			

			// A minimum level of 0 is derived as ceiling minus increase: ceiling 90 and increase
			// 30 give 60.
			if(iSupplyChangeMinLevel == 0) {
				iSupplyChangeMinLevel = iSupplyChangeCeiling - iSupplyChangeIncrease;
			}
			
			// The page allowance scales with the allowed drop in whole tens of percent: 1000 pages
			// and a max drop of 25 give 1000 * 2 = 2000, and a max drop under 10 makes it 0.
			if(iSupplyMaxDecrease > 0) {
				iSupplyMaxDecreasePages = iSupplyMaxDecreasePages * (iSupplyMaxDecrease / 10);
			}

			
			// Rules run only when a maximum drop or rise is configured; otherwise the method falls
			// through to releasing held levels and accepts the reading.
			if(iSupplyMaxDecrease > 0 || iSupplyMaxIncrease > 0) {

				int iInconsistensCountThreshold = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getSupplyMaxInconsistensCount();

				int levelDiff = 0;
				int incDiffDown = 0;
				int incDiffUp = 0;

				// levelDiff is the drop in the filling direction and increaseDiff the rise.
				// Consumed, 60 to 40 with max drop 15: levelDiff 20 marks a drop. A rise is
				// suspicious when it exceeds the max rise but stays below the change increase; for
				// consumed supplies also when it is change-sized but starts above the minimum or
				// ends below the ceiling. With max rise 5, increase 30, minimum 60, ceiling 90: 40
				// to 50 is suspicious, 20 to 95 is not.
				if(aLevel.tonerPercentLevel != -99999 && aIncLevelIncrease.tonerPercentLevel != -99999) {
					if(getFillingType() == FillingTypes.getsFilled.getValue()) {
						levelDiff = aIncLevelIncrease.tonerPercentLevel - aLevel.tonerPercentLevel;
						if(iSupplyMaxDecrease > 0) {
							incDiffDown = (levelDiff > iSupplyMaxDecrease) ? 1 : 0;
						}
						int increaseDiff = aLevel.tonerPercentLevel - aIncLevelIncrease.tonerPercentLevel;
						if(iSupplyMaxIncrease > 0) {
							incDiffUp = (increaseDiff > iSupplyMaxIncrease && increaseDiff < iSupplyChangeIncrease) ? 1 : 0;
						}
					} else {
						levelDiff = aLevel.tonerPercentLevel - aIncLevelIncrease.tonerPercentLevel;
						if(iSupplyMaxDecrease > 0) {
							incDiffDown = (levelDiff > iSupplyMaxDecrease) ? 1 : 0;
						}
						int increaseDiff = aIncLevelIncrease.tonerPercentLevel - aLevel.tonerPercentLevel;
						if(iSupplyMaxIncrease > 0) {
							incDiffUp = ((increaseDiff > iSupplyMaxIncrease && increaseDiff < iSupplyChangeIncrease)
									|| (increaseDiff >= iSupplyChangeIncrease && aLevel.tonerPercentLevel > iSupplyChangeMinLevel)
									|| (increaseDiff >= iSupplyChangeIncrease && aIncLevelIncrease.tonerPercentLevel < iSupplyChangeCeiling)) ? 1 : 0;
						}
						// a jump to 100% that looks like a change is held back on devices reporting 100% without a change
						if(incDiffUp == 0 && aIncLevelIncrease.tonerPercentLevel == 100 && aDeviceDefinition != null && aDeviceDefinition.isNoChangeBy100() && thisTonerChanged(aIncLevelIncrease, aLevel)) {
							isTonerLevelInvalid = true;
							if(lastLevel == null) {
								lastLevel = aLevel;
							}
							if(lastIncLevelIncrease == null) {
								lastIncLevelIncrease = aIncLevelIncrease;
								lastIncLevelIncrease.levelLifecount = aIncLevelIncrease.levelLifecount;
							}
							lastIncLevelIncrease.tonerLevelType = TonerLevelTypes.incIncreaseLevel.getValue();
							if(possibleChangeLifecount <= 0) {
								possibleChangeLifecount = aIncLevelIncrease.levelLifecount;
							}
							// The jump stays held until at least 600 pages have been printed since
							// the held reading; the held reading keeps its first lifecount, so the
							// first call measures 0 and later calls measure against it.
							if(aIncLevelIncrease.levelLifecount - lastIncLevelIncrease.levelLifecount < 600) {
								return false;
							}
						}
					}
				}

				// Pages printed between the two readings, or -1 when either count is -99999 or the
				// new count is not positive.
				long levelLifecount = -1;
				
				if(aLevel.levelLifecount != -99999 && aIncLevelIncrease.levelLifecount != -99999) {
					if(aIncLevelIncrease.levelLifecount > 0) {
						levelLifecount = (aIncLevelIncrease.levelLifecount - aLevel.levelLifecount);
					}
				}
				

				// Pages printed since the newest order was placed, or -1 when there is no order or
				// a count is missing.
				long lastLifecount = -1;
				
				TonerOrder tonerOrder = tonerOrders.getMaxId();
				if(tonerOrder != null) {
					if(tonerOrder.deviceLifecount != -99999 && aIncLevelIncrease.levelLifecount != -99999) {
						if(aIncLevelIncrease.levelLifecount > 0) {
							lastLifecount = aIncLevelIncrease.levelLifecount - tonerOrder.deviceLifecount;
						}
					}
				}
				
				// A raw level of -3 on either reading never counts as a suspicious rise or drop.
				if((aLevel.tonerLevel == -3) || (aIncLevelIncrease.tonerLevel == -3)) {
					incDiffDown = 0;
					incDiffUp = 0;
				}

				if(ignoreIncrease) {
					incDiffUp = 0;
				}

				
				
				// Special hold: a new raw level of 0 to 2 after a -3 reading is held as a drop
				// when page-based drop checking is on and fewer pages than levelMinus3MinPages
				// have been printed since the newest order.
				if(aIncLevelIncrease.tonerLevel >= 0 && aIncLevelIncrease.tonerLevel <= 2 && aLevel.tonerLevel == -3 && lastLifecount > -1 && 
						AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isCalcDecreasePages() && lastLifecount < AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getLevelMinus3MinPages()) {

					isTonerLevelInvalid = true;

					if(lastLevel == null) {
						lastLevel = aLevel;
					}
					if(lastIncLevelDecrease == null) {
						lastIncLevelDecrease = aIncLevelIncrease;
						lastIncLevelDecrease.levelLifecount = aIncLevelIncrease.levelLifecount;
					}

					lastIncLevelDecrease.tonerLevelType = TonerLevelTypes.incDecreaseLevel.getValue();

					
					
					return false;
				}
				
				
				// Suspicious rise. With auto reset on and a rise already held, a new reading below
				// the held one releases it (rule 1) and is accepted. Otherwise the reading is
				// held: only the first hold records lastLevel, moves the previous level's check
				// date and raises the inconsistent-level-up event, while later holds only refresh
				// the held reading's check date and stamp.
				if(incDiffUp != 0) {
					if(lastIncLevelIncrease != null && AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isAutoResetIncLevels() && aIncLevelIncrease.tonerPercentLevel < lastIncLevelIncrease.tonerPercentLevel) {
						iLogger.warning(String.format("Cleared inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> IncLevel: %d -> NewLevel: %d. Rule: 1",
								((NetworkDevice)this.parent).name,
								((NetworkDevice)this.parent).ipAddress,
								((NetworkDevice)this.parent).manufacturer,
								((NetworkDevice)this.parent).model,
								tonerIndex,
								tonerDescription,
								tonerLevels.getMaxLevel().tonerPercentLevel,
								lastIncLevelIncrease.tonerPercentLevel,
								aIncLevelIncrease.tonerPercentLevel
							)
						);
	


						lastIncLevelIncrease.incCleared = true;
						lastIncLevelIncrease.tonerLevelCheckDate = aIncLevelIncrease.tonerLevelCheckDate;
						lastIncLevelIncrease.updateTimestamp();


						try {
							AgentManager
								.getInstance()
								.getStoreHandler(agentId)
								.persistTonerIncLevel(
									(NetworkDevice)this.parent,
									this,
									lastIncLevelIncrease
								);
						} catch (Exception error) {
							AgentErrorHandler.handleException(error, aDevice);
						}

						lastIncLevelIncrease = null;
						
						return true;
				
					} else {
						
						isTonerLevelInvalid = true;
	
						if(lastLevel == null) {
							lastLevel = aLevel;
						}
						if(lastIncLevelIncrease == null) {
							lastIncLevelIncrease = aIncLevelIncrease;
							lastIncLevelIncrease.levelLifecount = aIncLevelIncrease.levelLifecount;
		
							
							
							aLevel.tonerLevelCheckDate = aIncLevelIncrease.tonerLevelDate;
							aLevel.updateTimestamp();
							try {
								AgentManager
									.getInstance()
									.getEventHandler(agentId)
									.addInconsistentLevelUp(
										aDevice, 
										this, 
										aLevel,
										null,
										aIncLevelIncrease.tonerPercentLevel, 
										aLevel.tonerPercentLevel,
										levelLifecount
								);
							} catch (Exception error) {
								AgentErrorHandler.handleException(error, aDevice);
							}
						}
	
						lastIncLevelIncrease.tonerLevelType = TonerLevelTypes.incIncreaseLevel.getValue();

						
						lastIncLevelIncrease.tonerLevelCheckDate = aIncLevelIncrease.tonerLevelCheckDate;
						lastIncLevelIncrease.updateTimestamp();

						
						return false;
					}
					
				}

				// Suspicious drop; iSupplyMaxDecrease is positive here, since incDiffDown is only
				// set when it is.
				if(incDiffDown != 0) {

					// Page-based drop check: iCountedPages is the pages per percent of allowance
					// times the drop. Example: an allowance of 2000 pages for 25 percent gives
					// 2000 / 25 = 80 pages per percent, so a 20 percent drop needs 1600 printed
					// pages between the readings.
					if(levelLifecount > -1 && AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isCalcDecreasePages()) {

						int iCountedPages = iSupplyMaxDecreasePages / iSupplyMaxDecrease * levelDiff;
						boolean iForceLevel0 = false;
						

						// For a device whose manufacturer matches the name tested by
						// isManufacturer, a level of 0 with an empty serial after a last level
						// that had a serial is treated as inconsistent whatever the page count; a
						// failure while logging is ignored.
						if(aDevice.isManufacturer("xerox") && aIncLevelIncrease.tonerLevel == 0 && StringUtils.isNullOrEmpty(aIncLevelIncrease.tonerSerialNo) && !StringUtils.isNullOrEmpty(lastLevel.tonerSerialNo)) {
							iForceLevel0 = true;
							try {
								iLogger.warning(String.format("Xerox Level 0 and Empty Serial, forced inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d. Rule: 3",
										((NetworkDevice)this.parent).name,
										((NetworkDevice)this.parent).ipAddress,
										((NetworkDevice)this.parent).manufacturer,
										((NetworkDevice)this.parent).model,
										tonerIndex,
										tonerDescription,
										tonerLevels.getMaxLevel().tonerPercentLevel,
										aIncLevelIncrease.tonerPercentLevel
									)
								);
							} catch (Exception error) {
							}
						
						}
						
						// Fewer pages than iCountedPages, or the forced case, make the drop
						// inconsistent; otherwise this block is left and the reading is accepted
						// by the release code at the end.
						if((levelLifecount < iCountedPages) || (iForceLevel0)) {

							
							// With auto reset on and a drop already held: a reading below the held
							// one releases it (rule 2) and is accepted, a reading above it
							// replaces the held reading (rule 8) and stays rejected, and an equal
							// reading goes on to the threshold test.
							if(lastIncLevelDecrease != null && AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isAutoResetIncLevels()) {
								if(aIncLevelIncrease.tonerPercentLevel < lastIncLevelDecrease.tonerPercentLevel) {
									iLogger.warning(String.format("Cleared inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> IncLevel: %d -> NewLevel: %d. Rule: 2",
											((NetworkDevice)this.parent).name,
											((NetworkDevice)this.parent).ipAddress,
											((NetworkDevice)this.parent).manufacturer,
											((NetworkDevice)this.parent).model,
											tonerIndex,
											tonerDescription,
											tonerLevels.getMaxLevel().tonerPercentLevel,
											lastIncLevelDecrease.tonerPercentLevel,
											aIncLevelIncrease.tonerPercentLevel
										)
									);


									lastIncLevelDecrease.incCleared = true;
									lastIncLevelDecrease.tonerLevelCheckDate = aIncLevelIncrease.tonerLevelCheckDate;
									lastIncLevelDecrease.updateTimestamp();


									try {
										AgentManager
											.getInstance()
											.getStoreHandler(agentId)
											.persistTonerIncLevel(
												(NetworkDevice)this.parent,
												this,
												lastIncLevelDecrease
											);
									} catch (Exception error) {
										AgentErrorHandler.handleException(error, aDevice);
									}

									lastIncLevelDecrease = null;
									
									return true;

								
								
								} else if(aIncLevelIncrease.tonerPercentLevel > lastIncLevelDecrease.tonerPercentLevel) {
									long keepLifecount = lastIncLevelDecrease.levelLifecount;

									iLogger.warning(String.format("Reset inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> IncLevel: %d -> NewIncLevel: %d. Rule: 8",
											((NetworkDevice)this.parent).name,
											((NetworkDevice)this.parent).ipAddress,
											((NetworkDevice)this.parent).manufacturer,
											((NetworkDevice)this.parent).model,
											tonerIndex,
											tonerDescription,
											tonerLevels.getMaxLevel().tonerPercentLevel,
											lastIncLevelDecrease.tonerPercentLevel,
											aIncLevelIncrease.tonerPercentLevel
										)
									);

									// The new reading becomes the held drop and is persisted at
									// once, so the stored inconsistency record follows the latest
									// reading.
									lastIncLevelDecrease = aIncLevelIncrease;
									lastIncLevelDecrease.levelLifecount = keepLifecount;

									lastIncLevelDecrease.levelLifecount = aIncLevelIncrease.levelLifecount;
									
									
									lastIncLevelDecrease.tonerLevelCheckDate = aIncLevelIncrease.tonerLevelCheckDate;
									lastIncLevelDecrease.tonerLevelType = TonerLevelTypes.incDecreaseLevel.getValue();
									lastIncLevelDecrease.updateTimestamp();

									try {
										AgentManager
											.getInstance()
											.getStoreHandler(agentId)
											.persistTonerIncLevel(
												(NetworkDevice)this.parent,
												this,
												lastIncLevelDecrease
											);
									} catch (Exception error) {
										AgentErrorHandler.handleException(error, aDevice);
									}

									return false;

								} else {
									

									// level crossed the order threshold: accept the drop once enough pages have been printed
									try {
										if(aLevel.tonerPercentLevel > getTonerOrderThresholdValue() && aIncLevelIncrease.tonerPercentLevel <= getTonerOrderThresholdValue() && aIncLevelIncrease.tonerPercentLevel != -99999 && aLevel.tonerPercentLevel != -99999) {
											// The page limit is half the pages the last completed
											// supply lasted, or levelMinus3MinPages when that is
											// unknown. Example: insert at 10000 and change at
											// 14000 give 2000.
											TonerChange tonerChange = tonerChanges.getMaxChanged();
											long iMaxPages = -1;
											if(tonerChange != null) {
												if(tonerChange.changeLifecount != -99999 && tonerChange.insertLifecount != -99999) {
													iMaxPages = (tonerChange.changeLifecount - tonerChange.insertLifecount) / 2;
												}
											}
											if(iMaxPages < 0) {
												iMaxPages = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getLevelMinus3MinPages();
											}
											

											
											// The held drop is released (rule 3) when more pages
											// than that limit have been printed since the order,
											// or no order count exists, and at least 50 pages have
											// passed since the held reading; exceptions here are
											// swallowed and the reading stays held.
											if((lastLifecount == -1) ||(lastLifecount > iMaxPages)) {
												if(lastIncLevelDecrease != null) {
													if((aIncLevelIncrease.levelLifecount - lastIncLevelDecrease.levelLifecount) >= 50) {
														iLogger.warning(String.format("Cleared inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> IncLevel: %d -> NewLevel: %d. Rule: 3",
																((NetworkDevice)this.parent).name,
																((NetworkDevice)this.parent).ipAddress,
																((NetworkDevice)this.parent).manufacturer,
																((NetworkDevice)this.parent).model,
																tonerIndex,
																tonerDescription,
																tonerLevels.getMaxLevel().tonerPercentLevel,
																lastIncLevelDecrease.tonerPercentLevel,
																aIncLevelIncrease.tonerPercentLevel
															)
														);
														lastIncLevelDecrease.incCleared = true;
														lastIncLevelDecrease.tonerLevelCheckDate = aIncLevelIncrease.tonerLevelCheckDate;
														lastIncLevelDecrease.updateTimestamp();
														try {
															AgentManager
																.getInstance()
																.getStoreHandler(agentId)
																.persistTonerIncLevel(
																	(NetworkDevice)this.parent,
																	this,
																	lastIncLevelDecrease
																);
														} catch (Exception error) {
															AgentErrorHandler.handleException(error, aDevice);
														}
														lastIncLevelDecrease = null;
														return true;
													}
												} else {
													inconsistensCount++;
													// Not reached: the enclosing branch requires a held lastIncLevelDecrease.
													if(inconsistensCount > 2) {
														iLogger.warning(String.format("Cleared inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> IncLevel: %d -> NewLevel: %d. Rule: 3",
																((NetworkDevice)this.parent).name,
																((NetworkDevice)this.parent).ipAddress,
																((NetworkDevice)this.parent).manufacturer,
																((NetworkDevice)this.parent).model,
																tonerIndex,
																tonerDescription,
																tonerLevels.getMaxLevel().tonerPercentLevel,
																lastIncLevelDecrease.tonerPercentLevel,
																aIncLevelIncrease.tonerPercentLevel
															)
														);
														lastIncLevelDecrease.incCleared = true;
														lastIncLevelDecrease.tonerLevelCheckDate = aIncLevelIncrease.tonerLevelCheckDate;
														lastIncLevelDecrease.updateTimestamp();
														try {
															AgentManager
																.getInstance()
																.getStoreHandler(agentId)
																.persistTonerIncLevel(
																	(NetworkDevice)this.parent,
																	this,
																	lastIncLevelDecrease
																);
														} catch (Exception error) {
															AgentErrorHandler.handleException(error, aDevice);
														}
														lastIncLevelDecrease = null;
														return true;
													}
												}
											}
										}
									} catch (Exception error) {
									}
								}
							}

							// No release applied: the reading is held as a drop, and only the
							// first hold records lastLevel, moves the previous level's check date
							// and raises the inconsistent-level-down event.
							isTonerLevelInvalid = true;

							if(lastLevel == null) {
								lastLevel = aLevel;
							}
							if(lastIncLevelDecrease == null) {
								lastIncLevelDecrease = aIncLevelIncrease;
								lastIncLevelDecrease.levelLifecount = aIncLevelIncrease.levelLifecount;

								aLevel.tonerLevelCheckDate = aIncLevelIncrease.tonerLevelDate;
								aLevel.updateTimestamp();
								try {
									AgentManager
										.getInstance()
										.getEventHandler(agentId)
										.addInconsistentLevelDown(
											aDevice, 
											this, 
											aLevel,
											null,
											aIncLevelIncrease.tonerPercentLevel, 
											aLevel.tonerPercentLevel,
											levelLifecount
									);
								} catch (Exception error) {
									AgentErrorHandler.handleException(error, aDevice);
								}
							}

							lastIncLevelDecrease.tonerLevelType = TonerLevelTypes.incDecreaseLevel.getValue();
							
							
							lastIncLevelDecrease.tonerLevelCheckDate = aIncLevelIncrease.tonerLevelCheckDate;
							lastIncLevelDecrease.updateTimestamp();
							
							return false;
						}
						
					} else {
						// Drop without page data or with page checking off: with auto reset on, a
						// reading below the held drop releases it (rule 4), is accepted and resets
						// the counter.
						if(lastIncLevelDecrease != null && AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isAutoResetIncLevels() && aIncLevelIncrease.tonerPercentLevel < lastIncLevelDecrease.tonerPercentLevel) {
							iLogger.warning(String.format("Cleared inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> IncLevel: %d -> NewLevel: %d. Rule: 4",
									((NetworkDevice)this.parent).name,
									((NetworkDevice)this.parent).ipAddress,
									((NetworkDevice)this.parent).manufacturer,
									((NetworkDevice)this.parent).model,
									tonerIndex,
									tonerDescription,
									tonerLevels.getMaxLevel().tonerPercentLevel,
									lastIncLevelDecrease.tonerPercentLevel,
									aIncLevelIncrease.tonerPercentLevel
								)
							);


							lastIncLevelDecrease.incCleared = true;
							lastIncLevelDecrease.tonerLevelCheckDate = aIncLevelIncrease.tonerLevelCheckDate;
							lastIncLevelDecrease.updateTimestamp();


							try {
								AgentManager
									.getInstance()
									.getStoreHandler(agentId)
									.persistTonerIncLevel(
										(NetworkDevice)this.parent,
										this,
										lastIncLevelDecrease
									);
							} catch (Exception error) {
								AgentErrorHandler.handleException(error, aDevice);
							}

							lastIncLevelDecrease = null;
							inconsistensCount = 0;
							
							return true;
						}
						// Otherwise the drop is held for up to supplyMaxInconsistensCount
						// consecutive calls and then released (rule 5). Example: a limit of 2
						// holds on the first and second call and accepts on the third; a limit of
						// 0 accepts at once through the release code at the end.
						inconsistensCount++;
						if((inconsistensCount <= iInconsistensCountThreshold) && (iInconsistensCountThreshold > 0)) {

							isTonerLevelInvalid = true;

							if(lastLevel == null) {
								lastLevel = aLevel;
							}
							if(lastIncLevelDecrease == null) {
								lastIncLevelDecrease = aIncLevelIncrease;
								lastIncLevelDecrease.levelLifecount = aIncLevelIncrease.levelLifecount;

								aLevel.tonerLevelCheckDate = aIncLevelIncrease.tonerLevelDate;
								aLevel.updateTimestamp();
								
								try {
									AgentManager
										.getInstance()
										.getEventHandler(agentId)
										.addInconsistentLevelDown(
											aDevice, 
											this, 
											aLevel,
											null,
											aIncLevelIncrease.tonerPercentLevel, 
											aLevel.tonerPercentLevel,
											levelLifecount
									);
								} catch (Exception error) {
									AgentErrorHandler.handleException(error, aDevice);
								}
							}

							lastIncLevelDecrease.tonerLevelType = TonerLevelTypes.incDecreaseLevel.getValue();
							
							
							lastIncLevelDecrease.tonerLevelCheckDate = aIncLevelIncrease.tonerLevelCheckDate;
							lastIncLevelDecrease.updateTimestamp();

							
							return false;								
						}
						if(lastIncLevelDecrease != null) {
							iLogger.warning(String.format("Cleared inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> IncLevel: %d -> NewLevel: %d. Rule: 5",
									((NetworkDevice)this.parent).name,
									((NetworkDevice)this.parent).ipAddress,
									((NetworkDevice)this.parent).manufacturer,
									((NetworkDevice)this.parent).model,
									tonerIndex,
									tonerDescription,
									tonerLevels.getMaxLevel().tonerPercentLevel,
									lastIncLevelDecrease.tonerPercentLevel,
									aIncLevelIncrease.tonerPercentLevel
								)
							);

							lastIncLevelDecrease.incCleared = true;
							lastIncLevelDecrease.tonerLevelCheckDate = aIncLevelIncrease.tonerLevelCheckDate;
							lastIncLevelDecrease.updateTimestamp();

							try {
								AgentManager
									.getInstance()
									.getStoreHandler(agentId)
									.persistTonerIncLevel(
										(NetworkDevice)this.parent,
										this,
										lastIncLevelDecrease
									);
							} catch (Exception error) {
								AgentErrorHandler.handleException(error, aDevice);
							}

							lastIncLevelDecrease = null;
							inconsistensCount = 0;

							return true;
						}
					}
				}
			}
		}
		
		// Reached for a consistent reading or when the rules were skipped: a held drop and a held
		// rise are each marked incCleared, with incClearedManual recording a manual acceptance,
		// stamped, persisted and released. A persistence failure is handled and does not stop the
		// release.
		if(lastIncLevelDecrease != null) {
			if(aIncClearedManual) {
				iLogger.warning(String.format("Manually accepted inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> IncLevel: %d -> NewLevel: %d",
						((NetworkDevice)this.parent).name,
						((NetworkDevice)this.parent).ipAddress,
						((NetworkDevice)this.parent).manufacturer,
						((NetworkDevice)this.parent).model,
						tonerIndex,
						tonerDescription,
						tonerLevels.getMaxLevel().tonerPercentLevel,
						lastIncLevelDecrease.tonerPercentLevel,
						aIncLevelIncrease.tonerPercentLevel
					)
				);
			} else {
				iLogger.warning(String.format("Cleared inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> IncLevel: %d -> NewLevel: %d. Rule: 6",
						((NetworkDevice)this.parent).name,
						((NetworkDevice)this.parent).ipAddress,
						((NetworkDevice)this.parent).manufacturer,
						((NetworkDevice)this.parent).model,
						tonerIndex,
						tonerDescription,
						tonerLevels.getMaxLevel().tonerPercentLevel,
						lastIncLevelDecrease.tonerPercentLevel,
						aIncLevelIncrease.tonerPercentLevel
					)
				);
			}
			

			lastIncLevelDecrease.incCleared = true;
			lastIncLevelDecrease.incClearedManual = aIncClearedManual;
			lastIncLevelDecrease.tonerLevelCheckDate = aIncLevelIncrease.tonerLevelCheckDate;
			lastIncLevelDecrease.updateTimestamp();


			try {
				AgentManager
					.getInstance()
					.getStoreHandler(agentId)
					.persistTonerIncLevel(
						(NetworkDevice)this.parent,
						this,
						lastIncLevelDecrease
					);
			} catch (Exception error) {
				AgentErrorHandler.handleException(iLogger, error, (NetworkDevice)this.parent, true);
			}

			lastIncLevelDecrease = null;
		}

		if(lastIncLevelIncrease != null) {
			if(aIncClearedManual) {
				iLogger.warning(String.format("Manually accepted inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> IncLevel: %d -> NewLevel: %d",
						((NetworkDevice)this.parent).name,
						((NetworkDevice)this.parent).ipAddress,
						((NetworkDevice)this.parent).manufacturer,
						((NetworkDevice)this.parent).model,
						tonerIndex,
						tonerDescription,
						tonerLevels.getMaxLevel().tonerPercentLevel,
						lastIncLevelIncrease.tonerPercentLevel,
						aIncLevelIncrease.tonerPercentLevel
					)
				);
			} else {
				iLogger.warning(String.format("Cleared inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> IncLevel: %d -> NewLevel: %d. Rule: 7",
						((NetworkDevice)this.parent).name,
						((NetworkDevice)this.parent).ipAddress,
						((NetworkDevice)this.parent).manufacturer,
						((NetworkDevice)this.parent).model,
						tonerIndex,
						tonerDescription,
						tonerLevels.getMaxLevel().tonerPercentLevel,
						lastIncLevelIncrease.tonerPercentLevel,
						aIncLevelIncrease.tonerPercentLevel
					)
				);
			}
			
			
			lastIncLevelIncrease.incCleared = true;
			lastIncLevelIncrease.incClearedManual = aIncClearedManual;
			lastIncLevelIncrease.tonerLevelCheckDate = aIncLevelIncrease.tonerLevelCheckDate;
			lastIncLevelIncrease.updateTimestamp();

			
			

			try {
				AgentManager
					.getInstance()
					.getStoreHandler(agentId)
					.persistTonerIncLevel(
						(NetworkDevice)this.parent,
						this,
						lastIncLevelIncrease
					);
			} catch (Exception error) {
				AgentErrorHandler.handleException(iLogger, error, (NetworkDevice)this.parent, true);
			}
			
			lastIncLevelIncrease = null;
		}

		// A consistent reading ends any run of inconsistent drops.
		inconsistensCount = 0;
		return true;
	}

	// Puts aIncLevel into the held-drop state used by checkTonerLevelConsistence without running
	// its rules. On the first hold it also copies the life, mono and color counts and raises the
	// inconsistent-level-down event with 0 pages; later calls only refresh the check date. Both
	// levels must be non-null.
	public void setDownIncLevel(NetworkDevice aDevice, TonerLevel aIncLevel, TonerLevel aLevel) {
		isTonerLevelInvalid = true;

		if(lastLevel == null) {
			lastLevel = aLevel;
		}
		if(lastIncLevelDecrease == null) {
			lastIncLevelDecrease = aIncLevel;
			lastIncLevelDecrease.levelLifecount = aIncLevel.levelLifecount;
			lastIncLevelDecrease.levelMonocount = aIncLevel.levelMonocount;
			lastIncLevelDecrease.levelColorcount = aIncLevel.levelColorcount;

			aLevel.tonerLevelCheckDate = aIncLevel.tonerLevelDate;
			aLevel.updateTimestamp();
			try {
				AgentManager
					.getInstance()
					.getEventHandler(agentId)
					.addInconsistentLevelDown(
						aDevice, 
						this, 
						aLevel,
						null,
						aIncLevel.tonerPercentLevel, 
						aLevel.tonerPercentLevel,
						0
				);
			} catch (Exception error) {
				AgentErrorHandler.handleException(error, aDevice);
			}
		}

		lastIncLevelDecrease.tonerLevelType = TonerLevelTypes.incDecreaseLevel.getValue();
		
		
		lastIncLevelDecrease.tonerLevelCheckDate = aIncLevel.tonerLevelCheckDate;
		lastIncLevelDecrease.updateTimestamp();
	}
	
	// Releases both held readings without any test, logged as rule 0: each is marked incCleared,
	// gets its check date from updateCheckDate, is persisted and dropped, and the drop counter is
	// reset. aLevel only supplies the new percent for the log.
	public void resetLastIncLevels(TonerLevel aLevel) throws InterruptedException {
		if(lastIncLevelDecrease != null) {
			LogHandler.getHandler(LogManager.logger).logSnmp.warning(String.format("Cleared inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> IncLevel: %d -> NewLevel: %d. Rule: 0", 
					((NetworkDevice)this.parent).name, 
					((NetworkDevice)this.parent).ipAddress,
					((NetworkDevice)this.parent).manufacturer,
					((NetworkDevice)this.parent).model,
					tonerIndex,
					tonerDescription,
					tonerLevels.getMaxLevel().tonerPercentLevel,
					lastIncLevelDecrease.tonerPercentLevel,
					aLevel.tonerPercentLevel
				)
			);

			lastIncLevelDecrease.incCleared = true;
			lastIncLevelDecrease.updateCheckDate();
			lastIncLevelDecrease.updateTimestamp();
			try {
				AgentManager
					.getInstance()
					.getStoreHandler(agentId)
					.persistTonerIncLevel(
						(NetworkDevice)this.parent,
						this,
						lastIncLevelDecrease
					);
			} catch (Exception error) {
				AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, error, (NetworkDevice)this.parent, true);
			}
			lastIncLevelDecrease = null;
		}
		if(lastIncLevelIncrease != null) {
			LogHandler.getHandler(LogManager.logger).logSnmp.warning(String.format("Cleared inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> IncLevel: %d -> NewLevel: %d. Rule: 0", 
					((NetworkDevice)this.parent).name, 
					((NetworkDevice)this.parent).ipAddress,
					((NetworkDevice)this.parent).manufacturer,
					((NetworkDevice)this.parent).model,
					tonerIndex,
					tonerDescription,
					tonerLevels.getMaxLevel().tonerPercentLevel,
					lastIncLevelIncrease.tonerPercentLevel,
					aLevel.tonerPercentLevel
				)
			);
			lastIncLevelIncrease.incCleared = true;
			lastIncLevelIncrease.updateCheckDate();
			lastIncLevelIncrease.updateTimestamp();
			try {
				AgentManager
					.getInstance()
					.getStoreHandler(agentId)
					.persistTonerIncLevel(
						(NetworkDevice)this.parent,
						this,
						lastIncLevelIncrease
					);
			} catch (Exception error) {
				AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, error, (NetworkDevice)this.parent, true);
			}
			lastIncLevelIncrease = null;
		}
		inconsistensCount = 0;
	}
	
	// Detects a replacement from two readings and stores isTonerChanged under the write lock.
	// Consumed: a rise of at least supplyChangeIncrease to at least the ceiling, from at most the
	// minimum level. Filled: a fall of at least the increase to at most 100 minus the ceiling.
	// Example with ceiling 90, increase 30, minimum 60: 20 to 95 is a change, 70 to 95 is not. A
	// toner whose stored flag is already low skips detection.
	@SuppressWarnings("squid:S3776")
	public boolean checkTonerChanged(TonerLevel aLevel, TonerLevel aLastLevel) throws SQLException, InterruptedException {
		
		
		if(aLastLevel == null) {
			return false;
		}

		NetworkDevice device = null;
		DeviceDefinition definition = null;

		device = (NetworkDevice)parent; 

		boolean tonerChanged = false;
		
		try {
			definition = DefinitionCache.getInstance(agentId).getDeviceDefinition(device);
		} catch (Exception error) {
		}

		

		int iSupplyChangeCeiling = getConsistenceValue(definition, "supplyChangeCeiling");
		// The change limit mirrors the ceiling for filled supplies: a ceiling of 90 gives a limit
		// of 10.
		int iChangeLimit = 100 - iSupplyChangeCeiling;
		int iSupplyChangeIncrease = getConsistenceValue(definition, "supplyChangeIncrease");
		int iSupplyChangeMinLevel = getConsistenceValue(definition, "supplyChangeMinLevel");
	
		if(iSupplyChangeMinLevel == 0) {
			iSupplyChangeMinLevel = iSupplyChangeCeiling - iSupplyChangeIncrease;
		}
		
		if(aLevel != null && !isTonerLevelLow) {
			if((aLevel.tonerPercentLevel != -99999) && (aLastLevel.tonerPercentLevel != -99999)) {
				if(getFillingType() == FillingTypes.getsFilled.getValue()) {

					if(aLevel.tonerPercentLevel < aLastLevel.tonerPercentLevel && (aLastLevel.tonerPercentLevel - aLevel.tonerPercentLevel) >= iSupplyChangeIncrease && aLevel.tonerPercentLevel <= iChangeLimit) {
						tonerChanged = true;
					}
				} else if(getFillingType() == FillingTypes.getsUsed.getValue()) {
					
					if(aLevel.tonerPercentLevel> aLastLevel.tonerPercentLevel && (aLevel.tonerPercentLevel - aLastLevel.tonerPercentLevel) >= iSupplyChangeIncrease && aLevel.tonerPercentLevel >= iSupplyChangeCeiling && aLastLevel.tonerPercentLevel <= iSupplyChangeMinLevel) {
						tonerChanged = true;
					}
				}
				
				
				if(isChangeSupressed && (aLevel.tonerPercentLevel >= iSupplyChangeCeiling)) {
					tonerChanged = true; 
				}
				
				// The serial check runs after the suppression rule, so a matching serial can still
				// turn a suppressed change back into no change.
				tonerChanged = checkSerialChange(tonerChanged, true);
				
				try {
					boolean wasTonerChanged = false;
					getWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
					wasTonerChanged = isTonerChanged;
					if(wasTonerChanged != tonerChanged) {
						updateTimestamp();
					}
					isTonerChanged = tonerChanged;
				} finally {
					releaseWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
				}
				
			} else {
				
				// When the previous reading is -99999 but an order is outstanding, the new level
				// alone decides: at or above the ceiling for consumed supplies, at or below the
				// change limit for filled ones.
				if((aLevel.tonerPercentLevel != -99999) && isTonerOrdered) {
					if(getFillingType() == FillingTypes.getsFilled.getValue()) {
						
						if(aLevel.tonerPercentLevel<=iChangeLimit) {
							tonerChanged = true;
						}
					} else if(getFillingType() == FillingTypes.getsUsed.getValue()) {
						
						if(aLevel.tonerPercentLevel>=iSupplyChangeCeiling) {
							tonerChanged = true;
						}
					}
					
					
					if(isChangeSupressed && (aLevel.tonerPercentLevel >= iSupplyChangeCeiling)) {
						tonerChanged = true;
					}

					tonerChanged = checkSerialChange(tonerChanged, true);

					try {
						boolean wasTonerChanged = false;
						getWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
						wasTonerChanged = isTonerChanged;
						if(wasTonerChanged != tonerChanged) {
							updateTimestamp();
						}
						isTonerChanged = tonerChanged;
					} finally {
						releaseWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
					}
				}
			}
		} else {
			// Being low ends a pending change suppression and drops its level and counter context.
			if((isTonerLevelLow) && (isChangeSupressed)) {
				isChangeSupressed = false;
				supressedCounter = null;
				supressedLevel = null;
			}
		}
		return tonerChanged;
	}

	// Twin of checkTonerChanged without side effects, used by the consistency rules: it tests
	// lowness on aLevel through thisTonerLevelLow instead of the stored flag, ignores
	// isChangeSupressed and runs the serial check without logging.
	public boolean thisTonerChanged(TonerLevel aLevel, TonerLevel aLastLevel) throws InterruptedException {
		
		if(aLastLevel == null) {
			return false;
		}

		NetworkDevice device = null;
		DeviceDefinition definition = null;

		device = (NetworkDevice)parent; 

		boolean tonerChanged = false;
		
		try {
			definition = DefinitionCache.getInstance(agentId).getDeviceDefinition(device);
		} catch (Exception error) {
		}

		

		int iSupplyChangeCeiling = getConsistenceValue(definition, "supplyChangeCeiling");
		int iChangeLimit = 100 - iSupplyChangeCeiling;
		int iSupplyChangeIncrease = getConsistenceValue(definition, "supplyChangeIncrease");
		int iSupplyChangeMinLevel = getConsistenceValue(definition, "supplyChangeMinLevel");
	
		if(iSupplyChangeMinLevel == 0) {
			iSupplyChangeMinLevel = iSupplyChangeCeiling - iSupplyChangeIncrease;
		}
		
		if(aLevel != null && !thisTonerLevelLow(aLevel)) {
			if((aLevel.tonerPercentLevel != -99999) && (aLastLevel.tonerPercentLevel != -99999)) {
				if(getFillingType() == FillingTypes.getsFilled.getValue()) {

					if(aLevel.tonerPercentLevel < aLastLevel.tonerPercentLevel && (aLastLevel.tonerPercentLevel - aLevel.tonerPercentLevel) >= iSupplyChangeIncrease && aLevel.tonerPercentLevel <= iChangeLimit) {
						tonerChanged = true;
					}
				} else if(getFillingType() == FillingTypes.getsUsed.getValue()) {
					
					if(aLevel.tonerPercentLevel> aLastLevel.tonerPercentLevel && (aLevel.tonerPercentLevel - aLastLevel.tonerPercentLevel) >= iSupplyChangeIncrease && aLevel.tonerPercentLevel >= iSupplyChangeCeiling && aLastLevel.tonerPercentLevel <= iSupplyChangeMinLevel) {
						tonerChanged = true;
					}
				}
				
			} else {
				
				if((aLevel.tonerPercentLevel != -99999) && isTonerOrdered) {
					if(getFillingType() == FillingTypes.getsFilled.getValue()) {
						
						if(aLevel.tonerPercentLevel<=iChangeLimit) {
							tonerChanged = true;
						}
					} else if(getFillingType() == FillingTypes.getsUsed.getValue()) {
						
						if(aLevel.tonerPercentLevel>=iSupplyChangeCeiling) {
							tonerChanged = true;
						}
					}
				}
			}
		}

		return checkSerialChange(tonerChanged, false);
	}

	// Lets the serial number overrule a level-based verdict. When the current serial and the
	// serial of the current inserted record are both known, the latter does not contain SNUNKNOWN
	// and serial checking is not disabled, the result becomes whether the serials differ, ignoring
	// case; otherwise tonerChanged is returned as given. A level jump with the same serial is then
	// no change, and a new serial without a jump is a change.
	public boolean checkSerialChange(boolean tonerChanged, boolean log) throws InterruptedException {
		
		
		if(StringUtils.isNullOrEmpty(tonerSerialNo)) {
			return tonerChanged;
		}

		boolean tonerSerialNoChanged = true;
		
		boolean tonerWasChanged = tonerChanged;
		
		TonerChange tonerChange = tonerChanges.getMaxUnChanged();
		if(tonerChange == null) {
			return tonerChanged;
		}
		
		if(StringUtils.isNullOrEmpty(tonerChange.tonerSerialNo)) {
			return tonerChanged;
		}
		
		if(tonerChange.tonerSerialNo.toUpperCase().contains("SNUNKNOWN")) {
			return tonerChanged;
		}
		
		String tracedSerialNo = tonerChange.tonerSerialNo;
		// A leading semicolon on the stored serial is dropped when the current serial has none, so
		// ";ABC" matches "ABC".
		if(tracedSerialNo.startsWith(";") && !tonerSerialNo.startsWith(";")) {
			tracedSerialNo = tracedSerialNo.substring(1);
		}
		NetworkDevice tracedDevice = (NetworkDevice)(this.parent);
		
		
		if((!noSerialcheckForXerox || !tracedDevice.manufacturer.toLowerCase().contains("xerox")) && !(RuntimeUtils.getInstance().noSupplySerialCheck)) {
			if(tonerSerialNo.equalsIgnoreCase(tracedSerialNo)) {
				tonerSerialNoChanged = false;
				if(log) {
					if(tonerWasChanged) {
						LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("No change by SerialNo detected for Device: %s/%s - %s/%s and Supply %d - %s. Serial is still %s.", 
							tracedDevice.name, 
							tracedDevice.ipAddress, 
							tracedDevice.manufacturer, 
							tracedDevice.model,
							tonerIndex,
							tonerDescription,
							tracedSerialNo
							)
						);
					}
				}
			} else {
				tonerSerialNoChanged = true;
				if(log) {
					LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Supply change by SerialNo detected for Device: %s/%s - %s/%s and Supply %d - %s. Serial changed from %s -> %s.", 
							tracedDevice.name, 
							tracedDevice.ipAddress, 
							tracedDevice.manufacturer, 
							tracedDevice.model,
							tonerIndex,
							tonerDescription,
							tracedSerialNo,
							tonerSerialNo
							)
						);
				}
			}
			tonerChanged = tonerSerialNoChanged;
		}
		
		return tonerChanged;
	}
	
	// Same comparison as checkSerialChange without a level verdict: true only when serial checking
	// applies and the serials differ.
	public boolean checkSerialChanged() throws InterruptedException {
		

		
		if(StringUtils.isNullOrEmpty(tonerSerialNo)) {
			return false;
		}

		TonerChange tonerChange = tonerChanges.getMaxUnChanged();
		if(tonerChange == null) {
			return false;
		}
		
		if(StringUtils.isNullOrEmpty(tonerChange.tonerSerialNo)) {
			return false;
		}
		
		if(tonerChange.tonerSerialNo.toUpperCase().contains("SNUNKNOWN")) {
			return false;
		}
		
		NetworkDevice tracedDevice = (NetworkDevice)(this.parent);
		
		
		if((!noSerialcheckForXerox || !tracedDevice.manufacturer.toLowerCase().contains("xerox")) && !(RuntimeUtils.getInstance().noSupplySerialCheck)) {
			String tracedSerialNo = tonerChange.tonerSerialNo;
			if(tracedSerialNo.startsWith(";") && !tonerSerialNo.startsWith(";")) {
				tracedSerialNo = tracedSerialNo.substring(1);
			}
			if(tonerSerialNo.equalsIgnoreCase(tracedSerialNo)) {
				return false;
			} else {
				return true;
			}
		}
		
		return false;
	}

	// True exactly when checkSerialChange would compare serials, under the same preconditions.
	public boolean isSerialCheckAvailable() throws InterruptedException {
		

		
		if(StringUtils.isNullOrEmpty(tonerSerialNo)) {
			return false;
		}

		TonerChange tonerChange = tonerChanges.getMaxUnChanged();
		if(tonerChange == null) {
			return false;
		}
		
		if(StringUtils.isNullOrEmpty(tonerChange.tonerSerialNo)) {
			return false;
		}

		
		if(tonerChange.tonerSerialNo.toUpperCase().contains("SNUNKNOWN")) {
			return false;
		}
		
		NetworkDevice tracedDevice = (NetworkDevice)(this.parent);
		
		
		if((!noSerialcheckForXerox || !tracedDevice.manufacturer.toLowerCase().contains("xerox")) && !(RuntimeUtils.getInstance().noSupplySerialCheck)) {
			return true;
		}
		
		return false;
	}

	
	
	
	// True unless an order of the given run is still unsent; orders without a run id are ignored,
	// so an unknown run id yields true.
	public boolean checkOrderSend(String anOrderRunId) {
		for(TonerOrder order : tonerOrders) {
			if(!StringUtils.isNullOrEmpty(order.orderRunId)) {
				if(order.orderRunId.equals(anOrderRunId)) {
					if(!order.tonerOrderSend) {
						return false;
					}
				}
			}
		}
		return true;
	}

	// True only when no order carries a run id; clearLastOrder empties the run id of the order it
	// cancels.
	public boolean checkOrderRun() {
		for(TonerOrder order : tonerOrders) {
			if(!StringUtils.isNullOrEmpty(order.orderRunId)) {
				return false;
			}
		}
		return true;
	}
	
	// Same test as checkOrderSend, applied to the notified flag.
	public boolean checkOrderNotified(String anOrderRunId) {
		for(TonerOrder order : tonerOrders) {
			if(!StringUtils.isNullOrEmpty(order.orderRunId)) {
				if(order.orderRunId.equals(anOrderRunId)) {
					if(!order.tonerOrderNotified) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	// Marks each order of the run handled and persists it; orders already handled are not stored
	// again.
	public void setOrderHandled(String anOrderRunId) throws Exception {
		for(TonerOrder order : tonerOrders) {
			if(!StringUtils.isNullOrEmpty(order.orderRunId)) {
				if(order.orderRunId.equals(anOrderRunId)) {
					if(!order.orderHandled) {
						order.orderHandled = true;
						order.updateTimestamp();
						AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(order, false);
					}
				}
			}
		}
	}

	
	// Only records with a change date are checked, so a record without one never makes this false.
	public boolean checkChangeSend() {
		for(TonerChange change : tonerChanges) {
			if(change.tonerchangeDate != null) {
				if(!change.tonerChangeSend) {
					return false;
				}
			}
		}
		return true;
	}

	// Every change request must be sent; an empty list counts as sent.
	public boolean checkChangeRequestSend() {
		for(TonerChangeRequest request : tonerChangeRequests) {
			if(!request.tonerRequestSend) {
				return false;
			}
		}
		return true;
	}
	
	// Uses the device threshold, else the agent-wide entry under key "-1"; a threshold of 0 or 100
	// turns ordering off for this supply, and no threshold at all leaves it on.
	@XmlTransient
	public boolean isTonerOrderEnabled() {
		TonerThresholdValue thresholdValue = ((NetworkDevice)this.parent).getTonerOrderThresholdValue();
		if(thresholdValue == null) {
			thresholdValue = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdValue("-1");
		}
		if(thresholdValue != null) {
			return (thresholdValue.getThresholdForToner(this) != 0 && thresholdValue.getThresholdForToner(this) != 100);
		} else {
			return true;
		}
	}
	
	// Same test for pack orders, with fallback key "-3".
	@XmlTransient
	public boolean isTonerPackOrderEnabled() {
		TonerThresholdValue thresholdValue = ((NetworkDevice)this.parent).getTonerOrderPackThresholdValue();
		if(thresholdValue == null) {
			thresholdValue = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdValue("-3");
		}
		if(thresholdValue != null) {
			return (thresholdValue.getThresholdForToner(this) != 0 && thresholdValue.getThresholdForToner(this) != 100);
		} else {
			return true;
		}
	}
	
	// Follows the part's orderSupply flag and counts as enabled when there is no part; getPart may
	// create and persist a part on the way.
	@XmlTransient
	public boolean isPartOrderEnabled() throws Exception {
		SupplyPart part = getPart();
		if(part != null) {
			return part.orderSupply;
		} else {
			return true;
		}
	}

	// Order threshold in percent for the effective filling direction: the configured value, or 90
	// for filled and defaultThreshold (10) for consumed supplies when none is configured or it is
	// 0 or 100. Other filling types get 0.
	@XmlTransient
	public int getTonerOrderThresholdValue() {
		int iThreshold = 0;
		
		TonerThresholdValue thresholdValue = ((NetworkDevice)this.parent).getTonerOrderThresholdValue(); 
		if(thresholdValue == null) {
			thresholdValue = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdValue("-1");
		}
		if(getFillingType() == FillingTypes.getsFilled.getValue()) { 
			if(thresholdValue != null) {
				iThreshold = thresholdValue.getThresholdForToner(this);
			} else {
				iThreshold = 90;
			}
	        if((iThreshold == 0) || (iThreshold == 100)) {
	                iThreshold = 90;
	        }
		} else if(getFillingType() == FillingTypes.getsUsed.getValue()) {
			if(thresholdValue != null) {
				iThreshold = thresholdValue.getThresholdForToner(this);
			} else {
				iThreshold = defaultThreshold;
			}
	        if((iThreshold == 0) || (iThreshold == 100)) {
	                iThreshold = defaultThreshold;
	        }
		}
		return iThreshold;
	}
	
	// Day threshold for ordering; 0 when no threshold value exists, which turns the day gate in
	// checkTonerDaysLow off.
	@XmlTransient
	public int getTonerOrderThresholdDays() {
		int iDays = 0;
		
		TonerThresholdValue thresholdValue = ((NetworkDevice)this.parent).getTonerOrderThresholdValue(); 

		if(thresholdValue == null) {
			thresholdValue = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdValue("-1");
		}
		if(thresholdValue != null) {
			iDays = thresholdValue.getThresholdDaysForToner(this);
		}
		return iDays;
	}
	
	// Percent around which calculateEstimatedReach damps and scales its estimate; 30 when no
	// threshold value exists.
	@XmlTransient
	public int getTonerOrderThresholdDaysDropPercent() {
		int iDays = 0;
		
		TonerThresholdValue thresholdValue = ((NetworkDevice)this.parent).getTonerOrderThresholdValue(); 

		if(thresholdValue == null) {
			thresholdValue = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdValue("-1");
		}
		if(thresholdValue == null) {
			iDays = 30;
		} else {
			iDays = thresholdValue.getThresholdDaysDropPercentForToner(this);
		}
		return iDays;
	}
	
	// Pack threshold with the same defaults as the order threshold and fallback key "-3".
	@XmlTransient
	public int getTonerOrderPackThresholdValue() {
		int iThreshold = 0;
		
		TonerThresholdValue thresholdValue = ((NetworkDevice)this.parent).getTonerOrderPackThresholdValue(); 

		if(thresholdValue == null) {
			thresholdValue = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdValue("-3");
		}
		
		if(getFillingType() == FillingTypes.getsFilled.getValue()) { 
			if(thresholdValue != null) {
				iThreshold = thresholdValue.getThresholdForToner(this);
			} else {
				iThreshold = 90;
			}
	        if((iThreshold == 0) || (iThreshold == 100)) {
                iThreshold = 90;
			}
		} else if(getFillingType() == FillingTypes.getsUsed.getValue()) {
			if(thresholdValue != null) {
				iThreshold = thresholdValue.getThresholdForToner(this);
			} else {
				iThreshold = defaultThreshold;
			}
	        if((iThreshold == 0) || (iThreshold == 100)) {
                iThreshold = defaultThreshold;
			}
		}
		return iThreshold;
	}
	
	// Pack day threshold; a positive value changes how checkTonerPackLevelLow tests the percent
	// and enables its day gate.
	@XmlTransient
	public int getTonerOrderPackThresholdDays() {
		int iDays = 0;
		
		TonerThresholdValue thresholdValue = ((NetworkDevice)this.parent).getTonerOrderPackThresholdValue(); 

		if(thresholdValue == null) {
			thresholdValue = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdValue("-3");
		}
		if(thresholdValue != null) {
			iDays = thresholdValue.getThresholdDaysForToner(this);
		}
		return iDays;
	}
	
	// Change threshold: device value, then agent entry "-2", then the system default request;
	// unlike the order thresholds, 0 or 100 are returned as they are.
	@XmlTransient
	public int getTonerChangeThresholdValue() {
		TonerThresholdValue thresholdValue = ((NetworkDevice)this.parent).getTonerChangeThresholdValue();
		if(thresholdValue == null) {
			thresholdValue = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdValue("-2");
		}
		if(thresholdValue == null) {
			thresholdValue = TonerThresholdValue.buildSystemDefaultRequest();
		}
		return thresholdValue.getThresholdForToner(this);
	}
	
	// Lets a user set the level of an interpolated supply by adjusting the insert offset of the
	// current inserted record. Pages printed since insertion come from the color, mono or life
	// counter depending on the supply; lockPrintCounter zeroes the offset instead. With
	// recalculate the newest level is recomputed and all levels persisted. Throws notInterpolated
	// when the level was not interpolated.
	public void setActualLevel(int iValue, boolean recalculate, TonerLevel lastLevel, boolean lockPrintCounter) throws Exception {
		if(lastLevel == null) {
			lastLevel = tonerLevels.getMaxLevel();
		}
		if(lastLevel.interpolated) {
			TonerChange tonerChange = tonerChanges.getMaxUnChanged();
			if(tonerChange != null) {
				SupplyPart part = getPart();
				if(part != null) {
					if(part.allowInterpolate) {
						if(part.supplyPagesReach > 0) {
							long tempLevelCount = 0;
							long actLevelCount = 0;
							PrintCounter insertedCounter = null;
							PrintCounter actualCounter = null;
							
							// The counter at insertion is loaded from the store by
							// insertCounterId; the current one is the device's newest counter.
							insertedCounter = AgentManager.getInstance().getStoreHandler(agentId).getPrintCounter(tonerChange.insertCounterId, false, false);
							actualCounter = ((NetworkDevice)this.parent).printDevice.counters.getMaxCounter();
							if((insertedCounter != null) && (actualCounter != null)) {
								if(isColorant) {
									if(isColor()) {
										tempLevelCount = insertedCounter.totalColor;
										actLevelCount = actualCounter.totalColor;
									} else {
										tempLevelCount = insertedCounter.totalMono;
										actLevelCount = actualCounter.totalMono;
									}
								} else {
									tempLevelCount = insertedCounter.lifeCount;
									actLevelCount = actualCounter.lifeCount;
								}
								
								if(lockPrintCounter) {
									tonerChange.insertOffset = 0;
								} else {
									
									
									
									// Pages the part still covers are its reach minus the pages
									// printed since insertion. Example: reach 5000, 3000 printed
									// and iValue 40 give 2000 and an offset of 40 - 2000 = -1960;
									// with 6000 printed the result is -1000 and the offset is 1000
									// + 40 = 1040.
									int iCoveredPages = part.supplyPagesReach  - (int)(actLevelCount - tempLevelCount);
									if(iCoveredPages < 0) {
										tonerChange.insertOffset = Math.abs(iCoveredPages) + iValue;
									} else {
										tonerChange.insertOffset = iValue - iCoveredPages;
									}
								}
								tonerChange.updateTimestamp();
								AgentManager.getInstance().getStoreHandler(agentId).persistTonerChange((NetworkDevice)this.parent, tonerChange);

								

								if(recalculate) {
									lastLevel.tonerLevel = -2;
									lastLevel.calcTonerLevel(DefinitionCache.getInstance(agentId).getDeviceDefinition((NetworkDevice)this.parent), this);
									lastLevel.updateTimestamp();
									
									AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevels((NetworkDevice)this.parent);
								}
							}
						}
					}
				}
			}
		} else {
			throw new LoggedException(ThreadLocalizer.getRestLocalizer().notInterpolated);
		}
	}

	
	// Cancels the newest order: marks it canceled now, resets its handled, sent, pushed and ERP
	// flags, moves its run id into the remark, persists it and reloads the order set. wipeOut also
	// clears the ordered and pack flags; otherwise only isOrderCanceled is set, so a second call
	// without wipeOut throws notOrdered. Either way the toner is then persisted and the supply
	// widget status cleared.
	public void clearLastOrder(boolean wipeOut) throws Exception {

		if(isTonerOrdered && (!isOrderCanceled || wipeOut)) {
			TonerOrder order = tonerOrders.getMaxId();


			if(order != null && !order.orderCanceled) {
				order.orderCanceled = true;
				order.orderCanceledDate = new Timestamp(new java.util.Date().getTime());
			
			
				order.orderHandled = false; 
	

				order.tonerOrderSend = false;


				order.tonerOrderPushed = false;
	
				
				if(order.orderRemark == null) {
					order.orderRemark = "";
				}
	
				// Example: remark "urgent" with run id "R7" becomes "urgent(R7)", and the emptied
				// run id keeps the order out of the run checks.
				order.orderRemark = order.orderRemark + "(" + order.orderRunId + ")";
				order.orderRunId = "";
			
	
				order.erpHandled = false;
	
	
				order.updateTimestamp();
				
				AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder((NetworkDevice)this.parent, order);
	
				AgentManager.getInstance().getStoreHandler(agentId).loadTonerOrderSet((NetworkDevice)this.parent, this);

			}
			if(wipeOut) {

				isTonerOrdered = false; 
				isPackOrder = false;
				isOrderCanceled = true;
			} else {
				isOrderCanceled = true;
			}
			
			updateTimestamp();


			AgentManager.getInstance().getStoreHandler(agentId).persistToner((NetworkDevice)this.parent, this);
			
			NetworkDevice device = ((NetworkDevice)this.parent);
			WidgetBroker.setSupplyWidgetStatusCleared(agentId, device, this);
		} else {
			throw new LoggedException(ThreadLocalizer.getRestLocalizer().notOrdered);
		}
	}

	// Undoes the last change: deletes the current inserted record, wipes the change data from the
	// last changed record, unlinks the order that change closed and sets isTonerOrdered again,
	// then reloads the change list and persists the toner. Throws notChanged when no changed
	// record exists.
	public void clearLastChange() throws Exception {
		TonerChange unchanged = tonerChanges.getMaxUnChanged();
		TonerChange changed = tonerChanges.getMaxChanged();
		if(changed != null) {

			
			updateTimestamp();
			

			AgentManager.getInstance().getStoreHandler(agentId).deleteTonerChange(unchanged);

			
			changed.changeColorCount = -99999;
			changed.changeMonoCount = -99999;
			changed.changeTotalCount = -99999;
			changed.changeLifecount = -99999;
			changed.changeCounterId = 0;
			changed.changeLevelId = 0;			
			changed.tonerChangeSend= false;
			changed.tonerChangeSendDate= null;
			changed.changeLevel = 0;
			changed.manualChange = false;
			changed.tonerchangeDate = null;

			
			changed.updateTimestamp();
			AgentManager.getInstance().getStoreHandler(agentId).persistTonerChange((NetworkDevice)this.parent, changed);
			

			TonerOrder order = AgentManager.getInstance().getStoreHandler(agentId).getTonerOrder(changed.tonerOrderId);
			if(order != null) {
				order.tonerChanged = false;
				order.tonerChangeId = 0;
				order.tonerChangedDate = null;
				order.updateTimestamp();

				AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder((NetworkDevice)this.parent, order);

				isTonerOrdered = true;

			}

			
			// The in-memory list is emptied before the reload so the deleted record does not
			// linger.
			tonerChanges.clear();
			
			
			AgentManager.getInstance().getStoreHandler(agentId).loadTonerChangeSet((NetworkDevice)this.parent);
			
			
			AgentManager.getInstance().getStoreHandler(agentId).persistToner((NetworkDevice)this.parent, this);
		} else {
			throw new LoggedException(ThreadLocalizer.getRestLocalizer().notChanged);
		}
	}

	
	// A record needs syncing on a full dump, for a client without a timestamp, when the record has
	// none, or when it was stamped after the client's timestamp; equal timestamps count as synced.
	public boolean needsSync(boolean dump, Timestamp clientTimestamp) {
		
		if(dump) {
			return true;
		}

		
		if(clientTimestamp == null) {
			return true;
		}
		
		

		if(recordTimestamp == null) {
			return true;
		}
		
		if(recordTimestamp.compareTo(clientTimestamp) > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	
	
	// Estimates how long the supply lasts and stores estimatedDays, estimatedHours and
	// estimatedDate, also copying the days to the level. Sub agents skip the calculation. The old
	// values are dropped first, so an early return leaves -99998 and a null date, and a raw level
	// of 0 or 1 gives 0 days as of now.
	@SuppressWarnings("squid:S3776")
	public void calculateEstimatedReach(TonerLevel aLastLevel) throws Exception {
		if(!AgentManager.getInstance().isSubAgent()) {
			
			TonerChange tonerChange = tonerChanges.getMaxUnChanged();
			
			TonerLevel lastLevel = aLastLevel;
			
			if(lastLevel == null) {
				lastLevel = tonerLevels.getMaxLevel();
			}
	
			PrintCounter maxCounter = ((NetworkDevice)this.parent).printDevice.counters.getMaxCounter();
	
			int iEstimatedDays = estimatedDays;
			
	
			estimatedHours = -99998;
			estimatedDays = -99998;
			estimatedDate = null;
			
			if(lastLevel == null) {
				return;
			}
			
	
			if(lastLevel.tonerPercentLevel == -99999) {
				return;
			}
			if((lastLevel.tonerLevel >= 0) && (lastLevel.tonerLevel <= 1)) {
				estimatedDays = 0;
				estimatedDate = new Timestamp(new java.util.Date().getTime());
				return;
			}
	
			
			tonerChangesCalcBase.sortById();
	
	
			// Percent-based estimate: averages milliseconds per percent over the samples, then
			// multiplies by the percent left.
			if(lastLevel.tonerLevel != -3) {
	
				// milliseconds per percent, summed over all samples, and the number of samples
				long sumCount = 0;
				long sumPages = 0;
				
				
				int iTotalCount =tonerChangesCalcBase.getChangedCount();
				if(iTotalCount == 0) {
					iTotalCount = 1;
				}
				iTotalCount = iTotalCount + 2;

				
				boolean iUseChangeBase = true;
				boolean iUseRecentLevels = false;

				
				// First pass: records with no change level id, measured from their insert date to
				// the current reading; records with negative levels or a consumption below 1
				// percent are skipped.
				for(TonerChange tonerChangePerformed : tonerChangesCalcBase) {
					
					
					if(tonerChangePerformed.changeLevelId != 0) {
						continue;
					}

					// Compared as yyyy-MM-dd text, a record inserted today ends the loop, so it
					// and every later record in id order are not used.
					if (new SimpleDateFormat("yyyy-MM-dd").format(tonerChangePerformed.tonerInsertDate).equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))) {
						break;
					}
					
					
					if(lastLevel.tonerPercentLevel < 0 || tonerChangePerformed.insertLevel < 0) {
						continue;
					}

					long sumLevels = 0;
					
					if(tonerFillingType == FillingTypes.getsFilled.getValue()) {
						sumLevels = lastLevel.tonerPercentLevel - tonerChangePerformed.insertLevel;
					} else {
						sumLevels = tonerChangePerformed.insertLevel - lastLevel.tonerPercentLevel;
					}				
	
					
					if(sumLevels < 1) {
						continue;
					}
					
					
					Calendar startTime = Calendar.getInstance();
					startTime.setTime(tonerChangePerformed.tonerInsertDate);
					
					Calendar deviceActualTime = Calendar.getInstance();								
					deviceActualTime.setTime(lastLevel.tonerLevelDate);
	
					
					Calendar now = Calendar.getInstance();
					now.setTime(new Date());
	
	
					long lTimeDelta = (deviceActualTime.getTimeInMillis() - startTime.getTimeInMillis());
					
	
					if(lTimeDelta > 0) {
						// the lower the level, the stronger the elapsed time is damped
						int percentileThreshold = getTonerOrderThresholdDaysDropPercent() / 3;
						double percentileDelta;
						// Example: a drop percent of 30 gives steps of 10; a level of 5 uses 0.6
						// of the time, 15 uses 0.7, 25 uses 0.8, 35 uses 0.9 and 45 the full time.
						if(lastLevel.tonerPercentLevel < getTonerOrderThresholdDaysDropPercent() - (percentileThreshold * 2)) {
							percentileDelta = 0.6;
						} else if(lastLevel.tonerPercentLevel < getTonerOrderThresholdDaysDropPercent() - percentileThreshold) {
							percentileDelta = 0.7;
						} else if(lastLevel.tonerPercentLevel < getTonerOrderThresholdDaysDropPercent()) {
							percentileDelta = 0.8;
						} else if(lastLevel.tonerPercentLevel < getTonerOrderThresholdDaysDropPercent() + percentileThreshold) {
							percentileDelta = 0.9;
						} else {
							percentileDelta = 1;
						}					
						lTimeDelta = (long)(lTimeDelta * percentileDelta);	
						// Example: a damped span of 10 days (864000000 ms) for 20 percent adds
						// 43200000 ms per percent and one sample.
						sumPages = sumPages + (lTimeDelta / sumLevels);
						sumCount = sumCount + 1;
					}
				}

				// Second pass: completed records add their full run from insert to change date,
				// without damping.
				if(iUseChangeBase) {
					for(TonerChange tonerChangePerformed : tonerChangesCalcBase) {
						if(tonerChangePerformed.changeLevelId != 0 && tonerChangePerformed.changeLevel >= 0 && tonerChangePerformed.insertLevel >= 0) {
							long sumLevels;
							if(tonerFillingType == FillingTypes.getsFilled.getValue()) {
								sumLevels = tonerChangePerformed.changeLevel - tonerChangePerformed.insertLevel;
							} else {
								sumLevels = tonerChangePerformed.insertLevel - tonerChangePerformed.changeLevel;
							}
							if(sumLevels > 0) {
								Calendar startTime = Calendar.getInstance();
								startTime.setTime(tonerChangePerformed.tonerInsertDate);

								Calendar changeTime = Calendar.getInstance();
								changeTime.setTime(tonerChangePerformed.tonerchangeDate);

								long lTimeDelta = (changeTime.getTimeInMillis() - startTime.getTimeInMillis());
								if(lTimeDelta > 0) {
									sumPages = sumPages + (lTimeDelta / sumLevels);
									sumCount = sumCount + 1;
								}
							}
						}
					}
				}


				if(iUseRecentLevels && (rlastLevel != null)) {

					if (lastLevel.tonerPercentLevel >= 0 && rlastLevel.tonerPercentLevel >= 0) {
						long sumLevels = -99999;

						if(tonerFillingType == FillingTypes.getsFilled.getValue()) {
							sumLevels = lastLevel.tonerPercentLevel - rlastLevel.tonerPercentLevel;
						} else {
							sumLevels = rlastLevel.tonerPercentLevel - lastLevel.tonerPercentLevel;
						}

						if(sumLevels > 0) {
							Calendar startTime = Calendar.getInstance();
							startTime.setTime(rlastLevel.tonerLevelDate);

							Calendar deviceActualTime = Calendar.getInstance();
							deviceActualTime.setTime(lastLevel.tonerLevelDate);

							long lTimeDelta = (deviceActualTime.getTimeInMillis() - startTime.getTimeInMillis());

							if(lTimeDelta > 0) {

								long lTempPages = sumPages;
								long lTempCount = sumCount;
								
								sumPages = sumPages + iTotalCount * (lTimeDelta / sumLevels);
								sumCount = sumCount + iTotalCount;
								

								if ((sumPages / sumCount) > (lTempPages / lTempCount)) {
									sumPages = lTempPages;
									sumCount = lTempCount;
								}
							}
						}
					}
				}

	
				if(sumCount > 0) {
	
	
					long avgPages = 0;					
					avgPages = sumPages / sumCount;

	
					// The average is scaled by a factor from the cosine of the distance to the
					// drop percent. Example: drop percent 30 and level 90 give cos(60°) = 0.5, so
					// percentDelta = 100 - 15 = 85 and the average shrinks to 85 percent; a level
					// at or below 30 uses the level itself as the angle.
					double dropPercent = lastLevel.tonerPercentLevel - getTonerOrderThresholdDaysDropPercent();
					if(dropPercent <= 0) {
						dropPercent = lastLevel.tonerPercentLevel;
					}
					double power = Math.cos(Math.toRadians(dropPercent));
					int percentDelta = 100 - (int)(getTonerOrderThresholdDaysDropPercent() * power);
					
					avgPages = ((avgPages / 100) * percentDelta);
					
					// The percent left is 100 minus the level for filled supplies and the level
					// itself for consumed ones. Example: 43200000 ms per percent and 20 percent
					// left give 864000000 ms, that is 10 days or 240 hours.
					if(tonerFillingType == FillingTypes.getsFilled.getValue()) {
						estimatedDays=(int)TimeUnit.DAYS.convert((avgPages*(100-lastLevel.tonerPercentLevel)), TimeUnit.MILLISECONDS);
						estimatedHours=(int)TimeUnit.HOURS.convert((avgPages*(100-lastLevel.tonerPercentLevel)), TimeUnit.MILLISECONDS);
					} else {
						estimatedDays=(int)TimeUnit.DAYS.convert((avgPages*lastLevel.tonerPercentLevel), TimeUnit.MILLISECONDS);
						estimatedHours=(int)TimeUnit.HOURS.convert((avgPages*lastLevel.tonerPercentLevel), TimeUnit.MILLISECONDS);
					}
					

					// limit a sudden rise against the previous estimation
					if(iEstimatedDays > 10) {
						if((estimatedDays > (iEstimatedDays * 1.5)) || (estimatedDays > (iEstimatedDays + 10))) {
							if(iEstimatedDays != -99998) {
								// Example: a previous 30 days and a new 60 cap the result at 30 +
								// 10 = 40; a previous 16 and a new 40 give 16 + 8 = 24.
								if((iEstimatedDays / 2) > 10) {
									iEstimatedDays = iEstimatedDays + 10;
									estimatedDays = iEstimatedDays;
								} else {
									iEstimatedDays = iEstimatedDays + (iEstimatedDays / 2);
									estimatedDays = iEstimatedDays;
								}
							}
						}
					}
					
					lastLevel.estimatedDays = estimatedDays;
				} 
			
			} else {		
			
				
				// Page-based estimate for a -3 level: averages pages per supply and time per page
				// over completed records, subtracts the pages printed since the current insert and
				// turns the rest into time. It needs the device's newest print counter and returns
				// without an estimate when there is none.
				int iCounter=0;
				double dTonerVAge = 0; 
				long sumAllLevels = 0;
				for(TonerChange tonerChangePerformed : tonerChangesCalcBase) {
	
					
					if(tonerChangePerformed.changeLevelId == 0) {
						continue;
					}
	
					long iTempsumlevel = 0;

					
					if(tonerChangePerformed.changeLifecount != -99999 && tonerChangePerformed.insertLifecount != -99999) {
						iTempsumlevel = Math.abs(tonerChangePerformed.changeLifecount - tonerChangePerformed.insertLifecount);
					}
					if(iTempsumlevel > 0) {
						sumAllLevels = sumAllLevels +iTempsumlevel;
						Calendar startTime = Calendar.getInstance();
						startTime.setTime(tonerChangePerformed.tonerInsertDate);
	
						Calendar deviceActualTime = Calendar.getInstance();
	 					deviceActualTime.setTime(tonerChangePerformed.tonerchangeDate);
						
	
												
						// Each record adds its milliseconds per page: 30 days over 3000 pages adds
						// 864000 ms.
						dTonerVAge= dTonerVAge+ Math.abs((deviceActualTime.getTimeInMillis() - startTime.getTimeInMillis())/iTempsumlevel);
						iCounter++;
					}
					
				}
				if(iCounter > 0) {
					
					
					if(maxCounter == null) {
						 return;
					}
					
					long sumLevels = sumAllLevels / iCounter;
					dTonerVAge = dTonerVAge/iCounter;
					long sumPages = sumLevels - Math.abs(maxCounter.lifeCount-tonerChange.insertLifecount);
					if(sumPages < 0) {
						sumPages = 0;
					}
					// Time left is the time per page times the pages left, taken at 90 percent.
					// Example: 864000 ms per page and 1000 pages left give 777600000 ms, that is 9
					// days.
					estimatedDays = (int)TimeUnit.DAYS.convert((long)((dTonerVAge*sumPages)/100*90), TimeUnit.MILLISECONDS);
					estimatedHours=(int)TimeUnit.HOURS.convert((long)((dTonerVAge*sumPages)/100*90), TimeUnit.MILLISECONDS);
					
					lastLevel.estimatedDays = estimatedDays;
				}
			}
	
	
			// The date is counted from the level's last check date, not from now, so an older
			// reading gives an earlier date.
			if(estimatedHours >= 1) {
				Calendar lastCheck = Calendar.getInstance();
				lastCheck.setTime(lastLevel.tonerLevelCheckDate);
				lastCheck.add(Calendar.HOUR, estimatedHours);
				estimatedDate = new Timestamp(lastCheck.getTime().getTime());
			}
		}
	}
	
	// Estimates the page coverage percent of a colorant from the percent used since insertion,
	// comparing the pages that percent should cover at the part's reference coverage with the
	// pages actually printed. Example: reach 10000 at 5 percent coverage, 20 percent used (2000
	// expected pages) and 1000 printed give ceil(5 / 1000 * 2000) = 10. Color supplies count color
	// pages and others total pages when known, else the life count; results outside 1 to 50 become
	// -99999.
	public void calcCurrentCoverage(PrintCounter counter, TonerLevel level) throws InterruptedException { 
			 
	
		try {
			pageCoverage = -99999;
		} catch (Exception error) {
		}
		
		if(!isColorant) {
			return;
		}
		
		SupplyPart part = null;
		
		try {
			part = getPart();
		} catch (Exception error) {
		}

		
		if((part != null) && (counter != null) && (level != null)) {
			if((part.supplyPagesReach > 0) && (part.supplyPagesCoverage > 0)) {
				TonerChange tonerChange = tonerChanges.getMaxUnChanged();
	
				if(tonerChange != null && counter != null) {
					double pscope = 0;
					double page = 0;
					
					pscope = (double)part.supplyPagesReach / 100 * (tonerChange.insertLevel - level.tonerPercentLevel);
					
	
					if(isColor()) {
						if((counter != null) && (counter.totalColor != -99999) && (tonerChange.insertColorCount != -99999)) {
							page = counter.totalColor - tonerChange.insertColorCount;
						} else {
							page = counter.lifeCount - tonerChange.insertLifecount;
						}					
					} else {
						if((counter != null) && (counter.total != -99999) && (tonerChange.insertTotalCount != -99999)) {
							page = counter.total - tonerChange.insertTotalCount;
						} else {
							page = counter.lifeCount - tonerChange.insertLifecount;
						}
					}


					if(page > 0) {
						pageCoverage = (int)Math.ceil(((double)part.supplyPagesCoverage / page) * pscope);
					} else {
						pageCoverage = -99999;
					}
					
					if(pageCoverage <= 0) {
						pageCoverage = -99999;
					}
					
					if(pageCoverage > 50) {
						pageCoverage = -99999;
					}
				}
			}
		}
	}		

	// Same calculation for a completed record, using its own reach, coverage and change level and
	// storing the result in its pageCoverage; the toner's own pageCoverage is reset to -99999 and
	// stays so. tonerChange must be non-null.
	public void calcChangeCoverage(TonerChange tonerChange, PrintCounter counter) {
		

		try {
			pageCoverage = -99999;
		} catch (Exception error) {
		}
		
		if(!isColorant) {
			return;
		}

		
		if(counter != null) {
			if((tonerChange.supplyPagesReach > 0) && (tonerChange.supplyPagesCoverage > 0)) {
				if(tonerChange != null && counter != null) {
					double pscope = 0;
					double page = 0;
					
					pscope = (double)tonerChange.supplyPagesReach / 100 * (tonerChange.insertLevel - tonerChange.changeLevel);
					
					
					if(isColor()) {
						if((counter != null) && (counter.totalColor != -99999) && (tonerChange.insertColorCount != -99999)) {
							page = counter.totalColor - tonerChange.insertColorCount;
						} else {
							page = counter.lifeCount - tonerChange.insertLifecount;
						}					
					} else {
						if((counter != null) && (counter.total != -99999) && (tonerChange.insertTotalCount != -99999)) {
							page = counter.total - tonerChange.insertTotalCount;
						} else {
							page = counter.lifeCount - tonerChange.insertLifecount;
						}
					}

					
					if(page > 0) {
						tonerChange.pageCoverage = (int)Math.ceil(((double)tonerChange.supplyPagesCoverage / page) * pscope);
					} else {
						tonerChange.pageCoverage = -99999;
					}

					if(tonerChange.pageCoverage <= 0) {
						tonerChange.pageCoverage = -99999;
					}
					
					if(tonerChange.pageCoverage > 50) {
						tonerChange.pageCoverage = -99999;
					}
				}
			}
		}
	}
	
	
	// Copies the known properties through BeanUtils without taking the read lock, unlike
	// cloneToner.
	public void copyTo(Object anotherObject) throws IllegalAccessException, NoSuchFieldException {
		BeanUtils.copyKnownProperties(this, anotherObject, true);
	}
	
	
	// Copies this toner into a new instance while holding the read lock, so no write-locked update
	// runs during the copy; recordTimestamp is then set explicitly from the source.
	public Toner cloneToner() throws Exception {
		Toner clonedToner = null;
		clonedToner = new Toner();
		getReadLock();
		try {
			BeanUtils.copyObject(this, clonedToner, true);
			clonedToner.recordTimestamp = this.recordTimestamp;
		} finally {
			releaseReadLock();
		}
		return clonedToner;
	}

	// Event levels widen step by step: colorants only, then everything except waste, then
	// everything, while none turns events off; any other level returns false.
	public boolean isDoSupplyEvents(SupplyEventLevels eventLevel) {
		switch(eventLevel) {
			case colorants:
				return coloredTonerSet.contains(TonerTypes.get(tonerType));
			case colorantsOther:
				return !wasteTonerSet.contains(TonerTypes.get(tonerType));
			case colorantsOtherWaste:
				return true;
			case none:
				return false;
		}
		return false;
	}
}
