/*
 * CAFException that can carry the URI of a target database. The no-argument form uses the message
 * No backend! and leaves the URI null. The MSG_ constants are ready-made messages for the
 * two-argument form.
 */
package com.pelrara.sync.caf;

public class CAFBackEndsException extends CAFException
{
  public static final String MSG_CRED = "Incorrect Back End Credentials";
  public static final String MSG_CONNECT = "Unable to connect to back end";
  public static final String MSG_CONFIG = "Lookup on configured back end failed!";
  private static final long serialVersionUID = -3673524495957203544L;
  private URI targetDB;

  public CAFBackEndsException()
  {
    super("No backend!");
  }

  public CAFBackEndsException(String msg, URI newURI) {
    super(msg);
    this.targetDB = newURI;
  }

  public URI getURI() {
    return this.targetDB;
  }
}
