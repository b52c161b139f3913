/*
 * Each test builds a small content tree with layout, runs one content smart service by name
 * through run, then checks the output map and the content, roles or rule versions it left behind.
 * The docs and constantWithVersions helpers build the shared fixtures, and constantValues reads
 * rule versions back so their values show which versions survived. Ids come from paths or names
 * through id, so any layout line a test relies on must come before the id call that names it.
 */
package com.torneno.ps.plugins.contenttools.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.ps.plugins.contenttools.ContentToolsTestBase;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.type.NamedTypedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.Runner;

/** One test per smart service job, then the rules they rest on. */
public class SmartServicesTest extends ContentToolsTestBase {

	/**
	 * Builds /KC/F with one document dN.txt per given date (d0, d1, and so on, in argument order)
	 * and the subfolder Sub holding old.txt dated 2019-01-01. Deletion tests use old.txt to tell
	 * direct-children-only jobs from recursive ones.
	 */
	private void docs(String... createdDates) throws Exception {
		List<String> lines = new ArrayList<String>(Arrays.asList("kc /KC", "folder /KC/F", "folder /KC/F/Sub"));
		for (int i = 0; i < createdDates.length; i++) {
			lines.add("doc /KC/F/d" + i + ".txt | text=d" + i + " | created=" + createdDates[i]);
		}
		lines.add("doc /KC/F/Sub/old.txt | text=old | created=2019-01-01");
		layout(lines.toArray(new String[0]));
	}

	private List<Integer> constantValues(String path) throws Exception {
		List<Integer> values = new ArrayList<Integer>();
		// Every version of the object is read, ordered by version id. The tests expect the values
		// in ascending version order.
		for (Object v : cs.getAllVersionsPaging(id(path), 0, -1, ContentConstants.COLUMN_VERSION_ID, 0).getResults()) {
			// Constant values come back as Long; narrowing to int lets the tests compare against
			// plain Integer lists.
			values.add(((Long) ((Constant) v).getTypedValue().getValue()).intValue());
		}
		return values;
	}

	/**
	 * Makes constant /R/C with n versions whose value equals the version number, so constantValues
	 * reads as a list of surviving version numbers. Version v is created on the first of month v,
	 * so n must stay at most 9 for the month text to be a valid date.
	 */
	private void constantWithVersions(int n) throws Exception {
		List<String> lines = new ArrayList<String>(Arrays.asList("rulefolder /R",
			"constant /R/C | value=1 | type=int | created=2020-01-01"));
		for (int v = 2; v <= n; v++) {
			lines.add("version /R/C | value=" + v + " | type=int | created=2020-0" + v + "-01");
		}
		layout(lines.toArray(new String[0]));
	}

	@Test
	public void copyDocumentCopiesContentIntoOtherFolder() throws Exception {
		layout("kc /KC", "folder /KC/A", "folder /KC/B", "doc /KC/A/a.txt | text=hello | description=first");
		Map<String, Object> out = run("CopyDocument", "Document=" + id("/KC/A/a.txt"), "Folder=" + id("/KC/B"),
			"DocumentName=copy");
		Long copy = (Long) out.get("newDocument");
		assertEquals(null, out.get("errorOccurred"));
		Document d = (Document) cs.getVersion(copy, ContentConstants.VERSION_CURRENT);
		// The copy keeps the source description and extension: the name "copy" shows as copy.txt.
		assertEquals("copy.txt first", d.getDisplayName() + " " + d.getDescription());
		assertEquals(id("/KC/B"), d.getParent());
		assertEquals("hello", text(copy));
	}

	@Test
	public void createDocVersionPutsSourceIntoNewVersionOfTarget() throws Exception {
		layout("kc /KC", "doc /KC/target.txt | text=old", "doc /KC/source.txt | text=new");
		Map<String, Object> out = run("CreateDocVersion", "SourceDocument=" + id("/KC/source.txt"),
			"TargetDocument=" + id("/KC/target.txt"));
		assertEquals(true, out.get("Success"));
		assertEquals("new", text(id("/KC/target.txt")));
		// The target's current version is now version 2, holding the source's text.
		assertEquals(Integer.valueOf(2), cs.getVersion(id("/KC/target.txt"), ContentConstants.VERSION_CURRENT).getVersionId());
	}

	@Test
	public void createExpressionRuleMakesRuleInFolderAndAddsItToApplication() throws Exception {
		layout("rulefolder /R", "application App");
		Map<String, Object> out = run("CreateExpressionRule", "folderId=" + id("/R"), "application=" + id("App"),
			"name=my_rule", "description=adds", "definition=ri!a + 1");
		assertEquals(true, out.get("success"));
		FreeformRule rule = (FreeformRule) cs.getChildren(id("/R"), ContentFilter.RULES, 0)[0];
		assertEquals("my_rule ri!a + 1", rule.getName() + " " + rule.getDefinition());
		// The application lists the rule's uuid under the type key 39L.
		List<String> inApp = host.service(ApplicationService.class).getApplication(id("App")).getObjectsByType().get(39L);
		assertEquals(Arrays.asList(rule.getUuid()), inApp);
	}

	@Test
	public void updateExpressionRuleDefinitionSavesNewVersion() throws Exception {
		layout("rulefolder /R", "rule /R/r | definition=1 + 1");
		assertEquals(true, run("UpdateExpressionRuleDefinition", "ruleId=" + id("/R/r"), "definition=2 + 2").get("success"));
		FreeformRule rule = (FreeformRule) cs.getVersion(id("/R/r"), ContentConstants.VERSION_CURRENT);
		assertEquals("2 + 2 v2", rule.getDefinition() + " v" + rule.getVersionId());
	}

	@Test
	public void updateExpressionRuleParamsReplacesParameters() throws Exception {
		layout("rulefolder /R", "rule /R/r | definition=ri!a | params=a:text");
		// Names and types pair by position (x with 1, y with 3), and they replace the old
		// parameter a rather than adding to it.
		assertEquals(true, run("UpdateExpressionRuleParams", "ruleId=" + id("/R/r"), "paramNames=x,y", "paramTypes=1,3")
			.get("success"));
		NamedTypedValue[] params = ((FreeformRule) cs.getVersion(id("/R/r"), ContentConstants.VERSION_CURRENT)).getParams();
		assertEquals("x:1 y:3", params[0].getName() + ":" + params[0].getInstanceType() + " " + params[1].getName() + ":"
			+ params[1].getInstanceType());
	}

	@Test
	public void deleteContentVersionDeletesTheGivenVersion() throws Exception {
		layout("kc /KC", "doc /KC/a.txt | text=v1", "version /KC/a.txt | text=v2", "version /KC/a.txt | text=v3");
		Map<String, Object> out = run("DeleteContentVersion", "Document=" + id("/KC/a.txt"), "VersionNumber=2");
		assertEquals(null, out.get("errorOccurred"));
		assertEquals(Long.valueOf(1), cs.getVersion(id("/KC/a.txt"), 2).getNumberOfVersions());
		// Deleting the middle version leaves version 3 as the current text.
		assertEquals("v3", text(id("/KC/a.txt")));
	}

	@Test
	public void deleteDocumentsCreatedBeforeDateDeletesOlderDocumentsOfFolder() throws Exception {
		// With a cutoff of 2025-01-01, d0 (2020) and d2 (2021) fall before it and d1 (2030) does
		// not. Sub/old.txt (2019) is also older but sits in a subfolder, and it survives, so the
		// count is 2.
		docs("2020-01-01", "2030-01-01", "2021-01-01");
		Map<String, Object> out = run("DeleteDocumentsCreatedBeforeDate", "Folder=" + id("/KC/F"),
			"DeleteBeforeDate=2025-01-01");
		assertEquals(2L, out.get("NumDeletedDocuments"));
		assertEquals(Arrays.asList("Sub", "d1.txt"), children("/KC/F"));
	}

	@Test
	public void deleteDocumentsCreatedBeforeDateRefusesSystemFoldersButTemporaryDocuments() throws Exception {
		// The temporary documents folder is known by its uuid, and /c.txt lands in the community
		// root that the first run targets.
		layout("kc /Temp", "folder /Temp/Docs | uuid=SYSTEM_FOLDER_TEMPORARY_DOCS",
			"doc /Temp/Docs/t.txt | created=2020-01-01", "doc /c.txt | created=2020-01-01");
		try {
			run("DeleteDocumentsCreatedBeforeDate", "Folder=" + cs.getIdByUuid("SYSTEM_COMMUNITY_ROOT"),
				"DeleteBeforeDate=2025-01-01");
			fail("system folder emptied");
		} catch (SmartServiceException e) {
			// The refusal arrives wrapped: the reason is in the cause's message, not in the
			// SmartServiceException itself.
			assertTrue(e.getCause().getMessage().contains("non-temporary system folders"));
		}
		// The root's single document, c.txt, is still there, so the refusal happens before
		// anything is deleted.
		assertEquals(1, cs.getChildrenIds(cs.getIdByUuid("SYSTEM_COMMUNITY_ROOT"), ContentFilter.DOCUMENTS, 0).length);
		// The temporary documents folder is the exception to the rule, and its one old document is
		// deleted.
		assertEquals(1L, run("DeleteDocumentsCreatedBeforeDate", "Folder=" + id("/Temp/Docs"),
			"DeleteBeforeDate=2025-01-01").get("NumDeletedDocuments"));
	}

	@Test
	public void deleteDocumentsOlderThanDateDeletesOldDocumentsAtAnyDepth() throws Exception {
		docs("2020-01-01", "2030-01-01");
		// DeleteType 2 reaches into subfolders: d0 (2020) and Sub/old.txt (2019) go, d1 (2030)
		// stays, and the Sub folder itself is kept.
		assertEquals(2L, run("DeleteDocumentsOlderThanDate", "Folder=" + id("/KC/F"), "DeleteType=2",
			"DeleteBeforeDate=2025-01-01").get("NumDeletedDocuments"));
		assertEquals(Arrays.asList("Sub", "d1.txt"), children("/KC/F"));
	}

	@Test
	public void deleteFolderContentsDeletesEverythingUnderFolder() throws Exception {
		docs("2020-01-01", "2030-01-01");
		// The count of 4 covers d0, d1, Sub and Sub/old.txt, so the folder is counted along with
		// the documents.
		assertEquals(4L, run("DeleteFolderContents", "Folder=" + id("/KC/F"), "DeleteType=1").get("NumDeletedDocuments"));
		assertEquals(Arrays.asList(), children("/KC/F"));
	}

	@Test
	public void deleteMultipleDocumentsDeletesThem() throws Exception {
		docs("2020-01-01", "2030-01-01");
		// Documents takes the ids joined by commas.
		Map<String, Object> out = run("DeleteMultipleDocuments", "Documents=" + id("/KC/F/d0.txt") + "," + id("/KC/F/d1.txt"));
		assertEquals(true, out.get("Success"));
		assertEquals(Arrays.asList("Sub"), children("/KC/F"));
	}

	@Test
	public void deleteMultipleDocumentsSkipsWhatIsNoDocument() throws Exception {
		docs("2020-01-01");
		Map<String, Object> out = run("DeleteMultipleDocuments", "Documents=" + id("/KC/F/d0.txt") + "," + id("/KC/F/Sub"));
		// Success turns false as soon as any id is skipped, even though d0 was deleted.
		assertEquals(false, out.get("Success"));
		assertArrayEquals(new Long[] {id("/KC/F/d0.txt")}, (Long[]) out.get("DeletedDocumentIds"));
		assertArrayEquals(new Long[] {id("/KC/F/Sub")}, (Long[]) out.get("SkippedDocumentIds"));
		assertEquals(Arrays.asList("Sub"), children("/KC/F"));
	}

	@Test
	public void folderSecurityMemberRemoverRemovesUserFromEveryRole() throws Exception {
		layout("user john", "user mary", "kc /KC", "folder /KC/F", "roles /KC/F | readers=john,mary | authors=john");
		// An entry with a stringId names a user. John is taken out of every role he holds.
		run("FolderSecurityMemberRemover", "Folder=" + id("/KC/F"), "MemberToRemove=[{type:4,stringId:john}]");
		assertEquals(Arrays.asList("mary"), users(id("/KC/F"), "readers"));
		assertEquals(Arrays.asList(), users(id("/KC/F"), "authors"));
		// After the change the folder's role map no longer inherits from its parent.
		assertEquals(false, cs.getRoleMap(id("/KC/F"), false).getRoles()[0].isInherit());
	}

	@Test
	public void kcSecurityMemberRemoverRemovesGroup() throws Exception {
		layout("user john", "group G | members=john", "kc /KC", "roles /KC | administratorGroups=G | readers=john");
		// This entry names group G by its id. Removing the group leaves john as a reader, so the
		// group's members are not removed one by one.
		run("KCSecurityMemberRemover", "KnowledgeCenter=" + id("/KC"), "MemberToRemove=[{type:5,id:" + id("G") + "}]");
		ContentRoleMap map = cs.getRoleMap(id("/KC"), false);
		assertArrayEquals(new Long[0], map.getAdministratorGroups());
		assertArrayEquals(new String[] {"john"}, map.getReaders());
	}

	@Test
	public void inheritedSecuritySetterForDocMakesDocumentInheritAgain() throws Exception {
		layout("user john", "user mary", "kc /KC", "roles /KC | readers=mary", "doc /KC/a.txt",
			"roles /KC/a.txt | readers=john | inherit=false");
		run("InheritedSecuritySetterForDoc", "documents=" + id("/KC/a.txt"));
		// The true argument asks for the map with inherited entries, which is why mary from /KC
		// shows up as a reader.
		ContentRoleMap map = cs.getRoleMap(id("/KC/a.txt"), true);
		assertArrayEquals(new String[] {"Administrator"}, map.getAdministrators());
		// John's explicit reader entry is gone; only the inherited reader mary remains.
		assertArrayEquals(new String[] {"mary"}, map.getAggregateReaders());
	}

	@Test
	public void inheritedSecuritySetterForFolderKeepsChangesRequireApproval() throws Exception {
		layout("user john", "kc /KC", "folder /KC/F | approval=true", "roles /KC/F | readers=john | inherit=false");
		run("InheritedSecuritySetterForFolder", "Folder=" + id("/KC/F"));
		Content f = cs.getVersion(id("/KC/F"), ContentConstants.VERSION_CURRENT);
		// The approval flag set on the folder survives the reset, and the security value reads 15.
		assertEquals("true 15", f.getChangesRequireApproval() + " " + f.getSecurity());
		assertEquals(Arrays.asList(), users(id("/KC/F"), "readers"));
	}

	@Test
	public void ruleConstantVersionDeleterChecksKeepVersionsAndDeletesOldVersions() throws Exception {
		constantWithVersions(7);
		try {
			// A keepVersions of 2 fails validation before the job runs, with the message naming
			// the input and its error key.
			run("RuleConstantVersionDeleter", "folderIds=" + id("/R"), "keepVersions=2");
			fail("keepVersions 2 accepted");
		} catch (Runner.ValidationFailed e) {
			assertEquals("keepVersions: error.versionNum", e.getMessage());
		}
		run("RuleConstantVersionDeleter", "folderIds=" + id("/R"), "keepVersions=3");
		// Of the seven versions (values 1 to 7), versions 2 and 3 are deleted, while the first
		// version and versions 4 to 7 remain.
		assertEquals(Arrays.asList(1, 4, 5, 6, 7), constantValues("/R/C"));
	}

	@Test
	public void ruleConstantVersionDeleterKeepsVersionsNewerThanOldestAge() throws Exception {
		constantWithVersions(7);
		// Version 2 (2020-02-01) is older than oldestAge 2020-02-15 and is deleted. Version 3
		// (2020-03-01) is newer, so it is kept even where keepVersions alone removed it.
		run("RuleConstantVersionDeleter", "folderIds=" + id("/R"), "keepVersions=3", "oldestAge=2020-02-15");
		assertEquals(Arrays.asList(1, 3, 4, 5, 6, 7), constantValues("/R/C"));
	}

	@Test
	public void setFolderSecurityWithOverwriteReplacesRoleMap() throws Exception {
		layout("user john", "user mary", "kc /KC", "folder /KC/F", "roles /KC/F | readers=john | authors=mary");
		// With Overwrite true, roles not named in the inputs are cleared, so mary's author entry
		// goes.
		run("SetFolderSecurity", "Folder=" + id("/KC/F"), "ReaderPeople=[{type:4,stringId:mary}]", "Overwrite=true");
		assertEquals(Arrays.asList("mary"), users(id("/KC/F"), "readers"));
		assertEquals(Arrays.asList(), users(id("/KC/F"), "authors"));
	}

	@Test
	public void setFolderSecurityWithoutOverwriteKeepsMembersNotNamed() throws Exception {
		layout("user john", "user mary", "kc /KC", "folder /KC/F", "roles /KC/F | readers=john,mary | inherit=false");
		// Without Overwrite, naming john as an author moves him out of readers, while mary, who is
		// not named, stays a reader.
		run("SetFolderSecurity", "Folder=" + id("/KC/F"), "AuthorPeople=[{type:4,stringId:john}]", "Overwrite=false");
		assertEquals(Arrays.asList("mary"), users(id("/KC/F"), "readers"));
		assertEquals(Arrays.asList("john"), users(id("/KC/F"), "authors"));
		try {
			// A user name with no user behind it is rejected with the error.invalidrolemap message
			// key.
			run("SetFolderSecurity", "Folder=" + id("/KC/F"), "ReaderPeople=[{type:4,stringId:nobody}]",
				"Overwrite=false");
			fail("unknown user accepted");
		} catch (SmartServiceException e) {
			assertEquals("error.invalidrolemap", e.getUserMessageKey());
		}
	}
}
