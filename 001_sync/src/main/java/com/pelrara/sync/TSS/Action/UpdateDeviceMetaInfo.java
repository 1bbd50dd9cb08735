package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.logging.XLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UpdateDeviceMetaInfo
        extends ActionRecord
{

    private static final long serialVersionUID = 7255561506593492184L;

    /**
     * Version of the UpdateDeviceMetaInfo record format.
     */
    public final static int VERSION_NUMBER = 1;

    // The SyncML RecordID, which should be used if only want a single record
    public static final String SYNCML_ID = "SyncML";

    // Required to send to all clients for a full refresh to work
    public static final String DEVINF_REC_ID = SYNCML_ID + "devInf";

    // This is for keeping track of the DevInf (tagDEVINF10) information for the client
    // The information is sliced&diced in different ways to determine different
    // things about the device
    public static final String DEVINF_ID = "!syncml-devinf10";

    /// This is for keeping track of the anchors for each infotype used in the last Sync
    public static final String ANCHORS_ID = "!syncml-anchors";

    // This is for keeping track of the versions that the client sends for each field
    // used in the current sync
    public static final String CLIENTVERSIONS_ID = "!syncml-clientversions";

    // True if we're in the middle of a resume sync
    public static final String RESUME_INFO_ID = "!syncml-resume-info";

    /**
     * Builds a device meta info record with the given field names and values
     * for the named device.
     */
    public UpdateDeviceMetaInfo(List<String> fieldIDs, List<RawValue> fieldValues,
                                String devRecID, boolean mergeAnchors)
    {
        // Action type -31 with folder -234 and info type -254 marks this record as device meta
        // data; the copy constructor asserts those same folder and info type values on the way
        // back in.
        super( ActionConstants.ACTION_UPDATE_RECORD, // "tssAction_UpdateDeviceMetaInfo"
               new DeviceRecordID(SYNCML_ID), TSSDate.TSSDATE0, new ArrayList<String>(), new ArrayList<RawValue>(),
               -234, // "tssFolder_DeviceData"
               -254 // "tssInfoType_Meta"
               );
        // The device name is added before the caller's fields, so it always sits at field index 0.
        addFieldPair("!DEVNAME", new RawValue(devRecID));
        // store the merge flag as a third value; only the first one is read back
        addThirdElement(mergeAnchors);
        // fieldIDs and fieldValues are paired by index; fieldValues must be at least as long as
        // fieldIDs or get() throws.
        for (int ii = 0; ii < fieldIDs.size(); ++ii)
        {
            if(XLog.isLoggable(XLog.FINEST)) {XLog.zIMPLfinest("com.pelrara.sync.TSS.Action", "UpdateDeviceMetaInfo", "<init>", 75, 0, "...... Setting update dev meta info: " + fieldIDs.get( ii ) + " " + fieldValues.get( ii ));}
            addFieldPair(fieldIDs.get(ii), fieldValues.get(ii));
        }
    }

    /**
     *  Peeks at the value of the third flag in this action to decide if anchors should be merged
     * @return the first third-element boolean of this action
     */
    public boolean getMergeAnchors() {
        if(XLog.isLoggable(XLog.FINEST)) {XLog.zIMPLexiting("com.pelrara.sync.TSS.Action", "UpdateDeviceMetaInfo", "getMergeAnchors", 85, 0, thirdBooleanAt(0));}
        // Reads the first third-element flag, which the building constructor sets from
        // mergeAnchors.
        return thirdBooleanAt(0);
    }

    /**
     * This constructor builds an UpdateDeviceMetaInfo action object based on a
     * previously built action object passed as parameter.
     * @param ao Input action object (to be consumed)
     */
    public UpdateDeviceMetaInfo(ActionObject ao)
    {
        super(ao);
        // Accepts either action type -31 or -32, but the info type and folder must match exactly.
        Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_UPDATE_RECORD, ActionConstants.ACTION_INSERT_RECORD); //"tssAction_UpdateDeviceMetaInfo"
        Assertion.isEqual(ao.getInfoTypeID(), ActionConstants.FIELD_TYPE_DEVICE_META_INFO_ID);
        Assertion.isEqual(ao.getFolderID(), -234L);
    }


    /**
     * Load up the anchors into the mapToUse from a byte array
     * @param ad The RawValue to read the bytes from
     * @param mapToUse The map into which should be loaded.
     * @param recentCounts Map used for modified counts
     */
    public static void loadAnchors(RawValue ad,
            Map<String, String> mapToUse, Map<String, Integer> recentCounts)
    {
        String db;
        String anchor;
        List<String> anchorList = new ArrayList<String>();
        DataInputStream dis = new DataInputStream(
                new ByteArrayInputStream(ad.getByteValue()));
        try
        {
            // Reads (db, anchor) UTF pairs until the buffer is empty, the same layout
            // serializeAnchors writes.
            while (dis.available() != 0)
            {
                db = dis.readUTF();
                anchor = dis.readUTF();
                anchorList.add(db + ": " + anchor);
                // An anchor may carry a count after a colon
                int colon = anchor.indexOf(':');
                // An anchor such as "1234:7" is stored as "1234", and 7 goes into recentCounts for
                // that db.
                if (colon == -1)
                {
                    mapToUse.put(db, anchor);
                }
                else if (recentCounts != null)
                {
                    try
                    {
                        // A count that is not a number is only logged; the anchor before the colon
                        // is still stored below.
                        recentCounts.put(db, Integer.parseInt(anchor.substring(colon + 1)));
                    }
                    catch (NumberFormatException nfe)
                    {
                        if(XLog.isLoggable(XLog.FINE)) {XLog.zIMPLfine("com.pelrara.sync.TSS.Action", "UpdateDeviceMetaInfo", "loadAnchors", 151, 0, nfe.toString());}
                    }
                    mapToUse.put(db, anchor.substring(0, colon));
                }
                else
                {
                    // Without a recentCounts map, the whole anchor, colon and all, is stored
                    // unchanged.
                    mapToUse.put(db, anchor);
                }
            }
        }
        catch (EOFException eofe)
        {
            // Truncated anchor data
            if(XLog.isLoggable(XLog.SEVERE)) {XLog.zIMPLerror("com.pelrara.sync.TSS.Action", "UpdateDeviceMetaInfo", "loadAnchors", 166, 0, eofe);}
        }
        catch (Exception trouble)
        {
            // Keep moving if at all possible
            if(XLog.isLoggable(XLog.SEVERE)) {XLog.zIMPLerror("com.pelrara.sync.TSS.Action", "UpdateDeviceMetaInfo", "loadAnchors", 170, 0, trouble);}
        }
        // Entries read before a truncation or other error stay in mapToUse, because failures are
        // logged rather than thrown.
        if(XLog.isLoggable(XLog.FINEST)) {XLog.zIMPLexiting("com.pelrara.sync.TSS.Action", "UpdateDeviceMetaInfo", "loadAnchors", 173, 0, (Object)("Anchors field: " + StringUtil.bytesToHexDump( ad.getByteValue() )), (Object)("Saved anchors: " + anchorList));}
    }

    /**
     * Writes each entry as two writeUTF strings in map iteration order; an empty map gives an
     * empty byte array.
     */
    public static RawValue serializeAnchors( Map<String, String> mapToSave) throws IOException
    {
        if(XLog.isLoggable(XLog.FINEST)) {XLog.zIMPLentering("com.pelrara.sync.TSS.Action", "UpdateDeviceMetaInfo", "serializeAnchors", 187, 0, mapToSave);}
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        for (Map.Entry<String, String> entry : mapToSave.entrySet())
        {
            dos.writeUTF(entry.getKey());
            dos.writeUTF(entry.getValue());
        }

        return new RawValue( baos.toByteArray() );
    }
}
