package components.common.templates;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A template that reads rows of a table whose header names each field's column (its label, or else
 * its source field; case and outer spaces ignored).
 */
public abstract class FieldReader extends FieldRenderer {
	protected List<String> header = new ArrayList<String>();
	private int[] columns = new int[0];

	protected void setHeader(List<String> cells) {
		header = cells;
		columns = new int[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			columns[i] = -1;
			for (int c = 0; c < cells.size() && columns[i] < 0; c++)
				if (cells.get(c).trim().equalsIgnoreCase(fields.get(i).getHeader()) || cells.get(c).trim().equalsIgnoreCase(fields.get(i).getSourceField()))
					columns[i] = c;
		}
	}

	// true when the header holds a column for every field
	public boolean matchesDefinition() {
		if (columns.length != fields.size())
			return false;
		for (int c : columns)
			if (c < 0)
				return false;
		return true;
	}

	// takes a row's cells as the fields' values
	protected void setRow(List<String> cells) throws IOException {
		for (int i = 0; i < fields.size(); i++) {
			int c = i < columns.length ? columns[i] : -1;
			try {
				fields.get(i).setValue(fields.get(i).parse(c >= 0 && c < cells.size() ? cells.get(c) : null));
			} catch (ParseException | NumberFormatException e) {
				throw new IOException("Invalid value in column " + fields.get(i).getHeader() + ": " + cells.get(c), e);
			}
		}
	}

	public RenderField getFieldBySourceName(String sourceField) {
		for (RenderField f : fields)
			if (f.getSourceField().equalsIgnoreCase(sourceField))
				return f;
		return null;
	}

	/**
	 * Sets the public fields of the target that are named like the template's source fields (all
	 * of them, or those in onlyFields) to the current row's values; null values and fields the
	 * target lacks are skipped.
	 */
	public void getFieldValues(Object target, Collection<String> onlyFields) throws IllegalAccessException {
		for (RenderField rf : fields) {
			if (rf.getValue() == null || (onlyFields != null && !onlyFields.contains(rf.getSourceField())))
				continue;
			for (Field f : target.getClass().getFields())
				if (f.getName().equalsIgnoreCase(rf.getSourceField()))
					f.set(target, convert(rf.getValue(), f.getType()));
		}
	}

	private static Object convert(Object v, Class<?> t) {
		if (t.isInstance(v))
			return v;
		if (t == String.class)
			return v.toString();
		if (t == Timestamp.class && v instanceof Date)
			return new Timestamp(((Date) v).getTime());
		if (t == boolean.class || t == Boolean.class)
			return Boolean.valueOf(v.toString());
		Number n = v instanceof Number ? (Number) v : Double.valueOf(v.toString().trim().replace(',', '.'));
		if (t == int.class || t == Integer.class)
			return n.intValue();
		if (t == long.class || t == Long.class)
			return n.longValue();
		if (t == double.class || t == Double.class)
			return n.doubleValue();
		if (t == float.class || t == Float.class)
			return n.floatValue();
		return v;
	}
}
