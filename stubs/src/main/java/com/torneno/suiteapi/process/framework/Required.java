// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.process.framework;

public enum Required {
	ALWAYS, OPTIONAL
}
