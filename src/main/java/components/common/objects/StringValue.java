package components.common.objects;

/**
 * A single string as a JSON/XML object ({"value": ...}).
 */
public class StringValue {
	public String value;

	public StringValue() {
	}

	public StringValue(String value) {
		this.value = value;
	}
}
