package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.Action.ActionAckLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionException;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionMessage;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionRetrieveRecords;
import com.pelrara.sync.TSS.Action.ActionTagRecordMapsForSlowSync;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncStatus;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server.SyncSyncBase;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TSSSync extends SyncSyncBase {
        protected transient TSSSession session = null;

  private String[]  folders;
  private String[]  infoTypes;
  private boolean[] waitingForSyncAlertResponse = null;


  //*****************************************************************
  //*                                                               *
  //*  response flag (for TSS Sync Mode)                            *
  //*                                                               *
  //*****************************************************************

  private boolean syncTypeIsRefresh = false,
                  syncTypeServerSends = true,
                  syncTypeClientSends = true,
                  refreshDone = true;

  private transient List<SyncItem> receivedAdds;
  private transient List<SyncItem> receivedReplaces;
  private transient List<SyncItem> receivedDeletes;
  private transient List<SyncItem> receivedSoftDeletes;
  private transient List<SyncItem> receivedCopies;
  private transient List<SyncItem> receivedMoves;

  private transient Map<String, SyncStatus> receivedAddStatuses;
  private transient Map<String, SyncStatus> receivedReplaceStatuses;
  private transient Map<String, SyncStatus> receivedDeleteStatuses;
  private transient Map<String, SyncStatus> receivedSoftDeleteStatuses;
  private transient Map<String, SyncStatus> receivedCopyStatuses;
  private transient Map<String, SyncStatus> receivedMoveStatuses;


  //*****************************************************************
  //*                                                               *
  //*                     ===== Receive =====                       *
  //*                                                               *
  //*****************************************************************

  /*
   * Initiated by the first Get message
   */
  @Override
  public SyncStatus     startReceive()
  {
    // Once the session is gone no actions are exchanged and the receive phase fails with 500.
    if (session.tssSessionGone())
      return new SyncStatus("500");

    boolean             haveMaxObjSize = true;
    int                 maxObjSize, maxMsgSize, i;

    // whenever receiving Gets, we should send ActionRetrieves to CAF (get the
    // client's maxObjSize).

    maxObjSize = session.getMaxObjSize();
    maxMsgSize = session.getMaxMsgSize();

    if (XLog.isLoggable(XLog.FINEST))
    {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","startReceive",1813, 0,"client maxObjSize="+maxObjSize+" and client maxMsgSize="+maxMsgSize);
    }
    // A SyncML 1.0 client may send no object size limit; its message size limit is then used in
    // its place, since one object cannot exceed one message.
    if (maxObjSize <= 0 && "SyncML/1.0".equals(session.getRequestInfo().getVerProto()) && maxMsgSize > 0) {
      maxObjSize = maxMsgSize;
    }
    else if (maxObjSize <= 0) {
      // not specified, so no maxObjSize is passed on
      haveMaxObjSize = false;
    }
    if (haveMaxObjSize) {
      for (i=0; i<infoTypes.length; i++) {
        try {
          // The size is forwarded only when no sync alert response is pending; the do-not-retrieve
          // flag makes this exchange carry the limit without pulling any records.
          if (!waitingForSyncAlertResponse()) {
            // pass the client's maxObjSize on without retrieving records
            ActionRetrieveRecords arr = new ActionRetrieveRecords(folders[i], infoTypes[i]);
            arr.addMaxObjSize(maxObjSize);
            arr.addDoNotRetrieve();
            sendAction(arr);
            receiveAction();
          }
        } catch (Exception e) {
          session.logExceptionAtCalculatedLevel(null, e);
        }
      }
    }


    // IF this is a "refresh pull request" phase that is not done yet, the record
    // maps have to be tagged for slow sync first.
    if (syncTypeIsRefresh && !refreshDone)
    {
        if (syncTypeServerSends)
        {
            for (i=0; i<infoTypes.length; i++)
            {
                try
                {
                    if (XLog.isLoggable(XLog.FINEST))
                    {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","startReceive",1853, 0,"sending ActionTagRecordMapsForSlowSync 1 for folder="+folders[i]+" and type="+infoTypes[i]);
                    }
                    sendAction(new ActionTagRecordMapsForSlowSync(folders[i], infoTypes[i]));

                    ActionMessage msg = new ActionMessage(receiveAction());
                    if (msg.isError())
                       return new SyncStatus("500");

                } catch (Exception e) {
                  session.logExceptionAtCalculatedLevel(null, e);
                  clearInputActions();
                  // Pending input actions are cleared so a half-read reply does not get taken as
                  // the answer to a later action.
                  return new SyncStatus("500");
                }
            }
        }
        refreshDone = true;
    }

    // The received lists and status maps are rebuilt on every receive start, so nothing carries
    // over from an earlier receive phase.
    receivedAdds         = new ArrayList<SyncItem>();
    receivedReplaces     = new ArrayList<SyncItem>();
    receivedDeletes      = new ArrayList<SyncItem>();
    receivedSoftDeletes  = new ArrayList<SyncItem>();
    receivedCopies       = new ArrayList<SyncItem>();
    receivedMoves        = new ArrayList<SyncItem>();

    receivedAddStatuses        = Collections.synchronizedMap(new HashMap<String,SyncStatus>());
    receivedReplaceStatuses    = Collections.synchronizedMap(new HashMap<String,SyncStatus>());
    receivedDeleteStatuses     = Collections.synchronizedMap(new HashMap<String,SyncStatus>());
    receivedSoftDeleteStatuses = Collections.synchronizedMap(new HashMap<String,SyncStatus>());
    receivedCopyStatuses       = Collections.synchronizedMap(new HashMap<String,SyncStatus>());
    receivedMoveStatuses       = Collections.synchronizedMap(new HashMap<String,SyncStatus>());

    // This configuration option turns on a probe that asks each folder for at most one record to
    // see whether the back end answers at all.
    if (Configuration.NTS_SYNCML_UGHATO_CHECK_IF_CAF_IS_DOWN.getBoolean())
        return uglyHackToCheckIfCafIsDown();

    return null;
  }

//=====================================================================================================
  private SyncStatus  uglyHackToCheckIfCafIsDown()
  {
    int i;

    // Any folder whose sequence does not end with the success type, or that throws, makes the
    // whole receive fail with 503; the remaining folders are not probed.
    for (i=0; i<infoTypes.length; i++) {
      try {
        ActionRetrieveRecords arr = new ActionRetrieveRecords(folders[i], infoTypes[i]);
        arr.addMaxReturnCount(1);
        sendAction(arr);
        ActionObject ao;
        ao = receiveAction();
        // All replies must be drained up to the end marker, or leftover records would be read as
        // the reply to the next action.
        while (!ao.isEndOfSequenceEx()) {
          // keep reading data until the end of the sequence
          ao = receiveAction();
        }

        // -35 is the type of a successful end of the sequence
        if (ao.getActionType() == -35) {
          // continue on...
          continue;
        }
        else {
          // CAF must be down
          return  new SyncStatus("503");
        }
      } catch (Exception e) {
        session.logExceptionAtCalculatedLevel(null, e);

        // CAF must be down
        clearInputActions();
        return  new SyncStatus("503");
      }
    }

    // every reply was as it should be, CAF is likely up
    return null;
  }

//=====================================================================================================
  @Override
  public void   receiveAdd(SyncItem[] items)
  {
    // if the end user doesn't want data, we should stop processing now.
    if (syncTypeClientSends == false || session.tssSessionGone())
      return;

    // A null or empty batch is ignored and records no statuses.
    if (items == null || items.length==0)
        return;

    for(SyncItem element :items) {
      if(element.source != null) {
        // Only the first folder and type are checked; for an ignored database each add is
        // acknowledged with 201 as if stored, so the client does not resend it.
        if(session.isIgnoreDB(infoTypes[0],folders[0])) {
           // Ignoring adds for ignored db.
              if (XLog.isLoggable(XLog.FINEST))
               {
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","receiveAdd",1958, 0,"Ignoring Add for ignored Database");
               }
            receivedAddStatuses.put(new DeviceRecordID(element.source).toString(), new SyncStatus("201"));
        }
        else
          {
                receiveRecordData(receivedAdds, receivedAddStatuses, element);
        }
      }
    }
  }

//=====================================================================================================
  @Override
  public void   receiveReplace(SyncItem[] items)
  {
    // if the end user doesn't want data, we should stop processing now.
    if (syncTypeClientSends == false || session.tssSessionGone())
      return;

    if (items == null || items.length==0)
      return;

    for(SyncItem element:items) 
    {
      if(element.source != null) 
      {
      if(session.isIgnoreDB(infoTypes[0],folders[0])) 
      {
             // Ignoring replace for ignored db.
              if (XLog.isLoggable(XLog.FINEST))
               {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","receiveReplace",1999, 0,"Ignoring Replace for ignored Database");
               }
            // Ignored replaces get 200 and ignored moves below get 200 as well, so the client
            // treats them as applied.
            receivedReplaceStatuses.put(new DeviceRecordID(element.source).toString(), new SyncStatus("200"));
          }
          else
         {
                receiveRecordData(receivedReplaces, receivedReplaceStatuses, element);
          }
        }
    }
  }

//=====================================================================================================
  @Override
  public void receiveMoveReplace(SyncItem[] items)
  {
    if (syncTypeClientSends == false || session.tssSessionGone())
      return;

    if (items == null || items.length==0)
      return;

    for(SyncItem element:items) {
      if(element.source != null) {
        if(session.isIgnoreDB(infoTypes[0],folders[0])) {
             // Ignoring moves for ignored db.
              if (XLog.isLoggable(XLog.FINEST))
               {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","receiveMoveReplace",2041, 0,"Ignoring Move as Replace for ignored Database");
               }
            receivedMoveStatuses.put(new DeviceRecordID(element.source).toString(), new SyncStatus("200"));
          }
          else
         {
                receiveRecordData(receivedMoves, receivedMoveStatuses, element);
         }
        }
    }
  }

//=====================================================================================================
  private ChunkedItemQueue queuedReceivedChunkedData = null;

  private void   receiveRecordData(List<SyncItem> items,
               Map<String, SyncStatus> statuses, SyncItem  item)
  {
    // A record ID that differs from the one being queued means the previous chunked object never
    // got its final chunk; the client is alerted for that earlier ID and the queue is dropped
    // before this item is handled.
    if (queuedReceivedChunkedData != null &&
            !item.source.equals(queuedReceivedChunkedData.incomingID))
    {
      // if last object was missing pieces, tell the client
      SyncItem alertItem = new SyncItem();
      alertItem.source = queuedReceivedChunkedData.incomingID;
      addIncompleteLargeObjectAlertItem(alertItem);
      queuedReceivedChunkedData = null;
    }

    if (queuedReceivedChunkedData != null)  // already queuing chunked data for this record
    {
      // A chunk that cannot be appended ends the whole object with a 500 for this ID; the queue is
      // cleared so later items start fresh.
      if (!queuedReceivedChunkedData.addIncomingChunk(item))
      {
          if (XLog.isLoggable(XLog.FINE))
          {    
             XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","receiveRecordData",2085, 0,"queuedReceivedChunkedData.addIncomingChunk failed.  Returning 500.");
          }
           // TODO  Can we improve this status (parsing error in the chunk)
          // failed to add a chunk.  Just say that there was a 500
          statuses.put(new DeviceRecordID(item.source).toString(), new SyncStatus("500"));
          queuedReceivedChunkedData = null;

          // TODO - return an alert to the client and remove this chunk so the client can resend?
          return;
      }
     }
     else if (item.moreData == true) // is first chunk in a potentially long list
     {
        // start a queue to store the chunks in
        try   {
            // The constructor reads the declared total size from the first chunk; a size that does
            // not parse surfaces as NumberFormatException and is answered with 411.
            queuedReceivedChunkedData = new ChunkedItemQueue(item);
        } catch (NumberFormatException n)    {
          if (XLog.isLoggable(XLog.FINE))
          {
             XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","receiveRecordData",2101, 0,"Error trying to determine the size of the chunk.  Returning 411.",n);
          }
            // couldn't determine the length of the object. return an error
            statuses.put(new DeviceRecordID(item.source).toString(), new SyncStatus("411"));
            return;
        }
        // The declared size is checked once, on the first chunk, against the server limit; for
        // example a 2,000,000 byte object against a limit of 1,000,000 gets 416 and no chunks are
        // queued.
        if (Configuration.NTS_TSS_MAX_OBJ_SIZE.getInt() < queuedReceivedChunkedData.incomingSize)
        {
          if (XLog.isLoggable(XLog.FINE))
          {
             XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","receiveRecordData",2109, 0,
                 "Chunked object's size ("+queuedReceivedChunkedData.incomingSize+
                 ") is larger than the servers max obj size ("+Configuration.NTS_TSS_MAX_OBJ_SIZE.getInt()+
                 ") controlled by "+Configuration.NTS_TSS_MAX_OBJ_SIZE.getNotesIniName()+
                  ".  Returning "+"416"+".");
          }

          // the incoming size is larger than the server can handle.  Return 416
          statuses.put(new DeviceRecordID(item.source).toString(), new SyncStatus("416"));
          return;
        }

       if (XLog.isLoggable(XLog.FINEST))
        {
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","receiveRecordData",2117, 0,"New chunked data with size "+queuedReceivedChunkedData.incomingSize);
        }
     }

    // Every non-final chunk, first or later, is answered with 213 so the client sends the next
    // piece; nothing is added to the item list until the last chunk arrives.
    if (item.moreData == true)
    {

        if (XLog.isLoggable(XLog.FINEST))
          {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","receiveRecordData",2124, 0,"Item accepted.  item.source = "+item.source+", item.sourceParent = "+item.sourceParent+", and uriToDeviceRecordID "+new DeviceRecordID(item.source).toString());
           }

      // tell the client to keep sending more chunks
      statuses.put(new DeviceRecordID(item.source).toString(), new SyncStatus("213"));
      return;
    }

    // Reaching here with a queue means this item is the final chunk; it has already been appended,
    // so the assembled size can now be compared with the size declared on the first chunk.
    if (queuedReceivedChunkedData != null)
    {
        // previous object was chunked, need to tack this chunk on, and create new, large SyncItem
        // to store this data outside the method.

        if (!queuedReceivedChunkedData.incomingSizeMatches())
        {
          // if last object was missing pieces, tell the client
          statuses.put(new DeviceRecordID(item.source).toString(), new SyncStatus("424"));
          // On a size mismatch the client gets 424 for this ID and the partial data is discarded.
          queuedReceivedChunkedData = null;
          return;
        }

      // The final chunk is copied so its fields like source and target carry over, but its own
      // data is replaced by the whole assembled payload, binary or string according to the queue.
      SyncItem  newItem = item.copy();
      newItem.binaryData = null;
      newItem.setStringData(null);
      if (queuedReceivedChunkedData.isBinary())
          newItem.binaryData = queuedReceivedChunkedData.binaryData();
        else
            newItem.setStringData(queuedReceivedChunkedData.stringData());

      newItem.mimeType = queuedReceivedChunkedData.mimeType;
      // The parent may be sent only on the first chunk, so an empty parent on the final chunk
      // falls back to the one remembered in the queue.
      if ((newItem.sourceParent == null) || (newItem.sourceParent.length() <= 0))
              newItem.sourceParent = queuedReceivedChunkedData.incomingSourceParent;

      item = newItem;
      queuedReceivedChunkedData = null;
    }

    items.add(item);
    // This counter rises for every completed item passed here, including replaces and moves, not
    // only adds.
    numberOfAddsFromDevice++;
  }

//=====================================================================================================
  @Override
  public void   receiveDelete(SyncItem[] items, boolean sftdel, boolean archive)
  {
    // if the end user doesn't want data, we should stop processing now.
    if (syncTypeClientSends == false || session.tssSessionGone())
      return;

    if( items == null || items.length ==0)
      return;

    // A delete, copy or move arriving while a chunked object is still open means that object will
    // never be completed; the client is alerted and the partial data is dropped.
    if (queuedReceivedChunkedData != null)
    {
      // deleted an object while the previous one was missing pieces, tell the client
      SyncItem alertItem = new SyncItem();
      alertItem.source = queuedReceivedChunkedData.incomingID;
      addIncompleteLargeObjectAlertItem(alertItem);
      queuedReceivedChunkedData = null;
    }

    for(SyncItem element:items) {
      if(element.source != null) {
       // if we are in slow sync mode, or the database is ignored, ignore the client delete.
      if(isSlowSyncing() || session.isIgnoreDB(infoTypes[0],folders[0])) {
             if (XLog.isLoggable(XLog.FINEST))
          {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","receiveDelete",2208, 0,"Ignoring Delete for "+ (isSlowSyncing() ? "Slow Sync" : "Ignored Database"));
          }
         receivedDeleteStatuses.put(new DeviceRecordID(element.source).toString(), new SyncStatus("200"));
        }
        else {
          // Soft deletes and hard deletes go to separate lists so they can later be relayed with
          // different flags.
          if (sftdel)
            receivedSoftDeletes.add(element);
          else
            receivedDeletes.add(element);
        }
      }
    }

  }

//=====================================================================================================
  @Override
  public void   receiveCopy(SyncItem[] items)
  {
    // if the end user doesn't want data, we should stop processing now.
    if (syncTypeClientSends == false || session.tssSessionGone())
      return;

    if( items == null || items.length ==0)
      return;

    if (queuedReceivedChunkedData != null)
    {
      // copied an object while the previous one was missing pieces, tell the client
      SyncItem alertItem = new SyncItem();
      alertItem.source = queuedReceivedChunkedData.incomingID;
      addIncompleteLargeObjectAlertItem(alertItem);
      queuedReceivedChunkedData = null;
    }

    for(SyncItem element:items) {
      // Copies need both a source and a target, and moves need a source and a parent; items
      // lacking either get no status at all.
      if(element.source != null && element.target != null)
        receivedCopies.add(element);
    }
  }

//=====================================================================================================
  @Override
  public void   receiveMove(SyncItem[] items)
  {
    // if the end user doesn't want data, we should stop processing now.
    if (syncTypeClientSends == false || session.tssSessionGone())
      return;

    if( items == null || items.length ==0)
      return;

    if (queuedReceivedChunkedData != null)
    {
      // moved an object while the previous one was missing pieces, tell the client
      SyncItem alertItem = new SyncItem();
      alertItem.source = queuedReceivedChunkedData.incomingID;
      addIncompleteLargeObjectAlertItem(alertItem);
      queuedReceivedChunkedData = null;
    }

    for(SyncItem element:items) {
      if(element.source != null && element.sourceParent != null)
        receivedMoves.add(element);
    }
  }

//=====================================================================================================
  private   int   addsIn          = 0;
  private   int   updatesIn       = 0;
  private   int   deletesIn       = 0;
  private   int   deletesInFailed = 0;
  private   int   numberOfAddsFromDevice = 0;


//=====================================================================================================
  private void  getRelayedUpdateAcksFromServer(
      Map<String, SyncStatus> statuses, boolean add, boolean del, boolean sftdel, Set<String> batchedItems)
  {
    try {

      // Asking for the last-record-sent ack makes the back end report one result per relayed
      // record; the reply type decides whether per-record statuses exist at all.
      sendAction(ActionLastRecordSent.ACTION);

              ActionObject ao = receiveAction();
      // -36 is the type of an ackLastRecordSent
      if (ao.getActionType() != -36) {
        // didn't get an ackLastRecordSent
        if (XLog.isLoggable(XLog.FINEST))
              {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","getRelayedUpdateAcksFromServer",2318, 0,"didn't get ackLastRecordSent, making 500 statuses: batchedItems.size()="+batchedItems.size());
              }
         SyncItem[] items = null;
        // -50 is the type of an exception action
        if (ao.getActionType() == -50) {
                ActionException ae = new ActionException(ao);
                ArrayList<SyncItem> msgs = new ArrayList<SyncItem>();
                for (int i=0; i<ae.getExceptionCount(); i++) {
                String msg = ae.getExceptionMessage(i);
                if ((msg != null) && !StringUtil.isBasicallyEmpty(msg)) {
                  SyncItem item = new SyncItem();
                  item.setStringData( msg);
                  msgs.add(item);
                }
              }
                if (!msgs.isEmpty()) {
                  items = msgs.toArray(new SyncItem[msgs.size()]);
                }
        }
        // set statuses for records that we're looking for acks for now
        for (String string : batchedItems) {
          SyncStatus  status = new SyncStatus("500");
          status.items = items;
          statuses.put(string, status);
        }

        return;
      }
      ActionAckLastRecordSent ack = new ActionAckLastRecordSent(ao);
      for(int i=0;i<ack.getRecordIDCount(); i++)
    {
                  String id = ack.getRecordID(i).toString();
                  if (XLog.isLoggable(XLog.FINEST))
                  {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","getRelayedUpdateAcksFromServer",2352, 0,"ack id="+id+",ackflag="+ack.getAckFlag(i));
                  }
                  if ((ack.getMessage(i) != null) && !ack.getMessage(i).equals(""))
                  {
                      if (XLog.isLoggable(XLog.FINEST))
                      {
              XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","getRelayedUpdateAcksFromServer",2356, 0,"@_got message "+ack.getMessage(i));
                      }
            // TODO - should this be added to all client updates, or only the statuses maped to this id?
            session.addDisplayAlertString(ack.getMessage(i));
          }

      // store the status for this record
          if ("F".equals(ack.getAckFlag(i)))
          {
            statuses.put(id, new SyncStatus("510"));
          }

          // if the ack indicates an error, it doesn't matter wheter we asked for
          // adds, deletes, or dels!  Just set the status to be 500
          else if ("E".equals(ack.getAckFlag(i)))
          {
            statuses.put(id, new SyncStatus("500"));
          }
          else if ("C".equals(ack.getAckFlag(i)))
          {
            statuses.put(id, new SyncStatus(Configuration.NTS_SYNCML_ACCESS_CONTEXT_FAIL_STATUS.getString()));
          }
          else if (!del && !sftdel)
          {
            if (add)
          {
              addsIn++;
              // For adds, U or any add during a refresh yields 201; L or M yields 419; anything
              // else yields 208.
              if (("U".equals(ack.getAckFlag(i)) || (syncTypeIsRefresh )))
              {
                statuses.put(id, new SyncStatus("201"));
              }
              else if (("L".equals(ack.getAckFlag(i))) || ("M".equals(ack.getAckFlag(i))))
              {
                statuses.put(id, new SyncStatus("419"));
              }
              else
              {
                statuses.put(id, new SyncStatus("208"));
              }
          }
          else
            {
              // A replace acked with U was created on the server, so it counts as an add and gets
              // 201 instead of 200.
              if ("U".equals(ack.getAckFlag(i)))
              {
                addsIn++;
                statuses.put(id, new SyncStatus("201"));
              }
              else if (("L".equals(ack.getAckFlag(i))) || ("M".equals(ack.getAckFlag(i))))
              {
                updatesIn++;
                statuses.put(id, new SyncStatus("419"));
              }
              else
              {
                updatesIn++;
                statuses.put(id, new SyncStatus("200"));
          }
            }
          }
          else
          {
            // Deleting a record that is already gone gets 211 and counts as a failed delete; every
            // other delete ack counts as done with 200.
            if ("D".equals(ack.getAckFlag(i)))
            {
              // record's already been deleted, its a failure
              deletesInFailed++;

              statuses.put(id, new SyncStatus("211"));
          }
            else
            {
              deletesIn++;
              statuses.put(id, new SyncStatus("200"));
          }
          }
      }
    } catch (Exception e) {
            session.logExceptionAtCalculatedLevel(null, e);
          // On any error the remaining input is cleared and the statuses gathered so far are kept;
          // IDs not yet reached get no status.
          clearInputActions();
      return;
          }
  }
//=====================================================================================================
}
