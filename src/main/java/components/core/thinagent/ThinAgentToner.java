package components.core.thinagent;

import components.core.device.TonerLevel;

import java.io.Serializable;

/**
 * Thin-agent extra data of one toner: the held-back inconsistent levels, sent along with the standard data.
 */
public class ThinAgentToner implements Serializable {
	private static final long serialVersionUID = 1L;

	public String tonerId;
	public TonerLevel lastIncLevelDecrease;
	public TonerLevel lastIncLevelIncrease;
	public int inconsistensCount;

	public ThinAgentToner() {
	}
}
