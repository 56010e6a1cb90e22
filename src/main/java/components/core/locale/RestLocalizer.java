/*
 * Holds, as public String fields, the texts for one language's messages and labels, and declares
 * an abstract translateDefaults for subclasses to turn a given value into text. Nothing in this
 * class assigns the fields, so each stays null until a subclass or caller sets it. Because the
 * fields are public and non-final, any code holding the instance can change them.
 */
package components.core.locale;

public abstract class RestLocalizer {
	/**
	 * Takes a value string and returns its text; how values are matched, and what happens for an
	 * unknown one, is left to each subclass.
	 */
	public abstract String translateDefaults(final String value);

	/**
	 * An unset field reads as null, and concatenating it into a message yields the text "null"
	 * rather than an error, so a missing text can go unnoticed.
	 */
	public String empty;
	public String low;
	public String oldConfigSetVersion;
	public String incompatibleConfigSetVersion;
	public String invalidRestCall;
	public String noRecipients;
	public String machineSupplier;
	public String machineAllGroups;
	public String machineNoGroups;
	public String machineServiceGroup;
	public String machineSupplyGroup;
	public String machineManagerGroup;
	public String machineServiceSupplyGroup;
	public String machineServiceManagerGroup;
	public String machineSupplyManagerGroup;
	public String machineNotPartOfDevicelist;
	public String systemDefault;
	public String systemGroupDefault;
	public String none;
	public String noGroup;
	public String all;
	public String allManufacturers;
	public String allModels;
	public String suppliesUpdateRunning;
	/**
	 * Each counter label is its own field; no counter type maps to a field here, so callers choose
	 * the field themselves.
	 */
	public String totalMono;
	public String totalColor;
	public String printerMono;
	public String printerColor;
	public String copierMono;
	public String copierColor;
	public String faxMono;
	public String fax;
	public String faxColor;
	public String scannerTotal;
	public String duplex;
	public String stapples;
	public String noData;
	public String noLicense;
	public String licenseDeactivated;
	public String syncSuccess;
	public String syncRequested;
	public String remoteCmdRequested;
	public String syncMailFailed;
	/**
	 * Fields whose names end in a number, such as syncMailError403 or syncError410, are separate
	 * fields; the class maps no numeric code to a field, so picking one is up to the caller.
	 */
	public String syncMailError403;
	public String syncMailError406;
	public String syncMailError408;
	public String syncMailError500;
	public String syncFailed;
	public String syncError302;
	public String syncError403;
	public String syncError406;
	public String syncError407;
	public String syncError408;
	public String syncError410;
	public String syncError500;
	public String syncErrorDefault;
	public String deviceFound;
	public String printerFound;
	public String knownPrinterFound;
	public String assignGroup;
	public String startUpdate;
	public String endUpdate;
	public String startSearch;
	public String startSearchGroup;
	public String endSearch;
	public String scanWait;
	public String scanWaitTask;
	public String startIP4Search;
	public String invalidIpRange;
	public String andIP4Search;
	public String totalIP4Search;
	public String endIP4Search;
	public String endIP4Range;
	public String abortIP4Search;
	public String startIP6Search;
	public String andIP6Search;
	public String endIP6Search;
	public String abortIP6Search;
	public String addManaged;
	public String addUnmanaged;
	public String addIgnored;
	public String addGroupCreated;
	public String addKnown;
	public String addNoLicense;
	public String addFailed;
	public String addFailedGeneral;
	public String allreadyScanning;
	public String successCounterNotification;
	public String failedCounterNotification;
	public String successSuppliesOrder;
	public String noSuppliesOrder;
	public String successSuppliesOrderedNotification;
	public String noSuppliesOrderedNotification;
	public String successSuppliesNotification;
	public String noSuppliesNotification;
	public String successSuppliesChangedNotification;
	public String successContingentNotification;
	public String successTrayLevelNotification;
	public String noTrayLevelNotification;
	public String supplyAllreadyOrdered;
	public String noNewDevices;
	public String deviceExists;
	public String deviceNotReachable;
	public String deviceMacInvalid;
	public String allDevices;
	public String snmpSetFailed;
	public String invalidInputFormat;
	public String notInterpolated;
	public String notOrdered;
	public String notChanged;
	public String unknownAgentId;
	public String missingAgentId;
	public String successCreateRecipientGroups;
	public String successSetupPrintSmart;
	public String successRemovePrintSmart;
	public String successCreateDeviceGroups;
	public String successDeviceSwap;
	public String orderString;
	public String orderReach;
	public String orderManual;
	public String keyInvalid;
	public String keyExists;
	public String keyNotFound;
	public String baseKeyNotFound;
	public String keyInvalidAgent;
	public String keyInvalidType;
	public String keyInvalidProduct;
	public String keySuccess;
	public String keyRunOut;
	public String keyOnlyOnAgent;
	public String licenseAllreadyExists;
	public String migrateStoreSuccess;
	public String testStoreConnectionSuccess;
	public String noSupport;
	public String noSupport2;
	public String noUpdateSupport;
	public String invalidUpdatePackage;
	public String updateWrongProduct;
	public String downgradeNotAllowed;
	public String jreWrongPackageOs;
	public String backupSuccess;
	public String updateServerNoConnect;
	public String updateServerError;
	public String updateServerError500;
	public String updateWrongBrand;
	public String agentUpdateAvailable;
	public String noAgentUpdateAvailable;
	public String agentUpdateAvailableNoSupport;
	public String modelUpdateAvailable;
	public String noModelUpdateAvailable;
	public String modelUpdateAvailableNoSupport;
	public String modelUpdateSuccess;
	public String extensionKeysFound;
	public String supportKeysFound;
	public String importKeys;
	public String noKeysAvailable;
	public String keyUpdateSuccess;
	public String jreUpdateAvailable;
	public String noJREUpdateAvailable;
	public String invalidInterfaceParameteres;
}
