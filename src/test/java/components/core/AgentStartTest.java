/*
 * Starts a whole agent in a temp directory on free ports and checks the files it creates, its REST
 * service over HTTP and HTTPS, its UDP discovery answer and its stop through REST. The
 * NetworkConfig is saved first so the agent uses the chosen ports. open, get and discover are the
 * client side, and the finally block stops the agent even when a check fails.
 */
package components.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.core.configuration.NetworkConfig;
import components.core.manager.ConfigManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AgentStartTest {

	@Test
	void startServesRestAndDiscoveryAndStopsByRest(@TempDir Path dir) throws Exception {
		// Free ports are picked so the agent does not clash with other listeners on the machine.
		int http = TestAgent.freePort(), https = TestAgent.freePort(), discovery = TestAgent.freeUdpPort(null);
		NetworkConfig nc = new NetworkConfig();
		nc.setServerPort(http);
		nc.setSecureServerPortEnabled(true);
		nc.setSecureServerPort(https);
		nc.setHostapdPort(discovery);
		TestAgent.save(dir, nc, null);

		Agent agent = Agent.start(dir.toString());
		// Read right after start, so the finally block can hand it to TestAgent.stop.
		String agentId = ConfigManager.currentConfig.getAgentId();
		try {
			// Starting must create the agent config, the key stores, a log, the device definitions
			// and an .mv.db database file.
			assertTrue(Files.exists(dir.resolve("config/agentConfig.xml")));
			assertTrue(Files.exists(dir.resolve("certs/keystore.jks")) && Files.exists(dir.resolve("certs/rootCa.p12")));
			assertTrue(Files.list(dir.resolve("log")).anyMatch(p -> p.getFileName().toString().startsWith("agentlog")));
			assertTrue(Files.exists(dir.resolve("devicedefs/defaults.scmf")));
			assertTrue(Files.walk(dir).anyMatch(p -> p.toString().endsWith(".mv.db")));

			// HTTPS with its redirect switch on (the default): plain HTTP is sent on to the HTTPS port
			HttpURLConnection plain = open("http://127.0.0.1:" + http + "/backend/systemInfo", null);
			// Redirects are not followed, so the 302 and its Location header are seen as they are.
			plain.setInstanceFollowRedirects(false);
			assertEquals(302, plain.getResponseCode());
			assertEquals("https://127.0.0.1:" + https + "/backend/systemInfo", plain.getHeaderField("Location"));
			String info = get("https://localhost:" + https + "/backend/systemInfo", null);
			assertTrue(info.contains("\"success\":true") && info.contains("javaVersion"), info);
			// Accept-Language chooses the language of the error text.
			assertTrue(get("https://localhost:" + https + "/backend/nothing", "de").contains("Ung\u00fcltiger REST Service Pfad: /nothing"));
			assertTrue(get("https://localhost:" + https + "/backend/nothing", "en").contains("Invalid REST service path: /nothing"));

			String answer = discover(discovery);
			// The discovery answer must carry the agent's HTTP URL with its port, followed by the
			// version.
			assertTrue(answer.contains("http://") && answer.contains(":" + http + "|Version: "), answer);

			// 202 means the stop is only accepted, which is why awaitStop waits for it.
			assertEquals(202, open("https://localhost:" + https + "/backend/stopBackend", null).getResponseCode());
			assertTrue(agent.awaitStop(60, TimeUnit.SECONDS));
			// Once stopped, the HTTPS port no longer answers, so the request throws.
			assertThrows(IOException.class, () -> get("https://localhost:" + https + "/backend/systemInfo", null));
			// Stopping records lastStopTime in the task run file.
			assertTrue(Files.readString(dir.resolve("config/tasksRunned.xml")).contains("lastStopTime"));
		} finally {
			TestAgent.stop(agent, agentId);
		}
	}

	// the REST answer
	private static String get(String url, String language) throws Exception {
		// getInputStream throws IOException when the connection fails or the status is an error.
		try (InputStream in = open(url, language).getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// the HTTPS certificate is the agent's own, so it is trusted here
	private static HttpURLConnection open(String url, String language) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Only HTTPS connections get the custom socket factory; plain HTTP is returned unchanged.
		if (c instanceof HttpsURLConnection) {
			SSLContext ssl = SSLContext.getInstance("TLS");
			// Accepts any server certificate chain, so the certificate the agent made for itself
			// passes in this test.
			ssl.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			((HttpsURLConnection) c).setSSLSocketFactory(ssl.getSocketFactory());
		}
		if (language != null)
			c.setRequestProperty("Accept-Language", language);
		return c;
	}

	// the discovery service starts in its own thread: ask a few times
	private static String discover(int port) throws Exception {
		// The one-second timeout over ten tries bounds the wait at about ten seconds.
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(1000);
			byte[] ask = "discoverscbox".getBytes(StandardCharsets.US_ASCII);
			for (int i = 0; i < 10; i++) {
				socket.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(), port));
				DatagramPacket answer = new DatagramPacket(new byte[1000], 1000);
				try {
					socket.receive(answer);
					// The first reply is returned; after ten timeouts the empty string makes the
					// caller's check fail with the answer shown.
					return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
				} catch (SocketTimeoutException e) {
					// not listening yet
				}
			}
		}
		return "";
	}
}
