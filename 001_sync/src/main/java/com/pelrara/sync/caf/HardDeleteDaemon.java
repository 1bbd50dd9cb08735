/*
 * Drains an item enumeration into a consumer queue. Each SyncObj becomes a Status describing it,
 * and other objects are forwarded as they are. When the items run out or a CAFException is logged,
 * run marks the queue complete.
 */
package com.pelrara.sync.caf;

import com.pelrara.sync.caf.util.EnumObject;
import com.pelrara.sync.caf.util.IConsumer;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.logging.XLog;

import java.util.Iterator;

public class HardDeleteDaemon {

    private final IEnumObject _items;
    private final IConsumer   _queue;
    
    public HardDeleteDaemon(IEnumObject items, IConsumer queue) {
        _items = items;
        _queue = queue;
    }
    
    public void run() {
    	try
    	{
    		// drain the items a batch at a time
    		Iterator<Object> syncObjIt = EnumObject.iterator(_items, 10);
    		while (syncObjIt.hasNext())
    		{
    			Object thisObj = syncObjIt.next();
   	    		if( thisObj instanceof SyncObj ) {
	           		// A SyncObj is not queued itself; a Status (type 1, code 1, "Deleted")
	           		// carrying its GUID, database URI and LGUID is queued in its place.
	           		Status currentStatus = new Status((short)1, (short)1);
	              	currentStatus.setErrorDesc("Deleted");
	           		currentStatus.setGUID(((SyncObj) thisObj).getGUID(), ((SyncObj) thisObj).getDatabaseURI());
	           		currentStatus.setLGUID(((SyncObj) thisObj).getLGUID());
	           		_queue.push_back(currentStatus);
	           	} else {
	           		_queue.push_back(thisObj);
	           	}
    		}
    	} catch (CAFException cafe) {
    		if( XLog.isLoggable( XLog.SEVERE ) )
     			XLog.zIMPLerror("com.pelrara.sync.caf", "HardDeleteDaemon", "run", 68, 0, cafe);
    	}
    	// Reached after a normal drain and after a CAFException, so the consumer is told the queue
    	// is complete in both cases.
    	_queue.setComplete();
    }
    
}
