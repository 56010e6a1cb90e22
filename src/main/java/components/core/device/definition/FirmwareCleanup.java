/*
 * Loads the firmware name cleanup rules from firmwarecleanup.xml in the agent's device definition
 * path, using the loaders inherited from NameCleanup with this class as the mapped type.
 */
package components.core.device.definition;

import components.core.manager.AgentManager;

import java.io.IOException;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class FirmwareCleanup extends NameCleanup{
    
    public static FirmwareCleanup loadDefinition(String agentName) throws XMLStreamException, java.io.IOException {
        return loadDefinition(AgentManager.getInstance().getConfigHandler(agentName).getSystemConfig().getDeviceDefinitionPath() + "/" + "firmwarecleanup" + ".xml", FirmwareCleanup.class);
    }
    
    
    /**
     * Passes the same path as the static loadDefinition, but is called on an existing instance.
     */
    public FirmwareCleanup getNewestDefinition(String agentName) throws XMLStreamException, java.io.IOException {
        return getNewestDefinition(AgentManager.getInstance().getConfigHandler(agentName).getSystemConfig().getDeviceDefinitionPath() + "/" + "firmwarecleanup" + ".xml", FirmwareCleanup.class);
    }     
}
