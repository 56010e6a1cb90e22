/*
 * Converts a map of names to timestamps into the key/value entry list JAXB writes, and back again.
 * One SimpleDateFormat serves both directions, so the text marshal writes matches the pattern
 * unmarshal parses.
 */
package components.core.thinagent;

import components.base.mapper.MapEntry;
import components.base.mapper.MapType;
import components.base.utils.StringUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class SyncTimesMapAdapter extends XmlAdapter<MapType, Map<String, Timestamp>>  {
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS");
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public HashMap<String,  Timestamp> unmarshal(MapType v) throws Exception {
		HashMap<String, Timestamp> map = new HashMap<String, Timestamp>();
		for (MapEntry entry : (List<MapEntry>) (List) v.entryList) {
			Timestamp timest = null;
			// An empty or missing value becomes a null timestamp, mirroring marshal, which writes
			// "" for null. A value that does not fit the pattern makes parse throw, and that
			// exception leaves unmarshal.
			if(!StringUtils.isNullOrEmpty(entry.value))
				timest = new  Timestamp(dateFormat.parse(entry.value).getTime());
			map.put(entry.key, timest);
		} 
		return map;
	}

	@Override
	public MapType marshal(Map<String, Timestamp> v) throws Exception {
		MapType mapType = new MapType();
		for ( Map.Entry<String, Timestamp> entry :  v.entrySet()) {
			String key = entry.getKey();
			String value = "";
			if(entry.getValue() != null)
				value = dateFormat.format(entry.getValue());
			MapEntry mapEntry = new MapEntry(key, value);
			mapType.entryList.add(mapEntry);
		} 
		return mapType;
	}

}
