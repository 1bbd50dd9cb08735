package com.pelrara.sync.logging;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
* XLogRecord extends LogRecord with additional fields.
*/
public class XLogRecord extends LogRecord
{
  /**
   * Unique identifier for (de)serialization.
   */
  private static final long serialVersionUID = 6357453882222690530L;

  /**
   * The name of the thread on which this record was made.
   */
  private final String threadName;

  /**
   * The package in which this record was made.
   */
  private String sourcePackage = null;

  /**
   * The label of the messages. Allows categorization of messages for
   * use in log reading tool. If null, there is no label for this message.
   */
  private String label = null;

  /**
   * The source line number of the method that made the call to log the
   * message.
   */
  private int sourceLineNumber;
  
  /**
   * The container for attributes
   */
  private Map<String, Object> attributes = null;

  /**
   * Construct an empty XLogRecord.
   * @param level the Level to log at
   */
  public XLogRecord(Level level)
  {
    super(level, null);
    // The thread name is captured here because the record is built on the logging thread, and a
    // handler may later format it on another thread.
    threadName = Thread.currentThread().getName();
  }

  /**
   * Construct an XLogRecord with a message.
   * @param level the Level to log at
   * @param msg the message to log
   */
  public XLogRecord(Level level, String msg)
  {
    super(level, msg);
    // Captured at construction, so the name is that of the thread that creates the record.
    threadName = Thread.currentThread().getName();
  }

  /**
   * Construct an XLogRecord with a message and all available source data.
   * @param level the Level to log at
   * @param msg the message to log
   * @param srcPackage the source package from which logging was called
   * @param srcClass the source class from which logging was called
   * @param srcMethod the source method from which logging was called
   * @param srcLine the line number in the source class's file
   */
  public XLogRecord(Level level, String msg, String srcPackage, String srcClass, String srcMethod, int srcLine)
  {
    super(level, msg);
    // Captured at construction, before any source data is set, so every constructor records the
    // creating thread the same way.
    threadName = Thread.currentThread().getName();
    this.sourcePackage = srcPackage;
    // The line number is kept here because LogRecord has no field for it; the other two
    // constructors leave it at 0.
    this.sourceLineNumber = srcLine;
    // Class and method names go to the inherited LogRecord fields, so standard formatters and
    // getSourceClassName see them too.
    setSourceClassName(srcClass);
    setSourceMethodName(srcMethod);
  }

  /**
   * Get the thread name.
   * @return the name of the thread in which this message was logged
   */
  public String getThreadName()
  {
    return threadName;
  }

  /**
   * Set the package from which this message was logged.
   * @param pkgName the source package
   */
  public void setSourcePackage(String pkgName)
  {
    sourcePackage = pkgName;
  }

  /**
   * Get the source package from which this message was logged.
   * @return the source package, null if source *package* is
   * unavailable
   */
  public String getSourcePackage()
  {
    return sourcePackage;
  }

  /**
   * Set a label for this record. This label should be used to
   * categorize a message in the log reading tool.
   * @param _label the new label, can be null for no label
   */
  public void setLabel(String _label)
  {
    label = _label;
  }

  /**
   * Get the message label. There is no label by default.
   * @return the message's label, or null if there is none.
   */
  public String getLabel()
  {
    return label;
  }

  /**
   * Set the line number on which the logging method was invoked.
   * @param lineNumber the source line number of the call to the
   * logging method
   */
  public void setSourceLineNumber(int lineNumber)
  {
    sourceLineNumber = lineNumber;
  }

  /**
   * Get the line number of the source code line that generated this
   * message.
   * @return the line number of the source code line that
   * generated this message, 0 if it was never set
   */
  public int getSourceLineNumber()
  {
    return sourceLineNumber;
  }
  
  /**
   * Get an attribute value.
   * @param attributeName the name of the attribute
   * @return the attribute's value, or null if the attribute is not recorded in this record
   */
  public Object getAttribute(String attributeName)
  {
    // The map is created lazily, so a record that never had an attribute set answers null for
    // every name.
    return (attributes == null) ? null : attributes.get(attributeName);
  }
  
  /**
   * Set an attribute value.
   * @param attributeName the name of the attribute
   * @param value the attribute's value
   */
  public void setAttribute(String attributeName, Object value)
  {
    if (attributes == null)
    {
      // Hashtable rejects null keys and null values: setAttribute with either null throws
      // NullPointerException.
      attributes = new Hashtable<String, Object>();
    }
    // Putting an existing name again replaces the earlier value.
    attributes.put(attributeName, value);
  }

}
