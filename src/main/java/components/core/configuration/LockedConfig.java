/*
 * Serves as the base for configs whose saves must stop during system shutdown. Both save overloads
 * check the shutdown lock first and throw instead of writing. Otherwise they delegate unchanged to
 * ConfigBase.
 */
package components.core.configuration;

import components.common.configuration.ConfigBase;
import components.core.manager.LockManager;

public abstract class LockedConfig extends ConfigBase{
	@Override
	public synchronized void save(String folder, boolean useCipher, boolean updateTimeStamp) throws Exception {
		// Fails fast with an exception, so callers see the refused save rather than a silent skip.
		if(LockManager.getInstance().isShutDownLock()) throw new Exception("System is shutting down. Config saving is locked");
		super.save(folder, useCipher, updateTimeStamp);
	}
	
	@Override
	public synchronized void save(String folder, boolean useCipher, boolean updateTimeStamp, boolean flush) throws Exception {
		if(LockManager.getInstance().isShutDownLock()) throw new Exception("System is shutting down. Config saving is locked");
		super.save(folder, useCipher, updateTimeStamp, flush);
	}
}
