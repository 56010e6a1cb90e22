/*
 * Supplies the German text for a REST localizer by subclassing RestLocalizer: the constructor
 * overwrites the inherited message fields with German strings, and translateDefaults maps a fixed
 * set of English default names to German. Many strings carry java.util.Formatter specifiers (%s,
 * %d, %,d, %%), so whoever formats them must pass arguments in the order and types each string
 * expects. Some strings embed <br> markup and one uses \n, so the line breaks each produces depend
 * on whether the text is shown as HTML or as plain text.
 */
package components.core.locale;

/**
 * All fields set here are inherited; the class declares no state of its own. A new language
 * variant would follow the same pattern: call super(), then assign every field that should be
 * translated.
 */
public class RestLocalizer_DE extends RestLocalizer {

    public RestLocalizer_DE() {

        // The language requires super() to run first. Every assignment below therefore runs after
        // the base constructor returns, and any value it put in these fields is replaced by the
        // German text.
        super();
        this.empty = "leer";
        this.low = "fast leer";
        // This message breaks its line with a literal \n, whereas others in this constructor use
        // <br>. It only shows as a line break where newlines are kept in the output.
        this.oldConfigSetVersion = "Die importierte Konfigset Version ist nicht auf dem aktuellen Stand.\n Um immer alle Informationen zu Übertragen sollten Sie Ihr Konfigset aktuallisieren.";
        this.incompatibleConfigSetVersion = "Diese Konfigset Version ist nicht mit dieser Agentversion kompatibel, und kann nicht importiert werden.";
        // Takes a name (%s) and two integers; %% prints a literal percent sign. For example,
        // formatting with ("Toner", 8, 10) yields "Die aktuelle Restkapazität von Toner beträgt
        // 8%. Damit ist sie am bzw. unter dem Schwellenwert von 10%." Passing a non-integer to
        // either %d throws an IllegalFormatConversionException.
        this.orderString = "Die aktuelle Restkapazität von %s beträgt %d%%. Damit ist sie am bzw. unter dem Schwellenwert von %d%%.";
        this.orderReach = "Das Ende der Gebrauchsdauer wird voraussichtlich am %s erreicht sein.";
        // Same first two arguments as orderString (name and integer percent) but no threshold
        // argument.
        this.orderManual = "Die aktuelle Restkapazität von %s beträgt %d%%. Die Bestellung wurde manuell ausgelöst.";
        // The <br> tag only renders as a line break where the text is shown as HTML; elsewhere it
        // appears literally.
        this.suppliesUpdateRunning = "Es wird bereits ein Artikelstamm Update durchgeführt.<br>Bitte versuchen Sie es später erneut.";
        this.backupSuccess = "Backup erfolgreich durchgeführt";
        this.invalidRestCall = "Ungültiger REST Service Pfad: %s";
        this.noRecipients = "Keine Empfänger hinterlegt";
        this.machineSupplier = "Lieferant";
        this.machineAllGroups = "alle Maschinen Gruppen";
        this.machineNoGroups = "nicht melden";
        this.machineServiceGroup = "Service Gruppe";
        this.machineSupplyGroup = "VBM Gruppe";
        this.machineManagerGroup = "Betreuer Gruppe";
        this.machineServiceSupplyGroup = "Service + VBM Gruppe";
        this.machineServiceManagerGroup = "Service + Betreuer Gruppe";
        this.machineSupplyManagerGroup = "VBM + Betreuer Gruppe";
        this.machineNotPartOfDevicelist = "Die Maschine kann nicht gespeichert werden, weil sie nicht Bestandteil der aktuellen Maschinenliste ist.";
        this.systemDefault = "System Einstellung";
        this.systemGroupDefault = "System/Gruppen Einstellung";
        this.none = "keine";
        this.noGroup = "keine Gruppe";
        this.all = "alle";
        this.allManufacturers = "alle Hersteller";
        this.allModels = "alle Modelle";
        this.syncSuccess = "Agent Synchronisierung erfolgreich durchgeführt";
        this.syncRequested = "Vollständiger Upstream Sync beim Agent angefordert";
        this.remoteCmdRequested = "Remotekommando beim Agent angefordert";
        this.syncFailed = "Agent Synchronisierung fehlgeschlagen";
        // The numbered syncError fields take the server name as their one argument, except
        // syncError407, which has no specifier at all.
        this.syncError302 = "Der Server: %s akzeptiert keine http Verbindung.";
        this.syncError403 = "Authenifizierungsfehler beim Senden der Agentdaten an Server: %s";
        this.syncError406 = "Dieser Agent hat keine Erlaubnis Agentdaten an Server: %s zu senden";
        this.syncError407 = "Der eingestellte Proxyserver erfordert eine Autentifizierung.";
        this.syncError408 = "Auf dem Server: %s wurde die Verarbeitung der Agentdaten aufgrund des hohen Serverloads abgebrochen.";
        this.syncError410 = "Auf dem Server: %s konnte das Angeforderte Object nicht mehr gefunden werden";
        this.syncError500 = "Auf dem Server: %s ist bei der Verarbeitung der Agentdaten ein Fehler aufgetreten.";
        // Takes the server name, then an integer status code. For example, ("srv", 502) gives "Der
        // Server: srv hat einen unbekannten Fehlercode: 502 zurückgegeben."
        this.syncErrorDefault = "Der Server: %s hat einen unbekannten Fehlercode: %d zurückgegeben.";
        this.syncMailFailed = "Mailversand an Server fehlgeschlagen";
        // Like the sync errors above, each numbered mail error takes only the server name; there
        // is no default or 407 variant for mail.
        this.syncMailError403 = "Authenifizierungsfehler beim Senden der Agentmails an Server: %s";
        this.syncMailError406 = "Dieser Agent hat keine Erlaubnis eMails an Server: %s zu senden";
        this.syncMailError408 = "Auf dem Server: %s ist bei der Verarbeitung der Agentmails aufgrund des hohen Serverloads abgebrochen.";
        this.syncMailError500 = "Auf dem Server: %s ist bei der Verarbeitung der Agentmails ein Fehler aufgetreten.";
        this.totalMono = "S/W";
        this.totalColor = "Farbe";
        this.printerMono = "Drucke S/W";
        this.printerColor = "Drucke Farbe";
        this.copierMono = "Kopien S/W";
        this.copierColor = "Kopien Farbe";
        this.faxMono = "Fax S/W";
        this.fax = "Fax";
        this.faxColor = "Fax Farbe";
        this.scannerTotal = "Scans";
        this.duplex = "Duplex";
        this.stapples = "Heftungen";
        this.noData = "keine Daten gefunden";
        this.noLicense = "Keine Lizenz verfügbar";
        this.licenseDeactivated = "Lizenzbenutzung deaktiviert";
        this.startUpdate = "Aktuallisiere Netzwerkgeräte ....";
        // Takes two integers in order: the printer/MFP count, then the count of other devices.
        this.endUpdate = "Aktuallisierung der Netzwerkgeräte abgeschlossen. Es wurden %d Drucker/Mfps und %d als andere Geräte identifiziert.";
        // %,d prints the address count with a grouping separator taken from the formatting locale.
        // Under a German locale 65536 appears as "65.536", under an English one as "65,536".
        this.startIP4Search = "Suche nach IPv4 Geräten im Bereich: %s - %s -> %,d Adressen";
        this.invalidIpRange = "Ungültiger IP Bereich gefunden: %s - %s. Bereich wird übersprungen.";
        this.andIP4Search = "und im Bereich: %s - %s -> %,d Adressen";
        // Takes the total address count (grouped, %,d) followed by a plain integer thread count.
        this.totalIP4Search = "Gesamtanzahl Adressen %,d. Verwende %d Threads für die Suche.";
        this.endIP4Search = "Suche nach IPv4 Geräten abgeschlossen";
        // Takes the range's start and end address as two strings.
        this.endIP4Range = "Suchanfragen nach IPv4 Geräten im Bereich: %s - %s vollständig gestartet";
        this.abortIP4Search = "Suche nach IPv4 Geräten wurde abgebrochen!";
        // The IPv6 messages take only start and end strings, with no address count, unlike their
        // IPv4 counterparts.
        this.startIP6Search = "Suche nach IPv6 Geräten im Bereich: %s - %s";
        this.andIP6Search = "und im Bereich: %s - %s";
        this.endIP6Search = "Suche nach IPv6 Geräten abgeschlossen";
        this.abortIP6Search ="Suche nach IPv6 Geräten wurde abgebrochen!";
        this.deviceFound = "Netzwerkgerät gefunden: %s/%s";
        // Takes four strings, in the slash-and-dash layout "a/b - c/d". knownPrinterFound below
        // uses the same four arguments.
        this.printerFound = "Drucker/MFP erkannt: %s/%s - %s/%s";
        this.knownPrinterFound = "Bereits bekannter Drucker/MFP erkannt: %s/%s - %s/%s. Weitere SNMP Abfragen werden für dieses Gerät übersprungen.";
        this.startSearchGroup = "Suche nach Netzwerkgeräten für Gruppe: %s gestartet ...";
        this.startSearch = "Suche nach Netzwerkgeräten gestartet ...";
        // Takes the same two integer counts, in the same order, as endUpdate.
        this.endSearch = "Suche nach Netzwerkgeräten abgeschlossen. Es wurden %d Drucker/Mfps und %d andere Geräte gefunden.";
        this.scanWait = "Warte auf Abschluss laufender Scans ....";
        this.scanWaitTask = "Warte auf Abschluss laufender Maschinen Abfragen ....";
        // Takes five strings. The first four follow the same "%s/%s Model: %s - %s" prefix used by
        // the add messages below, and the fifth is the group name.
        this.assignGroup = "Drucker/MFP: %s/%s Model: %s - %s der Gruppe %s zugewiesen.";
        this.allreadyScanning = "Es wird bereits eine Netwerksuche durchgeführt.<br>Bitte versuchen Sie es später noch einmal.";
        // The add messages each take four strings for that shared device prefix. Only
        // addGroupCreated takes a fifth, the new group's name.
        this.addManaged = "Neuen Drucker/MFP: %s/%s Model: %s - %s zu den verwalteten Geräten hinzugefügt.";
        this.addNoLicense = "Für Drucker/MFP: %s/%s Model: %s - %s ist keine freie Lizenz vorhanden.";
        this.addUnmanaged = "Neuen Drucker/MFP: %s/%s Model: %s - %s zu den nicht verwalteten Geräten hinzugefügt.";
        this.addIgnored = "Der Drucker/MFP: %s/%s Model: %s - %s wurde nicht aufgenommen da er zu keiner Gruppe gehört.";
        this.addGroupCreated = "Für den Drucker/MFP: %s/%s Model: %s - %s wurde die neue Gruppe: %s angelegt.";
        this.addKnown = "Der Drucker/MFP: %s/%s Model: %s - %s ist bereits aufgenommen.";
        this.addFailed = "Der Drucker/MFP: %s/%s Model: %s - %s, konnte nicht aufgenommen werden. (Fehler bei Ermittlung der MAC Adresse)";
        this.addFailedGeneral = "Der Drucker/MFP: %s/%s Model: %s - %s, konnte nicht aufgenommen werden. (Fehler beim Verarbeiten der Maschinendaten)";
        this.successCounterNotification = "Zählerstandsbenachrichtigung erfolgreich versendet.";
        this.failedCounterNotification = "Zählerstandsbenachrichtigung konnte nicht versendet werden.";
        this.successSuppliesOrder = "VBM-Bestellung erfolgreich versendet.";
        this.noSuppliesOrder = "Es sind keine offenen VBM-Bestellung vorhanden, oder es wurden keine Empfänger hinterlegt.";
        this.successSuppliesOrderedNotification = "VBM-bestellt Benachrichtigung erfolgreich versendet.";
        this.noSuppliesOrderedNotification = "Es sind keine offenen VBM-bestellt Benachrichtigung vorhanden.";
        this.successSuppliesNotification = "VBM-Level Benachrichtigung erfolgreich versendet.";
        this.noSuppliesNotification = "Keine Maschinen oder Empfänger definiert für VBM-Level Benachrichtigung";
        this.successSuppliesChangedNotification = "VBM-gewechselt Benachrichtigung erfolgreich versendet.";
        this.successContingentNotification = "Kontingent Benachrichtigung erfolgreich versendet.";
        this.successTrayLevelNotification = "TrayLevel Benachrichtigung erfolgreich versendet.";
        this.noTrayLevelNotification = "Es sind keine offenen TrayLevel Benachrichtigungen vorhanden, oder es wurden keine Empfänger hinterlegt.";
        this.successCreateRecipientGroups = "Empfängergruppen erfolgreich generiert.";
        this.successCreateDeviceGroups = "Maschinengruppen erfolgreich generiert.";
        this.successDeviceSwap = "Maschine erfolgreich ausgetauscht";
        this.successSetupPrintSmart = "Brother Print Smart erfolgreich eingerichtet.";
        this.successRemovePrintSmart = "Brother Print Smart Einrichtung wurde entfernt.";
        this.allDevices = "alle Maschinen";
        this.noNewDevices = "Es wurden keine neuen Maschinen in der Liste gefunden.";
        this.deviceNotReachable = "Maschine ist nicht erreichbar!!!";
        this.deviceMacInvalid = "Die Maschine antwortet, hat aber eine abweichende MAC Adresse oder Seriennummer!!!";
        this.deviceExists = "Die hinzugefügte Maschine existiert bereits";
        this.unknownAgentId = "Unbekannte AgentId";
        this.missingAgentId = "Fehlender Parameter: AgentId";
        this.keyInvalid = "Der erfasste Lizenzschlüssel ist ungültig!";
        this.keyExists = "Lizenzschlüssel ist bereits vorhanden!";
        this.keyNotFound = "Lizenz für Aktivierung fehlt!";
        this.baseKeyNotFound = "Produktschlüssel für Erweiterung nicht gefunden!";
        this.keyInvalidAgent = "Lizenzschlüssel ist nicht gültig für diesen Agent!";
        this.keyInvalidType = "Lizenzschlüsseltyp ist ungültig!";
        this.keyInvalidProduct = "Lizenzschlüssel ist nicht gültig für dieses Produkt!";
        this.keySuccess = "Lizenzschlüssel erfolgreich hinzugefügt!";
        this.keyOnlyOnAgent = "Ein MacActivationKey kann nur direkt auf dem Agent eingespielt werden!";
        this.keyRunOut = "Lizenzschlüssel nicht mehr gültig!";
        this.licenseAllreadyExists = "Demoschlüssel kann nicht mehr verwendet werden, da bereits eine Lizenz vorhanden ist!";
        // Contains no placeholders, so it can be returned as-is without formatting.
        this.snmpSetFailed = "Es konnten nicht alle Werte in der Maschine gesetzt werden.<br>Bitte prüfen Sie die Maschinenkonfiguration.";
        this.invalidInputFormat = "Die hochgeladene Datei hat nicht das richtige Format!";
        this.notInterpolated = "Der VBM Level ist nicht interpoliert!!!";
        this.notOrdered = "Keine aktuelle VBM Bestellung vorhanden!!!";
        this.notChanged = "Keine aktueller VBM Wechsel vorhanden!!!";
        // The escaped \" sequences put literal double quotes around the source and target names,
        // which are its two %s arguments.
        this.migrateStoreSuccess = "Daten aus Quelle: \"%s\" erfolgreich in Ziel: \"%s\" übernommen!";
        this.testStoreConnectionSuccess = "Datenbankverbindung zu: \"%s\" erfolgreich gestestet!";
        this.noSupport = "Der Agent verfügt über keine gültige Support Lizenz.<br>Das Einspielen von neuen Definitionen ist daher nicht möglich";
        this.noSupport2 = "Der Agent verfügt über keine gültige Support Lizenz.<br>Das Kopieren von Definitionen ist daher nicht möglich";
        this.noUpdateSupport = "Der Agent verfügt über keine gültige Support Lizenz.<br>Eine Aktuallisierung ist daher nicht möglich";
        this.invalidUpdatePackage = "Ungültiges Update Paket. Installation nicht möglich";
        this.updateWrongProduct = "Das Update ist nicht für diese Produkt geeignet. Installation nicht möglich";
        this.downgradeNotAllowed = "Update Version < installierte Version. Downgrade nicht möglich.";
        this.updateWrongBrand = "Update nicht möglich. Das Brand des Updates stimmt nicht mit dem Brand der lokalen Installation überein.";
        this.updateServerNoConnect = "Der Northwind Update Server ist nicht erreichbar.<br>Die Anfrage konnte nicht ausgeführt werden.";
        // Takes the integer return code. updateServerError500 below instead takes the error text
        // as a string.
        this.updateServerError = "Der Update Server hat den Rückgabecode: %d zurückgegeben.<br>Die Anfrage konnte nicht erfolgreich verarbeitet werden";
        this.updateServerError500 = "Der Update Server hat den Fehler: \"%s\" zurückgegeben.<br>Die Anfrage konnte nicht erfolgreich verarbeitet werden";
        // Takes two strings: the version, then the value printed after "vom". modelUpdateAvailable
        // and modelUpdateSuccess take the same pair.
        this.agentUpdateAvailable = "Es steht ein neues Agent Update auf Version: %s vom %s zur Verfügung.<br>Soll das Update jetzt installiert werden?";
        this.noAgentUpdateAvailable = "Der Agent ist auf dem aktuellem Stand, es steht kein Update zur Verfügung.";
        this.agentUpdateAvailableNoSupport = "Es steht ein neues Agent Update auf Version: %s vom %s zur Verfügung.<br>Eine Installation ist aber nicht möglich, da der Agent nicht über ausreichenden Support für dieses Update verfügt.";
        // Takes only the version string, with no second argument.
        this.jreUpdateAvailable = "Es steht ein neues JRE Update auf Version: %s zur Verfügung.<br>Soll das Update jetzt installiert werden?";
        this.noJREUpdateAvailable = "Die JRE ist auf dem aktuellem Stand, es steht kein Update zur Verfügung.";
        this.jreWrongPackageOs = "Das eingespielte Update Paket ist nicht für diese Platform geeignet.";
        this.modelUpdateAvailable = "Es steht ein neues Model Update auf Version: %s vom %s zur Verfügung.<br>Soll das Update jetzt installiert werden?";
        this.noModelUpdateAvailable = "Die Modelldefinitionen sind auf dem aktuellem Stand, es steht kein Update zur Verfügung.";
        // Unlike modelUpdateAvailable, this takes only the version string, so passing a second
        // argument would leave it unused.
        this.modelUpdateAvailableNoSupport = "Es steht ein neues Modell Update auf Version: %s zur Verfügung.<br>Eine Installation ist aber nicht möglich, da der Agent nicht über ausreichenden Support für dieses Update verfügt.";
        this.modelUpdateSuccess = "Das Modell Update auf Version: %s vom %s wurde erfolgreich installiert.";
        // These two found-key messages end in <br>. When concatenated with other lines, such as
        // importKeys, each one then sits on its own line under HTML rendering.
        this.extensionKeysFound = "Es wurde der Verlängerungsschlüssel: %s gefunden.<br>";
        this.supportKeysFound = "Es wurde der Supportschlüssel: %s gefunden.<br>";
        this.importKeys = "Sollen die gefundenen Lizenzschlüssel übernommen werden ?";
        this.noKeysAvailable = "Es wurden keine neuen Lizenzschlüssel für den Agent gefunden.";
        this.keyUpdateSuccess = "Die neuen Lizenzschlüssel wurden erfolgreich hinzugefügt";
        this.supplyAllreadyOrdered = "VBM ist bereits bestellt";
        this.invalidInterfaceParameteres = "Ungültige Interface Parameters. <BR>Bitte überprüfen Sie die Einstellungen.";
    }

    @Override
    public String translateDefaults(String name) {

        switch (name) {

            // This case maps to the lowercase "standard", whereas the two-word defaults below keep
            // a capitalised "Standard".
            case "Default":
                return "standard";
            case "Suppliers":
                return "Lieferanten";
            case "Managers":
                return "Betreuer";
            case "Default Supplier":
                return "Standard Lieferant";
            case "Default Manager":
                return "Standard Betreuer";
            case "Sync Group":
                return "Synchronisierungs Empfänger";
            // Falling back to the input means any name not in the fixed list passes through
            // untouched.
            default:
                return name;
        }
    }
}
