package components.common.tplRenderer;

import components.common.templates.FieldRenderer;
import components.common.templates.RenderField;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * An HTML document (or table line) after a template: its body (an .html file, UTF-8) holds
 * ${sourceField} placeholders for the fields, filled from one object and HTML-escaped, and
 * ${name} placeholders for blocks of finished HTML such as rendered tables. A first body line
 * "Subject: ..." is the subject template of a notification (NotificationBase.parseSubjectTplLine).
 */
public class HTMLDoc extends FieldRenderer {
	private String templateBody = "";

	public static HTMLDoc loadDefinition(String path) throws XMLStreamException, IOException {
		return load(new HTMLDoc(), path);
	}

	public void loadTemplateBody(String path) throws IOException {
		templateBody = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	public String getTemplateBody() {
		return templateBody;
	}

	public void setTemplateBody(String templateBody) {
		this.templateBody = templateBody;
	}

	public String render(Object data, Map<String, String> blocks) throws ReflectiveOperationException {
		return fill(templateBody, data, blocks);
	}

	// fills the placeholders of any text, e.g. the subject template
	public String fill(String text, Object data, Map<String, String> blocks) throws ReflectiveOperationException {
		String result = text;
		if (data != null)
			for (RenderField f : fields)
				result = result.replace("${" + f.getSourceField() + "}", escapeHtml(render(f, data)));
		if (blocks != null)
			for (Map.Entry<String, String> b : blocks.entrySet())
				result = result.replace("${" + b.getKey() + "}", b.getValue());
		return result;
	}
}
