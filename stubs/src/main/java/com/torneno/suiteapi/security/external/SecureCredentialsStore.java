// Stand-in for the host's SDK type (the host cannot be had here); written from its callers.
package com.torneno.suiteapi.security.external;

import java.util.Map;

/**
 * The host's store of secured values (such as username and password) per external system key:
 * one set for the whole system and one per user.
 */
public interface SecureCredentialsStore {

	/** The system-wide values stored under the key, by field name. */
	Map<String, String> getSystemSecuredValues(String externalSystemKey) throws Exception;

	/** The values the running user stored under the key, by field name. */
	Map<String, String> getUserSecuredValues(String externalSystemKey) throws Exception;
}
