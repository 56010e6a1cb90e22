package components.common.locale;

/**
 * The language of the current thread for the texts of the common classes: German when the
 * thread's language (or else the system's) starts with "de", English otherwise.
 */
public class ThreadLocalizer {
	private static final ThreadLocal<String> localeString = new ThreadLocal<String>();

	/**
	 * The value stays with the thread until set again, so pooled threads keep it; null falls back
	 * to the system language.
	 */
	public static void setLocaleString(String language) {
		localeString.set(language);
	}

	public static String getLocaleString() {
		String language = localeString.get();
		return language != null ? language : SystemLocale.getLanguage();
	}

	public static boolean isGerman() {
		String language = getLocaleString();
		// A case-insensitive prefix, so "DE", "de-AT" and "de_CH" all count as German.
		return language != null && language.toLowerCase().startsWith("de");
	}

	// picks the text of the thread's language
	public static String text(String english, String german) {
		return isGerman() ? german : english;
	}

	public static RestLocalizer getRestLocalizer() {
		return isGerman() ? RestLocalizer.DE : RestLocalizer.EN;
	}
}
