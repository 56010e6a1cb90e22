package components.core.device;

import components.base.mapper.TimestampAdapter;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.device.enums.ThresholdTypes;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class TonerThresholdValue implements Serializable{
	
	private static final long serialVersionUID = -8756479407174043431L;

	public String thresholdId;
	
	public String thresholdDesc = "";
	
	@ObjectPropertyChange
	public int thresholdSoapId = 0;
	
	@ObjectPropertyChange
	public int tonerThresholdDays = 0;
	
	@ObjectPropertyChange
	public int tonerThresholdDaysDropPercent = 30;
	
	@ObjectPropertyChange
	public int monoTonerThreshold = 20;
	
	@ObjectPropertyChange
	public int colorTonerThreshold = 20;
	
	@ObjectPropertyChange
	public int wasteBoxThreshold = 90;
	
	@ObjectPropertyChange
	public int otherSuppliesThreshold = 10;

	@ObjectPropertyChange
	public int fuserThreshold = 5;
	
	@ObjectPropertyChange
	public int opcThreshold = 15;
	
	@ObjectPropertyChange
	public int thresholdType = ThresholdTypes.supplyOrder.getValue();
	
	@ObjectPropertyChange
	public boolean isPublic = true;
	
	@ObjectPropertyChange
	public boolean isActive = true;
	
	public Map<Integer, Integer> specificTonerThresholds = new TreeMap<>();
	
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;
	
	/**
	 * Set timestamp to current time.
	 */
	public void updateTimestamp(){
		this.recordTimestamp = new java.sql.Timestamp(new java.util.Date().getTime());
	}
	
	/**
	 * Calculate if given timestamp is newer than threshold timestamp and then update threshold timestamp
	 * with given timestamp value.
	 * 
	 * @param compareTimestamp	{Timestamp} Timestamp to check and use if newer.
	 */
	public void updateMaxTimestamp(Timestamp compareTimestamp){
		// Throws NullPointerException while recordTimestamp is still null.
		if(recordTimestamp.before(compareTimestamp))
			recordTimestamp = compareTimestamp;
	}
	
	/**
	 * Order of checks matters: waste first, then colored supplies, fuser, OPC, and finally filling
	 * type; a supply matching several kinds gets the first match.
	 */
	public int getThresholdForToner(Toner toner) {
		
		if(toner.isWasteSupply())
		{
			return wasteBoxThreshold;
		}
		if(toner.isColoredSupply())
		{
			// A per-color entry in specificTonerThresholds overrides both mono and color
			// thresholds for that color.
			if(specificTonerThresholds.containsKey(toner.tonerColor)) {
				return specificTonerThresholds.get(toner.tonerColor);
			}
			else
			if(toner.tonerColor == TonerColors.black.getValue())
			{
				return monoTonerThreshold;
			}
			else
			{
				return colorTonerThreshold;
			}
		}
		if(toner.isFuserSupply())
		{
			return fuserThreshold;
		}
		if(toner.isOPCSupply())
		{
			return opcThreshold;
		}
		if(toner.tonerFillingType == FillingTypes.getsFilled.getValue())
		{
			// Supplies that fill up are measured the other way, so the limit is mirrored; with
			// otherSuppliesThreshold 10 this returns 90.
			return (100 - otherSuppliesThreshold);
		}
		else if(toner.tonerFillingType == FillingTypes.getsUsed.getValue())
		{
			// getsUsed and any unknown filling type both return otherSuppliesThreshold.
			return otherSuppliesThreshold;
		}
		else
		{
			return otherSuppliesThreshold;
		}
		
		
	}
	
	/**
	 * The toner argument is not used; every toner gets the same day threshold.
	 */
	public int getThresholdDaysForToner(Toner toner)
	{
		return tonerThresholdDays;
	}
	
	/**
	 * The toner argument is not used; every toner gets the same drop percent.
	 */
	public int getThresholdDaysDropPercentForToner(Toner toner)
	{
		return tonerThresholdDaysDropPercent;
	}

	public static TonerThresholdValue buildSystemDefaultOrder()
	{
		TonerThresholdValue tThresh = new TonerThresholdValue();
		tThresh.isPublic = false;
		// System defaults use negative ids: -1 order, -2 change request, -3 pack order.
		tThresh.thresholdId = "-1";
		tThresh.thresholdType = ThresholdTypes.supplyOrder.getValue();
		tThresh.monoTonerThreshold = 10;
		tThresh.colorTonerThreshold = 10;
		tThresh.wasteBoxThreshold = 90;
		tThresh.otherSuppliesThreshold = 10;
		tThresh.fuserThreshold = 5;
		tThresh.opcThreshold = 15;
		tThresh.tonerThresholdDaysDropPercent = 30;
		
		// The description is built after all limits are set, since getThresholdName prints them;
		// with these values it ends in " 10/10/90/5/15/10".
		tThresh.thresholdDesc = "default " + tThresh.getThresholdName();
		
		return tThresh;
	}
	
	public static TonerThresholdValue buildSystemDefaultPackOrder()
	{
		TonerThresholdValue tThresh = new TonerThresholdValue();
		tThresh.isPublic = false;
		tThresh.thresholdId = "-3";
		tThresh.thresholdType = ThresholdTypes.supplyOrderPack.getValue();
		tThresh.monoTonerThreshold = 20;
		tThresh.colorTonerThreshold = 20;
		tThresh.wasteBoxThreshold = 90;
		tThresh.otherSuppliesThreshold = 20;
		tThresh.fuserThreshold = 10;
		tThresh.opcThreshold = 30;
		
		tThresh.thresholdDesc = "default " + tThresh.getThresholdName();
		
		return tThresh;
	}
	
	public static TonerThresholdValue buildSystemDefaultRequest()
	{
		TonerThresholdValue tThresh = new TonerThresholdValue();
		tThresh.isPublic = false;
		tThresh.thresholdId = "-2";
		tThresh.thresholdType = ThresholdTypes.changeRequest.getValue();
		tThresh.monoTonerThreshold = 3;
		tThresh.colorTonerThreshold = 3;
		tThresh.wasteBoxThreshold = 99;
		tThresh.otherSuppliesThreshold = 3;
		tThresh.fuserThreshold = 1;
		tThresh.opcThreshold = 3;
		
		tThresh.thresholdDesc = "default " + tThresh.getThresholdName();
		
		return tThresh;
	}
	
	public String getThresholdName() {
		ThresholdTypes type = ThresholdTypes.get(thresholdType);
		String output = "";
		// The soap id prefix appears only when it is positive, e.g. 7 gives "(7) ".
		if (this.thresholdSoapId > 0)
		{
			output = String.format("(%d) ", thresholdSoapId);
		}
		// Limits are printed in the order mono/color/waste/fuser/OPC/other, not the field order.
		output = output + type.getDisplayValue() + String.format(" %d/%d/%d/%d/%d/%d", 
				monoTonerThreshold, colorTonerThreshold, wasteBoxThreshold, fuserThreshold, opcThreshold, otherSuppliesThreshold);
		return output;
	}
	
	/**
	 * Build change list by comparing the changedObject to the current TonerThresholdValue-Object. The changes
	 * are written in a ObjectChange list, that is returned.
	 * 
	 * @param changedObject	{TonerThresholdValue} New object to compare.
	 * @param changeUserName	{String} Name of change user of the changes.
	 * @return Returns ObjectChangesList with all cached changes.
	 * @throws NoSuchFieldException		Field is not able to access.
	 * @throws SecurityException		Access of specific field is illegal.
	 * @throws IllegalAccessException	Access of specific field is illegal.
	 */
	public ObjectChangesList buildChangesList(TonerThresholdValue changedObject, String changeUserName) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		// Changes are keyed by the changed object's thresholdId, not this object's.
		return ObjectChangesList.buildChangesList(changedObject.thresholdId, changedObject, this, changeUserName);
	}
	
	/**
	 * Sync two TonerThresholdValue objects by a change list (one is outdated and other is newer). That means the newer
	 * object is scanned for each property if it satisfies the condition to update it. If so it update by the
	 * values of the outdated object instance.
	 * 
	 * The change list is used to track the changes.
	 * 
	 * @param newObject	{TonerThresholdValue} Newer object instance to cache changes.
	 * @param newChanges	{ObjectChangesList} Newer ObjectChangesList built from newObject to cache the changes.
	 * @param oldChanges	{ObjectChangesList} Older ObjectChangesList built from current object to cache the changes.
	 * @return TonerThresholdValue
	 * @throws IllegalArgumentException	Not able to access a field of the given object.
	 * @throws IllegalAccessException	Access of specific field is illegal.
	 * @throws NoSuchFieldException		Field is not able to access.
	 * @throws InterruptedException		Sync process was interrupted.
	 */
	public TonerThresholdValue syncPropertyChanges(TonerThresholdValue newObject, ObjectChangesList newChanges,
			ObjectChangesList oldChanges) throws IllegalArgumentException, IllegalAccessException,
			NoSuchFieldException, InterruptedException {

		// Both change lists are queried with newObject's thresholdId, so the two objects must
		// share an id.
		ObjectChangesList.syncPropertyChanges(newObject,
				newChanges.getMaxChanges(newObject.thresholdId, "TonerThresholdValue"), this,
				oldChanges.getMaxChanges(newObject.thresholdId, "TonerThresholdValue"));
		
		// Returns this object whatever the sync did, so no change is reported to the caller.
		return this;
	}
	
}
