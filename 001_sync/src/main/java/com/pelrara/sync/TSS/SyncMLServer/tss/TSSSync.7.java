package com.pelrara.sync.TSS.SyncMLServer.tss;
import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionDeleteRecord;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.SyncMLServer.parser.ISO8601;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncAuth;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server.SyncSyncBase;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Send-side logic of a sync: choosing the next record to send, building the
 * current outgoing item, checking its size limits, and tracking what was sent.
 */
public class TSSSync extends SyncSyncBase
{

  protected transient TSSSession session = null;

  /** Server URI */
  protected String     serverURI;

  /** Client's URI for this database */
  protected String     clientURI;

  private String[]          infoTypes;
  private String            virtualInfoType;
  private String            virtualFolder;

  /** set to true if a backend exception occurred */
  private boolean           backendException         = false;

  /** True if this is a resume sync. */
  protected boolean         syncTypeIsResume         = false;

  /** If true, we signify that the server sends to the client */
  private boolean           syncTypeServerSends      = true;

  private Map<String, Map<String, SyncItem[]>>  sentSyncElements = new ConcurrentHashMap<>();

  private transient boolean otherSyncActive          = false;

  /** Indicates that the retrieval and mapping timer has reached the time limit
   * during the retrieve-and-map-records portion of the sync  */
  private transient boolean overRetrieveTimeLimit    = false;

  /** Chunked item which is being sent to client in outgoing chunks */
  protected ChunkedItemQueue  outgoingChunkedItem = null;

  /** Items which are retrieved in one batch for all the requested infotypes */
  private transient List<ActionObject> retrievedRecords;

  /** True when there are no more records to retrieve. */
  private transient boolean              retrievesFinished;

  private transient boolean              sendCurrentIsAdd;
  private transient boolean              sendCurrentIsReplace;
  private transient boolean              sendCurrentIsMove;
  
  private transient boolean              sendCurrentIsDelete;
  private transient boolean              sendCurrentIsSftDel;

  private String                         sendCurrentMimeType;
  protected transient SyncItem[]         sendCurrentItems;
  private transient String[]             sendCurrentFolders;
  private transient String[]             sendCurrentInfoTypes;

  /** Items sent in the current sync command, keyed by msgID/cmdID */
  private transient Map<String, SyncItem[]>  currentSentRecords;

  /**
   * List of infotypes from items added in the current sync msg
   */
  private final Map<String, String>            addInfoTypes    = Collections.synchronizedMap(new HashMap<String, String>());
  /**
   * List of folders for items added in the current sync msg
   */
  private final Map<String, String>            addFolders      = Collections.synchronizedMap(new HashMap<String, String>());
  /**
   * List of infotypes for items replaced, deleted or moved in the current sync msg
   */
  private final Map<String, String>            modInfoTypes    = Collections.synchronizedMap(new HashMap<String, String>());
  /**
   * List of folders for items replaced, deleted or moved in the current sync msg
   */
  private final Map<String, String>            modFolders      = Collections.synchronizedMap(new HashMap<String, String>());

  /** list of soft delete records that have not been acknowledged yet */
  private final List<SftDelDTO>                unackedSftDeletesForResume = new ArrayList<SftDelDTO>();

  /** Number of DeviceFull errors received this sync */
  private int deviceFullCount  = 0;

  /** count of record too large errors encountered during this sync */
  private int recordTooLargeCount = 0;

  /** count of added, replaced and moved records sent so far */
  private int recordsOutCount = 0;
  private int recordsOutLimit;

  /** Advance to the next record to send; returns false when nothing more can be sent now. */
  @Override
  public boolean sendIterateToNextRecord(final int estimatedRemainingMsgSize, final int maxCount)
  {
    if (syncTypeServerSends && !session.tssSessionGone())
    {
      if (XLog.isLoggable(XLog.FINEST))
      {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3459, 0,
            "next record: estimatedRemainingMsgSize="+estimatedRemainingMsgSize);
      }

      // Resend a pending chunked item even if it does not currently fit into the message.
      if(setCurrentToPendingChunk())
      {
        return true;
      }

      // See if we should wait for ack for intermediate chunk
      if (outgoingChunkedItem != null && !outgoingChunkedItem.isOutgoingLastChunk())
      {
        if (XLog.isLoggable(XLog.FINEST))
        {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3467, 0,
              "pending intermediate outgoing chunk not acked by client:"+outgoingChunkedItem.outgoingID + ", waiting for ack");
        }
        // An intermediate chunk must be acked before anything else is sent, because the client is
        // still assembling the item.
        return false;
      }

      // While a large item is being sent out, wait until its processing is done.
      if ( (session.outgoingLargeObjectInProgress() && 
            outgoingChunkedItem != null && !outgoingChunkedItem.isOutgoingLastChunk()) )
      {
        if (XLog.isLoggable(XLog.FINEST))
        {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3475, 0,
              "pending outgoing large object, not sending records from:" + serverURI);
        }
        return false;
      }      
       
      // The limit is exceeded only when the count is strictly greater; with a maximum of 3, a
      // fourth DeviceFull error ends the send. sendHasMore uses the same comparison.
      if(deviceFullCount > Configuration.NTS_SYNCML_MAX_DEVICE_FULL_COUNT.getInt())
      {
        if (XLog.isLoggable(XLog.FINEST))
        {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3481, 0,
              "deviceFullCount="+deviceFullCount+", ending send, max="+Configuration.NTS_SYNCML_MAX_DEVICE_FULL_COUNT.getInt());
        }
        return false;
      }

      if(recordTooLargeCount > Configuration.NTS_SYNCML_MAX_RECORD_TOO_LARGE_COUNT.getInt())
      {
        if (XLog.isLoggable(XLog.FINEST))
        {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3488, 0,
              "recordTooLargeCount="+recordTooLargeCount+", ending send, max="+Configuration.NTS_SYNCML_MAX_RECORD_TOO_LARGE_COUNT.getInt());
        }
        return false;
      }

      // Stop when the message already holds the maximum number of records.
      if (session.haveMaxRecordsInMessage(serverURI, syncTypeIsResume))
      {
        if (XLog.isLoggable(XLog.FINEST))
        {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3495, 0,
              "have max records in message");
        }
        return false;
      }
      
      // if the recordsOutLimit is set and we have reached that limit, we need to stop sending
      if( (recordsOutLimit > 0) && (recordsOutCount >= recordsOutLimit) )
      {
        if (XLog.isLoggable(XLog.FINEST))
        {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3501, 0,
              "recordsOutCount="+recordsOutCount+",recordsOutLimit="+recordsOutLimit+", limit reached: ending send");
        }
        return false;
      }

      // Send soft-delete records for sync session resume processing
      while (true)
      {
        // Unacknowledged soft deletes from a resumed session go out before any newly retrieved
        // record.
        if (setCurrentToSftDeletes())
        {
          session.countRecordAddedToMessage();
          if (XLog.isLoggable(XLog.FINEST))
          {
             XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord",
                              3511, 0, "setCurrentToSftDeletes");
          }
          return true;
        }

        // A fresh batch is fetched only when the current one is used up; when retrievesFinished is
        // already set there is nothing left to fetch and the send ends.
        if (retrievedRecords.isEmpty())
        {
          if (retrievesFinished)
          {
            if( XLog.isLoggable(XLog.FINEST) )
            {
              XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord",
                               3521, 0, "sendInterateTo:A;; retrieves are finished!" );
            }
            return false;
          }
          // Retrieve the next batch of records.
          doRetrieve(estimatedRemainingMsgSize, maxCount);
        
          // Reorder the retrieved records so that delete records are sent first.
          if(Configuration.NTS_SYNCML_SEND_DELETES_BEFORE_INSERTS.getBoolean())
          {
            // we create a temporary List of objects to hold the sorted list
            ArrayList<ActionObject> tmpList = new ArrayList<ActionObject>();
            
            // move the delete objects from the main list to the temporary list
            Iterator<ActionObject> i = retrievedRecords.iterator();
            while(i.hasNext())
            {
              ActionObject ao = i.next();
              // Only action type -33 is moved to the front; the relative order inside the deletes
              // and inside the remaining records is kept.
              if(ao.getActionType() == -33)
              {
                // we add the delete object to our temporary list
                tmpList.add(ao);
                // we remove the value from the main list
                i.remove();
              }
            }
            
            // append the remaining records after the deletes
            tmpList.addAll(retrievedRecords);
            
            // copy temp to retrieved records...
            retrievedRecords = tmpList;
          }
        }
        //   If retrieve returns 0 records, we are done.
        if (retrievedRecords.isEmpty())
        {
          if (XLog.isLoggable(XLog.FINEST))
          {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3546, 0,
                "Retrieved Records is empty.  We are done with retrieves for now");
          }
          return false;
        }

        // Records are taken from the head, so after the reorder above every delete in the batch is
        // sent before any add, replace or move.
        ActionObject ao = (ActionObject)retrievedRecords.remove(0);
        try
        {
          if (setCurrentToActionRecord(ao))
          {
            if (XLog.isLoggable(XLog.FINEST))
            {
              XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 
                               3555, 0, "Processing AO:"+ ao);
            }
            session.countRecordAddedToMessage();
            return true;
          }
        }
        catch (Exception e)
        {
          // A failed conversion is logged and the record is then handled by the switch below like
          // one that could not be sent; any type other than -31 or -32 reaches the assertion
          // there.
          session.logExceptionAtCalculatedLevel(null, e);
        }
        
        // we only deal with local soft-deletes and fake ack's here.
        switch(ao.getActionType())
        {
          case -31:
            if (XLog.isLoggable(XLog.FINEST))
            {
              XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3573, 0,
                  "fake ack:" + ao.getDeviceRecordID());
            }
            // A type -31 record that could not be sent is acknowledged with an empty status, so it
            // is not retried.
            queueAck(ao.getDeviceRecordID().toString(), "");
    
            break;
          case -32:
            // Do nothing but queueMap with a null luid so that we
            // remove this GUID from the Guid table
            if (XLog.isLoggable(XLog.FINEST))
            {
              XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3568, 0,
                  "soft delete:" + ao.getDeviceRecordID());
            }
            // A null LUID in the map removes this GUID from the GUID table.
            queueMap(null, new GUDRecordID(ao.getDeviceRecordID().toString()));
            break;
          default:
            Assertion.failure("unknown action type=" + ao.getActionType());
            break;
        }
      }
    }
    else
    {
      return false;
    }
  }

  /**
   * Returns true only when a chunked item is in progress and no chunk is waiting; the current item
   * then carries no MIME type or size, and the add or replace flag comes from the chunked item.
   */
  private boolean setCurrentToPendingChunk()
  {
    // Check for pending chunks to send before processing retrieved records
    if (outgoingChunkedItem == null)
    {
      return false;
    }

    // A positive pending size means the chunk was already built, so the current item must not be
    // replaced.
    if(outgoingChunkedItem.pendingOutgoingChunkSize()>0)
    {
      // We have a pending chunk so the current item
      // has already been processed.
      return false;
    }
    if (XLog.isLoggable(XLog.FINEST))
    {
      XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "setCurrentToPendingChunk", 3604, 0,
          "next record is chunked");
    }

    // Initialize current item with nondata information
    SyncItem item = new SyncItem();
    outgoingChunkedItem.setItemData(item);
    item.mimeType = null;
    item.size = null;

    sendCurrentItems = new SyncItem[] {item};

    sendCurrentIsAdd     = outgoingChunkedItem.outgoingIsAdd;
    sendCurrentIsReplace = !outgoingChunkedItem.outgoingIsAdd;
    sendCurrentIsDelete  = false;
    sendCurrentIsSftDel  = false;
    sendCurrentIsMove    = false;
    return true;
  }

  /**
   * Selects the first soft delete not yet marked and marks it, so each one is sent at most once
   * until the next session. Returns false when every entry is already marked or the list is empty.
   */
  private boolean setCurrentToSftDeletes()
  {
    boolean hasMore = false;
    Iterator<SftDelDTO> iter = unackedSftDeletesForResume.iterator();
    while( iter.hasNext() )
    {
      SftDelDTO sftDel = iter.next();
      if( sftDel.isMarkedForNextSession() == false)
      {
        SyncItem item = new SyncItem();
        item.version = sftDel.getVersion();

        sendCurrentItems = new SyncItem[] {item};
        sendCurrentFolders = new String[] { virtualFolder };
        sendCurrentInfoTypes = new String[] {virtualInfoType};
        sendCurrentIsAdd = false;
        sendCurrentIsReplace = false;
        sendCurrentIsDelete = true;
        sendCurrentIsMove = false;
        sendCurrentIsSftDel = true;

        // this is a local id
        item.target = sftDel.getDeviceRecordID();

        // mark it so it is not sent again before the next session
        sftDel.setMarkedForNextSession(true);
        return true;
      }
      else
      {
        if( XLog.isLoggable(XLog.FINEST) )
        {
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "setCurrentToSftDeletes",
                            3650, 0,
                            sftDel.getDeviceRecordID() + " is marked for next session.");
        }
      }
    }
    return false;
  }

  /**
   * Fills the current-item fields from one action record. Returns false when the type is unknown
   * or the converted data is larger than the client or server limit; the caller then handles the
   * record as one that could not be sent.
   */
  public boolean setCurrentToActionRecord(ActionObject ao) throws Exception
  {
    if (XLog.isLoggable(XLog.FINEST))
    {
      XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "setCurrentToActionRecord", 3664, 0, 
                       "current record:" + ActionConstants.actionToString(ao.getActionType()) + ":" + ao.getDeviceRecordID());
    }
    
    SyncItem item = new SyncItem();
    item.version = ISO8601.format(ao.getModTime().getDate());

    // There is exactly one item
    sendCurrentItems = new SyncItem[] { item };
    sendCurrentFolders = new String[] { ao.getFolder()};
    sendCurrentInfoTypes = new String[] {ao.getInfoType()};
    

    switch (ao.getActionType())
    {
      case -33:
        sendCurrentIsAdd = false;
        sendCurrentIsReplace = false;
        sendCurrentIsDelete = true;
        sendCurrentIsMove = false;

        ActionDeleteRecord delRec = new ActionDeleteRecord(ao);
        // Deletes caused by the device filter are also kept as soft deletes, so they can be sent
        // again if the session resumes before they are acknowledged.
        if (delRec.isDeletedByDeviceFilter())
        {
           SftDelDTO aSftDel = new SftDelDTO(delRec.getDeviceRecordID().toString(), item.version, true);
           addUnackSftDelete(aSftDel);
        }
        sendCurrentIsSftDel = delRec.isDeletedByDeviceFilter();

        item.target = ao.getRecordID();
        break;

      case -32:

        // For e-mail on Symbian devices the target is the folder.
        if( session.getDeviceType().isSymbianDevice() )
        {
          // Only infoTypes[0] is checked, so this needs at least one configured infotype.
          if( infoTypes[0].equals("EMail") )
          {
            item.target = ao.getFolder();
          }
        }
        sendCurrentIsAdd     = true;
        sendCurrentIsReplace = false;
        sendCurrentIsDelete  = false;
        sendCurrentIsSftDel  = false;
        sendCurrentIsMove    = false;

        // Adds use source rather than target, because the client has no ID yet; sendCurrentSent
        // keys add bookkeeping by source for the same reason.
        item.source = ao.getRecordID();

        // Add the parent information for the device.
        TSSType.addParent(item,ao,session.getDeviceType());
        break;

      case -31:

        sendCurrentIsAdd = false;
        sendCurrentIsReplace = true;
        sendCurrentIsDelete = false;
        sendCurrentIsSftDel  = false;
        sendCurrentIsMove    = false;
        // set the target address.
        item.target = ao.getRecordID();

        // Add the parent information for the device.
        TSSType.addParent(item,ao,session.getDeviceType());
        break;

      case -10:
        
        sendCurrentIsAdd = false;
        sendCurrentIsReplace = false;
        sendCurrentIsDelete = false;
        sendCurrentIsSftDel  = false;
        sendCurrentIsMove    = true;
        item.target = ao.getRecordID();

        // Add the parent information for the device.
        TSSType.addParent(item,ao,session.getDeviceType());
        break;
      default:
        Assertion.failure("unknown action type=" + ao.getActionType());
        return false;
    }

    // For deletes and moves, we don't send any data
    if (sendCurrentIsDelete || sendCurrentIsMove)
    {
      sendCurrentMimeType = null;
      return true;
    }
    else
    {
      // Get data for add and replace
      long startTime = System.currentTimeMillis();
      try
      {
        TSSType.fromAction(clientURI,serverURI,virtualInfoType,virtualFolder,ao,item,session.prefItems(),session.getDeviceType());
      }
      finally
      {
        // Recorded in finally, so the time and count are kept even when the conversion throws.
        session.getReqInfo().convertFromActionTime += System.currentTimeMillis() - startTime;
        session.getReqInfo().convertFromActionCount++;
      }
      
      // The MIME type is moved off the item into sendCurrentMimeType and the item's own field is
      // cleared.
      sendCurrentMimeType = item.mimeType;
      // If there is data, we need to handle record sizes
      item.mimeType = null;
      if (XLog.isLoggable(XLog.FINEST))
      {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "setCurrentToActionRecord", 3743, 0, "mimeType=" + sendCurrentMimeType);
      }
      // The record ID is passed only for logging.
      return recordWithinMaxObjSize(item, session.getMaxObjSize(), ao.getDeviceRecordID());
    }
  }

  /**
   * Check if this record is smaller than the max obj size allowed by the current
   * client and current server configuration.
   *
   * @param item Item to compare
   * @param maximum of the allowed size of the record 
   * @param record id of the record, for logging
   */
  private boolean recordWithinMaxObjSize(SyncItem item, int maximum, DeviceRecordID record)
  {
    // objSize stays -1 when there is no data, or when the string is short enough that even four
    // bytes per character fit; both size checks then pass.
    int objSize = -1;
    if (item.binaryData != null)
    {
      objSize = item.binaryData.length;
    }
    else if (item.getStringData() != null)
    {
      // only count the UTF-8 bytes when four bytes per character could exceed the maximum
      if(item.getStringData().length()*4 > maximum)
      {
        objSize = StringUtil.getUTF8ByteCount(item.getStringData());
      }
    }

    // a maximum of 0 means the client set no limit
    if( 0 != maximum && objSize > maximum)
    {
      if (XLog.isLoggable(XLog.FINEST))
      {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "recordWithinMaxObjSize", 3775, 0, "record bigger than client maxObjSize, objSize=" + objSize + ", maxObjSize=" + maximum +", recordID=" + record);
      }
      return false;
    }

    // Check that the server configuration maxObjSize does not limit record size.
    if (Configuration.NTS_TSS_MAX_OBJ_SIZE.getInt() < objSize)
    {
        if (XLog.isLoggable(XLog.FINEST))
        {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "recordWithinMaxObjSize", 3782, 0, "record bigger than server maxObjSize, objSize=" + objSize + ", " + Configuration.NTS_TSS_MAX_OBJ_SIZE.getNotesIniName() + "=" + Configuration.NTS_TSS_MAX_OBJ_SIZE.getInt() + ", recordID=" + record);
        }
        return false;
    }

    return true;
  }

  @Override
  public boolean sendCurrentIsAdd()
  {
    return sendCurrentIsAdd;
  }

  @Override
  public boolean sendCurrentIsReplace()
  {
    return sendCurrentIsReplace;
  }


  @Override
  public boolean sendCurrentIsSftDel()
  {
      return sendCurrentIsSftDel;
  }

  @Override
  public boolean sendCurrentIsMove()
  {
    return sendCurrentIsMove;
  }

  @Override
  public SyncAuth sendCurrentCred()
  {
    return null;
  }

  @Override
  public String sendCurrentMimeType()
  {
    return sendCurrentMimeType;
  }

  @Override
  public SyncItem[] sendCurrentItems()
  {
    return sendCurrentItems;
  }

  @Override
  public void sendCurrentSent(String msgID, String cmdID)
  {
    // Keep track of what was sent, including the data itself,
    // so the ACKs can be matched and the same data re-sent if needed.
    if (outgoingChunkedItem != null && outgoingChunkedItem.outgoingPendingMsgID != msgID)
    {
      // A chunked send must carry exactly one item.
      Assertion.t(sendCurrentItems.length == 1, "sendCurrentItems length is not 1", session.isTSSSessionValid() ? null : Level.FINE);
      outgoingChunkedItem.outgoingPendingMsgID = msgID;
      outgoingChunkedItem.outgoingPendingCmdID = cmdID;
    }
    else
    {
      // Increment counter of records sent.
      if (sendCurrentIsAdd || sendCurrentIsReplace || sendCurrentIsMove)
      {
        // Deletes do not count toward recordsOutLimit.
        recordsOutCount += sendCurrentItems.length;
      }      
      // currentSentRecords must be non-null here; endSend sets it to null after storing it.
      currentSentRecords.put(msgID + "/" + cmdID, sendCurrentItems);

      if (sendCurrentIsAdd)
      {
        for (int i = 0; i < sendCurrentItems.length ; i++)
        {
          // Items are matched to infotypes and folders by index, so the arrays must have the same
          // length.
          addInfoTypes.put(sendCurrentItems[i].source, sendCurrentInfoTypes[i]);
          addFolders.put(sendCurrentItems[i].source, sendCurrentFolders[i]);
        }
      }

      // Synthesize the lists above for replaced, deleted and moved records so that we are able
      // to find the proper handler.
      if (sendCurrentIsReplace || sendCurrentIsDelete || sendCurrentIsMove)
      {
        for (int i = 0; i < sendCurrentItems.length; i++)
        {
          // Replaces, deletes and moves are keyed by target, the client's ID for the record.
          modInfoTypes.put(sendCurrentItems[i].target, sendCurrentInfoTypes[i]);
          modFolders.put(sendCurrentItems[i].target, sendCurrentFolders[i]);
        }
      }
    }
  }
  
  @Override
  public void endSend(String msgID, String cmdID)
  {
    // Stores the items of this sync command under msgID/cmdID and detaches them, so the next
    // command starts a new map.
    sentSyncElements.put(msgID + "/" + cmdID, currentSentRecords);
    currentSentRecords = null;
  }

  /**
   * Clears only the payloads of sent items; the items and their IDs stay in place.
   */
  private void clearItemDataInSentSyncElements()
  {
    for (Iterator<Map<String, SyncItem[]>> i = sentSyncElements.values().iterator(); i.hasNext(); )
    {
      Map<String, SyncItem[]> element = i.next();
      for (Iterator<SyncItem[]> j = element.values().iterator(); j.hasNext(); )
      {
        SyncItem[] items = j.next();
        for (int k = 0; k < items.length; k++)
        {
          items[k].binaryData = null;
          items[k].setStringData(null);
          items[k].xmlData = null;
        }
      }
    }
  }

  @Override
  public boolean sendHasMore()
  {
    // A backend exception ends the send at once, whatever the other state is.
    if (!syncTypeServerSends || session.tssSessionGone() || backendException)
    {
      return false;
    }
    /*
    More to send if any of the following holds:
        otherSyncActive is true
        outgoingChunkedItem is not null
        overRetrieveTimeLimit is true
        retrievesFinished is false
        the message already holds the maximum number of records
    and neither the device full nor the record too large count is over its limit.
        */
    return (otherSyncActive || outgoingChunkedItem != null || overRetrieveTimeLimit || (!retrievesFinished)
            || session.haveMaxRecordsInMessage(serverURI, syncTypeIsResume))
        && deviceFullCount <= Configuration.NTS_SYNCML_MAX_DEVICE_FULL_COUNT.getInt()
        && recordTooLargeCount <= Configuration.NTS_SYNCML_MAX_RECORD_TOO_LARGE_COUNT.getInt();
  }
}
