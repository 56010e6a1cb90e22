package components.core.snmp;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.definition.CustomTonerLevel;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.definition.TonerLevelTranslation;
import components.core.device.enums.TrackingWarningFlags;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

public class SnmpCore
{
	private Logger						snmpLog						= null;

	private SnmpAPI						snmpAPI						= null;

	public String cleanTonerDescription(NetworkDevice networkDevice, String tonerDescription) throws XMLStreamException, IOException
	{
		// The supply cleaner runs first, then separators are rewritten. " : " is replaced before
		// ": " and ":" so a spaced colon becomes one space, e.g. "Cyan;Toner : 06A" -> "Cyan,Toner
		// 06A".
		return AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getSupplyCleaner().clean(tonerDescription,
				networkDevice.manufacturer).trim().replaceAll(";", ",").replaceAll(" : ", " ").replaceAll(": ", " ").replaceAll(":", " ");
	}

	public boolean getDeviceTonersLevels(NetworkDevice networkDevice, SnmpRequest snmpRequest) throws UnknownHostException, SnmpException, Exception
	{
		return getDeviceTonersLevels(networkDevice, snmpRequest, null, false, false);
	}

	public boolean getDeviceTonersLevels(NetworkDevice networkDevice, SnmpRequest snmpRequest, List<Toner> toners) throws UnknownHostException, SnmpException, Exception
	{
		boolean isOK = true;

		for (Toner toner : toners)
		{
			// &= does not short-circuit, so every toner is still queried after one fails. Each
			// call takes and releases the device write lock on its own. A null list throws before
			// any query.
			isOK &= getDeviceTonersLevels(networkDevice, snmpRequest, toner.tonerId, false, false);
		}

		return isOK;
	}

	public boolean getDeviceTonersLevels(NetworkDevice networkDevice, SnmpRequest snmpRequest, String tonerId, boolean forceMaxLevel, boolean forceDescription) throws UnknownHostException, SnmpException, Exception
	{
		boolean isSnmpRequestNew = false;
		boolean isMethodOk = true;
		boolean isConsistent = false;

		snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + networkDevice.ipAddress);

		try
		{
			// The write lock is held for the whole run, including the one-second wait below. The
			// finally block releases it on every exit, including the early return for an open
			// cover and any thrown exception.
			networkDevice.getWriteLock(snmpLog);

			// With skip-on-open-cover enabled, nothing is queried. The CoverOpenNoSupplies flag is
			// raised and false is returned. Otherwise the flag is cleared, so it only reflects the
			// latest check.
			if (ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover() && networkDevice.hasDoorOpen())
			{
				snmpLog.info("Skipping getDeviceTonersLevels for device: " + networkDevice.getDeviceLogShort() + " Device has open cover/door.");
				networkDevice.trackingWarningFlags |= TrackingWarningFlags.CoverOpenNoSupplies.getValue();
				return false;
			}
			else
			{
				networkDevice.trackingWarningFlags &= ~TrackingWarningFlags.CoverOpenNoSupplies.getValue();
			}

			// A session opened here is owned by this call and closed in finally. A caller-supplied
			// request is left open for the caller to reuse.
			if (snmpRequest == null)
			{
				snmpRequest = getNewRequest(networkDevice);
				isSnmpRequestNew = true;
			}

			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(networkDevice);

			// ** if the oidForceTonerUpdate is set, we do a simple snmpWalk on it
			// ** to let the device update its supplies
			if (!StringUtils.isNullOrEmpty(deviceDefinition.oidForceTonerUpdate))
			{
				snmpRequest.addOID(deviceDefinition.oidForceTonerUpdate);
				snmpAPI.snmpWalk(snmpRequest);
				// The device gets time to refresh its supplies before they are read.
				Thread.sleep(1000); // ** Sleep to let the device react
			}

			// ** if the snmpRequest is reused, clear all OIDs
			snmpRequest.resetOIDs();

			for (Toner toner : networkDevice.printDevice.toners)
			{
				// When only one toner is refreshed, the others still feed the device-wide flags.
				// That way a single-toner update does not clear TonerLevels or
				// TonerLevelsInconsistent warnings that belong to other toners.
				if (!StringUtils.isNullOrEmpty(tonerId) && !toner.tonerId.equals(tonerId))
				{
					// Setting isConsistent to true raises TonerLevelsInconsistent at the end.
					// Despite its name, it collects inconsistency.
					isConsistent |= toner.isTonerLevelInvalid;
					TonerLevel maxLevel = toner.tonerLevels.getMaxLevel();
					// A skipped toner whose last stored percent is the -99999 "unknown" marker
					// still makes the method report failure.
					if (maxLevel != null && maxLevel.tonerPercentLevel == -99999)
					{
						isMethodOk &= false;
					}
					continue;
				}

				SupplyPart tonerPart = toner.getPart();
				if (tonerPart != null && tonerPart.querySupply == false)
				{
					continue;
				}

				// Cleared per toner so that OIDs of the previous toner are not fetched again or
				// mixed into this toner's result.
				snmpRequest.resetOIDs();

				// ** Beware of '?' and '*' delimiters!
				// ** '?' replaces the mainDeviceIndex if present
				// ** '*' replaces the tonerIndex if present
				String tonerLevelOID = deviceDefinition.oidTonerLevel.replace("?", String.valueOf(networkDevice.mainDeviceIndex)).replace("*", String.valueOf(toner.tonerIndex));
				String maxLevelOID = deviceDefinition.oidTonerMaxLevel.replace("?", String.valueOf(networkDevice.mainDeviceIndex)).replace("*", String.valueOf(toner.tonerIndex));
				String descriptionOID = deviceDefinition.oidTonerDescription.replace("?", String.valueOf(networkDevice.mainDeviceIndex)).replace("*", String.valueOf(toner.tonerIndex));
				String serialOID = "";
				String oidTonerMaxLevelPointer = "";
				String oidTonerLevelPointerBrother = "";
				TonerLevel newTonerLevel = new TonerLevel(ConfigManager.getCurrentConfig().getAgentId());
				newTonerLevel.deviceId = networkDevice.deviceId;
				newTonerLevel.tonerId = toner.tonerId;
				newTonerLevel.updateLevelDate();
				newTonerLevel.updateCheckDate();
				newTonerLevel.updateTimestamp();

				SnmpResult snmpResult = null;

				// ** Get custom tonerLevel. First try by tonerIndex, then by Color/Type, then by Color
				CustomTonerLevel customTonerLevel = deviceDefinition.getCustomTonerLevel(toner.tonerIndex);
				if (customTonerLevel == null)
				{
					TonerColors tonerColor = TonerColors.get(toner.tonerColor);
					TonerTypes tonerType = TonerTypes.get(toner.tonerType);
					if (tonerColor != null && tonerType != null)
					{
						customTonerLevel = deviceDefinition.getCustomTonerLevel(tonerColor.getName(), tonerType.getValue());
					}

					if (customTonerLevel == null && tonerColor != null && toner.isColoredSupply())
					{
						customTonerLevel = deviceDefinition.getCustomTonerLevel(tonerColor.getName());
					}
				}

				// ** Replace default OIDs for custom ones
				if (customTonerLevel != null)
				{
					// ** Check if oidTonerLevelPointer is set
					if (!StringUtils.isNullOrEmpty(customTonerLevel.oidTonerLevelPointer))
					{
						oidTonerMaxLevelPointer = customTonerLevel.oidTonerLevelPointer;
						if (!StringUtils.isNullOrEmpty(customTonerLevel.oidTonerLevel))
						{
							// For the pointer variant, only '?' is substituted. The toner index is
							// not inserted into this OID.
							oidTonerLevelPointerBrother = customTonerLevel.oidTonerLevel.replace("?", String.valueOf(networkDevice.mainDeviceIndex));
						}

						if (!StringUtils.isNullOrEmpty(customTonerLevel.oidTonerMaxLevel))
						{
							maxLevelOID = customTonerLevel.oidTonerMaxLevel.replace("?", String.valueOf(networkDevice.mainDeviceIndex));
						}
						else if (!StringUtils.isNullOrEmpty(customTonerLevel.tonerMaxLevel)) // ** static value. In this case property tonerMaxLevel repalces oidTonerMaxLevel
						{
							maxLevelOID = "";
							// A non-numeric static value throws NumberFormatException. That aborts
							// the whole run for this device, and the lock is still released in
							// finally.
							newTonerLevel.tonerMaxLevel = Integer.parseInt(customTonerLevel.tonerMaxLevel);
							// ** important that maxlevel is always updated from custom definition even if already set
							toner.tonerMaxLevel = newTonerLevel.tonerMaxLevel;
						}
					}
					else // ** not set oidTonerLevelPointer
					{
						if (!StringUtils.isNullOrEmpty(customTonerLevel.oidTonerLevel))
						{
							tonerLevelOID = customTonerLevel.oidTonerLevel.replace("?", String.valueOf(networkDevice.mainDeviceIndex));
						}
						else if (!StringUtils.isNullOrEmpty(customTonerLevel.tonerLevel)) // ** static value. In this case property tonerLevel repalces oidTonerLevel
						{
							tonerLevelOID = "";
							newTonerLevel.tonerLevel = Integer.parseInt(customTonerLevel.tonerLevel);
						}

						if (!StringUtils.isNullOrEmpty(customTonerLevel.oidTonerMaxLevel))
						{
							maxLevelOID = customTonerLevel.oidTonerMaxLevel.replace("?", String.valueOf(networkDevice.mainDeviceIndex));
						}
						else if (!StringUtils.isNullOrEmpty(customTonerLevel.tonerMaxLevel)) // ** static value. In this case property tonerMaxLevel repalces oidTonerMaxLevel
						{
							maxLevelOID = "";
							newTonerLevel.tonerMaxLevel = Integer.parseInt(customTonerLevel.tonerMaxLevel);
							// ** important that maxlevel is always updated from custom definition even if already set
							toner.tonerMaxLevel = newTonerLevel.tonerMaxLevel;
						}
					}

					if (!StringUtils.isNullOrEmpty(customTonerLevel.oidTonerDescription))
					{
						descriptionOID = customTonerLevel.oidTonerDescription.replace("?", String.valueOf(networkDevice.mainDeviceIndex));
					}
					else if (!StringUtils.isNullOrEmpty(customTonerLevel.tonerDescription)) // ** static value. In this case property tonerDescription repalces oidTonerDescription
					{
						descriptionOID = ""; // ** no OID needed
						toner.tonerDescription = customTonerLevel.tonerDescription;
					}
				}

				if (!StringUtils.isNullOrEmpty(tonerLevelOID))
				{
					// The value returned by addOID is kept because it is the key later looked up
					// in the result list.
					tonerLevelOID = snmpRequest.addOID(tonerLevelOID);
				}
				if (!StringUtils.isNullOrEmpty(oidTonerLevelPointerBrother))
				{
					oidTonerLevelPointerBrother = snmpRequest.addOID(oidTonerLevelPointerBrother);
				}
				if (!StringUtils.isNullOrEmpty(maxLevelOID))
				{
					maxLevelOID = snmpRequest.addOID(maxLevelOID);
				}
				if (!StringUtils.isNullOrEmpty(descriptionOID))
				{
					descriptionOID = snmpRequest.addOID(descriptionOID);
				}

				// *** Serial OID from the custom toner level first
				if (customTonerLevel != null && !StringUtils.isNullOrEmpty(customTonerLevel.oidTonerSerial))
				{
					serialOID = customTonerLevel.oidTonerSerial.replace("?", String.valueOf(networkDevice.mainDeviceIndex)).replace("*", String.valueOf(toner.tonerIndex));
				}

				// *** Otherwise the serial OID from the device definition
				if (!StringUtils.isNullOrEmpty(deviceDefinition.oidTonerSerial) && StringUtils.isNullOrEmpty(serialOID))
				{
					serialOID = deviceDefinition.oidTonerSerial.replace("?", String.valueOf(networkDevice.mainDeviceIndex)).replace("*", String.valueOf(toner.tonerIndex));
				}
				// ** Try to get the Xerox SN from the Toner description (encoded string)
				else if (networkDevice.isManufacturer("xerox") && StringUtils.isNullOrEmpty(serialOID))
				{
					// For Xerox without a serial OID, the serial is parsed out of the description
					// string read from the description OID.
					serialOID = deviceDefinition.oidTonerDescription.replace("?", String.valueOf(networkDevice.mainDeviceIndex)).replace("*", String.valueOf(toner.tonerIndex));
				}

				// Lexmark toner types outside coloredTonerSet never get a serial. Both the OID and
				// the stored serial are cleared.
				if ((networkDevice.isManufacturer("lexmark") || deviceDefinition.isLexmarkBrand()) && Toner.coloredTonerSet.contains(TonerTypes.get(toner.tonerType)) == false)
				{
					serialOID = "";
					toner.tonerSerialNo = "";
				}

				if (!StringUtils.isNullOrEmpty(serialOID))
				{
					serialOID = snmpRequest.addOID(serialOID);
				}

				snmpResult = snmpAPI.snmpGet(snmpRequest);

				// If the level OID is missing from the result, the static custom level (or the
				// default of newTonerLevel) is kept.
				int tonerLevel = newTonerLevel.tonerLevel; // ** static level from the custom definition, if any
				if (snmpResult.getResultList().containsKey(tonerLevelOID))
				{
					int currentTonerLevel = -99999;

					// *** Check for a level pointer
					if (!StringUtils.isNullOrEmpty(oidTonerMaxLevelPointer) && snmpResult.getResultList().containsKey(oidTonerLevelPointerBrother))
					{
						SnmpPDU tonerLevelBrotherPDU = snmpResult.getResultList().get(oidTonerLevelPointerBrother);
						String hexString = tonerLevelBrotherPDU.getHexString();
						// The hex string is split into two-character groups, e.g. "0A1B2C" ->
						// ["0A","1B","2C"], and passed to getPointerValueBrother with the pointer
						// OID.
						long pointedTonerBrotherLevel = getPointerValueBrother(hexString.split("(?<=\\G.{2})"), oidTonerMaxLevelPointer, 2);

						if (pointedTonerBrotherLevel == -99999L)
						{
							// *** No pointed value, fall back to the plain level OID
							currentTonerLevel = snmpResult.getResultList().get(tonerLevelOID).getValueAsInt();
						}
						else
						{
							// The pointed value is scaled down by 100 with integer division, e.g.
							// 4567 -> 45. A value outside int range makes Integer.parseInt throw.
							currentTonerLevel = Integer.parseInt(Long.toString(pointedTonerBrotherLevel)) / 100;
						}
					}
					else
					{
						currentTonerLevel = snmpResult.getResultList().get(tonerLevelOID).getValueAsInt();
					}

					tonerLevel = currentTonerLevel;
				}

				boolean isTonerChange = false;
				boolean isChangeInvalid = false;
				if (snmpResult.getResultList().containsKey(maxLevelOID))
				{
					int maxLevel = snmpResult.getResultList().get(maxLevelOID).getValueAsInt();
					newTonerLevel.tonerMaxLevel = maxLevel;

					if (newTonerLevel.tonerMaxLevel != toner.tonerMaxLevel)
					{
						// *** Update toner if old and new maxLevel are both > 0
						// *** Update toner if old maxLevel is unknown (-99999)
						// *** Update toner if old maxLevel <= 0 and new maxLevel > 0
						if ((toner.tonerMaxLevel > 0 && maxLevel > 0) || toner.tonerMaxLevel == -99999)
						{
							toner.tonerMaxLevel = maxLevel;
							isTonerChange = true;
						}
						else if (toner.tonerMaxLevel <= 0 && maxLevel > 0)
						{
							toner.tonerMaxLevel = maxLevel;
							isTonerChange = true;
						}
						else
						{
							// *** Otherwise, we ignore the new tonerMaxLevel 
							snmpLog.warning(String.format("Ignoring invalid Maxlevel: %d/%d received for Device: %s/%s - %s/%s and Supply %d - %s", maxLevel, toner.tonerMaxLevel,
									networkDevice.name, networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex, toner.tonerDescription));
							isChangeInvalid = true;
						}
					}
				}

				if (snmpResult.getResultList().containsKey(descriptionOID))
				{
					// ** The newDescription value has to be encoded according to device encoding
					String newDescription = getEncodedString(snmpResult.getResultList().get(descriptionOID).getByteValue(), networkDevice.printDevice.encoding, true);

					if (!StringUtils.isNullOrEmpty(newDescription))
					{
						newDescription = cleanTonerDescription(networkDevice, newDescription);

						// A null description is normalised to "" so the case-insensitive
						// comparison cannot fail.
						if (toner.tonerDescription == null)
						{
							toner.tonerDescription = "";
						}

						if (!toner.tonerDescription.equalsIgnoreCase(newDescription))
						{
							toner.tonerDescription = newDescription;
							isTonerChange = true;
						}
					}
					else if (!StringUtils.isNullOrEmpty(toner.tonerDescription))
					{
						// An empty description replacing a known one is rejected and counts as an
						// invalid change.
						snmpLog.warning(String.format("Ignoring invalid SupplyDescription: %s received for Device: %s/%s - %s/%s and Supply %d - %s", newDescription,
								networkDevice.name, networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex, toner.tonerDescription));
						isChangeInvalid |= true;
					}
				}

				// *** A level of 0 on a device with a life count of 0 is treated as suspect
				boolean possibleBogusChnage = false;
				// A zero level on a device whose highest life count is still 0 is treated as
				// suspect.
				if (networkDevice.printDevice.counters.getMaxCounter() != null && networkDevice.printDevice.counters.getMaxCounter().lifeCount == 0 && tonerLevel == 0)
				{
					isChangeInvalid |= true;
				}

				// A zero level is dropped only when some part of this reading was already invalid.
				// newTonerLevel then keeps its static or default level, and the reading goes to
				// setDownIncLevel instead of the history.
				if (isChangeInvalid && tonerLevel == 0)
				{
					snmpLog.warning(String.format("Assumning invalid Supplylevel: %d received for Device: %s/%s - %s/%s and Supply %d - %s", tonerLevel, networkDevice.name,
							networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex, toner.tonerDescription));
					possibleBogusChnage = true;
				}
				else
				{
					newTonerLevel.tonerLevel = tonerLevel;
				}

				// *** Only reassign the part if the supply changed
				if (isTonerChange)
				{
					networkDevice.reassignPart(toner);
				}

				boolean bogusSerialNo = false;
				boolean clearSerialNo = false;
				if (snmpResult.getResultList().containsKey(serialOID))
				{
					if (networkDevice.isManufacturer("xerox"))
					{
						String tonerSerial = getEncodedString(snmpResult.getResultList().get(serialOID).getByteValue(), networkDevice.printDevice.encoding, false);
						if (!StringUtils.isNullOrEmpty(tonerSerial))
						{
							int j = 0;
							try
							{
								// Requires ";SN" after at least one character. The serial starts
								// at "SN", e.g. "Black;SN123" -> "SN123".
								j = tonerSerial.indexOf(";SN");
								if (j > 0)
								{
									j += 1; // ** skip the ';'
									String tonerSerialNo = tonerSerial.substring(j);
									if (!StringUtils.isNullOrEmpty(tonerSerialNo))
									{
										if (tonerSerialNo.toUpperCase().contains("SNUNKNOWN"))
										{
											snmpLog.warning(String.format("Invalid Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s", tonerSerialNo,
													networkDevice.name, networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex,
													toner.tonerDescription));
											// A stored SNUNKNOWN serial is cleared, but any other
											// stored serial is kept when the device reports
											// unknown.
											if (toner.tonerSerialNo.toUpperCase().contains("SNUNKNOWN"))
											{
												toner.tonerSerialNo = "";
											}
										}
										else if (tonerSerialNo.toUpperCase().startsWith("SN00000000000000"))
										{
											// This reads tonerPercentLevel before calcTonerLevel
											// runs further down, so it holds whatever value
											// newTonerLevel carries at this point.
											if (newTonerLevel.tonerPercentLevel == 0)
											{
												snmpLog.warning(String.format("Invalid Supply SerialNo %s and tonerLevel = 0 received for Device: %s/%s - %s/%s and Supply %d - %s", tonerSerialNo,
														networkDevice.name, networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex,
														toner.tonerDescription));
												bogusSerialNo = true;
												clearSerialNo = true;
												// The all-zero serial is kept on the level even
												// though the toner's own serial is not updated.
												// clearSerialNo stops it being overwritten below.
												newTonerLevel.tonerSerialNo = tonerSerialNo; // ** update toner level with invalid SerialNo
											}
										}
										else
										{
											if (!StringUtils.isNullOrEmpty(toner.tonerSerialNo))
											{
												if (!toner.tonerSerialNo.equalsIgnoreCase(tonerSerialNo))
												{
													snmpLog.info(String.format("New Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s", tonerSerialNo,
															networkDevice.name, networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex,
															toner.tonerDescription));
												}
											}
											else
											{
												snmpLog.info(String.format("New Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s", tonerSerialNo,
														networkDevice.name, networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex,
														toner.tonerDescription));
											}

											toner.tonerSerialNo = tonerSerialNo;
										}
									}
								}
								else
								{
									if (newTonerLevel.tonerLevel > 0)
									{
										// ** no SerialNo in the description: clear it, but not if the level is 0
										toner.tonerSerialNo = "";
										clearSerialNo = true;
									}
								}
							} // ** end try
							catch (Exception e)
							{
							}
						} // ** end if ! IsNullOrEmpty(tonerSerial)
					} // ** end xerox
					else
					{
						// ** for all non Xerox
						toner.tonerSerialNo = snmpResult.getResultList().get(serialOID).getValue();
						if (!StringUtils.isNullOrEmpty(toner.tonerSerialNo))
						{
							toner.tonerSerialNo = StringUtils.cleanMibString(toner.tonerSerialNo);

							// ** some devices report the manufacturer instead of a SerialNo
							if (toner.tonerSerialNo.equalsIgnoreCase(networkDevice.manufacturer))
							{
								toner.tonerSerialNo = "";
							}
						}
					}
				}
				else
				{
					// No serial in the result always clears the stored serial.
					toner.tonerSerialNo = "";
				}

				// *** Try to translate the tonerLevel if defined in customTonerLevel
				if (customTonerLevel != null && customTonerLevel.tonerLevelTranslation != null)
				{
					// The first translation whose level matches the raw level wins. It runs after
					// the level is assigned and before the percent is calculated.
					for (TonerLevelTranslation levelTranslation : customTonerLevel.tonerLevelTranslation)
					{
						if (levelTranslation.level == newTonerLevel.tonerLevel)
						{
							newTonerLevel.tonerLevel = levelTranslation.translatedLevel;
							break;
						}
					}
				}

				// ** copy the toner SerialNo to the new level unless it was marked for clearing

				if (!clearSerialNo)
				{
					newTonerLevel.tonerSerialNo = toner.tonerSerialNo;
				}

				// ** If enabled, the SNMP data can be injected for testing purpose
				
				if (RuntimeUtils.getInstance().enableSNMPDataInjecting)
				{
					// Injected test data is applied before calcTonerLevel, so it goes through the
					// same percent calculation as real readings.
					injectLevel(networkDevice, toner, newTonerLevel);
				}
				

				newTonerLevel.calcTonerLevel(deviceDefinition, toner);

				// -99999 means no usable percent. The toner is still stored, but the method
				// reports failure and raises TonerLevels.
				if (newTonerLevel.tonerPercentLevel == -99999)
				{
					snmpLog.warning(String.format("Unable to receive Supply Level for Device: %s/%s - %s/%s and Supply %d - %s", networkDevice.name,
							networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex, toner.tonerDescription));
					isMethodOk &= false;
				}

				// ** A bogus SerialNo or a suspect zero level is not added to the history,
				// ** it is handled as an inconsistent level instead
				int addNewSupplyLevel = 0;
				if (bogusSerialNo == false && possibleBogusChnage == false)
				{
					// Result 2 means an inconsistent level and 3 means a possible supply change
					// still being confirmed. Any other result takes the normal path, which
					// refreshes the description when the toner changed or a refresh was forced.
					addNewSupplyLevel = toner.tonerLevels.addTonerLevel(newTonerLevel, forceMaxLevel | forceDescription, deviceDefinition, snmpLog);
				}
				else
				{
					// A bogus serial or a suspect zero level is handled exactly like an
					// inconsistent reading.
					addNewSupplyLevel = 2;
					toner.setDownIncLevel(networkDevice, newTonerLevel, toner.tonerLevels.getMaxLevel());
				}

				if (addNewSupplyLevel == 2)
				{
					snmpLog.warning(String.format("Received inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d",
							networkDevice.name, networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex, toner.tonerDescription,
							toner.tonerLevels.getMaxLevel().tonerPercentLevel, newTonerLevel.tonerPercentLevel));

					isConsistent |= true;

				}
				else if (addNewSupplyLevel == 3)
				{
					snmpLog.info(String.format("Waiting for possible Supply Change for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d, possibleChangeCount: %d -> lifeCount: %d",
							networkDevice.name, networkDevice.ipAddress, networkDevice.manufacturer, networkDevice.model, toner.tonerIndex, toner.tonerDescription,
							toner.tonerLevels.getMaxLevel().tonerPercentLevel, newTonerLevel.tonerPercentLevel, toner.possibleChangeLifecount,
							networkDevice.printDevice.counters.getMaxCounter().lifeCount));

					toner.updateTimestamp();
				}
				else
				{
					if (toner.isTonerChanged || forceDescription)
					{
						updateSupplyDescription(networkDevice, snmpRequest, toner, deviceDefinition);
					}
				}

				toner.updateTimestamp();
			}

			// The flags are set or cleared on every completed run, so they always reflect the
			// latest read of all toners.
			if (isMethodOk)
			{
				networkDevice.trackingWarningFlags &= ~TrackingWarningFlags.TonerLevels.getValue();
			}
			else
			{
				networkDevice.trackingWarningFlags |= TrackingWarningFlags.TonerLevels.getValue();
			}

			if (isConsistent)
			{
				networkDevice.trackingWarningFlags |= TrackingWarningFlags.TonerLevelsInconsistent.getValue();
			}
			else
			{
				networkDevice.trackingWarningFlags &= ~TrackingWarningFlags.TonerLevelsInconsistent.getValue();
			}

			// Only a completed run stamps the update time. An early return or an exception leaves
			// the previous time in place.
			networkDevice.printDevice.lastTonerLevelUpdate = new java.sql.Timestamp((new java.util.Date()).getTime());
		}
		finally
		{
			// ** close the new SnmpSession
			// ** if it was created new
			if (snmpRequest != null && isSnmpRequestNew == true)
			{
				snmpRequest.closeSession();
			}

			networkDevice.releaseWriteLock(snmpLog);
		}

		return isMethodOk;
	}

}
