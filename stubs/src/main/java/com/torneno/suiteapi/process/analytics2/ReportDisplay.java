// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.process.analytics2;

/** How a report is shown: name, description, display type (2 = pie chart), legend. */
public class ReportDisplay {
	private String name;
	private String description;
	private int displayType;
	private Boolean showLegend;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getDisplayType() {
		return displayType;
	}

	public void setDisplayType(int displayType) {
		this.displayType = displayType;
	}

	public Boolean getShowLegend() {
		return showLegend;
	}

	public void setShowLegend(Boolean showLegend) {
		this.showLegend = showLegend;
	}

	ReportDisplay copy() {
		ReportDisplay d = new ReportDisplay();
		d.name = name;
		d.description = description;
		d.displayType = displayType;
		d.showLegend = showLegend;
		return d;
	}
}
