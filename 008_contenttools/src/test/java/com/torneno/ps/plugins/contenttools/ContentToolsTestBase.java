package com.torneno.ps.plugins.contenttools;

import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.ContentLayout;
import standin.Host;
import standin.Runner;

/** Runs the jobs as the README does (standin.Runner in process) on content laid out with standin.ContentLayout. */
public abstract class ContentToolsTestBase {
	protected static final String PKG = "com.torneno.ps.plugins.contenttools.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected Host host;
	protected Runner runner;
	protected ContentService cs;
	private Map<String, Long> ids;

	@Before
	public void setUp() throws Exception {
		host = new Host(tmp.newFolder("home"));
		runner = new Runner(host);
		cs = host.service(ContentService.class);
	}

	protected void layout(String... lines) throws Exception {
		ids = ContentLayout.apply(host, lines);
	}

	protected Long id(String pathOrName) {
		return ids.get(pathOrName);
	}

	/** A smart service's outputs. */
	protected Map<String, Object> run(String service, String... inputs) throws Exception {
		return runner.run(PKG + "services." + service, inputs);
	}

	/** A function's result. */
	protected Object call(String function, String... args) throws Exception {
		return runner.run(PKG + "functions." + function, args).get("result");
	}

	protected String text(Long document) throws Exception {
		Document d = cs.download(document, ContentConstants.VERSION_CURRENT, false)[0];
		return new String(Files.readAllBytes(Paths.get(d.getInternalFilename())), StandardCharsets.UTF_8);
	}

	/** Names of the (active) items in the folder. */
	protected List<String> children(String path) throws Exception {
		List<String> names = new ArrayList<String>();
		for (Content c : cs.getChildren(id(path), ContentFilter.ALL, 0)) {
			names.add(c.getDisplayName());
		}
		return names;
	}

	protected List<String> users(Long item, String role) throws Exception {
		ContentRoleMap map = cs.getRoleMap(item, ContentConstants.RM_EXPLICIT);
		return Arrays.asList((String[]) map.getActorsInRole(role, "users"));
	}
}
