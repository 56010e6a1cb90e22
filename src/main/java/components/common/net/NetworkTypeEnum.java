package components.common.net;

public enum NetworkTypeEnum {
	Unsupported(0), IPV4(4), IPV6(6);

	private final int value;

	NetworkTypeEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	public static NetworkTypeEnum get(int value) {
		for (NetworkTypeEnum type : values())
			if (type.value == value)
				return type;
		return Unsupported;
	}
}
