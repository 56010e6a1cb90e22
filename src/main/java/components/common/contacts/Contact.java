package components.common.contacts;

import components.common.objectchanges.ObjectPropertyChange;

import java.io.Serializable;

/**
 * Base of the agent's contacts (recipients, locations, customer).
 */
public class Contact implements Serializable {
	/**
	 * Changing this makes contacts serialized before the change fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public String contactId;
	// a ContactTypes value
	@ObjectPropertyChange
	public int contactType = ContactTypes.unset.getValue();

	public Contact() {
	}
}
