package components.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

class SnmpTrapReceiverTest {

	private static final String ALERT_CODE = "1.3.6.1.2.1.43.18.1.1.7.1.1";

	@Test
	void handsV1AndV2cTrapsToHandler() throws Exception {
		BlockingQueue<SnmpResult> traps = new LinkedBlockingQueue<SnmpResult>();
		// The handler ignores the retries argument and only queues the trap.
		SnmpTrapReceiver receiver = SnmpTrapReceiver.getNewInstance(MibTranslator.getNewInstance(null), (trap, retries) -> traps.add(trap), "v1");
		// The port is set before start.
		receiver.setPort(16162);
		receiver.start();
		// The sender binds to any free local port.
		Snmp sender = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")));
		try {
			CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(new UdpAddress("127.0.0.1/16162"), new OctetString("public"));
			target.setVersion(SnmpConstants.version1);
			PDUv1 v1 = new PDUv1();
			v1.setType(PDU.V1TRAP);
			v1.setEnterprise(new OID("1.3.6.1.2.1.43"));
			v1.setAgentAddress(new IpAddress("127.0.0.2"));
			v1.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
			v1.setSpecificTrap(1);
			v1.setTimestamp(12345);
			v1.add(new VariableBinding(new OID(ALERT_CODE), new Integer32(808)));
			sender.send(v1, target);

			SnmpResult trap = traps.poll(5, TimeUnit.SECONDS);
			assertNotNull(trap);
			assertEquals("127.0.0.2", trap.getAgentIp());
			assertEquals(PDUv1.ENTERPRISE_SPECIFIC, trap.getTrapType());
			assertEquals(1, trap.getSpecificTrapType());
			assertEquals(12345, trap.getTrapTime());
			assertEquals(808, trap.getResultList().get("." + ALERT_CODE).getValueAsInt());

			target.setVersion(SnmpConstants.version2c);
			PDU v2 = new PDU();
			v2.setType(PDU.TRAP);
			v2.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(54321)));
			// This trap OID ends in .0.1, so it maps back to enterprise-specific trap 1, and
			// sysUpTime becomes the trap time.
			v2.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.2.1.43.18.2.0.1")));
			v2.add(new VariableBinding(new OID(ALERT_CODE), new Integer32(1104)));
			sender.send(v2, target);

			trap = traps.poll(5, TimeUnit.SECONDS);
			assertNotNull(trap);
			assertEquals("127.0.0.1", trap.getAgentIp());
			assertEquals(PDUv1.ENTERPRISE_SPECIFIC, trap.getTrapType());
			assertEquals(1, trap.getSpecificTrapType());
			assertEquals(54321, trap.getTrapTime());
			assertEquals(1104, trap.getResultList().get("." + ALERT_CODE).getValueAsInt());
		} finally {
			sender.close();
			receiver.stop();
		}
	}
}
