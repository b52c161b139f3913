package com.torneno.ps.ss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Host;
import standin.Runner;

/** The jobs of AddDocumentsToZip, run as the README runs them (standin.Runner, in process). */
public class AddDocumentsToZipTest {
	private static final String SS = AddDocumentsToZip.class.getName();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Runner runner;
	private ContentService cs;

	@Before
	public void setUp() throws Exception {
		// The "home" subfolder keeps the host's files apart from the input files that file()
		// writes to the temp root.
		runner = new Runner(new Host(tmp.newFolder("home")));
		cs = runner.getHost().service(ContentService.class);
	}

	/**
	 * Writes the text as UTF-8 and returns the path, which callers prefix with "doc:".
	 */
	private String file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	private static Map<String, String> entries(String zip) throws Exception {
		// A TreeMap sorts entries by name, so toString stays the same whatever order the zip holds
		// them in.
		Map<String, String> m = new TreeMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				m.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	@Test
	public void createsNewZipInFolderFromTwoDocuments() throws Exception {
		// Documents and paths pair up by position: a.txt becomes "a.txt" and b.txt becomes
		// "sub/b.txt". "folder:Zips" names the target folder by name.
		Map<String, Object> out = runner.run(SS, "CreateNewDocument=true", "NewDocumentName=both.zip",
				"SaveInFolder=folder:Zips", "DocumentsToAdd=doc:" + file("a.txt", "A") + ",doc:" + file("b.txt", "B"),
				"DocumentPaths=a.txt,sub/b.txt");

		Long id = (Long) out.get("NewDocumentCreated");
		Document doc = cs.download(id, ContentConstants.VERSION_CURRENT, false)[0];
		assertEquals(runner.folder("Zips"), doc.getParent());
		// "both.zip" is stored as the name "both" with the extension "zip".
		assertEquals("both", doc.getName());
		assertEquals("zip", doc.getExtension());
		assertEquals("{a.txt=A, sub/b.txt=B}", entries(doc.getInternalFilename()).toString());
	}

	@Test
	public void replacesEntryOfBaseZipInNewVersionOfExistingDocument() throws Exception {
		File base = new File(tmp.getRoot(), "base.zip");
		// Builds a base zip of two entries, each holding "old " followed by its own name.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(base))) {
			for (String name : new String[] {"keep.txt", "sub/b.txt"}) {
				z.putNextEntry(new ZipEntry(name));
				z.write(("old " + name).getBytes(StandardCharsets.UTF_8));
			}
		}
		Long existing = runner.upload(base);

		Map<String, Object> out = runner.run(SS, "BaseDocument=" + existing, "CreateNewDocument=false",
				"ExistingDocument=" + existing, "DocumentsToAdd=doc:" + file("b2.txt", "new b"), "DocumentPaths=sub/b.txt");

		assertEquals(existing, out.get("NewDocumentCreated"));
		Document current = cs.download(existing, ContentConstants.VERSION_CURRENT, false)[0];
		assertEquals(Long.valueOf(1), current.getNumberOfVersions());
		assertEquals("{keep.txt=old keep.txt, sub/b.txt=new b}", entries(current.getInternalFilename()).toString());
		// The stored size must match the rewritten file on disk.
		assertEquals(new File(current.getInternalFilename()).length(), current.getSize().longValue());
	}

	@Test
	public void arraysOfDifferentLengthsFailValidationAndNothingRuns() throws Exception {
		Long folder = runner.folder("Zips");
		try {
			// One document against two paths triggers the size mismatch.
			runner.run(SS, "CreateNewDocument=true", "NewDocumentName=x.zip", "SaveInFolder=" + folder,
					"DocumentsToAdd=doc:" + file("a.txt", "A"), "DocumentPaths=a.txt,b.txt");
			fail("validation passed");
		} catch (Runner.ValidationFailed e) {
			assertEquals(1, e.getErrors().size());
			// Each error is a pair of the input name and a message key.
			assertArrayEquals(new String[] {"DocumentsToAdd", "documentstoadd.sizemismatch"}, e.getErrors().get(0));
		}
		// The empty folder shows the service never ran after validation failed.
		assertEquals(0, cs.getChildren(folder, null, 0).length);
	}
}
