/*
 * Links a user id to a group id and keeps a record timestamp that decides whether the link takes
 * part in synchronisation; JAXB maps the timestamp through TimestampAdapter.
 */
package components.core.contacts;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class UserGroup {

	public String userId;
	public String groupId;
	
	@XmlJavaTypeAdapter(value = TimestampAdapter.class)	
	public Timestamp recordTimestamp;
	
	
	public void updateTimestamp() {
		this.recordTimestamp=new Timestamp((new Date()).getTime());
	}
	
	/**
	 * Keeps the later of the two timestamps; recordTimestamp must already be set.
	 */
	public void updateMaxTimestamp(Timestamp aTimestamp) {
		if (recordTimestamp.before(aTimestamp))
			recordTimestamp=aTimestamp;
	}

	/**
	 * With last sync at 10:00, a record at 10:05 needs sync but one at exactly 10:00 does not; the
	 * source side, a missing last sync and a missing timestamp always need sync.
	 */
	public boolean needsSync(boolean isSource, Timestamp aLastSync) {
		if (isSource) return true;
		if (aLastSync==null) return true;
		if (recordTimestamp==null) return true;
		if (recordTimestamp.compareTo(aLastSync)>0) return true;
		return false;
	}	
}
