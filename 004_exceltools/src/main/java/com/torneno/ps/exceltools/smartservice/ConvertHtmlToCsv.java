/*
 * Process node that finds the first element matching a CSS query in a stored HTML document, turns
 * its table rows into CSV text and saves it as a new csv document beside the source. run downloads
 * the current version, parses it with Jsoup, and writes one header line from the th cells plus one
 * line per row that has td cells. It then creates the document, writes the bytes to its internal
 * file and updates the stored size. Errors are not thrown: they set errorOccurred and errorTxt,
 * and returnDocument stays unset.
 */
package com.torneno.ps.exceltools.smartservice;

import com.torneno.ps.exceltools.util.ContentHelperUtils;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.content.ContentConstants;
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
import com.torneno.suiteapi.process.framework.Unattended;
import com.torneno.suiteapi.process.palette.PaletteInfo;
import com.torneno.suiteapi.type.TypeService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@PaletteInfo(paletteCategory = "Integration Services", palette = "Excel Tools")
@Order({ "htmlDocument", "cssQuery" })
@Unattended
public class ConvertHtmlToCsv extends AppianSmartService {

  final private ContentService contentService;
  private static final Logger LOG = Logger.getLogger(ConvertHtmlToCsv.class);

  private Long htmlDocument;
  private String cssQuery;

  private Long returnDocument;
  private Boolean errorOccurred;
  private String errorTxt;

  public ConvertHtmlToCsv(SmartServiceContext ssc_, ContentService cs_, TypeService ts_) {
    this.contentService = cs_;
  }

  @Override
  public void run() throws SmartServiceException {
    LOG.debug("HTML Document: " + htmlDocument);
    LOG.debug("CSS Query: " + cssQuery);
    FileOutputStream fop = null;
    try {
      // download returns an array; only its first entry, the current version of htmlDocument, is
      // used.
      Document htmlDoc = contentService.download(htmlDocument, ContentConstants.VERSION_CURRENT, false)[0];
      File htmlFile = new File(htmlDoc.getInternalFilename());
      // Parsed as UTF-8 with an empty base URI.
      org.jsoup.nodes.Document doc = Jsoup.parse(htmlFile, "UTF-8", "");

      // first() yields null when nothing matches, which becomes the "No table found" error text.
      Element table = doc.select(cssQuery).first();
      if (table == null) {
        throw new RuntimeException("No table found");
      }
      // select searches all descendants, so rows of tables nested inside the match are included
      // too.
      Elements rows = table.select("tr");
      if (rows == null) {
        throw new RuntimeException("No rows found");
      }
      String data = "";
      // Gathered across every row: each th in the matched element becomes one field of a single
      // header line, in document order.
      Elements ths = rows.select("th");
      if (!ths.isEmpty()) {
        List<String> headers = new ArrayList<>();
        for (Element th : ths) {
          headers.add(escapeText(th.text()));
        }
        data = String.join(",", headers);
      }

      // Rows with no td cells add nothing. Lines are joined with CRLF, and the first line gets no
      // leading break when there is no header. Example: header cells A, B and a row 1, 2 give
      // "A","B" then CRLF then "1","2".
      for (Element row : rows) {
        List<String> cells = new ArrayList<>();
        Elements tds = row.select("td");
        for (Element td : tds) {
          cells.add(escapeText(td.text()));
        }
        if (cells.size() > 0) {
          data += (data.isEmpty() ? "" : "\r\n") + String.join(",", cells);
        }
      }
      // The new document takes the source's name and description, with extension csv, in the same
      // parent folder.
      Document csvDoc = ContentHelperUtils.createDocumentInAppian(contentService, htmlDoc.getName(), "csv",
          htmlDoc.getParent(), null, htmlDoc.getName(), htmlDoc.getDescription());
      File csvFile = new File(ContentHelperUtils.getInternalFilePath(contentService, csvDoc));
      fop = new FileOutputStream(csvFile);
      // getBytes with no argument uses the JVM's default charset.
      byte[] contentInBytes = data.getBytes();
      fop.write(contentInBytes);
      fop.flush();
      fop.close();
      returnDocument = csvDoc.getId();
      // Called after the bytes are written, so the recorded size matches the file content.
      contentService.setSizeOfDocumentVersion(returnDocument);
      errorOccurred = false;
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
      errorOccurred = true;
      errorTxt = e.getMessage();
    } finally {
      try {
        // Covers a failure between opening and the close above. A second close after success has
        // no effect on FileOutputStream.
        if (fop != null) {
          fop.close();
        }
      } catch (Exception e) {
        LOG.error(e.getMessage(), e);
        errorOccurred = true;
        errorTxt = e.getMessage();
      }
    }
  }

  private String escapeText(String text) {
    // Every field is quoted and inner quotes are doubled: He said "hi" becomes "He said ""hi""".
    String returnText = text.replaceAll("\"", "\"\"");
    returnText = "\"" + returnText + "\"";
    return returnText;
  }

  @Override
  public void validate(MessageContainer messageContainer) {
  }

  @Input(required = Required.ALWAYS)
  @Name("HtmlDocument")
  @DocumentDataType
  public void setHtmlDocument(Long val) {
    this.htmlDocument = val;
  }

  // The default "table" selects the first table element in the page.
  @Input(required = Required.ALWAYS, defaultValue = "table")
  @Name("CssQuery")
  public void setCssQuery(String val) {
    this.cssQuery = val;
  }

  @Name("returnDocument")
  @DocumentDataType
  public Long getReturnDocument() {
    return this.returnDocument;
  }

  @Name("errorOccurred")
  public Boolean getErrorOccurred() {
    return errorOccurred;
  }

  @Name("errorTxt")
  public String getErrorTxt() {
    return errorTxt;
  }
}
