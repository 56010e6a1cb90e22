/*
 * Holds user logins in a lock-guarded list and stores them as Logins.xml, where passwords are kept
 * encrypted and Base64-encoded while the in-memory entries hold plain text. One extra login can be
 * kept apart from the list, built by initHashLogin or copied by setCurrent, and getByLoginEx falls
 * back to it by comparing against an HMAC-MD5 digest of the name. Sync mirrors the recipient
 * logic, keyed by userId, and both deletions and merges go to this list and the store handler.
 */
package components.core.contacts;

import components.base.cipher.Utils;
import components.base.locking.ReadWriteLockList;
import components.base.mapper.XMLMapper;
import components.base.utils.Base64;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class UserLoginList extends ReadWriteLockList<UserLogin> {
	
	/**
	 * Single login held apart from the list entries; it is never added to the list.
	 */
	private UserLogin login = null;
	
	public UserLogin getById(String aUserId) throws InterruptedException {
		getReadLock();
		try {
			for (UserLogin login : this)
				if (login.userId.equals(aUserId))
					return login;		
		} finally {
			releaseReadLock();
		}
		return null;
	}

	public UserLogin getByLogin(String aUserLogin) throws InterruptedException {
		getReadLock();
		try {
			for (UserLogin login : this)
				if (login.userLogin.equals(aUserLogin))
					return login;		
		} finally {
			releaseReadLock();
		}
		return null;
	}	
	
	/**
	 * When no entry's userLogin matches exactly, the held login is compared with the HMAC-MD5
	 * digest of the argument, so a name stored in hashed form matches its plain form; null results
	 * when no login is held.
	 */
	public UserLogin getByLoginEx(String aUserLogin) throws InterruptedException {
		getReadLock();
		try {
			for (UserLogin login : this)
				if (login.userLogin.equals(aUserLogin))
					return login;	
			// nicht vorhanden, dann evtl als hmacLogin
			if (login!=null && login.userLogin.equals(components.base.cipher.Utils.hmacDigest(aUserLogin, "LOGIN_KEY_PLACEHOLDER", "HmacMD5")))
				return login;
			else
				return null;			
		} finally {
			releaseReadLock();
		}
	}
	
	/**
	 * Copies only the reference to the other list's held login.
	 */
	public void setCurrent(UserLoginList aLoginList) {
		login=aLoginList.login;
	}
	
	/**
	 * The new login takes the position of the entry with the same userId.
	 */
	public void replace(UserLogin aLogin) throws InterruptedException {
		getWriteLock();
		try {
			int index=indexOf(getById(aLogin.userId));
			remove(index);
			add(index,aLogin);
		} finally {
			releaseWriteLock();
		}
	}

	public void removeById(String contactId) throws InterruptedException {
		UserLogin login = getById(contactId);
		getWriteLock();
		try {
			if (login!=null) remove(login);
		} finally {
			releaseWriteLock();
		}
	}	
	
	/**
	 * The password arrives Base64-encoded and encrypted, and is decoded and then decrypted; if
	 * that fails a stack trace is printed and userPassword stays unset.
	 */
	public void initHashLogin(String userLogin, String encryptedPassword) {
		login = new UserLogin();
		login.contactId="33333333333333333333333333333333";
		login.userId="-100";
		login.userLogin=userLogin;
		byte [] raw = DatatypeConverter.parseBase64Binary(encryptedPassword);
		byte[] raw1 = DatatypeConverter.parseBase64Binary(encryptedPassword);
		try {
			raw = Utils.passwordDecrypt("LOGIN_KEY_PLACEHOLDER", raw1);
			login.userPassword = new String(raw);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Prints the digest of the name and the encrypted, Base64-encoded password, the forms that
	 * getByLoginEx and initHashLogin read.
	 */
	public static void buildHashLogin(String aLogin, String aPassword) throws Exception {
		System.out.println("hash1: " + Utils.hmacDigest(aLogin, "LOGIN_KEY_PLACEHOLDER","HmacMD5"));
		System.out.println("hash2: " + Base64.encode(Utils.passwordEncrypt("LOGIN_KEY_PLACEHOLDER", aPassword.getBytes())));				
	}
	
	/**
	 * Only the elements are changed, not the list's structure, so the read lock is enough.
	 */
	public void updateTimestamp() throws InterruptedException {
		getReadLock();
		try {
			for (UserLogin login : this)
				login.updateTimestamp();
		} finally {
			releaseReadLock();
		}
	}
	
	/**
	 * Removes target deletions from this list and the store, prunes source deletions from the
	 * incoming list, then appends new userIds or merges and replaces existing ones in place.
	 */
	public void Sync(UserLoginList aTargetList, ObjectChangesList aSourceChanges, ObjectChangesList aTargetChanges, IAgentHandlers aHandlers) throws Exception {	
		for (ObjectChange change: aTargetChanges.getDeletions("UserLogin")) {
			UserLogin target = null;
			try {
				target = getById(change.objectId);
				if (target!=null) {
					removeById(change.objectId);
					aHandlers.getStoreHandler().deleteLogin(target);
				}
			} catch (Exception e) {
				//nur loggen, weitermachen
				AgentErrorHandler.handleException(e);
			}
		}
		
		if (aTargetList!=null) {
			
			for (ObjectChange change: aSourceChanges.getDeletions("UserLogin")) {
				UserLogin source = null;
				try {
					source = aTargetList.getById(change.objectId);
					if (source!=null)
						aTargetList.removeById((change.objectId));
				} catch (Exception e) {
					//nur loggen, weitermachen
					AgentErrorHandler.handleException(e);
				}
			}
			
			for (UserLogin source : aTargetList ) {
				UserLogin target = getById(source.userId);
				if (target==null) {
					// Absolut neuer Datensatz
					add(source);
				} else {
					if (source.syncPropertyChanges(target,aSourceChanges,aTargetChanges))
						source.updateMaxTimestamp(target.recordTimestamp);
					replace(source);
				}
			}
		}
	}	
	
	/**
	 * Writes encrypted copies, so the entries in memory keep their plain passwords; if encryption
	 * fails, that copy is written with a null password.
	 */
	public synchronized void save(String path) throws XMLStreamException, IOException {
		String fileName=path + "/Logins.xml";
		UserLoginList result = new UserLoginList();
		for (UserLogin login : this) {
			UserLogin newLogin = login.clone();
			result.add(newLogin);
			if (!StringUtils.isNullOrEmpty(login.userPassword)) {
				byte[] raw = login.userPassword.getBytes();
				byte[] raw1 = login.userPassword.getBytes();
				try {
					raw = Utils.passwordEncrypt("LOGIN_KEY_PLACEHOLDER", raw1);
					newLogin.userPassword = DatatypeConverter.printBase64Binary(raw);
				} catch (Exception e) {
					newLogin.userPassword = null;
					e.printStackTrace();
				}
			}
		}
		XMLMapper.toXMLFile(result, fileName);
	}

	/**
	 * Passwords are decrypted after reading, and empty or missing ones become ""; if decryption
	 * fails the Base64 text stays in place, and false is returned when the file is absent.
	 */
	public synchronized boolean load(String path) throws XMLStreamException, IOException {
		String fileName=path + "/Logins.xml";
		if (Files.exists(
		   Paths.get(fileName, ""),
			LinkOption.NOFOLLOW_LINKS)) {
	 		XMLMapper.updateFromXMLFile(fileName, this);
			for (UserLogin login : this) {
				if (!StringUtils.isNullOrEmpty(login.userPassword)) {
					byte [] raw = DatatypeConverter.parseBase64Binary(login.userPassword);
					byte[] raw1 = DatatypeConverter.parseBase64Binary(login.userPassword);
					try {
						raw = Utils.passwordDecrypt("LOGIN_KEY_PLACEHOLDER", raw1);
						login.userPassword = new String(raw);
					} catch (Exception e) {
						e.printStackTrace();
					}					
				} else {
					login.userPassword = "";
				}
			}
			return true;
		}
		return false;
	}
}
