package components.core.interfaces;

import components.base.version.UpdateRequest;
import components.core.device.NetworkDevice;

import java.util.Date;

/**
 * Licence pool of the agent: device seats and the support period.
 */
public interface ILicenseHandler {
	/**
	 * Takes a free seat for the device and sets its hasLicense; no free seat leaves it unlicensed.
	 */
	public abstract void applyLicense(NetworkDevice device) throws Exception;

	/**
	 * Frees the seat the device held, so another device can take it.
	 */
	public abstract void removeLicense(NetworkDevice device) throws Exception;

	/**
	 * productType: 2 model set, 6 model file, 98 JRE.
	 */
	public abstract UpdateRequest buildUpdateRequest(int productType) throws Exception;

	/**
	 * True when a definition released on that date is covered by the support period.
	 */
	public abstract boolean checkReleaseDate(Date releaseDate);

	/**
	 * End of the support period that checkReleaseDate compares against.
	 */
	public abstract Date getSupportUntil();
}
