/*
 * Holds the proxy host, port, user, password and a flag for using the system's proxy settings,
 * each read and written through synchronized accessors so threads see the latest value. The
 * protected encodePassword and decodePassword turn a password into Base64 text of its
 * AES-encrypted UTF-8 bytes and back, with the key from getKey, for subclasses to use on
 * proxyPassword.
 */
package components.common.configuration;

import components.base.cipher.AESFile;
import components.common.objectchanges.ObjectPropertyChange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HTTP proxy settings of the agent's outgoing connections.
 */
public abstract class ProxyConfig extends ConfigBase {
	@ObjectPropertyChange
	private String proxyServer = "";
	@ObjectPropertyChange
	private int proxyPort = 8080;
	@ObjectPropertyChange
	private String proxyUser = "";
	@ObjectPropertyChange
	protected String proxyPassword = "";
	// use the system's proxy settings instead of the ones above
	@ObjectPropertyChange
	private boolean proxyUseDefault = true;

	public synchronized String getProxyServer() {
		return proxyServer;
	}

	public synchronized void setProxyServer(String proxyServer) {
		this.proxyServer = proxyServer;
	}

	public synchronized int getProxyPort() {
		return proxyPort;
	}

	public synchronized void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public synchronized String getProxyUser() {
		return proxyUser;
	}

	public synchronized void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public synchronized String getProxyPassword() {
		return proxyPassword;
	}

	/**
	 * Stores the text exactly as given; nothing here encodes it, so the caller decides whether it
	 * holds plain or encoded text.
	 */
	public synchronized void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public synchronized boolean isProxyUseDefault() {
		return proxyUseDefault;
	}

	public synchronized void setProxyUseDefault(boolean proxyUseDefault) {
		this.proxyUseDefault = proxyUseDefault;
	}

	// AES with the config key, as Base64
	protected String encodePassword(String password) throws Exception {
		// bos is read only after the try block has closed the cipher stream, so anything the
		// stream still holds is written into it first.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (OutputStream os = AESFile.encryptOutputStream(bos, getKey())) {
			os.write(password.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(bos.toByteArray());
	}

	protected String decodePassword(String encoded) throws Exception {
		// Null and empty text come back unchanged and need no key; any other text that isn't valid
		// Base64 makes the decoder throw IllegalArgumentException.
		if (encoded == null || encoded.isEmpty())
			return encoded;
		// Undoes encodePassword step by step: Base64 to bytes, decryption with the same getKey
		// key, then all bytes read back as UTF-8.
		try (InputStream is = AESFile.decryptInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(encoded)), getKey())) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
