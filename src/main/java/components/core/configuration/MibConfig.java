package components.core.configuration;

import components.common.configuration.ConfigBase;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * MIB files that SnmpCore loads into its MibTranslator on top of the public MIB folder.
 */
@XmlRootElement
public class MibConfig extends ConfigBase {

	@Override
	protected int currentVersion() {
		return 0;
	}

	private List<String> mibFiles = new ArrayList<String>();

	/**
	 * Returns the list itself, so a caller's changes go straight into the config outside this
	 * lock.
	 */
	public synchronized List<String> getMibFiles() {
		return mibFiles;
	}

	public synchronized void setMibFiles(List<String> mibFiles) {
		this.mibFiles = mibFiles;
	}
}
