package components.core.device.definition;

/**
 * Ties a device's low/empty alert codes (matched by alertSupplyIndex or alertMatchText) to the supply index
 * they really concern (deviceSupplyIndex).
 */
public class CustomLevelAlert {
	public int alertCodeLow;
	public int alertCodeEmpty;
	public int alertSupplyIndex;
	/**
	 * alertSupplyIndex is the index the alert reports; this is the one it is mapped to.
	 */
	public int deviceSupplyIndex;
	public String alertMatchText;
}
