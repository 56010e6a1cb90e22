/*
 * Converts objects to JSON strings and back with one shared Jackson ObjectMapper, turning
 * Jackson's processing errors into JSONStreamException.
 */
package components.common.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.io.IOException;

/**
 * JSON through Jackson. Jackson annotations come first, JAXB annotations (XmlTransient,
 * XmlJavaTypeAdapter, ...) are honoured as well.
 */
public class JSONMapper {
	/**
	 * Unknown JSON properties are skipped instead of failing, and objects with no serializable
	 * properties become {} instead of an error; the mapper is only configured here and afterwards
	 * only used, which Jackson allows from several threads.
	 */
	private static final ObjectMapper mapper = new ObjectMapper()
			.registerModule(new JaxbAnnotationModule().setPriority(JaxbAnnotationModule.Priority.SECONDARY))
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	public static String toJSON(Object value) throws JSONStreamException, IOException {
		try {
			return mapper.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new JSONStreamException(e);
		}
	}

	/**
	 * Parse and mapping errors become JSONStreamException; other IOExceptions pass through
	 * unchanged.
	 */
	public static <T> T fromJSON(String json, Class<T> cls) throws JSONStreamException, IOException {
		try {
			return mapper.readValue(json, cls);
		} catch (JsonProcessingException e) {
			throw new JSONStreamException(e);
		}
	}
}
