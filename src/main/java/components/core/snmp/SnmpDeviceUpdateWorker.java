/*
 * Runs one SNMP update of a single NetworkDevice on its own thread and counts down a shared latch
 * when done, so a caller can wait on a batch of workers. It first finds a setting the device
 * answers to: every configured setting when the device has none stored, else the stored one, with
 * a combined V2c_V1 setting retried as plain V1. It then optionally validates and classifies the
 * device and fetches each enabled data group through SnmpCore into the device object. Ordinary
 * SnmpExceptions are logged per step, while most timeouts are rethrown so the outer handler marks
 * the device unreachable.
 */
package components.core.snmp;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.core.configuration.SnmpSetting;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.PrinterStatus;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceAlertList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.snmp.SnmpException;
import components.snmp.SnmpRequest;
import components.snmp.SnmpVersionEnum;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

/**
 * Fields are set by a constructor and then read by run. The device object is changed in place, and
 * the latch is counted down in the finally block after those changes, so a thread that waits on
 * the latch sees the results.
 */
class SnmpDeviceUpdateWorker extends Thread {

    /**
     * Uses normal thread priority. The logger is taken from snmpCore here, so snmpCore must
     * already be able to hand it out when the worker is built.
     */
    SnmpDeviceUpdateWorker(SnmpCore snmpCore, NetworkDevice device, CountDownLatch countDown, int jobId, String locale) {
        this.device = device;
        this.snmpCore = snmpCore;
        this.countDown = countDown;
        this.jobId = jobId;
        this.locale = locale;
        this.threadPrio = Thread.NORM_PRIORITY;
        this.snmpLog = snmpCore.getSnmpLog();
    }

    /**
     * Same as the other constructor but with an explicit priority. prio is only applied by
     * Thread.setPriority at the start of run, so it must lie between Thread.MIN_PRIORITY and
     * Thread.MAX_PRIORITY.
     */
    SnmpDeviceUpdateWorker(SnmpCore snmpCore, NetworkDevice device, CountDownLatch countDown, int jobId, String locale, int prio) {
        this.device = device;
        this.snmpCore = snmpCore;
        this.countDown = countDown;
        this.jobId = jobId;
        this.locale = locale;
        this.threadPrio = prio;
        this.snmpLog = snmpCore.getSnmpLog();
    }

    /**
     * Replaced by both constructors with snmpCore's logger; the null default is never used after
     * construction.
     */
    public Logger snmpLog = null;
    public NetworkDevice device;
    private SnmpCore snmpCore;
    private String locale;
    /**
     * Used only in log messages, so workers of one batch can be told apart in the log.
     */
    public int jobId;
    /**
     * Shared with the other workers of the job; each run counts it down exactly once in its
     * finally block, whatever path it takes.
     */
    public CountDownLatch countDown;

    /**
     * The session currently in use. run replaces it several times: per tried setting, after a lost
     * session, and for the write step. Each replacement closes the previous one first, except
     * after a lost session, and the last one is closed in finally.
     */
    public SnmpRequest request = null;
    private int threadPrio = Thread.NORM_PRIORITY;

    @Override
    public void run() {
        // The locale is held per thread, so localized texts such as knownPrinterFound are
        // formatted in the job's language and not the default one.
        ThreadLocalizer.setLocaleString(locale);

        // The thread is named after the device address so log lines and thread dumps show which
        // device a stuck worker is polling.
        Thread.currentThread().setName("SNMP: " + device.ipAddress);
        Thread.currentThread().setPriority(threadPrio);
        String functionName = "";
        try {

            // Only printers that use licensing and have none are skipped. The return still passes
            // through finally, so the latch is counted down and device.isReachable is left as it
            // was.
            if (device.useLicense && !device.hasLicense && device.isPrinter()) {
                snmpLog.info(String.format("Skipped SNMP JobId: %d Update Device: %s. No License!!!", this.jobId, device.getDeviceLogEntry()));
                return;
            }

            snmpLog.fine(String.format("SNMP JobId: %d Update Device: %s", this.jobId, device.getDeviceLogEntry()));

            // Check Version and Community String for reachable
            SnmpSetting alterantiveConfig = null;
            boolean isReachable = false;

            // The string "-1" marks a device with no stored setting. Each configured setting is
            // tried in order, and the first one that answers is kept. Its id is stored on the
            // device, so the next run takes the direct branch below.
            if (device.snmpConfigId.equals(String.valueOf(-1))) {
                for (SnmpSetting item : AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSnmpConfig().snmpSettings) {
                    // The previous attempt's session is closed before it is replaced, so at most
                    // one session is open while the list is walked.
                    if (request != null) {
                        request.closeSession();
                    }
                    request = snmpCore.getNewRequest(device, item);

                    // The flag is false only for combined V2c_V1 settings. Those get a second,
                    // V1-only attempt in the loop below, which passes true.
                    if (snmpCore.checkDeviceIsReachable(device, request, request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue(), this.jobId)) {
                        isReachable = true;
                        device.snmpConfigId = ((SnmpSetting) request.getConfig()).getSnmpConfigId();
                        break;
                    }
                }
                // Second pass, only when nothing answered: each combined V2c_V1 setting is tried
                // again with its version set to V1. setVersion is called on a new SnmpSetting
                // built from the item, not on the configured item itself.
                if (!isReachable) {
                    for (SnmpSetting item : AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSnmpConfig().snmpSettings) {

                        if (item.getVersion() == SnmpVersionEnum.V2c_V1.getValue()) {
                            // Now check item Version 1
                            alterantiveConfig = new SnmpSetting(item);
                            alterantiveConfig.setVersion(SnmpVersionEnum.V1.getValue());
                            if (request != null) {
                                request.closeSession();
                            }
                            request = snmpCore.getNewRequest(device, alterantiveConfig);
                            if (snmpCore.checkDeviceIsReachable(device, request, true, this.jobId)) {
                                isReachable = true;
                                // The id comes from the V1 setting built from the configured item,
                                // and alterantiveConfig stays set so the write step at the end
                                // uses the same V1 setting.
                                device.snmpConfigId = ((SnmpSetting) request.getConfig()).getSnmpConfigId();

                                break;
                            }
                            // Cleared after a failed attempt so that a non-null alterantiveConfig
                            // later means "the V1 fallback is the setting that worked".
                            alterantiveConfig = null;
                        }
                    }
                }
                // No setting answered. The run ends quietly: device.isReachable is not changed and
                // no offline status is written.
                if (!isReachable) {
                    return;
                }
            } else {
                // Check Device directly

                request = snmpCore.getNewRequest(device);

                if (!snmpCore.checkDeviceIsReachable(device, request, request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue(), this.jobId)) {
                    // Same fallback as the loop: a combined V2c_V1 setting that gets no answer is
                    // retried once as plain V1. Any other version that gets no answer ends the
                    // run.
                    if (request.getConfig().getVersion() == SnmpVersionEnum.V2c_V1.getValue()) {
                        // Now check item Version 1
                        alterantiveConfig = new SnmpSetting((SnmpSetting) request.getConfig());
                        alterantiveConfig.setVersion(SnmpVersionEnum.V1.getValue());
                        if (request != null) {
                            request.closeSession();
                        }
                        request = snmpCore.getNewRequest(device, alterantiveConfig);
                        if (!snmpCore.checkDeviceIsReachable(device, request, true, this.jobId)) {
                            return;
                        }
                    } else {
                        return;
                    }
                }
            }

            // The phase-2 timeout is set only after the reachability check, so that check runs
            // with the setting's normal timeout and only the later data requests use the phase-2
            // value.
            if (((SnmpSetting) request.getConfig()).isUsePhase2Timeout()) {
                request.setTimeout(((SnmpSetting) request.getConfig()).getSnmpPhase2Timeout());
            }

            // validateMac checks every device. validateMacExists checks only devices that already
            // have a MAC address, so a device with none is not rejected. A failed check ends the
            // run without marking the device.
            if (device.updateOptions.validateMac && !snmpCore.validateDevice(device, request)) {
                return;
            }

            if (device.updateOptions.validateMacExists && !StringUtils.isNullOrEmpty(device.macAddress)) {
                if (!snmpCore.validateDevice(device, request)) {
                    return;
                }
            }

            // Type and index are read when the type option is set, or when the stored identity
            // looks incomplete: manufacturer "LINUX" (any case), empty manufacturer, empty model,
            // or model "mfp" (any case). The empty-model test comes before equalsIgnoreCase, so a
            // null model never reaches that call.
            if (device.updateOptions.type) {
                snmpCore.getDeviceTypeAndIndex(device, request);
            } else //noinspection ConstantConditions
                if (StringUtils.isEqualTextCI(device.manufacturer, "LINUX")) {
                    snmpCore.getDeviceTypeAndIndex(device, request);
                } else //noinspection ConstantConditions
                    if (StringUtils.isNullOrEmpty(device.manufacturer)) {
                        snmpCore.getDeviceTypeAndIndex(device, request);
                    } else //noinspection ConstantConditions
                        if (StringUtils.isNullOrEmpty(device.model)) {
                            snmpCore.getDeviceTypeAndIndex(device, request);
                        } else //noinspection ConstantConditions
                            if (device.model.equalsIgnoreCase("mfp")) {
                                snmpCore.getDeviceTypeAndIndex(device, request);
                            }

            // Devices of type KyoLocalAgent get only counters and status and then return, so none
            // of the later steps run for them and device.isReachable is not set by this run.
            if (device.deviceType == DeviceTypes.KyoLocalAgent.getValue())
            {

                try {
                    if (device.updateOptions.counters && device.isPrinter()) {
                        snmpCore.getKyoLocalAgentCounterData(device, request);
                    }
                } catch (SnmpException e) {
                    // Pattern used by most steps below: a timeout is rethrown to the outer catch,
                    // which marks the device unreachable and ends the run. Any other SnmpException
                    // is logged against the device and the next step still runs.
                    if (e.getCause() instanceof TimeoutException) {
                        // Escalate Timeout SnmpException to higher level to take appropriate actions
                        throw e;
                    }

                    AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                }

                try {
                    if (device.updateOptions.status && device.isPrinter()) {
                        snmpCore.getKyoLocalAgentStatus(device, request);
                    }
                } catch (SnmpException e) {
                    if (e.getCause() instanceof TimeoutException) {
                        // Escalate Timeout SnmpException to higher level to take appropriate actions
                        throw e;
                    }

                    AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                }

                return;
            }

            try {
                if (device.isPrinter()) {
                    // Runs before the description and printer-information steps, so those later
                    // reads happen after the encoding has been fetched into the device.
                    snmpCore.getPrintDeviceEncoding(device, request);
                }
            } catch (SnmpException e) {
                if (e.getCause() instanceof TimeoutException) {
                    // Escalate Timeout SnmpException to higher level to take appropriate actions
                    throw e;
                }

                AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
            }

            try {
                // Skipped when the device type is still Unknown, for example when type detection
                // above found nothing or was not run.
                if (device.updateOptions.description && device.deviceType != DeviceTypes.Unknown.getValue()) {
                    snmpCore.getDeviceInformations(device, request);
                }
            } catch (SnmpException e) {
                if (e.getCause() instanceof TimeoutException) {
                    // Escalate Timeout SnmpException to higher level to take appropriate actions
                    throw e;
                }

                AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
            }

            try {
                if (device.updateOptions.printerDescription && device.isPrinter()) {

                    // A printer with no deviceId is looked up by MAC address among the stored
                    // devices. On a match, the stored identity is copied onto the device and the
                    // run ends here, so no counters, toners or status are read and
                    // device.isReachable is not set.
                    if (StringUtils.isNullOrEmpty(device.deviceId)) {
                        // Look up a known device by its MAC address
                        try {
                            NetworkDevice DBDevice = AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).getDeviceByMac(device.macAddress);
                            if (DBDevice != null) {
                                if (!StringUtils.isNullOrEmpty(DBDevice.cmanufacturer)) {
                                    // The chained assignment sets both manufacturer and
                                    // cmanufacturer, so the stored value wins over whatever SNMP
                                    // reported. The same is done for the model below.
                                    device.manufacturer = device.cmanufacturer = DBDevice.cmanufacturer;
                                }
                                if (!StringUtils.isNullOrEmpty(DBDevice.cmodel)) {
                                    device.model = device.cmodel = DBDevice.cmodel;
                                }

                                if (!StringUtils.isNullOrEmpty(DBDevice.name)) {
                                    device.name = DBDevice.name;
                                }

                                // Copied even when the stored value is empty, unlike the fields
                                // above, which are only taken when present.
                                device.snmpConfigId = DBDevice.snmpConfigId;

                                // The scan log is used when one exists; otherwise the message goes
                                // to this worker's SNMP log.
                                if (LogHandler.getHandler(LogManager.logger).logScan != null) {
                                    LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().knownPrinterFound,
                                                                                                        device.name,
                                                                                                        device.ipAddress,
                                                                                                        device.manufacturer,
                                                                                                        device.model));
                                } else {
                                    snmpLog.info(String.format(ThreadLocalizer.getRestLocalizer().knownPrinterFound,
                                                               device.name,
                                                               device.ipAddress,
                                                               device.manufacturer,
                                                               device.model));
                                }
                                return;
                            }
                        } catch (Exception e) {
                            // A failed lookup is only logged. Control then falls through to the
                            // normal printer-information read below.
                            AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                        }
                    }

                    snmpCore.getPrintDeviceInformations(device, request);
                }
            } catch (SnmpException e) {
                if (e.getCause() instanceof TimeoutException) {
                    // Escalate Timeout SnmpException to higher level to take appropriate actions
                    throw e;
                }

                AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
            }

            // SNMP Data Injecting
            if (RuntimeUtils.getInstance().enableSNMPDataInjecting) {
                try {
                    if (device.updateOptions.toners && device.isPrinter()) {
                        snmpCore.getDeviceToners(device, request);
                    }
                } catch (SnmpException e) {
                    if (e.getCause() instanceof TimeoutException) {
                        // Escalate Timeout SnmpException to higher level to take appropriate actions
                        throw e;
                    }

                    AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                    // Warning flags are combined with OR, so several failed steps in one run leave
                    // several bits set, one per TrackingWarningFlags value.
                    device.trackingWarningFlags |= TrackingWarningFlags.Toners.getValue();
                }

                if (new DeviceUnitTest().runUnitTest(device)) {
                    device.isReachable = true;
                    return;
                }
            }

            try {
                if (device.updateOptions.covers && device.isPrinter()) {
                    snmpCore.getDeviceCovers(device, request);
                }
            } catch (SnmpException e) {
                // Unlike most steps, a cover timeout does not end the run: it is only logged, and
                // neither a warning flag nor the offline status is set.
                if (e.getCause() instanceof TimeoutException) {
                    // Cover timeouts are only logged, not escalated
                    snmpLog.warning(String.format("Timeout during Snmp cover update request for Device: %s", device.getDeviceLogEntry()));
                } else {
                    AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                    device.trackingWarningFlags |= TrackingWarningFlags.Covers.getValue();
                }
            }

            try {
                if (device.updateOptions.coverStatus && device.isPrinter()) {
                    // When no covers are known and the tracking configuration allows it, the
                    // covers are read again first, so the status read runs after a fresh attempt
                    // to fill the cover list.
                    if (device.printDevice.covers.size() == 0 && ConfigManager.getCurrentConfig().getTrackingConfig().isRefetchMissingCovers()) {
                        snmpCore.getDeviceCovers(device, request);
                    }
                    snmpCore.getDeviceCoversStatus(device, request);
                }
            } catch (SnmpException e) {
                if (e.getCause() instanceof TimeoutException) {
                    // Cover state timeouts are only logged, not escalated
                    snmpLog.warning(String.format("Timeout during Snmp coverStatus update request for Device: %s", device.getDeviceLogEntry()));
                } else {
                    AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                    device.trackingWarningFlags |= TrackingWarningFlags.CoverStates.getValue();
                }
            }

            try {
                if (device.updateOptions.counters && device.isPrinter()) {
                    snmpCore.getDevicePrintCounters(device, request, false);
                }
            } catch (SnmpException e) {
                if (e.getCause() instanceof TimeoutException) {
                    // Escalate Timeout SnmpException to higher level to take appropriate actions
                    throw e;
                }

                AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                device.trackingWarningFlags |= TrackingWarningFlags.Counters.getValue();
            }

            try {
                if (device.updateOptions.toners && device.isPrinter()) {
                    snmpCore.getDeviceToners(device, request);
                }
            } catch (SnmpException e) {
                if (e.getCause() instanceof TimeoutException) {
                    // Escalate Timeout SnmpException to higher level to take appropriate actions
                    throw e;
                }

                AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                device.trackingWarningFlags |= TrackingWarningFlags.Toners.getValue();
            }

            try {
                if (device.updateOptions.console && device.isPrinter()) {
                    snmpCore.getDeviceConsole(device, request);
                }
            } catch (SnmpException e) {
                if (e.getCause() instanceof TimeoutException) {
                    // Escalate Timeout SnmpException to higher level to take appropriate actions
                    throw e;
                }

                AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                device.trackingWarningFlags |= TrackingWarningFlags.Console.getValue();
            }

            try {
                // With the alerts option off and alert tracking disabled, a printer that still
                // holds alerts has them replaced through updateAlerts by a new DeviceAlertList
                // built from the device. The log message describes this as cleaning all existing
                // alerts.
                if (device.updateOptions.alerts) {
                    if (device.isPrinter()) {
                        snmpCore.getDeviceAlerts(device, request);
                    }
                } else if (!ConfigManager.getCurrentConfig().getTrackingConfig().isTrackAlerts() && device.isPrinter()) {
                    if (device.printDevice.alerts.size() > 0) {
                        snmpLog.warning("Tracking of Alerts is disabled for Device: " + device.deviceId + ". Cleaning all existing allerts");
                        DeviceAlertList currentAlertList = new DeviceAlertList(device);
                        device.printDevice.alerts.updateAlerts(currentAlertList, ConfigManager.getCurrentConfig().getAgentId(), request, false, null, snmpCore.getSnmpLog());
                    }
                }
            } catch (SnmpException e) {
                if (e.getCause() instanceof TimeoutException) {
                    // Escalate Timeout SnmpException to higher level to take appropriate actions
                    throw e;
                }

                AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                device.trackingWarningFlags |= TrackingWarningFlags.Alerts.getValue();
            }

            try {
                if (device.updateOptions.tonerLevels && device.isPrinter()) {
                    // Toners are read again when none are known, or when fewer colored toners are
                    // known than process plus spot colors, and only if the configuration allows
                    // it. Example: 4 process colors and 1 spot color need 5; if 3 colored toners
                    // are known, 3 < 5 triggers a re-read before the levels are fetched.
                    if ((device.printDevice.toners.size() == 0 || device.printDevice.toners.getByTypeSet(Toner.coloredTonerSet).size() < (device.printDevice.numberOfProcessColors + device.printDevice.numberOfSpotColors))
                            && ConfigManager.getCurrentConfig().getTrackingConfig().isRefetchMissingSupplies()) {
                        snmpCore.getDeviceToners(device, request);
                    }
                    snmpCore.getDeviceTonersLevels(device, request);
                }
            } catch (SnmpException e) {
                if (e.getCause() instanceof TimeoutException) {
                    // Escalate Timeout SnmpException to higher level to take appropriate actions
                    throw e;
                }

                AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                device.trackingWarningFlags |= TrackingWarningFlags.TonerLevels.getValue();
            }

            try {
                if (device.updateOptions.status && device.isPrinter()) {
                    snmpCore.getDeviceStatus(device, request);

                }
            } catch (SnmpException e) {
                if (e.getCause() instanceof TimeoutException) {
                    // Escalate Timeout SnmpException to higher level to take appropriate actions
                    throw e;
                }

                AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                device.trackingWarningFlags |= TrackingWarningFlags.Status.getValue();
            }

            try {
                // When status is requested but toner levels are not, only the toners reported as
                // inconsistent have their levels read, after the status step has run.
                if (device.updateOptions.status && !device.updateOptions.tonerLevels && device.isPrinter()) {
                    snmpCore.getDeviceTonersLevels(device, request, device.printDevice.toners.getInconsistent());
                }
            } catch (SnmpException e) {
                if (e.getCause() instanceof TimeoutException) {
                    // Escalate Timeout SnmpException to higher level to take appropriate actions
                    throw e;
                }

                AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
            }

            try {
                if (device.updateOptions.inputTrays && device.isPrinter()) {
                    snmpCore.getDeviceInputTrays(device, request);
                }
            } catch (SnmpException e) {
                // A lost session is answered with a new request built from the device, stored in
                // the field, so the following steps use it. The failure is still logged and
                // flagged, as in the plain error branch.
                if (e.getCause() instanceof TimeoutException) {
                    // Escalate Timeout SnmpException to higher level to take appropriate actions
                    throw e;
                } else //noinspection ConstantConditions
                    if (e.getMessage().equals("The Session has not been established.")) {
                        // Create new Request
                        request = snmpCore.getNewRequest(device);

                        AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                        device.trackingWarningFlags |= TrackingWarningFlags.InputTrays.getValue();
                    } else {
                        AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                        device.trackingWarningFlags |= TrackingWarningFlags.InputTrays.getValue();
                    }
            }

            try {
                if (device.updateOptions.inputtrayLevels && device.isPrinter()) {
                    // As with covers, trays are read again when none are known and the
                    // configuration allows it, before their levels are read. The output trays
                    // below follow the same rule.
                    if (device.printDevice.inputTrays.size() == 0 && ConfigManager.getCurrentConfig().getTrackingConfig().isRefetchMissingTrays()) {
                        snmpCore.getDeviceInputTrays(device, request);
                    }
                    snmpCore.getDeviceInputTraysLevels(device, request);
                }
            } catch (SnmpException e) {
                if (e.getCause() instanceof TimeoutException) {
                    // Escalate Timeout SnmpException to higher level to take appropriate actions
                    throw e;
                } else //noinspection ConstantConditions
                    if (e.getMessage().equals("The Session has not been established.")) {
                        // Create new Request
                        request = snmpCore.getNewRequest(device);

                        AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                        device.trackingWarningFlags |= TrackingWarningFlags.InputTrayLevels.getValue();
                    } else {
                        AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                        device.trackingWarningFlags |= TrackingWarningFlags.InputTrayLevels.getValue();
                    }
            }

            try {
                if (device.updateOptions.outputTrays && device.isPrinter()) {
                    snmpCore.getDeviceOutputTrays(device, request);
                }
            } catch (SnmpException e) {
                if (e.getCause() instanceof TimeoutException) {
                    // Escalate Timeout SnmpException to higher level to take appropriate actions
                    throw e;
                } else //noinspection ConstantConditions
                    if (e.getMessage().equals("The Session has not been established.")) {
                        // Create new Request
                        request = snmpCore.getNewRequest(device);

                        AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                        device.trackingWarningFlags |= TrackingWarningFlags.OutputTrays.getValue();
                    } else {
                        AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                        device.trackingWarningFlags |= TrackingWarningFlags.OutputTrays.getValue();
                    }
            }

            try {
                if (device.updateOptions.outputtrayLevels && device.isPrinter()) {
                    if (device.printDevice.outputTrays.size() == 0 && ConfigManager.getCurrentConfig().getTrackingConfig().isRefetchMissingTrays()) {
                        snmpCore.getDeviceOutputTrays(device, request);
                    }
                    snmpCore.getDeviceOutputTraysLevels(device, request);
                }
            } catch (SnmpException e) {
                if (e.getCause() instanceof TimeoutException) {
                    // Escalate Timeout SnmpException to higher level to take appropriate actions
                    throw e;
                } else //noinspection ConstantConditions
                    if (e.getMessage().equals("The Session has not been established.")) {
                        // Create new Request
                        request = snmpCore.getNewRequest(device);

                        AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                        device.trackingWarningFlags |= TrackingWarningFlags.OutputTrayLevels.getValue();
                    } else {
                        AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                        device.trackingWarningFlags |= TrackingWarningFlags.OutputTrayLevels.getValue();
                    }
            }

            try {
                if (device.updateOptions.client && device.isPrinter()) {
                    snmpCore.getSequiMeVersion(device, request);
                }
            } catch (SnmpException e) {
                if (e.getCause() instanceof TimeoutException) {
                    // Client timeouts are only logged, not escalated
                    snmpLog.warning(String.format("Timeout during Snmp client update request for Device: %s", device.getDeviceLogEntry()));
                } else {
                    AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                }
            }

            try {
                if (device.updateOptions.setManagement && device.isPrinter()) {
                    // The read session is closed and a write request is opened. When the V1
                    // fallback was the setting that answered, that same V1 setting is used for the
                    // write.
                    if (request != null) {
                        request.closeSession();
                    }
                    if (alterantiveConfig != null) {
                        // Use alternative Config
                        request = snmpCore.getNewWriteRequest(device, alterantiveConfig);
                    } else {
                        request = snmpCore.getNewWriteRequest(device);
                    }
                    snmpCore.setManagementData(device, request);
                }
            } catch (SnmpException e) {
                if (e.getCause() instanceof TimeoutException) {
                    // Escalate Timeout Snmp Exception to higher level to take appropriate actions
                    throw e;
                }
                AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
            }

            // Reached only when every step either succeeded or failed with a non-timeout error
            // that was logged and flagged.
            device.isReachable = true;

        } catch (LoggedUnknownHostException e) {
            // Unlike the plain UnknownHostException case below, nothing is logged here; the device
            // is only marked unreachable.
            device.isReachable = false;
        } catch (UnknownHostException e) {
            snmpLog.severe(String.format("Hostname %s of device: %s is unknown", device.hostName, device.getDeviceLogEntry()));
            device.isReachable = false;
        } catch (SnmpException e) {
            // A timeout rethrown by any step ends up here. The device is marked unreachable and,
            // for printers, both the device status and the printer status are set to offline.
            if (e.getCause() instanceof TimeoutException) {
                snmpLog.warning(String.format("SNMP JobId: %d Device: %s Timeout during Snmp Requests.", this.jobId, device.getDeviceLogEntry()));

                device.isReachable = false;
                //update Status
                if (device.isPrinter()) {
                    device.printDevice.deviceStatus = DeviceStatus.offline.getValue();
                    device.printDevice.printerStatus = PrinterStatus.offline.getValue();

                }
            } else if (e.getCause() instanceof MacValidateException) {
                // MAC validation problems are logged as severe only when the validation itself
                // failed; otherwise they are logged as a warning. device.isReachable is not
                // changed.
                if (((MacValidateException) e.getCause()).isValidationFailed()) {
                    snmpLog.severe(e.getMessage());
                } else {
                    snmpLog.warning(e.getMessage());
                }
            } else {
                snmpLog.severe(String.format("Snmp Error during function: %s for Device: %s", functionName, device.getDeviceLogEntry()));
                AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, true);
            }
        } catch (XMLStreamException | IOException e) {
            // The log message attributes these errors to loading the device definition; the
            // device's reachability is left unchanged.
            snmpLog.severe(String.format("Unable to load DeviceDefinition for Device: %s", device.getDeviceLogEntry()));
            AgentErrorHandler.handleException(e);
        } catch (InterruptedException e) {
            snmpLog.severe(String.format("Staled Snmp Thread JobId: %d interrupted for Device: %s", this.jobId, device.getDeviceLogEntry()));
            AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
        } catch (Exception e) {
            AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
        } finally {
            // The latch is counted down before the session is closed, so a waiting caller may
            // resume while this worker is still closing its session and writing its last log
            // lines.
            countDown.countDown();
            if (request != null) {
                try {
                    // Errors while closing are only logged, so the end-of-update message below is
                    // still written.
                    request.closeSession();
                } catch (Exception e) {
                    ErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e);
                }
            }
            snmpLog.fine(String.format("End SNMP Update Device: %s", device.getDeviceLogEntry()));
            // A count of zero means the latch has been counted down by every worker, so the end of
            // the whole job is logged.
            if (countDown.getCount() == 0) {
                snmpLog.fine(String.format("SNMP Update Job with JobId: %d finished", this.jobId));
            }
        }
    }
}
