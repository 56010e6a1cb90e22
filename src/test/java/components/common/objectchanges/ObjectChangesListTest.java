/*
 * Checks ObjectChangesList: building changes between two objects from fields marked
 * ObjectPropertyChange, including inherited ones, and syncing two objects so that the later change
 * of each property wins. It also finds deletions by parent id, by child id or by class alone, and
 * removes a change by its id.
 */
package components.common.objectchanges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

public class ObjectChangesListTest {

	public static class Base {
		/**
		 * Only the marked fields are compared; untracked can differ without producing a change.
		 */
		@ObjectPropertyChange
		private String server;
		@ObjectPropertyChange
		public int port;
		public String untracked = "";

		String server() {
			return server;
		}
	}

	// like SmtpConfig: no marked field of its own
	public static class Derived extends Base {
		Derived(String server, int port) {
			super.server = server;
			this.port = port;
		}
	}

	/**
	 * Moves every change in the list back by millis, so these changes count as older than ones
	 * made just now.
	 */
	private static void age(ObjectChangesList list, long millis) {
		for (ObjectChange oc : list)
			oc.changeTimestamp = new Timestamp(oc.changeTimestamp.getTime() - millis);
	}

	@Test
	public void buildWalksSuperclassesAndMergeTakesTheLaterChange() throws Exception {
		Derived stored = new Derived("a", 25);
		Derived remote = new Derived("mail.example", 25);
		remote.untracked = "changed";
		// With a null list a new one is built. Only server differs among the marked fields, so
		// there is one change, named after the runtime class Derived.
		ObjectChangesList remoteChanges = ObjectChangesList.buildChangesList(null, stored, remote, "remote");
		assertEquals(1, remoteChanges.size());
		assertEquals("server", remoteChanges.get(0).property);
		assertEquals("Derived", remoteChanges.get(0).className);
		assertTrue(remoteChanges.hasChange(null, "Derived"));

		// locally the port changed, and the server too but earlier than remotely
		Derived local = new Derived("a", 587);
		ObjectChangesList localChanges = ObjectChangesList.buildChangesList(null, stored, local, "local");
		// Passing the existing list appends to it, so localChanges now holds a port change and a
		// server change.
		ObjectChangesList.buildChangesList(localChanges, null, new Derived("x", 587), new Derived("y", 587), "local");
		age(localChanges, 60000);

		// The remote server change is newer than the aged local one, so local takes mail.example.
		// The port was changed only locally, so remote takes 587. The second call finds nothing
		// left to change and returns false.
		assertTrue(ObjectChangesList.syncPropertyChanges(remote, remoteChanges.getMaxChanges(null, "Derived"), local, localChanges.getMaxChanges(null, "Derived")));
		assertEquals("mail.example", local.server());
		assertEquals(587, remote.port);
		assertFalse(ObjectChangesList.syncPropertyChanges(remote, remoteChanges.getMaxChanges(null, "Derived"), local, localChanges.getMaxChanges(null, "Derived")));
	}

	@Test
	public void deletionsAreFoundByParentOrChildId() throws Exception {
		ObjectChangesList list = new ObjectChangesList();
		list.add(new ObjectChange("group1", "range1", "IpRange", "delete", "10.0.0.1,10.0.0.9", null));
		list.add(new ObjectChange(null, "range2", "IpRange", "delete", "10.0.1.1,10.0.1.9", null));
		list.add(new ObjectChange("7", "toner1", "TonerChange", "delete", null));
		assertEquals(2, list.getDeletions("IpRange").size());
		// objectId2 holds the child id, and getDeletions with a parent id returns only deletions
		// under that parent.
		assertEquals("range1", list.getDeletions("group1", "IpRange").get(0).objectId2);
		// A null parent id matches only deletions stored without one.
		assertEquals("range2", list.getDeletions(null, "IpRange").get(0).objectId2);
		ObjectChange tonerChange = list.getDeletionsId2("toner1", "TonerChange").get(0);
		assertEquals("7", tonerChange.objectId);
		// deletions never count as property changes
		assertEquals(0, list.getMaxChanges("7", "TonerChange").size());
		// After removal by changeId, the toner deletion is no longer found.
		list.removeById(tonerChange.changeId);
		assertEquals(0, list.getDeletionsId2("toner1", "TonerChange").size());
	}
}
