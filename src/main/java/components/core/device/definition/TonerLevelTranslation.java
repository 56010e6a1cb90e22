package components.core.device.definition;

/**
 * Maps a raw level reported by the device to the level to use instead.
 */
public class TonerLevelTranslation {
	public int level;
	/**
	 * The level to use in place of level; no range is enforced here.
	 */
	public int translatedLevel;
}
