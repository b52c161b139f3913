// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.common;

/** Something with a numeric id (content items). */
public interface Identity {
	Long getId();
}
