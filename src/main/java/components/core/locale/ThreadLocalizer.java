package components.core.locale;

/**
 * Per-thread language of the REST texts and enum display values: a language starting with "de"
 * (any case) selects the German localizers, anything else the English ones. The language is kept
 * in the common ThreadLocalizer, so the common texts of the thread follow it too (unset: the
 * system language).
 */
public class ThreadLocalizer {
	/**
	 * Built once and shared by all threads; only the language string is kept per thread.
	 */
	private static final RestLocalizer restDE = new RestLocalizer_DE();
	private static final RestLocalizer restEN = new RestLocalizer_EN();
	private static final EnumLocalizer enumDE = new EnumLocalizer_DE();
	private static final EnumLocalizer enumEN = new EnumLocalizer_EN();

	public static String getLocaleString() {
		return components.common.locale.ThreadLocalizer.getLocaleString();
	}

	public static void setLocaleString(String locale) {
		components.common.locale.ThreadLocalizer.setLocaleString(locale);
	}

	/**
	 * For example, "de-AT" and "DE" select German, while "en" or null select English.
	 */
	private static boolean isGerman(String locale) {
		return locale != null && locale.toLowerCase().startsWith("de");
	}

	public static RestLocalizer getRestLocalizer() {
		return getRestLocalizer(getLocaleString());
	}

	public static RestLocalizer getRestLocalizer(String locale) {
		return isGerman(locale) ? restDE : restEN;
	}

	public static EnumLocalizer getEnumLocalizer() {
		return isGerman(getLocaleString()) ? enumDE : enumEN;
	}
}
