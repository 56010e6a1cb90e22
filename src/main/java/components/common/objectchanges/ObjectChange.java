package components.common.objectchanges;

import components.base.mapper.TimestampAdapter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One recorded change: a property update of an object, or a deletion (changeType "delete") of
 * objectId2 under objectId.
 */
@XmlRootElement
public class ObjectChange implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String DELETE = "delete";
	public static final String UPDATE = "update";

	public String changeId = UUID.randomUUID().toString();
	public String objectId;
	public String objectId2;
	public String className;
	public String changeType;
	public String property;
	public String changedBy;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp changeTimestamp = new Timestamp(new Date().getTime());

	public ObjectChange() {
	}

	public ObjectChange(String objectId, String objectId2, String className, String changeType, String property) {
		this(objectId, objectId2, className, changeType, property, null);
	}

	public ObjectChange(String objectId, String objectId2, String className, String changeType, String property, String changedBy) {
		this.objectId = objectId;
		this.objectId2 = objectId2;
		this.className = className;
		this.changeType = changeType;
		this.property = property;
		this.changedBy = changedBy;
	}

	boolean isDeletion() {
		return DELETE.equals(changeType);
	}
}
