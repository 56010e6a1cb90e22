/*
 * Print technology codes running from 1 to 27 without gaps, plus two negative sentinels, with
 * localized display text.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TechnologieTypes {
    /**
     * The sentinels are unknownTechnologie (-2) and unset (-1); unknown (2) is an ordinary code
     * that a device can report, not a fallback value.
     */
    unknownTechnologie(-2), unset(-1), other(1), unknown(2), electrophotographicLED(3), electrophotographicLaser(4),
    electrophotographicOther(5), impactMovingHeadDotMatrix9pin(6), impactMovingHeadDotMatrix24pin(7),
    impactMovingHeadDotMatrixOther(8), impactMovingHeadFullyFormed(9), impactBand(10), impactOther(11),
    inkjetAqueous(12), inkjetSolid(13), inkjetOther(14), pen(15), thermalTransfer(16), thermalSensitive(17),
    thermalDiffusion(18), thermalOther(19), electroerosion(20), electrostatic(21), photographicMicrofiche(22),
    photographicImagesetter(23), photographicOther(24), ionDeposition(25), eBeam(26), typesetter(27);

    private int value;

    public int getValue() {
        return value;
    }

    public String getName() {
        return name();
    }

    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    TechnologieTypes(int value) {
        this.value = value;
    }

    public static TechnologieTypes get(int value) {
        for (TechnologieTypes ss : TechnologieTypes.values())
            if (ss.value == value)
                return ss;
        // Any code outside -2, -1 and 1 to 27, such as 0 or 28, resolves to unknownTechnologie and
        // never to unknown (2), so the two stay distinguishable after lookup.
        return unknownTechnologie;
    }
}
