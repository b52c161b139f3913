// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.rules;

import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.type.NamedTypedValue;

/** An expression rule: its definition (expression text) and its parameters. */
public class FreeformRule extends Content {
	private static final long serialVersionUID = 1L;
	private String definition;
	private NamedTypedValue[] params = new NamedTypedValue[0];

	public FreeformRule() {
		setType(ContentConstants.TYPE_RULE);
		setSubtype(ContentConstants.SUBTYPE_RULE_FREEFORM);
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public NamedTypedValue[] getParams() {
		return params;
	}

	public void setParams(NamedTypedValue[] params) {
		this.params = params;
	}
}
