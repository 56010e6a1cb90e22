package components.snmp;

import java.nio.ByteBuffer;

import org.snmp4j.smi.AssignableFromInteger;
import org.snmp4j.smi.AssignableFromLong;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * One object of a result (numeric OID with a leading dot, its value), or an OID a caller wants walked or read.
 */
public class SnmpPDU {

	private String oid;
	private String rootOid;
	private Variable variable;
	private MibTranslator translator;
	private String oidName;

	/**
	 * An OID to walk from, staying inside rootOid (for SnmpCore.doWalk's extra walks and direct gets).
	 */
	public SnmpPDU(String oid, String rootOid) {
		// No variable or translator: getValue gives null, getValueType "NULL" and getOidName the
		// oid unchanged.
		this.oid = oid;
		this.rootOid = rootOid;
	}

	SnmpPDU(VariableBinding vb, MibTranslator translator) {
		// The leading dot matches the keys of SnmpResult and the form translateToNumbers returns.
		this.oid = "." + vb.getOid().toDottedString();
		this.rootOid = oid;
		this.variable = vb.getVariable();
		this.translator = translator;
	}

	public String getOid() {
		return oid;
	}

	public String getRootOid() {
		return rootOid;
	}

	public String getOidNumber() {
		return oid;
	}

	/**
	 * The full name, e.g. "iso.org.dod.internet.mgmt.mib-2.system.sysDescr.0".
	 */
	public synchronized String getOidName() {
		if (oidName == null) {
			oidName = translator != null ? translator.translateToNames(oid) : oid;
		}
		return oidName;
	}

	public String getValueType() {
		if (variable == null) {
			return "NULL";
		}
		switch (variable.getSyntax()) {
			case SMIConstants.SYNTAX_OCTET_STRING:
				return "STRING";
			case SMIConstants.SYNTAX_INTEGER:
				return "INTEGER";
			case SMIConstants.SYNTAX_COUNTER32:
			case SMIConstants.SYNTAX_COUNTER64:
				return "COUNTER";
			case SMIConstants.SYNTAX_GAUGE32:
				return "GAUGE";
			case SMIConstants.SYNTAX_TIMETICKS:
				return "TIMETICKS";
			case SMIConstants.SYNTAX_OBJECT_IDENTIFIER:
				return "OBJID";
			case SMIConstants.SYNTAX_IPADDRESS:
				return "IPADDRESS";
			case SMIConstants.SYNTAX_OPAQUE:
				return "OPAQUE";
			default:
				return "NULL";
		}
	}

	/**
	 * Numbers in decimal, timeticks as raw ticks, strings as text, OIDs dotted with a leading dot; null when empty.
	 */
	public String getValue() {
		// Exception values such as noSuchObject count as empty.
		if (variable == null || variable.getSyntax() == SMIConstants.SYNTAX_NULL || variable.isException()) {
			return null;
		}
		if (variable instanceof TimeTicks) {
			return String.valueOf(((TimeTicks) variable).getValue());
		}
		if (variable instanceof OctetString) {
			// Decoded with the platform charset; binary values such as MAC addresses are better
			// read with getByteValue or getHexString.
			return new String(((OctetString) variable).getValue());
		}
		if (variable instanceof OID) {
			return "." + ((OID) variable).toDottedString();
		}
		return variable.toString();
	}

	public int getValueAsInt() {
		if (isNumber()) {
			// The cast keeps the low 32 bits, e.g. a Counter32 of 3000000000 gives -1294967296.
			return (int) variable.toLong();
		}
		// A null value becomes "null" here and fails with NumberFormatException.
		return Integer.parseInt(String.valueOf(getValue()).trim());
	}

	private boolean isNumber() {
		return variable instanceof AssignableFromLong || variable instanceof AssignableFromInteger;
	}

	public int getValueAsInt(int defaultValue) {
		try {
			return getValueAsInt();
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public long getValueAsLong() {
		if (isNumber()) {
			return variable.toLong();
		}
		return Long.parseLong(String.valueOf(getValue()).trim());
	}

	public byte[] getByteValue() {
		if (variable instanceof OctetString) {
			return ((OctetString) variable).getValue();
		}
		// Four bytes for IPv4, sixteen for IPv6.
		if (variable instanceof IpAddress) {
			return ((IpAddress) variable).getInetAddress().getAddress();
		}
		String value = getValue();
		// An empty value gives an empty array, never null.
		return value == null ? new byte[0] : value.getBytes();
	}

	/**
	 * The bytes as hex pairs without separators, e.g. "001B2C".
	 */
	public String getHexString() {
		StringBuilder hex = new StringBuilder();
		for (byte b : getByteValue()) {
			// Masked so each byte prints as exactly two digits, 00 to FF.
			hex.append(String.format("%02X", b & 0xff));
		}
		return hex.toString();
	}

	public boolean is4BytesValue() {
		return variable instanceof OctetString && ((OctetString) variable).length() == 4;
	}

	/**
	 * Four bytes read as a big-endian IEEE float (HP counters).
	 */
	public float getHexValueAsFloat() {
		// Fewer than 4 bytes throw IndexOutOfBoundsException; check is4BytesValue first. E.g. 3F
		// 80 00 00 gives 1.0.
		return ByteBuffer.wrap(getByteValue(), 0, 4).getFloat();
	}

	public boolean isEmpty() {
		return getByteValue().length == 0;
	}

	public String getTagString() {
		return "Object ID: " + getOidName() + "\n" + getValueType() + ": " + getValue();
	}
}
