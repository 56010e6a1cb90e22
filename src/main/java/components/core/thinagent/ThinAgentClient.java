/*
 * Describes one agent as a data record read and written through JAXB and Jackson, plus values
 * derived from its fields. The location object stays out of XML; its fields are emitted through
 * the getLocation getters, which return an empty string when location is null. The sync status
 * getters rate upSyncTimestamp and downSyncTimestamp against the current clock as a colour. The
 * Compare methods turn that colour into a number. syncLock is a lock separate from the inherited
 * read-write lock; callers pair getSyncLock with releaseSyncLock.
 */
package components.core.thinagent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.locking.OReentrantLock;
import components.base.locking.ReadWriteLockObject;
import components.base.mapper.DateAdapter;
import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.contacts.Location;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@JsonIgnoreProperties(ignoreUnknown=true)
@XmlRootElement(name="ThinAgentClient")
public class ThinAgentClient extends ReadWriteLockObject implements Serializable{

	//Defaultkonstruktor für Jackson
	public ThinAgentClient(){}
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Kept out of XML; every instance creates its own lock.
	 */
	@XmlTransient
	public final OReentrantLock syncLock = new OReentrantLock();

	public String agentId;
	public String agentName = "";
	public int agentType = 0;
	public int managedDevices;
	public int unmanagedDevices;

	public String agentVersion;
	public String agentBuild;
	public String agentGUIVersion;
	
	@XmlJavaTypeAdapter(DateAdapter.class)  
	public Date agentBuildDate;
	public int agentDbFixLevel;
	public int agentDbVersion;
	
	public String agentOs = "";
	public String agentBrand = "";
	public String agentBrandName = "";
	public String agentIP = "";
	public String agentHostname = "";
	public String agentJREVersion = "";
	public String agentSysArch = "";
	public int agentDiskSpace = 0;
	public int agentDiskFreeSpace = 0;
	
	public String locationId = "";
	/**
	 * Not written to XML as an object; its fields reach the XML only through the getLocation
	 * getters.
	 */
	@XmlTransient
	public Location location = new Location();
	
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp upSyncTimestamp;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp downSyncTimestamp;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp serverSyncTime;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp agentAddedTimestamp;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastFullSync;
	
	public boolean cleanFirst = false;

	@XmlElement
	public String getLocationNo() {
		if(location == null) return "";
		return location.contactNo;
	}

	@XmlElement
	public String getLocationCompany() {
		if(location == null) return "";
		return location.company;
	}

	@XmlElement
	public String getLocationStreet() {
		if(location == null) return "";
		return location.street;
	}

	@XmlElement
	public String getLocationCity() {
		if(location == null) return "";
		return location.city;
	}

	@XmlElement
	public String getLocationPostalCode() {
		if(location == null) return "";
		return location.postalCode;
	}
	
	/**
	 * Builds one fixed-width key: postalCode padded on the left with "0" to 10 characters, then
	 * city and street each padded on the right to 100. Fixed widths let the key be compared as one
	 * string. Marked XmlTransient, so it is not emitted.
	 */
	@XmlTransient
	public String getLocationSort() {
		if(location == null) return "";
		return StringUtils.padLeft(location.postalCode,"0", 10) + StringUtils.padRight(location.city, 100) + StringUtils.padRight(location.street, 100);
	}
	
	/**
	 * Recomputed from the clock on every call. A null timestamp gives orange, and a timestamp at
	 * or before one day ago also gives orange. A timestamp at or before four hours ago gives
	 * yellow, and anything newer gives green. Example: a last up sync 5 hours ago is yellow, 30
	 * hours ago orange, 1 hour ago green.
	 */
	@XmlElement
	public String getSyncStatusUp() {
		int overdueHours = 4;
		String overdueStatus = "yellow";
		String warn2Status = "orange";
		String errorStatus = "orange";

		Calendar warnDay = Calendar.getInstance();
		warnDay.setTime(new Date());
		warnDay.add(Calendar.DAY_OF_YEAR, -1);

		Calendar unsynchedDay = Calendar.getInstance();
		unsynchedDay.setTime(new Date());
		unsynchedDay.add(Calendar.DAY_OF_YEAR, -2);
		
		Calendar overdueDay = Calendar.getInstance();
		overdueDay.setTime(new Date());
		overdueDay.add(Calendar.HOUR, -overdueHours);

		// errorStatus takes the value of warn2Status, so a null timestamp and a stale one report
		// the same orange.
		if (overdueHours > 0) {
			errorStatus = warn2Status;
		}

		if (upSyncTimestamp == null) {
			// status: error
			return errorStatus;
		} else if (upSyncTimestamp.compareTo(warnDay.getTime()) <= 0) {
			// status: warn
			return warn2Status;
		} else if (upSyncTimestamp.compareTo(unsynchedDay.getTime()) <= 0) {
			// status: error
			return errorStatus;
		} else if (overdueHours > 0) {
			// overdue sync?
			if (upSyncTimestamp.compareTo(overdueDay.getTime()) <= 0) {
				// status: overdue
				return overdueStatus;
			}
		}

		return "green";
	}
	
	/**
	 * Turns the colour into a number: orange 80, yellow 70, green 10, and 0 for any other string.
	 * Example: an up sync 30 hours old yields 80, one 1 hour old yields 10.
	 */
	public int getSyncStatusUpCompare() {
		String syncStatus = getSyncStatusUp();
		int status = 0;
		switch (syncStatus) {
		case "red":
			status = 100;
			break;
		case "orange":
			status = 80;
			break;
		case "yellow":
			status = 70;
			break;
		case "green":
			status = 10;
			break;
		}
		return status;
	}
	
	/**
	 * Same weighting as getSyncStatusUpCompare, applied to getSyncStatusDown.
	 */
	public int getSyncStatusDownCompare() {
		String syncStatus = getSyncStatusDown();
		int status = 0;
		switch (syncStatus) {
		case "red":
			status = 100;
			break;
		case "orange":
			status = 80;
			break;
		case "yellow":
			status = 70;
			break;
		case "green":
			status = 10;
			break;
		}
		return status;
	}
	
	/**
	 * Same thresholds and colours as getSyncStatusUp, applied to downSyncTimestamp; also emitted
	 * as an XML element.
	 */
	@XmlElement
	public String getSyncStatusDown() {
		int overdueHours = 4;
		String overdueStatus = "yellow";
		String warn2Status = "orange";
		String errorStatus = "orange";

		Calendar warnDay = Calendar.getInstance();
		warnDay.setTime(new Date());
		warnDay.add(Calendar.DAY_OF_YEAR, -1);

		Calendar unsynchedDay = Calendar.getInstance();
		unsynchedDay.setTime(new Date());
		unsynchedDay.add(Calendar.DAY_OF_YEAR, -2);
		
		Calendar overdueDay = Calendar.getInstance();
		overdueDay.setTime(new Date());
		overdueDay.add(Calendar.HOUR, -overdueHours);

		if (overdueHours > 0) {
			errorStatus = warn2Status;
		}
		if (downSyncTimestamp == null) {
			// status: error
			return errorStatus;
		} else if (downSyncTimestamp.compareTo(warnDay.getTime()) <= 0) {
			// status: warn
			return warn2Status;
		} else if (downSyncTimestamp.compareTo(unsynchedDay.getTime()) <= 0) {
			// status: error
			return errorStatus;
		} else if (overdueHours > 0) {
			// overdue sync?
			if (downSyncTimestamp.compareTo(overdueDay.getTime()) <= 0) {
				// status: overdue
				return overdueStatus;
			}
		}

		return "green";
	}
	

	/**
	 * Blocks until syncLock is held. Each tryLock waits up to 10 minutes; on a timeout it logs the
	 * caller's and the holder's stack traces and tries again. The method therefore returns only
	 * with the lock held, or throws InterruptedException. Each successful call must be followed by
	 * releaseSyncLock.
	 */
	@JsonIgnore
	public void getSyncLock(Logger logger) throws InterruptedException{
		logger.finest("request synclock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
		  while (!syncLock.tryLock(10L, TimeUnit.MINUTES) ) 
		  {
			  logger.warning(
						"Agent: "+agentId+" possible deadlock: can't get synclock for 10 Minute " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1) +
						" currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + syncLock.getHolderStackTrace());
		  }
		  logger.finest("got synclock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
	}
	
	/**
	 * Any exception thrown by unlock is caught and dropped, and in that case the release is not
	 * logged.
	 */
	@JsonIgnore
	public void releaseSyncLock(Logger logger) {
		try {
			syncLock.unlock();
			logger.finest("release synclock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
		} catch (Exception e){}
	}
	
	
}
