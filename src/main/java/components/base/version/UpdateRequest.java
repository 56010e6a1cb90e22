/*
 * Holds one exchange with the update server as public fields and converts it to and from its wire
 * form: XML via XMLMapper, as UTF-8 bytes, then Base64.
 */
package components.base.version;

import components.base.mapper.XMLMapper;
import components.base.utils.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

// A request to the update server and its answer; on the wire Base64 of its XML (UTF-8).
@XmlRootElement(name = "updateRequest")
public class UpdateRequest {
	public String productId;
	public String manufacturer;
	public String model;
	public String productMainVersion;
	public boolean autoRequest;
	public boolean success;
	public boolean updateAvailable;
	public boolean updateUseable;
	public String updateVersion;
	public Date updateReleaseDate;
	public String updateFileName;
	public String resultMessage;

	public String toBase64() throws XMLStreamException, IOException {
		return Base64.encode(XMLMapper.toXML(this).getBytes(StandardCharsets.UTF_8));
	}

	public static UpdateRequest fromBase64(String data) throws XMLStreamException, IOException {
		// Reverses toBase64; trim drops surrounding whitespace, such as a trailing line break,
		// before the Base64 decoding.
		return XMLMapper.fromXML(new String(Base64.decode(data.trim()), StandardCharsets.UTF_8), UpdateRequest.class);
	}
}
