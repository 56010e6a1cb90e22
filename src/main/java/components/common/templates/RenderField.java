package components.common.templates;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * One field of a template: the source property of the rendered or read objects, the column or
 * placeholder label, the value type and an optional format. Readers keep the current row's value.
 */
public class RenderField {
	private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	// Excel's day 0 is 1899-12-30
	private static final long EXCEL_EPOCH_DAYS = 25569;

	private String sourceField;
	private String label = "";
	private FieldTypes type = FieldTypes.String;
	private String format = "";
	private Object value;

	public RenderField() {
	}

	public RenderField(String sourceField, String label, FieldTypes type, String format) {
		this.sourceField = sourceField;
		this.label = label == null ? "" : label;
		this.type = type == null ? FieldTypes.String : type;
		this.format = format == null ? "" : format;
	}

	public String getSourceField() {
		return sourceField;
	}

	public String getLabel() {
		return label;
	}

	// the column header: the label, or the source field when there is none
	public String getHeader() {
		return label.isEmpty() ? sourceField : label;
	}

	public FieldTypes getType() {
		return type;
	}

	public void setType(FieldTypes type) {
		this.type = type;
	}

	public String getFormat() {
		return format;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	// cell text to a value of the field's type; an empty cell gives "" for String fields, else null
	public Object parse(String text) throws ParseException {
		if (text == null || text.trim().isEmpty())
			return type == FieldTypes.String ? (text == null ? "" : text) : null;
		String t = text.trim();
		switch (type) {
			case Integer:
				return (int) Math.round(Double.parseDouble(t.replace(',', '.')));
			case Long:
				return t.matches("-?\\d+") ? Long.parseLong(t) : Math.round(Double.parseDouble(t.replace(',', '.')));
			case Double:
				return Double.parseDouble(t.replace(',', '.'));
			case Boolean:
				return t.equalsIgnoreCase("true") || t.equals("1") || t.equalsIgnoreCase("yes") || t.equalsIgnoreCase("ja") || t.equalsIgnoreCase("x");
			case Date:
				if (t.matches("\\d+(\\.\\d+)?")) {
					double days = Double.parseDouble(t) - EXCEL_EPOCH_DAYS;
					long utc = Math.round(days * 86400000d);
					return new Date(utc - TimeZone.getDefault().getOffset(utc));
				}
				return new SimpleDateFormat(format.isEmpty() ? DEFAULT_DATE_FORMAT : format).parse(t);
			default:
				return text;
		}
	}

	// a value to text after the field's type and format
	public String format(Object v) {
		if (v == null)
			return "";
		if (type == FieldTypes.Date && v instanceof Date)
			return new SimpleDateFormat(format.isEmpty() ? DEFAULT_DATE_FORMAT : format).format((Date) v);
		if (!format.isEmpty() && v instanceof Number && type != FieldTypes.String)
			return new DecimalFormat(format).format(v);
		return v.toString();
	}
}
