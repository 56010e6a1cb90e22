/*
 * Holds one manufacturer's alert filter entries and finds the entry that applies to an incoming
 * device alert. Entries are added or replaced in memory and kept sorted by model. The set is saved
 * to and loaded from an XML file named after the manufacturer, and delete removes that file and
 * records the deletion with a store handler. getByAlert first checks entries with the alert's
 * code, then does a text-only pass over entries whose code is 0. Methods that change the set or
 * touch files are synchronized, while the lookups are not.
 */
package components.core.device.alerts;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.core.device.DeviceAlert;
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
public class AlertFilterSet extends ReadWriteLockObject {
	/**
	 * Used upper-cased as the file name and as the key of the deletion record, so it must be
	 * non-null before save or delete.
	 */
	public String manufacturer;
	/**
	 * Order matters because every lookup returns the first match, so the sort in add decides which
	 * of several matching entries wins.
	 */
	@JsonIgnore
	public List<AlertFilterEntry> entries = new ArrayList<>();

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	public synchronized void add(AlertFilterEntry entry) {
		// filterId is one more than the count before adding, so with three entries the new one
		// gets 4; it follows insertion order, not the position after the sort below.
		entry.filterId = entries.size() + 1;
		entries.add(entry);
		sortByModell();
	}

	public synchronized AlertFilterEntry replace(AlertFilterEntry entry) {
		// An entry with the same alert code is swapped in at the same index with no re-sort and no
		// new filterId; an unknown code goes through add, which assigns an id and re-sorts.
		AlertFilterEntry current = getByAlertCode(entry.alertCode);
		if (current != null) {
			int index = entries.indexOf(current);
			entries.remove(index);
			entries.add(index, entry);
			return current;
		}
		add(entry);
		return null;
	}

	public synchronized void sortByAlertCode() {
		Collections.sort(entries, new Comparator<AlertFilterEntry>() {
			@Override
			public int compare(AlertFilterEntry o1, AlertFilterEntry o2) {
				if (o1.alertCode == o2.alertCode) {
					return 0;
				}
				return o1.alertCode < o2.alertCode ? -1 : 1;
			}
		});

	}

	/**
	 * Entries with a null model, which match any model, sort first.
	 */
	public synchronized void sortByModell() {
		Collections.sort(entries, new Comparator<AlertFilterEntry>() {
			@Override
			public int compare(AlertFilterEntry o1, AlertFilterEntry o2) {
				// Case is ignored, and Collections.sort is stable, so entries with equal models
				// keep their relative order and model-less entries are tried first in getByAlert.
				return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(o1.model, o2.model);
			}
		});

	}

	public synchronized void save(String path) throws XMLStreamException, IOException {
		XMLMapper.toXMLFile(this, path + "/" + buildName());
	}

	public synchronized void delete(String path, IStoreHandler storeHandler) {
		String agentPath = path + "/" + buildName();
		File f = new File(agentPath);
		// A missing file is not an error, and the deletion record below is still added.
		if (f.exists()) {
			f.delete();
		}
		try {
			if (storeHandler != null) {
				storeHandler.addDeletedItem(this.manufacturer, "", "AlertFilterSet", "");
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}

	public AlertFilterEntry getByAlertCode(int alertCode) {
		for (AlertFilterEntry e : entries) {
			if (e.alertCode == alertCode) {
				return e;
			}
		}
		return null;
	}

	public AlertFilterEntry getByFilter(String filterText) {
		for (AlertFilterEntry e : entries) {
			// Entries without filter text are skipped, so a null argument never matches; case is
			// ignored and the first hit is returned.
			if (StringUtils.isNullOrEmpty(e.filterText)) {
				continue;
			}
			if (e.filterText.equalsIgnoreCase(filterText)) {
				return e;
			}
		}
		return null;
	}

	public AlertFilterEntry getByDisplayFilter(String displayFilterText) {
		for (AlertFilterEntry e : entries) {
			if (StringUtils.isNullOrEmpty(e.displayFilterText)) {
				continue;
			}
			if (e.displayFilterText.equalsIgnoreCase(displayFilterText)) {
				return e;
			}
		}
		return null;
	}

	public AlertFilterEntry getByAlert(DeviceAlert alert, String model) {
		for (AlertFilterEntry filterSetEntry : entries) {
			if (alert.alertCode != filterSetEntry.alertCode) {
				continue;
			}
			// A model rules an entry out only when both it and the requested model are non-empty
			// and differ ignoring case; an entry without a model, or a call without one, matches
			// any model.
			if (!StringUtils.isNullOrEmpty(filterSetEntry.model) && !StringUtils.isNullOrEmpty(model)
					&& !model.equalsIgnoreCase(filterSetEntry.model)) {
				continue;
			}
			// A matching code and model are not enough: one of the two text checks below must
			// succeed before the entry is returned.
			if (!StringUtils.isNullOrEmpty(alert.alertDescription)
					&& !StringUtils.isNullOrEmpty(filterSetEntry.filterText)) {
				if (filterSetEntry.isRegex) {
					// matches needs the whole lowercased description to fit the pattern, and (?iu)
					// makes it case-insensitive, so pattern paper.* matches Paper jam while
					// pattern jam does not.
					if (alert.alertDescription.toLowerCase().matches("(?iu)" + filterSetEntry.filterText)) {
						return filterSetEntry;
					}
				} else {
					// Plain filters match on a substring ignoring case, so filter text jam matches
					// Paper jam.
					if (alert.alertDescription.toLowerCase().contains(filterSetEntry.filterText.toLowerCase())) {
						return filterSetEntry;
					}
				}
			}
			if (!StringUtils.isNullOrEmpty(alert.displayText)
					&& !StringUtils.isNullOrEmpty(filterSetEntry.displayFilterText)) {
				if (filterSetEntry.isRegex) {
					if (alert.displayText.toLowerCase().matches("(?iu)" + filterSetEntry.displayFilterText)) {
						return filterSetEntry;
					}
				} else {
					if (alert.displayText.toLowerCase().contains(filterSetEntry.displayFilterText.toLowerCase())) {
						return filterSetEntry;
					}
				}
			}
		}
		// Fallback: entries without an alert code match by text only
		for (AlertFilterEntry filterSetEntry : entries) {
			// This pass always uses substring matching, even for entries with isRegex set.
			if (filterSetEntry.alertCode != 0) {
				continue;
			}
			if (!StringUtils.isNullOrEmpty(filterSetEntry.model) && !StringUtils.isNullOrEmpty(model)
					&& !model.equalsIgnoreCase(filterSetEntry.model)) {
				continue;
			}
			if (!StringUtils.isNullOrEmpty(alert.alertDescription)
					&& !StringUtils.isNullOrEmpty(filterSetEntry.filterText)) {
				if (alert.alertDescription.toLowerCase().contains(filterSetEntry.filterText.toLowerCase())) {
					return filterSetEntry;
				}
			}
			if (!StringUtils.isNullOrEmpty(alert.displayText)
					&& !StringUtils.isNullOrEmpty(filterSetEntry.displayFilterText)) {
				if (alert.displayText.toLowerCase().contains(filterSetEntry.displayFilterText.toLowerCase())) {
					return filterSetEntry;
				}
			}
		}
		return null;
	}

	private String buildName() {
		// For manufacturer abc this gives ABC.xml.
		return this.manufacturer.toUpperCase() + ".xml";
	}

	public synchronized static AlertFilterSet load(String path) throws XMLStreamException, IOException {
		Path filePath = Paths.get(path, "");
		if (Files.exists(filePath, LinkOption.NOFOLLOW_LINKS)) {
			AlertFilterSet alertFilter = XMLMapper.fromXMLFile(path, AlertFilterSet.class);

			if (alertFilter != null) {
				// Any filterId the mapper read is overwritten, and entries are numbered 1, 2, 3 in
				// file order after each load.
				int id = 1;
				for (AlertFilterEntry entry : alertFilter.entries) {
					entry.filterId = id++;
				}
			}

			return alertFilter;
		}
		return null;
	}

	public void updateTimestamp() {
		this.recordTimestamp = new Timestamp(new Date().getTime());
	}

	/**
	 * A recordTimestamp never set takes the given one.
	 */
	public void updateMaxTimestamp(Timestamp timeStamp) {
		// before is strict, so an equal timestamp leaves the field unchanged and the field keeps
		// the later of the two.
		if (this.recordTimestamp == null || this.recordTimestamp.before(timeStamp)) {
			this.recordTimestamp = timeStamp;
		}
	}
}
