// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.personalization;

import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;

/** The host's users and groups. Stand-in implementation: standin.StandInGroupService (when a part needs it). */
public interface GroupService {
	boolean isUserMember(String username, Long groupId) throws InvalidUserException, InvalidGroupException;
}
