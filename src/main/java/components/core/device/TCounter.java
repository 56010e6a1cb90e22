/*
 * Defines one named counter and binds it to a field of a TCounterRow. counterField names the row
 * property that setRowValue, setValue and getRowValue reach through BeanUtils reflection.
 * recordTimestamp and needsSync follow the same sync rule as SupplyPart, without a change list.
 * updateCounterDate stamps counterDate with the current time.
 */
package components.core.device;

import components.base.utils.BeanUtils;
import components.common.mapper.StoreMapper;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class TCounter implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	public int					counterId;
	public int					originId			= 0;
	public String				counterName;
	public String				counterOid;
	public String				counterField;
	/**
	 * Starts at -99999 and changes only when assigned or read from a row by setValue.
	 */
	public long					counterValue		= -99999;
	public boolean				deleted;
	@XmlJavaTypeAdapter(components.base.mapper.TimestampAdapter.class)
	public Timestamp			counterDate;
	@XmlJavaTypeAdapter(components.base.mapper.TimestampAdapter.class)
	public Timestamp			recordTimestamp;

	public void updateCounterDate()
	{
		counterDate = new Timestamp( new Date().getTime() );
	}

	public void updateTimestamp()
	{
		recordTimestamp = new Timestamp( new Date().getTime() );
	}

	public void updateMaxTimestamp(Timestamp timestamp)
	{
		// Keeps the later time. recordTimestamp must already be set, because before is called on
		// it.
		if (this.recordTimestamp.before( timestamp )) this.recordTimestamp = timestamp;
	}

	/**
	 * Returns true for a forced sync, a missing time on either side, or a record newer than the
	 * reference. Otherwise it returns false.
	 */
	public boolean needsSync(boolean doSync, Timestamp timestamp)
	{
		if (doSync) return true;
		if (timestamp == null) return true;
		if (recordTimestamp == null) return true;
		if (recordTimestamp.compareTo( timestamp ) > 0) return true;
		return false;
	}

	/**
	 * Writes value into the row property whose name is held in counterField.
	 */
	public void setRowValue(TCounterRow row, long value) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException
	{
		BeanUtils.setProperty( row, this.counterField, value );
	}

	public void setValue(TCounterRow row) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException
	{
		// The property is cast to Long, so the named row field must hold a Long. A null would
		// throw when unboxed into counterValue.
		this.counterValue = (Long) BeanUtils.getProperty( row, this.counterField );
	}

	public long getRowValue(TCounterRow row) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException
	{
		return (Long) BeanUtils.getProperty( row, this.counterField );
	}

	/**
	 * Copies only counterName and counterField. Id, value, dates and the deleted flag keep their
	 * defaults, so counterValue is -99999 again.
	 */
	public TCounter smallClone()
	{
		TCounter clone = new TCounter();
		clone.counterName = this.counterName;
		clone.counterField = this.counterField;
		return clone;
	}

}
