/*
 * Builds a device model definition, a flat set of OID strings and related values, from XML files
 * under the agent's device definition path, optionally AES-decrypted with the definition key, and
 * can write it back the same way. Loading always reads the defaults file first and then overlays a
 * manufacturer- and model-specific file chosen by guessDefinitionFile. That method searches the
 * manufacturer's subdirectory from the most to the least specific model name, then GENERIC, then
 * defaults. The chosen name and its file time are stored on the instance, so needsReload can later
 * tell whether another file now matches or the same file changed on disk.
 */
package components.core.device.definition;

import components.base.cipher.AESFile;
import components.base.mapper.XMLMapper;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.objects.KeyHolder;
import components.core.device.NetworkDevice;
import components.core.manager.AgentManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * XML Device Model Definition Schema
 *
 */
@XmlRootElement
public class DeviceDefinition extends ModelDefinition{
    
    /**
     * Base name of the defaults file: every loadDefinition reads it as the first layer, and
     * guessDefinitionFile returns it when nothing more specific exists.
     */
    @XmlTransient
    public final static String defaultDefinitionFile = "defaults";
    
    /**
     * Each oid field holds an OID string mapped from the XML element of the same name; a model
     * file that omits an element leaves the value read from the defaults file in place.
     */
    public String oidDeviceObjectId;
    public String oidDeviceUptime;
    public String oidDeviceType;
    public String oidDeviceTypeFallback;
    public String oidDeviceTypeSanity;
    public String oidDeviceTypeSanity2;
    public String oidDeviceRefIndex;
    public String oidDeviceIndex;
    public String oidDeviceNumberOfInterfaces;
    public String oidDeviceInterfaceType;
    public String oidDeviceInterfaceIndexIp;
    public String oidDeviceInterfaceOpState;
    public String oidDeviceInterfaceAdminState;
    public String oidGeneralLocale;
    public String oidLocaleCharset;
    public String oidConsoleLocale;
    public String oidLocaleLanguage;
    public String oidDeviceState;
    public String oidPrtDisplayLines;
    public String oidPrtDisplayChars;
    public String oidPrtDisplayBuffer;
    public String oidPrtGeneralPrinterName;
    public String oidPrtTechnologie;
    public String oidPrtCounterUnit;
    public String oidPrtPowerCount;
    public String oidPrtCurrentOperator;
    public String oidPrtServicePerson;
    public String oidPrtNoProcessColors;
    public String oidPrtNoSpotColors;
    public String oidCoverDescription;
    public String oidCoverState;
    public String oidInputTrayType;
    public String oidInputTrayMaxLevel;
    public String oidInputTrayLevel;
    public String oidInputTrayName;
    public String oidInputTrayDescription;
    public String oidInputTrayMediaType;
    public String oidInputTrayMediaColor;
    public String oidInputTrayMediaName;
    public String oidInputTrayStatus;
    public String oidInputTrayCapacityUnit;
    public String oidInputTrayVendorName;
    public String oidInputTrayModel;
    public String oidInputTrayVersion;
    public String oidInputTraySerialNo;
    public String oidInputTrayDimUnit;
    public String oidInputTrayDimMaxX;
    public String oidInputTrayDimMaxY;
    public String oidInputTrayDimChoosenX;
    public String oidInputTrayDimChoosenY;
    public String oidOutputTrayType;
    public String oidOutputTrayMaxLevel;
    public String oidOutputTrayLevel;
    public String oidOutputTrayName;
    public String oidOutputTrayStatus;
    public String oidOutputTrayDescription;
    public String oidOutputTrayStackingOrder;
    public String oidOutputTrayDeliveryOrientation;
    public String oidOutputTrayCapacityUnit;
    public String oidOutputTrayVendorName;
    public String oidOutputTrayModel;
    public String oidOutputTrayVersion;
    public String oidOutputTraySerialNo;
    public String oidOutputTrayDimUnit;
    public String oidOutputTrayDimMaxX;
    public String oidOutputTrayDimMaxY;
    public String oidOutputTrayDimMinX;
    public String oidOutputTrayDimMinY;
    public String oidTonerColor;
    public String oidTonerTyp;
    public String oidTonerLevel;
    public String oidTonerMaxLevel;
    public String oidTonerDescription;
    public String oidTonerColorIndex;
    public String oidTonerFillingType;
    public String oidTonerSupplyUnit;
    
    public String oidKyoLocalAgent;
    public String oidKyoLocalAgentVersion;
    public String oidKyoLocalAgentDevices;
    public String oidKyoLocalAgentDeviceIndex;
    
    public String valueDeviceTypePrinter;
    
    
    /* methods */
    public boolean needsReload(String manufacturer, String model, String agentName) {
        
        // Recomputes which file would be chosen now, so a new, more specific model file added to
        // the manufacturer directory forces a reload even when the current file is unchanged.
        String definitionFile_t = guessDefinitionFile(manufacturer, model, agentName);
        
        
        // If the same name still wins, only the stored time and the file's current time decide,
        // compared as millisecond values.
        if (!this.definitionFile.equals(definitionFile_t)) {
            return true;
        }
        
        else if (this.definitionFileDate.getTime() != getDefinitionFileTime(this.definitionFile, agentName).getTime()) {
            return true;
        } else {
            return false;
        }
    }
    
    
    public boolean needsReload(String definitionFile, String agentName) {
        
        // A definition never tagged with a file time, such as one read by the stream overload of
        // loadDefaultDefinition, always counts as stale.
        if (this.definitionFileDate == null) {
            return true;
        }
        
        else if (getDefinitionFileTime(definitionFile, agentName) == null) {
            // A missing file time is treated as a change; checking it here also keeps the
            // comparison below from calling getTime on null.
            return true;
        }
        
        else if (this.definitionFileDate.getTime() != getDefinitionFileTime(definitionFile, agentName).getTime()) {
            return true;
        } else {
            return false;
        }
    }
    
    
    public static DeviceDefinition loadDefinition(String manufacturer, String model, boolean encrypted, String agentName) throws Exception {
        
        // Resolves the file name and delegates; for example, manufacturer "Maker" and model "Alpha
        // 200" may yield "MAKER/ALPHA 200", read from that path plus the definition extension.
        String definitionFile = guessDefinitionFile(manufacturer, model, agentName);
        
        return loadDefinition(definitionFile, encrypted, agentName);
    }
    
    
    /**
     * Always starts from the defaults file. When the named file exists, its values are mapped onto
     * that same object, so fields it leaves out keep their default values. When it does not exist,
     * the defaults are returned, still tagged with the defaults name and date.
     */
    public static DeviceDefinition loadDefinition(String definitionFile, boolean encrypted, String agentName) throws Exception {
        
        //load default model definition file first
        
        DeviceDefinition deviceDefinition = loadDefaultDefinition(encrypted, agentName);
        
        
        // The model file lives at definitionPath/definitionFile.ext, and definitionFile may
        // include the manufacturer subdirectory. When it is the defaults name itself, the defaults
        // file is read a second time and overlaid on its own values.
        if (new File(AgentManager.getInstance().getConfigHandler(agentName).getSystemConfig().getDeviceDefinitionPath() + "/" + definitionFile + "." + defaultDefinitionExt).exists()){
          
        InputStream is = null;
       
        
            is = new FileInputStream(AgentManager.getInstance().getConfigHandler(agentName).getSystemConfig().getDeviceDefinitionPath() + "/" + definitionFile + "." + defaultDefinitionExt);
            InputStream isDec = null;
        
        if (encrypted) {
            // The encrypted flag applies to both the defaults file and the model file, and both
            // are decrypted with the same definition key.
            isDec = AESFile.decryptInputStream(is, components.common.objects.KeyHolder.getDefinitionKey());
        } else {
            isDec = is;
        }
        
        deviceDefinition = XMLMapper.updateFromXMLStream(isDec,deviceDefinition);
        // The decrypting wrapper is closed before the raw file stream; in the unencrypted case
        // both names refer to the same stream.
        isDec.close();
        is.close();
           

        // Tags are set only after a model file was overlaid, so needsReload compares against the
        // file actually read; otherwise the defaults name and time stay.
        deviceDefinition.definitionFile = definitionFile;
        deviceDefinition.definitionFileDate = getDefinitionFileTime(deviceDefinition.definitionFile, agentName);
        
      }
        
                // This runtime switch empties the toner serial OID after loading, so no definition
                // file, the defaults included, can set it.
                if (components.base.utils.RuntimeUtils.getInstance().blankTonerSerialOID) {
                    deviceDefinition.oidTonerSerial = "";
                }            
        
        return deviceDefinition;
    }    
    
    
    /**
     * Maps the defaults file into a fresh instance and tags it with the defaults name and file
     * time. Unlike loadDefinition, it does not apply the toner serial runtime switch itself.
     */
    public static DeviceDefinition loadDefaultDefinition(boolean encrypted, String agentName) throws Exception {
        InputStream is = null;
        
        is = new FileInputStream(AgentManager.getInstance().getConfigHandler(agentName).getSystemConfig().getDeviceDefinitionPath() + "/" + defaultDefinitionFile + "." + defaultDefinitionExt);
        
        InputStream isDec = null;
        
        if (encrypted) {
            isDec = AESFile.decryptInputStream(is, components.common.objects.KeyHolder.getDefinitionKey());
        } else {
            isDec = is;
        }
        
        DeviceDefinition deviceDefinition = XMLMapper.fromXMLStream(isDec, DeviceDefinition.class);
        isDec.close();
        is.close();
        
        deviceDefinition.definitionFile = defaultDefinitionFile;
        deviceDefinition.definitionFileDate = getDefinitionFileTime(deviceDefinition.definitionFile, agentName);
        
        return deviceDefinition;
    }
    
    
    /**
     * Reads defaults from a stream the caller supplies and closes that stream. It does not set
     * definitionFile or definitionFileDate, so callers that need needsReload must tag the result
     * themselves.
     */
    public static DeviceDefinition loadDefaultDefinition(InputStream is, boolean encrypted) throws Exception {        
        InputStream isDec = null;
        
        if (encrypted) {
            isDec = AESFile.decryptInputStream(is, components.common.objects.KeyHolder.getDefinitionKey());
        } else {
            isDec = is;
        }
        
        DeviceDefinition deviceDefinition = XMLMapper.fromXMLStream(isDec, DeviceDefinition.class);
        isDec.close();
        is.close();
        
        
        // Applies the same toner serial switch as loadDefinition, because this path never passes
        // through it.
        if (components.base.utils.RuntimeUtils.getInstance().blankTonerSerialOID) {
            deviceDefinition.oidTonerSerial = "";
        }            
        
        
        return deviceDefinition;
    }


    /**
     * The manufacturer and model are upper-cased first. With no print device, or a definition file
     * setting of exactly "auto" (case-sensitive), the name is guessed; otherwise the configured
     * name is used upper-cased, so "maker/alpha" becomes "MAKER/ALPHA".
     */
    public static String getDefinitionFileName(NetworkDevice node, String agentName){
        
        String def_file = "";
        String man = node.manufacturer.toUpperCase();
        String mod = node.model.toUpperCase();

        if (node.printDevice == null) {

            def_file = guessDefinitionFile(man, mod, agentName);

        } else {

            if (node.printDevice.deviceDefinitionFile.equals("auto")) {

                def_file = guessDefinitionFile(man, mod, agentName);

            } else {

                def_file = node.printDevice.deviceDefinitionFile.toUpperCase();    
            }

        }        
    
        
        return def_file;
    }    
    
 
    /**
     * Makes the same choice as the node overload but uses the caller's manufacturer and model
     * instead of the node's. They are not upper-cased here, but guessDefinitionFile upper-cases
     * both, so the guessed names match.
     */
    public static String getDefinitionFileName(String man, String mod, NetworkDevice node, String agentName){
        
        String def_file = "";
        String def_man = man;
        String def_mod = mod;

        if (node.printDevice == null) {

            def_file = guessDefinitionFile(def_man, def_mod, agentName);

        } else {

            if (node.printDevice.deviceDefinitionFile.equals("auto")) {

                def_file = guessDefinitionFile(def_man, def_mod, agentName);

            } else {

                def_file = node.printDevice.deviceDefinitionFile.toUpperCase();    
            }

        }        
    
        
        return def_file;
    }

    
    /**
     * Guesses from the given names only and never consults a per-device configured file.
     */
    public static String getDefinitionFileName(String man, String mod, String agentName){
        
        String man_t = "";
        String mod_t = "";
        
        man_t = man.toUpperCase();
        mod_t = mod.toUpperCase();
        
        return guessDefinitionFile(man_t, mod_t, agentName);
    }    
    
    /**
     * Without a manufacturer there is no subdirectory to search, so the defaults name is returned
     * at once.
     */
    protected static String guessDefinitionFile(String manufacturer, String model, String agentName) {
        if (StringUtils.isNullOrEmpty(manufacturer)) {
            return defaultDefinitionFile;
        }
        
        String definitionPath = AgentManager.getInstance().getConfigHandler(agentName).getSystemConfig().getDeviceDefinitionPath();
        String direcoryPath = definitionPath + "/" + manufacturer.toUpperCase();
        
        String newModel;
        String sumString;
        
        if (! StringUtils.isNullOrEmpty(model)) {
            // The model is split on single whitespace characters into words.
            String[] splitModel = model.toUpperCase().split("\\s");

            // try the longest leading run of model words first
            for (int i = splitModel.length-1; i >= 0; i--) {
                // Rebuilds the first i+1 words joined by single spaces. For "ALPHA 200 DUO" the
                // candidates are "ALPHA 200 DUO", then "ALPHA 200", then "ALPHA", and the first
                // existing file wins.
                sumString = "";
                for (int j = 0; j <= i; j++) {
                    sumString = sumString + splitModel[j] + " ";
                }

                newModel = sumString.trim();

                File candidate = new File(direcoryPath + "/" + newModel + "." + defaultDefinitionExt);
                // A candidate counts only if its normalized path lies inside the definition
                // directory, so ".." segments in the manufacturer or model cannot select a file
                // outside it.
                if (isInDefinitionPath(candidate, definitionPath) && candidate.exists()) {
                    // The result is relative to the definition path and has no extension, the form
                    // that loadDefinition and saveDefinition expect, for example "MAKER/ALPHA
                    // 200".
                    return manufacturer.toUpperCase() + "/" + newModel;
                }
            }
        }
        

        // Reached when the model is empty or no leading run of words matches; the manufacturer's
        // GENERIC file is the next choice.
        File generic = new File(direcoryPath + "/" + "GENERIC." + defaultDefinitionExt);
        if (isInDefinitionPath(generic, definitionPath) && generic.exists()) {
            return manufacturer.toUpperCase() + "/" + "GENERIC";
        }
        

        // With neither a model file nor GENERIC, the defaults file alone is used.
        return defaultDefinitionFile;
    }

    private static boolean isInDefinitionPath(File file, String definitionPath) {
        try {
            // Both paths are made absolute and normalized, so "." and ".." are resolved before
            // comparing. Path.startsWith compares whole name elements, so a sibling directory such
            // as "defs2" does not match the base "defs".
            Path base = new File(definitionPath + "/").getAbsoluteFile().toPath().normalize();
            Path path = file.getAbsoluteFile().toPath().normalize();
            // The base directory itself is rejected, so a candidate that resolves to the directory
            // does not pass.
            return path.startsWith(base) && !path.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    
    
    /**
     * Saves the current instance to an XML file.
     * @param encrypted true if to be saved file should be encrypted
     * @throws Exception in error case
     */
    @Override
    public void saveDefinition(boolean encrypted, String agentName) throws Exception {
        
        // Writes back to the file this instance was tagged with when loaded, such as "MAKER/ALPHA
        // 200" or the defaults name.
        this.saveDefinition(this.definitionFile,encrypted, agentName);
    }    
    
 
    /**
     * Saves the current instance to an XML file.
     * @param fileName name of the definition file to be saved
     * @param encrypted true if to be saved file should be encrypted
     * @throws Exception in error case
     */
    @Override
    public void saveDefinition(String fileName, boolean encrypted, String agentName) throws Exception {
        OutputStream os = null;
        
        // FileOutputStream creates or truncates the file, and the manufacturer subdirectory must
        // already exist or opening fails.
        os = new FileOutputStream(AgentManager.getInstance().getConfigHandler(agentName).getSystemConfig().getDeviceDefinitionPath() + "/" + fileName + "." + defaultDefinitionExt);
        
        OutputStream osEnc = null;
        if (encrypted) {
            osEnc = AESFile.encryptOutputStream(os, components.common.objects.KeyHolder.getDefinitionKey());
        } else {
            osEnc = os;
        }
        
        XMLMapper.toXMLStream(this, osEnc);
            
        // The encrypting wrapper is closed before the underlying file stream, mirroring the load
        // paths.
        osEnc.close();
        os.close();        
    }    
}
