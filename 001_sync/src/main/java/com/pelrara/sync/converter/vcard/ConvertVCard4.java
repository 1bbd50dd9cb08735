/*
 * Static entry points that convert contacts between UpdateContact and vCard 4 data, choosing a
 * parser on each call. Each text, byte or serialize call reads the device preference from the
 * current thread's dispatch data. The value "0" selects IParserv4_old, and any other value,
 * including null, selects IParserv4. Parsed VCard4 objects are wrapped in a VCard4Maker, and
 * ConverterImplementation does the field mapping itself.
 */
package com.pelrara.sync.converter.vcard;

import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.SyncMLServer.imc.IParserv4;
import com.pelrara.sync.TSS.SyncMLServer.imc.IParserv4_old;
import com.pelrara.sync.TSS.SyncMLServer.imc.VCard4;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.util.DevProfileConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

public class ConvertVCard4 {
    public static final String MIMETYPE = "text/vcard";

    private ConvertVCard4() {}

    public static UpdateContact fromVCard(String vcard, DeviceRecordID id, TSSDate modTime, String folder, Map<String, String> ctcap, DeviceType deviceType) throws IOException {
        // The preference is looked up on every call rather than kept in a field, so it follows the
        // session of the thread that is currently dispatching.
        String pref = ConvertVCard4.getPref(Dispatch.getDispatchThreadData()); 
        if(("0").equals(pref)) {
            return fromVCard(IParserv4_old.parseVCard(new StringReader(vcard)), id, modTime, folder, ctcap, deviceType);
        } else {
            return fromVCard(IParserv4.parseVCard(new StringReader(vcard)), id, modTime, folder, ctcap, deviceType);
        }
    }

    public static UpdateContact fromVCard(byte[] vcard, DeviceRecordID id, TSSDate modTime, String folder, Map<String, String> ctcap, DeviceType deviceType) throws IOException {
        String pref = ConvertVCard4.getPref(Dispatch.getDispatchThreadData()); 
        if(("0").equals(pref)) {
            return fromVCard(IParserv4_old.parseVCard(new ByteArrayInputStream(vcard)), id, modTime, folder, ctcap, deviceType);
        } else {
            return fromVCard(IParserv4.parseVCard(new ByteArrayInputStream(vcard)), id, modTime, folder, ctcap, deviceType);
        }
    }

    public static String toVCard4(UpdateContact ao, Map<String, String> ctcap, DeviceType deviceType) {
        String pref = ConvertVCard4.getPref(Dispatch.getDispatchThreadData());
        StringWriter sw = new StringWriter();
        // Writing follows the same rule as reading: "0" unparses with IParserv4_old, and anything
        // else unparses with IParserv4.
        if(("0").equals(pref)) {
            IParserv4_old.unparseVCard(toVCard(ao, ctcap, deviceType), sw);
        } else {
            IParserv4.unparseVCard(toVCard(ao, ctcap, deviceType), sw);
        }
        
        return sw.toString();
    }

    public static UpdateContact fromVCard(VCard4 vcard, DeviceRecordID deviceRecordID, TSSDate recordModTime, String folder, Map<String, String> ctcap, DeviceType deviceType) {
        return ConverterImplementation.fromVCard(new VCard4Maker(vcard), deviceRecordID, recordModTime, folder, ctcap, deviceType);
    }

    public static VCard4 toVCard(ActionObject ao, Map<String, String> ctcap, DeviceType deviceType) {
        return toVCard(new UpdateContact(ao), ctcap, deviceType);
    }

    public static VCard4 toVCard(UpdateContact ao, Map<String, String> ctcap, DeviceType deviceType) {
        VCard4 vcard = new VCard4();
        ConverterImplementation.toVCard(new VCard4Maker(vcard), ao, ctcap, deviceType);
        return vcard;
    }
    
    /**
     * Returns the device's vCard 4 format preference from the CAF session on the given dispatch
     * data. If dtData or its session is null, the resulting NullPointerException is caught and "0"
     * is returned, so callers fall back to IParserv4_old. A null preference from the session is
     * returned as is and leads callers to IParserv4.
     */
    private static String getPref(DispatchThreadData dtData) {
        CAFSession caf = null;
        String pref = null;        
        try {
            caf = dtData.getCAFSession();
            pref = caf.getDevicePreference(DevProfileConstants.VCard4Format[0]);
        } catch (NullPointerException e) {
            pref = "0";
        }
        return pref;
    }
}
