/*
 * Turns constants of many device, alert, contact, sync and scan enums into display text.
 * Subclasses implement one abstract translate overload per enum type. translate(Object) finds the
 * matching overload at run time from the value's simple class name, so a value held only as Object
 * still reaches it. Four types are answered by their own getDisplayValue, and any type without a
 * case returns the constant name.
 */
package components.core.locale;

import components.common.contacts.ContactTypes;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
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

public abstract class EnumLocalizer {
	/**
	 * Java picks among these overloads at compile time from the static argument type; a value held
	 * as Object or Enum goes to translate(Object), which routes it back here.
	 */
	public abstract String translate(TrackingWarningFlags code);
	public abstract String translate(PrinterStatus status);
	public abstract String translate(PrinterErrorStatus error);
	public abstract String translate(DeviceStatus state);
	public abstract String translate(ThresholdTypes code);
	public abstract String translate(RecipientGroups group);
	public abstract String translate(TonerUnitTypes unit);
	public abstract String translate(InputTrayTypes type);
	public abstract String translate(OutputTrayTypes type);
	public abstract String translate(TrayStatus status);
	public abstract String translate(CapacityUnitTypes type);
	public abstract String translate(DeliveryOrientationTypes type);
	public abstract String translate(StackingOrderTypes type);
	public abstract String translate(CounterUnitTypes type);
	public abstract String translate(TechnologieTypes type);
	public abstract String translate(LanguageFamilies type);
	public abstract String translate(AlertCodes code);
	public abstract String translate(AlertHandlingMethods handling);
	public abstract String translate(AlertGroups group);
	public abstract String translate(AlertServerityLevels severity);
	public abstract String translate(AlertTrainingLevels training);
	public abstract String translate(SyncModes mode);
	public abstract String translate(DeviceContractTypes type);
	public abstract String translate(TicketTypes type);
	public abstract String translate(SupplyEventLevels type);
	public abstract String translate(ScanGroupHandling type);
	public abstract String translate(A3CounterMode type);

	/**
	 * Needs a non-null enum constant. Example: a PrinterStatus held as Object matches case
	 * "PrinterStatus", is cast, and the call goes to the PrinterStatus overload.
	 */
	public String translate(Object input) {
		// The match uses the simple name, not the class. An enum constant declared with its own
		// body is an anonymous subclass whose simple name is empty, so it lands in default. A
		// class of the same simple name from another package would match a case and then fail the
		// cast with ClassCastException.
		switch (input.getClass().getSimpleName()) {
			case "TrackingWarningFlags": return translate((TrackingWarningFlags) input);
			case "PrinterStatus" : return translate((PrinterStatus) input);
			case "PrinterErrorStatus" : return translate((PrinterErrorStatus) input);
			case "DeviceStatus" : return translate((DeviceStatus) input);
			case "ThresholdTypes" : return translate((ThresholdTypes) input);
			// TonerColors, ContactTypes, TonerTypes and FillingTypes have no overload here; they
			// carry their own English and German texts, picked by the same thread language.
			case "TonerColors" : return ((TonerColors) input).getDisplayValue();
			case "RecipientGroups" : return translate((RecipientGroups) input);
			case "ContactTypes" : return ((ContactTypes) input).getDisplayValue();
			case "TonerUnitTypes" : return translate((TonerUnitTypes) input);
			case "InputTrayTypes" : return translate((InputTrayTypes) input);
			case "OutputTrayTypes" : return translate((OutputTrayTypes) input);
			case "TrayStatus" : return translate((TrayStatus) input);
			case "CapacityUnitTypes" : return translate((CapacityUnitTypes) input);
			case "DeliveryOrientationTypes" : return translate((DeliveryOrientationTypes) input);
			case "StackingOrderTypes" : return translate((StackingOrderTypes) input);
			case "TonerTypes" : return ((TonerTypes) input).getDisplayValue();
			case "FillingTypes" : return ((FillingTypes) input).getDisplayValue();
			case "CounterUnitTypes" : return translate((CounterUnitTypes) input);
			case "TechnologieTypes" : return translate((TechnologieTypes) input);
			case "LanguageFamilies" : return translate((LanguageFamilies) input);
			case "AlertCodes" : return translate((AlertCodes) input);
			case "AlertHandlingMethods" : return translate((AlertHandlingMethods) input);
			case "AlertServerityLevels" : return translate((AlertServerityLevels) input);
			case "AlertGroups" : return translate((AlertGroups) input);
			case "DeviceContractTypes" : return translate((DeviceContractTypes) input);
			case "SupplyEventLevels" : return translate((SupplyEventLevels) input);
			case "ScanGroupHandling" : return translate((ScanGroupHandling) input);
			case "A3CounterMode" : return translate((A3CounterMode) input);
			case "AlertTrainingLevels" : return translate((AlertTrainingLevels) input);
			case "SyncModes" : return translate((SyncModes) input);
			// A new enum type needs both an abstract overload above and a case here; with only the
			// overload, values passed as Object still end at default.
			case "TicketTypes" : return translate((TicketTypes) input);
			// Any type without an overload here falls back to the constant name. A non-enum input
			// throws ClassCastException, and null fails earlier at getClass().
			default : return ((Enum<?>) input).name();
		}
	}
}
