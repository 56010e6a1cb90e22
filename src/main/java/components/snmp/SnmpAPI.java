/*
 * Sends SNMP GET, walk and SET requests through one shared Snmp session on a UDP transport, with
 * the v1, v2c and v3 message models registered and a USM that holds the v3 users. Each public
 * operation turns a SnmpRequest's OID entries into PDUs built by that request, and every PDU goes
 * through send. send builds the target, waits on a CompletableFuture completed by the response
 * listener, and turns errors, timeouts and REPORT PDUs into SnmpException. The request's pending
 * field lets closeSession or interruptSession on another thread end that wait. The request must
 * have an open session first, since buildTarget throws otherwise.
 */
package components.snmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * GET, WALK and SET over SNMP4J (v1, v2c, v3 with USM). One instance, with one UDP socket, serves many threads,
 * each with its own SnmpRequest.
 */
public class SnmpAPI {

	/**
	 * snmpGet sends at most this many varbinds per GET PDU; for example 45 OIDs go out as batches
	 * of 20, 20 and 5.
	 */
	private static final int GET_BATCH = 20;
	/**
	 * The starting max-repetitions of each GETBULK in walk; it is halved on tooBig.
	 */
	private static final int BULK_REPETITIONS = 20;

	private final MibTranslator mibTranslator;
	private final Snmp snmp;
	private final USM usm;
	private final MPv3 mpv3;
	/**
	 * Volatile because setLog may run on a different thread from the one calling log or send.
	 */
	private volatile Logger log;

	private SnmpAPI(MibTranslator mibTranslator) throws IOException {
		this.mibTranslator = mibTranslator;
		SecurityProtocols protocols = SecurityProtocols.getInstance();
		// getInstance returns the shared SecurityProtocols, so registration locks on it; each new
		// SnmpAPI adds the same protocols again.
		synchronized (protocols) {
			protocols.addAuthenticationProtocol(new AuthMD5());
			protocols.addAuthenticationProtocol(new AuthSHA());
			protocols.addAuthenticationProtocol(new AuthHMAC128SHA224());
			protocols.addAuthenticationProtocol(new AuthHMAC192SHA256());
			protocols.addAuthenticationProtocol(new AuthHMAC256SHA384());
			protocols.addAuthenticationProtocol(new AuthHMAC384SHA512());
			protocols.addPrivacyProtocol(new PrivDES());
			protocols.addPrivacyProtocol(new Priv3DES());
			protocols.addPrivacyProtocol(new PrivAES128());
			protocols.addPrivacyProtocol(new PrivAES192());
			protocols.addPrivacyProtocol(new PrivAES256());
		}
		// Uses a locally generated engine ID and engine boots of 0; addUser adds users here, and
		// send removes cached engine times from it.
		usm = new USM(protocols, new OctetString(MPv3.createLocalEngineID()), 0);
		mpv3 = new MPv3(usm);
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv1());
		dispatcher.addMessageProcessingModel(new MPv2c());
		dispatcher.addMessageProcessingModel(mpv3);
		snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
		// Starts receiving on the UDP transport, so responses can reach the listeners that send
		// registers.
		snmp.listen();
	}

	/**
	 * implementation ("v1"/"v2") and throwError are kept for the callers: there is one implementation, and
	 * errors, timeouts included, always throw.
	 */
	public static SnmpAPI getNewInstance(MibTranslator mibTranslator, String implementation, boolean throwError) throws SnmpException {
		// An IOException from opening the transport or from listen becomes an SnmpException.
		try {
			return new SnmpAPI(mibTranslator);
		} catch (IOException e) {
			throw new SnmpException("SNMP transport could not be opened: " + e.getMessage(), e);
		}
	}

	public SnmpRequest getNewRequestInstance(SnmpConfiguration config) throws SnmpException {
		return new SnmpRequest(this, config);
	}

	MibTranslator getMibTranslator() {
		return mibTranslator;
	}

	public void setLog(Logger log) {
		this.log = log;
	}

	void log(String message) {
		Logger l = log;
		if (l != null) {
			l.fine(message);
		}
	}

	/**
	 * Level 1 adds a user with no protocols; level 2 adds the auth protocol and password; level 3
	 * also adds privacy. A password is passed only when its protocol is set, so level 1 ignores
	 * both passwords.
	 */
	void addUser(SnmpConfiguration c) throws SnmpException {
		OctetString name = new OctetString(c.getSecurityName());
		OID auth = null;
		OID priv = null;
		if (c.getSecurityLevel() >= 2) {
			auth = authProtocol(c.getAuthProtocol());
		}
		if (c.getSecurityLevel() >= 3) {
			priv = privProtocol(c.getPrivProtocol());
		}
		usm.addUser(new UsmUser(name, auth, auth == null ? null : new OctetString(c.getAuthPassword()), priv, priv == null ? null : new OctetString(c.getPrivPassword())));
	}

	private static OID authProtocol(String name) throws SnmpException {
		// The name is upper-cased, so "sha256" maps to SHA256; String.valueOf turns null into
		// "null", which reaches default and throws SnmpException.
		switch (String.valueOf(name).toUpperCase()) {
			case "MD5":
				return AuthMD5.ID;
			case "SHA":
				return AuthSHA.ID;
			case "SHA224":
				return AuthHMAC128SHA224.ID;
			case "SHA256":
				return AuthHMAC192SHA256.ID;
			case "SHA384":
				return AuthHMAC256SHA384.ID;
			case "SHA512":
				return AuthHMAC384SHA512.ID;
			default:
				throw new SnmpException("Unknown SNMPv3 authentication protocol " + name);
		}
	}

	private static OID privProtocol(String name) throws SnmpException {
		switch (String.valueOf(name).toUpperCase()) {
			case "DES":
				return PrivDES.ID;
			case "3DES":
				return Priv3DES.ID;
			case "AES":
			// "AES" and "AES128" select the same protocol.
			case "AES128":
				return PrivAES128.ID;
			case "AES192":
				return PrivAES192.ID;
			case "AES256":
				return PrivAES256.ID;
			default:
				throw new SnmpException("Unknown SNMPv3 privacy protocol " + name);
		}
	}

	/**
	 * Reads the request's OIDs; objects the device lacks are left out. On v1 noSuchName the named varbind is
	 * dropped and the rest sent again.
	 */
	public SnmpResult snmpGet(SnmpRequest request) throws SnmpException, InterruptedException {
		SnmpResult result = new SnmpResult();
		List<VariableBinding> all = new ArrayList<VariableBinding>();
		for (SnmpRequest.OidEntry entry : request.entries) {
			all.add(new VariableBinding(entry.oid));
		}
		// i steps by GET_BATCH; the subList is copied because get removes elements from the list
		// it receives.
		for (int i = 0; i < all.size(); i += GET_BATCH) {
			get(request, new ArrayList<VariableBinding>(all.subList(i, Math.min(all.size(), i + GET_BATCH))), result);
		}
		return result;
	}

	private void get(SnmpRequest request, List<VariableBinding> vbs, SnmpResult result) throws SnmpException, InterruptedException {
		// The loop repeats only after a noSuchName removal; once every varbind is removed, it ends
		// without sending.
		while (!vbs.isEmpty()) {
			PDU pdu = request.newPDU(PDU.GET);
			pdu.addAll(vbs);
			PDU response = send(request, pdu);
			int status = response.getErrorStatus();
			int index = response.getErrorIndex();
			// The error index is 1-based, so index 3 removes vbs.get(2) and the rest are sent
			// again; an out-of-range index falls through to the throw.
			if (status == PDU.noSuchName && index > 0 && index <= vbs.size()) {
				vbs.remove(index - 1);
				continue;
			}
			// The batch is split in halves recursively, for example 20 into 10 and 10; a single
			// varbind that is still tooBig throws.
			if (status == PDU.tooBig && vbs.size() > 1) {
				int half = vbs.size() / 2;
				get(request, new ArrayList<VariableBinding>(vbs.subList(0, half)), result);
				get(request, new ArrayList<VariableBinding>(vbs.subList(half, vbs.size())), result);
				return;
			}
			if (status != PDU.noError) {
				throw new SnmpException(errorText(request, response));
			}
			for (VariableBinding vb : response.getVariableBindings()) {
				// v2c and v3 agents report missing objects as exception values inside the varbind;
				// these and Null values are left out of the result.
				if (!vb.isException() && !(vb.getVariable() instanceof org.snmp4j.smi.Null)) {
					result.add(new SnmpPDU(vb, mibTranslator));
				}
			}
			return;
		}
	}

	/**
	 * Walks each OID of the request as its own subtree (GETNEXT on v1, GETBULK else), in arrival order.
	 */
	public SnmpResult snmpWalk(SnmpRequest request) throws SnmpException, InterruptedException {
		SnmpResult result = new SnmpResult();
		for (SnmpRequest.OidEntry entry : new ArrayList<SnmpRequest.OidEntry>(request.entries)) {
			walk(request, entry.oid, entry.root, result);
		}
		return result;
	}

	private void walk(SnmpRequest request, OID start, OID root, SnmpResult result) throws SnmpException, InterruptedException {
		// v1 has no GETBULK, so it walks one GETNEXT at a time.
		boolean bulk = !request.isV1();
		int repetitions = BULK_REPETITIONS;
		OID current = start;
		while (true) {
			PDU pdu = request.newPDU(bulk ? PDU.GETBULK : PDU.GETNEXT);
			pdu.add(new VariableBinding(current));
			if (bulk) {
				pdu.setMaxRepetitions(repetitions);
			}
			PDU response = send(request, pdu);
			int status = response.getErrorStatus();
			// On v1 GETNEXT, noSuchName marks the end of the MIB view, so the walk ends without an
			// error.
			if (status == PDU.noSuchName) {
				return;
			}
			// The same current OID is resent with 20, 10, 5, 2, then 1 repetitions; a tooBig at 1,
			// or any tooBig on v1, throws.
			if (status == PDU.tooBig && bulk && repetitions > 1) {
				repetitions = repetitions / 2;
				continue;
			}
			if (status != PDU.noError) {
				throw new SnmpException(errorText(request, response));
			}
			if (response.size() == 0) {
				return;
			}
			for (VariableBinding vb : response.getVariableBindings()) {
				// The walk stops at endOfMibView, at an OID outside root, or at one not greater
				// than current; the last check keeps a non-increasing agent from looping forever.
				if (vb.isException() || !vb.getOid().startsWith(root) || vb.getOid().compareTo(current) <= 0) {
					return;
				}
				result.add(new SnmpPDU(vb, mibTranslator));
				// The next PDU continues from the last OID stored.
				current = vb.getOid();
			}
		}
	}

	/**
	 * Writes the request's values. An error status does not throw: getErrorCode()/getError() report it.
	 */
	public SnmpResult snmpSet(SnmpRequest request) throws SnmpException, InterruptedException {
		PDU pdu = request.newPDU(PDU.SET);
		for (SnmpRequest.OidEntry entry : request.entries) {
			// Entries added by addOID have no value and are not sent.
			if (entry.value != null) {
				pdu.add(new VariableBinding(entry.oid, entry.value));
			}
		}
		SnmpResult result = new SnmpResult();
		// With no values, an empty result is returned and nothing is sent.
		if (pdu.size() == 0) {
			return result;
		}
		PDU response = send(request, pdu);
		// Response varbinds are kept even when the status reports an error.
		for (VariableBinding vb : response.getVariableBindings()) {
			result.add(new SnmpPDU(vb, mibTranslator));
		}
		if (response.getErrorStatus() != PDU.noError) {
			result.setError(response.getErrorStatus(), errorText(request, response));
		}
		return result;
	}

	private String errorText(SnmpRequest request, PDU response) {
		String text = response.getErrorStatus() == PDU.noSuchName ? "There is no such object in this MIB." : response.getErrorStatusText();
		int index = response.getErrorIndex();
		// For a 1-based index of 2 in a three-varbind response, the text ends with " OID: ." and
		// the dotted second OID; an index out of range adds nothing.
		String oid = index > 0 && index <= response.size() ? " OID: ." + response.get(index - 1).getOid().toDottedString() : "";
		return "Error: " + text + " (" + response.getErrorStatus() + ") from " + request.getTargetText() + oid;
	}

	private PDU send(SnmpRequest request, PDU pdu) throws SnmpException, InterruptedException {
		Target<UdpAddress> target = request.buildTarget();
		// takeClearUSM resets the flag, so only this one call drops the engine ID and time and
		// makes SNMP4J discover the engine again.
		if (request.isV3() && request.takeClearUSM()) {
			OctetString engineId = mpv3.removeEngineID(target.getAddress());
			if (engineId != null) {
				usm.removeEngineTime(engineId);
			}
		}
		if (request.isEnableDebug() && log != null) {
			log.info("SNMP request to " + request.getTargetText() + ": " + pdu);
		}
		// Completed by the listener with the ResponseEvent, or exceptionally by SnmpRequest.abort
		// with an SnmpException or InterruptedException.
		CompletableFuture<Object> call = new CompletableFuture<Object>();
		ResponseListener listener = new ResponseListener() {
			@Override
			public <A extends Address> void onResponse(ResponseEvent<A> event) {
				((Snmp) event.getSource()).cancel(event.getRequest(), this);
				call.complete(event);
			}
		};
		// Published before sending, so an abort from another thread can end the wait below.
		request.pending = call;
		ResponseEvent<?> event;
		try {
			snmp.send(pdu, target, null, listener);
			// This is the full retry time plus 5000 ms; the defaults of 2000 ms and 1 retry give
			// 9000 ms. SNMP4J normally reports its own timeout earlier, as a null response.
			long wait = target.getTimeout() * (target.getRetries() + 1L) + 5000;
			event = (ResponseEvent<?>) call.get(wait, TimeUnit.MILLISECONDS);
		} catch (IOException e) {
			throw new SnmpException("SNMP request to " + request.getTargetText() + " failed: " + e.getMessage(), e);
		} catch (TimeoutException e) {
			throw timeout(request);
		} catch (ExecutionException e) {
			// Passes on the reason given to abort: an interrupt, or otherwise the SnmpException.
			if (e.getCause() instanceof InterruptedException) {
				throw (InterruptedException) e.getCause();
			}
			throw (SnmpException) e.getCause();
		} finally {
			// Cleared so a later abort cannot reach a finished call; cancel drops the listener if
			// the request is still outstanding.
			request.pending = null;
			snmp.cancel(pdu, listener);
		}
		PDU response = event.getResponse();
		// A null response with no error is SNMP4J's timeout.
		if (response == null) {
			if (event.getError() != null) {
				String message = String.valueOf(event.getError().getMessage());
				throw new SnmpException((request.isV3() ? "SNMPv3 protocol error Error: " : "SNMP error: ") + message, event.getError());
			}
			throw timeout(request);
		}
		if (request.isEnableDebug() && log != null) {
			log.info("SNMP response from " + request.getTargetText() + ": " + response);
		}
		// An SNMPv3 REPORT means the agent rejected the message; the first varbind's OID,
		// translated to names, becomes the error text.
		if (response.getType() == PDU.REPORT) {
			String report = response.size() > 0 ? mibTranslator.translateToNames(response.get(0).getOid().toDottedString()) : "report";
			throw new SnmpException("SNMPv3 protocol error Error: " + report + " from " + request.getTargetText());
		}
		return response;
	}

	private static SnmpException timeout(SnmpRequest request) {
		String message = "Request timed out: " + request.getTargetText();
		return new SnmpException(message, new TimeoutException(message));
	}

	public void discard() {
		try {
			snmp.close();
		} catch (IOException e) {
			// A failure to close is only logged at fine level.
			log("SNMP close: " + e.getMessage());
		}
	}
}
