/*
 * Receives SNMP notifications on a UDP port through SNMP4J and passes each one to a
 * SnmpTrapHandler on a worker thread. start binds the socket and registers this object as
 * responder, then creates a single-thread executor. processPdu answers informs, rebuilds every v1
 * or v2 notification as a SnmpResult in v1 shape (agent, generic type, specific type, uptime) and
 * queues it. handle resolves the agent host name and calls the handler up to three times. stop
 * closes the socket and drops any queued work, and a new port only takes effect on the next start.
 */
package components.snmp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Listens for v1 and v2c traps and informs (any community) on a UDP port and hands each to the SnmpTrapHandler on
 * a thread of its own, since the handler does SNMP round trips; informs are answered.
 */
public class SnmpTrapReceiver implements CommandResponder {

	private static final Logger LOG = Logger.getLogger(SnmpTrapReceiver.class.getName());
	/**
	 * Parent of the generic trap OIDs; a v2 snmpTrapOID exactly one arc below it is mapped back to
	 * a v1 generic trap number.
	 */
	private static final OID SNMP_TRAPS = new OID("1.3.6.1.6.3.1.1.5");

	private final MibTranslator mibTranslator;
	private final SnmpTrapHandler handler;
	/**
	 * Read only by start when binding, so a change while listening applies only after stop and
	 * start.
	 */
	private int port = SnmpConstants.DEFAULT_NOTIFICATION_RECEIVER_PORT;
	private Snmp snmp;
	/**
	 * Has a single thread, so queued traps are handled one after another in arrival order. It is
	 * null while stopped, and processPdu then drops traps.
	 */
	private ExecutorService worker;

	private SnmpTrapReceiver(MibTranslator mibTranslator, SnmpTrapHandler handler) {
		this.mibTranslator = mibTranslator;
		this.handler = handler;
	}

	/**
	 * implementation ("v1"/"v2") is kept for the callers; there is one implementation.
	 */
	public static SnmpTrapReceiver getNewInstance(MibTranslator mibTranslator, SnmpTrapHandler handler, String implementation) {
		// The implementation argument is not read; the receiver comes back not yet listening.
		return new SnmpTrapReceiver(mibTranslator, handler);
	}

	public synchronized void start() throws SnmpException {
		// A second start while running does nothing, so the port is never bound twice.
		if (snmp != null) {
			return;
		}
		try {
			snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("0.0.0.0/" + port)));
			snmp.addCommandResponder(this);
			snmp.listen();
		} catch (IOException e) {
			// stop drops the half-built Snmp, so a later start can try again; worker is still null
			// at this point.
			stop();
			throw new SnmpException("Trap receiver could not listen on UDP port " + port + ": " + e.getMessage(), e);
		}
		// Created only after listen succeeds, so a trap that arrives in between is parsed and then
		// dropped, because worker is still null.
		worker = Executors.newSingleThreadExecutor();
	}

	public synchronized void stop() {
		if (snmp != null) {
			try {
				snmp.close();
			} catch (IOException e) {
				LOG.fine("Trap receiver close: " + e.getMessage());
			}
			snmp = null;
		}
		if (worker != null) {
			// shutdownNow interrupts a running handle, which ends its retry sleep, and discards
			// traps still queued.
			worker.shutdownNow();
			worker = null;
		}
	}

	public synchronized void setPort(int port) {
		this.port = port;
	}

	public synchronized int getPort() {
		return port;
	}

	@Override
	public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
		PDU pdu = event.getPDU();
		// Gets, sets, responses and reports are left unprocessed, so other responders on the same
		// Snmp can take them.
		if (pdu == null || (pdu.getType() != PDU.V1TRAP && pdu.getType() != PDU.TRAP && pdu.getType() != PDU.INFORM)) {
			return;
		}
		event.setProcessed(true);
		if (pdu.getType() == PDU.INFORM) {
			// The answer is a copy of the inform with its bindings, retyped as RESPONSE and with
			// error status and index cleared.
			PDU response = (PDU) pdu.clone();
			response.setType(PDU.RESPONSE);
			response.setErrorStatus(PDU.noError);
			response.setErrorIndex(0);
			try {
				// Sent before the trap is queued, so the answer never waits for the handler. If
				// sending fails, this is only logged and the trap is still handled.
				event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
			} catch (Exception e) {
				LOG.log(Level.WARNING, "Inform could not be answered", e);
			}
		}
		SnmpResult trap = new SnmpResult();
		// Plain IP text of the UDP sender when it is an IP address; otherwise the address's own
		// string form.
		String sender = event.getPeerAddress() instanceof IpAddress ? ((IpAddress) event.getPeerAddress()).getInetAddress().getHostAddress() : String.valueOf(event.getPeerAddress());
		for (VariableBinding vb : pdu.getVariableBindings()) {
			trap.add(new SnmpPDU(vb, mibTranslator));
		}
		if (pdu instanceof PDUv1) {
			PDUv1 v1 = (PDUv1) pdu;
			String agent = v1.getAgentAddress() == null || v1.getAgentAddress().getInetAddress().isAnyLocalAddress() ? sender : v1.getAgentAddress().getInetAddress().getHostAddress();
			trap.setTrap(agent, v1.getGenericTrap(), v1.getSpecificTrap(), v1.getTimestamp());
		} else {
			// v2: generic type from snmpTrapOID (snmpTraps.n is type n-1), else enterpriseSpecific with its last arc
			int type = PDUv1.ENTERPRISE_SPECIFIC;
			int specific = 0;
			long time = 0;
			for (VariableBinding vb : pdu.getVariableBindings()) {
				if (vb.getOid().equals(SnmpConstants.sysUpTime)) {
					// sysUpTime is in TimeTicks, so toLong gives hundredths of a second, the same
					// unit as the v1 timestamp.
					time = vb.getVariable().toLong();
				} else if (vb.getOid().equals(SnmpConstants.snmpTrapOID) && vb.getVariable() instanceof OID) {
					OID trapOid = (OID) vb.getVariable();
					// For example, 1.3.6.1.6.3.1.1.5.3 has one arc more than SNMP_TRAPS and gives
					// generic type 2. An enterprise OID ending in .7 keeps ENTERPRISE_SPECIFIC and
					// gives specific 7.
					if (trapOid.startsWith(SNMP_TRAPS) && trapOid.size() == SNMP_TRAPS.size() + 1) {
						type = trapOid.last() - 1;
					} else {
						specific = trapOid.last();
					}
				}
			}
			trap.setTrap(sender, type, specific, time);
		}
		// Copied to a local, because processPdu is not synchronized and stop may set worker to
		// null at the same moment.
		ExecutorService w = worker;
		if (w != null) {
			w.submit(() -> handle(trap));
		}
	}

	private void handle(SnmpResult trap) {
		try {
			// getCanonicalHostName returns the IP text itself when reverse lookup fails, and that
			// case is stored as an empty host name.
			String hostname = InetAddress.getByName(trap.getAgentIp()).getCanonicalHostName();
			trap.setAgentHostname(hostname.equals(trap.getAgentIp()) ? "" : hostname);
		} catch (IOException e) {
			trap.setAgentHostname("");
		}
		try {
			// retries runs 0, 1, 2. After each false answer there is a one-second pause, and true
			// ends the loop, so after three false answers the trap is dropped.
			for (int retries = 0; retries < 3 && !handler.handleTrap(trap, retries); retries++) {
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag set by shutdownNow so the executor thread can end.
			Thread.currentThread().interrupt();
		} catch (RuntimeException e) {
			// An exception from the handler ends the tries for this trap without killing the
			// worker thread.
			LOG.log(Level.WARNING, "Trap handling failed for " + trap.getAgentIp(), e);
		}
	}
}
