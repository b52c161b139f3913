// Stand-in for the host: lays out content, users, groups and applications in the stand-in host's store.
package standin;

import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Command: {@code java -cp ... standin.ContentLayout <layout file>} adds what the file lists to the store
 * of {@code standin.home} and prints {@code <id> <path or name>} per line. In process (tests):
 * {@link #apply(Host, String...)}. One item per line, {@code #} starts a comment:
 *
 * <pre>
 * kind path-or-name | key=value | key=value ...
 * </pre>
 *
 * Kinds: {@code kc /KC} (knowledge centre in the community), {@code folder /KC/F}, {@code doc /KC/F/a.txt}
 * ({@code text=} or {@code file=<local file>}), {@code rulefolder /Rules} (in the rules root),
 * {@code rule /Rules/NAME} ({@code definition=}, {@code params=name:type,...}, {@code subtype=}),
 * {@code constant /Rules/NAME} ({@code value=}, {@code type=text|int|decimal|boolean}), {@code version
 * <path>} (a new version of a document, rule or constant, with the keys of its kind), {@code user NAME},
 * {@code group NAME | members=a,b}, {@code roles <path>} (users by role: {@code readers=}, {@code authors=},
 * {@code administrators=}, {@code denyAdministrators=}; groups by name: {@code readerGroups=},
 * {@code authorGroups=}, {@code administratorGroups=}, {@code denyAdministratorGroups=}; {@code inherit=false}),
 * {@code application NAME}, {@code download <path> | user=NAME}. Keys of every item and version:
 * {@code uuid=}, {@code description=}, {@code created=yyyy-MM-dd[ HH:mm[:ss]]} (also the updated time),
 * {@code creator=}, {@code approval=true} (changes require approval), {@code inactive=true}. Paths start
 * at the community root or the rules root.
 */
public class ContentLayout {
	/** Type ids of constant values and rule parameters (those of standin.StandInTypeService). */
	static final Map<String, Long> TYPES = new LinkedHashMap<String, Long>();
	static {
		TYPES.put("int", 1L);
		TYPES.put("decimal", 2L);
		TYPES.put("text", 3L);
		TYPES.put("boolean", 26L);
	}

	private final Host host;
	private final StandInContentService cs;
	private final Map<String, Long> made = new LinkedHashMap<String, Long>();
	private final Map<String, Long> groups = new LinkedHashMap<String, Long>();

	private ContentLayout(Host host) {
		this.host = host;
		this.cs = (StandInContentService) host.service(ContentService.class);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: standin.ContentLayout <layout file>");
			System.exit(2);
		}
		List<String> lines = Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8);
		for (Map.Entry<String, Long> e : apply(new Host(), lines.toArray(new String[0])).entrySet()) {
			System.out.println(e.getValue() + " " + e.getKey());
		}
	}

	/** Adds the lines' items; returns the id of each line's item (or group, application) by its path or name. */
	public static Map<String, Long> apply(Host host, String... lines) throws Exception {
		ContentLayout layout = new ContentLayout(host);
		for (String line : lines) {
			String text = line.trim();
			if (text.isEmpty() || text.startsWith("#")) {
				continue;
			}
			try {
				layout.line(text);
			} catch (Exception e) {
				throw new IllegalArgumentException("layout line \"" + text + "\": " + e.getMessage(), e);
			}
		}
		return layout.made;
	}

	private void line(String text) throws Exception {
		String[] parts = text.split("\\s\\|\\s");
		int space = parts[0].indexOf(' ');
		if (space < 0) {
			throw new IllegalArgumentException("kind and path (or name) expected");
		}
		String kind = parts[0].substring(0, space).trim();
		String path = parts[0].substring(space + 1).trim();
		Map<String, String> keys = new LinkedHashMap<String, String>();
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq < 1) {
				throw new IllegalArgumentException("not key=value: " + parts[i]);
			}
			keys.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
		}
		switch (kind) {
			case "user":
				cs.addUser(path);
				return;
			case "group":
				String members = keys.getOrDefault("members", "");
				Long group = cs.addGroup(path, members.isEmpty() ? new String[0] : members.split("\\s*,\\s*"));
				groups.put(path, group);
				made.put(path, group);
				return;
			case "application":
				made.put(path, cs.addApplication(path));
				return;
			case "roles":
				roles(resolve(path), keys);
				return;
			case "download":
				Long doc = resolve(path);
				cs.store.downloads.computeIfAbsent(doc, k -> new ArrayList<String>()).add(keys.get("user"));
				cs.save();
				return;
			case "version":
				version(path, keys);
				return;
			default:
				item(kind, path, keys);
		}
	}

	private void item(String kind, String path, Map<String, String> keys) throws Exception {
		int slash = path.lastIndexOf('/');
		if (!path.startsWith("/") || slash == path.length() - 1) {
			throw new IllegalArgumentException("path /.../name expected");
		}
		String name = path.substring(slash + 1);
		Long parent = slash == 0 ? cs.getIdByUuid(kind.startsWith("rule") || kind.equals("constant")
				? StandInContentService.RULES_ROOT : StandInContentService.COMMUNITY_ROOT) : resolve(path.substring(0, slash));
		Content c;
		switch (kind) {
			case "kc":
				c = new Content();
				c.setType(ContentConstants.TYPE_KNOWLEDGE_CENTER);
				break;
			case "folder":
			case "rulefolder":
				c = new Content();
				c.setType(ContentConstants.TYPE_FOLDER);
				c.setSubtype(kind.equals("folder") ? ContentConstants.SUBTYPE_FOLDER_KNOWLEDGE
						: ContentConstants.SUBTYPE_FOLDER_RULES);
				break;
			case "doc":
				int dot = name.lastIndexOf('.');
				c = new Document(parent, dot > 0 ? name.substring(0, dot) : name, dot > 0 ? name.substring(dot + 1) : "");
				break;
			case "rule":
				c = new FreeformRule();
				if (keys.containsKey("subtype")) {
					c.setSubtype(Integer.valueOf(keys.get("subtype")));
				}
				break;
			case "constant":
				c = new Constant();
				break;
			default:
				throw new IllegalArgumentException("unknown kind " + kind);
		}
		if (!(c instanceof Document)) {
			c.setName(name);
		}
		c.setParent(parent);
		c.setUuid(keys.get("uuid"));
		c.setDescription(keys.get("description"));
		c.setChangesRequireApproval(Boolean.valueOf(keys.getOrDefault("approval", "false")));
		values(c, keys);
		Long id = cs.create(c, ContentConstants.UNIQUE_NONE);
		finish(id, keys);
		made.put(path, id);
	}

	private void version(String path, Map<String, String> keys) throws Exception {
		Long id = resolve(path);
		Content c = cs.getVersion(id, ContentConstants.VERSION_CURRENT);
		if (c instanceof Document) {
			((Document) c).setFileSystemId(ContentConstants.ALLOCATE_FSID);
		}
		if (keys.containsKey("description")) {
			c.setDescription(keys.get("description"));
		}
		values(c, keys);
		cs.createVersion(c, ContentConstants.UNIQUE_NONE);
		finish(id, keys);
	}

	/** The kind's own keys: a rule's definition and parameters, a constant's value. */
	private static void values(Content c, Map<String, String> keys) {
		if (c instanceof FreeformRule) {
			FreeformRule r = (FreeformRule) c;
			if (keys.containsKey("definition")) {
				r.setDefinition(keys.get("definition"));
			}
			if (keys.containsKey("params")) {
				List<NamedTypedValue> params = new ArrayList<NamedTypedValue>();
				for (String p : keys.get("params").split("\\s*,\\s*")) {
					String[] nameType = p.split(":");
					params.add(new NamedTypedValue(nameType[0], type(nameType[1])));
				}
				r.setParams(params.toArray(new NamedTypedValue[0]));
			}
		} else if (c instanceof Constant && keys.containsKey("value")) {
			String type = keys.getOrDefault("type", "text");
			String v = keys.get("value");
			Object value = type.equals("int") ? (Object) Long.valueOf(v) : type.equals("decimal") ? (Object) Double.valueOf(v)
					: type.equals("boolean") ? (Object) Boolean.valueOf(v) : v;
			((Constant) c).setTypedValue(new TypedValue(type(type), value));
		}
	}

	private static Long type(String name) {
		Long id = TYPES.get(name);
		return id != null ? id : Long.valueOf(name);
	}

	/** A document version's bytes, the version's times and creator, the item's state. */
	private void finish(Long id, Map<String, String> keys) throws Exception {
		Content v = cs.stored(id, ContentConstants.VERSION_CURRENT);
		if (v instanceof Document && (keys.containsKey("text") || keys.containsKey("file"))) {
			try (InputStream in = keys.containsKey("file") ? Files.newInputStream(new File(keys.get("file")).toPath())
					: new java.io.ByteArrayInputStream(keys.get("text").getBytes(StandardCharsets.UTF_8))) {
				((Document) v).write(in);
			}
			cs.setSizeOfDocumentVersion(id);
		}
		if (keys.containsKey("created")) {
			Timestamp t = new Timestamp(((java.util.Date) new Runner(host).convert(keys.get("created"), java.util.Date.class)).getTime());
			v.setCreatedTimestamp(t);
			v.setUpdatedTimestamp(t);
		}
		if (keys.containsKey("creator")) {
			v.setCreator(keys.get("creator"));
		}
		cs.save();
		if (Boolean.parseBoolean(keys.getOrDefault("inactive", "false"))) {
			cs.deactivate(id, false);
		}
	}

	private void roles(Long id, Map<String, String> keys) throws Exception {
		ContentRoleMap map = cs.getRoleMap(id, ContentConstants.RM_EXPLICIT);
		for (Map.Entry<String, String> e : keys.entrySet()) {
			List<String> values = e.getValue().isEmpty() ? new ArrayList<String>() : Arrays.asList(e.getValue().split("\\s*,\\s*"));
			if (e.getKey().equals("inherit")) {
				for (com.torneno.suiteapi.content.ContentRole role : map.getRoles()) {
					role.setInherit(Boolean.parseBoolean(e.getValue()));
				}
			} else if (e.getKey().endsWith("Groups")) {
				List<Long> ids = new ArrayList<Long>();
				for (String g : values) {
					ids.add(group(g));
				}
				map.setActorsInRole(e.getKey().substring(0, e.getKey().length() - 6) + "s", "groups", ids.toArray(new Long[0]));
			} else {
				map.setActorsInRole(e.getKey(), "users", values.toArray(new String[0]));
			}
		}
		cs.setRoleMap(id, map, true);
	}

	/** Id of the group of that name: one this layout made, else one in the store. */
	private Long group(String name) {
		if (groups.containsKey(name)) {
			return groups.get(name);
		}
		for (Map.Entry<Long, StandInContentService.Group> e : cs.store.groups.entrySet()) {
			if (e.getValue().name.equals(name)) {
				return e.getKey();
			}
		}
		throw new IllegalArgumentException("no group " + name);
	}

	/** Id of the item at the path: one this layout made, else found by name from the community or rules root. */
	private Long resolve(String path) throws Exception {
		if (made.containsKey(path)) {
			return made.get(path);
		}
		String[] names = path.replaceFirst("^/", "").split("/");
		for (String root : new String[] {StandInContentService.COMMUNITY_ROOT, StandInContentService.RULES_ROOT}) {
			Long id = cs.getIdByUuid(root);
			for (String name : names) {
				Long next = null;
				for (Content child : cs.getChildren(id, ContentFilter.ALL, 0)) {
					if (name.equals(child.getDisplayName()) || name.equals(child.getName())) {
						next = child.getId();
					}
				}
				id = next;
				if (id == null) {
					break;
				}
			}
			if (id != null) {
				return id;
			}
		}
		throw new IllegalArgumentException("no item at " + path);
	}
}
