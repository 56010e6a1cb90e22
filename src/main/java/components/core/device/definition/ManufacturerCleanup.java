/*
 * Loads the manufacturer name cleanup rules from manufacturercleanup.xml in the device definition
 * path through the inherited NameCleanup loaders, and narrows cleaning to the manufacturer name
 * alone.
 */
package components.core.device.definition;

import components.core.manager.AgentManager;

import java.io.IOException;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class ManufacturerCleanup extends NameCleanup {
    
    public static ManufacturerCleanup loadDefinition(String agentName) throws XMLStreamException, java.io.IOException {
        return loadDefinition(AgentManager.getInstance().getConfigHandler(agentName).getSystemConfig().getDeviceDefinitionPath() + "/" + "manufacturercleanup" + ".xml", ManufacturerCleanup.class);
    }
    
    /**
     * Calls the three-argument clean with null as its second argument, so only the manufacturer
     * string is passed on.
     */
    @Override
    public String clean(String manufacturer, String agentName) {
        
        return super.clean(manufacturer, null, agentName);
    }
  
    
    public ManufacturerCleanup getNewestDefinition(String agentName) throws XMLStreamException, java.io.IOException {
        return getNewestDefinition(AgentManager.getInstance().getConfigHandler(agentName).getSystemConfig().getDeviceDefinitionPath() + "/" + "manufacturercleanup" + ".xml", ManufacturerCleanup.class);
    }     
}
