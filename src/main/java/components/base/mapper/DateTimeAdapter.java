package components.base.mapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

// Date and time with zone offset, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", so that other hosts read the same instant.
public class DateTimeAdapter extends XmlAdapter<String, Date> {
	/**
	 * XXX writes the offset as +02:00, or Z for UTC, and parsing accepts the same forms.
	 */
	private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	@Override
	public Date unmarshal(String v) throws ParseException {
		// A fresh SimpleDateFormat per call, since instances are not thread-safe.
		return v == null || v.trim().isEmpty() ? null : new SimpleDateFormat(PATTERN).parse(v.trim());
	}

	@Override
	public String marshal(Date v) {
		return v == null ? null : new SimpleDateFormat(PATTERN).format(v);
	}
}
