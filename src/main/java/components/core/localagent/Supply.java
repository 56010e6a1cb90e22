package components.core.localagent;

import java.io.Serializable;

/**
 * One supply of a printer as reported by a local agent. A type, colour or filling code of -1 is taken from
 * its name; a unit type of -1 means percent.
 */
public class Supply implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The index and code fields default to -1 when not sent.
	 */
	public int tonerIndex = -1;
	public int colorIndex = -1;
	public boolean isColorant;
	public String tonerDescription;
	public int tonerType = -1;
	public String tonerTypeName;
	public int tonerColor = -1;
	public String tonerColorName;
	public int tonerFillingType = -1;
	public String tonerFillingTypeName;
	public int tonerUnitType = -1;
	/**
	 * Both levels start at -99999, which keeps a value that was not sent apart from 0 and -1.
	 */
	public int tonerMaxLevel = -99999;
	public int tonerLevel = -99999;
}
