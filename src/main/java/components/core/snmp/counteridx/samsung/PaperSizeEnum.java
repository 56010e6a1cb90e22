/*
 * Maps numeric paper size codes to formats; only A3 (20) and A4 (5) have distinct codes. get
 * returns the first match in declaration order, so 0 resolves to unknown and the other zero-coded
 * formats are never returned by it.
 */
package components.core.snmp.counteridx.samsung;

public enum PaperSizeEnum {
	unknown (0),
	FormatA3(20),
	FormatA4(5),
	FormatA5 (0),
	FormatA6(0),
	FormatLetter(0),
	FormatUniversal(0),
	FormatUserdefined(0),
	FormatB5(0),
	Format11x17(0)
	;
	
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
