package com.pelrara.sync.dca;
import com.pelrara.sync.caf.monitors.AbstractBackEndMonitor;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.ModDocContainer;
import com.pelrara.sync.dca.access.ModDocInfo;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DominoDBInfo;
import java.util.Date;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.View;

public class BackEndMonitor extends AbstractBackEndMonitor implements IDominoConstants {

    /**
     * Method get documents in a view and add them to ModDocContainer
     * 
     * @param viewName
     * @param thisCs
     * @param dbInfo
     * @param mdc
     * 
     * @return access success status
     */
    private boolean getFolderUpdates( String viewName, ContentStore thisCs, DominoDBInfo dbInfo, ModDocContainer mdc ) {
        boolean bMigrated = false;
        Database db = null;
        View view = null;

        long sTime = System.currentTimeMillis();
        int count = 0;
        try{
            // if we don't have db open, open the db
            if ( !thisCs.isOpen() ) {
                thisCs.open( dbInfo.getServer(), dbInfo.getPath() );
            }

            db = thisCs.getDatabase();
            if ( null != db ) {
                view = db.getView(viewName);
                if ( null != view ) {
                    Document doc = null;
                    //Load only the top level document in case of Group folder
                    if("(Groups)".equalsIgnoreCase(viewName) == false){
                        // For any view other than (Groups) only the folder item is added here,
                        // built from the view with a null document.
                        buildMDI(null, view, thisCs, mdc, false);
                    }

                    //Expand the group folder
                    if("(Groups)".equalsIgnoreCase(viewName)){
                        if (XLog.isLoggable(XLog.FINEST)){
                            XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "getFolderUpdates" , 929, 0, "View.count="+view.getEntryCount());
                        }
                        // Walk the view one document at a time, each member becoming its own item,
                        // while the folder itself gets no item of its own.
                        for ( doc = view.getFirstDocument(); doc != null; ) {
                            ContentStore.addDominoObject(doc);
                            buildMDI(doc, view, thisCs, mdc, false);
                            // Fetch the next document before recycling the current one, because
                            // the current handle is still needed as the cursor for
                            // getNextDocument.
                            Document tempDoc = doc;
                            doc = view.getNextDocument(doc);
                            ContentStore.recycleDominoObject( tempDoc );
                            tempDoc = null;
                            count++;
                        }
                    }
                    ContentStore.recycleDominoObject( view );
                    view = null;
                }

                // True whenever the database opened, even when the view was not found, so a
                // missing view still counts as migrated.
                bMigrated = true;
            }
        } catch ( Exception ex ) {
            if (XLog.isLoggable(XLog.FINE)){
                XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "getFolderUpdates" , 950, 0, "Exception on getting documents for "+viewName , ex);
            }
        }
        finally{
            if (XLog.isLoggable(XLog.FINE)){
                XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "getFolderUpdates" , 954, 0, "Migrated="+bMigrated +", View="+viewName+", Added Documents="+count+", Delta time "+(System.currentTimeMillis() - sTime));
            }
        }
        return bMigrated;
    }

    /**
     * Build modified document item and add it to modified document container
     * 
     * @param doc
     * @param view
     * @param thisCS
     * @param mdc
     * @param bIsFolderMove
     * 
     * @return ModDocInfo object
     */
    private ModDocInfo buildMDI(Document doc, View view, ContentStore thisCS, ModDocContainer mdc, boolean bIsFolderMove) {
        ModDocInfo mdi = null;

        if ( null == view || null == mdc ) {
            return mdi;
        }

        try {
            // set defaults
            int docInfoType        = -26;
            int noteID            = 11111;
            String unid            = "";
            boolean isDeleted       = false;
            boolean isSoftDelete    = false;
            boolean isUnread        = false;
            boolean isModDocChange  = !bIsFolderMove;
            boolean isUnreadOnlyChange = false;
            int modifiedTimeSec     = 0;
            int modifiedTimeMSec    = 0;
            String docForm          = "";
            String currentFolderUNID= null;
            String removeFolderUNID = null;

            // A null document means the item stands for the folder itself, not for a document
            // inside it.
            if ( null == doc ) { /* folder item is null */
                docInfoType        = -27;

                //If using constant folder UNIDs, do a lookup to retrieve the constant UNID.
                if(mdc.getUseConstantFolderUNIDs()){
                    unid = thisCS.getConstantFolderUNID(view.getName());
                }

                //Use Domino UNID for the folder if a constant UNID was not found OR if the user preference is to use Domino UNID
                if((unid.isEmpty())){
                    unid = view.getUniversalID();
                }

                // A folder has no modification date of its own here, so the current time in whole
                // seconds is used, with milliseconds left at zero.
                modifiedTimeSec    = (int)(System.currentTimeMillis() / 1000);
                modifiedTimeMSec    = 0;
            } else {
                noteID            = ContentStore.getIntNoteId( doc );
                unid               = doc.getUniversalID();
                isSoftDelete    = doc.isDeleted();
                Date modDate    = thisCS.getLastModified( doc );
                // Split the epoch milliseconds into seconds and remainder, e.g. 1700000000123
                // gives 1700000000 and 123.
                modifiedTimeSec    = (int)(modDate.getTime()/1000);
                modifiedTimeMSec    = (int)(modDate.getTime()%1000);
                docForm            = doc.getItemValueString("Form");

                // Documents whose Form is not Group get the containing folder's UNID; a Group
                // document keeps it null and is typed -2.
                if( !"Group".equalsIgnoreCase(docForm) ){

                    //If using constant folder UNIDs, do a lookup to retrieve the constant UNID.
                    if(mdc.getUseConstantFolderUNIDs()){
                        currentFolderUNID = thisCS.getConstantFolderUNID(view.getName());
                    }

                    //Use Domino UNID for the folder if a constant UNID was not found OR if the user preference is to use Domino UNID
                    if(null == currentFolderUNID || (currentFolderUNID.isEmpty())){
                        currentFolderUNID = view.getUniversalID();
                    }
                } else {
                    //It is a contact group
                    docInfoType = -2;
                }
            }

            if (XLog.isLoggable(XLog.FINEST)){
                XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "buildMDI" , 1030, 0,
                        "Adding MDI noteId=" + noteID +
                        ", unid=" + unid +
                        ", infoType=" + docInfoType +
                        ", isDeleteStub=" + isDeleted+
                        ",isSoftDelete=" + isSoftDelete +
                        ", isUnread=" + isUnread +
                        ", modDocChange=" + isModDocChange +
                        ", isUnreadOnlyChange=" + isUnreadOnlyChange +
                        ", modDate=" + ((long)modifiedTimeSec*1000 + modifiedTimeMSec) +
                        ", Form=" + docForm +
                        ", currentFolderUNID='"+currentFolderUNID+"'");
            }

            // Every path that reaches this point adds exactly one item, whatever its type.
            mdi = mdc.add(noteID, unid, docInfoType, isDeleted, isSoftDelete, isUnread, isModDocChange,
                    isUnreadOnlyChange, modifiedTimeSec, modifiedTimeMSec, docForm, bIsFolderMove, currentFolderUNID,
                    removeFolderUNID, null);

            if ( null == doc ) {
                // folder name
                mdi.putItem( -302, view.getName() );
            } else if ( -26 == docInfoType ) {
                // subject
                mdi.putItem( -242, thisCS.getFieldAsString( doc, "Subject" ) );

                // "2" is the value used when the document has no Importance field.
                String importance = "2";
                if (thisCS.hasField( doc, "Importance" ) ) {
                    importance = thisCS.getFieldAsString( doc, "Importance" );
                }
                // importance
                mdi.putItem( -251, importance );

                long receivedDate = 0;
                if ( thisCS.hasField( doc, "DeliveredDate" ) ) {
                    Date date = thisCS.getFieldAsDate( doc, "DeliveredDate" );
                    if ( null != date ) {
                        // Epoch seconds; a date at the epoch itself also gives 0 and so counts as
                        // missing.
                        receivedDate = date.getTime() / 1000;
                    }
                }
                // PostedDate is only consulted when DeliveredDate is missing, null or gives 0.
                if ( 0 == receivedDate && thisCS.hasField( doc, "PostedDate" ) ) {
                    Date date = thisCS.getFieldAsDate( doc, "PostedDate" );
                    if ( null != date ) {
                        receivedDate = date.getTime() / 1000;
                    }
                }

                // The received date item is left out entirely rather than written as 0.
                if ( 0 != receivedDate ) {
                    // received date
                    mdi.putItem( -245, Long.toString(receivedDate) );
                }

                // Principal takes precedence over From; an empty Principal falls back to From.
                String from = null;
                if ( thisCS.hasField( doc, "Principal" ) ) {
                    from = thisCS.getFieldAsString( doc, "Principal" );
                }

                if ( (null == from || from.isEmpty()) && thisCS.hasField(doc, "From")) {
                    from = thisCS.getFieldAsString( doc, "From" );
                }

                if ( null != from && !from.isEmpty() ) {
                    // sender
                    mdi.putItem( -240, from );
                }
            } else if ( -2 == docInfoType ) {
                // contact group list name
                mdi.putItem( -310, thisCS.getFieldAsString( doc, "ListName" ) );
            }
        } catch ( CAException caEx ) {
            if (XLog.isLoggable(XLog.SEVERE)){
                XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "buildMDI" , 1107, 0, caEx);
            }
        } catch ( NotesException notesEx ) {
            if (XLog.isLoggable(XLog.SEVERE)){
                XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "buildMDI" , 1111, 0, notesEx);
            }
        }
        return mdi;
    }

}
