package com.pelrara.sync.servlet;
import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.DevInfDTD;
import com.pelrara.sync.TSS.SyncMLServer.tss.SyncSessionCommon;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.PushSyncMetaData;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.Stats;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ActiveSyncSyncSession extends SyncSessionCommon implements ActionProcessor
{
  //
  // Servlet Request/Response - or Serializable equivalents
  //
  protected HTTPActionMgr  amgr = null;
  protected NTSServletRequestSerializable req = null;
  protected NTSServletResponseSerializable res = null;
  int activeSyncVersion = 0;
  Document clientDevInfDoc = null;
  /**
   * These maps key the DataStore and Options nodes of clientDevInfDoc by SourceRef, which is the
   * collection ID.
   */
  final Map<String,Node> clientDevInfDataStoreMap = Collections.synchronizedMap(new HashMap<String,Node>());
  final Map<String,Node> clientDevInfOptionsMap = Collections.synchronizedMap(new HashMap<String,Node>());
  Node nodeDevInf = null;

  /**
   * Results of one collection that the caller needs across the whole request.
   */
  final class SyncCollectionResults
  {
    boolean abortResponse = false;
    boolean getChanges = false;
    int changesD2S = 0;
    int changesS2D = 0;
    boolean mustSendBody = false;
  }
  
  /**
   * Handles one Collection of a Sync request. It reads the client's key and Options, keeps the
   * stored client dev inf in step, picks the new key and status, applies changes in both
   * directions, and writes the collection's reply into elCollection. resKeyIndex is this
   * collection's slot in the response key list.
   */
  private SyncCollectionResults handleSyncCollection(Node collection, Element elCollection, DeviceType devType,
      int windowSizeGlobal, int resKeyIndex) throws IOException, MessagingException, ComponentStoppedException
  {
    String syncKey = "0";
    String collectionId = null;
    boolean bClientSentCollectionId = true;
    String colClass = null;
    final int maxRetrieveCount = Configuration.NTS_AS_MAX_RETRIEVE_COUNT.getInt();
    int windowSize = maxRetrieveCount;
    Map<String,List<String>> options = null;
    Node nodeCommands = null;
    Node nodeOptions = null;
    final SyncCollectionResults syncCollectionResults = new SyncCollectionResults();
    syncCollectionResults.getChanges = 120 <= activeSyncVersion;
    
    NodeList nlCollectionChildren = collection.getChildNodes();
    for (int i = 0; i < nlCollectionChildren.getLength(); i++)
    {
      Node node = nlCollectionChildren.item(i);
      String nodeName = node.getNodeName();
      if ("SyncKey".equals(nodeName))
        syncKey = node.getTextContent();
      else if ("CollectionId".equals(nodeName))
        collectionId = node.getTextContent();
      else if ("Class".equals(nodeName))
        colClass = node.getTextContent();
      else if ("GetChanges".equals(nodeName))
        syncCollectionResults.getChanges = !"0".equals(node.getTextContent());
      else if ("WindowSize".equals(nodeName))
        windowSize = Integer.parseInt(node.getTextContent());
      else if ("Options".equals(nodeName))
      {
        nodeOptions = node;
        options = convertNodeList2TextMap(node.getChildNodes());
      }
      else if ("Commands".equals(nodeName))
        nodeCommands = node;
    }
    
    if (null == syncKey || syncKey.isEmpty())
      syncKey = "0";

    // The collection is answered with only MoreAvailable when the global window is used up (below
    // 1) and the client sent no Commands to apply. In that case the sync key is not advanced.
    final boolean bShortCircuitForWindowSizeGlobal = 1 > windowSizeGlobal && null == nodeCommands;
    // Client dev inf is not read or stored for Apple or Outlook devices. For the others it is
    // skipped only on the short-circuit path, and even then not when Options were sent, so new
    // Options are still saved.
    if (!devType.isAppleActiveSyncDevice() && !devType.isOutlookDevice() &&
        (!bShortCircuitForWindowSizeGlobal || null != options))
    {
      long timeStartClientDevInf = System.currentTimeMillis();
      Node nodeDevInfDataStore = null;
      Node nodeDevInfOptions = null;
      if (null != clientDevInf && !clientDevInf.isEmpty())
      {
        // Migrate client dev inf that is still stored in the old <Sync> format.
        if (clientDevInf.startsWith("<Sync"))
        {
          try
          {
            Document clientDevInfDocOld = XML.decode(new StringReader(clientDevInf));
            if (null != clientDevInfDocOld)
            {
              String clientDevInfOld = clientDevInf;
              Document clientDevInfDocNew = DevInfDTD.DTD.newDocument("syncml:devinf", "DevInf");
              NodeList nlCollection = clientDevInfDocOld.getElementsByTagName("Collection");
              for (int i = 0; i < nlCollection.getLength(); i++)
              {
                Node nodeDevInfCollection = nlCollection.item(i);
                Node nodeDevInfCollectionIdOld = null;
                Node nodeDevInfOptionsOld = null;
                NodeList nlDevInfCollectionChildren = nodeDevInfCollection.getChildNodes();
                for (int j = 0; j < nlDevInfCollectionChildren.getLength(); j++)
                {
                  if ("CollectionId".equalsIgnoreCase(nlDevInfCollectionChildren.item(j).getNodeName()))
                    nodeDevInfCollectionIdOld = nlDevInfCollectionChildren.item(j);
                  else if ("Options".equalsIgnoreCase(nlDevInfCollectionChildren.item(j).getNodeName()))
                    nodeDevInfOptionsOld = nlDevInfCollectionChildren.item(j);
                }
                // A Collection lacking either CollectionId or Options is dropped during migration.
                if (null != nodeDevInfCollectionIdOld && null != nodeDevInfOptionsOld)
                {
                  Element elDataStore = DevInfDTD.DTD.makeSubelement(clientDevInfDocNew.getDocumentElement(),
                      "DataStore", "syncml:devinf");
                  DevInfDTD.DTD.makeSubelement(elDataStore,
                      "SourceRef", "syncml:devinf",
                      nodeDevInfCollectionIdOld.getTextContent());
                  DevInfDTD.DTD.makeSubelement(elDataStore,
                      "DisplayName", "syncml:devinf",
                      nodeDevInfCollectionIdOld.getTextContent());
                  Element elCTCap = DevInfDTD.DTD.makeSubelement(elDataStore,
                      "CTCap", "syncml:devinf");
                  DevInfDTD.DTD.makeSubelement(elCTCap,
                      "CTType", "syncml:devinf", "ExchangeActiveSync");
                  elCTCap.appendChild(clientDevInfDocNew.importNode(nodeDevInfOptionsOld.cloneNode(true), true));
                }
              }
              clientDevInf = XML.encode(clientDevInfDocNew);
              needToSaveClientDevInf = true;
              saveMetaInfo = true;
              if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
                    2393, 0, "Client Dev Inf was migrated (took " +
                        (System.currentTimeMillis() - timeStartClientDevInf) +
                        "ms) from " + clientDevInfOld + " to " + clientDevInf);
            }
            // Clearing the cached document forces the migrated text to be parsed again just below.
            // This clearing also runs when the old text could not be decoded.
            clientDevInfDoc = null;
          }
          catch (SAXException e)
          {
            if (XLog.isLoggable(XLog.WARNING))
              XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
                  2402, 0, "Unable to parse old client dev inf as XML or migrate it: " + clientDevInf, e);
          }
          catch (Exception e)
          {
            if (XLog.isLoggable(XLog.WARNING))
              XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
                  2406, 0, "Unknown exception trying to migrate old client dev inf XML: " + clientDevInf, e);
          }
        }
        // The document is parsed once and then cached in clientDevInfDoc. Later collections in the
        // same session reuse the cached document and the two maps.
        if (null == clientDevInfDoc)
        {
          try
          {
            clientDevInfDoc = XML.decode(new StringReader(clientDevInf));
          }
          catch (SAXException e)
          {
            if (XLog.isLoggable(XLog.WARNING))
              XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
                  2418, 0, "Unable to parse client dev inf as XML: " + clientDevInf, e);
          }
          if (null != clientDevInfDoc)
          {
            nodeDevInf = clientDevInfDoc.getDocumentElement();
            NodeList nlDataStore = clientDevInfDoc.getElementsByTagName("DataStore");
            for (int i = 0; i < nlDataStore.getLength(); i++)
            {
              nodeDevInfDataStore = nlDataStore.item(i);
              Node nodeDevInfSourceRef = null;
              NodeList nlDataStoreChildren = nodeDevInfDataStore.getChildNodes();
              for (int j = 0; j < nlDataStoreChildren.getLength(); j++)
              {
                Node nodeDevInfDataStoreChild = nlDataStoreChildren.item(j);
                if ("SourceRef".equalsIgnoreCase(nodeDevInfDataStoreChild.getNodeName()))
                  nodeDevInfSourceRef = nodeDevInfDataStoreChild;
                else if ("CTCap".equalsIgnoreCase(nodeDevInfDataStoreChild.getNodeName()))
                {
                  NodeList nlCTCapChildren = nodeDevInfDataStoreChild.getChildNodes();
                  for (int k = 0; k < nlCTCapChildren.getLength(); k++)
                  {
                    Node nodeDevInfCTCapChild = nlCTCapChildren.item(k);
                    if ("Options".equalsIgnoreCase(nodeDevInfCTCapChild.getNodeName()))
                      nodeDevInfOptions = nodeDevInfCTCapChild;
                  }
                }
              }
              // Only DataStores that have both a SourceRef and Options are indexed. A later
              // DataStore with the same SourceRef replaces the earlier entry.
              if (null != nodeDevInfSourceRef && null != nodeDevInfOptions)
              {
                clientDevInfDataStoreMap.put(nodeDevInfSourceRef.getTextContent(), nodeDevInfDataStore);
                clientDevInfOptionsMap.put(nodeDevInfSourceRef.getTextContent(), nodeDevInfOptions);
              }
            }
          }
        }
        // The entries are removed rather than read, so a collection repeated in one request does
        // not find a stale node. When Options change, the entries are put back further down.
        nodeDevInfDataStore = clientDevInfDataStoreMap.remove(collectionId);
        nodeDevInfOptions = clientDevInfOptionsMap.remove(collectionId);
      }

      // Setup Options or use existing saved values.
      if (null == options)
      {
        if (null == nodeDevInfOptions)
        {
          // No options was sent and nothing saved. Log this as fine.
          if (XLog.isLoggable(XLog.FINE))
            XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
                2473, 0, "<Options> not specified on the request for collection ID " +
                    collectionId + " with sync key " + syncKey + " for ActiveSync version " +
                    activeSyncVersion + ", and <Options> is not present in the saved client dev inf (took " +
                    (System.currentTimeMillis() - timeStartClientDevInf) + "ms), so there is no <Options> information available");
        }
        else
        {
          // No options was sent but something was saved. Log this as finest.
          if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
                2481, 0, "<Options> not specified on the request for collection ID " +
                    collectionId + " with sync key " + syncKey + " for ActiveSync version " +
                    activeSyncVersion + ", so it was set (took " +
                    (System.currentTimeMillis() - timeStartClientDevInf) +
                    "ms) from saved client dev inf");
          options = convertNodeList2TextMap(nodeDevInfOptions.getChildNodes());          
        }
      }
      else if (null != clientDevInfDoc && null != nodeDevInf && null != nodeOptions)
      {
        // Options was sent and a client dev inf already exists, so update its data store for this collection.
        final Document newClientDevInfDoc = DevInfDTD.DTD.newDocument("syncml:devinf", "DevInf");
        Element elDataStore = DevInfDTD.DTD.makeSubelement(newClientDevInfDoc.getDocumentElement(),
            "DataStore", "syncml:devinf");
        DevInfDTD.DTD.makeSubelement(elDataStore,
            "SourceRef", "syncml:devinf", collectionId);
        DevInfDTD.DTD.makeSubelement(elDataStore,
            "DisplayName", "syncml:devinf", collectionId);
        Element elCTCap = DevInfDTD.DTD.makeSubelement(elDataStore,
            "CTCap", "syncml:devinf");
        DevInfDTD.DTD.makeSubelement(elCTCap,
            "CTType", "syncml:devinf", "ExchangeActiveSync");
        elCTCap.appendChild(newClientDevInfDoc.importNode(nodeOptions.cloneNode(true), true));
        Node newDataStoreNode = clientDevInfDoc.importNode(elDataStore.cloneNode(true), true);
        if (null != nodeDevInfDataStore)
          nodeDevInf.replaceChild(newDataStoreNode, nodeDevInfDataStore);
        else
          nodeDevInf.appendChild(newDataStoreNode);
        String newClientDevInf = XML.encode(clientDevInfDoc);
        // The document is re-encoded and compared with the stored text, so a save is requested
        // only when the Options really changed.
        if (!clientDevInf.equals(newClientDevInf))
        {
          if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
                2516, 0, "Client Dev Inf for collection ID " + collectionId + " updated (took " +
                    (System.currentTimeMillis() - timeStartClientDevInf) +
                    "ms) from " + clientDevInf + " to " + newClientDevInf);
          clientDevInf = newClientDevInf;
          clientDevInfDataStoreMap.put(collectionId, newDataStoreNode);
          clientDevInfOptionsMap.put(collectionId, nodeOptions);
          needToSaveClientDevInf = true;
          saveMetaInfo = true;
        }
      }
      // No client dev inf exists but something was sent this time, so save it.
      else if (null != nodeOptions)
      {
        clientDevInfDoc = DevInfDTD.DTD.newDocument("syncml:devinf", "DevInf");
        Element elDataStore = DevInfDTD.DTD.makeSubelement(clientDevInfDoc.getDocumentElement(),
            "DataStore", "syncml:devinf");
        DevInfDTD.DTD.makeSubelement(elDataStore,
            "SourceRef", "syncml:devinf", collectionId);
        DevInfDTD.DTD.makeSubelement(elDataStore,
            "DisplayName", "syncml:devinf", collectionId);
        Element elCTCap = DevInfDTD.DTD.makeSubelement(elDataStore,
            "CTCap", "syncml:devinf");
        DevInfDTD.DTD.makeSubelement(elCTCap,
            "CTType", "syncml:devinf", "ExchangeActiveSync");
        elCTCap.appendChild(clientDevInfDoc.importNode(nodeOptions.cloneNode(true), true));
        nodeDevInf = clientDevInfDoc.getDocumentElement();
        clientDevInf = XML.encode(clientDevInfDoc);
        clientDevInfDataStoreMap.put(collectionId, elDataStore);
        clientDevInfOptionsMap.put(collectionId, nodeOptions);
        needToSaveClientDevInf = true;
        saveMetaInfo = true;
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
              2551, 0, "Client Dev Inf for collection ID " + collectionId + " created (took " +
                  (System.currentTimeMillis() - timeStartClientDevInf) + "ms): " + clientDevInf);
      }
    }

    // Short circuit handling if WindowSizeGlobal indicates need to ask client to wait and client is not sending anything to Traveler.
    if (bShortCircuitForWindowSizeGlobal)
    {
      if (null != colClass || activeSyncVersion < 121)  // Class is written for versions before 12.1 or when the client sent one.
        ActiveSyncDTD.DTD.makeSubelement(elCollection, "Class", "AirSync:", colClass);
      ActiveSyncDTD.DTD.makeSubelement(elCollection, "SyncKey", "AirSync:", syncKey);
      if (bClientSentCollectionId)
        ActiveSyncDTD.DTD.makeSubelement(elCollection, "CollectionId", "AirSync:", collectionId);
      ActiveSyncDTD.DTD.makeSubelement(elCollection, "Status", "AirSync:", "1");
      ActiveSyncDTD.DTD.makeSubelement(elCollection, "MoreAvailable", "AirSync:");
      if (XLog.isLoggable(XLog.FINEST))
        XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
            2576, 0, "WindowSizeGlobal (" + windowSizeGlobal +
            ") indicates we can't add any more responses and there are no Commands in this request, " +
            "so just setting MoreAvailable and exiting without changing the sync key.  Class:" +
            colClass + ", CollectionID:" + collectionId + ", Client SyncKey:" + syncKey);
      syncCollectionResults.mustSendBody = true;
      return syncCollectionResults;
    }

    // A sync key of zero never gets changes, whatever GetChanges says.
    if ("0".equals(syncKey))
      syncCollectionResults.getChanges = false;
    
    // Without a CollectionId, the Class is mapped to a fixed ID: Calendar to 3, Contacts to 2 and
    // Tasks to 5. Any other class falls back to "0" after a severe log.
    if (null == collectionId)
    {
      // Derive the CollectionId from the Class; it is then left out of the response.
      bClientSentCollectionId = false;
        if ("Calendar".equals(colClass))
          collectionId = "3";
        else if ("Contacts".equals(colClass))
          collectionId = "2";
        else if ("Tasks".equals(colClass))
          collectionId = "5";
        else {
          if (XLog.isLoggable(XLog.SEVERE)) {
             XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
                2613, 0, "Collection ID was null and Class " + colClass +
                " is an unknown Collection class!");
          } // End if the Severe level is loggable
          collectionId = "0";
        }
    }

    final SessionInfo session = amgr.getSession();
    if (null != session)
      session.setCollectionId(collectionId);

    //
    // Read this collection's last sync key; a client sync key of zero resets it.
    //
    final int lastKeyOriginal = parseLastSyncKey( collectionId );
    int lastKey;
    // A client key of zero also writes "0" into lastAnchors for this collection.
    if ("0".equals(syncKey))
    {
      lastKey = 0;
      lastAnchors.put(collectionId, "0");
    }
    else
      lastKey = lastKeyOriginal;

    // Parse the last retrieve count.
    int retrieveCount = parseLastRetrieveCount( collectionId );
    // A stored count below 1, meaning none or invalid, starts at the configured maximum.
    if (1 > retrieveCount)
      retrieveCount = maxRetrieveCount;
    final int retrieveCountSaved = retrieveCount;

    // This parse throws NumberFormatException for a key that is not numeric.
    int intSyncKey = Integer.parseInt( syncKey );

    String newKeyNoChanges = null;
    String newKey = null;
    String newStatus = null;
    boolean slowSync = false;
    boolean resumeSync = false;
    boolean errorSync = false;
    boolean mismatchSync = false;

    // Without Options a non-initial sync is answered with an error that resets the sync key.
    if (null == options &&
        !"0".equals(syncKey) && !"-1".equals(syncKey) && !"-2".equals(syncKey) &&
        (120 <= activeSyncVersion || !"2".equals(collectionId)))
    {  
      if (XLog.isLoggable(XLog.WARNING)) {
        XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
            2666, 0,
            "No <Options> on the request for collection ID " + collectionId +
            " with sync key " + syncKey + " for ActiveSync version " +
            activeSyncVersion + " and nothing saved in client Dev Inf, so resetting to sync key zero.");
      }
      newKey = "0";
      newStatus = "3";
      errorSync = true;
      syncCollectionResults.mustSendBody = true;
    }
    else if (intSyncKey == 0)
    {
      newKey = "2";
      newStatus = "1";
      slowSync = true;
      syncCollectionResults.mustSendBody = true;
    }
    // The client confirmed the last response.
    else if (lastKey == intSyncKey)
    {
      // The client echoed the key the server last issued, so the next key is one higher, e.g. a
      // client key of 7 gives 8. The unchanged key 7 is kept in newKeyNoChanges so it can be sent
      // back if nothing moves in either direction.
      newKeyNoChanges = Integer.toString( intSyncKey );
      newKey = Integer.toString( intSyncKey + 1 );
      newStatus = "1";

      // Adjust the retrieveCount if successfully sync'd
      if (retrieveCount * 2 < maxRetrieveCount)
        retrieveCount = (retrieveCount * 2);
      else
        retrieveCount = maxRetrieveCount;
    }
    // The client repeats its previous sync key, so this is a retry of the last response.
    else if (lastKey == (intSyncKey + 1))
    {
      newKey = Integer.toString( intSyncKey + 1 );
      newStatus = "1";
      resumeSync = true;

      //
      // Halve the retrieveCount, since the client did not accept the last response.
      //
      if (retrieveCount >= 2)
      {
        retrieveCount = retrieveCount / 2;
        if (XLog.isLoggable(XLog.FINER))
          XLog.zIMPLfiner("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
              2706, 0, "Client didn't receive or didn't like something in the last message, " +
              "so retrieving at most " + retrieveCount + " items.");
      }
      else
      {
        retrieveCount = 1;
        if (XLog.isLoggable(XLog.FINER))
          XLog.zIMPLfiner("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
              2712, 0, "Client didn't receive or didn't like something in the last message, " +
              "so retrieving at most one item.");
      }

    }
    else
    {
      newKey = "0";
      newStatus = "3";
      errorSync = true;
      mismatchSync = true;
      syncCollectionResults.mustSendBody = true;
    }

    // Save original value for later comparison
    int retrieveCountOriginal = retrieveCount;
    
    // Compute the retrieve count given windowSize from request and windowSizeGlobal from request params.
    if (windowSize < retrieveCount)
      retrieveCount = windowSize;
    if (windowSizeGlobal < retrieveCount)
      retrieveCount = windowSizeGlobal;
    if (retrieveCount < 0)
      retrieveCount = 0;

    if (errorSync)
    {
      if (XLog.isLoggable(XLog.FINE)) {
        XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
            2751, 0,
            "Sync Key Mismatch causing a slow sync. Class:" + colClass +
            ", CollectionID:" + collectionId + ", Last Key(modified):" + lastKey +
            ", Last Key(original):" + lastKeyOriginal + ", Client Key:" + intSyncKey +
            ", New Key:" + newKey + ", Status: " + newStatus + ", Retrieve Count Original:" +
            retrieveCountOriginal + ", Retrieve Count Adjusted:" + retrieveCount +
            ", Slow:" + slowSync + ", Resume:" + resumeSync + ", Error:" + errorSync);
      }
    }
    else if (XLog.isLoggable(XLog.FINEST))
    {
      XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
          2759, 0, "Class:" + colClass +
          ", CollectionID:" + collectionId + ", Last Key(modified):" + lastKey +
          ", Last Key(original):" + lastKeyOriginal + ", Client Key:" + intSyncKey +
          ", New Key:" + newKey + ", Status: " + newStatus + ", Retrieve Count Original:" +
          retrieveCountOriginal + ", Retrieve Count Adjusted:" + retrieveCount +
          ", Slow:" + slowSync + ", Resume:" + resumeSync + ", Error:" + errorSync);
    }
    // The folder anchor "fs" tells whether a FolderSync has happened. A missing or non-positive
    // anchor counts as no FolderSync.
    String fsAnchor = lastAnchors.get("fs");
    int lastFolderKey = fsAnchor != null ? Integer.parseInt(fsAnchor) : 0;
    // Without a folder sync, ask clients of version 12.1 and later to run FolderSync first.
    if ( (lastFolderKey <= 0) && (121 <= activeSyncVersion))
    {
    	if (XLog.isLoggable(XLog.FINEST))
    		XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
    				2771, 0, "Try to force folderSync with AS version "+activeSyncVersion +
    				" using the "+"ActiveSyncConstants.ERROR_SYNC_FOLDER_SYNC_FIRST (" + "12" + ") Status code.");
    	// Only the status is overridden. The sync key chosen above is still written.
    	newStatus = "12";
    }


      // Write off the response header...

      if (null != colClass || activeSyncVersion < 121)  // Class is written for versions before 12.1 or when the client sent one.
        ActiveSyncDTD.DTD.makeSubelement(elCollection, "Class", "AirSync:", colClass);

      Element elSyncKey = null;
      // On error this is true only when the new key is "0", which both error branches set, so in
      // practice the SyncKey is always written.
      if (!errorSync || (errorSync && "0".equals(newKey)))
        elSyncKey = ActiveSyncDTD.DTD.makeSubelement(elCollection, "SyncKey", "AirSync:", newKey);

      if (bClientSentCollectionId)
        ActiveSyncDTD.DTD.makeSubelement(elCollection, "CollectionId", "AirSync:", collectionId);

      ActiveSyncDTD.DTD.makeSubelement(elCollection, "Status", "AirSync:", newStatus);

      // Exchange changes with the device only if the sync had no error.
      if (!errorSync)
      {
        int infoTypeID = ActiveSyncConstants.convertCollectionIDToType( collectionId );
        String infoString = convertTypeToTypeString(infoTypeID);
        boolean forceMoreAvailable = false;
        Element elMoreAvailable = null;
        // MoreAvailable is added up front only for status 1. The sync handlers get it unless the
        // calendar changes forced MoreAvailable, in which case they get null.
        if ("1" == newStatus)
          elMoreAvailable = ActiveSyncDTD.DTD.makeSubelement(elCollection, "MoreAvailable", "AirSync:");

        Set<String> clientChanges = new HashSet<String>();

        // Apply the changes sent by the client.
        if( nodeCommands != null) {
          Element responses = ActiveSyncDTD.DTD.makeSubelement( elCollection, "Responses", "AirSync:");

          if (isIgnoreDB(infoString, "All"))
            handleIgnoreChangeFromDevice(nodeCommands, responses);
          else if(infoTypeID == -3)  // calendar
            forceMoreAvailable = handleEventChanges(collectionId, options, nodeCommands, infoString, clientChanges, responses, devType);
          else
            handleChanges(collectionId, options, nodeCommands, infoString, clientChanges, responses);

          // This counts the child nodes of Commands, one per client command. A nonzero count stops
          // the key from staying unchanged below.
          syncCollectionResults.changesD2S += nodeCommands.getChildNodes().getLength();
        }

        Element elCommands = ActiveSyncDTD.DTD.makeSubelement(elCollection, "Commands", "AirSync:");
        // The GetChanges flag may be switched off for ignored databases, and the handlers receive
        // the resulting value.
        syncCollectionResults.getChanges = handleIgnoreDBs(infoTypeID, syncCollectionResults.getChanges);

        try
        {

					if ( infoTypeID == -26)  // mail
					{
						syncCollectionResults.changesS2D = handleEmailSync(elCollection, elCommands, slowSync, resumeSync, collectionId,
								options, syncCollectionResults.getChanges, windowSizeGlobal,
								retrieveCount, forceMoreAvailable, forceMoreAvailable ? null : elMoreAvailable,
										lastFolderKey <= 0, intSyncKey, syncCollectionResults);
					}
					else
					{
						syncCollectionResults.changesS2D = handlePIMSync(elCollection, elCommands, slowSync, resumeSync, collectionId,
								options, infoTypeID, infoString, syncCollectionResults.getChanges, clientChanges, windowSizeGlobal,
								retrieveCount, forceMoreAvailable, forceMoreAvailable ? null : elMoreAvailable, lastFolderKey <= 0,
								syncCollectionResults);
					}
        }
        catch (Exception e)
        {
          if (XLog.isLoggable(XLog.SEVERE))
            XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
                2873, 0, "Unexpected exception processing collectionID " +
                collectionId + " is causing this " + req.command + " request to be aborted by returning status " +
                "ActiveSyncConstants.ERROR_SYNC_SERVER_ERROR (" + "5" + ")", e);
          syncCollectionResults.abortResponse = true;
        }
        // The abort flag can be set by the exception above or by a handler. Either way, the whole
        // Sync body is replaced by a lone Status 5 and the key is reported as "NA".
        if (syncCollectionResults.abortResponse)
        {
          // Build a simple error response and return from the sync command processing.
          res.bodyDoc = ActiveSyncDTD.DTD.newDocument("AirSync:", "Sync");
          ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(),
              "Status", "AirSync:", "5");
          res.syncKey = "NA";
          if (null != session)
            session.setASSyncKeyResponse(TravelerServletUtil.getMoreString( res.syncKey ));
          return syncCollectionResults;
        }
        // An empty Commands element is removed so that no empty Commands appears in the response.
        if (!elCommands.hasChildNodes())  // Drop an empty Commands element.
          elCollection.removeChild(elCommands);
      }
      else
      {
        res.syncKey = "NA";
        if (null != session)
          session.setASSyncKeyResponse(TravelerServletUtil.getMoreString( res.syncKey ));
      }

      // Update sync key.

      // A result of -1 resets the folder anchor and the anchors of the default collections.
      if (syncCollectionResults.changesS2D == -1)
      {
        if( isFourPartSlowSyncRequired()) {
          setAnchor("fs", serializeNewAnchor("-1", maxRetrieveCount));
        } else {
          setAnchor("fs", serializeNewAnchor("0", maxRetrieveCount));
        }
        setAnchor("4", serializeNewAnchor("2011", maxRetrieveCount));
        setAnchor("3", serializeNewAnchor("2011", maxRetrieveCount));
        setAnchor("2", serializeNewAnchor("2011", maxRetrieveCount));
        setAnchor("5", serializeNewAnchor("2011", maxRetrieveCount));
      }
      else if (!errorSync && !slowSync && 0 == syncCollectionResults.changesD2S && 0 == syncCollectionResults.changesS2D && null != newKeyNoChanges)
      {
        newKey = newKeyNoChanges;
        if (null != elSyncKey)
          elSyncKey.setTextContent( newKey );
        if (retrieveCountSaved != retrieveCountOriginal)
          setAnchor( collectionId, serializeNewAnchor( newKey, retrieveCountOriginal ) );
      }
      else
        setAnchor( collectionId, serializeNewAnchor( newKey, retrieveCountOriginal ) );

      if (slowSync)
      {
        Stats.inc("DeviceSync.InitialSyncs.Total", devType);
        if ( "4".equals(collectionId) )
          Stats.inc("DeviceSync.InitialSyncs.Mail.Inbox", devType);
        if ("3".equals(collectionId))
          Stats.inc("DeviceSync.InitialSyncs.Calendar", devType);
        else if ("2".equals(collectionId))
          Stats.inc("DeviceSync.InitialSyncs.Contacts", devType);
        else if ("5".equals(collectionId))
          Stats.inc("DeviceSync.InitialSyncs.ToDo", devType);
        // A semicolon is added only when the usage text already has content, so tags are joined as
        // "A;B".
        final StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
        if (0 < sbAdditionalUsageText.length())
          sbAdditionalUsageText.append(';');
        sbAdditionalUsageText.append("InitialSync");
      }
      else if (mismatchSync)
      {
        final String mismatchType;
        final String facility = "DeviceSync.MismatchSyncs";
        // A stored key of 0 counts as ServerZero. Otherwise the client's key is classed as before
        // or after the stored key.
        if (0 == lastKeyOriginal)
        {
          mismatchType = "ServerZero";
          Stats.inc(facility + ".ServerZero.Total", devType);
          if( "4".equals(collectionId) )
            Stats.inc(facility + ".ServerZero.Mail.Inbox", devType);
          else if ("3".equals(collectionId))
            Stats.inc(facility + ".ServerZero.Calendar", devType);
          else if ("2".equals(collectionId))
            Stats.inc(facility + ".ServerZero.Contacts", devType);
          else if ("5".equals(collectionId))
            Stats.inc(facility + ".ServerZero.ToDo", devType);
        }
        else if (intSyncKey < lastKeyOriginal)
        {
          mismatchType = "ClientBefore";
          Stats.inc(facility + ".ClientBefore.Total", devType);
          if( "4".equals(collectionId) )
            Stats.inc(facility + ".ClientBefore.Mail.Inbox", devType);
          else if ("3".equals(collectionId))
            Stats.inc(facility + ".ClientBefore.Calendar", devType);
          else if ("2".equals(collectionId))
            Stats.inc(facility + ".ClientBefore.Contacts", devType);
          else if ("5".equals(collectionId))
            Stats.inc(facility + ".ClientBefore.ToDo", devType);
        }
        else
        {
          mismatchType = "ClientAfter";
          Stats.inc(facility + ".ClientAfter.Total", devType);
          if( "4".equals(collectionId) )
            Stats.inc(facility + ".ClientAfter.Mail.Inbox", devType);
          else if ("3".equals(collectionId))
            Stats.inc(facility + ".ClientAfter.Calendar", devType);
          else if ("2".equals(collectionId))
            Stats.inc(facility + ".ClientAfter.Contacts", devType);
          else if ("5".equals(collectionId))
            Stats.inc(facility + ".ClientAfter.ToDo", devType);
        }
        final StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
        if (0 < sbAdditionalUsageText.length())
          sbAdditionalUsageText.append(';');
        sbAdditionalUsageText.append("MismatchSync:");
        sbAdditionalUsageText.append(mismatchType);
      }

      // The key is placed at this collection's index in the response's key list, so several
      // collections in one request each keep their own slot.
      res.syncKey = NTSServletResponseSerializable.replaceStringListValue(res.syncKey, resKeyIndex, newKey);
      if (session != null && null != res.syncKey && !res.syncKey.isEmpty())
        session.setASSyncKeyResponse(TravelerServletUtil.getMoreString( res.syncKey ));

    String filterType = null;
    if (null != options)
    {
      final List<String> listFilterTypes = options.get( "FilterType" );
      if (null != listFilterTypes && !listFilterTypes.isEmpty())
        filterType = listFilterTypes.get(0);
    }
    // The push metadata gets the new key and the first FilterType from Options, or null when
    // Options carry none.
    updatePushSyncMetaData(collectionId, new PushSyncMetaData(newKey, filterType));

    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
          3085, 0, "collectionId="+collectionId,
        "colClass="+colClass, "getChanges="+syncCollectionResults.getChanges, "windowSizeGlobal="+windowSizeGlobal,
        "retrieveCountOriginal="+retrieveCountOriginal, "retrieveCount="+retrieveCount, "requestSyncKey="+syncKey,
        "responseSyncKey="+newKey, "status="+newStatus, "countChangesD2S="+syncCollectionResults.changesD2S, "countChangesS2D="+syncCollectionResults.changesS2D, "mustSendBody="+syncCollectionResults.mustSendBody);
    return syncCollectionResults;
  }

}
