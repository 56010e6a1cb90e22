/*
 * Fills two counters of a PrintCounter from an indexed SNMP table that the DeviceDefinition
 * describes. getPageCounters sets faxMono from oidFaxMonoIdx, and getScanCounters sets
 * scannerOther from oidScannerOtherIdx. For every lookupRange and assignCells pair, both methods
 * expand an OID template and fetch a type cell and a value cell in one GET. When the type text
 * contains lookupText, the value is added to the counter. Matches are summed, and -99999 marks a
 * counter for which no cell matched.
 */
package components.core.snmp.counteridx.sharp;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.definition.DeviceDefinition;
import components.core.handler.LogHandler;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;

public class CounterIdxSharp {

	public static void getPageCounters(SnmpAPI snmpApi, NetworkDevice device, SnmpRequest snmpRequest, DeviceDefinition netDef, PrintCounter counter) throws SnmpException, Exception {

		try {
			// When the definition has no oidFaxMonoIdx, the method returns and counter.faxMono is
			// left unchanged.
			if (netDef.oidFaxMonoIdx != null) {
				if (device.snmpDebug) {
					LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidFaxMonoIdx: for Device: " + device.ipAddress);
				}

				// Reset before summing, because several cells may match and each adds to the
				// total.
				counter.faxMono = 0;
				boolean found = false;
				for (int lookupRange : netDef.oidFaxMonoIdx.lookupRange) {

					for (int assignCell : netDef.oidFaxMonoIdx.assignCells) {

						// String.replace swaps every ".*" for the range value and every ".#" for
						// the cell, and leaves ".?" as the column slot. Example: template
						// 1.2.3.?.*.# with range 1, cell 5, typeCol 2 and valCol 3 gives compare
						// OID 1.2.3.2.1.5 and value OID 1.2.3.3.1.5.
						String sQueryOID = netDef.oidFaxMonoIdx.oid.replace(".*", "." + String.valueOf(lookupRange)).replace(".#", "." + String.valueOf(assignCell));

						// The same request object serves every iteration, so it is reset before
						// each pair is added. The strings returned by addOID are the keys later
						// looked up in the result list.
						snmpRequest.resetOIDs();
						String faxMonoCompareOID = snmpRequest.addOID(sQueryOID.replace(".?", "." + String.valueOf(netDef.oidFaxMonoIdx.typeCol)));
						String faxMonoOID = snmpRequest.addOID(sQueryOID.replace(".?", "." + String.valueOf(netDef.oidFaxMonoIdx.valCol)));

						SnmpResult result = snmpApi.snmpGet(snmpRequest);
						// A cell counts only when both OIDs came back and the type text is
						// non-empty and contains lookupText. Failures from getValueAsLong
						// propagate to the caller.
						if (result.getResultList().containsKey(faxMonoCompareOID) && result.getResultList().containsKey(faxMonoOID)) {
							if (!StringUtils.isNullOrEmpty(result.getResultList().get(faxMonoCompareOID).getValue())
									&& result.getResultList().get(faxMonoCompareOID).getValue().contains(netDef.oidFaxMonoIdx.lookupText)) {
								counter.faxMono += result.getResultList().get(faxMonoOID).getValueAsLong();
								found = true;
							}
						}

					}

				}

				// Also reached when lookupRange or assignCells is empty, since then no query runs.
				if (found == false) {
					counter.faxMono = -99999;
				}
			}

		} catch (Exception e) {
			throw e;
		}

	}
	
	/**
	 * Same algorithm as getPageCounters, applied to oidScannerOtherIdx and counter.scannerOther.
	 */
	public static void getScanCounters(SnmpAPI snmpApi, NetworkDevice device, SnmpRequest snmpRequest, DeviceDefinition netDef, PrintCounter counter) throws SnmpException, Exception {
		
		try {
			if (netDef.oidScannerOtherIdx != null) {
				if (device.snmpDebug) {
					LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidScannerOtherIdx: for Device: " + device.ipAddress);
				}
				
				counter.scannerOther = 0;
				boolean found = false;
				for (int lookupRange : netDef.oidScannerOtherIdx.lookupRange) {
					
					for (int assignCell : netDef.oidScannerOtherIdx.assignCells) {
						
						String sQueryOID = netDef.oidScannerOtherIdx.oid.replace(".*", "." + String.valueOf(lookupRange)).replace(".#", "." + String.valueOf(assignCell));
						
						snmpRequest.resetOIDs();
						String otherCompareOID = snmpRequest.addOID(sQueryOID.replace(".?", "." + String.valueOf(netDef.oidScannerOtherIdx.typeCol)));
						String otherOID = snmpRequest.addOID(sQueryOID.replace(".?", "." + String.valueOf(netDef.oidScannerOtherIdx.valCol)));
						
						SnmpResult result = snmpApi.snmpGet(snmpRequest);
						if (result.getResultList().containsKey(otherCompareOID) && result.getResultList().containsKey(otherOID)) {
							if (!StringUtils.isNullOrEmpty(result.getResultList().get(otherCompareOID).getValue())
									&& result.getResultList().get(otherCompareOID).getValue().contains(netDef.oidScannerOtherIdx.lookupText)) {
								counter.scannerOther += result.getResultList().get(otherOID).getValueAsLong();
								found = true;
							}
						}
						
					}
					
				}
				
				// -99999 keeps "no matching cell" apart from a real total of zero.
				if (found == false) {
					counter.scannerOther = -99999;
				}
			}
			
		} catch (Exception e) {
			throw e;
		}
		
	}
	
}
