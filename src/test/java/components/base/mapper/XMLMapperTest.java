/*
 * Checks XMLMapper against JAXB annotations on lockable beans. toXML and the file round trip must
 * honour XmlAttribute, element renaming, XmlTransient and a type adapter, and must leave out the
 * lock and log-id members. updateFromXMLStream must merge XML into an existing object or list.
 * Printer is the bean and PrinterList a lockable list of them. The update test reads one object's
 * XML onto another to show which values replace the targets' and which stay.
 */
package components.base.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.locking.ReadWriteLockList;
import components.base.locking.ReadWriteLockObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class XMLMapperTest {

	@XmlRootElement(name = "printer")
	public static class Printer extends ReadWriteLockObject {
		@XmlAttribute
		public String id = "0";
		@XmlElement(name = "model")
		public String modelName;
		public int pages = 7;
		public String location = "hall";
		/**
		 * The round trip still expects trays back, so this Jackson annotation does not hide the
		 * list from XMLMapper's XML.
		 */
		@JsonIgnore
		public List<String> trays = new ArrayList<String>();
		@XmlTransient
		public String runtimeOnly = "x";
		/**
		 * Timestamp needs this adapter; the round trip must keep the milliseconds, since seen is
		 * compared for equality afterwards.
		 */
		@XmlJavaTypeAdapter(TimestampAdapter.class)
		public Timestamp seen;

		// a getter without setter is no XML property (it would fail here)
		public String getDerived() {
			throw new IllegalStateException();
		}

		@Override
		public String getLogId() {
			return ": " + id;
		}
	}

	@XmlRootElement(name = "printers")
	public static class PrinterList extends ReadWriteLockList<Printer> {
		private static final long serialVersionUID = 1L;
	}

	@Test
	public void roundTripHonoursJaxbAnnotations(@TempDir Path dir) throws Exception {
		Printer p = new Printer();
		p.id = "12";
		p.modelName = "FS-1";
		p.trays.add("tray1");
		p.runtimeOnly = "changed";
		p.seen = Timestamp.valueOf("2024-02-03 04:05:06.789");
		String xml = XMLMapper.toXML(p);
		assertTrue(xml.contains("<printer") && xml.contains("id=\"12\"") && xml.contains("<model>FS-1</model>"), xml);
		// Neither the transient field nor the inherited log-id and lock members may be written.
		assertFalse(xml.contains("runtimeOnly") || xml.contains("logId") || xml.contains("lock"), xml);

		String file = new File(dir.toFile(), "p.xml").getPath();
		XMLMapper.toXMLFile(p, file);
		Printer back = XMLMapper.fromXMLFile(file, Printer.class);
		assertEquals("12", back.id);
		assertEquals("FS-1", back.modelName);
		assertEquals(List.of("tray1"), back.trays);
		// runtimeOnly was not written, so the fresh object keeps its default.
		assertEquals("x", back.runtimeOnly);
		assertEquals(p.seen, back.seen);
		// A bean created by the mapper must have a usable lock.
		back.getWriteLock();
		back.releaseWriteLock();
	}

	@Test
	public void updateInPlaceKeepsAbsentValuesAndAddsItems() throws Exception {
		Printer defaults = new Printer();
		defaults.modelName = "default";
		defaults.trays.add("tray1");
		Printer layer = new Printer();
		layer.id = "5";
		layer.pages = 9;
		// Set to null so that it is left out of the layer's XML and the default "hall" survives
		// the update.
		layer.location = null;
		layer.trays.add("tray2");
		// a value the layer does not set (null) is left out of its XML, so the default stands
		Printer result = XMLMapper.updateFromXMLStream(new ByteArrayInputStream(XMLMapper.toXML(layer).getBytes(StandardCharsets.UTF_8)), defaults);
		// The update fills the given object and returns that same instance, not a new one.
		assertSame(defaults, result);
		assertEquals("5", result.id);
		assertEquals(9, result.pages);
		assertEquals("default", result.modelName);
		assertEquals("hall", result.location);
		assertEquals(List.of("tray2"), result.trays, "a list that is there replaces the default");

		PrinterList list = new PrinterList();
		list.add(new Printer());
		PrinterList saved = new PrinterList();
		saved.add(defaults);
		saved.add(new Printer());
		// The list starts with one Printer and the XML holds two, so the result has three items,
		// with the read items added after the existing one. The defaults already carry id 5 from
		// the first update, so their copy at index 1 has id 5.
		XMLMapper.updateFromXMLStream(new ByteArrayInputStream(XMLMapper.toXML(saved).getBytes(StandardCharsets.UTF_8)), list);
		assertEquals(3, list.size());
		assertEquals("5", list.get(1).id);
		// The list's lock must still work after it was filled by the update.
		list.getReadLock();
		list.releaseReadLock();
	}
}
