package components.core.snmp;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.definition.CustomTonerLevel;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.TonerUnitTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnmpCore {
  /** Snmp log */
  private Logger snmpLog           = null;
  /** Snmp API */
  private SnmpAPI snmpAPI;

  //Pattern with rightmost group in regex. used for oid paths
  private Pattern indexPattern = Pattern.compile("^.*\\.(.*$)");

  /**
   * Get toners for a device by snmp
   *
   * @param device
   *          NetworkDevice object with device information
   * @param snmpRequest
   *          SnmpRequest object
   * @return true=data was retrieved, false=no data retrieved
   * @throws UnknownHostException
   * @throws SnmpException
   */
  public boolean getDeviceToners(NetworkDevice device, SnmpRequest snmpRequest) throws UnknownHostException, SnmpException, Exception
  {
    int freeSnmpObject=0;
    boolean result = true;
    String oid = "";
    String oidRes = "";
    Toner newToner;
    SnmpResult snmpRes = null;
    CustomTonerLevel tonerLevelDef = null;

    snmpLog.fine("Executing "+TraceUtils.getMethodName(0)+" for Device: "+device.ipAddress);
    if (device.snmpDebug)snmpLog.info("Executing "+TraceUtils.getMethodName(0)+" for Device: "+device.ipAddress);
    try
    {
      // Everything below mutates the device and its toner list, so the write lock is held for the
      // whole method and released only in the finally block, including on the early returns.
      device.getWriteLock(snmpLog);
      // If configured in agent configuration file, check if door is open, if yes then skip tonerlevel processing
      if (ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover() && device.hasDoorOpen())
      {
        snmpLog.info("Skipping getDeviceToners for device: "+device.getDeviceLogShort()+" Device has open cover/door.");
        // The cover-open flag is set before returning false so the skip is visible in tracking.
        // The else branch clears it on the next poll where the cover is closed.
        device.trackingWarningFlags |= TrackingWarningFlags.CoverOpenNoSupplies.getValue();
        return false;
      }
      else
      {
        device.trackingWarningFlags &= ~TrackingWarningFlags.CoverOpenNoSupplies.getValue();
      }

      if (snmpRequest==null)
      {
        snmpRequest = getNewRequest(device);
        // Marks that this method opened the session itself. Only then is it closed in finally, so
        // a caller-supplied request stays open for the caller.
        freeSnmpObject=1;
      }
      DeviceDefinition devDef = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

      // scanners have no toners
      if (devDef.isScanner())
      {
        device.trackingWarningFlags &= ~TrackingWarningFlags.Toners.getValue();
        // Scanners return true with the toner warning cleared, and no session is opened by the
        // force-update or walk steps.
        return true;
      }

      // Trigger a toner update on devices that define an oid for it
      snmpRequest.resetOIDs();
      if (!StringUtils.isNullOrEmpty(devDef.oidForceTonerUpdate))
      {
        oidRes = snmpRequest.addOID(devDef.oidForceTonerUpdate);
        snmpAPI.snmpWalk(snmpRequest);
        // Gives the device a second to refresh its supply values after the force-update OID is
        // queried, before the toner table is read.
        Thread.sleep(1000);
      }

      // Removes Wildcard from device query
      oid = devDef.oidTonerTyp.replace("?",String.valueOf(device.mainDeviceIndex)).replace(".*","");
      snmpRequest.resetOIDs();
      oidRes = snmpRequest.addOID(oid);
      snmpRes = snmpAPI.snmpWalk(snmpRequest);
      snmpLog.fine("Device: "+device.ipAddress+" -> TonerType Oid request: "+oid+" returned "+snmpRes.getResultList().size()+" entries");

      // Try to get toner types instance by instance if we did not succeed
      if (snmpRes.getResultList().size()==0)
      {
        snmpRequest.resetOIDs();
        for (int toneridx=1; toneridx<=20; toneridx++)
        {
          // Fallback for agents that reject a walk: the "*" wildcard is replaced by 1..20, so
          // toner indexes above 20 are never found on this path.
          oid = devDef.oidTonerTyp.replace("?",String.valueOf(device.mainDeviceIndex)).replace("*",String.valueOf(toneridx));
          oidRes = snmpRequest.addOID(oid);
        }
        snmpRes = snmpAPI.snmpGet(snmpRequest);
      }

      int countToners = 0;
      for (SnmpPDU pdu : (Collection<SnmpPDU>) (Collection) snmpRes.getResultList().values())
      {
        countToners++;
        TonerTypes tonertype = TonerTypes.get(pdu.getValueAsInt());
        newToner = new Toner(device, ConfigManager.getCurrentConfig().getAgentId()); // create device toner from snmp data
        // define base values to find device toner
        newToner.deviceId = device.deviceId;
        newToner.tonerType = tonertype.getValue();

        //extract index number from oid
        Matcher matcher = indexPattern.matcher(pdu.getOidNumber());
        matcher.find();
        // The index is the last dotted component of the returned OID, e.g.
        // "1.3.6.1.2.1.43.11.1.1.5.1.3" gives 3. A non-numeric tail throws NumberFormatException
        // and aborts the whole call, unlocking in finally.
        newToner.tonerIndex = Integer.parseInt(matcher.group(1));

        snmpLog.fine("Device: "+device.ipAddress+" -> TonerType entry: "+countToners+" is of type:"+tonertype.getName());
        if (newToner.tonerType==-1 || newToner.tonerIndex==-1) continue; // index or type not valid -> skip

        // Toners are matched by SNMP table index rather than created anew each poll, so an
        // existing entry keeps its level history, serial number and color and only its type is
        // updated here.
        Toner tmpToner = device.printDevice.toners.getByIndex(newToner.tonerIndex);
        // toner type not found? new toner
        if (tmpToner == null)
        {
          device.printDevice.toners.add(newToner);
        }
        else
        {
          if (newToner.tonerType != tmpToner.tonerType) tmpToner.tonerType=newToner.tonerType;
        }
      } // end snmpRes result loop

      // Check if this was successfull, if not, log and flag it
      if (device.printDevice.toners.size()==0 ||
          device.printDevice.toners.getByTypeSet(Toner.coloredTonerSet).size()<device.printDevice.numberOfProcessColors+device.printDevice.numberOfSpotColors)
      {
        snmpLog.warning(String.format("Unable to receive Toners for Device: %s/%s - %s/%s"
            , device.name , device.ipAddress, device.manufacturer, device.model));
        device.trackingWarningFlags = device.trackingWarningFlags | TrackingWarningFlags.Toners.getValue();
        // result stays false for the rest of the call, which also keeps lastTonerUpdate from being
        // refreshed at the end.
        result &= false;
      }
      else
      {
        device.trackingWarningFlags &= ~TrackingWarningFlags.Toners.getValue();
      }

      // Add toners that are only defined as custom toner levels
      for (CustomTonerLevel tonerLevel : devDef.customTonerLevels)
      {
        // Custom levels without a numeric tonerIndex are matched by color later on and cannot
        // create a toner here.
        if (StringUtils.isNullOrEmpty(tonerLevel.tonerIndex)) continue;
        if (device.printDevice.toners.getByIndex(Integer.parseInt(tonerLevel.tonerIndex)) == null)
        {
          newToner = new Toner(device, ConfigManager.getCurrentConfig().getAgentId());
          newToner.deviceId = device.deviceId;
          newToner.tonerIndex = Integer.parseInt(tonerLevel.tonerIndex);
          if (!StringUtils.isNullOrEmpty(tonerLevel.tonerTyp)) newToner.tonerType = Integer.parseInt(tonerLevel.tonerTyp);
          device.printDevice.toners.add(newToner);
        }
      }

      //Clear Handler HashMap
      AgentManager.getInstance().getAgentHandlerHolder(ConfigManager.getCurrentConfig().getAgentId()).clearStoreHandler();

      // fill TonerColor Data
      for (Toner toner : (Iterable<Toner>) device.printDevice.toners)
      {
        // A custom level keyed by index overrides the device definition's OIDs. If none matches, a
        // color-keyed one is looked up further down, once the color is known.
        tonerLevelDef = devDef.getCustomTonerLevel(toner.tonerIndex);

        // find color index
        snmpRequest.resetOIDs();
        oid = devDef.oidTonerColorIndex.replace("?","" + device.mainDeviceIndex).replace("*",String.valueOf(toner.tonerIndex));
        if (tonerLevelDef!=null)
        {
          //use configured oidcolorindex
          if (!StringUtils.isNullOrEmpty(tonerLevelDef.oidTonerColorIndex))
          {
            oid = tonerLevelDef.oidTonerColorIndex.replace("?","" + device.mainDeviceIndex);
          }
          //or use configured color index
          else if (!StringUtils.isNullOrEmpty(tonerLevelDef.tonerColorIndex))
          {
            // An empty oid means a static value came from the definition, so no SNMP query is sent
            // for this attribute.
            oid = "";
            toner.colorIndex = Integer.parseInt(tonerLevelDef.tonerColorIndex);
          }
        }
        if (!StringUtils.isNullOrEmpty(oid))
        {
          oidRes = snmpRequest.addOID(oid);
          snmpRes = snmpAPI.snmpGet(snmpRequest);
          if (snmpRes.getResultList().containsKey(oidRes)) toner.colorIndex = ((SnmpPDU) snmpRes.getResultList().get(oidRes)).getValueAsInt();
        }

        if (toner.isColoredSupply()) //normal colored supply
        {
          // -99999, -1 and 0 are all treated as no color index and mapped to 1, so the color
          // lookup still queries the first color entry.
          if (toner.colorIndex==-99999 || toner.colorIndex==-1 || toner.colorIndex==0) toner.colorIndex = 1;

          // find color, if color index known
          snmpRequest.resetOIDs();
          oid = devDef.oidTonerColor.replace("?","" + device.mainDeviceIndex).replace("*",String.valueOf(toner.colorIndex));
          if (tonerLevelDef!=null)
          {
            //use configured oid
            if (!StringUtils.isNullOrEmpty(tonerLevelDef.oidTonerColor))
            {
              oid = tonerLevelDef.oidTonerColor.replace("?","" + device.mainDeviceIndex);
            }
            //use configured static color from device definition
            else if (!StringUtils.isNullOrEmpty(tonerLevelDef.tonerColor))
            {
              oid = "";
              toner.tonerColor=TonerColors.get(tonerLevelDef.tonerColor).getValue();
              if (!StringUtils.isNullOrEmpty(tonerLevelDef.isColorant) && tonerLevelDef.isColorant.equalsIgnoreCase("true")) toner.isColorant = true;
            }
          }
          if (!StringUtils.isNullOrEmpty(oid))
          {
            oidRes = snmpRequest.addOID(oid);
            snmpRes = snmpAPI.snmpGet(snmpRequest);
            if (snmpRes.getResultList().containsKey(oidRes))
            {
              String resColor = ((SnmpPDU) snmpRes.getResultList().get(oidRes)).getValue().trim().toLowerCase();
              snmpLog.fine("Received SupplyColor: "+resColor+" for Device: "+device.ipAddress+" SupplyIndex: "+toner.tonerIndex);
              if (device.snmpDebug) snmpLog.info("Received SupplyColor: "+resColor+" for Device: "+device.ipAddress+" ColorIndex: "+toner.colorIndex);
              // An empty color string means black, while a non-empty but unrecognised one is
              // mapped to black just below.
              if (resColor.equals("")) toner.tonerColor = TonerColors.black.getValue(); else toner.tonerColor = TonerColors.getFromText(resColor).getValue();
            }
            else toner.tonerColor = TonerColors.black.getValue(); // no color received, so assume black toner
          }
          if (toner.tonerColor == TonerColors.unknownColor.getValue()) toner.tonerColor= TonerColors.black.getValue();
          toner.isColorant  = true;
        }
        // additional color supply without color, use indexed color
        else if (toner.colorIndex>0) // monochrome toner but indexed color supply
        {
          toner.isColorant = false;
          snmpRequest.resetOIDs();
          oid = devDef.oidTonerColor.replace("?","" + device.mainDeviceIndex).replace("*",String.valueOf(toner.colorIndex));
          if (tonerLevelDef!=null)
          {
            //use configured oid
            if (!StringUtils.isNullOrEmpty(tonerLevelDef.oidTonerColor))
            {
              oid = tonerLevelDef.oidTonerColor.replace("?","" + device.mainDeviceIndex);
            }
            //use configured static color from device definition
            else if (!StringUtils.isNullOrEmpty(tonerLevelDef.tonerColor))
            {
              oid = "";
              toner.tonerColor=TonerColors.get(tonerLevelDef.tonerColor).getValue();
            }
          }
          if (!StringUtils.isNullOrEmpty(oid))
          {
            oidRes = snmpRequest.addOID(oid);
            snmpRes = snmpAPI.snmpGet(snmpRequest);
            if (snmpRes.getResultList().containsKey(oidRes))
            {
              String resColor = ((SnmpPDU) snmpRes.getResultList().get(oidRes)).getValue().trim().toLowerCase();
              snmpLog.fine("Received SupplyColor: "+resColor+" for Device: "+device.ipAddress+" SupplyIndex: "+toner.tonerIndex);
              if (device.snmpDebug) snmpLog.info("Received SupplyColor: "+resColor+" for Device: "+device.ipAddress+" ColorIndex: "+toner.colorIndex);
              toner.tonerColor = TonerColors.getFromText(resColor).getValue();
            }
          }
        }
        else
        {
          toner.isColorant = false;
        }

        snmpRequest.resetOIDs();
        //Default oids from the device definition
        String oidDescription = devDef.oidTonerDescription.replace("?","" + device.mainDeviceIndex).replace("*",String.valueOf(toner.tonerIndex));
        String oidFillingType = devDef.oidTonerFillingType.replace("?","" + device.mainDeviceIndex).replace("*",String.valueOf(toner.tonerIndex));
        String oidTonerUnitType = devDef.oidTonerSupplyUnit.replace("?","" + device.mainDeviceIndex).replace("*",String.valueOf(toner.tonerIndex));
        String oidTonerTyp = "";
        String oidTonerSerial="";
        String oidTonerMaxLevel = devDef.oidTonerMaxLevel.replace("?","" + device.mainDeviceIndex).replace("*",String.valueOf(toner.tonerIndex));

        if (!StringUtils.isNullOrEmpty(devDef.oidTonerSerial))
        {
          oidTonerSerial = devDef.oidTonerSerial.replace("?","" + device.mainDeviceIndex).replace("*",String.valueOf(toner.tonerIndex));
          // Serial numbers are dropped for every non-colored Lexmark supply, before any custom
          // serial OID can set one again.
          if (device.isManufacturer("lexmark") || devDef.isLexmarkBrand())
          {
            //Lexmark: no serial number for non colored supplies
            if (!Toner.coloredTonerSet.contains(TonerTypes.get(toner.tonerType)))
            {
              oidTonerSerial = "";
              toner.tonerSerialNo = "";
            }
          }
        }


        // A color-keyed custom level is only found once tonerColor is set above, so this lookup
        // must stay after the color steps.
        if (tonerLevelDef==null)
        {
          TonerColors tcolor = TonerColors.get(toner.tonerColor);
          if (tcolor!=null)
          {
            tonerLevelDef = devDef.getCustomTonerLevel(tcolor.getName());
          }
        }

        if (tonerLevelDef!=null)
        {
          if (!StringUtils.isNullOrEmpty(tonerLevelDef.oidTonerDescription))
          {
            oidDescription = tonerLevelDef.oidTonerDescription.replace("?","" + device.mainDeviceIndex);
          }
          else if (!StringUtils.isNullOrEmpty(tonerLevelDef.tonerDescription)) // or use tonertext from device definition directly
          {
            oidDescription ="";
            toner.tonerDescription = tonerLevelDef.tonerDescription;
          }

          if (!StringUtils.isNullOrEmpty(tonerLevelDef.oidTonerFillingType))
          {
            oidFillingType = tonerLevelDef.oidTonerFillingType.replace("?","" + device.mainDeviceIndex);
          }
          else if (!StringUtils.isNullOrEmpty(tonerLevelDef.tonerFillingType))
          {
            oidFillingType ="";
            toner.tonerFillingType=FillingTypes.get(Integer.parseInt(tonerLevelDef.tonerFillingType)).getValue();
          }

          if (!StringUtils.isNullOrEmpty(tonerLevelDef.oidTonerSupplyUnit))
          {
            oidTonerUnitType = tonerLevelDef.oidTonerSupplyUnit.replace("?","" + device.mainDeviceIndex);
          }
          else if (!StringUtils.isNullOrEmpty(tonerLevelDef.tonerSupplyUnit))
          {
            oidTonerUnitType ="";
            toner.tonerUnitType=TonerUnitTypes.get(Integer.parseInt(tonerLevelDef.tonerSupplyUnit)).getValue();
          }

          if (!StringUtils.isNullOrEmpty(tonerLevelDef.oidTonerTyp))
          {
            oidTonerTyp = tonerLevelDef.oidTonerTyp.replace("?","" + device.mainDeviceIndex);
          }
          else if (!StringUtils.isNullOrEmpty(tonerLevelDef.tonerTyp))
          {
            oidTonerTyp ="";
            toner.tonerType=TonerTypes.get(Integer.parseInt(tonerLevelDef.tonerTyp)).getValue();
          }

          if (!StringUtils.isNullOrEmpty(tonerLevelDef.oidTonerSerial))
          {
            // Unlike the other custom OIDs, the serial OID also gets the toner index substituted
            // for "*".
            oidTonerSerial = tonerLevelDef.oidTonerSerial.replace("?","" + device.mainDeviceIndex).replace("*",String.valueOf(toner.tonerIndex));
          }

          if (!StringUtils.isNullOrEmpty(tonerLevelDef.oidTonerMaxLevel))
          {
            oidTonerMaxLevel = tonerLevelDef.oidTonerMaxLevel.replace("?","" + device.mainDeviceIndex);
          }
          else if (!StringUtils.isNullOrEmpty(tonerLevelDef.tonerMaxLevel))
          {
            oidTonerMaxLevel = "";
            toner.tonerMaxLevel = Integer.parseInt(tonerLevelDef.tonerMaxLevel);
          }

        }

        // addOID returns the key under which the result is stored. Each variable is overwritten
        // with it so the containsKey checks below match. All attributes are fetched in one get.
        if (!StringUtils.isNullOrEmpty(oidDescription)) oidDescription = snmpRequest.addOID(oidDescription);
        if (!StringUtils.isNullOrEmpty(oidFillingType)) oidFillingType = snmpRequest.addOID(oidFillingType);
        if (!StringUtils.isNullOrEmpty(oidTonerUnitType)) oidTonerUnitType = snmpRequest.addOID(oidTonerUnitType);
        if (!StringUtils.isNullOrEmpty(oidTonerTyp)) oidTonerTyp = snmpRequest.addOID(oidTonerTyp);
        if (!StringUtils.isNullOrEmpty(oidTonerSerial)) oidTonerSerial = snmpRequest.addOID(oidTonerSerial);
        if (!StringUtils.isNullOrEmpty(oidTonerMaxLevel)) oidTonerMaxLevel = snmpRequest.addOID(oidTonerMaxLevel);

        snmpRes = snmpAPI.snmpGet(snmpRequest);
        if (snmpRes.getResultList().containsKey(oidDescription))
        {
          String tmpstr =  getEncodedString(((SnmpPDU) snmpRes.getResultList().get(oidDescription)).getByteValue(), device.printDevice.encoding,true);
          if (!StringUtils.isNullOrEmpty(tmpstr))
          {
            toner.tonerDescription = tmpstr;

            if (device.isManufacturer("xerox"))
            {
              try
              {
                // Xerox puts the serial number in the description after ";SN". The extracted text
                // keeps the "SN" prefix, e.g. "Toner;SN123" gives "SN123".
                int startSNnum = toner.tonerDescription.indexOf(";SN");
                if (startSNnum>0)
                {
                  String SNnum = toner.tonerDescription.substring(startSNnum+1);
                  if (!StringUtils.isNullOrEmpty(SNnum))
                  {
                    if (SNnum.toUpperCase().contains("SNUNKNOWN") || SNnum.toUpperCase().startsWith("SN00000000000000"))
                    {
                      snmpLog.warning(String.format("Invalid Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s"
                          ,SNnum, device.name,device.ipAddress,device.manufacturer,device.model,toner.tonerIndex,toner.tonerDescription));
                      if (toner.tonerSerialNo.toUpperCase().contains("SNUNKNOWN")) toner.tonerSerialNo = "";
                    }
                    else
                    {
                      if (!StringUtils.isNullOrEmpty(toner.tonerSerialNo))
                      {
                        if (!toner.tonerSerialNo.equalsIgnoreCase(SNnum))
                        {
                          snmpLog.info(String.format("New Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s"
                              ,SNnum, device.name,device.ipAddress,device.manufacturer,device.model,toner.tonerIndex,toner.tonerDescription));
                        }
                      }
                      else
                      {
                        snmpLog.info(String.format("New Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s"
                            ,SNnum, device.name,device.ipAddress,device.manufacturer,device.model,toner.tonerIndex,toner.tonerDescription));
                      }
                      toner.tonerSerialNo = SNnum;
                    }
                  }
                }
                else
                {
                  // no serial number in the description
                  toner.tonerSerialNo = "";
                }
              }
              catch(Exception ignoreException1)
              {
                //ignored
              }
            }
            // Cleaning happens after the serial number has been extracted, since it works on the
            // raw description.
            toner.tonerDescription = cleanTonerDescription(device,toner.tonerDescription);
            if (toner.isOtherColoredSupply()) // use supplycolor by color string in description
            {
              // The first enum color whose English or German name appears in the description wins,
              // so enum order decides when several colors match.
              for (TonerColors tcol : TonerColors.values())
              {
                if (toner.tonerDescription.toLowerCase().contains(tcol.getName().toLowerCase()))
                {
                  toner.tonerColor=tcol.getValue();
                  break;
                }
                // use also german color names for color values in description
                else if (toner.tonerDescription.toLowerCase().contains(TonerColors.translateColorStringToGerman(tcol.getName())))
                {
                  toner.tonerColor=tcol.getValue();
                  break;
                }
              }
            }
          }
        }
        if (snmpRes.getResultList().containsKey(oidFillingType))
        {
          FillingTypes tfillingtype = FillingTypes.get(((SnmpPDU) snmpRes.getResultList().get(oidFillingType)).getValueAsInt(-1));
          if (tfillingtype!=null) toner.tonerFillingType=tfillingtype.getValue();
        }
        if (snmpRes.getResultList().containsKey(oidTonerUnitType))
        {
          TonerUnitTypes ttonerunittype = TonerUnitTypes.get(((SnmpPDU) snmpRes.getResultList().get(oidTonerUnitType)).getValueAsInt(-1));
          if (ttonerunittype!=null) toner.tonerUnitType=ttonerunittype.getValue();
        }
        if (snmpRes.getResultList().containsKey(oidTonerTyp))
        {
          TonerTypes ttonertype = TonerTypes.get(((SnmpPDU) snmpRes.getResultList().get(oidTonerTyp)).getValueAsInt(-1));
          if (ttonertype!=null) toner.tonerType=ttonertype.getValue();
        }
        if (snmpRes.getResultList().containsKey(oidTonerMaxLevel))
        {
          // Take the max level from the device if it reports a positive value
          if ((toner.tonerMaxLevel>0 && ((SnmpPDU) snmpRes.getResultList().get(oidTonerMaxLevel)).getValueAsInt()>0) || toner.tonerMaxLevel==-99999)
          {
            toner.tonerMaxLevel = ((SnmpPDU) snmpRes.getResultList().get(oidTonerMaxLevel)).getValueAsInt();
          }
          else if (toner.tonerMaxLevel<0 && ((SnmpPDU) snmpRes.getResultList().get(oidTonerMaxLevel)).getValueAsInt()>0)
          {
            toner.tonerMaxLevel = ((SnmpPDU) snmpRes.getResultList().get(oidTonerMaxLevel)).getValueAsInt();
          }
        }

        // read the toner serial number
        try
        {
          if (snmpRes.getResultList().containsKey(oidTonerSerial))
          {
            toner.tonerSerialNo = ((SnmpPDU) snmpRes.getResultList().get(oidTonerSerial)).getValue();
            if (!StringUtils.isNullOrEmpty(toner.tonerSerialNo))
            {
              toner.tonerSerialNo = StringUtils.cleanMibString(toner.tonerSerialNo);
              //Some printers do return the manufacturer instead length 0 in serno snmp value
              //Cleanup them here
              if (toner.tonerSerialNo.equalsIgnoreCase(device.manufacturer)) toner.tonerSerialNo = "";
            }
          }
          else toner.tonerSerialNo = "";
        }
        catch(Exception error)
        {
          // A serial read failure is handed to the error handler without aborting the loop over
          // the remaining toners.
          AgentErrorHandler.handleException(snmpLog, error, device, true);
        }

        toner.updateTimestamp();

      } // end oidtoner loop

      // Sorting is done after all toners are filled, because types and colors may have changed
      // during the loop.
      device.printDevice.toners.sortGeneral();

      if (result) device.printDevice.lastTonerUpdate = new Timestamp((new Date()).getTime());
    }
    finally
    {
      if (snmpRequest!=null && freeSnmpObject!=0) snmpRequest.closeSession();
      device.releaseWriteLock(snmpLog);
    }
    return result;
  }
}
