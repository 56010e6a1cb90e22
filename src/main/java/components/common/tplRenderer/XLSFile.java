package components.common.tplRenderer;

import components.common.templates.FieldReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the first sheet of an Excel workbook (.xlsx, Office Open XML) after a template; cells
 * are read as their text or stored number (dates as serial days).
 */
public class XLSFile extends FieldReader implements IORenderer {
	private Iterator<List<String>> rows;

	public static XLSFile loadDefinition(String path) throws XMLStreamException, IOException {
		return load(new XLSFile(), path);
	}

	@Override
	public void openIn(InputStream stream) throws IOException {
		byte[] sharedStrings = null;
		TreeMap<String, byte[]> sheets = new TreeMap<String, byte[]>();
		ZipInputStream zip = new ZipInputStream(stream);
		for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
			if (e.getName().equals("xl/sharedStrings.xml"))
				sharedStrings = zip.readAllBytes();
			else if (e.getName().matches("xl/worksheets/sheet\\d+\\.xml"))
				sheets.put(e.getName(), zip.readAllBytes());
		}
		if (sheets.isEmpty())
			throw new IOException("No worksheet in workbook");
		byte[] sheet = sheets.containsKey("xl/worksheets/sheet1.xml") ? sheets.get("xl/worksheets/sheet1.xml") : sheets.firstEntry().getValue();
		try {
			rows = readSheet(sheet, sharedStrings == null ? new ArrayList<String>() : readSharedStrings(sharedStrings)).iterator();
		} catch (XMLStreamException ex) {
			throw new IOException(ex);
		}
	}

	@Override
	public void readHeader() throws IOException {
		setHeader(rows.hasNext() ? rows.next() : new ArrayList<String>());
	}

	@Override
	public boolean readLine() throws IOException {
		while (rows.hasNext()) {
			List<String> cells = rows.next();
			for (String c : cells)
				if (!c.isEmpty()) {
					setRow(cells);
					return true;
				}
		}
		return false;
	}

	private static XMLStreamReader newReader(byte[] xml) throws XMLStreamException {
		XMLInputFactory f = XMLInputFactory.newInstance();
		f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		return f.createXMLStreamReader(new ByteArrayInputStream(xml));
	}

	private static List<String> readSharedStrings(byte[] xml) throws XMLStreamException {
		List<String> strings = new ArrayList<String>();
		XMLStreamReader r = newReader(xml);
		StringBuilder sb = null;
		while (r.hasNext()) {
			int ev = r.next();
			if (ev == XMLStreamConstants.START_ELEMENT && r.getLocalName().equals("si"))
				sb = new StringBuilder();
			else if (ev == XMLStreamConstants.START_ELEMENT && r.getLocalName().equals("t") && sb != null)
				sb.append(r.getElementText());
			else if (ev == XMLStreamConstants.START_ELEMENT && r.getLocalName().equals("rPh"))
				skip(r);
			else if (ev == XMLStreamConstants.END_ELEMENT && r.getLocalName().equals("si")) {
				strings.add(sb.toString());
				sb = null;
			}
		}
		return strings;
	}

	private static void skip(XMLStreamReader r) throws XMLStreamException {
		for (int depth = 1; depth > 0; ) {
			int ev = r.next();
			depth += ev == XMLStreamConstants.START_ELEMENT ? 1 : ev == XMLStreamConstants.END_ELEMENT ? -1 : 0;
		}
	}

	private static List<List<String>> readSheet(byte[] xml, List<String> sharedStrings) throws XMLStreamException {
		List<List<String>> result = new ArrayList<List<String>>();
		XMLStreamReader r = newReader(xml);
		List<String> row = null;
		String type = null;
		int col = 0;
		StringBuilder text = new StringBuilder();
		while (r.hasNext()) {
			int ev = r.next();
			if (ev == XMLStreamConstants.START_ELEMENT) {
				switch (r.getLocalName()) {
					case "row":
						row = new ArrayList<String>();
						col = 0;
						break;
					case "c":
						String ref = r.getAttributeValue(null, "r");
						if (ref != null)
							col = column(ref);
						type = r.getAttributeValue(null, "t");
						text.setLength(0);
						break;
					case "v":
					case "t":
						text.append(r.getElementText());
						break;
					case "rPh":
						skip(r);
						break;
				}
			} else if (ev == XMLStreamConstants.END_ELEMENT && r.getLocalName().equals("c")) {
				String v = text.toString();
				if ("s".equals(type) && !v.isEmpty())
					v = sharedStrings.get(Integer.parseInt(v.trim()));
				else if ("b".equals(type))
					v = "1".equals(v.trim()) ? "true" : "false";
				while (row.size() <= col)
					row.add("");
				row.set(col++, v);
			} else if (ev == XMLStreamConstants.END_ELEMENT && r.getLocalName().equals("row"))
				result.add(row);
		}
		return result;
	}

	// "B7" -> 1
	private static int column(String ref) {
		int col = 0;
		for (int i = 0; i < ref.length() && Character.isLetter(ref.charAt(i)); i++)
			col = col * 26 + (Character.toUpperCase(ref.charAt(i)) - 'A' + 1);
		return col - 1;
	}
}
