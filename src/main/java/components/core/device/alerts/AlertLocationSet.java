/*
 * Holds one manufacturer's alert location entries, stores them as an XML file named after the
 * upper-cased manufacturer, and maps incoming device alerts to a matching entry. Entries get
 * sequential filterId values when added and when loaded. Because add re-sorts by model, filterId
 * follows insertion order rather than list position. getByAlert scans twice: first for entries
 * with the alert's code, then for code-zero entries as a fallback. Both scans are gated on
 * location, group index and model.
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
public class AlertLocationSet extends ReadWriteLockObject
{
    public String manufacturer;
    @JsonIgnore
    public List<AlertLocationEntry> entries = new ArrayList<>();
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    public AlertLocationSet()
    {
    }

    public synchronized void add(AlertLocationEntry e)
    {
        // The id is one more than the current count, so after a load numbers entries 1..n, the
        // next added entry gets n+1.
        e.filterId = entries.size() + 1;
        entries.add(e);
        // Sorting after each add keeps entries ordered by model, so list position and filterId can
        // differ.
        sortByModell();
    }

    public synchronized AlertLocationEntry replace(AlertLocationEntry e)
    {
        // Matching is by alert code only, and the first entry with that code is swapped in at the
        // same position without re-sorting. The new entry keeps whatever filterId it already has.
        // The method returns the replaced entry, or null when e was appended through add.
        AlertLocationEntry res = getByAlertCode(e.alertCode);
        if (res!=null) {
            int index = entries.indexOf(res);
            entries.remove(index);
            entries.add(index, e);
        } else {
            this.add(e);
        }
        return res;
    }

    public synchronized void sortByAlertCode()
    {
        Collections.sort(entries, new Comparator<AlertLocationEntry>()
        {
            @Override
            public int compare(AlertLocationEntry t1, AlertLocationEntry t2)
            {
                // This is a plain three-way comparison of int codes; Collections.sort is stable,
                // so entries with equal codes keep their relative order.
                if (t1.alertCode == t2.alertCode)
                    return 0;
                else if (t1.alertCode < t2.alertCode)
                    return -1;
                else return 1;
            }
        });
    }

    public synchronized void sortByModell()
    {
        Collections.sort(entries, new Comparator<AlertLocationEntry>()
        {
            @Override
            public int compare(AlertLocationEntry t1, AlertLocationEntry t2)
            {
                // Null models sort before any named model, and names compare ignoring case, e.g.
                // null, "abc", "ABD".
                return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(t1.model, t2.model);
            }
        });
    }

    public synchronized void save(String path) throws XMLStreamException, IOException
    {
        // The target is path plus the upper-cased manufacturer plus ".xml"; manufacturer must be
        // non-null for buildName to work.
        XMLMapper.toXMLFile(this, path + "/" + buildName());
    }

    public synchronized void delete(String path, IStoreHandler store)
    {
        String fileName = path + "/" + buildName();
        File f = new File(fileName);
        // A missing file is not an error, and the store notification below runs whether or not a
        // file was removed.
        if (f.exists())
            f.delete();
        try
        {
            // The store may be null; an exception from recording the deletion goes to the error
            // handler instead of propagating.
            if (store != null)
                store.addDeletedItem(manufacturer, "", "AlertLocationSet", "");
        } catch (Exception ex)
        {
            AgentErrorHandler.handleException(ex);
        }
    }

    public AlertLocationEntry getByAlertCode(int code)
    {
        // The first match in current list order wins, which after add is model order.
        for (AlertLocationEntry i : entries)
        {
            if (i.alertCode == code)
            {
                return i;
            }
        }
        return null;
    }

    public AlertLocationEntry getByFilter(String filter)
    {
        for (AlertLocationEntry i : entries)
        {
            // Entries with no filterText never match, so a null or empty filter returns null; the
            // comparison ignores case.
            if (!StringUtils.isNullOrEmpty(i.filterText) && i.filterText.equalsIgnoreCase(filter))
            {
                return i;
            }
        }
        return null;
    }

    public AlertLocationEntry getByDisplayFilter(String filter)
    {
        for (AlertLocationEntry i : entries)
        {
            if (!StringUtils.isNullOrEmpty(i.displayFilterText) && i.displayFilterText.equalsIgnoreCase(filter))
            {
                return i;
            }
        }
        return null;
    }

    public AlertLocationEntry getByAlert(DeviceAlert alert, String model)
    {
        for (AlertLocationEntry i : entries)
        {
            // An entry qualifies when its code and location match exactly, its group index is 0
            // (any group) or equal to the alert's, and its model is empty, the caller's model is
            // empty, or the two are equal ignoring case.
            if (alert.alertCode == i.alertCode &&
                    (
                            i.alertLocation == alert.alertLocation &&
                                    (i.alertGroupIndex == 0 || alert.alertGroupIndex == i.alertGroupIndex) &&
                                    (StringUtils.isNullOrEmpty(i.model) || StringUtils.isNullOrEmpty(model) || model.equalsIgnoreCase(i.model))
                    )
                    )
            {
                // An entry with neither filter text matches on code alone and wins immediately, so
                // it shadows later filtered entries for the same code.
                if (StringUtils.isNullOrEmpty(i.filterText) && StringUtils.isNullOrEmpty(i.displayFilterText))
                {
                    return i;
                }

                if (!StringUtils.isNullOrEmpty(alert.alertDescription) && !StringUtils.isNullOrEmpty(i.filterText))
                {
                    if (i.isRegex)
                    {
                        // A regex filter must match the whole lower-cased description; the (?iu)
                        // prefix makes it case-insensitive with Unicode folding, so upper-case
                        // pattern letters still match.
                        if (alert.alertDescription.toLowerCase().matches("(?iu)" + i.filterText))
                        {
                            return i;
                        }
                    } else
                    {
                        // A plain filter only needs to appear as a substring, ignoring case.
                        if (alert.alertDescription.toLowerCase().contains(i.filterText.toLowerCase()))
                        {
                            return i;
                        }
                    }
                }

                // Display text is tried only after the description filter failed for this entry,
                // using the same regex or substring rule.
                if (!StringUtils.isNullOrEmpty(alert.displayText) && !StringUtils.isNullOrEmpty(i.displayFilterText))
                {
                    if (i.isRegex)
                    {
                        if (alert.displayText.toLowerCase().matches("(?iu)" + i.displayFilterText))
                        {
                            return i;
                        }
                    } else
                    {
                        if (alert.displayText.toLowerCase().contains(i.displayFilterText.toLowerCase()))
                        {
                            return i;
                        }

                    }
                }
            }
        }
        // This pass runs only when no coded entry matched. Entries with alertCode 0 act as
        // code-independent rules, but here filters are always substring tests regardless of
        // isRegex. An entry without any filter text never matches in this pass.
        for (AlertLocationEntry i : entries)
        {
            if ((i.alertCode == 0) &&
                    (
                            i.alertLocation == alert.alertLocation &&
                                    (i.alertGroupIndex == 0 || alert.alertGroupIndex == i.alertGroupIndex) &&
                                    (StringUtils.isNullOrEmpty(i.model) || StringUtils.isNullOrEmpty(model) || model.equalsIgnoreCase(i.model))
                    )
                    )
            {
                if (!StringUtils.isNullOrEmpty(alert.alertDescription) && !StringUtils.isNullOrEmpty(i.filterText))
                {
                    if (alert.alertDescription.toLowerCase().contains(i.filterText.toLowerCase()))
                    {
                        return i;
                    }
                }

                if (!StringUtils.isNullOrEmpty(alert.displayText) && !StringUtils.isNullOrEmpty(i.displayFilterText))
                {
                    if (alert.displayText.toLowerCase().contains(i.displayFilterText.toLowerCase()))
                    {
                        return i;
                    }
                }
            }
        }

        // Null means neither pass found an entry.
        return null;
    }

    private String buildName()
    {
        return manufacturer.toUpperCase() + ".xml";
    }


    public static synchronized AlertLocationSet load(String path) throws XMLStreamException, IOException
    {
        // A missing path yields null rather than an exception, and symbolic links are not followed
        // for the check.
        if (!Files.exists(Paths.get(path, ""), LinkOption.NOFOLLOW_LINKS))
        {
            return null;
        }
        AlertLocationSet res = XMLMapper.fromXMLFile(path, AlertLocationSet.class);
        if (res != null)
        {
            // renumber the loaded entries in file order
            int id = 1;
            // The loaded order is kept as is, not re-sorted by model, and numbering starts at 1 so
            // later add calls continue from count plus one.
            for (AlertLocationEntry i : res.entries)
            {
                i.filterId = id++;
            }
        }
        return res;
    }

    public void updateTimestamp()
    {
        // This is the current wall-clock time in milliseconds.
        this.recordTimestamp = new Timestamp(new Date().getTime());
    }

    public void updateMaxTimestamp(Timestamp ts)
    {
        // The later of the two times is kept: a null current value is replaced, and an equal or
        // earlier ts is ignored.
        if (this.recordTimestamp == null || this.recordTimestamp.before(ts))
        {
            this.recordTimestamp = ts;
        }
    }
}
