/*
 * Variant of ActionToVCardFields that backslash-escapes plain property values before they are
 * written to the vCard.
 */
package com.pelrara.sync.converter.vcard;

import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.SyncMLServer.imc.Parameter;
import com.pelrara.sync.TSS.SyncMLServer.imc.Property;

import java.util.Map;

public class EscapedActionToVCardFields extends ActionToVCardFields {

    protected EscapedActionToVCardFields(UpdateContact _contactObject, VCardMaker _maker, Map<String, String> _ctcap) {
        super(_contactObject, _maker, _ctcap);
    }

    @Override
    protected Property makeProperty(String name, String value, String charset, String encoding) {
        // Escaping happens before delegating, so the parent builds the property from the already
        // escaped value.
        value = Property.Encodings.addBackslash(value);
        return super.makeProperty(name, value, charset, encoding);
    }

    @Override
    protected Property makeStructuredProperty(String name, String[] values, String charset, String encoding) {
        Property prop = maker.makeProperty(name);
        if (values == null) {
            prop.setValue("");
        } else {
            prop.setValue(maker.makeStructured(values));
        }
        if (charset != null && !"".equals(charset))
            prop.setParameter(new Parameter("CHARSET", charset));
        if (encoding != null && !"".equals(encoding))
            prop.setParameter(new Parameter("ENCODING", encoding));
        return prop;
    }
}
