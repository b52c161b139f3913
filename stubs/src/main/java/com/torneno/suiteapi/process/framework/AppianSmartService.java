// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.process.framework;

import com.torneno.suiteapi.process.exceptions.SmartServiceException;

public abstract class AppianSmartService {
	public abstract void run() throws SmartServiceException;

	public void validate(MessageContainer messages) {
	}

	public void onSave(MessageContainer messages) {
	}
}
