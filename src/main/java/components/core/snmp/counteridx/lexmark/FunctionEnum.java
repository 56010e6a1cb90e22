/*
 * Maps numeric function codes to named printer, copier, fax and color-level counters. Each
 * constant keeps its code; get scans all constants and returns unknown for any code without a
 * match.
 */
package components.core.snmp.counteridx.lexmark;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * Jackson writes each constant as an object built from its getters (value and name) instead of a
 * bare name string.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum FunctionEnum {
	unknown(0x00),
    PrinterMono(0x11),
    PrinterMono2(0x41),

    PrinterColor(0x12),
    CopierMono(0x21),

    CopierMono2(0x42),
    CopierColor(0x22),

    FaxMono(0x31),
    FaxColor(0x32),

    ColorLevel1(0x5A),
    ColorLevel2(0x5B),
    ColorLevel3(0x5C),
    ;

	private int value;
	
	public int getValue() {
		return value;
	}
	
	public String getName() {
		return name();
	}
	
    private FunctionEnum(int value) {
            this.value = value;
    }

    public static FunctionEnum get(int code) {
        for (FunctionEnum fe : FunctionEnum.values()) {
            if (fe.value == code) {
                return fe;
            }
        }

        return FunctionEnum.unknown;
    }
}
