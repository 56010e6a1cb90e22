package components.core.device.definition;

import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

/**
 * The NameCleanup class cares for manufacturer specified model names to guarantee a common used model name to work
 * with in additional work.
 */
@XmlRootElement
public class NameCleanup {
    @XmlTransient
    protected long lastFileMod = 0;

    @XmlElement(name="cleanupPattern")
    protected List<CleanupPattern> cleanupList = new ArrayList<CleanupPattern>();

    /**
     * Cleans up the specified name to match the internally used name.
     *
     * @param name the model name given by manufacturer
     * @return the cleaned up or unchanged name depending on cleanup rules
     */
    public String clean(String name, String manufacturer, String preferredBrand) {
        String result = name;

        for(CleanupPattern element: this.cleanupList) {
            // A rule applies when its manufacturer equals the given one (ignoring case) and its
            // preferredBrand is contained in the given brand. An empty value on either side acts
            // as a wildcard, so clean(name) with null arguments runs every rule.
            if( !(
                    (StringUtils.isNullOrEmpty(element.manufacturer) || StringUtils.isNullOrEmpty(manufacturer)
                            || element.manufacturer.toUpperCase().equals(manufacturer.toUpperCase()))
                            && (StringUtils.isNullOrEmpty(element.preferredBrand) || StringUtils.isNullOrEmpty(preferredBrand)
                            || preferredBrand.toUpperCase().contains(element.preferredBrand.toUpperCase()))
                    )
                ) {
                continue;
            }

            // The case change is kept even when the pattern then does not match, so it carries
            // over into later rules.
            switch (element.caseHandling) {
                case lowerCase:
                    result = result.toLowerCase();
                    break;
                case upperCase:
                    result = result.toUpperCase();
                    break;
            }
            // When match is empty, the pattern itself must match the whole string, since
            // String.matches anchors at both ends. For example, the pattern "FS-(.*)" applies to
            // "FS-2100D" but not to "KYOCERA FS-2100D".
            if (result.matches(StringUtils.isNullOrEmpty(element.match) ? element.pattern : element.match)) {
                switch (element.function) {
                    case replaceAll:
                        result = result.replaceAll(element.pattern, element.value);
                        break;
                    case replaceFirst:
                        result = result.replaceFirst(element.pattern, element.value);
                        break;
                    // replaceFull returns at once, skipping the remaining rules and the final
                    // cleanMibString.
                    case replaceFull:
                        return element.value;
                }
            }
        }

        // The MIB string cleanup runs after all rules, except when replaceFull returned early.
        return StringUtils.cleanMibString(result);
    }

    public String clean(String name) {
        return clean(name, null, null);
    }

    public String clean(String name, String manufacturer) {
        return clean(name, manufacturer, null);
    }

    /**
     * Loads the definition file resulting in a new instance of this class.
     *
     * @param fileName the name of the cleanup file
     * @return the new instance of the loaded cleanup file
     * @throws XMLStreamException if the xml file is not valid
     * @throws IOException        if the xml file cannot be read from the file system
     */
    @SuppressWarnings("unchecked")
    protected static <T> T loadDefinition(String fileName, Class<T> clazz) throws XMLStreamException, IOException {
        T newInstance = XMLMapper.fromXMLFile(fileName, clazz);
        // The cast assumes clazz is NameCleanup or a subclass; any other type fails with
        // ClassCastException.
        if (newInstance != null) {
            File file = new File(fileName);
            if (file.exists()) {
                ((NameCleanup) newInstance).lastFileMod = file.lastModified();
            }
        }
        return newInstance;
    }

    /**
     * Returns the new instance of this class checking whether the file is newer than the current instance or the same otherwise.
     *
     * @param fileName the name of the cleanup file
     * @return the newer definition or the same instance if no newer definition available
     * @throws XMLStreamException if the xml file is not valid
     * @throws IOException        if the xml file cannot be read from the file system
     */
    public <T> T getNewestDefinition(String fileName, Class<T> clazz) throws XMLStreamException, IOException {
        File file = new File(fileName);
        // The file is reloaded only if it is newer than the last load. An instance built without a
        // load has lastFileMod 0, so it reloads whenever the file exists. If the file is missing,
        // this instance is kept.
        if (file.exists() && this.lastFileMod < file.lastModified()) {
            return loadDefinition(fileName, clazz);
        }

        return (T) this;
    }

    /**
     * Saves this definition to specified file in the file system.
     *
     * @param fileName the file name to write to
     * @throws XMLStreamException if the xml file could not be valid
     * @throws IOException        if the xml file could not be written to the file system
     */
    public void saveDefinition(String fileName) throws XMLStreamException, IOException {
        XMLMapper.toXMLFile(this, fileName);
    }
}
