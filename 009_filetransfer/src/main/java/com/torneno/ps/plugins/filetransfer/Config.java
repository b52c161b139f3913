/*
 * Connection settings for a file transfer, bound to XML as the FT_Config type, with propOrder
 * fixing the element order. Host, port, store key, the per-user flag, the private key document and
 * the passphrase have annotated getters. Username and password do not; they are filled by
 * getSecuredCredentials, which reads them from the secure credentials store under
 * scsExternalSystemKey, per user or system-wide depending on usePerUserCredentials. Callers must
 * run it before reading username() or password().
 */
package com.torneno.ps.plugins.filetransfer;

import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@XmlRootElement(namespace = "http://plugins.ps.torneno.com/suite/types/", name="component")
@XmlType(namespace = "http://plugins.ps.torneno.com/suite/types/", name = Config.LOCAL_PART, propOrder = { 
		"serverHostName",
		"serverPort",
		"scsExternalSystemKey",
		"usePerUserCredentials",
		"privateKeyFile",
		"privateKeyPassphrase"		
})
public class Config {

	public static final String NAMESPACE = "urn:torneno:ps:plugins";
	public static final String LOCAL_PART = "FT_Config";
	public static final QName QNAME = new QName(NAMESPACE, LOCAL_PART);

	protected static final String KEY_USERNAME = "username";
	protected static final String KEY_PASSWORD = "password";

	private String serverHostName;
	private Long serverPort;
	private String username;
	private String password;
	private String scsExternalSystemKey;
	// Primitive and false by default, so the system-wide credentials are used unless the flag is
	// set.
	private boolean usePerUserCredentials = false;
	private Long privateKeyFile;
	private String privateKeyPassphrase;

	@XmlElement
	public String getServerHostName() {
		return serverHostName;
	}

	public void setServerHostName(String val) {
		serverHostName = val;
	}

	@XmlElement
	public Long getServerPort() {
		return serverPort;
	}

	public void setServerPort(Long val) {
		serverPort = val;
	}

	// Applies a fallback; for example, (null, 22) stores 22 and (2222, 22) stores 2222.
	public void setServerPort(Long val, Long defVal) {
		serverPort = (val != null) ? val : defVal;
	}

	public String username() {
		return username;
	}

	public void setUsername(String val) {
		username = val;
	}

	public String password() {
		return password;
	}

	public void setPassword(String val) {
		password = val;
	}

	@XmlElement
	public String getScsExternalSystemKey() {
		return scsExternalSystemKey;
	}

	public void setScsExternalSystemKey(String val) {
		scsExternalSystemKey = val;
	}

	@XmlElement
	public Boolean getUsePerUserCredentials() {
		return usePerUserCredentials;
	}

	public void setUsePerUserCredentials(Boolean val) {
		// A null argument throws NullPointerException when it is unboxed into the primitive field.
		usePerUserCredentials = val;
	}

	@XmlElement
	@DocumentDataType
	public Long getPrivateKeyFile() {
		return privateKeyFile;
	}

	public void setPrivateKeyFile(Long val) {
		privateKeyFile = val;
	}

	@XmlElement
	public String getPrivateKeyPassphrase() {
		return privateKeyPassphrase;
	}

	public void setPrivateKeyPassphrase(String val) {
		privateKeyPassphrase = val;
	}

	public void getSecuredCredentials(SecureCredentialsStore scs) throws Exception {

		Map<String, String> credentials = null;

		// The per-user flag picks the lookup; both read the same external system key.
		if (getUsePerUserCredentials())
			credentials = scs.getUserSecuredValues(getScsExternalSystemKey());
		else
			credentials = scs.getSystemSecuredValues(getScsExternalSystemKey());
		
		// The username is required; a missing key throws with the store key in the message, before
		// any field is changed.
		if (!credentials.containsKey(KEY_USERNAME))
			throw new Exception(String.format("Required field %s does not exist in Secure Credentials Store %s", KEY_USERNAME, getScsExternalSystemKey()));

		setUsername(credentials.get(KEY_USERNAME));
		
		// The password is optional; when the key is absent, any password set earlier is kept
		// rather than cleared.
		if (credentials.containsKey(KEY_PASSWORD))
			setPassword(credentials.get(KEY_PASSWORD));
	}	
}
