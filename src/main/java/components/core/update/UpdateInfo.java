package components.core.update;

/**
 * An unpacked update ready to install: folder, version and type ("jre").
 */
public class UpdateInfo {
	public String updatePath;
	public String updateVersion;
	public String updateType;
}
