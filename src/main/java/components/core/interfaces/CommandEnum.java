package components.core.interfaces;

/**
 * Commands of ICommandHandler; RemoteCommandList runs queued commands in ascending prio.
 */
public enum CommandEnum {
	snycAgent(1),
	reasignParts(2),
	modelUpdate(3),
	keyUpdate(4),
	sendLogFiles(5),
	agentUpdate(6),
	restartService(7);

	/**
	 * RemoteCommandList runs lower values first.
	 */
	public final int prio;

	CommandEnum(int prio) {
		this.prio = prio;
	}
}
