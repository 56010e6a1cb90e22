/*
 * Builds the supply lists directly, passing null to their constructors, and checks the rules the
 * jobs pick by: which toners count as low or empty, which orders and changes are still unsent, how
 * charset codes map to encodings, and how a re-read cover or tray takes the place of a stored one
 * with the same index.
 */
package components.core.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;

import components.core.device.enums.CharSets;
import components.core.device.list.CoverList;
import components.core.device.list.InputTrayList;
import components.core.device.list.TonerChangeList;
import components.core.device.list.TonerList;
import components.core.device.list.TonerOrderList;

// Rules the notification and sync jobs pick supplies and orders by.
public class SupplyListRulesTest {

	@Test
	public void lowAndEmptyTonersAreToldApart() throws Exception {
		TonerList toners = new TonerList(null);
		Toner low = new Toner(null, "a"), empty = new Toner(null, "a"), full = new Toner(null, "a");
		low.isTonerLevelLow = true;
		empty.isTonerLevelLow = true; // an empty supply is always marked low as well
		empty.isTonerLevelEmpty = true;
		toners.add(low);
		toners.add(empty);
		toners.add(full);
		// A toner that is both low and empty is only among the empty ones; getLowToners leaves it
		// out.
		assertEquals(List.of(empty), toners.getEmptyToners());
		assertEquals(List.of(low), toners.getLowToners());
	}

	@Test
	public void unsentOrdersAndChangesAreKeptOnce() throws Exception {
		TonerOrderList orders = new TonerOrderList(null);
		TonerOrder sent = new TonerOrder(), open = new TonerOrder();
		sent.tonerOrderSend = true;
		orders.add(sent);
		orders.add(open);
		// tonerOrderSend true takes an order out of getUnsend.
		assertEquals(List.of(open), orders.getUnsend());

		TonerChangeList changes = new TonerChangeList(null);
		TonerChange old = new TonerChange(), newest = new TonerChange();
		old.tonerChangeId = 1;
		old.tonerchangeDate = new Timestamp(1000);
		old.tonerChangeSend = true;
		newest.tonerChangeId = 2;
		newest.tonerchangeDate = new Timestamp(2000);
		changes.add(old);
		changes.add(newest);
		// clearSend(true) drops the sent older change and keeps the unsent newest one.
		changes.clearSend(true);
		assertEquals(List.of(newest), changes);
		newest.tonerChangeSend = true;
		// Once the newest change is sent too, a second clearSend still keeps it, so the list is
		// not emptied.
		changes.clearSend(true);
		assertEquals(List.of(newest), changes);
	}

	@Test
	public void charsetCodesMapToTheirIsoNames() {
		assertEquals("ISO-8859-6", CharSets.get(9).getEncoding());
		assertEquals("ISO-8859-9", CharSets.get(12).getEncoding());
		assertEquals("ISO-8859-10", CharSets.get(13).getEncoding());
	}

	@Test
	public void coversAndTraysReadBeforeTheirFirstSaveCanBeReadAgain() throws Exception {
		// a cover just read by SNMP has no id until the store saves it; the next read of a stored cover replaces it
		CoverList covers = new CoverList(null);
		Cover fresh = new Cover(), stored = new Cover(), reread = new Cover();
		fresh.coverIndex = 2;
		stored.coverId = "c1";
		stored.coverIndex = 1;
		reread.coverIndex = 1;
		covers.addReplace(fresh);
		covers.addReplace(stored);
		// reread has index 1 and no id, matching stored, so it takes stored's place at list
		// position 1, after fresh, and copies its id c1.
		covers.addReplace(reread);
		assertSame(reread, covers.get(1));
		assertEquals("c1", reread.coverId);

		InputTrayList trays = new InputTrayList(null);
		InputTray freshTray = new InputTray("a"), storedTray = new InputTray("a"), rereadTray = new InputTray("a");
		freshTray.trayIndex = 2;
		storedTray.trayId = "t1";
		storedTray.trayIndex = 1;
		rereadTray.trayIndex = 1;
		trays.addReplace(freshTray);
		trays.addReplace(storedTray);
		trays.addReplace(rereadTray);
		// Trays follow the same rule; only the replacement's place is checked here.
		assertSame(rereadTray, trays.get(1));
	}
}
