/*
 * Mutable holder for one request's server paths, client address and session ID, plus timestamps
 * and running counts and times for parts of request handling. All fields are public and have no
 * accessors, so any code holding the instance reads and writes them directly.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss;

import java.net.URL;

public class ReqInfo {
    public URL serverPath[];
    public String remoteAddr;
    public String serverSessionID;

    public long handleRequestStart;//receive request
    public long handleRequestEnd; //request received and parsed (sh,eh)
    
    public long requestStart; //reading request from client
    public long handleHeaderStart; //before header
    public long postResponseStart; //after posting response
     
    public long postResponseTime; // postResponse done
	 
    public long handleBodyTime; // total
    public long serializeTime;
    
    public long sendActionTime;
    public int sendActionCount;
    
    public long lastSendActionTime;
    public int lastSendActionCount;
    
    public int convertToActionCount; 
    public long convertToActionTime;
	  
    public int convertFromActionCount;
    public long convertFromActionTime;
    
    public int estimateSizeCount;
    /**
     * Unlike the other time fields, this one is an int rather than a long.
     */
    public int estimateSizeTime;
    
    public long processCmdsTime;
    public long generateCmdsTime;
}
