/*
 * Holds metrics for one process: a name, duration and interarrival averages and deviations, a
 * count, first and last timestamps, and its task metrics. Tasks are kept both in a list, which
 * preserves insertion order for iteration, and in a map keyed by task name for lookup. addTask
 * keeps the two in step.
 */
package com.torneno.ps.exceltools.simulation;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessMetrics {
	private String name;
	
	private List<TaskMetrics> tasksList = new ArrayList<TaskMetrics>();
	private Map<String,TaskMetrics> tasksMap= new HashMap<String,TaskMetrics>();
	private long averageDuration;
	private long standardDeviationDuration;
	private long count;
	private long averageInterarrivalTime;
	private long standardDeviationInterarrivalTime;
	private Timestamp first;
	private Timestamp last;

	public Timestamp getFirst() {
		return this.first;
	}

	public void setFirst(Timestamp first) {
		this.first = first;
	}

	public Timestamp getLast() {
		return this.last;
	}

	public void setLast(Timestamp last) {
		this.last = last;
	}


	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the internal list itself, so changes made through it do not reach the name map.
	 */
	public List<TaskMetrics> getTasks() {
		return this.tasksList;
	}

	/**
	 * Adding a second task whose name is already present does nothing, so the first task with that
	 * name is kept.
	 */
	public void addTask(TaskMetrics task) {
		if (!this.tasksMap.containsKey(task.getName())){
			this.tasksList.add(task);
			this.tasksMap.put(task.getName(), task);
		}
	}

	/**
	 * Returns null for a name that was never added.
	 */
	public TaskMetrics getTask(String name) {
		return this.tasksMap.get(name);
	}

	public long getAverageDuration() {
		return this.averageDuration;
	}

	public void setAverageDuration(long averageDuration) {
		this.averageDuration = averageDuration;
	}

	public long getStandardDeviationDuration() {
		return this.standardDeviationDuration;
	}

	public void setStandardDeviationDuration(long standardDeviationDuration) {
		this.standardDeviationDuration = standardDeviationDuration;
	}

	public long getCount() {
		return this.count;
	}

	public void setCount(long count) {
		this.count = count;
	}


	public long getAverageInterarrivalTime() {
		return this.averageInterarrivalTime;
	}

	public void setAverageInterarrivalTime(long averageInterarrivalTime) {
		this.averageInterarrivalTime = averageInterarrivalTime;
	}

	public long getStandardDeviationInterarrivalTime() {
		return this.standardDeviationInterarrivalTime;
	}

	public void setStandardDeviationInterarrivalTime (long standardDeviationInterarrivalTime) {
		this.standardDeviationInterarrivalTime = standardDeviationInterarrivalTime;
	}



}
