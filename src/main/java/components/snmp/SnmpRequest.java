package components.snmp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;

/**
 * A session to one device: its own copy of the configuration, the target and the OIDs (with values for a SET) of
 * the next call on SnmpAPI. One thread uses a request; interruptSession may come from another.
 */
public class SnmpRequest {

	/**
	 * The message of closeSession and of a call on a session that is not open.
	 */
	static final String NOT_ESTABLISHED = "The Session has not been established.";

	private final SnmpAPI api;
	private final SnmpConfiguration config;
	final List<OidEntry> entries = new ArrayList<OidEntry>();
	private InetAddress target;
	private boolean write = false;
	private boolean enableDebug = false;
	private boolean clearUSM = false;
	/**
	 * Volatile because closeSession and interruptSession may run on another thread than the call.
	 */
	private volatile boolean open = false;
	volatile CompletableFuture<Object> pending;

	static class OidEntry {
		final OID oid;
		/**
		 * The subtree a walk must stay inside; for a SET it equals oid.
		 */
		final OID root;
		/**
		 * Null for an object to read or walk; set for an object to write.
		 */
		final Variable value;

		OidEntry(OID oid, OID root, Variable value) {
			this.oid = oid;
			this.root = root;
			this.value = value;
		}
	}

	SnmpRequest(SnmpAPI api, SnmpConfiguration config) {
		this.api = api;
		// a copy of the caller's kind (e.g. SnmpSetting), so timeouts set on this request stay here
		this.config = config == null ? new SnmpConfiguration() : config.clone();
	}

	/**
	 * Translates without adding: the numeric OID with a leading dot, "" for an empty OID.
	 */
	public String getOIDNumber(String oid) throws SnmpException {
		try {
			return api.getMibTranslator().translateToNumbers(oid);
		} catch (MibException e) {
			throw new SnmpException(e.getMessage(), e);
		}
	}

	/**
	 * Adds an OID to read or walk and returns the key its result will have; "" adds nothing.
	 */
	public String addOID(String oid) throws SnmpException {
		return addOID(oid, oid);
	}

	/**
	 * Adds a walk that starts at oid and stays inside rootOid.
	 */
	public String addOID(String oid, String rootOid) throws SnmpException {
		String key = getOIDNumber(oid);
		String rootKey = getOIDNumber(rootOid);
		// An empty key adds nothing; an empty rootOid makes the walk stay under the OID itself.
		if (!key.isEmpty()) {
			entries.add(new OidEntry(toOid(key), toOid(rootKey.isEmpty() ? key : rootKey), null));
		}
		return key;
	}

	/**
	 * addOID for callers without a throws clause: a name that cannot be translated gives "" and adds nothing.
	 */
	public String addOID2(String oid) {
		try {
			return addOID(oid);
		} catch (SnmpException e) {
			api.log("addOID2: " + e.getMessage());
			return "";
		}
	}

	/**
	 * Adds an object to SET; type is STRING, INTEGER, COUNTER, GAUGE, TIMETICKS, OBJID or IPADDRESS.
	 */
	public void addOIDValue(String oid, String value, String type) throws SnmpException {
		Variable variable;
		try {
			// A null type or value throws NullPointerException, which the catch below turns into
			// an SnmpException.
			switch (type) {
				case "STRING":
					variable = new OctetString(value);
					break;
				case "INTEGER":
					variable = new Integer32(Integer.parseInt(value.trim()));
					break;
				case "COUNTER":
					variable = new Counter32(Long.parseLong(value.trim()));
					break;
				case "GAUGE":
					variable = new Gauge32(Long.parseLong(value.trim()));
					break;
				case "TIMETICKS":
					variable = new TimeTicks(Long.parseLong(value.trim()));
					break;
				case "OBJID":
					variable = toOid(getOIDNumber(value));
					break;
				case "IPADDRESS":
					variable = new IpAddress(value.trim());
					break;
				default:
					// An SnmpException is not a RuntimeException, so it passes the catch with this
					// message.
					throw new SnmpException("Unknown value type " + type + " for " + oid);
			}
		} catch (RuntimeException e) {
			throw new SnmpException("Invalid " + type + " value '" + value + "' for " + oid, e);
		}
		addValue(oid, variable);
	}

	public void addOIDValueByte(String oid, byte[] value, String type) throws SnmpException {
		if ("STRING".equals(type)) {
			addValue(oid, new OctetString(value));
		} else {
			// Non-string types are parsed from the bytes decoded with the platform charset.
			addOIDValue(oid, new String(value), type);
		}
	}

	private void addValue(String oid, Variable value) throws SnmpException {
		String key = getOIDNumber(oid);
		if (!key.isEmpty()) {
			entries.add(new OidEntry(toOid(key), toOid(key), value));
		}
	}

	private static OID toOid(String key) throws SnmpException {
		try {
			// Drops the leading dot; an empty key would throw here, which is why callers check
			// isEmpty first.
			return new OID(key.substring(1));
		} catch (RuntimeException e) {
			throw new SnmpException("Invalid OID " + key, e);
		}
	}

	public void resetOIDs() {
		entries.clear();
	}

	public void setTarget(String ip) throws SnmpException {
		try {
			target = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			throw new SnmpException("Unknown host " + ip, e);
		}
	}

	public void setEnableDebug(boolean enableDebug) {
		this.enableDebug = enableDebug;
	}

	boolean isEnableDebug() {
		return enableDebug;
	}

	/**
	 * Kept for the callers, who always pass false: requests go to the one target.
	 */
	public void setBroadcast(boolean broadcast) {
	}

	/**
	 * Opens the session; write selects the write community for v1/v2c.
	 */
	public void openSession(boolean write) throws SnmpException {
		// setTarget must come first.
		if (target == null) {
			throw new SnmpException("No target set for the session.");
		}
		this.write = write;
		if (config.getVersion() == SnmpVersionEnum.V3.getValue()) {
			// Every open of a v3 session adds its user to the USM shared by the instance.
			api.addUser(config);
		}
		// Set last, so a failing addUser leaves the session closed.
		open = true;
	}

	public void closeSession() {
		open = false;
		// A call blocked in send ends with this SnmpException; later calls fail in buildTarget
		// until openSession.
		abort(new SnmpException(NOT_ESTABLISHED));
	}

	/**
	 * Ends a call that blocks in another thread; it throws an InterruptedException, and the session is closed.
	 */
	public void interruptSession() {
		open = false;
		abort(new InterruptedException("The session was interrupted."));
	}

	private void abort(Exception reason) {
		// Read once, since send may clear pending between the check and the use.
		CompletableFuture<Object> call = pending;
		if (call != null) {
			call.completeExceptionally(reason);
		}
	}

	public SnmpConfiguration getConfig() {
		return config;
	}

	/**
	 * The timeout of this request's calls, in ms.
	 */
	public void setTimeout(int timeout) {
		// Changes only this request's copy; the next send reads it through buildTarget.
		config.setSnmpTimeout(timeout);
	}

	public void setMaxRetries(int retries) {
		config.setRetries(retries);
	}

	/**
	 * v3: the next call forgets the device's cached engine ID and time, so discovery runs again.
	 */
	public void setClearUSM(boolean clearUSM) {
		this.clearUSM = clearUSM;
	}

	boolean takeClearUSM() {
		// A one-shot flag, read and reset by send.
		boolean clear = clearUSM;
		clearUSM = false;
		return clear;
	}

	boolean isV1() {
		return config.getVersion() == SnmpVersionEnum.V1.getValue();
	}

	boolean isV3() {
		return config.getVersion() == SnmpVersionEnum.V3.getValue();
	}

	Target<UdpAddress> buildTarget() throws SnmpException {
		if (!open) {
			throw new SnmpException(NOT_ESTABLISHED);
		}
		Target<UdpAddress> t;
		if (isV3()) {
			UserTarget<UdpAddress> ut = new UserTarget<UdpAddress>();
			ut.setSecurityName(new OctetString(config.getSecurityName()));
			ut.setSecurityLevel(config.getSecurityLevel());
			ut.setVersion(SnmpConstants.version3);
			t = ut;
		} else {
			CommunityTarget<UdpAddress> ct = new CommunityTarget<UdpAddress>();
			// The write community only when the session was opened with write set.
			ct.setCommunity(new OctetString(write ? config.getWriteCommunity() : config.getReadCommunity()));
			ct.setVersion(isV1() ? SnmpConstants.version1 : SnmpConstants.version2c);
			t = ct;
		}
		t.setAddress(new UdpAddress(target, config.getPort()));
		t.setTimeout(config.getSnmpTimeout());
		t.setRetries(config.getRetries());
		return t;
	}

	PDU newPDU(int type) {
		PDU pdu;
		if (isV3()) {
			ScopedPDU scoped = new ScopedPDU();
			// The v3 context name, "" by default.
			scoped.setContextName(new OctetString(config.getContextName()));
			pdu = scoped;
		} else if (isV1()) {
			pdu = new PDUv1();
		} else {
			pdu = new PDU();
		}
		pdu.setType(type);
		return pdu;
	}

	String getTargetText() {
		return target == null ? "" : target.getHostAddress();
	}
}
