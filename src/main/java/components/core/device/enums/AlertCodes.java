/*
 * Enumerates printer alert codes with the integer values listed in the comment above, plus
 * unknownCode (-2) and unset (-1). get turns a raw code into a constant and never returns null,
 * and isAllowedType decides whether an alert code can concern a supply of a given toner type, with
 * the "full" and waste alerts matching only supplies whose filling type is getsFilled. With the
 * OBJECT JSON shape, constants serialize through their getters as value, name and displayValue
 * rather than as bare names.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.enums.FillingTypes;
import components.common.enums.TonerTypes;
import components.core.locale.ThreadLocalizer;

import java.util.EnumSet;

import javax.xml.bind.annotation.XmlTransient;

/*
printerAlertCode INTEGER
{ other(1),
 unknown(2),
 coverOpen(3),
 coverClosed(4),
 interlockOpen(5),
 interlockClosed(6),
 configurationChange(7),
 jam(8),
 subunitMissing(9),
 subunitLifeAlmostOver(10),
 subunitLifeOver(11),
 subunitAlmostEmpty(12),
 subunitEmpty(13),
 subunitAlmostFull(14),
 subunitFull(15),
 subunitNearLimit(16),
 subunitAtLimit(17),
 subunitOpened(18),
 subunitClosed(19),
 subunitTurnedOn(20),
 subunitTurnedOff(21),
 subunitOffline(22),
 subunitPowerSaver(23),
 subunitWarmingUp(24),
 subunitAdded(25),
 subunitRemoved(26),
 subunitResourceAdded(27),
 subunitResourceRemoved(28),
 subunitRecoverableFailure(29),
 subunitUnrecoverableFailure(30),
 subunitRecoverableStorageError(31),
 subunitUnrecoverableStorageError(32),
 subunitMotorFailure(33),
 subunitMemoryExhausted(34),
 subunitUnderTemperature(35),
 subunitOverTemperature(36),
 subunitTimingFailure(37),
 subunitThermistorFailure(38),
 doorOpen(501),
 doorClosed(502),
 powerUp(503),
 powerDown(504),
 printerNMSReset(505),
 printerManualReset(506),
 printerReadyToPrint(507),
 inputMediaTrayMissing(801),
 inputMediaSizeChange(802),
 inputMediaWeightChange(803),
 inputMediaTypeChange(804),
 inputMediaColorChange(805),
 inputMediaFormPartsChange(806),
 inputMediaSupplyLow(807),
 inputMediaSupplyEmpty(808),
 inputMediaChangeRequest(809),
 inputManualInputRequest(810),
 inputTrayPositionFailure(811),
 inputTrayElevationFailure(812),
 inputCannotFeedSizeSelected(813),
 outputMediaTrayMissing(901),
 outputMediaTrayAlmostFull(902),
 outputMediaTrayFull(903),
 outputMailboxSelectFailure(904),
 markerFuserUnderTemperature(1001),
 markerFuserOverTemperature(1002),
 markerFuserTimingFailure(1003),
 markerFuserThermistorFailure(1004),
 markerAdjustingPrintQuality(1005),
 markerTonerEmpty(1101),
 markerInkEmpty(1102),
 markerPrintRibbonEmpty(1103),
 markerTonerAlmostEmpty(1104),
 markerInkAlmostEmpty(1105),
 markerPrintRibbonAlmostEmpty(1106),
 markerWasteTonerReceptacleAlmostFull(1107),
 markerWasteInkReceptacleAlmostFull(1108),
 markerWasteTonerReceptacleFull(1109),
 markerWasteInkReceptacleFull(1110),
 markerOpcLifeAlmostOver(1111),
 markerOpcLifeOver(1112),
 markerDeveloperAlmostEmpty(1113),
 markerDeveloperEmpty(1114),
 markerTonerCartridgeMissing(1115),
 mediaPathMediaTrayMissing(1301),
 mediaPathMediaTrayAlmostFull(1302),
 mediaPathMediaTrayFull(1303),
 mediaPathCannotDuplexMediaSelected(1304),
 interpreterMemoryIncrease(1501),
 interpreterMemoryDecrease(1502),
 interpreterCartridgeAdded(1503),
 interpreterCartridgeDeleted(1504),
 interpreterResourceAdded(1505),
 interpreterResourceDeleted(1506),
 interpreterResourceUnavailable(1507),
 interpreterComplexPageEncountered(1509),
 alertRemovalOfBinaryChangeEntry(1801),
 manualTicket(9999)}*/

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum AlertCodes {
	/**
	 * unknownCode and unset are not in the listed table; unknownCode is what get returns for an
	 * unmatched number.
	 */
	unknownCode(-2), unset(-1), other(1), unknown(2), coverOpen(3), coverClosed(4), interlockOpen(5),
	interlockClosed(6), configurationChange(7), jam(8), subunitMissing(9),
	subunitLifeAlmostOver(10), subunitLifeOver(11), subunitAlmostEmpty(12),
	subunitEmpty(13), subunitAlmostFull(14), subunitFull(15), subunitNearLimit(16),
	subunitAtLimit(17), subunitOpened(18), subunitClosed(19),
	subunitTurnedOn(20), subunitTurnedOff(21), subunitOffline(22),
	subunitPowerSaver(23), subunitWarmingUp(24), subunitAdded(25),
	subunitRemoved(26), subunitResourceAdded(27), subunitResourceRemoved(28),
	subunitRecoverableFailure(29), subunitUnrecoverableFailure(30),
	subunitRecoverableStorageError(31), subunitUnrecoverableStorageError(32),
	subunitMotorFailure(33), subunitMemoryExhausted(34),
	subunitUnderTemperature(35), subunitOverTemperature(36),
	subunitTimingFailure(37), subunitThermistorFailure(38), doorOpen(501),
	doorClosed(502), powerUp(503), powerDown(504), printerNMSReset(505),
	printerManualReset(506), printerReadyToPrint(507),
	inputMediaTrayMissing(801), inputMediaSizeChange(802),
	inputMediaWeightChange(803), inputMediaTypeChange(804),
	inputMediaColorChange(805), inputMediaFormPartsChange(806),
	inputMediaSupplyLow(807), inputMediaSupplyEmpty(808),
	inputMediaChangeRequest(809), inputManualInputRequest(810),
	inputTrayPositionFailure(811), inputTrayElevationFailure(812),
	inputCannotFeedSizeSelected(813), outputMediaTrayMissing(901),
	outputMediaTrayAlmostFull(902), outputMediaTrayFull(903),
	outputMailboxSelectFailure(904), markerFuserUnderTemperature(1001),
	markerFuserOverTemperature(1002), markerFuserTimingFailure(1003),
	markerFuserThermistorFailure(1004), markerAdjustingPrintQuality(1005),
	markerTonerEmpty(1101), markerInkEmpty(1102), markerPrintRibbonEmpty(1103),
	markerTonerAlmostEmpty(1104), markerInkAlmostEmpty(1105),
	markerPrintRibbonAlmostEmpty(1106),
	markerWasteTonerReceptacleAlmostFull(1107),
	markerWasteInkReceptacleAlmostFull(1108),
	markerWasteTonerReceptacleFull(1109), markerWasteInkReceptacleFull(1110),
	markerOpcLifeAlmostOver(1111), markerOpcLifeOver(1112),
	markerDeveloperAlmostEmpty(1113), markerDeveloperEmpty(1114),
	markerTonerCartridgeMissing(1115), mediaPathMediaTrayMissing(1301),
	mediaPathMediaTrayAlmostFull(1302), mediaPathMediaTrayFull(1303),
	mediaPathCannotDuplexMediaSelected(1304), interpreterMemoryIncrease(1501),
	interpreterMemoryDecrease(1502), interpreterCartridgeAdded(1503),
	interpreterCartridgeDeleted(1504), interpreterResourceAdded(1505),
	interpreterResourceDeleted(1506), interpreterResourceUnavailable(1507),
	/**
	 * Codes between listed values, such as 1508, have no constant and map to unknownCode.
	 */
	interpreterComplexPageEncountered(1509), alertRemovalOfBinaryChangeEntry(
			1801), manualTicket(9999);
	
	

	public int getValue() {
		return value;
	}

	public String getName() {
		return this.name();
	}

	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}

	private int value;

	private AlertCodes(int value) {
		this.value = value;
	}

	/**
	 * Linear scan of all constants on every call, e.g. get(8) is jam and get(0) is unknownCode.
	 */
	public static AlertCodes get(int value) {
		for (AlertCodes t : AlertCodes.values()) {
			if (t.value == value) {
				return t;
			}
		}
		return AlertCodes.unknownCode;
	}
	
	/**
	 * Example: markerTonerEmpty with tonerCartridge is allowed, with ink it is not; a code without
	 * its own case allows only TonerTypes.unset.
	 */
	@XmlTransient
	public static boolean isAllowedType(AlertCodes code, TonerTypes type,
			FillingTypes fillingType) {
		return getAllowedTypes(code, fillingType).contains(type);
	}

	@XmlTransient
	private static EnumSet<TonerTypes> getAllowedTypes(AlertCodes code,
			FillingTypes fillingTypes) {
		// Default used for codes with no case and for waste or full codes whose filling type is
		// not getsFilled.
		EnumSet<TonerTypes> types = EnumSet.of(TonerTypes.unset);
		switch (code) {
		case markerDeveloperAlmostEmpty:
			types = EnumSet.of(TonerTypes.developer);
			break;
		case markerDeveloperEmpty:
			types = EnumSet.of(TonerTypes.developer);
			break;
		case markerInkAlmostEmpty:
			types = EnumSet.of(TonerTypes.ink, TonerTypes.inkCartridge,
					TonerTypes.inkRibbon);
			break;
		case markerInkEmpty:
			types = EnumSet.of(TonerTypes.ink, TonerTypes.inkCartridge,
					TonerTypes.inkRibbon);
			break;
		case markerOpcLifeAlmostOver:
			types = EnumSet.of(TonerTypes.opc);
			break;
		case markerOpcLifeOver:
			types = EnumSet.of(TonerTypes.opc);
			break;
		case markerPrintRibbonAlmostEmpty:
			types = EnumSet.of(TonerTypes.ribbonWax);
			break;
		case markerPrintRibbonEmpty:
			types = EnumSet.of(TonerTypes.ribbonWax);
			break;
		case markerTonerAlmostEmpty:
			types = EnumSet.of(TonerTypes.toner, TonerTypes.tonerCartridge);
			break;
		case markerTonerCartridgeMissing:
			types = EnumSet.of(TonerTypes.toner, TonerTypes.tonerCartridge);
			break;
		case markerTonerEmpty:
			types = EnumSet.of(TonerTypes.toner, TonerTypes.tonerCartridge);
			break;
		case markerWasteInkReceptacleAlmostFull:
			// The four marker waste codes share one set, so an ink waste alert also matches
			// wasteToner, wasteWax and cleanerUnit; with any other filling type only unset
			// remains.
			if (fillingTypes == FillingTypes.getsFilled) {
				types = EnumSet.of(TonerTypes.wasteInk, TonerTypes.wasteToner,
						TonerTypes.wasteWax, TonerTypes.cleanerUnit);
			}
			break;
		case markerWasteInkReceptacleFull:
			if (fillingTypes == FillingTypes.getsFilled) {
				types = EnumSet.of(TonerTypes.wasteInk, TonerTypes.wasteToner,
						TonerTypes.wasteWax, TonerTypes.cleanerUnit);
			}
			break;
		case markerWasteTonerReceptacleAlmostFull:
			if (fillingTypes == FillingTypes.getsFilled) {
				types = EnumSet.of(TonerTypes.wasteInk, TonerTypes.wasteToner,
						TonerTypes.wasteWax, TonerTypes.cleanerUnit);
			}
			break;
		case markerWasteTonerReceptacleFull:
			if (fillingTypes == FillingTypes.getsFilled) {
				types = EnumSet.of(TonerTypes.wasteInk, TonerTypes.wasteToner,
						TonerTypes.wasteWax, TonerTypes.cleanerUnit);
			}
			break;
		// Covers consumables and waste types regardless of filling type, but not opc, developer,
		// cleanerUnit or wastePaper.
		case other:
			types = EnumSet.of(TonerTypes.toner, TonerTypes.tonerCartridge,
					TonerTypes.ink, TonerTypes.inkCartridge, TonerTypes.inkRibbon,TonerTypes.ribbonWax,
					TonerTypes.wasteInk, TonerTypes.wasteToner, TonerTypes.wasteWax);
			break;
		// The empty-side subunit codes cover ink, toner and ribbon consumables, without waste
		// parts or opc.
		case subunitAlmostEmpty:
			types = EnumSet.of(TonerTypes.toner, TonerTypes.tonerCartridge,
 TonerTypes.ink, TonerTypes.inkCartridge,
					TonerTypes.inkRibbon,TonerTypes.ribbonWax);
			break;
		// Unlike the marker waste codes, the full-side subunit codes also accept wastePaper.
		case subunitAlmostFull:
			if (fillingTypes == FillingTypes.getsFilled) {
				types = EnumSet.of(TonerTypes.wasteInk, TonerTypes.wasteToner,
						TonerTypes.wasteWax, TonerTypes.wastePaper,
						TonerTypes.cleanerUnit);
			}
			break;
		case subunitEmpty:
			types = EnumSet.of(TonerTypes.toner, TonerTypes.tonerCartridge,
					 TonerTypes.ink, TonerTypes.inkCartridge,
					TonerTypes.inkRibbon,TonerTypes.ribbonWax);
			break;
		case subunitFull:
			if (fillingTypes == FillingTypes.getsFilled) {
				types = EnumSet.of(TonerTypes.wasteInk, TonerTypes.wasteToner,
						TonerTypes.wasteWax, TonerTypes.wastePaper,
						TonerTypes.cleanerUnit);
			}
			break;
		// Life codes match the drum-type parts opc and developer only.
		case subunitLifeAlmostOver:
			types = EnumSet.of(TonerTypes.opc, TonerTypes.developer);
			break;
		case subunitLifeOver:
			types = EnumSet.of(TonerTypes.opc, TonerTypes.developer);
			break;
		default:
			break;
		}
		return types;
	}
}
