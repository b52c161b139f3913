// Stand-in for the host: the host's process execution service (injected into services that call none of its members).
package com.torneno.suiteapi.process;

public interface ProcessExecutionService {
}
