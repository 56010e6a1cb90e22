package components.core.localagent;

import components.core.contacts.Location;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reply of a local agent to "get agentinfo": the agent, its location and the printer ports it serves.
 */
@XmlRootElement(name = "AgentInfo")
public class AgentInfo {
	public String agentName;
	public String agentVersion;
	public Location agentLocation;
	/**
	 * Starts as an empty list, so an agent with no ports reads as empty rather than null.
	 */
	public List<DeviceId> deviceIds = new ArrayList<DeviceId>();
}
