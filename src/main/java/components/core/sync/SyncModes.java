package components.core.sync;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape=JsonFormat.Shape.OBJECT)
public enum SyncModes {

	disabled(0,0),
	eMail(1,0),
	HTTP(2,80),
	HTTPS(3,443);
	
	private int value;
	private int port;
	/**
	 * get Value as int for internal Tasks
	 */
	public int getValue() {
		return value;
	}
	public String getName() {
		return name();
	}
	/**
	 * get the Extra Value for SyncModeType (Port)
	 */
	public int getXvalue() {
		return port;
	}
	/**
	 * get Translated Name
	 */
	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}
	
	SyncModes(int val, int port) {
		this.value = val;
		this.port = port;
	}
	
	/**
	 * Returns null for an unknown code, so callers must handle the null.
	 */
	public static SyncModes get(final int code) {
		for (SyncModes type : SyncModes.values()) {
			if (type.value == code) {
				return type;
			}
		}
		return null;
	}
	
}
