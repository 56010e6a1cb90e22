/*
 * Holds an agent's identity and licensing state as a config object that can be serialized to XML
 * and JSON. Every accessor is synchronized on the instance, so readers see consistent values. The
 * two validity flags, invalid and supportInvalid, also drive the validity of every key in the
 * license list. Because of this, setting either flag can change license state as a side effect.
 * Saving is refused during shutdown through LockedConfig.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.license.LicenseKeyList;

import java.util.UUID;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentConfig extends LockedConfig {

	@Override
	protected int currentVersion() {
		// Format version 0.
		return 0;
	}

	/**
	 * A fresh random UUID is created for each new instance, so the ID only stays stable if
	 * setAgentId or deserialization replaces it.
	 */
	protected String agentId = UUID.randomUUID().toString();
	private String macAddress = "";
	private long numberOfClients=0;
	private LicenseKeyList licenses = new LicenseKeyList();
	private boolean invalid=false;
	private boolean supportInvalid=false;
	private boolean licenseLocked=false;
	private boolean widgetServiceBooked=false;
	private boolean thinAgentServiceBooked=false;
	
	public synchronized long getNumberOfClients() {
		return numberOfClients;
	}

	public synchronized void setNumberOfClients(long numberOfClients) {
		this.numberOfClients = numberOfClients;
	}

	public synchronized LicenseKeyList getLicenses() {
		return licenses;
	}

	public synchronized void setLicenses(LicenseKeyList licenses) {
		this.licenses = licenses;
	}

	public synchronized String getMacAddress() {
		return macAddress;
	}

	public synchronized void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public synchronized boolean isInvalid() {
		return invalid;
	}

	public synchronized boolean isSupportInvalid() {
		return supportInvalid;
	}

	/**
	 * Returns true only when the flag actually changes, and only then touches the licenses.
	 * Licenses become valid only when both flags are false. For example, with supportInvalid true,
	 * setInvalid(false) after invalid was true still marks every license invalid.
	 */
	public synchronized boolean setInvalid(boolean invalid) {
		if(this.invalid!=invalid) {
			this.invalid = invalid;
			if(!this.invalid&&!supportInvalid) {
				licenses.setAllValid();
			} else {
				licenses.setAllInvalid();
			}
			return true;
		}
		return false;
	}

	/**
	 * Unlike setInvalid, this always recomputes license validity, even when the value is
	 * unchanged. It uses the same rule: all licenses are valid only if neither flag is set.
	 */
	public synchronized void setSupportInvalid(boolean supportInvalid) {
		this.supportInvalid = supportInvalid;
		if(!this.invalid&&!this.supportInvalid) {
			licenses.setAllValid();
		} else {
			licenses.setAllInvalid();
		}
	}

	@XmlElement
	public synchronized String getAgentId() {
		return agentId;
	}

	public synchronized void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public synchronized boolean isLicenseLocked() {
		return licenseLocked;
	}

	public synchronized void setLicenseLocked(boolean licenseLocked) {
		this.licenseLocked = licenseLocked;
	}

	public synchronized boolean isWidgetServiceBooked() {
		return widgetServiceBooked;
	}

	public synchronized void setWidgetServiceBooked(boolean widgetServiceBooked) {
		this.widgetServiceBooked = widgetServiceBooked;
	}

	public synchronized boolean isThinAgentServiceBooked() {
		return thinAgentServiceBooked;
	}

	public synchronized void setThinAgentServiceBooked(boolean thinAgentServiceBooked) {
		this.thinAgentServiceBooked = thinAgentServiceBooked;
	}
	
}
