package components.core.history;

import components.base.mapper.TimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One row of a supply level history: the level read at a page count and time.
 */
@XmlRootElement
public class TonerLevelHistory {
	public String tonerDescription;
	public int tonerColor;
	public long levelLifecount;
	public int tonerLevel;
	public int tonerMaxLevel;
	public int supplyPagesReach;
	/**
	 * Both timestamps are mapped through TimestampAdapter rather than JAXB's default handling.
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp tonerLevelDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp tonerLevelCheckDate;
}
