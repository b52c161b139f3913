/*
 * Builds a zip document by copying the entries of an optional base zip and then adding further
 * documents under given entry paths, saving the result as a new document in a folder or as a new
 * version of an existing document. run loads the base document, has createDocument make the target
 * and return its id, and opens a zip stream straight onto the target's internal file.
 * copyExistingEntries writes the base entries first, then copyCollabEntries writes each
 * documentsToAdd[i] under documentPathList[i], and finally the stored size is refreshed. validate
 * checks that the inputs form one of the two modes and that the two input lists pair up by index.
 */
package com.torneno.ps.ss;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.ContentExpiredException;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.NotLockOwnerException;
import com.torneno.suiteapi.content.exceptions.PendingApprovalException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.palette.DocumentGeneration;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

@DocumentGeneration
@Order({"BaseDocument", "CreateNewDocument", "NewDocumentName", "NewDocumentDesc", "SaveInFolder", "ExistingDocument", "DocumentsToAdd", "DocumentPaths"})
public class AddDocumentsToZip extends AppianSmartService {
	private static final Logger LOG = Logger.getLogger(AddDocumentsToZip.class);

	private ContentService cs;
	
	private Long baseDocument;
	// Filled by run before createDocument, which may copy its name and extension.
	private Document baseDoc;
	
	private Boolean createNewDocument;
	private String newDocumentName;
	private String newDocumentDesc;
	private Long saveInFolder;
	private Long existingDocument;
	private Long[] documentsToAdd;
	// Entry paths matched by index to documentsToAdd; setDocumentPaths appends, so repeated calls
	// accumulate.
	private ArrayList<String> documentPathList = new ArrayList<String>();
	
	// Id of the created document or version; set by run and read through getNewDocumentCreated.
	private Long newDocumentCreated; // output
	
	public AddDocumentsToZip(ContentService cs) {
		this.cs = cs;
	}
	
	@Override
	public void run() throws SmartServiceException {
		try {
			//Load the base document
			if(baseDocument != null) {
				// Loaded before the target is created because createDocument may take the base
				// document's name and extension.
				baseDoc = getDocument(baseDocument);
			}
			
			//Add a new document to contain the contents of everything we are adding
			newDocumentCreated =  createDocument();
			
			// The zip is written directly into the storage file of the document or version just
			// created.
			ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(getInternalFilename(newDocumentCreated)));
			if(baseDocument != null) {
				// Base entries go first, skipping any names that are about to be added, so an
				// added document replaces a same-named entry instead of producing a duplicate
				// name.
				copyExistingEntries(zout);
			}
			copyCollabEntries(zout);
			zout.close();
			// Runs only after the file is fully written, so the recorded size matches the finished
			// zip.
			cs.setSizeOfDocumentVersion(newDocumentCreated);
		} catch (Exception e) {
			// Any failure, including checked content and I/O exceptions, is reported as a single
			// service exception.
			throw new SmartServiceException.Builder(AddDocumentsToZip.class, e).build();
		}
	}
		
	private Long createDocument()
			throws InvalidContentException, StorageLimitException,
			PrivilegeException, InsufficientNameUniquenessException,
			DuplicateUuidException, InvalidVersionException,
			NotLockOwnerException, PendingApprovalException,
			ContentExpiredException {
		if(createNewDocument) {
			Document doc = new Document();
			doc.setDescription(newDocumentDesc);
			doc.setParent(saveInFolder);
			
			// With no name given, both name and extension come from the base document.
			if(newDocumentName == null || newDocumentName.isEmpty()) {
				doc.setName(baseDoc.getName());
				doc.setExtension(baseDoc.getExtension());
			} else {
				if(newDocumentName.contains(".")) {
					// The split is at the first dot, so "report.final.zip" gives name "report" and
					// extension "final.zip".
					int dotIndex = newDocumentName.indexOf('.');
					doc.setName(newDocumentName.substring(0,dotIndex));
					doc.setExtension(newDocumentName.substring(dotIndex + 1));
				} else {
					doc.setName(newDocumentName);
					// A name without a dot keeps the base document's extension, e.g. "summary"
					// becomes summary plus the base extension.
					doc.setExtension(baseDoc.getExtension());
				}
			}
			
			return cs.create(doc, ContentConstants.UNIQUE_NONE);			
		} else {
			Document oldVersionDoc = cs.download(existingDocument, ContentConstants.VERSION_CURRENT, false)[0];
			// The new version keeps the parent, name, extension and id of the current version
			// unless overridden below.
			Document newVersionDoc = new Document(oldVersionDoc.getParent(), oldVersionDoc.getName(), oldVersionDoc.getExtension());
			newVersionDoc.setId(oldVersionDoc.getId());
			if(newDocumentName != null && !newDocumentName.isEmpty()) {
				// Only the name is replaced; the extension stays that of the existing document.
				newVersionDoc.setName(newDocumentName);
			}
			if(newDocumentDesc != null && !newDocumentDesc.isEmpty()) {
				newVersionDoc.setDescription(newDocumentDesc);
			} else {
				// An empty or missing description keeps the current version's description.
				newVersionDoc.setDescription(oldVersionDoc.getDescription());
			}
			// The id of the first element returned is taken as the new version's id.
			return cs.createVersion(newVersionDoc, ContentConstants.UNIQUE_NONE).getId()[0];
		}
	}

	private void copyExistingEntries(ZipOutputStream zout)
			throws IOException, InvalidContentException,
			InvalidVersionException, PrivilegeException {

		ZipEntry entry;
		LOG.debug("[EXISTING] Copying Existing Entries");
		// Reads the base document's storage file, which run loaded earlier.
		ZipInputStream zin = new ZipInputStream(new FileInputStream(baseDoc.getInternalFilename()));
		while ((entry = zin.getNextEntry())!=null){
			String name = entry.getName();
			// Names listed in documentPathList are written later by copyCollabEntries.
			if (!documentPathList.contains(name)){
				LOG.debug("[EXISTING] Copying " + name);
				copyEntry(zin, zout, name);
			}
		}
		zin.close();
		
	}

	private void copyCollabEntries(ZipOutputStream zout) throws InvalidContentException, IOException,
			InvalidVersionException, PrivilegeException {
		LOG.debug("[COLLAB] Copying Collab Entries");
		// The loop is driven by the path list, so documentsToAdd must have at least as many ids;
		// validate requires equal lengths.
		for(int i = 0; i<documentPathList.size(); i++) {
			InputStream in = new FileInputStream(getInternalFilename(documentsToAdd[i]));
			LOG.debug("[COLLAB] Copying " + documentPathList.get(i));
			copyEntry(in, zout, documentPathList.get(i));
			in.close();
		}
		zout.close();
	}

	private void copyEntry(InputStream in, ZipOutputStream zout, String name)
			throws IOException {
		// Copies in 1024-byte chunks until read returns no more bytes, then closes the entry so
		// the next one can start.
		byte[] buf = new byte[1024];
		int len;
		zout.putNextEntry(new ZipEntry(name));
		while ((len = in.read(buf)) > 0) {
		   zout.write(buf, 0, len);
		}
		zout.closeEntry();
	}
	
	private Document getDocument(Long docId)
			throws InvalidContentException, InvalidVersionException,
			PrivilegeException {
		// Takes the first document from the current-version download.
		return cs.download(docId, ContentConstants.VERSION_CURRENT, false)[0];
	}
	
	private String getInternalFilename(Long docId) throws InvalidContentException, InvalidVersionException, PrivilegeException {
		return getDocument(docId).getInternalFilename();
	}


	@Override
	public void validate(MessageContainer messages) {
		if(createNewDocument) {
			// A name is required only when there is no base document to borrow one from.
			if((newDocumentName == null || newDocumentName.isEmpty()) && baseDocument == null) {
				messages.addError("NewDocumentName", "newdocumentname.missing");
			}  
			if (saveInFolder == null) {
				messages.addError("SaveInFolder", "saveinfolder.missing");
			} 
			// Without a base document the extension must come from the name, so a name with no dot
			// is rejected.
			if(baseDocument == null && newDocumentName != null && !newDocumentName.contains(".")) {
				messages.addError("NewDocumentName", "newdocumentname.missingextension");
			} 
		} else {
			if(existingDocument == null) {
				messages.addError("ExistingDocument", "existingdocument.missing");
			}
		}
		if(documentsToAdd == null || documentsToAdd.length == 0) {
			messages.addError("DocumentsToAdd", "documentstoadd.missing");
		}
		if(documentPathList == null || documentPathList.size() == 0) {
			messages.addError("DocumentPaths", "documentspaths.missing");
		}
		// Lengths must match because entries are paired by index in copyCollabEntries.
		if(documentsToAdd != null && documentsToAdd.length != documentPathList.size()) {
			messages.addError("DocumentsToAdd", "documentstoadd.sizemismatch");
		}
	}

	@Input(required = Required.OPTIONAL)
	@Name("BaseDocument")
	@DocumentDataType
	public void setBaseDocument(Long val) {
		this.baseDocument = val;
	}
	
	@Input(required = Required.ALWAYS)
	@Name("CreateNewDocument")
	public void setCreateNewDocument(Boolean val) {
		this.createNewDocument = val;  
	}

	@Input(required = Required.OPTIONAL)
	@Name("NewDocumentName")
	public void setNewDocumentName(String val) {
		this.newDocumentName = val;
	}
	
	@Input(required = Required.OPTIONAL)
	@Name("NewDocumentDesc")
	public void setNewDocumentDesc(String val) {
		this.newDocumentDesc = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("SaveInFolder")
	@FolderDataType
	public void setSaveInFolder(Long val) {
		this.saveInFolder = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("ExistingDocument")
	@DocumentDataType
	public void setExistingDocument(Long val) {
		this.existingDocument = val;
	}

	@Input(required = Required.ALWAYS)
	@Name("DocumentsToAdd")
	@DocumentDataType
	public void setDocumentsToAdd(Long[] val) {
		this.documentsToAdd = val;
	}
	
	@Input(required = Required.ALWAYS)
	@Name("DocumentPaths")
	public void setDocumentPaths(String[] val) {
		// Each path is appended in order, keeping positions aligned with documentsToAdd.
		for(String path : val) {
			this.documentPathList.add(path);
		}
	}
	
	@Name("NewDocumentCreated")
	@DocumentDataType
	public Long getNewDocumentCreated() {
		return this.newDocumentCreated;
	}
}
