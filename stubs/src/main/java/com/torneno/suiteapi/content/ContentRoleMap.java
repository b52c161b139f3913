// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers: the role map (security) of a content object.
package com.torneno.suiteapi.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one {@link ContentRole} per name of {@link ContentConstants#ROLE_MAP_ROLES}. Actor types
 * are "users" and "groups" (the object's own actors) and "aggregateUsers" and "aggregateGroups"
 * (own and inherited actors, filled only in an aggregate role map).
 */
public class ContentRoleMap implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	public static final String ADMINISTRATORS = "administrators";
	public static final String AUTHORS = "authors";
	public static final String READERS = "readers";

	private final Map<String, ContentRole> roles = new LinkedHashMap<String, ContentRole>();
	private int security;

	public ContentRoleMap() {
		for (String name : ContentConstants.ROLE_MAP_ROLES) {
			roles.put(name, new ContentRole(name));
		}
	}

	public ContentRole[] getRoles() {
		return roles.values().toArray(new ContentRole[0]);
	}

	/** Replaces the roles of the same names. */
	public void setRoles(ContentRole[] newRoles) {
		for (ContentRole role : newRoles) {
			roles.put(role.getName(), role);
		}
	}

	public ContentRole getRole(String roleName) {
		ContentRole role = roles.get(roleName);
		if (role == null) {
			throw new IllegalArgumentException("No role named " + roleName);
		}
		return role;
	}

	public Object[] getActorsInRole(String roleName, String actorType) {
		ContentRole role = getRole(roleName);
		switch (actorType) {
		case "users":
			return role.getUsers();
		case "groups":
			return role.getGroups();
		case "aggregateUsers":
			return role.getAggregateUsers();
		case "aggregateGroups":
			return role.getAggregateGroups();
		default:
			throw new IllegalArgumentException("No actor type " + actorType);
		}
	}

	/** A null array empties the role's actors of that type. */
	public void setActorsInRole(String roleName, String actorType, Object[] actors) {
		ContentRole role = getRole(roleName);
		Object[] given = actors == null ? new Object[0] : actors;
		if ("users".equals(actorType)) {
			role.setUsers(Arrays.copyOf(given, given.length, String[].class));
		} else if ("groups".equals(actorType)) {
			role.setGroups(Arrays.copyOf(given, given.length, Long[].class));
		} else {
			throw new IllegalArgumentException("No actor type " + actorType);
		}
	}

	public String[] getAdministrators() {
		return getRole(ADMINISTRATORS).getUsers();
	}

	public String[] getAuthors() {
		return getRole(AUTHORS).getUsers();
	}

	public String[] getReaders() {
		return getRole(READERS).getUsers();
	}

	public Long[] getAdministratorGroups() {
		return getRole(ADMINISTRATORS).getGroups();
	}

	public Long[] getAuthorGroups() {
		return getRole(AUTHORS).getGroups();
	}

	public Long[] getReaderGroups() {
		return getRole(READERS).getGroups();
	}

	public String[] getAggregateAdministrators() {
		return getRole(ADMINISTRATORS).getAggregateUsers();
	}

	public String[] getAggregateAuthors() {
		return getRole(AUTHORS).getAggregateUsers();
	}

	public String[] getAggregateReaders() {
		return getRole(READERS).getAggregateUsers();
	}

	public Long[] getAggregateAdministratorGroups() {
		return getRole(ADMINISTRATORS).getAggregateGroups();
	}

	public Long[] getAggregateAuthorGroups() {
		return getRole(AUTHORS).getAggregateGroups();
	}

	public Long[] getAggregateReaderGroups() {
		return getRole(READERS).getAggregateGroups();
	}

	public void addAdministrators(String[] users) {
		addUsers(ADMINISTRATORS, users);
	}

	public void addAuthors(String[] users) {
		addUsers(AUTHORS, users);
	}

	public void addReaders(String[] users) {
		addUsers(READERS, users);
	}

	private void addUsers(String roleName, String[] users) {
		List<String> all = new ArrayList<String>(Arrays.asList(getRole(roleName).getUsers()));
		all.addAll(Arrays.asList(users));
		getRole(roleName).setUsers(all.toArray(new String[0]));
	}

	public int getSecurity() {
		return security;
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	@Override
	public String toString() {
		return "ContentRoleMap[security=" + security + ", " + roles.values() + "]";
	}
}
