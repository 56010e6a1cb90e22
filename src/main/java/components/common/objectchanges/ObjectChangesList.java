package components.common.objectchanges;

import components.base.locking.ReadWriteLockList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pending changes of synced objects. Updates are keyed by (objectId, className, property); the
 * merge takes for each property the value of the side whose list changed it last.
 */
public class ObjectChangesList extends ReadWriteLockList<ObjectChange> {
	private static final long serialVersionUID = 1L;
	private static final Map<Class<?>, Map<String, Field>> fieldCache = new ConcurrentHashMap<Class<?>, Map<String, Field>>();

	public ObjectChangesList() {
	}

	// The @ObjectPropertyChange fields of a class and its superclasses, by name.
	static Map<String, Field> changeFields(Class<?> cls) {
		Map<String, Field> fields = fieldCache.get(cls);
		if (fields == null) {
			fields = new LinkedHashMap<String, Field>();
			for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.isAnnotationPresent(ObjectPropertyChange.class) && !Modifier.isStatic(f.getModifiers()) && !fields.containsKey(f.getName())) {
						f.setAccessible(true);
						fields.put(f.getName(), f);
					}
				}
			}
			fieldCache.put(cls, fields);
		}
		return fields;
	}

	public static ObjectChangesList buildChangesList(String objectId, Object oldObject, Object newObject, String changedBy) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		return buildChangesList(new ObjectChangesList(), objectId, oldObject, newObject, changedBy);
	}

	public static ObjectChangesList buildChangesList(ObjectChangesList target, String objectId, Object oldObject, Object newObject, String changedBy) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		if (newObject == null)
			return target;
		return buildChangesList(target, newObject.getClass().getSimpleName(), objectId, oldObject, newObject, changedBy);
	}

	/**
	 * Adds an update record for every marked field whose value differs between the two objects
	 * (every field when oldObject is null).
	 */
	public static ObjectChangesList buildChangesList(ObjectChangesList target, String className, String objectId, Object oldObject, Object newObject, String changedBy) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		if (newObject == null)
			return target;
		for (Field f : changeFields(newObject.getClass()).values()) {
			if (oldObject == null || !Objects.equals(f.get(oldObject), f.get(newObject))) {
				target.add(new ObjectChange(objectId, null, className, ObjectChange.UPDATE, f.getName(), changedBy));
			}
		}
		return target;
	}

	/**
	 * For each property, the object whose list holds the later change gives its value to the
	 * other; a property changed in one list only goes to the other object. Returns true if b
	 * changed.
	 */
	public static boolean syncPropertyChanges(Object a, ObjectChangesList aChanges, Object b, ObjectChangesList bChanges) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
		if (a == null || b == null)
			return false;
		Map<String, Timestamp> aTimes = aChanges.latestByProperty();
		Map<String, Timestamp> bTimes = bChanges.latestByProperty();
		Map<String, Field> aFields = changeFields(a.getClass());
		Map<String, Field> bFields = changeFields(b.getClass());
		boolean bChanged = false;
		for (String property : union(aTimes, bTimes)) {
			Field af = aFields.get(property);
			Field bf = bFields.get(property);
			if (af == null || bf == null)
				throw new NoSuchFieldException(property);
			Timestamp ta = aTimes.get(property);
			Timestamp tb = bTimes.get(property);
			Object av = af.get(a);
			Object bv = bf.get(b);
			if (Objects.equals(av, bv))
				continue;
			if (ta != null && (tb == null || ta.after(tb))) {
				bf.set(b, av);
				bChanged = true;
			} else if (tb != null && (ta == null || tb.after(ta))) {
				af.set(a, bv);
			}
		}
		return bChanged;
	}

	private static List<String> union(Map<String, Timestamp> a, Map<String, Timestamp> b) {
		List<String> keys = new ArrayList<String>(a.keySet());
		for (String k : b.keySet())
			if (!a.containsKey(k))
				keys.add(k);
		return keys;
	}

	private Map<String, Timestamp> latestByProperty() throws InterruptedException {
		Map<String, Timestamp> times = new HashMap<String, Timestamp>();
		getReadLock();
		try {
			for (ObjectChange oc : this) {
				if (oc.isDeletion() || oc.property == null)
					continue;
				Timestamp t = times.get(oc.property);
				if (t == null || (oc.changeTimestamp != null && !oc.changeTimestamp.before(t)))
					times.put(oc.property, oc.changeTimestamp);
			}
		} finally {
			releaseReadLock();
		}
		return times;
	}

	/**
	 * The update records of one object, reduced to the latest per property.
	 */
	public ObjectChangesList getMaxChanges(String objectId, String className) throws InterruptedException {
		return getMaxChanges(objectId, className, false);
	}

	// copy: the result holds copies of the records instead of the records themselves.
	public ObjectChangesList getMaxChanges(String objectId, String className, boolean copy) throws InterruptedException {
		Map<String, ObjectChange> latest = new LinkedHashMap<String, ObjectChange>();
		getReadLock();
		try {
			for (ObjectChange oc : this) {
				if (oc.isDeletion() || oc.property == null || !Objects.equals(oc.objectId, objectId) || !Objects.equals(oc.className, className))
					continue;
				ObjectChange prev = latest.get(oc.property);
				if (prev == null || prev.changeTimestamp == null || (oc.changeTimestamp != null && !oc.changeTimestamp.before(prev.changeTimestamp)))
					latest.put(oc.property, oc);
			}
		} finally {
			releaseReadLock();
		}
		return select(new ArrayList<ObjectChange>(latest.values()), copy);
	}

	public ObjectChangesList getDeletions(String className) throws InterruptedException {
		return deletions(0, null, className);
	}

	// Deletions recorded under the parent objectId; the deleted child id is in objectId2.
	public ObjectChangesList getDeletions(String objectId, String className) throws InterruptedException {
		return deletions(1, objectId, className);
	}

	public ObjectChangesList getDeletions(String objectId, String className, boolean copy) throws InterruptedException {
		return select(deletions(1, objectId, className), copy);
	}

	public ObjectChangesList getDeletionsId2(String objectId2, String className) throws InterruptedException {
		return deletions(2, objectId2, className);
	}

	// match: 0 any object, 1 objectId equals id, 2 objectId2 equals id
	private ObjectChangesList deletions(int match, String id, String className) throws InterruptedException {
		List<ObjectChange> found = new ArrayList<ObjectChange>();
		getReadLock();
		try {
			for (ObjectChange oc : this) {
				if (oc.isDeletion() && Objects.equals(oc.className, className) && (match == 0 || Objects.equals(match == 1 ? oc.objectId : oc.objectId2, id)))
					found.add(oc);
			}
		} finally {
			releaseReadLock();
		}
		return select(found, false);
	}

	private static ObjectChangesList select(List<ObjectChange> changes, boolean copy) {
		ObjectChangesList list = new ObjectChangesList();
		for (ObjectChange oc : changes) {
			if (copy) {
				ObjectChange c = new ObjectChange(oc.objectId, oc.objectId2, oc.className, oc.changeType, oc.property, oc.changedBy);
				c.changeId = oc.changeId;
				c.changeTimestamp = oc.changeTimestamp;
				oc = c;
			}
			list.add(oc);
		}
		return list;
	}

	public boolean hasChange(String objectId, String className) throws InterruptedException {
		getReadLock();
		try {
			for (ObjectChange oc : this)
				if (Objects.equals(oc.objectId, objectId) && Objects.equals(oc.className, className))
					return true;
			return false;
		} finally {
			releaseReadLock();
		}
	}

	public void removeById(String changeId) throws InterruptedException {
		getWriteLock();
		try {
			removeIf(oc -> Objects.equals(oc.changeId, changeId));
		} finally {
			releaseWriteLock();
		}
	}
}
