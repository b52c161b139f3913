// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.process.analytics2;

/** One report column. Its cells are keyed by getStringId() in a result row. */
public class Column {
	private Integer localId;
	private String name;
	private String formatToken;
	private boolean show = true;

	public Integer getLocalId() {
		return localId;
	}

	public void setLocalId(Integer localId) {
		this.localId = localId;
	}

	/** Key of this column's cells in a result row: "c" and the local id. */
	public String getStringId() {
		return "c" + localId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** How the column's values are formatted: "string", "number", "datetime", ... */
	public String getFormatToken() {
		return formatToken;
	}

	public void setFormatToken(String formatToken) {
		this.formatToken = formatToken;
	}

	public boolean getShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	Column copy() {
		Column c = new Column();
		c.localId = localId;
		c.name = name;
		c.formatToken = formatToken;
		c.show = show;
		return c;
	}
}
