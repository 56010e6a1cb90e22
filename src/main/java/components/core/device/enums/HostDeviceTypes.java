/*
 * Host device kinds, each paired with an int index and the dotted symbolic name of its type under
 * the hrDeviceTypes branch of the MIB-2 host resources tree. A constant can be found either from
 * its index or from its exact dotted name. Both lookups scan every constant in declaration order
 * and return null when nothing matches, so callers need a null check on either path.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum HostDeviceTypes {
    Other(1, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceOther"),
    Unknown(2, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceUnknown"),
    Processor(3, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceProcessor"),
    Network(4, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceNetwork"),
    Printer(5, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDevicePrinter"),
    DiskStorage(6, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceDiskStorage"),
    Video(10, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceVideo"),
    Audio(11, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceAudio"),
    Coprocessor(12, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceCoprocessor"),
    Keyboard(13, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceKeyboard"),
    Modem(14, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceModem"),
    ParallelPort(15, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceParallelPort"),
    Pointing(16, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDevicePointing"),
    SerialPort(17, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceSerialPort"),
    Tape(18, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceTape"),
    Clock(19, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceClock"),
    VolatileMemory(20, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceVolatileMemory"),
    NonVolatileMemory(21, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceNonVolatileMemory");

    private int value;
    /**
     * Holds the symbolic dotted path rather than a numeric identifier, so a numeric form of the
     * same identifier will not match it in get(String).
     */
    private String typeOID;

    public int getValue() {
        return value;
    }
    public String getOID() {
        return typeOID;
    }
    public String getName() { return name();}

    /**
     * Each constant supplies both parts; the index and the path are set once here and never
     * changed afterwards.
     */
    HostDeviceTypes(int value, String typeOID) {
        this.value = value;
        this.typeOID = typeOID;
    }

    /**
     * Looks up by index; anything outside 1 to 6 and 10 to 21 gives null.
     */
    public static HostDeviceTypes get(int value) {
        for (HostDeviceTypes ss : HostDeviceTypes.values())
            if (ss.value == value)
                return ss;
        return null;
    }

    /**
     * Matching is exact and case-sensitive through String.equals, including the leading dot; every
     * stored path is non-null, so a null oid yields null rather than an exception, and a path
     * lacking the leading dot finds nothing.
     */
    public static HostDeviceTypes get(String oid) {
        for (HostDeviceTypes ss : HostDeviceTypes.values())
            if (ss.typeOID.equals(oid))
                return ss;
        return null;
    }
}
