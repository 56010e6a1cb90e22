package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Stand-in for a network printer's SNMP agent: answers GET, GETNEXT, GETBULK and SET (v1 and v2c, community
 * "public") on a UDP address from a data file in the format of `snmpwalk -On` (".1.3.6.1.2.1.1.1.0 = STRING: "HP"";
 * types STRING, INTEGER, Counter32, Counter64, Gauge32, Timeticks, OID, Hex-STRING, IpAddress). SET changes the
 * in-memory table only. It computes nothing but what the file holds.
 * Start: java -cp target/test-classes:target/classes:target/lib/* stubs.PrinterStandIn 127.0.0.2 161 stubs/data/printer-mono.txt
 */
public class PrinterStandIn implements CommandResponder {

	private static final Pattern LINE = Pattern.compile("^\\.?([0-9.]+)\\s*=\\s*(?:([A-Za-z0-9-]+):\\s*)?(.*)$");
	private static final OctetString COMMUNITY = new OctetString("public");
	private static final int MAX_RESPONSE_BYTES = 1400;

	private final String address;
	private final int port;
	private final TreeMap<OID, Variable> table = new TreeMap<OID, Variable>();
	private Snmp snmp;

	public PrinterStandIn(String address, int port, String dataFile) throws IOException {
		this.address = address;
		this.port = port;
		load(Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8));
	}

	private void load(List<String> lines) throws IOException {
		for (String line : lines) {
			Matcher m = LINE.matcher(line.trim());
			if (line.trim().isEmpty() || line.trim().startsWith("#")) {
				continue;
			}
			if (!m.matches()) {
				throw new IOException("Bad data line: " + line);
			}
			table.put(new OID(m.group(1)), parse(m.group(2) == null ? "STRING" : m.group(2), m.group(3).trim()));
		}
	}

	private static Variable parse(String type, String value) throws IOException {
		switch (type) {
			case "STRING":
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
				}
				return new OctetString(value.getBytes(StandardCharsets.UTF_8));
			case "Hex-STRING":
				return value.isEmpty() ? new OctetString() : OctetString.fromHexString(value.trim(), ' ');
			case "INTEGER":
				// "idle(3)" or "3"
				Matcher named = Pattern.compile("\\((-?\\d+)\\)").matcher(value);
				return new Integer32(Integer.parseInt(named.find() ? named.group(1) : value));
			case "Counter32":
				return new Counter32(Long.parseLong(value));
			case "Counter64":
				return new Counter64(Long.parseUnsignedLong(value));
			case "Gauge32":
				return new Gauge32(Long.parseLong(value));
			case "Timeticks":
				// "(12345) 0:02:03.45" or "12345"
				Matcher ticks = Pattern.compile("\\((\\d+)\\)").matcher(value);
				return new TimeTicks(Long.parseLong(ticks.find() ? ticks.group(1) : value));
			case "OID":
				return new OID(value.startsWith(".") ? value.substring(1) : value);
			case "IpAddress":
				return new IpAddress(value);
			default:
				throw new IOException("Unknown type " + type);
		}
	}

	public synchronized void start() throws IOException {
		snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(address + "/" + port)));
		snmp.addCommandResponder(this);
		snmp.listen();
	}

	public synchronized void stop() throws IOException {
		if (snmp != null) {
			snmp.close();
			snmp = null;
		}
	}

	/**
	 * The current value of an object, e.g. after a SET.
	 */
	public synchronized Variable get(String oid) {
		return table.get(new OID(oid.startsWith(".") ? oid.substring(1) : oid));
	}

	@Override
	public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
		PDU request = event.getPDU();
		if (request == null || event.getMessageProcessingModel() == org.snmp4j.mp.MessageProcessingModel.MPv3
				|| !COMMUNITY.equals(new OctetString(event.getSecurityName()))) {
			return;
		}
		boolean v1 = event.getMessageProcessingModel() == org.snmp4j.mp.MessageProcessingModel.MPv1;
		PDU response;
		synchronized (this) {
			switch (request.getType()) {
				case PDU.GET:
					response = get(request, v1);
					break;
				case PDU.GETNEXT:
					response = getNext(request, v1);
					break;
				case PDU.GETBULK:
					response = getBulk(request);
					break;
				case PDU.SET:
					response = set(request, v1);
					break;
				default:
					return;
			}
		}
		response.setType(PDU.RESPONSE);
		response.setRequestID(request.getRequestID());
		event.setProcessed(true);
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
		} catch (Exception e) {
			System.err.println("PrinterStandIn: response failed: " + e);
		}
	}

	private PDU get(PDU request, boolean v1) {
		PDU response = (PDU) request.clone();
		for (int i = 0; i < response.size(); i++) {
			VariableBinding vb = response.get(i);
			Variable value = table.get(vb.getOid());
			if (value == null && v1) {
				return error(request, PDU.noSuchName, i);
			}
			vb.setVariable(value != null ? value : hasInstances(vb.getOid()) ? Null.noSuchInstance : Null.noSuchObject);
		}
		return response;
	}

	private boolean hasInstances(OID oid) {
		OID parent = new OID(oid.getValue(), 0, Math.max(0, oid.size() - 1));
		OID next = table.higherKey(parent);
		return next != null && next.startsWith(parent);
	}

	private PDU getNext(PDU request, boolean v1) {
		PDU response = (PDU) request.clone();
		for (int i = 0; i < response.size(); i++) {
			VariableBinding vb = response.get(i);
			Map.Entry<OID, Variable> next = table.higherEntry(vb.getOid());
			if (next == null && v1) {
				return error(request, PDU.noSuchName, i);
			}
			response.set(i, next == null ? new VariableBinding(vb.getOid(), Null.endOfMibView) : new VariableBinding(next.getKey(), next.getValue()));
		}
		return response;
	}

	private PDU getBulk(PDU request) {
		PDU response = new PDU();
		int nonRepeaters = Math.max(0, Math.min(request.getNonRepeaters(), request.size()));
		int size = 0;
		for (int i = 0; i < nonRepeaters; i++) {
			size += addNext(response, request.get(i).getOid());
		}
		OID[] current = new OID[request.size() - nonRepeaters];
		for (int i = 0; i < current.length; i++) {
			current[i] = request.get(nonRepeaters + i).getOid();
		}
		for (int r = 0; r < Math.max(0, request.getMaxRepetitions()) && current.length > 0; r++) {
			boolean allEnded = true;
			for (int i = 0; i < current.length; i++) {
				// GETBULK answers stop near 1400 BER bytes, whatever response size the request
				// allows. The size is checked before each binding, so one binding can go past
				// 1400. A real agent cuts the answer to the requester's maximum message size.
				if (size > MAX_RESPONSE_BYTES) {
					return response;
				}
				size += addNext(response, current[i]);
				VariableBinding added = response.get(response.size() - 1);
				allEnded &= added.isException();
				current[i] = added.getOid();
			}
			if (allEnded) {
				break;
			}
		}
		return response;
	}

	private int addNext(PDU response, OID oid) {
		Map.Entry<OID, Variable> next = table.higherEntry(oid);
		VariableBinding vb = next == null ? new VariableBinding(oid, Null.endOfMibView) : new VariableBinding(next.getKey(), next.getValue());
		response.add(vb);
		return vb.getBERLength();
	}

	private PDU set(PDU request, boolean v1) {
		for (int i = 0; i < request.size(); i++) {
			VariableBinding vb = request.get(i);
			Variable old = table.get(vb.getOid());
			if (old == null) {
				return error(request, v1 ? PDU.noSuchName : PDU.notWritable, i);
			}
			if (old.getSyntax() != vb.getVariable().getSyntax()) {
				return error(request, v1 ? PDU.badValue : PDU.wrongType, i);
			}
		}
		for (VariableBinding vb : request.getVariableBindings()) {
			table.put(vb.getOid(), vb.getVariable());
		}
		return (PDU) request.clone();
	}

	private static PDU error(PDU request, int status, int index) {
		PDU response = (PDU) request.clone();
		response.setErrorStatus(status);
		response.setErrorIndex(index + 1);
		return response;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: stubs.PrinterStandIn <address> <port> <data file>");
			System.exit(2);
		}
		PrinterStandIn printer = new PrinterStandIn(args[0], Integer.parseInt(args[1]), args[2]);
		printer.start();
		System.out.println("PrinterStandIn " + args[2] + " answering SNMP v1/v2c (community public) on " + args[0] + "/" + args[1]);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				printer.stop();
			} catch (IOException e) {
				System.err.println("PrinterStandIn: " + e);
			}
		}));
		Thread.currentThread().join();
	}
}
