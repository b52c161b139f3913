/*
 * Appends a text input to the end of a stored document's file and then registers that file again
 * through AppianUtils.createDocumentInAppian. run looks up the document by its id, resolves its
 * internal file path, opens that file in append mode, writes the text and flushes it. It then
 * passes the same path, the source id and the source document's name and description to
 * createDocumentInAppian. Both inputs are set through annotated setters before run, and any
 * failure is logged and rethrown as a SmartServiceException.
 */
package com.torneno.ps.plugins.textutilities;

import com.torneno.ps.plugins.filetransfer.AppianUtils;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Order;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.DocumentGeneration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

@DocumentGeneration
// Set the ordering within the designer with regards to inputs
@Order( { "sourceDocument", "textToAppend" } )
public class AppendTextToFile extends AppianSmartService {
	protected final SmartServiceContext smartServiceCtx;
	protected final ContentService cs;

	private static final Logger LOG = Logger.getLogger(AppendTextToFile.class);

	private Long sourceDocument;
	private String textToAppend;

	public AppendTextToFile(SmartServiceContext smartServiceCtx,
			ContentService cs) {
		this.smartServiceCtx = smartServiceCtx;
		this.cs = cs;
	}

	@Override
	public void run() throws SmartServiceException {

		FileWriter fstream = null;
		BufferedWriter out = null;

		try {
			Document document = AppianUtils
					.getDocumentFromAppian(cs, sourceDocument);
			String path = AppianUtils.getInternalFilePath(cs, document);

			File file = new File(path);
			// The true flag opens the file for appending, so the existing content is kept and the
			// text goes after it instead of replacing it.
			fstream = new FileWriter(file.getAbsoluteFile(), true);
			out = new BufferedWriter(fstream);
			out.write(textToAppend);
			// Flushing here pushes the buffered text into the file before createDocumentInAppian
			// is handed the same path.
			out.flush();

			// Create the file in Appian
			AppianUtils.createDocumentInAppian(cs, path, null,
					sourceDocument, document.getName(), document.getDescription());

		} catch (Exception e) {
			LOG.error(e);
			// Any exception, checked or runtime, is wrapped, so the caller sees only
			// SmartServiceException.
			throw new SmartServiceException.Builder(AppendTextToFile.class, e).build();
		} finally {
			// Closing out also closes fstream beneath it, so the second close repeats an earlier
			// one.
			try {
				if (out != null)
					out.close();
				if (fstream != null)
					fstream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	// No checks run here; the inputs depend only on Required.ALWAYS.
	@Override
	public void validate(MessageContainer messages) {
	}

	@Override
	public void onSave(MessageContainer messages) {
	}

	@Input(required = Required.ALWAYS)
	@Name("textToAppend")
	public void setTextToAppend(String val) {
		this.textToAppend = val;
	}

	@Input(required = Required.ALWAYS)
	@Name("sourceDocument")
	@DocumentDataType
	public void setSourceDocument(Long val) {
		this.sourceDocument = val;
	}
}
