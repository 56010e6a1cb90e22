/*
 * An immutable set of five update addresses (agent, thin agent, model, key and JRE), given once to
 * the constructor and only read afterwards through the getters.
 */
package components.common.configuration;

/**
 * Update server addresses that replace the configured ones while testing updates.
 */
public class UpdateTestMode {
	private final String agentUpdateUrl;
	private final String thinAgentUpdateUrl;
	private final String modelUpdateUrl;
	private final String keyUpdateUrl;
	private final String jreUpdateUrl;

	/**
	 * All five are plain strings kept in the order given, with no check, so swapped arguments or
	 * null values pass unnoticed.
	 */
	public UpdateTestMode(String agentUpdateUrl, String thinAgentUpdateUrl, String modelUpdateUrl, String keyUpdateUrl, String jreUpdateUrl) {
		this.agentUpdateUrl = agentUpdateUrl;
		this.thinAgentUpdateUrl = thinAgentUpdateUrl;
		this.modelUpdateUrl = modelUpdateUrl;
		this.keyUpdateUrl = keyUpdateUrl;
		this.jreUpdateUrl = jreUpdateUrl;
	}

	public String getAgentUpdateUrl() {
		return agentUpdateUrl;
	}

	public String getThinAgentUpdateUrl() {
		return thinAgentUpdateUrl;
	}

	public String getModelUpdateUrl() {
		return modelUpdateUrl;
	}

	public String getKeyUpdateUrl() {
		return keyUpdateUrl;
	}

	public String getJREUpdateUrl() {
		return jreUpdateUrl;
	}
}
