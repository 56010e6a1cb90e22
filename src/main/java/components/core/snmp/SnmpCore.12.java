package components.core.snmp;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.configuration.SnmpSetting;
import components.core.device.NetworkDevice;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.TrackingWarningFlags;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;
import components.snmp.MibException;
import components.snmp.MibTranslator;
import components.snmp.SnmpAPI;
import components.snmp.SnmpConfiguration;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import components.snmp.SnmpVersionEnum;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

public class SnmpCore
{
	public boolean finalized = false;
	private Logger snmpLog = null;
	private MibTranslator mibTranslator = null;
	private DeviceDefinition defaultDefinition = null;
	private SnmpConfiguration defaultConfig = null;

	private SnmpAPI snmpAPI;

	public boolean setSNMPOperator(NetworkDevice device,SnmpRequest request) throws UnknownHostException,SnmpException,Exception
	{
		boolean doClose=false;

		boolean status = true;

		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		if (device.snmpDebug)
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		try
		{
			// A session is opened here only when the caller passed none, and it is closed in
			// finally only in that case. A session the caller passed in stays open.
			if (request==null)
			{
				request = getNewRequest(device);
				doClose=true;
			}

			DeviceDefinition def = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

			request.resetOIDs();

			request.addOIDValueByte(def.oidPrtCurrentOperator.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*",""),device.printDevice.operator.getBytes(device.printDevice.encoding),"STRING");

			SnmpResult result = snmpAPI.snmpSet(request);

			// Retry with umlauts substituted if the device rejected the raw bytes
			if (result.getErrorCode() == 10)
			{
				request.resetOIDs();

				String opValue = StringUtils.substituteUmlauts(device.printDevice.operator);

				request.addOIDValue(def.oidPrtCurrentOperator.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*",""), opValue, "STRING");

				result = snmpAPI.snmpSet(request);
			}

			if (!StringUtils.isNullOrEmpty(result.getError()))
			{
				// Error code 17 or a missing MIB object is thrown with the flag set to true; all
				// other errors use false, so callers can treat them differently.
				if (result.getErrorCode() == 17 || result.getError().contains("There is no such object in this MIB"))
				{
					throw new SnmpException("SNMPOperator -> " + result.getError(),true);
				}

				throw new SnmpException("SNMPOperator -> " + result.getError(),false);
			}
		}
		finally
		{
			if (request!=null&&doClose)
				request.closeSession();
		}

		return status;
	}

	public boolean setSNMPHostname(NetworkDevice device,SnmpRequest request)throws UnknownHostException,SnmpException,Exception
	{
		boolean doClose=false;
		boolean status = true;

		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		if (device.snmpDebug)
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		try
		{
			if (request==null)
			{
				request = getNewRequest(device);
				doClose=true;
			}

			DeviceDefinition def = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

			request.resetOIDs();

			request.addOIDValue(def.oidDeviceHostname.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*",""), device.name, "STRING");

			// The set result is not checked, so this method returns true even when the device
			// rejects the set.
			snmpAPI.snmpSet(request);

		}
		finally
		{
			if (request!=null&&doClose)
				request.closeSession();
		}

		return status;
	}

	public SnmpRequest getNewRequest(NetworkDevice device)throws UnknownHostException,SnmpException
	{
		return getNewRequest(device, device.getSnmpSetting());
	}

	public SnmpRequest getNewValidatedRequest(NetworkDevice device, SnmpConfiguration config) throws Exception
	{
		SnmpRequest request = null;

		request = getNewRequest(device, config);

		// Check if the device is reachable using the new request we have
		// If it fails, and the request was V2c_V1 switch it back to V1 and try again
		if (!checkDeviceIsReachable(device, request, request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue(),0))
		{
			if (request.getConfig().getVersion() == SnmpVersionEnum.V2c_V1.getValue())
			{
				// The setting is copied so switching to V1 does not change the caller's shared
				// configuration. This cast assumes every request config is a SnmpSetting.
				SnmpSetting newConf = new SnmpSetting((SnmpSetting)request.getConfig());
				newConf.setVersion(SnmpVersionEnum.V1.getValue());

				// The failed session is closed before a new one replaces it, so it is not leaked.
				if (request != null) request.closeSession();

				request = getNewRequest(device, newConf);
				if (!checkDeviceIsReachable(device,request,true,0))
				{
					return null;
				}
			}
			else
			{
				return null;
			}
		}

		// The phase-2 timeout is applied only after reachability passes, so the reachability check
		// runs with the normal timeout.
		if (((SnmpSetting)request.getConfig()).isUsePhase2Timeout())
		{
			// Set Phase2 Timeout
			request.setTimeout(((SnmpSetting)request.getConfig()).getSnmpPhase2Timeout());
		}

		// Validate the device if MAC validation on tracking is enabled
		if (AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSnmpConfig().isValidateMacOnTrack())
		{
			// With MAC validation on, a reachable device that fails validation is treated the same
			// as an unreachable one.
			if (!validateDevice(device,request))
			{
				return null;
			}
		}

		return request;
	}

	public SnmpRequest getNewRequest(NetworkDevice device, SnmpConfiguration config)throws UnknownHostException,SnmpException
	{
		SnmpRequest request = null;

		// A null config falls back to defaultConfig, which is set only by initSnmpAPI.
		if (config==null)
		{
			request = snmpAPI.getNewRequestInstance(defaultConfig);
		}
		else
		{
			request = snmpAPI.getNewRequestInstance(config);
		}

		request.setTarget(NetworkManager.getInstance().getUpdatedIp(device).getHostAddress());
		request.setEnableDebug(device.snmpDebug);

		request.setBroadcast(false);

		// Read overloads open the session with false; the write overloads below pass true.
		request.openSession(false);

		return request;
	}

	public SnmpRequest getNewValidatedRequest(String ip, SnmpConfiguration config) throws Exception
	{
		SnmpRequest request = null;

		request = getNewRequest(ip, config);

		// Check if the device is reachable using the new request we have
		// If it fails, and the request was V2c_V1 switch it back to V1 and try again
		if (!checkIpIsReachable(ip,request,request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue()))
		{
			if (request.getConfig().getVersion() == SnmpVersionEnum.V2c_V1.getValue())
			{
				SnmpSetting newConf = new SnmpSetting((SnmpSetting)request.getConfig());
				newConf.setVersion(SnmpVersionEnum.V1.getValue());

				if (request != null) request.closeSession();
				request = getNewRequest(ip, newConf);
				if (!checkIpIsReachable(ip,request,true))
				{
					return null;
				}

			}
			else
			{
				return null;
			}
		}

		if (((SnmpSetting)request.getConfig()).isUsePhase2Timeout())
		{
			// Set Phase2 Timeout
			request.setTimeout(((SnmpSetting)request.getConfig()).getSnmpPhase2Timeout());
		}

		return request;
	}

	public SnmpRequest getNewRequest(String ip, SnmpConfiguration config)throws UnknownHostException, SnmpException
	{
		SnmpRequest request = null;

		if (config==null)
		{
			request = snmpAPI.getNewRequestInstance(defaultConfig);
		}
		else
		{
			request = snmpAPI.getNewRequestInstance(config);
		}

		// Resolves host names as well as literal addresses and throws UnknownHostException when
		// the name cannot be resolved.
		InetAddress targetIp = InetAddress.getByName(ip);

		request.setTarget(targetIp.getHostAddress());

		request.setBroadcast(false);
		request.openSession(false);

		return request;
	}

	public SnmpRequest getNewRequest(String ip)throws UnknownHostException,SnmpException
	{
		return getNewRequest(ip, null);
	}

	public SnmpRequest getNewWriteRequest(NetworkDevice device)throws UnknownHostException,SnmpException
	{
		return getNewWriteRequest(device,device.getSnmpSetting());
	}

	public SnmpRequest getNewWriteRequest(NetworkDevice device,SnmpConfiguration config)throws UnknownHostException,SnmpException
	{
		SnmpRequest request = null;

		if (config==null)
		{
			request = snmpAPI.getNewRequestInstance(defaultConfig);
		}
		else
		{
			request = snmpAPI.getNewRequestInstance(config);
		}

		request.setTarget(NetworkManager.getInstance().getUpdatedIp(device).getHostAddress());
		request.setEnableDebug(device.snmpDebug);

		request.setBroadcast(false);
		request.openSession(true);

		return request;
	}

	public SnmpRequest getNewWriteRequest(String ip, SnmpConfiguration config)throws UnknownHostException, SnmpException
	{
		SnmpRequest request = null;

		if (config==null)
		{
			request = snmpAPI.getNewRequestInstance(defaultConfig);
		}
		else
		{
			request = snmpAPI.getNewRequestInstance(config);
		}

		InetAddress targetIp = InetAddress.getByName(ip);

		request.setTarget(targetIp.getHostAddress());

		request.setBroadcast(false);
		request.openSession(true);

		return request;
	}


	public SnmpRequest getNewWriteRequest(String ip)throws UnknownHostException,SnmpException
	{
		return getNewWriteRequest(ip, null);
	}

	private void loadDefaultDefinition() throws Exception
	{
		defaultDefinition = DeviceDefinition.loadDefaultDefinition(AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).isEnableCrypt(), ConfigManager.getCurrentConfig().getAgentId());
	}

	private void initSnmpAPI(boolean throwError) throws IOException,MibException,SnmpException
	{
		mibTranslator = MibTranslator.getNewInstance(ConfigManager.getCurrentConfig().getSystemConfig().getPublicMibFilePath());

		for (String mibFile : ConfigManager.getCurrentConfig().getMibConfig().getMibFiles())
		{
			mibTranslator.loadMibFile(mibFile);
		}

		String implementation = "v1";

		if (!StringUtils.isNullOrEmpty(ConfigManager.getCurrentConfig().getSnmpConfig().getSnmpImplementation()))
		{
			implementation = ConfigManager.getCurrentConfig().getSnmpConfig().getSnmpImplementation();
		}
		try
		{
			snmpAPI = SnmpAPI.getNewInstance(mibTranslator,implementation,throwError);
		}

		// Thrown if the implementation's class version is not supported by the running JVM
		catch(UnsupportedClassVersionError e)
		{
			// Fallback to v1 version if the current version failed
			String fallback = "v1";

			// If v1 was the failing version, try v2 otherwise
			if (implementation.equalsIgnoreCase("v1"))
				fallback = "v2";

			// Log the incident and the fallback that will be used
			LogHandler.getHandler(LogManager.logger).getLog().warning("Failed to initialize snmp implemenation: " + implementation + " Trying fallback version: " + fallback);

			// Try to load the fallback version
			snmpAPI = SnmpAPI.getNewInstance(mibTranslator, fallback,throwError);
		}

		snmpAPI.setLog(this.snmpLog);

		// Init the defaultConfig for use where there is no config specified
		defaultConfig = ConfigManager.getCurrentConfig().getSnmpConfig().getDefaultSetting();

		finalized = false;
	}

	/**
	 * Returns -1 when no manufacturer can be found, 2 for DEVELOP, which needs extended model
	 * detection, and 0 otherwise. The manufacturer warning flag is set or cleared to match.
	 */
	private int parseManufacturer(NetworkDevice device) throws XMLStreamException,IOException
	{
		String manufacturer = "";

		int manufacturerStatus = 0;

		if (!StringUtils.isNullOrEmpty(device.sysDescription))
		{
			String parseString = device.sysDescription;

			// A leading "Linux" is stripped before cleaning. If nothing remains, a single space is
			// passed so the cleaner never gets an empty string.
			if (parseString.startsWith("Linux"))
				parseString = parseString.replaceFirst("Linux", "");

			if (StringUtils.isNullOrEmpty(parseString))
				parseString = " ";

			manufacturer = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getManufacturerCleaner().clean(parseString, ConfigManager.getCurrentConfig().getPreferredBrands().getPreffered()).trim() ;

			// deviceDescription is tried only when sysDescription gives an unknown manufacturer.
			if (!AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).isKnownManufacturer(manufacturer))
			{
				if (!StringUtils.isNullOrEmpty(device.deviceDescription))
				{
					parseString = device.deviceDescription;

					manufacturer = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getManufacturerCleaner().clean(parseString, ConfigManager.getCurrentConfig().getPreferredBrands().getPreffered()).trim();
				}

			}
		}
		else if (!StringUtils.isNullOrEmpty(device.deviceDescription))
		{
			snmpLog.warning(String.format("Empty SysDescription detected for Device: %s/%s. Parsing manufacturer/model may fail!!!", device.name, device.ipAddress));

			String parseString = device.deviceDescription;

			manufacturer = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getManufacturerCleaner().clean(parseString, ConfigManager.getCurrentConfig().getPreferredBrands().getPreffered()).trim() ;
		}

		// A configured manufacturer override always wins over the parsed value.
		if (!StringUtils.isNullOrEmpty(device.cmanufacturer))
			manufacturer = device.cmanufacturer;

		if (manufacturer.equals(""))
		{
			device.manufacturer = "not parsable";
			device.trackingWarningFlags |= TrackingWarningFlags.Manufacturer.getValue();
			snmpLog.warning(String.format("Device manufacturer not parsable for Device: %s/%s", device.name, device.ipAddress));
			manufacturerStatus = -1;
		}
		else
		{
			device.trackingWarningFlags &= ~TrackingWarningFlags.Manufacturer.getValue();
			device.manufacturer = manufacturer;

			// DEVELOP devices need extended detection
			if (manufacturer.equalsIgnoreCase("DEVELOP"))
			{
				manufacturerStatus = 2;
			}
		}

		return manufacturerStatus;
	}

	/**
	 * Uses model only when extendedDetect is 0; otherwise it parses deviceDescription. With
	 * extendedDetect above 0 and a null deviceDescription, the replaceAll call below would throw.
	 */
	private boolean parseModel(NetworkDevice device, String model, String deviceDescription, int extendedDetect) throws XMLStreamException,IOException
	{
		if (!StringUtils.isNullOrEmpty(model) && extendedDetect == 0)
		{
			device.model = model.replaceAll("\\/P", "").replaceAll("\\\\", "_").replaceAll("\\/", "_").trim();
			// The manufacturer is used as a regex, so regex metacharacters in its name change what
			// gets removed.
			device.model = device.model.replaceAll("(?i)" + device.manufacturer, "").trim();
			device.model = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getModelCleaner().clean(device.model, device.manufacturer).trim();

			// Clear the model warning flag
			device.trackingWarningFlags &= ~TrackingWarningFlags.Model.getValue();
			snmpLog.fine("Model Parsed for Device: " + device.ipAddress + " as " + device.model);

			if (!StringUtils.isNullOrEmpty(device.cmodel))
			{
				device.model = device.cmodel;
			}

			return true;
		}
		// One last chance, try and pull the model from the deviceDescription
		else if (!StringUtils.isNullOrEmpty(deviceDescription) || extendedDetect > 0)
		{
			device.model = deviceDescription.replaceAll("\\/P", "").replaceAll("\\\\", "_").replaceAll("\\/", "_").trim();
			device.model = device.model.replaceAll("(?i)" + device.manufacturer, "").trim();
			device.model = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getModelCleaner().clean(device.model, device.manufacturer).trim();

			device.trackingWarningFlags &= ~TrackingWarningFlags.Model.getValue();
			snmpLog.fine("Model Parsed for Device: " + device.ipAddress + " as " + device.model);

			if (!StringUtils.isNullOrEmpty(device.cmodel))
			{
				device.model = device.cmodel;
			}

			return true;
		}
		else
		{
			device.model = "not parsable";
			device.trackingWarningFlags |= TrackingWarningFlags.Model.getValue();
			snmpLog.warning(String.format("Device model: %s not parsable for Device: %s/%s", model, device.name, device.ipAddress));

			// A configured model override still makes parsing count as successful, even though the
			// warning flag stays set.
			if (!StringUtils.isNullOrEmpty(device.cmodel))
			{
				device.model = device.cmodel;
				return true;
			}

			return false;
		}
	}

	public List<OidPair> doWalk(NetworkDevice device, SnmpRequest request, String rootOid, List<SnmpPDU> extraWalks, List<SnmpPDU> directGets) throws UnknownHostException,SnmpException,Exception
	{
		boolean doClose=false;

		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		if (device.snmpDebug)
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		try
		{
			if (request==null)
			{
				request = getNewRequest(device);
				doClose=true;
			}

			return doWalk(device.ipAddress, request, rootOid, extraWalks, directGets);
		}
		finally
		{
			if (request!=null&&doClose)
				request.closeSession();
		}
	}

	public List<OidPair> doWalk(String ip, SnmpRequest request, String rootOid, List<SnmpPDU> extraWalks, List<SnmpPDU> directGets) throws UnknownHostException,SnmpException,Exception
	{
		boolean doClose = false;
		List<OidPair> output = new ArrayList<OidPair>();

		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + ip);

		try
		{
			if (request==null)
			{
				request = getNewRequest(ip, null);
				doClose=true;
			}

			request.resetOIDs();

			request.addOID(rootOid);

			// Add additional walks we want while walking the address table
			if (extraWalks != null)
			{
				for(SnmpPDU pdu: extraWalks)
				{
					request.addOID(pdu.getOid(), pdu.getRootOid());
				}
			}

			// Results come from a single walk of rootOid plus any extra walks, in the order the
			// result map returns them; the raw collection is cast to SnmpPDU for iteration.
			for(SnmpPDU pdu: (Collection<SnmpPDU>) (Collection) snmpAPI.snmpWalk(request).getResultList().values())
			{
				// The float text is filled only for STRING values of exactly four bytes; other
				// types and lengths get null. The type check uses ==, so it relies on the type
				// string being the same instance as the literal.
				OidPair pair = new OidPair(shortenTextOid(pdu.getOidName()), pdu.getOidNumber(), pdu.getValueType(), pdu.getValue(), getCleanTagString(pdu), pdu.getValueType()=="STRING" && pdu.getByteValue().length==4 ? String.valueOf(pdu.getHexValueAsFloat()):null);
				pair.oidNumber = pdu.getOidNumber();
				output.add(pair);
			}

			if (directGets != null)
			{
				// Direct gets reuse the same request, so the walk OIDs are cleared first;
				// otherwise the get would also ask for the walk roots.
				request.resetOIDs();

				for(SnmpPDU pdu: directGets)
					request.addOID(pdu.getOid());

				for(SnmpPDU pdu: (Collection<SnmpPDU>) (Collection) snmpAPI.snmpGet(request).getResultList().values())
				{
					OidPair pair = new OidPair(shortenTextOid(pdu.getOidName()), pdu.getOidNumber(), pdu.getValueType(), pdu.getValue(), getCleanTagString(pdu), pdu.getValueType()=="STRING" && pdu.getByteValue().length==4 ? String.valueOf(pdu.getHexValueAsFloat()):null);
					pair.oidNumber = pdu.getOidNumber();
					output.add(pair);
				}
			}
		}
		finally
		{
			if (request != null && doClose)
				request.closeSession();
		}

		return output;
	}

	private String getCleanTagString(SnmpPDU pdu)
	{
		// Removes the "Object ID: <name>" header and newlines so the tag fits on one line.
		return pdu.getTagString().replace("Object ID: " + pdu.getOidName(), "").replace("\n", "");
	}

	private String shortenTextOid(String oidText)
	{
		// Add the preceeding dot
		if(!oidText.startsWith("."))
			oidText = "." + oidText;

		// Now clear all the reference String
		oidText = oidText.replaceAll("(?i)\\.iso", "");
		oidText = oidText.replaceAll("(?i)\\.org", "");
		oidText = oidText.replaceAll("(?i)\\.dod", "");
		oidText = oidText.replaceAll("(?i)\\.internet", "");
		oidText = oidText.replaceAll("(?i)\\.mgmt", "");
		oidText = oidText.replaceAll("(?i)\\.mib-2", "");
		oidText = oidText.replaceAll("(?i)\\.mib-1", "");
		oidText = oidText.replaceAll("(?i)\\.mib", "");

		// If we have some remaining dot cleanup
		if (oidText.startsWith("."))
			oidText = oidText.substring(1);

		return oidText;
	}
}
