/*
 * Plain data holder for one text clean-up rule: match pattern, replacement value, replace mode and
 * case handling, with manufacturer, preferred brand and hardware address fields.
 */
package components.core.device.definition;

public class CleanupPattern {
	public enum cleanFunctions {
		replaceFull,
		replaceFirst,
		replaceAll
	}
	
	public enum caseHandlings {
		none,
		upperCase,
		lowerCase
	}
	
	public String manufacturer;
	public String preferredBrand;
	public String hwAddress;
	public String pattern;
	public String match;
	public String value;
	public cleanFunctions function;
	public caseHandlings caseHandling;
}
