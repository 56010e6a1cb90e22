/*
 * Maps numeric counter codes to named printer, copier, fax, color-level, print, scan and
 * transmission counters. get returns the first constant with an equal code, or unknown.
 */
package components.core.snmp.counteridx.ricoh;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum FunctionEnum {
	unknown (0x00),
    /**
     * Totals are written in decimal and the rest in hex: PrinterMono 0x191 is 401, just after
     * PrinterTotal's 400; CopierMono 0xC9 is 201 and FaxMono 0x12D is 301.
     */
    PrinterTotal(400),
    PrinterMono(0x191),
    PrinterSingleColor(0x192),
    PrinterFullColor(0x193),

	CopierTotal (200),
    CopierMono(0xC9),
    CopierSingleColor(0xCA),
    CopierFullColor(0xCB),
    
    FaxTotal (300),
    FaxMono(0x12D),
    FaxSingleColor(0x277),
    
    ColorLevel1(0x356),
    ColorLevel2(0x357),
    ColorLevel3(0x358),
    
    PrintsMono(0x261),
    PrintsColor(0x260),
    PrintsTotal(0x70E),
    
    PrintsMonoA3 (0x2A0),
    PrintsColorA3(0x29F),
    PrintsTotalA3(0x708),
    
    CounterDuplex(0x2BD),
    CounterStaples(0x2BE),

    TransmissionFax(0x368),
    TransmissionScanMono(0x36A),
    TransmissionScanColor(0x369),
    
    CounterScansA4 (0x848),
    CounterScansA3 (0x849),
    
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

    /**
     * The search is linear and falls back to unknown for any code without an exact match.
     */
    public static FunctionEnum get(int code) {
        for (FunctionEnum fe : FunctionEnum.values()) {
            if (fe.value == code) {
                return fe;
            }
        }

        return FunctionEnum.unknown;
    }
}
