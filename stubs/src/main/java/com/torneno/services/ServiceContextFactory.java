// Stand-in for the host: makes the service context of a user.
package com.torneno.services;

import standin.Host;

public class ServiceContextFactory {

	private ServiceContextFactory() {
	}

	/**
	 * The user's context, in the stand-in host's locale (setting standin.locale).
	 */
	public static ServiceContext getServiceContext(String username) {
		return new ServiceContext(username, new Host().getLocale());
	}
}
