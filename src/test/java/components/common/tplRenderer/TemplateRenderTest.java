/*
 * Writes toner rows through one field definition as CSV, XLSX and HTML, and reads the CSV and XLSX
 * output back into objects. definition writes that definition into the temp directory with three
 * typed, labelled fields, the date with its own format. Each format class loads it and renders the
 * rows, and a reader loaded from the same path parses the result into a fresh Row. The HTML test
 * also saves a changed definition and loads it again.
 */
package components.common.tplRenderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.templates.FieldTypes;
import components.common.templates.RenderField;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateRenderTest {
	@TempDir
	Path dir;

	/**
	 * Member names match the sourceField attributes of the definition.
	 */
	public static class Row {
		public String tonerDescription;
		public int tonerLevel;
		public Timestamp tonerLevelDate;

		public Row() {
		}

		Row(String d, int l, String date) {
			tonerDescription = d;
			tonerLevel = l;
			tonerLevelDate = Timestamp.valueOf(date);
		}
	}

	/**
	 * attrs are inserted as written into the root element, which is how the separator and table
	 * attributes reach the definition.
	 */
	private String definition(String root, String attrs) throws Exception {
		Path p = dir.resolve(root + ".xml");
		Files.write(p, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + " " + attrs + ">\n"
				+ "<field sourceField=\"tonerDescription\" label=\"Supply\" type=\"String\"/>\n"
				+ "<field sourceField=\"tonerLevel\" label=\"Level\" type=\"Integer\"/>\n"
				+ "<field sourceField=\"tonerLevelDate\" label=\"Date\" type=\"Date\" format=\"dd.MM.yyyy HH:mm\"/>\n"
				+ "</" + root + ">").getBytes(StandardCharsets.UTF_8));
		return p.toString();
	}

	/**
	 * The values contain the separator, quotes and angle brackets, so quoting and escaping are
	 * exercised.
	 */
	private final List<Row> rows = Arrays.asList(new Row("Cyan; \"XL\"", 40, "2023-03-27 11:50:00"), new Row("Black <K>", 5, "2023-03-28 08:00:00"));

	@Test
	void csvWrittenAfterATemplateIsReadBackIntoObjects() throws Exception {
		CSVFile csv = CSVFile.loadDefinition(definition("csvFile", "separator=\";\""));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		csv.render(rows, out);
		// The field with a semicolon is quoted and its inner quotes doubled; the date uses the
		// definition's dd.MM.yyyy HH:mm format.
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("\"Cyan; \"\"XL\"\"\";40;27.03.2023 11:50"));

		// The reader is loaded from the same definition, so its columns match those written.
		CSVFile reader = CSVFile.loadDefinition(csv.getTplPath());
		reader.openIn(new ByteArrayInputStream(out.toByteArray()));
		reader.readHeader();
		// The header read back must match the definition's labels.
		assertTrue(reader.matchesDefinition());
		assertTrue(reader.readLine());
		Row r = new Row();
		reader.getFieldValues(r, null);
		assertEquals("Cyan; \"XL\"", r.tonerDescription);
		assertEquals(40, r.tonerLevel);
		assertEquals(Timestamp.valueOf("2023-03-27 11:50:00"), r.tonerLevelDate);
		assertTrue(reader.readLine());
		// Exactly two data rows, then false.
		assertFalse(reader.readLine());
	}

	@Test
	void xlsxWrittenAfterATemplateIsReadBackIntoObjects() throws Exception {
		XLSTemplate tpl = XLSTemplate.loadDefinition(definition("xlsTemplate", ""));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tpl.render(rows, out);

		XLSFile reader = XLSFile.loadDefinition(tpl.getTplPath());
		reader.openIn(new ByteArrayInputStream(out.toByteArray()));
		reader.readHeader();
		assertTrue(reader.matchesDefinition());
		assertTrue(reader.readLine());
		// The second readLine moves to the second row, which the following checks read.
		assertTrue(reader.readLine());
		Row r = new Row();
		reader.getFieldValues(r, null);
		assertEquals("Black <K>", r.tonerDescription);
		assertEquals(5, r.tonerLevel);
		assertEquals(Timestamp.valueOf("2023-03-28 08:00:00"), r.tonerLevelDate);
		// The lookup by source name ignores case.
		assertEquals("Black <K>", reader.getFieldBySourceName("tonerdescription").getValue());
		assertFalse(reader.readLine());
	}

	@Test
	void htmlIsRenderedEscapedAndDefinitionsAreMigratedOnSave() throws Exception {
		HTMLTable table = HTMLTable.loadDefinition(definition("htmlTable", "tableAttributes=\"border='1'\""));
		String html = table.render(rows);
		// tableAttributes go into the table tag, and the labels form the header row.
		assertTrue(html.startsWith("<table border='1'>\n<tr><th>Supply</th><th>Level</th><th>Date</th></tr>"));
		// Cell text is HTML-escaped and the date uses the field format.
		assertTrue(html.contains("<td>Black &lt;K&gt;</td><td>5</td><td>28.03.2023 08:00</td>"));

		HTMLDoc doc = HTMLDoc.loadDefinition(definition("htmlDoc", ""));
		// Placeholders for row fields are filled escaped, while the table block from the map is
		// inserted as given.
		doc.setTemplateBody("<p>${tonerDescription} at ${tonerLevel}%</p>${table}");
		Map<String, String> blocks = new HashMap<String, String>();
		blocks.put("table", "<table/>");
		assertEquals("<p>Black &lt;K&gt; at 5%</p><table/>", doc.render(rows.get(1), blocks));

		// an unversioned definition is saved with its version, options and changed field types
		assertEquals(null, table.getTplVersion());
		table.setTplVersion("1.0");
		for (RenderField f : table.getFieldList())
			f.setType(FieldTypes.String);
		// Saved to the same path, so the reload below reads the changed version and field types.
		table.saveDefinition(table.getTplPath());
		HTMLTable again = HTMLTable.loadDefinition(table.getTplPath());
		assertEquals("1.0", again.getTplVersion());
		assertTrue(again.render(rows).startsWith("<table border='1'>"));
		for (RenderField f : again.getFieldList())
			assertEquals(FieldTypes.String, f.getType());
	}
}
