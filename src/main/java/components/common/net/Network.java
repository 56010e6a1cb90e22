package components.common.net;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * One address of a local interface with its subnet.
 */
public class Network {
	public NetworkTypeEnum networkType;
	public NetworkInterface netInterface;
	public SubnetInfo network;

	// hostCidr: "address/prefix"
	public Network(NetworkTypeEnum networkType, String hostCidr, NetworkInterface netInterface) throws UnknownHostException {
		this.networkType = networkType;
		this.netInterface = netInterface;
		int slash = hostCidr.lastIndexOf('/');
		this.network = new SubnetInfo(hostCidr.substring(0, slash), Integer.parseInt(hostCidr.substring(slash + 1).trim()));
	}

	// the MAC as "AA:BB:CC:DD:EE:FF", "" if the interface has none
	public String getHardwareAddress() throws SocketException {
		byte[] mac = netInterface == null ? null : netInterface.getHardwareAddress();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; mac != null && i < mac.length; i++)
			sb.append(i == 0 ? "" : ":").append(String.format("%02X", mac[i]));
		return sb.toString();
	}

	/**
	 * Host address, netmask and the usable host range (for IPv4 without network and broadcast
	 * address below /31).
	 */
	public static class SubnetInfo {
		private final String address;
		private final String netmask;
		private final String lowAddress;
		private final String highAddress;

		SubnetInfo(String host, int prefix) throws UnknownHostException {
			// a scope suffix ("%eth0") is no part of the literal
			InetAddress addr = InetAddress.getByName(host.contains("%") ? host.substring(0, host.indexOf('%')) : host);
			int bits = addr.getAddress().length * 8;
			if (prefix < 0 || prefix > bits)
				throw new UnknownHostException("Invalid prefix " + prefix + " for " + host);
			BigInteger all = BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE);
			BigInteger mask = all.shiftRight(prefix).xor(all);
			BigInteger ip = new BigInteger(1, addr.getAddress());
			BigInteger low = ip.and(mask);
			BigInteger high = low.or(mask.xor(all));
			if (bits == 32 && prefix <= 30) {
				low = low.add(BigInteger.ONE);
				high = high.subtract(BigInteger.ONE);
			}
			address = addr.getHostAddress();
			netmask = toAddress(mask, bits);
			lowAddress = toAddress(low, bits);
			highAddress = toAddress(high, bits);
		}

		private static String toAddress(BigInteger value, int bits) throws UnknownHostException {
			byte[] raw = value.toByteArray();
			byte[] bytes = new byte[bits / 8];
			for (int i = 1; i <= bytes.length && i <= raw.length; i++)
				bytes[bytes.length - i] = raw[raw.length - i];
			return InetAddress.getByAddress(bytes).getHostAddress();
		}

		public String getAddress() {
			return address;
		}

		public String getNetmask() {
			return netmask;
		}

		public String getLowAddress() {
			return lowAddress;
		}

		public String getHighAddress() {
			return highAddress;
		}
	}
}
