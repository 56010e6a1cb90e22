/*
 * Holds a backup destination URL and its password as a ConfigBase with change-tracked fields;
 * every accessor synchronizes on the instance.
 */
package components.common.backup;

import components.common.configuration.ConfigBase;
import components.common.objectchanges.ObjectPropertyChange;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Where backups go: a URL such as "FILE:///var/backups", and the password of the target.
 */
public abstract class BackupTargetConfig extends ConfigBase {
	@ObjectPropertyChange
	private String backupUncPath = "";
	@ObjectPropertyChange
	private String backupPassword = "";

	@Override
	protected int currentVersion() {
		// ConfigBase writes this as the format version on every save.
		return 0;
	}

	public synchronized String getBackupUncPath() {
		return backupUncPath;
	}

	public synchronized void setBackupUncPath(String backupUncPath) throws MalformedURLException {
		// Constructing a URL only validates: text with no known protocol throws
		// MalformedURLException and the old value stays.
		new URL(backupUncPath);
		this.backupUncPath = backupUncPath;
	}

	public synchronized String getBackupPassword() {
		return backupPassword;
	}

	public synchronized void setBackupPassword(String backupPassword) {
		this.backupPassword = backupPassword;
	}
}
