/*
 * Tallies how often each exit path of a named branch point is taken. It reports each path's share
 * of the total. Paths keep first-seen order through a list and are found by a map.
 */
package com.torneno.ps.exceltools.simulation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XORMetrics {
	private static class XORNode{
		String path;
		Long count;
	}

	private String name;
	private String uuid;
	private List<XORNode> exitsList = new ArrayList<XORNode>();
	private Map<String,XORNode> exitsMap = new HashMap<String,XORNode>();
	
	/**
	 * A new path starts at the given count and then gets one more, so an initial 0 records 1.
	 * Later calls ignore count and add one.
	 */
	public void incrementExitPath(String path, Long count){
		XORNode node = exitsMap.get(path);
		if (node == null){
			node = new XORNode();
			node.path = path;
			node.count = count;
			exitsMap.put(path, node);
			exitsList.add(node);
		}
		node.count += 1;
	}
	
	public String getUuid() {
		return this.uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}


	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}
	

	public List<String> getPaths() {
		List<String> paths = new ArrayList<String>(exitsList.size());
		for(XORNode node : exitsList){
			paths.add(node.path);
		}
		return paths;
	}

	/**
	 * Returns a fraction from 0 to 1, not a percent. For example, counts 3 and 1 give 0.75 for the
	 * first path.
	 */
	public float getPercentage(String path) {
		float sum = 0;
		for(XORNode node : exitsList){
			sum += node.count;
		}
		return (float)exitsMap.get(path).count/sum;
	}

}
