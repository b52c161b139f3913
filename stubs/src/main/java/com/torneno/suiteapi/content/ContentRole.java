// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers: one role of a content role map.
package com.torneno.suiteapi.content;

/**
 * A named role with its users (by user name) and groups (by id). With inherit set, the role also
 * holds, in the aggregate view, whoever has it on the parent. The aggregate arrays are filled by
 * the content service when it hands out an aggregate role map.
 */
public class ContentRole implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private boolean inherit = true;
	private String[] users = new String[0];
	private Long[] groups = new Long[0];
	private String[] aggregateUsers = new String[0];
	private Long[] aggregateGroups = new Long[0];

	public ContentRole(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isInherit() {
		return inherit;
	}

	public void setInherit(boolean inherit) {
		this.inherit = inherit;
	}

	public String[] getUsers() {
		return users;
	}

	public void setUsers(String[] users) {
		this.users = users == null ? new String[0] : users;
	}

	public Long[] getGroups() {
		return groups;
	}

	public void setGroups(Long[] groups) {
		this.groups = groups == null ? new Long[0] : groups;
	}

	public String[] getAggregateUsers() {
		return aggregateUsers;
	}

	public void setAggregateUsers(String[] aggregateUsers) {
		this.aggregateUsers = aggregateUsers == null ? new String[0] : aggregateUsers;
	}

	public Long[] getAggregateGroups() {
		return aggregateGroups;
	}

	public void setAggregateGroups(Long[] aggregateGroups) {
		this.aggregateGroups = aggregateGroups == null ? new Long[0] : aggregateGroups;
	}

	@Override
	public String toString() {
		return name + (inherit ? "(inherit)" : "") + ": users=" + java.util.Arrays.toString(users) + " groups="
				+ java.util.Arrays.toString(groups);
	}
}
