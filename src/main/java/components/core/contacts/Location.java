package components.core.contacts;

import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A site of the customer; devices, groups and local or thin agents point to it by contactId.
 */
@XmlRootElement
@StoreMapper.Entity
public class Location extends Contact {
	/**
	 * Fixed so that serialized Locations stay readable when fields are added.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * All text fields start empty rather than null.
	 */
	public String contactNo = "";
	public String company = "";
	public String street = "";
	public String postalCode = "";
	public String city = "";
}
