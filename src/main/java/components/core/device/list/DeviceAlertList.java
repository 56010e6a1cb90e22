/*
 * Keeps the alert list of one network device and merges each newly polled alert list into it.
 * updateAlerts is the central path: it marks the current alerts as cleared, matches every incoming
 * alert against them, and adds alerts not seen before. It then ages out cleared alerts, with
 * supply alerts kept for a configured number of rounds. Next it checks notifications, triggers
 * supply level refreshes over SNMP and re-sorts the list by severity. Read and write locks from
 * BaseParentList guard the list during searches, filtered copies, sorts and additions, and most
 * methods that take them can throw InterruptedException. The other methods build filtered lists,
 * run lookups and sorts, and produce text summaries over the same list.
 */
package components.core.device.list;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.alerts.AlertFilterMethods;
import components.core.device.alerts.AlertHandlingEntry;
import components.core.device.alerts.AlertHandlingMethods;
import components.core.device.definition.CustomLevelAlert;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.AlertCodes;
import components.core.device.enums.AlertServerityLevels;
import components.core.device.enums.AlertTrainingLevels;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.snmp.SnmpCore;
import components.snmp.SnmpRequest;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * DeviceAlertList. Lists all connected <code>DeviceAlert</code> entries to a <code>NetworkDevice</code>
 * 
 * @see components.core.device.list.BaseParentList
 * 
 * @see components.core.device.NetworkDevice
 * @see components.core.device.DeviceAlert
 */
@XmlRootElement
public class DeviceAlertList extends BaseParentList<DeviceAlert> {
    /**
     * JAXB needs a no-argument constructor to create the root element. Because it is private,
     * other code must use the constructor that takes a parent.
     */
    private DeviceAlertList() {
        super();
    }

    /**
     * @param parent the device owning the alerts
     */
    public DeviceAlertList(NetworkDevice parent) {
        // The parent given here is also passed as the owner to every filtered DeviceAlertList
        // built by the methods below.
        super(parent);
    }
    
    /**
     * Get list of alert codes 
     * 
     * @return semicolon separated list of alert codes
	 * 
     * @see components.core.device.alerts.AlertHandlingMethods
     */
    public String getAlertCodesDesc() {
        // Builds the text by walking the list without taking the read lock, and uses the same skip
        // rules as getAlertTextsDesc.
        String alerts = "";
        for (DeviceAlert alert : this) {
            AlertHandlingMethods alertHandlingMethod = AlertHandlingMethods.get(alert.getHandlingMethod());
            
            // Alerts handled as ignore or storeHide are left out. Store and every other handling
            // method both append the code, so only those two values hide an alert from the text.
            switch (alertHandlingMethod) {
                case ignore:
                case storeHide:
                    continue;
                    
                case store:
                    alerts += alert.alertCode + "; ";
                    break;
                    
                default:
                    alerts += alert.alertCode + "; ";
                    break;
            }
        }
        
        // trim drops only the trailing space, so the last semicolon stays. For example, codes 1101
        // and 1102 give "1101; 1102;", and an empty or fully hidden list gives "".
        return alerts.trim();
    }

    /**
     * Sort the alerts list by <code>alertId</code>
	 * 
	 * @throws InterruptedException
     */
    public void sortById() throws InterruptedException {
    	// A write lock is needed because Collections.sort reorders this list in place. The finally
    	// block releases it even if the sort fails.
    	getWriteLock();
    	
    	try {
	        Collections.sort(this, new Comparator<DeviceAlert>() {
	
				@Override
	            public int compare(DeviceAlert a, DeviceAlert b) {
	                // Sorts by alertId in ascending order. Collections.sort is stable, so alerts
	                // with equal ids keep their current order.
	                if (a.alertId == b.alertId) return 0;
	                
	                return (a.alertId < b.alertId)? -1 : 1;
	            }
	        });
    	} finally {
    		releaseWriteLock();
    	}
    }

    /**
     * Sort the alerts list by <code>originId</code>
	 * 
	 * @throws InterruptedException
     */
    public void sortByOriginId() throws InterruptedException {
    	// Same pattern as sortById, but the key is originId.
    	getWriteLock();
    	
    	try {
	        Collections.sort(this, new Comparator<DeviceAlert>() {
	
				@Override
	            public int compare(DeviceAlert a, DeviceAlert b) {
	                // Alerts with equal origin ids return 0 and keep their relative order.
	                if (a.originId == b.originId) return 0;
	                
	                return (a.originId < b.originId)? -1 : 1;
	            }
	        });
    	} finally {
    		releaseWriteLock();
    	}
    }

    
    /**
     * Get list of alert descriptions 
     * 
     * @return semicolon separated list of alert descriptions
	 * 
     * @see components.core.device.alerts.AlertHandlingMethods
     */
    public String getAlertTextsDesc() {
        // Mirrors getAlertCodesDesc but joins alertCodeDesc() texts instead of raw codes. Ignore
        // and storeHide alerts are skipped here as well.
        String alerts = "";
        for (DeviceAlert alert : this) {
            AlertHandlingMethods alertHandlingMethod = AlertHandlingMethods.get(alert.getHandlingMethod());
            
            switch (alertHandlingMethod) {
                case ignore:
                case storeHide:
                    continue;
                    
                case store:
                    alerts += alert.alertCodeDesc() + "; ";
                    break;
                    
                default:
                    alerts += alert.alertCodeDesc() + "; ";
                    break;
            }
        }
        
        // Trimming leaves the final semicolon in place, as in getAlertCodesDesc.
        return alerts.trim();
    }

    /**
     * Get a <code>DeviceAlertList</code> containing only empty-tray alerts
	 * 
	 * @throws InterruptedException 
	 * 
     * @see components.core.device.enums.AlertCodes
     */
    public DeviceAlertList getEmptyTrayAlerts() throws InterruptedException {
        // The result list is created with the same parent. It is filled while the read lock is
        // held, so no writer can change this list during the scan.
        DeviceAlertList all = new DeviceAlertList((NetworkDevice) parent);
        getReadLock();
        
        try {
        	for (DeviceAlert alert : this) {
        		// DeviceAlert.isEmptyTrayAlert decides membership. The cleared state is not
        		// checked, so cleared alerts are included too.
        		if (DeviceAlert.isEmptyTrayAlert(alert)) {
					all.add(alert);
				}
        	}
        } finally {
        	releaseReadLock();
        }
        
        return all;
    }

    /**
     * Get a <code>DeviceAlertList</code> containing only low-tray alerts
	 * 
	 * @throws InterruptedException 
	 * 
     * @see components.core.device.enums.AlertCodes
     */
    public DeviceAlertList getLowTrayAlerts() throws InterruptedException {
        // Same pattern as getEmptyTrayAlerts, with DeviceAlert.isLowTrayAlert as the test.
        DeviceAlertList all = new DeviceAlertList((NetworkDevice) parent);
        getReadLock();
        
        try {
        	for (DeviceAlert alert : this) {
        		if (DeviceAlert.isLowTrayAlert(alert)) {
					all.add(alert);
				}
        	}
        } finally {
        	releaseReadLock();
        }
        
        return all;
    }

    /**
     * Get a <code>DeviceAlertList</code> containing only empty-supply alerts
	 * 
     * @param definition current device definition
	 * @throws InterruptedException 
	 * 
     * @see components.core.device.enums.AlertCodes
     */
    public DeviceAlertList getEmptyLevelAlerts(DeviceDefinition definition) throws InterruptedException {
        // Whether an alert counts as an empty-level alert depends on both its code and the given
        // device definition, so the same code can be classified differently for another
        // definition.
        DeviceAlertList all = new DeviceAlertList((NetworkDevice) parent);
        getReadLock();
        
        try {
        	for (DeviceAlert alert : this) {
        		if (DeviceAlert.isEmptyLevelAlert(alert.alertCode, definition)) {
					all.add(alert);
				}
        	}
        } finally {
        	releaseReadLock();
        }
        
        return all;
    }

    /**
     * Get a <code>DeviceAlertList</code> containing only low-supply alerts
	 * 
     * @param definition current device definition
	 * @throws InterruptedException 
	 * 
     * @see components.core.device.enums.AlertCodes
     */
    public DeviceAlertList getLowLevelAlerts(DeviceDefinition definition) throws InterruptedException {
        // Same pattern as getEmptyLevelAlerts, but it keeps the codes that
        // DeviceAlert.isLowLevelAlert accepts for this definition.
        DeviceAlertList all = new DeviceAlertList((NetworkDevice) parent);
        getReadLock();
        
        try {
        	for (DeviceAlert alert : this) {
        		if (DeviceAlert.isLowLevelAlert(alert.alertCode, definition)) {
					all.add(alert);
				}
        	}
        } finally {
        	releaseReadLock();
        }
        
        return all;
    }

    /**
     * Get a <code>DeviceAlertList</code> filtered by supply
	 * 
     * @param supply supply to filter
	 * @throws InterruptedException
     */
    public DeviceAlertList getBySupply(Toner supply) throws InterruptedException {
    	// Collects the alerts whose supply equals the given toner.
    	DeviceAlertList all = new DeviceAlertList((NetworkDevice) parent);
        getReadLock();
        
        try {
        	for (DeviceAlert alert : this) {
        		Toner alertSupply = alert.getSupply();
            	// Alerts without a supply are skipped before equals is called. If the given supply
            	// is null, no alert matches.
            	if (alertSupply != null && alertSupply.equals(supply)) all.add(alert);
        	}
        } finally {
        	releaseReadLock();
        }
        
        return all;
    }

    /**
     * Get a <code>DeviceAlertList</code> containing only supply level alerts
	 * 
     * @param definition current device definition
	 * @throws InterruptedException
     */
    public DeviceAlertList getLevelAlerts(DeviceDefinition definition) throws InterruptedException {
    	// Combines both level tests: an alert is kept if its code is either a low-level or an
    	// empty-level alert under the definition.
    	DeviceAlertList all = new DeviceAlertList((NetworkDevice) parent);
        getReadLock();
        
        try {
        	for (DeviceAlert alert : this) {
        		if (DeviceAlert.isLowLevelAlert(alert.alertCode, definition) ||
        			DeviceAlert.isEmptyLevelAlert(alert.alertCode, definition)) {
					all.add(alert);
				}
        	}
        } finally {
        	releaseReadLock();
        }
        
        return all;
    }

    /**
     * Refresh counters and supply levels for the supplies that have level alerts
	 * 
     * @param request current <code>SnmpRequest</code>
     * @param definition current device definition
     * @param logger the logger to use
	 * @throws InterruptedException
     */
    public void handleLevelAlerts(SnmpRequest request, DeviceDefinition definition, Logger logger) throws InterruptedException {
        // The owning device supplies both the update options and the SNMP target for the refresh.
        NetworkDevice device = (NetworkDevice) parent;
        
        // Nothing is refreshed when there is no device or when its deviceId is null or empty.
        if (device == null || StringUtils.isNullOrEmpty0(device.deviceId)) return;

        Map<String, Toner> supplyMap = new TreeMap<String, Toner>();
        // The level alerts are filtered into a separate list under the read lock, so the loop
        // below walks that list and not this one.
        DeviceAlertList levelAlerts = getLevelAlerts(definition);
		
		for (DeviceAlert alert : levelAlerts) {
			// An alert is skipped unless it came by trap, or the device has its counters or its
			// tonerLevels update option set to false. If none of these holds, it triggers no
			// refresh.
			if (! (alert.alertByTrap || !device.updateOptions.counters || !device.updateOptions.tonerLevels)) { 
				continue;
			}

	        Toner supply = alert.getSupply();
	        
	        // An alert with no linked supply switches to a full refresh. The map is reduced to a
	        // single null entry under key "0", and the loop stops. updateCounterAndLevels later
	        // reads that null entry as "all supplies".
	        if (supply == null) {
				supplyMap.clear();
				supplyMap.put("0", null);
	        	break;
	        }
	        
	        // The TreeMap is keyed by tonerId, so several alerts for the same supply cause one
	        // refresh. For example, two alerts on toner "3" give one map entry.
	        if (!supplyMap.containsKey(supply.tonerId)) {
	        	supplyMap.put(supply.tonerId, supply);
	        }
		}
		
		// If no alert qualified, the map is empty and no SNMP request is sent.
		if (supplyMap.size() > 0) {
			updateCounterAndLevels(device, supplyMap.values(), request, logger);
		}
    }

    /**
     * Send requests to the device to refresh counter and supply levels
     * 
     * @param device the device to refresh
     * @param supplyList list of supplies with alerts
     * @param request the <code>SnmpRequest</code> to send the requests with
     * @param logger the logger for logging errors
     */
    private void updateCounterAndLevels(NetworkDevice device, Collection<Toner> supplyList, SnmpRequest request, Logger logger) {
    	// If no logger is passed, the SNMP logger of the log handler is used.
    	if (logger == null) logger = LogHandler.getHandler(LogManager.logger).logSnmp;
    	
        try {
	        // Without a request nothing is sent, and neither counters nor levels are refreshed.
	        if (request != null) {
				// Print counters are fetched only when the device's counters update option is
				// false.
				if (!device.updateOptions.counters) {
			        SnmpCore.getInstance().getDevicePrintCounters(device, request, false);
				}
				
		        // Supply levels are refreshed only when the tonerLevels update option is false.
		        // Each map value then leads to one request.
		        if (!device.updateOptions.tonerLevels) {
		        	for (Toner supply : supplyList) {
		        		if (supply != null) {
				            if (device != null && logger != null)
				            	logger.info("Alert triggered supply level check for device: " + device.getDeviceLogShort() + 
				            			" Supply: " + supply.tonerDescription);
				
				            // A non-null supply requests only the level for that tonerId.
				            SnmpCore.getInstance().getDeviceTonersLevels(device, request, supply.tonerId, false, false);
		        		} else {
				            if (device != null && logger != null)
				            	logger.info("Alert triggered supply level check for device: " + device.getDeviceLogShort() + 
				            			" Supply: all");
				
		            		// The null entry that handleLevelAlerts uses for "all" passes a null
		            		// tonerId, which requests the levels of every supply.
		            		SnmpCore.getInstance().getDeviceTonersLevels(device, request, null, false, false);
		        		}
		        	}
				}
	        }
        } catch (Exception e) {
			// Any failure in the SNMP calls is caught here and handed to AgentErrorHandler with
			// the device. Callers therefore never see an exception from this method.
			AgentErrorHandler.handleException(logger, e, device, true);
        }
    }

    /**
     * Check notifications for alert
     * 
     * @param alert alert
     * @param definition device definition
     */
    public void checkAlertNotification(DeviceAlert alert, DeviceDefinition definition) {
        // The alert's handling method is mapped to a filter method, and that value chooses the
        // notification rule below.
        AlertFilterMethods alertFilterMethod = AlertFilterMethods.get(alert.getHandlingMethod());
        
        // Cleared alerts are not changed at all: their notify flag and timestamp keep their old
        // values.
        if (!alert.alertCleared) {
        	switch (alertFilterMethod) {
        	// A notify filter always turns notification on and refreshes the alert's timestamp.
        	case notify:
        		alert.notifyAlert = true;
        		alert.updateTimestamp();
        		break;
        		
	            case storeHide:
	            case ignore:
	            case store:
	            {
	                // For store-type filters the handling entry decides. With no entry, the alert
	                // is left as it is.
	                AlertHandlingEntry handlingEntry = alert.getHandlingEntry();
	                
	                if (handlingEntry != null) {
	                	// If the entry creates tickets, the alert's own checkNotify against the
	                	// entry sets the flag.
	                	if (handlingEntry.createTicket) {
	                        alert.notifyAlert = alert.checkNotify(handlingEntry);
                        	alert.updateTimestamp();
	                	} else {
	                		// Covers a low-level alert, or an empty-level alert that is currently
	                		// flagged to notify. Each check below can only turn notification off.
	                		if (DeviceAlert.isLowLevelAlert(alert.alertCode, definition) || 
	                			(DeviceAlert.isEmptyLevelAlert(alert.alertCode, definition)) && alert.notifyAlert) {
								// Default notification mode
								if (!AlertServerityLevels.moreRelevant(alert.alertLevel, handlingEntry.ticketServerityLevel)) {
		                            // The severity check fails unless the alert's level is more
		                            // relevant than the ticket severity level of the entry.
		                            // Notification is then turned off and the timestamp refreshed.
		                            alert.notifyAlert = false;
		                        	alert.updateTimestamp();
								}

								// The training level is checked on its own. Failing either check
								// is enough to turn notification off.
								if (!AlertTrainingLevels.moreRelevant(alert.alertTrainingLevel, handlingEntry.ticketTrainingLevel)) {
		                            alert.notifyAlert = false;
		                        	alert.updateTimestamp();
								}
	                		}
	                	}
	                }
	            }
            }
        }
    }

    /**
     * Get first notify alert
     * @throws InterruptedException 
     */
    public DeviceAlert getFirstNotify() throws InterruptedException {
    	// Returns the first alert in list order that has notifyAlert set, so after sortByLevel
    	// this is the most severe one. It returns null if no alert has the flag. The finally block
    	// also releases the lock on the early return.
    	getReadLock();
    	
    	try {
	        for (DeviceAlert alert : this) {            	
	        	if (alert.notifyAlert) return alert;
	        }
    	} finally {
    		releaseReadLock();
    	}
        
        return null;
    }

    /**
     * Update (merge) alerts
     * 
     * @param newAlerts new alerts to merge
     * @param typeInfo alert type info
     * @param request current <code>SnmpRequest</code>
     * @param appendAlerts append alerts (do not mark existing alerts as cleared)
     * @param definition current device definition
     * @param logger the logger to use
	 * @throws InterruptedException
     */
    public void updateAlerts(DeviceAlertList newAlerts, String typeInfo, SnmpRequest request, boolean appendAlerts,
    		DeviceDefinition definition, Logger logger) throws InterruptedException {

        // If no logger is passed, the SNMP logger is used, so logging below only fails when that
        // lookup also gives null.
        if (logger == null) logger = LogHandler.getHandler(LogManager.logger).logSnmp;

        // Set all as cleared. Updated by new list below.
    	if (!appendAlerts) { 
	    	// In replace mode every known alert starts out cleared. Any alert the new list matches
	    	// is set back to not cleared below, so whatever stays cleared was not reported in this
	    	// round.
	    	getReadLock();
	    	
	    	try {
		    	for (DeviceAlert alert : this) {            	
		        	alert.alertCleared = true;
		        }
	    	} finally {
	    		releaseReadLock();
	    	}
    	}
    	
	        // The device's highest print counter is read once. It stamps new alerts and is
	        // recorded when an alert gets cleared.
	        NetworkDevice device = (NetworkDevice) parent;
	        PrintCounter lifeCounter = null;
	        if (device != null && device.printDevice != null) {
	            lifeCounter = device.printDevice.counters.getMaxCounter();
	        }
	        
	        for (DeviceAlert newAlert : newAlerts)
	        {
		        // The custom level alert rules of the definition can change an incoming alert's
		        // group index before it is matched. Without this, the same supply alert could fail
		        // to match the stored one.
		        if (definition != null && definition.customLevelAlerts != null) {
		        	// Check for a custom level alert entry in the definition
		        	CustomLevelAlert customLevelAlert = definition.getCustomLevelAlert(newAlert.alertCode, newAlert.alertGroupIndex); 
		        	
		        	// The lookup is first by code and group index, then by code and description.
		        	// In both cases fixGroupIndex is called only when the entry's supply index
		        	// differs from the alert's current group index.
		        	if (customLevelAlert != null) {
		        		if (customLevelAlert.deviceSupplyIndex != newAlert.alertGroupIndex) {
		        			newAlert.fixGroupIndex(customLevelAlert.deviceSupplyIndex, 7, device);
		        		}
		        	} else {
			        	customLevelAlert = definition.getCustomLevelAlert(newAlert.alertCode, newAlert.alertDescription); 
			        	
			        	if (customLevelAlert != null && customLevelAlert.deviceSupplyIndex != newAlert.alertGroupIndex) {
		        			newAlert.fixGroupIndex(customLevelAlert.deviceSupplyIndex, 7, device);
			        	}
		        	}
		        }
		        
	            // In a sub agent every alert is handled as store, so none is dropped as ignore.
	            // Elsewhere the alert's own handling method is used, and ignored alerts are
	            // skipped before any matching.
	            AlertHandlingMethods alertHandlingMethod = AlertHandlingMethods.store;
		        
		        if (!AgentManager.getInstance().isSubAgent()) {
	            	// Outside a sub agent use the alert's own handling method
		        	alertHandlingMethod = AlertHandlingMethods.get(newAlert.getHandlingMethod());
		        }
		        
	            // Check if alert should be ignored
		        if (alertHandlingMethod == AlertHandlingMethods.ignore) continue;
	
	            newAlert.getSupply();
	            // The existing alert is found with DeviceAlert.equals through getByAlert, which
	            // takes and releases its own read lock.
	            DeviceAlert existingAlert = getByAlert(newAlert);
	            
	            // Remove binary change entry
	            if (newAlert.alertCode == AlertCodes.alertRemovalOfBinaryChangeEntry.getValue()) {
	                // A removal-of-binary-change-entry alert is not stored. Instead it clears the
	                // stored alert that has the same alertIndex, if there is one.
	                existingAlert = getByAlertIndex(newAlert.alertIndex);
	
	                if (existingAlert != null) {
	                    existingAlert.alertCleared = true;
	                }
	            } else if (existingAlert != null) {
                    // A match means the device still reports this alert, so it is set back to not
                    // cleared after the reset above.
                    existingAlert.alertCleared = false;
                    	
	                // Kyocera
		            if (newAlert.privateTrapType == 2 && device.isManufacturer("kyocera")) {
		            	// When privateTrapType is 2 and the device is one of the two manufacturers
		            	// checked here, a matched alert is set to cleared instead.
		            	existingAlert.alertCleared = true;
		            }

	                // Utax
		            if (newAlert.privateTrapType == 2 && device.isManufacturer("utax")) {
		            	existingAlert.alertCleared = true;
		            }

		            // The incoming alert copies the final cleared state of the stored one, so both
		            // objects agree.
		            newAlert.alertCleared = existingAlert.alertCleared;
	            } else {
	                // Kyocera
		            if (newAlert.privateTrapType == 2 && device.isManufacturer("kyocera")) {
		            	// For the same type-2 trap and manufacturer case, an alert not seen before
		            	// is marked cleared and is not added to the list.
		            	newAlert.alertCleared = true;
		            } else 
	
	                // Utax
		            if (newAlert.privateTrapType == 2 && device.isManufacturer("utax")) {
		            	newAlert.alertCleared = true;
		            } else {
                        // new alert
	                    getWriteLock();
	                    
	                    // Only a truly new alert is added, and this happens under the write lock.
	                    try {
		                    // Set lifecount
		                    if (lifeCounter != null) newAlert.alertLifecount = lifeCounter.lifeCount;
		                    
	                        // Any real time more than two hours before now is replaced with the
	                        // current time. For example, at 14:00 an alert stamped 11:30 gets
	                        // 14:00, and one stamped 12:30 keeps its time.
	                        Calendar possibleErrorLimit = Calendar.getInstance();
	                        possibleErrorLimit.add(Calendar.HOUR, -2);
	                        
	                        if (newAlert.alertRealTime.before(possibleErrorLimit.getTime())) {
	                            newAlert.alertRealTime = new Timestamp(new java.util.Date().getTime());
	                        }
	                        
	            	        // The lifecount and timestamp are set before add, so the stored alert
	            	        // already has its final values.
	            	        add(newAlert);

					        // An error while writing the log line is caught here, so it cannot
					        // stop the merge loop or skip the release of the write lock.
					        try {
					        	if (device != null && logger != null)
					        		logger.info("New Alert (" + newAlert.alertCode + "/" + newAlert.alertDescription + ") detected for device: " + device.getDeviceLogShort());
					        } catch (Exception ex1) {
								AgentErrorHandler.handleException(ex1, device);
					        }
	                    } finally {
	                    	releaseWriteLock();
	                    }
		            }
	            }
	        }
	        
	        // This second pass ages every alert still cleared and then checks its notification.
	        for (DeviceAlert existingAlert : this)
	        {
	            // Alert codes from 1100 to 1199 are supply alerts. They are only cleared after
	            // staying missing for the configured number of rounds.
	            if (existingAlert.alertCleared) {
	                // Alert codes 11xx (supply messages)
                    if (existingAlert.alertCode >= 1100 && existingAlert.alertCode < 1200) {
    	                // Number of rounds a cleared supply alert is kept, from configuration
    	                int CheckRoundsLimit = ConfigManager.getCurrentConfig().getSnmpConfig().getKeepSupplyAlertRounds();

                        // Codes in DeviceAlert.wasteSet use the separate waste rounds limit
                        // instead of the supply limit.
                        if (DeviceAlert.wasteSet.contains(AlertCodes.get(existingAlert.alertCode))) {
        	                CheckRoundsLimit = ConfigManager.getCurrentConfig().getSnmpConfig().getKeepWasteAlertRounds();
                        }

                        // With a limit of 2, a missing supply alert is kept with count 0, then
                        // kept with count 1. On the third missing round the count is 2, so it is
                        // cleared and the count resets to 0.
                        if (existingAlert.alertClearedCount >= CheckRoundsLimit) {
	                        if (lifeCounter != null) {
	                        	existingAlert.clearLifecount = lifeCounter.lifeCount;
	                    	}
	                    	
	                    	existingAlert.alertClearedTime = new Timestamp(new java.util.Date().getTime());
            	            existingAlert.recordTimestamp = new Timestamp(new java.util.Date().getTime());
		        			existingAlert.alertClearedCount = 0;

					        if (device != null && logger != null) 
				        		logger.info("Supply Level Alert (" + existingAlert.alertCode + "/" + existingAlert.alertDescription + ") changed to cleared for device: " + device.getDeviceLogShort());
	                    } else {
	                    	// Keeping the alert means setting cleared back to false and counting
	                    	// one more missed round.
	                    	existingAlert.alertCleared = false;
		        			existingAlert.alertClearedCount++;

					        if (device != null && logger != null) 
					        	logger.info("Supply Level Alert (" + existingAlert.alertCode + "/" + existingAlert.alertDescription + ") kept for device: " + device.getDeviceLogShort());
	                    }
                    } else {
	                    // Other alerts are cleared at once, with the clear lifecount, clear time
	                    // and record time set.
	                    if (lifeCounter != null) {
	                    	existingAlert.clearLifecount = lifeCounter.lifeCount;
                    	}
                    	
                    	existingAlert.alertClearedTime = new Timestamp(new java.util.Date().getTime());
        	            existingAlert.recordTimestamp = new Timestamp(new java.util.Date().getTime());
	        			existingAlert.alertClearedCount = 0;

				        if (device != null && logger != null) 
			        		logger.info("Alert (" + existingAlert.alertCode + "/" + existingAlert.alertDescription + ") changed to cleared for device: " + device.getDeviceLogShort());
                    }
	            } else {
        			// An alert that is reported again resets its counter, so only consecutive
        			// missed rounds count toward the limit.
        			existingAlert.alertClearedCount = 0;
	            }
	
	            // Notification checks are skipped for inactive devices, but the cleared states
	            // above are still updated.
	            if (!device.inactive) {
		            checkAlertNotification(existingAlert, definition);
	            }
	        }
	        
	        // The supply refresh runs after the merge, so it sees the alerts that were just added.
	        handleLevelAlerts(request, definition, logger);
    	
    	// Re-sorting last puts the most severe alerts first for getFirstNotify and for display.
    	sortByLevel();
    }

    /**
     * Get <code>DeviceAlert</code> by alert code
     * 
     * @param alertCode the alert code
	 * @throws InterruptedException
     */
    public DeviceAlert getByCode(long alertCode) throws InterruptedException {
    	// Returns the first alert with the code, in current list order, or null. The finally block
    	// releases the read lock on both returns.
    	getReadLock();
    	
    	try {
	        for (DeviceAlert alert : this) {
	            if (alert.alertCode == alertCode) {
	                return alert;
	            }
	        }
	        
	        return null;
    	} finally {
    		releaseReadLock();
    	}
    }

    /**
     * Get <code>DeviceAlert</code> by alert index
     * 
     * @param alertIndex the alert index
	 * @throws InterruptedException
     */
    public DeviceAlert getByAlertIndex(int alertIndex) throws InterruptedException {
    	// Linear search by alertIndex. updateAlerts uses it to find the entry named by a removal
    	// alert.
    	getReadLock();
    	
    	try {
	        for (DeviceAlert alert : this) {
	            if (alert.alertIndex == alertIndex) {
	                return alert;
	            }
	        }
	
	        return null;
    	} finally {
    		releaseReadLock();
    	}
    }

    /**
     * Get <code>DeviceAlert</code> by alert
     * 
     * @param srcAlert the alert
	 * @throws InterruptedException
     */
    public DeviceAlert getByAlert(DeviceAlert srcAlert) throws InterruptedException {
    	// Matching uses DeviceAlert.equals, so what counts as the same alert is decided by that
    	// method.
    	getReadLock();
    	
    	try {
	        for (DeviceAlert alert : this) {
	            if (alert.equals(srcAlert)) {
	                return alert;
	            }
	        }
	        
	        return null;
    	} finally {
    		releaseReadLock();
    	}
    }

    /**
     * Get a <code>DeviceAlertList</code> containing only cleared alerts (flag)
     * 
     * @param cleared <code>true</code> cleared alerts, <code>false</code> not cleared alerts
	 * @throws InterruptedException
     */
    public DeviceAlertList getCleared(boolean cleared) throws InterruptedException {
    	// With true it collects cleared alerts, with false the active ones. The result is a new
    	// list with the same parent.
    	DeviceAlertList all = new DeviceAlertList((NetworkDevice) parent);
    	getReadLock();
    	
    	try {
        	for (DeviceAlert alert : this) {
        		if (alert.alertCleared == cleared) {
					all.add(alert);
				}
        	}
    	} finally {
    		releaseReadLock();
    	}
        
        return all;
    }

    /**
     * Remove all cleared alerts
     */
    public void cleanCleared() throws InterruptedException {
    	// A snapshot of the list is taken first, so that removing alerts does not disturb the loop
    	// over the entries. The removals themselves run under the write lock.
    	List<DeviceAlert> currentList = new ArrayList<DeviceAlert>(this);
    	getWriteLock();
    	
    	try {
	        for (DeviceAlert alert : currentList) {	        	
	            if (alert.alertCleared) {
	                remove(alert);
	            }
	        }
    	} finally {
    		releaseWriteLock();
    	}
    }

    /**
     * Get a <code>DeviceAlert</code> by alert code with alert time
     * 
     * @param alertCode alert code
     * @param alertTime alert time
	 * @throws InterruptedException
     */
    public DeviceAlert getByCodeAndTime(long alertCode, long alertTime) throws InterruptedException {
    	// Both the code and the exact alertTime must match. The first such alert in list order is
    	// returned.
    	getReadLock();
    	
    	try {
	        for (DeviceAlert alert : this) {
	            if (alert.alertCode == alertCode && alert.alertTime == alertTime) {
	                return alert;
	            }
	        }
	        
	        return null;
    	} finally {
    		releaseReadLock();
    	}
    }

    /**
     * Get a <code>DeviceAlert</code> by Id
     * 
     * @param alertId alert Id
	 * @throws InterruptedException
     */
    public DeviceAlert getById(int alertId) throws InterruptedException {
    	// sync uses this lookup to decide between adding an alert and updating one already stored.
    	getReadLock();
    	
    	try {
	        for (DeviceAlert alert : this) {
	            if (alert.alertId == alertId) {
	                return alert;
	            }
	        }
	
	        return null;
    	} finally {
    		releaseReadLock();
    	}
    }
    
    /**
     * Get a <code>DeviceAlert</code> by Origin Id
     * 
     * @param originId alert origin Id
	 * @throws InterruptedException
     */
    public DeviceAlert getByOrigin(int originId) throws InterruptedException {
    	// Returns the first alert whose originId matches, or null.
    	getReadLock();
    	
    	try {
	        for (DeviceAlert alert : this) {
	            if (alert.originId == originId) {
	                return alert;
	            }
	        }
	
	        return null;
    	} finally {
    		releaseReadLock();
    	}
    }

    /**
     * Get a <code>DeviceAlertList</code> containing only critical alerts
     * 
     * @param cleared <code>true</code> cleared alerts, <code>false</code> not cleared alerts
	 * @throws InterruptedException
     */
    public DeviceAlertList getCriticalAlerts(boolean cleared) throws InterruptedException {
    	// Keeps alerts whose level equals the critical value and whose cleared flag equals the
    	// argument.
    	getReadLock();
    	DeviceAlertList all = new DeviceAlertList((NetworkDevice) parent);
    	
    	try {
        	for (DeviceAlert alert : this) {
        		if ((alert.alertLevel == AlertServerityLevels.critical.getValue()) &&
        			(alert.alertCleared == cleared)) {
					all.add(alert);
				}
        	}
    	} finally {
    		releaseReadLock();
    	}
        
        return all;
    }

    /**
     * Check if alert list has a critical alert
     * 
	 * @throws InterruptedException
     */
    public Boolean hasCriticalAlerts() throws InterruptedException {
    	// True if at least one alert is critical and not cleared. The loop returns at the first
    	// such alert, and the finally block releases the lock.
    	getReadLock();

    	try {
        	for (DeviceAlert alert : this) {
            	if (alert.alertLevel == AlertServerityLevels.critical.getValue() &&
            		!alert.alertCleared) {
            		return true;
        		}
        	}
    	} finally {
    		releaseReadLock();
    	}
        
        return false;
    }

    /**
     * Check if alert list has a door open alert
     * 
	 * @throws InterruptedException
     */
    public Boolean hasDoorOpenAlerts() throws InterruptedException {
    	// DeviceAlert.isDoorOpenAlert decides the alert type. Cleared door alerts do not count.
    	getReadLock();

    	try {
        	for (DeviceAlert alert : this) {
            	if (DeviceAlert.isDoorOpenAlert(alert) && !alert.alertCleared) {
            		return true;
        		}
        	}
    	} finally {
    		releaseReadLock();
    	}
        
        return false;
    }

    /**
     * Get a <code>DeviceAlertList</code> containing only non-critical alerts
     * 
     * @param cleared <code>true</code> cleared alerts, <code>false</code> not cleared alerts
	 * @throws InterruptedException
     */
    public DeviceAlertList getNonCriticalAlerts(boolean cleared) throws InterruptedException {
    	// The complement of getCriticalAlerts for the same cleared value: every level except
    	// critical.
    	getReadLock();
    	DeviceAlertList all = new DeviceAlertList((NetworkDevice) parent);
    	
    	try {
        	for (DeviceAlert alert : this) {
        		if ((alert.alertLevel != AlertServerityLevels.critical.getValue()) &&
        			(alert.alertCleared == cleared)) {
					all.add(alert);
				}
        	}
    	} finally {
    		releaseReadLock();
    	}
        
        return all;
    }

    /**
     * Sort Alert Array by its level
     * 
	 * @throws InterruptedException
     */
    public void sortByLevel() throws InterruptedException {
    	// A write lock is taken because the sort reorders this list in place.
    	getWriteLock();
    	
    	try {
	        Collections.sort(this, new Comparator<DeviceAlert>() {
	
				@Override
	            public int compare(DeviceAlert a, DeviceAlert b) {
	                // Each alert level is mapped to the sort id of its severity level. A higher
	                // sort id is placed earlier.
	                int sortIdA = AlertServerityLevels.get(a.alertLevel).getSortId();
	                int sortIdB = AlertServerityLevels.get(b.alertLevel).getSortId();
	                
	                if (sortIdA == sortIdB) {
	                    // Within the same severity, alerts are ordered by ascending alertCode. For
	                    // example, 1102 comes before 1105.
	                    if (a.alertCode == b.alertCode) return 0;
	                
	                    return (a.alertCode < b.alertCode)? -1 : 1;
	                }
	                
	                // For example, a sort id of 3 comes before a sort id of 1, whatever the codes
	                // are.
	                return (sortIdA > sortIdB)? -1 : 1;
	            }
	         });
    	} finally {
    		releaseWriteLock();
    	}
    }

	/**
	 * Add <code>DeviceAlertList</code> to this list (without duplicates)
	 * @throws InterruptedException
	 */
	public void sync(DeviceAlertList newList) throws InterruptedException {
		// Merges by alertId. Unknown alerts are added, and known ones take over the state of the
		// incoming alert.
		for (DeviceAlert toAdd : newList) {
	        DeviceAlert compare = getById(toAdd.alertId);
	        
	        if (compare == null) {
	        	// This overload of the write lock is given the sync logger of the log manager.
	        	getWriteLock(LogManager.logger.getLogSync());
	        	
	        	try {
		        	// An added alert is re-parented to this list's device before it is inserted.
		        	toAdd.setParent(parent);
		        	add(toAdd);
	        	} finally {
	        		releaseWriteLock(LogManager.logger.getLogSync());
	        	}
	        } else {
	            // A known alert takes the cleared and reported state of the incoming one. Its
	            // other fields stay as they are.
	            compare.alertCleared = toAdd.alertCleared;
	            compare.alertClearedTime = toAdd.alertClearedTime;
	            compare.alertReported = toAdd.alertReported;
	            compare.alertReportedTime = toAdd.alertReportedTime;
	            
	            // updateMaxTimestamp is given the incoming alert's record timestamp and decides
	            // how the stored timestamp changes.
	            compare.updateMaxTimestamp(toAdd.recordTimestamp);
	        }
		}
	}
}
