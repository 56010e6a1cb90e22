package components.core.handler;

import components.base.utils.RuntimeUtils;
import components.base.version.UpdateRequest;
import components.core.device.NetworkDevice;
import components.core.device.definition.DeviceDefinition;
import components.core.device.definition.DeviceDefinitionUpdater;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceList;
import components.core.interfaces.IAgentHandlers;
import components.core.interfaces.ILicenseHandler;

import java.io.File;
import java.util.Date;

/**
 * The licence pool of AgentConfig.licenses. Seats and the support period come only with keys that
 * the vendor's key server issued; no key in LicenseKeyList counts as valid here, so the pool has no
 * seat and no support period: the licence check stays in force, and no key, setting or class may pass it.
 */
public class AgentLicenseHandler implements ILicenseHandler {
	private final IAgentHandlers handlers;

	public AgentLicenseHandler(IAgentHandlers handlers) {
		this.handlers = handlers;
	}

	// Seats of the valid keys: none.
	private int getSeats() {
		return 0;
	}

	/**
	 * This counts licensed managed devices under the list's read lock. The lock is released in
	 * finally even if the iteration throws.
	 */
	private int getUsedSeats() throws Exception {
		int used = 0;
		DeviceList devices = handlers.getDeviceHandler().getManagedDevices();
		devices.getReadLock();
		try {
			for (NetworkDevice device : devices) {
				if (device.hasLicense) {
					used++;
				}
			}
		} finally {
			devices.releaseReadLock();
		}
		return used;
	}

	/**
	 * Synchronized, so counting seats and granting one are never interleaved for two devices. With
	 * no seats, used < 0 never holds, so every device needing a licence gets the NoLicense flag.
	 */
	public synchronized void applyLicense(NetworkDevice device) throws Exception {
		if (device.hasLicense || !device.needsLicense()) {
			return;
		}
		if (getUsedSeats() < getSeats()) {
			device.hasLicense = true;
			device.trackingWarningFlags &= ~TrackingWarningFlags.NoLicense.getValue();
		} else {
			device.trackingWarningFlags |= TrackingWarningFlags.NoLicense.getValue();
		}
	}

	public synchronized void removeLicense(NetworkDevice device) throws Exception {
		device.hasLicense = false;
		// The flag is cleared together with the licence, so a device without a licence does not
		// stay marked as waiting for a seat.
		device.trackingWarningFlags &= ~TrackingWarningFlags.NoLicense.getValue();
	}

	// productId: the product type; version: JRE for 98, installed definition set for 2, else the agent's
	public UpdateRequest buildUpdateRequest(int productType) throws Exception {
		UpdateRequest request = new UpdateRequest();
		// The id is the decimal product type, so 98 becomes "98".
		request.productId = String.valueOf(productType);
		if (productType == 98) {
			request.productMainVersion = RuntimeUtils.getInstance().javaVersion;
		} else if (productType == 2) {
			File defaults = new File(handlers.getConfigHandler().getSystemConfig().getDeviceDefinitionPath(), DeviceDefinition.defaultDefinitionFile + "." + DeviceDefinition.defaultDefinitionExt);
			DeviceDefinitionUpdater def = DeviceDefinitionUpdater.loadDefinitionFile(defaults, handlers.getDefinitionHandler().isEnableCrypt());
			// The version stays null when the definition file does not load. It also stays null
			// for other types when no package is known.
			request.productMainVersion = def != null ? def.Version : null;
		} else if (!RuntimeUtils.getInstance().packages.isEmpty()) {
			request.productMainVersion = RuntimeUtils.getInstance().packages.get(0).implementationVersion;
		}
		return request;
	}

	// A definition is covered when released within the support period; without one nothing is.
	public boolean checkReleaseDate(Date releaseDate) {
		Date supportUntil = getSupportUntil();
		// A release on the last support day counts as covered. An unknown release date is covered
		// whenever a period exists. With getSupportUntil null, the result is always false.
		return supportUntil != null && (releaseDate == null || !releaseDate.after(supportUntil));
	}

	public Date getSupportUntil() {
		return null;
	}
}
