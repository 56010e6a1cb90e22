/*
 * Provides a hex HMAC digest and one-shot password encryption of byte arrays. passwordEncrypt and
 * passwordDecrypt derive their key through key, the same way as AESFile, and use its layout of IV
 * then ciphertext, so an array encrypted here can be read back through decryptInputStream and the
 * reverse.
 */
package components.base.cipher;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

	// HMAC of data under key with the given algorithm ("HmacMD5"), as lowercase hex.
	public static String hmacDigest(String data, String key, String algorithm) {
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
			StringBuilder hex = new StringBuilder();
			// Each byte becomes two hex digits, so a 16-byte HMAC-MD5 result gives 32 characters.
			for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (GeneralSecurityException e) {
			// An unknown algorithm or unusable key becomes an unchecked exception, so callers need
			// no checked handling.
			throw new IllegalArgumentException(e);
		}
	}

	// AES with a key from the password (AESFile); the result starts with the IV.
	public static byte[] passwordEncrypt(String password, byte[] data) throws GeneralSecurityException {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = AESFile.cipher(Cipher.ENCRYPT_MODE, key(password), iv).doFinal(data);
		// copyOf keeps the IV in bytes 0 to 15 and zero-fills to full length; the ciphertext then
		// fills from offset 16, e.g. 10 data bytes pad to 16 ciphertext bytes and a 32-byte
		// result.
		byte[] result = Arrays.copyOf(iv, 16 + encrypted.length);
		System.arraycopy(encrypted, 0, result, 16, encrypted.length);
		return result;
	}

	public static byte[] passwordDecrypt(String password, byte[] data) throws GeneralSecurityException {
		if (data.length < 16)
			throw new GeneralSecurityException("No encrypted data");
		// The first 16 bytes are the IV; only the bytes from offset 16 on are decrypted.
		return AESFile.cipher(Cipher.DECRYPT_MODE, key(password), Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16);
	}

	private static Key key(String password) throws GeneralSecurityException {
		// Each call runs the full 65536-iteration derivation again.
		return AESFile.generateKeyFromPassword(password.toCharArray());
	}
}
