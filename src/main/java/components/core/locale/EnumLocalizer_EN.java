/*
 * Turns constants of enums from the device, contact, ticket, network-scan and sync packages into
 * English display labels, as a subclass of EnumLocalizer. Each translate overload takes one enum
 * type and returns a fixed string from a switch. The compiler picks the overload from the
 * argument's declared type, so two enums with a constant of the same name can get different
 * labels. The class has no fields and its methods never call one another, so there is no shared
 * state and no call order to keep. A null argument throws NullPointerException at the switch. A
 * constant without its own case falls to that method's default, and the default text differs from
 * method to method: some return an empty string, others a generic "unknown …" phrase.
 */
package components.core.locale;

import components.core.contacts.RecipientGroups;
import components.core.device.alerts.AlertHandlingMethods;
import components.core.device.enums.A3CounterMode;
import components.core.device.enums.AlertCodes;
import components.core.device.enums.AlertGroups;
import components.core.device.enums.AlertServerityLevels;
import components.core.device.enums.AlertTrainingLevels;
import components.core.device.enums.CapacityUnitTypes;
import components.core.device.enums.CounterUnitTypes;
import components.core.device.enums.DeliveryOrientationTypes;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.InputTrayTypes;
import components.core.device.enums.LanguageFamilies;
import components.core.device.enums.OutputTrayTypes;
import components.core.device.enums.PrinterErrorStatus;
import components.core.device.enums.PrinterStatus;
import components.core.device.enums.StackingOrderTypes;
import components.core.device.enums.SupplyEventLevels;
import components.core.device.enums.TechnologieTypes;
import components.core.device.enums.ThresholdTypes;
import components.core.device.enums.TonerUnitTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.enums.TrayStatus;
import components.core.device.tickets.TicketTypes;
import components.core.netscan.ScanGroupHandling;
import components.core.sync.SyncModes;

/**
 * Every method here overrides an overload of EnumLocalizer and returns a literal, so a call costs
 * one switch lookup and allocates nothing. A constant added to one of the imported enums without a
 * matching case here gets that method's default text, not an error.
 */
public class EnumLocalizer_EN extends EnumLocalizer {
    /**
     * Labels for tracking warning flags. Several labels differ from the constant names: Status
     * gives "State", Counters gives "Counter general", GenericDefinition gives "Model Definition"
     * and Toners gives "Supplies". When you trace a flag seen on screen back to code, search for
     * the label's case here rather than for the constant name. The last four cases have longer
     * labels that name a supply reading or request that was discarded, suppressed or skipped.
     */
    @Override
    public String translate (TrackingWarningFlags flag) {
        switch (flag) {
            case Alerts:
                return "Alerts";
            case Console:
                return "Console";
            case Counters:
                return "Counter general";
            case SerialNo:
                return "SerialNo";
            case GenericDefinition:
                return "Model Definition";
            case CountersCopies:
                return "Counter Copies";
            case CountersFax:
                return "Counter Fax";
            case CoverStates:
                return "Cover State";
            case Covers:
                return "Covers";
            case Hostname:
                return "Hostnamen resolution";
            case IPResolv:
                return "IP Addressresolution";
            case InputTrayLevels:
                return "Input Tray Levels";
            case InputTrays:
                return "Input Trays";
            case Mac:
                return "MAC query";
            case DeviceValidate:
                return "Device validating";
            case Manufacturer:
                return "Manufacturer";
            case Model:
                return "Model";
            case OutputTrayLevels:
                return "Output Tray Levels";
            case OutputTrays:
                return "Output Trays";
            case Status:
                return "State";
            case TonerLevels:
                return "Supply Levels";
            case Toners:
                return "Supplies";
            case NetInterface:
                return "Network Interface";
            case NotScanned:
                return "not Scanned";
            case NoLicense:
                return "no License available";
            case licenseDeactivated:
                return "License deactivated";
            case pendingSet:
                return "Pending SNMP set operations";
            case TonerLevelsInconsistent:
                return "Supply Level discarded (Inconsistent)";
            case TonerOrderSupressed:
                return "Supply Order supressed (less Pages)";
            case TonerChangeSupressed:
                return "Supply Change supressed (less Pages)";
            case CoverOpenNoSupplies:
                return "Cover/Door open. Supply requests skipped";
            // Flags without a case here return an empty string, not an error or placeholder. Such
            // a flag therefore shows as a blank label wherever its text is displayed.
            default:
                return "";
        }
    }

    /**
     * Printer status labels are the constant names capitalised, except callErrorIssued, which
     * reads "Service/Operator Call error". The default returns "Unknown State", which differs from
     * the "Unknown" returned for the unknown constant. So the text shows whether the status was
     * reported as unknown or is simply a constant with no case here.
     */
    @Override
    public String translate (PrinterStatus status) {
        switch ( status ) {
            case idle:
                return "Idle";
            case offline:
                return "Offline";
            case other:
                return "Other";
            case printing:
                return "Printing";
            case unknown:
                return "Unknown";
            case unset:
                return "Unset";
            case warmup:
                return "Warmup";
            case sleeping:
                return "Sleeping";
            case waiting:
                return "Waiting";
            case callErrorIssued:
                return "Service/Operator Call error";
            default:
                return "Unknown State";
        }
    }

    /**
     * Three threshold kinds map to "Change", "Order" and "Pack Order" labels. Any other constant
     * gets the generic "unknown Threshold type" text rather than an empty string, so an unlisted
     * threshold is still visible in the display.
     */
    @Override
    public String translate (ThresholdTypes thresholdType) {
        switch ( thresholdType ) {
            case changeRequest:
                return "Change Threshold";
            case supplyOrder:
                return "Order Threshold";
            case supplyOrderPack:
                return "Pack Order Threshold";
            default:
                return "unknown Threshold type";
        }
    }

    /**
     * The constants are plural but the labels are singular: managers gives "Manager" and suppliers
     * gives "Supplier". suppliersManagers joins both as "Supplier + Manager", and all gives "All".
     * Groups without a case return an empty string.
     */
    @Override
    public String translate (RecipientGroups recipientGroup) {
        switch ( recipientGroup ) {
            case all:
                return "All";
            case managers:
                return "Manager";
            case suppliers:
                return "Supplier";
            case suppliersManagers:
                return "Supplier + Manager";
            default:
                return "";
        }
    }

    /**
     * Labels for toner and supply units. Fractional units keep their scale in the label:
     * tenthsOfMilliliters gives "10. Milliliters", so a level of 25 in that unit means 25 tenths
     * of a millilitre, which is 2.5 ml. The method only names the unit and converts no value, so
     * any arithmetic on levels has to happen elsewhere.
     */
    @Override
    public String translate (TonerUnitTypes tonerUnitType) {
        switch (tonerUnitType) {
            case feet:
                return "Feet";
            case hours:
                return "Hours";
            case hundrethsOfFluidOunces:
                return "hundrethsOfFluidOunces";
            case impressions:
                return "Impressions";
            case items:
                return "Items";
            case meters:
                return "Meters";
            case micrometers:
                return "Mikrometers";
            case other:
                return "Other";
            case percent:
                return "Percent";
            case sheets:
                return "Sheets";
            // tenThousandthsOfInches returns the same "10.000. inch" text as in the capacity and
            // counter unit methods below. A change of wording should be made in all three, or the
            // same unit will read differently depending on where it is shown.
            case tenThousandthsOfInches:
                return "10.000. inch";
            case tenthsOfGrams:
                return "10tel Gramm";
            case tenthsOfMilliliters:
                return "10. Milliliters";
            case thousandthsOfOunces:
                return "thousandths Of Ounces";
            case unknown:
                return "Unknown";
            case unset:
                return "Unset";
            // Neither the capacity nor the counter unit method below has a case for interpolated.
            // Here it returns "Interpolated".
            case interpolated:
                return "Interpolated";
            // Unlisted units fall back to "Unknown Unit". This is distinct from "Unknown" for the
            // unknown constant and from "Unset" for unset, so all three cases can be told apart in
            // the display.
            default:
                return "Unknown Unit";
        }
    }

    /**
     * Most input tray labels spell out the constant in words, and the comma in the sheet-feed
     * labels separates the feed mode from the tray kind. The continuousFanFold text is identical
     * to the one in the output tray method below. Unlisted tray types return "unknown Feed".
     */
    @Override
    public String translate (InputTrayTypes inputTrayType) {
        switch (inputTrayType) {
            case continuousFanFold:
                return "continuous Fan Fold";
            case continuousRoll:
                return "continuous Roll";
            case other:
                return "other";
            case sheetFeedAutoNonRemovableTray:
                return "Sheet Feed auto, non removable Tray";
            case sheetFeedAutoRemovableTray:
                return "Sheet Feed auto, removable Tray";
            case sheetFeedManual:
                return "Sheet Feed manual";
            case unknown:
                return "unknown";
            case unset:
                return "unset";
            default:
                return "unknown Feed";
        }
    }

    /**
     * Output tray labels are in the same style as the input tray method above. unRemovableBin
     * reads "un removable Bin", mailBox reads "Mailbox", and any constant without a case returns
     * "unknown Bin" rather than a blank string.
     */
    @Override
    public String translate (OutputTrayTypes outputTrayType) {
        switch (outputTrayType) {
            case continuousFanFold:
                return "continuous Fan Fold";
            case continuousRollDevice:
                return "continuous Roll Device";
            case mailBox:
                return "Mailbox";
            case other:
                return "other";
            case removableBin:
                return "removable Bin";
            case unRemovableBin:
                return "un removable Bin";
            case unknown:
                return "unknown";
            case unset:
                return "unset";
            default:
                return "unknown Bin";
        }
    }

    /**
     * Tray status labels join availability and activity into one phrase: availableIdle gives
     * "Available and Idle" and unavailableBroken gives "Unavailable because Broken". The two alert
     * states become "critical Alerts" and "non Critical Alerts".
     */
    @Override
    public String translate (TrayStatus trayStatus) {
        switch (trayStatus) {
            case availableActive:
                return "Available and Active";
            case unavailableBroken:
                return "Unavailable because Broken";
            case availableBusy:
                return "Available and Busy";
            case criticalAlerts:
                return "critical Alerts";
            case availableIdle:
                return "Available and Idle";
            case nonCriticalAlerts:
                return "non Critical Alerts";
            case offline:
                return "offline";
            case unavailableOnRequest:
                return "unavailable and OnRequest";
            case availableStandby:
                return "Available and Standby";
            case unknown:
                return "unknown";
            case unset:
                return "unset";
            // The empty constant returns an empty string, while the default returns "unknown". A
            // tray whose status is empty therefore shows a blank label, but a constant with no
            // case shows text. This is the reverse of the methods further down, whose default is
            // the blank one.
            case empty:
                return "";
            default:
                return "unknown";
        }
    }

    /**
     * Capacity unit labels are all lower case, unlike the capitalised labels of the toner unit
     * method above, although several constants share names across the two.
     */
    @Override
    public String translate (CapacityUnitTypes capacityUnitType) {
        switch (capacityUnitType) {
            case feet:
                return "feet";
            case items:
                return "items";
            case meters:
                return "meters";
            case micrometers:
                return "micrometers";
            case other:
                return "other";
            case percent:
                return "percent";
            case sheets:
                return "sheets";
            case tenThousandthsOfInches:
                return "10.000. inch";
            case unknown:
                return "unknown";
            // unknownCapacityUnit has no return of its own and falls through to the unset case, so
            // both constants give "unset". The unknown constant, by contrast, gives "unknown".
            // Inserting a return directly under unknownCapacityUnit would give it a label of its
            // own and separate the two.
            case unknownCapacityUnit:
            case unset:
                return "unset";
            default:
                return "unknown Unit";
        }
    }

    /**
     * Only faceDown, faceUp and unset have cases here. Every other constant of the orientation
     * enum reads "unknown Orientation".
     */
    @Override
    public String translate (DeliveryOrientationTypes deliveryOrientationType) {
        switch (deliveryOrientationType) {
            case faceDown:
                return "Face Down";
            case faceUp:
                return "Face Up";
            case unset:
                return "unset";
            default:
                return "unknown Orientation";
        }
    }

    /**
     * The unknown constant and the default return the same "unknown Stacking Order" text. The
     * display therefore cannot show whether the value was reported as unknown or has no case here;
     * only the two orderings and unset have labels of their own.
     */
    @Override
    public String translate (StackingOrderTypes stackingOrderType) {
        switch (stackingOrderType) {
            case firstToLast:
                return "First to last";
            case lastToFirst:
                return "Last to first";
            case unknown:
                return "unknown Stacking Order";
            case unset:
                return "unset";
            default:
                return "unknown Stacking Order";
        }
    }

    /**
     * Counter unit labels mix capitalised and lower-case words, e.g. "Feet" but "characters" and
     * "dot Row". The method shares the "10.000. inch" text with the toner and capacity unit
     * methods, and unlisted units return "unknown Counter Unit".
     */
    @Override
    public String translate(CounterUnitTypes counterUnitType) {
        switch (counterUnitType) {
            case characters:
                return "characters";
            case dotRow:
                return "dot Row";
            case feet:
                return "Feet";
            case hours:
                return "Hours";
            case impressions:
                return "Impressions";
            case lines:
                return "Lines";
            case meters:
                return "Meters";
            case micrometers:
                return "Micrometers";
            case other:
                return "other";
            case sheets:
                return "Sheets";
            case tenThousandthsOfInches:
                return "10.000. inch";
            case unknown:
                return "unknown";
            case unset:
                return "unset";
            default:
                return "unknown Counter Unit";
        }
    }

    /**
     * Marking technology labels mostly split the constant into words:
     * impactMovingHeadDotMatrix24pin gives "Impact Moving Head Dot Matrix 24 pin". typesetter is
     * split into "Type setter", and eBeam keeps its name as is. Unlisted constants return "unknown
     * Technologie".
     */
    @Override
    public String translate (TechnologieTypes technologie) {
        switch (technologie) {
            case eBeam:
                return "eBeam";
            case electroerosion:
                return "Electroerosion";
            case electrophotographicLED:
                return "Electrophotographic LED";
            case electrophotographicLaser:
                return "Electrophotographic Laser";
            case electrophotographicOther:
                return "Electrophotographic Other";
            case electrostatic:
                return "Electrostatic";
            case impactBand:
                return "Impact Band";
            case impactMovingHeadDotMatrix24pin:
                return "Impact Moving Head Dot Matrix 24 pin";
            case impactMovingHeadDotMatrix9pin:
                return "Impact Moving Head Dot Matrix 9 pin";
            case impactMovingHeadDotMatrixOther:
                return "Impact Moving Head Dot Matrix other";
            case impactMovingHeadFullyFormed:
                return "Impact Moving Head Fully Formed";
            case impactOther:
                return "Impact Other";
            case inkjetAqueous:
                return "Inkjet Aqueous";
            case inkjetOther:
                return "Inkjet Other";
            case inkjetSolid:
                return "Inkjet Solid";
            case ionDeposition:
                return "Ion Deposition";
            case other:
                return "other";
            case pen:
                return "Pen";
            case photographicImagesetter:
                return "Photographic Imagesetter";
            case photographicMicrofiche:
                return "Photographic Microfiche";
            case photographicOther:
                return "photographic Other";
            case thermalDiffusion:
                return "Thermal Diffusion";
            case thermalOther:
                return "Thermal Other";
            case thermalSensitive:
                return "Thermal Sensitive";
            case thermalTransfer:
                return "Thermal Transfer";
            case typesetter:
                return "Type setter";
            case unknown:
                return "unknown";
            case unset:
                return "unset";
            default:
                return "unknown Technologie";
        }
    }

    /**
     * Page description language labels drop the lang prefix and keep the rest largely as written,
     * adding spaces in places, e.g. langPCLXL gives "PCL XL" and langTIPSI gives "TIP SI". langPS
     * and langPSPrinter are spelled out as "Postscript" and "Postscript Printer", and
     * langAutomatic becomes "automatic".
     */
    @Override
    public String translate (LanguageFamilies languageFamily) {
        switch (languageFamily) {
            case langART:
                return "ART";
            case langAutomatic:
                return "automatic";
            case langC4:
                return "C4";
            case langCALS1:
                return "CALS 1";
            case langCALS2:
                return "CALS 2";
            case langCCITT:
                return "CCITT";
            case langCGM:
                return "CGM";
            case langCPAP:
                return "CPAP";
            case langCaPSL:
                return "Ca PSL";
            case langCodeV:
                return "Code V";
            case langDDIF:
                return "DDIF";
            case langDOC:
                return "DOC";
            case langDSCDSE:
                return "DSCDSE";
            case langDecPPL:
                return "Dec PPL";
            case langDiagnostic:
                return "Diagnostic";
            case langEXCL:
                return "EXCL";
            case langEpson:
                return "Epson";
            case langEscapeP:
                return "Escape P";
            case langFujitsu:
                return "Fujitsu";
            case langHPGL:
                return "HPGL";
            case langIDP:
                return "IDP";
            case langIGP:
                return "IGP";
            case langIPDS:
                return "IPDS";
            case langISO6429:
                return "ISO 6429";
            case langIntermecIPL:
                return "Intermec IPL";
            case langInterpress:
                return "Interpress";
            case langJPEG:
                return "JPEG";
            case langLCDS:
                return "LCDS";
            case langLIPS:
                return "LIPS";
            case langLN03:
                return "LN03";
            case langLineData:
                return "Line Data";
            case langLinePrinter:
                return "Line Printer";
            case langMODCA:
                return "MODCA";
            case langNEC201PL:
                return "NEC 201 PL";
            case langNIRS:
                return "NIRS";
            case langNPAP:
                return "NPAP";
            case langNPDL:
                return "NPDL";
            case langPCL:
                return "PCL";
            case langPCLXL:
                return "PCL XL";
            case langPDF:
                return "PDF";
            case langPDS:
                return "PDS";
            case langPJL:
                return "PJL";
            case langPPDS:
                return "PPDS";
            case langPS:
                return "Postscript";
            case langPSPrinter:
                return "Postscript Printer";
            case langPages:
                return "Pages";
            case langPinwriter:
                return "Pinwriter";
            case langPrescribe:
                return "Prescribe";
            case langQUIC:
                return "QUIC";
            case langREGIS:
                return "REGIS";
            case langRPDL:
                return "RPDL";
            case langSCS:
                return "SCS";
            case langSPDL:
                return "SPDL";
            case langSimpleText:
                return "Simple Text";
            case langTEK4014:
                return "TEK 4014";
            case langTIFF:
                return "TIFF";
            case langTIPSI:
                return "TIP SI";
            case langUBIDirectProtocol:
                return "UBI Direct Protocol";
            case langUBIFingerprint:
                return "UBI Fingerprint";
            case langWPS:
                return "WPS";
            case langXES:
                return "XES";
            case langXJCL:
                return "XJCL";
            case langimPress:
                return "imPress";
            case other:
                return "other";
            case unknown:
                return "unknown";
            // unkownLanguageFamily and the default share the text "unknown Language Family", while
            // the unknown constant has the shorter "unknown". Keep the two literals in step if the
            // wording changes, or the two cases will read differently.
            case unkownLanguageFamily:
                return "unknown Language Family";
            default:
                return "unknown Language Family";
        }
    }

    /**
     * A few alert codes break the word-for-word pattern: alertRemovalOfBinaryChangeEntry gives
     * "Alert removed", configurationChange gives "Configuration changed", and
     * inputManualInputRequest gives "manual input request". Codes without a case return an empty
     * string.
     */
    @Override
    public String translate (AlertCodes alertCode) {
        // Alert texts follow the enum names word by word.
        switch (alertCode) {
            case alertRemovalOfBinaryChangeEntry:
                return "Alert removed";
            case configurationChange:
                return "Configuration changed";
            case coverClosed:
                return "Cover closed";
            case coverOpen:
                return "Cover open";
            case doorClosed:
                return "Door closed";
            case doorOpen:
                return "Door open";
            case inputCannotFeedSizeSelected:
                return "Input Cannot Feed Size Selected";
            case inputManualInputRequest:
                return "manual input request";
            case inputMediaChangeRequest:
                return "Input Media change request";
            case inputMediaColorChange:
                return "Input Media Color Change";
            case inputMediaFormPartsChange:
                return "Input Media Form Parts Change";
            case inputMediaSizeChange:
                return "Input Media Size Change";
            case inputMediaSupplyEmpty:
                return "Input Media Supply Empty";
            case inputMediaSupplyLow:
                return "Input Media Supply Low";
            case inputMediaTrayMissing:
                return "Input Media Tray Missing";
            case inputMediaTypeChange:
                return "Input Media Type Change";
            case inputMediaWeightChange:
                return "Input Media Weight Change";
            case inputTrayElevationFailure:
                return "Input Tray Elevation Failure";
            case inputTrayPositionFailure:
                return "Input Tray Position Failure";
            case interlockClosed:
                return "Interlock Closed";
            case interlockOpen:
                return "Interlock Open";
            case interpreterCartridgeAdded:
                return "Interpreter Cartridge Added";
            case interpreterCartridgeDeleted:
                return "Interpreter Cartridge Deleted";
            case interpreterComplexPageEncountered:
                return "Interpreter Complex Page Encountered";
            case interpreterMemoryDecrease:
                return "Interpreter Memory Decrease";
            case interpreterMemoryIncrease:
                return "Interpreter Memory Increase";
            case interpreterResourceAdded:
                return "Interpreter Resource Added";
            case interpreterResourceDeleted:
                return "Interpreter Resource Deleted";
            case interpreterResourceUnavailable:
                return "Interpreter Resource Unavailable";
            case jam:
                return "Jam";
            case markerAdjustingPrintQuality:
                return "Marker Adjusting Print Quality";
            case markerDeveloperAlmostEmpty:
                return "Marker Developer Almost Empty";
            case markerDeveloperEmpty:
                return "Marker Developer Empty";
            case markerFuserOverTemperature:
                return "Marker Fuser Over Temperature";
            case markerFuserThermistorFailure:
                return "Marker Fuser Thermistor Failure";
            case markerFuserTimingFailure:
                return "Marker Fuser Timing Failure";
            case markerFuserUnderTemperature:
                return "Marker Fuser Under Temperature";
            case markerInkAlmostEmpty:
                return "Marker Ink Almost Empty";
            case markerInkEmpty:
                return "Marker Ink Empty";
            case markerOpcLifeAlmostOver:
                return "Marker Opc Life Almost Over";
            case markerOpcLifeOver:
                return "Marker Opc Life Over";
            case markerPrintRibbonAlmostEmpty:
                return "Marker Print Ribbon Almost Empty";
            case markerPrintRibbonEmpty:
                return "Marker Print Ribbon Empty";
            case markerTonerAlmostEmpty:
                return "Marker Toner Almost Empty";
            case markerTonerCartridgeMissing:
                return "Marker Toner Cartridge Missing";
            case markerTonerEmpty:
                return "Marker Toner Empty";
            case markerWasteInkReceptacleAlmostFull:
                return "Marker Waste Ink Receptacle Almost Full";
            case markerWasteInkReceptacleFull:
                return "Marker Waste Ink Receptacle Full";
            case markerWasteTonerReceptacleAlmostFull:
                return "Marker Waste Toner Receptacle Almost Full";
            case markerWasteTonerReceptacleFull:
                return "Marker Waste Toner Receptacle Full";
            case mediaPathCannotDuplexMediaSelected:
                return "Media Path Cannot Duplex Media Selected";
            case mediaPathMediaTrayAlmostFull:
                return "Media Path Media Tray Almost Full";
            case mediaPathMediaTrayFull:
                return "Media Path Media Tray Full";
            case mediaPathMediaTrayMissing:
                return "Media Path Media Tray Missing";
            case other:
                return "other";
            case outputMailboxSelectFailure:
                return "Output Mailbox Select Failure";
            case outputMediaTrayAlmostFull:
                return "Output Media Tray Almost Full";
            case outputMediaTrayFull:
                return "Output Media Tray Full";
            case outputMediaTrayMissing:
                return "Output Media Tray Missing";
            case powerDown:
                return "Power Down";
            case powerUp:
                return "Power Up";
            case printerManualReset:
                return "Printer Manual Reset";
            case printerNMSReset:
                return "Printer NMS Reset";
            case printerReadyToPrint:
                return "Printer Ready To Print";
            case subunitAdded:
                return "Subunit Added";
            case subunitAlmostEmpty:
                return "Subunit Almost Empty";
            case subunitAlmostFull:
                return "Subunit Almost Full";
            case subunitAtLimit:
                return "Subunit At Limit";
            case subunitClosed:
                return "Subunit Closed";
            case subunitEmpty:
                return "Subunit Empty";
            case subunitFull:
                return "Subunit Full";
            case subunitLifeAlmostOver:
                return "Subunit Life Almost Over";
            case subunitLifeOver:
                return "Subunit Life Over";
            case subunitMemoryExhausted:
                return "Subunit Memory Exhausted";
            case subunitMissing:
                return "Subunit Missing";
            case subunitMotorFailure:
                return "Subunit Motor Failure";
            case subunitNearLimit:
                return "Subunit Near Limit";
            case subunitOffline:
                return "Subunit Offline";
            case subunitOpened:
                return "Subunit Opened";
            case subunitOverTemperature:
                return "Subunit Over Temperature";
            case subunitPowerSaver:
                return "Subunit Power Saver";
            case subunitRecoverableFailure:
                return "Subunit Recoverable Failure";
            case subunitRecoverableStorageError:
                return "Subunit Recoverable StorageError";
            case subunitRemoved:
                return "Subunit Removed";
            case subunitResourceAdded:
                return "Subunit Resource Added";
            case subunitResourceRemoved:
                return "Subunit Resource Removed";
            case subunitThermistorFailure:
                return "Subunit Thermistor Failure";
            case subunitTimingFailure:
                return "Subunit Timing Failure";
            case subunitTurnedOff:
                return "Subunit Turned Off";
            case subunitTurnedOn:
                return "Subunit Turned On";
            case subunitUnderTemperature:
                return "Subunit Under Temperature";
            case subunitUnrecoverableFailure:
                return "Subunit Unrecoverable Failure";
            case subunitUnrecoverableStorageError:
                return "Subunit Unrecoverable Storage Error";
            case subunitWarmingUp:
                return "Subunit Warming Up";
            case unknown:
                return "unknown";
            case unknownCode:
                return "unknown Code";
            case unset:
                return "unset";
            // Here manualTicket gives "manual Alert", while the TicketTypes constant of the same
            // name gives "manual Ticket" further down. Which text appears depends only on the enum
            // type of the argument at the call.
            case manualTicket:
                return "manual Alert";
            default:
                return "";
        }
    }

    /**
     * Handling labels describe the effect rather than the constant: store is shown as "remember"
     * and storeHide as "remember but hide in gui". Unlisted handling methods return an empty
     * string.
     */
    @Override
    public String translate (AlertHandlingMethods alertHandling) {
        switch (alertHandling){
            case ignore:
                return "ignore";
            case store:
                return "remember";
            case storeHide:
                return "remember but hide in gui";
            default:
                return "";
        }
    }

    /**
     * The fin prefix expands to "Finisher", e.g. finDevice gives "Finisher Device".
     * finSupplyMediaInput drops the Supply part and gives "Finisher Media Input", so it is not
     * simply finSupply with words added. Groups without a case return an empty string.
     */
    @Override
    public String translate (AlertGroups alertGroup) {
        switch (alertGroup) {
            case alert:
                return "Alert";
            case channel:
                return "Channel";
            case consoleDisplayBuffer:
                return "Console Display Buffer";
            case consoleLights:
                return "Console Lights";
            case cover:
                return "Cover";
            case finAttribute:
                return "Finisher Attribute";
            case finDevice:
                return "Finisher Device";
            case finSupply:
                return "Finisher Supply";
            case finSupplyMediaInput:
                return "Finisher Media Input";
            case generalPrinter:
                return "general Printer";
            case hostResourcesMIBDeviceTable:
                return "Host Resources MIB Device Table";
            case hostResourcesMIBStorageTable:
                return "Host Resources MIB Storage Table";
            case input:
                return "Input";
            case interpreter:
                return "Interpreter";
            case localization:
                return "Localization";
            case marker:
                return "Marker";
            case markerColorant:
                return "Marker Colorant";
            case markerSupplies:
                return "Marker Supplies";
            case mediaPath:
                return "Media Path";
            case other:
                return "Other";
            case output:
                return "Output";
            case unknownGroup:
                return "unknown Group";
            case unset:
                return "unset";
            default:
                return "";
        }
    }

    /**
     * Severity labels, with a blank string for any level that has no case. ignoreLevel shares its
     * "ignore Level" text with the training level method below.
     */
    @Override
    public String translate(AlertServerityLevels serverityLevel) {
        switch (serverityLevel) {
            case critical:
                return "critical";
            case other:
                return "other";
            case unknownServerityLevel:
                return "unknown Serverity Level";
            case unset:
                return "unset";
            case warning:
                return "Warning";
            // warningBinaryChangeEvent is shown as "Info", not as a warning. It reads differently
            // from warning ("Warning") even though the two constant names share a prefix.
            case warningBinaryChangeEvent:
                return "Info";
            case ignoreLevel:
                return "ignore Level";
            default:
                return "";
        }
    }

    /**
     * fieldService is labelled "Service required" rather than after its name. unknown and
     * unknownTrainingLevel are separate constants with separate texts. Unlisted training levels
     * return an empty string.
     */
    @Override
    public String translate (AlertTrainingLevels trainingLevel) {
        switch (trainingLevel) {
            case fieldService:
                return "Service required";
            case management:
                return "Management";
            case noInterventionRequired:
                return "no Intervention Required";
            case other:
                return "other";
            case trained:
                return "trained";
            case unknown:
                return "unknown";
            case unknownTrainingLevel:
                return "unknown Training Level";
            case unset:
                return "unset";
            case untrained:
                return "untrained";
            case ignoreLevel:
                return "ignore Level";
            default:
                return "";
        }
    }

    /**
     * Printer error labels are lower case apart from "Paper" and "Toner". unknown and
     * unknownErrorStatus get different texts, and an error status without a case returns an empty
     * string.
     */
    @Override
    public String translate(PrinterErrorStatus printerErrorStatus) {
        switch (printerErrorStatus){
            case doorOpen:
                return "door open";
            case jammed:
                return "jammed";
            case lowPaper:
                return "low Paper";
            case lowToner:
                return "low Toner";
            case noPaper:
                return "no Paper";
            case noToner:
                return "no Toner";
            case offline:
                return "offline";
            case serviceRequested:
                return "service requested";
            case unknown:
                return "unknown";
            case unknownErrorStatus:
                return "unknown error status";
            case unset:
                return "unset";
            default:
                return "";
        }
    }

    /**
     * Device status labels include reachability, so reachable and notReachable appear next to
     * running, testing and down. Other constants without a case return an empty string.
     */
    @Override
    public String translate(DeviceStatus deviceStatus) {
        switch (deviceStatus){
            case down:
                return "down";
            case offline:
                return "offline";
            case running:
                return "running";
            case testing:
                return "testing";
            case unknown:
                return "unknown";
            case unset:
                return "unset";
            case warning:
                return "warning";
            case notReachable:
                return "not reachable";
            case reachable:
                return "reachable";
            default:
                return "";
        }
    }

    /**
     * The two web modes read "HTTP connection" and "HTTPS connection", while disabled and eMail
     * keep their names. The order of cases has no effect, because each constant matches exactly
     * one case.
     */
    @Override
    public String translate(SyncModes syncMode) {
        switch (syncMode){
            case disabled:
                return "disabled";
            case HTTPS:
                return "HTTPS connection";
            case HTTP:
                return "HTTP connection";
            case eMail:
                return "eMail";
            default:
                return "";
        }
    }

    /**
     * Contract labels expand the short constant names: clicks gives "Click contract", purchase
     * gives "Purchase agreement" and manual gives "manual Delivery". Types without a case return
     * an empty string.
     */
    @Override
    public String translate(DeviceContractTypes contractType) {
        switch (contractType){
            case none:
                return "none";
            case clicks:
                return "Click contract";
            case supplies:
                return "Supply contract";
            case purchase:
                return "Purchase agreement";
            case invoicing:
                return "Invoicing";
            case direct:
                return "Direct contract";
            case foreign:
                return "Foreign cared";
            case manual:
                return "manual Delivery";
            default:
                return "";
        }
    }

    /**
     * Ticket type labels. An explicit unknownTicketType shows "unknown Tickettype", while a type
     * without a case here shows nothing at all.
     */
    @Override
    public String translate(TicketTypes ticketType) {
        switch (ticketType) {
            case alertTicket:
                return "Alert Ticket";
            case manualTicket:
                return "manual Ticket";
            case unknownTicketType:
                return "unknown Tickettype";
            default:
                return "";
        }
    }

    /**
     * These labels describe how much each level covers rather than repeating its name. colorants
     * gives "only Toner and Inks", colorantsOther gives "Supplies without Wasteboxes", and
     * colorantsOtherWaste gives "all Supplies". Each longer constant name adds one word, and its
     * label names a wider set of supplies.
     */
    @Override
    public String translate (SupplyEventLevels supplyEventLevel) {
        switch (supplyEventLevel) {
            case colorants:
                return "only Toner and Inks";
            case colorantsOther:
                return "Supplies without Wasteboxes";
            case colorantsOtherWaste:
                return "all Supplies";
            case none:
                return "none";
            default:
                return "";
        }
    }

    /**
     * Labels read as actions for a device found by a scan: addManaged gives "add device as
     * managed" and ignore gives "ignore device". createManufacturerGroup gives "create
     * Manufacturer Group automatically". Unlisted values return an empty string.
     */
    @Override
    public String translate (ScanGroupHandling scanHandling){
        switch (scanHandling) {
            case addManaged:
                return "add device as managed";
            case addUnmanaged:
                return "add device as unmanaged";
            case ignore:
                return "ignore device";
            case createManufacturerGroup:
                return "create Manufacturer Group automatically";
            default:
                return "";
        }
    }

    /**
     * doubleCount and singleCount are shortened to "double" and "single". unknown keeps its name,
     * and any other constant returns an empty string.
     */
    @Override
    public String translate(A3CounterMode a3CounterMode) {
        switch (a3CounterMode){
            case doubleCount:
                return "double";
            case singleCount:
                return "single";
            case unknown:
                return "unknown";
            default:
                return "";
        }
    }
}
