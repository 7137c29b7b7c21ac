/*
 * Checks ProfilerLog, fetched by name, as it times modules between doStartLog and doEndLog and
 * renders them as console text and as an HTML table. An instance made with debug off records
 * nothing and dumps empty strings.
 */
package com.cyrarex.framework.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProfilerLogTest {

    @Test
    public void timedModulesAreDumpedForTheConsoleAndAsHtml() throws Exception {
        ProfilerLog log = ProfilerLog.getInstance("profiler_test");
        log.doStartLog("load");
        Thread.sleep(20);
        log.doEndLog("load");
        log.doStartLog("render", true, 7);
        log.doEndLog("render");
        // The recorded time covers at least the 20 ms slept between start and end.
        assertTrue(log.getLogList().get("load").getTime() >= 20);
        String console = log.dumpLogConsole();
        // Console lines are tab-separated: a number counting from 1 in the order the modules were
        // logged, the name with any scribe suffix, and the time with five decimals.
        assertTrue(console, console.matches("(?s).*\n1\tload\t\\d+\\.\\d{5}\n2\trender\\(log to scribe - 7 \\)\t\\d+\\.\\d{5}\n"));
        String html = log.dumpLogHtml();
        assertTrue(html, html.startsWith("<table"));
        assertTrue(html, html.contains("<td align=\"left\">load</td>"));
        assertTrue(html, html.contains("<td align=\"center\">2</td><td align=\"left\">render(log to scribe - 7 )</td>"));
    }

    @Test
    public void nothingIsRecordedWithDebugOff() {
        ProfilerLog log = ProfilerLog.getInstance("profiler_off_test", false);
        log.doStartLog("load");
        log.doEndLog("load");
        assertTrue(log.getLogList().isEmpty());
        assertEquals("", log.dumpLogConsole());
        assertEquals("", log.dumpLogHtml());
    }
}
