package components.core.device.definition;

/**
 * A manufacturer and the brand name preferred for its devices.
 */
public class ManufacturerBrands {
	public String manufacturer;
	public String preferredBrand;

	/**
	 * Leaves manufacturer and preferredBrand null until they are set.
	 */
	public ManufacturerBrands() {
	}

	public ManufacturerBrands(String manufacturer, String preferredBrand) {
		this.manufacturer = manufacturer;
		this.preferredBrand = preferredBrand;
	}
}
