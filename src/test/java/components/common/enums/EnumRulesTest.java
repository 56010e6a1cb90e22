/*
 * Checks rules the enum types share: unknown codes or names give the type's unknown constant,
 * display values follow the thread's language, an enum passed as Object gets its typed
 * translation, color and toner words are found in German or English text, and fleet event flags
 * are distinct single bits.
 */
package components.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import components.common.events.FleetEventTypes;
import components.common.locale.ThreadLocalizer;
import components.common.notifications.NotificationTypes;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EnumRulesTest {

	@Test
	void unknownCodesAndNamesGiveTheUnknownConstant() {
		assertEquals(TonerColors.unknownColor, TonerColors.get(999));
		// The cast picks the String overload of get, so null goes to the name lookup and must
		// yield unknownColor rather than fail.
		assertEquals(TonerColors.unknownColor, TonerColors.get((String) null));
		assertEquals(TonerTypes.unknownTonerType, TonerTypes.get(35));
		assertEquals(FillingTypes.unknownFillingType, FillingTypes.get("nothing"));
		assertEquals(FleetEventTypes.unknownEventType, FleetEventTypes.get(77));
		assertEquals(NotificationTypes.unknownNotificationType, NotificationTypes.get(0));
	}

	@Test
	void displayValuesFollowTheThreadLanguage() {
		ThreadLocalizer.setLocaleString("de");
		assertEquals("Gelb", TonerColors.yellow.getDisplayValue());
		assertEquals("Resttoner", TonerTypes.wasteToner.getDisplayValue());
		// The upper-case code must still select English.
		ThreadLocalizer.setLocaleString("EN");
		assertEquals("Yellow", TonerColors.yellow.getDisplayValue());
		assertEquals("Waste toner", TonerTypes.wasteToner.getDisplayValue());
	}

	@Test
	void anEnumPassedAsObjectGetsItsTypedTranslation() {
		components.core.locale.EnumLocalizer german = new components.core.locale.EnumLocalizer_DE();
		// Each enum is cast to Object so the untyped translate overload runs and must still find
		// the translation of the enum's actual type.
		assertEquals("Endlospapier", german.translate((Object) components.core.device.enums.InputTrayTypes.continuousRoll));
		assertEquals("verfügbar und aktiv", german.translate((Object) components.core.device.enums.TrayStatus.availableActive));
		assertEquals("HTTPS Verbindung", german.translate((Object) components.core.sync.SyncModes.HTTPS));
		assertEquals("manuelles Ticket", german.translate((Object) components.core.device.tickets.TicketTypes.manualTicket));
	}

	@Test
	void colorWordsAreFoundInGermanAndEnglishText() {
		assertEquals(TonerColors.yellow, TonerColors.getFromText(TonerColors.translateColorString("Gelber Toner")));
		assertEquals("black toner", TonerColors.translateColorString("Schwarztoner"));
		assertEquals(TonerColors.lightCyan, TonerColors.getFromText("Light Cyan Cartridge"));
		// Text with no color word gives unknownColor, even though words such as ordered or reduced
		// hold shorter words inside them.
		assertEquals(TonerColors.unknownColor, TonerColors.getFromText("toner ordered, reduced quality"));
		assertEquals("hellcyan", TonerColors.translateColorStringToGerman("lightCyan"));
		// Two passes: the color pass turns the German adjective into black, then the type pass
		// turns the German cartridge word into toner cartridge.
		assertEquals("black toner cartridge", TonerTypes.translateTypeString(TonerColors.translateColorString("Schwarze Tonerkartusche")));
	}

	@Test
	void eventFlagsAreDistinctBits() {
		Set<Integer> flags = new HashSet<Integer>();
		for (FleetEventTypes t : FleetEventTypes.values())
			if (t.getValue() > 0) {
				assertEquals(1, Integer.bitCount(t.getFlag()));
				flags.add(t.getFlag());
			}
		// Only constants with a value above zero are counted, and each must add a new flag; with
		// ten constants, eight positive ones need eight different bits, so exactly two are skipped
		// and no flag repeats.
		assertEquals(FleetEventTypes.values().length - 2, flags.size());
		// Checked apart from the loop, so it holds even if deviceValidation is one of the
		// constants the loop skips.
		assertNotEquals(0, FleetEventTypes.deviceValidation.getFlag());
	}
}
