package components.common.backend;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The answer of a REST call, written as {success, message, nestedMessage, data} JSON.
 */
public class JSONResult {
	/**
	 * One mapper is shared; ObjectMapper can be reused across threads once configured. It writes
	 * the public fields, so the private response field is left out.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	private final HttpServletResponse response;

	public boolean success = false;
	public String message;
	public String nestedMessage;
	public List<Object> data = new ArrayList<Object>();

	public JSONResult(HttpServletRequest request, HttpServletResponse response) {
		this.response = response;
	}

	// a collection is taken element by element, anything else as one element
	public void setData(Object value) {
		// null leaves data empty. A collection's elements are copied, so later changes to that
		// collection do not show here.
		data.clear();
		if (value instanceof Collection)
			data.addAll((Collection<?>) value);
		else if (value != null)
			data.add(value);
	}

	public void stream2Json() throws Exception {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		// Writing to an OutputStream, Jackson encodes UTF-8 by default, which matches the declared
		// charset.
		mapper.writeValue(response.getOutputStream(), this);
	}
}
