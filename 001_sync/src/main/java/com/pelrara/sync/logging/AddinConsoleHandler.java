package com.pelrara.sync.logging;

import com.pelrara.sync.admin.MainTask;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class AddinConsoleHandler extends Handler {

	  private boolean silentMode = false;
	  private final Formatter formatter;
	  
	  /**
	   * Constructor.  Configures the handler and keeps its formatter.
	   */
	  public AddinConsoleHandler() {
	    // Configuration runs first so the cached formatter is the configured one.
	    this.configure();
	    // publish uses this cached value, so a later setFormatter call has no effect on output.
	    this.formatter = getFormatter();
	  }
	  
	  // Initializing the level, filter, and formatter from properties
	  // keyed by this handler's class name
	  private void configure() {
		String cname = getClass().getName();
	    // When no properties are set, the level is WARNING and the formatter is a new
	    // LogNsfFormatter.
	    setLevel(LogManagerUtils.getLevelProperty(cname+".level", Level.WARNING));
	    setFilter(LogManagerUtils.getFilterProperty(cname+".filter", null));
	    setFormatter(LogManagerUtils.getFormatterProperty(cname +".formatter", new LogNsfFormatter()));
	  
	  }
	  
	  /**
	   * Silent mode suppresses console output only; records are still filtered.
	   */
	  public void setSilentMode(boolean _silentMode){
		  this.silentMode = _silentMode;
	  }
	  
	  /**
	   * Nothing to close.
	   */
	  public void close() throws SecurityException { }
	  
	  /**
	   * Nothing to flush.
	   */
	  public void flush() {
	  }
	  
	  /**
	   * publish a log using the handler.
	   */
	  public void publish(LogRecord record) {
	        try {
	        	// Only XLogRecord instances reach the console, and other records are dropped
	        	// without notice.
	        	if ((null != record) && (record instanceof XLogRecord) && isLoggable(record)) {
		        	if (!silentMode){
		        			MainTask.getInstance().consolePrintLine(this.formatter.format(record), false, false);
		        	}
	        	}
	          } catch (Exception ex) {
	        	  // ignore the exception. stop the endless loop.( logging error during logging ... )
	          }
	  }

}
