/*
 * Contract kinds numbered 0 to 7, looked up either by int code or by constant name; both lookups
 * return none when nothing matches, so none also stands for unrecognized input.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum DeviceContractTypes
{
    none(0),
    clicks(1),
    supplies(2),
    purchase(3),
	invoicing(4),
	direct(5),
	foreign(6),
	manual(7);

    private int value;

	DeviceContractTypes(int value) {
		this.value = value;
	}

    public int getValue()
    {
        return value;
    }

	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}

    public static DeviceContractTypes get(int value)
    {
        for (DeviceContractTypes tt : DeviceContractTypes.values())
            if (tt.value == value)
                return tt;
        return none;
    }

	/**
	 * Name matching ignores case, so "Clicks" gives clicks; a null name gives none, because
	 * equalsIgnoreCase returns false for null.
	 */
	public static DeviceContractTypes getByName(String name) {
		for (DeviceContractTypes tt : DeviceContractTypes.values())
			if (tt.name().equalsIgnoreCase(name))
				return tt;
		return none;
	}
}
