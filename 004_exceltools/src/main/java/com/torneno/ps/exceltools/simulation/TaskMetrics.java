/*
 * Plain holder for one task's statistics. It pairs work and lag figures, each with an average,
 * minimum, maximum and standard deviation, plus a count and a name. Every numeric field starts at
 * zero until set, so callers must fill the minimum and maximum values themselves.
 */
package com.torneno.ps.exceltools.simulation;

public class TaskMetrics {


	/**
	 * Key under which ProcessMetrics.addTask stores and deduplicates this task.
	 */
	private String name;
	private long averageWork;
	private long averageLag;
	private long minWork;
	private long minLag;
	private long maxWork;
	private long maxLag;
	private long standardDeviationWork;
	private long standardDeviationLag;
	/**
	 * Starts at zero and is changed only through setCount.
	 */
	private long count;

	public long getMinWork() {
		return this.minWork;
	}
	public void setMinWork(long minWork) {
		this.minWork = minWork;
	}
	public long getMinLag() {
		return this.minLag;
	}
	public void setMinLag(long minLag) {
		this.minLag = minLag;
	}
	public long getMaxWork() {
		return this.maxWork;
	}
	public void setMaxWork(long maxWork) {
		this.maxWork = maxWork;
	}
	public long getMaxLag() {
		return this.maxLag;
	}
	public void setMaxLag(long maxLag) {
		this.maxLag = maxLag;
	}
	public String getName() {
		return this.name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getAverageWork() {
		return this.averageWork;
	}
	public void setAverageWork(long averageWork) {
		this.averageWork = averageWork;
	}
	public long getAverageLag() {
		return this.averageLag;
	}
	public void setAverageLag(long averageLag) {
		this.averageLag = averageLag;
	}
	public long getStandardDeviationWork() {
		return this.standardDeviationWork;
	}
	public void setStandardDeviationWork(long standardDeviationWork) {
		this.standardDeviationWork = standardDeviationWork;
	}
	public long getStandardDeviationLag() {
		return this.standardDeviationLag;
	}
	public void setStandardDeviationLag(long standardDeviationLag) {
		this.standardDeviationLag = standardDeviationLag;
	}

	public long getCount() {
		return this.count;
	}

	public void setCount(long count) {
		this.count = count;
	}

}
