/*
 * Runs the text utilities through the in-process runner, appending text to an uploaded document
 * and reading a document's text through the expression function. It also checks how each one
 * reports a document id that does not exist. Each test gets a new host in a fresh temporary
 * folder, and documents are created by writing notes.txt and uploading it.
 */
package com.torneno.ps.plugins.textutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Host;
import standin.Runner;

public class TextUtilitiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Runner runner;

	@Before
	public void host() throws Exception {
		// The rule and @Before give every test its own host folder, so documents from one test
		// never reach another.
		runner = new Runner(new Host(tmp.newFolder("host")));
	}

	private Long document(String text) throws Exception {
		File f = new File(tmp.newFolder(), "notes.txt");
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return runner.upload(f);
	}

	@Test
	public void appendsTextAsANewVersion() throws Exception {
		Long doc = document("first line\n");
		runner.run(AppendTextToFile.class.getName(), "sourceDocument=" + doc, "textToAppend=second");
		ContentService cs = runner.getHost().service(ContentService.class);
		assertEquals(1L, (long) cs.getVersion(doc, ContentConstants.VERSION_CURRENT).getNumberOfVersions());
		// The appended text follows the existing content directly, with no separator added: "first
		// line\n" plus "second" gives "first line\nsecond".
		assertEquals("first line\nsecond", new String(Files.readAllBytes(new File(cs.getInternalFilename(doc)).toPath()),
				StandardCharsets.UTF_8));
	}

	@Test
	public void appendingToAMissingDocumentFails() throws Exception {
		try {
			runner.run(AppendTextToFile.class.getName(), "sourceDocument=999999", "textToAppend=second");
			fail("no error");
		} catch (SmartServiceException e) {
			// For id 999999, with nothing uploaded in this test, the service fails with a
			// SmartServiceException whose cause is InvalidContentException.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof InvalidContentException);
		}
	}

	@Test
	public void readsTheTextWithOrWithoutLineBreaks() throws Exception {
		Long doc = document("a\r\nb\n");
		String function = ReadTextFileExpression.class.getName() + "#readTextFromFile";
		// With "true", "a\r\nb\n" comes back as "a\nb": the CRLF becomes \n and the trailing break
		// is dropped. With "false" the lines are joined with nothing, giving "ab".
		assertEquals("a\nb", runner.call(function, String.valueOf(doc), "true"));
		assertEquals("ab", runner.call(function, String.valueOf(doc), "false"));
	}

	@Test
	public void aBadDocumentIdIsAnInvalidDocument() throws Exception {
		try {
			runner.call(ReadTextFileExpression.class.getName() + "#readTextFromFile", "999999", "true");
			fail("no error");
		} catch (AppianException e) {
			// The expression reports a bad id directly as an AppianException with
			// INVALID_DOCUMENT, without wrapping it in another exception.
			assertEquals(ErrorCode.INVALID_DOCUMENT, e.getErrorCode());
		}
	}
}
