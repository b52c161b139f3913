// Stand-in for the host: its content service, kept in a folder on disk (see README "Stand-ins").
package standin;

import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Approval;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentOutputStream;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * ContentService over the folder {@code <standin.home>/content}: {@code store.ser} holds every item
 * with its versions (the Content objects as the service hands them out), {@code files/} one file per
 * document version. The store is written after every change, so one run's content is there for the next.
 * <p>
 * Ids: every item and every version gets an id from one counter. An item id means the item (and, where a
 * version is asked for, the version given); a version id means that version. create/createVersion return
 * the item id. Two folders exist from the start, with uuids SYSTEM_COMMUNITY_ROOT and SYSTEM_RULES_ROOT.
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
			root.setType(ContentConstants.TYPE_FOLDER);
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
			v.setState(1);
		}
		store.items.put(id, item);
		addVersion(item, v);
		return id;
	}

	private void addVersion(Item item, Content v) {
		long versionId = store.nextId++;
		v.setVersionId(item.versions.size());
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
		int n = item.versions.size();
		for (Content each : item.versions) {
			each.setNumberOfVersions((long) n);
			each.setLatestVersionId(n - 1);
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
		v.setCreator(first.getCreator());
		v.setCreatedTimestamp(first.getCreatedTimestamp());
		if (v.getType() == null) {
			v.setType(first.getType());
		}
		if (v.getState() == null) {
			v.setState(item.current().getState());
		}
		checkUnique(v, uniqueness, v.getId());
		addVersion(item, v);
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

	@Override
	public Document[] download(Long id, Integer version, Boolean recursive) throws InvalidContentException,
			InvalidVersionException {
		Content c = stored(id, version);
		List<Document> docs = new ArrayList<Document>();
		if (c instanceof Document) {
			docs.add((Document) c);
		} else {
			for (Content child : children(id, ContentFilter.DOCUMENTS, Boolean.TRUE.equals(recursive))) {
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
		Content c;
		try {
			c = stored(id, ContentConstants.VERSION_CURRENT);
		} catch (InvalidVersionException e) {
			throw new InvalidContentException(e.getMessage());
		}
		if (!(c instanceof Document)) {
			throw new InvalidContentException("stand-in: content " + id + " is not a document");
		}
		return ((Document) c).getInternalFilename();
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
		Document d;
		try {
			Content c = stored(id, ContentConstants.VERSION_CURRENT);
			if (!(c instanceof Document)) {
				throw new InvalidContentException("stand-in: content " + id + " is not a document");
			}
			d = (Document) c;
		} catch (InvalidVersionException e) {
			throw new InvalidContentException(e.getMessage());
		}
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
		throw new UnsupportedOperationException("stand-in: not yet");
	}

	// ---------------------------------------------------------------- listings

	private static boolean matches(Content c, ContentFilter f) {
		if (f == null) {
			return true;
		}
		if (c.getType() == null || (c.getType() & f.getTypeMask()) == 0) {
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

	@Override
	public ResultPage getInactivePaging(Long id, ContentFilter filter, int startIndex, int batchSize,
			Integer sortColumn, Integer sortOrder) throws InvalidContentException {
		throw new UnsupportedOperationException("stand-in: not yet");
	}

	@Override
	public ResultPage getAllChildrenAndVersionsPaging(Long id, ContentFilter filter, int startIndex, int batchSize,
			Integer sortColumn, Integer sortOrder) throws InvalidContentException {
		throw new UnsupportedOperationException("stand-in: not yet");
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
	public Long[] queryIdsByRoot(Long root, String query, ContentFilter filter) throws InvalidContentException {
		throw new UnsupportedOperationException("stand-in: not yet");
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
		Item item = item(id);
		Long itemId = item.versions.get(0).getId();
		for (Item it : store.items.values()) {
			if (itemId.equals(it.current().getParent())) {
				throw new HasChildrenException("stand-in: folder " + id + " is not empty");
			}
		}
		store.items.remove(itemId);
		for (int i = 0; i < item.versions.size(); i++) {
			removeVersionFile(item, i);
		}
		save();
	}

	@Override
	public void delete(Long[] ids, Boolean archive) throws InvalidContentException, HasChildrenException {
		for (Long id : ids) {
			delete(id, archive);
		}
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
		for (Content each : item.versions) {
			each.setNumberOfVersions((long) item.versions.size());
		}
		save();
	}

	@Override
	public void deleteVersions(Long id, Integer[] versions, Boolean archive) throws InvalidContentException,
			InvalidVersionException, PrivilegeException {
		for (Integer v : versions) {
			deleteVersion(id, v, archive);
		}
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
}
