/*
 * Lists supply types with int codes and English and German labels, resolvable from a code or a
 * constant name, and translates German supply words in free text into English through a WordTable.
 * The table runs its patterns one after another, each on the output of the one before, so longer
 * words must come first: tintenpatrone becomes "ink cartridge" before the shorter "tinten?"
 * pattern could turn it into "ink patrone". As patterns match only at a word start, "toner" inside
 * "resttoner" is never replaced on its own.
 */
package components.common.enums;

import components.common.locale.ThreadLocalizer;

/**
 * Supply types, with the prtMarkerSuppliesType codes of RFC 3805.
 */
public enum TonerTypes {
	/**
	 * unknownTonerType (-2) is the result of a failed lookup, while unknown (2) is a real code;
	 * both carry the label Unknown, so only getValue tells them apart.
	 */
	unknownTonerType(-2, "Unknown", "Unbekannt"),
	unset(-1, "Not set", "Nicht gesetzt"),
	other(1, "Other", "Andere"),
	unknown(2, "Unknown", "Unbekannt"),
	toner(3, "Toner", "Toner"),
	wasteToner(4, "Waste toner", "Resttoner"),
	ink(5, "Ink", "Tinte"),
	inkCartridge(6, "Ink cartridge", "Tintenpatrone"),
	inkRibbon(7, "Ink ribbon", "Farbband"),
	wasteInk(8, "Waste ink", "Resttinte"),
	opc(9, "Photoconductor", "Bildtrommel"),
	developer(10, "Developer", "Entwickler"),
	fuserOil(11, "Fuser oil", "Fixieröl"),
	solidWax(12, "Solid wax", "Festtinte"),
	ribbonWax(13, "Wax ribbon", "Wachsfarbband"),
	wasteWax(14, "Waste wax", "Restwachs"),
	fuser(15, "Fuser", "Fixiereinheit"),
	coronaWire(16, "Corona wire", "Koronadraht"),
	fuserOilWick(17, "Fuser oil wick", "Fixieröldocht"),
	cleanerUnit(18, "Cleaner unit", "Reinigungseinheit"),
	fuserCleaningPad(19, "Fuser cleaning pad", "Fixierreinigungspad"),
	transferUnit(20, "Transfer unit", "Transfereinheit"),
	tonerCartridge(21, "Toner cartridge", "Tonerkartusche"),
	fuserOiler(22, "Fuser oiler", "Fixierölauftrag"),
	water(23, "Water", "Wasser"),
	wasteWater(24, "Waste water", "Restwasser"),
	glueWaterAdditive(25, "Glue water additive", "Leimwasserzusatz"),
	wastePaper(26, "Waste paper", "Papierabfall"),
	bindingSupply(27, "Binding supply", "Bindematerial"),
	bandingSupply(28, "Banding supply", "Banderoliermaterial"),
	stitchingWire(29, "Stitching wire", "Heftdraht"),
	shrinkWrap(30, "Shrink wrap", "Schrumpffolie"),
	paperWrap(31, "Paper wrap", "Papierumhüllung"),
	staples(32, "Staples", "Heftklammern"),
	inserts(33, "Inserts", "Einleger"),
	covers(34, "Covers", "Umschläge");

	// German supply words, longer ones first
	private static final WordTable toEnglish = new WordTable(
			"resttonerbehälter", "waste toner container", "resttoner", "waste toner",
			"resttintenbehälter", "waste ink container", "resttinte", "waste ink",
			"toner(?:kartusche|kassette|patrone)", "toner cartridge", "tintenpatrone", "ink cartridge", "tinten?", "ink",
			"trommeleinheit", "drum unit", "bildtrommel", "drum", "trommel", "drum",
			"entwicklereinheit", "developer unit", "entwickler", "developer", "fixiereinheit", "fuser",
			"farbband", "ink ribbon", "heftklammern", "staples", "reinigungseinheit", "cleaner unit",
			"transfereinheit", "transfer unit", "transferband", "transfer belt", "wartungskit", "maintenance kit");

	private final int value;
	private final String english;
	private final String german;

	private TonerTypes(int value, String english, String german) {
		this.value = value;
		this.english = english;
		this.german = german;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	public String getDisplayValue() {
		return ThreadLocalizer.text(english, german);
	}

	/**
	 * Codes without a constant, such as 0 or 35, give unknownTonerType.
	 */
	public static TonerTypes get(int value) {
		for (TonerTypes i : values())
			if (i.value == value)
				return i;
		return unknownTonerType;
	}

	/**
	 * Matches constant names ignoring case, so "wastetoner" gives wasteToner; a label such as
	 * "Waste toner", or null, gives unknownTonerType.
	 */
	public static TonerTypes get(String name) {
		for (TonerTypes i : values())
			if (i.name().equalsIgnoreCase(name))
				return i;
		return unknownTonerType;
	}

	// German supply words in the text become English ones; the result is lower case
	public static String translateTypeString(String text) {
		// Example: "Resttonerbehälter voll" becomes "waste toner container voll"; words not in the
		// table stay but are lower-cased, and null gives null.
		return toEnglish.replace(text);
	}
}
