package components.common.enums;

import components.common.locale.ThreadLocalizer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Colors of supplies. Their English words (spaces, '-' or '_' between parts, or none) are what
 * getFromText finds in text.
 */
public enum TonerColors {
	unknownColor(-2, "Unknown", "Unbekannt", "#FFFFFF"),
	unset(-1, "Not set", "Nicht gesetzt", "#FFFFFF"),
	black(1, "Black", "Schwarz", "#000000"),
	cyan(2, "Cyan", "Cyan", "#00FFFF"),
	magenta(3, "Magenta", "Magenta", "#FF00FF"),
	yellow(4, "Yellow", "Gelb", "#FFFF00"),
	lightCyan(5, "Light cyan", "Hellcyan", "#A0FFFF"),
	lightMagenta(6, "Light magenta", "Hellmagenta", "#FF80FF"),
	photoBlack(7, "Photo black", "Fotoschwarz", "#1A1A1A"),
	matteBlack(8, "Matte black", "Mattschwarz", "#333333"),
	gray(9, "Gray", "Grau", "#808080"),
	lightGray(10, "Light gray", "Hellgrau", "#D3D3D3"),
	red(11, "Red", "Rot", "#FF0000"),
	green(12, "Green", "Grün", "#008000"),
	blue(13, "Blue", "Blau", "#0000FF"),
	white(14, "White", "Weiß", "#FFFFFF");

	/**
	 * Optional German adjective endings e, em, en, er and es, so "schwarzer" still reads as black.
	 */
	private static final String E = "(?:e[mnrs]?)?";
	/**
	 * No letter may follow, so "rot" does not match inside "rotation".
	 */
	private static final String END = "(?![\\p{L}])";
	// German color words, compounds first
	private static final WordTable toEnglish = new WordTable(
			"(?:foto|photo)[ -]?schwarz" + E, "photo black", "matt[ -]?schwarz" + E, "matte black",
			"hell[ -]?cyan", "light cyan", "hell[ -]?magenta", "light magenta", "hell[ -]?grau" + E + END, "light gray",
			"schwarz" + E, "black", "gelb" + E, "yellow", "grau" + E + END, "gray", "rot" + E + END, "red",
			"grün" + E + END, "green", "blau" + E + END, "blue", "wei(?:ß|ss)" + E + END, "white");
	// real colors, longest English word first, so "light cyan" wins over "cyan"
	private static final List<TonerColors> byLength = new ArrayList<TonerColors>();
	private static final WordTable toGerman;

	static {
		// values() is filled here because enum constants are created before the other static
		// initializers run.
		for (TonerColors c : values())
			if (c.value > 0)
				byLength.add(c);
		// The sort is stable, so colors of equal length keep their declaration order.
		byLength.sort(Comparator.comparingInt((TonerColors c) -> -c.english.length()));
		String[] pairs = new String[byLength.size() * 2];
		for (int i = 0; i < byLength.size(); i++) {
			// Example: lightCyan gives "light[ _-]?cyan" plus END, so "lightcyan" and "light-cyan"
			// both become "hellcyan".
			pairs[2 * i] = byLength.get(i).regex() + END;
			pairs[2 * i + 1] = byLength.get(i).german.toLowerCase();
		}
		toGerman = new WordTable(pairs);
	}

	private final int value;
	private final String english;
	private final String german;
	private final String webColor;

	private TonerColors(int value, String english, String german, String webColor) {
		this.value = value;
		this.english = english;
		this.german = german;
		this.webColor = webColor;
	}

	private String regex() {
		// Example: "Light gray" gives "light[ _-]?gr[ae]y", which matches "light gray",
		// "light_grey" and "lightgray".
		return english.toLowerCase().replace(" ", "[ _-]?").replace("gray", "gr[ae]y");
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

	// CSS color
	public String getWebColor() {
		return webColor;
	}

	public static TonerColors get(int value) {
		for (TonerColors i : values())
			if (i.value == value)
				return i;
		return unknownColor;
	}

	public static TonerColors get(String name) {
		for (TonerColors i : values())
			if (i.name().equalsIgnoreCase(name))
				return i;
		return unknownColor;
	}

	// the color whose English word occurs in the text
	public static TonerColors getFromText(String text) {
		// null, or text without a color word, gives unknownColor; both ends must be non-letters,
		// so "blackish" finds nothing.
		if (text != null) {
			String lower = text.toLowerCase();
			for (TonerColors c : byLength)
				if (Pattern.compile("(?<![\\p{L}])" + c.regex() + END).matcher(lower).find())
					return c;
		}
		return unknownColor;
	}

	// German color words in the text become English ones; the result is lower case
	public static String translateColorString(String text) {
		// Patterns run in table order over the running text, so "hell grau" must become "light
		// gray" before plain "grau" turns it into "hell gray".
		return toEnglish.replace(text);
	}

	// English color words (or names such as "lightCyan") become German ones; the result is lower case
	public static String translateColorStringToGerman(String text) {
		return toGerman.replace(text);
	}
}
