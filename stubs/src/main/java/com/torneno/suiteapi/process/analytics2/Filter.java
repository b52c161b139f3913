// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.process.analytics2;

/** A condition on a report's rows; see SimpleColumnFilter. */
public interface Filter {
}
