/*
 * Maps named recipient-group selections to fixed integer codes, with lookup by code.
 */
package components.core.contacts;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum RecipientGroups {
	
	all(-2),
	suppliersManagers(0),
	suppliers(1),
	managers(2);
	
	private int value;

	public int getValue() {
		return this.value;
	}
	
	public String getName() {
		return this.name();
	}

	private RecipientGroups(int v) {
		value = v;
	}
	
	/**
	 * Linear search over the values: code 2 returns managers, and an unknown code such as 5
	 * returns null.
	 */
	public static RecipientGroups get(int n) {
		for(RecipientGroups v : RecipientGroups.values()) {
			if (v.value == n)
				return v;
		}
		return null;
	}
	
}
