/*
 * Sets the language used by the current thread's localizer, either from an HTTP request's locale
 * language or from a given short name, with EN as the default for enums and REST.
 */
package components.core.backend;

import components.core.locale.ThreadLocalizer;

import javax.servlet.http.HttpServletRequest;

public class AgentLocalization {
    public static void setupLocale(final HttpServletRequest request) {
        // Uses only the language part of the request locale, e.g. "en" for en-US.
        setupLocale(request.getLocale().getLanguage());
    }

    public static void setupLocale(final String localeShortName) {
        ThreadLocalizer.setLocaleString(localeShortName);
    }

    public static void setupDefaultEnumLocale() {
        setupLocale("EN");
    }

    public static void setupDefaultRestLocale() {
        setupLocale("EN");
    }
}
