package com.pelrara.sync.logging;

/**
 * This class is for logging framework exceptions.
 */
public class XLogRuntimeException extends RuntimeException
{
  /**
   * The unique id required for serialization.
   */
  private static final long serialVersionUID = -7210122359911828563L;

  /**
   * Construct a runtime exception with a message.
   * @param message the message to log
   */
  public XLogRuntimeException(String message)
  {
    // Unchecked, so framework failures can pass through callers without throws clauses.
    super(message);
  }

  /**
   * Construct a runtime exception with a message and cause.
   * @param message the message to log
   * @param cause a Throwable causing this exception
   */
  public XLogRuntimeException(String message, Throwable cause)
  {
    // The cause is kept so the underlying failure stays in the stack trace.
    super(message, cause);
  }
}
