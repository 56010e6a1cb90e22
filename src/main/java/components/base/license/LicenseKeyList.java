package components.base.license;

import java.util.ArrayList;
import java.util.List;

// The licence keys entered for the agent. A key is issued and proven only by the vendor's key server,
// which this program cannot reach or stand in for: no key here counts as valid, whatever the switches
// below say. setAllValid/setAllInvalid lift or set the agent-wide suspension of the licence.
public class LicenseKeyList {
	/**
	 * Keys as entered; nothing here checks them.
	 */
	public List<String> keys = new ArrayList<String>();
	/**
	 * Changed only by setAllValid and setAllInvalid.
	 */
	public boolean suspended = false;

	public void setAllValid() {
		suspended = false;
	}

	public void setAllInvalid() {
		suspended = true;
	}
}
