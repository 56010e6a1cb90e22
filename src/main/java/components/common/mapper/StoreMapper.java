/*
 * Finds the column fields of an entity class by reflection, caches that list per class, and uses
 * it to copy field values into a name-to-value map and back. toColumns and fromColumns share
 * getColumnFields, so both see the same fields in the same order. fromColumns matches names
 * ignoring case and runs each value through convert, which narrows or widens numbers, turns
 * numbers and strings into booleans and copies dates into the field's date type.
 */
package components.common.mapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Maps the public scalar fields of a store entity (its class and superclasses) to columns of the
 * same name. Fields marked ColumnIgnore or XmlTransient, static and transient fields, and fields of
 * other types (lists, nested objects, locks) have no column.
 */
public class StoreMapper {

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface Entity {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface ColumnIgnore {
	}

	/**
	 * Keyed by class and shared between threads; two threads that miss at once both build the
	 * list, but the lists are equal, so the later put only replaces the earlier one.
	 */
	private static final Map<Class<?>, List<Field>> columnCache = new ConcurrentHashMap<Class<?>, List<Field>>();

	public static List<Field> getColumnFields(Class<?> cls) {
		List<Field> fields = columnCache.get(cls);
		if (fields == null) {
			fields = new ArrayList<Field>();
			List<String> names = new ArrayList<String>();
			// Walks from the class up to, but not including, Object, subclass first, so subclass
			// fields come before superclass fields.
			for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					int mod = f.getModifiers();
					// names keeps the first field of each name: if a subclass and its superclass
					// both declare a public field named count, only the subclass's field becomes a
					// column.
					if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !Modifier.isTransient(mod) && isScalar(f.getType())
							&& !f.isAnnotationPresent(ColumnIgnore.class) && !f.isAnnotationPresent(XmlTransient.class) && !names.contains(f.getName())) {
						fields.add(f);
						names.add(f.getName());
					}
				}
			}
			// The cached list itself is returned to every caller, so callers must not modify it.
			columnCache.put(cls, fields);
		}
		return fields;
	}

	private static boolean isScalar(Class<?> type) {
		// Primitives, String, any Number (Integer, BigDecimal), Boolean, any Date (Timestamp) and
		// byte[] count as scalar; a List or enum field does not.
		return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class || Date.class.isAssignableFrom(type) || type == byte[].class;
	}

	// column name -> value, in field order
	public static Map<String, Object> toColumns(Object entity) throws IllegalAccessException {
		// LinkedHashMap keeps the field order of getColumnFields.
		Map<String, Object> columns = new LinkedHashMap<String, Object>();
		for (Field f : getColumnFields(entity.getClass()))
			columns.put(f.getName(), f.get(entity));
		return columns;
	}

	/**
	 * Sets the fields of entity from the columns whose names (in any case) match; other columns
	 * are ignored and a null leaves a primitive field unchanged.
	 */
	public static <T> T fromColumns(Map<String, Object> columns, T entity) throws IllegalAccessException {
		// Lower-cases the column names once, so a column USERID fills the field userId; of two
		// names that differ only in case, the later one wins.
		Map<String, Object> byName = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : columns.entrySet())
			byName.put(e.getKey().toLowerCase(), e.getValue());
		for (Field f : getColumnFields(entity.getClass())) {
			String key = f.getName().toLowerCase();
			if (!byName.containsKey(key))
				continue;
			Object value = convert(byName.get(key), f.getType());
			// A null value is skipped for a primitive field, where setting it would throw; a
			// reference field is set to null.
			if (value != null || !f.getType().isPrimitive())
				f.set(entity, value);
		}
		return entity;
	}

	/**
	 * The value is returned as is when it is null or already of the field type; for primitive
	 * types isInstance is always false, so an Integer for an int field goes through the Number
	 * branch.
	 */
	private static Object convert(Object value, Class<?> type) {
		if (value == null || type.isInstance(value))
			return value;
		if (type == String.class)
			return value.toString();
		if (value instanceof Number) {
			Number n = (Number) value;
			// The Number methods truncate and wrap: 3.9 into an int gives 3, and 300 into a byte
			// gives 44.
			if (type == int.class || type == Integer.class)
				return n.intValue();
			if (type == long.class || type == Long.class)
				return n.longValue();
			if (type == double.class || type == Double.class)
				return n.doubleValue();
			if (type == float.class || type == Float.class)
				return n.floatValue();
			if (type == short.class || type == Short.class)
				return n.shortValue();
			if (type == byte.class || type == Byte.class)
				return n.byteValue();
			// Any nonzero int is true; as intValue comes first, 0.5 becomes 0 and gives false.
			if (type == boolean.class || type == Boolean.class)
				return n.intValue() != 0;
			// Goes through toString, so a Double 0.1 gives BigDecimal 0.1 rather than its exact
			// binary value.
			if (type == BigDecimal.class)
				return new BigDecimal(n.toString());
		}
		// A Boolean for a Boolean field has already passed the isInstance test; this covers the
		// primitive boolean field.
		if (value instanceof Boolean && (type == boolean.class))
			return value;
		if (value instanceof Date) {
			long time = ((Date) value).getTime();
			// Any Date is copied into a new object of the field's kind with the same milliseconds:
			// Timestamp for Timestamp fields, plain Date otherwise.
			return type == Timestamp.class ? new Timestamp(time) : new Date(time);
		}
		// Boolean.valueOf gives true only for "true" in any case; "1" or "yes" give false.
		if (value instanceof String && (type == boolean.class || type == Boolean.class))
			return Boolean.valueOf((String) value);
		// Anything else, such as a String for an int field, fails with an IllegalArgumentException
		// that names both types.
		throw new IllegalArgumentException("Cannot store " + value.getClass().getSimpleName() + " in a " + type.getSimpleName() + " field");
	}
}
