/*
 * Stores the settings that link this agent to a master agent for synchronization: a dealer number,
 * the master's ID, and upload and download sync timestamps. Timestamps go through TimestampAdapter
 * for XML. Sync counts as enabled only when both identifiers are present. Equality is defined by
 * those two identifiers alone.
 */
package components.core.configuration;

import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class AmqSyncConfig extends LockedConfig{

	@Override
	protected int currentVersion() {
		// Format version 1.
		return 1;
	}
	
	private String dealerNo;
	private String masterAgentId;
	private Timestamp upSyncTimestamp;
	private Timestamp downSyncTimestamp;
	
	public synchronized String getDealerNo() {
		return dealerNo;
	}

	public synchronized void setDealerNo(String dealerNo) {
		this.dealerNo = dealerNo;
	}
	
	public synchronized String getMasterAgentId() {
		return masterAgentId;
	}

	public synchronized void setMasterAgentId(String masterAgentId) {
		this.masterAgentId = masterAgentId;
	}

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public synchronized Timestamp getUpSyncTimestamp() {
		return upSyncTimestamp;
	}

	public synchronized void setUpSyncTimestamp(Timestamp upSyncTimestamp) {
		this.upSyncTimestamp = upSyncTimestamp;
	}

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public synchronized Timestamp getDownSyncTimestamp() {
		return downSyncTimestamp;
	}

	public synchronized void setDownSyncTimestamp(Timestamp downSyncTimestamp) {
		this.downSyncTimestamp = downSyncTimestamp;
	}
	
	/**
	 * Both the master agent ID and the dealer number must be non-empty. Either one missing
	 * disables sync.
	 */
	public boolean isSyncEnabled() {
		return  !StringUtils.isNullOrEmpty(masterAgentId)&&!StringUtils.isNullOrEmpty(dealerNo);
	}
	
	/**
	 * Only dealerNo and masterAgentId are compared, and timestamps are ignored. If either side has
	 * a null value, the result is false, so two configs that are both missing a dealer number are
	 * not equal. The argument is cast without a type check.
	 */
	public boolean equals(Object obj) {
		AmqSyncConfig config =(AmqSyncConfig)obj;
		if(config.dealerNo==null||dealerNo==null) return false;
		if(!config.dealerNo.equals(dealerNo)) return false;
		if(config.masterAgentId==null||masterAgentId==null) return false;
		if(!config.masterAgentId.equals(masterAgentId)) return false;
		return true;
	}
}
