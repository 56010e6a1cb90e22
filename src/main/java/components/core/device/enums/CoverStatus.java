/*
 * Cover and interlock states keyed by explicit int codes; get maps a code back to its constant by
 * scanning every value.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum CoverStatus
{
    unknownCoverStatus(-2),
    unset(-1),
    unknown(0),
    other(1),
    coverOpen(3),
    coverClosed(4),
    interlockOpen(5),
    interlockClosed(6);

    private int value;

    public int getValue()
    {
        return value;
    }

    public String getName()
    {
        return name();
    }

    CoverStatus(int value)
    {
        this.value = value;
    }

    public static CoverStatus get(int value)
    {
        for (CoverStatus ss : CoverStatus.values())
            if (ss.value == value)
                return ss;
        // Unlisted codes, such as 2, give unknownCoverStatus (-2), which is a different constant
        // from unknown (0).
        return unknownCoverStatus;
    }

}
