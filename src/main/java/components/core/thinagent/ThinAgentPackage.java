/*
 * Base type for messages sent to and from thin agents. A package either gets a new random
 * packageId plus a flag saying an acknowledgement is wanted, or refers to an earlier package
 * through ackPackageId, and it records its send time.
 */
package components.core.thinagent;

import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class ThinAgentPackage implements Serializable {

	private static final long serialVersionUID = 1969031375546922178L;

	protected ThinAgentPackage() {

	}

	public ThinAgentPackage(boolean sendAck) {
		packageId = StringUtils.getUUDIString();
		waitForAck = sendAck;
	}

	/**
	 * Builds an acknowledgement; its own packageId stays null.
	 */
	public ThinAgentPackage(String packageId) {
		ackPackageId = packageId;
	}

	public String packageId;
	public String ackPackageId;
	public int expiration = 0;
	public boolean waitForAck = false;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp packageSendTimestamp;
	
	public void updateSendTimestamp() {
		packageSendTimestamp = new Timestamp(new Date().getTime());
	}
	
}
