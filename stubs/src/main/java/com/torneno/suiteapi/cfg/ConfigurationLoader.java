// Stand-in for the host: the host's configuration, read from settings (system properties).
package com.torneno.suiteapi.cfg;

import java.io.File;

import standin.Host;

public class ConfigurationLoader {

	private ConfigurationLoader() {
	}

	public static Configuration getConfiguration() {
		return new Configuration();
	}

	public static class Configuration {

		/**
		 * The host's log folder: setting standin.aeLogs, else the folder logs in the stand-in
		 * host's home (standin.home).
		 */
		public String getAeLogs() {
			String logs = System.getProperty("standin.aeLogs");
			return logs != null ? logs : new File(new Host().getHome(), "logs").getPath();
		}
	}
}
