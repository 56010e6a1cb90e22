/*
 * Declares command execution for the agent. Remote commands are added with addRemoteCommand,
 * listed through getRemoteCommands and run either one at a time or all together. runCmd and the
 * named update and maintenance calls return a string result.
 */
package components.core.interfaces;

import components.core.sync.RemoteCommand;
import components.core.sync.RemoteCommandList;

public interface ICommandHandler {
	public abstract RemoteCommandList getRemoteCommands();

	public abstract void addRemoteCommand(CommandEnum command, String remoteId, String param1, String param2);

	public abstract String runCmd(CommandEnum command, String param1, String param2, String param3) throws Exception;

	/**
	 * Same as the four-argument runCmd, with a remoteId added.
	 */
	public abstract String runCmd(CommandEnum command, String param1, String param2, String param3, String remoteId) throws Exception;

	public abstract void runRemoteCommands();

	public abstract void runRemoteCommand(RemoteCommand remoteCommand);

	public abstract String agentUpdate() throws Exception;

	public abstract String modelUpdate() throws Exception;

	public abstract String keyUpdate() throws Exception;

	public abstract String sendLogFiles() throws Exception;

	public abstract String reasignParts() throws Exception;

	public abstract String snycAgent(boolean triggerEvents);

	public abstract String restartService();
}
