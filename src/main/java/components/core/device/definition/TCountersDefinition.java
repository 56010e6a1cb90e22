/*
 * Reads and writes a counter definition (maker, model, version attributes and a list of tCounter
 * elements) as XML in a ".scec" file under a configuration's device definition path, optionally
 * through AES streams keyed with the definition key. A file-based load records the file name and
 * its last-modified time on the result, which needsReload later compares against the disk, and the
 * one-argument-style save writes back to that same name. The name lookups turn a device or a
 * maker/model pair into a relative name such as "MAKER/MODEL 5", trying shorter model prefixes and
 * then the maker's GENERIC file, and give "" when nothing matches.
 */
package components.core.device.definition;

import components.base.cipher.AESFile;
import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.common.objects.KeyHolder;
import components.core.device.NetworkDevice;
import components.core.device.TCounter;
import components.core.manager.AgentManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Class holding definition for tCounters.
 */
@XmlRootElement
public class TCountersDefinition {

	/**
	 * Relative name without extension, such as "MAKER/ABC 4000"; set only by the file-based load
	 * and left out of the XML.
	 */
	@XmlTransient
	public String definitionFile;

	/**
	 * Last-modified time of the file when it was loaded; null for stream-loaded definitions or a
	 * missing file, which makes needsReload return true.
	 */
	@XmlTransient
	public Date definitionFileDate;

	/**
	 * Static, so changing it alters the path built by every load, save and lookup in this class.
	 */
	@XmlTransient
	public static String defaultDefinitionExt = "scec";

	@XmlAttribute(name="Manufacturer")
	public String Manufacturer;

	@XmlAttribute(name="Model")
	public String Model;

	@XmlAttribute(name="Verified")
	public String Verified;

	@XmlAttribute(name="Version")
	public String Version;

	/**
	 * Kept as "2.0" when the XML carries no AgentVersion attribute, since unmarshalling only
	 * overwrites attributes that are present.
	 */
	@XmlAttribute(name="AgentVersion")
	public String AgentVersion = "2.0";

	@XmlElement(name="tCounter")
	public List<TCounter> tCounters = new ArrayList<TCounter>();

	/**
	 * Path is <deviceDefinitionPath>/<definitionFile>.scec; the stream is decrypted when asked,
	 * unmarshalled, and then stamped with its name and file time for later reload checks.
	 */
	public static TCountersDefinition loadDefinition(String definitionFile, boolean encrypted, String configName) throws Exception
	{
		TCountersDefinition definition = null;
		InputStream is = null;
		InputStream innerStream = new FileInputStream(AgentManager.getInstance().getConfigHandler(configName).getSystemConfig().getDeviceDefinitionPath() + "/" + definitionFile + "." + defaultDefinitionExt);
		if(encrypted)
		{
			is = AESFile.decryptInputStream(innerStream, KeyHolder.getDefinitionKey());
		}
		else
		{
			is = innerStream;
		}

		definition = XMLMapper.fromXMLStream(is, TCountersDefinition.class);

		definition.definitionFile = definitionFile;
		// Read from the file system after parsing rather than from the open stream.
		definition.definitionFileDate = getDefinitionFileTime(definition.definitionFile, configName);

		is.close();
		innerStream.close();

		return definition;
	}

	/**
	 * Leaves definitionFile and definitionFileDate null, so needsReload reports true and the
	 * no-name save has no target name; the caller's stream is closed here.
	 */
	public static TCountersDefinition loadDefinition(InputStream is, boolean encrypted) throws Exception
	{
		TCountersDefinition definition = null;
		InputStream inputStream = null;
		if(encrypted)
		{
			inputStream = AESFile.decryptInputStream(is, KeyHolder.getDefinitionKey());
		}
		else
		{
			inputStream = is;
		}

		definition = XMLMapper.fromXMLStream(inputStream, TCountersDefinition.class);

		inputStream.close();
		is.close();

		return definition;
	}

	/**
	 * Any difference in milliseconds counts, older or newer: a file loaded at 1000 ms and now
	 * stamped 900 ms still needs a reload, as does a file that has since been deleted.
	 */
	public boolean needsReload(String definitionName, String configName)
	{
		if(definitionFileDate == null)
		{
			return true;
		}

		if(getDefinitionFileTime(definitionName, configName) == null)
		{
			return true;
		}

		if(definitionFileDate.getTime() != getDefinitionFileTime(definitionName, configName).getTime())
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns null when the file does not exist, which callers treat as "reload".
	 */
	protected static Date getDefinitionFileTime(String definitionName, String configName)
	{
		Date time = null;

		File f = new File(AgentManager.getInstance().getConfigHandler(configName).getSystemConfig().getDeviceDefinitionPath() + "/" + definitionName + "." + defaultDefinitionExt);
		if(f.exists())
		{
			time = new Date(f.lastModified());
		}

		return time;
	}

	/**
	 * Relies on definitionFile set by the file-based load.
	 */
	public void saveDefinition(boolean encrypted, String configName) throws Exception
	{
			saveDefinition(this.definitionFile, encrypted, configName);
	}

	/**
	 * Creates or overwrites the file at the same path scheme the loader reads.
	 */
	public void saveDefinition(String definitionName, boolean encrypted, String configName) throws Exception
	{
		OutputStream os = null;
		OutputStream innerStream = new FileOutputStream(AgentManager.getInstance().getConfigHandler(configName).getSystemConfig().getDeviceDefinitionPath() + "/" + definitionName + "." + defaultDefinitionExt);
		if(encrypted)
		{
			os = AESFile.encryptOutputStream(innerStream, KeyHolder.getDefinitionKey());
		}
		else
		{
			os = innerStream;
		}

		XMLMapper.toXMLStream(this, os);

		// The outer stream is closed before the file stream so a wrapping stream can write its
		// remaining bytes first.
		os.close();
		innerStream.close();
	}

	/**
	 * Try to find the definition file with device definition path and manufacturer and model stored with device.
	 * Returns an empty string if the definition file set for the device does not exist.
	 */
	public static String getDefinitionFileName(NetworkDevice device, String configName)
	{
		// No printDevice or a setting of "auto" means guessing from maker and model; an explicit
		// file name that is not on disk yields "" here, with no fallback to guessing.
		String definitionFile = "";
		String manufacturer = device.manufacturer.toUpperCase();
		String model = device.model.toUpperCase();

		if(device.printDevice == null)
		{
			definitionFile = guessDefinitionFile(manufacturer, model, configName);
		}
		else if(device.printDevice.deviceDefinitionFile.equals("auto"))
		{
			definitionFile = guessDefinitionFile(manufacturer, model, configName);
		}
		else
		{
			// An explicit name is used as a relative path under the definition directory and
			// upper-cased before the existence check.
			definitionFile = device.printDevice.deviceDefinitionFile.toUpperCase();
			//Check if definitionFile exists, if not return an empty name.
			String deviceDefinitionPath = AgentManager.getInstance().getConfigHandler(configName).getSystemConfig().getDeviceDefinitionPath();
			File f = new File(deviceDefinitionPath + "/" + definitionFile + "." + defaultDefinitionExt);
			if(!f.exists())
			{
				definitionFile = "";
			}
		}

		return definitionFile;
	}

	/**
	 * Try to find the definition file in the definition path with given manufacturer and model name.
	 * Detection order is always definition for device, if nothing use auto(uses model name), if nothing use the manufacturer's GENERIC definition file.
	 */
	public static String getDefinitionFileName(String manufacturer, String model, NetworkDevice device, String configName)
	{
		// Same choice as the device-only overload, but a missing explicit file falls back to
		// guessing; maker and model are taken as given, and guessDefinitionFile upper-cases them.
		String definitionFile = "";
		String manufacturerName = manufacturer;
		String modelName = model;

		if(device.printDevice == null)
		{
			definitionFile = guessDefinitionFile(manufacturerName, modelName, configName);
		}
		else if(device.printDevice.deviceDefinitionFile.equals("auto"))
		{
			definitionFile = guessDefinitionFile(manufacturerName, modelName, configName);
		}
		else
		{
			definitionFile = device.printDevice.deviceDefinitionFile.toUpperCase();
			//Check if definitionFile exists, if not find new file.
			String deviceDefinitionPath = AgentManager.getInstance().getConfigHandler(configName).getSystemConfig().getDeviceDefinitionPath();			
			File f = new File(deviceDefinitionPath + "/" + definitionFile + "." + defaultDefinitionExt);
			if(!f.exists())
			{
				definitionFile = guessDefinitionFile(manufacturerName, modelName, configName);
			}
		}

		return definitionFile;
	}

	/**
	 * Try to find the definition file in the definition path with given manufacturer and model name.
	 * Detection order is model name first, if nothing use the manufacturer's GENERIC definition file.
	 */
	public static String getDefinitionFileName(String manufacturer, String model, String configName)
	{
		// Guesses only, ignoring any per-device file setting.
		String definitionFile = "";
		String manufacturerName = manufacturer.toUpperCase();
		String modelName = model.toUpperCase();

		definitionFile = guessDefinitionFile(manufacturerName, modelName, configName);

		return definitionFile;
	}

	protected static String guessDefinitionFile(String manufacturer, String model, String configName)
	{
		// Model "abc 4000 plus" for maker "maker" tries MAKER/ABC 4000 PLUS.scec, then MAKER/ABC
		// 4000.scec, then MAKER/ABC.scec, and returns the first found, e.g. "MAKER/ABC 4000"; a
		// null or empty model skips straight to MAKER/GENERIC.scec.
		String definitionFile = "";

		String deviceDefinitionPath = AgentManager.getInstance().getConfigHandler(configName).getSystemConfig().getDeviceDefinitionPath() + "/" + manufacturer.toUpperCase();

		if(! StringUtils.isNullOrEmpty(model))
		{
			// Try the longest model name prefix first, dropping one word at a time
			String modelNameParts[] = model.toUpperCase().split("\\s");
			for(int i = (modelNameParts.length - 1); i >= 0; i--)
			{
				String modelFileName = "";
				for(int s = 0; s <= i; s++)
				{
					modelFileName = modelFileName + modelNameParts[s] + " ";
				}
				// Removes the space appended after the last word.
				modelFileName = modelFileName.trim();

				File definitionFileModel = new File(deviceDefinitionPath + "/" + modelFileName + "." + defaultDefinitionExt);
				if(definitionFileModel.exists())
				{
					// Returned as "MAKER/model" without extension, the form loadDefinition and
					// getDefinitionFileTime add the path and ".scec" to.
					return (manufacturer.toUpperCase() + "/" + modelFileName);
				}
			}
		}

		File definitionFileDefault = new File(deviceDefinitionPath + "/" + "GENERIC" + "." + defaultDefinitionExt);
		if(definitionFileDefault.exists())
		{
			return (manufacturer.toUpperCase() + "/" + "GENERIC");
		}

		// Empty when neither a model file nor GENERIC exists.
		return definitionFile;
	}
}
