package components.core.device.definition;

import components.base.cipher.AESFile;
import components.base.mapper.XMLMapper;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.common.objects.KeyHolder;
import components.common.objects.StringValue;
import components.core.manager.AgentManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The ModelDefinition class defines all properties that define the behavior of a specific print model, such as
 * the oids needed to get the data from the printer itself.
 * The definitions are read from and stored in the device definition folder, with separated folders for
 * the manufacturer (example: LEXMARK, XEROX or KYOCERA).
 */
@XmlRootElement
public class ModelDefinition
{
	@XmlTransient
	public String definitionFile;
	@XmlTransient
	public Date definitionFileDate;

	@XmlAttribute(name = "Manufacturer")
	public String Manufacturer;
	@XmlAttribute(name = "Model")
	public String Model;
	@XmlAttribute(name = "AgentVersion")
	public String AgentVersion = "2.1.0";
	@XmlAttribute(name = "Version")
	public String Version;
	@XmlAttribute(name = "ReleaseDate")
	public String ReleaseDate;
	@XmlAttribute(name = "Verified")
	public String Verified;

	/**
	 * Parses the release date (dd.MM.yyyy), or returns null if none is set
	 */
	@XmlTransient
	public Date getReleaseDate() throws ParseException
	{
		// A null or empty value yields null rather than a parse error. A non-empty value in
		// another format throws ParseException.
		if (!StringUtils.isNullOrEmpty(ReleaseDate)) {
			return new SimpleDateFormat("dd.MM.yyyy").parse(ReleaseDate);
		}
		return null;
	}

	/**
	 * Definition for device capabilities
	 */
	public DeviceCapabilities deviceCapabilities;

	/**
	 * Gets or sets the total calculation mono
	 */
	public String totalCalculationMono;

	/**
	 * Gets or sets the total calculation color
	 */
	public String totalCalculationColor;

	/*=============================
	 * MIB-Definitions - general
	 *=============================*/
	/**
	 * Gets or sets the oid to the system description
	 */
	public String oidDeviceSysDescription;

	/**
	 * Gets or sets the oid to the device description
	 */
	public String oidDeviceDescription;

	public String oidDeviceHostname;

	/**
	 * Gets or sets the oid to the serial number of the device
	 */
	public String oidPrtDeviceSerialNo;

	/**
	 * Gets or sets the oid to the life count of the device
	 */
	public String oidPrtLifeCount;

	/**
	 * Gets or sets the oid to the firmware of the device
	 */
	public String oidDeviceFirmware;

	/**
	 * Gets or sets the oid to the mac address of the device
	 */
	public String oidDeviceMacAddress;

	public String netInterfaceIndex;

	/**
	 * Gets or sets the oid to the device location
	 */
	public String oidDeviceLocation;

	/**
	 * Gets or sets the oid to the device contact
	 */
	public String oidDeviceContact;

	/**
	 * Gets or sets the regex used to remove the firmware version of the deviceDescription firmware string
	 */
	public String firmwarePattern;

	/**
	 * Gets or sets the regex used to remove the serial number of the deviceDescription serialNoDescription string
	 */
	public String serialNoPattern;

	/**
	 * Gets or sets the oid to the device inventory
	 */
	public String oidDeviceInventory;

	/**
	 * Gets or sets the oid to the printer state
	 */
	public String oidDevicePrinterState;

	/**
	 * Gets or sets the oid to the printer error state
	 */
	public String oidDevicePrinterErrorState;

	public String oidClientName;

	public String oidClientVersion;

	/**
	 * Gets or sets the oid to the device console extra line info
	 */
	public String oidConsoleExtraLine;

	/*=================
	 * Alert definition
	 *=================*/
	/**
	 * Gets or sets alert: the oid to the severity level
	 */
	public String oidPrtAlertServerityLevel;
	/**
	 * Gets or sets alert: training level
	 */
	public String oidPrtAlertTrainingLevel;
	/**
	 * Gets or sets alert: the oid to the alert group
	 */
	public String oidPrtAlertGroup;
	/**
	 * Gets or sets alert: the oid to the alert group index
	 */
	public String oidPrtAlertGroupIndex;
	/**
	 * Gets or sets alert: the oid to the alert code
	 */
	public String oidPrtAlertCode;
	/**
	 * Gets or sets alert: the oid to the alert specific message
	 */
	public String oidPrtAlertDescription;
	/**
	 * Gets or sets alert: oid to the time of the alert
	 */
	public String oidPrtAlertTime;
	/**
	 * Gets or sets alert: oid to the location of the alert
	 */
	public String oidPrtAlertLocation;
	/**
	 * Gets or sets alert: oid to the detailed events
	 */
	public String oidPrtAlertEvents;

	/**
	 * Gets or sets the a3 counter mode which decides how A3 counters are calculated
	 */
	public A3CounterMode oidA3CounterMode;

	/**
	 * Gets or sets the oid to the total mono
	 */
	public String oidTotalMono;

	/**
	 * Gets or sets the oid to the total color
	 */
	public String oidTotalColor;

	/**
	 * Gets or sets the oid to the force counter update
	 */
	public String oidForceCounterUpdate;

	/**
	 * Gets or sets the oid to the force toner level update
	 */
	public String oidForceTonerUpdate;

	/**
	 * Gets or sets the oid to the counter pointer
	 */
	public String oidCounterPointer;

	/**
	 * Gets or sets the oid to the printer mono counter
	 */
	public String oidPrinterMono;

	/**
	 * Gets or sets definition to get the idx for individual detection
	 */
	public IdxOidValue oidPrinterMonoIdx;

	/**
	 * Gets or sets the oid to the printer color counter
	 */
	public String oidPrinterColor;

	/**
	 * Gets or sets definition to get the idx for individual detection
	 */
	public IdxOidValue oidPrinterColorIdx;

	/// <summary>
	/// Gets or sets the oid to the printer color counter level 1
	/// </summary>
	public String oidPrinterColorLevel1;

	/**
	 * Gets or sets definition to get the idx for individual detection
	 */
	public IdxOidValue oidPrinterColorLevel1Idx;

	/**
	 * Gets or sets the oid to the printer color counter level 2
	 */
	public String oidPrinterColorLevel2;

	/**
	 * Gets or sets definition to get the idx for individual detection
	 */
	public IdxOidValue oidPrinterColorLevel2Idx;

	/**
	 * Gets or sets the oid to the printer color counter level 3
	 */
	public String oidPrinterColorLevel3;

	/**
	 * Gets or sets definition to get the idx for individual detection
	 */
	public IdxOidValue oidPrinterColorLevel3Idx;

	/**
	 * Gets or sets the oid to the printer color counter level 0
	 */
	public String oidPrinterColorLevel0;

	/*********
	 * Copier
	 */
	/**
	 * Gets or sets the oid to the copier mono counter
	 */
	public String oidCopierMono;

	/**
	 * Gets or sets definition to get the idx for individual detection
	 */
	public IdxOidValue oidCopierMonoIdx;

	/**
	 * Gets or sets the oid to the copier color counter
	 */
	public String oidCopierColor;

	/**
	 * Gets or sets definition to get the idx for individual detection
	 */
	public IdxOidValue oidCopierColorIdx;

	/**
	 * Gets or sets the oid to the copier color counter level 1
	 */
	public String oidCopierColorLevel1;

	/**
	 * Gets or sets the oid to the copier color counter level 2
	 */
	public String oidCopierColorLevel2;

	/**
	 * Gets or sets the oid to the copier color counter level 3
	 */
	public String oidCopierColorLevel3;

	/**
	 * Gets or sets the oid to the copier color counter level 0
	 */
	public String oidCopierColorLevel0;

	/*********
	 * Scanner
	 */
	/**
	 * Gets or sets the oid to the scanned pages from copier
	 */
	public String oidScannerCopier;

	/**
	 * Gets or sets the oid to the scanned pages from fax
	 */
	public String oidScannerFax;

	/**
	 * Gets or sets the oid to the scanned pages from other scans
	 */
	public String oidScannerOther;

	/**
	 * Gets or sets definition to get the idx for individual detection
	 */
	public IdxOidValue oidScannerCopierIdx;
	public IdxOidValue oidScannerFaxIdx;
	public IdxOidValue oidScannerOtherIdx;

	/*******
	 * Faxes
	 */
	/**
	 * Gets or sets the oid to the mono fax pages
	 */
	public String oidFaxMono;

	/**
	 * Gets or sets definition to get the idx for individual detection
	 */
	public IdxOidValue oidFaxMonoIdx;

	/**
	 * Gets or sets the oid to the color fax pages
	 */
	public String oidFaxColor;

	/**
	 * Gets or sets definition to get the idx for individual detection
	 */
	public IdxOidValue oidFaxColorIdx;

	/**
	 * Gets or sets the oid to the color fax pages level 1
	 */
	public String oidFaxColorLevel1;

	/**
	 * Gets or sets the oid to the color fax pages level 2
	 */
	public String oidFaxColorLevel2;

	/**
	 * Gets or sets the oid to the color fax pages level 3
	 */
	public String oidFaxColorLevel3;

	/**
	 * Gets or sets the oid to the color fax pages level 0
	 */
	public String oidFaxColorLevel0;

	/********
	 * Pages A4
	 */
	/**
	 * Gets or sets the oid to the pages in A4
	 */
	public String oidPagesA4;

	/**
	 * Gets or sets the oid to the mono pages in A4
	 */
	public String oidPagesMonoA4;

	/**
	 * Gets or sets the oid to the color pages in A4
	 */
	public String oidPagesColorA4;

	/**
	 * Gets or sets definition to get the idx for individual detection
	 */
	public IdxOidValue oidPagesA4Idx;
	public IdxOidValue oidPagesMonoA4Idx;
	public IdxOidValue oidPagesColorA4Idx;

	/**
	 * Gets or sets the oid to the color pages in A4 level 1
	 */
	public String oidPagesColorA4Level1;

	/**
	 * Gets or sets the oid to the color pages in A4 level 2
	 */
	public String oidPagesColorA4Level2;

	/**
	 * Gets or sets the oid to the color pages in A4 level 3
	 */
	public String oidPagesColorA4Level3;

	/**
	 * Gets or sets the oid to the color pages in A4 level 0
	 */
	public String oidPagesColorA4Level0;

	/********
	 * Pages A3
	 */
	/**
	 * Gets or sets the oid to the pages in A3
	 */
	public String oidPagesA3;

	/**
	 * Gets or sets the oid to the mono pages in A3
	 */
	public String oidPagesMonoA3;

	/**
	 * Gets or sets the oid to the color pages in A3
	 */
	public String oidPagesColorA3;

	/**
	 * Gets or sets definition to get the idx for individual detection
	 */
	public IdxOidValue oidPagesA3Idx;
	public IdxOidValue oidPagesMonoA3Idx;
	public IdxOidValue oidPagesColorA3Idx;

	/**
	 * Gets or sets the oid to the color pages in A3 level 1
	 */
	public String oidPagesColorA3Level1;

	/**
	 * Gets or sets the oid to the color pages in A3 level 2
	 */
	public String oidPagesColorA3Level2;

	/**
	 * Gets or sets the oid to the color pages in A3 level 3
	 */
	public String oidPagesColorA3Level3;

	/**
	 * Gets or sets the oid to the color pages in A3 level 0
	 */
	public String oidPagesColorA3Level0;

	/********
	 * Pages A5
	 */
	/**
	 * Gets or sets the oid to the pages in A5
	 */
	public String oidPagesA5;

	/**
	 * Gets or sets the oid to the mono pages in A5
	 */
	public String oidPagesMonoA5;

	/**
	 * Gets or sets the oid to the color pages in A5
	 */
	public String oidPagesColorA5;

	/**
	 * Gets or sets definition to get the idx for individual detection
	 */
	public IdxOidValue oidPagesMonoA5Idx;
	public IdxOidValue oidPagesColorA5Idx;

	/**
	 * Gets or sets the oid to the color pages in A5 level 1
	 */
	public String oidPagesColorA5Level1;

	/**
	 * Gets or sets the oid to the color pages in A5 level 2
	 */
	public String oidPagesColorA5Level2;

	/**
	 * Gets or sets the oid to the color pages in A5 level 3
	 */
	public String oidPagesColorA5Level3;

	/**
	 * Gets or sets the oid to the color pages in A5 level 0
	 */
	public String oidPagesColorA5Level0;

	/************
	 * Pages Other
	 */
	/**
	 * Gets or sets the oid to the pages in other format
	 */
	public String oidPagesOther;

	/**
	 * Gets or sets the oid to the mono pages in other format
	 */
	public String oidPagesMonoOther;

	/**
	 * Gets or sets the oid to the color pages in other format
	 */
	public String oidPagesColorOther;

	/**
	 * Gets or sets definition to get the idx for individual detection
	 */
	public IdxOidValue oidPagesMonoOtherIdx;
	public IdxOidValue oidPagesColorOtherIdx;

	/**
	 * Gets or sets the oid to the color pages in Other level 1
	 */
	public String oidPagesColorOtherLevel1;

	/**
	 * Gets or sets the oid to the color pages in Other level 2
	 */
	public String oidPagesColorOtherLevel2;

	/**
	 * Gets or sets the oid to the color pages in Other level 3
	 */
	public String oidPagesColorOtherLevel3;

	/**
	 * Gets or sets the oid to the color pages in Other level 0
	 */
	public String oidPagesColorOtherLevel0;

	/****************
	 * Duplex, Stapel
	 */
	/**
	 * Gets or sets the oid to the duplex pages
	 */
	public String oidDuplex;

	/**
	 * Gets or sets definition to get the idx for individual detection
	 */
	public IdxOidValue oidDuplexIdx;

	/// <summary>
	/// Gets or sets the oid to the stapled pages
	/// </summary>
	public String oidStapples;

	/**
	 * Gets or sets definition to get the idx for individual detection
	 */
	public IdxOidValue oidStapplesIdx;

	/*************
	 * Counter indexes
	 */
	public String oidCounterIndex1;
	public String oidCounterIndex2;
	public String oidCounterIndex3;
	public String oidCounterIndex4;
	public String oidCounterIndex5;
	public String oidCounterIndex6;
	public String startCounterIndex;
	public String endCounterIndex;

	/************************************************
	 * Supplies
	 */
	/**
	 * Gets or sets the oid to the toner serial
	 */
	public String oidTonerSerial;

	/**
	 * Gets or sets the non-existent marker supplies class in prtMarkerSuppliesClass
	 */
	public String prtNoProcessColors;
	public String prtNoSpotColors;

	public String tonerLevelMinus2;

	public String tonerLevelMinus3;

	public String tonerLevelMinus4;

	public String tonerLevelMinus5;

	public String tonerLevelMinus100;

	public String wasteLevelMinus2;

	public String wasteLevelMinus3;

	public String wasteLevelMinus4;

	public String wasteLevelMinus5;

	public String wasteLevelMinus100;

	public String otherLevelMinus2;

	public String otherLevelMinus3;

	public String otherLevelMinus4;

	public String otherLevelMinus5;

	public String otherLevelMinus100;


	/**
	 * Gets or sets no change by 100
	 */
	public String noChangeBy100;

	/**
	 * Gets or sets the no change hold
	 */
	public String noChangeHold;

	/**
	 * Gets or sets no level by alert
	 */
	public String noLevelByAlert;

	/**
	 * Gets or sets no level plausibility check
	 */
	public String noLevelPlausi;

	public String noOrderPlausi;

	public String noChangePlausi;

	/**
	 * Gets or sets forcePrinter
	 */
	public String forcePrinter;

	/**
	 * Gets or sets forceScanner
	 */
	public String forceScanner;

	/// <summary>
	/// Gets or sets the string value of LexmarkBrand or not
	/// </summary>
	public String lexmarkBrand; // String wegen null für nicht gesetzt

	/// <summary>
	/// Gets or sets the toner change ceiling
	/// </summary>
	public String supplyChangeCeiling;

	/// <summary>
	/// Gets or sets the toner change increase
	/// </summary>
	public String supplyChangeIncrease;

	public String supplyChangeMinLevel;

	/**
	 * Gets or sets the supply max increase
	 */
	public String supplyMaxIncrease;

	/**
	 * Gets or sets the supply max decrease
	 */
	public String supplyMaxDecrease;

	/**
	 * Gets or sets the supply max decrease pages
	 */
	public String supplyMaxDecreasePages;

	public String expectedSupplies;

	/**
	 * The wrapper and element names fix the XML layout as <customTonerLevels><customTonerLevel>…;
	 * renaming them breaks reading existing files.
	 */
	@XmlElementWrapper(name = "customTonerLevels")
	@XmlElement(name = "customTonerLevel")
	public List<CustomTonerLevel> customTonerLevels = new ArrayList<CustomTonerLevel>();

	@XmlElementWrapper(name = "customLevelAlerts")
	@XmlElement(name = "customLevelAlert")
	public List<CustomLevelAlert> customLevelAlerts = new ArrayList<CustomLevelAlert>();

	/**
	 * Default file extension of definition files
	 */
	@XmlTransient
	public static String defaultDefinitionExt = "scmf";
	@XmlTransient
	public static final String defaultDeviceEntry = "auto";

	/**
	 * Finds the first alert whose low or empty code equals alertCode and whose supply index
	 * matches. List order decides between duplicates.
	 */
	public CustomLevelAlert getCustomLevelAlert(int alertCode, int alertSupplyIndex)
	{
		//NullCheck
		if(customLevelAlerts == null) return null;

		for(CustomLevelAlert lv: customLevelAlerts ) {
			if((lv.alertCodeLow == alertCode || lv.alertCodeEmpty == alertCode) && alertSupplyIndex == lv.alertSupplyIndex) return lv;
		}
		return null;
	}

	/**
	 * Matches on the alert code plus a case-insensitive substring of alertMatchText in the device
	 * message. Entries without match text are skipped, and a null alertMessage throws only once a
	 * code matches.
	 */
	public CustomLevelAlert getCustomLevelAlert(int alertCode, String alertMessage)
	{
		//NullCheck
		if(customLevelAlerts == null) return null;

		for(CustomLevelAlert lv: customLevelAlerts ) {
			if((lv.alertCodeLow == alertCode || lv.alertCodeEmpty == alertCode) && !StringUtils.isNullOrEmpty(lv.alertMatchText)) {
				if (alertMessage.toLowerCase().contains(lv.alertMatchText.toLowerCase())) {
					return lv;
				}
			}
		}
		return null;
	}


	/**
	 * Returns the first entry by low-level code only, ignoring the supply index.
	 */
	public CustomLevelAlert getCustomLowLevelAlert(int alertCode)
	{
		//NullCheck
		if(customLevelAlerts == null) return null;

		for(CustomLevelAlert lv: customLevelAlerts ) {
			if(lv.alertCodeLow == alertCode) return lv;
		}
		return null;
	}

	/**
	 * Returns the first entry by empty-level code only, ignoring the supply index.
	 */
	public CustomLevelAlert getCustomEmptyLevelAlert(int alertCode)
	{
		//NullCheck
		if(customLevelAlerts == null) return null;

		for(CustomLevelAlert lv: customLevelAlerts ) {
			if(lv.alertCodeEmpty == alertCode) return lv;
		}
		return null;
	}

	/**
	 * Compares colors case-insensitively, for example "Cyan" matches "CYAN". Entries with no color
	 * are skipped, and the first match wins.
	 */
	public CustomTonerLevel getCustomTonerLevel(String colorName)
	{
		//NullCheck
		if(customTonerLevels == null) return null;

		for(CustomTonerLevel lv: customTonerLevels) {
			if(!StringUtils.isNullOrEmpty(lv.tonerColor) && colorName.toLowerCase().equals(lv.tonerColor.toLowerCase())) return lv;
		}
		return null;
	}

	/**
	 * Both type and color must match. A non-numeric tonerTyp throws NumberFormatException and
	 * aborts the whole search.
	 */
	public CustomTonerLevel getCustomTonerLevel(String colorName, int typ)
	{
		//NullCheck
		if(customTonerLevels == null) return null;

		for(CustomTonerLevel lv: customTonerLevels) {
			if (!StringUtils.isNullOrEmpty(lv.tonerTyp) && typ == Integer.parseInt(lv.tonerTyp)) {
				if (!StringUtils.isNullOrEmpty(lv.tonerColor) && colorName.toLowerCase().equals(lv.tonerColor.toLowerCase())) {
					return lv;
				}
			}
		}
		return null;
	}

	/**
	 * Matches the numeric tonerIndex. A non-numeric index in any entry checked before the match
	 * throws NumberFormatException.
	 */
	public CustomTonerLevel getCustomTonerLevel(int idx)
	{
		//NullCheck
		if(customTonerLevels == null) return null;

		for(CustomTonerLevel lv: customTonerLevels) {
			if(!StringUtils.isNullOrEmpty(lv.tonerIndex) && idx == Integer.parseInt(lv.tonerIndex)) return lv;
		}
		return null;
	}

	/**
	 * True only when both toner OIDs start, case-insensitively, with the standard Printer-MIB
	 * supplies level and max-capacity paths. A null OID in ctl throws NullPointerException.
	 */
	public boolean isCustomTonerDefault(CustomTonerLevel ctl)
	{
		String supplierDefault = "printmib.prtMarkerSupplies.prtMarkerSuppliesTable.prtMarkerSuppliesEntry.prtMarkerSuppliesLevel";
		String maxLevelDefault = "printmib.prtMarkerSupplies.prtMarkerSuppliesTable.prtMarkerSuppliesEntry.prtMarkerSuppliesMaxCapacity";

		if (ctl.oidTonerLevel.toLowerCase().startsWith(supplierDefault.toLowerCase()) && ctl.oidTonerMaxLevel.toLowerCase().startsWith(maxLevelDefault.toLowerCase())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Loads the definition from xml file. With defining manufacturer and model information the single file doesn't
	 * have to deliver.
	 *
	 * @param manufacturer the manufacturer name
	 * @param model        the model name
	 * @return the model definition
	 */
	public static ModelDefinition loadDefinition(String manufacturer, String model, boolean encrypted, String agentName) throws Exception
	{
		// Both names are upper-cased, so the lookup is "MANUFACTURER/MODEL" relative to the
		// definition folder, and that matches the paths copyDefinition writes. A null manufacturer
		// or model throws NullPointerException before any file is touched.
		return loadDefinition((manufacturer.toUpperCase() + "/" + model.toUpperCase()),  encrypted,  agentName);
	}

	public static ModelDefinition loadDefinition(String definitionFile,  boolean encrypted, String agentName) throws Exception
	{
		InputStream in = null;
		InputStream decrypted = null;
		ModelDefinition def;
		// The path is built as definition folder + "/" + definitionFile + ".scmf". With
		// "KYOCERA/FS-2100D" the file is <definitionPath>/KYOCERA/FS-2100D.scmf. A missing file
		// throws FileNotFoundException here.
		FileInputStream fin = new FileInputStream(AgentManager.getInstance().getConfigHandler(agentName).getSystemConfig().getDeviceDefinitionPath() + "/" + definitionFile + "." + defaultDefinitionExt);

		if (encrypted) {
			decrypted = AESFile.decryptInputStream(fin, KeyHolder.getDefinitionKey());
			in = decrypted;
		} else {
			in = fin;
		}
		// The mapper reads from the decrypting stream when encrypted is set, or straight from the
		// file otherwise. Passing the wrong flag for a file makes the XML unparsable.
		def = XMLMapper.fromXMLStream(in, ModelDefinition.class);

		// definitionFile and definitionFileDate are transient, so they are never in the XML. They
		// are set only after parsing, and a later saveDefinition(boolean, String) writes back to
		// this same relative path.
		def.definitionFile = definitionFile;
		// The date is the file's last-modified time taken after the read, or null if the file no
		// longer exists.
		def.definitionFileDate = getDefinitionFileTime(def.definitionFile, agentName);
		// The streams are closed only on the success path. If decryption or parsing throws, the
		// file stream stays open until garbage collection.
		in.close();
		fin.close();
		return def;
	}

	/**
	 * Loads the definition from the given stream, decrypting it if requested, and closes the stream.
	 */
	public static ModelDefinition loadDefinition(InputStream in, boolean encrypted) throws Exception
	{
		// Both the caller's stream and, when used, the decrypting wrapper are closed here. Callers
		// must not reuse the stream after this returns.
		InputStream decrypted = null;
		ModelDefinition def;

		if (encrypted) {
			decrypted = AESFile.decryptInputStream(in, KeyHolder.getDefinitionKey());
			def = XMLMapper.fromXMLStream(decrypted, ModelDefinition.class);
			decrypted.close();
		} else {
			def = XMLMapper.fromXMLStream(in, ModelDefinition.class);
		}

		in.close();
		return def;
	}

	/**
	 * saveDefinition
	 * @param encrypted instruct to encrypt the file
	 */
	public void saveDefinition(boolean encrypted, String agentName) throws Exception
	{
		// This writes to the relative path stored at load or copy time. If definitionFile is null,
		// the target name becomes "null.scmf" in the definition folder.
		saveDefinition(definitionFile, encrypted, agentName);
	}

	public boolean checkManufacturerPath(String agentName)
	{
		// This checks the upper-cased manufacturer folder that copyDefinition and the two-argument
		// loadDefinition use. Manufacturer must be non-null.
		return new File(AgentManager.getInstance().getConfigHandler(agentName).getSystemConfig().getDeviceDefinitionPath() + "/" + this.Manufacturer.toUpperCase()).isDirectory();
	}

	public void saveDefinition(String definitionFile, boolean encrypted, String agentName) throws Exception
	{
		OutputStream out = null;
		OutputStream decrypted = null;

		// Opening the FileOutputStream truncates the existing file before any XML is written. A
		// failure during mapping or encryption leaves the definition empty or partial. The
		// manufacturer subfolder must already exist (see checkManufacturerPath), or this throws
		// FileNotFoundException.
		FileOutputStream fout = new FileOutputStream(AgentManager.getInstance().getConfigHandler(agentName).getSystemConfig().getDeviceDefinitionPath() + "/" + definitionFile + "." + defaultDefinitionExt);

		if (encrypted) {
			decrypted = AESFile.encryptOutputStream(fout, KeyHolder.getDefinitionKey());
			out = decrypted;
		} else {
			out = fout;
		}
		// The encrypting wrapper is closed before the file stream so that any buffered or final
		// cipher bytes are flushed into the file before it is closed.
		XMLMapper.toXMLStream(this, out);
		out.close();
		fout.close();
	}

	public void copyDefinition(String manufacturer, String model, boolean encrypted, String agentName) throws Exception
	{
		// Manufacturer and Model are normalised to upper case, so the XML attributes and the file
		// path agree with the keys loadDefinition(manufacturer, model, ...) builds.
		this.Manufacturer = manufacturer.toUpperCase();
		this.Model = model.toUpperCase();
		definitionFile = this.Manufacturer + "/" +this.Model;
		saveDefinition(encrypted, agentName);
	}

	protected static Date getDefinitionFileTime(String definitionFile, String agentName)
	{
		File file;
		Date date = null;

		file = new File(AgentManager.getInstance().getConfigHandler(agentName).getSystemConfig().getDeviceDefinitionPath() + "/" + definitionFile + "." + defaultDefinitionExt);
		// A missing file yields null instead of the epoch date that File.lastModified would
		// return.
		if (file.exists()) {
			date = new Date(file.lastModified());
		}
		return date;
	}


	public static List<StringValue> getKnownManufacturers(String agentName)
	{
		List<StringValue> result = new ArrayList<StringValue>();
		File dir = new File(AgentManager.getInstance().getConfigHandler(agentName).getSystemConfig().getDeviceDefinitionPath());
		File [] files;

		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return true;
				}
				return false;
			}
		};

		// A missing folder gives an empty list. listFiles can still return null on an I/O error,
		// and the loop does not guard against that.
		if(dir.exists()) {
			files = dir.listFiles(fileFilter);
			for(File f: files) {
				if(f.isDirectory()) result.add(new StringValue(f.getName()));
			}
		}
		// Sorts by natural String order, which is case-sensitive, so upper-case names sort before
		// lower-case ones.
		Collections.sort(result, new Comparator<StringValue>() {
			@Override
			public int compare(StringValue first, StringValue second) {
				if (first.value.equals(second.value)) return 0;
				return first.value.compareTo(second.value);
			}
		});

		return result;
	}

	public static List<String> getKnownManufacturersAsString(String agentName)
	{
		List<String> result = new ArrayList<String>();
		File dir = new File(AgentManager.getInstance().getConfigHandler(agentName).getSystemConfig().getDeviceDefinitionPath());
		File [] files;

		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return true;
				}
				return false;
			}
		};

		if(dir.exists()) {
			files = dir.listFiles(fileFilter);
			for(File f: files) {
				if(f.isDirectory()) result.add(f.getName());
			}
		}

		Collections.sort(result, new Comparator<String>() {
			public int compare(String first, String second) {
				if (first.equals(second)) return 0;
				return first.compareTo(second);
			}
		});

		return result;
	}

	/**
	 * Lists definitions at the top level as "name" and one folder deep as "MANUFACTURER/name".
	 * Deeper files are ignored, and the result is sorted by String order.
	 */
	public static List<StringValue> getKnownDefinitions(String agentName)
	{
		List<StringValue> result = new ArrayList<StringValue>();
		File dir = new File(AgentManager.getInstance().getConfigHandler(agentName).getSystemConfig().getDeviceDefinitionPath());
		File [] manufacturerFiles;

		FileFilter directoryFilter = new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return true;
				} else if (file.isFile() && PathUtils.getFileExtension(file).equals(ModelDefinition.defaultDefinitionExt)) {
					return true;
				}
				return false;
			}
		};

		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File file) {
				if (file.isFile() && PathUtils.getFileExtension(file).equals(ModelDefinition.defaultDefinitionExt)) {
					return true;
				}
				return false;
			}
		};

		// Unlike the manufacturer listings, this call has no existence check. A missing folder
		// makes listFiles return null, which is treated as an empty listing.
		manufacturerFiles = dir.listFiles(directoryFilter);
		if (manufacturerFiles == null) manufacturerFiles = new File[0];
		for (File f: manufacturerFiles) {
			if (f.isFile()) {
				result.add(new StringValue(PathUtils.getFileWithoutExtension(f)));
			}
			if(f.isDirectory()) {
				File [] tempList = new File(f.getAbsolutePath()).listFiles(fileFilter);
				for (File subDirF: tempList) {
					if (subDirF.isFile()) {
						result.add(new StringValue(f.getName() + "/" + PathUtils.getFileWithoutExtension(subDirF)));
					}
				}
			}
		}
		Collections.sort(result, new Comparator<StringValue>() {
			public int compare(StringValue first, StringValue second) {
				if (first.value.equals(second.value)) return 0;
				return first.value.compareTo(second.value);
			}
		});
		return result;
	}

	public static List<StringValue> getKnownDefinitions(String manufacturer, String agentName)
	{
		List<StringValue> result = new ArrayList<StringValue>();
		// Manufacturer is used as given, not upper-cased, so on case-sensitive file systems it
		// must match the folder's case exactly.
		File dir = new File(AgentManager.getInstance().getConfigHandler(agentName).getSystemConfig().getDeviceDefinitionPath() + "/"+ manufacturer);
		File [] files;

		if (!dir.isDirectory()) {
			return result;
		}

		FileFilter directoryFilter = new FileFilter() {
			public boolean accept(File file) {
				if (file.isFile() && PathUtils.getFileExtension(file).equals(ModelDefinition.defaultDefinitionExt)) {
					return true;
				}
				return false;
			}
		};

		files = dir.listFiles(directoryFilter);
		for (File f: files) {
			if (f.isFile()) {
				result.add(new StringValue(PathUtils.getFileWithoutExtension(f)));
			}
		}

		Collections.sort(result, new Comparator<StringValue>() {
			public int compare(StringValue first, StringValue second) {
				if (first.value.equals(second.value)) return 0;
				return first.value.compareTo(second.value);
			}
		});

		return result;
	}


	/**
	 * Flags are kept as Strings so that an absent value can be told apart from "false". Absent,
	 * empty, or anything other than "true" (ignoring case) reads as false.
	 */
	public boolean isLexmarkBrand() {
		return !StringUtils.isNullOrEmpty(lexmarkBrand) ? Boolean.parseBoolean(lexmarkBrand) : false;
	}

	public boolean isNoChangeBy100() {
		return !StringUtils.isNullOrEmpty(noChangeBy100) ? Boolean.parseBoolean(noChangeBy100) : false;
	}

	public boolean isNoChangeHold() {
		return !StringUtils.isNullOrEmpty(noChangeHold) ? Boolean.parseBoolean(noChangeHold) : false;
	}

	public boolean isNoLevelByAlert() {
		return !StringUtils.isNullOrEmpty(noLevelByAlert) ? Boolean.parseBoolean(noLevelByAlert) : false;
	}

	public boolean isNoLevelPlausi() {
		return !StringUtils.isNullOrEmpty(noLevelPlausi) ? Boolean.parseBoolean(noLevelPlausi) : false;
	}

	public boolean isNoOrderPlausi() {
		return !StringUtils.isNullOrEmpty(noOrderPlausi) ? Boolean.parseBoolean(noOrderPlausi) : false;
	}

	public boolean isNoChangePlausi() {
		return !StringUtils.isNullOrEmpty(noChangePlausi) ? Boolean.parseBoolean(noChangePlausi) : false;
	}

	public boolean isForcePrinter() {
		return !StringUtils.isNullOrEmpty(forcePrinter) ? Boolean.parseBoolean(forcePrinter) : false;
	}

	public boolean isScanner() {
		return !StringUtils.isNullOrEmpty(forceScanner) ? Boolean.parseBoolean(forceScanner) : false;
	}

	/**
	 * An absent value means 0. A non-numeric value throws NumberFormatException.
	 */
	public int getExpectedSupplies() {
		return !StringUtils.isNullOrEmpty(expectedSupplies) ? Integer.parseInt(expectedSupplies) : 0;
	}


}
