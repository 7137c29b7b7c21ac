/*
 * Holds one timed entry: an id, start and end clock readings, and a scribe flag with its id;
 * setEndTime also computes the elapsed time.
 */
package com.cyrarex.framework.profiler;

public class ProfileEnt {

    private String _id = "";
    private double _time = 0;
    private long _start = 0;
    private long _end = 0;
    private boolean _log_scribe = false;
    private int _log_scribe_id = -1;

    public ProfileEnt(String e_id, long e_start) {
        // Defaults to no scribe logging with scribe id 0.
        this(e_id, e_start, false, 0);
    }

    public ProfileEnt(String e_id, long e_start, boolean log_scribe, int log_scribe_id) {
        _id = e_id;
        _start = e_start;
        _log_scribe = log_scribe;
        _log_scribe_id = log_scribe_id;
    }

    public void setEndTime(long end) {
        _end = end;
        // Divides by one million, so nanosecond readings become milliseconds: start 1,000,000 and
        // end 3,500,000 give 2.5; until this is called, getTime returns 0.
        _time = (_end - _start) / 1000000.;
    }

    public int getLogScribeId() {
        return _log_scribe_id;
    }

    public boolean getIsLogScribe() {
        return _log_scribe;
    }

    public double getTime() {
        return _time;
    }

    public String getID() {
        return _id;
    }

    public long getStartTime() {
        return _start;
    }

    public long getEndTime() {
        return _end;
    }

}
