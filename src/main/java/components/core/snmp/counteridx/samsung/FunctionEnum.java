/*
 * Maps numeric function codes to named functions; get returns unknown for unlisted codes such as 5
 * or 7 through 10.
 */
package components.core.snmp.counteridx.samsung;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * Jackson serializes each constant as an object with its value and name.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum FunctionEnum {	
	unknown (0),
    Printer(1),
    Copier(2),
    Fax(3),
    FaxSend(4),
    
    PrinterReport (6),

    Scan(11)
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
