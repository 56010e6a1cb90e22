package components.common.tplRenderer;

/**
 * Form of exported documents: CSV, or an Excel workbook (.xlsx).
 */
public enum RenderType {
	csv(0),
	excel(1);

	private final int value;

	private RenderType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	// unknown values give csv
	public static RenderType get(int value) {
		return value == excel.value ? excel : csv;
	}
}
