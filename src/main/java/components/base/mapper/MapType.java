package components.base.mapper;

import java.util.ArrayList;
import java.util.List;

// A map as a list of string entries, the bound type of map XmlAdapters.
public class MapType {
	/**
	 * Starts empty, so entryList is never null on a new instance.
	 */
	public List<MapEntry> entryList = new ArrayList<MapEntry>();
}
