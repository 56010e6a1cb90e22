/*
 * Holds one named set of alert handling entries in ascending alert code order and stores it as an
 * XML file named after the set. Entries are added or replaced in memory, and the set is saved or
 * loaded by path. delete removes the file under the current name, or under the older id-prefixed
 * name if the first is absent, and then records the deletion with a store handler. recordTimestamp
 * is set to now or moved forward to a later given time.
 */
package components.core.device.alerts;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.base.mapper.XMLMapper;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IStoreHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
@StoreMapper.Entity
public class AlertHandlingSet extends ReadWriteLockObject {
	/**
	 * Compared with "0" when file names are built, so it must be non-null before save or delete.
	 */
	public String setId;

	@ObjectPropertyChange
	public String setName;

	public boolean isPublic = true;

	@ObjectPropertyChange
	public boolean isDefault = false;
	public int version = 2;

	@JsonIgnore
	public List<AlertHandlingEntry> entries = new ArrayList<>();
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	public synchronized void add(AlertHandlingEntry entry) {
		entries.add(entry);
		// Sorting after each append keeps entries ascending by alert code, so codes added as 5
		// then 2 read 2, 5.
		sortByAlertCode();
	}

	public synchronized AlertHandlingEntry replace(AlertHandlingEntry handlingEntry) {
		AlertHandlingEntry current = getByAlertCode(handlingEntry.alertCode);
		// The new entry has the same alert code, so putting it at the old index keeps the list
		// sorted without a new sort.
		if (current != null) {
			int index = entries.indexOf(current);
			entries.remove(index);
			entries.add(index, handlingEntry);
			return current;
		}
		add(handlingEntry);
		return null;
	}

	public synchronized void sortByAlertCode() {
		Collections.sort(entries, new Comparator<AlertHandlingEntry>() {
			@Override
			public int compare(AlertHandlingEntry o1, AlertHandlingEntry o2) {
				if (o1.alertCode == o2.alertCode) {
					return 0;
				}
				return o1.alertCode < o2.alertCode ? -1 : 1;
			}
		});
	}

	public synchronized void save(String path) throws XMLStreamException, IOException {
		XMLMapper.toXMLFile(this, path + "/" + buildName());
	}

	public synchronized void delete(String path, IStoreHandler storeHandler) {
		String agentPath = path + "/" + buildName();
		File f = new File(agentPath);
		// The older name is tried only when the current-name file is absent; for setId 0 both
		// names are the same.
		if (f.exists()) {
			f.delete();
		} else {
			// Fall back to the older file naming scheme
			agentPath = path + "/" + buildNameOld();
			f = new File(agentPath);
			if (f.exists()) {
				f.delete();
			}
		}
		try {
			// A null store handler skips the deletion record, and failures in it go to the error
			// handler instead of being thrown.
			if (storeHandler != null) {
				storeHandler.addDeletedItem(this.setId, "", "AlertHandlingSet", "");
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}

	public AlertHandlingEntry getByAlertCode(int alertCode) {
		for (AlertHandlingEntry e : entries) {
			if (e.alertCode == alertCode) {
				return e;
			}
		}
		return null;
	}

	private String buildName() {
		// Spaces become underscores and the name is lowercased, so setName Main Set gives
		// main_set.xml, or 000_main_set.xml for setId 0.
		if (this.setId.equals("0")) {
			return String.format("%s_%s.xml", "000", this.setName.replaceAll(" ", "_").toLowerCase());
		}
		return String.format("%s.xml", this.setName.replaceAll(" ", "_").toLowerCase());
	}

	private String buildNameOld() {
		if (this.setId.equals("0")) {
			return String.format("%s_%s.xml", "000", this.setName.replaceAll(" ", "_").toLowerCase());
		}
		// With this name, setId abc and setName Main Set give abc_main_set.xml.
		return String.format("%s_%s.xml", this.setId, this.setName.replaceAll(" ", "_").toLowerCase());
	}

	public synchronized static AlertHandlingSet load(String path) throws XMLStreamException, IOException {
		Path filePath = Paths.get(path, "");
		if (Files.exists(filePath, LinkOption.NOFOLLOW_LINKS)) {
			// Unlike AlertFilterSet.load, entries are not renumbered here; null is returned when
			// no file exists at the path.
			return XMLMapper.fromXMLFile(path, AlertHandlingSet.class);
		}
		return null;
	}

	public void updateTimestamp() {
		this.recordTimestamp = new Timestamp(new Date().getTime());
	}

	public void updateMaxTimestamp(Timestamp timeStamp) {
		// before is strict, so an equal timestamp changes nothing, and a null field takes the
		// given value.
		if (this.recordTimestamp == null || this.recordTimestamp.before(timeStamp)) {
			this.recordTimestamp = timeStamp;
		}
	}
}
