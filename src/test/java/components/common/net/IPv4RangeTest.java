/*
 * Checks IPv4Range iteration, bounds and validity. drain resets a range and counts the addresses
 * it hands out until it returns null. That count must equal getRemaining before iteration, with
 * remaining at 0 afterwards and the end address given last.
 */
package components.common.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

public class IPv4RangeTest {

	// what IPScanner relies on: after a reset exactly getRemaining() addresses, then null
	private static int drain(IPv4Range range) {
		// Resetting first lets the same range be drained again with the same result.
		range.resetCurIp();
		int expected = range.getRemaining();
		int count = 0;
		InetAddress last = null;
		for (InetAddress a; (a = range.getNextAddress()) != null; count++)
			last = a;
		assertEquals(expected, count);
		assertEquals(0, range.getRemaining());
		assertEquals(range.getEndIp().getAddress(), last.getHostAddress());
		return count;
	}

	@Test
	public void rangesIterateExactlyTheirSize() {
		IPv4Range range = new IPv4Range("192.168.1.250", "192.168.2.5");
		assertEquals(12, drain(range));
		assertEquals(12, drain(range));
		assertEquals(1, drain(new IPv4Range("10.0.0.7", "10.0.0.7")));

		// With false, the /24 form starts at .1 and yields 254 addresses, leaving out .0 and .255;
		// the mask form with true yields all 256.
		IPv4Range net = new IPv4Range("172.16.5.77/24", false);
		assertEquals("172.16.5.1", net.getStartIp().getAddress());
		assertEquals(254, drain(net));
		assertEquals(256, drain(new IPv4Range("172.16.5.0", "255.255.255.0", true)));
	}

	@Test
	public void invalidRangesAreNegativeAndContainsIsInclusive() {
		// A start after the end gives a negative remaining count.
		assertTrue(new IPv4Range("10.0.0.9", "10.0.0.1").getRemaining() < 0);
		IPv4Range bad = new IPv4Range("10.0.0.300", "10.0.0.1");
		assertTrue(bad.getRemaining() < 0);
		// An invalid octet also gives a negative count and no addresses, while the start text is
		// kept as given.
		assertNull(bad.getNextAddress());
		assertEquals("10.0.0.300", bad.getStartIp().getAddress());

		IPv4Range range = new IPv4Range("10.0.0.10", "10.0.1.20");
		assertTrue(range.contains("10.0.0.10"));
		assertTrue(range.contains("10.0.1.20"));
		// contains is inclusive at both ends and crosses the third octet; a host name is never
		// contained.
		assertTrue(range.contains("10.0.0.255"));
		assertFalse(range.contains("10.0.1.21"));
		assertFalse(range.contains("printer.local"));
	}
}
