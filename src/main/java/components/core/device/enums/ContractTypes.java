package components.core.device.enums;

/**
 * Scope of a contingent contract, as worked out by Contract.getType().
 */
public enum ContractTypes {
	/**
	 * Declaration order fixes each value's ordinal(), so reordering changes ordinals.
	 */
	disabled,
	systemGlobal,
	systemDevice,
	groupGlobal,
	groupDevice,
	device
}
