package components.common.backend;

/**
 * The server that hosts the REST servlet.
 */
public interface IBackendService {
	// stops the server and the agent
	public void stopServer() throws Exception;

	// stops the server and hands over to the updater of the given type ("jre") for the unpacked update
	public void stopServer(String updatePath, String updateVersion, String updateParams, String updateType) throws Exception;
}
