package components.common.backend;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The query and form parameters of a REST request, first value per name.
 */
public class RequestParams {
	public final String path;
	public final Map<String, String> params = new LinkedHashMap<String, String>();

	public RequestParams(HttpServletRequest request) {
		// getPathInfo is the part after the servlet path and can be null.
		path = request.getPathInfo();
		for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet())
			params.put(e.getKey(), e.getValue().length > 0 ? e.getValue()[0] : "");
	}

	@Override
	public String toString() {
		return path + " " + params;
	}
}
