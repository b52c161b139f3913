/*
 * Builds an Excel workbook of run and task statistics for a process model, plus every model named
 * by pmUUID parameters of its nodes, and saves it as a document in a folder. run seeds a queue
 * with the input UUID, loads an xlsx template from the plugin and keeps pulling models through
 * getNextModelMetrics. That method fills process figures from one analytics report and task
 * figures from another, and filling tasks may append more UUIDs to the queue. The first model's
 * summary goes into fixed template cells, and every model's task rows follow from row index 14.
 * The workbook is then written into a new document, or a new version of one with the same name,
 * and that document's id becomes the output.
 */
package com.torneno.ps.exceltools.smartservice;

import com.torneno.common.xml.XmlBeanSerializer;
import com.torneno.plugins.ContainerManager;
import com.torneno.ps.exceltools.simulation.Formatter;
import com.torneno.ps.exceltools.simulation.ProcessMetrics;
import com.torneno.ps.exceltools.simulation.TaskMetrics;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessNode;
import com.torneno.suiteapi.process.analytics2.Column;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.suiteapi.process.analytics2.ProcessReport;
import com.torneno.suiteapi.process.analytics2.ReportData;
import com.torneno.suiteapi.process.analytics2.ReportDisplay;
import com.torneno.suiteapi.process.analytics2.ReportResultPage;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.Required;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.palette.PaletteInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.atlassian.plugin.Plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Document;

/**
 * Palette smart service: inputs arrive through the annotated setters, the output is read through
 * getDocument, and run does all the work using the services passed to the constructor.
 */
@PaletteInfo(paletteCategory = "Integration Services", palette = "Excel Tools")
public class ExportProcessMetrics extends AppianSmartService {

	private static final Logger LOG = Logger.getLogger(ExportProcessMetrics.class);

	/**
	 * Used only to pick a locale: the user locale, falling back to the primary locale when that is
	 * null.
	 */
	private final SmartServiceContext smartServiceCtx;
	
	// inputs and output
	private String modelUuid;
	/**
	 * Id of the folder that registerDocument searches and creates the workbook document in.
	 */
	private Long folder;
	/**
	 * Output id, assigned only when run reaches its last step without an exception; otherwise it
	 * stays null.
	 */
	private Long document;
	private Timestamp startTime;
	private Timestamp endTime;
	
	// service handles
	private ProcessDesignService pds;
	private ProcessExecutionService pes;
	private ProcessAnalyticsService pas;
	private ContentService cs;

	/**
	 * Models in the order they were processed; registerDocument names the file after entry 0, so
	 * at least one model must have been processed before it runs.
	 */
	private List<ProcessMetrics> processMetricsList = new ArrayList<ProcessMetrics>();
	
	/**
	 * Keyed by model UUID so each model is processed at most once, even when several nodes name it
	 * or models refer back to each other.
	 */
	private Map<String, ProcessMetrics> processMetricsMap = new HashMap<String, ProcessMetrics>();
	/**
	 * FIFO queue of UUIDs still to process; run adds the input model and fillTaskMetrics appends
	 * the models its nodes name.
	 */
	private List<String> modelsToProcess = new ArrayList<String>();
	
	/**
	 * Returns null once the queue is empty, and recursively drops front entries already in the
	 * map. For example, with queue [B, A] where A is done, it takes B; on the next call it drops A
	 * and returns null. The new entry is stored in the map and list before filling, so a model
	 * that names itself is skipped rather than queued again.
	 */
	private ProcessMetrics getNextModelMetrics() throws Exception {
		if (modelsToProcess.size() == 0) {
			return null;
		}
		if (processMetricsMap.containsKey(modelsToProcess.get(0))) {
			modelsToProcess.remove(0);
			return this.getNextModelMetrics();
		}
		
		String uuid = modelsToProcess.remove(0);
		ProcessMetrics m = new ProcessMetrics();
		processMetricsMap.put(uuid, m);
		processMetricsList.add(m);
		this.fillProcessMetrics(m, uuid);
		return m;
	}
	
	/**
	 * Parses a report definition bundled with the plugin and fills both the data and display
	 * sections of a fresh ProcessReport from the same DOM.
	 */
	private ProcessReport loadReportFromArf(String name) throws Exception {
		Plugin plugin = ContainerManager.getInstance().getPluginAccessor().getPlugin("com.torneno.ps.exceltools");
		URL file = plugin.getResource(name);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// External entities are turned off and entity references are not expanded, so parsing
		// reads only the bundled file's own content.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(file.openStream());
		doc.getDocumentElement().normalize();
		ProcessReport pr = new ProcessReport();
		ReportData data = pr.getData();
		XmlBeanSerializer.populateObject(data, doc);
		ReportDisplay display = pr.getDisplay();
		XmlBeanSerializer.populateObject(display, doc);
		return pr;
	}
	
	/**
	 * Computes process-level figures (count, first and last start, interarrival and duration mean
	 * and deviation), then hands off to fillTaskMetrics for the same model.
	 */
	private void fillProcessMetrics(ProcessMetrics processMetrics, String modelUuid) throws Exception {
		Locale locale = this.smartServiceCtx.getUserLocale();
		if (locale == null) {
			locale = this.smartServiceCtx.getPrimaryLocale();
		}
		
		ProcessModel pm = this.pds.getProcessModelByUuid(modelUuid);
		processMetrics.setName(pm.getName().get(locale));
		
		ProcessReport pr = this.loadReportFromArf("ProcessesForModel.arf");

		ProcessReport reportCopy = pr.clone();
		ReportData reportData = reportCopy.getData();
		
		// The single context object limits the report to instances of this model, identified by
		// its numeric id.
		LocalObject[] lo = new LocalObject[1];
		lo[0] = new LocalObject();
		lo[0].setType(ObjectTypeMapping.TYPE_BPM_PROCESS_MODEL);
		lo[0].setId(pm.getId());
		reportData.setContext(lo);
		
		// Only one page is fetched, starting at row 0 with at most 1000 rows, so all statistics
		// here come from those rows.
		Long batchSize = 1000L;
		reportData.setBatchSize(batchSize.intValue());
		reportData.setStartIndex(0);
		
		ReportResultPage reportResultPage = this.pas.getReportPageWithTypedValues(reportData);
		
		Column[] columns = reportData.getColumns();

		String startedColumn = null;
		String durationColumn = null;
		String idColumn = null;

		// Column display names are mapped to string ids, which key each row's value map; a name
		// that is absent leaves its id null, and the unboxing below then throws, which run logs.
		for (Column c : columns) {
			if (c.getName().equals("Started")) {
				startedColumn = c.getStringId();
			} else if (c.getName().equals("Duration")) {
				durationColumn = c.getStringId();
			} else if (c.getName().equals("Id")) {
				idColumn = c.getStringId();
			}
		}
		
		List<Timestamp> times = new ArrayList<Timestamp>();
		List<Long> ids = new ArrayList<Long>();
		List<Long> deltas = new ArrayList<Long>();
		
		
		DescriptiveStatistics intervals = new DescriptiveStatistics();
		DescriptiveStatistics durations = new DescriptiveStatistics();

		Timestamp last = null;
		// Each interval is the gap between consecutive rows' start times, in the order the report
		// returns them, so n rows give n-1 intervals. Starts at 10:00, 10:05 and 10:15 give 300000
		// and 600000 ms, mean 450000.
		for (int i=0; i<reportResultPage.getNumResults(); i++) {
			Map<?, ?> values = (Map<?, ?>) reportResultPage.getResults()[i];
			Timestamp time = (Timestamp) ((TypedValue) values.get(startedColumn)).getValue();
			double duration = (Double) ((TypedValue) values.get(durationColumn)).getValue();
			long id = (Long) ((TypedValue) values.get(idColumn)).getValue();
			
			// report durations are in days; convert to milliseconds
			durations.addValue(duration * 8.64E07);
			
			if (last != null) {
				double diff = time.getTime() - last.getTime();
				deltas.add(time.getTime() - last.getTime());
				intervals.addValue(diff);
			}
			times.add(time);
			last = time;
			ids.add(id);
		}

		// First and last are set only when rows exist. With no values the statistics mean is NaN,
		// and the long cast turns NaN into 0, so an empty model reports zeros.
		processMetrics.setCount(times.size());
		if (times.size() > 0) {
			processMetrics.setFirst(times.get(0));
			processMetrics.setLast(times.get(times.size() - 1));
		}
		processMetrics.setAverageInterarrivalTime((long)intervals.getMean());
		processMetrics.setStandardDeviationInterarrivalTime((long)intervals.getStandardDeviation());
		processMetrics.setAverageDuration((long)durations.getMean());
		processMetrics.setStandardDeviationDuration((long)durations.getStandardDeviation());
		
		this.fillTaskMetrics(processMetrics, pm);
	}
	
	/**
	 * Adds one TaskMetrics per node not in the core. class family, in node order, then fills them
	 * from the task report by matching each row's name to a task.
	 */
	private void fillTaskMetrics(ProcessMetrics processMetrics, ProcessModel pm) throws Exception {
		Locale locale = this.smartServiceCtx.getUserLocale();
		if (locale == null) {
			locale = this.smartServiceCtx.getPrimaryLocale();
		}		
		
		ProcessReport pr = this.loadReportFromArf("TasksForModel.arf");

		ProcessReport reportCopy = pr.clone();
		ReportData reportData = reportCopy.getData();
		
		LocalObject[] lo = new LocalObject[1];
		lo[0] = new LocalObject();
		lo[0].setType(ObjectTypeMapping.TYPE_BPM_PROCESS_MODEL);
		lo[0].setId(pm.getId());
		reportData.setContext(lo);
		
		Long batchSize = 1000L;
		reportData.setBatchSize(batchSize.intValue());
		reportData.setStartIndex(0);
		
		ReportResultPage reportResultPage = this.pas.getReportPageWithTypedValues(reportData);
		
		Column[] columns = reportData.getColumns();
		
		// Nodes whose activity class local id is internal.38 also queue the value of their pmUUID
		// parameter, so run's loop later processes that model as well.
		for (int i=0; i<pm.getProcessNodes().length; i++) {
			ProcessNode current = pm.getProcessNodes()[i];
			if (!current.getActivityClass().getLocalId().startsWith("core.")) {
				if (current.getActivityClass().getLocalId().equals("internal.38")) {
					TaskMetrics metric = new TaskMetrics();
					metric.setName(current.getFriendlyName().get(locale));
					processMetrics.addTask(metric);
					for (ActivityClassParameter param : current.getActivityClass().getParameters()) {
						if (param.getName().equals("pmUUID")) {
							this.modelsToProcess.add((String) param.getValue());
						}
					}
				} else {
					TaskMetrics metric = new TaskMetrics();
					metric.setName(current.getFriendlyName().get(locale));
					processMetrics.addTask(metric);
				}
			}
		}
		
		String nameColumn = null;
		String averageLagColumn = null;
		String averageWorkColumn = null;
		String maxLagColumn = null;
		String maxWorkColumn = null;
		String minLagColumn = null;
		String minWorkColumn = null;
		String stdDevLagColumn = null;
		String stdDevWorkColumn = null;
		String countColumn = null;
		
		for (Column c : columns) {
			if (c.getName().equals("Name")) {
				nameColumn = c.getStringId();
			} else if (c.getName().equals("Avg Lag")) {
				averageLagColumn = c.getStringId(); 
			} else if (c.getName().equals("Avg Work")) {
				averageWorkColumn = c.getStringId();
			} else if (c.getName().equals("Max Lag")) {
				maxLagColumn = c.getStringId();
			} else if (c.getName().equals("Max Work")) {
				maxWorkColumn = c.getStringId();
			} else if (c.getName().equals("Min Lag")) {
				minLagColumn = c.getStringId();
			} else if (c.getName().equals("Min Work")) {
				minWorkColumn = c.getStringId();
			} else if (c.getName().equals("Std Dev Lag")) {
				stdDevLagColumn = c.getStringId();
			} else if (c.getName().equals("Std Dev Work")) {
				stdDevWorkColumn = c.getStringId();
			} else if (c.getName().equals("Count")) {
				countColumn = c.getStringId();
			}
		}
		
		// Rows run through the single fetched page of at most 1000 rows.
		for (int i=0; i<reportResultPage.getNumResults(); i++) {
			Map<?, ?> values = (Map<?, ?>) reportResultPage.getResults()[i];
			
			String name = (String) ((TypedValue) values.get(nameColumn)).getValue();
			
			TaskMetrics metric = processMetrics.getTask(name);
			// rows of nodes left out above (core.*) have no task
			if (metric == null) {
				continue;
			}
			
			// Day values are multiplied by 86,400,000 and truncated to whole milliseconds; for
			// example, 0.5 days becomes 43200000.
			double averageLag = (Double) ((TypedValue) values.get(averageLagColumn)).getValue();
			metric.setAverageLag((long)(averageLag * 8.64E07));
			
			double averageWork = (Double) ((TypedValue) values.get(averageWorkColumn)).getValue();
			metric.setAverageWork((long)(averageWork * 8.64E07));
			
			double minLag = (Double) ((TypedValue) values.get(minLagColumn)).getValue();
			metric.setMinLag((long)(minLag * 8.64E07));
			
			double minWork = (Double) ((TypedValue) values.get(minWorkColumn)).getValue();
			metric.setMinWork((long)(minWork * 8.64E07));
			
			double maxLag = (Double) ((TypedValue) values.get(maxLagColumn)).getValue();
			metric.setMaxLag((long)(maxLag * 8.64E07));
			
			double maxWork = (Double) ((TypedValue) values.get(maxWorkColumn)).getValue();
			metric.setMaxWork((long)(maxWork * 8.64E07));
			
			// Count is stored as returned, without conversion.
			Long count = (Long) ((TypedValue) values.get(countColumn)).getValue();
			metric.setCount(count);
			
			// If reading either standard deviation throws, for instance because its value is null
			// or its column id was not found, the figure is recorded as 0 instead of failing the
			// whole export.
			try {
				double sdLag = (Double) ((TypedValue) values.get(stdDevLagColumn)).getValue();
				metric.setStandardDeviationLag((long)(sdLag * 8.64E07));
			} catch (Exception e) {
				metric.setStandardDeviationLag(0L);
			}

			try {
				double sdWork = (Double) ((TypedValue) values.get(stdDevWorkColumn)).getValue();
				metric.setStandardDeviationWork((long)(sdWork * 8.64E07));
			} catch (Exception e) {
				metric.setStandardDeviationWork(0L);
			}

		}
		
	}
	
	/**
	 * Writes the summary into fixed template cells: zero-based rows 4 to 9 in column 1, with
	 * duration figures in column 6. The template must already contain these rows and cells, since
	 * getRow and getCell return null for absent ones. Times are written as minutes by format.
	 */
	private void writeProcessMetrics(Sheet sheet, ProcessMetrics processMetrics) {
		sheet.getRow(4).getCell(1).setCellValue(processMetrics.getName());
		sheet.getRow(5).getCell(1).setCellValue(processMetrics.getCount());
		sheet.getRow(6).getCell(1).setCellValue(processMetrics.getFirst());
		sheet.getRow(7).getCell(1).setCellValue(processMetrics.getLast());
		
		sheet.getRow(8).getCell(1).setCellValue(this.format(processMetrics.getAverageInterarrivalTime()));
		sheet.getRow(9).getCell(1).setCellValue(this.format(processMetrics.getStandardDeviationInterarrivalTime()));

		sheet.getRow(8).getCell(6).setCellValue(this.format(processMetrics.getAverageDuration()));
		sheet.getRow(9).getCell(6).setCellValue(this.format(processMetrics.getStandardDeviationDuration()));
		
	}
	
	/**
	 * Writes one row of 11 cells per task from rowIndex, creating the row when the template lacks
	 * it, and returns the index after the last row written. Starting at 14 with 3 tasks, it fills
	 * rows 14 to 16 and returns 17.
	 */
	private int writeTaskMetrics(Sheet sheet, ProcessMetrics processMetrics, int rowIndex) {
		
		for (TaskMetrics t : processMetrics.getTasks()) {
			System.out.println(t.getName() + " " + Formatter.formatDuration(t.getAverageLag()) + " " + Formatter.formatDuration(t.getAverageWork()));
			Row row = sheet.getRow(rowIndex);
			if (row == null) {
				row = sheet.createRow(rowIndex);
			}
			int i = 0;
			row.createCell(i++).setCellValue(t.getName());
			row.createCell(i++).setCellValue(processMetrics.getName());
			row.createCell(i++).setCellValue(this.format(t.getAverageWork()));
			row.createCell(i++).setCellValue(this.format(t.getMinWork()));
			row.createCell(i++).setCellValue(this.format(t.getMaxWork()));
			row.createCell(i++).setCellValue(this.format(t.getStandardDeviationWork()));
			row.createCell(i++).setCellValue(this.format(t.getAverageLag()));
			row.createCell(i++).setCellValue(this.format(t.getMinLag()));
			row.createCell(i++).setCellValue(this.format(t.getMaxLag()));
			row.createCell(i++).setCellValue(this.format(t.getStandardDeviationLag()));
			row.createCell(i++).setCellValue(t.getCount());
			rowIndex++;
		}
		
		return rowIndex;
	}
	
	/**
	 * Any exception is logged and swallowed, so the step ends normally with the document output
	 * left unset.
	 */
	public void run() throws SmartServiceException {
		try {
			this.modelsToProcess.add(this.modelUuid);
			
			Locale locale = this.smartServiceCtx.getUserLocale();
			if (locale == null) {
				locale = this.smartServiceCtx.getPrimaryLocale();
			}		
			Plugin plugin = ContainerManager.getInstance().getPluginAccessor().getPlugin("com.torneno.ps.exceltools");
			URL template = plugin.getResource("SimulationMetricsExport.xlsx");
			InputStream inp = template.openStream();
			Workbook wb = new XSSFWorkbook(inp);
			inp.close();
			Sheet sheet = wb.getSheetAt(0);
			
			// Only the first model's summary is written into the template; models processed later
			// contribute task rows only.
			ProcessMetrics processMetrics = this.getNextModelMetrics();
			
			this.writeProcessMetrics(sheet, processMetrics);
			
			int rowIndex = 14;
			
			while (processMetrics != null) {
				rowIndex = this.writeTaskMetrics(sheet, processMetrics, rowIndex);
				// Leaves one empty row between the task blocks of consecutive models.
				rowIndex++;
				processMetrics = this.getNextModelMetrics();
			}
			
			// The document is registered first because the workbook is written straight to the
			// internal file path that registerDocument's download returns.
			com.torneno.suiteapi.knowledge.Document d = this.registerDocument(folder);
			
			File file = new File(d.getInternalFilename());
			FileOutputStream fos = new FileOutputStream(file);
			wb.write(fos);
			fos.close();
			
			// The size is refreshed after writing because a new document is created with a
			// placeholder size of 1.
			d.setSize((int)file.length());
			this.cs.updateFields(d, new Integer[] {ContentConstants.COLUMN_SIZE}, ContentConstants.UNIQUE_NONE);
			this.document = d.getId();
			
		} catch (Exception e) {
			LOG.error(e, e);
		}
	}
	
	public ExportProcessMetrics(ProcessDesignService pds, ProcessExecutionService pes, 
			ProcessAnalyticsService pas, ContentService cs, SmartServiceContext smartServiceCtx) {
		this.smartServiceCtx = smartServiceCtx;
		this.pds = pds;
		this.pes = pes;
		this.pas = pas;
		this.cs = cs;
	}
	
	public void onSave(MessageContainer messages) {
	}

	public void validate(MessageContainer messages) {
	}
	
	/**
	 * Converts milliseconds to minutes rounded to the given decimal places. For 95000 ms and 2
	 * places, 100 * 95000 / 60000 gives 158.33, which rounds to 158, so the result is 1.58.
	 */
	public float format(long time, int places) {
		float num = (float)Math.pow(10, places);
		float val = num * time / (60 * 1000.0f);
		val = Math.round(val) / num;
		return val;
	}
	
	/**
	 * Shorthand for two decimal places.
	 */
	public float format(long time) {
		return this.format(time, 2);
	}
	
	@Input(required = Required.ALWAYS)
	@Name("ModelUuid")
	public void setModelUuid(String val) {
		this.modelUuid = val;
	}
	
	@Input(required = Required.ALWAYS)
	@Name("Folder")
	@FolderDataType
	public void setFolder(Long val) {
		this.folder = val;
	}
	
	@Input(required = Required.OPTIONAL)
	@Name("StartTime")
	public void setStartTime(Timestamp val) {
		this.startTime = val;
	}

	@Input(required = Required.OPTIONAL)
	@Name("EndTime")
	public void setEndTime(Timestamp val) {
		this.endTime = val;
	}

	@Name("Document")
	@DocumentDataType
	public Long getDocument() {
		return this.document;
	}
	
	/**
	 * The name is the first model's name, then _Metrics_, then the current time as yyyyMMddHHmm.
	 * An xlsx document with that name in the folder gets a new version, so runs within the same
	 * minute reuse it. Otherwise a new document is created. Either way, the current version is
	 * downloaded and its first entry is returned.
	 */
	private com.torneno.suiteapi.knowledge.Document registerDocument(Long folder) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		String name = this.processMetricsList.get(0).getName() + "_Metrics_" + sdf.format(new Date());
		String extension = "xlsx";
		ContentFilter cf = new ContentFilter(ContentConstants.TYPE_DOCUMENT);
		cf.setName(name);
		cf.setExtension(new String[] { extension });

		Content[] children = this.cs.getChildren(folder, cf, 0);
		Long docId = null;
		if (children == null || children.length == 0) {
			com.torneno.suiteapi.knowledge.Document d = new com.torneno.suiteapi.knowledge.Document();
			d.setName(name);
			d.setExtension(extension);
			d.setSize(1);
			d.setParent(folder);
			d.setState(0xFF);

			docId = this.cs.create(d, ContentConstants.UNIQUE_FOR_PARENT);
		} else {
			com.torneno.suiteapi.knowledge.Document d = (com.torneno.suiteapi.knowledge.Document) children[0];
			this.cs.createVersion(d, ContentConstants.UNIQUE_FOR_PARENT);
			docId = d.getId();
		}

		// With no id, null is returned, and run's call on the result then throws and is logged.
		if (docId != null) {
			return this.cs.download(docId, ContentConstants.VERSION_CURRENT, false)[0];
		}

		return null;
	}
}
