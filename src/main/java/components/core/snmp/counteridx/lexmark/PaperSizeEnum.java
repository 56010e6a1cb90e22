/*
 * Maps numeric paper size codes to named formats; get returns the constant whose code matches, or
 * unknown when none does. Codes are mixed hexadecimal values, not sequential.
 */
package components.core.snmp.counteridx.lexmark;

public enum PaperSizeEnum {
	unknown (0),
	FormatA3(0x43),
	FormatA4(0x44),
	FormatA5(0x45),
	FormatA6(0x46),
	FormatLetter(0x08),
	FormatUniversal(0x03),
	FormatUserdefined(0x02),
	FormatB5(0x8D),
	Format11x17(0x0E);
	
	private int value;
	
	public int getValue() {
		return value;
	}
	
	public String getName() {
		return name();
	}
	
	private PaperSizeEnum(int value) {
        this.value = value;
    }
	
	public static PaperSizeEnum get(int code) {
        for (PaperSizeEnum pse : PaperSizeEnum.values()) {
            if (pse.value == code) {
                return pse;
            }
        }

        return PaperSizeEnum.unknown;
    }
	
}
