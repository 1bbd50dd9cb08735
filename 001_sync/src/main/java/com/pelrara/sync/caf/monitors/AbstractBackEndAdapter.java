/*
 * Base class for back-end components: it builds a URI from configuration, passes it to the
 * subclass's registerMonitor, records it in myURIList and then looks up the back-end manager in
 * BackEndRegistry. startup runs that registration through setProperties, restart calls stop and
 * then startup, and shutdown only calls stop.
 */
package com.pelrara.sync.caf.monitors;

import com.pelrara.sync.caf.BackEndRegistry;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.caf.admin.URIField;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ComponentNotStartedException;
import com.pelrara.sync.util.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class AbstractBackEndAdapter implements IAdministrable {

  protected Properties myProperties;

  /**
   * URIs this component registered, each with its host name expanded to the full form.
   */
  protected final List<URI> myURIList = new ArrayList<URI>(4);

  protected AbstractBackEndManager myBEManager = null;

  public AbstractBackEndAdapter () {
    super ();
  }

  protected abstract void deRegisterMonitor (URI targetURI);

  public final AbstractBackEndManager getBEManager () {
    return myBEManager;
  }


  protected abstract void registerMonitor (URI targetURI);

  public final void restart () throws CAFException, ComponentNotStartedException {
    stop ();
    startup ();
  }

  public void setProperties (Properties newProperties) throws CAFException {
    URI aURI = null;

    try {
      URIField fURI = new URIField (Configuration.NTS_BACKENDMANAGER_URI.getString(), 1);
      // aURI is assigned before registerMonitor runs, so if registration or the list add throws,
      // the error is only logged and the manager lookup below still happens.
      aURI = BackEndRegistry.getFullHostNameURI (new URI (fURI.getURI ()));
      registerMonitor (aURI);
      myURIList.add (aURI);
    } catch (Exception e) {
      if (XLog.isLoggable (XLog.SEVERE)) {
        XLog.zIMPLerror ("com.pelrara.sync.caf.monitors",
                "AbstractBackEndAdapter", "setProperties", 149, 0, "registering Monitor's URIs in Registry failed ",
                e);
      }
    }

    if (aURI != null) {
      try {
        myBEManager = BackEndRegistry.getInstance ().lookupManager ();
      } catch (Exception e) {
        // A failed lookup is wrapped in a CAFException tagged with the concrete class name.
        CAFException ce = new CAFException ("BackEndRegistry - " + e.toString (), e);
        ce.setComponentName (this.getClass ().getName ());
        throw ce;
      }
    }
  }

  public void shutdown (long msTimeToWait) {
    stop ();
  }

  public void startup () throws CAFException, ComponentNotStartedException {
    setProperties (new Properties ());
  }

  public void stop () {

  }

}
