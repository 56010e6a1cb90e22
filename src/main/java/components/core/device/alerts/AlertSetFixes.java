/*
 * Brings the stored alert handling sets, alert filter sets and alert location sets up to a fixed
 * list of required entries. The three static methods do not depend on each other, and each follows
 * the same pattern: look up a set by a key. If it is missing, build it with every entry, update
 * its timestamp, save it to the path from the system config and add it to its collection. If it is
 * present, probe for a few entries and add only those that are missing. Once the probed entries
 * exist, a repeat call adds nothing. A save that throws stops the method there: earlier saves stay
 * written and later steps never run.
 */
package components.core.device.alerts;

import components.core.interfaces.IAlertHandler;
import components.core.interfaces.IConfigHandler;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Alert set fixes updates alert sets with custom values.
 *
 */
public class AlertSetFixes {

    /**
     * Checks all alert handling sets for alert code "0" and adds it.
     *
     * @param list
     * @param sc
     * @throws XMLStreamException
     * @throws IOException
     */
    public static void fixAlertSets(IAlertHandler list, IConfigHandler sc)
            throws XMLStreamException, IOException {

        // Bugfixes in alert sets - add missing codes to sets
        for (AlertHandlingSet set : list.getAlertHandlingSets()) {
            // Always a code 0 in alert set
            if (set.getByAlertCode(0) == null) {
                // Runs only for sets with no entry for code 0. A set that already holds one keeps
                // its own entry whatever its handling method, and only a new entry is given method
                // 1.
                AlertHandlingEntry zeroEntry = new AlertHandlingEntry();
                zeroEntry.alertCode = 0;
                zeroEntry.alertHandlingMethod = 1;
                set.add(zeroEntry);
                // The save happens once per changed set, inside the loop. Sets that already had
                // code 0 are not written, and if a save throws, sets later in the iteration keep
                // lacking the entry.
                set.save(sc.getSystemConfig().getAlertSetsPath());
            }
        }

        // Update the alert set for Toshiba
        // Repair missing codes: 1137 toner cartridge
        String toshibaId = "Toshiba";

        // The lookup is by set id. A null result means no set with that id is loaded, which leads
        // to the full build below.
        AlertHandlingSet toshibaSet = list.getAlertHandlingSets().getById(toshibaId);

        // Only version 1 triggers a rebuild; any other version, such as 0 or 3, keeps the stored
        // set and goes to the patch branch. Example: a version 1 set is removed and rebuilt as
        // version 2, so the next call sees version 2 and only checks for code 1137.
        if (toshibaSet != null && toshibaSet.version == 1) {
            // Old version of the Toshiba set: delete and create again
            list.getAlertHandlingSets().remove(toshibaSet);
            // Clearing the reference sends control into the creation branch below. Without it, the
            // else branch would patch a set that was just removed from the collection.
            toshibaSet = null;
        }

        // The new set is filled and saved before it joins the collection at the end. If the save
        // throws, the collection is left without this set. When an old version was removed above,
        // it is left with neither version.
        if (toshibaSet == null) {
            // Create a new alert set for Toshiba
            toshibaSet = new AlertHandlingSet();

            // Create the default alert handling entries
            list.getAlertHandlingSets().buildDefaultEntries(toshibaSet);

            // Initialize alert set
            toshibaSet.isPublic = true;
            // The id and the name get the same string, and the id is what the lookup above matches
            // on the next call.
            toshibaSet.setId = toshibaId;
            toshibaSet.setName = toshibaId;
            // Version 2 is the value the check above compares against 1, so a set built here is
            // never rebuilt by that check.
            toshibaSet.version = 2;

            // Add error codes for Toshiba to alert set
            // Default handling = 2, create ticket

            AlertHandlingEntry tCode = new AlertHandlingEntry();
            // This entry and the next two share description, method 2 and recipient 1, and differ
            // only in alert code. They go into entries directly, not through set.add as in the
            // loop above.
            tCode.alertCode = 1131;
            tCode.alertDescription = "Zeit für periodische Wartung";
            tCode.alertHandlingMethod = 2;
            tCode.ticketRecipient = 1;
            tCode.createTicket = true;
            toshibaSet.entries.add(tCode);

            AlertHandlingEntry tCode2 = new AlertHandlingEntry();
            tCode2.alertCode = 1141;
            tCode2.alertDescription = "Zeit für periodische Wartung";
            tCode2.alertHandlingMethod = 2;
            tCode2.createTicket = true;
            tCode2.ticketRecipient = 1;
            toshibaSet.entries.add(tCode2);

            AlertHandlingEntry tCode3 = new AlertHandlingEntry();
            tCode3.alertCode = 5074;
            tCode3.alertDescription = "Zeit für periodische Wartung";
            tCode3.alertHandlingMethod = 2;
            tCode3.createTicket = true;
            tCode3.ticketRecipient = 1;
            toshibaSet.entries.add(tCode3);

            // Add an entry for toner replacements without ticket
            AlertHandlingEntry tCode4 = new AlertHandlingEntry();
            // This entry differs from the three above in its code and description, and in
            // createTicket being false. The patch branch below builds the same values, so a
            // rebuilt set and a patched set end up with matching code 1137 entries.
            tCode4.alertCode = 1137;
            tCode4.alertDescription = "Toner Kartusche bereitstellen";
            tCode4.alertHandlingMethod = 2;
            tCode4.createTicket = false;
            tCode4.ticketRecipient = 1;
            toshibaSet.entries.add(tCode4);

            // The timestamp is updated before the save, so the written state carries the change.
            // The set is added to the collection only after the save returned without throwing.
            toshibaSet.updateTimestamp();
            toshibaSet.save(sc.getSystemConfig().getAlertSetsPath());
            list.getAlertHandlingSets().add(toshibaSet);
        } else {
            // Check existing ticket codes for Toshiba
            if (toshibaSet.getByAlertCode(1137) == null) {
                // Reached for any existing set whose version is not 1. Only code 1137 is checked,
                // so a stored set lacking 1131, 1141 or 5074 keeps lacking them. When 1137 is
                // present nothing is written, so repeat calls do not save.
                AlertHandlingEntry tCode4 = new AlertHandlingEntry();
                tCode4.alertCode = 1137;
                tCode4.alertDescription = "Toner Kartusche bereitstellen";
                tCode4.alertHandlingMethod = 2;
                tCode4.createTicket = false;
                tCode4.ticketRecipient = 1;
                toshibaSet.entries.add(tCode4);
                toshibaSet.updateTimestamp();
                toshibaSet.save(sc.getSystemConfig().getAlertSetsPath());
            }
        }
    }

    /**
     * Updates alert filter for some special cases.
     *
     * @param list
     * @param sc
     * @throws XMLStreamException
     * @throws IOException
     */
    public static void buildAlertFilters(IAlertHandler list, IConfigHandler sc)
            throws XMLStreamException, IOException {
        // Add some default filter to KYOCERA printers
        AlertFilterSet kyoceraFilter = list.getAlertFilterSets().get("KYOCERA");
        // Filter sets are looked up by manufacturer string. A null result builds the whole set;
        // otherwise only the probed entries are added. Every filter set in this method is saved to
        // the filter path, not to the alert sets path used by fixAlertSets.
        if (kyoceraFilter == null) {
            kyoceraFilter = new AlertFilterSet();
            // The manufacturer field holds the same string used for the lookup, so the next call
            // finds this set once it is added.
            kyoceraFilter.manufacturer = "KYOCERA";

            // Add error codes for Kyocera to alert filter
            // with default handling = store

            AlertFilterEntry errorCode = new AlertFilterEntry();
            // All six entries built here map a different filter text to alert code 30 with the
            // store method; only filterText changes between them.
            errorCode.filterText = "F040";
            errorCode.alertCode = 30;
            errorCode.filterMethod = AlertFilterMethods.store.getValue();
            kyoceraFilter.add(errorCode);

            errorCode = new AlertFilterEntry();
            errorCode.filterText = "F339";
            errorCode.alertCode = 30;
            errorCode.filterMethod = AlertFilterMethods.store.getValue();
            kyoceraFilter.add(errorCode);

            errorCode = new AlertFilterEntry();
            errorCode.filterText = "F33C";
            errorCode.alertCode = 30;
            errorCode.filterMethod = AlertFilterMethods.store.getValue();
            kyoceraFilter.add(errorCode);

            errorCode = new AlertFilterEntry();
            errorCode.filterText = "F46F";
            errorCode.alertCode = 30;
            errorCode.filterMethod = AlertFilterMethods.store.getValue();
            kyoceraFilter.add(errorCode);

            errorCode = new AlertFilterEntry();
            errorCode.filterText = "F349";
            errorCode.alertCode = 30;
            errorCode.filterMethod = AlertFilterMethods.store.getValue();
            kyoceraFilter.add(errorCode);

            // This last entry is the one the else branch probes for, so a set created here already
            // passes that check on the next call.
            AlertFilterEntry errorCode2 = new AlertFilterEntry();
            errorCode2.filterText = "F183";
            errorCode2.alertCode = 30;
            errorCode2.filterMethod = AlertFilterMethods.store.getValue();
            kyoceraFilter.add(errorCode2);

            kyoceraFilter.updateTimestamp();
            // Saved before being added to the collection. If the save throws, the set is not
            // registered, and the next call builds it again from the start.
            kyoceraFilter.save(sc.getSystemConfig().getAlertFilterPath());
            list.getAlertFilterSets().add(kyoceraFilter);
        } else {
            // Add F183 to list
            if (kyoceraFilter.getByFilter("F183") == null) {
                // Only F183 is checked in an existing set. The other five filter texts are not
                // checked, so a stored set missing one of them stays without it.
                AlertFilterEntry errorCode = new AlertFilterEntry();
                errorCode.filterText = "F183";
                errorCode.alertCode = 30;
                errorCode.filterMethod = AlertFilterMethods.store.getValue();
                kyoceraFilter.add(errorCode);
                kyoceraFilter.updateTimestamp();
                kyoceraFilter.save(sc.getSystemConfig().getAlertFilterPath());
            }
        }

        // Filter for RICOH disclaimer (PXML Alerts)
        AlertFilterSet ricohFilter = list.getAlertFilterSets().get("RICOH");
        // This block and the two after it build identical entry lists and run identical patch
        // checks, differing only in the manufacturer string. Keeping the three sets alike means
        // changing all three blocks together.
        if (ricohFilter == null) {
            ricohFilter = new AlertFilterSet();
            ricohFilter.manufacturer = "RICOH";

            AlertFilterEntry errorCode = new AlertFilterEntry();
            // Entries in this set all use alert code 1 and mix three filter methods: the first two
            // ignore, the next two store and the last two notify.
            errorCode.filterText = "{10003}";
            errorCode.alertCode = 1;
            errorCode.filterMethod = AlertFilterMethods.ignore.getValue();
            ricohFilter.add(errorCode);

            // Add entry to ignore Ricoh "Extension 1 Cover closed"
            errorCode = new AlertFilterEntry();
            errorCode.filterText = "{10033}";
            errorCode.alertCode = 1;
            errorCode.filterMethod = AlertFilterMethods.ignore.getValue();
            ricohFilter.add(errorCode);

            // Add entry to store Ricoh SC746 on all devices
            errorCode = new AlertFilterEntry();
            errorCode.filterText = "{40137}";
            errorCode.alertCode = 1;
            errorCode.filterMethod = AlertFilterMethods.store.getValue();
            ricohFilter.add(errorCode);

            // Add entry to store Ricoh SC538 on all devices
            errorCode = new AlertFilterEntry();
            errorCode.filterText = "{40100}";
            errorCode.alertCode = 1;
            errorCode.filterMethod = AlertFilterMethods.store.getValue();
            ricohFilter.add(errorCode);

            // These two entries set alertCode before filterText, unlike the ones above. The order
            // makes no difference, since every field is set before add.
            errorCode = new AlertFilterEntry();
            errorCode.alertCode = 1;
            errorCode.filterText = "{40082}";
            errorCode.filterMethod = AlertFilterMethods.notify.getValue();
            ricohFilter.add(errorCode);

            errorCode = new AlertFilterEntry();
            errorCode.alertCode = 1;
            errorCode.filterText = "{30400}";
            errorCode.filterMethod = AlertFilterMethods.notify.getValue();
            ricohFilter.add(errorCode);

            ricohFilter.updateTimestamp();
            ricohFilter.save(sc.getSystemConfig().getAlertFilterPath());
            list.getAlertFilterSets().add(ricohFilter);
        } else {
            // Add new SC filter to existing sets
            if (ricohFilter.getByFilter("{40137}") == null) {
                // Only {40137} is probed; {40100} is added together with it without a check of its
                // own. Both get the store method and share one save.
                AlertFilterEntry errorCode = new AlertFilterEntry();
                errorCode.filterText = "{40137}";
                errorCode.alertCode = 1;
                errorCode.filterMethod = AlertFilterMethods.store.getValue();
                ricohFilter.add(errorCode);
                errorCode = new AlertFilterEntry();
                // Add entry to store Ricoh SC538 on all devices
                errorCode.filterText = "{40100}";
                errorCode.alertCode = 1;
                errorCode.filterMethod = AlertFilterMethods.store.getValue();
                ricohFilter.add(errorCode);
                ricohFilter.updateTimestamp();
                ricohFilter.save(sc.getSystemConfig().getAlertFilterPath());
            }
            // A second, independent probe. If {30440} is absent, three notify entries are added
            // together and the set is saved again. An existing set missing both probed texts is
            // therefore written twice in one call.
            if (ricohFilter.getByFilter("{30440}") == null) {
                AlertFilterEntry errorCode = new AlertFilterEntry();
                errorCode.filterText = "{30440}";
                errorCode.alertCode = 1;
                errorCode.filterMethod = AlertFilterMethods.notify.getValue();
                ricohFilter.add(errorCode);
                errorCode = new AlertFilterEntry();
                errorCode.filterText = "{30427}";
                errorCode.alertCode = 1;
                errorCode.filterMethod = AlertFilterMethods.notify.getValue();
                ricohFilter.add(errorCode);
                errorCode = new AlertFilterEntry();
                errorCode.filterText = "{30426}";
                errorCode.alertCode = 1;
                errorCode.filterMethod = AlertFilterMethods.notify.getValue();
                ricohFilter.add(errorCode);
                ricohFilter.updateTimestamp();
                ricohFilter.save(sc.getSystemConfig().getAlertFilterPath());
            }
        }

        // Filter for NRG disclaimer - copied from Ricoh set
        AlertFilterSet nrgFilter = list.getAlertFilterSets().get("NRG");
        // Same build and patch steps as the block above, applied to a separate set under its own
        // manufacturer string and saved on its own.
        if (nrgFilter == null) {
            nrgFilter = new AlertFilterSet();
            nrgFilter.manufacturer = "NRG";

            AlertFilterEntry errorCode = new AlertFilterEntry();
            errorCode.filterText = "{10003}";
            errorCode.alertCode = 1;
            errorCode.filterMethod = AlertFilterMethods.ignore.getValue();
            nrgFilter.add(errorCode);

            // Add entry to ignore Ricoh "Extension 1 Cover closed"
            errorCode = new AlertFilterEntry();
            errorCode.filterText = "{10033}";
            errorCode.alertCode = 1;
            errorCode.filterMethod = AlertFilterMethods.ignore.getValue();
            nrgFilter.add(errorCode);

            // Add entry to store Ricoh SC746 on all devices
            errorCode = new AlertFilterEntry();
            errorCode.filterText = "{40137}";
            errorCode.alertCode = 1;
            errorCode.filterMethod = AlertFilterMethods.store.getValue();
            nrgFilter.add(errorCode);

            // Add entry to store Ricoh SC538 on all devices
            errorCode = new AlertFilterEntry();
            errorCode.filterText = "{40100}";
            errorCode.alertCode = 1;
            errorCode.filterMethod = AlertFilterMethods.store.getValue();
            nrgFilter.add(errorCode);

            errorCode = new AlertFilterEntry();
            errorCode.alertCode = 1;
            errorCode.filterText = "{40082}";
            errorCode.filterMethod = AlertFilterMethods.notify.getValue();
            nrgFilter.add(errorCode);

            errorCode = new AlertFilterEntry();
            errorCode.alertCode = 1;
            errorCode.filterText = "{30400}";
            errorCode.filterMethod = AlertFilterMethods.notify.getValue();
            nrgFilter.add(errorCode);

            nrgFilter.updateTimestamp();
            nrgFilter.save(sc.getSystemConfig().getAlertFilterPath());
            list.getAlertFilterSets().add(nrgFilter);
        } else {
            // Add new SC filter to existing sets
            if (nrgFilter.getByFilter("{40137}") == null) {
                AlertFilterEntry errorCode = new AlertFilterEntry();
                errorCode.filterText = "{40137}";
                errorCode.alertCode = 1;
                errorCode.filterMethod = AlertFilterMethods.store.getValue();
                nrgFilter.add(errorCode);
                errorCode = new AlertFilterEntry();
                // Add entry to store Ricoh SC538 on all devices
                errorCode.filterText = "{40100}";
                errorCode.alertCode = 1;
                errorCode.filterMethod = AlertFilterMethods.store.getValue();
                nrgFilter.add(errorCode);
                nrgFilter.updateTimestamp();
                nrgFilter.save(sc.getSystemConfig().getAlertFilterPath());
            }
            if (nrgFilter.getByFilter("{30440}") == null) {
                AlertFilterEntry errorCode = new AlertFilterEntry();
                errorCode.filterText = "{30440}";
                errorCode.alertCode = 1;
                errorCode.filterMethod = AlertFilterMethods.notify.getValue();
                nrgFilter.add(errorCode);
                errorCode = new AlertFilterEntry();
                errorCode.filterText = "{30427}";
                errorCode.alertCode = 1;
                errorCode.filterMethod = AlertFilterMethods.notify.getValue();
                nrgFilter.add(errorCode);
                errorCode = new AlertFilterEntry();
                errorCode.filterText = "{30426}";
                errorCode.alertCode = 1;
                errorCode.filterMethod = AlertFilterMethods.notify.getValue();
                nrgFilter.add(errorCode);
                nrgFilter.updateTimestamp();
                nrgFilter.save(sc.getSystemConfig().getAlertFilterPath());
            }
        }

        // Filter for INFOTEC disclaimer - copied from Ricoh set
        AlertFilterSet infotecFilter = list.getAlertFilterSets().get("INFOTEC");
        // Third copy of the same build and patch steps. A missing set gets the six entries, and an
        // existing one gets the two probed groups.
        if (infotecFilter == null) {
            infotecFilter = new AlertFilterSet();
            infotecFilter.manufacturer = "INFOTEC";

            AlertFilterEntry errorCode = new AlertFilterEntry();
            errorCode.filterText = "{10003}";
            errorCode.alertCode = 1;
            errorCode.filterMethod = AlertFilterMethods.ignore.getValue();
            infotecFilter.add(errorCode);

            // Add entry to ignore Ricoh "Extension 1 Cover closed"
            errorCode = new AlertFilterEntry();
            errorCode.filterText = "{10033}";
            errorCode.alertCode = 1;
            errorCode.filterMethod = AlertFilterMethods.ignore.getValue();
            infotecFilter.add(errorCode);

            // Add entry to store Ricoh SC746 on all devices
            errorCode = new AlertFilterEntry();
            errorCode.filterText = "{40137}";
            errorCode.alertCode = 1;
            errorCode.filterMethod = AlertFilterMethods.store.getValue();
            infotecFilter.add(errorCode);

            // Add entry to store Ricoh SC538 on all devices
            errorCode = new AlertFilterEntry();
            errorCode.filterText = "{40100}";
            errorCode.alertCode = 1;
            errorCode.filterMethod = AlertFilterMethods.store.getValue();
            infotecFilter.add(errorCode);

            errorCode = new AlertFilterEntry();
            errorCode.alertCode = 1;
            errorCode.filterText = "{40082}";
            errorCode.filterMethod = AlertFilterMethods.notify.getValue();
            infotecFilter.add(errorCode);

            errorCode = new AlertFilterEntry();
            errorCode.alertCode = 1;
            errorCode.filterText = "{30400}";
            errorCode.filterMethod = AlertFilterMethods.notify.getValue();
            infotecFilter.add(errorCode);

            infotecFilter.updateTimestamp();
            infotecFilter.save(sc.getSystemConfig().getAlertFilterPath());
            list.getAlertFilterSets().add(infotecFilter);
        } else {
            // Add new SC filter to existing sets
            if (infotecFilter.getByFilter("{40137}") == null) {
                AlertFilterEntry errorCode = new AlertFilterEntry();
                errorCode.filterText = "{40137}";
                errorCode.alertCode = 1;
                errorCode.filterMethod = AlertFilterMethods.store.getValue();
                infotecFilter.add(errorCode);
                errorCode = new AlertFilterEntry();
                // Add entry to store Ricoh SC538 on all devices
                errorCode.filterText = "{40100}";
                errorCode.alertCode = 1;
                errorCode.filterMethod = AlertFilterMethods.store.getValue();
                infotecFilter.add(errorCode);
                infotecFilter.updateTimestamp();
                infotecFilter.save(sc.getSystemConfig().getAlertFilterPath());
            }
            if (infotecFilter.getByFilter("{30440}") == null) {
                AlertFilterEntry errorCode = new AlertFilterEntry();
                errorCode.filterText = "{30440}";
                errorCode.alertCode = 1;
                errorCode.filterMethod = AlertFilterMethods.notify.getValue();
                infotecFilter.add(errorCode);
                errorCode = new AlertFilterEntry();
                errorCode.filterText = "{30427}";
                errorCode.alertCode = 1;
                errorCode.filterMethod = AlertFilterMethods.notify.getValue();
                infotecFilter.add(errorCode);
                errorCode = new AlertFilterEntry();
                errorCode.filterText = "{30426}";
                errorCode.alertCode = 1;
                errorCode.filterMethod = AlertFilterMethods.notify.getValue();
                infotecFilter.add(errorCode);
                infotecFilter.updateTimestamp();
                infotecFilter.save(sc.getSystemConfig().getAlertFilterPath());
            }
        }

        // For all devices: add filter for CANON
        AlertFilterSet canonFilter = list.getAlertFilterSets().get("CANON");
        // This block has no else branch: an existing set is left untouched, so entries added here
        // later would reach only newly created sets. A new set holds a single store entry for
        // alert code 2.
        if (canonFilter == null) {
            canonFilter = new AlertFilterSet();
            canonFilter.manufacturer = "CANON";

            // Add error codes for Canon to alert filter
            // with default handling = store
            AlertFilterEntry errorCode = new AlertFilterEntry();
            errorCode.filterText = "";
            errorCode.alertCode = 2;
            errorCode.filterMethod = AlertFilterMethods.store.getValue();
            canonFilter.add(errorCode);

            canonFilter.updateTimestamp();
            canonFilter.save(sc.getSystemConfig().getAlertFilterPath());
            list.getAlertFilterSets().add(canonFilter);
        }

        // Filter for XEROX disclaimer
        AlertFilterSet xeroxFilter = list.getAlertFilterSets().get("XEROX");
        // Also created only when missing, with no patch branch. Both entries use the same filter
        // text and differ only in alert code, 12 and 13, so one text maps to two codes.
        if (xeroxFilter == null) {
            xeroxFilter = new AlertFilterSet();
            xeroxFilter.manufacturer = "XEROX";

            AlertFilterEntry errorCode = new AlertFilterEntry();
            errorCode.filterText = "078-";
            errorCode.alertCode = 12;
            errorCode.filterMethod = AlertFilterMethods.store.getValue();
            xeroxFilter.add(errorCode);

            errorCode = new AlertFilterEntry();
            errorCode.filterText = "078-";
            errorCode.alertCode = 13;
            errorCode.filterMethod = AlertFilterMethods.store.getValue();
            xeroxFilter.add(errorCode);

            xeroxFilter.updateTimestamp();
            xeroxFilter.save(sc.getSystemConfig().getAlertFilterPath());
            // Added last, after its save, as in every block above.
            list.getAlertFilterSets().add(xeroxFilter);
        }

    }

    /**
     * Update location for alerts in list
     * 
     * @throws XMLStreamException
     * @throws IOException
     */
    public static void buildAlertLocations() throws XMLStreamException, IOException {
        // HP - add alert location entries
        AlertLocationSet hpSet = AlertLocations.getAlertLocationSets().get("HP");

        // Unlike the two methods above, this one takes no arguments and works on the static
        // collection from AlertLocations. An existing set is left unchanged, and only a missing
        // one is built.
        if (hpSet == null) {
            hpSet = new AlertLocationSet();
            hpSet.manufacturer = "HP";
            AlertLocations.getAlertLocationSets().add(hpSet);
            // The four entries cover every pairing of locations 10349 and 10350 with alert codes
            // 1101 and 1104, and each uses the useAlertIndex method.
            AlertLocationEntry entry = new AlertLocationEntry();
            entry.filterText = "";
            entry.alertLocation = 10349;
            entry.alertCode = 1101;
            entry.locationMethod = AlertLocationMethods.useAlertIndex.getValue();
            hpSet.add(entry);
            entry = new AlertLocationEntry();
            entry.filterText = "";
            entry.alertLocation = 10350;
            entry.alertCode = 1101;
            entry.locationMethod = AlertLocationMethods.useAlertIndex.getValue();
            hpSet.add(entry);
            entry = new AlertLocationEntry();
            entry.filterText = "";
            entry.alertLocation = 10349;
            entry.alertCode = 1104;
            entry.locationMethod = AlertLocationMethods.useAlertIndex.getValue();
            hpSet.add(entry);
            entry = new AlertLocationEntry();
            entry.filterText = "";
            entry.alertLocation = 10350;
            entry.alertCode = 1104;
            entry.locationMethod = AlertLocationMethods.useAlertIndex.getValue();
            hpSet.add(entry);
            // updateTimestamp is the last step here, after all four entries are in the set.
            hpSet.updateTimestamp();
        }
    }

}
