/*
 * Holds a list of OidPair entries and includes a private converter that turns symbolic SNMP object
 * identifiers into numeric dotted form. The converter works in three stages. It removes one
 * leading dot, then expands at most one known top-level prefix without regard to case, then sends
 * the text through a long fixed chain of case-sensitive name-to-number replacements and puts back
 * a leading dot. Calls share no state, and apart from that converter the list adds nothing to
 * ArrayList.
 */
package components.core.snmp;

import java.util.ArrayList;

/**
 * An ArrayList of OidPair values, so the usual list operations add, iterate and remove the pairs
 * in insertion order.
 */
public class OidList extends ArrayList<OidPair>
{
	/**
	 * ArrayList is Serializable, so this subclass declares a fixed stream version. Changing the
	 * class's fields without changing this number can break reading of previously serialized
	 * lists.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Converts a symbolic or mixed OID to numeric dotted form, always with a leading dot. For
	 * example "private.1.2" loses no leading dot, has its "private." prefix expanded to
	 * "1.3.6.1.4.1.2", and is returned as ".1.3.6.1.4.1.2". A null value throws.
	 */
	private String oidToNumber(String _value)
	{
		// The prefix checks below are case-insensitive. Every later match is done against the
		// text with its case kept.
		// A leading dot is removed so that the startsWith prefix checks can match. It is put back
		// at the end.
		if(_value.startsWith(".")) { _value = _value.substring(1); }

		// Each of these five prefix rewrites produces text that starts with "1.", and none of the
		// five prefixes starts that way. So at most one of them can fire, and their order among
		// themselves does not matter. Example: "PRIVATE.1.5" matches here despite the case and
		// becomes "1.3.6.1.4.1.5". The later replacement chain then finds no names in it.
		if(_value.regionMatches(true, 0, "private.", 0, 8)) { _value = "1.3.6.1.4." + _value.substring(8); }
		// Example: "printMIB.5.1" becomes "1.3.6.1.2.1.43.5.1". Anything after the prefix can
		// still hold names, which the replacement chain below resolves.
		if(_value.regionMatches(true, 0, "printmib.", 0, 9)) { _value = "1.3.6.1.2.1.43." + _value.substring(9); }
		// Example: "host.hrSystem.hrSystemUptime" becomes
		// "1.3.6.1.2.1.25.hrSystem.hrSystemUptime". The chain then turns "hrSystem." into "1." and
		// "hrSystemUptime" into "1". The final result is ".1.3.6.1.2.1.25.1.1".
		if(_value.regionMatches(true, 0, "host.", 0, 5)) { _value = "1.3.6.1.2.1.25." + _value.substring(5); }
		// Example: "system.sysName.0" becomes "1.3.6.1.2.1.1.sysName.0". The chain then replaces
		// "sysName" with "5", which gives ".1.3.6.1.2.1.1.5.0" once the dot is added back.
		if(_value.regionMatches(true, 0, "system.", 0, 7)) { _value = "1.3.6.1.2.1.1." + _value.substring(7); }
		// Example: "interfaces.ifTable.ifEntry.ifDescr.3" becomes
		// "1.3.6.1.2.1.2.ifTable.ifEntry.ifDescr.3". The chain then maps ifTable to 2, ifEntry to
		// 1 and ifDescr to 2, which gives ".1.3.6.1.2.1.2.2.1.2.3".
		if(_value.regionMatches(true, 0, "interfaces.", 0, 11)) { _value = "1.3.6.1.2.1.2." + _value.substring(11); }
		// String.replace swaps every occurrence of a literal, including occurrences inside longer
		// words, not only whole dot-separated parts. Each step sees the output of the steps before
		// it, so order matters. A longer name that contains a shorter one must come first, as
		// "hrStorageRamDisk" does before "hrStorageRam", "prtAlertGroupIndex" before
		// "prtAlertGroup" and "printerV2AlertPrefix" before "printerV2Alert". Example of a fully
		// symbolic path, which no prefix check matched:
		// "iso.org.dod.internet.private.enterprises.5" goes through "1.org…", "1.3.dod…",
		// "1.3.6.internet…" and "1.3.6.1.private…" to "1.3.6.1.4.enterprises.5", and ends as
		// "1.3.6.1.4.1.5". Entries such as "system", "host" and "printmib" put in a value that
		// already begins with a dot.
		_value = _value.
		replace("iso.", "1.").
		replace("org.", "3.").
		replace("dod.", "6.").
		replace("internet.", "1.").
		replace("private.", "4.").
		replace("enterprises.", "1.").
		replace("system", ".1.3.6.1.2.1.1").	
		replace("sysDescr", "1").
		replace("sysObjectID", "2").
		replace("sysUpTime", "3").
		replace("sysContact", "4").
		replace("sysName", "5").
		replace("sysLocation", "6").
		replace("sysServices", "7").
		replace("host", ".1.3.6.1.2.1.25").
		replace("hrSystem.", "1.").
		replace("hrSystemUptime", "1").
		replace("hrSystemDate", "2").
		replace("hrSystemInitialLoadDevice", "3").
		replace("hrSystemInitialLoadParameters", "4").
		replace("hrSystemNumUsers", "5").
		replace("hrSystemProcesses", "6").
		replace("hrSystemMaxProcesses", "7").
		replace("hrStorage.", "2.").
		replace("hrStorageTypes", "1").
		replace("hrStorageOther", "1").
		replace("hrStorageRamDisk", "8").
		replace("hrStorageRam", "2").
		replace("hrStorageVirtualMemory", "3").
		replace("hrStorageFixedDisk", "4").
		replace("hrStorageRemovableDisk", "5").
		replace("hrStorageFloppyDisk", "6").
		replace("hrStorageCompactDisc", "7").
		replace("hrMemorySize", "2").
		replace("hrStorageTable", "3").
		replace("hrStorageEntry", "1").
		replace("hrStorageIndex", "1").
		replace("hrStorageType", "2").
		replace("hrStorageDescr", "3").
		replace("hrStorageAllocationUnits", "4").
		replace("hrStorageSize", "5").
		replace("hrStorageUsed", "6").
		replace("hrStorageAllocationFailures", "7").
		replace("hrDevice.", "3.").
		replace("hrDeviceTypes", "1").
		replace("hrDeviceOther", "1").
		replace("hrDeviceUnknown", "2").
		replace("hrDeviceProcessor", "3").
		replace("hrDeviceNetwork", "4").
		replace("hrDevicePrinter", "5").
		replace("hrDeviceDiskStorage", "6").
		replace("hrDeviceVideo", "10").
		replace("hrDeviceAudio", "11").
		replace("hrDeviceCoprocessor", "12").
		replace("hrDeviceKeyboard", "13").
		replace("hrDeviceModem", "14").
		replace("hrDeviceParallelPort", "15").
		replace("hrDevicePointing", "16").
		replace("hrDeviceSerialPort", "17").
		replace("hrDeviceTape", "18").
		replace("hrDeviceClock", "19").
		replace("hrDeviceVolatileMemory", "20").
		replace("hrDeviceNonVolatileMemory", "21").
		replace("hrDeviceTable.", "2.").
		replace("hrDeviceEntry", "1").
		replace("hrDeviceIndex", "1").
		replace("hrDeviceType", "2").
		replace("hrDeviceDescr", "3").
		replace("hrDeviceID", "4").
		replace("hrDeviceStatus", "5").
		replace("hrDeviceErrors", "6").
		replace("hrProcessorTable.", "3.").
		replace("hrProcessorEntry", "1").
		replace("hrProcessorFrwID", "1").
		replace("hrProcessorLoad", "2").
		replace("hrNetworkTable.", "4.").
		replace("hrNetworkEntry", "1").
		replace("hrNetworkIfIndex", "1").
		replace("hrPrinterTable.", "5.").
		replace("hrPrinterEntry", "1").
		replace("hrPrinterStatus", "1").
		replace("hrPrinterDetectedErrorState", "2").
		replace("hrDiskStorageTable.", "6.").
		replace("hrDiskStorageEntry", "1").
		replace("hrDiskStorageAccess", "1").
		replace("hrDiskStorageMedia", "2").
		replace("hrDiskStorageRemoveble", "3").
		replace("hrDiskStorageCapacity", "4").
		replace("hrPartitionTable.", "7.").
		replace("hrPartitionEntry", "1").
		replace("hrPartitionIndex", "1").
		replace("hrPartitionLabel", "2").
		replace("hrPartitionID", "3").
		replace("hrPartitionSize", "4").
		replace("hrPartitionFSIndex", "5").
		replace("hrFSTable.", "8.").
		replace("hrFSEntry", "1").
		replace("hrFSTypes.", "9.").
		replace("hrFSOther", "1").
		replace("hrFSUnknown", "2").
		replace("hrFSBerkeleyFFS", "3").
		replace("hrFSSys5FS", "4").
		replace("hrFSFat", "5").
		replace("hrFSHPFS", "6").
		replace("hrFSHFS", "7").
		replace("hrFSMFS", "8").
		replace("hrFSNTFS", "9").
		replace("hrFSVNode", "10").
		replace("hrFSJournaled", "11").
		replace("hrFSiso9660", "12").
		replace("hrFSRockRidge", "13").
		replace("hrFSNFS", "14").
		replace("hrFSNetware", "15").
		replace("hrFSAFS", "16").
		replace("hrFSDFS", "17").
		replace("hrFSAppleshare", "18").
		replace("hrFSRFS", "19").
		replace("hrFSDGCFS", "20").
		replace("hrFSBFS", "21").
		replace("hrFSIndex", "1").
		replace("hrFSMountPoint", "2").
		replace("hrFSRemoteMountPoint", "3").
		replace("hrFSType", "4").
		replace("hrFSAccess", "5").
		replace("hrFSBootable", "6").
		replace("hrFSStorageIndex", "7").
		replace("hrFSLastFullBackupDate", "8").
		replace("hrFSLastPartialBackupDate", "9").
		replace("hrSWRun.", "4.").
		replace("hrSWOSIndex", "1").
		replace("hrSWRunTable", "2").
		replace("hrSWRunEntry", "3").
		replace("hrSWRunIndex", "1").
		replace("hrSWRunName", "2").
		replace("hrSWRunID", "3").
		replace("hrSWRunPath", "4").
		replace("hrSWRunParameters", "5").
		replace("hrSWRunType", "6").
		replace("hrSWRunStatus", "7").
		replace("hrSWRunPerf.", "5.").
		replace("hrSWRunPerfTable", "1").
		replace("hrSWRunPerfEntry", "1").
		replace("hrSWRunPerfCPU", "1").
		replace("hrSWRunPerfMem", "2").
		replace("hrSWInstalled.", "6.").
		replace("hrSWInstalledLastChange", "1").
		replace("hrSWInstalledLastUpdateTime", "2").
		replace("hrSWInstalledTable", "3").
		replace("hrSWInstalledEntry", "1").
		replace("hrSWInstalledIndex", "1").
		replace("hrSWInstalledName", "2").
		replace("hrSWInstalledID", "3").
		replace("hrSWInstalledType", "4").
		replace("hrSWInstalledDate", "5").
		replace("printmib", ".1.3.6.1.2.1.43").
		replace("prtGeneral.", "5.").
		replace("prtGeneralTable", "1").
		replace("prtGeneralEntry", "1").
		replace("prtGeneralConfigChanges ", "1").
		replace("prtGeneralCurrentLocalization", "2").
		replace("prtGeneralReset", "3").
		replace("prtGeneralCurrentOperator.", "4.").
		replace("prtGeneralServicePerson.", "5.").
		replace("prtInputDefaultIndex", "6").
		replace("prtOutputDefaultIndex", "7").
		replace("prtMarkerDefaultIndex", "8").
		replace("prtMediaPathDefaultIndex", "9").
		replace("prtConsoleLocalization", "10").
		replace("prtConsoleNumberOfDisplayLines", "11").
		replace("prtConsoleNumberOfDisplayChars", "12").
		replace("prtConsoleDisable", "13").
		replace("prtGeneralPrinterName", "16").
		replace("prtGeneralSerialNumber", "17").
		replace("prtCover.", "6.").
		replace("prtCoverTable", "1").
		replace("prtCoverEntry", "1").
		replace("prtCoverIndex", "1").
		replace("prtCoverDescription", "2").
		replace("prtCoverStatus", "3").
		replace("prtLocalization.", "7.").
		replace("prtLocalizationTable", "1").
		replace("prtLocalizationEntry", "1").
		replace("prtLocalizationIndex", "1").
		replace("prtLocalizationLanguage", "2").
		replace("prtLocalizationCountry", "3").
		replace("prtLocalizationCharacterSet", "4").
		replace("prtStorageRefTable", "2").
		replace("prtStorageRefEntry", "1").
		replace("prtStorageRefSeqNumber", "1").
		replace("prtStorageRefIndex", "2").
		replace("prtDeviceRefTable", "3").
		replace("prtDeviceRefEntry", "1").
		replace("prtDeviceRefSeqNumber", "1").
		replace("prtDeviceRefIndex", "2").
		replace("prtInput.", "8.").
		replace("prtInputTable", "2").
		replace("prtInputEntry", "1").
		replace("prtInputIndex", "1").
		replace("prtInputType", "2").
		replace("prtInputDimUnit", "3").
		replace("prtInputMediaDimFeedDirDeclared", "4").
		replace("prtInputMediaDimXFeedDirDeclared", "5").
		replace("prtInputMediaDimFeedDirChosen", "6").
		replace("prtInputMediaDimXFeedDirChosen", "7").
		replace("prtInputCapacityUnit", "8").
		replace("prtInputMaxCapacity", "9").
		replace("prtInputCurrentLevel", "10").
		replace("prtInputStatus", "11").
		replace("prtInputMediaName", "12").
		replace("prtInputName", "13").
		replace("prtInputVendorName", "14").
		replace("prtInputModel", "15").
		replace("prtInputVersion", "16").
		replace("prtInputSerialNumber", "17").
		replace("prtInputDescription", "18").
		replace("prtInputSecurity", "19").
		replace("prtInputMediaWeight", "20").
		replace("prtInputMediaType", "21").
		replace("prtInputMediaColor", "22").
		replace("prtInputMediaFormParts", "23").
		replace("prtOutput.", "9.").
		replace("prtOutputTable", "2").
		replace("prtOutputEntry", "1").
		replace("prtOutputIndex", "1").
		replace("prtOutputType", "2").
		replace("prtOutputCapacityUnit", "3").
		replace("prtOutputMaxCapacity", "4").
		replace("prtOutputRemainingCapacity", "5").
		replace("prtOutputStatus", "6").
		replace("prtOutputName", "7").
		replace("prtOutputVendorName", "8").
		replace("prtOutputModel", "9").
		replace("prtOutputVersion", "10").
		replace("prtOutputSerialNumber", "11").
		replace("prtOutputDescription", "12").
		replace("prtOutputSecurity", "13").
		replace("prtOutputDimUnit", "14").
		replace("prtOutputMaxDimFeedDir", "15").
		replace("prtOutputMaxDimXFeedDir", "16").
		replace("prtOutputMinDimFeedDir", "17").
		replace("prtOutputMinDimXFeedDir", "18").
		replace("prtOutputStackingOrder", "19").
		replace("prtOutputPageDeliveryOrientation", "20").
		replace("prtOutputBursting", "21").
		replace("prtOutputDecollating", "22").
		replace("prtOutputPageCollated", "23").
		replace("prtOutputOffsetStacking", "24").
		replace("prtMarker.", "10.").
		replace("prtMarkerTable", "2").
		replace("prtMarkerEntry", "1").
		replace("prtMarkerIndex", "1").
		replace("prtMarkerMarkTech", "2").
		replace("prtMarkerCounterUnit", "3").
		replace("prtMarkerLifeCount", "4").
		replace("prtMarkerPowerOnCount", "5").
		replace("prtMarkerProcessColorants", "6").
		replace("prtMarkerSpotColorants", "7").
		replace("prtMarkerAddressabilityUnit", "8").
		replace("prtMarkerAddressabilityFeedDir", "9").
		replace("prtMarkerAddressabilityXFeedDir", "10").
		replace("prtMarkerNorthMargin", "11").
		replace("prtMarkerSouthMargin", "12").
		replace("prtMarkerWestMargin", "13").
		replace("prtMarkerEastMargin", "14").
		replace("prtMarkerStatus", "15").
		replace("prtMarkerSupplies.", "11.").
		replace("prtMarkerSuppliesTable", "1").
		replace("prtMarkerSuppliesEntry", "1").
		replace("prtMarkerSuppliesIndex", "1").
		replace("prtMarkerSuppliesMarkerIndex", "2").
		replace("prtMarkerSuppliesColorantIndex", "3").
		replace("prtMarkerSuppliesClass", "4").
		replace("prtMarkerSuppliesType", "5").
		replace("prtMarkerSuppliesDescription", "6").
		replace("prtMarkerSuppliesSupplyUnit", "7").
		replace("prtMarkerSuppliesMaxCapacity", "8").
		replace("prtMarkerSuppliesLevel", "9").
		replace("prtMarkerColorant.", "12.").
		replace("prtMarkerColorantTable", "1").
		replace("prtMarkerColorantEntry", "1").
		replace("prtMarkerColorantIndex", "1").
		replace("prtMarkerColorantMarkerIndex", "2").
		replace("prtMarkerColorantRole", "3").
		replace("prtMarkerColorantValue", "4").
		replace("prtMarkerColorantTonality", "5").
		replace("prtMediaPath.", "13.").
		replace("prtMediaPathTable", "4").
		replace("prtMediaPathEntry ", "1").
		replace("prtMediaPathIndex", "1").
		replace("prtMediaPathMaxSpeedPrintUnit", "2").
		replace("prtMediaPathMediaSizeUnit", "3").
		replace("prtMediaPathMaxSpeed", "4").
		replace("prtMediaPathMaxMediaFeedDir", "5").
		replace("prtMediaPathMaxMediaXFeedDir", "6").
		replace("prtMediaPathMinMediaFeedDir", "7").
		replace("prtMediaPathMinMediaXFeedDir", "8").
		replace("prtMediaPathType", "9").
		replace("prtMediaPathDescription", "10").
		replace("prtMediaPathStatus", "11").
		replace("prtChannel.", "14.").
		replace("prtChannelTable", "1").
		replace("prtChannelEntry", "1").
		replace("prtChannelIndex", "1").
		replace("prtChannelType", "2").
		replace("prtChannelProtocolVersion", "3").
		replace("prtChannelCurrentJobCntlLangIndex", "4").
		replace("prtChannelDefaultPageDescLangIndex", "5").
		replace("prtChannelState", "6").
		replace("prtChannelIfIndex", "7").
		replace("prtChannelStatus", "8").
		replace("prtInterpreter.", "15.").
		replace("prtInterpreterTable", "1").
		replace("prtInterpreterEntry", "1").
		replace("prtInterpreterIndex", "1").
		replace("prtInterpreterLangFamily", "2").
		replace("prtInterpreterLangLevel", "3").
		replace("prtInterpreterLangVersion", "4").
		replace("prtInterpreterDescription", "5").
		replace("prtInterpreterVersion", "6").
		replace("prtInterpreterDefaultOrientation", "7").
		replace("prtInterpreterFeedAddressability", "8").
		replace("prtInterpreterXFeedAddressability", "9").
		replace("prtInterpreterDefaultCharSetIn", "10").
		replace("prtInterpreterDefaultCharSetOut", "11").
		replace("prtInterpreterTwoWay", "12").
		replace("prtConsoleDisplayBuffer.", "16.").
		replace("prtConsoleDisplayBufferTable", "5").
		replace("prtConsoleDisplayBufferEntry", "1").
		replace("prtConsoleDisplayBufferIndex", "1").
		replace("prtConsoleDisplayBufferText", "2").
		replace("prtConsoleLights.", "17.").
		replace("prtConsoleLightTable", "6").
		replace("prtConsoleLightEntry", "1").
		replace("prtConsoleLightIndex ", "1").
		replace("prtConsoleOnTime", "2").
		replace("prtConsoleOffTime", "3").
		replace("prtConsoleColor", "4").
		replace("prtConsoleDescription", "5").
		replace("prtAlertTableGroup", "17").
		replace("prtAlertTimeGroup", "18").
		replace("prtAlert.", "18.").
		replace("prtAlertTable", "1").
		replace("prtAlertEntry", "1").
		replace("prtAlertIndex", "1").
		replace("prtAlertSeverityLevel", "2").
		replace("prtAlertTrainingLevel", "3").
		replace("prtAlertGroupIndex", "5").
		replace("prtAlertGroup", "4").
		replace("prtAlertLocation", "6").
		replace("prtAlertCode", "7").
		replace("prtAlertDescription", "8").
		replace("prtAlertTime", "9").
		replace("prtAlertAllEvents", "19").
		replace("printerV1Alert", "2").
		replace("printerV2AlertPrefix", "0").
		replace("printerV2Alert", "1").
		replace("prtMIBConformance.", "2.").
		replace("prtMIBCompliance", "1").
		replace("prtMIBGroups", "2").
		replace("prtGeneralGroup", "1").
		replace("prtResponsiblePartyGroup", "2").
		replace("prtInputGroup", "3").
		replace("prtExtendedInputGroup", "4").
		replace("prtInputMediaGroup", "5").
		replace("prtOutputGroup", "6").
		replace("prtExtendedOutputGroup", "7").
		replace("prtOutputDimensionsGroup", "8").
		replace("prtOutputFeaturesGroup", "9").
		replace("prtMarkerGroup", "10").
		replace("prtMarkerSuppliesGroup", "11").
		replace("prtMarkerColorantGroup", "12").
		replace("prtMediaPathGroup", "13").
		replace("prtChannelGroup", "14").
		replace("prtInterpreterGroup", "15").
		replace("prtConsoleGroup", "16").
		replace("interfaces.", ".1.3.6.1.2.1.2.").
		replace("ifExtensions", "6").
		replace("ifExtnsTable", "1").
		replace("ifExtnsEntry", "1").
		replace("ifExtnsIfIndex", "1").
		replace("ifExtnsChipSet", "2").
		replace("ifExtnsRevWare", "3").
		replace("ifExtnsMulticastsTransmittedOks", "4").
		replace("ifExtnsBroadcastsTransmittedOks", "5").
		replace("ifExtnsMulticastsReceivedOks", "6").
		replace("ifExtnsBroadcastsReceivedOks", "7").
		replace("ifExtnsPromiscuous", "8").
		replace("ifExtnsTestTable", "2").
		replace("ifExtnsTestEntry", "1").
		replace("ifExtnsTestIfIndex", "1").
		replace("ifExtnsTestCommunity", "2").
		replace("ifExtnsTestRequestId", "3").
		replace("ifExtnsTestType", "4").
		replace("ifExtnsTestResult", "5").
		replace("ifExtnsTestCode", "6").
		replace("wellKnownTests", "4").
		replace("testFullDuplexLoopBack", "1").
		replace("ifExtnsRcvAddrTable", "3").
		replace("ifExtnsRcvAddrEntry", "1").
		replace("ifExtnsRcvAddrIfIndex", "1").
		replace("ifExtnsRcvAddress", "2").
		replace("ifExtnsRcvAddrStatus", "3").
		replace("ifTable", "2").
		replace("ifEntry", "1").
		replace("ifIndex", "1").
		replace("ifDescr", "2").
		replace("ifType", "3").
		replace("ifMtu", "4").
		replace("ifSpeed", "5").
		replace("ifPhysAddress", "6").
		replace("ifAdminStatus", "7").
		replace("ifOperStatus", "8").
		replace("ifLastCange", "9").
		replace("iflnOctets", "10").
		replace("iflnUcastPkts", "11").
		replace("iflnNU", "");

		// The dot is added only when missing, because some replacements above already produce one.
		// Example: a bare "system" fails the "system." prefix check, since it has no trailing dot.
		// The chain turns it into ".1.3.6.1.2.1.1", so no second dot is added here.
		if(!_value.startsWith(".")) { _value = "." + _value; }

		return _value;
	}
}
