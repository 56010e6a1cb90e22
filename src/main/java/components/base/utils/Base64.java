package components.base.utils;

public class Base64 {

	public static String encode(byte[] data) {
		// Standard alphabet with padding and no line breaks.
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	// Line breaks and other non-alphabet characters are skipped.
	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
