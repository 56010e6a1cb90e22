/*
 * Printer language family codes with localized display text; having no JsonFormat annotation,
 * Jackson writes these constants by name under its default enum handling.
 */
package components.core.device.enums;

import components.core.locale.ThreadLocalizer;

public enum LanguageFamilies {
	/**
	 * Codes run without gaps from 1 to 65, plus -1 for the sentinel constant, so the code of a
	 * language is not its ordinal.
	 */
	unkownLanguageFamily(-1), other(1), unknown(2), langPCL(3), langHPGL(4), langPJL(5), langPS(6), langIPDS(7), langPPDS(8), langEscapeP(9), langEpson(10),
	langDDIF(11), langInterpress(12), langISO6429(13), langLineData(14), langMODCA(15), langREGIS(16), langSCS(17), langSPDL(18), langTEK4014(19), langPDS(20),
	langIGP(21), langCodeV(22), langDSCDSE(23), langWPS(24), langLN03(25), langCCITT(26), langQUIC(27), langCPAP(28), langDecPPL(29), langSimpleText(30), langNPAP(31), langDOC(32),
	langimPress(33), langPinwriter(34), langNPDL(35), langNEC201PL(36), langAutomatic(37), langPages(38), langLIPS(39), langTIFF(40), langDiagnostic(41), langPSPrinter(42), langCaPSL(43),
	langEXCL(44), langLCDS(45), langXES(46), langPCLXL(47), langART(48), langTIPSI(49), langPrescribe(50), langLinePrinter(51), langIDP(52), langXJCL(53), langPDF(54), langRPDL(55),
	langIntermecIPL(56), langUBIFingerprint(57), langUBIDirectProtocol(58), langFujitsu(59), langCGM(60), langJPEG(61), langCALS1(62), langCALS2(63), langNIRS(64), langC4(65);

	private int value;

	public int getValue() {
		return value;
	}

	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}

	LanguageFamilies(int value) {
		this.value = value;
	}

	public static LanguageFamilies get(int value) {
		for (LanguageFamilies ss : values())
			if (ss.value == value)
				return ss;
		// Any code outside -1 and 1 to 65, such as 0 or 66, gives unkownLanguageFamily, the same
		// constant that code -1 maps to directly, so an unknown code and -1 cannot be told apart.
		return unkownLanguageFamily;
	}
}
