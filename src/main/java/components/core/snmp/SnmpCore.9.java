package components.core.snmp;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.definition.CounterIndex;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.A3CounterMode;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.manager.ConfigManager;
import components.core.snmp.counteridx.CounterIdxSnmp;
import components.core.snmp.counteridx.sharp.CounterIdxSharp;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Logger;

/**
 *
 * Performs all SNMP operations
 *
 */
public class SnmpCore {
	private Logger snmpLog = null;
	private SnmpAPI snmpAPI;

	/**
	 * get the current read out counters from specified print device
	 * if no SnmpRequest object (request parameter) is submitted, a new one will be created
	 * and its session closed at the end of this method.
	 *
	 * @param device device to get print counter from
	 * @param request SnmpRequest object. if no SnmpRequest object is submitted, a new one will be created
	 * @param retry counter getter has called itself for a 2nd (or possible later) try
	 * @return true on success, false on error
	 * @throws UnknownHostException
	 * @throws SnmpException
	 */
	public boolean getDevicePrintCounters(NetworkDevice device, SnmpRequest request, boolean retry) throws java.net.UnknownHostException, SnmpException, Exception {
		boolean requestCreated = false;
		boolean success = true;
		boolean forceTotals = false;
		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}


		try {

			// A null request means this call creates its own request and owns its session.
			if (request==null) {
				request = getNewRequest(device);
				requestCreated = true;
			}
			// get the device definition file that is associated with this device
			DeviceDefinition deviceDefinition =  DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
			//execute Force Counter Update
			if (!StringUtils.isNullOrEmpty(deviceDefinition.oidForceCounterUpdate)) {
				// Sends a separate GET just to trigger the device's counter update; its result is
				// not read. The OID stays on the request, and the counter index lookup runs next
				// with it still in place.
				request.addOID(deviceDefinition.oidForceCounterUpdate);
				snmpAPI.snmpGet(request);
			}
			// ++++++++++++++++++++++++++++++++++
			// *** grab the counter index context (necessary for OIDs with a ? in their name and some devices even without)
			CounterIndex cidx = CounterIndex.getCounterIndex(snmpAPI, request, device, deviceDefinition);
			// ++++++++++++++++++++++++++++++++++
			request.resetOIDs();

			// ++++++++++++++++++++++++++++++++++
			// check for "forceTotalOids" of "A3 Counter Mode" switch oid
			if ((deviceDefinition.oidA3CounterMode!=null) && (!StringUtils.isNullOrEmpty(deviceDefinition.oidA3CounterMode.oid))) {
				String oid = request.addOID(deviceDefinition.oidA3CounterMode.oid);
				SnmpResult resultTotals = snmpAPI.snmpGet(request);
				if (resultTotals.getResultList().containsKey(oid)) {
					// -99999 in the definition means that mode value is not configured. With both
					// values set, the device reading is classified as double, single or unknown.
					// With only the double value set, anything else counts as unknown. With no
					// double value, a3CounterMode is left unchanged.
					if ((deviceDefinition.oidA3CounterMode.a3CounterDoubleInt!=-99999) && (deviceDefinition.oidA3CounterMode.a3CounterSingleInt!=-99999)) {
						if (resultTotals.getResultList().get(oid).getValueAsInt() == deviceDefinition.oidA3CounterMode.a3CounterDoubleInt) {
							// forceTotals becomes true only on a double-count reading and only if
							// the definition asks for it. Every other outcome clears it.
							if (deviceDefinition.oidA3CounterMode.forceTotalOids) {
								forceTotals = true;
							}
							device.printDevice.a3CounterMode = A3CounterMode.doubleCount.getValue();
						} else if (resultTotals.getResultList().get(oid).getValueAsInt() == deviceDefinition.oidA3CounterMode.a3CounterSingleInt) {
							forceTotals = false;
							device.printDevice.a3CounterMode = A3CounterMode.singleCount.getValue();
						} else {
							forceTotals = false;
							device.printDevice.a3CounterMode = A3CounterMode.unknown.getValue();
						}
					} else if (deviceDefinition.oidA3CounterMode.a3CounterDoubleInt!=-99999) {
						if (resultTotals.getResultList().get(oid).getValueAsInt() == deviceDefinition.oidA3CounterMode.a3CounterDoubleInt) {
							if (deviceDefinition.oidA3CounterMode.forceTotalOids) {
								forceTotals = true;
							}
							device.printDevice.a3CounterMode = A3CounterMode.doubleCount.getValue();
						} else {
							forceTotals = false;
							device.printDevice.a3CounterMode = A3CounterMode.unknown.getValue();
						}
					} else {
						// count mode switch detection not supported
					}
				}
			}
			// Clears the A3 mode OID so it is not sent again with the counter batch below.
			request.resetOIDs();
			// ++++++++++++++++++++++++++++++++++

			// Check to see if we using the counter pointer mode
			if (!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterPointer)) {
				// Pointer mode takes over entirely here and none of the direct counter parsing
				// below runs. The request has already had its OIDs reset, and the outer finally
				// still closes a session this method created.
				return getDevicePrintCountersFromPointer(device, request, deviceDefinition);
			}

			// ++++++++++++++++++++++++++++++++++

			// ***  principal counter from printer
			OidRequestList oidMainPrinterCounters = new OidRequestList(device, request, deviceDefinition.oidPrtLifeCount.replace("?", String.valueOf(device.mainDeviceIndex)));
			// ++++++++++++++++++++++++++++++++++
			// *** printer incremental  counters from printer
			OidRequestList oidPrinterMono =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPrinterMono));
			OidRequestList oidPrinterColor =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPrinterColor));
			OidRequestList oidCopierMono =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidCopierMono));
			OidRequestList oidCopierColor =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidCopierColor));
			OidRequestList oidFaxMono =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidFaxMono));
			OidRequestList oidFaxColor =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidFaxColor));
			OidRequestList oidScannerCopier =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidScannerCopier));
			OidRequestList oidScannerFax =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidScannerFax));
			OidRequestList oidScannerOther =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidScannerOther));
			OidRequestList oidDuplex =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidDuplex));
			OidRequestList oidStapples =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidStapples));
			OidRequestList oidPagesA3 =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesA3));
			OidRequestList oidPagesMonoA3 =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesMonoA3));
			OidRequestList oidPagesColorA3 =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA3));
			OidRequestList oidPagesA4 =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesA4));
			OidRequestList oidPagesMonoA4 =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesMonoA4));
			OidRequestList oidPagesColorA4 =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA4));
			OidRequestList oidPagesA5 =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesA5));
			OidRequestList oidPagesMonoA5 =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesMonoA5));
			OidRequestList oidPagesColorA5 =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA5));
			OidRequestList oidPagesOther =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesOther));
			OidRequestList oidPagesMonoOther =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesMonoOther));
			OidRequestList oidPagesColorOther =
							new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorOther));
			// color level counters
			OidRequestList oidPrinterColorLevel1 = null;
			OidRequestList oidPrinterColorLevel2 = null;
			OidRequestList oidPrinterColorLevel3 = null;
			OidRequestList oidPrinterColorLevel0 = null;
			OidRequestList oidCopierColorLevel1 = null;
			OidRequestList oidCopierColorLevel2 = null;
			OidRequestList oidCopierColorLevel3 = null;
			OidRequestList oidCopierColorLevel0 = null;
			OidRequestList oidFaxColorLevel1 = null;
			OidRequestList oidFaxColorLevel2 = null;
			OidRequestList oidFaxColorLevel3 = null;
			OidRequestList oidFaxColorLevel0 = null;
			OidRequestList oidPagesA3ColorLevel1 = null;
			OidRequestList oidPagesA3ColorLevel2 = null;
			OidRequestList oidPagesA3ColorLevel3 = null;
			OidRequestList oidPagesA3ColorLevel0 = null;
			OidRequestList oidPagesA4ColorLevel1 = null;
			OidRequestList oidPagesA4ColorLevel2 = null;
			OidRequestList oidPagesA4ColorLevel3 = null;
			OidRequestList oidPagesA4ColorLevel0 = null;
			OidRequestList oidPagesA5ColorLevel1 = null;
			OidRequestList oidPagesA5ColorLevel2 = null;
			OidRequestList oidPagesA5ColorLevel3 = null;
			OidRequestList oidPagesA5ColorLevel0 = null;
			OidRequestList oidPagesOtherColorLevel1 = null;
			OidRequestList oidPagesOtherColorLevel2 = null;
			OidRequestList oidPagesOtherColorLevel3 = null;
			OidRequestList oidPagesOtherColorLevel0 = null;
			// Color level lists stay null unless the device asks for them. The parsing block below
			// checks the same flag, so the two checks must stay in step or a null list is
			// dereferenced.
			if (device.isFetchColorLevelCounters()) {
				// printer device counters
				oidPrinterColorLevel1 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPrinterColorLevel1));
				oidPrinterColorLevel2 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPrinterColorLevel2));
				oidPrinterColorLevel3 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPrinterColorLevel3));
				oidPrinterColorLevel0 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPrinterColorLevel0));
				// copy counters
				oidCopierColorLevel1 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidCopierColorLevel1));
				oidCopierColorLevel2 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidCopierColorLevel2));
				oidCopierColorLevel3 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidCopierColorLevel3));
				oidCopierColorLevel0 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidCopierColorLevel0));
				// fax device counters
				oidFaxColorLevel1 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidFaxColorLevel1));
				oidFaxColorLevel2 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidFaxColorLevel2));
				oidFaxColorLevel3 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidFaxColorLevel3));
				oidFaxColorLevel0 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidFaxColorLevel0));
				// A3 counters
				oidPagesA3ColorLevel1 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA3Level1));
				oidPagesA3ColorLevel2 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA3Level2));
				oidPagesA3ColorLevel3 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA3Level3));
				oidPagesA3ColorLevel0 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA3Level0));
				// A4 counters
				oidPagesA4ColorLevel1 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA4Level1));
				oidPagesA4ColorLevel2 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA4Level2));
				oidPagesA4ColorLevel3 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA4Level3));
				oidPagesA4ColorLevel0 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA4Level0));
				// A5 counters
				oidPagesA5ColorLevel1 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA5Level1));
				oidPagesA5ColorLevel2 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA5Level2));
				oidPagesA5ColorLevel3 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA5Level3));
				oidPagesA5ColorLevel0 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorA5Level0));
				// other paper counters
				oidPagesOtherColorLevel1 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorOtherLevel1));
				oidPagesOtherColorLevel2 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorOtherLevel2));
				oidPagesOtherColorLevel3 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorOtherLevel3));
				oidPagesOtherColorLevel0 = new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidPagesColorOtherLevel0));
			}
			// ++++++++++++++++++++++++++++++++++
			OidRequestList oidTotalsMono = null;
			OidRequestList oidTotalsColor = null;
			// Total OIDs are queued when configured globally or when the A3 switch reported double
			// count on a definition that forces totals. The same condition is tested again after
			// calculateTotals, and the lists are non-null only under it.
			if ((ConfigManager.getCurrentConfig().getSnmpConfig().isUseTotalOIDs()) || (forceTotals)) {
				oidTotalsMono =
								new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidTotalMono));
				oidTotalsColor =
								new OidRequestList(device, request, cidx.prepareOid(deviceDefinition.oidTotalColor));
			}
			// ++++++++++++++++++++++++++++++++++

			// fetch counters
			SnmpResult result = snmpAPI.snmpGet(request);

			// ++++++++++++++++++++++++++++++++++
			// *** Create new print counter object for storing
			PrintCounter counter = new PrintCounter();
			counter.deviceId = device.deviceId;
			counter.counterType = CounterTypes.ReadOut.getValue();


			// ++++++++++++++++++++++++++++++++++
			// *** parse main counter
			oidMainPrinterCounters.fillResults(result);
			counter.lifeCount = oidMainPrinterCounters.calcResult();

			// ++++++++++++++++++++++++++++++++++
			// *** parse device counter

			oidPrinterMono.fillResults(result);
			counter.printerMono = oidPrinterMono.calcResult();
			oidPrinterColor.fillResults(result);
			counter.printerColor = oidPrinterColor.calcResult();

			oidCopierMono.fillResults(result);
			counter.copierMono = oidCopierMono.calcResult();
			oidCopierColor.fillResults(result);
			counter.copierColor = oidCopierColor.calcResult();

			oidFaxMono.fillResults(result);
			counter.faxMono = oidFaxMono.calcResult();
			oidFaxColor.fillResults(result);
			counter.faxColor = oidFaxColor.calcResult();

			oidScannerCopier.fillResults(result);
			counter.scannerCopier = oidScannerCopier.calcResult();
			oidScannerFax.fillResults(result);
			counter.scannerFax = oidScannerFax.calcResult();
			oidScannerOther.fillResults(result);
			counter.scannerOther = oidScannerOther.calcResult();

			oidDuplex.fillResults(result);
			counter.duplex = oidDuplex.calcResult();

			oidStapples.fillResults(result);
			counter.stapples = oidStapples.calcResult();

			// ++++++++++++++++++++++++++++++++++
			// *** parse pages counters
			oidPagesA3.fillResults(result);
			counter.pagesTotalA3 = oidPagesA3.calcResult();
			oidPagesMonoA3.fillResults(result);
			counter.pagesMonoA3 = oidPagesMonoA3.calcResult();
			oidPagesColorA3.fillResults(result);
			counter.pagesColorA3 = oidPagesColorA3.calcResult();

			oidPagesA4.fillResults(result);
			counter.pagesTotalA4 = oidPagesA4.calcResult();
			oidPagesMonoA4.fillResults(result);
			counter.pagesMonoA4 = oidPagesMonoA4.calcResult();
			oidPagesColorA4.fillResults(result);
			counter.pagesColorA4 = oidPagesColorA4.calcResult();

			oidPagesA5.fillResults(result);
			counter.pagesTotalA5 = oidPagesA5.calcResult();
			oidPagesMonoA5.fillResults(result);
			counter.pagesMonoA5 = oidPagesMonoA5.calcResult();
			oidPagesColorA5.fillResults(result);
			counter.pagesColorA5 = oidPagesColorA5.calcResult();

			oidPagesOther.fillResults(result);
			counter.pagesTotalOther = oidPagesOther.calcResult();
			oidPagesMonoOther.fillResults(result);
			counter.pagesMonoOther = oidPagesMonoOther.calcResult();
			oidPagesColorOther.fillResults(result);
			counter.pagesColorOther = oidPagesColorOther.calcResult();



			// ++++++++++++++++++++++++++++++++++
			// *** parse color level counters
			if (device.isFetchColorLevelCounters()) {
				//++++++++++++++++++++++
				// ** printer device
				oidPrinterColorLevel1.fillResults(result);
				counter.printerColorLevel1 = oidPrinterColorLevel1.calcResult();
				oidPrinterColorLevel2.fillResults(result);
				counter.printerColorLevel2 = oidPrinterColorLevel2.calcResult();
				oidPrinterColorLevel3.fillResults(result);
				counter.printerColorLevel3 = oidPrinterColorLevel3.calcResult();
				oidPrinterColorLevel0.fillResults(result);
				counter.printerColorLevel0 = oidPrinterColorLevel0.calcResult();
				//++++++++++++++++++++++
				// ** copier
				oidCopierColorLevel1.fillResults(result);
				counter.copierColorLevel1 = oidCopierColorLevel1.calcResult();
				oidCopierColorLevel2.fillResults(result);
				counter.copierColorLevel2 = oidCopierColorLevel2.calcResult();
				oidCopierColorLevel3.fillResults(result);
				counter.copierColorLevel3 = oidCopierColorLevel3.calcResult();
				oidCopierColorLevel0.fillResults(result);
				counter.copierColorLevel0 = oidCopierColorLevel0.calcResult();
				//++++++++++++++++++++++
				// ** fax
				oidFaxColorLevel1.fillResults(result);
				counter.faxColorLevel1 = oidFaxColorLevel1.calcResult();
				oidFaxColorLevel2.fillResults(result);
				counter.faxColorLevel2 = oidFaxColorLevel2.calcResult();
				oidFaxColorLevel3.fillResults(result);
				counter.faxColorLevel3 = oidFaxColorLevel3.calcResult();
				oidFaxColorLevel0.fillResults(result);
				counter.faxColorLevel0 = oidFaxColorLevel0.calcResult();
				//++++++++++++++++++++++
				// ** pages (total)
					//-- A3
					oidPagesA3ColorLevel1.fillResults(result);
					counter.pagesColorA3Level1 = oidPagesA3ColorLevel1.calcResult();
					oidPagesA3ColorLevel2.fillResults(result);
					counter.pagesColorA3Level2 = oidPagesA3ColorLevel2.calcResult();
					oidPagesA3ColorLevel3.fillResults(result);
					counter.pagesColorA3Level3 = oidPagesA3ColorLevel3.calcResult();
					oidPagesA3ColorLevel0.fillResults(result);
					counter.pagesColorA3Level0 = oidPagesA3ColorLevel0.calcResult();
					//-- A4
					oidPagesA4ColorLevel1.fillResults(result);
					counter.pagesColorA4Level1 = oidPagesA4ColorLevel1.calcResult();
					oidPagesA4ColorLevel2.fillResults(result);
					counter.pagesColorA4Level2 = oidPagesA4ColorLevel2.calcResult();
					oidPagesA4ColorLevel3.fillResults(result);
					counter.pagesColorA4Level3 = oidPagesA4ColorLevel3.calcResult();
					oidPagesA4ColorLevel0.fillResults(result);
					counter.pagesColorA4Level0 = oidPagesA4ColorLevel0.calcResult();
					//-- A5
					oidPagesA5ColorLevel1.fillResults(result);
					counter.pagesColorA5Level1 = oidPagesA5ColorLevel1.calcResult();
					oidPagesA5ColorLevel2.fillResults(result);
					counter.pagesColorA5Level2 = oidPagesA5ColorLevel2.calcResult();
					oidPagesA5ColorLevel3.fillResults(result);
					counter.pagesColorA5Level3 = oidPagesA5ColorLevel3.calcResult();
					oidPagesA5ColorLevel0.fillResults(result);
					counter.pagesColorA5Level0 = oidPagesA5ColorLevel0.calcResult();
					//-- Other
					oidPagesOtherColorLevel1.fillResults(result);
					counter.pagesColorOtherLevel1 = oidPagesOtherColorLevel1.calcResult();
					oidPagesOtherColorLevel2.fillResults(result);
					counter.pagesColorOtherLevel2 = oidPagesOtherColorLevel2.calcResult();
					oidPagesOtherColorLevel3.fillResults(result);
					counter.pagesColorOtherLevel3 = oidPagesOtherColorLevel3.calcResult();
					oidPagesOtherColorLevel0.fillResults(result);
					counter.pagesColorOtherLevel0 = oidPagesOtherColorLevel0.calcResult();
			}

			// ++++++++++++++++++++++++++++++++++
			// ** grab extended counters
			if (device.isFetchExtendedCounters()) {
				//++++++++++++++++++++++
				getDeviceTCounters(device, counter, request);
			}

			// ++++++++++++++++++++++++++++++++++
			// *** indexed (incremental) pages counting
			// +++ check for OID from mono incremental counters (printer)
			if ((deviceDefinition.oidPrinterMonoIdx!=null) || (deviceDefinition.oidPrinterColorIdx!=null) || (deviceDefinition.oidFaxMonoIdx!=null)) {
				// determine type of counting
				int idxType = 0;
				// If more than one indexed OID is defined, the last non-null one in this order
				// decides the idxType. Type 0 uses the generic SNMP reader, type 1 the Sharp
				// reader, and any other value reads nothing.
				if (deviceDefinition.oidPrinterMonoIdx!=null) idxType = deviceDefinition.oidPrinterMonoIdx.idxType;
				if (deviceDefinition.oidPrinterColorIdx!=null) idxType = deviceDefinition.oidPrinterColorIdx.idxType;
				if (deviceDefinition.oidFaxMonoIdx!=null) idxType = deviceDefinition.oidFaxMonoIdx.idxType;
				if (idxType==0) CounterIdxSnmp.getPageCounters(snmpAPI, device, request, deviceDefinition, counter);
				else if (idxType==1) CounterIdxSharp.getPageCounters(snmpAPI, device, request, deviceDefinition, counter);
			}
			// +++ check for OID from incremental page format counters (printer)
			if ((deviceDefinition.oidPagesMonoA4Idx!=null) || (deviceDefinition.oidPagesColorA4Idx!=null)) {
				CounterIdxSnmp.getPageFormatCounters(snmpAPI, device, request, deviceDefinition, counter);
			}
			// +++++++++++++++++++++++++
			// +++ check for OID from incremental scanner counters
			if ((deviceDefinition.oidScannerOtherIdx!=null) || (deviceDefinition.oidScannerFaxIdx!=null) || (deviceDefinition.oidScannerCopierIdx!=null)) {
				// determine type of counting
				int idxType = 0;
				// The same last-non-null precedence applies to the scanner index types.
				if (deviceDefinition.oidScannerOtherIdx!=null) idxType = deviceDefinition.oidScannerOtherIdx.idxType;
				if (deviceDefinition.oidScannerFaxIdx!=null) idxType = deviceDefinition.oidScannerFaxIdx.idxType;
				if (deviceDefinition.oidScannerCopierIdx!=null) idxType = deviceDefinition.oidScannerCopierIdx.idxType;
				if (idxType==0) CounterIdxSnmp.getScanCounters(snmpAPI, device, request, deviceDefinition, counter);
				else if (idxType==1) CounterIdxSharp.getScanCounters(snmpAPI, device, request, deviceDefinition, counter);
			}

			// ++++  Update CounterDate and recalc the average
			counter.updateCounterDate();
			// update check Date (actual date)
			counter.updateCheckDate();
			// update Timestamp (actual date)
			counter.updateTimestamp();
			// some simple recalcs
			counter.calculateTotals(deviceDefinition);

			// ++++++++++++++++++++++++++++++++++
			// *** parse optional total counters
			if ((ConfigManager.getCurrentConfig().getSnmpConfig().isUseTotalOIDs()) || (forceTotals)) {
				//++++++++
				// ** total mono
				oidTotalsMono.fillResults(result);
				long totalMono = oidTotalsMono.calcResult();
				// -99999 is the "no value" result from calcResult. That sentinel leaves the
				// derived value from calculateTotals untouched.
				if (totalMono!=-99999) counter.totalMono = totalMono;
				// ++++++++
				// ** total color
				oidTotalsColor.fillResults(result);
				long totalColor = oidTotalsColor.calcResult();
				if (totalColor!=-99999) counter.totalColor = totalColor;
				// ++++++++
				// ** recalc total
				if ((totalMono!=-99999) || (totalColor!=-99999)) counter.calculateOIDTotal();
			}

			// ++++ validate context
			if (!retry) {
				// On the first pass only, a counter that fails context validation resets the index
				// context and runs the whole read again with retry set to true. The recursive call
				// reuses this request, so its session stays open, and its result is returned
				// directly. A second failure is kept as it is, so this recursion is at most one
				// level deep.
				if (!cidx.validateCtx(counter)) {
					// *** reset context
					cidx.resetCtx(device);
					// *** try again with new context
					success = getDevicePrintCounters(device, request, true);
					return success;
				}
			}

			// ++++ detect T-counter support
			if (device.isManufacturer("canon")) {
				// For Canon devices that report no total, the detected definition file is swapped
				// for its "T" variant and the read is redone. This only happens while the
				// definition is "auto" and the detected file matches the computed name; once the
				// variant is set, the first branch can no longer match. If the "T" variant also
				// yields no total, the setting goes back to "auto", so the next read starts over.
				if (counter.total<=0) {
					// check detected file
					final String defFile = DeviceDefinition.getDefinitionFileName(device.manufacturer, device.model, ConfigManager.getCurrentConfig().getAgentId());
					if ((device.printDevice.detectedDefinitionFile.equalsIgnoreCase(defFile)) && (device.printDevice.deviceDefinitionFile.equalsIgnoreCase("auto"))) {
						device.printDevice.deviceDefinitionFile = defFile + "T";
						// This call passes retry=false, so the "T" attempt gets its own chance at
						// context validation and reset.
						return getDevicePrintCounters(device, request, false);
					} else if (device.printDevice.deviceDefinitionFile.equalsIgnoreCase(defFile+"T")) {
						device.printDevice.deviceDefinitionFile = "auto";
					}
				}
			}


			// ++++++++++++++++++++++++++++++++++
			// *** WRITE RELATED SEGMENT
			//++++++++++++
			try {
				//++++++++
				// ** Write operations  -- note the device WriteLock has be acquired and will be release at the end of this block
				device.getWriteLock(snmpLog);

				// **++++++++
				// ** Inject data if enabled
				if (RuntimeUtils.getInstance().enableSNMPDataInjecting) {
					injectCounter(counter, deviceDefinition);
				}
				//++++++++

				//++++++++
				// ** store counter
				device.printDevice.counters.addMaxCounter(counter);

				// ++++++++
				// ** check if we've got some counter data (some sanity check for ALL zeros)
				if ((counter.total<=0) && ((!deviceDefinition.isScanner()) || (counter.scannerTotal<=0))) {
					snmpLog.warning(String.format("Unable to receive Counters for Device: %s/%s - %s/%s", device.name, device.ipAddress, device.manufacturer, device.model));
					device.trackingWarningFlags |= TrackingWarningFlags.Counters.getValue();
					success &= false;
				} else {
					device.trackingWarningFlags &= ~TrackingWarningFlags.Counters.getValue();
				}
				device.printDevice.lastCounterUpdate = new Timestamp(new Date().getTime());
			} finally {
				device.releaseWriteLock(snmpLog);
			}
			//**++++++++++
			// Write operations end ***********
			// ++++++++++++++++++++++++++++++++++

		} finally {
			// Only a session this call opened is closed, so a request passed in by the caller
			// stays open for the caller to manage.
			if ((request!=null) && (requestCreated)) request.closeSession();
		}
		return success;
	}

}
