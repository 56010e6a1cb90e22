package components.core.thinagent;

import components.core.device.Toner;
import components.core.device.list.BaseParentList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ThinAgentTonerList extends BaseParentList<ThinAgentToner> {
	
	/**************************************************************************************************
	 *	getById
	 *
	 *	Ermittelt anhand der eindeutigen Toner-Id ein Element der Liste
	 *
	 *	@param tonerId	Id des gesuchten Elements
	 * 
	 **************************************************************************************************/
	public ThinAgentToner getById(String tonerId)  throws InterruptedException {
		// Read lock held during the scan; a null tonerId in the list throws, a null argument
		// simply finds nothing.
		getReadLock();
		try {
			for (ThinAgentToner t : this) {
				if (t.tonerId.equals(tonerId)) {
					return t;
				}
			}
			return null;
		}
		finally {
			releaseReadLock();
		}
	}
	
	/**************************************************************************************************
	 *	replace
	 *
	 *	Ersetzt ein bestehendes Toner-Record gegen ein anderes
	 *
	 *	@param tonerExtra Neuer Toner-Record
	 * 
	 **************************************************************************************************/
	public void replace(ThinAgentToner tonerExtra) throws InterruptedException {
		getWriteLock();
		try {
			// Position des bestehenden Records ermitteln
			int idx = indexOf(getById(tonerExtra.tonerId));
			if (idx >= 0) {
				remove(idx);
				add(idx, tonerExtra);
			}
		}
		finally {
			releaseWriteLock();
		}
	}
	
	/**************************************************************************************************
	 *	removeById
	 *
	 *	Löscht ein Toner anhand der eindeutigen Toner-Id
	 *
	 *	@param tonerId	Id des zu löschenden Elements der Liste
	 * 
	 **************************************************************************************************/
	public void removeById(String tonerId)  throws InterruptedException {
		// Record identifizieren
		ThinAgentToner tonerExtra = getById(tonerId);
		
		getWriteLock();
		try {
			if (tonerExtra != null) this.remove(tonerExtra);
		}
		finally {
			releaseWriteLock();
		}
	}
	
	
	/**************************************************************************************************
	 *	useTonerExtraData
	 *
	 *	Ergänzt die Standard Tonerdaten um ThinAgent spezifische Daten
	 *
	 * 	@param toner Toner, der ergänzt werden soll
	 *	@param data Sync-Daten mit den Toner-Zusatzdaten
	 * 
	 **************************************************************************************************/
	public void useTonerExtraData(Toner toner, ThinAgentSyncData data)  throws InterruptedException {
		// Only these three fields are copied; with no extra record for this toner, the toner keeps
		// its own values.
		ThinAgentToner tonerExtra = data.tonerExtraData.getById(toner.tonerId);
		if (tonerExtra != null) {
			// Daten übernehmen
			toner.lastIncLevelDecrease = tonerExtra.lastIncLevelDecrease;
			toner.lastIncLevelIncrease = tonerExtra.lastIncLevelIncrease;
			toner.inconsistensCount = tonerExtra.inconsistensCount;
		}
	}

	/**
	 * Inverse of useTonerExtraData: copies the same three fields plus the id, without adding the
	 * record to this list.
	 */
	public ThinAgentToner createTonerExtraData(Toner toner)  {
		ThinAgentToner tonerExtra = new ThinAgentToner();
		tonerExtra.tonerId = toner.tonerId;
		tonerExtra.lastIncLevelDecrease = toner.lastIncLevelDecrease;
		tonerExtra.lastIncLevelIncrease = toner.lastIncLevelIncrease;
		tonerExtra.inconsistensCount = toner.inconsistensCount;
		return tonerExtra;
	}

}
