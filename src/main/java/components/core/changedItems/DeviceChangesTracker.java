/*
 * Defines a change-tracking list for network devices. The list is named after NetworkDevice's
 * simple name, and changes are matched by the deviceId property.
 */
package components.core.changedItems;

import components.common.changedItems.ChangedItemsList;
import components.core.device.NetworkDevice;
import components.core.device.PrintDevice;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DeviceChangesTracker extends ChangedItemsList<NetworkDevice>{
	
	public DeviceChangesTracker() {
		super(NetworkDevice.class.getSimpleName());
		objectIdProperty="deviceId";
		// NetworkDevice is registered with true and PrintDevice with false, so the two device
		// types are tracked under different settings.
		fillTrackedItems(true,NetworkDevice.class);
		fillTrackedItems(false,PrintDevice.class);
	}

}
