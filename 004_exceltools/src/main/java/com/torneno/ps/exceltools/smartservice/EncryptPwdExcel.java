/*
 * Password-protects an .xlsx document from the content store and saves the encrypted copy as a new
 * document. validate must run first: it resolves the source document's internal file path into
 * fileName, which run and createDocument both read. run writes the workbook through an agile-mode
 * encryptor into an in-memory POI file system. It then streams that file system into a document
 * created by createDocument. Results are reported through documentWithPassword, errorOccurred and
 * errorMessage rather than by throwing.
 */
package com.torneno.ps.exceltools.smartservice;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentOutputStream;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.io.FileInputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

@PaletteInfo(paletteCategory = "Integration Services", palette = "Excel Tools")
public class EncryptPwdExcel extends AppianSmartService {
  private static final Logger LOG = Logger.getLogger(EncryptPwdExcel.class);
  private final SmartServiceContext smartServiceCtx;
  /**
   * Content id of the source workbook; validate turns it into fileName.
   */
  private Long documentToBeProtected;
  private String password;
  private String newDocumentName;
  private Long saveInFolder;
  /**
   * Id of the encrypted copy, assigned only when run reaches the end of the upload.
   */
  private Long documentWithPassword;
  /**
   * Output flag; it reads null if run has never executed on this instance.
   */
  private Boolean errorOccurred;
  private String errorMessage;
  private final ContentService contentService;
  /**
   * Internal path of the source file, filled by validate; run and createDocument depend on it
   * being set.
   */
  private String fileName;

  public void run() throws SmartServiceException {
    // Assume failure until the new document id is stored, so an exception at any later step still
    // reports an error.
    errorOccurred = true;
    try (
      POIFSFileSystem poiFileSystem = new POIFSFileSystem()
    ) {
      // The password is set on the encryptor before getDataStream is asked for the output stream.
      EncryptionInfo encryptionInfo = new EncryptionInfo(EncryptionMode.agile);
      Encryptor encryptor = encryptionInfo.getEncryptor();
      encryptor.confirmPassword(password);
      // These resources must close before the file system is written out, because closing the
      // encryptor's stream is what completes the encrypted package inside poiFileSystem.
      try (
        OPCPackage opcPackage = OPCPackage.open(new FileInputStream(fileName));
        OutputStream os = encryptor.getDataStream(poiFileSystem);
      ) {
        // Saves the whole workbook package through the encrypting stream into the in-memory file
        // system.
        opcPackage.save(os);
      }
      // The target document is created only after encryption has finished, so an earlier failure
      // creates no document.
      try (ContentOutputStream newDocOutputStream = createDocument()) {
        // Copies the encrypted container from memory into the new document's content stream.
        poiFileSystem.writeFilesystem(newDocOutputStream);
        newDocOutputStream.flush();
        // The content id is read while the stream is still open, and only then is the flag
        // cleared.
        documentWithPassword = newDocOutputStream.getContentId();
        errorOccurred = false;
      }
    } catch (PrivilegeException e) {
      // Each catch maps an exception to a fixed message. Only the last branch logs the exception
      // itself.
      errorMessage = "Privilege Exception";
      errorOccurred = true;
    } catch (InvalidFormatException e) {
      // OPCPackage.open raises InvalidFormatException when the file is not a readable OOXML
      // package.
      errorMessage = "Unable to read the file may be it is already protected with password";
      errorOccurred = true;
    } catch (IllegalArgumentException e) {
      // Any IllegalArgumentException from the steps above is reported with this folder message.
      errorMessage = "A folder needs to be provided for this particular configuration";
      errorOccurred = true;
    } catch (Exception e) {
      errorMessage = "Unknown error while password protecting Excel";
      LOG.error("Unknown error while password protecting Excel", e);
      errorOccurred = true;
    }
  }

  /**
   * Creates a new document in Appian
   * @return the ContentOutputStream for the new document
   * @throws InvalidContentException
   * @throws PrivilegeException
   * @throws InsufficientNameUniquenessException
   * @throws StorageLimitException
   * @throws DuplicateUuidException
   */
  private ContentOutputStream createDocument()
    throws InvalidContentException, PrivilegeException, InsufficientNameUniquenessException, StorageLimitException, DuplicateUuidException {
    // The new document takes the source file's extension, which validate checks to be xlsx.
    String extension = FilenameUtils.getExtension(this.fileName);
    // The document is placed in saveInFolder under newDocumentName.
    Document document = new Document(this.saveInFolder, this.newDocumentName, extension);
    document.setState(255);
    // ALLOCATE_FSID lets the content service choose the storage location. upload returns an open
    // stream that the caller must fill and close, which run does with try-with-resources.
    document.setFileSystemId(ContentConstants.ALLOCATE_FSID);
    return this.contentService.upload(document, ContentConstants.UNIQUE_NONE);
  }

  /**
   * contentService is used by validate and by createDocument's upload.
   */
  public EncryptPwdExcel(SmartServiceContext smartServiceCtx, ContentService contentService) {
    this.smartServiceCtx = smartServiceCtx;
    this.contentService = contentService;
  }

  /**
   * Checks the inputs and, as a side effect, sets fileName from the current version of
   * documentToBeProtected. The checks do not stop at the first error, so several messages keyed by
   * input name can be reported together.
   */
  public void validate(MessageContainer messages) {
    try {
      this.fileName = this.contentService
        .getInternalFilename(this.contentService.getVersionId(this.documentToBeProtected, ContentConstants.VERSION_CURRENT));
      String extension = FilenameUtils.getExtension(this.fileName);
      // Only the extension is compared, ignoring case: report.XLSX passes, while report.xls and
      // report.csv fail.
      if (!FilenameUtils.equals(extension, "xlsx", false, IOCase.INSENSITIVE)) {
        messages.addError("documentToBeProtected", "extensionError");
      }
      // isBlank already covers the empty case, so a password made only of spaces is rejected.
      if (StringUtils.isEmpty(this.password) || StringUtils.isBlank(this.password)) {
        messages.addError("password", "passwordError");
      }
      if (StringUtils.isEmpty(this.newDocumentName) || StringUtils.isBlank(this.newDocumentName)) {
        messages.addError("newDocumentName", "newDocumentNameError");
      }
      if (this.saveInFolder == null) {
        messages.addError("saveInFolder", "saveInFolderError");
      }
    } catch (InvalidContentException | InvalidVersionException | PrivilegeException e) {
      // If the document or its version cannot be read, the field checks that had not yet run are
      // skipped and one generic error is reported.
      messages.addError("genericError", "genericError");
    }
  }

  @Input(required = Required.ALWAYS)
  @Name("documentToBeProtected")
  @DocumentDataType
  public void setDocumentToBeProtected(Long val) {
    this.documentToBeProtected = val;
  }

  @Input(required = Required.ALWAYS)
  @Name("password")
  public void setPassword(String val) {
    this.password = val;
  }

  @Input(required = Required.ALWAYS)
  @Name("newDocumentName")
  public void setNewDocumentName(String val) {
    this.newDocumentName = val;
  }

  @Input(required = Required.ALWAYS)
  @Name("saveInFolder")
  @FolderDataType
  public void setSaveInFolder(Long val) {
    this.saveInFolder = val;
  }

  /**
   * Output: id of the encrypted copy, null unless a run succeeded.
   */
  @Name("documentWithPassword")
  @DocumentDataType
  public Long getDocumentWithPassword() {
    return this.documentWithPassword;
  }

  @Name("errorOccurred")
  public Boolean getErrorOccurred() {
    return this.errorOccurred;
  }

  @Name("errorMessage")
  public String getErrorMessage() {
    return this.errorMessage;
  }
}
