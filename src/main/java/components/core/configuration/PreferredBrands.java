/*
 * Keeps a list of manufacturer-to-preferred-brand mappings, seeded with one entry when
 * constructed. The preferred brands can be read back as one semicolon-terminated string.
 */
package components.core.configuration;

import components.common.configuration.ConfigBase;
import components.core.device.definition.ManufacturerBrands;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PreferredBrands extends ConfigBase{
	
	@Override
	protected int currentVersion() {
		return 0;
	}
	
	/**
	 * This public list is mutable, and callers may change it directly.
	 */
	public List<ManufacturerBrands> manufacturers=new ArrayList<ManufacturerBrands>();
	
	public PreferredBrands() {
		ManufacturerBrands brand1=new ManufacturerBrands("Konica Minolta","DEVELOP");
		manufacturers.add(brand1);
	}
	
	
	/**
	 * Every preferred brand is followed by a semicolon, including the last one. For example,
	 * brands A and B give "A;B;", and an empty list gives "".
	 */
	public String getPreffered() {
		String preffereds="";
		for (ManufacturerBrands manufatcurerBrands : manufacturers) {
			preffereds+=manufatcurerBrands.preferredBrand+";";
		}
		return preffereds;
	}

	

}
