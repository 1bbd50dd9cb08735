/*
 * Writes usage log records into a Domino database, with all document writes done on one background
 * thread. The constructor reads the level, filter and maxage settings, starts NsfThread and waits
 * up to ten seconds for it to name itself. The thread then opens the database, creating it from a
 * template when it is missing. publish puts qualifying records on a bounded queue, the thread
 * turns each one into a document, and close sends a marker record that ends the loop. pruneNsf
 * deletes documents older than maxage days, and subclasses supply the thread, template and
 * database names.
 */
package com.pelrara.sync.logging;

import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.MainTask;
import com.pelrara.sync.admin.addin.Log;
import com.pelrara.sync.admin.dao.nsf.NsfUtils;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.util.ThreadNamer;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.notes.addins.JavaServerAddin;

public abstract class TravelerNsfHandler extends Handler {
    /**
     * Shared by every subclass instance: while it is true, publish enqueues nothing and the thread
     * discards any record it takes off the queue.
     */
    public static boolean silentMode = false; 
    private final NsfThread logThread;
    private final String server;
    private final String database;
    private final int maxage;
    /**
     * Domino formula built from maxage, or null when maxage is 0, in which case pruneNsf does
     * nothing.
     */
    private final String pruneSearch; 
    /**
     * Monitor the constructor waits on until the thread has set its name; the thread notifies it
     * even if naming throws.
     */
    private final Object LOCK_STARTED;
    /**
     * Filled by publish and close and drained only by NsfThread.
     */
    final ArrayBlockingQueue<XLogRecord> logQueue;
    /**
     * Set by NsfThread once the database is opened or created; it stays null if that fails, and
     * while it is null publish and pruneNsf do nothing.
     */
    private Database db; 
    /**
     * Set by close so that publish stops enqueueing once the DIE record has been sent.
     */
    private boolean stopping; 
    JavaServerAddin logger;
    
    protected abstract String getThreadName();
    protected abstract String getNtfName();
    protected abstract String getDefaultNsfName();
    protected abstract boolean doVerbose();
    
    /**
     * Attribute name that marks the shutdown record close enqueues; any record carrying it ends
     * the thread's loop.
     */
    private static final String DIE = "DIE";
    
    private class NsfThread extends Thread {

        public NsfThread(){
        }

        @Override
        public void run(){

            // Holds the result of ThreadNamer.generateThreadName; while it is false, the loop
            // below tries naming again after each poll.
            boolean bGeneratedThreadName = false;
            try {
                StringBuilder threadName = new StringBuilder(getThreadName());
                bGeneratedThreadName = ThreadNamer.generateThreadName(threadName);
                
                setThreadNameAndCleanUp(threadName.toString());
            } finally {
                // regardless, notify waiters
                synchronized (LOCK_STARTED) {
                    LOCK_STARTED.notifyAll();
                }
            }
            
            DispatchThreadData dtData = Dispatch.getDispatchThreadData();
            try {
                db = dtData.getDatabaseNoFailover(server, database, true);
                // Keeps the template-specific message so the generic one built below does not
                // replace it.
                StringBuilder sb = null;
                
                if(db == null) {    
                    Database template = null;
                    try{
                        template = dtData.getDatabaseNoFailover("", getNtfName(), true);    
                        
                        if(template == null)
                        {       
                            sb = new StringBuilder("Unable to open template ").append(getNtfName()).append(" to create Traveler log NSF for " + getClass().getSimpleName());               
                        }
                        else
                        {
                            db = template.createFromTemplate (server, database, true);  
                            
                            // update the ACL of the newly created database
                            try 
                            {
                                // The new database is used even if its ACL could not be updated,
                                // because failures here are ignored.
                                DominoConfig.updateACL(db, false);
                            } 
                            catch (Exception e) 
                            {
                                //no-op
                            }
                        }
                    }finally{
                        // Frees the template's native Notes handle whether or not creation
                        // succeeded.
                        ContentStore.recycleDominoObject(template);
                    }
                }
                
                if(db == null) {                        
                    if (sb == null) {
                        sb = new StringBuilder("Unable to create usage database named ").append(database);
                        if (server != null && !server.isEmpty()) {
                            sb.append(" on server ").append(server).append('.');
                        } else {
                            sb.append(" on the local server.");
                        }
                    }
                    reportError(sb.toString(), null, 0);
                    // Ends the thread with db still null, so publish drops every record from now
                    // on.
                    return;
                }
                
                XLogRecord record = null;
                
                boolean running = true;
                while(running) {
                    try {
                        // The 30-second timeout wakes the loop even when no records arrive, so
                        // naming can be retried below.
                        record = logQueue.poll(30, TimeUnit.SECONDS);
                        if(null != record){
                            // The DIE record itself is never written; it only ends the loop.
                            if(null != record.getAttribute(DIE)){
                                running = false;
                            } else {
                                if(!silentMode)
                                {
                                    Document doc = null;
                                    DateTime dateTime = null;
                                    try{
                                        doc = db.createDocument();
                                        // The document's timestamp is the time the record was
                                        // created, not the time it is written.
                                        Date date = new Date(record.getMillis());
                                        dateTime = dtData.getNotesSessionEither().createDateTime(date);
                                        doc.appendItemValue("date_time", dateTime);
                                        
                                        Object value;
                                        // Only keys whose attribute is non-null become items, so a
                                        // record without audit attributes gets no audit items.
                                        for (String key : XLogUsageRecord.coreKeys) {
                                            value = record.getAttribute(key);
                                            if (null != value) {
                                                doc.appendItemValue(key, value);
                                            }
                                        }
                                        for (String key : XLogUsageRecord.USAGE_KEYS) {
                                            value = record.getAttribute(key);
                                            if (null != value) {
                                                doc.appendItemValue(key, value);
                                            }
                                        }
                                        for (String key : XLogAuditRecord.auditKeys) {
                                            value = record.getAttribute(key);
                                            if (null != value) {
                                                // Audit type enums are stored in their string form.
                                                if (value instanceof XLogAuditRecord.AuditType) {
                                                    value = value.toString();
                                                }
                                                doc.appendItemValue(key, value);
                                            }
                                        }
                                        doc.save();
                                    }finally{
                                        // Recycled for each record so native Notes handles do not
                                        // pile up over the thread's lifetime.
                                        ContentStore.recycleDominoObject(doc);
                                        ContentStore.recycleDominoObject(dateTime);
                                    }
                                }
                            }
                        }
                        
                        if (running && !bGeneratedThreadName) {
                            StringBuilder threadName = new StringBuilder(getThreadName());
                            bGeneratedThreadName = ThreadNamer.generateThreadName(threadName);
                            
                            setThreadNameAndCleanUp(threadName.toString());
                        }
                    } catch(Exception ex){
                        // A record that fails is reported and skipped, and the loop keeps running
                        // for later records.
                        sb = new StringBuilder("Error publishing record to ").append(database);
                        if (server != null && !server.isEmpty()) {
                            sb.append(" on server ").append(server).append('.');
                        } else {
                            sb.append(" on the local server.");
                        }
                        reportError(sb.toString(), ex, 0);
                    }
                }
            } catch(NotesException ex) { 
                // Thrown while opening or creating the database, because errors inside the loop
                // are caught above; the thread ends without writing anything.
                StringBuilder sb = new StringBuilder("Unable to create usage database named ").append(database);
                if (server != null && !server.isEmpty()) {
                    sb.append(" on server ").append(server).append('.');
                } else {
                    sb.append(" on the local server.");
                }
                reportError(sb.toString(), ex, 0);
                return;                
            } finally {
            	// destroy the DispatchThreadData instance created for this thread
                Dispatch.destroyDispatchThreadData();
            }
        }

        /**
         * Called from run only, since the dispatch data it destroys and re-creates belongs to the
         * calling thread.
         */
        public void setThreadNameAndCleanUp(String threadName) {
            // destroy the DispatchThreadData instance
            // because we are switching to a different thread name
            Dispatch.destroyDispatchThreadData();
            setName(threadName);

            // now, re-init the Notes thread
            DispatchThreadData dtData = Dispatch.getDispatchThreadData();
            // The re-created data must have its Notes thread initialised before run opens the
            // database with it.
            dtData.ensureNotesThreadInited();
        }
    }
    
    private static final String pruneSearchTemplate = "@Created() < @Adjust(@Now;0;0;-%d;0;0;0)";

    public TravelerNsfHandler() {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.logging", "TravelerNsfHandler",  "<init>", 98, 0);
        }
        long timeStart = System.currentTimeMillis();
        LOCK_STARTED = new Object();
        logQueue = new ArrayBlockingQueue<XLogRecord>(100);
        logThread = new NsfThread();
        String cname = getClass().getName();
        // Level and filter come from logging properties keyed by the concrete class name, so each
        // subclass is configured separately; the level defaults to INFO.
        setLevel(LogManagerUtils.getLevelProperty(cname + '.' + Log.PropName.level.name(), Level.INFO));
        setFilter(LogManagerUtils.getFilterProperty(cname + '.' + Log.PropName.filter.name(), null));
        server = "";
        database = this.getDefaultNsfName();
        // maxage defaults to 0, which turns pruning off.
        maxage = LogManagerUtils.getIntProperty(cname + '.' + Log.PropName.maxage.name(), 0);
        pruneSearch = (maxage == 0) ? null : String.format(pruneSearchTemplate, maxage);
        logger = MainTask.getInstance();
        
        // The lock is held while the thread starts and wait releases it, so the thread's notifyAll
        // cannot fire before the constructor is waiting; after ten seconds or an interrupt,
        // construction continues anyway.
        synchronized(LOCK_STARTED){
            logThread.start();
            try {
                LOCK_STARTED.wait(10000);
            }catch (InterruptedException ex) {
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.logging", "TravelerNsfHandler", "<init>", 130, 0,
                "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
        }
    }
    
    @Override
    public void close() throws SecurityException {
        // Set before the DIE record is queued so no further records go in behind it.
        stopping = true;
        XLogRecord record = new XLogRecord(Level.SEVERE);
        record.setAttribute(DIE, 1);
        logQueue.add(record);
        
        try {
            // Waits at most two seconds for the records queued ahead of DIE to be written.
            logThread.join(2000);
        } catch(InterruptedException ex){
        }
        logger = null;
    }
    
    @Override
    public void flush(){}
    
    @Override
    public void publish(LogRecord record) {
        try {
            // db is non-null only after the thread has opened the database, so records published
            // before then are discarded rather than queued.
            if ((null != db) && (record instanceof XLogUsageRecord) &&  
                isLoggable(record) && !stopping  && !silentMode){
                // When the queue already holds 100 records, add throws and the catch below drops
                // this record, so publish never blocks the caller.
                logQueue.add((XLogUsageRecord)record);
            }
        } catch(Exception ex) {
        }
    }
    
    /**
     * Configured retention in days; 0 means pruneNsf never deletes anything.
     */
    public int getMaxage() {
        return maxage;
    }
    
    public void pruneNsf() {
        // Runs on the caller's thread and does nothing until maxage is non-zero and NsfThread has
        // opened the database.
        if (null != pruneSearch && null != db) {
            try {
                DocumentCollection dc = NsfUtils.search(db, pruneSearch);
                if (0 < dc.getCount()) {
                    if (XLog.isLoggable(Level.FINEST)) {
                        StringBuilder sb = new StringBuilder("Pruning ");
                        sb.append(dc.getCount()).append(" documents from ").append(database);
                        if (!server.isEmpty()) {
                            sb.append(" on server ").append(server);
                        }
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.logging", "TravelerNsfHandler",  "pruneNsf", 202, 0, sb.toString());
                        }
                    }
                    // Passing true forces deletion even of documents modified since the search.
                    dc.removeAll(true);
                }
                // Frees the collection's native handle.
                dc.recycle();
            } catch(NotesException ex) {
                // A failed prune is traced only at FINEST; at other levels it leaves no message.
                if (XLog.isLoggable(Level.FINEST) ){
                    StringBuilder sb = new StringBuilder("Error encountered trying to prune ");
                    sb.append(database);
                    if (!server.isEmpty()) {
                        sb.append(" on server ").append(server);
                    }
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.logging", "TravelerNsfHandler",  "pruneNsf", 218, 0, sb.toString());
                    }
                }
            }
        }
    }
}
