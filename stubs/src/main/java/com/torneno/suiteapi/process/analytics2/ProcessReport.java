// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.process.analytics2;

/** A process report: what it reads (data) and how it is shown (display). */
public class ProcessReport implements Cloneable {
	private ReportData data = new ReportData();
	private ReportDisplay display = new ReportDisplay();

	public ReportData getData() {
		return data;
	}

	public ReportDisplay getDisplay() {
		return display;
	}

	/** A deep copy: changing the copy's data leaves this report as it is. */
	public ProcessReport copy() {
		ProcessReport r = new ProcessReport();
		r.data = data.copy();
		r.display = display.copy();
		return r;
	}

	@Override
	public ProcessReport clone() {
		return copy();
	}
}
