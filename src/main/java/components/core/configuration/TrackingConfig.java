/*
 * Holds the device-tracking settings: on/off switches for what is tracked, an a3Factor value, and
 * three task interval schedules for tracking, re-tracking and status polls. It also builds the
 * DeviceUpdateOptions that say which data to fetch from a printer for five kinds of poll. Those
 * builders read the device's own fetch flags, its toner list and tracking warning flags, and
 * global SNMP settings from ConfigManager; they do not read this object's track fields. The
 * remaining two methods use ObjectChangesList to diff this config against another, and to merge
 * client-side changes, covering the flat fields and each nested interval config.
 */
package components.core.configuration;

import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.core.device.DeviceUpdateOptions;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.TrackingWarningFlags;
import components.core.manager.ConfigManager;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TrackingConfig extends LockedConfig {
    /**
     * Schema version of this config format, fixed at 0.
     */
    protected int currentVersion() {
        return 0;
    }

    public synchronized int getA3Factor() {
        return a3Factor;
    }

    public synchronized void setA3Factor(int a3Factor) {
        this.a3Factor = a3Factor;
    }

    /**
     * Defaults to 2 for a new instance.
     */
    private int a3Factor = 2;

    /**
     * Sets the default schedules: tracking every 1 hour, re-tracking every 30 minutes with
     * runMinute 15 and the hours option on, and status every 10 minutes. Setters, for example
     * during deserialization, can replace these objects entirely.
     */
    public TrackingConfig() {
        trackIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Hour, 1, true);
        reTrackIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 30, false);
        // runMinute is a public field, so it is assigned directly after construction rather than
        // through the constructor.
        reTrackIntervalConfig.runMinute = 15;
        reTrackIntervalConfig.setHours(true);
        statusIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 10, false);
    }


    public synchronized TaskIntervalConfig getTrackIntervalConfig() {
        return trackIntervalConfig;
    }

    public synchronized void setTrackIntervalConfig(TaskIntervalConfig trackIntervalConfig) {
        this.trackIntervalConfig = trackIntervalConfig;
    }

    public synchronized TaskIntervalConfig getReTrackIntervalConfig() {
        return reTrackIntervalConfig;
    }

    public synchronized void setReTrackIntervalConfig(TaskIntervalConfig reTrackIntervalConfig) {
        this.reTrackIntervalConfig = reTrackIntervalConfig;
    }

    public synchronized TaskIntervalConfig getStatusIntervalConfig() {
        return statusIntervalConfig;
    }

    public synchronized void setStatusIntervalConfig(TaskIntervalConfig statusIntervalConfig) {
        this.statusIntervalConfig = statusIntervalConfig;
    }


    public synchronized boolean isTrackCounters() {
        return trackCounters;
    }

    public synchronized void setTrackCounters(boolean trackCounters) {
        this.trackCounters = trackCounters;
    }

    public synchronized boolean isTrackExtendedCounters() {
        return trackExtendedCounters;
    }

    public synchronized void setTrackExtendedCounters(boolean trackExtendedCounters) {
        this.trackExtendedCounters = trackExtendedCounters;
    }

    public synchronized boolean isTrackSuppliesLevels() {
        return trackSuppliesLevels;
    }

    public synchronized void setTrackSuppliesLevels(boolean trackSuppliesLevels) {
        this.trackSuppliesLevels = trackSuppliesLevels;
    }

    public synchronized boolean isTrackTrays() {
        return trackTrays;
    }

    public synchronized void setTrackTrays(boolean trackTrays) {
        this.trackTrays = trackTrays;
    }

    public synchronized boolean isTrackCovers() {
        return trackCovers;
    }

    public synchronized void setTrackCovers(boolean trackCovers) {
        this.trackCovers = trackCovers;
    }

    public synchronized boolean isTrackAlerts() {
        return trackAlerts;
    }

    public synchronized void setTrackAlerts(boolean trackAlerts) {
        this.trackAlerts = trackAlerts;
    }

    public synchronized boolean isTrackStatus() {
        return trackStatus;
    }

    public synchronized void setTrackStatus(boolean trackStatus) {
        this.trackStatus = trackStatus;
    }

    public synchronized boolean isRefetchMissingSupplies() {
        return refetchMissingSupplies;
    }

    public synchronized void setRefetchMissingSupplies(boolean refetchMissingSupplies) {
        this.refetchMissingSupplies = refetchMissingSupplies;
    }

    public synchronized boolean isRefetchMissingTrays() {
        return refetchMissingTrays;
    }

    public synchronized void setRefetchMissingTrays(boolean refetchMissingTrays) {
        this.refetchMissingTrays = refetchMissingTrays;
    }

    public synchronized boolean isRefetchMissingCovers() {
        return refetchMissingCovers;
    }

    public synchronized void setRefetchMissingCovers(boolean refetchMissingCovers) {
        this.refetchMissingCovers = refetchMissingCovers;
    }

    public synchronized boolean isEnableReTrack() {
        return enableReTrack;
    }

    public synchronized void setEnableReTrack(boolean enableReTrack) {
        this.enableReTrack = enableReTrack;
    }

    public synchronized boolean isTrackColorLevelCounters() {
        return trackColorLevelCounters;
    }

    public synchronized void setTrackColorLevelCounters(boolean trackColorLevelCounters) {
        this.trackColorLevelCounters = trackColorLevelCounters;
    }

    /**
     * The flat switches below carry the ObjectPropertyChange marker; the three interval configs do
     * not, and are diffed and synced by the explicit calls in buildChangesList and
     * syncPropertyChanges.
     */
    @ObjectPropertyChange
    private boolean trackCounters = true;
    @ObjectPropertyChange
    private boolean trackColorLevelCounters = false;
    @ObjectPropertyChange
    private boolean trackExtendedCounters = false;
    @ObjectPropertyChange
    private boolean trackSuppliesLevels = true;
    @ObjectPropertyChange
    private boolean trackTrays = true;
    @ObjectPropertyChange
    private boolean trackCovers = false;
    @ObjectPropertyChange
    private boolean trackAlerts = true;
    @ObjectPropertyChange
    private boolean trackStatus = true;
    @ObjectPropertyChange
    private boolean enableReTrack = false;
    @ObjectPropertyChange
    private boolean refetchMissingSupplies = true;
    @ObjectPropertyChange
    private boolean refetchMissingTrays = true;
    @ObjectPropertyChange
    private boolean refetchMissingCovers = true;

    private TaskIntervalConfig trackIntervalConfig;
    private TaskIntervalConfig reTrackIntervalConfig;
    private TaskIntervalConfig statusIntervalConfig;


    /**
     * Options for a plain SNMP scan. MAC validation is always off, and identity data (type, MAC,
     * descriptions, toner list, tray and cover lists, client) is always requested. Level and
     * status data follow the device's fetch flags. For example, a device that fetches only trays
     * gets inputTrays and outputTrays plus both tray level flags, but no tonerLevels, counters,
     * coverStatus, status or alerts.
     */
    public DeviceUpdateOptions getSnmpScanOptions(NetworkDevice device) {

        DeviceUpdateOptions options = new DeviceUpdateOptions();
        options.validateMac = false;
        options.type = true;
        options.macAddress = true;
        options.description = true;
        options.printerDescription = true;
        options.toners = true;

        if (device.isFetchTonerLevels()) {
            options.tonerLevels = true;
        }
        if (device.isFetchCounters()) {
            options.counters = true;
        }
        options.inputTrays = true;
        options.outputTrays = true;
        if (device.isFetchTrays()) {
            options.inputtrayLevels = true;
        }
        // Input and output tray levels both follow the single isFetchTrays flag; there is no
        // separate output-tray switch.
        if (device.isFetchTrays()) {
            options.outputtrayLevels = true;
        }
        options.covers = true;
        if (device.isFetchCovers()) {
            options.coverStatus = true;
        }

        // Status and console are always requested together.
        if (device.isFetchStatus()) {
            options.console = true;
            options.status = true;
        }

        if (device.isFetchAlerts()) {
            options.alerts = true;
        }
        options.client = true;


        return options;

    }

    /**
     * Same shape as getSnmpScanOptions, with three differences: the MAC is validated only when the
     * device already has a non-null, non-empty MAC; cover status is also forced when the global
     * skip-supplies-on-open-cover setting is on; and setManagement can be requested.
     */
    public DeviceUpdateOptions getNewDeviceOptions(NetworkDevice device) {


        DeviceUpdateOptions options = new DeviceUpdateOptions();
        options.validateMac = !StringUtils.isNullOrEmpty(device.macAddress);
        options.type = true;
        options.macAddress = true;
        options.description = true;
        options.printerDescription = true;
        options.toners = true;

        if (device.isFetchTonerLevels()) {
            options.tonerLevels = true;
        }
        if (device.isFetchCounters()) {
            options.counters = true;
        }
        options.inputTrays = true;
        options.outputTrays = true;
        if (device.isFetchTrays()) {
            options.inputtrayLevels = true;
        }
        if (device.isFetchTrays()) {
            options.outputtrayLevels = true;
        }
        options.covers = true;
        // Cover status is needed whenever supplies may be skipped on an open cover, even if the
        // device itself does not fetch covers.
        if (device.isFetchCovers() || ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover()) {
            options.coverStatus = true;
        }


        if (device.isFetchStatus()) {
            options.console = true;
            options.status = true;
        }

        if (device.isFetchAlerts()) {
            options.alerts = true;
        }
        options.client = true;

        // setManagement needs both the global data-update permission and the pendingSet bit in the
        // device's trackingWarningFlags; the AND leaves that bit's value when set and 0 otherwise.
        if (ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataUpdate() &&
                (device.trackingWarningFlags & TrackingWarningFlags.pendingSet.getValue()) > 0) {
            options.setManagement = true;
        }

        return options;

    }

    /**
     * Full tracking pass. Unlike the scan and new-device options, it requests no identity data
     * (type, MAC, descriptions, tray or cover lists). MAC validation follows the global
     * validate-on-track setting. Toner details are re-read only when the stored toner list looks
     * incomplete.
     */
    public DeviceUpdateOptions getFullUpdateOptions(NetworkDevice device) {
        DeviceUpdateOptions options = new DeviceUpdateOptions();
        options.validateMac = ConfigManager.getCurrentConfig().getSnmpConfig().isValidateMacOnTrack();
        if (device.isFetchTonerLevels()) {
            options.tonerLevels = true;
        }
        if (device.isFetchCounters()) {
            options.counters = true;
        }
        if (device.isFetchTrays()) {
            options.inputtrayLevels = true;
        }
        if (device.isFetchTrays()) {
            options.outputtrayLevels = true;
        }
        if (device.isFetchCovers() || ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover()) {
            options.coverStatus = true;
        }
        if (device.isFetchStatus()) {
            options.console = true;
            options.status = true;
        }

        if (device.isFetchAlerts()) {
            options.alerts = true;
        }
        options.client = true;


        // Without a print device or toner list, toners stay unrequested. Any toner with a
        // colorIndex above 0 but a tonerColor of 0 or less triggers a re-read; for example,
        // colorIndex 2 with tonerColor 0 sets toners to true.
        if (device.printDevice != null &&
                device.printDevice.toners != null) {
            for (Toner toner : device.printDevice.toners) {
                if (toner.colorIndex > 0 && toner.tonerColor <= 0) {
                    options.toners = true;
                }

            }

            // If no toner needed a re-read, the device definition is checked. When it expects a
            // positive number of supplies that differs from the stored count, toners are
            // requested. For example, 4 expected and 3 stored triggers a re-read; an expected
            // count of 0 never does.
            if (!options.toners) {
                try {
                    DeviceDefinition deviceDef = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

                    if (deviceDef != null && deviceDef.getExpectedSupplies() > 0 && deviceDef.getExpectedSupplies() != device.printDevice.toners.size()) {
                        options.toners = true;
                    }

                } catch (Exception e) {
                    // definition lookup is optional; toners stay unrequested
                }
            }
        }

        return options;
    }


    /**
     * Lightweight data poll covering only toner levels, counters and client, with toners re-read
     * under the same rules as getFullUpdateOptions.
     */
    public DeviceUpdateOptions getDataUpdateOptions(NetworkDevice device) {
        DeviceUpdateOptions options = new DeviceUpdateOptions();
        options.validateMac = ConfigManager.getCurrentConfig().getSnmpConfig().isValidateMacOnTrack();
        if (device.isFetchTonerLevels()) {
            options.tonerLevels = true;
        }
        // Alerts here require both the alert flag and the toner-level flag.
        if (device.isFetchAlerts() && device.isFetchTonerLevels()) {
            options.alerts = true;
        }
        if (device.isFetchCounters()) {
            options.counters = true;
        }
        // Assigned, not OR-ed: cover status equals the global setting exactly, whatever the
        // device's own cover flag.
        options.coverStatus = ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover();
        options.client = true;


        if (device.printDevice != null &&
                device.printDevice.toners != null) {

            for (Toner toner : device.printDevice.toners) {
                if (toner.colorIndex > 0 && toner.tonerColor <= 0) {
                    options.toners = true;
                }

            }


            if (!options.toners) {
                try {
                    DeviceDefinition deviceDef = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

                    if (deviceDef != null && deviceDef.getExpectedSupplies() > 0 && deviceDef.getExpectedSupplies() != device.printDevice.toners.size()) {
                        options.toners = true;
                    }

                } catch (Exception e) {
                    // definition lookup is optional; toners stay unrequested
                }
            }
        }


        return options;
    }

    /**
     * Status poll requests trays, covers, console or status and alerts as the other builders do.
     * It asks for toner levels and counters only while the device reports a held change.
     * setManagement follows the same two-part rule as getNewDeviceOptions.
     */
    public DeviceUpdateOptions getStatusUpdateOptions(NetworkDevice device) {
        DeviceUpdateOptions options = new DeviceUpdateOptions();
        options.validateMac = ConfigManager.getCurrentConfig().getSnmpConfig().isValidateMacOnTrack();
        if (device.isFetchTrays()) {
            options.inputtrayLevels = true;
        }
        if (device.isFetchTrays()) {
            options.outputtrayLevels = true;
        }
        if (device.isFetchCovers() || ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover()) {
            options.coverStatus = true;
        }
        if (device.isFetchStatus()) {
            options.console = true;
            options.status = true;
        }
        if (device.isFetchAlerts()) {
            options.alerts = true;
        }

        // Without a held change, a status poll never reads toner levels or counters, even when the
        // device fetches them.
        if (device.hasHoldedChange()) {
            if (device.isFetchTonerLevels()) {
                options.tonerLevels = true;
            }
            if (device.isFetchCounters()) {
                options.counters = true;
            }
        }


        if (ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataUpdate() &&
                (device.trackingWarningFlags &
                        TrackingWarningFlags.pendingSet.getValue()) > 0) {
            options.setManagement = true;
        }

        return options;
    }

    /**
     * Compares the given config with this one. The flat marked fields go into a new list first,
     * then each interval config is compared and added to the same list under its field name. All
     * comparisons share the one prefix. Reflection errors from ObjectChangesList propagate to the
     * caller.
     */
    public ObjectChangesList buildChangesList(TrackingConfig trackingConfig, String prefix) throws NoSuchFieldException, SecurityException, IllegalAccessException {

        ObjectChangesList list = ObjectChangesList.buildChangesList(null, trackingConfig, this, prefix);
        ObjectChangesList.buildChangesList(list, "trackIntervalConfig", null, trackingConfig.getTrackIntervalConfig(), this.getTrackIntervalConfig(), prefix);
        ObjectChangesList.buildChangesList(list, "reTrackIntervalConfig", null, trackingConfig.getReTrackIntervalConfig(), this.getReTrackIntervalConfig(), prefix);
        ObjectChangesList.buildChangesList(list, "statusIntervalConfig", null, trackingConfig.getStatusIntervalConfig(), this.getStatusIntervalConfig(), prefix);


        return list;
    }


    /**
     * Merges in four steps, each with the change lists filtered by a key: the flat fields use the
     * key "TrackingConfig", and each interval config uses its field name. These interval keys
     * match the names passed in buildChangesList, so renaming one means renaming the other.
     * Returns this instance rather than a new object.
     */
    public TrackingConfig syncPropertyChanges(TrackingConfig clientTrackingConfig, ObjectChangesList orgClientChanges, ObjectChangesList clientChanges) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {

        ObjectChangesList.syncPropertyChanges(clientTrackingConfig, orgClientChanges.getMaxChanges(null, "TrackingConfig"), this, clientChanges.getMaxChanges(null, "TrackingConfig"));
        ObjectChangesList.syncPropertyChanges(clientTrackingConfig.getTrackIntervalConfig(), orgClientChanges.getMaxChanges(null, "trackIntervalConfig"), this.getTrackIntervalConfig(), clientChanges.getMaxChanges(null, "trackIntervalConfig"));
        ObjectChangesList.syncPropertyChanges(clientTrackingConfig.getReTrackIntervalConfig(), orgClientChanges.getMaxChanges(null, "reTrackIntervalConfig"), this.getReTrackIntervalConfig(), clientChanges.getMaxChanges(null, "reTrackIntervalConfig"));
        ObjectChangesList.syncPropertyChanges(clientTrackingConfig.getStatusIntervalConfig(), orgClientChanges.getMaxChanges(null, "statusIntervalConfig"), this.getStatusIntervalConfig(), clientChanges.getMaxChanges(null, "statusIntervalConfig"));


        return this;
    }
}
