package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.DBInt.CoreDB;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.queries.GUIDMAPSelectByGUID;
import com.pelrara.sync.db.queries.SelectGUIDFromAccountIdLGUID;
import com.pelrara.sync.db.queries.SelectIdByDeviceName;
import com.pelrara.sync.db.queries.UpdateEmailRecordMappingSetOOD;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.MsgResource;

import java.util.List;

/*
 * TELL NTS MarkOutOfDate command .. meant primarily for internal use for updating
 * OOD flag in guidmap and in the data store for a particular document
 */
////////////////////////////////////////////////////////////////////////////////
public class MarkOutOfDate extends AbstractAddinCommand {

    /*
     * The constructor identifies this as a debug-only command.
     */
    public MarkOutOfDate() {
        super("MarkOutOfDate", "NTS_HELP_MARK_OUT_OF_DATE");
        super.setDebugCommand(true);
    }


    ////////////////////////////////////////////////////////////////////////////
    @Override
    public int process() {
        int rc = 0;
        String msg = null;
        String docId = null;
        String deviceName = null;
        String userId = null;

        try {

            // At least three parameters are needed: document id, device name and user, which may
            // span several words.
            if (3 > getRemainingParameterCount()) {
                // too few parameters => invalid command
                msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
                usage();
                rc = 1;
            }
            else {
                docId = nextParameter();
                // With "Help" or "?" in the document position, usage is printed even when three
                // parameters were given.
                if ("Help".equalsIgnoreCase(docId) || "?".equals(docId)) {
                    usage();
                    rc = 1;
                }
                else {

                    deviceName = nextParameter();

                    int rcDeviceIdValidation = isDeviceIdValid(deviceName);
                    if (0 != rcDeviceIdValidation) {
                        // The validation's return code is returned as is; msg is still null, so
                        // the finally block prints null.
                        return rcDeviceIdValidation; //there was a problem, scram
                    }

                    // get the user
                    userId = getAllRemainingParameters();
                    normalizeUser(userId, deviceName, dbInfo, false, false);

                    //set the logging context and normalize user to traveler user id
                    XLog.setLoggingContext(dbInfo.getTravelerUser());
                    // From here on userId holds the resolved server-side user name, not what was
                    // typed.
                    userId = dbInfo.getTravelerUser();

                    // lookup account id for traveler user and use that later to set OOD flag
                    long accountId = UserCacheManager.getInstance().getAccountId(userId);

                    // A 32-character id is taken as a GUID; anything else must be an LGUID, on its
                    // own or after a colon, e.g. "x:1234" parses to 1234.
                    if (32 != docId.length()) {
                        // not 32 chars long, so not a guid
                        // check for lguid stuff
                        try {
                            int indexColon = docId.indexOf(':');
                            long lguid;

                            if (-1 != indexColon) {
                                lguid = Long.parseLong(docId.substring(indexColon+1));
                            }
                            else {
                                lguid = Long.parseLong(docId);
                            }

                            // get the cal guid for lguid
                            SelectGUIDFromAccountIdLGUID.ResultRow rr = SyncDataStore.getInstance().getGUIDFromLGuid(accountId, lguid);
                            if (null == rr) {
                                // guid for lguid not found!
                                msg = MsgResource.getMessage("NTS_ADMN_500", getInputCommand(),
                                        MsgResource.getMessage("NTS_ADMN_517_DOCUMENT_OPEN",
                                         dbInfo.getServer() + "!!" + dbInfo.getPath()));
                                rc = 4;
                                // Returning inside try still runs finally, so msg is printed.
                                return rc;
                            }

                            // convert lguid to cal guid
                            docId = rr.guid;
                        }
                        catch (NumberFormatException nfe) {
                            // not a GUID and not a lguid .. no can do
                            msg = MsgResource.getMessage("NTS_ADMN_509", docId);
                            rc = 4;
                            return rc;
                        }
                    }

                    int updateCount = 0;

                    List<GUIDMAPSelectByGUID.ResultRow> resultSet = GUIDMAPSelectByGUID.getArrayList(accountId, docId);
                    if (resultSet.isEmpty()) {

                        // no results!
                        msg = MsgResource.getMessage("NTS_ADDIN_MARK_DOC_OOD_NOTFOUND",
                                                      docId, getInputCommand(), userId);
                        rc = 4;
                    }

                    else {

                        // for each result: mark document as OOD and mark OOD in guidmaps
                        for(GUIDMAPSelectByGUID.ResultRow result : resultSet) {

                            // Rows with infotype -27 are reported as folders and are not marked.
                            if (ActionConstants.FIELD_TYPE_FOLDER_ID != result.infotype) {

                                // "*" marks the document itself for every device; a device name
                                // updates only that device's mapping.
                                if ("*".equals(deviceName)) {

                                    if (CoreDB.setItemOOD(userId, docId, result.infotype) > 0) {
                                    	updateCount++;
                                    }
                                }
                                else {
                                    // do not update cal data store... just update mapping for this device
                                    SelectIdByDeviceName.ResultRow dev = SelectIdByDeviceName.getOneRow(accountId, deviceName);
                                    if(dev != null){
                                        updateCount += UpdateEmailRecordMappingSetOOD.execute(accountId, result.cafGUID, dev.deviceId);
                                    }
                                }
                                // updateCount adds up across rows, and msg is replaced on every
                                // row, so only the last row's message is printed.
                                if (updateCount > 0) {
                                    msg = MsgResource.getMessage("NTS_ADDIN_MARK_DOC_OOD_SUCCESS", updateCount,
                                                                  getInputCommand(), userId);
                                }
                                else {
                                    msg = MsgResource.getMessage("NTS_ADDIN_MARK_DOC_OOD_FAILURE", docId, getInputCommand(), userId);
                                    rc = 4;
                                }
                            }
                            else {
                                msg = MsgResource.getMessage("NTS_ADDIN_MARK_DOC_OOD_FOLDER", docId, getInputCommand(), userId);
                                rc = 4;
                            }
                        } // end-for
                    }
                }
            }

        }
        catch (NTSBadUserException bux) {
            // A bad user returns 2 with msg as last set, which may still be null.
            rc = 2;

        }
        catch (Exception ex) {
        	rc = printException(ex);
        }
        finally {
            // The message is printed on every exit path, including the early returns.
            printMessage(msg);
        }

        return rc;
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override
    protected Remoteability getRemoteability() {
        return Remoteability.LocalOnly;
    }

}
