/*
 * Stored record of an IPv4 address range inside a group, given either as one "from-to" string or
 * as two addresses, each trimmed of surrounding whitespace. The range object used for membership
 * tests is built from those strings on first use and cached. recordTimestamp is kept out of JSON.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;
import components.common.net.IPRange;
import components.common.net.IPv4Range;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class IpRange extends ReadWriteLockObject
{
	/**
	 * Built once by getRange and not rebuilt if fromIp or toIp change later.
	 */
	@JsonIgnore private IPRange ipRange = null;
	public String groupId;
	public String rangeId;
	public String fromIp;
	public String toIp;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	@JsonIgnore
	public Timestamp recordTimestamp;

	public IpRange()
	{
	}

	public IpRange(String range)
	{
		String[] split = range.split("-");
		fromIp = split[0];
		toIp = split[1];
		fromIp = fromIp.trim();
		toIp = toIp.trim();
	}

	public IpRange(String fromIp, String toIp)
	{
		this.fromIp = fromIp;
		this.toIp = toIp;
		this.fromIp = this.fromIp.trim();
		this.toIp = this.toIp.trim();
	}

	@XmlTransient
	public IPRange getRange()
	{
		if (ipRange == null)
			ipRange = new IPv4Range(fromIp, toIp);
		return ipRange;
	}

	public boolean isInRange(String ip)
	{
		return getRange().contains(ip);
	}

	public void updateTimestamp()
	{
		recordTimestamp = new Timestamp((new Date()).getTime());
	}

	public void updateMaxTimestamp(Timestamp otherTimestamp)
	{
		// recordTimestamp must already be set, or this throws.
		if (recordTimestamp.before(otherTimestamp))
			recordTimestamp = otherTimestamp;
	}
}
