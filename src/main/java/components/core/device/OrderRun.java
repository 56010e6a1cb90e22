/*
 * Stored record of one order run, stamped with its creation time, with flags for whether its
 * notifications were built, a retry counter, and a record time that decides needsSync.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderRun
{
	public String orderRunId;
	public boolean orderNotificationsBuild = false;
	public boolean orderedNotificationsBuild = false;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp orderRunDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;
	/**
	 * Excluded from XML, so the retry count is not written with the record.
	 */
	@XmlTransient
	public int orderNotificationsBuildTries = 0;

	public OrderRun()
	{
		// Only orderRunDate is set here; recordTimestamp stays null until updateTimestamp, so
		// needsSync returns true and updateMaxTimestamp throws until then.
		orderRunDate = new Timestamp((new Date()).getTime());
	}

	public void updateTimestamp()
	{
		recordTimestamp = new Timestamp((new Date()).getTime());
	}

	public void updateMaxTimestamp(Timestamp otherTimestamp)
	{
		if (recordTimestamp.before(otherTimestamp))
			recordTimestamp = otherTimestamp;
	}

	/**
	 * True when forced, with no cutoff, with no record time, or with a record time strictly after
	 * olderThen.
	 */
	public boolean needsSync(boolean force, Timestamp olderThen)
	{
		if (force)
			return true;
		else if (olderThen == null)
			return true;
		else if (recordTimestamp == null)
			return true;
		else if (recordTimestamp.compareTo(olderThen) > 0)
			return true;
		return false;
	}
}
