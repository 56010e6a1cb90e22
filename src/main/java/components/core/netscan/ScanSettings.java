/*
 * Options for one network scan, read by DeviceScan and IPScanner and marked as an XML root
 * element. One constructor copies the ranges and group options from a NetworkConfig; the other is
 * private and takes no arguments. Fields not copied keep their defaults, so a new scan is a manual
 * network-mode scan.
 */
package components.core.netscan;

import components.core.configuration.NetworkConfig;
import components.core.device.IpRange;
import components.core.device.list.IpRangeList;

import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ScanSettings {

    /**
     * The private no-argument constructor lets XML binding create the object without a
     * NetworkConfig.
     */
    private ScanSettings() {

    }

    public ScanSettings(NetworkConfig config) {
        addManaged = true;
        auto = false;
        // The ranges are added to this object's own IpRangeList, not shared as one list object
        // with the config.
        for (IpRange i : config.getIpRanges()) {
            this.ipRanges.add(i);
        }
        this.newDevicesGroup = config.getNewDevicesGroup();
        this.assignNewToGroup = config.isAssignNewToGroup();
        this.includeGroupRanges = config.isIncludeGroupRanges();
        this.scanLocalAgent = config.isAutoScanLocalAgent();
        this.scanGroupHandling = config.getScanGroupHandling();
    }

    public boolean firstTime = false;
    public boolean addManaged = false;
    /**
     * When true, executeScan does not refuse to start while another scan runs; it waits for the
     * scan lock instead.
     */
    public boolean auto = false;

    /**
     * Holds a ScanModes code. In group mode, deviceGroupId must name an existing group.
     */
    public int scanMode = ScanModes.network.getValue();
    public String deviceGroupId;

    public String newDevicesGroup;
    public IpRangeList ipRanges = new IpRangeList();
    public boolean assignNewToGroup = false;
    public boolean includeGroupRanges = false;
    public boolean notifyNewDevices = false;
    /**
     * Together with the local-agent setting of the configuration, turns on the local-agent pass in
     * scanLoop.
     */
    public boolean scanLocalAgent = false;

    /**
     * Holds a ScanGroupHandling code; the default is addManaged (0).
     */
    public int scanGroupHandling = ScanGroupHandling.addManaged.getValue();
    public boolean fromThinAgent = false;
    public Logger log;
}
