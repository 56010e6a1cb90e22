/*
 * Holds one set of format strings per language, built once as the two constants EN and DE; callers
 * obtain one through ThreadLocalizer.getRestLocalizer and fill its %s and %d placeholders with
 * their arguments.
 */
package components.common.locale;

/**
 * Format texts of the REST servlet and of the fleet events, in English and German.
 */
public class RestLocalizer {
	static final RestLocalizer EN = new RestLocalizer(false);
	static final RestLocalizer DE = new RestLocalizer(true);

	public final String invalidRestCall;
	public final String orderSuppressed;
	public final String packOrderSuppressed;
	public final String changeSuppressed;
	public final String changeSuppressedNoOrder;
	public final String inconsistentLevelUp;
	public final String inconsistentLevelDown;
	public final String deviceAdded;
	public final String deviceDeleted;
	public final String deviceNotAccessible;
	public final String deviceValidation;

	/**
	 * Each field picks its text by the single flag, so a new text needs both languages here, and
	 * both versions must keep the same placeholders in the same order so one argument list fits
	 * either.
	 */
	private RestLocalizer(boolean de) {
		invalidRestCall = de ? "Ungültiger REST Service Pfad: %s" : "Invalid REST service path: %s";
		// The four suppression texts take a name followed by two integers, counter then limit; an
		// argument that is not an integer for %d makes formatting fail.
		orderSuppressed = de ? "Bestellung von %s unterdrückt (Zähler %d, Grenze %d)" : "Order of %s suppressed (counter %d, limit %d)";
		packOrderSuppressed = de ? "Paketbestellung von %s unterdrückt (Zähler %d, Grenze %d)" : "Pack order of %s suppressed (counter %d, limit %d)";
		changeSuppressed = de ? "Wechsel von %s unterdrückt (Zähler %d, Grenze %d)" : "Change of %s suppressed (counter %d, limit %d)";
		changeSuppressedNoOrder = de ? "Wechsel von %s ohne Bestellung unterdrückt (Zähler %d, Grenze %d)" : "Change of %s without order suppressed (counter %d, limit %d)";
		inconsistentLevelUp = de ? "Unstimmiger Füllstand von %s: gestiegen von %s auf %s" : "Inconsistent level of %s: rose from %s to %s";
		// Unlike inconsistentLevelUp, this text takes a fourth, integer argument for the counter.
		inconsistentLevelDown = de ? "Unstimmiger Füllstand von %s: gefallen von %s auf %s (Zähler %d)" : "Inconsistent level of %s: fell from %s to %s (counter %d)";
		deviceAdded = de ? "Gerät hinzugefügt: %s" : "Device added: %s";
		deviceDeleted = de ? "Gerät gelöscht: %s" : "Device deleted: %s";
		deviceNotAccessible = de ? "Gerät nicht erreichbar: %s (%s)" : "Device not accessible: %s (%s)";
		// Takes five string arguments: the device, then the expected pair, then the received pair.
		deviceValidation = de ? "Gerätevalidierung fehlgeschlagen für %s: erwartet %s / %s, erhalten %s / %s" : "Device validation failed for %s: expected %s / %s, received %s / %s";
	}
}
