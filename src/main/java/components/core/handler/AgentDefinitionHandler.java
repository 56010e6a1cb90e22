package components.core.handler;

import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.core.device.definition.CleanupPattern;
import components.core.device.definition.DeviceDefinition;
import components.core.device.definition.DeviceDefinitionUpdater;
import components.core.device.definition.FirmwareCleanup;
import components.core.device.definition.ManufacturerCleanup;
import components.core.device.definition.ModelCleanup;
import components.core.device.definition.ModelDefinition;
import components.core.device.definition.SupplyCleanup;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.interfaces.IDefinitionHandler;

import java.io.File;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * The definition files under the definition path: the name cleaners (reloaded when their file
 * changes), the known manufacturers and the import of downloaded model files. Definition files are
 * plain unless the system property enableDefinitionCrypt is set.
 */
public class AgentDefinitionHandler implements IDefinitionHandler {
	// The manufacturer cleaner, which also names the known manufacturers: its replaceFull values.
	public static class ManufacturerNames extends ManufacturerCleanup {
		/**
		 * Only replaceFull patterns count, compared without case. manufacturer must not be null;
		 * isKnownManufacturer checks that first.
		 */
		boolean isKnown(String manufacturer) {
			for (CleanupPattern pattern : cleanupList) {
				if (pattern.function == CleanupPattern.cleanFunctions.replaceFull && manufacturer.equalsIgnoreCase(pattern.value)) {
					return true;
				}
			}
			return false;
		}
	}

	private final IAgentHandlers handlers;
	/**
	 * Read once per handler. Boolean.getBoolean is true only when the property equals "true",
	 * ignoring case.
	 */
	private final boolean enableCrypt = Boolean.getBoolean("enableDefinitionCrypt");
	private ManufacturerNames manufacturerCleaner = new ManufacturerNames();
	private ModelCleanup modelCleaner = new ModelCleanup();
	private FirmwareCleanup firmwareCleaner = new FirmwareCleanup();
	private SupplyCleanup supplyCleaner = new SupplyCleanup();

	public AgentDefinitionHandler(IAgentHandlers handlers) {
		this.handlers = handlers;
	}

	private String getDefinitionPath() {
		return handlers.getConfigHandler().getSystemConfig().getDeviceDefinitionPath();
	}

	public boolean isEnableCrypt() {
		return enableCrypt;
	}

	// Known: a manufacturer folder in the definition path or a name the manufacturer cleaner yields.
	public boolean isKnownManufacturer(String manufacturer) {
		if (StringUtils.isNullOrEmpty(manufacturer)) {
			return false;
		}
		try {
			if (getManufacturerCleaner().isKnown(manufacturer)) {
				return true;
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
		for (String folder : ModelDefinition.getKnownManufacturersAsString(handlers.getAgentId())) {
			if (folder.equalsIgnoreCase(manufacturer)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts the downloaded file folder/fileName in place: a model file under its manufacturer's
	 * folder (the defaults file at the top), a zip of model files unpacked over the definition path;
	 * an installed file of the same or a newer version is kept unless force.
	 */
	public void importModelFile(String fileName, String folder, boolean force) throws Exception {
		File source = new File(folder, fileName);
		if ("zip".equalsIgnoreCase(PathUtils.getFileExtension(source))) {
			// Unpacked next to the zip, into a folder named after it without the extension; the
			// finally removes that folder even when copying fails.
			File unpacked = new File(folder, PathUtils.getFileWithoutExtension(source));
			try {
				ZipUtils.unzipArchive(source.getPath(), unpacked.getPath(), true);
				if (force) {
					// With force, the installed counterparts are deleted first, so copyNew finds
					// no older file in the way.
					deleteInstalled(unpacked, new File(getDefinitionPath()));
				}
				DeviceDefinitionUpdater.copyNew(unpacked, new File(getDefinitionPath()), true, false, null);
			} finally {
				PathUtils.delete(unpacked.getPath(), true);
			}
			return;
		}
		DeviceDefinitionUpdater def = DeviceDefinitionUpdater.loadDefinitionFile(source, enableCrypt);
		if (def == null || StringUtils.isNullOrEmpty(def.Manufacturer) || StringUtils.isNullOrEmpty(def.Model)) {
			throw new Exception("Not a model definition file: " + source);
		}
		// Model "all" in any case goes to the defaults file at the top. Otherwise manufacturer
		// "abc" and model "m1" go to <definition path>/ABC/M1.<defaultDefinitionExt>.
		File target = "all".equalsIgnoreCase(def.Model)
				? new File(getDefinitionPath(), DeviceDefinition.defaultDefinitionFile + "." + DeviceDefinition.defaultDefinitionExt)
				: new File(getDefinitionPath() + "/" + def.Manufacturer.toUpperCase(), def.Model.toUpperCase() + "." + DeviceDefinition.defaultDefinitionExt);
		// The separator is appended so that a sibling such as "<definition path>x" fails the
		// prefix test. Names with ".." or separators that lead outside the definition path are
		// rejected.
		if (!target.getCanonicalPath().startsWith(new File(getDefinitionPath()).getCanonicalPath() + File.separator)) {
			throw new Exception("Model file outside the definition path: " + target);
		}
		target.getParentFile().mkdirs();
		if (force) {
			// With force, the installed file is removed so that copyNew has nothing to compare the
			// version against.
			target.delete();
		}
		DeviceDefinitionUpdater.copyNew(source, target, true, false, null);
	}

	// Deletes the installed files that have a counterpart under the unpacked folder.
	private static void deleteInstalled(File unpacked, File installed) {
		// listFiles returns null when unpacked is not a directory or cannot be read; nothing is
		// then deleted.
		File[] files = unpacked.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			File target = new File(installed, file.getName());
			if (file.isDirectory()) {
				// Recursion mirrors the unpacked tree. Only files are deleted; installed folders
				// stay.
				deleteInstalled(file, target);
			} else {
				target.delete();
			}
		}
	}

	public synchronized ManufacturerNames getManufacturerCleaner() throws XMLStreamException, IOException {
		// getNewestDefinition may return a new instance, so the field is reassigned on each call;
		// synchronized keeps two callers from swapping it at once.
		manufacturerCleaner = manufacturerCleaner.getNewestDefinition(getDefinitionPath() + "/manufacturercleanup.xml", ManufacturerNames.class);
		return manufacturerCleaner;
	}

	public synchronized ModelCleanup getModelCleaner() throws XMLStreamException, IOException {
		modelCleaner = modelCleaner.getNewestDefinition(handlers.getAgentId());
		return modelCleaner;
	}

	public synchronized FirmwareCleanup getFirmwareCleaner() throws XMLStreamException, IOException {
		firmwareCleaner = firmwareCleaner.getNewestDefinition(handlers.getAgentId());
		return firmwareCleaner;
	}

	public synchronized SupplyCleanup getSupplyCleaner() throws XMLStreamException, IOException {
		supplyCleaner = supplyCleaner.getNewestDefinition(handlers.getAgentId());
		return supplyCleaner;
	}
}
