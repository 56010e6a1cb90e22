package components.core.device.definition;

import components.core.manager.AgentManager;

import java.io.IOException;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class SupplyCleanup extends NameCleanup {

	public SupplyCleanup() {
		super();
	}

	/**
	 * loadDefinition loads the supplycleanup.xml file from the device definition path of the given configuration and returns the SupplyCleanup object.
	 *
	 * @param configName Name of the configuration whose device definition path is used.
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public static  SupplyCleanup loadDefinition(String configName) throws XMLStreamException, IOException
	{

		// The path is the configured device definition directory plus "/supplycleanup.xml"; an
		// unknown configName fails in the config lookup before any file is read.
		return loadDefinition(AgentManager.getInstance().getConfigHandler(configName).getSystemConfig().getDeviceDefinitionPath() + "/supplycleanup.xml", SupplyCleanup.class);
	}

	/**
	 * @param configName Name of the configuration whose device definition path is used.
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public SupplyCleanup getNewestDefinition(String configName) throws XMLStreamException, IOException
	{
		// Uses the same fixed file name as loadDefinition, so both always read the same file for
		// one configuration.
		return getNewestDefinition(AgentManager.getInstance().getConfigHandler(configName).getSystemConfig().getDeviceDefinitionPath() + "/supplycleanup.xml", SupplyCleanup.class);
	}
}
