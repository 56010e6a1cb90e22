package components.common.tplRenderer;

import components.common.templates.FieldReader;
import components.common.templates.RenderField;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * A CSV file after a template. Options: separator (default ";") and charset (default UTF-8).
 * Values holding the separator, quotes or line breaks are quoted with "; written UTF-8 files
 * start with a byte order mark, which reading skips.
 */
public class CSVFile extends FieldReader implements IORenderer {
	private BufferedReader in;

	public static CSVFile loadDefinition(String path) throws XMLStreamException, IOException {
		return load(new CSVFile(), path);
	}

	private char separator() {
		return option("separator", ";").charAt(0);
	}

	@Override
	public void openIn(InputStream stream) throws IOException {
		in = new BufferedReader(new InputStreamReader(stream, option("charset", "UTF-8")));
	}

	@Override
	public void readHeader() throws IOException {
		List<String> cells = readRecord();
		if (cells == null)
			cells = new ArrayList<String>();
		else if (!cells.isEmpty() && cells.get(0).startsWith("\uFEFF"))
			cells.set(0, cells.get(0).substring(1));
		setHeader(cells);
	}

	@Override
	public boolean readLine() throws IOException {
		List<String> cells = readRecord();
		while (cells != null && cells.size() == 1 && cells.get(0).trim().isEmpty())
			cells = readRecord();
		if (cells == null)
			return false;
		setRow(cells);
		return true;
	}

	// one record, which may run over several lines inside quotes; null at the end
	private List<String> readRecord() throws IOException {
		String line = in.readLine();
		if (line == null)
			return null;
		List<String> cells = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		char sep = separator();
		for (int i = 0; ; i++) {
			if (i == line.length()) {
				if (!quoted)
					break;
				String next = in.readLine();
				if (next == null)
					break;
				cell.append('\n');
				line = next;
				i = -1;
				continue;
			}
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					cell.append('"');
					i++;
				} else if (c == '"')
					quoted = false;
				else
					cell.append(c);
			} else if (c == '"')
				quoted = true;
			else if (c == sep) {
				cells.add(cell.toString());
				cell.setLength(0);
			} else
				cell.append(c);
		}
		cells.add(cell.toString());
		return cells;
	}

	// writes a header row of the labels and one row per item
	public void render(List<?> rows, OutputStream out) throws IOException, ReflectiveOperationException {
		Writer w = new OutputStreamWriter(out, option("charset", "UTF-8"));
		if (option("charset", "UTF-8").equalsIgnoreCase("UTF-8"))
			w.write('\uFEFF');
		List<String> cells = new ArrayList<String>();
		for (RenderField f : fields)
			cells.add(f.getHeader());
		writeRecord(w, cells);
		for (Object row : rows) {
			cells.clear();
			for (RenderField f : fields)
				cells.add(render(f, row));
			writeRecord(w, cells);
		}
		w.flush();
	}

	private void writeRecord(Writer w, List<String> cells) throws IOException {
		String sep = String.valueOf(separator());
		for (int i = 0; i < cells.size(); i++) {
			String v = cells.get(i);
			if (v.contains(sep) || v.contains("\"") || v.contains("\n") || v.contains("\r"))
				v = "\"" + v.replace("\"", "\"\"") + "\"";
			w.write((i > 0 ? sep : "") + v);
		}
		w.write("\r\n");
	}
}
