/*
 * Checks that AESFile encrypts and decrypts whole streams with a key derived from a password, and
 * that the Utils password encryption and HMAC helpers round-trip or match a fixed digest.
 */
package components.base.cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;

import org.junit.jupiter.api.Test;

public class AESFileTest {

	@Test
	public void streamRoundTripWithPasswordKey() throws Exception {
		Key key = AESFile.generateKeyFromPassword("agent-42".toCharArray());
		// Key derivation is deterministic, so data written with one derived key can be read with a
		// key derived again later from the same password.
		assertArrayEquals(key.getEncoded(), AESFile.generateKeyFromPassword("agent-42".toCharArray()).getEncoded(), "same password, same key");
		// Repeated text gives a plaintext of many cipher blocks rather than a single short block.
		byte[] plain = "<config><a>1</a></config>".repeat(100).getBytes(StandardCharsets.UTF_8);

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		try (OutputStream out = AESFile.encryptOutputStream(file, key)) {
			out.write(plain);
		}
		// ISO_8859_1 maps every byte to one char, so this searches the raw encrypted bytes for the
		// plaintext marker.
		assertFalse(new String(file.toByteArray(), StandardCharsets.ISO_8859_1).contains("<config>"));
		try (InputStream in = AESFile.decryptInputStream(new ByteArrayInputStream(file.toByteArray()), key)) {
			assertArrayEquals(plain, in.readAllBytes());
		}
	}

	@Test
	public void passwordEncryptionRoundTrip() throws Exception {
		byte[] secret = "s3cret".getBytes(StandardCharsets.UTF_8);
		byte[] encrypted = Utils.passwordEncrypt("pw", secret);
		assertArrayEquals(secret, Utils.passwordDecrypt("pw", encrypted));
		// A fixed input, key and algorithm must give exactly this lowercase hex digest.
		assertEquals("80070713463e7749b90c2dc24911e275", Utils.hmacDigest("The quick brown fox jumps over the lazy dog", "key", "HmacMD5"));
	}
}
