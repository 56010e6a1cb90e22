/*
 * ISO A-series sheet sizes with their portrait width and height in millimetres, A0 being 841 by
 * 1189; each size's long side is the next larger size's short side.
 */
package components.core.device.enums;

public enum PaperFormats {
	/**
	 * Codes are one above the A number, so A0 is 1 and A4 is 5; the two sentinels carry zero
	 * dimensions.
	 */
	unknownPaperFormat(-2, 0, 0), unset(-1,0,0), A0 (1,841, 1189), A1(2,594,841), A2(3,420,594), A3(4,297,420), A4(5,210,297), A5(6,148,210),
	A6 (7,105,148), A7(8,74,105), A8(9,52,74), A9(10,37,52), A10(11,26,37);
	
	private int value;
	private int mmDimX;
	private int mmDimY;
	
	public int getValue() {
		return value;
	}
	public int getMMDimX() {
		return mmDimX;
	}
	public int getMMDimY() {
		return mmDimY;
	}
	public String getName() {
		return name();
	}
	
	PaperFormats(int value, int mmDimX, int mmDimY) {
		this.value = value;
		this.mmDimX = mmDimX;
		this.mmDimY = mmDimY;
	}
	
	public static PaperFormats get(int value) {
        for (PaperFormats ss : PaperFormats.values())
            if (ss.value == value)
                return ss;
        // Unmatched codes give unknownPaperFormat, whose dimensions are 0 by 0, so any area
        // computed from it comes out as zero.
        return unknownPaperFormat;
    }	

}
