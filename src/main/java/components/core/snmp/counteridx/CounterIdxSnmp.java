/*
 * Reads page, format and scan counters from indexed SNMP tables and stores the sums in a
 * PrintCounter. For each configured definition, the OID template becomes one column OID per role
 * (type flag, second flag, size, value): ".*" is dropped and ".?" is replaced by the column
 * number. Each column is walked on its own. buildResultSum then joins the walked rows by the last
 * component of each row OID, filters them against the allowed flag lists and sums their values
 * into a long, returning -99999 when no row qualified. Within each public method the last walked
 * OIDs and results are shared by all blocks, so a column already walked is reused rather than
 * fetched again.
 */
package components.core.snmp.counteridx;

import components.base.log.LogManager;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.definition.DeviceDefinition;
import components.core.handler.LogHandler;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A Class for all Counter methods which rely on SNMP Index and Typeline-Index (IDX). */
public class CounterIdxSnmp {

    /** Index Pattern for extracting the trailing index of an OID. */
    private static Pattern indexPattern = Pattern.compile("^.*\\.(.*$)");

    /** Get all Pages Counters. */
    public static void getPageCounters(SnmpAPI snmpAPI, NetworkDevice ndev, SnmpRequest snmpRequest, DeviceDefinition ddef, PrintCounter pCtr) throws SnmpException, Exception {
        // Init Result Elements
        String lastResultTypeOid = "";
        // These strings hold what addOID returned for the latest walk of each role: type, second
        // type, size and value. Each block compares its new column OID with them to decide whether
        // to walk. The same strings are passed to buildResultSum as the prefixes of the row keys
        // it looks up.
        String lastResultTypeOid2 = "";
        String lastResultSizeOid = "";
        String lastResultValueOid = "";
        // The walked results start as null and change only when a new walk is made. Every counter
        // block below shares them. A block whose column OID equals the previous one of the same
        // role works on rows an earlier block walked and makes no request of its own.
        SnmpResult resultType = null;
        SnmpResult resultType2 = null;
        SnmpResult resultSize = null;
        SnmpResult resultValue = null;

        // Printer Mono
        if (ddef.oidPrinterMonoIdx != null) {
            // Every debug line in this method is guarded by the device's snmpDebug flag and writes
            // only to the SNMP logger. None of them feeds the counters, so turning debugging on or
            // off does not change the stored values.
            if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidPrinterMonoIdx: for Device: " + ndev.ipAddress);

            // Type
            snmpRequest.resetOIDs();
            // String.replace matches literal text, not a regex. The ".*" suffix is removed and the
            // ".?" placeholder becomes the column number, so a template "a.b.?.*" with typeCol 3
            // yields "a.b.3", the column read for each row's type flag.
            String oidType = ddef.oidPrinterMonoIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterMonoIdx.typeCol));
            // Equality with the value addOID returned earlier means resultType already holds this
            // column, and the walk is skipped. lastResultTypeOid starts empty, so the first block
            // walks whenever getOIDNumber yields a non-empty OID.
            if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType:" + oidType + " for Device: " + ndev.ipAddress);
                // resetOIDs runs before every addOID in this file, so each walk is issued for a
                // request built from a single column. The returned string is kept both as the
                // cache key for later blocks and as the row-key prefix for buildResultSum.
                lastResultTypeOid = snmpRequest.addOID(oidType);
                // Nothing in this method catches a failing walk. The exception leaves
                // getPageCounters, pCtr fields assigned by earlier blocks keep their new values,
                // and the remaining blocks do not run.
                resultType = snmpAPI.snmpWalk(snmpRequest);
                if (ndev.snmpDebug) resultType.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
            }

            // Size
            if (ddef.oidPrinterMonoIdx.sizeCol > 0) {
                // The size column is optional in this method. With a sizeCol of zero or less no
                // walk is made, and resultSize and lastResultSizeOid keep what an earlier block
                // left: null and empty while no size column has been walked yet.
                snmpRequest.resetOIDs();
                // Same substitution as for the type column, with sizeCol as the number; "a.b.?.*"
                // with sizeCol 5 gives "a.b.5".
                String oid = ddef.oidPrinterMonoIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterMonoIdx.sizeCol));
                // The size cache key is checked separately from the type key. A block can
                // therefore reuse a size walk while walking a new type column, or the other way
                // round.
                if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                    if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:" + oid + " for Device: " + ndev.ipAddress);
                    lastResultSizeOid = snmpRequest.addOID(oid);
                    resultSize = snmpAPI.snmpWalk(snmpRequest);
                    if (ndev.snmpDebug) resultSize.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            // Type 2
            if (ddef.oidPrinterMonoIdx.typeCol2 > 0) {
                // A second flag column is walked only when typeCol2 is positive. buildResultSum
                // takes its two-flag path whenever both rType2 and listTypes2 are non-null, so
                // which path runs depends on those two arguments, not on typeCol2 itself.
                snmpRequest.resetOIDs();
                // Built from typeCol2 the same way. The rows of this column are later paired with
                // the type rows through the last OID component they share.
                String oid = ddef.oidPrinterMonoIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterMonoIdx.typeCol2));
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oid))) {
                    if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:" + oid + " for Device: " + ndev.ipAddress);
                    // lastResultTypeOid2 is passed to buildResultSum as oidType2, so the second
                    // flag of the row with index 7 is looked up under this string plus ".7".
                    lastResultTypeOid2 = snmpRequest.addOID(oid);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                    if (ndev.snmpDebug) resultType2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // The value column is walked for every defined counter, unlike size and second type,
            // which need a positive column number. valCol is substituted like the others, so
            // "a.b.?.*" with valCol 9 gives "a.b.9".
            String oid = ddef.oidPrinterMonoIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterMonoIdx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oid))) {
                if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidValue:" + oid + " for Device: " + ndev.ipAddress);
                // lastResultValueOid becomes the prefix for value lookups: buildResultSum reads
                // the counter of row 7 under this string plus ".7". It is stored before the walk,
                // but both stay in step because a failing walk ends the method.
                lastResultValueOid = snmpRequest.addOID(oid);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
                // buildResultSum then receives the four results, the definition's flag lists and
                // the three last OIDs as key prefixes. It returns the signed sum of the matching
                // row values, or -99999 when no row was added, and that number goes into
                // pCtr.printerMono unchanged.
                if (ndev.snmpDebug) resultValue.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
            }
            // Compile Result
            pCtr.printerMono = buildResultSum(resultType,
                    resultType2,
                    resultSize,
                    resultValue,
                    ddef.oidPrinterMonoIdx.assignTypes,
                    ddef.oidPrinterMonoIdx.assignTypes2,
                    ddef.oidPrinterMonoIdx.assignSizes,
                    ddef.oidPrinterMonoIdx.substractSizes,
                    ddef.oidPrinterMonoIdx.multiplySizes,
                    lastResultTypeOid2,
                    lastResultSizeOid,
                    lastResultValueOid,
                    ndev.snmpDebug);
        }

        // Copier Mono
        if (ddef.oidCopierMonoIdx != null) {
            // Copier mono runs the same four steps on oidCopierMonoIdx and writes pCtr.copierMono.
            // The cached OIDs and results carry over from the printer block, so a copier
            // definition pointing at the same columns makes no new walks and differs only in its
            // flag, substraction and multiply lists.
            if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidCopierMonoIdx: for Device: " + ndev.ipAddress);

            // Type
            snmpRequest.resetOIDs();
            String oidType = ddef.oidCopierMonoIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidCopierMonoIdx.typeCol));
            // Example of a cache hit: if oidCopierMonoIdx has the same template and typeCol as the
            // printer block, oidType equals lastResultTypeOid. The printer walk's resultType then
            // serves this counter as well.
            if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType:" + oidType + " for Device: " + ndev.ipAddress);
                lastResultTypeOid = snmpRequest.addOID(oidType);
                resultType = snmpAPI.snmpWalk(snmpRequest);
                if (ndev.snmpDebug) resultType.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
            }

            // Size
            if (ddef.oidCopierMonoIdx.sizeCol > 0) {
                // The size walk is again guarded by a positive sizeCol. With no size column here,
                // buildResultSum gets the size rows of the last size column walked in this method,
                // if there was one.
                snmpRequest.resetOIDs();
                String oid = ddef.oidCopierMonoIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidCopierMonoIdx.sizeCol));
                if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                    if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:" + oid + " for Device: " + ndev.ipAddress);
                    lastResultSizeOid = snmpRequest.addOID(oid);
                    resultSize = snmpAPI.snmpWalk(snmpRequest);
                    if (ndev.snmpDebug) resultSize.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            // Type 2
            if (ddef.oidCopierMonoIdx.typeCol2 > 0) {
                // Second flag column for the copier counter. When typeCol2 is not positive,
                // resultType2 and lastResultTypeOid2 keep what an earlier block stored and are
                // still passed to buildResultSum below.
                snmpRequest.resetOIDs();
                String oid = ddef.oidCopierMonoIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidCopierMonoIdx.typeCol2));
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oid))) {
                    if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:" + oid + " for Device: " + ndev.ipAddress);
                    lastResultTypeOid2 = snmpRequest.addOID(oid);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                    if (ndev.snmpDebug) resultType2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // Value column for the copier counter. A valCol different from the printer block's
            // forces a new walk, which also replaces resultValue for every block after this one.
            String oid = ddef.oidCopierMonoIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidCopierMonoIdx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oid))) {
                if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidValue:" + oid + " for Device: " + ndev.ipAddress);
                lastResultValueOid = snmpRequest.addOID(oid);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
                if (ndev.snmpDebug) resultValue.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
            }

            // Compile Result
            pCtr.copierMono = buildResultSum(resultType,
                    resultType2,
                    resultSize,
                    resultValue,
                    ddef.oidCopierMonoIdx.assignTypes,
                    ddef.oidCopierMonoIdx.assignTypes2,
                    ddef.oidCopierMonoIdx.assignSizes,
                    ddef.oidCopierMonoIdx.substractSizes,
                    ddef.oidCopierMonoIdx.multiplySizes,
                    lastResultTypeOid2,
                    lastResultSizeOid,
                    lastResultValueOid,
                    ndev.snmpDebug);
        }

        // Fax Mono
        if (ddef.oidFaxMonoIdx != null) {
            // Fax mono follows the same pattern on oidFaxMonoIdx and writes pCtr.faxMono. The
            // blocks share only the cache of walked columns, so adding or removing a block can
            // change how many walks later blocks need.
            if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidFaxMonoIdx: for Device: " + ndev.ipAddress);

            // Type
            snmpRequest.resetOIDs();
            // With a template "a.b.?.*", typeCol 2 gives "a.b.2". If the fax definition uses
            // another table, this OID differs from the cached one and a fresh walk replaces
            // resultType.
            String oidType = ddef.oidFaxMonoIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidFaxMonoIdx.typeCol));
            if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType:" + oidType + " for Device: " + ndev.ipAddress);
                lastResultTypeOid = snmpRequest.addOID(oidType);
                resultType = snmpAPI.snmpWalk(snmpRequest);
                if (ndev.snmpDebug) resultType.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
            }

            // Size
            if (ddef.oidFaxMonoIdx.sizeCol > 0) {
                snmpRequest.resetOIDs();
                String oid = ddef.oidFaxMonoIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidFaxMonoIdx.sizeCol));
                // Size rows for the fax counter. buildResultSum consults them only in its two-flag
                // path, and only when the definition's assignSizes list is non-null.
                if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                    if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:" + oid + " for Device: " + ndev.ipAddress);
                    lastResultSizeOid = snmpRequest.addOID(oid);
                    resultSize = snmpAPI.snmpWalk(snmpRequest);
                    if (ndev.snmpDebug) resultSize.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            // Type 2
            if (ddef.oidFaxMonoIdx.typeCol2 > 0) {
                snmpRequest.resetOIDs();
                String oid = ddef.oidFaxMonoIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidFaxMonoIdx.typeCol2));
                // When fax mono has a second flag column, a row passes only if its flag in that
                // column is also in assignTypes2. Type rows with no entry in the second column are
                // dropped.
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oid))) {
                    if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:" + oid + " for Device: " + ndev.ipAddress);
                    lastResultTypeOid2 = snmpRequest.addOID(oid);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                    if (ndev.snmpDebug) resultType2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // Value column for fax mono. Each row that passes the flag checks has its value here
            // added, doubled or subtracted in buildResultSum, depending on the multiply and
            // substraction lists.
            String oid = ddef.oidFaxMonoIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidFaxMonoIdx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oid))) {
                if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidValue:" + oid + " for Device: " + ndev.ipAddress);
                lastResultValueOid = snmpRequest.addOID(oid);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
                if (ndev.snmpDebug) resultValue.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
            }

            // Compile Result
            pCtr.faxMono = buildResultSum(resultType,
                    resultType2,
                    resultSize,
                    resultValue,
                    ddef.oidFaxMonoIdx.assignTypes,
                    ddef.oidFaxMonoIdx.assignTypes2,
                    ddef.oidFaxMonoIdx.assignSizes,
                    ddef.oidFaxMonoIdx.substractSizes,
                    ddef.oidFaxMonoIdx.multiplySizes,
                    lastResultTypeOid2,
                    lastResultSizeOid,
                    lastResultValueOid,
                    ndev.snmpDebug);
        }

        // Printer Color
        if (ddef.oidPrinterColorIdx != null) {
            // Printer color uses oidPrinterColorIdx and writes pCtr.printerColor. If it names the
            // same table and columns as a mono block, no walk is repeated, and mono and color are
            // told apart only by the flag lists handed to buildResultSum.
            if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidPrinterColorIdx: for Device: " + ndev.ipAddress);

            // Type
            snmpRequest.resetOIDs();
            // The type OID is rebuilt and compared rather than assumed, because each definition
            // may carry its own template and column numbers.
            String oidType = ddef.oidPrinterColorIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterColorIdx.typeCol));
            if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType:" + oidType + " for Device: " + ndev.ipAddress);
                lastResultTypeOid = snmpRequest.addOID(oidType);
                resultType = snmpAPI.snmpWalk(snmpRequest);
                if (ndev.snmpDebug) resultType.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
            }

            // Size
            if (ddef.oidPrinterColorIdx.sizeCol > 0) {
                snmpRequest.resetOIDs();
                String oid = ddef.oidPrinterColorIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterColorIdx.sizeCol));
                // Size walk for printer color, made only when this column differs from the size
                // column last walked in this method.
                if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                    if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:" + oid + " for Device: " + ndev.ipAddress);
                    lastResultSizeOid = snmpRequest.addOID(oid);
                    resultSize = snmpAPI.snmpWalk(snmpRequest);
                    if (ndev.snmpDebug) resultSize.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            // Type 2
            if (ddef.oidPrinterColorIdx.typeCol2 > 0) {
                snmpRequest.resetOIDs();
                String oid = ddef.oidPrinterColorIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterColorIdx.typeCol2));
                // lastResultTypeOid2 changes only when a new second-flag walk is made. The key
                // prefix passed later therefore belongs to the same column as the rows in
                // resultType2.
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oid))) {
                    if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:" + oid + " for Device: " + ndev.ipAddress);
                    lastResultTypeOid2 = snmpRequest.addOID(oid);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                    if (ndev.snmpDebug) resultType2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            String oid = ddef.oidPrinterColorIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterColorIdx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oid))) {
                if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidValue:" + oid + " for Device: " + ndev.ipAddress);
                // The prefix is stored together with the walk it names. buildResultSum finds a row
                // only when the prefix and the rows in resultValue come from the same column.
                lastResultValueOid = snmpRequest.addOID(oid);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
                if (ndev.snmpDebug) resultValue.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
            }

            // Compile Result
            pCtr.printerColor = buildResultSum(resultType,
                    resultType2,
                    resultSize,
                    resultValue,
                    ddef.oidPrinterColorIdx.assignTypes,
                    ddef.oidPrinterColorIdx.assignTypes2,
                    ddef.oidPrinterColorIdx.assignSizes,
                    ddef.oidPrinterColorIdx.substractSizes,
                    ddef.oidPrinterColorIdx.multiplySizes,
                    lastResultTypeOid2,
                    lastResultSizeOid,
                    lastResultValueOid,
                    ndev.snmpDebug);
        }

        // Copier Color
        if (ddef.oidCopierColorIdx != null) {
            // Copier color repeats the steps for oidCopierColorIdx and writes pCtr.copierColor.
            // Block order matters for the cache: each result variable holds the column of its role
            // that was walked most recently, whichever block walked it.
            if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidCopierColorIdx: for Device: " + ndev.ipAddress);

            // Type
            snmpRequest.resetOIDs();
            // Type column for copier color. A match with the printer color type column avoids a
            // second walk of the same table column.
            String oidType = ddef.oidCopierColorIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidCopierColorIdx.typeCol));
            if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType:" + oidType + " for Device: " + ndev.ipAddress);
                lastResultTypeOid = snmpRequest.addOID(oidType);
                resultType = snmpAPI.snmpWalk(snmpRequest);
                if (ndev.snmpDebug) resultType.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
            }

            // Size
            if (ddef.oidCopierColorIdx.sizeCol > 0) {
                snmpRequest.resetOIDs();
                String oid = ddef.oidCopierColorIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidCopierColorIdx.sizeCol));
                // The size walk for copier color runs only when sizeCol is positive and the column
                // differs from the one cached.
                if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                    if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:" + oid + " for Device: " + ndev.ipAddress);
                    lastResultSizeOid = snmpRequest.addOID(oid);
                    resultSize = snmpAPI.snmpWalk(snmpRequest);
                    if (ndev.snmpDebug) resultSize.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            // Type 2
            if (ddef.oidCopierColorIdx.typeCol2 > 0) {
                snmpRequest.resetOIDs();
                String oid = ddef.oidCopierColorIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidCopierColorIdx.typeCol2));
                // Second flag walk for copier color, skipped when the same second column was
                // walked by an earlier block.
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oid))) {
                    if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:" + oid + " for Device: " + ndev.ipAddress);
                    lastResultTypeOid2 = snmpRequest.addOID(oid);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                    if (ndev.snmpDebug) resultType2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // Value column for copier color. Its rows are keyed by this column plus each row
            // index, and buildResultSum looks them up that way.
            String oid = ddef.oidCopierColorIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidCopierColorIdx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oid))) {
                if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidValue:" + oid + " for Device: " + ndev.ipAddress);
                lastResultValueOid = snmpRequest.addOID(oid);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
                if (ndev.snmpDebug) resultValue.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
            }

            // Compile Result
            pCtr.copierColor = buildResultSum(resultType,
                    resultType2,
                    resultSize,
                    resultValue,
                    ddef.oidCopierColorIdx.assignTypes,
                    ddef.oidCopierColorIdx.assignTypes2,
                    ddef.oidCopierColorIdx.assignSizes,
                    ddef.oidCopierColorIdx.substractSizes,
                    ddef.oidCopierColorIdx.multiplySizes,
                    lastResultTypeOid2,
                    lastResultSizeOid,
                    lastResultValueOid,
                    ndev.snmpDebug);
        }

        // Fax Color
        if (ddef.oidFaxColorIdx != null) {
            // Fax color uses oidFaxColorIdx and writes pCtr.faxColor with the same type, size,
            // second-type and value sequence.
            if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidFaxColorIdx: for Device: " + ndev.ipAddress);

            // Type
            snmpRequest.resetOIDs();
            // The type OID for fax color. Its rows drive the loop in buildResultSum: only indexes
            // present in this walk can contribute to the counter.
            String oidType = ddef.oidFaxColorIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidFaxColorIdx.typeCol));
            if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType:" + oidType + " for Device: " + ndev.ipAddress);
                lastResultTypeOid = snmpRequest.addOID(oidType);
                resultType = snmpAPI.snmpWalk(snmpRequest);
                if (ndev.snmpDebug) resultType.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
            }

            // Size
            if (ddef.oidFaxColorIdx.sizeCol > 0) {
                snmpRequest.resetOIDs();
                String oid = ddef.oidFaxColorIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidFaxColorIdx.sizeCol));
                // Size cache check for fax color. A hit keeps the previously walked size rows and
                // the matching lastResultSizeOid prefix together.
                if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                    if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:" + oid + " for Device: " + ndev.ipAddress);
                    lastResultSizeOid = snmpRequest.addOID(oid);
                    resultSize = snmpAPI.snmpWalk(snmpRequest);
                    if (ndev.snmpDebug) resultSize.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            // Type 2
            if (ddef.oidFaxColorIdx.typeCol2 > 0) {
                snmpRequest.resetOIDs();
                String oid = ddef.oidFaxColorIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidFaxColorIdx.typeCol2));
                // Second flag walk for fax color when typeCol2 is positive and the column is not
                // already cached.
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oid))) {
                    if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:" + oid + " for Device: " + ndev.ipAddress);
                    lastResultTypeOid2 = snmpRequest.addOID(oid);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                    if (ndev.snmpDebug) resultType2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // Value column for fax color, e.g. "a.b.?.*" with valCol 4 gives "a.b.4".
            String oid = ddef.oidFaxColorIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidFaxColorIdx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oid))) {
                if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidValue:" + oid + " for Device: " + ndev.ipAddress);
                lastResultValueOid = snmpRequest.addOID(oid);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
                if (ndev.snmpDebug) resultValue.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
            }

            // Compile Result
            pCtr.faxColor = buildResultSum(resultType,
                    resultType2,
                    resultSize,
                    resultValue,
                    ddef.oidFaxColorIdx.assignTypes,
                    ddef.oidFaxColorIdx.assignTypes2,
                    ddef.oidFaxColorIdx.assignSizes,
                    ddef.oidFaxColorIdx.substractSizes,
                    ddef.oidFaxColorIdx.multiplySizes,
                    lastResultTypeOid2,
                    lastResultSizeOid,
                    lastResultValueOid,
                    ndev.snmpDebug);
        }

        // Duplex
        if (ddef.oidDuplexIdx != null) {
            // Duplex uses oidDuplexIdx and writes pCtr.duplex. It is computed like the page
            // counters: allowed rows are summed, and rows flagged for substraction are taken away.
            if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidDuplexIdx: for Device: " + ndev.ipAddress);

            // Type
            snmpRequest.resetOIDs();
            // Type column for duplex. A template and typeCol equal to an earlier block's give the
            // same OID and reuse that walk.
            String oidType = ddef.oidDuplexIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidDuplexIdx.typeCol));
            if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType:" + oidType + " for Device: " + ndev.ipAddress);
                lastResultTypeOid = snmpRequest.addOID(oidType);
                resultType = snmpAPI.snmpWalk(snmpRequest);
                if (ndev.snmpDebug) resultType.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
            }

            // Size
            if (ddef.oidDuplexIdx.sizeCol > 0) {
                snmpRequest.resetOIDs();
                String oid = ddef.oidDuplexIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidDuplexIdx.sizeCol));
                // Duplex size walk, made only when sizeCol is positive and the column is not
                // already held in resultSize.
                if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                    if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:" + oid + " for Device: " + ndev.ipAddress);
                    lastResultSizeOid = snmpRequest.addOID(oid);
                    resultSize = snmpAPI.snmpWalk(snmpRequest);
                    if (ndev.snmpDebug) resultSize.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            // Type 2
            if (ddef.oidDuplexIdx.typeCol2 > 0) {
                snmpRequest.resetOIDs();
                String oid = ddef.oidDuplexIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidDuplexIdx.typeCol2));
                // Second flag walk for duplex, under the same guard as in the other blocks.
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oid))) {
                    if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:" + oid + " for Device: " + ndev.ipAddress);
                    lastResultTypeOid2 = snmpRequest.addOID(oid);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                    if (ndev.snmpDebug) resultType2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // Value column for duplex. The value rows are what get summed, and the type,
            // second-type and size rows only decide which of them count.
            String oid = ddef.oidDuplexIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidDuplexIdx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oid))) {
                if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidValue:" + oid + " for Device: " + ndev.ipAddress);
                lastResultValueOid = snmpRequest.addOID(oid);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
                if (ndev.snmpDebug) resultValue.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
            }

            // Compile Result
            pCtr.duplex = buildResultSum(resultType,
                    resultType2,
                    resultSize,
                    resultValue,
                    ddef.oidDuplexIdx.assignTypes,
                    ddef.oidDuplexIdx.assignTypes2,
                    ddef.oidDuplexIdx.assignSizes,
                    ddef.oidDuplexIdx.substractSizes,
                    ddef.oidDuplexIdx.multiplySizes,
                    lastResultTypeOid2,
                    lastResultSizeOid,
                    lastResultValueOid,
                    ndev.snmpDebug);
        }

        // Stapple
        if (ddef.oidStapplesIdx != null) {
            // Stapples walks type, an optional second type and value, but no size column. null is
            // passed in the size slot, so buildResultSum applies no size filter even if
            // assignSizes is set.
            if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidStapplesIdx: for Device: " + ndev.ipAddress);

            // Type
            snmpRequest.resetOIDs();
            // Type column for stapples, compared with the type column cached from earlier blocks.
            String oidType = ddef.oidStapplesIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidStapplesIdx.typeCol));
            if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType:" + oidType + " for Device: " + ndev.ipAddress);
                lastResultTypeOid = snmpRequest.addOID(oidType);
                resultType = snmpAPI.snmpWalk(snmpRequest);
                if (ndev.snmpDebug) resultType.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
            }

            // Type 2
            if (ddef.oidStapplesIdx.typeCol2 > 0) {
                // Second flag walk for stapples when typeCol2 is positive.
                snmpRequest.resetOIDs();
                String oid = ddef.oidStapplesIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidStapplesIdx.typeCol2));
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oid))) {
                    if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:" + oid + " for Device: " + ndev.ipAddress);
                    lastResultTypeOid2 = snmpRequest.addOID(oid);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                    if (ndev.snmpDebug) resultType2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // Value column for stapples. lastResultSizeOid is still passed to buildResultSum
            // below, but with a null size result it is not used as a key.
            String oid = ddef.oidStapplesIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidStapplesIdx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oid))) {
                if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidValue:" + oid + " for Device: " + ndev.ipAddress);
                lastResultValueOid = snmpRequest.addOID(oid);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
                if (ndev.snmpDebug) resultValue.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
            }

            // Compile Result
            pCtr.stapples = buildResultSum(resultType,
                    resultType2,
                    null,
                    resultValue,
                    ddef.oidStapplesIdx.assignTypes,
                    ddef.oidStapplesIdx.assignTypes2,
                    ddef.oidStapplesIdx.assignSizes,
                    ddef.oidStapplesIdx.substractSizes,
                    ddef.oidStapplesIdx.multiplySizes,
                    lastResultTypeOid2,
                    lastResultSizeOid,
                    lastResultValueOid,
                    ndev.snmpDebug);
        }

        // Color Level Counters
        if (ndev.isFetchColorLevelCounters()) {
            // First Color Level
            if (ddef.oidPrinterColorLevel1Idx != null) {
                // Type
                snmpRequest.resetOIDs();
                // The three color level counters are read only when
                // ndev.isFetchColorLevelCounters() is true. Their type and value walks are not
                // logged in debug mode, while the size and second-type walks are.
                String oidType = ddef.oidPrinterColorLevel1Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterColorLevel1Idx.typeCol));
                if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                    // Caching works as above. A level whose type column equals the one just used
                    // by a page counter block reuses that walk.
                    lastResultTypeOid = snmpRequest.addOID(oidType);
                    resultType = snmpAPI.snmpWalk(snmpRequest);
                }

                // Size
                if (ddef.oidPrinterColorLevel1Idx.sizeCol > 0) {
                    // Size walk for the first color level, made only when sizeCol is positive.
                    snmpRequest.resetOIDs();
                    String oid = ddef.oidPrinterColorLevel1Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterColorLevel1Idx.sizeCol));
                    if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                        if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:" + oid + " for Device: " + ndev.ipAddress);
                        lastResultSizeOid = snmpRequest.addOID(oid);
                        resultSize = snmpAPI.snmpWalk(snmpRequest);
                        if (ndev.snmpDebug) resultSize.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                    }
                }

                // Type 2
                if (ddef.oidPrinterColorLevel1Idx.typeCol2 > 0) {
                    // Second flag walk for the first color level when typeCol2 is positive.
                    snmpRequest.resetOIDs();
                    String oid = ddef.oidPrinterColorLevel1Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterColorLevel1Idx.typeCol2));
                    if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oid))) {
                        if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:" + oid + " for Device: " + ndev.ipAddress);
                        lastResultTypeOid2 = snmpRequest.addOID(oid);
                        resultType2 = snmpAPI.snmpWalk(snmpRequest);
                        if (ndev.snmpDebug) resultType2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                    }
                }

                // Value
                snmpRequest.resetOIDs();
                // Value column for the first color level. Its sum goes to pCtr.printerColorLevel1.
                String oid = ddef.oidPrinterColorLevel1Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterColorLevel1Idx.valCol));
                if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oid))) {
                    // The prefix and the walk are updated together, as buildResultSum needs
                    // matching prefix and rows.
                    lastResultValueOid = snmpRequest.addOID(oid);
                    resultValue = snmpAPI.snmpWalk(snmpRequest);
                }

                // Compile Result
                pCtr.printerColorLevel1 = buildResultSum(resultType,
                        resultType2,
                        resultSize,
                        resultValue,
                        ddef.oidPrinterColorLevel1Idx.assignTypes,
                        ddef.oidPrinterColorLevel1Idx.assignTypes2,
                        ddef.oidPrinterColorLevel1Idx.assignSizes,
                        ddef.oidPrinterColorLevel1Idx.substractSizes,
                        ddef.oidPrinterColorLevel1Idx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);
            }

            // Second Color Level
            if (ddef.oidPrinterColorLevel2Idx != null) {
                // Type
                snmpRequest.resetOIDs();
                // Second color level, written to pCtr.printerColorLevel2. Its type column is
                // cached across the first level, so a shared type column is walked once.
                String oidType = ddef.oidPrinterColorLevel2Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterColorLevel2Idx.typeCol));
                if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                    lastResultTypeOid = snmpRequest.addOID(oidType);
                    resultType = snmpAPI.snmpWalk(snmpRequest);
                }

                // Size
                if (ddef.oidPrinterColorLevel2Idx.sizeCol > 0) {
                    // Size walk for the second color level under the same positive-sizeCol guard.
                    snmpRequest.resetOIDs();
                    String oid = ddef.oidPrinterColorLevel2Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterColorLevel2Idx.sizeCol));
                    if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                        if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:" + oid + " for Device: " + ndev.ipAddress);
                        lastResultSizeOid = snmpRequest.addOID(oid);
                        resultSize = snmpAPI.snmpWalk(snmpRequest);
                        if (ndev.snmpDebug) resultSize.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                    }
                }

                // Type 2
                if (ddef.oidPrinterColorLevel2Idx.typeCol2 > 0) {
                    snmpRequest.resetOIDs();
                    // Second flag column for the second color level.
                    String oid = ddef.oidPrinterColorLevel2Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterColorLevel2Idx.typeCol2));
                    if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oid))) {
                        if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:" + oid + " for Device: " + ndev.ipAddress);
                        lastResultTypeOid2 = snmpRequest.addOID(oid);
                        resultType2 = snmpAPI.snmpWalk(snmpRequest);
                        if (ndev.snmpDebug) resultType2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                    }
                }

                // Value
                snmpRequest.resetOIDs();
                // Value column for the second color level. A value column shared with the first
                // level is not walked again.
                String oid = ddef.oidPrinterColorLevel2Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterColorLevel2Idx.valCol));
                if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oid))) {
                    lastResultValueOid = snmpRequest.addOID(oid);
                    resultValue = snmpAPI.snmpWalk(snmpRequest);
                }

                // Compile Result
                pCtr.printerColorLevel2 = buildResultSum(resultType,
                        resultType2,
                        resultSize,
                        resultValue,
                        ddef.oidPrinterColorLevel2Idx.assignTypes,
                        ddef.oidPrinterColorLevel2Idx.assignTypes2,
                        ddef.oidPrinterColorLevel2Idx.assignSizes,
                        ddef.oidPrinterColorLevel2Idx.substractSizes,
                        ddef.oidPrinterColorLevel2Idx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);
            }

            // Third Color Level
            if (ddef.oidPrinterColorLevel3Idx != null) {
                // Type
                snmpRequest.resetOIDs();
                // Third color level, written to pCtr.printerColorLevel3, following the same order
                // of walks.
                String oidType = ddef.oidPrinterColorLevel3Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterColorLevel3Idx.typeCol));
                if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                    lastResultTypeOid = snmpRequest.addOID(oidType);
                    resultType = snmpAPI.snmpWalk(snmpRequest);
                }

                // Size
                if (ddef.oidPrinterColorLevel3Idx.sizeCol > 0) {
                    // Size walk for the third color level.
                    snmpRequest.resetOIDs();
                    String oid = ddef.oidPrinterColorLevel3Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterColorLevel3Idx.sizeCol));
                    if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                        if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:" + oid + " for Device: " + ndev.ipAddress);
                        lastResultSizeOid = snmpRequest.addOID(oid);
                        resultSize = snmpAPI.snmpWalk(snmpRequest);
                        if (ndev.snmpDebug) resultSize.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                    }
                }

                // Type 2
                if (ddef.oidPrinterColorLevel3Idx.typeCol2 > 0) {
                    snmpRequest.resetOIDs();
                    // Second flag column for the third color level.
                    String oid = ddef.oidPrinterColorLevel3Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterColorLevel3Idx.typeCol2));
                    if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oid))) {
                        if (ndev.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:" + oid + " for Device: " + ndev.ipAddress);
                        lastResultTypeOid2 = snmpRequest.addOID(oid);
                        resultType2 = snmpAPI.snmpWalk(snmpRequest);
                        if (ndev.snmpDebug) resultType2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
                    }
                }

                // Value
                snmpRequest.resetOIDs();
                // Value column for the third color level. This is the last block of
                // getPageCounters, so nothing reads the cache after it.
                String oid = ddef.oidPrinterColorLevel3Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPrinterColorLevel3Idx.valCol));
                if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oid))) {
                    lastResultValueOid = snmpRequest.addOID(oid);
                    resultValue = snmpAPI.snmpWalk(snmpRequest);
                }

                // Compile Result
                pCtr.printerColorLevel3 = buildResultSum(resultType,
                        resultType2,
                        resultSize,
                        resultValue,
                        ddef.oidPrinterColorLevel3Idx.assignTypes,
                        ddef.oidPrinterColorLevel3Idx.assignTypes2,
                        ddef.oidPrinterColorLevel3Idx.assignSizes,
                        ddef.oidPrinterColorLevel3Idx.substractSizes,
                        ddef.oidPrinterColorLevel3Idx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);
            }
        }

    }

    /** Get all Formatted Pages Counters. */
    public static void getPageFormatCounters(SnmpAPI snmpAPI, NetworkDevice ndev, SnmpRequest snmpRequest, DeviceDefinition ddef, PrintCounter pCtr) throws SnmpException, Exception {
        // Format counters keep their own cache. Every last OID starts empty here, so the first
        // format block does not reuse walks made earlier by getPageCounters.
        String lastResultSizeOid = "";
        String lastResultTypeOid = "";
        String lastResultTypeOid2 = "";
        String lastResultValueOid = "";
        // The results start null. In the sizes-only shape, resultType and resultType2 are neither
        // walked nor passed, so they may stay null; only resultSize and resultValue are used
        // there.
        SnmpResult resultType = null;
        SnmpResult resultType2 = null;
        SnmpResult resultSize = null;
        SnmpResult resultValue = null;

        // Mono A3
        if (ddef.oidPagesMonoA3Idx != null) {

            // Size
            snmpRequest.resetOIDs();
            // Unlike in getPageCounters, the size column is walked first and without a guard.
            // Every result shape below passes resultSize: as the only filter, as the second flag,
            // or as the third check.
            String oid = ddef.oidPagesMonoA3Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesMonoA3Idx.sizeCol));
            // A size column already walked by an earlier format block is reused. The first block
            // walks it whenever getOIDNumber returns a non-empty OID.
            if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                lastResultSizeOid = snmpRequest.addOID(oid);
                resultSize = snmpAPI.snmpWalk(snmpRequest);
            }

            // Type
            if (ddef.oidPagesMonoA3Idx.typeCol > 0) {
                // The type column is walked only when typeCol is positive. A definition with
                // typeCol 0 relies on the size column alone.
                snmpRequest.resetOIDs();
                String oidType = ddef.oidPagesMonoA3Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesMonoA3Idx.typeCol));
                if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                    lastResultTypeOid = snmpRequest.addOID(oidType);
                    resultType = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Type 2
            if (ddef.oidPagesMonoA3Idx.typeCol2 > 0) {
                // The second flag column is walked only when typeCol2 is positive. Only the
                // two-type shape below passes resultType2.
                snmpRequest.resetOIDs();
                String oidType2 = ddef.oidPagesMonoA3Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesMonoA3Idx.typeCol2));
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oidType2))) {
                    lastResultTypeOid2 = snmpRequest.addOID(oidType2);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // The value column is always walked for a defined format counter; its rows are what is
            // summed.
            String oidValue = ddef.oidPagesMonoA3Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesMonoA3Idx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oidValue))) {
                lastResultValueOid = snmpRequest.addOID(oidValue);
                // Three call shapes follow, chosen by typeCol and typeCol2. With neither positive,
                // resultSize fills the first-flag slot and assignSizes the allowed list, so the
                // size value alone filters rows and decides substraction and doubling. With only
                // typeCol positive, resultSize fills the second-flag slot, keyed by
                // lastResultSizeOid, and assignSizes becomes the second list. With typeCol2
                // positive, the full type, second-type and size chain is used.
                resultValue = snmpAPI.snmpWalk(snmpRequest);
            }

            // Compile Result
            if ((ddef.oidPagesMonoA3Idx.typeCol <= 0) && (ddef.oidPagesMonoA3Idx.typeCol2 <= 0)) {
                // No types, sizes only
                pCtr.pagesMonoA3 = buildResultSum(resultSize,
                        null,
                        null,
                        resultValue,
                        ddef.oidPagesMonoA3Idx.assignSizes,
                        null,
                        null,
                        ddef.oidPagesMonoA3Idx.substractSizes,
                        ddef.oidPagesMonoA3Idx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else if (ddef.oidPagesMonoA3Idx.typeCol2 <= 0) {
                // 1 Type, sizes checked as second flag
                pCtr.pagesMonoA3 = buildResultSum(resultType,
                        resultSize,
                        null,
                        resultValue,
                        ddef.oidPagesMonoA3Idx.assignTypes,
                        ddef.oidPagesMonoA3Idx.assignSizes,
                        null,
                        ddef.oidPagesMonoA3Idx.substractSizes,
                        ddef.oidPagesMonoA3Idx.multiplySizes,
                        lastResultSizeOid,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else {
                // 2 Type
                pCtr.pagesMonoA3 = buildResultSum(resultType,
                        resultType2,
                        resultSize,
                        resultValue,
                        ddef.oidPagesMonoA3Idx.assignTypes,
                        ddef.oidPagesMonoA3Idx.assignTypes2,
                        ddef.oidPagesMonoA3Idx.assignSizes,
                        ddef.oidPagesMonoA3Idx.substractSizes,
                        ddef.oidPagesMonoA3Idx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            }
        }

        // Mono A4
        if (ddef.oidPagesMonoA4Idx != null) {

            // Size
            snmpRequest.resetOIDs();
            // Mono A4 can share its size column with Mono A3. When both definitions name the same
            // template and sizeCol, this check finds the cached key and the A3 size walk is
            // reused.
            String oid = ddef.oidPagesMonoA4Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesMonoA4Idx.sizeCol));
            // Example of the one-type shape: the row with index 4 passes if its type 1 is in
            // assignTypes and its size 7 is in assignSizes. With value 250 and 7 in multiplySizes
            // it adds 500; with 7 in substractSizes it subtracts 250 instead.
            if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                lastResultSizeOid = snmpRequest.addOID(oid);
                resultSize = snmpAPI.snmpWalk(snmpRequest);
            }

            // Type
            if (ddef.oidPagesMonoA4Idx.typeCol > 0) {
                snmpRequest.resetOIDs();
                // Type column for Mono A4, walked only for a positive typeCol and not already
                // cached.
                String oidType = ddef.oidPagesMonoA4Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesMonoA4Idx.typeCol));
                if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                    lastResultTypeOid = snmpRequest.addOID(oidType);
                    resultType = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Type 2
            if (ddef.oidPagesMonoA4Idx.typeCol2 > 0) {
                snmpRequest.resetOIDs();
                // Second flag column for Mono A4, needed only by the two-type shape.
                String oidType2 = ddef.oidPagesMonoA4Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesMonoA4Idx.typeCol2));
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oidType2))) {
                    lastResultTypeOid2 = snmpRequest.addOID(oidType2);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // Value column for Mono A4. The block below stores the sum in pCtr.pagesMonoA4, which
            // later decides whether the A4 total is read.
            String oidValue = ddef.oidPagesMonoA4Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesMonoA4Idx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oidValue))) {
                lastResultValueOid = snmpRequest.addOID(oidValue);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
            }

            // Compile Result
            if ((ddef.oidPagesMonoA4Idx.typeCol <= 0) && (ddef.oidPagesMonoA4Idx.typeCol2 <= 0)) {
                // No types, sizes only
                pCtr.pagesMonoA4 = buildResultSum(resultSize,
                        null,
                        null,
                        resultValue,
                        ddef.oidPagesMonoA4Idx.assignSizes,
                        null,
                        null,
                        ddef.oidPagesMonoA4Idx.substractSizes,
                        ddef.oidPagesMonoA4Idx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else if (ddef.oidPagesMonoA4Idx.typeCol2 <= 0) {
                // 1 Type, sizes checked as second flag
                pCtr.pagesMonoA4 = buildResultSum(resultType,
                        resultSize,
                        null,
                        resultValue,
                        ddef.oidPagesMonoA4Idx.assignTypes,
                        ddef.oidPagesMonoA4Idx.assignSizes,
                        null,
                        ddef.oidPagesMonoA4Idx.substractSizes,
                        ddef.oidPagesMonoA4Idx.multiplySizes,
                        lastResultSizeOid,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else {
                // 2 Type
                pCtr.pagesMonoA4 = buildResultSum(resultType,
                        resultType2,
                        resultSize,
                        resultValue,
                        ddef.oidPagesMonoA4Idx.assignTypes,
                        ddef.oidPagesMonoA4Idx.assignTypes2,
                        ddef.oidPagesMonoA4Idx.assignSizes,
                        ddef.oidPagesMonoA4Idx.substractSizes,
                        ddef.oidPagesMonoA4Idx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);
            }
        }

        // Mono A5
        if (ddef.oidPagesMonoA5Idx != null) {

            // Size
            snmpRequest.resetOIDs();
            // Size column for Mono A5, walked for every defined A5 counter and reused when it
            // equals the cached one.
            String oid = ddef.oidPagesMonoA5Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesMonoA5Idx.sizeCol));
            // Example of the sizes-only shape: size rows 3 and 5 hold 4 and 9, value rows hold
            // 1000 and 200. With assignSizes [4] only row 3 passes and the result is 1000; with
            // assignSizes [4, 9] and substractSizes [9] it is 800.
            if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                lastResultSizeOid = snmpRequest.addOID(oid);
                resultSize = snmpAPI.snmpWalk(snmpRequest);
            }

            // Type
            if (ddef.oidPagesMonoA5Idx.typeCol > 0) {
                snmpRequest.resetOIDs();
                // Type column for Mono A5 when typeCol is positive.
                String oidType = ddef.oidPagesMonoA5Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesMonoA5Idx.typeCol));
                if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                    lastResultTypeOid = snmpRequest.addOID(oidType);
                    resultType = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Type 2
            if (ddef.oidPagesMonoA5Idx.typeCol2 > 0) {
                snmpRequest.resetOIDs();
                // Second flag column for Mono A5 when typeCol2 is positive.
                String oidType2 = ddef.oidPagesMonoA5Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesMonoA5Idx.typeCol2));
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oidType2))) {
                    lastResultTypeOid2 = snmpRequest.addOID(oidType2);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // Value column for Mono A5; the sum goes to pCtr.pagesMonoA5.
            String oidValue = ddef.oidPagesMonoA5Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesMonoA5Idx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oidValue))) {
                lastResultValueOid = snmpRequest.addOID(oidValue);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
            }

            // Compile Result
            if ((ddef.oidPagesMonoA5Idx.typeCol <= 0) && (ddef.oidPagesMonoA5Idx.typeCol2 <= 0)) {
                // No types, sizes only
                pCtr.pagesMonoA5 = buildResultSum(resultSize,
                        null,
                        null,
                        resultValue,
                        ddef.oidPagesMonoA5Idx.assignSizes,
                        null,
                        null,
                        ddef.oidPagesMonoA5Idx.substractSizes,
                        ddef.oidPagesMonoA5Idx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else if (ddef.oidPagesMonoA5Idx.typeCol2 <= 0) {
                // 1 Type, sizes checked as second flag
                pCtr.pagesMonoA5 = buildResultSum(resultType,
                        resultSize,
                        null,
                        resultValue,
                        ddef.oidPagesMonoA5Idx.assignTypes,
                        ddef.oidPagesMonoA5Idx.assignSizes,
                        null,
                        ddef.oidPagesMonoA5Idx.substractSizes,
                        ddef.oidPagesMonoA5Idx.multiplySizes,
                        lastResultSizeOid,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else {
                // 2 Type
                pCtr.pagesMonoA5 = buildResultSum(resultType,
                        resultType2,
                        resultSize,
                        resultValue,
                        ddef.oidPagesMonoA5Idx.assignTypes,
                        ddef.oidPagesMonoA5Idx.assignTypes2,
                        ddef.oidPagesMonoA5Idx.assignSizes,
                        ddef.oidPagesMonoA5Idx.substractSizes,
                        ddef.oidPagesMonoA5Idx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);
            }
        }

        // Mono Other
        if (ddef.oidPagesMonoOtherIdx != null) {

            // Size
            snmpRequest.resetOIDs();
            // Size column for Mono Other. Its rows act as the filter or as a flag depending on
            // which shape the definition selects.
            String oid = ddef.oidPagesMonoOtherIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesMonoOtherIdx.sizeCol));
            if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                lastResultSizeOid = snmpRequest.addOID(oid);
                resultSize = snmpAPI.snmpWalk(snmpRequest);
            }

            // Type
            if (ddef.oidPagesMonoOtherIdx.typeCol > 0) {
                snmpRequest.resetOIDs();
                // Type column for Mono Other, walked only for a positive typeCol.
                String oidType = ddef.oidPagesMonoOtherIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesMonoOtherIdx.typeCol));
                if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                    lastResultTypeOid = snmpRequest.addOID(oidType);
                    resultType = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Type 2
            if (ddef.oidPagesMonoOtherIdx.typeCol2 > 0) {
                snmpRequest.resetOIDs();
                // Second flag column for Mono Other.
                String oidType2 = ddef.oidPagesMonoOtherIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesMonoOtherIdx.typeCol2));
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oidType2))) {
                    lastResultTypeOid2 = snmpRequest.addOID(oidType2);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // Value column for Mono Other; the result is stored in pCtr.pagesMonoOther.
            String oidValue = ddef.oidPagesMonoOtherIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesMonoOtherIdx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oidValue))) {
                lastResultValueOid = snmpRequest.addOID(oidValue);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
            }

            // Compile Result
            if ((ddef.oidPagesMonoOtherIdx.typeCol <= 0) && (ddef.oidPagesMonoOtherIdx.typeCol2 <= 0)) {
                // No types, sizes only
                pCtr.pagesMonoOther = buildResultSum(resultSize,
                        null,
                        null,
                        resultValue,
                        ddef.oidPagesMonoOtherIdx.assignSizes,
                        null,
                        null,
                        ddef.oidPagesMonoOtherIdx.substractSizes,
                        ddef.oidPagesMonoOtherIdx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else if (ddef.oidPagesMonoOtherIdx.typeCol2 <= 0) {
                // 1 Type, sizes checked as second flag
                pCtr.pagesMonoOther = buildResultSum(resultType,
                        resultSize,
                        null,
                        resultValue,
                        ddef.oidPagesMonoOtherIdx.assignTypes,
                        ddef.oidPagesMonoOtherIdx.assignSizes,
                        null,
                        ddef.oidPagesMonoOtherIdx.substractSizes,
                        ddef.oidPagesMonoOtherIdx.multiplySizes,
                        lastResultSizeOid,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else {
                // 2 Type
                pCtr.pagesMonoOther = buildResultSum(resultType,
                        resultType2,
                        resultSize,
                        resultValue,
                        ddef.oidPagesMonoOtherIdx.assignTypes,
                        ddef.oidPagesMonoOtherIdx.assignTypes2,
                        ddef.oidPagesMonoOtherIdx.assignSizes,
                        ddef.oidPagesMonoOtherIdx.substractSizes,
                        ddef.oidPagesMonoOtherIdx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);
            }
        }

        // Color A3
        if (ddef.oidPagesColorA3Idx != null) {

            // Size
            snmpRequest.resetOIDs();
            // Color A3 starts the color formats. Its size column often matches a mono one in a
            // shared table, and is then taken from the cache without a walk.
            String oid = ddef.oidPagesColorA3Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesColorA3Idx.sizeCol));
            if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                lastResultSizeOid = snmpRequest.addOID(oid);
                resultSize = snmpAPI.snmpWalk(snmpRequest);
            }

            // Type
            if (ddef.oidPagesColorA3Idx.typeCol > 0) {
                snmpRequest.resetOIDs();
                // Type column for Color A3; its flag list is what separates color rows from mono
                // rows in a shared table.
                String oidType = ddef.oidPagesColorA3Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesColorA3Idx.typeCol));
                if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                    lastResultTypeOid = snmpRequest.addOID(oidType);
                    resultType = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Type 2
            if (ddef.oidPagesColorA3Idx.typeCol2 > 0) {
                snmpRequest.resetOIDs();
                // Second flag column for Color A3.
                String oidType2 = ddef.oidPagesColorA3Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesColorA3Idx.typeCol2));
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oidType2))) {
                    lastResultTypeOid2 = snmpRequest.addOID(oidType2);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // Value column for Color A3. pCtr.pagesColorA3 set below is read again by the A3 total
            // block.
            String oidValue = ddef.oidPagesColorA3Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesColorA3Idx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oidValue))) {
                lastResultValueOid = snmpRequest.addOID(oidValue);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
            }

            // Compile Result
            if ((ddef.oidPagesColorA3Idx.typeCol <= 0) && (ddef.oidPagesColorA3Idx.typeCol2 <= 0)) {
                // No types, sizes only
                pCtr.pagesColorA3 = buildResultSum(resultSize,
                        null,
                        null,
                        resultValue,
                        ddef.oidPagesColorA3Idx.assignSizes,
                        null,
                        null,
                        ddef.oidPagesColorA3Idx.substractSizes,
                        ddef.oidPagesColorA3Idx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else if (ddef.oidPagesColorA3Idx.typeCol2 <= 0) {
                // 1 Type, sizes checked as second flag
                pCtr.pagesColorA3 = buildResultSum(resultType,
                        resultSize,
                        null,
                        resultValue,
                        ddef.oidPagesColorA3Idx.assignTypes,
                        ddef.oidPagesColorA3Idx.assignSizes,
                        null,
                        ddef.oidPagesColorA3Idx.substractSizes,
                        ddef.oidPagesColorA3Idx.multiplySizes,
                        lastResultSizeOid,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else {
                // 2 Type
                pCtr.pagesColorA3 = buildResultSum(resultType,
                        resultType2,
                        resultSize,
                        resultValue,
                        ddef.oidPagesColorA3Idx.assignTypes,
                        ddef.oidPagesColorA3Idx.assignTypes2,
                        ddef.oidPagesColorA3Idx.assignSizes,
                        ddef.oidPagesColorA3Idx.substractSizes,
                        ddef.oidPagesColorA3Idx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);
            }
        }

        // Color A4
        if (ddef.oidPagesColorA4Idx != null) {

            // Size
            snmpRequest.resetOIDs();
            // Size column for Color A4, reused from the cache when equal to the one last walked.
            String oid = ddef.oidPagesColorA4Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesColorA4Idx.sizeCol));
            if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                lastResultSizeOid = snmpRequest.addOID(oid);
                resultSize = snmpAPI.snmpWalk(snmpRequest);
            }

            // Type
            if (ddef.oidPagesColorA4Idx.typeCol > 0) {
                snmpRequest.resetOIDs();
                // Type column for Color A4, walked only for a positive typeCol.
                String oidType = ddef.oidPagesColorA4Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesColorA4Idx.typeCol));
                if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                    lastResultTypeOid = snmpRequest.addOID(oidType);
                    resultType = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Type 2
            if (ddef.oidPagesColorA4Idx.typeCol2 > 0) {
                snmpRequest.resetOIDs();
                // Second flag column for Color A4.
                String oidType2 = ddef.oidPagesColorA4Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesColorA4Idx.typeCol2));
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oidType2))) {
                    lastResultTypeOid2 = snmpRequest.addOID(oidType2);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // Value column for Color A4. pCtr.pagesColorA4 set below is read again by the A4 total
            // block.
            String oidValue = ddef.oidPagesColorA4Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesColorA4Idx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oidValue))) {
                lastResultValueOid = snmpRequest.addOID(oidValue);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
            }

            // Compile Result
            if ((ddef.oidPagesColorA4Idx.typeCol <= 0) && (ddef.oidPagesColorA4Idx.typeCol2 <= 0)) {
                // No types, sizes only
                pCtr.pagesColorA4 = buildResultSum(resultSize,
                        null,
                        null,
                        resultValue,
                        ddef.oidPagesColorA4Idx.assignSizes,
                        null,
                        null,
                        ddef.oidPagesColorA4Idx.substractSizes,
                        ddef.oidPagesColorA4Idx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else if (ddef.oidPagesColorA4Idx.typeCol2 <= 0) {
                // 1 Type, sizes checked as second flag
                pCtr.pagesColorA4 = buildResultSum(resultType,
                        resultSize,
                        null,
                        resultValue,
                        ddef.oidPagesColorA4Idx.assignTypes,
                        ddef.oidPagesColorA4Idx.assignSizes,
                        null,
                        ddef.oidPagesColorA4Idx.substractSizes,
                        ddef.oidPagesColorA4Idx.multiplySizes,
                        lastResultSizeOid,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else {
                // 2 Type
                pCtr.pagesColorA4 = buildResultSum(resultType,
                        resultType2,
                        resultSize,
                        resultValue,
                        ddef.oidPagesColorA4Idx.assignTypes,
                        ddef.oidPagesColorA4Idx.assignTypes2,
                        ddef.oidPagesColorA4Idx.assignSizes,
                        ddef.oidPagesColorA4Idx.substractSizes,
                        ddef.oidPagesColorA4Idx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);
            }
        }

        // Color A5
        if (ddef.oidPagesColorA5Idx != null) {

            // Size
            snmpRequest.resetOIDs();
            // Size column for Color A5.
            String oid = ddef.oidPagesColorA5Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesColorA5Idx.sizeCol));
            if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                lastResultSizeOid = snmpRequest.addOID(oid);
                resultSize = snmpAPI.snmpWalk(snmpRequest);
            }

            // Type
            if (ddef.oidPagesColorA5Idx.typeCol > 0) {
                snmpRequest.resetOIDs();
                // Type column for Color A5 when typeCol is positive.
                String oidType = ddef.oidPagesColorA5Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesColorA5Idx.typeCol));
                if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                    lastResultTypeOid = snmpRequest.addOID(oidType);
                    resultType = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Type 2
            if (ddef.oidPagesColorA5Idx.typeCol2 > 0) {
                snmpRequest.resetOIDs();
                // Second flag column for Color A5 when typeCol2 is positive.
                String oidType2 = ddef.oidPagesColorA5Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesColorA5Idx.typeCol2));
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oidType2))) {
                    lastResultTypeOid2 = snmpRequest.addOID(oidType2);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // Value column for Color A5; the sum goes to pCtr.pagesColorA5.
            String oidValue = ddef.oidPagesColorA5Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesColorA5Idx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oidValue))) {
                lastResultValueOid = snmpRequest.addOID(oidValue);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
            }

            // Compile Result
            if ((ddef.oidPagesColorA5Idx.typeCol <= 0) && (ddef.oidPagesColorA5Idx.typeCol2 <= 0)) {
                // No types, sizes only
                pCtr.pagesColorA5 = buildResultSum(resultSize,
                        null,
                        null,
                        resultValue,
                        ddef.oidPagesColorA5Idx.assignSizes,
                        null,
                        null,
                        ddef.oidPagesColorA5Idx.substractSizes,
                        ddef.oidPagesColorA5Idx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else if (ddef.oidPagesColorA5Idx.typeCol2 <= 0) {
                // 1 Type, sizes checked as second flag
                pCtr.pagesColorA5 = buildResultSum(resultType,
                        resultSize,
                        null,
                        resultValue,
                        ddef.oidPagesColorA5Idx.assignTypes,
                        ddef.oidPagesColorA5Idx.assignSizes,
                        null,
                        ddef.oidPagesColorA5Idx.substractSizes,
                        ddef.oidPagesColorA5Idx.multiplySizes,
                        lastResultSizeOid,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else {
                // 2 Type
                pCtr.pagesColorA5 = buildResultSum(resultType,
                        resultType2,
                        resultSize,
                        resultValue,
                        ddef.oidPagesColorA5Idx.assignTypes,
                        ddef.oidPagesColorA5Idx.assignTypes2,
                        ddef.oidPagesColorA5Idx.assignSizes,
                        ddef.oidPagesColorA5Idx.substractSizes,
                        ddef.oidPagesColorA5Idx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);
            }
        }

        // Color Other
        if (ddef.oidPagesColorOtherIdx != null) {

            // Size
            snmpRequest.resetOIDs();
            // Size column for Color Other.
            String oid = ddef.oidPagesColorOtherIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesColorOtherIdx.sizeCol));
            if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                lastResultSizeOid = snmpRequest.addOID(oid);
                resultSize = snmpAPI.snmpWalk(snmpRequest);
            }

            // Type
            if (ddef.oidPagesColorOtherIdx.typeCol > 0) {
                snmpRequest.resetOIDs();
                // Type column for Color Other.
                String oidType = ddef.oidPagesColorOtherIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesColorOtherIdx.typeCol));
                if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                    lastResultTypeOid = snmpRequest.addOID(oidType);
                    resultType = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Type 2
            if (ddef.oidPagesColorOtherIdx.typeCol2 > 0) {
                snmpRequest.resetOIDs();
                // Second flag column for Color Other.
                String oidType2 = ddef.oidPagesColorOtherIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesColorOtherIdx.typeCol2));
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oidType2))) {
                    lastResultTypeOid2 = snmpRequest.addOID(oidType2);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // Value column for Color Other; the sum goes to pCtr.pagesColorOther.
            String oidValue = ddef.oidPagesColorOtherIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesColorOtherIdx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oidValue))) {
                lastResultValueOid = snmpRequest.addOID(oidValue);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
            }

            // Compile Result
            if ((ddef.oidPagesColorOtherIdx.typeCol <= 0) && (ddef.oidPagesColorOtherIdx.typeCol2 <= 0)) {
                // No types, sizes only
                pCtr.pagesColorOther = buildResultSum(resultSize,
                        null,
                        null,
                        resultValue,
                        ddef.oidPagesColorOtherIdx.assignSizes,
                        null,
                        null,
                        ddef.oidPagesColorOtherIdx.substractSizes,
                        ddef.oidPagesColorOtherIdx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else if (ddef.oidPagesColorOtherIdx.typeCol2 <= 0) {
                // 1 Type, sizes checked as second flag
                pCtr.pagesColorOther = buildResultSum(resultType,
                        resultSize,
                        null,
                        resultValue,
                        ddef.oidPagesColorOtherIdx.assignTypes,
                        ddef.oidPagesColorOtherIdx.assignSizes,
                        null,
                        ddef.oidPagesColorOtherIdx.substractSizes,
                        ddef.oidPagesColorOtherIdx.multiplySizes,
                        lastResultSizeOid,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else {
                // 2 Type
                pCtr.pagesColorOther = buildResultSum(resultType,
                        resultType2,
                        resultSize,
                        resultValue,
                        ddef.oidPagesColorOtherIdx.assignTypes,
                        ddef.oidPagesColorOtherIdx.assignTypes2,
                        ddef.oidPagesColorOtherIdx.assignSizes,
                        ddef.oidPagesColorOtherIdx.substractSizes,
                        ddef.oidPagesColorOtherIdx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);
            }
        }

        // Mixed => Total A4
        if ((ddef.oidPagesA4Idx != null) && ((pCtr.pagesColorA4 <= 0) && (pCtr.pagesMonoA4 <= 0))) {

            // Size
            snmpRequest.resetOIDs();
            // Total A4 is read only when its definition exists and neither pagesColorA4 nor
            // pagesMonoA4 is positive. A -99999 from a fruitless sum or a zero both count as not
            // positive, so a device whose A4 split by color yields a positive count gets no A4
            // total walk.
            String oid = ddef.oidPagesA4Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesA4Idx.sizeCol));
            // Size column for the A4 total, taken from the cache when equal to a size column
            // walked by a per-color block.
            if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                lastResultSizeOid = snmpRequest.addOID(oid);
                resultSize = snmpAPI.snmpWalk(snmpRequest);
            }

            // Type
            if (ddef.oidPagesA4Idx.typeCol > 0) {
                snmpRequest.resetOIDs();
                // Type column for the A4 total when typeCol is positive.
                String oidType = ddef.oidPagesA4Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesA4Idx.typeCol));
                if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                    lastResultTypeOid = snmpRequest.addOID(oidType);
                    resultType = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Type 2
            if (ddef.oidPagesA4Idx.typeCol2 > 0) {
                snmpRequest.resetOIDs();
                // Second flag column for the A4 total when typeCol2 is positive.
                String oidType2 = ddef.oidPagesA4Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesA4Idx.typeCol2));
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oidType2))) {
                    lastResultTypeOid2 = snmpRequest.addOID(oidType2);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // Value column for the A4 total; the result goes to pCtr.pagesTotalA4 in one of the
            // same three shapes.
            String oidValue = ddef.oidPagesA4Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesA4Idx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oidValue))) {
                lastResultValueOid = snmpRequest.addOID(oidValue);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
            }

            // Compile Result
            if ((ddef.oidPagesA4Idx.typeCol <= 0) && (ddef.oidPagesA4Idx.typeCol2 <= 0)) {
                // No types, sizes only
                pCtr.pagesTotalA4 = buildResultSum(resultSize,
                        null,
                        null,
                        resultValue,
                        ddef.oidPagesA4Idx.assignSizes,
                        null,
                        null,
                        ddef.oidPagesA4Idx.substractSizes,
                        ddef.oidPagesA4Idx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else if (ddef.oidPagesA4Idx.typeCol2 <= 0) {
                // 1 Type, sizes checked as second flag
                pCtr.pagesTotalA4 = buildResultSum(resultType,
                        resultSize,
                        null,
                        resultValue,
                        ddef.oidPagesA4Idx.assignTypes,
                        ddef.oidPagesA4Idx.assignSizes,
                        null,
                        ddef.oidPagesA4Idx.substractSizes,
                        ddef.oidPagesA4Idx.multiplySizes,
                        lastResultSizeOid,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else {
                // 2 Type
                pCtr.pagesTotalA4 = buildResultSum(resultType,
                        resultType2,
                        resultSize,
                        resultValue,
                        ddef.oidPagesA4Idx.assignTypes,
                        ddef.oidPagesA4Idx.assignTypes2,
                        ddef.oidPagesA4Idx.assignSizes,
                        ddef.oidPagesA4Idx.substractSizes,
                        ddef.oidPagesA4Idx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);
            }

        }

        // Mixed => Total A3
        if ((ddef.oidPagesA3Idx != null) && ((pCtr.pagesColorA3 <= 0) && (pCtr.pagesMonoA3 <= 0))) {

            // Size
            snmpRequest.resetOIDs();
            // The A3 total mirrors the A4 one. It relies on pagesColorA3 and pagesMonoA3 set by
            // the blocks above, so it must stay after Mono A3 and Color A3.
            String oid = ddef.oidPagesA3Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesA3Idx.sizeCol));
            if (!lastResultSizeOid.equals(snmpRequest.getOIDNumber(oid))) {
                lastResultSizeOid = snmpRequest.addOID(oid);
                resultSize = snmpAPI.snmpWalk(snmpRequest);
            }

            // Type
            if (ddef.oidPagesA3Idx.typeCol > 0) {
                snmpRequest.resetOIDs();
                // Type column for the A3 total when typeCol is positive.
                String oidType = ddef.oidPagesA3Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesA3Idx.typeCol));
                if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                    lastResultTypeOid = snmpRequest.addOID(oidType);
                    resultType = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Type 2
            if (ddef.oidPagesA3Idx.typeCol2 > 0) {
                snmpRequest.resetOIDs();
                // Second flag column for the A3 total when typeCol2 is positive.
                String oidType2 = ddef.oidPagesA3Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesA3Idx.typeCol2));
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oidType2))) {
                    lastResultTypeOid2 = snmpRequest.addOID(oidType2);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // Value column for the A3 total; the result goes to pCtr.pagesTotalA3. This is the
            // last walk of getPageFormatCounters.
            String oidValue = ddef.oidPagesA3Idx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidPagesA3Idx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oidValue))) {
                lastResultValueOid = snmpRequest.addOID(oidValue);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
            }

            // Compile Result
            if ((ddef.oidPagesA3Idx.typeCol <= 0) && (ddef.oidPagesA3Idx.typeCol2 <= 0)) {
                // No types, sizes only
                pCtr.pagesTotalA3 = buildResultSum(resultSize,
                        null,
                        null,
                        resultValue,
                        ddef.oidPagesA3Idx.assignSizes,
                        null,
                        null,
                        ddef.oidPagesA3Idx.substractSizes,
                        ddef.oidPagesA3Idx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else if (ddef.oidPagesA3Idx.typeCol2 <= 0) {
                // 1 Type, sizes checked as second flag
                pCtr.pagesTotalA3 = buildResultSum(resultType,
                        resultSize,
                        null,
                        resultValue,
                        ddef.oidPagesA3Idx.assignTypes,
                        ddef.oidPagesA3Idx.assignSizes,
                        null,
                        ddef.oidPagesA3Idx.substractSizes,
                        ddef.oidPagesA3Idx.multiplySizes,
                        lastResultSizeOid,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);

            } else {
                // 2 Type
                pCtr.pagesTotalA3 = buildResultSum(resultType,
                        resultType2,
                        resultSize,
                        resultValue,
                        ddef.oidPagesA3Idx.assignTypes,
                        ddef.oidPagesA3Idx.assignTypes2,
                        ddef.oidPagesA3Idx.assignSizes,
                        ddef.oidPagesA3Idx.substractSizes,
                        ddef.oidPagesA3Idx.multiplySizes,
                        lastResultTypeOid2,
                        lastResultSizeOid,
                        lastResultValueOid,
                        ndev.snmpDebug);
            }

        }

    }

    /* Build Result Total by summing the values of all entries with allowed flags. */
    private static long buildResultSum(SnmpResult rType,
            SnmpResult rType2,
            SnmpResult rSize,
            java.util.List<Integer> listTypes,
            java.util.List<Integer> listTypes2,
            String oidType2,
            String oidSize,
            boolean dbg)
    {
        // Sums, for each row of rType whose flag is in listTypes, the value found in rSize under
        // oidSize plus that row's index. With both listTypes2 and rType2 non-null, the row must
        // also have an entry in rType2 whose flag is in listTypes2. The scan counters pass their
        // value walk as rSize. No doubling or substraction is applied here.
        long result = 0;
        // itemfound turns true as soon as a row passes the flag checks, even if rSize has no entry
        // for it. A result of 0 therefore means rows matched without values, while -99999 means
        // none matched.
        boolean itemfound = false;
        // Loops over the values of the type result map. The sum does not depend on iteration
        // order; only the debug log order does.
        for (SnmpPDU entry : rType.getResultList().values()) {
            // Rows with no value, or whose flag is not in listTypes, are skipped. contains
            // compares boxed Integers by value, so a flag 3 matches a list entry 3.
            if ((entry.getValue() == null) || (!listTypes.contains(entry.getValueAsInt()))) {
                continue;
            }

            // Type is OK, get index
            Matcher m = indexPattern.matcher(entry.getOidNumber());
            // The greedy ^.* backtracks to the last dot, so group(1) is the text after the final
            // dot: for "a.b.2.17" it is "17". The pattern needs at least one dot; without one,
            // find fails and group(1) throws IllegalStateException.
            m.find();

            // Check if type2 is given
            if ((listTypes2 == null) || (rType2 == null)) {
                // One-flag path, taken when either listTypes2 or rType2 is null. Passing null for
                // either switches off the second filter.
                itemfound = true;
                if (dbg) LogHandler.getHandler(LogManager.logger).logSnmp.info("Flag: " + entry.getValueAsInt() + " found in allowed flags.");

                // Type is OK
                if (dbg) LogHandler.getHandler(LogManager.logger).logSnmp.info("Matching value for :" + oidSize + "." + m.group(1));
                // The row key is the size prefix plus the index, e.g. "a.b.9" plus ".17". A row
                // missing from rSize adds nothing but still counts as found.
                if (rSize.getResultList().containsKey(oidSize + "." + m.group(1))) {
                    if (dbg) LogHandler.getHandler(LogManager.logger).logSnmp.info("Matching value found:" + rSize.getResultList().get(oidSize + "." + m.group(1)).getValueAsLong());
                    // Values are added as longs without a range check, so a sum beyond
                    // Long.MAX_VALUE wraps around.
                    result += rSize.getResultList().get(oidSize + "." + m.group(1)).getValueAsLong();
                }

            } else if (rType2.getResultList().containsKey(oidType2 + "." + m.group(1))) {
                // Two-flag path: the row's entry in rType2 is looked up under oidType2 plus the
                // same index. A type row without such an entry matches neither branch and is
                // skipped without a log line.
                SnmpPDU entry2 = rType2.getResultList().get(oidType2 + "." + m.group(1));
                // The second flag must carry a value listed in listTypes2; otherwise the row adds
                // nothing and does not set itemfound.
                if ((entry2.getValue() == null) || (!listTypes2.contains(entry2.getValueAsInt()))) {
                    continue;
                }

                itemfound = true;
                if (dbg) LogHandler.getHandler(LogManager.logger).logSnmp.info("Flag: " + entry.getValueAsInt() + " found in allowed flags and Flag2: " + entry2.getValueAsInt() + " found in allowed flags2.");

                // Type is OK
                if (dbg) LogHandler.getHandler(LogManager.logger).logSnmp.info("Matching value for :" + oidSize + "." + m.group(1));
                // Same lookup as in the one-flag path. The sum comes from rSize, keyed by oidSize
                // plus the row index.
                if (rSize.getResultList().containsKey(oidSize + "." + m.group(1))) {
                    if (dbg) LogHandler.getHandler(LogManager.logger).logSnmp.info("Matching value found:" + rSize.getResultList().get(oidSize + "." + m.group(1)).getValueAsLong());
                    result += rSize.getResultList().get(oidSize + "." + m.group(1)).getValueAsLong();
                }
            }
        }
        // -99999L is the not-found marker. getScanCounters compares against it to retry with
        // assignNotFoundTypes, and it is what gets stored when no retry applies.
        if (itemfound) {
            return result;
        } else {
            return -99999L;
        }
    }
    /* Build Result with Flag1, Flag2, Size and Value. */
    private static long buildResultSum(SnmpResult rType,
            SnmpResult rType2,
            SnmpResult rSize,
            SnmpResult rValue,
            java.util.List<Integer> listTypes,
            java.util.List<Integer> listTypes2,
            java.util.List<Integer> listSizes,
            java.util.List<Integer> substractTypes,
            java.util.List<Integer> qualifyTypes,
            String oidType2,
            String oidSize,
            String oidValue,
            boolean dbg)
    {
        // Sums the value rows selected by up to three flag checks on the same row index: type
        // (listTypes), second type (listTypes2), and size (listSizes, used only when both
        // listSizes and rSize are non-null). The last flag checked decides whether the value is
        // doubled (qualifyTypes) and whether it is subtracted (substractTypes). Returns the sum,
        // or -99999 when no value was added.
        long result = 0;
        // Only additions set itemfound; rows that are subtracted do not. A sum made only of
        // subtractions is therefore reported as -99999.
        boolean itemfound = false;

        // Each row of rType is visited once. Only indexes present in the type walk can contribute,
        // whatever rows the other results hold.
        for (SnmpPDU entry : rType.getResultList().values()) {
            // A row must carry a non-null flag listed in listTypes. listTypes is dereferenced for
            // every row, so the first list passed in must be non-null whenever rType has rows.
            if ((entry.getValue() == null) || (!listTypes.contains(entry.getValueAsInt()))) {
                continue;
            }
            // Type is OK, get index
            Matcher m = indexPattern.matcher(entry.getOidNumber());
            // The index after the last dot joins this row to the second-type, size and value rows;
            // e.g. type row "a.b.2.17" is joined to value row oidValue + ".17".
            m.find();

            // Check if type2 is given
            if ((listTypes2 == null) || (rType2 == null)) {
                // 1 Type
                if (dbg) LogHandler.getHandler(LogManager.logger).logSnmp.info("Flag: " + entry.getValueAsInt() + " found in allowed flags.");
                // One-flag path: the type flag alone decides doubling and substraction, and rSize
                // is not read here.
                if (dbg) LogHandler.getHandler(LogManager.logger).logSnmp.info("Matching value for :" + oidValue + "." + m.group(1));
                // A type row whose value row is missing is ignored completely and does not set
                // itemfound.
                if (rValue.getResultList().containsKey(oidValue + "." + m.group(1))) {
                    if (dbg) LogHandler.getHandler(LogManager.logger).logSnmp.info("Matching value found:" + rValue.getResultList().get(oidValue + "." + m.group(1)).getValueAsLong());
                    // qualify is the multiplier, 1 by default and 2 when the flag is in
                    // qualifyTypes; callers pass the definition's multiplySizes list here.
                    int qualify = 1;
                    if ((qualifyTypes != null) && (qualifyTypes.contains(entry.getValueAsInt()))) {
                        qualify = 2;
                    }
                    // Example: substractTypes [2], qualifyTypes [1]; row 5 has type 1 and value
                    // 100, row 6 has type 2 and value 30. Row 5 adds 100*2 and row 6 subtracts
                    // 30*1, giving 170. If only row 6 matched, the sum would be -30, but itemfound
                    // stays false and -99999 is returned.
                    if (substractTypes == null) {
                        // Type is NOT for Substraction
                        itemfound = true;
                        // With no substraction list, every matching row is added, multiplied by
                        // qualify.
                        result += (rValue.getResultList().get(oidValue + "." + m.group(1)).getValueAsLong() * qualify);
                    } else if (substractTypes.contains(entry.getValueAsInt())) {
                        // Type is for Substraction
                        result -= (rValue.getResultList().get(oidValue + "." + m.group(1)).getValueAsLong() * qualify);
                    } else {
                        // Type is OK but not for Substraction
                        result += (rValue.getResultList().get(oidValue + "." + m.group(1)).getValueAsLong() * qualify);
                        // A flag outside substractTypes is added like the null case; itemfound is
                        // set after the addition here, with the same effect.
                        itemfound = true;
                    }
                }

            } else if (rType2.getResultList().containsKey(oidType2 + "." + m.group(1))) {
                // 2 Types
                SnmpPDU entry2 = rType2.getResultList().get(oidType2 + "." + m.group(1));
                // In the two-flag path the second flag must be non-null and listed in listTypes2,
                // or the row is skipped before any size check.
                if ((entry2.getValue() == null) || (!listTypes2.contains(entry2.getValueAsInt()))) {
                    continue;
                }
                // The last checked flag decides on multiplication and substraction
                SnmpPDU flagEntry = entry2;
                // Check for Size
                if ((listSizes != null) && (rSize != null)) {
                    // A size filter is active, but this row has no size entry under oidSize plus
                    // the index. Such a row is skipped, because the else branch below continues to
                    // the next row.
                    if (rSize.getResultList().containsKey(oidSize + "." + m.group(1))) {
                        SnmpPDU entry3 = rSize.getResultList().get(oidSize + "." + m.group(1));
                        // The size flag must be non-null and listed in listSizes. Once it passes,
                        // it replaces entry2 as the flag that decides doubling and substraction.
                        if ((entry3.getValue() == null) || (!listSizes.contains(entry3.getValueAsInt()))) {
                            continue;
                        }
                        // Example: second flag 3 and size 7 both pass; with qualifyTypes [7] the
                        // value is doubled, and with qualifyTypes [3] it is not, because only the
                        // size flag is checked now.
                        flagEntry = entry3;
                        if (dbg) LogHandler.getHandler(LogManager.logger).logSnmp.info("Flag: " + entry.getValueAsInt() + " found in allowed flags and Flag2: " + entry2.getValueAsInt() + " found in allowed flags2 and Flag2: " + entry3.getValueAsInt() + " found in allowed flags3.");
                    } else {
                        // Rows missing from the size walk are dropped when a size filter is
                        // active.
                        continue;
                    }
                } else {
                    if (dbg) LogHandler.getHandler(LogManager.logger).logSnmp.info("Flag: " + entry.getValueAsInt() + " found in allowed flags and Flag2: " + entry2.getValueAsInt() + " found in allowed flags2.");
                }
                if (dbg) LogHandler.getHandler(LogManager.logger).logSnmp.info("Matching value for :" + oidValue + "." + m.group(1));
                // The value row is looked up under oidValue plus the same index. If it is missing,
                // the row changes neither result nor itemfound.
                if (rValue.getResultList().containsKey(oidValue + "." + m.group(1))) {
                    if (dbg) LogHandler.getHandler(LogManager.logger).logSnmp.info("Matching value found:" + rValue.getResultList().get(oidValue + "." + m.group(1)).getValueAsLong());
                    int qualify = 1;
                    // Doubling is decided by flagEntry, the last flag checked (size if filtered,
                    // otherwise the second type), not by the first type flag.
                    if ((qualifyTypes != null) && (qualifyTypes.contains(flagEntry.getValueAsInt()))) {
                        qualify = 2;
                    }
                    // Same three-way choice as in the one-flag path, applied to flagEntry's value.
                    if (substractTypes == null) {
                        // Type is NOT for Substraction
                        result += (rValue.getResultList().get(oidValue + "." + m.group(1)).getValueAsLong() * qualify);
                        itemfound = true;
                    } else if (substractTypes.contains(flagEntry.getValueAsInt())) {
                        // Type is for Substraction
                        result -= (rValue.getResultList().get(oidValue + "." + m.group(1)).getValueAsLong() * qualify);
                    } else {
                        // Type is OK but not for Substraction
                        result += (rValue.getResultList().get(oidValue + "." + m.group(1)).getValueAsLong() * qualify);
                        itemfound = true;
                    }
                }
            }
        }
        // Any addition in either path makes the sum the result, even if it is zero or negative
        // after subtractions.
        if (itemfound) {
            return result;
        } else {
            // No row was added, because nothing matched, every value row was missing, or every
            // match was subtracted.
            return -99999L;
        }
    }

    /** Get all Scan Counters. */
    public static void getScanCounters(SnmpAPI snmpAPI, NetworkDevice ndev, SnmpRequest snmpRequest, DeviceDefinition ddef, PrintCounter pCtr) throws SnmpException, Exception {
        // Scan counters use type, an optional second type and value columns only, with no size
        // column. They are summed by the eight-argument buildResultSum, which gets the value walk
        // in its size slot and the value OID as its size prefix. When a counter ends as -99999 and
        // the definition has assignNotFoundTypes, the sum is rebuilt from the same walked rows
        // with those flags in place of assignTypes.
        String lastResultTypeOid = "";
        String lastResultTypeOid2 = "";
        String lastResultValueOid = "";
        SnmpResult resultType = null;
        SnmpResult resultType2 = null;
        // This method has its own cache of last OIDs and results, independent of the page methods.
        SnmpResult resultValue = null;

        // Scanner-Copier
        if (ddef.oidScannerCopierIdx != null) {

            // Type
            snmpRequest.resetOIDs();
            // The type walk is not guarded by typeCol here: the template is substituted with
            // whatever typeCol holds.
            String oidType = ddef.oidScannerCopierIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidScannerCopierIdx.typeCol));
            // The first scan block walks its type column whenever getOIDNumber yields a non-empty
            // OID, since the cache starts empty.
            if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                lastResultTypeOid = snmpRequest.addOID(oidType);
                resultType = snmpAPI.snmpWalk(snmpRequest);
            }

            // Type 2
            if (ddef.oidScannerCopierIdx.typeCol2 > 0) {
                // Second flag column for scanner-copier, walked only when typeCol2 is positive.
                snmpRequest.resetOIDs();
                String oidType2 = ddef.oidScannerCopierIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidScannerCopierIdx.typeCol2));
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oidType2))) {
                    lastResultTypeOid2 = snmpRequest.addOID(oidType2);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // Value column for scanner-copier. Its rows are summed through the size slot of
            // buildResultSum.
            String oidValue = ddef.oidScannerCopierIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidScannerCopierIdx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oidValue))) {
                lastResultValueOid = snmpRequest.addOID(oidValue);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
            }

            // Sums the value rows whose type flag is in assignTypes and, when resultType2 and
            // assignTypes2 are both non-null, whose second flag is in assignTypes2. No doubling or
            // substraction applies to scan counters.
            pCtr.scannerCopier = buildResultSum(resultType,
                    resultType2,
                    resultValue,
                    ddef.oidScannerCopierIdx.assignTypes,
                    ddef.oidScannerCopierIdx.assignTypes2,
                    lastResultTypeOid2,
                    lastResultValueOid,
                    ndev.snmpDebug);

            // The int -99999 is widened to long for the comparison, so it matches the marker. The
            // retry makes no walk; it reapplies the filter with assignNotFoundTypes and keeps
            // assignTypes2. If that also finds nothing, -99999 is stored.
            if ((pCtr.scannerCopier == -99999) && (ddef.oidScannerCopierIdx.assignNotFoundTypes != null)) {
                // Try with NotFound Types
                pCtr.scannerCopier = buildResultSum(resultType,
                        resultType2,
                        resultValue,
                        ddef.oidScannerCopierIdx.assignNotFoundTypes,
                        ddef.oidScannerCopierIdx.assignTypes2,
                        lastResultTypeOid2,
                        lastResultValueOid,
                        ndev.snmpDebug);

            }
        }

        // Scanner-Fax
        if (ddef.oidScannerFaxIdx != null) {

            // Type
            snmpRequest.resetOIDs();
            // Type column for scanner-fax. It is reused from scanner-copier when the OIDs match.
            String oidType = ddef.oidScannerFaxIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidScannerFaxIdx.typeCol));
            if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                lastResultTypeOid = snmpRequest.addOID(oidType);
                resultType = snmpAPI.snmpWalk(snmpRequest);
            }

            // Type 2
            if (ddef.oidScannerFaxIdx.typeCol2 > 0) {
                // Second flag column for scanner-fax when typeCol2 is positive.
                snmpRequest.resetOIDs();
                String oidType2 = ddef.oidScannerFaxIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidScannerFaxIdx.typeCol2));
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oidType2))) {
                    lastResultTypeOid2 = snmpRequest.addOID(oidType2);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // Value column for scanner-fax, reused from scanner-copier when both name the same
            // column.
            String oidValue = ddef.oidScannerFaxIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidScannerFaxIdx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oidValue))) {
                lastResultValueOid = snmpRequest.addOID(oidValue);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
            }

            // First attempt for scanner-fax with the definition's assignTypes.
            pCtr.scannerFax = buildResultSum(resultType,
                    resultType2,
                    resultValue,
                    ddef.oidScannerFaxIdx.assignTypes,
                    ddef.oidScannerFaxIdx.assignTypes2,
                    lastResultTypeOid2,
                    lastResultValueOid,
                    ndev.snmpDebug);

            // Try with NotFound Types
            if ((pCtr.scannerFax == -99999) && (ddef.oidScannerFaxIdx.assignNotFoundTypes != null)) {
                // The retry reads the rows already walked above, so it costs no network request.
                pCtr.scannerFax = buildResultSum(resultType,
                        resultType2,
                        resultValue,
                        ddef.oidScannerFaxIdx.assignNotFoundTypes,
                        ddef.oidScannerFaxIdx.assignTypes2,
                        lastResultTypeOid2,
                        lastResultValueOid,
                        ndev.snmpDebug);
            }
        }

        // Scanner-Other
        if (ddef.oidScannerOtherIdx != null) {
            // Type
            snmpRequest.resetOIDs();
            // Scanner-other is the last block; its type walk is made only when the column differs
            // from the one last cached by the earlier scan blocks.
            String oidType = ddef.oidScannerOtherIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidScannerOtherIdx.typeCol));
            if (!lastResultTypeOid.equals(snmpRequest.getOIDNumber(oidType))) {
                snmpRequest.addOID(oidType);
                resultType = snmpAPI.snmpWalk(snmpRequest);
            }

            // Type 2
            if (ddef.oidScannerOtherIdx.typeCol2 > 0) {
                // Second flag column for scanner-other when typeCol2 is positive.
                snmpRequest.resetOIDs();
                String oidType2 = ddef.oidScannerOtherIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidScannerOtherIdx.typeCol2));
                if (!lastResultTypeOid2.equals(snmpRequest.getOIDNumber(oidType2))) {
                    lastResultTypeOid2 = snmpRequest.addOID(oidType2);
                    resultType2 = snmpAPI.snmpWalk(snmpRequest);
                }
            }

            // Value
            snmpRequest.resetOIDs();
            // Value column for scanner-other; the result goes to pCtr.scannerOther.
            String oidValue = ddef.oidScannerOtherIdx.oid.replace(".*", "").replace(".?", "." + String.valueOf(ddef.oidScannerOtherIdx.valCol));
            if (!lastResultValueOid.equals(snmpRequest.getOIDNumber(oidValue))) {
                lastResultValueOid = snmpRequest.addOID(oidValue);
                resultValue = snmpAPI.snmpWalk(snmpRequest);
            }

            // First attempt for scanner-other; a device yielding no matching rows gets -99999
            // here.
            pCtr.scannerOther = buildResultSum(resultType,
                    resultType2,
                    resultValue,
                    ddef.oidScannerOtherIdx.assignTypes,
                    ddef.oidScannerOtherIdx.assignTypes2,
                    lastResultTypeOid2,
                    lastResultValueOid,
                    ndev.snmpDebug);

            // Same fallback as the other scan counters. It runs only when the first sum found
            // nothing and assignNotFoundTypes is set.
            if ((pCtr.scannerOther == -99999) && (ddef.oidScannerOtherIdx.assignNotFoundTypes != null)) {
                // Try with NotFound Types
                pCtr.scannerOther = buildResultSum(resultType,
                        resultType2,
                        resultValue,
                        ddef.oidScannerOtherIdx.assignNotFoundTypes,
                        ddef.oidScannerOtherIdx.assignTypes2,
                        lastResultTypeOid2,
                        lastResultValueOid,
                        ndev.snmpDebug);

            }

        }
    }

}
