/*
 * Smart service listed under the Integration Services category in the Excel Tools palette. It
 * declares inputs for a template document, a flag to create a new document, its name, description
 * and target folder, a document to replace, and a new-document result.
 */
package com.torneno.ps.exceltools.smartservice;

import com.torneno.suiteapi.content.Folder;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.palette.PaletteInfo;

@PaletteInfo(paletteCategory = "Integration Services", palette = "Excel Tools")
public class CreateExcelFromTemplate extends AppianSmartService {

	private Document bodyTemplate;
	private boolean createNewDocument;
	private String newDocName;
	private String newDocDescription;
	private Folder saveIntoFolder;
	private Document docToReplace;

    private Document newDocument;

    @Override
    public void run() throws SmartServiceException {
    }
}
