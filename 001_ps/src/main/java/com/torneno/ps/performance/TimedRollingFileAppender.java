package com.torneno.ps.performance;

import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This class has the same behavior as the default RollingFileAppender, but adds the ability to flush the log file every 5 mins.
 */
public class TimedRollingFileAppender extends RollingFileAppender {

	private static final long TIME_UNTIL_FLUSH_MS = 5 * 60 * 1000; 
	
	private long lastFlushed = 0;
	
	@Override
	protected boolean shouldFlush(LoggingEvent event) {
	  // Flushes once an event is more than five minutes past the last timed flush. Because
	  // lastFlushed starts at zero, the first event always flushes.
	  if (lastFlushed+TIME_UNTIL_FLUSH_MS < event.getTimeStamp()) {
		lastFlushed = event.getTimeStamp();
		return true;
	  }
	  return super.shouldFlush(event);
	}
}
