// Stand-in for the host: its process model store on disk, which the stand-in process design service reads.
package standin;

import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.process.ActivityClass;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessNode;
import com.torneno.suiteapi.type.NamedTypedValue;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The folder {@code <standin.home>/_admin/models}: one folder per group of models, in it one folder per
 * model named by its UUID, in that one XML file per saved version. A model is read from the newest of
 * its files (by modification time) whose name contains neither "processes" nor "draft":
 * <pre>
 * &lt;processModel id="11" version="2" creator="alice" created="2026-01-05 09:00:00" lastModifiedBy="bob"&gt;
 *   &lt;name locale="en_US"&gt;Approve order&lt;/name&gt;
 *   &lt;variable name="amount" type="2"/&gt;
 *   &lt;node activityClass="internal.38"&gt;&lt;name locale="en_US"&gt;Ship&lt;/name&gt;&lt;parameter name="pmUUID" value="0002"/&gt;&lt;/node&gt;
 * &lt;/processModel&gt;
 * </pre>
 */
public class ModelStore {
	private final File dir;

	public ModelStore(Host host) {
		this.dir = new File(host.getHome(), "_admin" + File.separator + "models");
	}

	public File getDir() {
		return dir;
	}

	/** The model of that UUID; null for a null UUID. */
	public ProcessModel get(String uuid) throws InvalidProcessModelException {
		if (uuid == null) {
			return null;
		}
		File newest = null;
		File[] groups = dir.listFiles(File::isDirectory);
		for (File group : groups == null ? new File[0] : groups) {
			File[] files = new File(group, uuid).listFiles((d, n) -> n.endsWith(".xml") && !n.contains("processes") && !n.contains("draft"));
			for (File f : files == null ? new File[0] : files) {
				if (newest == null || f.lastModified() > newest.lastModified()) {
					newest = f;
				}
			}
		}
		if (newest == null) {
			throw new InvalidProcessModelException("No process model " + uuid + " in " + dir);
		}
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(newest).getDocumentElement();
			ProcessModel pm = new ProcessModel();
			pm.setUuid(uuid);
			pm.setId(Long.valueOf(root.getAttribute("id")));
			pm.setLatestVersion(root.getAttribute("version"));
			pm.setCreatorUsername(root.getAttribute("creator"));
			pm.setTimeStampCreated(root.hasAttribute("created") ? Timestamp.valueOf(root.getAttribute("created")) : null);
			pm.setLastModifiedUsername(root.getAttribute("lastModifiedBy"));
			pm.setName(names(root));
			List<NamedTypedValue> variables = new ArrayList<NamedTypedValue>();
			List<ProcessNode> nodes = new ArrayList<ProcessNode>();
			for (Element e : children(root, null)) {
				if (e.getTagName().equals("variable")) {
					variables.add(new NamedTypedValue(e.getAttribute("name"), e.hasAttribute("type") ? Long.valueOf(e.getAttribute("type")) : 3L));
				} else if (e.getTagName().equals("node")) {
					ActivityClass ac = new ActivityClass();
					ac.setLocalId(e.getAttribute("activityClass"));
					List<ActivityClassParameter> params = new ArrayList<ActivityClassParameter>();
					for (Element p : children(e, "parameter")) {
						params.add(new ActivityClassParameter(p.getAttribute("name"), p.getAttribute("value")));
					}
					ac.setParameters(params.toArray(new ActivityClassParameter[0]));
					ProcessNode node = new ProcessNode();
					node.setActivityClass(ac);
					node.setFriendlyName(names(e));
					nodes.add(node);
				}
			}
			pm.setVariables(variables.toArray(new NamedTypedValue[0]));
			pm.setProcessNodes(nodes.toArray(new ProcessNode[0]));
			return pm;
		} catch (Exception e) {
			throw new InvalidProcessModelException("Cannot read process model " + uuid + " from " + newest + ": " + e, e);
		}
	}

	private static Map<Locale, String> names(Element e) {
		Map<Locale, String> m = new LinkedHashMap<Locale, String>();
		for (Element n : children(e, "name")) {
			m.put(Locale.forLanguageTag(n.getAttribute("locale").replace('_', '-')), n.getTextContent().trim());
		}
		return m;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) {
				result.add((Element) n);
			}
		}
		return result;
	}
}
