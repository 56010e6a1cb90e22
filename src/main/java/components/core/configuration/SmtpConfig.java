/*
 * Extends the SMTP properties with a mail-queue interval and a record timestamp. The timestamp
 * lets the class decide when the settings need syncing. It reads and writes itself as XML,
 * optionally AES-encrypted, in a file named after its own class. It also checks that the required
 * fields for the selected transport are set, and produces a copy for display with secrets masked.
 * Most accessors and the cipher load and save methods are synchronized, but updateTimestamp,
 * updateMaxTimestamp and needsSync are not.
 */
package components.core.configuration;

import components.base.cipher.AESFile;
import components.base.mapper.TimestampAdapter;
import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.common.configuration.ConfigBase;
import components.common.mail.smtp.SMTPProperties;
import components.common.mail.smtp.SMTPTransports;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;
import components.common.objectchanges.ObjectChangesList;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class SmtpConfig extends SMTPProperties {

	/**
	 * Defaults to a 1-minute interval. The constructor then also sets the hours and days flags.
	 */
	private TaskIntervalConfig mailQueueIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 1,false);
	private Timestamp recordTimestamp;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public synchronized Timestamp getRecordTimestamp() {
		return recordTimestamp;
	}

	public synchronized void setRecordTimestamp(Timestamp recordTimestamp) {
		this.recordTimestamp = recordTimestamp;
	}

	public void updateTimestamp() {
		recordTimestamp = new Timestamp(new Date().getTime());
	}

	/**
	 * Only moves the timestamp forward, and a null argument is ignored. For example, with a record
	 * time of 10:00, passing 09:00 keeps 10:00 and passing 11:00 stores 11:00.
	 */
	public void updateMaxTimestamp(Timestamp timestamp) {
		if (timestamp == null)
			return;
		if (recordTimestamp == null) {
			recordTimestamp = timestamp;
		} else if (recordTimestamp.before(timestamp)) {
			recordTimestamp = timestamp;
		}
	}

	/**
	 * The cases are checked in order. A forced call, a missing comparison timestamp or a missing
	 * record timestamp each mean sync. So does a record newer than the given time. Otherwise the
	 * result depends on whether changedItems holds a change for this class's simple name.
	 */
	public boolean needsSync(boolean forced, ObjectChangesList changedItems, Timestamp timestamp)
			throws InterruptedException {
		if (forced)
			return true;
		if (timestamp == null) {
			return true;
		}
		if (recordTimestamp == null)
			return true;
		if (recordTimestamp.compareTo(timestamp) > 0)
			return true;
		return changedItems.hasChange(null, this.getClass().getSimpleName());
	}

	/**
	 * This plain XML load uses no cipher. A missing file returns false and leaves the fields
	 * unchanged. NOFOLLOW_LINKS makes the check apply to the link itself rather than its target.
	 */
	public boolean load(String folder) throws XMLStreamException, IOException {
		String filename = folder + "/" + buildConfigFile();
		Path path = Paths.get(filename, "");
		if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
			XMLMapper.updateFromXMLFile(filename, this);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With useCipher, the file stream is wrapped in a decrypting stream keyed by
	 * ConfigBase.getKey(). The file must therefore have been written by save with useCipher set to
	 * true.
	 */
	public synchronized boolean load(String folder, boolean useCipher) throws Exception {
		String filename = folder + "/" + buildConfigFile();
		Path path = Paths.get(filename, "");
		if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
			FileInputStream fis = null;
			InputStream is = null;
			fis = new FileInputStream(filename);
			is = fis;
			if (useCipher) {
				is = AESFile.decryptInputStream(fis, ConfigBase.getKey());
			}
			XMLMapper.updateFromXMLStream(is, this);
			// The decrypting wrapper is closed before the underlying file stream.
			is.close();
			fis.close();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * When updateTimeStamp is true, the record time is set to now before writing, so the saved
	 * file carries the new timestamp.
	 */
	public void save(String folder, boolean updateTimeStamp) throws XMLStreamException, IOException {
		String filename = folder + "/" + buildConfigFile();
		if (updateTimeStamp)
			updateTimestamp();
		XMLMapper.toXMLFile(this, filename);
	}

	public synchronized void save(String folder, boolean useCipher, boolean updateTimeStamp) throws Exception {
		String filename = folder + "/" + buildConfigFile();
		if (updateTimeStamp)
			updateTimestamp();
		FileOutputStream fos = null;
		OutputStream os = null;
		fos = new FileOutputStream(filename);
		os = fos;
		if (useCipher) {
			// The encrypting wrapper must be closed before the file stream, so that buffered
			// encrypted data is written to the file.
			os = AESFile.encryptOutputStream(fos, ConfigBase.getKey());
		}
		XMLMapper.toXMLStream(this, os);
		os.close();
		fos.close();
	}

	/**
	 * The file name comes from the runtime class name with its first letter lowercased. SmtpConfig
	 * gives smtpConfig.xml, while a subclass would use its own name.
	 */
	private String buildConfigFile() {
		String filename = this.getClass().getSimpleName() + ".xml";
		return filename.substring(0, 1).toLowerCase() + filename.substring(1);
	}

	public synchronized TaskIntervalConfig getMailQueueIntervalConfig() {
		return mailQueueIntervalConfig;
	}

	public synchronized void setMailQueueIntervalConfig(TaskIntervalConfig mailQueueIntervalConfig) {
		this.mailQueueIntervalConfig = mailQueueIntervalConfig;
	}

	public SmtpConfig() {
		mailQueueIntervalConfig.setHours(true);
		mailQueueIntervalConfig.setDays(true);
	}

	/**
	 * The non-short-circuit & evaluates every check. Server and sender address are always
	 * required. For the O365 transport, a client ID, client secret and tenant ID are also needed.
	 */
	public synchronized boolean checkConfig() {
		boolean result = true;
		result = result & !StringUtils.isNullOrEmpty(getSmtpServer());
		result = result & !StringUtils.isNullOrEmpty(getSenderAddress());
		if (SMTPTransports.get(getSmtpTransport()) == SMTPTransports.O365) {
			result = result & !StringUtils.isNullOrEmpty(getClientId());
			result = result & !StringUtils.isNullOrEmpty(getClientSecret());
			result = result & !StringUtils.isNullOrEmpty(getTenantId());
		}
		return result;
	}

	public ObjectChangesList buildChangesList(SmtpConfig config, String className) throws NoSuchFieldException,
			SecurityException, IllegalAccessException {
		// Compares config as the first object against this as the second, with no parent, and
		// labels the result with className.
		return ObjectChangesList.buildChangesList(null, config, this, className);
	}

	public SmtpConfig syncPropertyChanges(SmtpConfig config, ObjectChangesList oldChanges, ObjectChangesList newChanges)
			throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
		// Both lists are reduced to their latest changes for the SmtpConfig class name before
		// config is synced into this.
		ObjectChangesList.syncPropertyChanges(config,
				oldChanges.getMaxChanges(null, SmtpConfig.class.getSimpleName()), this,
				newChanges.getMaxChanges(null, SmtpConfig.class.getSimpleName()));
		return this;
	}

	/**
	 * Makes an independent copy through a JSON round trip, then masks the SMTP password and client
	 * secret. Each is masked only if non-empty, so unset values stay empty.
	 */
	public SmtpConfig buildGuiClone() throws JSONStreamException, IOException {
		SmtpConfig config = JSONMapper.fromJSON(JSONMapper.toJSON(this), SmtpConfig.class);
		if (!StringUtils.isNullOrEmpty(config.getSmtpPasswd())) {
			config.setSmtpPasswd("############");
		}
		if (!StringUtils.isNullOrEmpty(config.getClientSecret())) {
			config.setClientSecret("############");
		}
		return config;
	}
}
