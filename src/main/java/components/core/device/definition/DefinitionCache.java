/*
 * Keeps one shared cache of parsed device definitions and counter definitions, keyed by definition
 * file name and guarded by the inherited write lock. A device lookup first resolves a file name.
 * If that name is a GENERIC or defaults file, it may ask the update service for a model-specific
 * file. It then loads or reuses the cached definition and may ask for a newer version. If the
 * license rejects the definition's release date, it falls back to the manufacturer's GENERIC file.
 * Update checks are throttled per upper-cased manufacturer/model key (4 hours for missing files,
 * 24 hours for version checks), and per-key locks make concurrent callers wait for one running
 * check instead of repeating it.
 */
package components.core.device.definition;

import components.base.exceptions.LoggedException;
import components.base.locking.OReentrantLock;
import components.base.locking.OReentrantReadWriteLock;
import components.base.locking.ReadWriteLockObject;
import components.base.log.LogManager;
import components.base.utils.DateUtils;
import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;
import components.core.update.BaseSystemUpdater;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class DefinitionCache extends ReadWriteLockObject {
	/**
	 * One parsed definition per file name, so every model that resolves to the same file shares a
	 * single instance.
	 */
	private Map<String, DeviceDefinition> deviceDefCache = new HashMap<String, DeviceDefinition>();
	private Map<String, TCountersDefinition> tCounterDefCache = new HashMap<String, TCountersDefinition>();
	/**
	 * Built on the first getInstance call only; later calls return this same object and ignore
	 * their agentId argument.
	 */
	private static DefinitionCache instance = null;
	protected String agentId;

	/**
	 * Time of the last missing-file lookup and the last version check, both keyed as
	 * "MANUFACTURER/MODEL".
	 */
	private Map<String, java.util.Date> updateCheckCache = new HashMap<String, java.util.Date>();
	private Map<String, java.util.Date> updateVersionCheckCache = new HashMap<String, java.util.Date>();
	/**
	 * Per-key locks that serialize update-service calls for one model; updateLock guards these
	 * maps and the two timestamp maps.
	 */
	private Map<String, OReentrantLock> updateCheckLock = new HashMap<String, OReentrantLock>();
	private Map<String, OReentrantLock> updateVersionCheckLock = new HashMap<String, OReentrantLock>();
	private OReentrantReadWriteLock updateLock = new OReentrantReadWriteLock();
	
	/**
	 * Passed to DeviceDefinition.loadDefinition as the decrypt flag; counter definitions are
	 * always loaded with false instead.
	 */
	private boolean crypted = true;
	
	public static DefinitionCache getInstance(String agentId) {
		if (instance == null) {
			instance = new DefinitionCache();
			instance.agentId = agentId;
			instance.crypted = AgentManager.getInstance().getDefinitionHandler(agentId).isEnableCrypt();
		}

		return instance;
	}

	/**
	 * Loads through cacheDeviceDefinition. If the license check rejects the definition's release
	 * date, it loads again with an explicit GENERIC file name for the manufacturer. That explicit
	 * name skips name resolution and the missing-file lookup.
	 */
	public DeviceDefinition getDeviceDefinition(String manufacturer, String model, NetworkDevice networkDevice) throws Exception {
		DeviceDefinition def = null;
        def = cacheDeviceDefinition(manufacturer, model, networkDevice, null);

        if (!AgentManager.getInstance().getLicenseHandler(agentId).checkReleaseDate(def.getReleaseDate())) {
            if (LogHandler.getHandler(LogManager.logger).logSnmp != null) {
                LogHandler.getHandler(LogManager.logger).logSnmp.severe(String.format("No valid support license for this Definition File. Discarding DefinitionFile: %s for Device: %s/%s Model: %s-%s",
                        def.definitionFile, networkDevice.name, networkDevice.ipAddress, manufacturer, model));
            }
			
            String fileName = DeviceDefinition.getDefinitionFileName(manufacturer, "GENERIC", agentId);
            def = cacheDeviceDefinition(networkDevice.manufacturer, networkDevice.model, networkDevice, fileName);
		}
		
		return def;
	}
	
	/**
	 * Returns "" when manufacturer or model is empty, when the key was checked within 4 hours, or
	 * when the download fails or throws. After a successful download it returns the re-resolved
	 * local file name. If another thread holds this key's lock, it waits for that thread and then
	 * returns whatever name resolves afterwards, so it picks up a file the other thread fetched.
	 */
	private String getFromUpdateService(String manufacturer, String model, NetworkDevice networkDevice, String agentId) {
		String result = "";
		
		if (StringUtils.isNullOrEmpty(manufacturer)||StringUtils.isNullOrEmpty(model)) {
			return result;
		}
		
		// Ask the update service for a definition file for this model
		String cacheKey = manufacturer.toUpperCase() + "/" + model.toUpperCase();
		boolean doIt = true;
		updateLock.readLock().lock();
		try {
			if (updateCheckCache.containsKey(cacheKey)) {
				java.util.Date lastCheck = updateCheckCache.get(cacheKey);
				// Example: a check 3 hours ago skips the lookup, and one 5 hours ago repeats it;
				// keys never checked always go ahead.
				if (DateUtils.getHoursDifference(lastCheck)<4) {
					doIt = false;
				}
			
				// Check once more if the update options ask for it and it was not done yet
				if (networkDevice.updateOptions!=null&&networkDevice.updateOptions.type&&!networkDevice.updateOptions.updateCheckDone) {
					doIt=true;
				}
			}
		}
		finally {
			updateLock.readLock().unlock();
		}
		
		// Not done yet or 4 hours passed
		if (doIt) {
			// Mark the check as done so the update options force it only once
			if (networkDevice.updateOptions!=null) {
				networkDevice.updateOptions.updateCheckDone = true;
			}
		
			// An existing lock that is currently held means a check is running, so this caller
			// blocks on getOLock, releases at once and skips its own call.
			if (updateCheckLock.containsKey(cacheKey)) {
				updateLock.readLock().lock();
				OReentrantLock  semaphor = updateCheckLock.get(cacheKey);
				updateLock.readLock().unlock();
				if (semaphor.isLocked()) {
					semaphor.getOLock();
					semaphor.unlock();
					return DeviceDefinition.getDefinitionFileName(manufacturer, model, networkDevice, agentId);
				}
				semaphor.getOLock();
			}
			else {
				// putIfAbsent under the write lock makes two threads racing on a new key end up
				// with the same lock object.
				updateLock.writeLock().lock();
				updateCheckLock.putIfAbsent(cacheKey, new OReentrantLock());
				updateLock.writeLock().unlock();
				updateCheckLock.get(cacheKey).getOLock();
		    }
			
			try {
			    // Check model file
				if (LogHandler.getHandler(LogManager.logger).logSnmp != null) {
                    LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Requesting DefinitionFile for Device: %s/%s Model: %s-%s from Update Service.",
                            networkDevice.name, networkDevice.ipAddress, manufacturer, model));
                }
				
			    BaseSystemUpdater bSu = new BaseSystemUpdater();
				// A true result means the model file was fetched into the configured temp path, so
				// resolving the name again now finds the model-specific file.
				if (bSu.getModelFile(AgentManager.getInstance().getAgentHandlerHolder(agentId), manufacturer.toUpperCase(), model.toUpperCase(), true, AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTempPath())) {
					result = DeviceDefinition.getDefinitionFileName(manufacturer, model, networkDevice, agentId);
					
					if (LogHandler.getHandler(LogManager.logger).logSnmp != null) {
						LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Found DefinitionFile for Device: %s/%s Model: %s-%s from Update Service.", 
								networkDevice.name, networkDevice.ipAddress, manufacturer, model));
					}
					
					updateLock.writeLock().lock();
				    updateCheckCache.put(cacheKey, new java.util.Date());
	        		updateLock.writeLock().unlock();
				    
					return result;			
				}
			}
			catch (Exception ex) {
				if (LogHandler.getHandler(LogManager.logger).logSnmp != null) {
					LogHandler.getHandler(LogManager.logger).logSnmp.warning(ex.getMessage());
				}
			}
			finally {
				// Runs on every path, including the early return after a successful download, so
				// the per-key lock is never left held.
				updateCheckLock.get(cacheKey).unlock();
			}
			
			// Recording the time after a failed or empty lookup as well keeps the key from being
			// retried for the next 4 hours.
			updateLock.writeLock().lock();
		    updateCheckCache.put(cacheKey, new java.util.Date());
    		updateLock.writeLock().unlock();
	    }
		
		return result;
	}
	
	/**
	 * Version-check counterpart of getFromUpdateService with a 24-hour throttle. Definitions whose
	 * Model is "all" are never checked. Any positive result from getModelFileUpdate records the
	 * check and returns the re-resolved file name, and only values above 1 are logged as an
	 * update. A zero result or an exception records the time and returns "".
	 */
	private String updateFromUpdateService(DeviceDefinition def, NetworkDevice networkDevice, String agentId) {
		String result = "";
		
		if (def.Model.equalsIgnoreCase("all")) {
			return result;
		}
		
		// Ask the update service for a newer version of this definition file
		String cacheKey = def.Manufacturer.toUpperCase() + "/" + def.Model.toUpperCase();
		boolean doIt = true;
		updateLock.readLock().lock();
		try {
			if (updateVersionCheckCache.containsKey(cacheKey)) {
				java.util.Date lastCheck = updateVersionCheckCache.get(cacheKey);
				// Check at most once a day
				if ((DateUtils.getHoursDifference(lastCheck)<24)) {
					doIt = false;
				}
				
				// Check once more if the update options ask for it and it was not done yet
				if (networkDevice.updateOptions!=null&&networkDevice.updateOptions.type&&!networkDevice.updateOptions.updateCheckDone) {
					doIt=true;
				}
			}
		}
		finally {
			updateLock.readLock().unlock();
		}
		
		// Not done yet or 24 hours passed
		if (doIt) {
			// Mark the check as done so the update options force it only once
			if (networkDevice.updateOptions!=null) {
				networkDevice.updateOptions.updateCheckDone = true;
			}
			
			// The same wait-or-take locking as in getFromUpdateService, using the version-check
			// lock map.
			if (updateVersionCheckLock.containsKey(cacheKey)) {
				updateLock.readLock().lock();
				OReentrantLock  semaphor = updateVersionCheckLock.get(cacheKey);
				updateLock.readLock().unlock();
				if (semaphor.isLocked()) {
					semaphor.getOLock();
					semaphor.unlock();
					return DeviceDefinition.getDefinitionFileName(def.Manufacturer, def.Model, networkDevice, agentId);
				}
				semaphor.getOLock();
			}
			else {
				updateLock.writeLock().lock();
				updateVersionCheckLock.putIfAbsent(cacheKey, new OReentrantLock());
				updateLock.writeLock().unlock();
				updateVersionCheckLock.get(cacheKey).getOLock();
		    }
			
			try {
			    //Check model file
			    BaseSystemUpdater bSu = new BaseSystemUpdater();          
			    int modelUpdate = bSu.getModelFileUpdate(AgentManager.getInstance().getAgentHandlerHolder(agentId), def, true, AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTempPath());
			    if (modelUpdate>0) {
					if (modelUpdate>1) {
						if (LogHandler.getHandler(LogManager.logger).logSnmp != null) {
							LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Found updated DefinitionFile for Device: %s/%s Model: %s-%s from Update Service.",
									networkDevice.name, networkDevice.ipAddress, def.Manufacturer, def.Model));
						}
					}
	
					updateLock.writeLock().lock();
					updateVersionCheckCache.put(cacheKey, new java.util.Date());
	        		updateLock.writeLock().unlock();
	
					result = DeviceDefinition.getDefinitionFileName(def.Manufacturer, def.Model, networkDevice, agentId);
					return result;
				}
			}
			catch (Exception ex) {
				if (LogHandler.getHandler(LogManager.logger).logSnmp != null) {
					LogHandler.getHandler(LogManager.logger).logSnmp.warning(ex.getMessage());
				}
			}
		    finally {
			    // Released on every path, including the return of the found file name.
			    updateVersionCheckLock.get(cacheKey).unlock();
			}

			updateLock.writeLock().lock();
		    updateVersionCheckCache.put(cacheKey, new java.util.Date());
    		updateLock.writeLock().unlock();
		}
		
		return result;
	}
	
	/**
	 * Drops only the timestamps, so the next request for any model checks the update service at
	 * once; the per-key locks stay in place.
	 */
	public void clearUpdateCache() {
		updateLock.writeLock().lock();
		updateCheckCache.clear();
		updateVersionCheckCache.clear();
		updateLock.writeLock().unlock();
	}
	
	/**
	 * Resolves the file name unless one is given, sets or clears the generic-definition warning
	 * bit, then serves the definition from the cache or loads it. The write lock is held from the
	 * cache lookup to the finally block, including during version checks, so other lookups wait
	 * meanwhile.
	 */
	private DeviceDefinition cacheDeviceDefinition(String manufacturer, String model, NetworkDevice networkDevice, String fileName) throws Exception {
		DeviceDefinition def = null;
		
		try {
			// An update lookup is tried only for a GENERIC or defaults file, with auto model
			// update enabled and a non-empty model that does not itself contain "GENERIC".
			if (StringUtils.isNullOrEmpty(fileName)) {
				fileName = DeviceDefinition.getDefinitionFileName(manufacturer, model, networkDevice, agentId);
				if ((fileName.contains("GENERIC") || fileName.contains("defaults")) && AgentManager.getInstance().getConfigHandler(agentId).getUpdateConfig().isAutoModelUpdate() && (!StringUtils.isNullOrEmpty(model)&&!model.toUpperCase().contains("GENERIC"))) {
					String updateFileName = getFromUpdateService(manufacturer, model, networkDevice, agentId);
					if (!StringUtils.isNullOrEmpty(updateFileName)) {
						fileName = updateFileName;
					}				
				}
			}
			
			// The |= and &= ~ operations change only the GenericDefinition bit and leave every
			// other warning bit as it was.
			if (fileName.contains("GENERIC") || fileName.contains("defaults")) {
				networkDevice.trackingWarningFlags |= TrackingWarningFlags.GenericDefinition.getValue();
			}
			else {
				networkDevice.trackingWarningFlags &= ~TrackingWarningFlags.GenericDefinition.getValue();
			}
			
			// Try loading if not yet loaded
			getWriteLock();
			if (deviceDefCache.containsKey(fileName)) {
				DeviceDefinition loadedDef = deviceDefCache.get(fileName);
				// A cached entry is replaced when needsReload reports that the file no longer
				// matches what was loaded.
				if (loadedDef.needsReload(fileName, agentId)) {
					if (LogHandler.getHandler(LogManager.logger).logSnmp != null) {
						LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Re cached changed DefinitionFile: %s for Device: %s/%s Model: %s-%s",
								loadedDef.definitionFile, networkDevice.name, networkDevice.ipAddress, manufacturer, model));
					}
					
					def = DeviceDefinition.loadDefinition(fileName, crypted, agentId);
					deviceDefCache.put(fileName, def);
				}
				else {
					if (LogHandler.getHandler(LogManager.logger).logSnmp != null) {
						LogHandler.getHandler(LogManager.logger).logSnmp.fine(String.format("Used cached DefinitionFile: %s for Device: %s/%s Model: %s-%s",
								loadedDef.definitionFile, networkDevice.name, networkDevice.ipAddress, manufacturer, model));
					}
				
					def = loadedDef;
				}
				
				// Check for an updated definition
				if (AgentManager.getInstance().getConfigHandler(agentId).getUpdateConfig().isAutoModelUpdate()) {
					String updateFileName = updateFromUpdateService(def, networkDevice, agentId);
					if (!StringUtils.isNullOrEmpty(updateFileName)) {
						fileName = updateFileName;
					}	
					
					if (def.needsReload(fileName, agentId)) {
						if (LogHandler.getHandler(LogManager.logger).logSnmp != null) {
							LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Re cached updated DefinitionFile: %s for Device: %s/%s Model: %s-%s",
									def.definitionFile, networkDevice.name, networkDevice.ipAddress, manufacturer, model));
						}
						
						def = DeviceDefinition.loadDefinition(fileName, crypted, agentId);
						deviceDefCache.put(fileName, def);					
					}
				}				
			}
			else {
				// Cache miss: load, optionally swap in an updated file, then store under the final
				// file name so the next lookup with that name hits.
				def = DeviceDefinition.loadDefinition(fileName, crypted, agentId);
				// Check for an updated definition
				if (AgentManager.getInstance().getConfigHandler(agentId).getUpdateConfig().isAutoModelUpdate()) {
					String updateFileName = updateFromUpdateService(def, networkDevice, agentId);
					if (!StringUtils.isNullOrEmpty(updateFileName)) {
						fileName = updateFileName;
					}		
					
					if (def.needsReload(fileName, agentId)) {
						def = DeviceDefinition.loadDefinition(fileName, crypted, agentId);
						if (LogHandler.getHandler(LogManager.logger).logSnmp != null) {
							LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Got updated DefinitionFile: %s for Device: %s/%s Model: %s-%s",
									def.definitionFile, networkDevice.name, networkDevice.ipAddress, manufacturer, model));
						}
					}				
				}
				deviceDefCache.put(fileName, def);
				if (LogHandler.getHandler(LogManager.logger).logSnmp != null) {
					LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Cached DefinitionFile: %s for Device: %s/%s Model: %s-%s",
							def.definitionFile, networkDevice.name, networkDevice.ipAddress, manufacturer, model));
				}
			}
			// Records the file actually used on the device's print record, when it has one.
			if (def != null) {
				if (networkDevice.printDevice != null) {
					networkDevice.printDevice.detectedDefinitionFile = def.definitionFile;
				}
			}			
		} catch (XMLStreamException e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		} catch (IOException e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		finally { 
			releaseWriteLock();
		}	

		return def;
	}
	
	/**
	 * Uses the device's own manufacturer and model.
	 */
	public DeviceDefinition getDeviceDefinition(NetworkDevice networkDevice) throws Exception {
		return getDeviceDefinition(networkDevice.manufacturer, networkDevice.model, networkDevice);
	}
	
	/**
	 * Same cache-or-load pattern for counter definitions, without update-service checks or license
	 * fallback. It returns null when no counter file name resolves for the device.
	 */
	public TCountersDefinition getTCounterDefinition(String manufacturer, String model, NetworkDevice networkDevice) throws Exception {
		TCountersDefinition def = null;
		
		String fileName = "";
		try {
			fileName = TCountersDefinition.getDefinitionFileName(manufacturer, model, networkDevice, agentId);
			if (StringUtils.isNullOrEmpty(fileName)) {
				return null;
			}
			
			// Try loading if not yet loaded
			getWriteLock();
			if (tCounterDefCache.containsKey(fileName)) {
				TCountersDefinition loadedDef = tCounterDefCache.get(fileName);
				if (loadedDef.needsReload(fileName, agentId)) {
					if (LogHandler.getHandler(LogManager.logger).logSnmp != null) {
						LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Re cached changed TCountersDefinitionFile: %s for Device: %s/%s Model: %s-%s",
								loadedDef.definitionFile, networkDevice.name, networkDevice.ipAddress, manufacturer, model));
					}
					
					def = TCountersDefinition.loadDefinition(fileName, false, agentId); // Loaded without decryption
					tCounterDefCache.put(fileName, def);
				}
				else {
					if (LogHandler.getHandler(LogManager.logger).logSnmp != null) {
						LogHandler.getHandler(LogManager.logger).logSnmp.fine(String.format("Used cached TCountersDefinitionFile: %s for Device: %s/%s Model: %s-%s",
								loadedDef.definitionFile, networkDevice.name, networkDevice.ipAddress, manufacturer, model));
					}
					def = loadedDef;
				}
			}
			else {
				def = TCountersDefinition.loadDefinition(fileName, false, agentId); // Loaded without decryption
				tCounterDefCache.put(fileName, def);
				if (LogHandler.getHandler(LogManager.logger).logSnmp != null) {
					LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Cached TCountersDefinitionFile: %s for Device: %s/%s Model: %s-%s",
							def.definitionFile, networkDevice.name, networkDevice.ipAddress, manufacturer, model));
				}
			}
		} catch (XMLStreamException e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		} catch (IOException e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		finally {
			releaseWriteLock();
		}
		
		return def;
	}
	
	/**
	 * Uses the device's own manufacturer and model.
	 */
	public TCountersDefinition getTCounterDefinition(NetworkDevice networkDevice) throws Exception {
		return getTCounterDefinition(networkDevice.manufacturer, networkDevice.model, networkDevice);
	}
}
