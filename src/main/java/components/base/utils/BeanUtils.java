package components.base.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// Field-based copies and lookups; static, final and transient fields (locks among them) and the fields
// of java.* superclasses (ArrayList) are never copied.
public class BeanUtils {

	// Copies the fields of src (inherited ones too) into dst, which has them. valuesOnly copies only
	// primitives, boxes, strings, enums and dates: nested objects and lists stay dst's own.
	public static void copyObject(Object src, Object dst, boolean valuesOnly) throws IllegalAccessException, NoSuchFieldException {
		for (Field f : copyableFields(src.getClass(), valuesOnly)) {
			// Reuses the field when dst is of its declaring class. Otherwise it is looked up by
			// name in dst's class, with NoSuchFieldException if it is absent.
			Field target = f.getDeclaringClass().isInstance(dst) ? f : findField(dst.getClass(), f.getName());
			// A shallow copy: lists and nested objects are shared, not cloned.
			target.set(dst, f.get(src));
		}
	}

	public static void copyObject(Object src, Object dst) throws IllegalAccessException, NoSuchFieldException {
		copyObject(src, dst, false);
	}

	// Copies the fields that target also has with a type that takes the value; classes may differ.
	public static void copyKnownProperties(Object src, Object target, boolean valuesOnly) throws IllegalAccessException, NoSuchFieldException {
		for (Field f : copyableFields(src.getClass(), valuesOnly)) {
			Field t;
			try {
				t = findField(target.getClass(), f.getName());
			} catch (NoSuchFieldException e) {
				continue;
			}
			int mod = t.getModifiers();
			// Static and final target fields are skipped, as on the source side.
			if (Modifier.isStatic(mod) || Modifier.isFinal(mod))
				continue;
			try {
				// A type that cannot take the value throws IllegalArgumentException, and that
				// field is left unchanged.
				t.set(target, f.get(src));
			} catch (IllegalArgumentException e) {
				// same name, other type: not the same property
			}
		}
	}

	public static Object getProperty(Object bean, String name) throws IllegalAccessException, NoSuchFieldException {
		// Reads the field directly, not a getter; private and inherited fields work too.
		return findField(bean.getClass(), name).get(bean);
	}

	public static void setProperty(Object bean, String name, Object value) throws IllegalAccessException, NoSuchFieldException {
		findField(bean.getClass(), name).set(bean, value);
	}

	public static Object getMethodValue(Object bean, String methodName) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// Public no-argument methods only, inherited ones included. An exception from the method
		// arrives wrapped in InvocationTargetException.
		return bean.getClass().getMethod(methodName).invoke(bean);
	}

	private static boolean isValue(Class<?> t) {
		// Number covers the boxed numbers and BigDecimal. Boolean and Character are not Numbers,
		// so they are listed apart.
		return t.isPrimitive() || t == String.class || Number.class.isAssignableFrom(t) || t == Boolean.class || t == Character.class
				|| t.isEnum() || Date.class.isAssignableFrom(t);
	}

	private static List<Field> copyableFields(Class<?> cls, boolean valuesOnly) {
		List<Field> result = new ArrayList<Field>();
		// Stops at the first java.* superclass, so in a ReadWriteLockList the ArrayList size and
		// elements are not copied.
		for (Class<?> c = cls; c != null && !c.getName().startsWith("java."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				// Synthetic fields, such as an inner class's reference to its outer object, are
				// left out.
				if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isTransient(mod) || f.isSynthetic() || (valuesOnly && !isValue(f.getType())))
					continue;
				// setAccessible lets private fields be read and set.
				f.setAccessible(true);
				result.add(f);
			}
		}
		return result;
	}

	private static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
		// The subclass is searched first, so a field hidden by a subclass field of the same name
		// is found in the subclass.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(cls.getName() + "." + name);
	}
}
