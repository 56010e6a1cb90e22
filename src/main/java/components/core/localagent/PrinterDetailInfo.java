/*
 * Data object that JAXB maps to and from the XML root element PrinterDetailInfo. It carries one
 * printer's identity, counters, supplies, trays, alerts, console lines, status and the time each
 * part was last refreshed. Fields are public with no accessors. The lists are created with the
 * object, so a new instance holds empty lists rather than null.
 */
package components.core.localagent;

import components.base.mapper.TimestampAdapter;
import components.core.device.DeviceAlert;
import components.core.device.InputTray;
import components.core.device.OutputTray;
import components.core.device.PrintCounter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Reply of a local agent to "get printerdata": identity, counters, supplies, trays, alerts, console and
 * status (a PJL status code) of one printer.
 */
@XmlRootElement(name = "PrinterDetailInfo")
public class PrinterDetailInfo implements Serializable {
	/**
	 * Kept fixed at 1, so serialized instances stay readable after changes that Java serialization
	 * treats as compatible.
	 */
	private static final long serialVersionUID = 1L;

	public String deviceInstanceID;
	public String manufacturer;
	public String model;
	public String location;
	public String comment;
	public String serialNo;
	public String firmware;
	public long powerOnCount;
	public int technologieType;
	public int numberOfProcessColors;
	public int numberOfSpotColors;
	public int counterUnitType;

	public PrintCounter counter;
	public List<Supply> supplies = new ArrayList<Supply>();
	public List<InputTray> inputTrays = new ArrayList<InputTray>();
	public List<OutputTray> outputTrays = new ArrayList<OutputTray>();
	public List<DeviceAlert> alerts = new ArrayList<DeviceAlert>();

	/**
	 * Console text is held in at most four fixed fields, displayLine1 to displayLine4, next to
	 * this count.
	 */
	public int numberOfDisplayLines;
	public String displayLine1;
	public String displayLine2;
	public String displayLine3;
	public String displayLine4;

	public int statusCode;
	/**
	 * Defaults to true, so a reply that omits isOnline leaves the printer marked online.
	 */
	public boolean isOnline = true;

	/**
	 * Each timestamp goes through TimestampAdapter because JAXB cannot bind java.sql.Timestamp
	 * directly.
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastCounterUpdate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastTonerUpdate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastTonerLevelUpdate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastConsoleUpdate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastInputTrayLevelUpdate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastOutputTrayLevelUpdate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastDeviceStatusUpdate;
}
