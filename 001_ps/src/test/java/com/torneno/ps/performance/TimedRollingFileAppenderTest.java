/*
 * Checks that a TimedRollingFileAppender with immediate flush off writes its buffered events to
 * the file only when an event arrives more than five minutes after the last timed flush. Each step
 * appends one event with a fixed timestamp, then reads the whole file back.
 */
package com.torneno.ps.performance;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TimedRollingFileAppenderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void flushesWhenAnEventComesMoreThanFiveMinutesAfterTheLastTimedFlush() throws Exception {
        File file = new File(tmp.getRoot(), "perf.log");
        TimedRollingFileAppender appender = new TimedRollingFileAppender();
        appender.setFile(file.getPath());
        appender.setImmediateFlush(false);
        appender.setLayout(new PatternLayout("%m%n"));
        appender.activateOptions();
        Logger logger = Logger.getLogger(getClass());
        long t0 = 1_000_000L;
        // Trace: a at t0 is written at once; b at +60000 ms stays buffered; c at exactly +300000
        // ms still stays buffered, so the gap must exceed five minutes rather than equal it; d at
        // +300001 ms writes b, c and d together.
        String[] expected = {"a\n", "a\n", "a\n", "a\nb\nc\nd\n"};
        long[] times = {t0, t0 + 60_000, t0 + 300_000, t0 + 300_001};
        for (int i = 0; i < times.length; i++) {
            // Event i carries the letter 'a'+i and an explicit timestamp, so the outcome does not
            // depend on the wall clock.
            appender.doAppend(new LoggingEvent(getClass().getName(), logger, times[i], Level.INFO, String.valueOf((char) ('a' + i)), null));
            assertEquals("after event " + i, expected[i], Files.readString(file.toPath()));
        }
        appender.close();
    }
}
