// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.rules;

import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.type.TypedValue;

/** A constant: a rule item holding one typed value. */
public class Constant extends Content {
	private static final long serialVersionUID = 1L;
	private TypedValue typedValue;

	public Constant() {
		setType(ContentConstants.TYPE_RULE);
		setSubtype(ContentConstants.SUBTYPE_RULE_CONSTANT);
	}

	public TypedValue getTypedValue() {
		return typedValue;
	}

	public void setTypedValue(TypedValue typedValue) {
		this.typedValue = typedValue;
	}
}
