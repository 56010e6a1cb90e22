/*
 * Holds the update server addresses, the update account and the model auto-update switch as a
 * LockedConfig. Each accessor is synchronized on the instance, so one get or set is atomic, but
 * reading several fields is not one snapshot. Unknown JSON properties are ignored, so stored files
 * with extra fields still load.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Update server addresses and account. The constructor holds the default addresses, which
 * BaseSystemUpdater.switchToNormalUpdateURL restores; point them at a reachable server to use it.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateConfig extends LockedConfig {

	@Override
	protected int currentVersion() {
		return 0;
	}

	private String agentUpdateUrl;
	private String thinAgentUpdateUrl;
	private String modelUpdateUrl;
	private String keyUpdateUrl;
	private String jreUpdateUrl;
	/**
	 * Login and password default to empty strings, not null.
	 */
	private String updateLogin = "";
	private String updatePasswd = "";
	/**
	 * Automatic model updates stay on unless a stored config turns them off.
	 */
	private boolean autoModelUpdate = true;

	/**
	 * Deserialization starts from these defaults, so an address missing from a stored file keeps
	 * its default value.
	 */
	public UpdateConfig() {
		agentUpdateUrl = "https://update.invalid/agent";
		thinAgentUpdateUrl = "https://update.invalid/thinagent";
		modelUpdateUrl = "https://update.invalid/model";
		keyUpdateUrl = "https://update.invalid/key";
		jreUpdateUrl = "https://update.invalid/jre";
	}

	public synchronized String getAgentUpdateUrl() {
		return agentUpdateUrl;
	}

	public synchronized void setAgentUpdateUrl(String agentUpdateUrl) {
		this.agentUpdateUrl = agentUpdateUrl;
	}

	public synchronized String getThinAgentUpdateUrl() {
		return thinAgentUpdateUrl;
	}

	public synchronized void setThinAgentUpdateUrl(String thinAgentUpdateUrl) {
		this.thinAgentUpdateUrl = thinAgentUpdateUrl;
	}

	public synchronized String getModelUpdateUrl() {
		return modelUpdateUrl;
	}

	public synchronized void setModelUpdateUrl(String modelUpdateUrl) {
		this.modelUpdateUrl = modelUpdateUrl;
	}

	public synchronized String getKeyUpdateUrl() {
		return keyUpdateUrl;
	}

	public synchronized void setKeyUpdateUrl(String keyUpdateUrl) {
		this.keyUpdateUrl = keyUpdateUrl;
	}

	public synchronized String getJREUpdateUrl() {
		return jreUpdateUrl;
	}

	public synchronized void setJREUpdateUrl(String jreUpdateUrl) {
		this.jreUpdateUrl = jreUpdateUrl;
	}

	public synchronized String getUpdateLogin() {
		return updateLogin;
	}

	public synchronized void setUpdateLogin(String updateLogin) {
		this.updateLogin = updateLogin;
	}

	public synchronized String getUpdatePasswd() {
		return updatePasswd;
	}

	public synchronized void setUpdatePasswd(String updatePasswd) {
		this.updatePasswd = updatePasswd;
	}

	public synchronized boolean isAutoModelUpdate() {
		return autoModelUpdate;
	}

	public synchronized void setAutoModelUpdate(boolean autoModelUpdate) {
		this.autoModelUpdate = autoModelUpdate;
	}
}
