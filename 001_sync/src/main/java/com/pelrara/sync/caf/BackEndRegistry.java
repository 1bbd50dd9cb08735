/*
 * Process-wide singleton that holds one back-end manager and one back-end monitor, and returns a
 * Status from each registration. Registering replaces the object held before. A null argument is
 * refused with a Status of type 2 code 16, and the old object is kept. The static lifecycle and
 * property methods do nothing.
 */
package com.pelrara.sync.caf;

import com.pelrara.sync.caf.monitors.AbstractBackEndManager;
import com.pelrara.sync.caf.monitors.AbstractBackEndMonitor;

import java.util.Properties;

public final class BackEndRegistry
{
  private AbstractBackEndManager beManager;
  private AbstractBackEndMonitor beMonitor;
  private static final String enforcedLocalHostName = "localhost";
  private static final BackEndRegistry instanceSelf = new BackEndRegistry();

  private BackEndRegistry()
  {
  }

  /**
   * Returns a new, empty Properties on each call.
   */
  public static Properties getCurrentProperties()
  {
    return new Properties();
  }

  public Status addBackEndMonitor(AbstractBackEndMonitor monitor) {
    Status status = null;
    if (monitor != null) {
      this.beMonitor = monitor;
      status = new Status((short)1, (short)1);
    } else {
      status = new Status((short)2, (short)16);
    }
    return status;
  }

  /**
   * Works on a new URI built from the argument. A host of db becomes localhost, while db.corp or a
   * null host is left as it is.
   */
  public static URI getFullHostNameURI(URI targetDBOrg)
  {
    URI targetDB = targetDBOrg;
    targetDB = new URI(targetDBOrg);

    // A host name without a domain part is taken as the local host
    String host = targetDB.getHost();
    if ((host != null) && (host.indexOf('.') == -1)) {
      targetDB.setHost("localhost");
    }
    return targetDB;
  }

  public static BackEndRegistry getInstance()
  {
    return instanceSelf;
  }

  public AbstractBackEndMonitor lookupBackEndMonitor()
  {
    return this.beMonitor;
  }

  public static void restart()
  {
  }

  public static void setProperties(Properties properties)
  {
  }

  public static void shutdown()
  {
  }

  public static void stop()
  {
  }

  public Status addManager(AbstractBackEndManager manager) {
    Status status = null;
    if (manager != null) {
      this.beManager = manager;
      status = new Status((short)1, (short)1);
    } else {
      status = new Status((short)2, (short)16);
    }
    return status;
  }

  public AbstractBackEndManager lookupManager() {
    return this.beManager;
  }

  /**
   * Returns success even when no monitor was registered.
   */
  public Status deleteBackEndMonitor() {
    this.beMonitor = null;
    return new Status((short)1, (short)1);
  }
}
