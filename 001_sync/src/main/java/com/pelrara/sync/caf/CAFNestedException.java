/*
 * CAFException that keeps a second throwable in its own field rather than as the standard cause.
 * Every printStackTrace form prints that throwable after its own trace.
 */
package com.pelrara.sync.caf;

import java.io.PrintStream;
import java.io.PrintWriter;

public class CAFNestedException extends CAFException
{
  private static final long serialVersionUID = 7836429413751999160L;
  private Throwable nestedException = null;

  public CAFNestedException(String desc)
  {
    super(desc);
  }

  /**
   * Takes on the nested throwable's stack trace as its own, so a null excep throws here.
   */
  public CAFNestedException(String desc, Throwable excep) {
    super(desc);
    this.nestedException = excep;
    setStackTrace(excep.getStackTrace());
  }

  public void printStackTrace()
  {
    super.printStackTrace();
    if (this.nestedException != null)
      this.nestedException.printStackTrace();
  }

  public void printStackTrace(PrintStream stream)
  {
    super.printStackTrace(stream);
    if (this.nestedException != null)
      this.nestedException.printStackTrace(stream);
  }

  public void printStackTrace(PrintWriter stream)
  {
    super.printStackTrace(stream);
    if (this.nestedException != null)
      this.nestedException.printStackTrace(stream);
  }

  /**
   * Appends null when no nested throwable was given.
   */
  public String toString()
  {
    return super.toString() + " - " + this.nestedException;
  }
}
