/*
 * Defines warning flags that share one int bitmask, with each constant owning the bit at its
 * ordinal, and turns a mask into localized text with one line per set flag.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TrackingWarningFlags {

    Manufacturer,

    Model,

    Hostname,

    IPResolv,

    Toners,

    Mac,

    Counters,

    GenericDefinition,

    SerialNo,

    CountersFax,

    CountersCopies,

    TonerLevels,

    InputTrays,

    InputTrayLevels,

    OutputTrays,

    OutputTrayLevels,

    Covers,

    CoverStates,

    Alerts,

    Status,

    Console,

    DeviceValidate,

    NotScanned,

    NetInterface,

    NoLicense,

    licenseDeactivated,

    pendingSet,

    TonerLevelsInconsistent,

    TonerOrderSupressed,

    TonerChangeSupressed,

    CoverOpenNoSupplies
    ;
    /**
     * With 31 constants the highest value is 1<<30, so every value is positive; reordering the
     * constants changes which bit each one owns.
     */
    private int value = 1<<ordinal(); // causes the value to be a flag for this value in the enum

    public int getValue(){return value;}
    public String getName() { return name();}
    public String getDisplayValue(){return ThreadLocalizer.getEnumLocalizer().translate(this);}
    //utility function
    public static String getText(int bitMask)
    {
        String ret = "";
        for (TrackingWarningFlags flag : TrackingWarningFlags.values())
        {
            // Flags are visited in declaration order, so a mask of 5 yields the Manufacturer text,
            // then the Hostname text, each ending in CR LF; the > 0 test relies on every value
            // being positive.
            if ((bitMask & flag.value) > 0)
                ret += flag.getDisplayValue() + "\r\n";
        }

        return ret;
    }

    private TrackingWarningFlags()
    {

    }

}
