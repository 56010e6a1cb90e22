/*
 * Talks to a local agent over TCP using a line-based text protocol. The caller sets the target
 * with setTarget, calls openSession before any request, and ends with closeSession. openSession
 * connects using the port and timeout from SnmpConfig, then reads the greeting to pick protocol
 * version 1 or 2, or throws if no greeting matches. Each request writes a command ending in CRLF,
 * then repeatedly calls readSocket until the gathered text contains the end marker or a bounded
 * loop runs out. The reply becomes an AgentInfo, a success flag, or a Base64-encoded,
 * AES-encrypted PrinterDetailInfo. The socket, streams and protocolVersion are shared by all
 * calls, so one instance serves one session at a time.
 */
package components.core.localagent;

import components.base.cipher.AESFile;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.Base64;
import components.base.utils.StringUtils;
import components.common.objects.KeyHolder;
import components.core.configuration.SnmpConfig;
import components.core.device.NetworkDevice;
import components.core.handler.LogHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.TimeoutException;

import javax.crypto.NoSuchPaddingException;
import javax.xml.stream.XMLStreamException;

public class LocalAgentRequest {
	private Socket socket;
	private String targetIp;
	private SnmpConfig config;

	private BufferedReader inStream;
	private BufferedWriter outStream;

	/**
	 * openSession looks for these greeting markers anywhere in the agent's first reply; hellov2
	 * begins with the whole of hello, so a V2 greeting contains both.
	 */
	private static String hello = "#HELLO FROM SCLocalAgent";
	private static String hellov2 = "#HELLO FROM SCLocalAgent V2";
	/**
	 * Each request keeps reading until the gathered response contains this marker, and removes it
	 * before the text is used.
	 */
	private static String transmission_end = "#eot#";
	/**
	 * Used as a replaceAll replacement: the literal holds &, two backslashes and s, and regex
	 * replacement turns the two backslashes into one, so "Big Printer" is sent as "Big&\sPrinter"
	 * and stays one token in the space-separated command.
	 */
	private static String spaceCode = "&\\\\s";

	/**
	 * Stays 1 unless openSession sees the V2 greeting; pushModelInfo sends nothing below 2.
	 */
	private int protocolVersion = 1;

	public LocalAgentRequest(SnmpConfig config) {
		this.config = config;
	}

	public void setTarget(String targetIp) {
		this.targetIp = targetIp;
	}

	public String getTarget() {
		return targetIp;
	}

	/**
	 * Needs setTarget first; every request method uses the streams created here, which are null
	 * before this runs.
	 */
	public void openSession() throws UnknownHostException, IOException, LocalAgentConnectException {
		InetSocketAddress address = new InetSocketAddress(targetIp, config.getLocalAgentPort());
		socket = new Socket();
		// The same millisecond value limits the connect and every blocking readLine; a value of 0
		// waits without limit on both, and it also makes maxLoops 0 in the request methods.
		socket.setSoTimeout(config.getLocalAgentTimeout());
		socket.connect(address, config.getLocalAgentTimeout());

		// These readers use the platform default charset, because none is passed.
		inStream = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		outStream = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

		String response = readSocket();
		// V2 is checked first, since a V2 greeting also contains hello and would otherwise count
		// as version 1.
		if (response.contains(hellov2)) {
			protocolVersion = 2;
		}
		else if (response.contains(hello)) {
			protocolVersion = 1;
		}
		else {
			throw new LocalAgentConnectException("Not connected to a local agent");
		}
	}

	/**
	 * Sends "exit" before closing the streams, if openSession got that far. socket is nulled even
	 * when closing fails, so a second call returns at once.
	 */
	public void closeSession() throws IOException {
		if (socket == null) {
			return;
		}

		try {
			if (outStream != null) {
				writeSocket("exit\r\n");
				inStream.close();
				outStream.close();
			}
			socket.close();
		}
		finally {
			socket = null;
		}
	}

	// Reads lines until an empty line or end of stream; a read error is only rethrown if nothing was read yet
	private String readSocket() throws IOException {
		// line starts non-empty so the loop runs at least once; lines are joined without
		// separators, so a multi-line XML reply arrives as one string.
		String result = "";
		String line = "1";

		while (!StringUtils.isNullOrEmpty(line)) {
			try {
				line = inStream.readLine();

				if (!StringUtils.isNullOrEmpty(line)) {
					result += line;
				}
			}
			catch (Exception ex) {
				if (StringUtils.isNullOrEmpty(result)) {
					throw ex;
				}
				else {
					break;
				}
			}
		}

		return result;
	}

	/**
	 * The caller adds the CRLF; flush pushes the command out before the caller sleeps and reads.
	 */
	public void writeSocket(final String command) throws IOException {
		outStream.write(command);
		outStream.flush();
	}

	public AgentInfo getAgentInfo() throws IOException, XMLStreamException, TimeoutException {
		AgentInfo result = null;
		String response;

		writeSocket("get agentinfo\r\n");

		try {
			// This short pause gives the agent time to answer; an interrupt here is rethrown as
			// TimeoutException.
			Thread.sleep(50);
		}
		catch (Exception ex) {
			throw new TimeoutException();
		}

		response = readSocket();

		int loops = 0;
		// Example: a timeout of 5000 gives maxLoops 50, and loops <= maxLoops allows up to 51 more
		// reads, each after a 50 ms pause; integer division makes any timeout below 100 give 0,
		// which still allows one more read. A read that gets nothing within the socket timeout
		// throws, because readSocket rethrows when it has read nothing.
		int maxLoops = config.getLocalAgentTimeout() / 100;
		while (!response.contains(transmission_end) && loops <= maxLoops) {
			loops++;

			try {
				Thread.sleep(50);
			}
			catch (Exception ex) {
				throw new TimeoutException();
			}

			response += readSocket();
		}

		// Returns null if the marker never arrived within the loop.
		if (response.contains(transmission_end)) {
			result = XMLMapper.fromXML(response.replace(transmission_end, ""), AgentInfo.class);
		}

		return result;
	}

	public boolean pushModelInfo(NetworkDevice device) throws IOException, XMLStreamException, TimeoutException {
		// Against a version 1 agent this returns false without sending anything.
		if (protocolVersion < 2) {
			return false;
		}

		if (StringUtils.isNullOrEmpty(device.printDevice.localDeviceId)) {
			LogHandler.getHandler(LogManager.logger).logLocalAgent.warning(String.format("Missing localDeviceId in Device: %s/%s", device.name, device.ipAddress));
			return false;
		}

		String manufacturer = device.manufacturer;
		String model = device.model;

		// When cmanufacturer or cmodel is non-empty, it replaces the value that is sent.
		if (!StringUtils.isNullOrEmpty(device.cmanufacturer)) {
		    manufacturer = device.cmanufacturer;
		}
		if (!StringUtils.isNullOrEmpty(device.cmodel)) {
		    model = device.cmodel;
		}

		manufacturer = manufacturer.replaceAll(" ", spaceCode);
		model = model.replaceAll(" ", spaceCode);

		// The command has the form "set modelinfo <localDeviceId> <manufacturer> <model>", with
		// spaces inside values already encoded.
		writeSocket("set modelinfo " + device.printDevice.localDeviceId + " " + manufacturer + " " + model + "\r\n");

		try {
			Thread.sleep(50);
		}
		catch (Exception ex) {
			throw new TimeoutException();
		}

		String response = readSocket();

		int loops = 0;
		int maxLoops = config.getLocalAgentTimeout() / 100;
		while (!response.contains(transmission_end) && loops <= maxLoops) {
			loops++;

			try {
				Thread.sleep(50);
			}
			catch (Exception ex) {
				throw new TimeoutException();
			}

			response += readSocket();
		}

		// true means only that the marker arrived; the reply text itself is not inspected.
		if (response.contains(transmission_end)) {
			return true;
		}

		return false;
	}

	public PrinterDetailInfo getPrinterDetails(NetworkDevice device) throws IOException, XMLStreamException, TimeoutException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException {
		PrinterDetailInfo result = null;
		String response;

		// Returns null without sending when the device has no localDeviceId.
		if (StringUtils.isNullOrEmpty(device.printDevice.localDeviceId)) {
			LogHandler.getHandler(LogManager.logger).logLocalAgent.warning(String.format("Missing localDeviceId in Device: %s/%s", device.name, device.ipAddress));
			return null;
		}

		writeSocket("get printerdata " + device.printDevice.localDeviceId + "\r\n");

		try {
			Thread.sleep(50);
		}
		catch (Exception ex) {
			throw new TimeoutException();
		}

		response = readSocket();

		int loops = 0;
		int maxLoops = config.getLocalAgentTimeout() / 100;
		while (!response.contains(transmission_end) && loops <= maxLoops) {
			loops++;

			try {
				Thread.sleep(50);
			}
			catch (Exception ex) {
				throw new TimeoutException();
			}

			response += readSocket();
		}

		// A reply that contains the marker and does not start with "#" is treated as the payload.
		// The marker is removed, the rest is Base64-decoded, decrypted with the local agent key
		// from KeyHolder, and mapped from XML.
		if (response.contains(transmission_end) && !response.startsWith("#")) {
			response = response.replace(transmission_end, "");
			result = XMLMapper.fromXMLStream(AESFile.decryptInputStream(new ByteArrayInputStream(Base64.decode(response)), KeyHolder.getLocalAgentKey()), PrinterDetailInfo.class);
		}
		else if (response.startsWith("#")) {
			LogHandler.getHandler(LogManager.logger).logLocalAgent.warning(String.format("LocalAgent Error: %s for Device: %s/%s", response.replace(transmission_end, ""), device.name, device.ipAddress));
		}

		return result;
	}
}
