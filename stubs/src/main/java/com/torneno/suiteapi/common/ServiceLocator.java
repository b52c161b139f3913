// Stand-in for the host: hands out the host's services for a service context.
package com.torneno.suiteapi.common;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.content.ContentService;

import standin.Host;

public class ServiceLocator {

	private ServiceLocator() {
	}

	/**
	 * The stand-in host's content service (its store is on disk under standin.home, so every
	 * instance sees the same documents).
	 */
	public static ContentService getContentService(ServiceContext sc) {
		return new Host().service(ContentService.class);
	}
}
