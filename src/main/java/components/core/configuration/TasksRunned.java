/*
 * Holds run-time bookkeeping for the agent: when device and group scans, the various syncs, update
 * checks, start-ups and stops last happened, plus database and sync failure state, schema and fix
 * levels, and an agent id. Every getter and setter locks on the instance, so readers and writers
 * on different threads see a consistent value per field. The Timestamp getters carry
 * TimestampAdapter, so JAXB converts them through that adapter when the object is written as XML.
 * save overrides the inherited one. It checks the shutdown lock, stamps the version, optionally
 * backs up the existing file and then writes the whole object with XMLMapper.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;
import components.core.manager.LockManager;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class TasksRunned extends LockedConfig {
    /**
     * Schema version for this file format; save copies it into version before each write, so a
     * saved file always records 0.
     */
    protected int currentVersion() {
        return 0;
    }

    public synchronized Date getLastDeviceScan() {
        return lastDeviceScan;
    }

    public synchronized void setLastDeviceScan(Date lastScan) {
        this.lastDeviceScan = lastScan;
    }

    public synchronized Date getLastGroupScan() {
        return lastGroupScan;
    }

    public synchronized void setLastGroupScan(Date lastGroupScan) {
        this.lastGroupScan = lastGroupScan;
    }


    /**
     * The adapter sits on the getter because JAXB here maps properties through accessors; setters
     * need no annotation of their own.
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public synchronized Timestamp getLastSync() {
        return lastSync;
    }

    public synchronized void setLastSync(Timestamp lastSync) {
        this.lastSync = lastSync;
    }


    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public synchronized Timestamp getServerSyncTime() {
        return serverSyncTime;
    }

    public synchronized void setServerSyncTime(Timestamp serverSyncTime) {
        this.serverSyncTime = serverSyncTime;
    }

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public synchronized Timestamp getLastDownSync() {
        return lastDownSync;
    }

    public synchronized void setLastDownSync(Timestamp downServerSyncTime) {
        this.lastDownSync = downServerSyncTime;
    }

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public synchronized Timestamp getLastUpdateCheck() {
        return lastUpdateCheck;
    }

    public synchronized void setLastUpdateCheck(Timestamp lastUpdateCheck) {
        this.lastUpdateCheck = lastUpdateCheck;
    }

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public synchronized Timestamp getLastDevicesUpdate() {
        return lastDevicesUpdate;
    }

    public synchronized void setLastDevicesUpdate(Timestamp lastDevicesUpdate) {
        this.lastDevicesUpdate = lastDevicesUpdate;
    }

    public synchronized boolean isDbFail() {
        return dbFail;
    }

    public synchronized void setDbFail(boolean dbFail) {
        this.dbFail = dbFail;
    }

    public synchronized String getDbFailError() {
        return dbFailError;
    }

    public synchronized void setDbFailError(String dbFailError) {
        this.dbFailError = dbFailError;
    }

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public synchronized Timestamp getStartUpTime() {
        return startUpTime;
    }

    public synchronized void setStartUpTime(Timestamp startUpTime) {
        this.startUpTime = startUpTime;
    }

    public synchronized int getDbVersion() {
        return dbVersion;
    }

    public synchronized void setDbVersion(int dbVersion) {
        this.dbVersion = dbVersion;
    }

    public synchronized int getDbFixLevel() {
        return dbFixLevel;
    }

    public synchronized void setDbFixLevel(int dbFixLevel) {
        this.dbFixLevel = dbFixLevel;
    }

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public synchronized Timestamp getStartUpTryTime() {
        return startUpTryTime;
    }

    public synchronized void setStartUpTryTime(Timestamp startUpTryTime) {
        this.startUpTryTime = startUpTryTime;
    }

    /**
     * Starts as an empty string rather than null, so callers reading a fresh instance get a
     * non-null id.
     */
    private String agentId = "";

    public synchronized String getAgentId() {
        return agentId;
    }

    public synchronized void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    /**
     * Records the current wall-clock time in milliseconds, writing the field directly rather than
     * going through setStartUpTime.
     */
    public void updateStartupTime() {
        this.startUpTime = new Timestamp(new Date().getTime());
    }

    public void updateStartupTryTime() {
        this.startUpTryTime = new Timestamp(new Date().getTime());
    }

    /**
     * Paired with updateStartupTime. Comparing lastStopTime with startUpTime tells whether the
     * last run recorded a stop after it started.
     */
    public void updateStopTime() {
        this.lastStopTime = new Timestamp(new Date().getTime());
    }

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public synchronized Timestamp getLastStopTime() {
        return lastStopTime;
    }

    public synchronized void setLastStopTime(Timestamp lastStopTime) {
        this.lastStopTime = lastStopTime;
    }

    /**
     * Scan times are plain Date and carry no adapter, unlike the Timestamp fields below, so JAXB
     * writes them with its default Date mapping.
     */
    private Date lastDeviceScan;
    private Date lastGroupScan;

    private Timestamp startUpTime;
    private Timestamp startUpTryTime;
    private Timestamp lastStopTime;

    private Timestamp lastSync;
    private Timestamp lastDownSync;
    private Timestamp serverSyncTime;
    private Timestamp lastUpdateCheck;
    private Timestamp lastDevicesUpdate;

    private Timestamp dbTimestamp;


    /**
     * Failure state defaults to "no failure": flags false, type 0, error texts empty rather than
     * null.
     */
    private boolean dbFail = false;
    private int dbFailType = 0;


    private boolean syncFail = false;
    private String dbFailError = "";
    private String syncFailError = "";

    /**
     * Same pattern as the other update methods: it stamps now into lastDevicesUpdate without
     * taking the instance lock.
     */
    public void updateLastDevicesUpdate() {
        this.lastDevicesUpdate = new Timestamp(new Date().getTime());
    }

    public synchronized boolean isSyncFail() {
        return syncFail;
    }

    public synchronized void setSyncFail(boolean syncFail) {
        this.syncFail = syncFail;
    }

    public synchronized String getSyncFailError() {
        return syncFailError;
    }

    public synchronized void setSyncFailError(String syncFailError) {
        this.syncFailError = syncFailError;
    }

    /**
     * Both start at 0 until something sets them.
     */
    private int dbVersion = 0;
    private int dbFixLevel = 0;

    public synchronized int getDbFailType() {
        return dbFailType;
    }

    public synchronized void setDbFailType(int dbFailType) {
        this.dbFailType = dbFailType;
    }

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public synchronized Timestamp getDbTimestamp() {
        return dbTimestamp;
    }

    public synchronized void setDbTimestamp(Timestamp dbTimestamp) {
        this.dbTimestamp = dbTimestamp;
    }

    /**
     * Whole save runs under the instance lock, so no setter can change a field while the XML is
     * being written. Parameters: directory is the target folder; updateTimestamp refreshes the
     * inherited timestamp first; backupConfig keeps a copy of the previous file; forceLock writes
     * even during shutdown.
     */
    @Override
    public synchronized void save(String directory, boolean updateTimestamp, boolean backupConfig, boolean forceLock) throws Exception {
        // During shutdown a save is refused with an exception unless the caller passes forceLock,
        // so only forced saves can write while the lock is held.
        if (LockManager.getInstance().isShutDownLock() && !forceLock) {
            throw new Exception("System is shutting down. Config saving is locked");
        }

        this.version = this.currentVersion();

        // Both paths are built by joining the directory, a slash and the inherited file-name
        // builders; the backup lives next to the main file.
        String config = directory + "/" + buildConfigFile();
        String bak = directory + "/" + buildConfigBakFile();
        // The timestamp is refreshed before serialization so that the written XML contains the new
        // value.
        if (updateTimestamp) {
            this.updateTimestamp();
        }


        // inSerialize is raised around the backup and write and lowered afterwards; it is an
        // inherited flag that other code can consult while a write is in progress.
        this.inSerialize = true;

        // The copy happens before toXMLFile overwrites the file, so the backup holds the previous
        // saved contents. With no existing file, no backup is made.
        if (backupConfig && FileUtils.exists(config)) {
            FileUtils.copy(config, bak, true);
        }

        // Marshals this object, including the adapted Timestamp properties, to the main config
        // path, replacing what was there.
        XMLMapper.toXMLFile(this, config);

        this.inSerialize = false;

    }
}
