package components.common.locale;

import java.util.Locale;

public class SystemLocale {
	// the language code of the system's locale, e.g. "de"
	public static String getLanguage() {
		// Follows Locale.setDefault; the result is empty when the default locale has no language.
		return Locale.getDefault().getLanguage();
	}
}
