package components.common.changedItems;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Records changes of the @TrackChangedItem fields of items of type T, and of objects that T holds
 * in a field (registered with fillTrackedItems(false, cls)).
 */
public class ChangedItemsList<T> {
	public String className;
	// the field of T that holds the item's id
	public String objectIdProperty;
	public List<ChangedItem> changedItems = new ArrayList<ChangedItem>();

	/**
	 * ownFields are read from the item itself. nestedFields are read from an object the item holds
	 * in a field whose type fits the tracked field's class.
	 */
	private final List<Field> ownFields = new ArrayList<Field>();
	private final List<Field> nestedFields = new ArrayList<Field>();

	public static class ChangedItem {
		public String objectId;
		public String property;
		public String oldValue;
		public String newValue;
		public Timestamp changeTimestamp;
	}

	public ChangedItemsList() {
	}

	public ChangedItemsList(String className) {
		this.className = className;
	}

	// own: the fields are on T itself; otherwise on an object T holds
	public void fillTrackedItems(boolean own, Class<?> cls) {
		// Walks up the superclasses so that inherited tracked fields count. setAccessible lets
		// private fields be read.
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.isAnnotationPresent(TrackChangedItem.class)) {
					f.setAccessible(true);
					(own ? ownFields : nestedFields).add(f);
				}
	}

	// records every tracked value that differs between the two states of one item; true if any did
	public boolean track(T oldItem, T newItem) throws IllegalAccessException, NoSuchFieldException {
		// The id comes from the new item, and a null id becomes "null". objectIdProperty must be
		// set, or the lookup fails.
		String id = String.valueOf(findField(newItem.getClass(), objectIdProperty).get(newItem));
		boolean changed = compare(id, ownFields, oldItem, newItem);
		for (Field f : nestedFields)
			for (Class<?> c = newItem.getClass(); c != null && c != Object.class; c = c.getSuperclass())
				for (Field holder : c.getDeclaredFields())
					if (f.getDeclaringClass().isAssignableFrom(holder.getType())) {
						holder.setAccessible(true);
						Object o = holder.get(oldItem), n = holder.get(newItem);
						// When the holder is null on either side, nothing is recorded, including
						// when it was added or removed.
						if (o != null && n != null)
							changed |= compare(id, List.of(f), o, n);
					}
		return changed;
	}

	private boolean compare(String id, List<Field> fields, Object oldItem, Object newItem) throws IllegalAccessException {
		boolean changed = false;
		for (Field f : fields) {
			Object o = f.get(oldItem), n = f.get(newItem);
			// Values are compared with equals, and two nulls count as equal.
			if (!Objects.equals(o, n)) {
				ChangedItem item = new ChangedItem();
				item.objectId = id;
				item.property = f.getName();
				item.oldValue = o == null ? null : o.toString();
				item.newValue = n == null ? null : n.toString();
				// The time is when track ran, one reading per record.
				item.changeTimestamp = new Timestamp(System.currentTimeMillis());
				changedItems.add(item);
				changed = true;
			}
		}
		return changed;
	}

	private static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
		// Unlike fillTrackedItems, this also looks in Object, which declares no fields.
		for (Class<?> c = cls; c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		throw new NoSuchFieldException(name);
	}
}
