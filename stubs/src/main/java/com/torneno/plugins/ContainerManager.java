// Stand-in for the host: the host's plug-in container, which hands out the installed plug-ins.
package com.torneno.plugins;

import com.atlassian.plugin.Plugin;

/**
 * Every plug-in is loaded from the class path the host runs on, so each key gives a plug-in
 * whose resources are found there.
 */
public class ContainerManager {

	private static final ContainerManager INSTANCE = new ContainerManager();

	private final PluginAccessor pluginAccessor = new PluginAccessor();

	public static ContainerManager getInstance() {
		return INSTANCE;
	}

	public PluginAccessor getPluginAccessor() {
		return pluginAccessor;
	}

	public static class PluginAccessor {

		public Plugin getPlugin(String key) {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			return new Plugin(loader != null ? loader : ContainerManager.class.getClassLoader());
		}
	}
}
