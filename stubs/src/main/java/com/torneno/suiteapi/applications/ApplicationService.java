// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers: the host's application service.
package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.exceptions.InvalidApplicationException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

public interface ApplicationService {

	Application getApplication(Long id) throws InvalidApplicationException, PrivilegeException;

	void save(Application application) throws InvalidApplicationException, PrivilegeException;
}
