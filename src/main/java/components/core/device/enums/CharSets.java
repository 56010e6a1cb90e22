package components.core.device.enums;

/*-- Certain values hereafter specify names of character
-- sets.  The conventional MIB-related naming
-- request http://www.isi.edu/in-notes/iana/assignments/character-sets
--
-- An "unknown" value indicates that the character set
-- utilized is unknown.  A value of "other" will be
-- utilized when it is known that a character set is
-- utilized but a value cannot be assigned.
--
-- For character sets for which no corresponding value
-- is specified in the naming request, the naming
-- authority should be expediently requested to assign
-- a value.

printerCharacterSet INTEGER {
unknown(2),
other(1), -- the following should all be assigned.
csASCII(3), -- ISO-646
csISOLatin1(4),
csISOLatin2(5),
-- ISO-646
csISOLatin3(6),
csISOLatin4(7),
csISOLatinCyrillic(8),
csISOLatinArabic(9),
csISOLatinGreek(10),
csISOLatin5(12), -- ISO-8895-9
csISOLatin6(13),
-- ISO-8895-10
csUTF8(106),
csISO885913(109),
csISO885915(111),

-- multiple
-- multiple
-- above, 16 bit
-- above, 16 bit
-- above, 16 bit
-- above, 32 bit
-- above, 32 bit
-- above, 32 bit
csUTF7(1012),
-- UTF-16BE(1013),
-- UTF-16(1014),
-- UTF-32(1015),
-- UTF-32BE(1018),
-- UTF-32LE(1019),
csPC850Multilingual(2009),
csPCp852(2010),
csPC8CodePage437(2011),
csPC8Turkish(2014),
csIBM273(2030),
csIBM277(2033),
csIBM278(2034),
csIBM280(2035),
csIBM284(2037),
csIBM285(2038),
csIBM297(2040),
csIBM420(2041),
csIBM424(2043),
csIBM500(2044),
csIBM860(2048),
csIBM861(2049),
csIBM863(2050),
csIBM864(2051),
csIBM865(2052),
csIBM868(2053),
csIBM869(2054),
csIBM870(2055),
csIBM871(2056),
csIBM00858(2089), -- no longer encoded

LATIN-2
LATIN-3
LATIN-4
ISO-8859-5
ISO-8859-6
ISO-8859-7
LATIN-5
LATIN-6

UTF-16LE(1014),
UTF-16(1015), UTF-32LE(1019), PC8-Danish-Norwegian(2012),
PC-Portuguese(2013), IBM-Iceland(2086), IBM00924(2106),

IBM1026(2107),
cswindows1250(2250),
cswindows1251(2251),
cswindows1252(2252),
cswindows1253(2253),
cswindows1254(2254),
cswindows1257(2257),

-- Types should be added here for Arabic PC and
-- Hebrew PC, and then the single octet ASCII and
-- EBCDIC code values can be added to
-- codeValueForPrintOrDisplayCharacters
-- for the associated characters.
-- Values from 1000 to 2999 are reserved for next siltards
-- Values from 3000 to 3999 are reserved for Kermit-standard
reserved(3000)
}*/
public enum CharSets {
	
	/**
	 * The string is the Java charset name used for decoding; unknownCharset, unset, other and
	 * unknown carry "", which is not a usable charset name.
	 */
	unknownCharset(-2,""), unset(-1,""), other(1,""), unknown(2,""), csASCII(3,"US-ASCII"), csISOLatin1(4,"ISO-8859-1"), csISOLatin2(5,"ISO-8859-2"), csISOLatin3(6,"ISO-8859-3"), csISOLatin4(
			7,"ISO-8859-4"), csISOLatinCyrillic(8,"ISO-8859-5"), csISOLatinArabic(9,"ISO-8859-6"), csISOLatinGreek(10,"ISO-8859-7"), csISOLatin5(
			12,"ISO-8859-9"), csISOLatin6(13,"ISO-8859-10"), csUTF8(106,"UTF-8"), csISO885913(109,"ISO-8859-13"), csISO885915(111,"ISO-8859-15"), csUTF7(
			1012,"UTF-7"),
	csUTF16BE(1013,"UTF-16BE"),
	csUTF16LE(1014,"UTF-16LE"),
	csUTF16(1015,"UTF-16"),
	csUTF32(1017,"UTF-32"),
	csUTF32BE(1018,"UTF-32BE"),
	csUTF32LE(1019,"UTF-32LE"),
	csPC850Multilingual(2009,"IBM850"),
	csPCp852(2010,"IBM852"),
	csPC8CodePage437(2011,"IBM437"),
	csPC8Turkish(2014,"IBM857"),
	csIBM273(2030,"IBM273"),
	csIBM277(2033,"IBM277"),
	csIBM278(2034,"IBM278"),
	csIBM280(2035,"IBM280"),
	csIBM284(2037,"IBM284"),
	csIBM285(2038,"IBM285"),
	csIBM297(2040,"IBM297"),
	csIBM420(2041,"IBM420"),
	csIBM424(2043,"IBM424"),
	csIBM500(2044,"IBM500"),
	csIBM860(2048,"IBM860"),
	csIBM861(2049,"IBM861"),
	csIBM863(2050,"IBM863"),
	csIBM864(2051,"IBM864"),
	csIBM865(2052,"IBM865"),
	csIBM868(2053,"IBM868"),
	csIBM869(2054,"IBM869"),
	csIBM870(2055,"IBM870"),
	csIBM871(2056,"IBM871"),
	csIBM00858(2089, "IBM858"), // no longer encoded
	cswindows1250(2250,"windows-1250"),
	cswindows1251(2251,"windows-1251"),
	cswindows1252(2252,"windows-1252"),
	cswindows1253(2253,"windows-1253"),
	cswindows1254(2254,"windows-1254"),
	cswindows1257(2257,"windows-1257"),
	/**
	 * reserved maps to UTF-8 as a decoding choice.
	 */
	reserved(3000,"UTF-8");

	public int getValue() {
		return value;
	}
	
	public String getEncoding() {
		return encoding;
	}

	public String getName() {
		return this.name();
	}

	private int value;
	private String encoding;

	private CharSets(int value, String encoding) {
		this.value = value;
		this.encoding = encoding;
	}

	public static CharSets get(int value) {
		for (CharSets t : CharSets.values()) {
			if (t.value == value) {
				return t;
			}
		}
		// Unmatched values fall back to csASCII rather than unknownCharset, so get never returns a
		// constant with an empty encoding for an unlisted value.
		return CharSets.csASCII;
	}
}
