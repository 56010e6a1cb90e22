/*
 * Holds the settings for reaching one device, with defaults of v2c/v1, "public" for both
 * communities, the standard agent port, a 2000 ms timeout, one retry and the SNMPv3 USM user
 * fields. Every getter and setter is synchronized on the instance, so one thread can change
 * settings while another reads them. The copy constructor reads each field through those getters.
 * SnmpRequest clones the caller's configuration, so timeouts and retries set through a request
 * stay on its own copy.
 */
package components.snmp;

import org.snmp4j.mp.SnmpConstants;

/**
 * How to reach a device: version, communities, port, timeout and retries, and for v3 the USM user.
 * securityLevel: 1 noAuthNoPriv, 2 authNoPriv, 3 authPriv. authProtocol: MD5, SHA, SHA224, SHA256, SHA384, SHA512.
 * privProtocol: DES, 3DES, AES128, AES192, AES256.
 */
public class SnmpConfiguration {

	/**
	 * SnmpRequest compares this with the V1 and V3 values; any other value builds a v2c target.
	 */
	private int version = SnmpVersionEnum.V2c_V1.getValue();
	private String readCommunity = "public";
	/**
	 * Used instead of readCommunity when openSession is called with write true.
	 */
	private String writeCommunity = "public";
	private int port = SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT;
	/**
	 * Per attempt, in ms; with retries at 1 a request is tried twice, and send waits up to 2000 ×
	 * 2 + 5000 ms.
	 */
	private int snmpTimeout = 2000;
	private int retries = 1;
	private String securityName = "";
	/**
	 * addUser checks this with >= 2 and >= 3, and buildTarget passes it to the UserTarget.
	 */
	private int securityLevel = 1;
	/**
	 * Matched case-insensitively when the user is added, and used only from level 2 up;
	 * privProtocol is used only at level 3.
	 */
	private String authProtocol = "SHA";
	private String authPassword = "";
	private String privProtocol = "AES128";
	private String privPassword = "";
	/**
	 * Sent as the context name of each v3 ScopedPDU.
	 */
	private String contextName = "";

	public SnmpConfiguration() {
	}

	public SnmpConfiguration(SnmpConfiguration c) {
		version = c.getVersion();
		readCommunity = c.getReadCommunity();
		writeCommunity = c.getWriteCommunity();
		port = c.getPort();
		snmpTimeout = c.getSnmpTimeout();
		retries = c.getRetries();
		securityName = c.getSecurityName();
		securityLevel = c.getSecurityLevel();
		authProtocol = c.getAuthProtocol();
		authPassword = c.getAuthPassword();
		privProtocol = c.getPrivProtocol();
		privPassword = c.getPrivPassword();
		contextName = c.getContextName();
	}

	/**
	 * Builds the copy with the copy constructor instead of Object.clone.
	 */
	@Override
	public SnmpConfiguration clone() {
		return new SnmpConfiguration(this);
	}

	public synchronized int getVersion() {
		return version;
	}

	public synchronized void setVersion(int version) {
		this.version = version;
	}

	public synchronized String getReadCommunity() {
		return readCommunity;
	}

	public synchronized void setReadCommunity(String readCommunity) {
		this.readCommunity = readCommunity;
	}

	public synchronized String getWriteCommunity() {
		return writeCommunity;
	}

	public synchronized void setWriteCommunity(String writeCommunity) {
		this.writeCommunity = writeCommunity;
	}

	public synchronized int getPort() {
		return port;
	}

	public synchronized void setPort(int port) {
		this.port = port;
	}

	public synchronized int getSnmpTimeout() {
		return snmpTimeout;
	}

	public synchronized void setSnmpTimeout(int snmpTimeout) {
		this.snmpTimeout = snmpTimeout;
	}

	public synchronized int getRetries() {
		return retries;
	}

	public synchronized void setRetries(int retries) {
		this.retries = retries;
	}

	public synchronized String getSecurityName() {
		return securityName;
	}

	public synchronized void setSecurityName(String securityName) {
		this.securityName = securityName;
	}

	public synchronized int getSecurityLevel() {
		return securityLevel;
	}

	public synchronized void setSecurityLevel(int securityLevel) {
		this.securityLevel = securityLevel;
	}

	public synchronized String getAuthProtocol() {
		return authProtocol;
	}

	public synchronized void setAuthProtocol(String authProtocol) {
		this.authProtocol = authProtocol;
	}

	public synchronized String getAuthPassword() {
		return authPassword;
	}

	public synchronized void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}

	public synchronized String getPrivProtocol() {
		return privProtocol;
	}

	public synchronized void setPrivProtocol(String privProtocol) {
		this.privProtocol = privProtocol;
	}

	public synchronized String getPrivPassword() {
		return privPassword;
	}

	public synchronized void setPrivPassword(String privPassword) {
		this.privPassword = privPassword;
	}

	public synchronized String getContextName() {
		return contextName;
	}

	public synchronized void setContextName(String contextName) {
		this.contextName = contextName;
	}
}
