package com.pelrara.sync.dca.config;

import java.sql.Timestamp;

/**
 * Represents a Domino database directory entry.
 */
public class SyncDBDirEntry extends DBEntry
{
    private String backEndDBName = null;
    private String backEndDBServer = null;
    private boolean cached = false;
    private Timestamp lastSyncWithCache = null;
    
    /**
     * Constructs a new SyncDBDirEntry Object.
     * @param FormName form name of the entry object.
     * @param ID unique id of the entry object.
     */
    public SyncDBDirEntry(String FormName,String ID)
    {
        super(FormName, ID);
    } // SyncDBDirEntry 
   
    /**
     * Returns the Domino DB name value for the this object.
     * @return the Domino DB name value for the this object.
     */
    public String getBackEndDBName()
    {
        return backEndDBName;
    } // getBackEndDBName      
    
    /**
     * Returns the Domino server name value for the this object.
     * @return the Domino server name value for the this object.
     */
    public String getBackEndDBServer()
    {
        return backEndDBServer;
    } // getBackEndDBServer      

    /**
     * Returns the last timestamp of a sync activity with the cache.
     * @return the last timestamp of a sync activity with the cache.
     */
    public Timestamp getLastSyncWithCache()
    {
        return lastSyncWithCache;
    } // getLastSyncWithCache      
    
    /**
     * Returns true if this DB is used in cache mode
     * @return indicator that this entry should use cache mode.
     */
    public boolean isCached()
    {
        return cached;
    } // isCached
    
    public void setBackEndDBName(String newBackEndDBName)
    {
    	backEndDBName = newBackEndDBName;
    } // setBackEndDBName
    
    public void setBackEndDBServer(String newBackEndDBServer)
    {
    	backEndDBServer = newBackEndDBServer;
    } // setBackEndDBServer
    
    public void setCached(boolean cached)
    {
    	this.cached = cached;
    } // setCached
    
    public void setLastSyncWithCache(Timestamp newLastSyncWithCache)
    {
        lastSyncWithCache = newLastSyncWithCache;
    } // setLastSyncWithCache

    /**
     * Returns a String representation of this object.
     * @return a String representation of this object.
     */
    @Override
    public String toString() 
    {
	    StringBuilder buffer = new StringBuilder(128);
	    buffer.append("DB SERVER : ");
	    buffer.append(getBackEndDBServer());
	    buffer.append("\nDB NAME   : ");
	    buffer.append(getBackEndDBName());
	    buffer.append("\nCACHED?   : ");
	    buffer.append(isCached());
	    buffer.append('\n');
	    if (getLastSyncWithCache() != null) {
		    buffer.append("LASTCACHESYNC: ");
		    buffer.append(getLastSyncWithCache());
		    buffer.append('\n');
	    }
	    return buffer.toString();
    } // toString
    
} // SyncDBDirEntry
