package components.snmp;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The objects a request returned, keyed by numeric OID with a leading dot in arrival order; for a SET its error
 * status; for a trap the sender and trap fields.
 */
public class SnmpResult {

	/**
	 * Keeps arrival order; a repeated OID replaces its value but keeps its first position.
	 */
	private final Map<String, SnmpPDU> resultList = new LinkedHashMap<String, SnmpPDU>();
	private int errorCode = 0;
	private String error = "";
	private String agentIp = "";
	private String agentHostname = "";
	/**
	 * -1 when the result is not a trap.
	 */
	private int trapType = -1;
	private int specificTrapType = 0;
	private long trapTime = 0;

	void add(SnmpPDU pdu) {
		// Keyed by numeric OID with a leading dot, e.g. ".1.3.6.1.2.1.1.1.0".
		resultList.put(pdu.getOidNumber(), pdu);
	}

	public Map<String, SnmpPDU> getResultList() {
		// The live map, not a copy.
		return resultList;
	}

	/**
	 * The RFC 3416 error status, e.g. 10 wrongValue, 17 notWritable; 0 when fine.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * The error text, "" when fine.
	 */
	public String getError() {
		return error;
	}

	void setError(int errorCode, String error) {
		// Only called for a SET whose error status is not noError.
		this.errorCode = errorCode;
		this.error = error;
	}

	public void dumpResultList(Logger log) {
		if (log == null) {
			return;
		}
		for (SnmpPDU pdu : resultList.values()) {
			log.info(pdu.getOidNumber() + " (" + pdu.getOidName() + ") = " + pdu.getValueType() + ": " + pdu.getValue());
		}
	}

	/**
	 * The v1 agent address, else the address the trap came from.
	 */
	public String getAgentIp() {
		return agentIp;
	}

	public String getAgentHostname() {
		return agentHostname;
	}

	/**
	 * The generic trap type (0 coldStart .. 5 egpNeighborLoss, 6 enterpriseSpecific); for v2 taken from snmpTrapOID.
	 */
	public int getTrapType() {
		return trapType;
	}

	public int getSpecificTrapType() {
		return specificTrapType;
	}

	/**
	 * The sender's uptime in timeticks.
	 */
	public long getTrapTime() {
		return trapTime;
	}

	void setTrap(String agentIp, int trapType, int specificTrapType, long trapTime) {
		this.agentIp = agentIp;
		this.trapType = trapType;
		this.specificTrapType = specificTrapType;
		this.trapTime = trapTime;
	}

	void setAgentHostname(String agentHostname) {
		this.agentHostname = agentHostname;
	}
}
