/*
 * Holds system-wide settings: log levels and log-file limits, the syslog target, device loading
 * options, three daily task schedules, and relative folder names that are resolved into absolute
 * directories. Most folder getters join the base data path, an optional "/agentId" level and the
 * folder name, then make the result absolute. initDirectories walks those getters to create the
 * tree. Nearly every getter and setter locks on the instance. The XML mapping writes only the
 * properties named in propOrder, while folder and schedule getters are marked transient.
 * buildChangesList and syncPropertyChanges hand this instance and another SystemConfig to
 * ObjectChangesList.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.common.configuration.ISystemConfig;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;

import java.io.File;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element order in XML output. Jackson's ignoreUnknown lets JSON that carries
 * fields this class lacks still load.
 */
@XmlRootElement()
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlType(propOrder = { "agentId", "smtpDebug", "skipEcho", "writeDeviceStatus", "deviceStatusPath", "threadedDeviceLoad", "historyDays", "maxLoadingThreads",
        "maxLevelHistoryDeep", "logLevel", "logLevelScheduler", "logLevelSNMP", "logLevelSync", "logLevelPerformance", "logLevelInterface",
        "maxLogfileSize", "maxLogfiles", "maxSyncLogfileSize", "maxSyncLogfiles", "enableSyslogTarget", "syslogServer", "syslogServerPort",
        "syslogMessageHost", "syslogFacility", "syslogMailFacility", "syslogMessageFormat", "enableAuthLog" })
public class SystemConfig extends LockedConfig implements ISystemConfig {
    // When non-empty, it adds one directory level under baseDataPath for every path that goes
    // through getBaseDataPath.
    protected String agentId;
    // Stored with an "Agent:" prefix by setSystemId and marked transient, so it is not written to
    // XML.
    private String systemId;
    // The three schedules are built by initIntervalConfigs in both constructors. Their getters are
    // XML-transient, so a loaded instance keeps the schedules its constructor built.
    private TaskIntervalConfig garbageCollectorIntervalConfig;
    private TaskIntervalConfig updateCheckIntervalConfig;
    private TaskIntervalConfig updateReCheckIntervalConfig;

    // Returns the constant version number 4 for this configuration type.
    protected int currentVersion() {
        return 4;
    }

    // agentId is still null here, so getBaseDataPath returns baseDataPath alone until an agent id
    // is set.
    public SystemConfig(String baseDataPath) {
        this.baseDataPath = baseDataPath;
        initIntervalConfigs();
    }

    // No-argument constructor of the kind JAXB needs to create instances. baseDataPath stays null
    // until setBaseDataPath, and string concatenation would then build paths beginning with
    // "null", such as "null/db".
    protected SystemConfig() {
        initIntervalConfigs();
    }

    // Builds three daily schedules. Garbage collection runs at 01:25, and the two update checks
    // get randomized times so separate instances do not all fire at the same minute.
    private void initIntervalConfigs() {
        garbageCollectorIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
        garbageCollectorIntervalConfig.setDays(true);
        garbageCollectorIntervalConfig.setHours(false);
        garbageCollectorIntervalConfig.setHour(1, true);
        garbageCollectorIntervalConfig.runMinute = 25;

        // The 02:00 values set here are followed by a randomized start time computed below.
        updateCheckIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
        updateCheckIntervalConfig.setDays(true);
        updateCheckIntervalConfig.setHours(false);
        updateCheckIntervalConfig.setHour(2, true);
        updateCheckIntervalConfig.runMinute = 0;

        // nextInt(1, 180) excludes its upper bound, so the offset is 1 to 179 minutes. Starting
        // from 03:00, the run time falls between 03:01 and 05:59, and never leaves the current
        // day.
        int randomMinutes = ThreadLocalRandom.current().nextInt(1, 180);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 3);
        calendar.set(Calendar.MINUTE, 0);
        // Calendar.add carries minutes into hours. For example, an offset of 95 gives 04:35, which
        // becomes hour 4 and runMinute 35.
        calendar.add(Calendar.MINUTE, randomMinutes);
        updateCheckIntervalConfig.setHours(false);
        updateCheckIntervalConfig.setHour(calendar.get(Calendar.HOUR_OF_DAY), true);
        updateCheckIntervalConfig.runMinute = calendar.get(Calendar.MINUTE);

        updateReCheckIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
        updateReCheckIntervalConfig.setDays(true);
        updateReCheckIntervalConfig.setHours(false);
        updateReCheckIntervalConfig.setHour(12, true);
        updateReCheckIntervalConfig.runMinute = 0;

        // The offset is 10 to 119 minutes added to 12:00, so the recheck runs between 12:10 and
        // 13:59. For example, 75 gives 13:15.
        int randomRecheckMinutes = ThreadLocalRandom.current().nextInt(10, 120);
        Calendar recheckCalendar = Calendar.getInstance();
        recheckCalendar.set(Calendar.HOUR_OF_DAY, 12);
        recheckCalendar.set(Calendar.MINUTE, 0);
        recheckCalendar.add(Calendar.MINUTE, randomRecheckMinutes);
        updateReCheckIntervalConfig.setHours(false);
        updateReCheckIntervalConfig.setHour(recheckCalendar.get(Calendar.HOUR_OF_DAY), true);
        updateReCheckIntervalConfig.runMinute = recheckCalendar.get(Calendar.MINUTE);
    }

    // Defaults use java.util.logging Level names, so "INFO" is the starting value for every log
    // level field.
    @ObjectPropertyChange
    private String logLevel = Level.INFO.getName();

    @ObjectPropertyChange
    private String logLevelScheduler = Level.INFO.getName();

    @ObjectPropertyChange
    private String logLevelSNMP = Level.INFO.getName();

    @ObjectPropertyChange
    private String logLevelSync = Level.INFO.getName();

    @ObjectPropertyChange
    private String logLevelPerformance = Level.INFO.getName();
    @ObjectPropertyChange
    private int maxLogfileSize = 10242880;

    @ObjectPropertyChange
    private int maxLogfiles = 5;
    @ObjectPropertyChange
    private int maxSyncLogfileSize = 10242880;

    @ObjectPropertyChange
    private int maxSyncLogfiles = 5;

    /**
     * log the smtp protocol
     */
    @ObjectPropertyChange
    private boolean smtpDebug = false;

    @ObjectPropertyChange
    protected boolean writeDeviceStatus = false;

    @ObjectPropertyChange
    private String deviceStatusPath;
    @ObjectPropertyChange
    private boolean threadedDeviceLoad = true;
    @ObjectPropertyChange
    private int historyDays = 1825;
    @ObjectPropertyChange
    private int maxLoadingThreads = 25;
    @ObjectPropertyChange
    private int maxLevelHistoryDeep = 0;

    @ObjectPropertyChange
    private boolean enableAuthLog = false;

    @ObjectPropertyChange
    private boolean enableSyslogTarget = false;

    // Defaults point at the loopback address and the standard syslog port 514. enableSyslogTarget
    // starts false.
    @ObjectPropertyChange
    private String syslogServer = "127.0.0.1";

    @ObjectPropertyChange
    private int syslogServerPort = 514;

    @ObjectPropertyChange
    private String syslogMessageHost = "";

    @ObjectPropertyChange
    private String syslogFacility = "USER";

    @ObjectPropertyChange
    private String syslogMailFacility = "MAIL";

    // Uses positional format arguments 3 to 6 plus %n for the line separator. What those arguments
    // hold depends on the code that formats each record.
    @ObjectPropertyChange
    private String syslogMessageFormat = "[%4$s][%3$s] - %5$s %6$s%n";

    /**
     * discard receiving echo responses
     */
    @ObjectPropertyChange
    private boolean skipEcho = false;

    // Root for most folders and not part of the XML property order. It can be relative, in which
    // case getAbsolutePath resolves it against the process working directory.
    protected String baseDataPath;

    // Each folder name starts with "/" because getters append it to the base string with no
    // separator. A value set without the slash would fuse with the base: "/data" plus "db" gives
    // "/datadb".
    private String publicMibFilePath = "/mibs";
    protected String deviceDefinitionPath = "/devicedefs";
    private String deviceListsPath = "/scans";
    private String embeddedDbPath = "/db";
    private String ddlPath = "/ddl";
    private String alertSetsPath = "/alertsets";
    private String alertFilterPath = "/alertfilters";
    private String logFilesPath = "/log";
    private String authLogFilesPath = "/authlog";
    private String configPath = "/config";
    private String certPath = "/certs";
    private String brandingPath = "/branding";
    private String templatePath = "/templates";

    private String customTplPath = "/customtpls";
    private String mibWalkPath = "/mibwalks";
    private String tempPath = "/temp";
    private String notificationPath = "/notifications";
    // Nested under the notifications folder, so initDirectories creates notifications first.
    private String ticketPath = "/notifications/tickets";
    private String ctxCachePath = "/ctxCache";
    private String backupPath = "/backups";

    private String trackdataPath = "/taskTrack";

    @XmlElement()
    public synchronized String getAgentId() {
        return agentId;
    }

    public synchronized void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    // Example: base "/data" and agent id "a1" give "/data/a1/db". With no agent id the result is
    // "/data/db".
    @XmlTransient()
    public synchronized String getEmbeddedDbPath() {
        return new File(getBaseDataPath() + embeddedDbPath).getAbsolutePath().toString();
    }

    public synchronized void setEmbeddedDbPath(String embeddedDbPath) {
        this.embeddedDbPath = embeddedDbPath;

    }

    @XmlTransient()
    public synchronized String getTempPath() {
        return new File(getBaseDataPath() + tempPath).getAbsolutePath().toString();
    }

    public synchronized void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    @XmlTransient()
    public synchronized String getBackupPath() {
        return new File(getBaseDataPath() + backupPath).getAbsolutePath().toString();
    }

    public synchronized void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }

    public synchronized String getLogLevel() {
        return logLevel;
    }

    public synchronized void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public synchronized void setLogLevelSync(String logLevelSync) {
        this.logLevelSync = logLevelSync;
    }

    public synchronized String getLogLevelSync() {
        return logLevelSync;
    }

    public synchronized void setLogLevelPerformance(String logLevelPerformance) {
        this.logLevelPerformance = logLevelPerformance;
    }

    public synchronized String getLogLevelPerformance() {
        return logLevelPerformance;
    }

    public synchronized String getLogLevelSNMP() {
        return logLevelSNMP;
    }

    public synchronized void setLogLevelSNMP(String logLevelSNMP) {
        this.logLevelSNMP = logLevelSNMP;
    }

    @Override
    public synchronized int getMaxLogfileSize() {
        return maxLogfileSize;
    }

    public synchronized void setMaxLogfileSize(int maxLogfileSize) {
        this.maxLogfileSize = maxLogfileSize;
    }

    @Override
    public synchronized int getMaxLogfiles() {
        return maxLogfiles;
    }

    public synchronized void setMaxLogfiles(int maxLogfiles) {
        this.maxLogfiles = maxLogfiles;
    }

    @Override
    @XmlTransient()
    public synchronized String getLogFilesPath() {
        return new File(getBaseDataPath() + logFilesPath).getAbsolutePath().toString();
    }

    public synchronized void setLogFilesPath(String logFilesPath) {
        this.logFilesPath = logFilesPath;
    }

    @XmlTransient()
    public synchronized String getAuthLogFilesPath() {
        return new File(getBaseDataPath() + authLogFilesPath).getAbsolutePath().toString();
    }

    public synchronized void setAuthLogFilesPath(String authLogFilesPath) {
        this.authLogFilesPath = authLogFilesPath;
    }

    @XmlTransient()
    public synchronized String getConfigPath() {
        return new File(getBaseDataPath() + configPath).getAbsolutePath().toString();
    }

    public synchronized void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    @XmlTransient()
    public synchronized String getCertPath() {
        return new File(getBaseDataPath() + certPath).getAbsolutePath().toString();
    }

    public synchronized void setCertPath(String certPath) {
        this.certPath = certPath;
    }

    public synchronized String getLogLevelScheduler() {
        return logLevelScheduler;
    }

    public synchronized void setLogLevelScheduler(String logLevelScheduler) {
        this.logLevelScheduler = logLevelScheduler;
    }

    @XmlTransient()
    public synchronized String getDdlPath() {
        return new File(getBaseDataPath() + ddlPath).getAbsolutePath().toString();
    }

    public synchronized void setDdlPath(String ddlPath) {
        this.ddlPath = ddlPath;
    }

    @XmlTransient()
    public synchronized String getTemplatePath() {
        return new File(getBaseDataPath() + templatePath).getAbsolutePath().toString();
    }

    @XmlTransient()
    public synchronized String getCustomTplPath() {
        return new File(getBaseDataPath() + customTplPath).getAbsolutePath().toString();
    }

    public synchronized void setMibWalkPath(String mibWalkPath) {
        this.mibWalkPath = mibWalkPath;

    }

    @XmlTransient()
    public synchronized String getMibWalkPath() {
        return new File(getBaseDataPath() + mibWalkPath).getAbsolutePath().toString();
    }

    public synchronized void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    // A null or empty agentId yields "", which places every folder directly under baseDataPath.
    @XmlTransient()
    private synchronized String getAgentPath() {
        if (!StringUtils.isNullOrEmpty(agentId)) {
            return "/" + agentId;
        }
        return "";
    }

    // Resolved against the working directory, not the base data path or the agent folder.
    // java.io.File collapses the doubled separator in ".//mibs", and getPath keeps the result
    // relative.
    @XmlTransient()
    public synchronized String getPublicMibFilePath() {
        return new File("./" + publicMibFilePath).getPath().toString();
    }

    public synchronized void setPublicMibFilePath(String publicMibFilePath) {
        this.publicMibFilePath = publicMibFilePath;
    }

    // Uses the raw baseDataPath without the agent level, so every agent id resolves to the same
    // device definitions folder.
    @XmlTransient()
    public synchronized String getDeviceDefinitionPath() {
        return new File(baseDataPath + deviceDefinitionPath).getAbsolutePath().toString();
    }

    public void setDeviceDefinitionPath(String deviceDefinitionPath) {
        this.deviceDefinitionPath = deviceDefinitionPath;
    }

    @XmlTransient()
    public synchronized String getCtxCachePath() {
        return new File(getBaseDataPath() + ctxCachePath).getAbsolutePath().toString();
    }

    public void setCtxCachePath(String ctxCachePath) {
        this.ctxCachePath = ctxCachePath;
    }

    @XmlTransient()
    public synchronized String getDeviceListsPath() {
        return new File(getBaseDataPath() + deviceListsPath).getAbsolutePath().toString();
    }

    public synchronized void setDeviceListsPath(String deviceListsPath) {
        this.deviceListsPath = deviceListsPath;
    }

    // Built by plain string appending rather than through File, so the result inherits the
    // absolute notification path and gains "/attachments".
    public synchronized String getAttachmentPath() {
        return getNotificationPath() + "/attachments";
    }

    @XmlTransient()
    public synchronized String getNotificationPath() {
        return new File(getBaseDataPath() + notificationPath).getAbsolutePath().toString();
    }

    public synchronized void setNotificationPath(String notificationPath) {
        this.notificationPath = notificationPath;
    }

    @XmlTransient()
    public synchronized String getTicketPath() {
        return new File(getBaseDataPath() + ticketPath).getAbsolutePath().toString();
    }

    public synchronized void setTicketPath(String ticketPath) {
        this.ticketPath = ticketPath;
    }

    @XmlTransient()
    public synchronized String getAlertSetsPath() {
        return new File(getBaseDataPath() + alertSetsPath).getAbsolutePath().toString();
    }

    public synchronized void setAlertSetsPath(String alertSetsPath) {
        this.alertSetsPath = alertSetsPath;
    }

    @XmlTransient()
    public synchronized String getTrackdataPath() {
        return new File(getBaseDataPath() + trackdataPath).getAbsolutePath().toString();
    }

    public synchronized void setTrackdataPath(String trackdataPath) {
        this.trackdataPath = trackdataPath;
    }

    @XmlTransient()
    public synchronized String getAlertFilterPath() {
        return new File(getBaseDataPath() + alertFilterPath).getAbsolutePath().toString();
    }

    public synchronized void setAlertFilterPath(String alertFilterPath) {
        this.alertFilterPath = alertFilterPath;
    }

    public synchronized boolean isSmtpDebug() {
        return smtpDebug;
    }

    public synchronized void setSmtpDebug(boolean smtpDebug) {
        this.smtpDebug = smtpDebug;
    }

    public synchronized boolean isWriteDeviceStatus() {
        return writeDeviceStatus;
    }

    public synchronized void setWriteDeviceStatus(boolean writeDeviceStatus) {
        this.writeDeviceStatus = writeDeviceStatus;
    }

    // A null value falls back to "status" under the base and agent folder. A value that has been
    // set is returned exactly as stored, without being joined to the base.
    public synchronized String getDeviceStatusPath() {
        if (deviceStatusPath == null) {
            return new File(getBaseDataPath() + "/status").getAbsolutePath().toString();
        }
        return deviceStatusPath;
    }

    public synchronized void setDeviceStatusPath(String deviceStatusPath) {
        this.deviceStatusPath = deviceStatusPath;
    }

    // Every folder getter except device definitions, public MIB files and installer goes through
    // this method. A null base appears as the text "null".
    @XmlTransient()
    public synchronized String getBaseDataPath() {
        return baseDataPath + getAgentPath();
    }

    public synchronized void setBaseDataPath(String baseDataPath) {
        this.baseDataPath = baseDataPath;
    }

    public synchronized int getHistoryDays() {
        return historyDays;
    }

    public synchronized void setHistoryDays(int historyDays) {
        this.historyDays = historyDays;
    }

    @XmlTransient()
    public synchronized TaskIntervalConfig getGarbageCollectorIntervalConfig() {
        return garbageCollectorIntervalConfig;
    }

    public synchronized void setGarbageCollectorIntervalConfig(TaskIntervalConfig garbageCollectorIntervalConfig) {
        this.garbageCollectorIntervalConfig = garbageCollectorIntervalConfig;
    }

    @XmlTransient()
    public synchronized TaskIntervalConfig getUpdateCheckIntervalConfig() {
        return updateCheckIntervalConfig;
    }

    // The recheck schedule has no setter, so only initIntervalConfigs assigns it.
    @XmlTransient()
    public synchronized TaskIntervalConfig getUpdateReCheckIntervalConfig() {
        return updateReCheckIntervalConfig;
    }

    public synchronized void setUpdateCheckIntervalConfig(TaskIntervalConfig updateCheckIntervalConfig) {
        this.updateCheckIntervalConfig = updateCheckIntervalConfig;
    }

    public synchronized int getMaxLoadingThreads() {
        return maxLoadingThreads;
    }

    public synchronized void setMaxLoadingThreads(int maxLoadingThreads) {
        this.maxLoadingThreads = maxLoadingThreads;
    }

    // Builds the change list through ObjectChangesList, passing null, the other config, this
    // instance and the given name. The checked exceptions are those of reflective field access.
    public ObjectChangesList buildChangesList(SystemConfig config, String name) throws NoSuchFieldException, SecurityException,
            IllegalAccessException {
        return ObjectChangesList.buildChangesList(null, config, this, name);
    }

    // Both lists are queried with the fixed key "SystemConfig" before the other config and this
    // one are synchronized. beforeChanges and afterChanges are dereferenced, so neither may be
    // null. Returns this for chaining.
    public SystemConfig syncPropertyChanges(SystemConfig config, ObjectChangesList beforeChanges, ObjectChangesList afterChanges)
            throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
        ObjectChangesList.syncPropertyChanges(config, beforeChanges.getMaxChanges(null, "SystemConfig"), this,
                afterChanges.getMaxChanges(null, "SystemConfig"));
        return this;
    }

    public synchronized boolean isThreadedDeviceLoad() {
        return threadedDeviceLoad;
    }

    public synchronized void setThreadedDeviceLoad(boolean threadedDeviceLoad) {
        this.threadedDeviceLoad = threadedDeviceLoad;
    }

    public synchronized boolean isSkipEcho() {
        return skipEcho;
    }

    public synchronized void setSkipEcho(boolean skipEcho) {
        this.skipEcho = skipEcho;
    }

    public synchronized int getMaxLevelHistoryDeep() {
        return maxLevelHistoryDeep;
    }

    public synchronized void setMaxLevelHistoryDeep(int maxLevelHistoryDeep) {
        this.maxLevelHistoryDeep = maxLevelHistoryDeep;
    }

    /**
     * create directories
     *
     * @return true if directories successfully created or already exists
     */
    public boolean initDirectories() {
        // "true &" leaves the first result unchanged, and the non-short-circuit &= tries every
        // directory even after one fails. The method returns false if any single call reported
        // failure. Each parent is listed before its children: notifications before tickets and
        // attachments, custom templates before their subfolders.
        boolean allCreated = true & PathUtils.createDirectory(getConfigPath());
        allCreated &= PathUtils.createDirectory(getCertPath());
        allCreated &= PathUtils.createDirectory(getDeviceDefinitionPath());
        allCreated &= PathUtils.createDirectory(getCtxCachePath());
        allCreated &= PathUtils.createDirectory(getLogFilesPath());
        // The auth-log folder is created only while auth logging is enabled. Enabling it later
        // requires another call to create the folder.
        if (isEnableAuthLog()) {
            allCreated &= PathUtils.createDirectory(getAuthLogFilesPath());
        }
        allCreated &= PathUtils.createDirectory(getDdlPath());
        allCreated &= PathUtils.createDirectory(getDeviceListsPath());
        allCreated &= PathUtils.createDirectory(getPublicMibFilePath());
        allCreated &= PathUtils.createDirectory(getTemplatePath());
        allCreated &= PathUtils.createDirectory(getMibWalkPath());
        allCreated &= PathUtils.createDirectory(getTempPath());
        allCreated &= PathUtils.createDirectory((getNotificationPath()));
        allCreated &= PathUtils.createDirectory(getTicketPath());
        allCreated &= PathUtils.createDirectory(getAttachmentPath());
        allCreated &= PathUtils.createDirectory(getAlertSetsPath());
        allCreated &= PathUtils.createDirectory(getAlertFilterPath());
        allCreated &= PathUtils.createDirectory(getBackupPath());
        allCreated &= PathUtils.createDirectory(getTrackdataPath());
        allCreated &= PathUtils.createDirectory(getCustomTplPath());
        allCreated &= PathUtils.createDirectory(getCustomTplPath() + "/csvFiles");
        allCreated &= PathUtils.createDirectory(getCustomTplPath() + "/tableLines");
        allCreated &= PathUtils.createDirectory(getCustomTplPath() + "/bodyTables");
        allCreated &= PathUtils.createDirectory(getCustomTplPath() + "/xlsLabels");
        allCreated &= PathUtils.createDirectory(getCustomTplPath() + "/xmlFiles");
        allCreated &= PathUtils.createDirectory(getCustomTplPath() + "/import");
        // Reads the field directly, while other checks go through synchronized getters. The method
        // itself holds no lock across the whole sequence.
        if (writeDeviceStatus) {
            allCreated &= PathUtils.createDirectory(getDeviceStatusPath());
        }
        return allCreated;
    }

    // Resolves subPath against the folder that holds the running code, as found by getJarPath.
    @Deprecated
    public String buildBasePath(String subPath) {
        String jarPath = getJarPath();
        return new File(jarPath + "/" + subPath).getAbsolutePath();
    }

    // Finds the directory of the code location. Example: "file:/x/lib/app.jar" becomes
    // "file:/x/lib". A class-folder URL ending in the class's own path drops that path, and
    // "jar:file:/x/app.jar!" becomes "file:/x".
    @Deprecated
    public synchronized String getJarPath() {
        URL location;
        try {
            location = this.getClass().getProtectionDomain().getCodeSource().getLocation();
        } catch (SecurityException e) {
            // If reading the protection domain is refused, the class file's resource URL is used
            // instead, which can take the "jar:" form handled below.
            location = this.getClass().getResource(this.getClass().getSimpleName() + ".class");
        }
        String locationText = location.toExternalForm();
        String jarDir;
        if (locationText.endsWith(".jar")) {
            jarDir = locationText.substring(0, locationText.lastIndexOf("/"));
        } else {
            // getClass() returns the runtime class, so a subclass's own name is stripped rather
            // than SystemConfig's.
            jarDir = locationText.replace("/" + this.getClass().getName().replace(".", "/") + ".class", "");
            if (jarDir.startsWith("jar:") && jarDir.endsWith(".jar!")) {
                jarDir = jarDir.substring(4, jarDir.lastIndexOf("/"));
            }
        }
        // If jarDir is not a valid URL, location keeps the URL found above.
        try {
            location = new URL(jarDir);
        } catch (Exception ex) {
            // not a url
        }
        try {
            // toURI decodes escaped characters such as %20. When the conversion throws, the raw
            // URL path is used instead.
            return new File(location.toURI()).getAbsolutePath();
        } catch (Exception ex) {
            return new File(location.getPath()).getAbsolutePath();
        }
    }

    @XmlTransient()
    public String getBrandingPath() {
        // Not created by initDirectories, and not synchronized, unlike most folder getters.
        return new File(getBaseDataPath() + brandingPath).getAbsolutePath().toString();
    }

    public String getLogLevelInterface() {
        return null;
    }

    public void setLogLevelInterface(String logLevelInterface) {
    }

    public synchronized int getMaxSyncLogfileSize() {
        return maxSyncLogfileSize;
    }

    public synchronized void setMaxSyncLogfileSize(int maxSyncLogfileSize) {
        this.maxSyncLogfileSize = maxSyncLogfileSize;
    }

    public synchronized int getMaxSyncLogfiles() {
        return maxSyncLogfiles;
    }

    public synchronized void setMaxSyncLogfiles(int maxSyncLogfiles) {
        this.maxSyncLogfiles = maxSyncLogfiles;
    }

    public synchronized boolean isEnableAuthLog() {
        return enableAuthLog;
    }

    public synchronized void setEnableAuthLog(boolean enableAuthLog) {
        this.enableAuthLog = enableAuthLog;
    }

    public synchronized boolean isEnableSyslogTarget() {
        return enableSyslogTarget;
    }

    public synchronized void setEnableSyslogTarget(boolean enableSyslogTarget) {
        this.enableSyslogTarget = enableSyslogTarget;
    }

    public synchronized String getSyslogServer() {
        return syslogServer;
    }

    public synchronized void setSyslogServer(String syslogServer) {
        this.syslogServer = syslogServer;
    }

    public synchronized int getSyslogServerPort() {
        return syslogServerPort;
    }

    public synchronized void setSyslogServerPort(int syslogServerPort) {
        this.syslogServerPort = syslogServerPort;
    }

    public synchronized String getSyslogMessageHost() {
        return syslogMessageHost;
    }

    public synchronized void setSyslogMessageHost(String syslogMessageHost) {
        this.syslogMessageHost = syslogMessageHost;
    }

    public synchronized String getSyslogFacility() {
        return syslogFacility;
    }

    public synchronized void setSyslogFacility(String syslogFacility) {
        this.syslogFacility = syslogFacility;
    }

    public synchronized String getSyslogMailFacility() {
        return syslogMailFacility;
    }

    public synchronized void setSyslogMailFacility(String syslogMailFacility) {
        this.syslogMailFacility = syslogMailFacility;
    }

    public synchronized String getSyslogMessageFormat() {
        return syslogMessageFormat;
    }

    public synchronized void setSyslogMessageFormat(String syslogMessageFormat) {
        this.syslogMessageFormat = syslogMessageFormat;
    }

    @XmlTransient()
    public String getSystemId() {
        return systemId;
    }

    // Prefixes the value, so setSystemId("42") stores "Agent:42". Passing getSystemId() back in
    // would store "Agent:Agent:42".
    public void setSystemId(String id) {
        this.systemId = "Agent:" + id;

    }

    @XmlTransient()
    public String getInstallerPath() {
        // Like device definitions, this path uses the raw base without the agent level, and
        // initDirectories does not create it.
        return new File(baseDataPath + "/installer").getAbsolutePath().toString();
    }

}
