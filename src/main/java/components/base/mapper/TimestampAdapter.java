package components.base.mapper;

import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlAdapter;

// Timestamp as "yyyy-mm-dd hh:mm:ss.fffffffff" (local time, exact); null stays null (not set).
public class TimestampAdapter extends XmlAdapter<String, Timestamp> {

	@Override
	public Timestamp unmarshal(String v) {
		// Fractional seconds are optional here. Any other format makes Timestamp.valueOf throw
		// IllegalArgumentException.
		return v == null || v.trim().isEmpty() ? null : Timestamp.valueOf(v.trim());
	}

	@Override
	public String marshal(Timestamp v) {
		// toString uses the format valueOf reads, with all nanoseconds, so a value reads back
		// unchanged.
		return v == null ? null : v.toString();
	}
}
