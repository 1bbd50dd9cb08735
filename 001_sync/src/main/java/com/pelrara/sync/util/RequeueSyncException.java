/*
 * Unchecked exception that carries only a message, with no cause or fields.
 */
package com.pelrara.sync.util;

public final class RequeueSyncException extends RuntimeException
{
  private static final long serialVersionUID = -7844526626850096581L;
  
  public RequeueSyncException(String str)
  {
    super(str);
  }
}
