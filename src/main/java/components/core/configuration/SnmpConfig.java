/*
 * Holds SNMP-related settings as synchronized bean properties, plus a list of named SnmpSetting
 * entries, and can diff and merge two copies of itself. The scalar settings are tagged
 * @ObjectPropertyChange and are compared and synced at the config level. The snmpSettings list is
 * handled by id, and the id "-1" marks the default entry that the constructor creates.
 * buildChangesList diffs an older copy against this one: it adds property changes for each setting
 * both copies share and a DELETE entry for each id only the older copy has. syncPropertyChanges
 * takes two such lists and reconciles both copies, changing each in place.
 */
package components.core.configuration;

import components.base.branding.Branding;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.locale.ThreadLocalizer;
import components.snmp.SnmpVersionEnum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Instances can be marshalled by JAXB as a root element, and the public snmpSettings field is part
 * of what gets bound.
 */
@XmlRootElement
public class SnmpConfig extends LockedConfig {

	/**
	 * Every new instance starts with exactly one setting, whose id is "-1" and whose name is the
	 * branding short name followed by the localized word for Default. getDefaultSetting finds this
	 * entry by that id, and clone builds its target through this constructor, so a copy also
	 * starts with this entry before any fields are copied.
	 */
	public SnmpConfig() {
		SnmpSetting setting = new SnmpSetting();
		setting.setConfigName((Branding.agentShortName + " " + ThreadLocalizer.getRestLocalizer().translateDefaults("Default")));
		setting.setSnmpConfigId("-1");
		snmpSettings.add(setting);
	}
	
	/**
	 * Version hook required by LockedConfig; this class reports 1.
	 */
	@Override
	protected int currentVersion() {
		return 1;
	}

	//Browser
	@ObjectPropertyChange
	private int numberOfSnmpThreads = 254;
	@ObjectPropertyChange
	private int numberOfLocalAgentThreads = 254;
	@ObjectPropertyChange
	private int trapReceiverPort = 162;
	@ObjectPropertyChange
	private String trapCommunity = "public";
	@ObjectPropertyChange
	private boolean trapReceiverEnabled = false;

	//Supplies
	@ObjectPropertyChange
	private boolean allowDataOverwrite = false;
	@ObjectPropertyChange
	private boolean allowDataUpdate = false;
	@ObjectPropertyChange
	private boolean validateMacOnTrack = true;
	@ObjectPropertyChange
	private boolean allowHostnameSet = false;
	
	@ObjectPropertyChange
	private boolean allowModelUpdateOnScan = true;
	
	@ObjectPropertyChange
	private boolean disableNameResulution = false;
	
	@ObjectPropertyChange
	private boolean localAgentEnabled = true;
	@ObjectPropertyChange
	private int localAgentPort = 9418;
	@ObjectPropertyChange
	private int localAgentTimeout = 3500;
	
	//Default levels
	@ObjectPropertyChange
	private int levelMinus2 = -99999;
	@ObjectPropertyChange
	private int levelMinus3 = 90;
	@ObjectPropertyChange
	private int levelAlertLow = 5;
	@ObjectPropertyChange
	private int levelAlertEmpty = 0;
	@ObjectPropertyChange
	private int levelMinus4 = 10;
	@ObjectPropertyChange
	private int levelMinus5 = 3;
	@ObjectPropertyChange
	private int levelMinus100 = 5;

	@ObjectPropertyChange
	private int keepSupplyAlertRounds = 2;	
	@ObjectPropertyChange
	private int keepWasteAlertRounds = 5;
	
	//Supply change
	@ObjectPropertyChange
	private int supplyChangeCeiling = 70;	
	@ObjectPropertyChange
	private int supplyChangeIncrease = 50;
	@ObjectPropertyChange
	private int supplyChangeMinLevel = 30;	
	@ObjectPropertyChange
	private int supplyMaxIncrease = 20;
	@ObjectPropertyChange
	private int supplyMaxDecrease = 20;
	@ObjectPropertyChange
	private int supplyMaxDecreasePages = 100;	
	@ObjectPropertyChange
	private int levelMinus3MinPages = 900;
	@ObjectPropertyChange
	private int minEstimatedDaysLevel = 5;
	@ObjectPropertyChange
	private boolean calcDecreasePages = true;
	@ObjectPropertyChange
	private boolean checkLevelPlausi = true;
	@ObjectPropertyChange
	private boolean checkOrderPlausi = true;
	@ObjectPropertyChange
	private boolean checkChangePlausi = true;
	
	@ObjectPropertyChange
	private boolean changeWithoutOrderOther = false;
	
	@ObjectPropertyChange
	private boolean skipSuppliesOnOpenCover = true;
	

	
	@ObjectPropertyChange
	private boolean autoResetIncLevels = true;

	@ObjectPropertyChange
	private boolean skipUnmanagedDuringScan = false;
	
	@ObjectPropertyChange
	private boolean useICMPPing = false;

	@ObjectPropertyChange
	private boolean useTotalOIDs = false;
	
	@ObjectPropertyChange
	private int supplyMaxInconsistensCount = 5;

	@ObjectPropertyChange
	private boolean interpolateLevelMinus3 = false;
	
	
	@ObjectPropertyChange
	private boolean alertOrderLevelMinus3 = true;
	
	@ObjectPropertyChange
	private boolean enableKyoLocalAgent = false;

	@ObjectPropertyChange
	private int calcNLastChanges = 2;
	
	@ObjectPropertyChange
	private String snmpImplementation = "";

	@ObjectPropertyChange
	private int minutesUntilStaled = 5;

	/**
	 * All scalar accessors lock on this instance, so a read never overlaps a write from another
	 * thread; the snmpSettings methods further down take no lock.
	 */
	public synchronized boolean isUseICMPPing() {
		return useICMPPing;
	}

	public synchronized void setUseICMPPing(boolean useICMPPing) {
		this.useICMPPing = useICMPPing;
	}

	public synchronized int getLevelMinus3MinPages() {
		return levelMinus3MinPages;
	}
	
	public synchronized void setLevelMinus3MinPages(int levelMinus3MinPages) {
		this.levelMinus3MinPages = levelMinus3MinPages;
	}
	
	public synchronized int getCalcNLastChanges() {
		return calcNLastChanges;
	}

	public synchronized void setCalcNLastChanges(int calcNLastChanges) {
		this.calcNLastChanges = calcNLastChanges;
	}
	
	public synchronized boolean isCalcDecreasePages() {
		return calcDecreasePages;
	}

	public synchronized void setCalcDecreasePages(boolean calcDecreasePages) {
		this.calcDecreasePages = calcDecreasePages;
	}	
	
	public synchronized int getTrapReceiverPort() {
		return trapReceiverPort;
	}
	

	public synchronized boolean isDisableNameResulution() {
		return disableNameResulution;
	}

	public synchronized void setDisableNameResulution(boolean disableNameResulution) {
		this.disableNameResulution = disableNameResulution;
	}

	public synchronized void setTrapReceiverPort(int trapReceiverPort) {
		this.trapReceiverPort = trapReceiverPort;
	}
	
	public synchronized String getTrapCommunity() {
		return trapCommunity;
	}

	public synchronized void setTrapCommunity(String trapCommunity) {
		this.trapCommunity = trapCommunity;
	}


	public synchronized boolean isTrapReceiverEnabled() {
		return trapReceiverEnabled;
	}

	public synchronized void setTrapReceiverEnabled(boolean trapReceiverEnabled) {
		this.trapReceiverEnabled = trapReceiverEnabled;
	}

	public synchronized int getNumberOfSnmpThreads() {
		return numberOfSnmpThreads;
	}

	public synchronized void setNumberOfSnmpThreads(int numberOfSnmpThreads) {
		this.numberOfSnmpThreads = numberOfSnmpThreads;
	}
	
	public synchronized int getNumberOfLocalAgentThreads() {
		return numberOfLocalAgentThreads;
	}

	public synchronized void setNumberOfLocalAgentThreads(int numberOfLocalAgentThreads) {
		this.numberOfLocalAgentThreads = numberOfLocalAgentThreads;
	}
	
	public synchronized boolean isAllowDataOverwrite() {
		return allowDataOverwrite;
	}

	public synchronized void setAllowDataOverwrite(boolean allowDataOverwrite) {
		this.allowDataOverwrite = allowDataOverwrite;
	}

	public synchronized boolean isAllowDataUpdate() {
		return allowDataUpdate;
	}

	public synchronized void setAllowDataUpdate(boolean allowDataUpdate) {
		this.allowDataUpdate = allowDataUpdate;
	}

	public synchronized int getLevelMinus2() {
		return levelMinus2;
	}

	public synchronized void setLevelMinus2(int levelMinus2) {
		this.levelMinus2 = levelMinus2;
	}

	public synchronized int getLevelMinus3() {
		return levelMinus3;
	}

	public synchronized void setLevelMinus3(int levelMinus3) {
		this.levelMinus3 = levelMinus3;
	}

	public synchronized int getLevelMinus100() {
		return levelMinus100;
	}

	public synchronized void setLevelMinus100(int levelMinus100) {
		this.levelMinus100 = levelMinus100;
	}
	
	public synchronized boolean isInterpolateLevelMinus3() {
		return interpolateLevelMinus3;
	}
	
	public synchronized void setInterpolateLevelMinus3(boolean interpolateLevelMinus3) {
		this.interpolateLevelMinus3 = interpolateLevelMinus3;
	}

	public synchronized int getLevelMinus4() {
		return levelMinus4;
	}

	public synchronized void setLevelMinus4(int levelMinus4) {
		this.levelMinus4 = levelMinus4;
	}

	public synchronized int getLevelMinus5() {
		return levelMinus5;
	}

	public synchronized void setLevelMinus5(int levelMinus5) {
		this.levelMinus5 = levelMinus5;
	}

	public synchronized boolean isAllowModelUpdateOnScan() {
		return allowModelUpdateOnScan;
	}

	public synchronized void setAllowModelUpdateOnScan(boolean allowModelUpdateOnScan) {
		this.allowModelUpdateOnScan = allowModelUpdateOnScan;
	}


	public synchronized int getSupplyChangeCeiling() {
		return supplyChangeCeiling;
	}


	public synchronized void setSupplyChangeCeiling(int supplyChangeCeiling) {
		this.supplyChangeCeiling = supplyChangeCeiling;
	}


	public synchronized int getSupplyChangeIncrease() {
		return supplyChangeIncrease;
	}


	public synchronized void setSupplyChangeIncrease(int supplyChangeIncrease) {
		this.supplyChangeIncrease = supplyChangeIncrease;
	}


	public synchronized int getSupplyMaxDecrease() {
		return supplyMaxDecrease;
	}


	public synchronized void setSupplyMaxDecrease(int supplyMaxDecrease) {
		this.supplyMaxDecrease = supplyMaxDecrease;
	}


	public synchronized int getSupplyChangeMinLevel() {
		return supplyChangeMinLevel;
	}


	public synchronized void setSupplyChangeMinLevel(int supplyChangeMinLevel) {
		this.supplyChangeMinLevel = supplyChangeMinLevel;
	}


	public synchronized int getSupplyMaxInconsistensCount() {
		return supplyMaxInconsistensCount;
	}


	public synchronized void setSupplyMaxInconsistensCount(int supplyMaxInconsistensCount) {
		this.supplyMaxInconsistensCount = supplyMaxInconsistensCount;
	}


	public synchronized int getSupplyMaxDecreasePages() {
		return supplyMaxDecreasePages;
	}


	public synchronized void setSupplyMaxDecreasePages(int supplyMaxDecreasePages) {
		this.supplyMaxDecreasePages = supplyMaxDecreasePages;
	}


	public synchronized int getSupplyMaxIncrease() {
		return supplyMaxIncrease;
	}


	public synchronized void setSupplyMaxIncrease(int supplyMaxIncrease) {
		this.supplyMaxIncrease = supplyMaxIncrease;
	}


	public synchronized boolean isAlertOrderLevelMinus3() {
		return alertOrderLevelMinus3;
	}


	public synchronized void setAlertOrderLevelMinus3(boolean alertOrderLevelMinus3) {
		this.alertOrderLevelMinus3 = alertOrderLevelMinus3;
	}	
	
	public synchronized int getLevelAlertLow() {
		return levelAlertLow;
	}


	public synchronized void setLevelAlertLow(int levelAlertLow) {
		this.levelAlertLow = levelAlertLow;
	}


	public synchronized int getLevelAlertEmpty() {
		return levelAlertEmpty;
	}


	public synchronized void setLevelAlertEmpty(int levelAlertEmpty) {
		this.levelAlertEmpty = levelAlertEmpty;
	}
	
	public synchronized boolean isCheckLevelPlausi() {
		return checkLevelPlausi;
	}

	public synchronized void setCheckLevelPlausi(boolean checkLevelPlausi) {
		this.checkLevelPlausi = checkLevelPlausi;
	}

	public synchronized boolean isCheckOrderPlausi() {
		return checkOrderPlausi;
	}

	public synchronized void setCheckOrderPlausi(boolean checkOrderPlausi) {
		this.checkOrderPlausi = checkOrderPlausi;
	}
	
	public synchronized boolean isCheckChangePlausi() {
		return checkChangePlausi;
	}
	
	public synchronized void setCheckChangePlausi(boolean checkChangePlausi) {
		this.checkChangePlausi = checkChangePlausi;
	}

	public synchronized boolean isAutoResetIncLevels() {
		return autoResetIncLevels;
	}
	
	public synchronized void setAutoResetIncLevels(boolean autoResetIncLevels) {
		this.autoResetIncLevels = autoResetIncLevels;
	}

	public synchronized boolean isAllowHostnameSet() {
		return allowHostnameSet;
	}

	public synchronized void setAllowHostnameSet(boolean allowHostnameSet) {
		this.allowHostnameSet = allowHostnameSet;
	}

	public synchronized boolean isValidateMacOnTrack() {
		return validateMacOnTrack;
	}

	public synchronized void setValidateMacOnTrack(boolean validateMacOnTrack) {
		this.validateMacOnTrack = validateMacOnTrack;
	}

	public synchronized boolean isSkipUnmanagedDuringScan() {
		return skipUnmanagedDuringScan;
	}

	public synchronized void setSkipUnmanagedDuringScan(boolean skipUnmanagedDuringScan) {
		this.skipUnmanagedDuringScan = skipUnmanagedDuringScan;
	}
	
	public synchronized boolean isSkipSuppliesOnOpenCover() {
		return skipSuppliesOnOpenCover;
	}

	public synchronized void setSkipSuppliesOnOpenCover(boolean skipSuppliesOnOpenCover) {
		this.skipSuppliesOnOpenCover = skipSuppliesOnOpenCover;
	}

	public synchronized boolean isEnableKyoLocalAgent() {
		return enableKyoLocalAgent;
	}

	public synchronized void setEnableKyoLocalAgent(boolean enableKyoLocalAgent) {
		this.enableKyoLocalAgent = enableKyoLocalAgent;
	}

	public synchronized int getMinEstimatedDaysLevel() {
		return minEstimatedDaysLevel;
	}

	public synchronized void setMinEstimatedDaysLevel(int minEstimatedDaysLevel) {
		this.minEstimatedDaysLevel = minEstimatedDaysLevel;
	}

	public synchronized int getKeepSupplyAlertRounds() {
		return keepSupplyAlertRounds;
	}

	public synchronized void setKeepSupplyAlertRounds(int keepSupplyAlertRounds) {
		this.keepSupplyAlertRounds = keepSupplyAlertRounds;
	}

	public synchronized int getKeepWasteAlertRounds() {
		return keepWasteAlertRounds;
	}

	public synchronized void setKeepWasteAlertRounds(int keepWasteAlertRounds) {
		this.keepWasteAlertRounds = keepWasteAlertRounds;
	}	
	
	/**
	 * Entries are matched by snmpConfigId in getSetting, buildChangesList and syncPropertyChanges.
	 * The list is public and mutable, and syncPropertyChanges removes and adds entries in it
	 * directly.
	 */
	public List<SnmpSetting> snmpSettings = new ArrayList<SnmpSetting>();	
		
	/**
	 * Linear search for the entry with id "-1", the one the constructor adds. Returns null once
	 * that entry has been removed, for example by a deletion applied in syncPropertyChanges.
	 */
	public SnmpSetting getDefaultSetting() {
		for (SnmpSetting setting : snmpSettings) {
			if (setting.getSnmpConfigId().equals("-1")) {
				return setting;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the first entry in list order whose version equals the value of SnmpVersionEnum.V3,
	 * or null if none does. When several entries use V3, only the earliest is ever returned.
	 */
	public SnmpSetting getV3Setting() {
		for (SnmpSetting setting : snmpSettings) {
			if(setting.getVersion() == SnmpVersionEnum.V3.getValue()) {
				return setting;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Linear search that compares each entry's id with equals; the first match wins, and null is
	 * returned when nothing matches. buildChangesList and syncPropertyChanges use it to pair
	 * entries across two copies.
	 */
	public SnmpSetting getSetting(String _snmpConfigId) {
		for (SnmpSetting setting : snmpSettings) {
			if (setting.getSnmpConfigId().equals(_snmpConfigId)) {
				return setting;
			}
		}
		
		return null;
	}	
	
	/**
	 * A setting with a null or empty id gets one from getNewConfigId before being stored, so
	 * getSetting can find it later; the passed object itself is changed. An existing id is kept
	 * even if another entry already uses it, and getSetting then returns whichever of the two
	 * comes first.
	 */
	public void add(SnmpSetting _setting) {
		if (StringUtils.isNullOrEmpty0(_setting.getSnmpConfigId())) {
			_setting.setSnmpConfigId(getNewConfigId());
		}
		snmpSettings.add(_setting);
	}
	
	/**
	 * Delegates to StringUtils.getUUDIString; the result is not checked against ids already in the
	 * list.
	 */
	public String getNewConfigId() {
		return StringUtils.getUUDIString();
	}

	public synchronized int getLocalAgentPort() {
		return localAgentPort;
	}

	public synchronized void setLocalAgentPort(int localAgentPort) {
		this.localAgentPort = localAgentPort;
	}

	public synchronized int getLocalAgentTimeout() {
		return localAgentTimeout;
	}

	public synchronized void setLocalAgentTimeout(int localAgentTimeout) {
		this.localAgentTimeout = localAgentTimeout;
	}

	public synchronized boolean isLocalAgentEnabled() {
		return localAgentEnabled;
	}

	public synchronized void setLocalAgentEnabled(boolean localAgentEnabled) {
		this.localAgentEnabled = localAgentEnabled;
	}

	public synchronized boolean isUseTotalOIDs() {
		return useTotalOIDs;
	}

	public synchronized void setUseTotalOIDs(boolean useTotalOIDs) {
		this.useTotalOIDs = useTotalOIDs;
	}

	public synchronized String getSnmpImplementation() {
		return snmpImplementation;
	}

	public synchronized void setSnmpImplementation(String snmpImplementation) {
		this.snmpImplementation = snmpImplementation;
	}
	
	public synchronized boolean isChangeWithoutOrderOther() {
		return changeWithoutOrderOther;
	}

	public synchronized void setChangeWithoutOrderOther(boolean changeWithoutOrderOther) {
		this.changeWithoutOrderOther = changeWithoutOrderOther;
	}

	public synchronized int getMinutesUntilStaled() {
		return minutesUntilStaled;
	}

	public synchronized void setMinutesUntilStaled(int minutesUntilStaled) {
		this.minutesUntilStaled = minutesUntilStaled;
	}

	/**
	 * Diffs oldOG, the earlier state, against this one. The config's own properties are compared
	 * first into a new list. Then each current setting with a non-empty id that also exists in
	 * oldOG adds its property changes to that same list. A setting present only in this copy
	 * produces no entry here, while one present only in oldOG is recorded as a DELETE.
	 */
	public ObjectChangesList buildChangesList(SnmpConfig oldOG, String objectName) throws NoSuchFieldException, SecurityException, IllegalAccessException { 
		ObjectChangesList ocl = ObjectChangesList.buildChangesList(null, oldOG, this, objectName);
		
		for (SnmpSetting setting : this.snmpSettings) {
			// A setting without an id cannot be paired with one in the old copy, so it is skipped
			// rather than looked up.
			if (!StringUtils.isNullOrEmpty0(setting.getSnmpConfigId())) {
				SnmpSetting oldSetting = oldOG.getSetting(setting.getSnmpConfigId());
				if (oldSetting != null) {
					// The per-setting diff goes into ocl, so the caller gets config-level and
					// setting-level changes in one list.
					ObjectChangesList.buildChangesList(ocl, null, oldSetting, setting, null);
				}
			}
		}
		
		// Example: old ids {-1, a, b} and current ids {-1, a, c}. Here b yields one DELETE
		// carrying the id b, c yields nothing, and -1 and a were already diffed above.
		for (SnmpSetting oldSetting : oldOG.snmpSettings) {
			if (this.getSetting(oldSetting.getSnmpConfigId()) == null) {
				ocl.add(new ObjectChange(null, oldSetting.getSnmpConfigId(), "SnmpSetting", ObjectChange.DELETE, null, null));
			}
		}
		
		return ocl;
	}
	
	/**
	 * Merges this config with _oldSnmpConfig, treating oldChangesList and currentChangesList as the change lists of the
	 * two sides. Both objects are mutated, but only this instance is returned.
	 */
	public SnmpConfig syncPropertyChanges(SnmpConfig _oldSnmpConfig, ObjectChangesList oldChangesList, ObjectChangesList currentChangesList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
		ObjectChange oc;
		
		// Deletions recorded in oldChangesList are applied to this config and those in currentChangesList to
		// _oldSnmpConfig. An id that no longer resolves is skipped, and any exception from a
		// single removal is dropped so the remaining deletions still run.
		for (Iterator<ObjectChange> oci = oldChangesList.getDeletions(null, "SnmpSetting").iterator(); oci.hasNext();) {
			// objectId2 of each deletion change is used as the setting id to look up.
			oc = oci.next();
			try {
				SnmpSetting setting = this.getSetting(oc.objectId2);
				if (setting != null) {
					this.snmpSettings.remove(setting);
				}
			} catch (Exception e1) {}
		}
		
		for (Iterator<ObjectChange> oci = currentChangesList.getDeletions(null, "SnmpSetting").iterator(); oci.hasNext();) {
			oc = oci.next();
			try {
				SnmpSetting setting = _oldSnmpConfig.getSetting(oc.objectId2);
				if (setting != null) {
					_oldSnmpConfig.snmpSettings.remove(setting);
				}
			} catch (Exception e) {}
		}
		
		// Config-level properties are reconciled between the two copies using, from each side's
		// list, the max changes recorded for the SnmpConfig type.
		ObjectChangesList.syncPropertyChanges(_oldSnmpConfig, oldChangesList.getMaxChanges(null, "SnmpConfig"), this, currentChangesList.getMaxChanges(null, "SnmpConfig"));
		
		// This loop must run after the deletions; otherwise a setting just removed from this copy
		// would be re-added to _oldSnmpConfig. Settings that exist only in _oldSnmpConfig are
		// never copied into this instance.
		for (SnmpSetting setting : this.snmpSettings) {
			SnmpSetting oldSetting = _oldSnmpConfig.getSetting(setting.getSnmpConfigId());
			if (oldSetting == null) {
				// The same object is added, not a copy, so both configs now share it. If its id
				// was empty, add assigns a new one, and that change also shows in this list.
				_oldSnmpConfig.add(setting);
				continue;
			} else {
				// Every pair of settings is synced with the same type-wide SnmpSetting max changes
				// from each list, not with a set specific to its id.
				ObjectChangesList.syncPropertyChanges(oldSetting, oldChangesList.getMaxChanges(null, "SnmpSetting"), setting, currentChangesList.getMaxChanges(null, "SnmpSetting"));
			}
		}
		
		return this;
	}
	
	/**
	 * The copy is built through the public constructor, so it starts with its own default setting,
	 * and BeanUtils.copyObject then copies fields over it. If copying throws, the exception is
	 * dropped and the copy is returned holding whatever had been copied so far.
	 */
	@Override
	public SnmpConfig clone() {
		SnmpConfig cloned = new SnmpConfig();
		try {
			BeanUtils.copyObject(this, cloned);
		} catch (IllegalAccessException | NoSuchFieldException e) {
		}
		return cloned;
	}
}
