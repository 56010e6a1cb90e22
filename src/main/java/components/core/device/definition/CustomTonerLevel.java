package components.core.device.definition;

import java.util.List;

/**
 * Definition of one supply that a device reports in its own way: an oid* field replaces the standard OID,
 * a plain field gives a fixed value instead of reading one.
 */
public class CustomTonerLevel {
	/**
	 * Every field is a string, numbers included. For a pair, the oid* field is read instead of the
	 * standard OID, and the plain one is a fixed value.
	 */
	public String tonerIndex;
	public String tonerTyp;
	public String tonerColor;
	public String tonerColorIndex;
	public String isColorant;
	public String tonerDescription;
	public String tonerFillingType;
	public String tonerSupplyUnit;
	public String tonerMaxLevel;
	public String tonerLevel;
	public String oidTonerTyp;
	public String oidTonerColor;
	public String oidTonerColorIndex;
	public String oidTonerDescription;
	public String oidTonerFillingType;
	public String oidTonerSupplyUnit;
	public String oidTonerSerial;
	public String oidTonerMaxLevel;
	public String oidTonerLevel;
	public String oidTonerLevelPointer;
	/**
	 * Null when the definition gives no translation.
	 */
	public List<TonerLevelTranslation> tonerLevelTranslation;
}
