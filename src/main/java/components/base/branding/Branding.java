/*
 * Holds the brand, display names and Unix and Windows service names that the rest of the agent
 * reads as mutable static strings.
 */
package components.base.branding;

// The names the agent goes by.
public class Branding {
	public static String brand = "Fleet";
	public static String agentName = "Fleet Agent";
	public static String agentShortName = "FleetAgent";
	public static String agentNixServiceName = "fleetagent";
	public static String agentWinServiceName = "FleetAgent";
}
