package components.base.mapper;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.core.StreamWriteFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

// XML of the JAXB-annotated classes, read and written by Jackson as JAXB would: JAXB annotations only
// (Jackson's own, such as @JsonIgnore or @JsonUnwrapped, are for JSON), public fields and getter/setter
// pairs, lists unwrapped, null values left out, unknown elements skipped. Streams are left open.
public class XMLMapper {
	/**
	 * One shared mapper, because Jackson mappers are thread-safe once built.
	 * defaultUseWrapper(false) writes list items with no enclosing element.
	 * REQUIRE_SETTERS_FOR_GETTERS leaves out getters that have no setter. NON_NULL omits null
	 * fields, so reading back keeps the target's values for them.
	 */
	private static final XmlMapper mapper = XmlMapper.builder()
			.annotationIntrospector(new JaxbAnnotationIntrospector(TypeFactory.defaultInstance()))
			.defaultUseWrapper(false)
			.enable(MapperFeature.REQUIRE_SETTERS_FOR_GETTERS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
			.enable(SerializationFeature.INDENT_OUTPUT)
			.enable(ToXmlGenerator.Feature.WRITE_XML_DECLARATION)
			.serializationInclusion(JsonInclude.Include.NON_NULL)
			.disable(StreamWriteFeature.AUTO_CLOSE_TARGET)
			.disable(StreamReadFeature.AUTO_CLOSE_SOURCE)
			.build();

	public static String toXML(Object o) throws XMLStreamException, IOException {
		return mapper.writeValueAsString(o);
	}

	public static <T> T fromXML(String xml, Class<T> cls) throws XMLStreamException, IOException {
		return mapper.readValue(xml, cls);
	}

	public static void toXMLStream(Object o, OutputStream out) throws XMLStreamException, IOException {
		mapper.writeValue(out, o);
		// Flushed because the target stays open and may be buffered.
		out.flush();
	}

	public static <T> T fromXMLStream(InputStream in, Class<T> cls) throws XMLStreamException, IOException {
		return mapper.readValue(in, cls);
	}

	// Fills target from the XML: elements present replace values, absent ones keep them; a list root gets the items added.
	public static <T> T updateFromXMLStream(InputStream in, T target) throws XMLStreamException, IOException {
		// target itself is filled and returned; no new object is made.
		return mapper.readerForUpdating(target).readValue(in);
	}

	public static void toXMLFile(Object o, String path) throws XMLStreamException, IOException {
		// Uses an 8192-byte buffer.
		toXMLFileBuffered(o, path, 8192);
	}

	public static void toXMLFileBuffered(Object o, String path, int bufferSize) throws XMLStreamException, IOException {
		// An existing file is truncated before writing starts.
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path), bufferSize)) {
			toXMLStream(o, out);
		}
	}

	public static <T> T fromXMLFile(String path, Class<T> cls) throws XMLStreamException, IOException {
		try (InputStream in = new FileInputStream(path)) {
			return fromXMLStream(in, cls);
		}
	}

	public static void updateFromXMLFile(String path, Object target) throws XMLStreamException, IOException {
		try (InputStream in = new FileInputStream(path)) {
			updateFromXMLStream(in, target);
		}
	}
}
