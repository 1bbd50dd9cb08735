/*
 * Checked exception whose constructors pass an optional message and cause straight to Exception.
 */
package com.pelrara.sync.util;

public class SyncException
  extends Exception
{
  private static final long serialVersionUID = -820558183330582601L;
  
  public SyncException() {}
  
  public SyncException(String message)
  {
    super(message);
  }
  
  public SyncException(String messageText, Throwable t)
  {
    super(messageText, t);
  }
}
