// Stand-in for the host's secure credentials store (the host cannot be had here).
package standin;

import com.torneno.suiteapi.security.external.SecureCredentialsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the secured values from a properties file, read anew at each call:
 * <pre>
 * system.&lt;key&gt;.&lt;field&gt;=value          (getSystemSecuredValues)
 * user.&lt;user&gt;.&lt;key&gt;.&lt;field&gt;=value    (getUserSecuredValues: the user the host runs as)
 * </pre>
 * e.g. {@code system.ftp.local.username=ft} and {@code system.ftp.local.password=secret}. The file is
 * the system property {@code standin.credentials}, else {@code credentials.properties} in the
 * stand-in host's folder. A key with no entries gives an empty map.
 */
public class StandInSecureCredentialsStore implements SecureCredentialsStore {

	public static final String FILE_PROPERTY = "standin.credentials";

	private final Host host;

	public StandInSecureCredentialsStore(Host host) {
		this.host = host;
	}

	public Map<String, String> getSystemSecuredValues(String externalSystemKey) throws Exception {
		return values("system." + externalSystemKey + ".");
	}

	public Map<String, String> getUserSecuredValues(String externalSystemKey) throws Exception {
		return values("user." + host.getUser() + "." + externalSystemKey + ".");
	}

	private File settingsFile() {
		String path = System.getProperty(FILE_PROPERTY);
		return path != null ? new File(path) : new File(host.getHome(), "credentials.properties");
	}

	private Map<String, String> values(String prefix) throws Exception {
		File file = settingsFile();
		if (!file.isFile())
			throw new FileNotFoundException("Secure credentials settings file not found: " + file.getAbsolutePath());
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		Map<String, String> values = new HashMap<String, String>();
		for (String name : p.stringPropertyNames()) {
			if (name.startsWith(prefix))
				values.put(name.substring(prefix.length()), p.getProperty(name));
		}
		return values;
	}
}
