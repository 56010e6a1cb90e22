/*
 * Keeps the toner level readings of one toner and decides whether a new reading replaces the
 * stored one. addTonerLevel compares an incoming reading with the current max-level entry, runs
 * alert-based supply checks and stamps print counters on it. It then either only refreshes the
 * stored entry (1), rejects the reading as implausible (2) or as a cartridge change still on hold
 * (3), or updates toner state under the toner's write lock and replaces the list contents with the
 * reading (0). Lookups and sorts take the list's read or write lock, and sync keeps the higher-id
 * latest entry of two lists.
 */
package components.core.device.list;

import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TonerLevelList extends BaseParentList<TonerLevel> {

	/**
	 * Used twice: as the start of the countdown for interpolated readings that follow a measured
	 * one, and as the lifecount margin a suspected toner change is held for.
	 */
	private final int changeWaitCount = 20;
	
	/**
	 * While true, the change-hold filter runs whatever the SNMP data injecting setting is.
	 */
	private static boolean forceChangeWait = true;

	/**
	 * Lets JAXB create the list when unmarshalling; such a list has no parent toner.
	 */
	private TonerLevelList() {
	}

	public TonerLevelList(Toner toner) {
		super(toner);
	}

	public int addTonerLevel(final TonerLevel tonerLevelIn,
			final DeviceDefinition definition, Logger logger) throws SQLException, InterruptedException {
		return addTonerLevel(tonerLevelIn, false, definition, logger);
	}

	/**
	 * Returns -1 for a null reading, 1 when the stored entry was only refreshed, 2 when the
	 * plausibility check rejects the reading, 3 while a suspected change is held, and 0 when the
	 * reading replaced the stored level.
	 */
	public int addTonerLevel(final TonerLevel tonerLevelIn, final boolean force,
			final DeviceDefinition definition, Logger logger) throws SQLException, InterruptedException {

		Logger log = LogHandler.getHandler(LogManager.logger).logSnmp;
		if (logger != null) {
			log = logger;
		}

		if (tonerLevelIn == null) {
			return -1;
		}

		TonerLevel newTonerLevel = tonerLevelIn;

		Toner t = getToner();
		NetworkDevice d = (NetworkDevice) t.parent;
		// Reset before the alert checks; every later low and empty check is skipped while this is
		// true.
		t.levelByAlert = false;

		TonerLevel max = getMaxLevel();
		// Keeps the previous latest reading before this method changes anything, so
		// checkTonerChanged can compare against it.
		t.lastLevel = max;

		// Unknown level (-3): take over the last known level and recalculate
		if (!t.isWasteSupply() && max != null && tonerLevelIn.tonerLevel == -3) {
			// Example: stored level 40 and incoming -3 gives an incoming level of 40, with the
			// stored max level copied if its own is not positive. Errors from the recalculation
			// are ignored.
			if (max.tonerLevel > 0) {
				tonerLevelIn.tonerLevel = max.tonerLevel;
				if (tonerLevelIn.tonerMaxLevel <= 0) {
					tonerLevelIn.tonerMaxLevel = max.tonerMaxLevel;
				}
				try {
					tonerLevelIn.calcTonerLevel(definition, t);
				} catch (Exception e) {}
			}
		}

		// Moves rlastLevel only when the percentage changes; on an equal reading it just copies
		// the stored entry's changeInitiated.
		if (t.rlastLevel == null) {
			t.rlastLevel = max;
		} else if (max != null) {
			if (!max.equalsLevelPercent(newTonerLevel))
				t.rlastLevel = max;
			else
				t.rlastLevel.changeInitiated = max.changeInitiated;
		}
		
		// If we use supplylevelalerts to measure consumible levels we will here check 
		boolean checkByAlerts = !RuntimeUtils.getInstance().ignoreAlertLevels && !AgentManager.getInstance().isSubAgent();
		if( checkByAlerts) {
			// EmptyLevelAlert checking
			DeviceAlertList l1 = d.printDevice.alerts.getEmptyLevelAlerts(definition);
			DeviceAlertList l2 = d.printDevice.alerts.getLowLevelAlerts(definition);
			// Each alert is checked in its own try block, so one failing alert does not stop the
			// rest; empty and low alerts cleared-true run before the cleared-false ones.
			for (DeviceAlert a : l1.getCleared(true)) {
				try {
					a.checkSupplyLevel(d, t, tonerLevelIn, max, definition, log);
				} catch (Exception e) {
					AgentErrorHandler.handleException(log, e, d, true);
				}
			}
			for (DeviceAlert a : l2.getCleared(true)) {
				try {
					a.checkSupplyLevel(d, t, tonerLevelIn, max, definition, log);
				} catch (Exception e) {
					AgentErrorHandler.handleException(log, e, d, true);
				}
			}
			for (DeviceAlert a : l2.getCleared(false)) {
				try {
					a.checkSupplyLevel(d, t, tonerLevelIn, max, definition, log);
				} catch (Exception e) {
					AgentErrorHandler.handleException(log, e, d, true);
				}
			}
			for (DeviceAlert a : l1.getCleared(false)) {
				try {
					a.checkSupplyLevel(d, t, tonerLevelIn, max, definition, log);
				} catch (Exception e) {
					AgentErrorHandler.handleException(log, e, d, true);
				}
			}
		}
			
		// A positive levelLifecount from this counter is what later enables the plausibility and
		// change checks.
		PrintCounter counter = d.printDevice.counters.getMaxCounter();

		if (counter != null) {
			tonerLevelIn.levelLifecount = counter.lifeCount;
			tonerLevelIn.levelMonocount = counter.totalMono;
			tonerLevelIn.levelColorcount = counter.totalColor;
		}

		if (max != null) {
			// An interpolated level that is completely empty or full, following one that is also
			// completely empty or full, is forced to full
			if( !t.levelByAlert && tonerLevelIn.interpolated && tonerLevelIn.isCompleteEmptyOrFull(t) && max.isCompleteEmptyOrFull(t) ) {
				tonerLevelIn.setFullLevel(t);
				if( d != null )
					log.info("Forcing Supply full for interpolates empty SupplyLevel, device: " + d.getDeviceLogShort() + " interpolated Supply: " + t.tonerIndex + " - " + t.tonerDescription);
			}
			
			// Same Toner levels
			if (max.equalsLevelPercent(newTonerLevel)) {
				// The stored entry is kept and only refreshed, unless the level was marked
				// invalid, in which case the new reading replaces it.
				max.updateTimestamp();
				t.resetLastIncLevels(tonerLevelIn);
				if (t.isTonerLevelInvalid) {
					t.isTonerLevelInvalid = false;
					this.clear();
					add(tonerLevelIn);
					t.lastLevel = tonerLevelIn;
				} else
					max.tonerLevelCheckDate = tonerLevelIn.tonerLevelCheckDate;

				if( !t.levelByAlert && !AgentManager.getInstance().isSubAgent() ) {
					t.checkTonerLevelLow(tonerLevelIn, log);
					t.checkTonerLevelEmpty(tonerLevelIn, log);
				}

				t.calcCurrentCoverage(counter, tonerLevelIn);
				try {
					// calculateEstimatedReach runs for its effect on the toner, but the reading
					// keeps the estimate it came with.
					int oldEstimate = tonerLevelIn.estimatedDays;
					t.calculateEstimatedReach(tonerLevelIn);
					tonerLevelIn.estimatedDays = oldEstimate;
				} catch (Exception e) {
					AgentErrorHandler.handleException(e, d);
				}

				if( !AgentManager.getInstance().isSubAgent() )
					t.checkTonerChanged(tonerLevelIn, t.lastLevel);
				return 1;

			} // Same toner levels because of interpolation on both sides
			else if (max.interpolated && tonerLevelIn.interpolated
					&& max.tonerPercentLevel == tonerLevelIn.tonerPercentLevel) {
				max.tonerLevelCheckDate = tonerLevelIn.tonerLevelCheckDate;
				max.tonerLevel = tonerLevelIn.tonerLevel;
				max.updateTimestamp();
				t.resetLastIncLevels(tonerLevelIn);
				t.isTonerLevelInvalid = false;
				max.tonerLevelCheckDate = tonerLevelIn.tonerLevelCheckDate;

				if( !t.levelByAlert && !AgentManager.getInstance().isSubAgent() ) {
					t.checkTonerLevelLow(tonerLevelIn, log);
					t.checkTonerLevelEmpty(tonerLevelIn, log);
				}

				t.calcCurrentCoverage(counter, tonerLevelIn);
				return 1;

			} else if (!max.interpolated && tonerLevelIn.interpolated) {
				if (t.tonerChangeThreshold < 0)
					t.tonerChangeThreshold = changeWaitCount;
				if (t.tonerChangeThreshold > 0) {
					t.tonerChangeThreshold--;
					max.tonerLevelCheckDate = tonerLevelIn.tonerLevelCheckDate;
					max.updateTimestamp();
					t.isTonerLevelInvalid = false;
					t.calcCurrentCoverage(counter, tonerLevelIn);
					return 1;
				}
			} else {
				// Any other pairing resets the countdown, so a later run of interpolated readings
				// starts again from 20.
				t.tonerChangeThreshold = -99999;
			}

			// TonerLevel konsistenz testen
			if (ConfigManager.getCurrentConfig().getSnmpConfig().isCheckLevelPlausi() && !definition.isNoLevelPlausi()) {
				if (tonerLevelIn.levelLifecount > 0) {
					if (!t.checkTonerLevelConsistence(d, tonerLevelIn, max,
							force, definition, t.isSerialCheckAvailable())) {
						return 2;
					}
					// Wechsel rausfiltern
					if( !AgentManager.getInstance().isSubAgent() ) {
						if (forceChangeWait
								|| !RuntimeUtils.getInstance().enableSNMPDataInjecting) {
							if (t.thisTonerChanged(tonerLevelIn, max) && !force
									&& !tonerLevelIn.interpolated
									&& !definition.isNoChangeHold()
									&& !t.isSerialCheckAvailable()) {
								// Example: a change seen at lifecount 1000 sets the mark to 1020;
								// a reading at 1010 gives 1010 - 1020 < 0 and returns 3, one at
								// 1020 passes.
								if (t.possibleChangeLifecount == 0) {
									t.possibleChangeLifecount = tonerLevelIn.levelLifecount
											+ changeWaitCount;
									t.isTonerChanged = false;
									return 3;
								} else {
									if (tonerLevelIn.levelLifecount
											- t.possibleChangeLifecount < 0) {
										return 3;
									}
								}
							}
						}
						// Cleared on every pass that does not return 3, so the next suspected
						// change starts a new hold.
						t.possibleChangeLifecount = 0;
					}
				}
			}

			// Wenn sich der Toner seit ein Paar Messungen nicht bewegt hat wird
			// der
			// threshold dekrementiert
			// damit soll sichergestellt werden das der neue toner auch
			// eingetragen wird
			if (t.tonerThreshold < 0)
				t.tonerThreshold = 0;

			// Counts readings that dropped below the stored level and decrements toward zero
			// otherwise.
			if (tonerLevelIn.tonerLevel < max.tonerLevel) {
				t.tonerThreshold++;
			} else {
				if (t.tonerThreshold > 0)
					t.tonerThreshold--;
			}
		}

		// Also reached when the list is empty, which is how the first reading gets stored.
		try {
			t.calculateEstimatedReach(tonerLevelIn);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, d);
		}

		if( !t.levelByAlert && !AgentManager.getInstance().isSubAgent() ) {
			t.checkTonerLevelLow(tonerLevelIn, log);
			t.checkTonerLevelEmpty(tonerLevelIn, log);
		}

		// Toner state is changed under the toner's own lock; the list's lock is taken separately
		// afterwards.
		t.getWriteLock(log);

		try {
			t.calcCurrentCoverage(counter, tonerLevelIn);
			t.inconsistensCount = 0;

			if(max != null && !t.isTonerLevelInvalid) {
				max.tonerLevelCheckDate = tonerLevelIn.tonerLevelDate;
				max.updateTimestamp();
			}

			t.isTonerLevelInvalid = false;
			t.lastIncLevelDecrease = null;
			t.lastIncLevelIncrease = null;
			// Clears only the TonerChangeSupressed bit and leaves the other warning flags set.
			d.trackingWarningFlags = d.trackingWarningFlags
					& ~TrackingWarningFlags.TonerChangeSupressed.getValue();

			if(!AgentManager.getInstance().isSubAgent())
				t.checkTonerChanged(newTonerLevel, t.lastLevel);
		} finally {
			t.releaseWriteLock(log);
		}
		
		// add last toner level
		getWriteLock();
		try {
			this.clear();
			add(newTonerLevel);
		} finally {
			releaseWriteLock();
		}
		
		return 0;
	}

	private Toner getToner() {
		return (Toner) parent;
	}

	/**
	 * Returns the first entry with the id, or null.
	 */
	public TonerLevel getById(int id) throws InterruptedException {
		getReadLock();
		try {
			for (TonerLevel a : this) {
				if (a.tonerLevelId == id)
					return a;
			}
		} finally {
			releaseReadLock();
		}
		return null;
	}
	
	/**
	 * The result has no parent toner and holds the same TonerLevel objects as this list.
	 */
	public TonerLevelList getByTonerId(String tonerId) throws InterruptedException {
		getReadLock();
		TonerLevelList result = new TonerLevelList(null);
		try {
			for (TonerLevel a : this) {
				if( a.tonerId.equals(tonerId))
					result.add(a);
			}
		} finally {
			releaseReadLock();
		}
		return result;
	}

	/**
	 * 
	 * @param originId
	 * @return TonerLevel object or null if originId was not found
	 * @throws InterruptedException
	 */
	public TonerLevel getByOrigin(int originId) throws InterruptedException {
		getReadLock();
		try {
			for (TonerLevel a : this) {
				if (a.originId == originId)
					return a;
			}
		} finally {
			releaseReadLock();
		}
		return null;
	}

	/**
	 * Removes the level with the highest id.
	 * 
	 * @return the removed level, null if empty list
	 * @throws InterruptedException 
	 */
	public TonerLevel removeMaxLevel() throws InterruptedException {
		// The max is found under a read lock and removed under a separate write lock, so the list
		// can change between them.
		TonerLevel max = getMaxLevel();
		getWriteLock();
		try {
			if (max != null)
				this.remove(max);
		} finally {
			releaseWriteLock();
		}
		return max;
	}

	/**
	 * An entry with id 0 always takes the result and resets the running max to 0; entries with ids
	 * 5, 0, 3 yield 3. Negative ids are never chosen, and an empty list gives null.
	 */
	public TonerLevel getMaxLevel() throws InterruptedException {
		TonerLevel result = null;
		int maxId = 0;
		getReadLock();
		try {
			for (TonerLevel a : this) {
				if (a.tonerLevelId > maxId || a.tonerLevelId == 0) {
					maxId = a.tonerLevelId;
					result = a;
				}
			}
		} finally {
			releaseReadLock();
		}
		if (result == null)
			return null;
		return result;
	}

	/**
	 * Ascending by tonerLevelId; entries with equal ids compare as equal.
	 */
	public void sortById() throws InterruptedException {
		getWriteLock();
		try {
			Collections.sort(this, new Comparator<TonerLevel>() {
				@Override
				public int compare(TonerLevel o1, TonerLevel o2) {
					if (o1.tonerLevelId == o2.tonerLevelId)
						return 0;
					if (o1.tonerLevelId < o2.tonerLevelId)
						return -1;
					return 1;
				}
			});
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Ascending by originId, in the same way as sortById.
	 */
	public void sortByOriginId() throws InterruptedException {
		getWriteLock();
		try {
			Collections.sort(this, new Comparator<TonerLevel>() {
				@Override
				public int compare(TonerLevel o1, TonerLevel o2) {
					if (o1.originId == o2.originId)
						return 0;
					if (o1.originId < o2.originId)
						return -1;
					return 1;
				}
			});
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Both max entries are read before the write lock is taken. When the other list has none,
	 * nothing changes; otherwise this list keeps only the higher-id entry, and a tie goes to the
	 * other list's entry.
	 */
	public void sync(TonerLevelList list) throws InterruptedException {

		TonerLevel ml = list.getMaxLevel();
		TonerLevel nl = getMaxLevel();

		if (ml != null) {
			getWriteLock(LogManager.logger.getLogSync());
			try {
				clear();
				if (nl != null) {
					if (ml.tonerLevelId >= nl.tonerLevelId) {
						add(ml);
					} else {
						add(nl);
					}
				} else {
					add(ml);
				}
			} finally {
				releaseWriteLock(LogManager.logger.getLogSync());
			}
		}

	}
}
