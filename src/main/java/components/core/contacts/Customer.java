package components.core.contacts;

import components.common.contacts.Contact;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The customer; devices without a location fall back to it as their contact.
 */
@XmlRootElement
public class Customer extends Contact {
}
