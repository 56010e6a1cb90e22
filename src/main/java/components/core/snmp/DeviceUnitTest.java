/*
 * Replays supply data into one NetworkDevice so that the agent's level tracking, persistence and
 * notification code can be driven with known inputs. runUnitTest acts only for the device whose IP
 * matches a system property. With a level file, it loads rows through loadHistoryFile, maps row
 * descriptions to toner indices, and injects a counter and a toner level for each row. Without
 * one, it walks the hard-coded arrays round by round, injecting counters, alerts, tray levels and
 * toner levels. The field round is shared state that injectAlerts and injectTrayLevel index with,
 * so they only make sense inside runUnitTest's round loops.
 */
package components.core.snmp;

import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.templates.FieldReader;
import components.common.templates.RenderField;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.XLSFile;
import components.core.device.DeviceAlert;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.AlertCodes;
import components.core.device.enums.AlertGroups;
import components.core.device.enums.AlertServerityLevels;
import components.core.device.enums.AlertTrainingLevels;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.TonerUnitTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceAlertList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.history.HistoryList;
import components.core.history.TonerLevelHistory;
import components.core.interfaces.IUnitTestHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;
import components.core.netscan.ScanModes;
import components.core.netscan.ScanSettings;

import java.io.FileInputStream;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DeviceUnitTest {
	/**
	 * Static callback told about each replayed row or round through leveladded, but only when the
	 * agent is a sub agent and this has been set.
	 */
	public static  IUnitTestHandler testDataHandling;
	/**
	 * When false, runUnitTest returns false at once and injects nothing.
	 */
	boolean enabled = true;

	/**
	 * File replay is chosen only when this is true and levelFile is non-empty; otherwise the array
	 * values are used.
	 */
	boolean useLevelFile = true;

	/**
	 * When true, loadHistoryFile fills supplyMap by matching row colours to the device's toners.
	 */
	boolean tryAutoBuild = true;
	/**
	 * Static flag that the file branch reads on each row to decide whether to set orderRunDate and
	 * start a toner order run.
	 */
	public static  boolean executeOrderRun = true;
	/**
	 * Set to the current row's check date before each order run, so the run sees the replayed time
	 * rather than the wall clock.
	 */
	public static  Timestamp orderRunDate = null;
	
	/**
	 * Empty means every row description is considered during auto build; otherwise only
	 * descriptions starting with this text (case-insensitive) are mapped.
	 */
	String autoBuildStartTag = "";
	/**
	 * When true, injectLevel writes one level every 30 minutes from the level date to the check
	 * date and persists each step, and the file loop skips its own persist for known devices.
	 */
	boolean itterateCheckDate = false;
	
	// the device to replay for and its level history file: system properties
	String matchDevice = System.getProperty("snmpDataInjectingDevice", "");

	/**
	 * Agent whose handlers, caches and stores every injection goes through.
	 */
	String agentId = ConfigManager.getCurrentConfig().getAgentId();

	String levelFile = System.getProperty("snmpDataInjectingFile", "");
	
	/**
	 * Loop index shared with the helpers: it selects the history row in file mode and the array
	 * element in array mode.
	 */
	int round = 0;

	/**
	 * Keys are toner indices whose unit type has already been set from their first row; its size
	 * is compared to supplyMap to know when every mapped supply has had a row.
	 */
	Map<Integer,Boolean> supplyFirstRound = new HashMap<Integer,Boolean>();
	/**
	 * Upper-cased row description to toner index, filled by loadHistoryFile; each index is used
	 * for at most one description.
	 */
	Map<String,Integer> supplyMap = new HashMap<String,Integer>(){
		private static final long serialVersionUID = 1L;
	};
	
	/**
	 * Toner indices that receive the array-mode maxReach and level values.
	 */
	public int [] tonerIndeces = new int [] {5};

	
	/**
	 * Array mode uses element round of each array still long enough; for example, round 1 injects
	 * counter 21673, an alert, and level -2 of max 100. maxLevels is indexed together with
	 * tonerLevels, so it must be at least as long.
	 */
	public int [] maxLevels = new int [] {100, 100, 100};
	public int [] maxReach = new int [] {0,0,0};
	public int [] tonerLevels = new int [] {-3, -2, -3};
	public long [] counters = new long [] {2328,21673,21681};
	public boolean [] alerts = new boolean [] {false, true, true};
	
	/**
	 * Tray indices and levels for array mode; with the default three counters only the first three
	 * tray levels (250, 200, 150) are reached.
	 */
	public int [] trayIndeces = new int [] {3};
	public int [] trayLevels = new int [] {250, 200, 150, 100, 80, 60, 40, 20, 10, 0};
	
	/**
	 * Concrete typed list of history rows, needed for sortBy and for indexed access in the replay
	 * loop.
	 */
	public class LevelHistoryList extends HistoryList<TonerLevelHistory> {

		private static final long serialVersionUID = 1L;

	}
	
	/**
	 * Returns false when disabled or when the device IP differs from matchDevice; otherwise true,
	 * also when an exception was caught and printed.
	 */
	public boolean runUnitTest(NetworkDevice device){
		if(!this.enabled)
			return false;
		
		if(!this.matchDevice.equals(device.ipAddress))
			return false;
		
		try {
			// Settings come from the agent's network config, forced to manual mode, and are passed
			// to every handleFoundDevice call below.
			ScanSettings scanSettings =  new ScanSettings(AgentManager.getInstance().getConfigHandler(this.agentId).getNetworkConfig());
			
			scanSettings.scanMode = ScanModes.manual.getValue();
			
			if(!StringUtils.isNullOrEmpty0(this.levelFile) && this.useLevelFile) {
				LevelHistoryList history = this.loadHistoryFile(this.levelFile,device);
				TonerLevelHistory levelEntry = history.get(this.round);
				DeviceDefinition deviceDefinition = DefinitionCache.getInstance(this.agentId).getDeviceDefinition(device);
				// The device goes through handleFoundDevice once before any row is replayed.
				AgentManager.getInstance().getDeviceHandler(this.agentId).handleFoundDevice(device, true, scanSettings);
				
				for(this.round =0; this.round < history.size(); this.round++ ){
					levelEntry = history.get(this.round);

					System.out.println("Supply: " + levelEntry.tonerDescription + " Injecting Values: " + levelEntry.levelLifecount + " / " +  levelEntry.tonerLevel);
					
					// Every row injects its lifecount as a counter, even rows whose description
					// has no mapped supply.
					this.injectCounter(device, deviceDefinition, levelEntry.levelLifecount);
					if(this.supplyMap.containsKey(levelEntry.tonerDescription.toUpperCase())){
						int supplyIndex = this.supplyMap.get(levelEntry.tonerDescription.toUpperCase());
						
						for(Toner t : device.printDevice.toners){
							if(t.tonerIndex == supplyIndex){
								
								// The first row seen for a supply fixes its unit type: a max level
								// of 5000 gives impressions, a max of 100 gives percent.
								if(!this.supplyFirstRound.containsKey(supplyIndex)){
									if(levelEntry.tonerMaxLevel > 100)
										t.tonerUnitType = TonerUnitTypes.impressions.getValue();
									else
										t.tonerUnitType = TonerUnitTypes.percent.getValue();
									
									this.supplyFirstRound.put(supplyIndex, true);
								}
								
								SupplyPart part  = t.getPart();
								if(part != null )
									part.supplyPagesReach = levelEntry.supplyPagesReach;
								
								AgentManager.getInstance().getStoreHandler(this.agentId).persistSupplyPart(part);
								
								
								this.injectLevel(device, t, deviceDefinition, levelEntry.tonerLevel, levelEntry.tonerMaxLevel, levelEntry.tonerLevelDate, levelEntry.tonerLevelCheckDate);
												
								// Only the first toner with the matching index takes the row.
								break;
							}
						}
						
						// Nothing is persisted until every mapped supply has had at least one row;
						// after that, a device still without an id is found again, otherwise its
						// data is persisted unless injectLevel already persisted each step.
						if(this.supplyMap.size() == this.supplyFirstRound.size()) {
							if(StringUtils.isNullOrEmpty(device.deviceId))		
								AgentManager.getInstance().getDeviceHandler(this.agentId).handleFoundDevice(device, true, scanSettings);
							else
								if(!this.itterateCheckDate)
									AgentManager.getInstance().getDeviceHandler(this.agentId).persistFetchedDeviceData(device);								
							
							Thread.sleep(5);						
						}
						
					}
				
					// Runs once per row, whether or not the row was mapped; sub agents skip the
					// order run itself but still set the date.
					if(this.executeOrderRun) {
						DeviceUnitTest.orderRunDate = levelEntry.tonerLevelCheckDate;
						
						if(!AgentManager.getInstance().isSubAgent())
							AgentManager.getInstance().getNotificationHandler(this.agentId).runTonerOrderRun(false);
						
					}
					
					
					if(AgentManager.getInstance().isSubAgent() && DeviceUnitTest.testDataHandling != null)
						DeviceUnitTest.testDataHandling.leveladded(device);
					
				}
			} else {
				// Before the rounds, the selected toners are forced to percent units and
				// cleaner-unit type, and their pages reach is persisted only if it differs from
				// the round-0 value.
				if(this.maxReach.length > this.round){
					for(int idx : this.tonerIndeces){
							for(Toner t : device.printDevice.toners){
								if(t.tonerIndex == idx){
									t.tonerUnitType = TonerUnitTypes.percent.getValue();
									t.tonerType = TonerTypes.cleanerUnit.getValue();
									
									SupplyPart part  = t.getPart();
									if(part != null ) {
										if(part.supplyPagesReach != this.maxReach[this.round]) {
											part.supplyPagesReach = this.maxReach[this.round];
											AgentManager.getInstance().getStoreHandler(this.agentId).persistSupplyPart(part);
										}
									}
										
								}
							}
					}
				}
				
				// Only a device without an id is registered first.
				if(StringUtils.isNullOrEmpty(device.deviceId))		
					AgentManager.getInstance().getDeviceHandler(this.agentId).handleFoundDevice(device, true, scanSettings);
				
				
				DeviceDefinition deviceDefinition = DefinitionCache.getInstance(this.agentId).getDeviceDefinition(device);			

		
				// The round count comes from the first non-empty array in the order counters,
				// alerts, tonerLevels, trayLevels; with the defaults that is 3, and if all are
				// empty no round runs.
				int doRounds = counters.length;
				if(doRounds == 0)
					doRounds = this.alerts.length;
				if(doRounds == 0)
					doRounds = this.tonerLevels.length;
				if(doRounds == 0)
					doRounds = this.trayLevels.length;
					
				for(this.round =0; this.round < doRounds; this.round++ ){
					
					// Each array is applied only while round is within its length, so the arrays
					// may differ in length.
					if(this.counters.length > this.round) {
						System.out.println("Injecting Counter Value: " + counters[this.round]);
						this.injectCounter(device, deviceDefinition, counters[this.round]);
					}
					if(this.alerts.length > this.round) {
						this.injectAlerts(device, deviceDefinition);					
					}
					
					// Called every round; the method itself checks trayLevels' length but always
					// refreshes the timestamp and notifications.
					this.injectTrayLevel(device, deviceDefinition);
					
					for(int idx : this.tonerIndeces){
										for(Toner t : device.printDevice.toners){
											if(t.tonerIndex == idx){
												
												SupplyPart part  = t.getPart();
												// Here pages reach is set in memory only; unlike the
												// pre-loop step, persistSupplyPart is not called.
												if(this.maxReach.length > this.round){
													System.out.println("Injecting maxReach Value: " + maxReach[this.round]);
													if(part != null ) {
														part.supplyPagesReach = this.maxReach[this.round];
													}
												}						
												
												if(this.tonerLevels.length > this.round) {
													System.out.println("Injecting Level Value: " + this.tonerLevels[this.round] + "/" +  this.maxLevels[this.round]);
													// The manufacturer is forced to "hp" for the
													// injection and restored afterwards; if injectLevel
													// throws, the restore is skipped and the outer catch
													// ends the run.
													String origMan = device.manufacturer;
													device.manufacturer = "hp";
													this.injectLevel(device, t, deviceDefinition, this.tonerLevels[this.round],this.maxLevels[this.round],null, null);
													device.manufacturer = origMan;
												}
												
												
											}
										}
					}
					// Each round is persisted, then the sub-agent callback fires, followed by a
					// 500 ms pause.
					AgentManager.getInstance().getDeviceHandler(this.agentId).persistFetchedDeviceData(device);
					
					if(AgentManager.getInstance().isSubAgent() && DeviceUnitTest.testDataHandling != null)
						DeviceUnitTest.testDataHandling.leveladded(device);
					
					Thread.sleep(500);						
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Created on the first injectAlerts call and then reused, so every injected alert carries the
	 * same real time across rounds and instances.
	 */
	static Timestamp alert14Tst = null;

	/**
	 * A fresh list is built each round; when alerts[round] is false the list stays empty and
	 * updateAlerts is handed no alerts. With the defaults, round 0 sends none and rounds 1 and 2
	 * send one subunit-almost-full warning.
	 */
	private void injectAlerts(NetworkDevice device, DeviceDefinition deviceDefinition) throws InterruptedException {
		DeviceAlertList alertList = new DeviceAlertList(device);
		DeviceAlert alert = null;

		if(alert14Tst == null)
			alert14Tst = new Timestamp(new Date().getTime());
   
		if(this.alerts[this.round]) {
			alert = this.fakeAlert(device, AlertCodes.subunitAlmostFull, AlertServerityLevels.warningBinaryChangeEvent, AlertTrainingLevels.trained, AlertGroups.markerSupplies, 2, 10214, "Tonerauffangeinheit fast voll", alert14Tst);
			
			System.out.println("Injecting Alert : " + alert.toString());	
			alertList.add(alert);
		}
				
		// lastAlertsUpdate is stamped before updateAlerts runs.
		device.printDevice.lastAlertsUpdate = new Timestamp(new Date().getTime());
		device.printDevice.alerts.updateAlerts(alertList, this.agentId, null, false, deviceDefinition, null);						
	}

	/**
	 * A single ReadOut counter carries the value as both lifeCount and printerMono, with its dates
	 * stamped now. Totals are computed against the device definition before it is added through
	 * addMaxCounter.
	 */
	private void injectCounter(NetworkDevice device, DeviceDefinition deviceDefinition, long counter) throws Exception {
		PrintCounter pCounter = new PrintCounter();
		pCounter.deviceId = device.deviceId;
		pCounter.counterType = CounterTypes.ReadOut.getValue();
		pCounter.lifeCount = counter;
		pCounter.printerMono = counter;
		pCounter.updateCounterDate();
		pCounter.updateCheckDate();
		pCounter.updateTimestamp();
		pCounter.calculateTotals(deviceDefinition);	
		
		device.printDevice.counters.addMaxCounter(pCounter);
		device.printDevice.lastCounterUpdate = new Timestamp(new Date().getTime());
	}
	
	/**
	 * Sets trayLevel and recalculates each tray whose index is listed. Tray-level notifications
	 * are then built when enabled in the config.
	 */
	private void injectTrayLevel(NetworkDevice device, DeviceDefinition deviceDefinition) throws Exception {

		if(this.trayLevels.length > this.round) {
			for(int idx : this.trayIndeces){
				for(InputTray t : device.printDevice.inputTrays){
					if(t.trayIndex == idx){
						System.out.println("Injecting trayLevel for: " + t.trayDesc + " Value: " +  this.trayLevels[this.round]);
						t.trayLevel = this.trayLevels[this.round];
						t.calcTrayLevel(device, null);
					}					
				}
			}
		}

		// Stamped on every call, even in rounds past the end of trayLevels.
		device.printDevice.lastInputTrayLevelUpdate = new Timestamp(new Date().getTime());
		
		if(ConfigManager.getCurrentConfig().getNotificationConfig().isDoTrayLevelNotification()) {
	        try{
	            // The lock is taken inside the try so the finally releases it, and any exception
	            // is handed to AgentErrorHandler instead of being thrown.
	            LockManager.getInstance().getNotificationTaskLock();          
	        	AgentManager.getInstance().getNotificationHandler(this.agentId).buildTrayLevelNotifications(false);			
			} catch (Exception ex) {
				AgentErrorHandler.handleException(ex);
			} finally {
				LockManager.getInstance().freeNotificationTaskLock();
			}		
		}	
	}
	
	/**
	 * Copies the arguments into a new DeviceAlert, storing each enum through getValue.
	 */
	private DeviceAlert fakeAlert(NetworkDevice device,AlertCodes alertCode, AlertServerityLevels level, AlertTrainingLevels trainingLevel, AlertGroups group, int groupIndex, int location, String description, Timestamp realTime) {
		DeviceAlert alert = new DeviceAlert(device);
		alert.deviceId = device.deviceId;
		alert.alertCode = alertCode.getValue();
		alert.alertGroup = group.getValue();
		alert.alertGroupIndex = groupIndex;
		alert.alertRealTime = realTime;
		alert.alertLevel = level.getValue();
		alert.alertTrainingLevel = trainingLevel.getValue();
		alert.alertLocation = location;
		alert.alertDescription = description;		
		return alert;
	}
	
	/**
	 * Builds TonerLevel entries from a start time to an end time in 30-minute steps; normally
	 * start equals end and a single entry is made. With itterateCheckDate, levelDate 10:00 and
	 * checkDate 11:00, entries are made at 10:00, 10:30 and 11:00.
	 */
	private void injectLevel(NetworkDevice device, Toner toner, DeviceDefinition definition, int level, int maxLevel, Timestamp levelDate, Timestamp checkDate) throws Exception {		
		TonerLevel tLevel;
		
		boolean updateMaxLevel = false;
		boolean haveAllLevels = true;
		boolean inconsistentLevels = false;
		boolean invalidMaxLevel = false;

		// without a check date a single level is injected for the current time
		Timestamp endDate = checkDate != null ? checkDate : new Timestamp(new Date().getTime());
		Calendar startTst = Calendar.getInstance();
		if(this.itterateCheckDate && levelDate != null)
			startTst.setTime(new Date(levelDate.getTime()));
		else
			startTst.setTime(new Date(endDate.getTime()));
			
		Calendar endTst = Calendar.getInstance();
		endTst.setTime(new Date(endDate.getTime()));
	
		// The loop includes the end time, so at least one entry is always made.
		while(startTst.compareTo(endTst) <= 0){
		
			tLevel = new TonerLevel(this.agentId);
			tLevel.deviceId = device.deviceId;
							
					tLevel.tonerId = toner.tonerId;
					tLevel.tonerMaxLevel = maxLevel;
				
					// A differing max level is accepted when both values are positive, when the
					// stored one is -99999, or when only the new one is positive. Stored 100 with
					// new 5000 is accepted; stored 100 with new 0 is logged and marked invalid.
					// These flags are not reset per step.
					if(maxLevel != toner.tonerMaxLevel){
						if(		(toner.tonerMaxLevel > 0	&& maxLevel > 0)
								|| toner.tonerMaxLevel == -99999){
							
							toner.tonerMaxLevel = maxLevel;
							updateMaxLevel = true;
						}
						else if(toner.tonerMaxLevel <= 0 	&& maxLevel > 0)  {
							toner.tonerMaxLevel = maxLevel;
							updateMaxLevel = true;
	
						}							
						else {
							LogHandler.getHandler(LogManager.logger).logSnmp.warning(String.format("Ignoring invalid Maxlevel: %d/%d received for Device: %s/%s - %s/%s and Supply %d - %s",maxLevel, toner.tonerMaxLevel,device.name, device.ipAddress, device.manufacturer, device.model, toner.tonerIndex, toner.tonerDescription));
							invalidMaxLevel = true;
						}
					}
							
			boolean levelSet = true;
			// With an invalid max, a level of 0 is not stored; it is routed to setDownIncLevel and
			// reported as inconsistent.
			if(invalidMaxLevel && level == 0){	
				LogHandler.getHandler(LogManager.logger).logSnmp.warning(String.format("Assumning invalid Supplylevel: %d received for Device: %s/%s - %s/%s and Supply %d - %s",
						level, 
						device.name,
						device.ipAddress, 
						device.manufacturer, device.model, 
						toner.tonerIndex, toner.tonerDescription));

				levelSet = false;	
			}
			else {
				tLevel.tonerLevel = level;		
			}
	
			// A changed max level makes the device reassign the toner's part.
			if(updateMaxLevel)
				device.reassignPart(toner);
	
			// Given dates are used as they are; missing ones are stamped now. With a check date,
			// each step uses its own step time as check date.
			if(levelDate == null)
				tLevel.updateLevelDate();
			else
					tLevel.tonerLevelDate = levelDate;
	
			if(checkDate == null)
				tLevel.updateCheckDate();
			else
				tLevel.tonerLevelCheckDate = new Timestamp(startTst.getTime().getTime());
	
			tLevel.recordTimestamp = tLevel.tonerLevelCheckDate;
			tLevel.calcTonerLevel(definition, toner);
	
			// A percent level of -99999 after calcTonerLevel is logged as unreadable and clears
			// haveAllLevels for the rest of the call.
			if(tLevel.tonerPercentLevel == -99999){
				LogHandler.getHandler(LogManager.logger).logSnmp.warning(String.format("Unable to receive Supply Level for Device: %s/%s - %s/%s and Supply %d - %s",
						device.name,
						device.ipAddress,
						device.manufacturer, device.model, 
						toner.tonerIndex, toner.tonerDescription));
	
				haveAllLevels = false & haveAllLevels;
			}
	
			// 2: inconsistent level, 3: waiting for a possible supply change
			int addResult;
			if(!levelSet){
				addResult = 2;
				toner.setDownIncLevel(device, tLevel, toner.tonerLevels.getMaxLevel());
	
			} else {
				// The result of addTonerLevel selects which of the log branches below applies.
				addResult = toner.tonerLevels.addTonerLevel(tLevel, false, definition,LogHandler.getHandler(LogManager.logger).logSnmp);
			}
						
			if(addResult == 2){
				LogHandler.getHandler(LogManager.logger).logSnmp.warning(String.format("Received inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d",
						device.name,
						device.ipAddress,
						device.manufacturer, device.model, 
						toner.tonerIndex, toner.tonerDescription,
						toner.tonerLevels.getMaxLevel().tonerPercentLevel, tLevel.tonerPercentLevel));
	
	
			inconsistentLevels = true;
			}
		
			else if(addResult == 3){
				LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Waiting for possible Supply Change for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d, possibleChangeCount: %d -> lifeCount: %d",
									device.name,
									device.ipAddress,
									device.manufacturer, device.model, 
									toner.tonerIndex, toner.tonerDescription,
									toner.tonerLevels.getMaxLevel().tonerPercentLevel, tLevel.tonerPercentLevel,
									toner.possibleChangeLifecount, device.printDevice.counters.getMaxCounter().lifeCount));
						
			// Only the waiting-for-change case refreshes the toner timestamp.
			toner.updateTimestamp();
			}
		
			
			//Update Global Leveltracking flags
			if(haveAllLevels)
				device.trackingWarningFlags &= ~TrackingWarningFlags.TonerLevels.getValue();
			else
				device.trackingWarningFlags |= TrackingWarningFlags.TonerLevels.getValue();
		
			if(inconsistentLevels)
				device.trackingWarningFlags |= TrackingWarningFlags.TonerLevelsInconsistent.getValue();
			else
				device.trackingWarningFlags &= ~TrackingWarningFlags.TonerLevelsInconsistent.getValue();
			
			// Uses the step time, so iterated replays move the update time forward step by step.
			device.printDevice.lastTonerLevelUpdate = new Timestamp(startTst.getTime().getTime());
			
			if(this.itterateCheckDate == true)
				AgentManager.getInstance().getDeviceHandler(this.agentId).persistFetchedDeviceData(device);
					
			// A 30-minute step; since the comparison is inclusive, an end time between steps is
			// never reached exactly.
			startTst.add(Calendar.MINUTE, 30);
		}
	}

	/**
	 * Reads a CSV or xlsx file through a renderer built from one shared template, rejects headers
	 * that do not match it, and turns each line into a TonerLevelHistory. Rows are sorted by level
	 * date, and supplyMap may then be filled by colour.
	 */
	public LevelHistoryList loadHistoryFile(String fileName, NetworkDevice device) throws Exception {
		LevelHistoryList result = new LevelHistoryList();
		IORenderer renderer;
		String templateFile = "/csvFiles/TonerLevelHistory.xml";
		
		FileInputStream stream = new FileInputStream(fileName); 
		
		renderer = null;
		
		// Only the exact extension "xlsx" selects the spreadsheet reader; any other extension is
		// read as CSV.
		if(PathUtils.getFileExtension(fileName).equals("xlsx")){
			renderer = XLSFile.loadDefinition(AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getTemplatePath() + templateFile);
		}
		else{
			renderer = CSVFile.loadDefinition(AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getTemplatePath() + templateFile);
		}
		renderer.openIn(stream);
		renderer.readHeader();		

		// Both renderer kinds are cast to FieldReader to check the header and read fields.
		if(!((FieldReader) renderer).matchesDefinition())
			throw new Exception("Invalid input format");
		
		RenderField fieldDef;
		
		while(renderer.readLine()){
			TonerLevelHistory myEntry = new TonerLevelHistory();
			((FieldReader) renderer).getFieldValues(myEntry, null);
			
			fieldDef = ((FieldReader) renderer).getFieldBySourceName("tonerColorName");
			if(fieldDef != null) {
				// The colour name "keine" (any case) stores -1; other names are translated to a
				// TonerColors value.
				if(fieldDef.getValue().toString().equalsIgnoreCase("keine"))
					myEntry.tonerColor = -1;
				else
					myEntry.tonerColor = TonerColors.getFromText(TonerColors.translateColorString(fieldDef.getValue().toString())).getValue();
			}
													
			result.add(myEntry);
		}
		
	
		//sort by tonerLevelDate
		Map<String,String> sortFields = new HashMap<String,String>();
		sortFields.put("tonerLevelDate", "ASC");
		// Ascending level-date order makes the replay loop run in time order.
		result.sortBy(sortFields);		

		// Consecutive rows with the same description are checked once. An unmapped description
		// takes the index of the toner with its colour only if that index is still free, so of two
		// descriptions sharing a colour, the first in date order wins.
		if(this.tryAutoBuild){
			
			String lastDesc = "";
			for(TonerLevelHistory entry : result){
				if(StringUtils.isNullOrEmpty(this.autoBuildStartTag) || entry.tonerDescription.toUpperCase().startsWith(this.autoBuildStartTag.toUpperCase())){	
					if(!lastDesc.equalsIgnoreCase(entry.tonerDescription.toUpperCase())){
						lastDesc = entry.tonerDescription.toUpperCase();
						if(!this.supplyMap.containsKey(entry.tonerDescription.toUpperCase())){
							//try find by color
							Toner chkToner = device.printDevice.toners.getByColor(entry.tonerColor);
							if(chkToner != null && !this.supplyMap.containsValue(chkToner.tonerIndex))
								this.supplyMap.put(entry.tonerDescription.toUpperCase(), chkToner.tonerIndex);
						}
					}
				}
			}
		}
		
		return result;
	}			
}
