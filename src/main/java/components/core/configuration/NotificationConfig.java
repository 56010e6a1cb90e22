/*
 * Holds the notification, counter-clearing, contingent, supplies-ordering, ticket and tray-level
 * settings as one config object. Fields marked @ObjectPropertyChange are plain values, while the
 * six TaskIntervalConfig schedules and the toner threshold list are nested objects that get their
 * own handling. The constructor seeds defaults. updateConfig tops up missing system threshold
 * entries and moves the two legacy ordering-hour fields into the order schedule. buildChangesList
 * and syncPropertyChanges then walk the same parts in the same order: root fields, each interval
 * config by field name, then thresholds. Every accessor is synchronized on the instance.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.common.tplRenderer.RenderType;
import components.core.contacts.RecipientGroups;
import components.core.device.TonerThresholdValue;
import components.core.device.list.TonerThresholdList;
import components.core.manager.AgentManager;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class NotificationConfig extends LockedConfig {
    /**
     * LockedConfig is given 1 as this config's current version.
     */
    @Override
    protected int currentVersion() { return 1; }

    /**
     * These two public legacy hours have no accessor and no change annotation; updateConfig moves
     * any non-zero value into suppliesOrderIntervalConfig and resets both to 0.
     */
    public int suppliesOrderingHour = 0;
    public int suppliesOrderingHour2 = 0;

    /**
     * Fields with this annotation take part in the reflective comparison started by
     * ObjectChangesList.buildChangesList(null, old, this, customer); unannotated fields such as
     * the interval configs are compared by explicit calls further down.
     */
    @ObjectPropertyChange
    private boolean useHtmlMails = true;

    @ObjectPropertyChange
    private boolean keepNotifications = true;

    @ObjectPropertyChange
    private boolean keepAttachments = true;

    /**
     * Defaults to 180; nothing in this class checks the range, so zero or negative values pass
     * through the setter unchanged.
     */
    @ObjectPropertyChange
    private int keepNotificationsDays = 180;

    @ObjectPropertyChange
    private int notificationTransportType = 0;

    @ObjectPropertyChange
    private boolean doCounterClearing = false;

    /**
     * Renderers are stored as the int value of a RenderType, not the enum itself, so callers
     * compare against RenderType values via getValue(); every renderer field defaults to csv.
     */
    @ObjectPropertyChange
    private int clearingRenderer = RenderType.csv.getValue();

    /**
     * Not annotated: the constructor always replaces it, and buildChangesList and
     * syncPropertyChanges handle it under the key "counterClearingIntervalConfig".
     */
    private TaskIntervalConfig counterClearingIntervalConfig;

    @ObjectPropertyChange
    private String counterClearingRecipientGroupId = String.valueOf(RecipientGroups.suppliers.getValue());

    @ObjectPropertyChange
    private boolean doCounterNotification = true;

    @ObjectPropertyChange
    private int counterRenderer = RenderType.csv.getValue();

    private TaskIntervalConfig counterNotificationIntervalConfig;

    @ObjectPropertyChange
    private String counterNotificationRecipientGroupId = String.valueOf(RecipientGroups.suppliers.getValue());

    @ObjectPropertyChange
    private boolean doContingentNotification = false;

    private TaskIntervalConfig contingentNotificationIntervalConfig;

    private TaskIntervalConfig contingentPeriodConfig;

    /**
     * The contingent notification, clearing and warning groups default to suppliersManagers,
     * unlike the counter and supplies groups, which default to suppliers.
     */
    @ObjectPropertyChange
    private String contingentNotificationRecipientGroupId = String.valueOf(RecipientGroups.suppliersManagers.getValue());

    @ObjectPropertyChange
    private boolean doContingentClearingNotification = false;

    @ObjectPropertyChange
    private int contingentRenderer = RenderType.csv.getValue();

    @ObjectPropertyChange
    private String contingentClearingNotificationRecipientGroupId = String.valueOf(RecipientGroups.suppliersManagers.getValue());

    @ObjectPropertyChange
    private boolean doContingentWarning = false;

    @ObjectPropertyChange
    private String contingentWarningRecipientGroupId = String.valueOf(RecipientGroups.suppliersManagers.getValue());

    @ObjectPropertyChange
    private boolean doSuppliesNotification = false;

    @ObjectPropertyChange
    private boolean doSuppliesNotificationOnlyLow = false;

    @ObjectPropertyChange
    private int suppliesRenderer = RenderType.csv.getValue();

    private TaskIntervalConfig suppliesNotificationIntervalConfig;

    @ObjectPropertyChange
    private String suppliesNotificationRecipientGroupId = String.valueOf(RecipientGroups.suppliers.getValue());

    @ObjectPropertyChange
    private boolean doSuppliesOrdering = true;

    @ObjectPropertyChange
    private boolean doSuppliesPackOrdering = false;

    @ObjectPropertyChange
    private boolean incSuppliesDefaultGoup = false;

    @ObjectPropertyChange
    private boolean incSuppliesLabels = false;

    private TaskIntervalConfig suppliesOrderIntervalConfig;

    @ObjectPropertyChange
    private boolean doSuppliesOrderNotification = false;

    @ObjectPropertyChange
    private boolean doSuppliesChangeNotification = false;

    @ObjectPropertyChange
    private boolean doSuppliesChangeRequests = false;

    @ObjectPropertyChange
    private boolean doTicketNotification = true;

    @ObjectPropertyChange
    private boolean doUnknownSupplyTicketNotification = true;

    @ObjectPropertyChange
    private int alertsRenderer = RenderType.csv.getValue();

    /**
     * getDefaultThresholdValue looks up the threshold entry by this id; when no entry carries it,
     * that lookup returns null.
     */
    @ObjectPropertyChange
    private String tonerThresholdId = String.valueOf(-1);

    /**
     * The defaults "-3" and "-2" match the ids that updateConfig checks for in the threshold list
     * on non-server sites.
     */
    @ObjectPropertyChange
    private String tonerPackThresholdId = "-3";

    @ObjectPropertyChange
    private String tonerChangeThresholdId = "-2";

    @ObjectPropertyChange
    private boolean doTrayLevelNotification = false;

    @ObjectPropertyChange
    private String trayLevelNotificationRecipientGroupId = String.valueOf(RecipientGroups.managers.getValue());

    /**
     * Tray defaults: low 10, empty 0, renotify 24, min level max 80; the setters store any int
     * without checking the ordering between these values.
     */
    @ObjectPropertyChange
    private int trayLowThreshold = 10;

    @ObjectPropertyChange
    private int trayEmptyThreshold = 0;

    @ObjectPropertyChange
    private int trayRenotifyAfterHours = 24;

    @ObjectPropertyChange
    private int trayNotifyMinLevelMax = 80;

    /**
     * Excluded from Jackson serialization; change tracking and syncing reach it through
     * buildChangesList and syncPropertyChanges.
     */
    @JsonIgnore
    private TonerThresholdList tonerThresholdValues = new TonerThresholdList();

    /**
     * Every interval config gets a fresh instance here, so a new config never shares schedule
     * objects with another one. Construction also calls AgentManager.getInstance(), so that
     * singleton must be usable before any NotificationConfig is created.
     */
    public NotificationConfig() {
        counterClearingIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Month, 1, true);
        counterNotificationIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Month, 1, true);
        suppliesNotificationIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Month, 1, true);
        contingentNotificationIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Month, 1, true);
        contingentPeriodConfig = new TaskIntervalConfig(IntervalUnitEnum.Month, 1, true);
        // Ordering starts as a daily schedule; setDays(true) and setHours(false) are applied
        // before setHour(9, true), the same order updateConfig uses when it migrates hours.
        suppliesOrderIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
        suppliesOrderIntervalConfig.setDays(true);
        suppliesOrderIntervalConfig.setHours(false);
        suppliesOrderIntervalConfig.setHour(9, true);

        // Non-server sites start with the system default thresholds
        if (!AgentManager.getInstance().isServerSite()) {
            // The three entries come from TonerThresholdValue's system-default builders; server
            // sites start with an empty list.
            tonerThresholdValues.add(TonerThresholdValue.buildSystemDefaultOrder());
            tonerThresholdValues.add(TonerThresholdValue.buildSystemDefaultRequest());
            tonerThresholdValues.add(TonerThresholdValue.buildSystemDefaultPackOrder());
        }
    }

    /**
     * Returns true when it added a threshold entry or migrated legacy hours, false when the config
     * was already current. Calling it again right after a true result finds nothing left to do,
     * because the added entries are found by getById and the legacy hours have been reset to 0.
     */
    public boolean updateConfig() {
        boolean changed = false;
        if (!AgentManager.getInstance().isServerSite()) {
            // Only the ids "-2" and "-3" are checked here; the order default added by the
            // constructor has no matching top-up, so a list missing it stays that way.
            if (tonerThresholdValues.getById("-2") == null) {
                tonerThresholdValues.add(TonerThresholdValue.buildSystemDefaultRequest());
                changed = true;
            }
            if (tonerThresholdValues.getById("-3") == null) {
                tonerThresholdValues.add(TonerThresholdValue.buildSystemDefaultPackOrder());
                changed = true;
            }
        }

        // Migrate the legacy ordering hours into the order interval config
        if (suppliesOrderingHour != 0) {
            // Example: suppliesOrderingHour 7 and suppliesOrderingHour2 15 give setHours(false),
            // setHour(7, true), the interval unit switched to Hour, setHour(15, true), then both
            // legacy fields set to 0 and changed set to true.
            suppliesOrderIntervalConfig.setHours(false);
            suppliesOrderIntervalConfig.setHour(suppliesOrderingHour, true);
            // suppliesOrderingHour2 is only looked at when suppliesOrderingHour is non-zero; with
            // the first hour at 0 the second is left as it is.
            if (suppliesOrderingHour2 > 0) {
                // intervalUnit is written as the raw int value of IntervalUnitEnum.Hour, directly
                // on the field rather than through a setter.
                suppliesOrderIntervalConfig.intervalUnit = IntervalUnitEnum.Hour.getValue();
                suppliesOrderIntervalConfig.setHour(suppliesOrderingHour2, true);
            }
            // Zeroing both fields is what keeps the migration from running again on the next call.
            suppliesOrderingHour = 0;
            suppliesOrderingHour2 = 0;
            changed = true;
        }

        return changed;
    }

    /**
     * Each accessor locks only for its single read or write; a sequence of calls is not atomic as
     * a whole unless the caller holds this object's monitor across it.
     */
    synchronized public boolean isDoCounterClearing() {
        return doCounterClearing;
    }

    synchronized public int getNotificationTransportType() {
        return notificationTransportType;
    }

    synchronized public void setNotificationTransportType(int value) {
        notificationTransportType = value;
    }

    synchronized public void setDoCounterClearing(boolean value) {
        doCounterClearing = value;
    }

    /**
     * The stored instance itself is returned, so changes a caller makes to it after this returns
     * are made outside this object's lock.
     */
    synchronized public TaskIntervalConfig getCounterClearingIntervalConfig() {
        return counterClearingIntervalConfig;
    }

    synchronized public void setCounterClearingIntervalConfig(TaskIntervalConfig value) {
        counterClearingIntervalConfig = value;
    }

    synchronized public boolean isDoCounterNotification() {
        return doCounterNotification;
    }

    synchronized public void setDoCounterNotification(boolean value) {
        doCounterNotification = value;
    }

    synchronized public TaskIntervalConfig getCounterNotificationIntervalConfig() {
        return counterNotificationIntervalConfig;
    }

    synchronized public void setCounterNotificationIntervalConfig(TaskIntervalConfig value) {
        counterNotificationIntervalConfig = value;
    }

    synchronized public boolean isDoSuppliesOrdering() {
        return doSuppliesOrdering;
    }

    synchronized public void setDoSuppliesOrdering(boolean value) {
        doSuppliesOrdering = value;
    }

    synchronized public boolean isDoSuppliesPackOrdering() {
        return doSuppliesPackOrdering;
    }

    synchronized public void setDoSuppliesPackOrdering(boolean value) {
        doSuppliesPackOrdering = value;
    }

    synchronized public boolean isIncSuppliesDefaultGoup() {
        return incSuppliesDefaultGoup;
    }

    synchronized public void setIncSuppliesDefaultGoup(boolean incSuppliesDefaultGoup) {
        this.incSuppliesDefaultGoup = incSuppliesDefaultGoup;
    }

    synchronized public boolean isIncSuppliesLabels() {
        return incSuppliesLabels;
    }

    synchronized public void setIncSuppliesLabels(boolean incSuppliesLabels) {
        this.incSuppliesLabels = incSuppliesLabels;
    }

    synchronized public boolean isDoSuppliesNotification() {
        return doSuppliesNotification;
    }

    synchronized public void setDoSuppliesNotification(boolean value) {
        doSuppliesNotification = value;
    }

    synchronized public boolean isDoSuppliesChangeNotification() {
        return doSuppliesChangeNotification;
    }

    synchronized public void setDoSuppliesChangeNotification(boolean value) {
        doSuppliesChangeNotification = value;
    }

    synchronized public TaskIntervalConfig getSuppliesNotificationIntervalConfig() {
        return suppliesNotificationIntervalConfig;
    }

    synchronized public void setSuppliesNotificationIntervalConfig(TaskIntervalConfig value) {
        suppliesNotificationIntervalConfig = value;
    }

    synchronized public String getTonerThresholdId() {
        return tonerThresholdId;
    }

    synchronized public void setTonerThresholdId(String value) {
        tonerThresholdId = value;
    }

    /**
     * Returns the live list that buildChangesList, the lookups below and syncPropertyChanges all
     * read.
     */
    synchronized public TonerThresholdList getTonerThresholdValues() {
        return tonerThresholdValues;
    }

    synchronized public void setTonerThresholdValues(TonerThresholdList value) {
        for(TonerThresholdValue va:value) {
            TonerThresholdValue original = getTonerThresholdValue(va.thresholdId);
            if(original != null) {
            }
        }
        // The passed list replaces the current one by reference; later edits to the caller's list
        // show up in this config.
        tonerThresholdValues = value;
    }

    /**
     * Linear scan that returns the first entry whose thresholdId equals id, or null if there is
     * none; a null id matches nothing.
     */
    synchronized public TonerThresholdValue getTonerThresholdValue(String id) {
        for(TonerThresholdValue value:tonerThresholdValues) {
            if(value.thresholdId.equals(id)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Same scan keyed by the tonerThresholdId field; for example, with the default "-1" the result
     * is null unless the list contains an entry with id "-1".
     */
    synchronized public TonerThresholdValue getDefaultThresholdValue() {
        for(TonerThresholdValue value:tonerThresholdValues) {
            if(value.thresholdId.equals(tonerThresholdId)) {
                return value;
            }
        }
        return null;
    }

    synchronized public boolean isUseHtmlMails() {
        return useHtmlMails;
    }

    synchronized public void setUseHtmlMails(boolean value) {
        useHtmlMails = value;
    }

    synchronized public boolean isDoContingentNotification() {
        return doContingentNotification;
    }

    synchronized public void setDoContingentNotification(boolean value) {
        doContingentNotification = value;
    }

    synchronized public String getCounterClearingRecipientGroupId() {
        return counterClearingRecipientGroupId;
    }

    synchronized public void setCounterClearingRecipientGroupId(String value) {
        counterClearingRecipientGroupId = value;
    }

    synchronized public String getCounterNotificationRecipientGroupId() {
        return counterNotificationRecipientGroupId;
    }

    synchronized public void setCounterNotificationRecipientGroupId(String value) {
        counterNotificationRecipientGroupId = value;
    }

    synchronized public TaskIntervalConfig getContingentNotificationIntervalConfig() {
        return contingentNotificationIntervalConfig;
    }

    synchronized public void setContingentNotificationIntervalConfig(TaskIntervalConfig contingentNotificationIntervalConfig) {
        this.contingentNotificationIntervalConfig = contingentNotificationIntervalConfig;
    }

    synchronized public TaskIntervalConfig getContingentPeriodConfig() {
        return contingentPeriodConfig;
    }

    synchronized public void setContingentPeriodConfig(TaskIntervalConfig contingentPeriodConfig) {
        this.contingentPeriodConfig = contingentPeriodConfig;
    }

    synchronized public String getContingentNotificationRecipientGroupId() {
        return contingentNotificationRecipientGroupId;
    }

    synchronized public void setContingentNotificationRecipientGroupId(String contingentNotificationRecipientGroupId) {
        this.contingentNotificationRecipientGroupId = contingentNotificationRecipientGroupId;
    }

    synchronized public boolean isDoContingentWarning() {
        return doContingentWarning;
    }

    synchronized public void setDoContingentWarning(boolean doContingentWarning) {
        this.doContingentWarning = doContingentWarning;
    }

    synchronized public String getContingentWarningRecipientGroupId() {
        return contingentWarningRecipientGroupId;
    }

    synchronized public void setContingentWarningRecipientGroupId(String contingentWarningRecipientGroupId) {
        this.contingentWarningRecipientGroupId = contingentWarningRecipientGroupId;
    }

    synchronized public String getSuppliesNotificationRecipientGroupId() {
        return suppliesNotificationRecipientGroupId;
    }

    synchronized public void setSuppliesNotificationRecipientGroupId(String suppliesNotificationRecipientGroupId) {
        this.suppliesNotificationRecipientGroupId = suppliesNotificationRecipientGroupId;
    }

    synchronized public boolean isKeepAttachments() {
        return keepAttachments;
    }

    synchronized public void setKeepAttachments(boolean keepAttachments) {
        this.keepAttachments = keepAttachments;
    }

    synchronized public boolean isKeepNotifications() {
        return keepNotifications;
    }

    synchronized public void setKeepNotifications(boolean keepNotifications) {
        this.keepNotifications = keepNotifications;
    }

    synchronized public int getKeepNotificationsDays() {
        return keepNotificationsDays;
    }

    synchronized public void setKeepNotificationsDays(int keepNotificationsDays) {
        this.keepNotificationsDays = keepNotificationsDays;
    }

    synchronized public boolean isDoSuppliesChangeRequests() {
        return doSuppliesChangeRequests;
    }

    synchronized public void setDoSuppliesChangeRequests(boolean doSuppliesChangeRequests) {
        this.doSuppliesChangeRequests = doSuppliesChangeRequests;
    }

    /**
     * The flags in this block are read independently by their callers; no setter here clears or
     * sets another flag.
     */
    synchronized  public boolean isDoSuppliesOrderNotification() {
        return doSuppliesOrderNotification;
    }

    synchronized public void setDoSuppliesOrderNotification(boolean doSuppliesOrderNotification) {
        this.doSuppliesOrderNotification = doSuppliesOrderNotification;
    }

    synchronized public boolean isDoTicketNotification() {
        return doTicketNotification;
    }

    synchronized public void setDoTicketNotification(boolean doTicketNotification) {
        this.doTicketNotification = doTicketNotification;
    }

    synchronized public boolean isDoUnknownSupplyTicketNotification() {
        return doUnknownSupplyTicketNotification;
    }

    synchronized public void setDoUnknownSupplyTicketNotification(boolean doUnknownSupplyTicketNotification) {
        this.doUnknownSupplyTicketNotification = doUnknownSupplyTicketNotification;
    }

    synchronized public int getAlertsRenderer() {
        return alertsRenderer;
    }

    synchronized public void setAlertsRenderer(int alertsRenderer) {
        this.alertsRenderer = alertsRenderer;
    }

    synchronized public String getTonerChangeThresholdId() {
        return tonerChangeThresholdId;
    }

    synchronized public void setTonerChangeThresholdId(String tonerChangeThresholdId) {
        this.tonerChangeThresholdId = tonerChangeThresholdId;
    }

    synchronized public boolean isDoContingentClearingNotification() {
        return doContingentClearingNotification;
    }

    synchronized public void setDoContingentClearingNotification(boolean doContingentClearingNotification) {
        this.doContingentClearingNotification = doContingentClearingNotification;
    }

    synchronized public String getContingentClearingNotificationRecipientGroupId() {
        return contingentClearingNotificationRecipientGroupId;
    }

    synchronized public void setContingentClearingNotificationRecipientGroupId(String contingentClearingNotificationRecipientGroupId) {
        this.contingentClearingNotificationRecipientGroupId = contingentClearingNotificationRecipientGroupId;
    }

    synchronized public int getCounterRenderer() {
        return counterRenderer;
    }

    synchronized public void setCounterRenderer(int counterRenderer) {
        this.counterRenderer = counterRenderer;
    }

    synchronized public int getContingentRenderer() {
        return contingentRenderer;
    }

    synchronized public void setContingentRenderer(int contingentRenderer) {
        this.contingentRenderer = contingentRenderer;
    }

    synchronized public int getSuppliesRenderer() {
        return suppliesRenderer;
    }

    synchronized public void setSuppliesRenderer(int suppliesRenderer) {
        this.suppliesRenderer = suppliesRenderer;
    }

    synchronized public int getClearingRenderer() {
        return clearingRenderer;
    }

    synchronized public void setClearingRenderer(int counterClearingRenderer) {
        this.clearingRenderer = counterClearingRenderer;
    }

    synchronized public TaskIntervalConfig getSuppliesOrderIntervalConfig() {
        return suppliesOrderIntervalConfig;
    }

    synchronized public void setSuppliesOrderIntervalConfig(TaskIntervalConfig suppliesOrderIntervalConfig) {
        this.suppliesOrderIntervalConfig = suppliesOrderIntervalConfig;
    }

    synchronized public String getTonerPackThresholdId() {
        return tonerPackThresholdId;
    }

    synchronized public void setTonerPackThresholdId(String tonerPackThresholdId) {
        this.tonerPackThresholdId = tonerPackThresholdId;
    }

    synchronized public boolean isDoSuppliesNotificationOnlyLow() {
        return doSuppliesNotificationOnlyLow;
    }

    synchronized public void setDoSuppliesNotificationOnlyLow(boolean doSuppliesNotificationOnlyLow) {
        this.doSuppliesNotificationOnlyLow = doSuppliesNotificationOnlyLow;
    }



    /**
     * Tray-level settings work like the other notification groups: an on/off flag, a recipient
     * group id string, and the numeric thresholds declared above.
     */
    synchronized public boolean isDoTrayLevelNotification() {
        return doTrayLevelNotification;
    }

    synchronized public void setDoTrayLevelNotification(boolean doTrayLevelNotification) {
        this.doTrayLevelNotification = doTrayLevelNotification;
    }

    synchronized public String getTrayLevelNotificationRecipientGroupId() {
        return trayLevelNotificationRecipientGroupId;
    }

    synchronized public void setTrayLevelNotificationRecipientGroupId(String trayLevelNotificationRecipientGroupId) {
        this.trayLevelNotificationRecipientGroupId = trayLevelNotificationRecipientGroupId;
    }

    synchronized public int getTrayLowThreshold() {
        return trayLowThreshold;
    }

    synchronized public void setTrayLowThreshold(int trayLowThreshold) {
        this.trayLowThreshold = trayLowThreshold;
    }

    synchronized public int getTrayEmptyThreshold() {
        return trayEmptyThreshold;
    }

    synchronized public void setTrayEmptyThreshold(int trayEmptyThreshold) {
        this.trayEmptyThreshold = trayEmptyThreshold;
    }

    synchronized public int getTrayRenotifyAfterHours() {
        return trayRenotifyAfterHours;
    }

    synchronized public void setTrayRenotifyAfterHours(int trayRenotifyAfterHours) {
        this.trayRenotifyAfterHours = trayRenotifyAfterHours;
    }

    synchronized public int getTrayNotifyMinLevelMax() {
        return trayNotifyMinLevelMax;
    }

    synchronized public void setTrayNotifyMinLevelMax(int trayNotifyMinLevelMax) {
        this.trayNotifyMinLevelMax = trayNotifyMinLevelMax;
    }

    /**
     * old must not be null, since every interval config is read from it. The method is not
     * synchronized; it calls the synchronized getters one at a time, so the whole comparison is
     * not taken under one lock.
     */
    public ObjectChangesList buildChangesList(NotificationConfig old, String customer) throws NoSuchFieldException, SecurityException, IllegalAccessException {
        // Starts the list with the reflective diff of the annotated root fields; the calls below
        // append to this same list.
        ObjectChangesList changesList = ObjectChangesList.buildChangesList(null, old, this, customer);

        // Each schedule is diffed under its field name as the key; syncPropertyChanges later asks
        // for changes by these same names, so renaming one side without the other loses that
        // schedule's changes.
        ObjectChangesList.buildChangesList(
                changesList, "counterClearingIntervalConfig", null, old.getCounterClearingIntervalConfig(), getCounterClearingIntervalConfig(), customer
        );
        ObjectChangesList.buildChangesList(
                changesList, "counterNotificationIntervalConfig", null, old.getCounterNotificationIntervalConfig(), getCounterNotificationIntervalConfig(), customer
        );
        ObjectChangesList.buildChangesList(
                changesList, "contingentNotificationIntervalConfig", null, old.getContingentNotificationIntervalConfig(), getContingentNotificationIntervalConfig(), customer
        );
        ObjectChangesList.buildChangesList(
                changesList, "contingentPeriodConfig", null, old.getContingentPeriodConfig(), getContingentPeriodConfig(), customer
        );
        ObjectChangesList.buildChangesList(
                changesList, "suppliesNotificationIntervalConfig", null, old.getSuppliesNotificationIntervalConfig(), getSuppliesNotificationIntervalConfig(), customer
        );
        ObjectChangesList.buildChangesList(
                changesList, "suppliesOrderIntervalConfig", null, old.getSuppliesOrderIntervalConfig(), getSuppliesOrderIntervalConfig(), customer
        );
        // Thresholds present in both configs: record property changes
        for(TonerThresholdValue cur:tonerThresholdValues) {
            // Entries for which StringUtils.isNullOrEmpty0 is true are skipped, because the
            // thresholdId is used as the change key.
            if(!StringUtils.isNullOrEmpty0(cur.thresholdId)) {
                TonerThresholdValue oldValue = old.getTonerThresholdValue(cur.thresholdId);
                // Only thresholds that exist in both configs get property diffs; an entry that is
                // new in this config and absent from old produces no record in this method.
                if(oldValue != null)
                    ObjectChangesList.buildChangesList(changesList, cur.thresholdId, oldValue, cur, null);
            }
        }
        // Thresholds only in the old config: record deletions
        for(TonerThresholdValue oldValue:old.tonerThresholdValues) {
             // Uses the list's getById rather than getTonerThresholdValue. For example, if old
             // holds "-1", "-2" and "-3" and this holds "-2" and "-3", one DELETE change keyed
             // "-1" is added.
             if(tonerThresholdValues.getById(oldValue.thresholdId) == null){
                changesList.add(new ObjectChange(oldValue.thresholdId, null, "TonerThresholdValue", ObjectChange.DELETE, null));
            }
        }

        return changesList;
    }

    /**
     * Applies the recorded changes in the same order buildChangesList produced them: root
     * properties first, then each interval config by field name, then the threshold list. Returns
     * this so the call can be chained.
     */
    public NotificationConfig syncPropertyChanges(NotificationConfig old,  ObjectChangesList list,  ObjectChangesList oldList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
        // For each part, the entries passed are those list.getMaxChanges and oldList.getMaxChanges
        // return for the part's key, along with the old and current objects.
        ObjectChangesList.syncPropertyChanges(
                old, list.getMaxChanges(null, "NotificationConfig"), this, oldList.getMaxChanges(null, "NotificationConfig")
        );
        // The keys must be exactly the field names used in buildChangesList, or getMaxChanges
        // finds nothing for that schedule.
        ObjectChangesList.syncPropertyChanges(
                old.getCounterClearingIntervalConfig(), list.getMaxChanges(null, "counterClearingIntervalConfig"),
                getCounterClearingIntervalConfig(), oldList.getMaxChanges(null, "counterClearingIntervalConfig")
        );
        ObjectChangesList.syncPropertyChanges(
                old.getCounterNotificationIntervalConfig(), list.getMaxChanges(null, "counterNotificationIntervalConfig"),
                getCounterNotificationIntervalConfig(), oldList.getMaxChanges(null, "counterNotificationIntervalConfig")
        );
        ObjectChangesList.syncPropertyChanges(
                old.getContingentNotificationIntervalConfig(), list.getMaxChanges(null, "contingentNotificationIntervalConfig"),
                getContingentNotificationIntervalConfig(), oldList.getMaxChanges(null, "contingentNotificationIntervalConfig")
        );
        ObjectChangesList.syncPropertyChanges(
                old.getContingentPeriodConfig(), list.getMaxChanges(null, "contingentPeriodConfig"),
                getContingentPeriodConfig(), oldList.getMaxChanges(null, "contingentPeriodConfig")
        );
        ObjectChangesList.syncPropertyChanges(
                old.getSuppliesNotificationIntervalConfig(), list.getMaxChanges(null, "suppliesNotificationIntervalConfig"),
                getSuppliesNotificationIntervalConfig(), oldList.getMaxChanges(null, "suppliesNotificationIntervalConfig")
        );
        ObjectChangesList.syncPropertyChanges(
                old.getSuppliesOrderIntervalConfig(), list.getMaxChanges(null, "suppliesOrderIntervalConfig"),
                getSuppliesOrderIntervalConfig(), oldList.getMaxChanges(null, "suppliesOrderIntervalConfig")
        );
        // Sync is called on old's list with this config's list as the argument, which is the
        // opposite way round from the property calls above, where old comes first and this comes
        // third.
        old.getTonerThresholdValues().Sync(getTonerThresholdValues(), list, oldList);

        return this;
    }
}
