package components.core.device.definition;

/**
 * Definition entry telling how a device counts A3 pages: the value read from oid is compared with
 * a3CounterDoubleInt / a3CounterSingleInt (-99999 = not set).
 */
public class A3CounterMode {
	public String oid;
	/**
	 * -99999 marks a value as not set, so a real device value must differ from it.
	 */
	public int a3CounterDoubleInt = -99999;
	public int a3CounterSingleInt = -99999;
	// with double counting, take the totals from their own OIDs
	public boolean forceTotalOids = false;
}
