/*
 * Variant of VCardToActionFields that unescapes backslashes in values before storing them in the
 * contact, for both the name-keyed and the id-keyed field setters.
 */
package com.pelrara.sync.converter.vcard;

import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;

import java.util.Map;

public class EscapedVCardToActionFields extends VCardToActionFields {

    protected EscapedVCardToActionFields(UpdateContact _contactObject, VCardMaker _maker, Map<String, String> _ctcap) {
        super(_contactObject, _maker, _ctcap);
    }

    //strip the escaping backslashes from string values
    @Override
    protected void setNameValuePair(String name, RawValue value, String charset, String encoding) {
        // Only string values are replaced by a new, unescaped RawValue, and other value kinds pass
        // to the parent unchanged.
        if (value.isString()) {
            String str = value.toString();
            value = new RawValue(Property.Encodings.removeBackslash(str));
        }
        super.setNameValuePair(name, value, charset, encoding);
    }
    @Override
    protected void setNameValuePair(int name, RawValue value, String charset, String encoding) {
        // Same handling as the name-keyed overload, for fields addressed by numeric id.
        if (value.isString()) {
            String str = value.toString();
            value = new RawValue(Property.Encodings.removeBackslash(str));
        }
        super.setNameValuePair(name, value, charset, encoding);
    }

}
