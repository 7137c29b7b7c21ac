package com.cyrarex.framework.jobqueue;

/**
 * Job Entity use as a message in queue
 * Contains info and logs processing in server
 * Used to process and logs data
 */
public class JobEnt
{
    /**
     * Neither constructor sets jobId, so it stays 0 unless assigned directly.
     */
    public long jobId;

    /** Attribute userId */
    public long userId = 0;

    /** Attribute itemId */
    public long itemId = 0;

    /** Attribute itemKey */
    public String itemKey = "";

    /** Attribute action type */
    public short actionType = 0;

    /** Attribute timestamp */
    public long timestamp = System.currentTimeMillis();

    /** Attribute dataLog */
    public String dataLog = "";

    /** Attribute data */
    public String data = "";

	/** Attribute note */
    public String note = "";

	/** Attribute clientIP */
    public String clientIP = "";
    
    public String configParam = "";
    
    /**
     * Leaves every field at its default: empty strings, zeros, and the timestamp set at creation.
     */
    public JobEnt() { }

	/**
	 * Initialize the class
	 */
    public JobEnt( long userId, long itemId, String itemKey, short actionType, long timestamp, String dataLog,
    			   String data, String note, String clientIP) 
    {
        this.userId = userId;
        this.itemId = itemId;
        this.itemKey = itemKey;
        this.actionType = actionType;
        // Replaces the creation-time default with the caller's value.
        this.timestamp = timestamp;
        this.dataLog = dataLog;
        this.data = data;
        this.note = note;
        this.clientIP = clientIP;
    }
    

	/**
	 * Initialize the class
	 */
    public JobEnt( Long userId, Long itemId, String itemKey, short actionType, Long timestamp, String dataLog,
    			   String data, String note, String clientIP, String configParam) 
    {
        // Long arguments are unboxed, so passing null for userId, itemId or timestamp throws
        // NullPointerException.
        this.userId = userId;
        this.itemId = itemId;
        this.itemKey = itemKey;
        this.actionType = actionType;
        this.timestamp = timestamp;
        this.dataLog = dataLog;
        this.data = data;
        this.note = note;
        this.clientIP = clientIP;
        // Only this constructor sets configParam; the other leaves it empty.
        this.configParam = configParam;
    }
    

}
