package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.locking.ReadWriteLockObject;
import components.common.mapper.StoreMapper;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the device parts (PrintDevice, Toner, DeviceAlert) that point back to their NetworkDevice.
 * The parent is set in the constructor, so it is there before the subclass's field initializers run.
 */
public class BaseParentObject extends ReadWriteLockObject {
	/**
	 * A back reference to the device, kept out of XML, JSON and store columns so that serializing
	 * does not loop into the owner.
	 */
	@XmlTransient
	@JsonIgnore
	@StoreMapper.ColumnIgnore
	public Object parent;

	/**
	 * Leaves parent null until setParent is called.
	 */
	protected BaseParentObject() {
	}

	public BaseParentObject(Object parent) {
		this.parent = parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}
}
