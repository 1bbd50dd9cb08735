/*
 * Base checked exception that carries a component name, defaulting to CAF, plus user, server and
 * database strings that start empty, and a flag for whether it has been logged. toString joins the
 * component name, class name and message with dashes, for example CAF -
 * com.pelrara.sync.caf.CAFException - boom.
 */
package com.pelrara.sync.caf;

import com.pelrara.sync.util.IAlreadyLogged;

public class CAFException extends Exception
  implements IAlreadyLogged
{
  private static final long serialVersionUID = 2618533921468292229L;
  protected String componentName = "CAF";
  protected String user = "";
  protected String server = "";
  protected String database = "";

  private boolean alreadyLogged = false;

  public CAFException()
  {
  }

  public CAFException(String msg, Throwable throwable)
  {
    super(msg, throwable);
  }

  public CAFException(String msg)
  {
    super(msg);
  }

  public String getComponentName()
  {
    return this.componentName;
  }

  public void setComponentName(String newComponentName)
  {
    this.componentName = newComponentName;
  }

  public String toString() {
    return this.componentName + " - " + getClass().getName() + " - " + getMessage();
  }

  public String getDatabase() {
    return this.database;
  }

  public void setDatabase(String database) {
    this.database = database;
  }

  public String getServer() {
    return this.server;
  }

  public void setServer(String server) {
    this.server = server;
  }

  public String getUser() {
    return this.user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  /**
   * The flag behind IAlreadyLogged; it stays false until set here.
   */
  public void setAlreadyLogged(boolean alreadyLogged)
  {
    this.alreadyLogged = alreadyLogged;
  }

  public boolean isAlreadyLogged() {
    return this.alreadyLogged;
  }
}
