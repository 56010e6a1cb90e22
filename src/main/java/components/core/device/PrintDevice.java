/*
 * Holds the state of one print device as a bean that is stored through StoreMapper and serialized
 * to XML and JSON. Its toner, tray, cover, counter and alert lists, contract and console hang off
 * it. The @JsonProperty methods turn the int status and type codes into display text through their
 * enums. The two alert methods build a plain-text and an HTML summary from the alert list. The
 * maintenance methods push a new device id or parent down into the owned parts, copy toner ids by
 * index, and derive supply, colour and MFP flags from toners, colour counts and counters.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.changedItems.TrackChangedItem;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.device.alerts.AlertHandlingMethods;
import components.core.device.enums.A3CounterMode;
import components.core.device.enums.AlertServerityLevels;
import components.core.device.enums.CounterUnitTypes;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.PrinterErrorStatus;
import components.core.device.enums.PrinterStatus;
import components.core.device.enums.TechnologieTypes;
import components.core.device.list.CoverList;
import components.core.device.list.DeviceAlertList;
import components.core.device.list.InputTrayList;
import components.core.device.list.OutputTrayList;
import components.core.device.list.PrintCounterList;
import components.core.device.list.TonerList;
import components.core.manager.AgentManager;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The Class PrintDevice stores information about devices
 */

@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrintDevice extends BaseParentObject implements Serializable
{
	private static final long			serialVersionUID			= 1L;

	/**
	 * Nothing in this class calls it. It gives the class the no-argument constructor that
	 * reflective creation, as JAXB does it, requires.
	 */
	@SuppressWarnings("unused")
	private PrintDevice()
	{
	}

	/**
	 * Field initializers, including the part lists below, run only after super( parent ) returns,
	 * so their casts of parent see it as the base constructor left it.
	 */
	public PrintDevice(NetworkDevice parent)
	{
		super( parent );
	}

	@XmlTransient
	public String						encoding					= "UTF-8";

	@XmlTransient
	public String						consoleEncoding				= "UTF-8";

	@ObjectPropertyChange
	public String						deviceLanguage				= "DE";

	@ObjectPropertyChange
	public String						consoleLanguage				= "DE";

	@ObjectPropertyChange
	@DeviceSwapProperty
	public String						printerName					= "";

	@ObjectPropertyChange
	public String						serialNo					= "";

	// user at device
	@ObjectPropertyChange
	@DeviceSwapProperty
	@TrackChangedItem
	public String						operator					= "";

	@ObjectPropertyChange
	@DeviceSwapProperty
	@TrackChangedItem
	public String						servicePerson				= "";

	@ObjectPropertyChange
	public String						serviceId					= "";

	@ObjectPropertyChange
	@TrackChangedItem
	public String						inventoryNo					= "";

	@ObjectPropertyChange
	@DeviceSwapProperty
	@TrackChangedItem
	public String						costCentre					= "";

	// device software information
	@ObjectPropertyChange
	public String						firmwareVersion				= "";

	public String						localDeviceId				= "";
	public String						clientName					= "";
	public String						clientVersion				= "";

	/**
	 * Joins name and version with " / " only when both are non-empty: "X" and "1.2" give "X /
	 * 1.2", while "X" and "" give "X".
	 */
	public String getEmbeddedClient()
	{
		return (clientName + ( StringUtils.isNullOrEmpty( clientName ) || StringUtils.isNullOrEmpty( clientVersion ) ?
																													"" :
																													" / " ) + clientVersion);
	}

	// specific printer information
	public int							technologieType				= TechnologieTypes.unset.getValue();

	@JsonProperty
	public String technologieTypeDesc()
	{
		return TechnologieTypes.get( technologieType ).getDisplayValue();
	}

	public int							counterUnitType				= CounterUnitTypes.unset.getValue();

	@JsonProperty
	public String counterUnitDesc()
	{
		return CounterUnitTypes.get( counterUnitType ).getDisplayValue();
	}

	public long							powerOnCount;
	public int							numberOfProcessColors;
	public int							numberOfSpotColors;
	public boolean						isColored;
	public boolean						isMFP;

	// device definition information
	@ObjectPropertyChange
	public String						deviceDefinitionFile		= "auto";				// Default: auto

	public String						detectedDefinitionFile		= "";

	// printer status information
	public int							deviceStatus				= DeviceStatus.unset.getValue();

	@JsonProperty
	public String deviceStatusDesc()
	{
		return DeviceStatus.get( deviceStatus ).getDisplayValue();
	}

	public int							printerStatus				= PrinterStatus.unset.getValue();

	@JsonProperty
	public String printerStatusDesc()
	{
		return PrinterStatus.get( printerStatus ).getDisplayValue();
	}

	public int							errorStatus					= PrinterErrorStatus.unset.getValue();

	@JsonProperty
	public String errorStatusDesc()
	{
		// PrinterErrorStatus.get decodes errorStatus together with deviceStatus into a list. The
		// display values are joined with ", ", so entries A and B give "A, B" and an empty list
		// gives "".
		String value = "";
		int index = 0;
		List<PrinterErrorStatus> list = PrinterErrorStatus.get( errorStatus, deviceStatus );
		for (PrinterErrorStatus status : list)
		{
			if (index > 0) value += ", ";
			value += status.getDisplayValue( status );
			index++;
		}
		return value.trim();
	}

	public int							a3CounterMode				= A3CounterMode.unknown.getValue();

	@JsonProperty
	public String a3CounterModeDesc()
	{
		return A3CounterMode.get( a3CounterMode ).getDisplayValue();
	}

	// rather flow information
	@StoreMapper.ColumnIgnore
	public TonerList					toners						= new TonerList( (NetworkDevice) parent );

	/**
	 * Trays, covers and alerts are left out of JSON, while toners and counters are included.
	 * Alerts reach JSON only as text through alertsText and alertsTextBR.
	 */
	@StoreMapper.ColumnIgnore
	@JsonIgnore
	public InputTrayList				inputTrays					= new InputTrayList( (NetworkDevice) parent );

	@StoreMapper.ColumnIgnore
	@JsonIgnore
	public OutputTrayList				outputTrays					= new OutputTrayList( (NetworkDevice) parent );

	@StoreMapper.ColumnIgnore
	@JsonIgnore
	public CoverList					covers						= new CoverList( (NetworkDevice) parent );

	@StoreMapper.ColumnIgnore
	public PrintCounterList				counters					= new PrintCounterList( (NetworkDevice) parent );

	@StoreMapper.ColumnIgnore
	@JsonIgnore
	public DeviceAlertList				alerts						= new DeviceAlertList( (NetworkDevice) parent );

	@StoreMapper.ColumnIgnore
	public Contract						contract					= new Contract();

	/**
	 * Kept in memory only: it is neither a stored column nor part of the XML form.
	 */
	@StoreMapper.ColumnIgnore
	@XmlTransient
	public PrintCounter					lastCounter					= null;

	/**
	 * Builds one line per listed alert: optional level text, "#code - code text : sub-unit", and
	 * the description in brackets when present. Lines are separated by "\n".
	 */
	@JsonProperty
	public String alertsText() throws InterruptedException
	{
		String alertTexts = "";
		AlertHandlingMethods alertHandling;
		for (DeviceAlert alert : alerts)
		{
			alertHandling = AlertHandlingMethods.store;
			// On a sub-agent, alertHandling stays store, which falls to the default branch, so
			// every alert is listed.
			if (!AgentManager.getInstance().isSubAgent())
			{
				// sub-agents do not use the alert handling configured at the device
				alertHandling = AlertHandlingMethods.get( alert.getHandlingMethod() );
			}

			// The ignore and storeHide methods list an alert only when it is a device alert (code
			// 1) at critical level. Every other handling method lists every alert.
			switch (alertHandling)
			{
				case ignore:
				case storeHide:
					// only critical device alerts are shown
					if (
							alert.alertCode == 1 &&															// device alert
									alert.alertLevel == AlertServerityLevels.critical.getValue()	// critical alerts
					)
					{
						if (alert.alertLevel < 5)
						{
							alertTexts += alert.alertLevelDesc() + " - ";
						}
						alertTexts += "#" + alert.alertCode + " - " + alert.alertCodeDesc();
						alertTexts += " : " + alert.getSubUnitDesc();
						if (!StringUtils.isNullOrEmpty( alert.alertDescription ))
						{
							alertTexts += " - [" + alert.alertDescription + "]";
						}
						alertTexts += "\n";
					}
					break;
				default:
					if (alert.alertLevel < 5)
					{
						alertTexts += alert.alertLevelDesc() + " - ";
					}
					alertTexts += "#" + alert.alertCode + " - " + alert.alertCodeDesc();
					alertTexts += " : " + alert.getSubUnitDesc();
					if (!StringUtils.isNullOrEmpty( alert.alertDescription ))
					{
						alertTexts += " - [" + alert.alertDescription + "]";
					}
					alertTexts += "\n";
					break;
			}
		}

		// Drops the last character, which is the trailing "\n" whenever at least one alert was
		// written.
		return StringUtils.removeLastChar( alertTexts );
	}

	/**
	 * HTML variant of alertsText that returns at most three alerts. Each one is wrapped in a span
	 * and its text passes through escapeHtml, so device-supplied strings cannot inject markup.
	 */
	@JsonProperty
	public String alertsTextBR() throws InterruptedException
	{
		String alertTexts = "";
		AlertHandlingMethods alertHandling;
		int count = 0;
		int index = 0;
		for (DeviceAlert alert : alerts)
		{
			boolean hasShownAlert = false;
			// Unlike alertsText, this always uses the alert's own handling method, whatever the
			// agent role.
			alertHandling = AlertHandlingMethods.get( alert.getHandlingMethod() );
			switch (alertHandling)
			{
				case ignore:
				case storeHide:
					// only critical device alerts are shown
					if (
							alert.alertCode == 1 &&															// device alert
									alert.alertLevel == AlertServerityLevels.critical.getValue()	// critical alerts
					)
					{
						// Level 4 opens an orange span and level 3 a red one, both with the level
						// text. Any other level opens a plain span and omits the level text.
						if (alert.alertLevel == 4)
						{
							alertTexts += "<span style=\"color:orange;\">" + escapeHtml( alert.alertLevelDesc() ) + " - ";
						} else if (alert.alertLevel == 3)
						{
							alertTexts += "<span style=\"color:red;\">" + escapeHtml( alert.alertLevelDesc() ) + " - ";
						} else
						{
							alertTexts += "<span>";
						}

						alertTexts += "#" + alert.alertCode + " - " + escapeHtml( alert.alertCodeDesc() );
						alertTexts += " : " + escapeHtml( alert.getSubUnitDesc() );
						if (!StringUtils.isNullOrEmpty( alert.alertDescription ))
						{
							alertTexts += " - [" + escapeHtml( alert.alertDescription ) + "]";
						}
						alertTexts += "</span>";
						count++;
						hasShownAlert = true;
					}
					break;
				default:
					if (alert.alertLevel == 4)
					{
						alertTexts += "<span style=\"color:orange;\">" + escapeHtml( alert.alertLevelDesc() ) + " - ";
					} else if (alert.alertLevel == 3)
					{
						alertTexts += "<span style=\"color:red;\">" + escapeHtml( alert.alertLevelDesc() ) + " - ";
					} else
					{
						alertTexts += "<span>";
					}

					alertTexts += "#" + alert.alertCode + " - " + escapeHtml( alert.alertCodeDesc() );
					alertTexts += " : " + escapeHtml( alert.getSubUnitDesc() );
					if (!StringUtils.isNullOrEmpty( alert.alertDescription ))
					{
						alertTexts += " - [" + escapeHtml( alert.alertDescription ) + "]";
					}
					count++;
					hasShownAlert = true;
					alertTexts += "</span>";
					break;
			}

			// Trace: the first and second shown alerts reach count 1 and 2 and get "<br>". The
			// third reaches count 3 and breaks without one. A hidden alert met once count is 2
			// also breaks, leaving the output ending in "<br>".
			if (count < 3 && hasShownAlert)
			{
				alertTexts += "<br>";
			} else
			{
				if (count >= 2)
				{
					break;
				}
			}
		}

		return alertTexts;
	}

	/**
	 * Replaces the five HTML-significant characters with entities and copies every other character
	 * as is, so "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
	 */
	private static String escapeHtml(Object value)
	{
		// String.valueOf turns a null argument into the text "null" instead of throwing.
		String text = String.valueOf( value );
		StringBuilder sb = new StringBuilder( text.length() );
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt( i );
			switch (c)
			{
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '&': sb.append( "&amp;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c ); break;
			}
		}
		return sb.toString();
	}

	@StoreMapper.ColumnIgnore
	public Console						console						= new Console();

	/**
	 * TimestampAdapter converts this Timestamp to and from its XML form. The same holds for every
	 * last*Update field below.
	 */
	@XmlJavaTypeAdapter(components.base.mapper.TimestampAdapter.class)
	public Timestamp					lastCounterUpdate;

	@XmlJavaTypeAdapter(components.base.mapper.TimestampAdapter.class)
	public Timestamp					lastTonerUpdate;

	@XmlJavaTypeAdapter(components.base.mapper.TimestampAdapter.class)
	public Timestamp					lastTonerLevelUpdate;

	@XmlJavaTypeAdapter(components.base.mapper.TimestampAdapter.class)
	public Timestamp					lastInputTrayLevelUpdate;

	@XmlJavaTypeAdapter(components.base.mapper.TimestampAdapter.class)
	public Timestamp					lastOutputTrayLevelUpdate;

	@XmlJavaTypeAdapter(components.base.mapper.TimestampAdapter.class)
	public Timestamp					lastCoverStatusUpdate;

	@XmlJavaTypeAdapter(components.base.mapper.TimestampAdapter.class)
	public Timestamp					lastDeviceStatusUpdate;

	@XmlJavaTypeAdapter(components.base.mapper.TimestampAdapter.class)
	public Timestamp					lastAlertsUpdate;

	/**
	 * Update device id.
	 * 
	 * @param deviceId
	 *            the device id
	 */
	public void updateDeviceId(String deviceId)
	{
		// Pushes the new id into every owned part: each item of the six lists, then the contract
		// and the console.
		for (Toner item : toners)
			item.updateDeviceId( deviceId );
		for (InputTray item : inputTrays)
			item.updateDeviceId( deviceId );
		for (OutputTray item : outputTrays)
			item.updateDeviceId( deviceId );
		for (Cover item : covers)
			item.updateDeviceId( deviceId );
		for (PrintCounter item : counters)
			item.updateDeviceId( deviceId );
		for (DeviceAlert item : alerts)
			item.updateDeviceId( deviceId );

		// contract is checked for null here, but console is dereferenced directly.
		if (contract != null)
			contract.deviceId = deviceId;
		console.updateDeviceId( deviceId );
	}

	/**
	 * Update the toner ids from the toners with the same index.
	 * 
	 * @param newToners
	 *            the new toners
	 * @throws InterruptedException
	 *             the interrupted exception
	 */
	public void updateTonerIds(TonerList newToners) throws InterruptedException
	{
		// Pairs toners by tonerIndex, not by list position. A new toner whose index has no current
		// toner is skipped, and current toners without a partner keep their id.
		for (Toner toner : newToners)
		{
			Toner currToner = toners.getByIndex( toner.tonerIndex );
			if (currToner != null) currToner.updateTonerId( toner.tonerId );
		}
	}

	/**
	 * Clone from.
	 * 
	 * @param source
	 *            the source
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 */
	public void cloneFrom(PrintDevice source) throws IllegalAccessException, NoSuchFieldException
	{
		BeanUtils.copyObject( source, this );
	}

	@Override
	public void setParent(Object o)
	{
		parent = o;
		alerts.setParent( o );
		toners.setParent( o );
		counters.setParent( o );
		inputTrays.setParent( o );
		outputTrays.setParent( o );
	}

	/**
	 * Collapses the toner flags into a coarse level. It starts at 90, becomes 20 if any toner is
	 * low and 0 if any is empty, since empty wins over low. It is -99999 when the list is null or
	 * empty. One low and one empty toner give 0.
	 */
	@JsonProperty
	public int getMinSupplyLevel()
	{
		boolean low = false;
		boolean empty = false;
		int minLevel = 90;
		if (toners != null)
		{
			for (Toner toner : toners)
			{
				low |= toner.isTonerLevelLow;
				empty |= toner.isTonerLevelEmpty;
			}

			if (low) minLevel = 20;
			if (empty) minLevel = 0;
			if (toners.size() == 0) minLevel = -99999;
		} else
		{
			minLevel = -99999;
		}
		return minLevel;
	}

	/**
	 * Uses the same flags as getMinSupplyLevel but as a boolean. An empty list gives false, and
	 * toners is dereferenced without a null check.
	 */
	public boolean hasLowSupplyLevel()
	{
		boolean low = false;
		boolean empty = false;
		for (Toner toner : toners)
		{
			low |= toner.isTonerLevelLow;
			empty |= toner.isTonerLevelEmpty;
		}

		return (low | empty);
	}

	/**
	 * Counts process and spot colours together: 1 + 0 gives false, while 4 process colours, or 1
	 * process plus 1 spot colour, give true.
	 */
	public boolean checkColored()
	{
		if ((numberOfProcessColors + numberOfSpotColors) > 1) return true;
		return false;
	}

	/**
	 * Decides from the counter returned by getMaxCounter: a copierTotal above 0 means MFP. No
	 * counter, or a total of 0, gives false.
	 */
	public boolean checkMFP() throws InterruptedException
	{
		boolean isMFP = false;
		PrintCounter counter = counters.getMaxCounter();
		if (counter != null)
		{
			isMFP = counter.copierTotal > 0;
		}
		return isMFP;
	}
}
