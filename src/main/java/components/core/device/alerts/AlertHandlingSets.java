/*
 * Keeps the loaded alert handling sets for an agent and ties them to the alert sets directory in
 * its system configuration. Sets are found by exact setId, by the isDefault flag, or by a set name
 * equal to a manufacturer id. A set added without an id gets a new one plus copies of the default
 * set's entries. load rebuilds the list from the directory's xml files, save writes each set back,
 * and replace swaps a set in place but keeps its entries.
 */
package components.core.device.alerts;

import components.base.locking.ReadWriteLockList;
import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.core.manager.AgentManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public class AlertHandlingSets extends ReadWriteLockList<AlertHandlingSet> {
	private final String defaultSetExt = "xml";

	public synchronized AlertHandlingSet getById(String id) {
		for (AlertHandlingSet p : this) {
			// setId comparison is exact and case-sensitive, and the first match is returned.
			if (p.setId.equals(id)) {
				return p;
			}
		}
		return null;
	}

	public synchronized void removeById(String id) {
		AlertHandlingSet p = getById(id);
		if (p != null) {
			this.remove(p);
		}
	}

	public synchronized AlertHandlingSet getDefault() {
		for (AlertHandlingSet p : this) {
			// If several sets are flagged default, the first in list order wins.
			if (p.isDefault) {
				return p;
			}
		}
		return null;
	}

	public synchronized AlertHandlingSet getManufacturerDefault(String manufacturerId) {
		for (AlertHandlingSet p : this) {
			// Set names are matched to the manufacturer id ignoring case, and the first match
			// wins.
			if (p.setName.equalsIgnoreCase(manufacturerId)) {
				return p;
			}
		}
		return null;
	}

	public synchronized String getNewSetId() {
		return StringUtils.getUUDIString();
	}

	public synchronized boolean addSet(AlertHandlingSet profile) {
		// Only a set without an id counts as new: it gets a fresh id and copies of the default
		// set's entries, added to any entries it already has. Sets that have an id are added
		// unchanged.
		if (StringUtils.isNullOrEmpty0(profile.setId)) {
			profile.setId = getNewSetId();
			buildDefaultEntries(profile);
		}
		return super.add(profile);
	}

	public synchronized void addSet(int index, AlertHandlingSet profile) {
		if (StringUtils.isNullOrEmpty0(profile.setId)) {
			profile.setId = getNewSetId();
			buildDefaultEntries(profile);
		}
		super.add(index, profile);
	}

	public synchronized AlertHandlingSet replace(AlertHandlingSet profile, String agent) throws Exception {
		AlertHandlingSet current = getById(profile.setId);

		if (current != null) {
			// The old file is removed first with no store handler, so no deletion record is made;
			// super.add inserts at the index without assigning an id, and the old entries replace
			// the incoming ones.
			current.delete(AgentManager.getInstance().getConfigHandler(agent).getSystemConfig().getAlertSetsPath(),
					null);
			int index = indexOf(current);
			this.remove(index);
			profile.entries = current.entries;
			super.add(index, profile);
			return current;
		}
		this.addSet(profile);
		return null;
	}

	public synchronized void buildDefaultEntries(AlertHandlingSet destination) {
		AlertHandlingSet source = getDefault();
		if (source != null) {
			for (AlertHandlingEntry e : source.entries) {
				// Each entry is copied through the copy constructor, so the new set gets its own
				// entry objects; with no default set the destination is left unchanged.
				AlertHandlingEntry target = new AlertHandlingEntry(e);
				destination.entries.add(target);
			}
		}
	}

	public synchronized void save(String agent) throws XMLStreamException, IOException {
		for (AlertHandlingSet p : this) {
			p.save(AgentManager.getInstance().getConfigHandler(agent).getSystemConfig().getAlertSetsPath());
		}
	}

	public synchronized void load(String agent) throws XMLStreamException, IOException {
		boolean success = false;
		this.clear();

		File profilesDir = new File(
				AgentManager.getInstance().getConfigHandler(agent).getSystemConfig().getAlertSetsPath());
		FileFilter xmlFilter = new FileFilter() {
			public boolean accept(File f) {
				if (f.isFile()) {
					String ext = PathUtils.getFileExtension(f);
					if (ext.equals(defaultSetExt)) {
						return true;
					}
				}
				return false;
			}
		};
		if (profilesDir.exists()) {
			File[] profileFiles = profilesDir.listFiles(xmlFilter);
			for (File f : profileFiles) {
				// success only shows that at least one xml file was found, not that it loaded; a
				// missing or empty directory leads to the warning below.
				success = true;
				this.add(AlertHandlingSet.load(f.getAbsolutePath()));
			}
		}

		if (!success) {
			LogManager.logger.getLog().warning("No AlertSet found for agent: " + agent);
		}

	}
}
