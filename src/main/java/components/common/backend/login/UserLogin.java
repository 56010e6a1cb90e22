package components.common.backend.login;

import components.base.mapper.TimestampAdapter;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A login of the web frontend (Logins.xml). A login with group ids sees only the devices and
 * groups of those groups.
 */
@XmlRootElement
public class UserLogin implements Cloneable {
	public String userId;
	@ObjectPropertyChange
	public String userLogin;
	@ObjectPropertyChange
	public String userPassword;
	@ObjectPropertyChange
	public String contactId;
	public List<String> groupIds = new ArrayList<String>();

	@XmlJavaTypeAdapter(value = TimestampAdapter.class)
	public Timestamp recordTimestamp;

	public UserLogin() {
	}

	@Override
	public UserLogin clone() {
		try {
			// super.clone copies fields shallowly. groupIds gets its own list so that the clone's
			// groups can change independently.
			UserLogin l = (UserLogin) super.clone();
			l.groupIds = new ArrayList<String>(groupIds);
			return l;
		} catch (CloneNotSupportedException e) {
			// This cannot happen because the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}

	public boolean hasGroups() {
		// A null list counts as no groups.
		return groupIds != null && !groupIds.isEmpty();
	}

	public List<String> getGroupIds() {
		return groupIds;
	}

	public void updateTimestamp() {
		recordTimestamp = new Timestamp(new Date().getTime());
	}

	// only moves the timestamp forward
	public void updateMaxTimestamp(Timestamp timestamp) {
		// An equal or older timestamp is ignored, so merging in any order ends with the latest
		// one.
		if (timestamp != null && (recordTimestamp == null || recordTimestamp.before(timestamp)))
			recordTimestamp = timestamp;
	}

	// takes over the properties that login's changes set later than this login's own
	public boolean syncPropertyChanges(UserLogin login, ObjectChangesList loginChanges, ObjectChangesList changes) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
		// login's changes are looked up by login's id and this object's changes by its own id,
		// both under the type "UserLogin".
		return ObjectChangesList.syncPropertyChanges(login, loginChanges.getMaxChanges(login.userId, "UserLogin"), this, changes.getMaxChanges(userId, "UserLogin"));
	}
}
