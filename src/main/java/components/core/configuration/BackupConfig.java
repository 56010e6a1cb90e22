/*
 * Adds two switches, for database and config backup, to a backup target, with both on by default.
 * The class supports building and syncing property-level change lists against another instance. It
 * can produce a copy for display with the password masked. Saving is refused while the shutdown
 * lock is held. Because this class extends BackupTargetConfig rather than LockedConfig, it repeats
 * that shutdown check itself.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.common.backup.BackupTargetConfig;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.manager.AgentManager;
import components.core.manager.LockManager;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class BackupConfig extends BackupTargetConfig{
	
	@ObjectPropertyChange
	private boolean backupDatabase = true;
	@ObjectPropertyChange
	private boolean backupConfig = true;
	
	public BackupConfig() {
	}
	
	public BackupConfig(SystemConfig config) throws MalformedURLException {
		if(!AgentManager.getInstance().isServerSite()) {
			setBackupUncPath("FILE:///" + config.getBackupPath().replace( "\\", "/" ));
		}
	}
	
	public synchronized boolean isBackupDatabase() {
		return backupDatabase;
	}

	public synchronized void setBackupDatabase(boolean backupDatabase) {
		this.backupDatabase = backupDatabase;
	}

	public synchronized boolean isBackupConfig() {
		return backupConfig;
	}

	public synchronized void setBackupConfig(boolean backupConfig) {
		this.backupConfig = backupConfig;
	}
	
	/**
	 * The given config is passed as the first object and this one as the second, with no parent,
	 * and the result is labeled with className.
	 */
	public ObjectChangesList buildChangesList(BackupConfig config,String className) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		 return ObjectChangesList.buildChangesList(null, config, this,className);
	}
	
	public BackupConfig syncPropertyChanges(BackupConfig config, ObjectChangesList oldChanges, ObjectChangesList newChanges)
			throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
		 // Each change list is reduced to its latest changes for the BackupConfig class name
		 // before syncing config against this. The method then returns this, so the call can be
		 // chained.
		 ObjectChangesList.syncPropertyChanges(config, oldChanges.getMaxChanges(null, BackupConfig.class.getSimpleName()), this, newChanges.getMaxChanges(null, BackupConfig.class.getSimpleName()));
		 return this;
	}

	/**
	 * A round trip through JSON gives an independent copy. Only a non-empty password is replaced
	 * with a fixed mask, so an empty password stays empty in the copy.
	 */
	public BackupConfig buildGuiClone() throws JSONStreamException, IOException {
		BackupConfig config=JSONMapper.fromJSON(JSONMapper.toJSON(this),BackupConfig.class);
		if(!StringUtils.isNullOrEmpty(config.getBackupPassword())) {
			config.setBackupPassword("############");
		}
		return config;
	}
	
	@Override
	public synchronized void save(String folder, boolean useCipher, boolean updateTimeStamp) throws Exception {
		// The shutdown check runs before delegating, so nothing is written once shutdown has
		// begun.
		if(LockManager.getInstance().isShutDownLock()) throw new Exception("System is shutting down. Config saving is locked");
		super.save(folder, useCipher, updateTimeStamp);
	}
	
	@Override
	public synchronized void save(String folder, boolean useCipher, boolean updateTimeStamp, boolean flush) throws Exception {
		if(LockManager.getInstance().isShutDownLock()) throw new Exception("System is shutting down. Config saving is locked");
		super.save(folder, useCipher, updateTimeStamp, flush);
	}
}
