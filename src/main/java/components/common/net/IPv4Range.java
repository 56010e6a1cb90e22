package components.common.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An inclusive range of IPv4 addresses with a cursor: after resetCurIp(), getNextAddress() gives
 * exactly getRemaining() addresses and then null. An unparsable or reversed range has -1 remaining.
 */
public class IPv4Range implements IPRange {
	private final IPv4Address startIp;
	private final IPv4Address endIp;
	private long curIp;

	public IPv4Range(String start, String end) {
		this(new IPv4Address[] { new IPv4Address(start), new IPv4Address(end) });
	}

	// "a.b.c.d/prefix" (a plain address is one host); inclusive: keep network and broadcast address
	public IPv4Range(String net, boolean inclusive) {
		this(subnet(net.split("/")[0], net.contains("/") ? prefix(net.substring(net.indexOf('/') + 1)) : 32, inclusive));
	}

	public IPv4Range(String addr, String mask, boolean inclusive) {
		this(subnet(addr, maskPrefix(mask), inclusive));
	}

	private IPv4Range(IPv4Address[] ends) {
		startIp = ends[0];
		endIp = ends[1];
		resetCurIp();
	}

	private static int prefix(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static int maskPrefix(String mask) {
		long m = parse(mask);
		int prefix = Long.bitCount(m);
		// only a contiguous mask is valid
		return m >= 0 && m == ((0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL) ? prefix : -1;
	}

	private static IPv4Address[] subnet(String addr, int prefix, boolean inclusive) {
		long ip = parse(addr);
		if (ip < 0 || prefix < 0 || prefix > 32)
			return new IPv4Address[] { new IPv4Address(addr), new IPv4Address(addr + "/" + prefix) };
		long mask = (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
		long network = ip & mask;
		long broadcast = network | (~mask & 0xFFFFFFFFL);
		if (!inclusive && prefix <= 30) {
			network++;
			broadcast--;
		}
		return new IPv4Address[] { new IPv4Address(network), new IPv4Address(broadcast) };
	}

	// the address as an unsigned 32-bit number, -1 if it is no dotted IPv4 address
	static long parse(String ip) {
		if (ip == null)
			return -1;
		String[] parts = ip.trim().split("\\.", -1);
		if (parts.length != 4)
			return -1;
		long value = 0;
		for (String part : parts) {
			if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit) || Integer.parseInt(part) > 255)
				return -1;
			value = (value << 8) | Integer.parseInt(part);
		}
		return value;
	}

	public boolean contains(String ip) {
		long value = parse(ip);
		return getSize() > 0 && value >= startIp.value && value <= endIp.value;
	}

	// number of addresses, -1 if invalid (or too many to count in an int)
	private long getSize() {
		long size = startIp.value < 0 || endIp.value < 0 ? -1 : endIp.value - startIp.value + 1;
		return size > 0 && size <= Integer.MAX_VALUE ? size : -1;
	}

	public void resetCurIp() {
		curIp = startIp.value;
	}

	public int getRemaining() {
		return getSize() < 0 ? -1 : (int) Math.max(0, endIp.value - curIp + 1);
	}

	public InetAddress getNextAddress() {
		if (getRemaining() <= 0)
			return null;
		long ip = curIp++;
		try {
			return InetAddress.getByAddress(new byte[] { (byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip });
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}

	public IPv4Address getStartIp() {
		return startIp;
	}

	public IPv4Address getEndIp() {
		return endIp;
	}

	public static class IPv4Address {
		private final String address;
		final long value;

		IPv4Address(String address) {
			this.address = address;
			this.value = parse(address);
		}

		IPv4Address(long value) {
			this.value = value;
			this.address = (value >> 24 & 255) + "." + (value >> 16 & 255) + "." + (value >> 8 & 255) + "." + (value & 255);
		}

		public String getAddress() {
			return address;
		}
	}
}
