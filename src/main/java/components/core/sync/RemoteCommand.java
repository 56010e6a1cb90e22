package components.core.sync;

import components.core.interfaces.CommandEnum;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A command for a remote agent, carried in ThinAgentSyncData. The ids and the value stay non-null,
 * since RemoteCommandList compares them with equals.
 */
@XmlRootElement(name = "RemoteCommand")
public class RemoteCommand implements Serializable {
	private static final long serialVersionUID = 1L;

	public CommandEnum remoteCmd;
	public String deviceId = "";
	public String tonerId = "";
	public String stringValue = "";
}
