/*
 * Maps numeric scan function codes to named scan sources; get does a linear search and falls back
 * to unknown.
 */
package components.core.snmp.counteridx.lexmark;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ScanFunctionEnum {
	unknown(0x00),
	/**
	 * The ADF, flatbed and duplex variants share the low byte (0x01 here) and differ only in the
	 * higher bits, so each full code must match exactly.
	 */
	ScanCopyAdf(0x01),
	ScanCopyFlat(0x101),
	ScanCopyDuplex(0x301),
	
	ScanFaxAdf(0x02),
	ScanFaxFlat(0x102),
	ScanFaxDupex(0x302),
	
	ScanNetAdf1(0x03),
	ScanNetAdf2(0x04),
	ScanNetFlat1(0x103),
	ScanNetFlat2(0x104),
	ScanNetDuplex1(0x303),
	ScanNetDuplex2(0x304),
	;

	private int value;
	
	public int getValue() {
		return value;
	}
	
	public String getName() {
		return name();
	}
	
    private ScanFunctionEnum(int value) {
            this.value = value;
    }

    public static ScanFunctionEnum get(int code) {
        for (ScanFunctionEnum sfe : ScanFunctionEnum.values()) {
            if (sfe.value == code) {
                return sfe;
            }
        }

        return ScanFunctionEnum.unknown;
    }
}
