package components.common.objects;

import components.base.cipher.AESFile;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

/**
 * The AES keys of encrypted device definitions and of local-agent replies. They are derived from
 * this program's own passphrases, which the local-agent stand-in shares through this class; they
 * are not the original keys, so files or replies made with those cannot be read with them.
 */
public class KeyHolder {
	private static final String DEFINITION_PASSPHRASE = "fleet agent device definitions";
	private static final String LOCAL_AGENT_PASSPHRASE = "fleet agent local agent replies";

	private static Key definitionKey;
	private static Key localAgentKey;

	public static synchronized Key getDefinitionKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		if (definitionKey == null)
			definitionKey = AESFile.generateKeyFromPassword(DEFINITION_PASSPHRASE.toCharArray());
		return definitionKey;
	}

	public static synchronized Key getLocalAgentKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		if (localAgentKey == null)
			localAgentKey = AESFile.generateKeyFromPassword(LOCAL_AGENT_PASSPHRASE.toCharArray());
		return localAgentKey;
	}
}
