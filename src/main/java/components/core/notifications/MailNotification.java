package components.core.notifications;

import components.base.utils.StringUtils;
import components.common.mail.smtp.SMTPTransports;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.core.configuration.SmtpConfig;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientList;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A notification mailed to the recipients of one group: the document template of its premise with
 * ${name} blocks filled by the premise's body table, and the template's subject line.
 */
public abstract class MailNotification extends AgentNotificationBase {
	public String subject;
	public String body;
	public RecipientList recipients = new RecipientList();

	protected MailNotification(String agentId, String premise) {
		super(premise);
		this.agentId = agentId;
	}

	// templates premise_<groupId> before premise, language folder before the template root
	protected void render(RecipientGroup recGroup, RecipientList to, Map<String, Object> data, Map<String, List<?>> tables) throws Exception {
		recipients = to;
		HTMLDoc doc = loadDocTemplate(premise, recGroup.groupId);
		HTMLTable table = loadBodyTableTemplate(premise, recGroup.groupId);
		if (doc == null || table == null)
			throw new FileNotFoundException("Notification templates missing: " + premise);
		Map<String, String> blocks = new HashMap<String, String>();
		for (Map.Entry<String, List<?>> t : tables.entrySet())
			blocks.put(t.getKey(), t.getValue().isEmpty() ? "-" : table.render(t.getValue()));
		body = doc.render(data, blocks);
		subject = doc.fill(subjectTpl, data, blocks);
	}

	// smtpServer is host or host:port; the sender address logs in when a password is set
	public void send(SmtpConfig smtp) throws Exception {
		if (SMTPTransports.get(smtp.getSmtpTransport()) != SMTPTransports.SMTP)
			throw new MessagingException("Mail transport not supported: " + SMTPTransports.get(smtp.getSmtpTransport()));
		Properties props = new Properties();
		String host = smtp.getSmtpServer().trim();
		int colon = host.lastIndexOf(':');
		if (colon > 0 && colon == host.indexOf(':')) {
			props.put("mail.smtp.port", host.substring(colon + 1));
			host = host.substring(0, colon);
		}
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.connectiontimeout", "60000");
		props.put("mail.smtp.timeout", "60000");
		boolean auth = !StringUtils.isNullOrEmpty(smtp.getSmtpPasswd());
		props.put("mail.smtp.auth", String.valueOf(auth));
		MimeMessage msg = new MimeMessage(Session.getInstance(props));
		msg.setFrom(new InternetAddress(smtp.getSenderAddress()));
		for (Recipient r : recipients)
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(r.mail, r.fqName(), "UTF-8"));
		msg.setSubject(subject, "UTF-8");
		msg.setContent(body, "text/html; charset=UTF-8");
		msg.setSentDate(new Date());
		if (auth)
			Transport.send(msg, smtp.getSenderAddress(), smtp.getSmtpPasswd());
		else
			Transport.send(msg);
	}
}
