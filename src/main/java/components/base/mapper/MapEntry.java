package components.base.mapper;

// One entry of a map written as XML (see MapType).
public class MapEntry {
	public String key;
	public String value;

	/**
	 * The no-argument constructor is needed to read entries from XML.
	 */
	public MapEntry() {
	}

	public MapEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
