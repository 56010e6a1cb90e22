/*
 * Checks that a ProxyConfig subclass saves to a directory and loads back, both plain and
 * encrypted, and that its password encoding reverses. The file name follows the class name, a save
 * over an existing file leaves a .bak, and loading a directory without the file reports false.
 */
package components.common.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.bind.annotation.XmlRootElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConfigBaseTest {

	@XmlRootElement
	public static class ProxyTestConfig extends ProxyConfig {
		public String site = "default";
		public int threads = 4;

		@Override
		protected int currentVersion() {
			return 3;
		}

		public String encode(String s) throws Exception {
			return encodePassword(s);
		}

		public String decode(String s) throws Exception {
			return decodePassword(s);
		}
	}

	@Test
	public void saveAndLoadPlainAndEncrypted(@TempDir Path dir) throws Exception {
		// The second pass saves over the file of the first, which is what makes the .bak appear.
		for (boolean cipher : new boolean[] { false, true }) {
			ProxyTestConfig saved = new ProxyTestConfig();
			saved.site = "Lager Süd";
			saved.setProxyServer("proxy.example");
			saved.setProxyPort(3128);
			saved.save(dir.toString(), cipher, true, true);
			Path file = dir.resolve("proxyTestConfig.xml");
			// Raw bytes read as ISO_8859_1: the proxy host must be visible only in the plain file.
			assertEquals(!cipher, new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("proxy.example"));

			ProxyTestConfig loaded = new ProxyTestConfig();
			loaded.threads = 9;
			assertTrue(loaded.load(dir.toString()));
			assertEquals("Lager Süd", loaded.site);
			assertEquals("proxy.example", loaded.getProxyServer());
			assertEquals(3128, loaded.getProxyPort());
			// After load, version must equal the value currentVersion returns.
			assertEquals(3, loaded.version);
			// The record timestamp must survive the save and load unchanged.
			assertEquals(saved.getRecordTimestamp(), loaded.getRecordTimestamp());
		}
		assertTrue(Files.exists(dir.resolve("proxyTestConfig.xml.bak")));
		assertFalse(new ProxyTestConfig().load(dir.resolve("none").toString()));
	}

	@Test
	public void passwordEncodingIsReversible() throws Exception {
		ProxyTestConfig config = new ProxyTestConfig();
		String encoded = config.encode("geheim");
		// The encoded form must not contain the plain text.
		assertFalse(encoded.contains("geheim"));
		assertEquals("geheim", config.decode(encoded));
	}
}
