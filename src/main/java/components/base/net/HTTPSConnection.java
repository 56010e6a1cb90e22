/*
 * Sends one update request at a time and keeps its connection, so the caller can read the status,
 * headers and body afterwards. Settings come first through the setters; sendUpdateRequest then
 * opens a connection through open, which applies the proxy choice and any trust store, writes the
 * encoded request and stores the status code. getResponse, getHeaderField and getResponseStream
 * read that last connection, so they need a prior send; a new send disconnects the previous
 * connection.
 */
package components.base.net;

import components.base.utils.StringUtils;
import components.base.version.UpdateRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.stream.XMLStreamException;

// One request to the update server over HTTP(S). The request is a POST of UpdateRequest.toBase64()
// (text/plain) with the login as HTTP Basic authentication and the product id in the header "ProductId".
// Server certificates are checked against the JVM's trust store, or against setTrusted's key store.
public class HTTPSConnection {
	/**
	 * Both timeouts are milliseconds handed to URLConnection, where the default 0 means no limit.
	 */
	private int timeout;
	private int readTimeout;
	private KeyStore trusted;
	private String proxyServer;
	private int proxyPort;
	private String proxyUser;
	private String proxyPassword;
	/**
	 * Default true, so the proxy fields are ignored until setProxyUseDefault(false).
	 */
	private boolean proxyUseDefault = true;
	private HttpURLConnection connection;
	private int response;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	// The certificates to trust instead of the JVM's; null: the JVM's.
	public void setTrusted(KeyStore trusted) {
		this.trusted = trusted;
	}

	public void setProxyServer(String proxyServer) {
		this.proxyServer = proxyServer;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	// true: the JVM's proxy settings; false: the proxy set here, or none.
	public void setProxyUseDefault(boolean proxyUseDefault) {
		this.proxyUseDefault = proxyUseDefault;
	}

	public void sendUpdateRequest(String url, String productId, String login, String password, UpdateRequest request)
			throws IOException, XMLStreamException, GeneralSecurityException {
		// Only one connection is held at a time; the old one is closed before it is replaced.
		if (connection != null)
			connection.disconnect();
		connection = open(new URL(url));
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(readTimeout);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
		if (productId != null)
			connection.setRequestProperty("ProductId", productId);
		// The header carries Base64 of login:password in UTF-8; login a with password null gives
		// Base64 of a:, which is YTo=.
		if (!StringUtils.isNullOrEmpty(login))
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((login + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8)));
		// Closing the stream finishes the body; getResponseCode then completes the exchange and
		// reads the status.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request.toBase64().getBytes(StandardCharsets.US_ASCII));
		}
		response = connection.getResponseCode();
	}

	private HttpURLConnection open(URL url) throws IOException, GeneralSecurityException {
		Proxy proxy = Proxy.NO_PROXY;
		// With proxyUseDefault false and no server set, proxy stays NO_PROXY and the connection
		// goes direct.
		if (!proxyUseDefault && !StringUtils.isNullOrEmpty(proxyServer))
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyPort));
		HttpURLConnection conn = (HttpURLConnection) (proxyUseDefault ? url.openConnection() : url.openConnection(proxy));
		// Credentials are attached only for an explicit proxy with a user; the authenticator
		// answers proxy challenges only, returns null to server ones, and a null password becomes
		// an empty one.
		if (proxy != Proxy.NO_PROXY && !StringUtils.isNullOrEmpty(proxyUser))
			conn.setAuthenticator(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					if (getRequestorType() != RequestorType.PROXY)
						return null;
					return new PasswordAuthentication(proxyUser, proxyPassword == null ? new char[0] : proxyPassword.toCharArray());
				}
			});
		// A custom trust store applies only to HTTPS connections; the context gets no key
		// managers, so no client certificate is offered.
		if (trusted != null && conn instanceof HttpsURLConnection) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, tmf.getTrustManagers(), null);
			((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
		}
		return conn;
	}

	// The HTTP status of the last request.
	public int getResponse() {
		return response;
	}

	public String getHeaderField(String name) {
		// Needs a prior sendUpdateRequest; connection is null until then.
		return connection.getHeaderField(name);
	}

	// The answer's body (on an error status, the error body).
	public InputStream getResponseStream() throws IOException {
		// For status 400 or above the error body is preferred; if there is none, getInputStream is
		// used, which throws IOException for such a status.
		InputStream error = response >= 400 ? connection.getErrorStream() : null;
		return error != null ? error : connection.getInputStream();
	}
}
