/*
 * Builds a spreadsheet listing the process models found on disk and stores it as a new document in
 * a chosen folder. run first creates an empty xlsx document through the content service.
 * generateDocument then writes the workbook straight to that document's internal file. It scans
 * the models folder, looks up each model by its folder name through the design service, and writes
 * one text row per model under a bold, frozen header row. The document id becomes the output only
 * after the workbook has been written without error.
 */
package com.torneno.ps.exceltools.smartservice.export;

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
import com.torneno.suiteapi.process.framework.Unattended;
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

@PaletteInfo(paletteCategory = "#Deprecated#", palette = "#Deprecated#")
@Unattended
@Deprecated
public class ExportProcessModelDetails extends AppianSmartService {

    private static final Logger LOG = Logger.getLogger(ExportProcessModelDetails.class);
    static long sTime = System.currentTimeMillis();
    private Long outputDocument;
    private Long saveinFolder;
    private String fileName;
    /**
     * Set once in the constructor; the content service is used by writeDocument and the design
     * service is passed on to generateDocument.
     */
    private final SmartServiceContext sscontext;
    private final ContentService cs;
    private final ProcessDesignService pds;

    /***************************************************************************
     * getter and setter methods.
     **************************************************************************/
    @Input(required = Required.ALWAYS)
    @Name("Save in Folder")
    @FolderDataType
    public void setSaveinFolder(Long saveinFolder) {
	this.saveinFolder = saveinFolder;
    }

    @Input(required = Required.ALWAYS)
    @Name("Document Name")
    public void setFileName(String fileName) {
	this.fileName = fileName;
    }

    @Name("Document")
    @DocumentDataType
    public Long getOutputDocument() {
	// Stays null until run finishes, because it is assigned only after generation succeeds.
	return outputDocument;
    }
    public ExportProcessModelDetails(SmartServiceContext _ssc, ProcessDesignService pds,	ContentService _cs) {
	this.sscontext = _ssc;
	this.pds = pds;
	this.cs = _cs;
    }
    /***************************************************************************
     * This run() section will read the process model meta data and generate the excel.
     **************************************************************************/
    public void run() throws SmartServiceException {
		// The document is created before any scanning, so its internal file path is the target for
		// the workbook; a failure here ends run before anything is read.
		Document d = writeDocument(saveinFolder, fileName, "xlsx");
		try {
			generateDocument(d.getInternalFilename(), pds);
		} catch (Exception e) {
			LOG.error("Exception while generating excel", e);
			// Any generation failure is wrapped, so the output document id is never set in that
			// case.
			throw new SmartServiceException.Builder(getClass(), e).build();
		}
		outputDocument = d.getId();
		LOG.info("Read all process models. Exiting ProcessModelMetaActivity");
    }
    
    /***************************************************************************
     * This generateDocument() section will read process models and put meta data into excel.
     * @param fileName path of the excel file to write
     * @param pds process design service used to look up the models
     **************************************************************************/
    private void generateDocument(String fileName, ProcessDesignService pds) throws Exception {
    	LOG.info("Reading process model meta data started...");
    	String currentUuid = null;
    	String rootDirectory = getSearchLocation();
    	ProcessModel currentPM = null;
    	int totalXMLFiles = 0;
    	FileOutputStream out = null;

    	// getSearchLocation builds its result by concatenation, so in the shown code this check
    	// passes whenever that method returns normally.
    	if(rootDirectory != null && rootDirectory.length() > 0) {
    		XSSFWorkbook workbook = new XSSFWorkbook();
    		XSSFSheet spreadsheet =	workbook.createSheet(" All process model details ");
    		// Freezes the first row so the header stays visible while scrolling.
    		spreadsheet.createFreezePane(0,1);
    		ArrayList<Object[]> processModelData = new ArrayList<Object[]>();
    		currentPM = pds.getProcessModelByUuid(currentUuid); 
    		// Added first so it becomes row 0, the row that makeRowBold styles.
    		processModelData.add(new String[] {"Process Model name", "UUID", "ID", 
    				"Creator", "Created on",  "Last modified by", 
    				"Last modified on", "Latest version", "Num of PVs", "Num of nodes"});
    		
    		File f = new File(rootDirectory);
    		try {
	    		// If the models path is not a directory, nothing is written to the document file
	    		// and the count logged at the end is 0.
	    		if(f.isDirectory()) {
	    			File[] subDir = f.listFiles();
	    			
	    			// Only the directories under the root are scanned; plain files there are skipped.
	    			for(File fi :subDir ) {
	    				File[] xmlRootDirs= fi.listFiles();
	    				if(xmlRootDirs == null) continue;
	    				for( File file : xmlRootDirs ) {
	    					// The layout is root, then group folder, then one folder per model
	    					// named by its UUID; that name is passed to getProcessModelByUuid.
	    					currentUuid = file.getName();
	    					if(file.isDirectory()) {
	    						File[] xmlFiles = file.listFiles();
	    	    				// Only the newest file in each UUID folder decides whether the
	    	    				// model is listed. An empty folder is skipped.
	    	    				if(xmlFiles.length == 0) continue;
	    	    				File lastModifiedFile = xmlFiles[0];
	    	    				// Keeps the file with the largest lastModified; on a tie the
	    	    				// earlier file in listing order wins. Example: times 100, 300, 200
	    	    				// select the second file.
	    	    				for(int i=1; i< xmlFiles.length; i++) {
	    	    					if(lastModifiedFile.lastModified() < xmlFiles[i].lastModified()) {
	    	    						lastModifiedFile = xmlFiles[i];
	    	    					}
	    	    				}
	    	    				try {
	    	    					
	    	    					// A model is listed only when its newest file's name contains
	    	    					// neither "processes" nor "draft".
	    	    					if(!lastModifiedFile.getName().contains("processes") && !lastModifiedFile.getName().contains("draft")) {
	    	    					currentPM = pds.getProcessModelByUuid( currentUuid );
		    						// All getters run before add, so if any of them throws, no
		    						// partial row is stored and the count is not incremented.
		    						processModelData.add(
		    								new Object[] {	   //Output Columns
		    										currentPM.getName().toString().replaceAll("\\{\\w+=+([^}]+)}", "$1"), 
		    										currentPM.getUuid(), 
		    										String.valueOf(currentPM.getId()),
		    										currentPM.getCreatorUsername(), 
		    										currentPM.getTimeStampCreated().toString(), 
		    										currentPM.getLastModifiedUsername(), 
		    										convertTime(lastModifiedFile.lastModified()), 
		    										currentPM.getLatestVersion(), 
		    										String.valueOf(currentPM.getVariables().length),
		    										String.valueOf(currentPM.getProcessNodes().length)
		    								}		    						
		    								);
		    						
		    						totalXMLFiles++;	    	    				
		    					}
	    					}catch(InvalidProcessModelException ipm ) {
	    	    				// A failing model is logged and skipped, and the scan continues
	    	    				// with the next folder.
	    	    				LOG.error("==InvalidProcessModelException==" +ipm.getMessage(), ipm);
	    	    			}catch(InvalidNodeDataTypeReferenceException re ) {
	    	    				LOG.error("==InvalidProcessModelException==" +re.getMessage(), re);
	    	    			}catch(Exception e ) {
	    	    				LOG.error("%%Exception",e);
	    	    			}
	    						
		    							
	    						
	    					}// if is a Directory
	    				}// for files
	    			}// for PM folder
	    			
		  
	    			// Rows follow list order, so the header is row 0 and the models follow in scan
	    			// order.
	    			int rowid = 0;
	    			for( int j = 0; j < processModelData.size(); j++ ) {
	    				
	    				XSSFRow row = spreadsheet.createRow( rowid++ );
	    				Object [] objectArr = processModelData.get(j);
	    				int cellid = 0;
	    				for (Object obj : objectArr) {
	    					Cell cell = row.createCell(cellid++);
	    					// Every value is stored as a text cell, including the ID and the
	    					// counts.
	    					cell.setCellValue((String)obj);
	    				}
	    			} 
	    			// The bold style covers every cell of the header row up to its last cell.
	    			makeRowBold(workbook, spreadsheet.getRow(0));
	    			for(int k=0;k<9;k++){ 
	    				spreadsheet.autoSizeColumn(k); 
	    			}
	    			// Overwrites the internal file of the document created in run with the
	    			// finished workbook.
	    			out = new FileOutputStream(new File(fileName));
	    			workbook.write(out);
	    			out.close();
	    			LOG.info("All process models meta data has been read and exported to excel.");
	    		}
	    		
			} catch(Exception e) {
				LOG.error(e.getMessage(),e);
				// Rethrown so that run can wrap it in a SmartServiceException.
				throw e;
			}
			finally {
				// Closes the stream when writing fails before the explicit close; closing an
				// already closed FileOutputStream has no effect.
				if(out != null) {
					try {
						out.close();
					} catch(IOException e){
						LOG.error(e.getMessage(),e);
					}
				}
			}
				
    	}
    	
    	// Counts only model rows, not the header.
    	LOG.info("Read "+totalXMLFiles+" Process models.");
    }



    /***************************************************************************
     * This getSearchLocation will return the location of the _admin\models folder
     **************************************************************************/
    private String getSearchLocation() {
			String path = "";
			
			// The models folder is found relative to the plugin's code location: level7 is seven
			// directories above the jar, joined with the platform's separator.
			URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
			// The URL path of the code location is used as a file path; each step below takes the
			// parent of the previous level.
			File codeFile = new File(location.getPath());
			// walk up seven directories from the plugin location
			File level1 = new File(codeFile.getParent());
			File level2 = new File(level1.getParent());
			File level3 = new File(level2.getParent());
			File level4 = new File(level3.getParent());
			File level5 = new File(level4.getParent());
			File level6 = new File(level5.getParent());
			File level7 = new File(level6.getParent());
			
			// Example: code at /a/b/c/d/e/f/g/h/p.jar gives level1 /a/b/c/d/e/f/g/h and level7
			// /a/b, so the search path is /a/b/_admin/models.
			path = level7.getPath() + File.separator + "_admin" + File.separator + "models";
			LOG.info("Process models location: "+path);
	    	return path;
    }
    
    private String convertTime(long time){
    Date date = new Date(time);
    // Produces day, month and year followed by a 24-hour time, separated by spaces, in the JVM's
    // default time zone; a new formatter is created on each call.
    Format format = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
    return format.format(date);
}
    /*******************************************************************************
     * Make the cells bold.
     * @param wb workbook owning the row
     * @param row row to make bold
     *****************************************************************************/
    private static void makeRowBold(Workbook wb,Row row){
        // A single style and font are created per call and shared by all cells of the row.
        CellStyle style = wb.createCellStyle();
        Font font = wb.createFont();
        font.setBold(true);
        style.setFont(font);
        for(int i = 0; i < row.getLastCellNum(); i++){
            // getCell must return a cell for every index below getLastCellNum; the header row
            // meets this because all of its cells are created in sequence.
            row.getCell(i).setCellStyle(style);
        }
    }
    
    /*******************************************************************************
     * Write a document in Appian and return
     * @param _folderID Folder on Appian
     * @param _filename File name 
     * @param _extension file extension
     * @return Document reference
     * @throws SmartServiceException when the upload or download fails
     *****************************************************************************/
    private Document writeDocument(Long _folderID, String _filename, String _extension) throws SmartServiceException {
		try {
    	        Document d = new Document();
    	        d.setParent(_folderID);
    	        // The extension is kept separate from the name, so the name given as input should
    	        // not include ".xlsx".
    	        d.setName(_filename);//no extension
    	        d.setExtension(_extension);
    	        d.setSize(10240);
    	        d.setState(255);
    	        // Uploads the new document with no uniqueness rule, then downloads the current
    	        // version by its content id to get the stored document, whose internal filename
    	        // run writes to.
    	        ContentOutputStream out = cs.upload(d, ContentConstants.UNIQUE_NONE);
    			Document dd[] = cs.download(out.getContentId(), ContentConstants.VERSION_CURRENT, false);
    	        // Only the first entry of the returned array is used.
    	        return dd[0];
	        }catch (Exception e){
	            // Any upload or download failure stops the service.
	            throw new SmartServiceException.Builder(getClass(), e).build();
	        }
        }  
    
}
