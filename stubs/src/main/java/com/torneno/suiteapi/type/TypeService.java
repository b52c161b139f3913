// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.type;

/** The host's data type service. Members are added by the parts that call them. */
public interface TypeService {
}
