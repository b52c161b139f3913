// Stand-in for the host's process analytics service: reports and their rows come from a small data file.
package standin;

import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.analytics2.Column;
import com.torneno.suiteapi.process.analytics2.Filter;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.suiteapi.process.analytics2.ProcessReport;
import com.torneno.suiteapi.process.analytics2.ReportData;
import com.torneno.suiteapi.process.analytics2.ReportDisplay;
import com.torneno.suiteapi.process.analytics2.ReportResultPage;
import com.torneno.suiteapi.process.analytics2.SimpleColumnFilter;
import com.torneno.suiteapi.process.analytics2.SimpleColumnFilter.ComparisonType;
import com.torneno.suiteapi.process.exceptions.UnsupportedReportSpecificationException;
import com.torneno.suiteapi.type.TypedValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Holds the reports of a properties file: system property {@value #SETTING}, else
 * {@code reports.properties} in the stand-in home. Per report {@code <id>} (all keys start with
 * {@code report.<id>.}):
 * <pre>
 * name, description, displayType (2 = pie chart), showLegend, contextType, batchSize (default -1 = all)
 * column.&lt;localId&gt;=&lt;name&gt;|&lt;format token: string, number or datetime&gt;|&lt;show: true or false&gt;
 * filter.&lt;n&gt;=&lt;column localId&gt;|&lt;ComparisonType name&gt;|&lt;value&gt;      (the report's base filters)
 * sort=&lt;column localId&gt;|ASC or DESC                                      (the report's own sort)
 * row.&lt;rowId&gt;=&lt;contexts&gt;|&lt;value of the first column&gt;|&lt;value of the next column&gt;|...
 * row.&lt;rowId&gt;.dp&lt;localId&gt;=&lt;drilldown value of that cell&gt;
 * </pre>
 * Columns and rows go by ascending local id and row id. Contexts are space-separated
 * {@code model:<id>}, {@code process:<id>}, {@code user:<name>} or {@code group:<id>}; a row is
 * in a context it names. Number values are Long, or Double when they have a point; datetime
 * values are {@code yyyy-mm-dd hh:mm:ss}; an empty value is null.
 */
public class StandInProcessAnalyticsService implements ProcessAnalyticsService {

	public static final String SETTING = "standin.reports";

	private static final long TYPE_INTEGER = 1L;
	private static final long TYPE_DOUBLE = 2L;
	private static final long TYPE_TEXT = 3L;
	private static final long TYPE_DATETIME = 9L;

	private final File file;
	private Properties data;

	public StandInProcessAnalyticsService(Host host) {
		String f = System.getProperty(SETTING);
		file = f != null ? new File(f) : new File(host.getHome(), "reports.properties");
	}

	private synchronized Properties data() {
		if (data == null) {
			Properties p = new Properties();
			try (Reader r = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
				p.load(r);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read the report data file " + file + ": " + e.getMessage(), e);
			}
			data = p;
		}
		return data;
	}

	@Override
	public ProcessReport getProcessReport(Long reportId) throws PrivilegeException {
		String k = "report." + reportId + ".";
		Properties p = data();
		if (p.getProperty(k + "name") == null) {
			throw new IllegalArgumentException("No report " + reportId + " in " + file);
		}
		ProcessReport report = new ProcessReport();
		ReportDisplay display = report.getDisplay();
		display.setName(p.getProperty(k + "name"));
		display.setDescription(p.getProperty(k + "description"));
		display.setDisplayType(Integer.parseInt(p.getProperty(k + "displayType", "0").trim()));
		display.setShowLegend(Boolean.valueOf(p.getProperty(k + "showLegend", "false").trim()));

		ReportData rd = report.getData();
		rd.setDataSource(String.valueOf(reportId));
		rd.setContextType(Integer.parseInt(p.getProperty(k + "contextType", "0").trim()));
		rd.setBatchSize(Integer.parseInt(p.getProperty(k + "batchSize", "-1").trim()));
		rd.setColumns(columns(p, k));
		List<Filter> filters = new ArrayList<Filter>();
		for (String f : numbered(p, k + "filter.").values()) {
			String[] v = split(f);
			Integer localId = Integer.valueOf(v[0]);
			Object value = parse(column(rd.getColumns(), localId), v[2]);
			filters.add(new SimpleColumnFilter(localId, ComparisonType.valueOf(v[1]), new TypedValue(typeOf(value), value), true));
		}
		if (!filters.isEmpty()) {
			rd.setBaseFilters(filters.toArray(new Filter[filters.size()]));
		}
		String sort = p.getProperty(k + "sort");
		if (sort != null) {
			String[] v = split(sort);
			rd.setSortColumnLocalId(Integer.valueOf(v[0]));
			rd.setSortOrder(v.length > 1 && v[1].equalsIgnoreCase("DESC") ? Constants.SORT_ORDER_DESCENDING : Constants.SORT_ORDER_ASCENDING);
		}
		return report;
	}

	@Override
	public ReportResultPage getReportPageWithTypedValues(ReportData reportData) throws UnsupportedReportSpecificationException {
		String k = "report." + reportData.getDataSource() + ".";
		Properties p = data();
		if (p.getProperty(k + "name") == null) {
			throw new UnsupportedReportSpecificationException("No report data " + reportData.getDataSource() + " in " + file);
		}
		// rows are read by the stored report's columns, whatever columns the caller's report data shows
		Column[] columns = columns(p, k);
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (java.util.Map.Entry<Long, String> e : numbered(p, k + "row.").entrySet()) {
			String[] v = split(e.getValue());
			if (!inContext(v[0], reportData.getContext())) {
				continue;
			}
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("id", new TypedValue(TYPE_INTEGER, e.getKey()));
			for (int i = 0; i < columns.length; i++) {
				Object value = parse(columns[i], i + 1 < v.length ? v[i + 1] : "");
				row.put(columns[i].getStringId(), new TypedValue(typeOf(value), value));
				String dp = p.getProperty(k + "row." + e.getKey() + ".dp" + columns[i].getLocalId());
				if (dp != null) {
					Object d = parse(null, dp);
					row.put("dp" + columns[i].getLocalId(), new TypedValue(typeOf(d), d));
				}
			}
			if (passes(row, reportData.getBaseFilters())) {
				rows.add(row);
			}
		}
		if (reportData.getSortColumnLocalId() != null) {
			final String key = "c" + reportData.getSortColumnLocalId();
			Comparator<HashMap<String, Object>> byColumn = (a, b) -> compare(value(a, key), value(b, key));
			rows.sort(reportData.getSortOrder() == Constants.SORT_ORDER_DESCENDING ? byColumn.reversed() : byColumn);
		}
		int from = Math.min(Math.max(reportData.getStartIndex(), 0), rows.size());
		int to = reportData.getBatchSize() < 0 ? rows.size() : Math.min(rows.size(), from + reportData.getBatchSize());
		@SuppressWarnings("unchecked")
		HashMap<String, Object>[] page = rows.subList(from, to).toArray(new HashMap[to - from]);
		return new ReportResultPage(page, rows.size());
	}

	private static Column[] columns(Properties p, String k) {
		List<Column> columns = new ArrayList<Column>();
		for (java.util.Map.Entry<Long, String> e : numbered(p, k + "column.").entrySet()) {
			String[] v = split(e.getValue());
			Column c = new Column();
			c.setLocalId(e.getKey().intValue());
			c.setName(v[0]);
			c.setFormatToken(v.length > 1 ? v[1] : "string");
			c.setShow(v.length < 3 || Boolean.parseBoolean(v[2]));
			columns.add(c);
		}
		return columns.toArray(new Column[columns.size()]);
	}

	private static Column column(Column[] columns, Integer localId) {
		for (Column c : columns) {
			if (c.getLocalId().equals(localId)) {
				return c;
			}
		}
		throw new IllegalArgumentException("No column " + localId);
	}

	/** Values of the keys {@code prefix<number>} (nothing after the number), by number. */
	private static TreeMap<Long, String> numbered(Properties p, String prefix) {
		TreeMap<Long, String> m = new TreeMap<Long, String>();
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith(prefix) && key.substring(prefix.length()).matches("\\d+")) {
				m.put(Long.valueOf(key.substring(prefix.length())), p.getProperty(key));
			}
		}
		return m;
	}

	private static String[] split(String s) {
		String[] v = s.split("\\|", -1);
		for (int i = 0; i < v.length; i++) {
			v[i] = v[i].trim();
		}
		return v;
	}

	/** A cell value of the column's format; text when the column is null or not number/datetime. */
	private static Object parse(Column column, String s) {
		if (s.isEmpty()) {
			return null;
		}
		String token = column == null ? "" : column.getFormatToken();
		if ("number".equals(token) || (column == null && s.matches("-?\\d+"))) {
			return s.contains(".") ? (Object) Double.valueOf(s) : (Object) Long.valueOf(s);
		}
		if ("datetime".equals(token)) {
			return Timestamp.valueOf(s);
		}
		return s;
	}

	private static Long typeOf(Object value) {
		if (value instanceof Long) {
			return TYPE_INTEGER;
		}
		if (value instanceof Double) {
			return TYPE_DOUBLE;
		}
		if (value instanceof Date) {
			return TYPE_DATETIME;
		}
		return TYPE_TEXT;
	}

	/** With no context given every row is in it; else the row must name one of the context objects. */
	private static boolean inContext(String rowContexts, LocalObject[] context) {
		if (context == null || context.length == 0) {
			return true;
		}
		for (String rc : rowContexts.split("\\s+")) {
			int colon = rc.indexOf(':');
			if (colon < 0) {
				continue;
			}
			Integer type = objectType(rc.substring(0, colon));
			String id = rc.substring(colon + 1);
			for (LocalObject lo : context) {
				// a context object without a type is matched by its id alone
				boolean typeMatches = lo.getType() == null || lo.getType().equals(type);
				String loId = lo.getId() != null ? lo.getId().toString() : lo.getStringId();
				if (typeMatches && id.equals(loId)) {
					return true;
				}
			}
		}
		return false;
	}

	private static Integer objectType(String name) {
		switch (name) {
		case "model":
			return ObjectTypeMapping.TYPE_BPM_PROCESS_MODEL;
		case "process":
			return ObjectTypeMapping.TYPE_BPM_PROCESS;
		case "user":
			return ObjectTypeMapping.TYPE_USER;
		case "group":
			return ObjectTypeMapping.TYPE_GROUP;
		default:
			throw new IllegalArgumentException("Unknown context kind " + name + " (model, process, user or group)");
		}
	}

	private static boolean passes(HashMap<String, Object> row, Filter[] filters) throws UnsupportedReportSpecificationException {
		if (filters == null) {
			return true;
		}
		for (Filter f : filters) {
			if (!(f instanceof SimpleColumnFilter)) {
				throw new UnsupportedReportSpecificationException("Unsupported filter " + f);
			}
			SimpleColumnFilter scf = (SimpleColumnFilter) f;
			if (!scf.getApply()) {
				continue;
			}
			String key = "c" + scf.getColumnLocalId();
			if (!row.containsKey(key)) {
				throw new UnsupportedReportSpecificationException("Filter on unknown column " + scf.getColumnLocalId());
			}
			Object cell = value(row, key);
			Object constant = scf.getConstant() == null ? null : scf.getConstant().getValue();
			ComparisonType type = ComparisonType.fromIntValue(scf.getComparison());
			boolean keep;
			if (cell == null || constant == null) {
				boolean both = cell == null && constant == null;
				keep = type == ComparisonType.EQUAL ? both : type == ComparisonType.NOT_EQUAL && !both;
			} else {
				int c = compare(cell, constant);
				switch (type) {
				case EQUAL: keep = c == 0; break;
				case NOT_EQUAL: keep = c != 0; break;
				case LESS_THAN: keep = c < 0; break;
				case LESS_THAN_OR_EQUAL: keep = c <= 0; break;
				case GREATER_THAN: keep = c > 0; break;
				default: keep = c >= 0; break;
				}
			}
			if (!keep) {
				return false;
			}
		}
		return true;
	}

	private static Object value(HashMap<String, Object> row, String key) {
		TypedValue tv = (TypedValue) row.get(key);
		return tv == null ? null : tv.getValue();
	}

	/** Numbers by value, datetimes by time, the rest as text; null first. A text constant is read as the cell's kind. */
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number || b instanceof Number) {
			return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
		}
		if (a instanceof Date || b instanceof Date) {
			return date(a).compareTo(date(b));
		}
		return a.toString().compareTo(b.toString());
	}

	private static Date date(Object o) {
		return o instanceof Date ? (Date) o : Timestamp.valueOf(o.toString());
	}
}
