package components.common.backend.login;

import javax.servlet.http.HttpServletRequest;

public interface IBackendLogin {
	// the login of the request's user
	public UserLogin getLogin(HttpServletRequest request) throws Exception;

	// the HMAC key handed to the browser; empty when none is set
	public String getHMACDigest();
}
