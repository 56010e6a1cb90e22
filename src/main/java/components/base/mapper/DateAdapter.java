package components.base.mapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

// A date without time, "yyyy-MM-dd".
public class DateAdapter extends XmlAdapter<String, Date> {

	@Override
	public Date unmarshal(String v) throws ParseException {
		// Blank input means no date. A new format is made per call because SimpleDateFormat is not
		// thread-safe; the host's default zone is used.
		return v == null || v.trim().isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd").parse(v.trim());
	}

	@Override
	public String marshal(Date v) {
		return v == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(v);
	}
}
