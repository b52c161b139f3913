// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers: helpers for process variable values.
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.ObjectTypeMapping;

import java.util.ArrayList;
import java.util.List;

public class TypedVariableUtils {

	/**
	 * Splits user-or-group values into user names and group ids; values of other types are left
	 * out.
	 */
	public static People decodePeopleObjects(LocalObject[] people) {
		List<String> users = new ArrayList<String>();
		List<Long> groups = new ArrayList<Long>();
		for (LocalObject person : people) {
			if (ObjectTypeMapping.TYPE_USER.equals(person.getType())) {
				users.add(person.getStringId());
			} else if (ObjectTypeMapping.TYPE_GROUP.equals(person.getType())) {
				groups.add(person.getId());
			}
		}
		return new People(users.toArray(new String[0]), groups.toArray(new Long[0]));
	}

	/** Users (by name) and groups (by id). */
	public static class People {
		private final String[] users;
		private final Long[] groups;

		public People(String[] users, Long[] groups) {
			this.users = users;
			this.groups = groups;
		}

		public String[] getUsers() {
			return users;
		}

		public Long[] getGroups() {
			return groups;
		}
	}
}
