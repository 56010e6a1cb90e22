/*
 * Builds one Jetty Server in the constructor from the network config: an HTTP connector, an HTTPS
 * connector, or both, and a session-aware servlet context, optionally behind a redirect handler.
 * For HTTPS, secureConnector first makes sure the keystore exists on disk, calling makeRootCa and
 * CertGenerator only when files are missing, then picks the server key alias with serverAlias and
 * limits the TLS protocols. start() and stop() only delegate to Jetty, so all of this happens at
 * construction, before start(). The servlet subclass sets the request locale before each
 * BackendJSON call.
 */
package components.core.backend;

import components.base.branding.Branding;
import components.common.backend.IBackendService;
import components.common.backend.login.IBackendLogin;
import components.core.backend.rest.BackendJSON;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SystemConfig;
import components.core.helpers.CertGenerator;
import components.core.interfaces.ISessionDataHandler;
import components.core.manager.NetworkManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.SecuredRedirectHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import sun.security.x509.AlgorithmId;
import sun.security.x509.BasicConstraintsExtension;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.KeyIdentifier;
import sun.security.x509.SubjectKeyIdentifierExtension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * Jetty serving BackendJSON under PATH on the HTTP port and, when enabled, on the HTTPS port of the
 * network config; with HTTPS and secureRedirectEnabled on, HTTP requests are redirected to the HTTPS
 * port (the secure scheme is Jetty's default, https). The HTTPS keystore is made by CertGenerator
 * in the cert folder on first use, signed by the root CA there (made too when absent); its password
 * is the agent id.
 */
public class BackendServer {
	/**
	 * Jetty servlet mapping: every request under /backend/ is dispatched to the BackendJSON
	 * servlet.
	 */
	public static final String PATH = "/backend/*";
	public static final String KEYSTORE = "keystore.jks";
	public static final String ROOT_CA = "rootCa.p12";

	private final Server server = new Server();

	public BackendServer(NetworkConfig nc, SystemConfig sc, String keystorePassword, ISessionDataHandler sessionDataHandler, IBackendLogin login, IBackendService service) throws Exception {
		// Redirection needs the HTTPS port enabled; secureRedirectEnabled on its own has no
		// effect.
		boolean redirect = nc.isSecureServerPortEnabled() && nc.isSecureRedirectEnabled();
		if (nc.isServerPortEnabled()) {
			HttpConfiguration config = new HttpConfiguration();
			// SecuredRedirectHandler takes the target port from this HTTP configuration; without
			// it the redirect would not know the HTTPS port.
			if (redirect)
				config.setSecurePort(nc.getSecureServerPort());
			ServerConnector http = new ServerConnector(server, new HttpConnectionFactory(config));
			http.setPort(nc.getServerPort());
			server.addConnector(http);
		}
		// With the HTTP port disabled and HTTPS enabled, the server listens on HTTPS only.
		if (nc.isSecureServerPortEnabled())
			server.addConnector(secureConnector(nc, sc.getCertPath(), keystorePassword));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.getSessionHandler().addEventListener(new AgentSessionTracker(Branding.agentShortName, sessionDataHandler));
		context.getSessionHandler().setHttpOnly(nc.isHttpOnlyCookies());
		// The anonymous subclass sets the locale on the serving thread before BackendJSON handles
		// the request, so every response of that call is built under the request's locale.
		context.addServlet(new ServletHolder(new BackendJSON(login, service) {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
				AgentLocalization.setupLocale(req);
				super.service(req, resp);
			}
		}), PATH);
		// HandlerList tries its handlers in order: SecuredRedirectHandler answers requests not
		// marked secure with a redirect and leaves secure ones to the context.
		server.setHandler(redirect ? new HandlerList(new SecuredRedirectHandler(), context) : context);
	}

	public void start() throws Exception {
		server.start();
	}

	public void stop() throws Exception {
		server.stop();
	}

	private ServerConnector secureConnector(NetworkConfig nc, String certPath, String password) throws Exception {
		String keystore = certPath + "/" + KEYSTORE;
		// An existing keystore is reused as it is; a new one is made only when the file is absent,
		// and only then is the root CA created if it is also missing.
		if (!new File(keystore).exists()) {
			String rootCa = certPath + "/" + ROOT_CA;
			if (!new File(rootCa).exists())
				makeRootCa(rootCa);
			// NetworkManager must already be set up, as Agent.run does before it builds the
			// server; its IPv4 networks go into the certificate.
			CertGenerator.generateCert(keystore, password, rootCa, NetworkManager.getInstance().getIPV4Networks(), null);
		}
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(keystore);
		ssl.setKeyStorePassword(password);
		// An explicit alias is needed because the keystore holds more than one key entry.
		ssl.setCertAlias(serverAlias(keystore, password));
		// The setting is whitespace separated, e.g. " TLSv1.2  TLSv1.3" trims and splits into
		// ["TLSv1.2", "TLSv1.3"]; without the trim, leading spaces would add an empty first
		// element.
		ssl.setIncludeProtocols(nc.getAllowedSSLProtocols().trim().split("\\s+"));
		HttpConfiguration config = new HttpConfiguration();
		// Marks requests that arrive over TLS as secure, which SecuredRedirectHandler checks
		// before it redirects.
		config.addCustomizer(new SecureRequestCustomizer());
		// The SSL factory decrypts the stream and hands it to the connection factory named by the
		// protocol "http/1.1".
		ServerConnector https = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(config));
		https.setPort(nc.getSecureServerPort());
		return https;
	}

	// the keystore also holds the root CA's key: the server's own key entry is the other one
	private static String serverAlias(String keystore, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, password.toCharArray());
		}
		// Returns the first key entry not named rootCa, ignoring case, in the keystore's
		// enumeration order.
		for (String alias : Collections.list(ks.aliases()))
			if (ks.isKeyEntry(alias) && !alias.equalsIgnoreCase("rootCa"))
				return alias;
		// Reached when the keystore holds only the rootCa key or only certificate entries.
		throw new Exception("No server key in " + keystore);
	}

	// a self-signed CA of this install (20 years) in the PKCS12 form that CertGenerator reads
	private static void makeRootCa(String file) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.genKeyPair();
		X500Name name = new X500Name("CN=" + Branding.agentShortName + " Root CA");
		Date start = new Date();
		X509CertInfo info = new X509CertInfo();
		info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
		// 63 random bits give a non-negative serial below 2^63.
		info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(new BigInteger(63, new SecureRandom())));
		// 1000L*60*60*24*365*20 = 630,720,000,000 ms, twenty 365-day years; the long literal keeps
		// the product from overflowing int.
		info.set(X509CertInfo.VALIDITY, new CertificateValidity(start, new Date(start.getTime() + 1000L * 60 * 60 * 24 * 365 * 20)));
		info.set(X509CertInfo.SUBJECT, name);
		// Subject and issuer are the same name, so the certificate is self-signed.
		info.set(X509CertInfo.ISSUER, name);
		info.set(X509CertInfo.KEY, new CertificateX509Key(keys.getPublic()));
		info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get("SHA256withRSA")));
		CertificateExtensions extensions = new CertificateExtensions();
		// CA flag true with path length -1, meaning no path length limit.
		extensions.set(BasicConstraintsExtension.NAME, new BasicConstraintsExtension(true, -1));
		extensions.set(SubjectKeyIdentifierExtension.NAME, new SubjectKeyIdentifierExtension(new KeyIdentifier(keys.getPublic()).getIdentifier()));
		info.set(X509CertInfo.EXTENSIONS, extensions);
		X509CertImpl cert = new X509CertImpl(info);
		// Signed with the private key of the pair it certifies.
		cert.sign(keys.getPrivate(), "SHA256withRSA");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) creates an empty keystore, which must be done before entries can be
		// set.
		ks.load(null, null);
		// The alias rootCa is the one serverAlias skips; the password is the constant shared with
		// CertGenerator.
		ks.setKeyEntry("rootCa", keys.getPrivate(), CertGenerator.ROOT_CA_PASSWORD.toCharArray(), new Certificate[] { cert });
		try (FileOutputStream out = new FileOutputStream(file)) {
			ks.store(out, CertGenerator.ROOT_CA_PASSWORD.toCharArray());
		}
	}
}
