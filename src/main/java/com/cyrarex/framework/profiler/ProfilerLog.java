/*
 * Times named modules and renders the results as text or HTML. Profilers are kept per name in a
 * static registry and created lazily by getInstance, and each keeps its own entries keyed by id.
 * doStartLog stores an entry with a System.nanoTime start, doEndLog stamps its end and so its
 * elapsed milliseconds, and the dump methods list entries in insertion order. With debug off,
 * start, end and both dumps do nothing, while clear and getLogList still work.
 */
package com.cyrarex.framework.profiler;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class that measures the time spent by each module
 *
 */
public class ProfilerLog {

    /**
     * One profiler per name; concurrent, so the lookups outside the lock are safe.
     */
    private static Map<String, ProfilerLog> INSTANCES = new ConcurrentHashMap<String, ProfilerLog>();
    /**
     * Serializes only instance creation; lookups go straight to the concurrent map.
     */
    private final static Lock createLock_ = new ReentrantLock();

    public static ProfilerLog getInstance(String name) {
        return getInstance(name, true);
    }

    public static ProfilerLog getInstance(String name, boolean debug) {
        if (INSTANCES.containsKey(name) == false) {
            createLock_.lock();
            try {
                // Checked again under the lock so two threads racing on a new name create only one
                // profiler; debug only matters for that creation, and later calls with another
                // value get the existing instance.
                if (INSTANCES.containsKey(name) == false) {
                    INSTANCES.put(name, new ProfilerLog(debug));
                }
            } finally {
                createLock_.unlock();
            }
        }
        return INSTANCES.get(name);
    }
    /**
     * Insertion-ordered, so dump numbering follows first start; restarting an id replaces its
     * entry but keeps its original position.
     */
    protected LinkedHashMap<String, ProfileEnt> _array = null;
    protected boolean _debug = true;

    public ProfilerLog() {
        this(true);
    }

    public ProfilerLog(boolean debug) {
        _debug = debug;
        _array = new LinkedHashMap<String, ProfileEnt>();
    }

    /**
     * Init log for new module with id
     *
     * @param id
     */
    public void doStartLog(String id) {
        doStartLog(id, false, 0);
    }

    /**
     * Init log for new module with id
     *
     * @param id
     * @param log_scribe
     * @param log_scribe_id
     */
    public void doStartLog(String id, boolean log_scribe, int log_scribe_id) {
        if (_debug == false) {
            return;
        }
        // Empty ids are skipped, so they never appear in a dump.
        if ("".equals(id)) {
            return;
        }
        long start = System.nanoTime();
        _array.put(id, new ProfileEnt(id, start, log_scribe, log_scribe_id));
    }

    /**
     * End log for a module with id
     *
     * @param id
     */
    public void doEndLog(String id) {
        if (_debug == false) {
            return;
        }
        if ("".equals(id)) {
            return;
        }
        // An id that was never started is ignored; ending twice overwrites the end and recomputes
        // the time from the same start.
        if (_array.containsKey(id)) {
            _array.get(id).setEndTime(System.nanoTime());
        }
    }

    /**
     * Clear all logs
     */
    public void clear() {
        _array.clear();
    }

    /**
     * Get all logs
     */
    public Map<String, ProfileEnt> getLogList() {
        // Returns the live map itself, so changes made by the caller show in later dumps.
        return _array;
    }

    /**
     * Dump logs in the console
     */
    public String dumpLogConsole() {
        if (_debug == false) {
            return "";
        }
        String _return = "";
        int count = 1;

        if (_array != null && _array.size() > 0) {
            // Always five decimals with at least one integer digit: 2.5 prints as 2.50000, and an
            // entry never ended prints 0.00000.
            NumberFormat formatter = new DecimalFormat("#0.00000");
            _return = "---------------------------------------------------------------------------\n";
            _return += "Module Log Profiler\n";
            _return += "No.\tID\tTime elapsed in msecs\n";
            Iterator iterator = _array.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                ProfileEnt obj = _array.get(key);

                // Rows are numbered from 1 in insertion order, tab separated, with the scribe id
                // appended to the id when flagged.
                _return += (count++) + "\t" + obj.getID();
                if (obj.getIsLogScribe()) {
                    _return += "(log to scribe - " + obj.getLogScribeId() + " )";
                }
                _return += "\t" + formatter.format(obj.getTime()) + "\n";
            }
        }

        return _return;
    }

    /**
     * Dump logs in the html format
     */
    public String dumpLogHtml() {
        if (_debug == false) {
            return "";
        }

        String _return = "";
        int count = 1;

        if (_array != null && _array.size() > 0) {
            NumberFormat formatter = new DecimalFormat("#0.00000");
            // Same rows as the console dump, laid out as a three-column bordered table; the result
            // contains no newlines.
            _return = "<table style=\"border-collapse: collapse;\" border=1 cellpadding=5 cellspacing=5><tbody>";
            _return += "<tr><th colspan=\"3\" bgcolor=\"#dddddd\">Module Log Profiler</th></tr>";
            _return += "<tr><th width=\"50\">No.</th><th>ID</th><th>Time elapsed in msecs</th></tr>";
            Iterator iterator = _array.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                ProfileEnt obj = _array.get(key);

                _return += "<tr><td align=\"center\">" + (count++) + "</td><td align=\"left\">" + obj.getID();
                if (obj.getIsLogScribe()) {
                    _return += "(log to scribe - " + obj.getLogScribeId() + " )";
                }
                _return += "</td><td align=\"left\">" + formatter.format(obj.getTime()) + "</td></tr>";
            }
        }

        return _return;
    }
}
