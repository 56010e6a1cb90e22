/*
 * Finds and caches the per-device index numbers that fill the #1 to #6 placeholders in counter OID
 * templates. getCounterIndex picks the path: it returns a default when no index OIDs are
 * configured, reuses the instance already on the device, or else runs mode 1 (probe a numeric
 * range with SNMP GETs) or mode 2 (walk two tables and match values). Both modes first load the
 * device's XML .ctx file from the ctx cache path, resolve only the slots still marked -2, and
 * write the file back when anything changed. prepareOid then applies the slots to OIDs,
 * validateCtx decides when a cached index must be rebuilt, and resetCtx marks every slot for
 * rebuilding.
 */
package components.core.device.definition;

import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class CounterIndex {
	/**
	 * Greedy prefix up to the last dot, so group 1 is the final OID component; for "a.b.17" it
	 * yields "17". The input must contain a dot or group(1) fails after find().
	 */
	static private Pattern indexPattern = Pattern.compile("^.*\\.(.*$)");
	
	/**
	 * Names the cache file, as <deviceId>.ctx; save and load do nothing when it is null or empty.
	 */
	public String deviceId;
	/**
	 * 1 by default; mode 2 sets it to 2 on a newly created index.
	 */
	public int mode;
	//Start mit 1
	public int counterIndex1;
	/**
	 * Slot n replaces "#n" in prepareOid: -2 means not yet resolved and is the only value either
	 * mode will probe, -1 means probed without a hit, and 0 or more is the resolved index.
	 */
	public int counterIndex2;
	public int counterIndex3;
	public int counterIndex4;
	public int counterIndex5;
	public int counterIndex6;
	
	/**
	 * Set only by mode 2, when a counter OID of that group contains '#'; validateCtx checks a
	 * group's total only when its flag is set.
	 */
	public boolean usesPrinterIndex;
	public boolean usesFaxIndex;
	public boolean usesCopierIndex;
	public boolean usesScannerIndex;
	
	/**
	 * Incremented on every validateCtx call and reset to 0 by resetCtx; once it passes
	 * ctxMaxUsageCount the cached index is reported invalid.
	 */
	public int ctxUsageCount;
	public int ctxMaxUsageCount;
	
	/**
	 * Every slot starts at -2 so the first discovery run probes each configured slot; the limit of
	 * 15 lets validateCtx pass 15 times before forcing a rebuild.
	 */
	public CounterIndex() {
		mode = 1;
		counterIndex1 = -2;
		counterIndex2 = -2;
		counterIndex3 = -2;
		counterIndex4 = -2;
		counterIndex5 = -2;
		counterIndex6 = -2;
		usesPrinterIndex = false;
		usesFaxIndex = false;
		usesCopierIndex = false;
		usesScannerIndex = false;
		ctxUsageCount = 0;
		ctxMaxUsageCount = 15;
	}
	/**
	 * Writes this object as XML to <ctxPath>/<fileName>.ctx and replaces any earlier file; an
	 * empty name skips writing, and mapper or IO errors propagate to the caller.
	 */
	private void save(String ctxPath, String fileName) throws XMLStreamException, IOException {
		if(!StringUtils.isNullOrEmpty(fileName)) {
			XMLMapper.toXMLFile(this, new File(ctxPath + "/" + fileName + ".ctx").getAbsolutePath());
		}
	}
	/**
	 * Returns null when the device has no id, no cache file exists, or parsing fails, so callers
	 * build a fresh index in every such case.
	 */
	private static CounterIndex load(String ctxPath, NetworkDevice device) throws XMLStreamException, IOException {
		if(!StringUtils.isNullOrEmpty(device.deviceId)) {
			File file = new File(ctxPath + "/" + device.deviceId + ".ctx");
			if(file.exists()) {
				try {
					return XMLMapper.fromXMLFile(file.getAbsolutePath(), CounterIndex.class);
				}catch(Exception e) {
					// A broken cache file is reported through the error handler rather than
					// thrown, so discovery continues and later overwrites the file.
					AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, 
							e,
							device,
							true);
				}
			}
		}
		return null;
	}
	
	//Vorhandene Indizes loeschen 
	static public void cleanCounterIndexes() {
		// Removes the whole ctx cache directory, so every device's index is rediscovered and
		// rewritten on its next discovery.
		String ctxPath = AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSystemConfig().getCtxCachePath();
		PathUtils.delete(ctxPath, true, true);
	}
	/**
	 * Substitutes each slot into its "#n" placeholder, using 0 for slots at -1 or -2. Example:
	 * counterIndex1 = 3 and counterIndex2 = -1 turn "x.#1.y.#2" into "x.3.y.0". A null or empty
	 * oid is returned unchanged.
	 */
	public String prepareOid(String oid) {
		//Wenn #1 vorhanden entsprechend Index einsetzen
		if(this.counterIndex1 > -1 && !StringUtils.isNullOrEmpty(oid)) {
			oid = oid.replace("#1", String.valueOf(this.counterIndex1));
		}else if(this.counterIndex1 <= -1 && !StringUtils.isNullOrEmpty(oid)) {
			oid = oid.replace("#1", String.valueOf(0));
		}
		
		if(this.counterIndex2 > -1 && !StringUtils.isNullOrEmpty(oid)) {
			oid = oid.replace("#2", String.valueOf(this.counterIndex2));
		}else if(this.counterIndex2 <= -1 && !StringUtils.isNullOrEmpty(oid)) {
			oid = oid.replace("#2", String.valueOf(0));
		}
		
		if(this.counterIndex3 > -1 && !StringUtils.isNullOrEmpty(oid)) {
			oid = oid.replace("#3", String.valueOf(this.counterIndex3));
		}else if(this.counterIndex3 <= -1 && !StringUtils.isNullOrEmpty(oid)) {
			oid = oid.replace("#3", String.valueOf(0));
		}
		
		if(this.counterIndex4 > -1 && !StringUtils.isNullOrEmpty(oid)) {
			oid = oid.replace("#4", String.valueOf(this.counterIndex4));
		}else if(this.counterIndex4 <= -1 && !StringUtils.isNullOrEmpty(oid)) {
			oid = oid.replace("#4", String.valueOf(0));
		}
		
		if(this.counterIndex5 > -1 && !StringUtils.isNullOrEmpty(oid)) {
			oid = oid.replace("#5", String.valueOf(this.counterIndex5));
		}else if(this.counterIndex5 <= -1 && !StringUtils.isNullOrEmpty(oid)) {
			oid = oid.replace("#5", String.valueOf(0));
		}
		
		if(this.counterIndex6 > -1 && !StringUtils.isNullOrEmpty(oid)) {
			oid = oid.replace("#6", String.valueOf(this.counterIndex6));
		}else if(this.counterIndex6 <= -1 && !StringUtils.isNullOrEmpty(oid)) {
			oid = oid.replace("#6", String.valueOf(0));
		}
		return oid;
	}
	/**
	 * Chooses the discovery path for a device; the checks run in order, so an index already
	 * attached to the device wins over the cache file and SNMP.
	 */
	public static CounterIndex getCounterIndex (SnmpAPI api, SnmpRequest request, NetworkDevice device, DeviceDefinition deviceDef) 
			throws UnknownHostException, SnmpException, Exception {
		//OID Indexe sind leer 
		if(StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex1) &&
		   StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex2) &&
		   StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex3) &&
		   StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex4) &&
		   StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex5) &&
		   StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex6)) {
			// With no index OIDs configured, a fresh default is returned without touching the
			// cache, so prepareOid turns every placeholder into 0.
			return new CounterIndex();
		}else {
			if(device.counterIdx != null) {
				// The in-memory instance is returned as is, with no SNMP traffic and no cache file
				// access.
				return device.counterIdx;
			}else {
				//Mode 1
				if(!StringUtils.isNullOrEmpty(deviceDef.startCounterIndex) && 
				   !StringUtils.isNullOrEmpty(deviceDef.endCounterIndex)) {
					// Mode 1 needs both range bounds; if either is empty, the value-matching mode
					// 2 is used.
					return getCounterIndexMode1(api, request, device, deviceDef);
				}else {
					//Mode 2
					return getCounterIndexMode2(api, request, device, deviceDef);
				}
			}
		}
	}
	
	/**
	 * Scans resParent for a PDU whose value equals matchStr exactly and takes the last component
	 * of its OID. If resMain holds oid + "." + that component, that entry's integer value is
	 * returned, otherwise the component itself; -1 means no match. Example: "t.4" holding
	 * "Copier", matchStr "Copier", oid "d" and "d.4" = 12 give 12. When several PDUs match, the
	 * first in the result map's iteration order is used.
	 */
	private static int getMatchingIndex(SnmpResult resParent, SnmpResult resMain, String matchStr, String oid) {
		int index = -1;
		for(SnmpPDU pdu : resParent.getResultList().values()) {
			if(pdu.getValue() != null) {
				String value = pdu.getValue();
				if(value.equals(matchStr)) {
					Matcher m = indexPattern.matcher(pdu.getOidNumber());
					m.find();
					// parseInt throws if the last component is not numeric, and the exception
					// leaves the method.
					index = Integer.parseInt(m.group(1));
					if(resMain.getResultList().containsKey(oid + "." + m.group(1))) {
						index = resMain.getResultList().get(oid + "." + m.group(1)).getValueAsInt();
						break;
					}else {
						index = Integer.parseInt(m.group(1));
						break;
					}
				} 
			}
		}
		
		return index;
	}
	
	/**
	 * In this mode the oidCounterIndexN fields hold strings to compare with walked values, not
	 * OIDs. Slots already resolved in the loaded file are not probed again.
	 */
	public static CounterIndex getCounterIndexMode2(SnmpAPI api, SnmpRequest request, NetworkDevice device, DeviceDefinition deviceDef) 
			throws UnknownHostException, SnmpException, Exception {
		String ctxPath = AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSystemConfig().getCtxCachePath();
		
		//Index laden
		CounterIndex idx = load(ctxPath, device);
		
		SnmpResult res = null;
		SnmpResult resMain = null;
		String oid = "";
		// No usable cache file, so a new index starting with all slots at -2 is created and tagged
		// as mode 2.
		if(idx == null) {
			idx = new CounterIndex();
			idx.mode = 2;
			idx.deviceId = device.deviceId;
		}
		// Becomes true when any slot is newly probed; only then are the usage flags computed and
		// the file written.
		boolean save = false;
		
		//Index1
		if(!StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex1)) {
			// The slot is set to -1 before matching, so a failed match is saved as not found and
			// later runs skip it.
			if(idx.counterIndex1 == -2) {
				idx.counterIndex1 = -1;
				save = true;
				
				//Abfragen und pruefen
				if(res == null) {
					request.resetOIDs();
					// The walk of oidDeviceType supplies the values compared with the match
					// string.
					request.addOID(deviceDef.oidDeviceType.replace(".?",""));
					res = api.snmpWalk(request);
					request.resetOIDs();
					// The walk of oidDeviceIndex maps a matched row's suffix to the index that is
					// stored.
					oid = request.addOID(deviceDef.oidDeviceIndex.replace(".?", ""));
					resMain = api.snmpWalk(request);
				
				}
				//Matching
				int index = getMatchingIndex(res, resMain, deviceDef.oidCounterIndex1, oid);
				// A miss leaves the slot at -1, which prepareOid later replaces with 0.
				if(index > -1) {
					idx.counterIndex1 = index;
				}
				
			}
		}
		
		//Index2
		if(!StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex2)) {
			// Same steps as slot 1; a walk already done for an earlier slot is reused.
			if(idx.counterIndex2 == -2) {
				idx.counterIndex2 = -1;
				save = true;
				
				//Abfragen und pruefen
				if(res == null) {
					request.resetOIDs();
					request.addOID(deviceDef.oidDeviceType.replace(".?",""));
					res = api.snmpWalk(request);
					request.resetOIDs();
					oid = request.addOID(deviceDef.oidDeviceIndex.replace(".?", ""));
					resMain = api.snmpWalk(request);
				}
				//Matching
				int index = getMatchingIndex(res, resMain, deviceDef.oidCounterIndex2, oid);
				if(index > -1) {
					idx.counterIndex2 = index;
				}
			}
		}
		
		//Index3
		if(!StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex3)) {
			// Same steps as slot 1, matching oidCounterIndex3.
			if(idx.counterIndex3 == -2) {
				idx.counterIndex3 = -1;
				save = true;
				
				//Abfragen und pruefen
				if(res == null) {
					request.resetOIDs();
					request.addOID(deviceDef.oidDeviceType.replace(".?", ""));
					res = api.snmpWalk(request);
					request.resetOIDs();
					oid = request.addOID(deviceDef.oidDeviceIndex.replace(".?", ""));
					resMain = api.snmpWalk(request);
				}
				//Matching
				int index = getMatchingIndex(res, resMain, deviceDef.oidCounterIndex3, oid);
				if(index > -1) {
					idx.counterIndex3 = index;
				}
			}
		}
		
		//Index4
		if(!StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex4)) {
			// Same steps as slot 1, matching oidCounterIndex4.
			if(idx.counterIndex4 == -2) {
				idx.counterIndex4 = -1;
				save = true;
				
				//Abfragen und pruefen
				if(res == null) {
					request.resetOIDs();
					request.addOID(deviceDef.oidDeviceType.replace(".?", ""));
					res = api.snmpWalk(request);
					
					request.resetOIDs();
					oid = request.addOID(deviceDef.oidDeviceIndex.replace(".?", ""));
					resMain = api.snmpWalk(request);
					
				}
				//Matching
				int index = getMatchingIndex(res, resMain, deviceDef.oidCounterIndex4, oid);
				if(index > -1) {
					idx.counterIndex4 = index;
				}
			}
		}
		
		//Index5
		if(!StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex5)) {
			// Same steps as slot 1, matching oidCounterIndex5.
			if(idx.counterIndex5 == -2) {
				idx.counterIndex5 = -1;
				save = true;
				//Abfragen und pruefen
				if(res == null) {
					request.resetOIDs();
					request.addOID(deviceDef.oidDeviceType.replace(".?", ""));
					res = api.snmpWalk(request);
					request.resetOIDs();
					oid = request.addOID(deviceDef.oidDeviceIndex.replace(".?", ""));
					resMain = api.snmpWalk(request);
				}
				//Matching
				int index = getMatchingIndex(res, resMain, deviceDef.oidCounterIndex5, oid);
				if(index > -1) {
					idx.counterIndex5 = index;
				}
			}
		}
		
		//Index6
		if(!StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex6)) {
			// Same steps as slot 1, matching oidCounterIndex6.
			if(idx.counterIndex6 == -2) {
				idx.counterIndex6 = -1;
				save = true;
				//Abfragen und pruefen
				if(res == null) {
					request.resetOIDs();
					request.addOID(deviceDef.oidDeviceType.replace(".?", ""));
					res = api.snmpWalk(request);
					request.resetOIDs();
					oid = request.addOID(deviceDef.oidDeviceIndex.replace(".?", ""));
					resMain = api.snmpWalk(request);
				}
				//Matching
				int index = getMatchingIndex(res, resMain, deviceDef.oidCounterIndex6, oid);
				if(index > -1) {
					idx.counterIndex6 = index;
				}
			}
		}
		
		// The flags are only ever set to true here, never cleared, so a loaded file keeps any flag
		// it already had.
		if(save) {
			
			if(!StringUtils.isNullOrEmpty(deviceDef.oidPrinterMono) && deviceDef.oidPrinterMono.contains("#")) {
				idx.usesPrinterIndex = true;
			}
			if(!StringUtils.isNullOrEmpty(deviceDef.oidPrinterColor) && deviceDef.oidPrinterColor.contains("#")) {
				idx.usesPrinterIndex = true;
			}
			if(!StringUtils.isNullOrEmpty(deviceDef.oidCopierMono) && deviceDef.oidCopierMono.contains("#")) {
				idx.usesCopierIndex = true;
			}
			if(!StringUtils.isNullOrEmpty(deviceDef.oidCopierColor) && deviceDef.oidCopierColor.contains("#")) {
				idx.usesCopierIndex = true;
			}
			if(!StringUtils.isNullOrEmpty(deviceDef.oidFaxMono) && deviceDef.oidFaxMono.contains("#")) {
				idx.usesFaxIndex = true;
			}
			if(!StringUtils.isNullOrEmpty(deviceDef.oidFaxColor) && deviceDef.oidFaxColor.contains("#")) {
				idx.usesFaxIndex = true;
			}
			if(!StringUtils.isNullOrEmpty(deviceDef.oidScannerOther) && deviceDef.oidScannerOther.contains("#")) {
				idx.usesScannerIndex = true;
			}
			if(!StringUtils.isNullOrEmpty(deviceDef.oidScannerFax) && deviceDef.oidScannerFax.contains("#")) {
				idx.usesScannerIndex = true;
			}
			if(!StringUtils.isNullOrEmpty(deviceDef.oidScannerCopier) && deviceDef.oidScannerCopier.contains("#")) {
				idx.usesScannerIndex = true;
			}
			// The file is written only after the flags, so they are stored together with the newly
			// found slots.
			idx.save(ctxPath, device.deviceId);
		}
		return idx;
	}
	
	/**
	 * For each configured slot, tries every i from startCounterIndex to endCounterIndex inclusive:
	 * '?' becomes i, the "#match" suffix is removed, and an SNMP GET is sent. Each non-empty
	 * answer is a hit, and the index giving hit number match is stored. Example: template "p.?#2"
	 * over 1..5 with answers at 2, 4 and 5 gives 4.
	 */
	public static CounterIndex getCounterIndexMode1(SnmpAPI api, SnmpRequest request, NetworkDevice device, DeviceDefinition deviceDef) 
			throws UnknownHostException, SnmpException, Exception {
		String ctxPath = AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSystemConfig().getCtxCachePath();
		
		//Index laden
		CounterIndex idx = load(ctxPath, device);
		
		//Index nicht vorhanden => neu
		if(idx == null) {
			// A new index keeps mode 1 from the constructor.
			idx = new CounterIndex();	
			idx.deviceId = device.deviceId;
			//Index1
			if(!StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex1)) {
				// -1 remains if the range holds fewer non-empty answers than the requested hit
				// number.
				idx.counterIndex1 = -1;
				// Counts non-empty answers; it starts at 1, so with match 1 the first hit is
				// taken.
				int treffer = 1;
				int match = getMatchValue(deviceDef.oidCounterIndex1);
				// The bounds are parsed again on each pass; non-numeric bounds throw
				// NumberFormatException to the caller.
				for(int i = Integer.parseInt(deviceDef.startCounterIndex); i <= Integer.parseInt(deviceDef.endCounterIndex); i++) {
					request.resetOIDs();
					// Removing "#" + match strips the selector, so "p.?#2" with i = 4 is queried
					// as "p.4".
					String oid = request.addOID(deviceDef.oidCounterIndex1.replace("?", String.valueOf(i)).replace("#" + match, ""));
					
					SnmpResult res = api.snmpGet(request);
					// Only an entry under the exact OID returned by addOID counts; a missing entry
					// or empty value is not a hit.
					if(res.getResultList().containsKey(oid)) {
						String value = res.getResultList().get(oid).getValue();
						if(!StringUtils.isNullOrEmpty(value)) {
							if(treffer == match) {
								idx.counterIndex1 = i;
								break;
							}else {
								treffer++;
							}
						}
					}
				}
			}
			//Index2
			if(!StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex2)) {
				// Same range scan as slot 1, using oidCounterIndex2 and its own hit number.
				idx.counterIndex2 = -1;
				int treffer = 1;
				int match = getMatchValue(deviceDef.oidCounterIndex2);
				for(int i = Integer.parseInt(deviceDef.startCounterIndex); i <= Integer.parseInt(deviceDef.endCounterIndex); i++) {
					request.resetOIDs();
					String oid = request.addOID(deviceDef.oidCounterIndex2.replace("?", String.valueOf(i)).replace("#" + match, ""));
					
					SnmpResult res = api.snmpGet(request);
					if(res.getResultList().containsKey(oid)) {
						String value = res.getResultList().get(oid).getValue();
						if(!StringUtils.isNullOrEmpty(value)) {
							if(treffer == match) {
								idx.counterIndex2 = i;
								break;
							}else {
								treffer++;
							}
						}
					}
				}
				
			}
			//Index3
			if(!StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex3)) {
				// Same range scan, using oidCounterIndex3.
				idx.counterIndex3 = -1;
				int treffer = 1;
				int match = getMatchValue(deviceDef.oidCounterIndex3);
				for(int i = Integer.parseInt(deviceDef.startCounterIndex); i <= Integer.parseInt(deviceDef.endCounterIndex); i++) {
					request.resetOIDs();
					String oid = request.addOID(deviceDef.oidCounterIndex3.replace("?", String.valueOf(i)).replace("#" + match, ""));
					
					SnmpResult res = api.snmpGet(request);
					if(res.getResultList().containsKey(oid)) {
						String value = res.getResultList().get(oid).getValue();
						if(!StringUtils.isNullOrEmpty(value)) {
							if(treffer == match) {
								idx.counterIndex3 = i;
								break;
							}else {
								treffer++;
							}
						}
					}
				}
				
			}
			//Index4
			if(!StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex4)) {
				// Same range scan, using oidCounterIndex4.
				idx.counterIndex4 = -1;
				int treffer = 1;
				int match = getMatchValue(deviceDef.oidCounterIndex4);
				for(int i = Integer.parseInt(deviceDef.startCounterIndex); i <= Integer.parseInt(deviceDef.endCounterIndex); i++) {
					request.resetOIDs();
					String oid = request.addOID(deviceDef.oidCounterIndex4.replace("?", String.valueOf(i)).replace("#" + match, ""));
					
					SnmpResult res = api.snmpGet(request);
					if(res.getResultList().containsKey(oid)) {
						String value = res.getResultList().get(oid).getValue();
						if(!StringUtils.isNullOrEmpty(value)) {
							if(treffer == match) {
								idx.counterIndex4 = i;
								break;
							}else {
								treffer++;
							}
						}
					}
				}
				
			}
			//Index5
			if(!StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex5)) {
				// Same range scan, using oidCounterIndex5.
				idx.counterIndex5 = -1;
				int treffer = 1;
				int match = getMatchValue(deviceDef.oidCounterIndex5);
				for(int i = Integer.parseInt(deviceDef.startCounterIndex); i <= Integer.parseInt(deviceDef.endCounterIndex); i++) {
					request.resetOIDs();
					String oid = request.addOID(deviceDef.oidCounterIndex5.replace("?", String.valueOf(i)).replace("#" + match, ""));
					
					SnmpResult res = api.snmpGet(request);
					if(res.getResultList().containsKey(oid)) {
						String value = res.getResultList().get(oid).getValue();
						if(!StringUtils.isNullOrEmpty(value)) {
							if(treffer == match) {
								idx.counterIndex5 = i;
								break;
							}else {
								treffer++;
							}
						}
					}
				}
				
			}
			//Index6
			if(!StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex6)) {
				// Same range scan, using oidCounterIndex6.
				idx.counterIndex6 = -1;
				int treffer = 1;
				int match = getMatchValue(deviceDef.oidCounterIndex6);
				for(int i = Integer.parseInt(deviceDef.startCounterIndex); i <= Integer.parseInt(deviceDef.endCounterIndex); i++) {
					request.resetOIDs();
					String oid = request.addOID(deviceDef.oidCounterIndex6.replace("?", String.valueOf(i)).replace("#" + match, ""));
					
					SnmpResult res = api.snmpGet(request);
					if(res.getResultList().containsKey(oid)) {
						String value = res.getResultList().get(oid).getValue();
						if(!StringUtils.isNullOrEmpty(value)) {
							if(treffer == match) {
								idx.counterIndex6 = i;
								break;
							}else {
								treffer++;
							}
						}
					}
				}
				
			}
			//Index speichern
			idx.save(ctxPath, device.deviceId);	
			
		}else {
			//Bereits vorhandener Index 
			
			//Pruefen ob Index vollständig
			boolean save = false;
			//Index1
			if(!StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex1)) {
				// Setting save before scanning means even a fruitless scan is stored as -1.
				if(idx.counterIndex1 == -2) {
					save = true;
					idx.counterIndex1 = -1;
					int treffer = 1;
					int match = getMatchValue(deviceDef.oidCounterIndex1);
					for(int i = Integer.parseInt(deviceDef.startCounterIndex); i <= Integer.parseInt(deviceDef.endCounterIndex); i++) {
						request.resetOIDs();
						String oid = request.addOID(deviceDef.oidCounterIndex1.replace("?", String.valueOf(i)).replace("#" + match, ""));
						
						SnmpResult res = api.snmpGet(request);
						if(res.getResultList().containsKey(oid)) {
							String value = res.getResultList().get(oid).getValue();
							if(!StringUtils.isNullOrEmpty(value)) {
								if(treffer == match) {
									idx.counterIndex1 = i;
									break;
								}else {
									treffer++;
								}
							}
						}
					}
				}
			}
			//Index2
			if(!StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex2)) {
				// Same completion step for slot 2.
				if(idx.counterIndex2 == -2) {
					save = true;
					idx.counterIndex2 = -1;
					int treffer = 1;
					int match = getMatchValue(deviceDef.oidCounterIndex2);
					for(int i = Integer.parseInt(deviceDef.startCounterIndex); i <= Integer.parseInt(deviceDef.endCounterIndex); i++) {
						request.resetOIDs();
						String oid = request.addOID(deviceDef.oidCounterIndex2.replace("?", String.valueOf(i)).replace("#" + match, ""));
						
						SnmpResult res = api.snmpGet(request);
						if(res.getResultList().containsKey(oid)) {
							String value = res.getResultList().get(oid).getValue();
							if(!StringUtils.isNullOrEmpty(value)) {
								if(treffer == match) {
									idx.counterIndex2 = i;
									break;
								}else {
									treffer++;
								}
							}
						}
					}
					
				}
			}
			//Index3
			if(!StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex3)) {
				// Same completion step for slot 3.
				if(idx.counterIndex3 == -2) {
					save = true;
					idx.counterIndex3 = -1;
					int treffer = 1;
					int match = getMatchValue(deviceDef.oidCounterIndex3);
					for(int i = Integer.parseInt(deviceDef.startCounterIndex); i <= Integer.parseInt(deviceDef.endCounterIndex); i++) {
						request.resetOIDs();
						String oid = request.addOID(deviceDef.oidCounterIndex3.replace("?", String.valueOf(i)).replace("#" + match, ""));
						
						SnmpResult res = api.snmpGet(request);
						if(res.getResultList().containsKey(oid)) {
							String value = res.getResultList().get(oid).getValue();
							if(!StringUtils.isNullOrEmpty(value)) {
								if(treffer == match) {
									idx.counterIndex3 = i;
									break;
								}else {
									treffer++;
								}
							}
						}
					}
					
				}
			}
			//Index4
			if(!StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex4)) {
				// Same completion step for slot 4.
				if(idx.counterIndex4 == -2) {
					save = true;
					idx.counterIndex4 = -1;
					int treffer = 1;
					int match = getMatchValue(deviceDef.oidCounterIndex4);
					for(int i = Integer.parseInt(deviceDef.startCounterIndex); i <= Integer.parseInt(deviceDef.endCounterIndex); i++) {
						request.resetOIDs();
						String oid = request.addOID(deviceDef.oidCounterIndex4.replace("?", String.valueOf(i)).replace("#" + match, ""));
						
						SnmpResult res = api.snmpGet(request);
						if(res.getResultList().containsKey(oid)) {
							String value = res.getResultList().get(oid).getValue();
							if(!StringUtils.isNullOrEmpty(value)) {
								if(treffer == match) {
									idx.counterIndex4 = i;
									break;
								}else {
									treffer++;
								}
							}
						}
					}
					
				}
			}
			//Index5
			if(!StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex5)) {
				// Same completion step for slot 5.
				if(idx.counterIndex5 == -2) {
					save = true;
					idx.counterIndex5 = -1;
					int treffer = 1;
					int match = getMatchValue(deviceDef.oidCounterIndex5);
					for(int i = Integer.parseInt(deviceDef.startCounterIndex); i <= Integer.parseInt(deviceDef.endCounterIndex); i++) {
						request.resetOIDs();
						String oid = request.addOID(deviceDef.oidCounterIndex5.replace("?", String.valueOf(i)).replace("#" + match, ""));
						
						SnmpResult res = api.snmpGet(request);
						if(res.getResultList().containsKey(oid)) {
							String value = res.getResultList().get(oid).getValue();
							if(!StringUtils.isNullOrEmpty(value)) {
								if(treffer == match) {
									idx.counterIndex5 = i;
									break;
								}else {
									treffer++;
								}
							}
						}
					}
				}
			}
			//Index6
			if(!StringUtils.isNullOrEmpty(deviceDef.oidCounterIndex6)) {
				// Same completion step for slot 6.
				if(idx.counterIndex6 == -2) {
					save = true;
					idx.counterIndex6 = -1;
					int treffer = 1;
					int match = getMatchValue(deviceDef.oidCounterIndex6);
					for(int i = Integer.parseInt(deviceDef.startCounterIndex); i <= Integer.parseInt(deviceDef.endCounterIndex); i++) {
						request.resetOIDs();
						String oid = request.addOID(deviceDef.oidCounterIndex6.replace("?", String.valueOf(i)).replace("#" + match, ""));
						
						SnmpResult res = api.snmpGet(request);
						if(res.getResultList().containsKey(oid)) {
							String value = res.getResultList().get(oid).getValue();
							if(!StringUtils.isNullOrEmpty(value)) {
								if(treffer == match) {
									idx.counterIndex6 = i;
									break;
								}else {
									treffer++;
								}
							}
						}
					}
				}
			}
			// The file is only rewritten when some slot changed, so fully resolved indexes cause
			// no file writes.
			if(save) {
				idx.save(ctxPath, device.deviceId);
			}
		}
		return idx;
	}
	/**
	 * Reads the single character after "?#" as the hit number and defaults to 1. Example: "a.?#3"
	 * gives 3, and "a.?#12" gives 1 because only one digit is read. A non-digit character, or "?#"
	 * at the very end, throws.
	 */
	private static int getMatchValue(String oid) {
		int match = 1;
		if(oid.contains("?#")) {
			int index = oid.indexOf("?#");
			index += 2;
			String str = oid.substring(index, index + 1);
			match = Integer.parseInt(str);
		}
		return match;
	}
	/**
	 * Puts all six slots back to -2 and clears the usage count, while mode and the usage flags are
	 * kept. Detaching from the device makes the next getCounterIndex go through the cache file,
	 * and saving first means that file now asks for every configured slot to be probed again.
	 */
	public void resetCtx(NetworkDevice device) throws XMLStreamException, IOException {
		this.counterIndex1 = -2;
		this.counterIndex2 = -2;
		this.counterIndex3 = -2;
		this.counterIndex4 = -2;
		this.counterIndex5 = -2;
		this.counterIndex6 = -2;
		this.ctxUsageCount = 0;
		device.counterIdx = null;
		String ctxPath = AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSystemConfig().getCtxCachePath();
		save(ctxPath, this.deviceId);
	}

	/**
	 * Returns false when the cached index should be rebuilt: after more than ctxMaxUsageCount
	 * calls (with 15, the 16th call fails) or when a flagged group's total equals -99999. The
	 * count rises even on calls that return false.
	 */
	public boolean validateCtx(PrintCounter result) {
		ctxUsageCount++;
		if(ctxUsageCount > ctxMaxUsageCount) {
			return false;
		}else {
			// The non-short-circuit & on two booleans gives the same result as && here; only
			// groups flagged in mode 2 are checked.
			if(usesPrinterIndex & result.printerTotal == -99999L) {
				return false;
			}
			if(usesCopierIndex & result.copierTotal == -99999L) {
				return false;
			}
			if(usesScannerIndex & result.scannerTotal == -99999L) {
				return false;
			}
			if(usesFaxIndex & result.faxTotal == -99999L) {
				return false;
			}
		}
		return true;
	}
}
