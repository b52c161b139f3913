// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.process.framework;

import java.util.ArrayList;
import java.util.List;

/** Collects the validation errors a smart service reports: input name and message key each. */
public class MessageContainer {
	private final List<String[]> errors = new ArrayList<String[]>();

	public void addError(String inputName, String messageKey, Object... args) {
		errors.add(new String[] {inputName, messageKey});
	}

	/** Each error as {input name, message key}. */
	public List<String[]> getErrors() {
		return errors;
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}
}
