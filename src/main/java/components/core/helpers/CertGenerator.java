/*
 * Builds a key store for the agent: generateCert reads a root CA key and certificate from a PKCS12
 * file, generates a fresh 2048-bit RSA key pair, and builds a certificate whose alternative names
 * cover localhost, the local host name, the loopback address, the given interface addresses and
 * any extra names. It signs that certificate with the root CA key and writes a new JKS that holds
 * the agent entry plus the root CA entry. loadRootCa puts the CA key in the shared static
 * privateKey, which the signing step then reads, so loadRootCa must run first. importPKCS12File
 * instead copies an existing PKCS12 entry into a JKS file.
 */
package components.core.helpers;

import components.base.branding.Branding;
import components.common.net.Network;
import components.core.error.AgentErrorHandler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import sun.security.x509.AlgorithmId;
import sun.security.x509.AuthorityKeyIdentifierExtension;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateIssuerName;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateSubjectName;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.DNSName;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNameInterface;
import sun.security.x509.GeneralNames;
import sun.security.x509.IPAddressName;
import sun.security.x509.KeyIdentifier;
import sun.security.x509.SubjectAlternativeNameExtension;
import sun.security.x509.SubjectKeyIdentifierExtension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

public class CertGenerator {

	/**
	 * Holds the root CA private key from the latest loadRootCa call; generateCert signs with it
	 * and also stores it under the rootCa alias.
	 */
	private static PrivateKey privateKey = null;
	// the fixed password of the root CA store that generateCert reads
	public static final String ROOT_CA_PASSWORD = "simpleclicks";

	/**
	 * Copies the first usable PKCS12 entry into an existing JKS file under the fixed agent alias,
	 * replacing any entry already there, then rewrites the JKS with its own password. The JKS file
	 * must already exist, because it is loaded first.
	 */
	@SuppressWarnings("unchecked")
	public static void importPKCS12File(String jksFileName, String jksPassword, String pkcsFileName, String pkcsPassword)
			throws Exception {

		KeyStore jksKeyStore = KeyStore.getInstance("JKS");
		FileInputStream jksFileStream = new FileInputStream(jksFileName);
		jksKeyStore.load(jksFileStream, jksPassword.toCharArray());
		jksFileStream.close();

		KeyStore p12KeyStore = KeyStore.getInstance("PKCS12");
		FileInputStream p12FileStream = new FileInputStream(pkcsFileName);
		p12KeyStore.load(p12FileStream, pkcsPassword.toCharArray());
		p12FileStream.close();

		Enumeration<String> aliases = p12KeyStore.aliases();

		boolean keyEntryImportSuccess = false;

		while (aliases.hasMoreElements()) {

			String alias = aliases.nextElement();

			if (p12KeyStore.isKeyEntry(alias)) {

				// The key is read with the PKCS12 store password, so the entry's key password must
				// match it; the key is then re-protected with the JKS password.
				Key key = p12KeyStore.getKey(alias, pkcsPassword.toCharArray());

				Certificate[] chain = p12KeyStore.getCertificateChain(alias);

				jksKeyStore.setKeyEntry("simpleclicks", key, jksPassword.toCharArray(), chain);
				keyEntryImportSuccess = true;
				// Only the first usable alias is imported and the rest are ignored.
				break;
			} else {

				// A certificate-only alias gets a newly generated 2048-bit RSA private key stored
				// with its chain, since setKeyEntry needs a key.
				Certificate[] certs = p12KeyStore.getCertificateChain(alias);

				if (certs.length > 0) {

					KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");

					keyPairGen.initialize(2048);

					KeyPair keyPair = keyPairGen.genKeyPair();

					Key key = keyPair.getPrivate();

					jksKeyStore.setKeyEntry("simpleclicks", key, jksPassword.toCharArray(), certs);
					keyEntryImportSuccess = true;
					break;
				}
			}
		}

		// When this throws, the JKS file is untouched, because it is only written after an entry
		// was added.
		if (!keyEntryImportSuccess) {
			throw new Exception("No valid key or certificate found in this file.");
		}

		FileOutputStream fos = new FileOutputStream(jksFileName);

		jksKeyStore.store(fos, jksPassword.toCharArray());

		fos.close();
	}

	/**
	 * Replaces jksFileName with a store protected by password that holds the agent's new key and
	 * signed certificate, plus the root CA key under rootCa.
	 */
	public static void generateCert(String jksFileName, String password, String rootCaFileName, List<Network> clientHostInterfaces,
			List<GeneralNameInterface> altNames) throws Exception {

		// Also fills the static privateKey used below to sign; the root CA store is opened with
		// the fixed ROOT_CA_PASSWORD, not the one passed in.
		X509Certificate issuerCertificate = loadRootCa("rootCa", ROOT_CA_PASSWORD.toCharArray(), rootCaFileName);

		// Generate a new key pair
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");

		keyPairGenerator.initialize(2048); // For example, 2048-bit RSA key

		KeyPair keyPair = keyPairGenerator.genKeyPair();

		// Create a certificate
		X509CertInfo certInfo = new X509CertInfo();
		certInfo.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));

		// Set the certificate validity period (example: 5 years from now)
		Date startDate = new Date();
		// 5 × 365 days is 1,825 days, or 157,680,000,000 ms; leap days are not counted.
		Date expiryDate = new Date(startDate.getTime() + 1000L * 60 * 60 * 24 * 5 * 365); // 5 years

		certInfo.set(X509CertInfo.VALIDITY, new CertificateValidity(startDate, expiryDate));

		// Set the certificate serial number
		certInfo.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber((int) (startDate.getTime() / 1000)));

		// Set the issuer's distinguished name (DN)
		X500Name issuerDN = new X500Name("CN=" + Branding.agentShortName + ", O=Example Org, C=de");

		// Issuer and subject both start as the agent DN. Signing later replaces the issuer with
		// the root CA's subject, while the subject stays. If set rejects a bare X500Name with
		// CertificateException, the catch retries with the wrapper name types.
		try {

			certInfo.set(X509CertInfo.ISSUER, issuerDN);
			certInfo.set(X509CertInfo.SUBJECT, issuerDN);

		} catch (CertificateException e) {

			CertificateIssuerName issuerName = new CertificateIssuerName(issuerDN);
			CertificateSubjectName subjectName = new CertificateSubjectName(issuerDN);

			certInfo.set(X509CertInfo.ISSUER, issuerName);
			certInfo.set(X509CertInfo.SUBJECT, subjectName);
		}

		// Set the certificate algorithm ID (usually SHA256-RSA for modern certificates)
		AlgorithmId algorithmId = AlgorithmId.get("SHA256withRSA");

		// This algorithm ID only describes the unsigned template; the signing step uses the root
		// CA certificate's own algorithm name.
		certInfo.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(algorithmId));
		certInfo.set(X509CertInfo.KEY, new CertificateX509Key(keyPair.getPublic()));

		X509Certificate[] chain = new X509Certificate[] { new X509CertImpl(certInfo) };
		// This unsigned self-described certificate only carries the fields;
		// createSignedCertificate rebuilds it with the root CA as issuer and signs it. It throws
		// on any failure, so nothing is stored.
		chain[0] = createSignedCertificate(chain[0], keyPair.getPublic(), keyPair.getPrivate(), issuerCertificate, privateKey,
				clientHostInterfaces, altNames);
		String alias = "simpleclicks";
		char[] pwdArray = password.toCharArray();

		// The agent entry must be written first, because storeKeyAndCertificateChain creates the
		// file that appendKeyAndCertificateChain then loads.
		storeKeyAndCertificateChain(alias, pwdArray, jksFileName, keyPair.getPrivate(), chain);

		// The same array is reused as a one-element chain that holds only the root CA certificate.
		chain[0] = issuerCertificate;

		// The root CA key is stored under the output store's password, not the root CA password.
		appendKeyAndCertificateChain("rootCa", pwdArray, jksFileName, privateKey, chain);
	}

	/**
	 * Starts from an empty store, so any earlier content of jksFileName is replaced.
	 */
	private static void storeKeyAndCertificateChain(String alias, char[] pwdArray, String jksFileName, Key key,
			X509Certificate[] chain) throws Exception {

		KeyStore keyStore = KeyStore.getInstance("jks");

		// load(null, null) initialises an empty key store before entries can be set.
		keyStore.load(null, null);

		keyStore.setKeyEntry(alias, key, pwdArray, chain);

		keyStore.store(new FileOutputStream(jksFileName), pwdArray);
	}

	/**
	 * Adds or replaces one entry in an existing store; the file must already exist and open with
	 * pwdArray, which also protects the key.
	 */
	private static void appendKeyAndCertificateChain(String alias, char[] pwdArray, String jksFileName, Key key,
			X509Certificate[] chain) throws Exception {

		KeyStore keyStore = KeyStore.getInstance("jks");

		FileInputStream fis = new FileInputStream(jksFileName);

		keyStore.load(fis, pwdArray);
		keyStore.setKeyEntry(alias, key, pwdArray, chain);
		keyStore.store(new FileOutputStream(jksFileName), pwdArray);
	}

	/**
	 * Throws an unchecked exception carrying the cause on any failure.
	 */
	private static X509Certificate createSignedCertificate(X509Certificate cetrificate,

			PublicKey subjectPublicKey, PrivateKey subjectPrivateKey,
			X509Certificate issuerCertificate, PrivateKey issuerPrivateKey, List<Network> clientHostInterfaces,
			List<GeneralNameInterface> altNames) {

		X509Certificate newCertificate = null;
		try {
			// Issuer data is taken from the root CA certificate
			Principal issuer = issuerCertificate.getSubjectDN();

			String issuerSigAlg = issuerCertificate.getSigAlgName();
			// Only the to-be-signed part of the template is reused, so its validity, serial,
			// subject and public key carry over into the new certificate.
			byte[] inCertBytes = cetrificate.getTBSCertificate();
			X509CertInfo info = new X509CertInfo(inCertBytes);

			// Get a new CertificateIssuerName
			try {

				info.set("issuer", issuer);

			} catch (CertificateException e) {

				info.set("issuer", new CertificateIssuerName((X500Name) issuer));

			}

			CertificateExtensions exts = new CertificateExtensions();

			GeneralNames altNms = new GeneralNames();

			altNms.add(new GeneralName(new DNSName("localhost")));

			// The host name is added as a DNS name only when it differs from its textual address,
			// for example when lookup yields just an IP string.
			if (!InetAddress.getLocalHost().getHostName().equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress())) {
				altNms.add(new GeneralName(new DNSName(InetAddress.getLocalHost().getHostName())));
			}

			altNms.add(new GeneralName(new IPAddressName("127.0.0.1")));

			// clientHostInterfaces is iterated directly and must not be null. An interface whose
			// address lookup throws SocketException is reported to AgentErrorHandler and left out,
			// while the other interfaces are kept.
			for (Network iface : clientHostInterfaces) {

				try {
					altNms.add(new GeneralName(new IPAddressName(iface.network.getAddress())));
				} catch (SocketException e) {
					AgentErrorHandler.handleException(e);
				}
			}

			// Unlike clientHostInterfaces, extra names may be null.
			if (altNames != null) {
				for (GeneralNameInterface gni : altNames) {
					altNms.add(new GeneralName(gni));
				}
			}

			exts.set(SubjectAlternativeNameExtension.NAME, new SubjectAlternativeNameExtension(altNms));
			// The subject key ID comes from the new public key and the authority key ID from the
			// root CA public key, which links the certificate to its issuer.
			exts.set("SubjectKeyIdentifier", new SubjectKeyIdentifierExtension((new KeyIdentifier(subjectPublicKey)).getIdentifier()));
			exts.set("AuthorityKeyIdentifier",
					new AuthorityKeyIdentifierExtension(new KeyIdentifier(issuerCertificate.getPublicKey()), null, null));
			info.set("extensions", exts);
			X509CertImpl signedCertificate = new X509CertImpl(info);

			// The issuer key and certificate must come from the same loadRootCa call, or the
			// signature will not match the authority key ID.
			signedCertificate.sign(issuerPrivateKey, issuerSigAlg);
			newCertificate = signedCertificate;

		} catch (Exception e) {
			throw new IllegalStateException("Could not sign the certificate.", e);
		}

		return newCertificate;
	}

	/**
	 * The store is read as PKCS12. Returns null when the alias has no
	 * private key, and overwrites the shared privateKey in every case.
	 */
	public static X509Certificate loadRootCa(String alias, char[] password, String p12FileName) throws Exception {

		KeyStore keyStore = KeyStore.getInstance("pkcs12");

		keyStore.load(new FileInputStream(p12FileName), password);

		// getKey returns null for a missing alias; the instanceof check then fails, null is
		// returned and privateKey is cleared.
		privateKey = (PrivateKey) keyStore.getKey(alias, password);

		if (privateKey instanceof PrivateKey) {
			return (X509Certificate) keyStore.getCertificate(alias);
		} else {
			return null;
		}
	}

	/**
	 * Reads one certificate from a JKS file; returns null when the alias has no certificate.
	 */
	public static X509Certificate loadCertificate(String alias, char[] password, String jksFileName) throws Exception {

		KeyStore keyStore = KeyStore.getInstance("jks");

		keyStore.load(new FileInputStream(jksFileName), password);

		return (X509Certificate) keyStore.getCertificate(alias);
	}

}
