package com.pelrara.sync.logging;

import java.util.logging.Level;

/**
* Holds a user context: the time it was created and its log level.
*/
public class XLogUserContext
{
  /**
   * The time the context was created, in System milliseconds.
   */
  public final long time;
  
  /**
   * The level of this context, a JUL-compatible logging level.
   */
  public final Level level;
  
  /**
   * Construct an XLogUserContext with an initial time and level.
   * @param _time the System time, in milliseconds
   * @param _level a JUL level
   */
  XLogUserContext(long _time, Level _level)
  {
    // Both fields are final and the constructor is package-private, so only this package creates
    // contexts, and a context never changes once built.
    time = _time;
    level = _level;
  }

}
