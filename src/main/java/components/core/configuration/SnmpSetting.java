/*
 * Extends SnmpConfiguration with an id, a display name, a second-phase timeout and a record
 * timestamp, so that several configurations can be kept in SnmpConfig's list and matched by id.
 * The copy constructor copies the inherited state through the superclass and sets four fields by
 * hand, leaving recordTimestamp unset. clone instead copies fields with BeanUtils.copyObject.
 */
package components.core.configuration;

import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.snmp.SnmpConfiguration;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class SnmpSetting extends SnmpConfiguration {

	public SnmpSetting() {	}
	
	public SnmpSetting(SnmpSetting _setting) {
		super(_setting);
		snmpConfigId = _setting.getSnmpConfigId();
		configName = _setting.getConfigName();
		snmpPhase2Timeout = _setting.getSnmpPhase2Timeout();
		usePhase2Timeout = _setting.isUsePhase2Timeout();
	}
	
	private String snmpConfigId;	

	@ObjectPropertyChange
	private String configName = "";
	@ObjectPropertyChange
	private int snmpPhase2Timeout = 10000; //default 10s	
	@ObjectPropertyChange
	private boolean usePhase2Timeout = true;
	
	private Timestamp recordTimestamp;
	
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public synchronized Timestamp getRecordTimestamp() {
		return recordTimestamp;
	}

	public synchronized void setRecordTimestamp(Timestamp recordTimestamp) {
		this.recordTimestamp = recordTimestamp;
	}

	public void updateTimestamp() {
		recordTimestamp = new Timestamp((new Date()).getTime()); 
	}
	
	/**
	 * Moves recordTimestamp forward only when updateTimestamp is later, so repeated calls keep the
	 * latest value. recordTimestamp must already be set, because before is called on it.
	 */
	public void updateMaxTimestamp(Timestamp updateTimestamp) {
		if(recordTimestamp.before(updateTimestamp)) {
			recordTimestamp = updateTimestamp;
		}
	}

	public synchronized String getSnmpConfigId() {
		return snmpConfigId;
	}

	public synchronized void setSnmpConfigId(String snmpConfigId) {
		this.snmpConfigId = snmpConfigId;
	}

	public synchronized String getConfigName() {
		return configName;
	}

	public synchronized void setConfigName(String configName) {
		this.configName = configName;
	}

	public synchronized int getSnmpPhase2Timeout() {
		return snmpPhase2Timeout;
	}

	public synchronized void setSnmpPhase2Timeout(int snmpPhase2Timeout) {
		this.snmpPhase2Timeout = snmpPhase2Timeout;
	}
	
	public synchronized boolean isUsePhase2Timeout() {
		return usePhase2Timeout;
	}

	public synchronized void setUsePhase2Timeout(boolean usePhase2Timeout) {
		this.usePhase2Timeout = usePhase2Timeout;
	}

	/**
	 * Diffs the given earlier setting against this one into a new list.
	 */
	public ObjectChangesList buildChangesList(SnmpSetting snmpSetting, String objectName) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		return ObjectChangesList.buildChangesList(null, snmpSetting, this, objectName);
	}
	
	@Override
	public SnmpSetting clone() {
		SnmpSetting cloned = new SnmpSetting();
		try {
			BeanUtils.copyObject(this, cloned);
		} catch (IllegalAccessException | NoSuchFieldException e) {
		}
		return cloned;
	}
}
