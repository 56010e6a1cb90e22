/*
 * Holds the mail server, sender address, transport code and credentials of outgoing mail. Per
 * SMTPTransports, the password goes with plain SMTP login and the client id, secret and tenant
 * with O365. Each accessor locks on its own, so a reader of several fields can see a mix of old
 * and new values if a writer runs in between.
 */
package components.common.mail.smtp;

import components.common.objectchanges.ObjectPropertyChange;

/**
 * The mail server and sender of outgoing mail.
 */
public class SMTPProperties {
	@ObjectPropertyChange
	private String smtpServer = "";
	@ObjectPropertyChange
	private String senderAddress = "";
	/**
	 * Kept as the int code of SMTPTransports, SMTP (0) by default.
	 */
	@ObjectPropertyChange
	private int smtpTransport = SMTPTransports.SMTP.getValue();
	@ObjectPropertyChange
	private String smtpPasswd = "";
	@ObjectPropertyChange
	private String clientId = "";
	@ObjectPropertyChange
	private String clientSecret = "";
	@ObjectPropertyChange
	private String tenantId = "";

	public synchronized String getSmtpServer() {
		return smtpServer;
	}

	public synchronized void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}

	public synchronized String getSenderAddress() {
		return senderAddress;
	}

	public synchronized void setSenderAddress(String senderAddress) {
		this.senderAddress = senderAddress;
	}

	public synchronized int getSmtpTransport() {
		return smtpTransport;
	}

	/**
	 * No range check: any int, such as 5, is kept and is only interpreted when read back through
	 * SMTPTransports.get, which treats an unknown code as SMTP.
	 */
	public synchronized void setSmtpTransport(int smtpTransport) {
		this.smtpTransport = smtpTransport;
	}

	public synchronized String getSmtpPasswd() {
		return smtpPasswd;
	}

	public synchronized void setSmtpPasswd(String smtpPasswd) {
		this.smtpPasswd = smtpPasswd;
	}

	public synchronized String getClientId() {
		return clientId;
	}

	public synchronized void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public synchronized String getClientSecret() {
		return clientSecret;
	}

	public synchronized void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public synchronized String getTenantId() {
		return tenantId;
	}

	public synchronized void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
