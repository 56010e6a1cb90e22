package components.core.localagent;

/**
 * A printer port reported by a local agent: its PnP device instance id and port name (e.g. USB001).
 */
public class DeviceId {
	/**
	 * A plain holder with no constructor or checks, so either field may be null.
	 */
	public String deviceInstanceId;
	public String portName;
}
