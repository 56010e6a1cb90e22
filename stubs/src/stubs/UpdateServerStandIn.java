package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import components.base.version.UpdateRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the update server that BaseSystemUpdater calls (plain HTTP on 127.0.0.1; start the agent with
 * -DupdateTestUrl=http://127.0.0.1:<port>, which names /model, /jre, /agent, /thinagent, /key under it).
 * A request is a POST of UpdateRequest.toBase64(); the answer has a "Success" header and, unless it is a file,
 * a Base64 UpdateRequest. It answers from a folder:
 * - <folder>/model/<MAN>/<MODEL>.scmf: getModelFile sends it (404 if absent); getModelFileUpdate sends it when its
 *   Version is newer than the request's productMainVersion, else 405 (404 if absent).
 * - <folder>/<product>/update.properties (version, releaseDate dd.MM.yyyy, file): checkVersion says whether it is newer
 *   than productMainVersion; getVersion sends <product>/<file> (a folder zipped). No properties: no update, getVersion 404.
 * - any request under /key (licence keys) is refused (403).
 * Whether an update is covered by support is the server's answer (updateUseable): only when its release date lies
 * within a support period that a test's own call gives (setSupportUntil); with none, no update is usable.
 * Each request's path is printed and kept (requests).
 * Start: java -cp target/test-classes:target/classes:target/lib/* stubs.UpdateServerStandIn 8099 stubs/data/updates
 */
public class UpdateServerStandIn {

	private final int port;
	private final Path folder;
	private HttpServer server;
	private volatile Date supportUntil;
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	public UpdateServerStandIn(int port, String folder) {
		this.port = port;
		this.folder = Paths.get(folder).toAbsolutePath().normalize();
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public void setSupportUntil(Date supportUntil) {
		this.supportUntil = supportUntil;
	}

	// The bound port (useful after a start on port 0).
	public synchronized int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			requests.add(ex.getRequestURI().getPath());
			System.out.println("UpdateServerStandIn: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
			String[] path = ex.getRequestURI().getPath().replaceAll("/+$", "").split("/");
			String action = path[path.length - 1];
			String product = path.length > 1 ? path[path.length - 2] : "";
			if (!"POST".equals(ex.getRequestMethod())) {
				send(ex, 405, null);
				return;
			}
			UpdateRequest request = UpdateRequest.fromBase64(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
			if (product.equals("key")) {
				answer(ex, 403, request, false, "Licence key requests are refused by this update server.");
			} else if (product.equals("model") && (action.equals("getModelFile") || action.equals("getModelFileUpdate"))) {
				Path file = resolve("model/" + request.manufacturer + "/" + request.model + ".scmf");
				if (file == null || !Files.isRegularFile(file)) {
					send(ex, 404, null);
				} else if (action.equals("getModelFileUpdate") && !isNewer(readVersion(file), request.productMainVersion)) {
					send(ex, 405, null);
				} else {
					sendFile(ex, file);
				}
			} else if (action.equals("checkVersion") || action.equals("getVersion")) {
				Properties update = new Properties();
				Path nfo = resolve(product + "/update.properties");
				if (nfo != null && Files.isRegularFile(nfo)) {
					try (InputStream in = Files.newInputStream(nfo)) {
						update.load(in);
					}
				}
				String version = update.getProperty("version");
				Path file = version == null ? null : resolve(product + "/" + update.getProperty("file"));
				if (action.equals("getVersion")) {
					if (file == null || !Files.exists(file)) {
						send(ex, 404, null);
					} else {
						sendFile(ex, file);
					}
				} else {
					request.updateAvailable = file != null && Files.exists(file) && isNewer(version, request.productMainVersion);
					if (request.updateAvailable) {
						request.updateVersion = version;
						request.updateReleaseDate = new SimpleDateFormat("dd.MM.yyyy").parse(update.getProperty("releaseDate"));
						request.updateUseable = supportUntil != null && !request.updateReleaseDate.after(supportUntil);
						request.updateFileName = file.getFileName() + (Files.isDirectory(file) ? ".zip" : "");
					}
					answer(ex, 200, request, true, null);
				}
			} else {
				send(ex, 404, null);
			}
		} catch (Exception e) {
			try {
				answer(ex, 500, new UpdateRequest(), false, String.valueOf(e));
			} catch (Exception e2) {
				System.err.println("UpdateServerStandIn: " + e2);
			}
		} finally {
			ex.close();
		}
	}

	// A path inside the folder, or null for one that leaves it.
	private Path resolve(String relative) {
		Path path = folder.resolve(relative).normalize();
		return path.startsWith(folder) ? path : null;
	}

	private static String readVersion(Path file) throws Exception {
		try (InputStream in = Files.newInputStream(file)) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getAttribute("Version");
		}
	}

	// Dotted versions compared part by part as numbers; an empty "have" is older than anything.
	static boolean isNewer(String offered, String have) {
		if (have == null || have.trim().isEmpty()) {
			return true;
		}
		String[] a = offered.trim().split("\\."), b = have.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length ? Long.parseLong(a[i]) : 0, y = i < b.length ? Long.parseLong(b[i]) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}

	private static void answer(HttpExchange ex, int status, UpdateRequest response, boolean success, String message) throws Exception {
		response.success = success;
		response.resultMessage = message;
		ex.getResponseHeaders().set("Success", String.valueOf(success));
		send(ex, status, response.toBase64().getBytes(StandardCharsets.US_ASCII));
	}

	private static void sendFile(HttpExchange ex, Path file) throws IOException {
		ex.getResponseHeaders().set("Success", "true");
		if (Files.isRegularFile(file)) {
			send(ex, 200, Files.readAllBytes(file));
			return;
		}
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip); Stream<Path> files = Files.walk(file)) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
				out.putNextEntry(new ZipEntry(file.relativize(p).toString().replace(File.separatorChar, '/')));
				try (InputStream in = new FileInputStream(p.toFile())) {
					in.transferTo(out);
				}
				out.closeEntry();
			}
		}
		send(ex, 200, zip.toByteArray());
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: stubs.UpdateServerStandIn <port> <folder>");
			System.exit(2);
		}
		UpdateServerStandIn updateServer = new UpdateServerStandIn(Integer.parseInt(args[0]), args[1]);
		updateServer.start();
		System.out.println("UpdateServerStandIn " + args[1] + " answering on http://127.0.0.1:" + updateServer.getPort() + "/{model,jre,agent,thinagent,key}");
		Runtime.getRuntime().addShutdownHook(new Thread(updateServer::stop));
		Thread.currentThread().join();
	}
}
