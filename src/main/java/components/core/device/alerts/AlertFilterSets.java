/*
 * Keeps the loaded alert filter sets, one per manufacturer, and ties them to the alert filter
 * directory in an agent's system configuration. load rebuilds the list from that directory's xml
 * files, save writes each set back, and replace swaps in a new set but keeps the old set's
 * entries.
 */
package components.core.device.alerts;

import components.base.locking.ReadWriteLockList;
import components.base.utils.PathUtils;
import components.core.manager.AgentManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public class AlertFilterSets extends ReadWriteLockList<AlertFilterSet> {
	private final String defaultSetExt = "xml";

	public synchronized AlertFilterSet get(String manufacturer) {
		for (AlertFilterSet p : this) {
			// Names are compared upper-cased, so abc finds ABC, and the first match is returned.
			if (p.manufacturer.toUpperCase().equals(manufacturer.toUpperCase())) {
				return p;
			}
		}
		return null;
	}

	public synchronized void remove(String manufacturer) {
		AlertFilterSet p = get(manufacturer);
		if (p != null) {
			this.remove(p);
		}
	}

	public synchronized boolean addSet(AlertFilterSet filterCfg) {
		return super.add(filterCfg);
	}

	public synchronized void addSet(int index, AlertFilterSet filterCfg) {
		super.add(index, filterCfg);
	}

	public synchronized AlertFilterSet replace(AlertFilterSet filterCfg, String agent) {
		AlertFilterSet current = get(filterCfg.manufacturer);

		if (current != null) {
			// The old file is removed first with no store handler, so no deletion record is made;
			// the new set takes the old index and the old entries, and any entries it carried are
			// dropped.
			current.delete(AgentManager.getInstance().getConfigHandler(agent).getSystemConfig().getAlertFilterPath(),
					null);
			int index = indexOf(current);
			this.remove(index);
			filterCfg.entries = current.entries;
			this.add(index, filterCfg);
			return current;
		}
		this.addSet(filterCfg);
		return null;
	}

	public synchronized void save(String agent) throws XMLStreamException, IOException {
		for (AlertFilterSet f : this) {
			f.save(AgentManager.getInstance().getConfigHandler(agent).getSystemConfig().getAlertFilterPath());
		}
	}

	public synchronized void load(String agent) throws XMLStreamException, IOException {
		// The list is emptied first, so a missing directory leaves no sets loaded.
		this.clear();

		File alertFilterSets = new File(
				AgentManager.getInstance().getConfigHandler(agent).getSystemConfig().getAlertFilterPath());
		FileFilter xmlFilter = new FileFilter() {
			public boolean accept(File f) {
				if (f.isFile()) {
					String ext = PathUtils.getFileExtension(f);
					// Only regular files whose extension PathUtils reports as xml are loaded.
					if (ext.equals(defaultSetExt)) {
						return true;
					}
				}
				return false;
			}
		};
		if (alertFilterSets.exists()) {
			File[] deviceFiles = alertFilterSets.listFiles(xmlFilter);
			for (File f : deviceFiles) {
				this.add(AlertFilterSet.load(f.getAbsolutePath()));
			}
		}

	}
}
