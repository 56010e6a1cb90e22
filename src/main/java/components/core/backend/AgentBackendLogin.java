package components.core.backend;

import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The login of a REST request is the UserLogin kept in its session under SESSION_LOGIN. The HMAC
 * key handed to the browser is drawn at random once per start.
 */
public class AgentBackendLogin implements IBackendLogin {
	public static final String SESSION_LOGIN = "userLogin";

	/**
	 * 128 random bits in hex, at most 32 characters with leading zeros dropped. Each
	 * AgentBackendLogin draws its own key.
	 */
	private final String hmacDigest = new BigInteger(128, new SecureRandom()).toString(16);

	@Override
	public UserLogin getLogin(HttpServletRequest request) throws Exception {
		// getSession(false) never creates a session. A missing session and a missing or foreign
		// attribute fail alike.
		HttpSession session = request.getSession(false);
		Object login = session == null ? null : session.getAttribute(SESSION_LOGIN);
		if (!(login instanceof UserLogin))
			throw new Exception("No login in this session");
		return (UserLogin) login;
	}

	@Override
	public String getHMACDigest() {
		return hmacDigest;
	}
}
