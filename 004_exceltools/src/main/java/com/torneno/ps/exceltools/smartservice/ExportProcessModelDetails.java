/*
 * Builds an xlsx workbook of process model metadata read from disk, stores it as a new document in
 * a chosen folder, and returns that document's id. run first creates a document through the
 * content service so that it has an internal file path. generateDocument then walks the model
 * directory found from this code's own location, looks up each model by its folder-name UUID, and
 * collects one row of strings per model after a header row. The workbook is written straight to
 * the document's internal file.
 */
package com.torneno.ps.exceltools.smartservice;

import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentOutputStream;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.exceptions.InvalidNodeDataTypeReferenceException;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.PaletteInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@PaletteInfo(paletteCategory = "Integration Services", 
palette = "Excel Tools")
public class ExportProcessModelDetails extends AppianSmartService
{
    
	private final static Logger LOG = Logger.getLogger(ExportProcessModelDetails.class);	 
	
     static long sTime = System.currentTimeMillis();
    
    //Output variables
    private Long outputDocument;
    
    //Input Variables
    private Long saveinFolder;
    /**
     * User-facing name of the new document; the xlsx extension is set separately in run.
     */
    private String fileName;
    
    private final SmartServiceContext sscontext;
    private final ContentService cs;
    private final ProcessDesignService pds;

   
    

    @Input(required = Required.ALWAYS)
	@Name("Save in Folder")
	@FolderDataType
	public void setSaveinFolder(final Long saveinFolder)
	{
		this.saveinFolder = saveinFolder;
	}    
	
    
    @Input(required = Required.ALWAYS)
	@Name("Document Name")
	public void setFileName(final String fileName)
	{
		this.fileName = fileName;
	}     
    
	
	@Name("Document")
	@DocumentDataType
	public Long getOutputDocument()
	{
		return outputDocument;
	}	
 

	
	/**
	 * The design service resolves model UUIDs in generateDocument, and the content service creates
	 * and reads back the output document in writeDocument.
	 */
	public ExportProcessModelDetails ( SmartServiceContext ssc, 
			ProcessDesignService pds, 
			ContentService cs)
	{
		super();
		this.sscontext = ssc;
		this.pds = pds;
		this.cs = cs;
	}
	
	@Override
	public void run() throws SmartServiceException
	{
		// This creates the stored document first, so that its internal file path exists.
		// writeDocument throws a SmartServiceException on any failure.
		Document document = writeDocument(saveinFolder, fileName, "xlsx");
		
		try { 
			// Generation errors are logged and stop the service.
			generateDocument(document.getInternalFilename(),this.pds);
		} catch(Exception e){
			LOG.error("Exception while generating excel", e);
			// The original exception is kept as the cause; outputDocument is left unset when this
			// path is taken.
			throw new SmartServiceException.Builder(getClass(), e).build();
		}
		
		// Reached only after the workbook was written, so a returned id always points at a
		// generated file.
		outputDocument = document.getId();
		LOG.info("Read all process models. Exiting ProcessModelMetaActivity");

	}


	

  
  /**
   * fileName here is the stored document's internal path, not the name from setFileName. The
   * expected layout is root, then a group folder, then a UUID folder holding files, and only the
   * UUID folder's name is passed to the lookup.
   */
  private void generateDocument(String fileName, ProcessDesignService pds) throws Exception {
	  LOG.info("Reading process model meta data started...");

    

	//Get current dir location where jar resides 
	String currentUuid = null;
	String rootDirectory = getSearchLocation();
	ProcessModel currentPM = null;
	int totalXMLFiles = 0;
	FileOutputStream out = null;
	
	// With an empty or null search location nothing is written to the file and only a count of
	// zero is logged.
	if(rootDirectory != null && rootDirectory.length()>0){
		// Create a blank sheet
		XSSFWorkbook workbook = new XSSFWorkbook();  
		XSSFSheet spreadsheet = workbook.createSheet( " All process model details ");
		// Splits after zero columns and one row, so only the header row stays frozen while
		// scrolling.
		spreadsheet.createFreezePane (0, 1);
		ArrayList<Object[]> processModelData = new ArrayList<Object[]>();
		currentPM = pds.getProcessModelByUuid(currentUuid);
		
		// The header is entry 0 of the list, so it lands on spreadsheet row 0, which is read back
		// later for bolding.
		processModelData.add(new String[] {"Process Model name","UUID","ID","Creator","Created on", "Last modified by", "Last modified on", "Latest version", "Num of PVs", "Num of nodes"});
		File rootFile = new File(rootDirectory);
		try{
			if(rootFile.isDirectory()){
				//Model directories
				for(File fi: rootFile.listFiles()){
					//PM UUID folder; plain files under the root are skipped
					if(!fi.isDirectory()) continue;
					for(File file: fi.listFiles()){
						//UUID folder
						currentUuid = file.getName();
						//XML Files
						if(file.isDirectory()){
		                    // The newest file by modification time decides whether the model is
		                    // listed. An empty UUID folder is skipped.
		                    File[] xmlFiles = file.listFiles();
		                    if (xmlFiles.length == 0) continue;
		                    // The comparison is strict, so on equal timestamps the file that comes
		                    // first in listing order is kept.
		                    File lastModifiedFile = xmlFiles[0];
		                    for (int i = 1; i < xmlFiles.length; i++) {
		                        if (lastModifiedFile.lastModified() < xmlFiles[i].lastModified()) {
		                        	lastModifiedFile = xmlFiles[i];
		                        }
		                    }           
						// A failed lookup is logged and only that model is skipped, so one bad
						// UUID does not stop the export.
						try{
		                    // Skip the latest file if it is a processes or draft file
		                    if( !lastModifiedFile.getName().contains("processes") && !lastModifiedFile.getName().contains("draft")){
			                     currentPM = pds.getProcessModelByUuid(currentUuid);
			                
			                     // The regex unwraps a locale-keyed name such as {en_US=Leave
			                     // Request} into Leave Request, and names without braces pass
			                     // through unchanged. Last modified on comes from the newest
			                     // file's timestamp, not from the model.
			                     processModelData.add(new Object[] {currentPM.getName().toString().replaceAll("\\{\\w+=+([^}]+)}","$1"), currentPM.getUuid(),String.valueOf(currentPM.getId()),currentPM.getCreatorUsername(),currentPM.getTimeStampCreated().toString(), currentPM.getLastModifiedUsername(), convertTime(lastModifiedFile.lastModified()),currentPM.getLatestVersion(), String.valueOf(currentPM.getVariables().length),String.valueOf(currentPM.getProcessNodes().length)});
			                    // Counts models added to the sheet, not the files scanned.
			                    totalXMLFiles++;
		                     } 
		                 } catch(InvalidProcessModelException ipm){
		                	 LOG.error("==InvalidProcessModelException=="+ipm.getMessage(), ipm);
		                 }catch(InvalidNodeDataTypeReferenceException re){
		                	 LOG.error("==InvalidProcessModelException=="+re.getMessage(), re);
		                 }
		                 catch(Exception e){
		                	 LOG.error("%%Exception", e);
		                 }
						}
					}
				}
		        //XSSFRow is the row where cell will be written
		        int rowid=0;
		        for (int i=0; i < processModelData.size(); i++) {
				    XSSFRow row = spreadsheet.createRow(rowid++);
				    Object [] objectArr = processModelData.get(i);
				    int cellid = 0;
				    for (Object obj : objectArr){
				       Cell cell = row.createCell(cellid++);
				       // Ids and counts were turned into strings with String.valueOf when the row
				       // was built, so every cell is set as text.
				       cell.setCellValue((String)obj);
				    }
				}
		        Row headerRow = spreadsheet.getRow(0);
		       

		        makeRowBold(workbook, headerRow);
		        // Auto size columns of header row
		        for(int j=0;j<9;j++){
		        	spreadsheet.autoSizeColumn(j);
		        }
				
		        // Replaces the content of the stored document's internal file. The stream is
		        // closed here and again in finally, which also covers a failure during write.
		        out = new FileOutputStream(new File(fileName));
				workbook.write(out);
				out.close();
				LOG.info("All process models meta data has been read and exported to excel.");
			}
			
			
		}catch(Exception e){
			LOG.error(e.getMessage(), e);
			// Rethrown after logging so that run wraps it in a SmartServiceException.
			throw e;
		}	
		finally{
			if(out !=null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}			
			}
        }
	}
	LOG.info("Read "+totalXMLFiles+" Process models.");
  }
  
  
  /**
   * Returns the seventh ancestor of the code location plus _admin/models. For example, a jar at
   * /a/b/c/d/e/f/g/h/x.jar climbs through /a/b/c/d/e/f/g/h, then up to /a/b on the seventh step,
   * giving /a/b/_admin/models on Unix.
   */
  private String getSearchLocation(){
	  String path = "";
	  // Location of the jar or class directory this class was loaded from; its URL path string is
	  // used directly as a file path.
	  URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
	  File codeFile = new File(location.getPath());	  
	  File level1 = new File(codeFile.getParent());
	  File level2 = new File(level1.getParent());
      File level3 = new File(level2.getParent());
      File level4 = new File(level3.getParent());
      File level5 = new File(level4.getParent());
      File level6 = new File(level5.getParent());
      File level7 = new File(level6.getParent());
     
      // The jar location is climbed seven parent directories and the process model store is taken
      // as "_admin/models" beneath that, joined with the platform's separator.
      path = level7.getPath() + File.separator + "_admin" + File.separator + "models";
      LOG.info("Process models location: "+path);

	  return path;
	  
  }
  /**
   * Formats epoch milliseconds as day, month number, four-digit year and 24-hour time, separated
   * by spaces, in the JVM default time zone.
   */
  private String convertTime(long time){
	    Date date = new Date(time);
	    Format format = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
	    return format.format(date);
	}
  
  /**
   * One style is created and shared by all cells up to getLastCellNum, which is the last cell
   * index plus one, so a ten-column header styles cells 0 to 9.
   */
  private static void makeRowBold(Workbook wb, Row row){
	    CellStyle style = wb.createCellStyle();//Create style
	    Font font = wb.createFont();//Create font
	    font.setBold(true);//Make font bold
	    style.setFont(font);//set it to bold
	 
	    for(int i = 0; i < row.getLastCellNum(); i++){//For each cell in the row 
	        row.getCell(i).setCellStyle(style);//Set the style
	    }      
  }
  
  /**
   * Creates the document record and then reads it back by content id, because the Document
   * returned by download carries the internal filename that generateDocument writes to. Any
   * exception in these steps, including an empty download result, becomes a SmartServiceException.
   */
  private Document writeDocument(Long folderId, String filename,String extension) throws SmartServiceException {		
		Document d = null;
		try{
			d=new Document();
			d.setParent(folderId);
			d.setName(filename);
			d.setExtension(extension);
			d.setSize(10240);
			d.setState(255);
			
	        // The returned stream supplies the content id of the new document that is used for the
	        // lookup below.
	        ContentOutputStream out = cs.upload(d,ContentConstants.UNIQUE_NONE);
	        // The current version is requested, and the first element of the result is taken as
	        // the created document.
	        Document[] documents = cs.download(out.getContentId(),ContentConstants.VERSION_CURRENT,false);
	        d= documents[0];		
			return d;
		}catch(Exception e){
			throw new SmartServiceException.Builder(getClass(), e).build();
		}
	}
}
