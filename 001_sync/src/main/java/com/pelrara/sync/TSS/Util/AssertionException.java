package com.pelrara.sync.TSS.Util;

/**
 * Exception to throw when an Assertion has taken place
 */
public final class AssertionException extends RuntimeException
{
  /**
   * Fixed so that serialized instances stay compatible as long as this value is unchanged.
   */
  private static final long serialVersionUID = -9101697545228071320L;

  /**
   * Construct an exception with no message
   */
  public AssertionException()
  {
    // This exists just for completeness
  }

  /**
   * Construct an exception with a message
   * @param s message to attach to exception
   */
  public AssertionException( String s )
  {
    super( s );
  }
}
