/*
 * Encrypts and decrypts byte streams with AES under a key derived from a password. A caller first
 * derives a Key with generateKeyFromPassword, then wraps a sink with encryptOutputStream or a
 * source with decryptInputStream. Both build their Cipher through cipher, which Utils also reuses
 * for whole byte arrays, so stream and array data share one layout and one key derivation.
 */
package components.base.cipher;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

// AES-128/CBC/PKCS5 over streams; the data starts with the random 16-byte IV. Keys from
// generateKeyFromPassword: PBKDF2-HMAC-SHA256, fixed salt, so a password always gives the same key.
public class AESFile {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final byte[] SALT = "components.base.cipher.AESFile".getBytes(StandardCharsets.UTF_8);
	private static final int ITERATIONS = 65536;

	public static Key generateKeyFromPassword(char[] password) throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		// 128 bits gives the 16-byte key that AES-128 takes.
		byte[] key = factory.generateSecret(new PBEKeySpec(password, SALT, ITERATIONS, 128)).getEncoded();
		return new SecretKeySpec(key, "AES");
	}

	// Closing the returned stream writes the last block and closes out.
	public static OutputStream encryptOutputStream(OutputStream out, Key key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		byte[] iv = new byte[16];
		// A fresh random IV per stream makes two encryptions of the same data under one key
		// differ.
		new SecureRandom().nextBytes(iv);
		// The IV goes out unencrypted before any ciphertext, because decryptInputStream reads
		// exactly these 16 bytes back before it can build its cipher.
		out.write(iv);
		return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, key, iv));
	}

	public static InputStream decryptInputStream(InputStream in, Key key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		// readNBytes returns fewer than 16 bytes only at end of stream, so an empty or cut-off
		// source, say 5 bytes, fails here with EOFException instead of inside the cipher.
		byte[] iv = in.readNBytes(16);
		if (iv.length < 16)
			throw new EOFException("No encrypted data");
		return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, key, iv));
	}

	/**
	 * Package-private so Utils can reuse it; iv must be 16 bytes, the AES block size, for CBC.
	 */
	static Cipher cipher(int mode, Key key, byte[] iv) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		try {
			cipher.init(mode, key, new IvParameterSpec(iv));
		} catch (InvalidAlgorithmParameterException e) {
			// A rejected IV is rethrown as InvalidKeyException, so callers handle one exception
			// type for key and IV problems.
			throw new InvalidKeyException(e);
		}
		return cipher;
	}
}
