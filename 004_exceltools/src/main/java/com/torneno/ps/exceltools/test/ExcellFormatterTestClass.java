/*
 * JUnit tests for the static formatting helpers of ExcelFormatter, each comparing one helper's
 * output with a fixed expected string. Each pair of fields holds an input and its expected text,
 * and multi-value inputs are expected back joined with semicolons. setUp runs before every test,
 * loading platform configuration and building a ServiceContext for the user in username, which the
 * group, user, duration and content tests pass on. The group ids, user names and content ids must
 * refer to objects in the connected environment, so results depend on that data as well as on the
 * code.
 */
package com.torneno.ps.exceltools.test;

import com.torneno.process.expression.ExpressionEvaluationException;
import com.torneno.ps.exceltools.servlet.ExcelFormatter;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.cfg.ConfigurationLoader;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.text.ParseException;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ExcellFormatterTestClass {

	/**
	 * setUp stops the run when this is blank.
	 */
	private String username = "alex.sample";

	/**
	 * Ids 6 and 1 must resolve to the group names in the matching formatted strings, in the same
	 * order.
	 */
	private Long [] groupIds1 = {new Long(6)};
	private String groupIds1Formatted = "Designers";

	private Long [] groupIds2 = {new Long(6), new Long(1)};
	private String groupIds2Formatted = "Designers;Portal Administrators";

	private String [] userIds1 = {"alex.sample"};
	private String userIds1Formatted = "Alex Sample";

	private String [] userIds2 = {"alex.sample", "test.user"};
	private String userIds2Formatted = "Alex Sample;Test User";

	private String [] date1 = {"2015-08-10"};
	private String date1Formatted = "Aug 10, 2015";

	private String [] date2 = {"1999-05-30", "2015-08-10"};
	private String date2Formatted = "May 30, 1999;Aug 10, 2015";

	/**
	 * The expected strings keep the input clock times in 12-hour form, e.g. 16:36:01 as 4:36:01
	 * PM, with this zone passed to the formatter.
	 */
	private TimeZone tz = TimeZone.getTimeZone("Australia/Sydney");
	private String [] dateTime1 = {"2015-08-10 06:36:01"};
	private String dateTime1Formatted = "Aug 10, 2015 6:36:01 AM";

	private String [] dateTime2 = {"2015-08-10 06:36:01", "2015-08-10 16:36:01"};
	private String dateTime2Formatted = "Aug 10, 2015 6:36:01 AM;Aug 10, 2015 4:36:01 PM";

	private String duration1 = "1";
	/**
	 * A whole number of days still prints a seconds part, giving 0.0 secs.
	 */
	private String duration1Formatted = "1 days 0.0 secs";

	private String duration2 = "5.12356";
	/**
	 * 5.12356 days gives 5 days; 0.12356 × 24 = 2.96544 gives 2 hrs; 0.96544 × 60 = 57.9264 gives
	 * 57 mins; 0.9264 × 60 = 55.584 secs.
	 */
	private String duration2Formatted = "5 days 2 hrs 57 mins 55.584 secs";

	private Long [] documentId1 = {new Long(3855)};
	private String documentId1Formatted = "template.xlsx";

	private Long [] folderId1 = {new Long(3852)};
	private String folderId1Formatted = "Temporary Documents";

	/**
	 * A folder id and a document id in one array are both formatted by name, in input order.
	 */
	private Long [] documentIds = {new Long(3852), new Long(3855)};
	private String documentIdsFormatted = "Temporary Documents;template.xlsx";	

	private Long [] integer1 = {new Long(1523243)};
	private String integer1Formatted = "1523243";

	private Long [] integer2 = {new Long(1523243), new Long(-1)};
	private String integer2Formatted = "1523243;-1";

	private Double [] double1 = {new Double(155.004)};
	private String double1Formatted = "155.004";

	private Double [] double2 = {new Double(0.04), new Double(-0.1)};
	/**
	 * With the percentage style, 0.04 is expected as 4.0% and -0.1 as -10.0%, i.e. each value
	 * times 100 with one decimal.
	 */
	private String double2Formatted = "4.0%;-10.0%";

	private String [] string1 = {"Here is a string."};
	private String string1Formatted = "Here is a string.";

	private String [] string2 = {"Here is a string.", "Here is another."};
	private String string2Formatted = "Here is a string.;Here is another.";

	/**
	 * Booleans arrive as Long values: 0 is expected as False and 1 as True.
	 */
	private Long [] boolean1 = {new Long(0)};
	private String boolean1Formatted = "False";

	private Long [] boolean2 = {new Long(1)};
	private String boolean2Formatted = "True";

	private Long [] boolean3 = {new Long(0), new Long(1)};
	private String boolean3Formatted = "False;True";

	private ServiceContext sc;

	@Before
	public void setUp() throws Exception
	{
		// System.exit ends the whole test run with status 0 rather than failing a test.
		if(username.equals("")) {
			System.out.println("Update the username in ExcelFormatterTestClass");
			System.exit(0);
		}

		// Initializes Configurations set on Admin Console 
		// and needed on ContentService when we try to retrieve a document
		ConfigurationLoader.initializeConfigurations();

		// Get the ServiceContext for the user testing
		sc = ServiceContextFactory.getServiceContext(username);
	}

	@Test
	public void testRetrieveSingleGroupName() throws PrivilegeException, InvalidGroupException
	{
		Assert.assertEquals(groupIds1Formatted, ExcelFormatter.retrieveGroupNames(groupIds1, sc));
	}

	@Test
	public void testRetrieveGroupNames() throws PrivilegeException, InvalidGroupException
	{
		Assert.assertEquals(groupIds2Formatted, ExcelFormatter.retrieveGroupNames(groupIds2, sc));
	}

	@Test
	public void testRetrieveSingleUserNameFormatted()
	{
		Assert.assertEquals(userIds1Formatted, ExcelFormatter.retrieveUserNamesFormatted(userIds1, sc));
	}

	@Test
	public void testRetrieveUserNamesFormatted()
	{
		Assert.assertEquals(userIds2Formatted, ExcelFormatter.retrieveUserNamesFormatted(userIds2, sc));
	}

	@Test
	public void testFormatSingleDate()
	{
		try {
			// Every date test passes 2 as the second argument; a ParseException is turned into a
			// test failure rather than an error.
			Assert.assertEquals(date1Formatted, ExcelFormatter.formatDates(date1, 2, Locale.ENGLISH));
		} catch (ParseException e) {
			Assert.fail("Parse Exception: " + e);
		}
	}

	@Test
	public void testFormatDates()
	{
		try {
			Assert.assertEquals(date2Formatted, ExcelFormatter.formatDates(date2, 2, Locale.ENGLISH));
		} catch (ParseException e) {
			Assert.fail("Parse Exception: " + e);
		}
	}

	@Test
	public void testFormatSingleDateTime()
	{
		try {
			// Both numeric arguments are 2 here, and tz supplies the zone.
			Assert.assertEquals(dateTime1Formatted, 
					ExcelFormatter.formatDateTimes(dateTime1, 2, 2, Locale.ENGLISH, tz));
		} catch (ParseException e) {
			Assert.fail("Parse Exception: " + e);
		}
	}

	@Test
	public void testFormatDateTimes()
	{
		try {
			Assert.assertEquals(dateTime2Formatted, 
					ExcelFormatter.formatDateTimes(dateTime2, 2, 2, Locale.ENGLISH, tz));
		} catch (ParseException e) {
			Assert.fail("Parse Exception: " + e);
		}

	}

	@Test
	public void testFormatDuration1()
	{
		try{ 
			// Duration formatting uses the service context; an expression evaluation exception
			// fails the test.
			Assert.assertEquals(duration1Formatted, ExcelFormatter.formatDuration(duration1, sc, Locale.ENGLISH));
		} catch (ExpressionEvaluationException e) {
			Assert.fail("Expression Evaluation Exception: " + e);
		}
	}

	@Test
	public void testFormatDuration2()
	{
		try{ 
			Assert.assertEquals(duration2Formatted, ExcelFormatter.formatDuration(duration2, sc, Locale.ENGLISH));
		} catch (ExpressionEvaluationException e) {
			Assert.fail("Expression Evaluation Exception: " + e);
		}
	}

	@Test
	public void testFormatContentObjectDocument()
	{
		try {
			// Content lookups need the ServiceContext user to be able to read ids 3855 and 3852; a
			// privilege, content or version exception fails the test.
			Assert.assertEquals(documentId1Formatted, 
					ExcelFormatter.formatContentObject(documentId1, sc));
		} catch (PrivilegeException e) {
			Assert.fail("Privilege Exception: " + e);
		} catch (InvalidContentException e) {
			Assert.fail("Invalide Content Exception: " + e);
		} catch (InvalidVersionException e) {
			Assert.fail("Invalid Version Exception: " + e);
		}
	}

	@Test
	public void testFormatContentObjectFolder()
	{
		try {
			Assert.assertEquals(folderId1Formatted, 
					ExcelFormatter.formatContentObject(folderId1, sc));
		} catch (PrivilegeException e) {
			Assert.fail("Privilege Exception: " + e);
		} catch (InvalidContentException e) {
			Assert.fail("Invalide Content Exception: " + e);
		} catch (InvalidVersionException e) {
			Assert.fail("Invalid Version Exception: " + e);
		}
	}

	@Test
	public void testFormatContentObjectFolderAndDoc()
	{
		try {
			Assert.assertEquals(documentIdsFormatted, 
					ExcelFormatter.formatContentObject(documentIds, sc));
		} catch (PrivilegeException e) {
			Assert.fail("Privilege Exception: " + e);
		} catch (InvalidContentException e) {
			Assert.fail("Invalide Content Exception: " + e);
		} catch (InvalidVersionException e) {
			Assert.fail("Invalid Version Exception: " + e);
		}
	}

	@Test
	public void testFormatSingleInteger()
	{
		// Integers are expected in plain form without grouping separators, and negatives keep
		// their minus sign.
		Assert.assertEquals(integer1Formatted,
				ExcelFormatter.formatIntegers(integer1));
	}

	@Test
	public void testFormatIntegers()
	{
		Assert.assertEquals(integer2Formatted,
				ExcelFormatter.formatIntegers(integer2));
	}

	@Test
	public void testFormatSingleDecimal()
	{
		// The plain decimal is expected unchanged, as 155.004.
		Assert.assertEquals(double1Formatted,
				ExcelFormatter.formatDecimals(double1, ""));
	}

	@Test
	public void testFormatDecimals()
	{
		Assert.assertEquals(double2Formatted,
				ExcelFormatter.formatDecimals(double2, "percentage"));
	}

	@Test
	public void testFormatSingleString()
	{
		// A single string is expected unchanged; two strings are joined with a semicolon and no
		// added spaces.
		Assert.assertEquals(string1Formatted, ExcelFormatter.formatString(string1));
	}

	@Test
	public void testFormatStrings()
	{
		Assert.assertEquals(string2Formatted, ExcelFormatter.formatString(string2));
	}

	@Test
	public void testFormatBooleanFalse()
	{
		Assert.assertEquals(boolean1Formatted, ExcelFormatter.formatBoolean(boolean1));
	}

	@Test
	public void testFormatBooleanTrue()
	{
		Assert.assertEquals(boolean2Formatted, ExcelFormatter.formatBoolean(boolean2));
	}

	@Test
	public void testFormatBooleans()
	{
		// Mixed values keep input order: 0 then 1 gives False;True.
		Assert.assertEquals(boolean3Formatted, ExcelFormatter.formatBoolean(boolean3));
	}
}
