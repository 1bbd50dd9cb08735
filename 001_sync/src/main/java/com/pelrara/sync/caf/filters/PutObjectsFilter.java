/*
 * Filters put actions between a source enumerator and the next stage, and compacts the objects
 * that pass back into the caller's chunk array. Each entry it rejects or cannot handle becomes an
 * OrderedResultsInfo record tagged with its running position and is handed to the shared
 * OrderedResultsPutFilter. Those positions let later code merge rejected results with the results
 * of the forwarded objects. Creates, moves, deletes and updates each get their own checks. Email
 * updates or moves into "Outbox" are checked against the source folder's type in the data store,
 * and other email updates have their field lists cut down before they are forwarded.
 */
package com.pelrara.sync.caf.filters;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.ForceDeleteStatus;
import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.queries.SelectFolderTypeforGuid;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.util.ArrayList;
import java.util.List;

public class PutObjectsFilter extends AbstractPutFilter {

  /**
   * Receives the batches of rejected or non-SyncObj entries, each tagged with its position.
   */
  private final OrderedResultsPutFilter results;
  /**
   * Running position of each entry read from the source, kept across calls to Next so positions
   * stay unique for the life of this filter.
   */
  private int order = 0;
  /**
   * Read once when the class loads; a null or empty value turns the note corruption check off.
   */
  private static final String m_noteCorruptionExpr = Configuration.NTS_TSS_NOTE_CORRUPTED.getString();

  public PutObjectsFilter(final IEnumObject psrc, final PutFilterInfo pfi, final OrderedResultsPutFilter orpf) {
    super(psrc, pfi);
    results = orpf;
    }

  /**
   * Returns how many objects were written to the front of chunk, or the source's own count when it
   * returns zero or less. Batches in which every entry was rejected are pushed as results, and
   * then another batch is read, so a positive return always means at least one object was
   * forwarded.
   */
  @Override
  public int Next(final Object[] chunk) throws CAFException {
	  String guid = null;
	  SyncObj obj = null;
	  short at = 0;
	  int count = 0;
	  int j = 0;
	  long lg  = 0;

    final List<OrderedResultsInfo> items = new ArrayList<OrderedResultsInfo>();
    do {
      count = _source.Next(chunk);
      // When the source is exhausted or fails, its count is returned unchanged and nothing more is
      // pushed for this call.
      if (count <= 0) {
        j = count;
        break;
      }
      j = 0;
      Status stat;
      // Objects that pass are copied to chunk[j], and j only grows when one passes, so j never
      // overtakes i and no unread entry is overwritten.
      for (int i = 0; i < count; i++, order++) {
        // Reset for each entry so a status built in the catch block reports this entry's values,
        // not those of the one before it.
        lg = 0;
				at = 0;
				guid = null;
				boolean hasBadData = false;
      	try {
      		// Null or foreign entries are passed straight through as results at their position and
      		// are not forwarded.
      		if (chunk[i] == null || !(chunk[i] instanceof SyncObj)) {
      			  items.add(new OrderedResultsInfo(chunk[i], order));
      		} else if (chunk[i] != null) {
      		  obj = (SyncObj) chunk[i];
      			// An object that has no database URI, or an empty one, inherits the URI configured
      			// for this put.
      			if ((null == obj.getDatabaseURI()) || ("".equals(obj.getDatabaseURI().toString()))) {
              obj.setDatabaseURI(_putFilterInfo.getDatabaseURI());
            }
            guid = obj.getGUID();
            lg = obj.getLGUID();
            at = obj.getActionType();
      		  // A create must not carry a client GUID, so it is cleared before the data checks
      		  // run.
      		  if (at == IActionTypes.ACTIONTYPE_CREATE) {
      		   guid=null;
       		   obj.setGUID(guid);
       		   ActionDataObj ado = obj.getData();
       		   if (ado == null) {
       			   hasBadData = true;
       		   } else {
       			   List<Object> fieldNames = ado.getFieldNamesList();
       			   if (fieldNames.isEmpty()) {
       				   hasBadData = true;
       			   } else if (fieldNames.size() == 1) {
       				   RawValue raw = ado.getFieldValue(-247);
       				   if (raw != null) {
       					   hasBadData = true;
       				   }
       			   }
       		   }
      		   if (hasBadData) {
               if (XLog.isLoggable(XLog.FINEST)) {
                 XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "PutObjectsFilter", "Next", 143, 0,
                 "Not enough data for create!");
               }
               // Uses the cleared (null) GUID and an LGUID of 0, since a rejected create has
               // neither.
               stat = new Status((short) 2, (short) 10);
               stat.setGUID(guid,_putFilterInfo.getDatabaseURI());
               stat.setLGUID(0);
               stat.setActionType(at);
               stat.setErrorDesc("Not enough data for create");
               items.add(new OrderedResultsInfo(stat, order));
               continue;
       	    }
      		  }
      		else if (at == IActionTypes.ACTIONTYPE_MOVE) {
      	         // A move may arrive without data, so empty parallel lists are created for code
      	         // that reads them later.
      	         if (obj.getData() == null) {
      	            obj.setData(new ActionDataObj());
      	            obj.getData().setFieldNamesList(new ArrayList<Object>());
      	            obj.getData().setFieldValuesList(new ArrayList<Object>());
                   obj.getData().setFieldOptionsList(new ArrayList<Object>());
                   obj.getData().setCharsetEncodingFieldList(new ArrayList<Object>());
      	         }
      	    	}
      	    else if ((at == IActionTypes.ACTIONTYPE_DELETE) || (at == IActionTypes.ACTIONTYPE_UPDATE)) {
      	        obj.setGUID(guid);
      	        // Deletes and updates need a GUID; an empty one is rejected with status (2, 2).
      	        if ((guid == null) || ("".equals(guid))) {
                  if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "PutObjectsFilter", "Next", 175, 0,
                    "GUID null for:" + lg);
                  }
                  stat = new Status((short) 2, (short) 2);
                  stat.setGUID(guid,_putFilterInfo.getDatabaseURI());
                  stat.setLGUID(lg);
                  stat.setActionType(at);
                  stat.setErrorDesc("No guid defined for Update/Create");
                  items.add(new OrderedResultsInfo(stat, order));
                  continue;
      	        }
      	        // Only note objects are matched against the corruption expression; a match gives
      	        // status (3, 102).
      	        if (obj.getInformationType() == ActionConstants.FIELD_TYPE_NOTE_ID) {
      	        	if(checkNoteForCorruption(obj)) {
                  stat = new Status((short) 3, (short) 102);
                  stat.setGUID(guid,_putFilterInfo.getDatabaseURI());
                  stat.setLGUID(lg);
                  stat.setActionType(at);
                  stat.setErrorDesc("Note is corrupted, resync server's version down");
                  items.add(new OrderedResultsInfo(stat, order));
                  continue;
      	        	}
      	        }
            }
      		    // Stamps the requesting user on every object that reaches this point.
      		    if (_putFilterInfo.getCredential() != null) {
                obj.setUserID(_putFilterInfo.getCredential().getUsername());
              }
              //Filter out outbox email which did NOT originate from the Draft folder
              if ((obj.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID) && (at == IActionTypes.ACTIONTYPE_UPDATE || at == IActionTypes.ACTIONTYPE_MOVE) && "Outbox".equalsIgnoreCase(obj.getParentFolderName())) {
                String srcFolderName = null;
                // The source folder's type is looked up in the data store, and an empty folder
                // value counts the same as no row.
                SelectFolderTypeforGuid.ResultRow rr = SyncDataStore.getInstance().getFolderTypeForSyncObj(null, session.getAccountID(), obj.getSourceFolderName());
                if (rr != null && rr.folder != null && !rr.folder.isEmpty()) {
                  srcFolderName = rr.folder;
                }
                rr = null;

                // Only mail whose source folder type is "Drafts" may be moved or updated into
                // "Outbox"; anything else gets a ForceDeleteStatus and is not forwarded.
                if (!"Drafts".equalsIgnoreCase(srcFolderName)) {
                  if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.caf.filters", "PutObjectsFilter", "Next", 238, 0,
                        "Ignoring outbox email from device user " + session.getUserId() + " with subject \"" + obj.getNameField() + "\".  This operation is not allowed from folder \"" + srcFolderName+"\".");
                  }
                  stat = new ForceDeleteStatus((short) 1, (short) 1);
                  stat.setGUID(guid,_putFilterInfo.getDatabaseURI());
                  stat.setLGUID(lg);
                  stat.setActionType(at);
                  items.add(new OrderedResultsInfo(stat, order));
                  continue;
                } else {
                  chunk[j] = obj;
                  j++;
                }
              } else {
                // Email updates outside Drafts and Outbox are cut down to a few fields before they
                // are forwarded.
                if (at == IActionTypes.ACTIONTYPE_UPDATE && obj.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID) {
                    StripDeviceFields(obj);
                }
                chunk[j] = obj;
                j++;
              }
      		}
      	        } catch (Exception e) {
	                if (XLog.isLoggable(XLog.SEVERE)) {
	                  XLog.zIMPLerror("com.pelrara.sync.caf.filters", "PutObjectsFilter", "Next", 262, 0, e);
	                }
	                // Any failure while handling one entry becomes a status (2, 2) carrying the
	                // exception text, and the rest of the batch is still processed.
	                stat = new Status((short) 2, (short) 2);
	                stat.setGUID(guid,_putFilterInfo.getDatabaseURI());
	                stat.setLGUID(lg);
	                stat.setActionType(at);
	                stat.setErrorDesc(e.toString());
        	        items.add(new OrderedResultsInfo(stat,order));
				}
      }
      // The same items list is handed over after each source batch that this call reads.
      results.push(items);
    }
    while (j == 0);
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLexiting("com.pelrara.sync.caf.filters", "PutObjectsFilter", "Next", 278, 0, j);
    }
    return j;
  }
  
  /**
   * Checks the note's field value against the configured corruption expression.
   * @param obj -- SyncObj
   * @return - true if the note matches the corruption expression
   */
  private boolean checkNoteForCorruption(SyncObj obj){
	  RawValue rv = obj.getData().getFieldValue(-64);
	  // A missing field -64 or an unset expression means the note is treated as not corrupted.
	  if (rv == null || (m_noteCorruptionExpr==null) || (m_noteCorruptionExpr.length() <= 0)) {
		  if (XLog.isLoggable(XLog.FINEST)) {
		      XLog.zIMPLexiting("com.pelrara.sync.caf.filters", "PutObjectsFilter", "checkNoteForCorruption", 294, 0);
		  }
		  return false;
	  }
	  String str = rv.toString();
	  if (str == null) {
	      if (XLog.isLoggable(XLog.FINEST)) {
	          XLog.zIMPLexiting("com.pelrara.sync.caf.filters", "PutObjectsFilter", "checkNoteForCorruption", 301, 0);
	      }
	      return false;
	  }
	  // String.matches needs the whole text to match, so the expression "x+" matches "xxx" but not
	  // "axxx".
	  boolean check = str.matches(m_noteCorruptionExpr);
	  if (XLog.isLoggable(XLog.FINEST)) {
	      XLog.zIMPLexiting("com.pelrara.sync.caf.filters", "PutObjectsFilter", "checkNoteForCorruption", 306, 0, check);
	  }
	  return check;
  }  // checkNoteForCorruption

  /**
   * Changes pItem's data in place and returns nothing; objects with no parent folder are left as
   * they are.
   */
  private void StripDeviceFields(SyncObj pItem)
  {
      String folder = pItem.getParentFolderName();
      if (folder == null) return;
      if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "PutObjectsFilter", "StripDeviceFields", 337, 0,
          "Evaluating email update for folder " + folder);
        }
      // Updates in "Drafts" and "Outbox" keep all their fields; the folder names are compared
      // without regard to case.
      if (!folder.equalsIgnoreCase("Drafts") && !folder.equalsIgnoreCase("Outbox")) {
          if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "PutObjectsFilter", "StripDeviceFields", 344, 0,
                                    "Email UPDATE from device detected in non-Drafts folder. Removing all fields except for read and followup flags. Record="+pItem.getLGUID());
          }

          ActionDataObj emailRecord = pItem.getData();
          if (emailRecord == null) return;

          RawValue readFlag = emailRecord.getFieldValue(-247);
          RawValue followupStatus = emailRecord.getFieldValue(-281);
          RawValue followupText = emailRecord.getFieldValue(-296);
          RawValue followupDate = emailRecord.getFieldValue(-295);

          List<Object> names = new ArrayList<Object>();
          List<Object> values = new ArrayList<Object>();

          // When both -247 and -281 are missing, -247 is added with the value "1" so the update
          // still carries at least one field.
          if ( (readFlag == null) && (followupStatus == null) ) {
              readFlag = new RawValue("1");
          }

          // Kept fields go in a fixed order (-247, -281, -296, -295), with each name at the same
          // index as its value.
          if (readFlag != null) {
                names.add(Integer.valueOf(-247));
                values.add(readFlag);
          }
          if (followupStatus != null) {
              names.add(Integer.valueOf(-281));
              values.add(followupStatus);
          }
          if (followupText != null) {
              names.add(Integer.valueOf(-296));
              values.add(followupText);
          }
          if (followupDate != null) {
              names.add(Integer.valueOf(-295));
              values.add(followupDate);
          }
          // Only the name and value lists are replaced; every other field of the record is
          // dropped.
          emailRecord.setFieldNamesList(names);
          emailRecord.setFieldValuesList(values);
      }
  }

}
