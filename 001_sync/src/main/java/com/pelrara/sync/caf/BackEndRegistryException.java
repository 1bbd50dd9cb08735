/*
 * CAFException subtype that carries only a description message.
 */
package com.pelrara.sync.caf;

public class BackEndRegistryException extends CAFException
{
  private static final long serialVersionUID = 6932481208659908775L;

  public BackEndRegistryException(String desc)
  {
    super(desc);
  }
}
