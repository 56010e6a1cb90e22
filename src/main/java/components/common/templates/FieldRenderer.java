package components.common.templates;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.XMLOutputFactory;

/**
 * A template definition file:
 * <pre>
 * &lt;htmlTable version="1.0" tableAttributes="border='1'"&gt;
 *   &lt;field sourceField="ipAddress" label="IP" type="String" format=""/&gt;
 * &lt;/htmlTable&gt;
 * </pre>
 * The root's other attributes are options of the renderer; the root's name is not checked.
 */
public abstract class FieldRenderer {
	protected String tplVersion;
	protected final List<RenderField> fields = new ArrayList<RenderField>();
	protected final Map<String, String> options = new LinkedHashMap<String, String>();
	protected String tplPath;

	public String getTplVersion() {
		return tplVersion;
	}

	public void setTplVersion(String tplVersion) {
		this.tplVersion = tplVersion;
	}

	public Iterable<RenderField> getFieldList() {
		return fields;
	}

	// the file the definition was loaded from
	public String getTplPath() {
		return tplPath;
	}

	protected String option(String name, String defaultValue) {
		String v = options.get(name);
		return v == null || v.isEmpty() ? defaultValue : v;
	}

	protected static <T extends FieldRenderer> T load(T renderer, String path) throws XMLStreamException, IOException {
		try (InputStream in = new FileInputStream(path)) {
			XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(in);
			boolean root = true;
			while (r.hasNext()) {
				if (r.next() != XMLStreamConstants.START_ELEMENT)
					continue;
				if (root) {
					for (int i = 0; i < r.getAttributeCount(); i++)
						if (r.getAttributeLocalName(i).equals("version"))
							renderer.tplVersion = r.getAttributeValue(i);
						else
							renderer.options.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
					root = false;
				} else if (r.getLocalName().equals("field")) {
					String type = r.getAttributeValue(null, "type");
					FieldTypes t = FieldTypes.String;
					for (FieldTypes ft : FieldTypes.values())
						if (ft.name().equalsIgnoreCase(type))
							t = ft;
					renderer.fields.add(new RenderField(r.getAttributeValue(null, "sourceField"), r.getAttributeValue(null, "label"), t, r.getAttributeValue(null, "format")));
				}
			}
			r.close();
		}
		renderer.tplPath = path;
		return renderer;
	}

	public void saveDefinition(String path) throws XMLStreamException, IOException {
		try (OutputStream out = new FileOutputStream(path)) {
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			w.writeCharacters("\n");
			// HTMLTable -> htmlTable
			String name = getClass().getSimpleName();
			int i = 1;
			while (i + 1 < name.length() && Character.isUpperCase(name.charAt(i)) && Character.isUpperCase(name.charAt(i + 1)))
				i++;
			w.writeStartElement(name.substring(0, i).toLowerCase() + name.substring(i));
			if (tplVersion != null)
				w.writeAttribute("version", tplVersion);
			for (Map.Entry<String, String> e : options.entrySet())
				w.writeAttribute(e.getKey(), e.getValue());
			for (RenderField f : fields) {
				w.writeCharacters("\n\t");
				w.writeEmptyElement("field");
				w.writeAttribute("sourceField", f.getSourceField());
				w.writeAttribute("label", f.getLabel());
				w.writeAttribute("type", f.getType().name());
				w.writeAttribute("format", f.getFormat());
			}
			w.writeCharacters("\n");
			w.writeEndElement();
			w.writeEndDocument();
			w.close();
		}
		tplPath = path;
	}

	// the field's value of a row as text
	protected String render(RenderField field, Object row) throws ReflectiveOperationException {
		return field.format(getSourceValue(row, field.getSourceField()));
	}

	/**
	 * A property of an object, names compared ignoring case: a map entry, a public field, a public
	 * getter (getX/isX) or a public no-argument method x(); "a.b" reads b of a. Null if there is none.
	 */
	public static Object getSourceValue(Object row, String name) throws ReflectiveOperationException {
		Object value = row;
		for (String part : name.split("\\.")) {
			value = property(value, part);
			if (value == null)
				return null;
		}
		return value;
	}

	private static Object property(Object o, String name) throws ReflectiveOperationException {
		if (o instanceof Map)
			return ((Map<?, ?>) o).get(name);
		for (Field f : o.getClass().getFields())
			if (f.getName().equalsIgnoreCase(name))
				return f.get(o);
		for (Method m : o.getClass().getMethods())
			if (m.getParameterCount() == 0 && (m.getName().equalsIgnoreCase(name) || m.getName().equalsIgnoreCase("get" + name) || m.getName().equalsIgnoreCase("is" + name)))
				return m.invoke(o);
		return null;
	}

	public static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
