package components.common.tplRenderer;

import components.common.templates.FieldRenderer;
import components.common.templates.RenderField;

import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * An HTML table after a template: a header row of the labels, then one row per item. The option
 * tableAttributes is put into the table tag as it is.
 */
public class HTMLTable extends FieldRenderer {

	public static HTMLTable loadDefinition(String path) throws XMLStreamException, IOException {
		return load(new HTMLTable(), path);
	}

	public String render(List<?> rows) throws ReflectiveOperationException {
		String attributes = option("tableAttributes", "");
		StringBuilder sb = new StringBuilder(attributes.isEmpty() ? "<table>" : "<table " + attributes + ">");
		sb.append("\n<tr>");
		for (RenderField f : fields)
			sb.append("<th>").append(escapeHtml(f.getHeader())).append("</th>");
		sb.append("</tr>\n");
		for (Object row : rows) {
			sb.append("<tr>");
			for (RenderField f : fields)
				sb.append("<td>").append(escapeHtml(render(f, row))).append("</td>");
			sb.append("</tr>\n");
		}
		return sb.append("</table>").toString();
	}
}
