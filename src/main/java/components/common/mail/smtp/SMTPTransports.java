package components.common.mail.smtp;

/**
 * How mail is sent: plain SMTP login, or Office 365 with an OAuth client (client id, secret, tenant).
 */
public enum SMTPTransports {
	SMTP(0), O365(1);

	private final int value;

	SMTPTransports(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Unlisted values fall back to SMTP, since this enum has no unknown constant.
	 */
	public static SMTPTransports get(int value) {
		for (SMTPTransports transport : values())
			if (transport.value == value)
				return transport;
		return SMTP;
	}
}
