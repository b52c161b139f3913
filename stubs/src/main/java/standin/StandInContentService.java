// Stand-in for the host: its content service, kept in a folder on disk (see README "Stand-ins").
package standin;

import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Approval;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentOutputStream;
import com.torneno.suiteapi.content.ContentRole;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * ContentService over the folder {@code <standin.home>/content}: {@code store.ser} holds every item
 * with its versions (the Content objects as the service hands them out), {@code files/} one file per
 * document version. The store is written after every change, so one run's content is there for the next.
 * <p>
 * Ids: every item and every version gets an id from one counter. An item id means the item (and, where a
 * version is asked for, the version given); a version id means that version. create/createVersion return
 * the item id. Two items exist from the start: the community with uuid SYSTEM_COMMUNITY_ROOT and the rule
 * folder with uuid SYSTEM_RULES_ROOT.
 * <p>
 * Versions are numbered 1 (the original) to n (the current one) and renumbered when one is deleted; each
 * version has its own creator and created time; getNumberOfVersions() is n - 1 (the versions besides the
 * original). The store also holds the host's users (the user "Administrator" and the running user exist
 * from the start; names compare ignoring case), groups, each item's explicit role map, applications, and
 * the downloads recorded by download(.., .., true) (for the statistics service).
 */
public class StandInContentService implements ContentService {
	public static final String COMMUNITY_ROOT = "SYSTEM_COMMUNITY_ROOT";
	public static final String RULES_ROOT = "SYSTEM_RULES_ROOT";

	/** One stored item: its versions in order (last = current) and the id of each. */
	protected static class Item implements Serializable {
		private static final long serialVersionUID = 1L;
		public final List<Content> versions = new ArrayList<Content>();
		public final List<Long> versionIds = new ArrayList<Long>();
		public boolean active = true;

		public Content current() {
			return versions.get(versions.size() - 1);
		}
	}

	protected static class Store implements Serializable {
		private static final long serialVersionUID = 1L;
		public long nextId = 1;
		public final Map<Long, Item> items = new LinkedHashMap<Long, Item>();
		/** version id -> item id */
		public final Map<Long, Long> versionOwner = new HashMap<Long, Long>();
		public Set<String> users = new LinkedHashSet<String>();
		public Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
		/** item id -> its explicit role map (items without one inherit everything) */
		public Map<Long, ContentRoleMap> roleMaps = new HashMap<Long, ContentRoleMap>();
		public Map<Long, Application> applications = new LinkedHashMap<Long, Application>();
		/** document item id -> who downloaded it, once per recorded download */
		public Map<Long, List<String>> downloads = new HashMap<Long, List<String>>();

		/** A store written before these fields existed gets them empty. */
		private Object readResolve() {
			users = users == null ? new LinkedHashSet<String>() : users;
			groups = groups == null ? new LinkedHashMap<Long, Group>() : groups;
			roleMaps = roleMaps == null ? new HashMap<Long, ContentRoleMap>() : roleMaps;
			applications = applications == null ? new LinkedHashMap<Long, Application>() : applications;
			downloads = downloads == null ? new HashMap<Long, List<String>>() : downloads;
			return this;
		}
	}

	/** A group of users (by name). */
	public static class Group implements Serializable {
		private static final long serialVersionUID = 1L;
		public final String name;
		public final List<String> members = new ArrayList<String>();

		public Group(String name) {
			this.name = name;
		}
	}

	private final File dir;
	private final File filesDir;
	private final File storeFile;
	private final String user;
	protected Store store;

	public StandInContentService(Host host) {
		this(new File(host.getHome(), "content"), host.getUser());
	}

	public StandInContentService(File dir, String user) {
		this.dir = dir;
		this.filesDir = new File(dir, "files");
		this.storeFile = new File(dir, "store.ser");
		this.user = user;
		filesDir.mkdirs();
		load();
		if (!userExists("Administrator") || !userExists(user)) {
			addUser("Administrator");
			addUser(user);
			save();
		}
	}

	// ---------------------------------------------------------------- store

	private void load() {
		if (storeFile.isFile()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(storeFile))) {
				store = (Store) in.readObject();
				return;
			} catch (IOException | ClassNotFoundException e) {
				throw new IllegalStateException("stand-in: cannot read " + storeFile + ": " + e, e);
			}
		}
		store = new Store();
		for (String uuid : new String[] {COMMUNITY_ROOT, RULES_ROOT}) {
			Content root = new Content();
			root.setType(uuid.equals(COMMUNITY_ROOT) ? ContentConstants.TYPE_COMMUNITY : ContentConstants.TYPE_FOLDER);
			root.setSubtype(uuid.equals(COMMUNITY_ROOT) ? null : ContentConstants.SUBTYPE_FOLDER_RULES);
			root.setName(uuid);
			root.setUuid(uuid);
			addItem(root);
		}
		save();
	}

	/** Writes the store file (after every change). */
	protected void save() {
		File tmp = new File(dir, "store.ser.tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new java.io.FileOutputStream(tmp))) {
			out.writeObject(store);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (!tmp.renameTo(storeFile) && !(storeFile.delete() && tmp.renameTo(storeFile))) {
			throw new IllegalStateException("stand-in: cannot write " + storeFile);
		}
	}

	/** A copy, so callers' changes do not reach the store until they call the service. */
	@SuppressWarnings("unchecked")
	protected static <T> T copy(T o) {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(buf)) {
				out.writeObject(o);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buf.toByteArray()))) {
				return (T) in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("stand-in: cannot copy " + o, e);
		}
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/** Adds a new item with c (copied) as its first version; a document gets a new empty file. */
	private Long addItem(Content c) {
		Content v = copy(c);
		long id = store.nextId++;
		Item item = new Item();
		v.setId(id);
		if (v.getUuid() == null) {
			v.setUuid("_st-" + UUID.randomUUID());
		}
		v.setCreator(user);
		v.setCreatedTimestamp(now());
		if (v.getState() == null) {
			v.setState(255); // active, published
		}
		store.items.put(id, item);
		addVersion(item, v);
		return id;
	}

	private void addVersion(Item item, Content v) {
		long versionId = store.nextId++;
		v.setUpdatedTimestamp(now());
		if (v.getCreatedTimestamp() == null) {
			v.setCreatedTimestamp(v.getUpdatedTimestamp());
		}
		if (v.getParent() != null && store.items.containsKey(v.getParent())) {
			v.setParentName(store.items.get(v.getParent()).current().getName());
		}
		if (v instanceof Document) {
			Document d = (Document) v;
			String ext = d.getExtension() == null || d.getExtension().isEmpty() ? "" : "." + d.getExtension();
			File f = new File(filesDir, versionId + ext);
			try {
				f.delete();
				if (!f.createNewFile()) {
					throw new IOException("cannot create " + f);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			d.setInternalFilename(f.getAbsolutePath());
			d.setFileSystemId(String.valueOf(versionId));
			d.setCurrentContentId(versionId);
			d.setSize(0);
		}
		item.versions.add(v);
		item.versionIds.add(versionId);
		store.versionOwner.put(versionId, v.getId());
		renumber(item);
	}

	/** Numbers the versions 1..n and tells each how many there are besides the original. */
	private static void renumber(Item item) {
		int n = item.versions.size();
		for (int i = 0; i < n; i++) {
			Content each = item.versions.get(i);
			each.setVersionId(i + 1);
			each.setNumberOfVersions((long) n - 1);
			each.setLatestVersionId(n);
		}
	}

	/** The item of an item id or version id. */
	protected Item item(Long id) throws InvalidContentException {
		Item item = id == null ? null : store.items.get(id);
		if (item == null && id != null && store.versionOwner.containsKey(id)) {
			item = store.items.get(store.versionOwner.get(id));
		}
		if (item == null) {
			throw new InvalidContentException("stand-in: no content with id " + id);
		}
		return item;
	}

	/** Index in item.versions of the version meant by id (item or version id) and version number. */
	protected int versionIndex(Long id, Integer version) throws InvalidContentException, InvalidVersionException {
		Item item = item(id);
		int i = item.versionIds.indexOf(id);
		if (i >= 0) {
			return i;
		}
		if (version == null || version < 0) {
			return item.versions.size() - 1;
		}
		for (int j = 0; j < item.versions.size(); j++) {
			if (version.equals(item.versions.get(j).getVersionId())) {
				return j;
			}
		}
		throw new InvalidVersionException("stand-in: content " + id + " has no version " + version);
	}

	/** The stored (not copied) version. */
	protected Content stored(Long id, Integer version) throws InvalidContentException, InvalidVersionException {
		return item(id).versions.get(versionIndex(id, version));
	}

	private Document storedDocument(Long id) throws InvalidContentException {
		Content c;
		try {
			c = stored(id, ContentConstants.VERSION_CURRENT);
		} catch (InvalidVersionException e) {
			throw new InvalidContentException(e.getMessage());
		}
		if (!(c instanceof Document)) {
			throw new InvalidContentException("stand-in: content " + id + " is not a document");
		}
		return (Document) c;
	}

	private void checkUnique(Content c, Integer uniqueness, Long self) throws InsufficientNameUniquenessException {
		if (uniqueness == null || ContentConstants.UNIQUE_NONE.equals(uniqueness)) {
			return;
		}
		for (Map.Entry<Long, Item> e : store.items.entrySet()) {
			Content other = e.getValue().current();
			if (e.getKey().equals(self) || other.getName() == null || !other.getName().equals(c.getName())) {
				continue;
			}
			if (other instanceof Document && c instanceof Document
					&& !String.valueOf(((Document) other).getExtension()).equals(String.valueOf(((Document) c).getExtension()))) {
				continue;
			}
			if (ContentConstants.UNIQUE_FOR_ALL.equals(uniqueness)
					|| (other.getParent() != null && other.getParent().equals(c.getParent()))) {
				throw new InsufficientNameUniquenessException("stand-in: name not unique: " + c.getName());
			}
		}
	}

	// ---------------------------------------------------------------- create

	@Override
	public Long create(Content content, Integer uniqueness) throws InvalidContentException,
			InsufficientNameUniquenessException, DuplicateUuidException {
		if (content.getParent() != null) {
			item(content.getParent());
		}
		if (content.getUuid() != null && getIdByUuid(content.getUuid()) != null) {
			throw new DuplicateUuidException("stand-in: uuid exists: " + content.getUuid());
		}
		checkUnique(content, uniqueness, null);
		Long id = addItem(content);
		save();
		return id;
	}

	@Override
	public Approval createVersion(Content content, Integer uniqueness) throws InvalidContentException,
			InsufficientNameUniquenessException {
		Item item = item(content.getId());
		Content v = copy(content);
		Content first = item.versions.get(0);
		v.setId(first.getId());
		v.setUuid(first.getUuid());
		v.setCreator(user);
		v.setCreatedTimestamp(null);
		if (v.getType() == null) {
			v.setType(first.getType());
		}
		if (v.getState() == null) {
			v.setState(item.current().getState());
		}
		checkUnique(v, uniqueness, v.getId());
		// A document version given with its file system id (as download hands it out) keeps that file's
		// content: the new version starts as a copy of it. ALLOCATE_FSID (or none) gives an empty file.
		String keep = content instanceof Document && ((Document) content).getFileSystemId() != null
				&& !ContentConstants.ALLOCATE_FSID.equals(((Document) content).getFileSystemId())
				? ((Document) content).getInternalFilename() : null;
		addVersion(item, v);
		if (keep != null && new File(keep).isFile()) {
			try {
				java.nio.file.Files.copy(new File(keep).toPath(), new File(((Document) v).getInternalFilename()).toPath(),
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			((Document) v).setSize((int) new File(keep).length());
		}
		save();
		return new Approval(v.getId());
	}

	@Override
	public ContentOutputStream upload(Document document, Integer uniqueness) throws InvalidContentException,
			InsufficientNameUniquenessException, DuplicateUuidException {
		Long id = create(document, uniqueness);
		try {
			return new ContentOutputStream(storedDocument(id).getInternalFilename(), id);
		} catch (FileNotFoundException e) {
			throw new InvalidContentException("stand-in: " + e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------- read

	/**
	 * The version of a document (one element), or the current versions of a folder's documents. With
	 * recordDownload the download is recorded, under the running user, for the statistics service. An
	 * inactive item cannot be downloaded.
	 */
	@Override
	public Document[] download(Long id, Integer version, Boolean recordDownload) throws InvalidContentException,
			InvalidVersionException {
		Content c = stored(id, version);
		if (!item(id).active) {
			throw new InvalidContentException("stand-in: content " + id + " is inactive");
		}
		List<Document> docs = new ArrayList<Document>();
		if (c instanceof Document) {
			docs.add((Document) c);
		} else {
			for (Content child : children(id, ContentFilter.DOCUMENTS, false)) {
				docs.add((Document) child);
			}
		}
		Document[] result = new Document[docs.size()];
		for (int i = 0; i < result.length; i++) {
			Document d = docs.get(i);
			if (d.getInternalFilename() == null || !new File(d.getInternalFilename()).isFile()) {
				throw new InvalidContentException("stand-in: the file of document " + d.getId() + " is missing");
			}
			result[i] = copy(d);
			if (Boolean.TRUE.equals(recordDownload)) {
				store.downloads.computeIfAbsent(d.getId(), k -> new ArrayList<String>()).add(user);
			}
		}
		if (Boolean.TRUE.equals(recordDownload)) {
			save();
		}
		return result;
	}

	@Override
	public Content getVersion(Long id, Integer version) throws InvalidContentException, InvalidVersionException {
		return copy(stored(id, version));
	}

	@Override
	public Long getVersionId(Long id, Integer version) throws InvalidContentException, InvalidVersionException {
		return item(id).versionIds.get(versionIndex(id, version));
	}

	@Override
	public String getInternalFilename(Long id) throws InvalidContentException {
		return storedDocument(id).getInternalFilename();
	}

	@Override
	public String getExternalFilename(Long id) throws InvalidContentException {
		return storedDocument(id).getExternalFilename();
	}

	@Override
	public InputStream getDocumentInputStream(Long id) throws InvalidContentException {
		try {
			return new FileInputStream(getInternalFilename(id));
		} catch (FileNotFoundException e) {
			throw new InvalidContentException("stand-in: " + e.getMessage(), e);
		}
	}

	@Override
	public void setSizeOfDocumentVersion(Long id) throws InvalidContentException {
		Document d = storedDocument(id);
		d.setSize((int) new File(d.getInternalFilename()).length());
		save();
	}

	@Override
	public Long getParentId(Long id) throws InvalidContentException {
		return item(id).current().getParent();
	}

	@Override
	public Long getIdByUuid(String uuid) {
		for (Map.Entry<Long, Item> e : store.items.entrySet()) {
			if (uuid != null && uuid.equals(e.getValue().current().getUuid())) {
				return e.getKey();
			}
		}
		return null;
	}

	@Override
	public Long[] getDatatypeIds(Long[] ids) throws InvalidContentException {
		Long[] out = new Long[ids.length];
		for (int i = 0; i < ids.length; i++) {
			out[i] = datatypeId(item(ids[i]).current());
		}
		return out;
	}

	/** Host data type ids of the kinds of item. */
	public static final long DATATYPE_DOCUMENT = 13L;
	public static final long DATATYPE_FOLDER = 14L;
	public static final long DATATYPE_KNOWLEDGE_CENTER = 15L;
	public static final long DATATYPE_COMMUNITY = 16L;
	public static final long DATATYPE_RULE = 17L;
	public static final long DATATYPE_CONSTANT = 18L;

	public static long datatypeId(Content c) {
		int type = c.getType() == null ? 0 : c.getType();
		if (type == ContentConstants.TYPE_DOCUMENT) {
			return DATATYPE_DOCUMENT;
		} else if (type == ContentConstants.TYPE_FOLDER) {
			return DATATYPE_FOLDER;
		} else if (type == ContentConstants.TYPE_KNOWLEDGE_CENTER) {
			return DATATYPE_KNOWLEDGE_CENTER;
		} else if (type == ContentConstants.TYPE_COMMUNITY) {
			return DATATYPE_COMMUNITY;
		} else if (type == ContentConstants.TYPE_RULE) {
			return Integer.valueOf(ContentConstants.SUBTYPE_RULE_CONSTANT).equals(c.getSubtype()) ? DATATYPE_CONSTANT
					: DATATYPE_RULE;
		}
		throw new IllegalStateException("stand-in: item " + c.getId() + " has no type");
	}

	// ---------------------------------------------------------------- listings

	private static boolean matches(Content c, ContentFilter f) {
		if (f == null) {
			return true;
		}
		if (c.getType() == null || (c.getType() & f.getTypeMask()) == 0) {
			return false;
		}
		if (f.getSubtype() != null && !f.getSubtype().equals(c.getSubtype())) {
			return false;
		}
		if (f.getName() != null && !f.getName().equals(c.getName())) {
			return false;
		}
		if (f.getDescription() != null && !f.getDescription().equals(c.getDescription())) {
			return false;
		}
		if (f.getExtension() != null && f.getExtension().length > 0) {
			String ext = c instanceof Document ? ((Document) c).getExtension() : null;
			return ext != null && Arrays.asList(f.getExtension()).contains(ext);
		}
		return true;
	}

	/** Current versions of the (active) children, or of all descendants when recursive. */
	protected List<Content> children(Long id, ContentFilter filter, boolean recursive) throws InvalidContentException {
		Long folder = item(id).versions.get(0).getId();
		List<Content> out = new ArrayList<Content>();
		for (Item it : store.items.values()) {
			Content c = it.current();
			if (it.active && folder.equals(c.getParent())) {
				if (matches(c, filter)) {
					out.add(c);
				}
				if (recursive) {
					out.addAll(children(c.getId(), filter, true));
				}
			}
		}
		return out;
	}

	private static Content[] copies(List<Content> list) {
		Content[] out = new Content[list.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = copy(list.get(i));
		}
		return out;
	}

	private static Long[] ids(List<Content> list) {
		Long[] out = new Long[list.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = list.get(i).getId();
		}
		return out;
	}

	private static Comparable<?> column(Content c, Integer column) {
		if (column == null) {
			return null;
		}
		Function<Content, Comparable<?>> f;
		switch (column) {
			case 0: f = Content::getId; break;
			case 1: f = Content::getName; break;
			case 2: f = Content::getType; break;
			case 3: f = Content::getCreatedTimestamp; break;
			case 4: f = Content::getUpdatedTimestamp; break;
			case 5: f = Content::getCreator; break;
			case 6: f = Content::getSize; break;
			case 7: f = Content::getVersionId; break;
			default: return null;
		}
		return f.apply(c);
	}

	/** Sorts (when a column is given) and cuts out the page: 0-based start, batchSize -1 = all. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected static ResultPage page(List<Content> list, int startIndex, int batchSize, Integer sortColumn,
			Integer sortOrder) {
		List<Content> sorted = new ArrayList<Content>(list);
		if (sortColumn != null && sortColumn >= 0 && sortColumn <= 7) {
			Comparator<Content> cmp = Comparator.comparing(c -> (Comparable) column(c, sortColumn),
					Comparator.nullsFirst(Comparator.naturalOrder()));
			if (Integer.valueOf(1).equals(sortOrder)) {
				cmp = cmp.reversed();
			}
			sorted.sort(cmp);
		}
		int from = Math.min(Math.max(startIndex, 0), sorted.size());
		int to = batchSize < 0 ? sorted.size() : Math.min(sorted.size(), from + batchSize);
		return new ResultPage(copies(sorted.subList(from, to)), sorted.size());
	}

	@Override
	public Content[] getChildren(Long id, ContentFilter filter, Integer inheritance) throws InvalidContentException {
		return copies(children(id, filter, false));
	}

	@Override
	public Long[] getChildrenIds(Long id, ContentFilter filter, Integer inheritance) throws InvalidContentException {
		return ids(children(id, filter, false));
	}

	@Override
	public Long[] getAllChildrenIds(Long id, ContentFilter filter, Integer inheritance) throws InvalidContentException {
		return ids(children(id, filter, true));
	}

	@Override
	public ResultPage getChildrenPaging(Long id, ContentFilter filter, Integer inheritance, int startIndex,
			int batchSize, Integer sortColumn, Integer sortOrder) throws InvalidContentException {
		return page(children(id, filter, false), startIndex, batchSize, sortColumn, sortOrder);
	}

	@Override
	public ResultPage getAllChildrenPaging(Long id, ContentFilter filter, Integer inheritance, int startIndex,
			int batchSize, Integer sortColumn, Integer sortOrder) throws InvalidContentException {
		return page(children(id, filter, true), startIndex, batchSize, sortColumn, sortOrder);
	}

	/** True when the item lies (at any depth) under the folder. */
	private boolean isUnder(Content c, Long folder) {
		Long parent = c.getParent();
		while (parent != null && store.items.containsKey(parent)) {
			if (parent.equals(folder)) {
				return true;
			}
			parent = store.items.get(parent).current().getParent();
		}
		return false;
	}

	/** Inactive items at any depth under the folder. */
	@Override
	public ResultPage getInactivePaging(Long id, ContentFilter filter, int startIndex, int batchSize,
			Integer sortColumn, Integer sortOrder) throws InvalidContentException {
		Long folder = item(id).versions.get(0).getId();
		List<Content> out = new ArrayList<Content>();
		for (Item it : store.items.values()) {
			if (!it.active && matches(it.current(), filter) && isUnder(it.current(), folder)) {
				out.add(it.current());
			}
		}
		return page(out, startIndex, batchSize, sortColumn, sortOrder);
	}

	/** Every version of every active item at any depth under the folder. */
	@Override
	public ResultPage getAllChildrenAndVersionsPaging(Long id, ContentFilter filter, int startIndex, int batchSize,
			Integer sortColumn, Integer sortOrder) throws InvalidContentException {
		List<Content> out = new ArrayList<Content>();
		for (Content c : children(id, filter, true)) {
			out.addAll(store.items.get(c.getId()).versions);
		}
		return page(out, startIndex, batchSize, sortColumn, sortOrder);
	}

	@Override
	public ResultPage getVersionsPaging(Long[] ids, Integer version, int startIndex, int batchSize,
			Integer sortColumn, Integer sortOrder) throws InvalidContentException, InvalidVersionException {
		List<Content> list = new ArrayList<Content>();
		for (Long id : ids) {
			list.add(stored(id, version));
		}
		return page(list, startIndex, batchSize, sortColumn, sortOrder);
	}

	@Override
	public ResultPage getAllVersionsPaging(Long id, int startIndex, int batchSize, Integer sortColumn,
			Integer sortOrder) throws InvalidContentException {
		return page(item(id).versions, startIndex, batchSize, sortColumn, sortOrder);
	}

	@Override
	/** Query "author:NAME" (attribute name in any case): items under root made by that user. */
	public Long[] queryIdsByRoot(Long root, String query, ContentFilter filter) throws InvalidContentException {
		int colon = query == null ? -1 : query.indexOf(':');
		if (colon < 0 || !query.substring(0, colon).trim().equalsIgnoreCase("author")) {
			throw new IllegalArgumentException("stand-in: only \"author:<user>\" queries are answered: " + query);
		}
		String author = query.substring(colon + 1).trim();
		List<Content> out = new ArrayList<Content>();
		for (Content c : children(root, filter, true)) {
			if (author.equalsIgnoreCase(store.items.get(c.getId()).versions.get(0).getCreator())) {
				out.add(c);
			}
		}
		return ids(out);
	}

	// ---------------------------------------------------------------- change

	@Override
	public void updateFields(Content content, Integer[] columns, Integer uniqueness) throws InvalidContentException,
			InsufficientNameUniquenessException {
		Item item = item(content.getId());
		checkUnique(content, uniqueness, item.versions.get(0).getId());
		Content cur = item.current();
		for (Integer col : columns) {
			if (ContentConstants.COLUMN_NAME.equals(col)) {
				cur.setName(content.getName());
			} else if (ContentConstants.COLUMN_DESCRIPTION.equals(col)) {
				cur.setDescription(content.getDescription());
			} else if (ContentConstants.COLUMN_SIZE.equals(col)) {
				cur.setSize(content.getSize());
			} else if (ContentConstants.COLUMN_SECURITY.equals(col)) {
				cur.setSecurity(content.getSecurity());
			} else if (ContentConstants.COLUMN_CHANGES_REQUIRE_APPROVAL.equals(col)) {
				cur.setChangesRequireApproval(content.getChangesRequireApproval());
			} else {
				throw new UnsupportedOperationException("stand-in: updateFields column " + col + " not yet");
			}
		}
		cur.setUpdatedTimestamp(now());
		save();
	}

	@Override
	public void delete(Long id, Boolean archive) throws InvalidContentException, HasChildrenException {
		delete(new Long[] {id}, archive);
	}

	/** Deletes the items; a folder holding items that are not deleted with it is refused (nothing deleted). */
	@Override
	public void delete(Long[] ids, Boolean archive) throws InvalidContentException, HasChildrenException {
		Set<Long> itemIds = new LinkedHashSet<Long>();
		for (Long id : ids) {
			itemIds.add(item(id).versions.get(0).getId());
		}
		for (Item it : store.items.values()) {
			Long parent = it.current().getParent();
			if (itemIds.contains(parent) && !itemIds.contains(it.versions.get(0).getId())) {
				throw new HasChildrenException("stand-in: folder " + parent + " is not empty");
			}
		}
		for (Long itemId : itemIds) {
			Item item = store.items.remove(itemId);
			for (int i = 0; i < item.versions.size(); i++) {
				removeVersionFile(item, i);
			}
			store.roleMaps.remove(itemId);
			store.downloads.remove(itemId);
		}
		save();
	}

	private void removeVersionFile(Item item, int i) {
		store.versionOwner.remove(item.versionIds.get(i));
		Content v = item.versions.get(i);
		if (v instanceof Document && ((Document) v).getInternalFilename() != null) {
			new File(((Document) v).getInternalFilename()).delete();
		}
	}

	@Override
	public void deleteVersion(Long id, Integer version, Boolean archive) throws InvalidContentException,
			InvalidVersionException, PrivilegeException {
		Item item = item(id);
		int i = versionIndex(id, version);
		if (item.versions.size() == 1) {
			throw new InvalidVersionException("stand-in: the only version of " + id + " cannot be deleted");
		}
		removeVersionFile(item, i);
		item.versions.remove(i);
		item.versionIds.remove(i);
		renumber(item);
		save();
	}

	@Override
	public void deleteVersions(Long id, Integer[] versions, Boolean archive) throws InvalidContentException,
			InvalidVersionException, PrivilegeException {
		Item item = item(id);
		Set<Integer> indexes = new java.util.TreeSet<Integer>(java.util.Collections.reverseOrder());
		for (Integer v : versions) {
			indexes.add(versionIndex(id, v));
		}
		if (indexes.size() >= item.versions.size()) {
			throw new InvalidVersionException("stand-in: the last version of " + id + " cannot be deleted");
		}
		for (int i : indexes) {
			removeVersionFile(item, i);
			item.versions.remove(i);
			item.versionIds.remove(i);
		}
		renumber(item);
		save();
	}

	@Override
	public void deactivate(Long id, Boolean archive) throws InvalidContentException {
		item(id).active = false;
		save();
	}

	@Override
	public void reactivate(Long id) throws InvalidContentException {
		item(id).active = true;
		save();
	}

	// ---------------------------------------------------------------- security, users, groups, applications

	@Override
	public ContentRoleMap getRoleMap(Long id, Boolean aggregate) throws InvalidContentException {
		Item item = item(id);
		Long itemId = item.versions.get(0).getId();
		ContentRoleMap stored = store.roleMaps.get(itemId);
		ContentRoleMap map = stored == null ? new ContentRoleMap() : copy(stored);
		map.setSecurity(item.current().getSecurity() == null ? 0 : item.current().getSecurity());
		if (Boolean.TRUE.equals(aggregate)) {
			Long parent = item.current().getParent();
			ContentRoleMap inherited = parent != null && store.items.containsKey(parent) ? getRoleMap(parent, true) : null;
			for (ContentRole role : map.getRoles()) {
				Set<String> users = new LinkedHashSet<String>(Arrays.asList(role.getUsers()));
				Set<Long> groups = new LinkedHashSet<Long>(Arrays.asList(role.getGroups()));
				if (role.isInherit() && inherited != null) {
					ContentRole from = inherited.getRole(role.getName());
					users.addAll(Arrays.asList(from.getAggregateUsers()));
					groups.addAll(Arrays.asList(from.getAggregateGroups()));
				}
				role.setAggregateUsers(users.toArray(new String[0]));
				role.setAggregateGroups(groups.toArray(new Long[0]));
			}
		}
		return map;
	}

	/**
	 * Stores the role map, each actor once per role, as the item's explicit one (whole: the given roles
	 * replace the stored ones, so the stand-in has no use for the third argument) and its security number on
	 * the item.
	 */
	@Override
	public void setRoleMap(Long id, ContentRoleMap roleMap, Boolean replace) throws InvalidContentException,
			InvalidUserException {
		Item item = item(id);
		for (ContentRole role : roleMap.getRoles()) {
			for (String u : role.getUsers()) {
				if (!userExists(u)) {
					throw new InvalidUserException("stand-in: no user " + u);
				}
			}
		}
		ContentRoleMap stored = copy(roleMap);
		for (ContentRole role : stored.getRoles()) {
			// each actor once per role
			role.setUsers(new LinkedHashSet<String>(Arrays.asList(role.getUsers())).toArray(new String[0]));
			role.setGroups(new LinkedHashSet<Long>(Arrays.asList(role.getGroups())).toArray(new Long[0]));
			role.setAggregateUsers(null);
			role.setAggregateGroups(null);
		}
		store.roleMaps.put(item.versions.get(0).getId(), stored);
		item.current().setSecurity(roleMap.getSecurity());
		save();
	}

	public boolean userExists(String name) {
		return userName(name) != null;
	}

	/** The user's name as stored, found ignoring case; null when there is no such user. */
	public String userName(String name) {
		for (String u : store.users) {
			if (u.equalsIgnoreCase(name)) {
				return u;
			}
		}
		return null;
	}

	public void addUser(String name) {
		if (name != null && !userExists(name)) {
			store.users.add(name);
			save();
		}
	}

	/** Adds a group of the given members (who must be users); returns its id. */
	public Long addGroup(String name, String... members) throws InvalidUserException {
		Group g = new Group(name);
		for (String m : members) {
			if (!userExists(m)) {
				throw new InvalidUserException("stand-in: no user " + m);
			}
			g.members.add(userName(m));
		}
		long id = store.nextId++;
		store.groups.put(id, g);
		save();
		return id;
	}

	/** The group of that id, or null. */
	public Group group(Long id) {
		return store.groups.get(id);
	}

	/** Adds an application of that name (no objects yet); returns its id. */
	public Long addApplication(String name) {
		long id = store.nextId++;
		store.applications.put(id, new Application(id, name));
		save();
		return id;
	}

	/** A copy of the stored application, or null. */
	public Application application(Long id) {
		Application a = store.applications.get(id);
		return a == null ? null : copy(a);
	}

	/** Stores the application (replacing the one of its id). */
	public void saveApplication(Application application) {
		if (!store.applications.containsKey(application.getId())) {
			throw new IllegalArgumentException("stand-in: no application with id " + application.getId());
		}
		store.applications.put(application.getId(), copy(application));
		save();
	}

	/** Who downloaded the document (with download(.., .., true)), once per download; empty when nobody did. */
	public List<String> downloads(Long id) throws InvalidContentException {
		List<String> list = store.downloads.get(item(id).versions.get(0).getId());
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	/** The active rule item of that name (a constant when constant, else another rule), or null. */
	public Content ruleNamed(String name, boolean constant) {
		for (Item it : store.items.values()) {
			Content c = it.current();
			if (it.active && Integer.valueOf(ContentConstants.TYPE_RULE).equals(c.getType()) && name.equals(c.getName())
					&& constant == Integer.valueOf(ContentConstants.SUBTYPE_RULE_CONSTANT).equals(c.getSubtype())) {
				return copy(c);
			}
		}
		return null;
	}
}
