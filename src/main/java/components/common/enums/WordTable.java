package components.common.enums;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces words in lower-case text by table; a replacement glued to a following letter (a German
 * compound such as "schwarztoner") is set apart by a space.
 */
final class WordTable {
	private final Pattern[] patterns;
	private final String[] replacements;

	// pairs of regex (matched at a word start) and replacement
	WordTable(String... pairs) {
		// With an odd number of arguments, the last pattern has no replacement and is dropped by
		// the integer division.
		patterns = new Pattern[pairs.length / 2];
		replacements = new String[pairs.length / 2];
		for (int i = 0; i < patterns.length; i++) {
			patterns[i] = Pattern.compile("(?<![\\p{L}])(?:" + pairs[2 * i] + ")");
			replacements[i] = pairs[2 * i + 1];
		}
	}

	String replace(String text) {
		if (text == null)
			return null;
		// Patterns must be lower case to match, since the text is lowered first.
		String result = text.toLowerCase();
		for (int i = 0; i < patterns.length; i++) {
			Matcher m = patterns[i].matcher(result);
			StringBuilder sb = new StringBuilder();
			int last = 0;
			while (m.find()) {
				sb.append(result, last, m.start()).append(replacements[i]);
				// Example: "schwarztoner" becomes "black toner"; a following digit, space or '-'
				// gets no extra space.
				if (m.end() < result.length() && Character.isLetter(result.charAt(m.end())))
					sb.append(' ');
				last = m.end();
			}
			result = sb.append(result.substring(last)).toString();
		}
		return result;
	}
}
