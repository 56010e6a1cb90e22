/*
 * Abstract base for agent notifications that finds, upgrades and loads rendering templates from
 * the agent's configured template directory, and builds timestamped export names. Each loader
 * takes a premise and a name, prefers a file named premise_name and otherwise uses premise alone.
 * The two-argument HTML loaders first search a folder named after the system language and retry
 * the template root when that search returns null. Each definition found passes through
 * validateRenderTpl, which may rewrite it on disk, before a body, subject or workbook file is
 * attached. Subclasses implement build and setSend, which work on a device list.
 */
package components.core.notifications;

import components.base.utils.StringUtils;
import components.common.locale.SystemLocale;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationBase;
import components.common.templates.FieldRenderer;
import components.common.templates.FieldTypes;
import components.common.templates.RenderField;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.common.tplRenderer.RenderType;
import components.common.tplRenderer.XLSTemplate;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.manager.AgentManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@StoreMapper.Entity
@XmlRootElement
public abstract class AgentNotificationBase extends NotificationBase {

    public abstract void build(RecipientGroup recGroup, List<NetworkDevice> devList) throws SQLException, IOException, Exception;
    public abstract void setSend(List<NetworkDevice> devList, String requestId) throws SQLException, IOException, Exception;

    protected AgentNotificationBase(){

    }

    public AgentNotificationBase(String premise){
        super(premise);
    }

    /**
     * Language fallback: with system language "de" the search first runs under
     * <templatePath>/de/bodyTables. Only when neither candidate file exists there does it repeat
     * under <templatePath>/bodyTables.
     */
    protected HTMLTable loadBodyTableTemplate(String premise, String name) throws XMLStreamException, IOException {
        HTMLTable html = null;
        String lang = SystemLocale.getLanguage();
        html = loadBodyTableTemplate(premise, name, lang);
        if (html == null) {
            html = loadBodyTableTemplate(premise, name, null);
        }
        return html;
    }
    /**
     * Load table template based on premise and language parameters. Table definition is looked up in
     * the system config's template path + "/bodyTables/premise_name.xml", falling back to "/bodyTables/premise.xml".
     * @param premise Template premise
     * @param name Template name
     * @param language Language code like en, de, cs, ... or null for the template root
     * @return Table template definition
     * @throws XMLStreamException
     * @throws IOException
     */
    protected HTMLTable loadBodyTableTemplate(String premise, String name, String language) throws XMLStreamException, IOException{
        // The template root comes from the system config of the agent named by the inherited
        // agentId, so that field must be set before any loader runs.
        String tplPath = (AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath());
        if ( language != null){
            tplPath = tplPath + "/" + language;
        }
        HTMLTable tbl = null;
        // Example: premise "alert" with name "daily" tries bodyTables/alert_daily.xml, then
        // bodyTables/alert.xml. When neither is a regular file the result is null, which is the
        // signal the two-argument overload uses to retry without a language.
        if ((new File(tplPath + "/bodyTables/" + premise + "_" + name + ".xml")).isFile()){
            tbl = HTMLTable.loadDefinition(tplPath + "/bodyTables/" + premise + "_" + name + ".xml");
        } else if ((new File(tplPath + "/bodyTables/" + premise + ".xml")).isFile() ) {
            tbl = HTMLTable.loadDefinition(tplPath + "/bodyTables/" + premise + ".xml");
        }
        if ( tbl != null ) {
            validateRenderTpl(tbl);
        }
        return tbl;
    }

    protected HTMLDoc loadDocTemplate(String premise, String name) throws XMLStreamException, IOException{
        HTMLDoc html = null;
        String lang = SystemLocale.getLanguage();
        html = loadDocTemplate(premise, name, lang);
        if (html == null) {
            html = loadDocTemplate(premise, name, null);
        }
        return html;
    }
    /**
     * Same lookup as the body tables, except that document definitions sit directly in the
     * language or root folder rather than in a subfolder.
     */
    protected HTMLDoc loadDocTemplate(String premise, String name, String language) throws XMLStreamException, IOException{
        String tplPath = (AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath());
        if ( language != null){
            tplPath = tplPath + "/" + language;
        }
        HTMLDoc html = null;
        if ((new File(tplPath + "/" + premise + "_" + name + ".xml")).isFile()){
            html = HTMLDoc.loadDefinition(tplPath + "/" + premise + "_" + name + ".xml");
        } else if ((new File(tplPath + "/" + premise + ".xml")).isFile() ) {
            html = HTMLDoc.loadDefinition(tplPath + "/" + premise + ".xml");
        }
        if ( html != null ) {
            validateRenderTpl(html);
            // The HTML body is chosen independently of the definition, so alert_daily.xml may be
            // paired with alert.html when alert_daily.html is absent. When neither HTML file
            // exists, no body is loaded.
            if ( (new File(tplPath + "/" + premise + "_" + name + ".html")).isFile() ) {
                html.loadTemplateBody(tplPath + "/" + premise + "_" + name + ".html");
            }else if ( (new File(tplPath + "/" + premise + ".html")).isFile() ) {
                html.loadTemplateBody(tplPath + "/" + premise + ".html");
            }
            // Runs only when a definition was found, after any body file has been attached.
            parseSubjectTplLine(html);
        }
        return html;
    }

    /**
     * Label templates have no language folder and are searched only under
     * <templatePath>/xlsLabels. When premise_name.xml is not a file, premise.xml is loaded without
     * an existence check.
     */
    protected XLSTemplate loadLabelTemplate(String premise, String name) throws IOException, XMLStreamException {
        String tplPath = (AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath());
        XLSTemplate tpl = null;
        if ((new File(tplPath + "/xlsLabels/" + premise + "_" + name + ".xml")).isFile()){
            tpl = XLSTemplate.loadDefinition(tplPath + "/xlsLabels/" + premise + "_" + name + ".xml");
        }
        else {
            tpl = XLSTemplate.loadDefinition(tplPath + "/xlsLabels/" + premise + ".xml");
        }

        if ( tpl != null ) {
            validateRenderTpl(tpl);
            // The workbook path is set to premise_name.xlsx when that file exists and to
            // premise.xlsx otherwise, whichever definition was used.
            if ( (new File(tplPath + "/xlsLabels/" + premise + "_" + name + ".xlsx")).isFile() ) {
                tpl.setTemplateFile(tplPath + "/xlsLabels/" + premise + "_" + name + ".xlsx");
            }else {
                tpl.setTemplateFile(tplPath + "/xlsLabels/" + premise + ".xlsx");
            }
        }
        return tpl;
    }

    protected HTMLDoc loadTableLineTemplate(String premise, String name) throws XMLStreamException, IOException {
        HTMLDoc html = null;
        String lang = SystemLocale.getLanguage();
        html = loadTableLineTemplate(premise, name, lang);
        if (html == null) {
            html = loadTableLineTemplate(premise, name, null);
        }
        return html;
    }
    /**
     * Same lookup pattern as loadDocTemplate, but under the tableLines subfolder and without
     * subject parsing.
     */
    protected HTMLDoc loadTableLineTemplate(String premise, String name, String language) throws XMLStreamException, IOException{
        String tplPath = (AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath());
        if ( language != null){
            tplPath = tplPath + "/" + language;
        }
        HTMLDoc html = null;
        if ((new File(tplPath + "/tableLines/" + premise + "_" + name + ".xml")).isFile()){
            html = HTMLDoc.loadDefinition(tplPath + "/tableLines/" + premise + "_" + name + ".xml");
        } else if ((new File(tplPath + "/tableLines/" + premise + ".xml")).isFile() ) {
            html = HTMLDoc.loadDefinition(tplPath + "/tableLines/" + premise + ".xml");
        }
        if ( html != null ) {
            validateRenderTpl(html);
            if ( (new File(tplPath + "/tableLines/" + premise + "_" + name + ".html")).isFile() ) {
                html.loadTemplateBody(tplPath + "/tableLines/" + premise + "_" + name + ".html");
            }else if ( (new File(tplPath + "/tableLines/" + premise + ".html")).isFile() ) {
                html.loadTemplateBody(tplPath + "/tableLines/" + premise + ".html");
            }
        }
        return html;
    }

    /**
     * Upgrades a template definition to version "1.0". If the stored version is empty, null or
     * anything else, each field whose source field is deviceId, groupId, partId, tonerId or
     * contactId (case ignored) is retyped as String. The definition is then written back, and the
     * new version stops later loads from repeating the rewrite.
     */
    public void validateRenderTpl(FieldRenderer renderer) throws XMLStreamException, IOException {
        boolean needSave = false;
        String curVersion = "1.0";
        if ( StringUtils.isNullOrEmpty(renderer.getTplVersion())) {
            needSave = true;
        }
        else if ( !renderer.getTplVersion().equals(curVersion) ) {
            needSave = true;
        }
        if ( needSave ) {
            renderer.setTplVersion(curVersion);
            for (RenderField field : renderer.getFieldList()) {
                if (field.getSourceField().equalsIgnoreCase("deviceId")) {
                    field.setType(FieldTypes.String);
                }
                if (field.getSourceField().equalsIgnoreCase("groupId")) {
                    field.setType(FieldTypes.String);
                }
                if (field.getSourceField().equalsIgnoreCase("partId")) {
                    field.setType(FieldTypes.String);
                }
                if (field.getSourceField().equalsIgnoreCase("tonerId")) {
                    field.setType(FieldTypes.String);
                }
                if (field.getSourceField().equalsIgnoreCase("contactId")) {
                    field.setType(FieldTypes.String);
                }
            }
            // Saved to the renderer's own template path, so the upgraded definition replaces the
            // file it was read from.
            renderer.saveDefinition(renderer.getTplPath());
        }
    }

    /**
     * Result is prefix + fileName + "_" + device IP + "_" + the current time from
     * FormatDateTimeShort, with no extension. The time is taken on each call, so two calls can
     * return different names.
     */
    public String getExportName(NetworkDevice dev, String fileName){
        return (prefix + fileName + "_" + dev.ipAddress + "_"
        + StringUtils.FormatDateTimeShort(new Date()));
    }

    /**
     * Same as the two-argument form, with the suffix and an extra underscore placed between the IP
     * address and the timestamp.
     */
    public String getExportName(NetworkDevice dev, String fileName, String fileSufix){
        return (prefix + fileName + "_" + dev.ipAddress
                + "_" + fileSufix + "_"
                + StringUtils.FormatDateTimeShort(new Date()));
    }

    /**
     * The extension is ".xlsx" only when renderType is excel; any other render type gets ".csv".
     */
    public String getExportFileName(NetworkDevice dev, String fileName){
        String extension = ".csv";
        if ( renderType == RenderType.excel){
            extension = ".xlsx";
        }
        return (prefix + fileName + "_" + dev.ipAddress + "_"
                + StringUtils.FormatDateTimeShort(new Date())
                + extension);
    }

    /**
     * Identical naming to the device overload, taking the address as a plain string for callers
     * that have no NetworkDevice.
     */
    public String getExportFileName(String ip, String fileName){
        String extension = ".csv";
        if ( renderType == RenderType.excel){
            extension = ".xlsx";
        }
        return (prefix + fileName + "_" + ip + "_"
                + StringUtils.FormatDateTimeShort(new Date())
                + extension);
    }

}
