/*
 * Loads the model name cleanup rules from modelcleanup.xml in the agent's device definition path
 * through the loaders inherited from NameCleanup.
 */
package components.core.device.definition;

import components.core.manager.AgentManager;

import java.io.IOException;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class ModelCleanup extends NameCleanup{

    public static ModelCleanup loadDefinition(String agentName) throws XMLStreamException, java.io.IOException {
        return loadDefinition(AgentManager.getInstance().getConfigHandler(agentName).getSystemConfig().getDeviceDefinitionPath() + "/" + "modelcleanup" + ".xml", ModelCleanup.class);
    }
    
    /**
     * Instance method that passes the same path as loadDefinition, with this class as the mapped
     * type.
     */
    public ModelCleanup getNewestDefinition(String agentName) throws XMLStreamException, java.io.IOException {
        return getNewestDefinition(AgentManager.getInstance().getConfigHandler(agentName).getSystemConfig().getDeviceDefinitionPath() + "/" + "modelcleanup" + ".xml", ModelCleanup.class);
    }     
}
