package components.common.configuration;

import components.base.cipher.AESFile;
import components.base.mapper.TimestampAdapter;
import components.base.mapper.XMLMapper;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A config stored as XML in the config folder under its class name with a lower-case first letter
 * (SystemConfig: systemConfig.xml), AES-encrypted with getKey() when saved with useCipher.
 */
public abstract class ConfigBase {
	// the format version of the loaded file (0 if it had none); set to currentVersion() on save
	protected int version;
	/**
	 * True only while write runs; the finally resets it even when writing fails.
	 */
	protected boolean inSerialize;
	private Timestamp recordTimestamp;
	/**
	 * Derived once by getKey and then reused.
	 */
	private static Key key;

	protected abstract int currentVersion();

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp getRecordTimestamp() {
		return recordTimestamp;
	}

	public void setRecordTimestamp(Timestamp recordTimestamp) {
		this.recordTimestamp = recordTimestamp;
	}

	public void updateTimestamp() {
		recordTimestamp = new Timestamp(new Date().getTime());
	}

	// The key of encrypted config files. It is made here from a fixed passphrase, not kept secret.
	public static synchronized Key getKey() throws GeneralSecurityException {
		if (key == null)
			key = AESFile.generateKeyFromPassword("components.common.configuration.ConfigBase".toCharArray());
		return key;
	}

	protected String buildConfigFile() {
		String name = getClass().getSimpleName();
		// Example: SystemConfig gives "systemConfig.xml". The simple name must not be empty.
		return name.substring(0, 1).toLowerCase() + name.substring(1) + ".xml";
	}

	protected String buildConfigBakFile() {
		return buildConfigFile() + ".bak";
	}

	public synchronized void save(String folder, boolean useCipher, boolean updateTimeStamp) throws Exception {
		write(folder, useCipher, updateTimeStamp, false);
	}

	// backup: copy the previous file to the backup name first
	public synchronized void save(String folder, boolean useCipher, boolean updateTimeStamp, boolean backup) throws Exception {
		write(folder, useCipher, updateTimeStamp, backup);
	}

	private void write(String folder, boolean useCipher, boolean updateTimeStamp, boolean backup) throws Exception {
		// Set before writing so that the file carries the current format version.
		version = currentVersion();
		if (updateTimeStamp)
			updateTimestamp();
		Path file = Paths.get(folder, buildConfigFile());
		inSerialize = true;
		try {
			// The backup holds the previous file, copied before it is overwritten. Without a
			// previous file, no backup is made.
			if (backup && Files.exists(file))
				Files.copy(file, Paths.get(folder, buildConfigBakFile()), StandardCopyOption.REPLACE_EXISTING);
			try (OutputStream fos = new FileOutputStream(file.toFile())) {
				OutputStream os = useCipher ? AESFile.encryptOutputStream(fos, getKey()) : fos;
				XMLMapper.toXMLStream(this, os);
				// Closing os first lets a cipher stream write out what it still holds before the
				// try closes fos.
				os.close();
			}
		} finally {
			inSerialize = false;
		}
	}

	/**
	 * Fills this object from its file, plain or encrypted; fields absent from the file keep their
	 * values. False if there is no file.
	 */
	public synchronized boolean load(String folder) throws Exception {
		Path file = Paths.get(folder, buildConfigFile());
		if (!Files.exists(file))
			return false;
		// Read whole so that the first bytes can be inspected and then parsed from the start.
		byte[] data = Files.readAllBytes(file);
		// The format is detected per file, so a plain file still loads when saves use the cipher,
		// and the reverse.
		try (InputStream is = isPlainXml(data) ? new ByteArrayInputStream(data) : AESFile.decryptInputStream(new ByteArrayInputStream(data), getKey())) {
			XMLMapper.updateFromXMLStream(is, this);
		}
		return true;
	}

	// Plain XML starts with '<' and its first bytes are printable ASCII; a cipher file starts with a random IV.
	static boolean isPlainXml(byte[] data) {
		int start = 0;
		// Skips a UTF-8 byte order mark.
		if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF)
			start = 3;
		// Bytes are signed, so anything above 0x7F is negative here and never counts as
		// whitespace.
		while (start < data.length && Character.isWhitespace(data[start]))
			start++;
		if (start >= data.length || data[start] != '<')
			return false;
		// Only the first 32 bytes from '<' on are checked. Bytes above 0x7F are negative and fail
		// the range test.
		for (int i = start; i < data.length && i < start + 32; i++) {
			if ((data[i] < 0x20 || data[i] > 0x7E) && data[i] != '\t' && data[i] != '\r' && data[i] != '\n')
				return false;
		}
		return true;
	}
}
