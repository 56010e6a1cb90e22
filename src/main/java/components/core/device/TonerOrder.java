package components.core.device;

import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
@XmlType(propOrder = {
		"tonerId",
		"tonerOrderId",
		"orderRunId",
		"externalOrderId",
		"orderRemark",
		"deviceId",
		"deviceLifecount",
		"tonerLifecount",
		"counterId",
		"tonerLevelId",
		"tonerLevel",
		"supplyPartNo",
		"supplyPartDescription",
		"supplyPagesReach",
		"tonerOrderDate",
		"tonerOrderSendDate",
		"tonerOrderSend",
		"tonerOrderNotified",
		"tonerOrderNotifyDate",
		"recordTimestamp",
		"manualOrder",
		"packOrder",
		"orderCanceled",
		"orderCanceledDate",
		"tonerOrderPushed",
		"tonerOrderPushedDate",
		"packageSend",
		"packageSendDate",
		"packageNo",
		"trackingLink",
		"transportProvider",
		"tonerChanged",
		"tonerChangedDate",
		"tonerChangeId"
		, "orderHandled"
		, "orderRunDate"
		, "erpHandled"
		, "contractType"
		, "estimatedDays"
		, "tonerChangeSerialNo"
		, "tonerOrderSerialNo"
		,"deliveryState"
		,"deliveryDate"
		,"deliveryPerson"
		})
public class TonerOrder implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String tonerId;
	public String tonerOrderId;
	
	@ObjectPropertyChange
	public String orderRunId;
	
	@ObjectPropertyChange
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp orderRunDate;
	
	@ObjectPropertyChange
	public String externalOrderId;
	
	@ObjectPropertyChange
	public String orderRemark;

	public String deviceId;
	// -99999 marks a lifecount not taken from a counter; prepareTonerOrder only overwrites it when
	// a counter is given.
	public long deviceLifecount = -99999L;
	public long tonerLifecount = -99999L;
	
	public int counterId = 0;
	public int tonerLevelId = 0;
	
	public int tonerLevel = 0;
	
	public String supplyPartNo;
	public String supplyPartDescription;
	public int supplyPagesReach;
	
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp tonerOrderDate;
	
	@ObjectPropertyChange
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp tonerOrderSendDate;
	
	@ObjectPropertyChange
	public boolean tonerOrderSend;
	
	@ObjectPropertyChange
	public boolean tonerOrderNotified;
	
	@ObjectPropertyChange
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp tonerOrderNotifyDate;
	
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	public boolean manualOrder = false;
	public boolean packOrder = false;
	
	@ObjectPropertyChange
	public boolean orderCanceled = false;
	
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	@ObjectPropertyChange
	public Timestamp orderCanceledDate;
	
	@ObjectPropertyChange
	public boolean tonerOrderPushed;
	@ObjectPropertyChange
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp tonerOrderPushedDate;
	
	@ObjectPropertyChange
	public boolean orderHandled;
	
	@ObjectPropertyChange
	public boolean erpHandled;
	
	@ObjectPropertyChange
	public boolean packageSend;
	
	@ObjectPropertyChange
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp packageSendDate;
	
	@ObjectPropertyChange
	public String packageNo;
	
	@ObjectPropertyChange
	public String trackingLink;
	
	@ObjectPropertyChange
	public String transportProvider;
	
	@ObjectPropertyChange
	public String deliveryState;
	
	@ObjectPropertyChange
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp deliveryDate;
	
	@ObjectPropertyChange
	public String deliveryPerson;
	
	public boolean tonerChanged;
	
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp tonerChangedDate;
	
	public int tonerChangeId;
	
	public String tonerChangeSerialNo;
	
	public String tonerOrderSerialNo;
	
	public int contractType = 0;
	
	// -99998 remains until prepareTonerOrder copies the toner's estimate.
	public int estimatedDays = -99998;

	/**
	 * @param deviceId {String} New deviceId
	 */
	public void updateDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	/**
	 * @param tonerId {String} New tonerId
	 */
	public void updateTonerId(String tonerId) {
		this.tonerId = tonerId;
	}

	/**
	 * Check if toner order can be send.
	 * 
	 * @param orderRunId	{String} Current orderRunId.
	 * @return {boolean}	False if the order belongs to the given orderRunId and is not sent yet, else true.
	 */
	public boolean checkOrderSend(String orderRunId) {
		// An order with no run id is never tied to a run, so it always counts as sendable.
		if (StringUtils.isNullOrEmpty(this.orderRunId)) {
			return true;
		}
		
		// Only an unsent order of the same run blocks sending; an order of another run, or one
		// already sent, returns true.
		if(this.orderRunId.equals(orderRunId) && !tonerOrderSend) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Set basic values to toner order.
	 * 
	 * @param device	{NetworkDevice}	Current network device of toner order.
	 * @param toner		{Toner}			Current toner value of toner order.
	 * @param level		{TonerLevel}	Current toner level value of toner order.
	 * @param counter	{PrintCounter}	Current print counter value of device of toner order.
	 * @return {boolean}				True if toner order should be handled else false (if ordering the
	 * 									supply part is not allowed).
	 * @throws Exception				Supplied device or toner is null.
	 */
	public boolean prepareTonerOrder(NetworkDevice device, Toner toner, TonerLevel level, PrintCounter counter) 
			throws Exception {
		
		// Toner is dereferenced here before any other field is set, so a null toner throws without
		// touching this order; a null device throws later at deviceId, after nothing but the part
		// check has run.
		SupplyPart part = toner.getPart();
		if(part != null) {
			// Returning false leaves every field of this order unchanged, so a part that must not
			// be ordered never yields a half-filled order.
			if (!toner.getPart().orderSupply) {
				return false;
			}
		}
			
		deviceId = device.deviceId;
		tonerId = toner.tonerId;
		contractType = device.contractType;
		estimatedDays = toner.estimatedDays;
		
		// Without a counter, counterId and deviceLifecount keep their previous values, which on a
		// fresh object are 0 and -99999.
		if (counter != null) {
			counterId = counter.counterId;
			deviceLifecount = counter.lifeCount;
		}
		
		// Without a level, tonerLevel and tonerLevelId keep their previous values, 0 on a fresh
		// object.
		if (level != null) {
			tonerLevel = level.tonerPercentLevel;
			tonerLevelId = level.tonerLevelId;
		}
		
		if(part != null) {
			supplyPartNo = part.supplyPartNo;
			supplyPartDescription = part.supplyPartDescription;
			supplyPagesReach = part.supplyPagesReach;
		}
		
		tonerOrderDate = new Timestamp((new java.util.Date()).getTime());
		// Send state is reset so a reused object starts as an unsent order and checkOrderSend
		// treats it as pending again.
		tonerOrderSend = false;
		tonerOrderSendDate = null;
		tonerOrderSerialNo = toner.tonerSerialNo;
		
		updateTimestamp();
		
		return true;
	}
	
	/**
	 * Set timestamp to current time.
	 */
	public void updateTimestamp(){
		this.recordTimestamp = new java.sql.Timestamp(new java.util.Date().getTime());
	}
	
	/**
	 * Calculate if given timestamp is newer than toner order timestamp and then update toner order timestamp
	 * with given timestamp value.
	 * 
	 * @param compareTimestamp	{Timestamp} Timestamp to check and use if newer.
	 */
	public void updateMaxTimestamp(Timestamp compareTimestamp){
		// Throws NullPointerException while recordTimestamp is still null, so updateTimestamp or a
		// loaded value must come first; a null argument also throws.
		if(recordTimestamp.before(compareTimestamp))
			recordTimestamp = compareTimestamp;
	}
	
	/**
	 * Set toner order to send and current time as send date.
	 */
	public void setSend() { 
		// The send date is written before the flag, and recordTimestamp is refreshed last so this
		// change is the newest for updateMaxTimestamp.
		this.tonerOrderSendDate = new Timestamp((new java.util.Date()).getTime());
		this.tonerOrderSend = true;
		updateTimestamp();
	}
	
	/**
	 * Set toner order to notified and current time as notified date.
	 */
	public void setNotified() { 
		this.tonerOrderNotifyDate = new Timestamp((new java.util.Date()).getTime());
		this.tonerOrderNotified = true;
		updateTimestamp();
	}
	
	/**
	 * Set toner order to pushed and current time as pushed date.
	 */
	public void setPushed() { 
		this.tonerOrderPushedDate = new Timestamp((new java.util.Date()).getTime());
		this.tonerOrderPushed = true;
		updateTimestamp();
	}
	
	/**
	 * Copy values of the current object to the target object.
	 * 
	 * @param target {Object} Object that should have values of this object
	 * @throws IllegalAccessException	Access of specific field is illegal.
	 * @throws NoSuchFieldException		Field is not able to access.
	 */
	public void copyTo(Object target) throws IllegalAccessException, NoSuchFieldException {
		// The third argument is passed as true to copyKnownProperties; only fields known to both
		// objects are copied.
		BeanUtils.copyKnownProperties(this, target, true);
	}
	
	/**
	 * Build change list by comparing the changedObject to the current TonerOrder-Object. The changes
	 * are written in a ObjectChange list, that is returned.
	 * 
	 * @param changedObject	{TonerOrder} New object to compare.
	 * @param changeUserName	{String} Name of change user of the changes.
	 * @return Returns ObjectChangesList with all cached changes.
	 * @throws NoSuchFieldException		Field is not able to access.
	 * @throws SecurityException		Access of specific field is illegal.
	 * @throws IllegalAccessException	Access of specific field is illegal.
	 */
	public ObjectChangesList buildChangesList(TonerOrder changedObject, String changeUserName)
			throws NoSuchFieldException, SecurityException, IllegalAccessException {
		// Changes are keyed by this order's tonerOrderId, so the id must be set before building
		// the list.
		return ObjectChangesList.buildChangesList(tonerOrderId, changedObject, this,
				changeUserName);
	}
	
	/**
	 * Sync two TonerOrder objects by a change list (one is outdated and other is newer). That means the newer
	 * object is scanned for each property if it satisfies the condition to update it. If so it update by the
	 * values of the outdated object instance.
	 * 
	 * The change list is used to track the changes.
	 * 
	 * @param newObject	{TonerOrder} Newer object instance to cache changes.
	 * @param newChanges	{ObjectChangesList} Newer ObjectChangesList built from newObject to cache the changes.
	 * @param oldChanges	{ObjectChangesList} Older ObjectChangesList built from current object to cache the changes.
	 * @return {boolean} Result of the property sync.
	 * @throws IllegalArgumentException	Not able to access a field of the given object.
	 * @throws IllegalAccessException	Access of specific field is illegal.
	 * @throws NoSuchFieldException		Field is not able to access.
	 * @throws InterruptedException		Sync process was interrupted.
	 */
	public boolean syncPropertyChanges(TonerOrder newObject, ObjectChangesList newChanges,
			ObjectChangesList oldChanges) throws IllegalArgumentException, IllegalAccessException,
				NoSuchFieldException, InterruptedException {
			boolean hasChanges = false;

			// Each side's newest changes are looked up by its own tonerOrderId under the
			// "TonerOrder" type name; the result is true only if the sync reports a change.
			hasChanges |= ObjectChangesList.syncPropertyChanges(newObject,
					newChanges.getMaxChanges(newObject.tonerOrderId, "TonerOrder"), this,
					oldChanges.getMaxChanges(this.tonerOrderId, "TonerOrder"));
			
			return hasChanges;
		}

	@Override
	public String toString() {
		// Only the first group of fields is printed; the run date, handling flags, delivery data
		// and serial numbers are left out.
		return "TonerOrder ["
				+ "tonerId=" + tonerId
				+ ", tonerOrderId=" + tonerOrderId
				+ ", orderRunId=" + orderRunId
				+ ", externalOrderId=" + externalOrderId
				+ ", orderRemark=" + orderRemark
				+ ", deviceId=" + deviceId
				+ ", deviceLifecount=" + deviceLifecount
				+ ", tonerLifecount=" + tonerLifecount
				+ ", counterId=" + counterId
				+ ", tonerLevelId=" + tonerLevelId
				+ ", tonerLevel=" + tonerLevel
				+ ", supplyPartNo=" + supplyPartNo
				+ ", supplyPartDescription=" + supplyPartDescription
				+ ", supplyPagesReach=" + supplyPagesReach
				+ ", tonerOrderDate=" + tonerOrderDate
				+ ", tonerOrderSendDate=" + tonerOrderSendDate
				+ ", tonerOrderSend=" + tonerOrderSend
				+ ", tonerOrderNotified=" + tonerOrderNotified
				+ ", tonerOrderNotifyDate=" + tonerOrderNotifyDate
				+ ", recordTimestamp=" + recordTimestamp
				+ ", manualOrder=" + manualOrder
				+ ", packOrder=" + packOrder
				+ ", orderCanceled=" + orderCanceled
				+ ", orderCanceledDate=" + orderCanceledDate
				+ ", tonerOrderPushed=" + tonerOrderPushed
				+ ", tonerOrderPushedDate=" + tonerOrderPushedDate
				+ ", packageSend=" + packageSend
				+ ", packageSendDate=" + packageSendDate
				+ ", packageNo=" + packageNo
				+ ", trackingLink=" + trackingLink
				+ ", transportProvider=" + transportProvider
				+ ", tonerChanged=" + tonerChanged
				+ ", tonerChangedDate=" + tonerChangedDate
				+ ", tonerChangeId=" + tonerChangeId
				+ "]";
	}

	
}
