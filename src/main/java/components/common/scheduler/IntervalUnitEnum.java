package components.common.scheduler;

public enum IntervalUnitEnum {
	Minute(0), Hour(1), Day(2), Month(3);

	private final int value;

	IntervalUnitEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static IntervalUnitEnum get(int value) {
		for (IntervalUnitEnum unit : values())
			if (unit.value == value)
				return unit;
		return Day;
	}
}
