package components.core.contacts;

import components.common.contacts.Contact;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The agent's own client record; its contactNo identifies it to the widget service.
 */
@XmlRootElement
public class Client extends Contact {
	/**
	 * Empty, not null, until assigned.
	 */
	public String contactNo = "";
}
