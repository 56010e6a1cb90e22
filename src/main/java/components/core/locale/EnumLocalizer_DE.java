/*
 * Supplies German display text for the constants of many device, alert, contact, sync, ticket and
 * network-scan enums by overriding the translate overloads inherited from EnumLocalizer. Java
 * picks the overload from the argument's static enum type at compile time, and each overload is a
 * single switch that returns a fixed literal for its constant. The class declares no fields, so
 * calls share no state and can happen in any order. A constant with no case of its own falls to
 * that switch's default, which returns either an empty string or a generic German "unknown"
 * phrase, depending on the method. A null argument throws NullPointerException when the switch
 * evaluates it, before any case is tried.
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
 * German specialisation of EnumLocalizer: one translate overload per enum type, each switching on
 * the given constant and returning a German literal, with a default branch for constants that have
 * no case.
 */
public class EnumLocalizer_DE extends EnumLocalizer
{

	/**
	 * Maps each tracking flag to a German label; for example Counters yields "Zählerstände" and
	 * NotScanned yields "noch nicht ausgelesen".
	 */
	@Override
	public String translate(TrackingWarningFlags value)
	{
		// Switching on the enum means a null flag throws NullPointerException here instead of
		// reaching the default branch.
		switch(value)
		{
		case Alerts: return "Warnungen";
		case Console: return "Konsole";
		case Counters: return "Zählerstände";
		case SerialNo: return "Seriennummer";
		case GenericDefinition: return "Modelldefinition";
		case CountersCopies: return "Zähler Kopien";
		case CountersFax: return "Zähler Fax";
		case CoverStates: return "Status Abdeckungen";
		case Covers: return "Abdeckungen";
		case Hostname: return "Hostnamen Auflösung";
		case IPResolv: return "IP Adressauflösung";
		case InputTrayLevels: return "Level Eingabeschächte";
		case InputTrays: return "Eingabeschächte";
		case Mac: return "MAC Auslesung";
		case DeviceValidate: return "Maschinen Validierung";
		case Manufacturer: return "Hersteller";
		case Model: return "Modell";
		case OutputTrayLevels: return "Level Ausgabeschächte";
		case OutputTrays: return "Ausgabeschächte";
		case Status: return "Status";
		case TonerLevels: return "VBM Level";
		case Toners: return "VBMs";
		// This label is returned in English while the neighbouring labels are German; the string
		// is returned exactly as written.
		case NetInterface: return "Network Interface";
		case NotScanned: return "noch nicht ausgelesen";
		case NoLicense: return "Keine Lizenz verfügbar";
		case licenseDeactivated: return "Lizenzbenutzung deaktiviert";
		case pendingSet: return "Ausstehende SNMP Set Operationen";
		// The parentheses belong to the label itself, so the reason text is returned as part of
		// one string.
		case TonerLevelsInconsistent: return "VBM Level verworfen (Inkonsistenz)";
		case TonerOrderSupressed: return "VBM Bestellung unterdrückt (zu wenig Seiten)";
		case TonerChangeSupressed: return "VBM Wechsel unterdrückt (zu wenig Seiten)";
		case CoverOpenNoSupplies: return "Abdeckung/Tür offen. VBM Abfragen übersprungen";
		// Any flag without a case above yields an empty string rather than a placeholder, so the
		// result can be empty even for a valid constant.
		default: return "";
		}
	}
	
	/**
	 * Maps the printer's operating state to a German word; for example idle gives "Ruhemodus" and
	 * warmup gives "Aufwärmen".
	 */
	@Override
	public String translate(PrinterStatus value) 
	{ 
		switch (value)
		{
		case idle: return "Ruhemodus";
		case offline: return "Offline";
		case other: return "Anderer";
		case printing: return "Druckt";
		case unknown: return "Unbekannt";
		case unset: return "nicht gesetzt";
		case warmup: return "Aufwärmen";
		case sleeping : return "Schlafen";
		case waiting: return "Warten";
		// This state keeps an English label, so the returned text mixes languages within this
		// method.
		case callErrorIssued: return "Service/Operator Call error";
		// A state without a case gets the non-empty text "unbekannter Status", unlike the empty
		// string the tracking-flag method returns.
		default: return "unbekannter Status";
		}
	}
	
	
	/**
	 * Gives a German name for each of the three threshold kinds: change, order and pack-order
	 * thresholds.
	 */
	@Override
	public String translate(ThresholdTypes value) 
	{ 
		switch (value)
		{
		case changeRequest: return "Wechsel Schwellwerte";
		case supplyOrder: return "Bestell Schwellwerte";
		case supplyOrderPack: return "Beipack Bestell Schwellwerte";
		// Any other threshold kind returns "unbekannter Schwellwert", so this method never returns
		// an empty string for a non-null argument.
		default: return "unbekannter Schwellwert";
		}
	}
	
	
	/**
	 * Names who receives a notification; suppliersManagers joins the labels of suppliers and
	 * managers with a plus sign.
	 */
	@Override
	public String translate(RecipientGroups value)
	{
		switch(value)
		{
			case all: return "Alle";
			case managers: return "Betreuer";
			case suppliers: return "Lieferanten";
			case suppliersManagers: return "Lieferanten + Betreuer";
			// A recipient group without a case maps to an empty string.
			default: return "";
		}
	}

	/**
	 * Translates toner quantity units; some cases return English words or the constant's own name
	 * as written instead of a German term.
	 */
	@Override
	public String translate(TonerUnitTypes value) 
	{ 
		switch (value)
		{
		case feet: return "Feet";
		case hours: return "Stunden";
		// The returned text is the constant name itself, so a change to this literal changes what
		// is displayed for that unit.
		case hundrethsOfFluidOunces: return "hundrethsOfFluidOunces";
		case impressions: return "Drucke";
		case items: return "Items";
		case meters: return "Meter";
		case micrometers: return "Mikrometer";
		case other: return "andere";
		case percent: return "Prozent";
		case sheets: return "Blätter";
		// The ordinal-style German notation here reads as ten-thousandths of an inch; the same
		// literal is reused in the capacity and counter unit methods.
		case tenThousandthsOfInches: return "10.000. inch";
		case tenthsOfGrams: return "10tel Gramm";
		case tenthsOfMilliliters: return "10. Milliliter";
		case thousandthsOfOunces: return "thousandthsOfOunces";
		case unknown : return "unbekannt";
		case unset: return "nicht gesetzt";
		case interpolated: return "Interpoliert";
		// Units without a case share the fallback "unbekannte Mengeneinheit", which the counter
		// unit method also uses.
		default: return "unbekannte Mengeneinheit";
		}
	}

	
	/**
	 * Describes the feed mechanism of an input tray; the fixed and removable automatic sheet feeds
	 * differ only by the trailing ", fest".
	 */
	@Override
	public String translate(InputTrayTypes value) 
	{ 
		switch (value)
		{
		case continuousFanFold: return "gefaltetes Endlospapier";
		case continuousRoll: return "Endlospapier";
		case other: return "Andere";
		case sheetFeedAutoNonRemovableTray: return "automatischer Einzelblatteinzug, fest";
		case sheetFeedAutoRemovableTray: return "automatischer Einzelblatteinzug";
		case sheetFeedManual: return "manueller Einzelblatteinzug";
		// The unknown constant and the default branch return the same string, so callers cannot
		// tell them apart from the text.
		case unknown: return "unbekannter Einzug";
		case unset: return "nicht gesetzt";
		default: return "unbekannter Einzug";
		}
	}
	
	
	/**
	 * Describes the output tray type; its continuous fan-fold label matches the one used for input
	 * trays.
	 */
	@Override
	public String translate(OutputTrayTypes value) 
	{ 
		switch (value)
		{
			case continuousFanFold: return "gefaltetes Endlospapier"; 
			case continuousRollDevice: return "Endlospapier"; 
			case mailBox: return "Mailbox";
			case other: return "Andere"; 
			case removableBin: return "herausnehmbarer Auffangbehälter"; 
			case unRemovableBin: return "fester Auffangbehälter"; 
			case unknown: return "unbekannte Ausgabe";
			case unset: return "nicht gesetzt"; 
			// As in the input tray method, the unknown case and the default return the same text.
			default: return "unbekannte Ausgabe";
		}
	}
	
	
	/**
	 * Describes a tray's availability and alert state; the available states are told apart by
	 * their second word, such as "aktiv", "belegt", "frei" or "im Standby".
	 */
	@Override
	public String translate(TrayStatus value) 
	{ 
		switch (value)
		{ 
			case availableActive: return "verfügbar und aktiv"; 
			case unavailableBroken: return "nicht verfügbar durch Störung";
			case availableBusy: return "verfügbar und belegt"; 
			case criticalAlerts: return "kritischer Fehler"; 
			case availableIdle: return "verfügbar und frei"; 
			case nonCriticalAlerts: return "unkritischer Fehler"; 
			case offline: return "offline"; 
			case unavailableOnRequest: return "nicht verfügbar durch Anforderung";
			case availableStandby: return "verfügbar und im Standby"; 
			case unknown: return "unbekannt"; 
			case unset: return "nicht gesetzt"; 
			// The empty state deliberately maps to an empty string, which callers receive the same
			// way as the default of other methods.
			case empty: return "";
			// Constants without a case show "unbekannt", the same text as the unknown case.
			default: return "unbekannt";
			
		}
	}
	
	/**
	 * Translates capacity units; unlike the toner unit method, feet is rendered in German here as
	 * "Fuß".
	 */
	@Override
	public String translate(CapacityUnitTypes value) 
	{ 
		switch (value)
		{
		case feet: return "Fuß";
		case items: return "Einheiten";
		case meters: return "Meter";
		case micrometers: return "Mikrometer";
		case other: return "andere";
		case percent: return "Prozent";
		case sheets: return "Blätter";
		case tenThousandthsOfInches: return "10.000. inch";
		case unknown: return "unbekannt";
		// Two separate constants stand for an unknown unit: unknown yields "unbekannt" and
		// unknownCapacityUnit yields "unbekannte Einheit", which is also the default text.
		case unknownCapacityUnit: return "unbekannte Einheit";
		case unset: return "nicht gesetzt";
		default: return "unbekannte Einheit";
		}
		
	}	
	
	
	/**
	 * Only the two delivery orientations and unset have cases; the orientations keep their English
	 * wording.
	 */
	@Override
	public String translate(DeliveryOrientationTypes value) 
	{ 
		switch (value)
		{
		case faceDown: return "Face Down";
		case faceUp: return "Face Up";
		case unset: return "nicht gesetzt";
		// Any other orientation falls back to "unbekannte Ausgabe", the same text the output tray
		// type method uses for unknown output.
		default: return "unbekannte Ausgabe";
		}	
	}

	
	/**
	 * Names the stacking order of output sheets; firstToLast and lastToFirst are mirrored phrases.
	 */
	@Override
	public String translate(StackingOrderTypes value) 
	{ 
		switch (value)
		{
		case firstToLast: return "Erste als letzte";
		case lastToFirst: return "Letzte als Erste";
		case unknown: return "unbekannte Stapelausgabe";
		case unset: return "nicht gesetzt";
		// The unknown case and the default return the same "unbekannte Stapelausgabe".
		default: return "unbekannte Stapelausgabe";
		}
	}
	
	/**
	 * Translates counter units; it shares several literals with the capacity and toner unit
	 * methods, so a wording change has to be repeated there to stay consistent.
	 */
	@Override
	public String translate(CounterUnitTypes value) 
	{ 
		switch (value)
		{
		case characters: return "Zeichen";
		case dotRow: return "Punktzeilen";
		case feet: return "Fuß";
		case hours: return "Stunden";
		case impressions: return "Drucke";
		case lines: return "Zeilen";
		case meters: return "Meter";
		case micrometers: return "Mikrometer";
		case other: return "Andere";
		case sheets: return "Blätter";
		case tenThousandthsOfInches: return "10.000. inch";
		case unknown: return "unbekannt";
		case unset: return "nicht gesetzt";
		// Constants without a case return the same fallback text as the toner unit method.
		default: return "unbekannte Mengeneinheit";
		}
	}
	
	/**
	 * Names the print technology; for example impactMovingHeadDotMatrix24pin gives "24
	 * Nadeldrucker", and several other technologies keep English labels.
	 */
	@Override
	public String translate(TechnologieTypes value) 
	{ 
		switch (value)
		{
		case eBeam: return "eBeam";
		case electroerosion: return "Erosionsdrucker";
		case electrophotographicLED: return "LED Drucker";
		case electrophotographicLaser: return "Laser Drucker";
		case electrophotographicOther: return "Electrophotographic Other";
		case electrostatic: return "Electrostatic";
		case impactBand: return "Band Anschlagsdrucker";
		case impactMovingHeadDotMatrix24pin: return "24 Nadeldrucker";
		case impactMovingHeadDotMatrix9pin: return "9 Nadeldrucker";
		case impactMovingHeadDotMatrixOther: return "Nadeldrucker";
		case impactMovingHeadFullyFormed: return "Typenraddrucker";
		case impactOther: return "anderer Anschlagsdrucker";
		case inkjetAqueous: return "Tintenstrahldrucker";
		case inkjetOther: return "anderer Tintendrucker";
		case inkjetSolid: return "Festtintendrucker";
		case ionDeposition: return "Ionen Drucker";
		case other: return "Andere";
		case pen: return "Stift";
		case photographicImagesetter: return "Photographic Imagesetter";
		case photographicMicrofiche: return "Photographischer Microfiche Drucker";
		case photographicOther: return "Anderer Photographischer Drucker";
		case thermalDiffusion: return "Thermal Diffusion";
		case thermalOther: return "Thermal Drucker";
		case thermalSensitive: return "Thermal Sensitive";
		case thermalTransfer: return "Thermo Transfer Drucker";
		case typesetter: return "Schriftsetzer";
		case unknown: return "unbekannt";
		case unset: return "nicht gesetzt";
		// A technology without a case returns "unbekannte Technologie".
		default: return "unbekannte Technologie";
		}		
	}
	
	
	/**
	 * Maps printer language families to display names; most cases only drop the "lang" prefix and
	 * insert spaces, as when langPCLXL becomes "PCL XL".
	 */
	@Override
	public String translate(LanguageFamilies family)
	{ 
		switch(family)
		{
			case langART: return "ART";
			case langAutomatic: return "Automatisch";
			case langC4: return "C4";
			case langCALS1: return "CALS 1";
			case langCALS2: return "CALS 2";
			case langCCITT: return "CCITT";
			case langCGM: return "CGM";
			case langCPAP: return "CPAP";
			case langCaPSL: return "Ca PSL";
			case langCodeV: return "Code V";
			case langDDIF: return "DDIF";
			case langDOC: return "DOC";
			case langDSCDSE: return "DSCDSE";
			case langDecPPL: return "Dec PPL";
			case langDiagnostic: return "Diagnostic";
			case langEXCL: return "EXCL";
			case langEpson: return "Epson";
			case langEscapeP: return "Escape P";
			case langFujitsu: return "Fujitsu";
			case langHPGL: return "HPGL";
			case langIDP: return "IDP";
			case langIGP: return "IGP";
			case langIPDS: return "IPDS";
			case langISO6429: return "ISO 6429";
			case langIntermecIPL: return "Intermec IPL";
			case langInterpress: return "Interpress";
			case langJPEG: return "JPEG";
			case langLCDS: return "LCDS";
			case langLIPS: return "LIPS";
			case langLN03: return "LN03";
			case langLineData: return "Line Data";
			case langLinePrinter: return "Line Printer";
			case langMODCA: return "MODCA";
			case langNEC201PL: return "NEC 201 PL";
			case langNIRS: return "NIRS";
			case langNPAP: return "NPAP";
			case langNPDL: return "NPDL";
			case langPCL: return "PCL";
			case langPCLXL: return "PCL XL";
			case langPDF: return "PDF";
			case langPDS: return "PDS";
			case langPJL: return "PJL";
			case langPPDS: return "PPDS";
			// Here the display name is written out in full rather than kept as the short form of
			// the constant name.
			case langPS: return "Postscript";
			case langPSPrinter: return "Postscript Printer";
			case langPages: return "Pages";
			case langPinwriter: return "Pinwriter";
			case langPrescribe: return "Prescribe";
			case langQUIC: return "QUIC";
			case langREGIS: return "REGIS";
			case langRPDL: return "RPDL";
			case langSCS: return "SCS";
			case langSPDL: return "SPDL";
			case langSimpleText: return "Simple Text";
			case langTEK4014: return "TEK 4014";
			case langTIFF: return "TIFF";
			case langTIPSI: return "TIP SI";
			case langUBIDirectProtocol: return "UBI Direct Protocol";
			case langUBIFingerprint: return "UBI Fingerprint";
			case langWPS: return "WPS";
			case langXES: return "XES";
			case langXJCL: return "XJCL";
			case langimPress: return "imPress";
			case other: return "andere";
			case unknown: return "unbekannt";
			// This constant is spelled differently from the unknown constant, yet both it and the
			// default return "unbekannte Sprachfamilie", while unknown itself returns "unbekannt".
			case unkownLanguageFamily: return "unbekannte Sprachfamilie";
			default: return "unbekannte Sprachfamilie";
		}	
	}
	
	
	/**
	 * Gives German text for alert codes reported by a device, grouped by subsystem prefix such as
	 * input, interpreter, marker, mediaPath, output and subunit.
	 */
	@Override
	public String translate(AlertCodes value) 
	{ 
		switch (value)
		{
		case alertRemovalOfBinaryChangeEntry: return "Alert entfernt";
		case configurationChange: return "Konfiguration geändert";
		case coverClosed: return "Abdeckung geschlossen";
		case coverOpen: return "Abdeckung offen";
		case doorClosed: return "Klappe geschlossen";
		case doorOpen: return "Klappe offen";
		case inputCannotFeedSizeSelected: return "Ungültiges Papierformat gewählt";
		case inputManualInputRequest: return "warte auf manuelle Papierzufuhr";
		// The returned literal ends with a trailing space, so its length and any comparison
		// against it include that space.
		case inputMediaChangeRequest: return "warten auf Papierwechsel ";
		case inputMediaColorChange: return "Papierfarbe gewechselt";
		case inputMediaFormPartsChange: return "Formular gewechselt";
		case inputMediaSizeChange: return "Papierformat gewechselt";
		case inputMediaSupplyEmpty: return "Papierzufuhr leer";
		case inputMediaSupplyLow: return "Papierzufuhr fast leer";
		case inputMediaTrayMissing: return "Papierfach fehlt";
		case inputMediaTypeChange: return "Papiersorte gewechselt";
		case inputMediaWeightChange: return "Papiergewicht gewechselt";
		case inputTrayElevationFailure: return "Papierzufuhr Transportfehler";
		case inputTrayPositionFailure: return "Papierzufuhr Positionierungsfehler";
		case interlockClosed: return "Verriegelung geschlossen";
		case interlockOpen: return "Verriegelung offen";
		case interpreterCartridgeAdded: return "Interpretermodule hinzugefügt";
		case interpreterCartridgeDeleted: return "Interpretermodule entfernt";
		case interpreterComplexPageEncountered: return "Interpreter zu complexe Seite" ;
		case interpreterMemoryDecrease: return "Interpreter Speicher entfernt";
		case interpreterMemoryIncrease: return "Interpreter Speicher hinzugefügt";
		case interpreterResourceAdded: return "Interpreter Resource hinzugefügt";
		case interpreterResourceDeleted: return "Interpreter Resource gelöscht";
		case interpreterResourceUnavailable: return "Interpreter Resource nicht verfügbar";
		case jam: return "Papierstau";
		case markerAdjustingPrintQuality: return "Druckquallität justiert";
		case markerDeveloperAlmostEmpty: return "Entwickler fast leer";
		case markerDeveloperEmpty: return "Entwickler leer";
		case markerFuserOverTemperature : return "Heizung überhitzt";
		case markerFuserThermistorFailure: return "Heizungsthermostat defekt"; 
		case markerFuserTimingFailure: return "Heizungstiming Fehler";
		case markerFuserUnderTemperature: return "Heizung zu kalt";
		case markerInkAlmostEmpty: return "Tinte fast leer";
		case markerInkEmpty: return "Tinte leer";
		case markerOpcLifeAlmostOver: return "Lebensende Belichtungstrommel fast erreicht"; 
		case markerOpcLifeOver: return "Lebensende Belichtungstrommel erreicht" ;
		case markerPrintRibbonAlmostEmpty: return "Farbband fast leer";
		case markerPrintRibbonEmpty: return "Farbband leer";
		case markerTonerAlmostEmpty: return "Toner fast leer";
		case markerTonerCartridgeMissing: return "Tonerkartusche fehlt";
		case markerTonerEmpty: return "Toner leer";
		case markerWasteInkReceptacleAlmostFull: return "Rest Tintenbehälter fast voll";
		// This literal contains two spaces between its last two words, and they are part of the
		// returned value.
		case markerWasteInkReceptacleFull: return "Rest Tintenbehälter  voll" ;
		case markerWasteTonerReceptacleAlmostFull: return "Rest Tonerbehälter fast voll";
		case markerWasteTonerReceptacleFull: return "Rest Tonerbehälter voll" ;
		case mediaPathCannotDuplexMediaSelected: return "Duplexeinheit kann nicht gewählt werden";
		case mediaPathMediaTrayAlmostFull: return "Medienpfad fast voll";
		case mediaPathMediaTrayFull: return "Medienpfad voll";
		case mediaPathMediaTrayMissing: return "Medienpfad fehlt";
		case other: return "andere";
		case outputMailboxSelectFailure: return "Fehler bei Wahl der Mailbox";
		case outputMediaTrayAlmostFull: return "Ausgabefach fast voll";
		case outputMediaTrayFull: return "Ausgabefach voll";
		case outputMediaTrayMissing: return "Ausgabefach fehlt";
		case powerDown: return "Herunterfahren";
		case powerUp: return "Starten";
		case printerManualReset: return "manueller Reset der Druckeinheit";
		case printerNMSReset: return "NMS Reset";
		case printerReadyToPrint: return "Bereit";
		case subunitAdded: return "Untereinheit hinzugefügt";
		case subunitAlmostEmpty: return "Untereinheit fast leer";
		case subunitAlmostFull: return "Untereinheit fast voll";
		case subunitAtLimit: return "Untereinheit am Limit";
		case subunitClosed: return "Untereinheit geschlossen";
		case subunitEmpty: return "Untereinheit leer";
		case subunitFull: return "Untereinheit voll";
		case subunitLifeAlmostOver: return "Lebensende Untereinheit fast erreicht";
		case subunitLifeOver: return "Lebensende Untereinheit erreicht";
		case subunitMemoryExhausted: return "Speicher Untereinheit verbraucht";
		case subunitMissing: return "Untereinheit fehlt" ;
		case subunitMotorFailure: return "Motorfehler in Untereinheit";
		case subunitNearLimit: return "Untereinheit nahe am Limit" ;
		case subunitOffline: return "Untereinheit offline";
		case subunitOpened: return "Untereinheit offen";
		case subunitOverTemperature: return "Untereinheit überhitzt" ;
		case subunitPowerSaver: return "Untereinheit Standby";
		case subunitRecoverableFailure: return "Untereinheit behebbarer Fehlfunktion";
		case subunitRecoverableStorageError: return "Untereinheit behebbarer Speicherfehler";
		case subunitRemoved: return "Untereinheit entfernt";
		case subunitResourceAdded: return "Untereinheit Resource hinzugefügt";
		case subunitResourceRemoved: return "Untereinheit Resource entfernt";
		case subunitThermistorFailure: return "Untereinheit Thermostat Fehlfunktion";
		case subunitTimingFailure: return "Untereinheit Timing Fehlfunktion";
		case subunitTurnedOff: return "Untereinheit abgeschaltet";
		case subunitTurnedOn: return "Untereinheit eingeschaltet";
		case subunitUnderTemperature: return "Untereinheit unter Temperatur";
		case subunitUnrecoverableFailure: return "Untereinheit nicht behebbarer Fehler";
		case subunitUnrecoverableStorageError: return "Untereinheit nicht behebbarer Speicherfehler";
		case subunitWarmingUp: return "Untereinheit wärmt auf";
		case unknown: return "Unbekannt";
		case unknownCode: return "Unbekannter Fehlercode";
		case unset: return "nicht gesetzt"; 
		// The manualTicket code has its own label, which differs from the text the TicketTypes
		// method gives its manualTicket constant.
		case manualTicket: return "manuelle Störmeldung"; 
		// Any alert code without a case yields an empty string, so an unlisted code has no text to
		// display.
		default: return "";
		}
	}
	
	
	/**
	 * Labels how an alert is to be handled: dropped, stored, or stored but hidden.
	 */
	@Override
	public String translate(AlertHandlingMethods value) 
	{ 
		switch (value)
		{
		case ignore: return "ignorieren"; 
		case store: return "merken";
		case storeHide: return "merken, nicht zeigen"; 
		// Any other handling method returns an empty string.
		default: return "";
		}	
	}
	
	
	/**
	 * Names the group an alert belongs to; the hostResources entries mention a MIB table, and the
	 * finisher groups share the prefix "Finisher".
	 */
	@Override
	public String translate(AlertGroups value) 
	{ 
		switch (value)
		{
		case alert: return "Fehler"; 
		case channel: return "Kanal";
		case consoleDisplayBuffer: return "Konsole Display Buffer"; 
		case consoleLights: return "Konsolenbeleuchtung"; 
		case cover: return "Abdeckung"; 
		case finAttribute: return "Finisher Attribute"; 
		case finDevice : return "Finisher"; 
		case finSupply: return "Finisher Zubehör";
		case finSupplyMediaInput: return "Finisher Medieneinzug"; 
		case generalPrinter: return "Drucker generell"; 
		case hostResourcesMIBDeviceTable: return "MIB Geräte Tabelle"; 
		case hostResourcesMIBStorageTable: return "MIB Speicher Tabelle"; 
		case input: return "Eingabe"; 
		case interpreter: return "Interpreter"; 
		case localization: return "Lokalization";
		case marker: return "Marker"; 
		case markerColorant: return "Marker Farbstoff"; 
		case markerSupplies: return "Marker Zubehör"; 
		case mediaPath: return "Medien Transport"; 
		case other: return "Andere"; 
		case output: return "Ausgabe"; 
		case unknownGroup: return "unbekannte Gruppe"; 
		case unset: return "nicht gesetzt"; 
		// A group without a case yields an empty string, while unknownGroup has its own text.
		default: return "";
		}
	}
	
	
	/**
	 * Translates alert severities; warningBinaryChangeEvent keeps its constant name as its label.
	 */
	@Override
	public String translate(AlertServerityLevels value) 
	{ 
		switch (value)
		{
		case critical: return "kritischer Fehler";
		case other: return "andere"; 
		case unknownServerityLevel: return "unbekannter Level"; 
		case unset: return "nicht gesetzt"; 
		case warning: return "Warnung"; 
		case warningBinaryChangeEvent : return "BinaryChangeEvent";
		case ignoreLevel : return "Level ignorieren";
		// Severities without a case return an empty string.
		default: return "";
		}
	}
	
	
	/**
	 * Describes the training level needed to handle an alert; fieldService is rendered as "Service
	 * benötigt", the same text as serviceRequested in the printer error method.
	 */
	@Override
	public String translate(AlertTrainingLevels value) 
	{ 
		switch (value)
		{
		case fieldService: return "Service benötigt";
		case management: return "Management"; 
		case noInterventionRequired: return "keine Intervention nötig";
		case other: return "Andere"; 
		case trained: return "Trainiert"; 
		case unknown: return "unbekannt"; 
		case unknownTrainingLevel: return "unbekannter Training Level"; 
		case unset: return "nicht gesetzt"; 
		case untrained: return "Untrainiert"; 
		// ignoreLevel uses the same "Level ignorieren" text as in the severity method.
		case ignoreLevel : return "Level ignorieren";
		// Any other training level returns an empty string.
		default: return ""; 
		}
	}
	
		
	/**
	 * Describes printer error conditions; doorOpen returns the same "Klappe offen" as the doorOpen
	 * alert code.
	 */
	@Override
	public String translate(PrinterErrorStatus value) 
	{ 
		switch (value)
		{
		case doorOpen: return "Klappe offen";
		case jammed: return "blockiert/verklemmt";
		case lowPaper: return "wenig Papier";
		case lowToner: return "wenig Toner";
		case noPaper: return "kein Papier";
		case noToner: return "kein Toner";
		case offline: return "offline";
		case serviceRequested: return "Service benötigt";
		case unknown: return "unbekannt";
		case unknownErrorStatus: return "unbekannter Fehlerstatus";
		case unset: return "nicht gesetzt"; 
		// An error status without a case maps to an empty string.
		default: return "";
		}
	}
	
	
	/**
	 * Describes the device's reachability and run state; down keeps its English word.
	 */
	@Override
	public String translate(DeviceStatus value) 
	{ 
		switch (value)
		{
		case down: return "down";
		case offline: return "offline";
		case running: return "läuft";
		case testing: return "testen";
		case unknown: return "unbekannt";
		case unset: return "nicht gesetzt";
		case warning: return "Warnung";
		case notReachable: return "nicht Erreichbar";
		case reachable: return "Erreichbar";
		// Any other device status returns an empty string.
		default: return "";
		}
	}
	
	
	/**
	 * Names how data is synchronised: disabled, by e-mail, or over an HTTP or HTTPS connection.
	 */
	@Override
	public String translate(SyncModes value) 
	{ 
		switch (value)
		{
		case disabled: return "deaktiviert";
		case HTTPS: return "HTTPS Verbindung";
		case HTTP: return "HTTP Verbindung";
		case eMail: return "eMail";
		// A sync mode without a case returns an empty string.
		default: return "";
		}
	}
	
	
	/**
	 * Names the contract type under which a device is supplied or billed, from none to manual
	 * delivery.
	 */
	@Override
	public String translate(DeviceContractTypes value) 
	{ 
		switch (value)
		{
		case none: return "keine"; 
		case clicks: return "Klickvertrag";
		case supplies: return "Patronenvertrag"; 
		case purchase: return "Abnahmevertrag"; 
		case invoicing: return "Berechnen";
		case direct: return "Direktvertrag"; 
		case foreign: return "Fremdbetreut"; 
		case manual: return "manuelle Belieferung"; 
		// A contract type without a case returns an empty string.
		default: return "";
		}
	}
	
	
	/**
	 * Labels ticket origins; alertTicket keeps its English wording.
	 */
	@Override
	public String translate(TicketTypes value) 
	{ 
		switch (value)
		{	
			case alertTicket: return "Alert Ticket";
			case manualTicket: return "manuelles Ticket"; 
			case unknownTicketType: return "unbekannter Tickettyp"; 
			// Ticket types without a case yield an empty string.
			default: return "";
		}
	}
	
	
	/**
	 * Describes which supplies raise events, widening step by step: colorants only, then all
	 * consumables except waste receptacles, then all consumables.
	 */
	@Override
	public String translate(SupplyEventLevels value) 
	{ 
		switch (value)
		{	
			case colorants: return "nur Toner und Tinten"; 
			case colorantsOther: return "alle VBMs ohne Auffangbehälter"; 
			case colorantsOtherWaste: return "alle Verbrauchsmaterialien"; 
			case none: return "keine";
			// A level without a case returns an empty string.
			default: return "";
		}
	}
	
	
	/**
	 * Describes what a network scan does with a discovered device: add it as managed or unmanaged,
	 * skip it, or create a group for its manufacturer.
	 */
	@Override
	public String translate(ScanGroupHandling value) 
	{ 
		switch (value)
		{	
			case addManaged: return "als managed aufnehmen"; 
			case addUnmanaged: return "als unmanaged aufnehmen"; 
			case ignore: return "ignorieren und nicht aufnehmen"; 
			case createManufacturerGroup: return "automatisch Herstellergruppe anlegen"; 
			// A handling choice without a case returns an empty string.
			default: return "";
		}
	}

	
	/**
	 * Names how A3 pages are counted, either double or single, plus an unknown setting.
	 */
	@Override
	public String translate(A3CounterMode value) 
	{ 
		switch (value)
		{	
			case doubleCount: return "doppelt"; 
			case singleCount: return "einzeln"; 
			case unknown: return "unbekannt"; 
			// Any other counter mode returns an empty string.
			default: return "";
		}
	}
}
