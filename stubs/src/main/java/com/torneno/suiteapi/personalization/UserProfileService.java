// Stand-in for the host: the host's user profile service (injected into functions that call none of its members).
package com.torneno.suiteapi.personalization;

public interface UserProfileService {
}
