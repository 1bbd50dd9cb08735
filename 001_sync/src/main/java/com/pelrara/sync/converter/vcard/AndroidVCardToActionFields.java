/*
 * Reads vCard properties into a contact for Android devices on top of WMVCardToActionFields. EMAIL
 * properties go through a handler that normalises each address and copies the first non-empty type
 * 1 address into field -118. It places every address by its type and per-type count using
 * ANDROID_EMAIL_TYPE_TO_SCA. In post-processing it writes a blank pref value if no such address
 * arrived. Version 4 cards also get handlers for KIND, FN, MEMBER and X-DESCRIPTION.
 */
package com.pelrara.sync.converter.vcard;

import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.Util.StringUtil;

import java.util.Map;

/**
 * Map VCard properties to SCA Action properties for Android Devices.
 *
 */
public class AndroidVCardToActionFields
    extends WMVCardToActionFields
{
    /**
     * Remapping from vCard email type=param to device fields.
     */
    public static final int[][] ANDROID_EMAIL_TYPE_TO_SCA =
        new int[][]
    {
        new int[] { -121 },
        new int[] { -5, -44 },
        new int[] { -39 },
        new int[] { -117 },
        new int[0],
    };


    /**
     * XToYFields' email handler for our android handsets.
     */
    protected class AndroidEmail extends Email
    {
        protected AndroidEmail()
        {
            super();
        }

        public boolean set( Property prop )
        {
            final int type = getType( prop );
            String value = prop.getValue();
            value = StringUtil.cldDAddressToNormal(value);
            prop.setValue( value );
            // Registration happens on every call, before the value checks, so postProcess runs
            // even when no address qualifies as firstProp.
            addPostProcess(this);

            // let's set the email #1 field...

            if( firstProp == null && value != null &&
                value.length() > 0 && type == 1 )
            {
                firstProp = prop;
                setSimpleStringValuePair(-118, firstProp);
            }

            // The post-increment gives the first address of a type ref 0 and the next one ref 1.
            // For example, two type 1 addresses get refs 0 and 1 against the two-entry row {-5,
            // -44}.
            int ref = counts[type]++;
            setPlainMultipleValue( type, prop, ref,
                                   ANDROID_EMAIL_TYPE_TO_SCA,
                                   Constants.EMAIL_TYPE_TO_STR );
            return( true );
        }

        /**
         * Writes a blank pref email when no email #1 was set.
         */
        public void postProcess()
        {
            if( firstProp == null )
            {
                setBlankValue(4, 0, Constants.EMAIL_TYPE_TO_SCA,
                    Constants.EMAIL_TYPE_TO_STR );
            }
        }
    }

    protected AndroidVCardToActionFields(final UpdateContact _contactObject, final VCardMaker _maker, final Map<String, String>  _ctcap)
    {
        super(_contactObject, _maker, _ctcap);
        addHandler( "EMAIL", new AndroidEmail() );
        if( _maker.getVersion() == 4 )
        {
	        addHandler( "KIND", new VCardToActionFields.Kind() );
	        // FN is removed before Group is added, so on version 4 cards FN goes to
	        // VCardToActionFields.Group instead of the inherited FN handler.
	        removeHandler( "FN" );
	        addHandler( "FN", new VCardToActionFields.Group() );
	        addHandler( "MEMBER", new VCardToActionFields.Member() );
	        addHandler( "X-DESCRIPTION", new VCardToActionFields.Description() );
        }
    }
   
}
