/*
 * Base class for a back-end manager: it registers itself with BackEndRegistry as a manager, points
 * myBEManager at itself, and maps client user agents to mapping IDs read from its properties.
 * setProperties has to run before obtainMapID can match anything, because it loads the parallel
 * lists of agent names and mapping IDs.
 */
package com.pelrara.sync.caf.monitors;

import com.pelrara.sync.caf.AuthToken;
import com.pelrara.sync.caf.BackEndRegistry;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.Credential;
import com.pelrara.sync.caf.HardDeleteDaemon;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.caf.ValidateDBInfo;
import com.pelrara.sync.caf.admin.URIField;
import com.pelrara.sync.caf.filters.CleanUpMappingsFilter;
import com.pelrara.sync.caf.filters.PutFilterInfo;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.caf.util.SimpleProducerConsumer;
import com.pelrara.sync.caf.util.WildCardEval;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public abstract class AbstractBackEndManager extends AbstractBackEndAdapter implements IBackEndManager {

  private List<String> agentNames = new ArrayList<String>();

  private List<String> mapIDs = new ArrayList<String>();

  public AbstractBackEndManager () {
    super ();
    myBEManager = this;
  }

  public String getSpecialFolderMapping (MappedURI targetDB, CAFSession session) {

    // The "@UNFILED" folder maps to an empty name; every other folder name is returned unchanged.
    if (targetDB.getFolderName ().equals ("@UNFILED"))
      return "";
    else
      return targetDB.getFolderName ();
  }

  public IEnumObject getHardDeleteObjectFilters (IEnumObject guids, PutFilterInfo pfi) throws ComponentStoppedException {
    return new CleanUpMappingsFilter (guids, pfi);
  }

  public IEnumObject hardDelete (IEnumObject deleteItems) throws CAFException {
    SimpleProducerConsumer queue = new SimpleProducerConsumer ();
    HardDeleteDaemon deleter = new HardDeleteDaemon (deleteItems, queue);
    // run is called directly, so the deleter finishes within this call before the queue it filled
    // is returned.
    deleter.run ();
    return queue;
  }

  public void setProperties (Properties newProperties) throws CAFException {
    
    this.myProperties = newProperties;
    
    // Both values are cast to List<String>, and a missing key gives null, which obtainMapID treats
    // as no mapping. startup passes empty Properties, so after startup both lists are null.
    this.agentNames = (List<String>) myProperties.get ("MAPPINGAGENTS");
    this.mapIDs = (List<String>) myProperties.get ("MAPPINGIDS");
    
    BackEndRegistry registry = null;
    URI aURI = null;

    registry = BackEndRegistry.getInstance ();

    // Cleared before re-adding, so repeated setProperties calls leave at most the one configured
    // URI.
    this.myURIList.clear ();

    try {
      URIField fURI = new URIField (Configuration.NTS_BACKENDMANAGER_URI.getString(), 1);
      aURI = BackEndRegistry.getFullHostNameURI (new URI (fURI.getURI ()));

      registry.addManager (this);
      this.myURIList.add (aURI);
    } catch (Exception e) {
      if (XLog.isLoggable (XLog.SEVERE)) {
        XLog.zIMPLerror ("com.pelrara.sync.caf.monitors",
                "AbstractBackEndManager", "setProperties", 181, 0, "registering Monitor's URIs in Registry failed ",
                e);
      }
    }

  }

  /**
   * Makes two passes over agentNames and mapIDs in step, so the ID at each index belongs to the
   * agent at that index: first a case-insensitive exact match, then WildCardEval patterns, each
   * pass taking the first hit. With agents ["Apple*", "android"] and IDs ["m1", "m2"], "Android"
   * matches exactly and gives "m2"; "AppleMail" has no exact match and gives "m1" if WildCardEval
   * accepts "Apple*" for it. With no hit, a null agent or a null list, the result is an empty
   * string.
   */
  public String obtainMapID (String userAgent) {
    if (XLog.isLoggable (XLog.FINEST)) {
      XLog.zIMPLentering ("com.pelrara.sync.caf.monitors", "AbstractBackEndManager", "obtainMapID", 195, 0, userAgent);
    }
    String finalMapID = "";
    String tempAgent = "";
    String tempID = "";
    
    if (userAgent == null || this.agentNames == null || this.mapIDs == null)
      return finalMapID;

    Iterator<String> iterAgents = this.agentNames.iterator ();
    Iterator<String> iterIDs = this.mapIDs.iterator ();

    while (iterAgents.hasNext ()) {
      tempAgent = iterAgents.next ();
      tempID = iterIDs.next ();
      if (tempAgent.equalsIgnoreCase (userAgent)) {
        finalMapID = tempID;
        
        if (XLog.isLoggable (XLog.FINEST)) {
          XLog.zIMPLfinest ("com.pelrara.sync.caf.monitors", "AbstractBackEndManager", "obtainMapID", 213, 0,
                  "Exact match of custom mapping agent found: " + tempAgent);
        }

        break;
      }
    }

    // An exact match whose ID is the empty string also reaches this second pass.
    if ("".equals (finalMapID)) {

      iterAgents = this.agentNames.iterator ();
      iterIDs = this.mapIDs.iterator ();

      while (iterAgents.hasNext ()) {
        tempAgent = iterAgents.next ();
        tempID = iterIDs.next ();
        
        if (WildCardEval.evaluate (tempAgent, userAgent)) {
          finalMapID = tempID;
          
          if (XLog.isLoggable (XLog.FINEST)) {
            XLog.zIMPLfinest ("com.pelrara.sync.caf.monitors", "AbstractBackEndManager", "obtainMapID", 229, 0,
                    "Wildcard match of custom mapping agent found: " + tempAgent);
          }

          break;
        }
      }
    }

    return finalMapID;
  }

  /**
   * Each call registers this manager with the registry again and adds the full-host-name URI to
   * myURIList; it returns true in every case.
   */
  public final boolean addNewURI (URI uri) {
      URI fulluri = BackEndRegistry.getFullHostNameURI (uri);
      BackEndRegistry.getInstance ().addManager (this);
      this.myURIList.add (fulluri);
    return true;
  }

  public Status startSession (URI targetDB, AuthToken authToken, CAFSession session) {
    return new Status ((short) 1, (short) 1);
  }

  public abstract ValidateDBInfo validateDBAccess (URI uri, Credential credential, CAFSession session) throws CAFException;

  @Override
  protected final void deRegisterMonitor (URI targetURI) {
  }

  /**
   * Managers register through registry.addManager in setProperties, so the monitor registration
   * hooks do nothing here and are final.
   */
  @Override
  protected final void registerMonitor (URI targetURI) {
  }

  public Status endSession (URI serverURI, AuthToken sessionToken, CAFSession session) {
    return new Status ((short) 1, (short) 1);
  }
}
