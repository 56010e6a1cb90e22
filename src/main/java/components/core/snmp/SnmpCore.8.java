package components.core.snmp;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.device.NetworkDevice;
import components.core.device.OutputTray;
import components.core.device.PrintCounter;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.CapacityUnitTypes;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeliveryOrientationTypes;
import components.core.device.enums.MediaUnitTypes;
import components.core.device.enums.StackingOrderTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.manager.ConfigManager;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnmpCore {
  /**
   * Implementation class for logging component messages
   */
  private Logger snmpLog = null;

  /**
   * SnmpAPI for SNMP requests
   */
  private SnmpAPI snmpAPI;

  /**
   * Pattern to search index (last number) of an OID
   */
  private Pattern indexPattern = Pattern.compile("^.*\\.(.*$)");

  /**
   * Get information about available OutputTrays from a device (network connection via SNMP)
   * 
   * @param device Device
   * @param snmpRequest snmpRequest for snmp commands (created, if null)
   * @return result
   * @throws UnknownHostException UnknownHostException
   * @throws SnmpException SnmpException
   * @throws Exception Exception
   */
  public boolean getDeviceOutputTrays(NetworkDevice device, SnmpRequest snmpRequest) throws UnknownHostException, SnmpException,
      Exception {
    boolean requestCreated = false;
    boolean result = true;

    snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
    if (device.snmpDebug) {
      snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
    }

    try {
      // The lock is taken before the session is created, so waiting callers also wait on the
      // connection setup.
      device.getWriteLock(snmpLog);

      if (snmpRequest == null) {
        snmpRequest = getNewRequest(device);
        requestCreated = true;
      }

      // get definitions
      DeviceDefinition deviceDefinition =
          DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

      // get available OutputTrays (walk - variable amount OIDs)
      snmpRequest.resetOIDs();
      // The "?" placeholder becomes the main device index and a trailing ".*" is dropped so the
      // walk starts at the table column itself. Example: a template ending ".?.*" with index 1
      // becomes the column OID ending ".1".
      snmpRequest.addOID(deviceDefinition.oidOutputTrayType.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*", ""));

      SnmpPDU pdu;
      Matcher m;
      OutputTray outputTray;
      SnmpResult snmpResult = snmpAPI.snmpWalk(snmpRequest);
      for (Iterator i = snmpResult.getResultList().values().iterator(); i.hasNext();) {
        outputTray = new OutputTray();
        outputTray.updateTimestamp();
        outputTray.deviceId = device.deviceId;

        pdu = (SnmpPDU) i.next();

        // get and set index
        m = indexPattern.matcher(pdu.getOidNumber());
        // find() runs before group(1) is read, since group() throws IllegalStateException without
        // a prior match. The pattern is greedy up to the last dot, so an OID ending ".3.1.5"
        // yields index "5"; an OID with no dot leaves no match and group(1) throws, aborting the
        // whole call.
        m.find();

        outputTray.trayTyp = pdu.getValueAsInt();
        // Integer.parseInt throws NumberFormatException on a non-numeric suffix, so a tray index
        // is never -1 from parsing alone unless the OID ends in "-1"; the -1 check below mainly
        // guards the tray type.
        outputTray.trayIndex = Integer.parseInt(m.group(1));

        // got valid OutputTray info, add to list, otherwise create error
        if (outputTray.trayTyp != -1 && outputTray.trayIndex != -1) {
          // addReplace keeps one entry per tray, so a repeated walk updates existing trays instead
          // of duplicating them; the detail loop below iterates this same collection, including
          // trays from earlier calls.
          device.printDevice.outputTrays.addReplace(outputTray);
          // The walk clears and sets the InputTrays flag, not the OutputTrays flag; the
          // OutputTrays flag is cleared unconditionally after the detail loop.
          device.trackingWarningFlags &= ~TrackingWarningFlags.InputTrays.getValue(); // clear flag
        } else {
          snmpLog.warning(String.format("Unable to receive OutputTrays for Device: %s/%s - %s/%s", device.name, device.ipAddress, device.manufacturer, device.model));
          device.trackingWarningFlags |= TrackingWarningFlags.InputTrays.getValue(); // set flag
          // result only ever goes from true to false, so one invalid walk entry makes the whole
          // call report failure even if other trays were added.
          result &= false;
        }
      }

      // get additional OutputTray information (get - fixed amount OIDs)
      for (OutputTray outputTrayItem : (Iterable<OutputTray>) device.printDevice.outputTrays) {
        // Each tray gets a fresh OID list; without the reset the previous tray's OIDs would be
        // requested again and the keys would mix.
        snmpRequest.resetOIDs();

        // add OIDs, replacing defaults ? and *
        String key0 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayDescription.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));
        String key1 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayName.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*",
                String.valueOf(outputTrayItem.trayIndex)));
        String key2 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayCapacityUnit.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));
        String key3 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayDeliveryOrientation.replace("?", String.valueOf(device.mainDeviceIndex))
                .replace("*", String.valueOf(outputTrayItem.trayIndex)));
        String key4 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayStackingOrder.replace("?", String.valueOf(device.mainDeviceIndex))
                .replace("*", String.valueOf(outputTrayItem.trayIndex)));
        String key5 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayMaxLevel.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));
        String key6 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayVendorName.replace("?", String.valueOf(device.mainDeviceIndex))
                .replace("*", String.valueOf(outputTrayItem.trayIndex)));
        String key7 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayModel.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*",
                String.valueOf(outputTrayItem.trayIndex)));
        String key8 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayVersion.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));
        String key9 =
            snmpRequest.addOID(deviceDefinition.oidOutputTraySerialNo.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));
        String key10 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayDimUnit.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));
        String key11 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayDimMaxX.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));
        String key12 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayDimMaxY.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));
        String key13 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayDimMinX.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));
        String key14 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayDimMinY.replace("?", String.valueOf(device.mainDeviceIndex)).replace(
                "*", String.valueOf(outputTrayItem.trayIndex)));

        // make request
        SnmpResult snmpGetResult = snmpAPI.snmpGet(snmpRequest);

        // parse result and add to OutputTray

        // OID results
        if (snmpGetResult.getResultList().containsKey(key0)) {
          outputTrayItem.trayDesc = StringUtils.cleanMibString(((SnmpPDU) snmpGetResult.getResultList().get(key0)).getValue());
        }

        if (snmpGetResult.getResultList().containsKey(key1)) {
          outputTrayItem.trayName = StringUtils.cleanMibString(((SnmpPDU) snmpGetResult.getResultList().get(key1)).getValue());
        }

        if (snmpGetResult.getResultList().containsKey(key2)) {
          // Every value is optional: a key missing from the result leaves the tray's previous
          // value untouched rather than resetting it.
          int val = ((SnmpPDU) snmpGetResult.getResultList().get(key2)).getValueAsInt(-1);
          // get(-1) is looked up when the value is not an integer; unlike the dimension unit below
          // there is no null check here, so an unknown code that maps to null would throw and end
          // the whole call.
          outputTrayItem.trayCapacityUnitType = CapacityUnitTypes.get(val).getValue();
        }

        if (snmpGetResult.getResultList().containsKey(key3)) {
          int val = ((SnmpPDU) snmpGetResult.getResultList().get(key3)).getValueAsInt(-1);
          outputTrayItem.trayDeliveryOrientation = DeliveryOrientationTypes.get(val).getValue();
        }

        if (snmpGetResult.getResultList().containsKey(key4)) {
          int val = ((SnmpPDU) snmpGetResult.getResultList().get(key4)).getValueAsInt(-1);
          outputTrayItem.trayStackingOrder = StackingOrderTypes.get(val).getValue();
        }

        if (snmpGetResult.getResultList().containsKey(key5)) {
          outputTrayItem.trayMaxLevel = ((SnmpPDU) snmpGetResult.getResultList().get(key5)).getValueAsInt();
        }

        if (snmpGetResult.getResultList().containsKey(key6)) {
          outputTrayItem.trayVendorName = StringUtils.cleanMibString(((SnmpPDU) snmpGetResult.getResultList().get(key6)).getValue());
        }

        if (snmpGetResult.getResultList().containsKey(key7)) {
          outputTrayItem.trayModel = StringUtils.cleanMibString(((SnmpPDU) snmpGetResult.getResultList().get(key7)).getValue());
        }

        if (snmpGetResult.getResultList().containsKey(key8)) {
          outputTrayItem.trayVersion = StringUtils.cleanMibString(((SnmpPDU) snmpGetResult.getResultList().get(key8)).getValue());
        }

        if (snmpGetResult.getResultList().containsKey(key9)) {
          outputTrayItem.traySerialNo = StringUtils.cleanMibString(((SnmpPDU) snmpGetResult.getResultList().get(key9)).getValue());
        }

        if (snmpGetResult.getResultList().containsKey(key10)) {
          int val = ((SnmpPDU) snmpGetResult.getResultList().get(key10)).getValueAsInt(-1);
          // An unmapped unit code leaves the previous dimension unit in place.
          MediaUnitTypes type = MediaUnitTypes.get(val);
          if (type != null) {
            outputTrayItem.trayDimensionUnitType = type.getValue();
          }
        }

        if (snmpGetResult.getResultList().containsKey(key11)) {
          outputTrayItem.trayDimMaxX = ((SnmpPDU) snmpGetResult.getResultList().get(key11)).getValueAsInt();
        }

        if (snmpGetResult.getResultList().containsKey(key12)) {
          outputTrayItem.trayDimMaxY = ((SnmpPDU) snmpGetResult.getResultList().get(key12)).getValueAsInt();
        }

        if (snmpGetResult.getResultList().containsKey(key13)) {
          outputTrayItem.trayDimMinX = ((SnmpPDU) snmpGetResult.getResultList().get(key13)).getValueAsInt();
        }

        if (snmpGetResult.getResultList().containsKey(key14)) {
          outputTrayItem.trayDimMinY = ((SnmpPDU) snmpGetResult.getResultList().get(key14)).getValueAsInt();
        }

        outputTrayItem.updateTimestamp();
      }

      // Reached only when no exception occurs, even if some walk entries were invalid.
      device.trackingWarningFlags &= ~TrackingWarningFlags.OutputTrays.getValue(); // clear flag
    } finally {
      // Only a session this method opened is closed; a request passed in by the caller stays open
      // for its further use.
      if (snmpRequest != null && requestCreated)
        snmpRequest.closeSession();

      // The write lock is released in finally so an SNMP exception never leaves the device locked;
      // the lock is held for all network round trips of the call.
      device.releaseWriteLock(snmpLog);
    }

    return result;
  }

  /**
   * Get current levels of OutputTrays of a device (network connection via SNMP)
   * 
   * @param device Device
   * @param snmpRequest snmpRequest for snmp commands (created, if null)
   * @return result
   * @throws UnknownHostException UnknownHostException
   * @throws SnmpException SnmpException
   * @throws Exception Exception
   */
  public boolean getDeviceOutputTraysLevels(NetworkDevice device, SnmpRequest snmpRequest) throws UnknownHostException, SnmpException,
      Exception {
    boolean requestCreated = false;
    boolean result = true;

    snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
    if (device.snmpDebug) {
      snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
    }

    try {
      device.getWriteLock(snmpLog);

      if (snmpRequest == null) {
        snmpRequest = getNewRequest(device);
        requestCreated = true;
      }

      // get definitions
      DeviceDefinition deviceDefinition =
          DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

      // get additional OutputTray information (get - fixed amount OIDs)
      for (OutputTray outputTrayItem : (Iterable<OutputTray>) device.printDevice.outputTrays) {

        // Reset per tray for the same reason as in getDeviceOutputTrays; this method only
        // refreshes trays already known to the device and does nothing when the list is empty.
        snmpRequest.resetOIDs();

        // add OIDs, replacing defaults ? and *
        String key0 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayLevel.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*",
                String.valueOf(outputTrayItem.trayIndex)));
        String key1 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayStatus.replace("?", String.valueOf(device.mainDeviceIndex)).replace("*",
                String.valueOf(outputTrayItem.trayIndex)));
        String key2 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayDeliveryOrientation.replace("?", String.valueOf(device.mainDeviceIndex))
                .replace("*", String.valueOf(outputTrayItem.trayIndex)));
        String key3 =
            snmpRequest.addOID(deviceDefinition.oidOutputTrayStackingOrder.replace("?", String.valueOf(device.mainDeviceIndex))
                .replace("*", String.valueOf(outputTrayItem.trayIndex)));

        // make request
        SnmpResult snmpGetResult = snmpAPI.snmpGet(snmpRequest);

        // parse result and add to OutputTray
        if (snmpGetResult.getResultList().containsKey(key0)) {
          // A missing level keeps the old value, and calcTrayLevel below still runs on it.
          outputTrayItem.trayLevel = ((SnmpPDU) snmpGetResult.getResultList().get(key0)).getValueAsInt();
        }

        if (snmpGetResult.getResultList().containsKey(key1)) {
          outputTrayItem.trayStatus = ((SnmpPDU) snmpGetResult.getResultList().get(key1)).getValueAsInt();
        }

        if (snmpGetResult.getResultList().containsKey(key2)) {
          int val = ((SnmpPDU) snmpGetResult.getResultList().get(key2)).getValueAsInt(-1);
          outputTrayItem.trayDeliveryOrientation = DeliveryOrientationTypes.get(val).getValue();
        }

        if (snmpGetResult.getResultList().containsKey(key3)) {
          int val = ((SnmpPDU) snmpGetResult.getResultList().get(key3)).getValueAsInt(-1);
          outputTrayItem.trayStackingOrder = StackingOrderTypes.get(val).getValue();
        }

        // save level percentage
        outputTrayItem.calcTrayLevel();

        // update last level update
        device.printDevice.lastOutputTrayLevelUpdate = new Timestamp(new Date().getTime());

        // update record timestamp
        outputTrayItem.recordTimestamp = new Timestamp(new Date().getTime());
      }

      // result is never changed in this method, so it returns true unless an exception is thrown.
      device.trackingWarningFlags &= ~TrackingWarningFlags.OutputTrayLevels.getValue(); // clear flag
    } finally {
      if (snmpRequest != null && requestCreated)
        snmpRequest.closeSession();

      device.releaseWriteLock(snmpLog);
    }

    return result;
  }

  /**
   * Get print counters of a device using a counter pointer
   * 
   * @param device Device
   * @param snmpRequest SnmpRequest to use
   * @param deviceDefinition deviceDefinition to use
   * @return result
   * @throws UnknownHostException UnknownHostException
   * @throws SnmpException SnmpException
   * @throws Exception Exception
   */
  public boolean getDevicePrintCountersFromPointer(NetworkDevice device, SnmpRequest snmpRequest, DeviceDefinition deviceDefinition)
      throws UnknownHostException, SnmpException, Exception {
    boolean result = true;

    snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

    String hex = "";

    // prepare oids (hex value and single counters)
    String oidPointer = deviceDefinition.oidCounterPointer.replace("?", String.valueOf(device.mainDeviceIndex));
    // The life count OIDs are registered on the same request before the pointer OID, so one
    // snmpGet fetches both; the caller's request is used as given, with no reset and no session
    // handling here.
    OidRequestList oidList = new OidRequestList(device, snmpRequest, deviceDefinition.oidPrtLifeCount.replace("?",
        String.valueOf(device.mainDeviceIndex)));
    String key0 = snmpRequest.addOID(oidPointer);

    // make snmp request
    SnmpResult snmpResult = snmpAPI.snmpGet(snmpRequest);

    // parse result
    PrintCounter counter = new PrintCounter();
    counter.deviceId = device.deviceId;
    counter.counterType = CounterTypes.ReadOut.getValue(); // counter is read out from device data
    oidList.fillResults(snmpResult);
    // lifeCount comes from the OID list and is set even when the pointer value is missing.
    counter.lifeCount = oidList.calcResult();

    if (snmpResult.getResultList().containsKey(key0)) {
      hex = ((SnmpPDU) snmpResult.getResultList().get(key0)).getHexString();

      // split into each hex list element
      String[] hexArray = hex.split("(?<=\\G.{2})");

      // read each configured counter from the pointer value
      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPrinterMono))
        counter.printerMono = getPointerValueBrother(hexArray, deviceDefinition.oidPrinterMono, 1);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPrinterColor))
        counter.printerColor = getPointerValueBrother(hexArray, deviceDefinition.oidPrinterColor, 1);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidCopierMono))
        counter.copierMono = getPointerValueBrother(hexArray, deviceDefinition.oidCopierMono, 1);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidCopierColor))
        counter.copierColor = getPointerValueBrother(hexArray, deviceDefinition.oidCopierColor, 1);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidFaxMono))
        counter.faxMono = getPointerValueBrother(hexArray, deviceDefinition.oidFaxMono, 1);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidFaxColor))
        counter.faxColor = getPointerValueBrother(hexArray, deviceDefinition.oidFaxColor, 1);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPagesMonoA4))
        counter.pagesMonoA4 = getPointerValueBrother(hexArray, deviceDefinition.oidPagesMonoA4, 1);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPagesColorA4))
        counter.pagesColorA4 = getPointerValueBrother(hexArray, deviceDefinition.oidPagesColorA4, 1);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPagesMonoA3))
        counter.pagesMonoA3 = getPointerValueBrother(hexArray, deviceDefinition.oidPagesMonoA3, 1);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPagesColorA3))
        counter.pagesColorA3 = getPointerValueBrother(hexArray, deviceDefinition.oidPagesColorA3, 1);
    }

    // update dates and timestamp and calculate totals
    counter.updateCounterDate();
    counter.updateCheckDate();
    counter.updateTimestamp();
    // Totals depend on the counters read above, so this must run after all fields are set.
    counter.calculateTotals(deviceDefinition);

    try {
      // The lock is taken only for the update of the device, after the network request, so SNMP
      // time does not block other users of the device.
      device.getWriteLock(snmpLog);

      // add counter
      device.printDevice.counters.addMaxCounter(counter);

      // A total of zero counts as a failed read, since any device in use has printed at least one
      // page.
      if (counter.total > 0) {
        device.trackingWarningFlags &= ~TrackingWarningFlags.Counters.getValue(); // clear flag
      } else {
        snmpLog.warning(String.format("Unable to receive Counters for Device: %s/%s - %s/%s", device.name, device.ipAddress, device.manufacturer, device.model));

        device.trackingWarningFlags |= TrackingWarningFlags.Counters.getValue(); // set flag
        // The counter is still stored via addMaxCounter even when its total is zero, and
        // lastCounterUpdate is set in both cases.
        result &= false;
      }

      // update last counter update
      device.printDevice.lastCounterUpdate = new Timestamp(new Date().getTime());
    } finally {
      device.releaseWriteLock(snmpLog);
    }

    return result;
  }

}
