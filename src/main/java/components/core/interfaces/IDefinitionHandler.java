package components.core.interfaces;

import components.core.device.definition.FirmwareCleanup;
import components.core.device.definition.ManufacturerCleanup;
import components.core.device.definition.ModelCleanup;
import components.core.device.definition.SupplyCleanup;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Device definition files: import, encryption setting and the name cleaners.
 */
public interface IDefinitionHandler {
	public abstract boolean isEnableCrypt();

	public abstract boolean isKnownManufacturer(String manufacturer);

	/**
	 * Imports a downloaded model file from the folder into the definition path.
	 */
	public abstract void importModelFile(String fileName, String folder, boolean b) throws Exception;

	/**
	 * Each cleaner getter can fail with XMLStreamException or IOException, which callers must
	 * catch or pass on.
	 */
	public abstract ManufacturerCleanup getManufacturerCleaner() throws XMLStreamException, IOException;

	public abstract ModelCleanup getModelCleaner() throws XMLStreamException, IOException;

	public abstract FirmwareCleanup getFirmwareCleaner() throws XMLStreamException, IOException;

	public abstract SupplyCleanup getSupplyCleaner() throws XMLStreamException, IOException;
}
