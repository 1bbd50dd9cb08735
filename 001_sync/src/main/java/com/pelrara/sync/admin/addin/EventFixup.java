/*
 * Repairs one calendar document in a user's mail database that has been left in an invitation
 * state. process() takes a document id and a user from the command parameters, and sets the server
 * and path on dbInfo either from a "server!!user" value or through normalizeUser. It then opens
 * the database through the dispatch thread data, looks up the document and hands it to
 * processDocument(). processDocument() rewrites the document as an appointment only when its
 * ApptUNID item names the document itself and its Form and NoticeType show the invitation state.
 * On every path the finally block passes the chosen message to printMessage.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 * Fixup invalid calendar entries.
 *
 */

public class EventFixup extends AbstractAddinCommand
{
    /**
     * Default Constructor
     */
    public EventFixup()
    {
        super("EventFixup", "NTS_HELP_EVENTFIXUP");
        setDebugCommand(true);
    }

     /**
     * Processes this command.
     *
     * @return   int
     */

    @Override
    public int process()
    {
        // Return code: 0 for fixed or unchanged, 1 for usage, 2 for a bad user, 4 when the
        // database or document cannot be opened, otherwise whatever printException returns.
        int rc = 0;
        // Becomes true only when processDocument() saved a change, and selects between the success
        // and no-change messages.
        boolean fixed = false;
        String msg = null;
        String docId = null;
        String userId = null;

        try
        {
            // With no parameters at all, the else branch sets the NTS_ADMN_509 message, shows
            // usage and returns 1.
            if (hasMoreParameters())
            {
                DispatchThreadData dtData = Dispatch.getDispatchThreadData();
                // The first parameter is the document id; "Help" (any case) or "?" in its place
                // shows usage instead.
                docId = nextParameter();
                if (!"Help".equalsIgnoreCase(docId) && !"?".equals(docId))
                {
                    // Everything after the document id is treated as the user.
                    userId = getAllRemainingParameters();

                    /*
                     * If user is "servername!!mysync", store it as the dbinfo server name and log in
                     * as the user "mysync"
                     */
                    if ((null != userId) && (userId.length()>4) &&
                            (userId.indexOf("!!")>0))
                    {
                        // The indexOf(...) > 0 test above means the server part is never empty;
                        // for "srv1!!mysync" the index is 4, so the server is "srv1" and the login
                        // user is "mysync" (from index 6). In this branch userId keeps the whole
                        // "srv1!!mysync" text for the no-change message, and no logging context is
                        // set.
                        int indexBangBang = userId.indexOf("!!");
                        dbInfo.setActiveServer(userId.substring(0,indexBangBang),
                                userId.substring(indexBangBang+"!!".length()));
                    }
                    else
                    {
                        // An NTSBadUserException raised on this path is caught below and ends with
                        // rc 2, with no further message.
                        normalizeUser(userId, null, dbInfo, false, false);
                        XLog.setLoggingContext(dbInfo.getTravelerUser());
                        // userId is replaced by the normalized user, so the no-change message
                        // names that user rather than the raw input.
                        userId = dbInfo.getTravelerUser();
                    }

                    // Opens with failover; the last argument picks a session based on the login
                    // user's common name.
                    Database mailDB = dtData.getDatabaseWithFailover(dbInfo.getServer(), dbInfo.getPath(),
                        false, NativeAccess.useUserSession(dbInfo.getLoginUserCN()));
                    // A null database gives the NTS_ADMN_519 message, naming server plus path, and
                    // rc 4.
                    if (null != mailDB)
                    {
                        Document doc = null;

                        /* use document from UNID or numeric id */
                        doc = GetDocumentFromDocID(mailDB, docId);

                        // A document that cannot be found by UNID or numeric id gives the
                        // NTS_ADMN_517 message and rc 4.
                        if (null != doc)
                        {
                            Stats.inc("DCA.DOCUMENT_OPEN");
                            fixed = processDocument(doc);
                            // recycle() releases the Domino back-end object for the document; the
                            // open and close counters bracket it.
                            doc.recycle();
                            doc = null;
                            Stats.inc("DCA.DOCUMENT_CLOSE");
                        }
                        else
                        {
                            msg = MsgResource.getMessage("NTS_ADMN_500",
                                getInputCommand(), MsgResource.getMessage("NTS_ADMN_517_DOCUMENT_OPEN", docId));
                            rc = 4;
                        }
                    }
                    else
                    {
                        msg = MsgResource.getMessage("NTS_ADMN_500",getInputCommand(),
                            MsgResource.getMessage("NTS_ADMN_519_UNABLE_OPEN", dbInfo.getServer()+dbInfo.getPath()));
                        rc = 4;
                    }
                }
                else
                {
                    usage();
                    rc = 1;
                }

                // The result message is chosen only when no earlier branch has set an error or
                // usage code.
                if (rc == 0 )
                {
                    if (fixed)
                    {
                        msg = MsgResource.getMessage("NTS_ADMN_004",getInputCommand());
                    }
                    else
                    {
                        msg = MsgResource.getMessage("NTS_ADDIN_EVENTFIXUP_NOCHANGE",docId,userId);
                    }
                }
            }
            else
            {
                msg = MsgResource.getMessage("NTS_ADMN_509",getInputCommand());
                usage();
                rc = 1;
            }
        }
        catch (NTSBadUserException bux)
        {
            // don't log, already logged and processed
            rc = 2;
        }
        catch (NotesException notesEx)
        {
            // Notes errors and any other exception both take their return code from
            // printException.
            rc = printException(notesEx);
        }
        catch(Exception ex)
        {
            rc = printException(ex);
        }
        finally
        {
            // msg may still be null here, for example after an exception or a help request.
            printMessage(msg);
        }
        //end main try block

        return rc;
    }

    /**
     * Process this document: repair an invitation-state calendar entry into an appointment.
     *
     * @param  doc Document
     * @return boolean true if document actually fixed
     */
    protected boolean processDocument(Document doc)
    {
        // Set our return code based on the results of processing this event.
        boolean rc = false;

        try
        {
            // Only a document whose ApptUNID item equals its own universal id is considered; when
            // the item is absent, apptunid stays null and the document is left alone.
            String parentUnid = doc.getUniversalID();
            String apptunid = null;
            if (doc.hasItem("ApptUNID"))
            {
                apptunid = doc.getItemValueString("ApptUNID");
            }

            if(XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "EventFixup", "processDocument",
                        166, 0, "parentunid=" + parentUnid + ", apptunid=" + apptunid);
            }

            if ((parentUnid != null) && (parentUnid.equals(apptunid)))
            {
                // now check form/notetype of document and see if fixup is needed
                // if in invalid state

                String noticeType = doc.getItemValueString("NoticeType");
                // The match below ignores case: Form must be "Appointment" or "Notice" and
                // NoticeType must be "I".
                String form       = doc.getItemValueString("Form");

                if(XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "EventFixup", "processDocument",
                            171, 0, "form="+form+", noticetype="+noticeType);
                }

                // invalid state - notes id with FormAppointment or FormNotice
                if( (("Appointment".equalsIgnoreCase(form)) || ("Notice".equalsIgnoreCase(form)))
                  && ("I".equalsIgnoreCase(noticeType)) )
                {
                    if(XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "EventFixup", "processDocument",
                                176, 0, "processing");
                    }
                    // The invitation marker is replaced by "A" and the form is forced to
                    // "Appointment", including documents that were "Notice".
                    doc.replaceItemValue("NoticeType", "A");
                    doc.replaceItemValue("Form","Appointment");

                    // A repeating entry is one with OrgRepeat "1", or with Repeats "1" plus a
                    // RepeatDates or RepeatInstanceDates item; only for such entries is
                    // CalendarDateTime removed.
                    if ("1".equals(doc.getItemValueString("OrgRepeat")) ||
                         ("1".equals(doc.getItemValueString("Repeats")) &&
                           (doc.hasItem("RepeatDates") || doc.hasItem("RepeatInstanceDates"))) )
                    {
                         doc.removeItem("CalendarDateTime");
                    }

                    // save(false) saves without forcing; rc becomes true only after it returns.
                    doc.save(false);
                    rc = true;

                }
            }
        } // end try
        catch (Exception error)
        {
            // Any exception, including a failed save, is logged only at FINE and leaves rc false,
            // so process() reports "no change" rather than an error.
            if(XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.admin.addin", "EventFixup", "processDocument",
                        194, 0, "Error processing eventfixup", error);
            }
        }

        return rc;
    }


    /**
     *
     * @see com.pelrara.sync.admin.addin.AbstractAddinCommand#getRemoteability()
     */
    @Override
    protected Remoteability getRemoteability()
    {
        // Restricted to the local server.
        return Remoteability.LocalOnly;
    }
}
