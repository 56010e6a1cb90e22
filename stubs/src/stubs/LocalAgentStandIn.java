package stubs;

import components.base.cipher.AESFile;
import components.base.mapper.XMLMapper;
import components.base.utils.Base64;
import components.common.objects.KeyHolder;
import components.core.localagent.AgentInfo;
import components.core.localagent.PrinterDetailInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

/**
 * Stand-in for a local agent on a workstation: the TCP line protocol of LocalAgentRequest. It greets with
 * "#HELLO FROM SCLocalAgent V2"; "get agentinfo" gets the AgentInfo XML, "get printerdata <deviceInstanceId>"
 * gets Base64 of the PrinterDetailInfo XML encrypted with KeyHolder's local-agent key (or "#ERROR no device"),
 * "set modelinfo <id> <manufacturer> <model>" ("&\s" = space) sets the names in memory, "exit" ends the session.
 * Each reply ends with "#eot#" and an empty line. The data file is XML: <LocalAgent> with one <agentInfo> and a
 * <printers> (PrinterDetailInfo) per reported port. It computes nothing but what the file holds.
 * Start: java -cp target/test-classes:target/classes:target/lib/* stubs.LocalAgentStandIn 127.0.0.4 9418 stubs/data/localagent.xml
 */
public class LocalAgentStandIn {

	@XmlRootElement(name = "LocalAgent")
	public static class Data {
		public AgentInfo agentInfo;
		public List<PrinterDetailInfo> printers = new ArrayList<PrinterDetailInfo>();
	}

	private static final String EOT = "#eot#";

	private final String address;
	private final int port;
	private final Data data;
	private final Set<Socket> sessions = ConcurrentHashMap.newKeySet();
	private ServerSocket server;

	public LocalAgentStandIn(String address, int port, String dataFile) throws IOException, XMLStreamException {
		this.address = address;
		this.port = port;
		this.data = XMLMapper.fromXMLFile(dataFile, Data.class);
	}

	public synchronized void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, port));
		Thread accept = new Thread(this::acceptLoop, "LocalAgentStandIn " + address + ":" + port);
		accept.setDaemon(true);
		accept.start();
	}

	public synchronized void stop() throws IOException {
		if (server != null)
			server.close();
		for (Socket socket : sessions)
			socket.close();
	}

	private void acceptLoop() {
		ServerSocket listening = server;
		while (!listening.isClosed()) {
			try {
				Socket socket = listening.accept();
				sessions.add(socket);
				Thread session = new Thread(() -> session(socket), "LocalAgentStandIn session " + socket.getRemoteSocketAddress());
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				if (!listening.isClosed())
					System.err.println("LocalAgentStandIn: " + e);
			}
		}
	}

	// The client's streams use the platform charset, so these do too.
	private void session(Socket socket) {
		try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				Writer out = new OutputStreamWriter(socket.getOutputStream())) {
			send(out, "#HELLO FROM SCLocalAgent V2");
			String line;
			while ((line = in.readLine()) != null && !line.trim().equals("exit")) {
				if (!line.trim().isEmpty())
					send(out, answer(line.trim()));
			}
		} catch (Exception e) {
			if (!socket.isClosed())
				System.err.println("LocalAgentStandIn: " + e);
		} finally {
			sessions.remove(socket);
		}
	}

	private static void send(Writer out, String block) throws IOException {
		out.write(block + "\r\n\r\n");
		out.flush();
	}

	private synchronized String answer(String command) throws Exception {
		String[] words = command.split(" ");
		if (command.equals("get agentinfo"))
			// the mapper indents without empty lines, so the reply stays one block
			return XMLMapper.toXML(data.agentInfo).trim() + "\r\n" + EOT;
		boolean printerData = words.length == 3 && command.startsWith("get printerdata ");
		boolean modelInfo = words.length == 5 && command.startsWith("set modelinfo ");
		if (!printerData && !modelInfo)
			return "#ERROR unknown command" + EOT;
		PrinterDetailInfo printer = printer(words[2]);
		if (printer == null)
			return "#ERROR no device" + EOT;
		if (modelInfo) {
			printer.manufacturer = words[3].replace("&\\s", " ");
			printer.model = words[4].replace("&\\s", " ");
			return "#OK" + EOT;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (OutputStream encrypted = AESFile.encryptOutputStream(bytes, KeyHolder.getLocalAgentKey())) {
			XMLMapper.toXMLStream(printer, encrypted);
		}
		return Base64.encode(bytes.toByteArray()) + "\r\n" + EOT;
	}

	private PrinterDetailInfo printer(String deviceInstanceId) {
		for (PrinterDetailInfo printer : data.printers)
			if (deviceInstanceId.equals(printer.deviceInstanceID))
				return printer;
		return null;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1 || args.length > 3) {
			System.err.println("usage: stubs.LocalAgentStandIn <address> [port, default 9418] [data file, default stubs/data/localagent.xml]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9418;
		String dataFile = args.length > 2 ? args[2] : "stubs/data/localagent.xml";
		LocalAgentStandIn agent = new LocalAgentStandIn(args[0], port, dataFile);
		agent.start();
		System.out.println("LocalAgentStandIn " + dataFile + " answering the local-agent protocol on " + args[0] + ":" + port);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				agent.stop();
			} catch (IOException e) {
				System.err.println("LocalAgentStandIn: " + e);
			}
		}));
		Thread.currentThread().join();
	}
}
