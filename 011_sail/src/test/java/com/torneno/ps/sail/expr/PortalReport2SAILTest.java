package com.torneno.ps.sail.expr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torneno.ps.sail.type.PortalReportCell;
import com.torneno.ps.sail.type.PortalReportColumn;
import com.torneno.ps.sail.type.PortalReportDataSubset;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Arrays;

import javax.xml.namespace.QName;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Host;
import standin.Runner;

/** The functions as the host calls them, on the reports of example/reports.properties. */
public class PortalReport2SAILTest {
	/**
	 * The Runner's call takes this prefix with the function's method name appended.
	 */
	private static final String FN = "com.torneno.ps.sail.expr.PortalReport2SAIL#";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		System.setProperty("standin.reports", "example/reports.properties");
	}

	@After
	public void tearDown() {
		// standin.user is set by only one test, so it is cleared here to keep later tests from
		// running as that user.
		System.clearProperty("standin.reports");
		System.clearProperty("standin.user");
	}

	private Runner runner() {
		// Each call builds a fresh Host on the temporary folder.
		return new Runner(new Host(tmp.getRoot()));
	}

	private static Long typeId(Runner r, String name) throws Exception {
		return r.getHost().service(TypeService.class).getTypeIdByQualifiedName(new QName(name));
	}

	/** Series of a chart value as "label=data,data" texts. */
	private static String[] series(TypedValue chart) {
		// Slot 3 of the chart's Object[] holds the series. Each series is a TypedValue whose value
		// is {label, data[]}, rendered for example as "alice=[4.0, 1500.5]".
		Object[] all = (Object[]) ((Object[]) chart.getValue())[3];
		String[] out = new String[all.length];
		for (int i = 0; i < all.length; i++) {
			Object[] s = (Object[]) ((TypedValue) all[i]).getValue();
			out[i] = s[0] + "=" + Arrays.toString((Object[]) s[1]);
		}
		return out;
	}

	@Test
	public void pieChartOfModelContextWithFilterOnReportWithoutBaseFilters() throws Exception {
		Runner r = runner();
		// The arguments are report "7", then "12", then an extra filter in relaxed JSON that keeps
		// rows whose column 2 is greater than 2.
		TypedValue chart = (TypedValue) r.call(FN + "executePortalReportForSail", "7", "12",
				"{field:2,operator:GREATER_THAN,value:{value:2}}");
		assertEquals(typeId(r, "PieChart"), chart.getInstanceType());
		assertEquals("Cases by owner", ((Object[]) chart.getValue())[0]);
		assertArrayEquals(new String[] {"alice=[4.0, 1500.5]", "carol=[7.0, 2200.0]"}, series(chart));
	}

	@Test
	public void stackedBarChartOfUserContextWithBaseFilterAndSort() throws Exception {
		// Set before the runner is built, so the call runs as this user.
		System.setProperty("standin.user", "alice");
		Runner r = runner();
		TypedValue chart = (TypedValue) r.call(FN + "executePortalReportForSail", "8", "99",
				"{field:2,operator:GREATER_THAN_OR_EQUAL,value:{value:1}}");
		assertEquals(typeId(r, "StackedBarChart"), chart.getInstanceType());
		// The filter argument has no sort, so the order 3.0 then 1.0 comes from the report itself.
		assertArrayEquals(new String[] {"Review claim=[3.0]", "Approve payment=[1.0]"}, series(chart));
	}

	@Test
	public void dataSubsetPageSortedFromPagingInfo() throws Exception {
		// Here the paging text comes second and "12" last. It asks for one row from index 2,
		// sorted on column 3 descending.
		PortalReportDataSubset ds = (PortalReportDataSubset) runner().call(FN + "getPortalReportDataSubset", "7",
				"{startIndex:2,batchSize:1,sort:[{field:3,ascending:false}]}", "12");
		// The total counts every matching row, not just the single row returned.
		assertEquals(3, ds.getTotalCount());
		assertEquals(2, ds.getStartIndex());
		assertEquals(Arrays.asList(101L), ds.getIdentifiers());
		assertEquals("Cases by owner", ds.getReport().getName());
		assertEquals("Open cases per owner", ds.getReport().getDescription());
		StringBuilder cols = new StringBuilder();
		for (PortalReportColumn c : ds.getColumns()) {
			cols.append(c.getField()).append(':').append(c.getLabel()).append(':').append(c.getAlignment()).append(' ');
		}
		assertEquals("1:Owner:LEFT 2:Open cases:RIGHT 3:Value & fees:RIGHT ", cols.toString());
		// Data holds one entry per column, three in all, and each entry lists that column's cells
		// for the page's rows. Here the one row gives alice with drilldown 5001, and 1500.5 in
		// column 3.
		assertEquals(3, ds.getData().size());
		PortalReportCell owner = ds.getData().get(0).getCells().get(0);
		assertEquals("alice", owner.getValue().getValue());
		assertEquals(5001L, owner.getDrilldown().getValue());
		assertEquals(1500.5, ds.getData().get(2).getCells().get(0).getValue().getValue());
		assertNull(ds.getData().get(1).getCells().get(0).getDrilldown());
	}

	@Test
	public void dataSubsetWithoutPagingTakesTheReportsPage() throws Exception {
		PortalReportDataSubset ds = (PortalReportDataSubset) runner().call(FN + "getPortalReportDataSubset", "7");
		// With no paging argument, the report's own page applies: start 1 and batch 25, which
		// returns all four ids.
		assertEquals(1, ds.getStartIndex());
		assertEquals(25, ds.getBatchSize());
		assertEquals(Arrays.asList(101L, 102L, 103L, 104L), ds.getIdentifiers());
	}

	@Test
	public void dataSubsetIsNullForUnknownReport() throws Exception {
		// An unknown report id gives null rather than an exception.
		assertNull(runner().call(FN + "getPortalReportDataSubset", "404"));
	}
}
