/*
 * Turns a millisecond count into readable text and formats calendar dates. formatDuration peels
 * whole years, days, hours, minutes and, for short spans, seconds off the remainder through eval.
 * Each unit found adds one text item, and only the first three items are joined before the raw
 * value in brackets.
 */
package com.torneno.ps.exceltools.simulation;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class Formatter {
	public static String formatDuration(long duration){

	  	long orig = duration;
	  	
		Locale currentLocale = Locale.US;
		StringBuffer text = new StringBuffer();
		List<StringBuffer> items = new ArrayList<StringBuffer>();
		
		// This is true only for whole hours of 2 or more, so 7200000 ms omits seconds. For
		// example, 90061000 gives "1 day 1 hr 1 min (90061000)".
		boolean twoHoursOrMore = (int)Math.floor(duration / 1000 / 60 / 60) >= 1.5; 

	  	duration = eval(duration, Distribution.TIME_YEAR, "year", "years", items, currentLocale);
	  	duration = eval(duration, Distribution.TIME_DAY, "day", "days", items, currentLocale);
	  	duration = eval(duration, Distribution.TIME_HOUR, "hr", "hrs", items, currentLocale);
	  	duration = eval(duration, Distribution.TIME_MINUTE, "min", "mins", items, currentLocale);
	  	if (!twoHoursOrMore){
	  		//Only show seconds for durations under two whole hours
	  		duration = eval(duration, Distribution.TIME_SECOND, "sec", "secs", items, currentLocale);
	  	}
	  	// Durations under one second, and negative ones, match no unit and show as "0 secs".
	  	if (items.size() == 0){
			StringBuffer zeroDuration = new StringBuffer();
			NumberFormat nf = NumberFormat.getInstance(currentLocale);
			zeroDuration.append(nf.format(0l)).append(" ");
	  		zeroDuration.append("secs");
	  		items.add(zeroDuration);
	  	}  	
	  	for(int i=0; i<items.size() && i<3; i++){
	  		text.append(items.get(i));
	  	}
	  	
		return text.toString() + "(" + orig + ")";
	}
	
	/**
	 * Appends one item, such as "3 mins ", only when at least one whole unit fits, and returns
	 * what is left below that unit.
	 */
	private static long eval(long duration, long unit, String singular, String plural, List<StringBuffer> textItems, Locale currentLocale){
		long remainder = duration;
		
	  	if (duration >= unit){
		  	int numUnitsInTotalDuration = (int)Math.floor(duration / unit);

			StringBuffer text = new StringBuffer();
		  	NumberFormat nf = NumberFormat.getInstance(currentLocale);
		  	text.append(nf.format(numUnitsInTotalDuration)).append(" ");
		  	text.append((numUnitsInTotalDuration > 1)?plural:singular).append(" ");
		  	textItems.add(text);
		  	
		  	remainder = duration % unit;
	  	}
	  	
	  	return remainder;
	}
	
	/**
	 * The pattern renders in the formatter's default time zone, not the calendar's own zone.
	 */
	public static String formatDateTime(GregorianCalendar cal){
		
		// Create a SimpleDateFormat
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm:ss z");
		// Format the date to a String
		return sdf.format(cal.getTime());
	}
	
}
