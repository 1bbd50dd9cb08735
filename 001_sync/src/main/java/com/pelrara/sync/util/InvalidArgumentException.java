package com.pelrara.sync.util;

/**
 * Checked exception for an argument or configuration value that cannot be used.
 */
public class InvalidArgumentException
  extends Exception
{
  /**
   * Fixed serial version, so serialized instances stay readable when the class is rebuilt.
   */
  private static final long serialVersionUID = 1L;

  public InvalidArgumentException(String message)
  {
    super(message);
  }

  public InvalidArgumentException(String message, Throwable t)
  {
    super(message, t);
  }
}
