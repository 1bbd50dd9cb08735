/*
 * CAException with a default message of Component stopped, plus forms that take a description and
 * an optional cause.
 */
package com.pelrara.sync.caf;

import com.pelrara.sync.dca.CAException;

public class ComponentStoppedException extends CAException
{
  private static final long serialVersionUID = 840298663068853303L;

  public ComponentStoppedException()
  {
    super("Component stopped");
  }
  public ComponentStoppedException(String desc) {
    super(desc);
  }

  public ComponentStoppedException(String desc, Throwable e) {
    super(desc, e);
  }
}
