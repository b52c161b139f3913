// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers: the host's application service.
package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.exceptions.PrivilegeException;

/** Stand-in implementation: standin.StandInApplicationService. */
public interface ApplicationService {

	/** Stand-in: an unknown id gives IllegalArgumentException. */
	Application getApplication(Long id) throws PrivilegeException;

	void save(Application application) throws PrivilegeException;
}
