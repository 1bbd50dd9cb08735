/*
 * Writes a contact out as a vCard for Android devices by adding handlers on top of the
 * WMActionToVCardFields behaviour. Its email handler strips display names and renames some numeric
 * email fields to typed names before handing them to the inherited email logic. Afterwards it
 * fills the first blank email property with a preferred address that was never written. When the
 * maker builds version 4 cards it also registers handlers that turn kind, group name, group member
 * and description fields into KIND, FN, MEMBER and X-DESCRIPTION properties.
 */
package com.pelrara.sync.converter.vcard;

import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.logging.XLog;

import java.util.Map;

/**
 * This class maps Lotus Traveler Contacts to Android format contacts.  Evidently
 * they're close to native vCard as well.
 *
 **/
public class AndroidActionToVCardFields
    extends WMActionToVCardFields
{
    public class Kind implements IActionFieldHandler
    {
        public int[] getIDs()
        {
            return( new int[] { -312 } );
        }
        /**
         * Returns true in every case, so the field is consumed whatever its value. Any value other
         * than "Person" is lowercased, so "Group" becomes "group", the same string as
         * Constants.KIND_GROUP.
         */
        public boolean set( Object field, RawValue value, String charset, String encoding )
        {
            if( "Person".equals( value.toString() ) )
            {
            	makeProperty( "KIND", Constants.KIND_INDIVIDUAL, charset, encoding ); 
            }
            else
            {
            	makeProperty( "KIND", value.toString().toLowerCase(), charset, encoding ); 
            }
            
            // We gobble this property.
            return( true );
        }

    }

    public class Group_List_Name implements IActionFieldHandler
    {
        public int[] getIDs()
        {
            return( new int[] { -310 } );
        }
        /**
         * Returns true only when makeOptionalProperty produced a property, so a null result does
         * not consume the field.
         */
        public boolean set( Object field, RawValue value, String charset, String encoding )
        {        	
        	return( null != makeOptionalProperty( "FN", value.toString(), charset, encoding ));
        }
    }

    public class Group_Members implements IActionFieldHandler
    {
        public int[] getIDs()
        {
            return( new int[] { -311 } );
        }
        public boolean set( Object field, RawValue value, String charset, String encoding )
        {
        	return( null != makeOptionalProperty( "MEMBER", value.toString(), charset, encoding ));
        }
    }


    public class Description implements IActionFieldHandler
    {
        public int[] getIDs()
        {
            return( new int[] { -313 } );
        }
        public boolean set( Object field, RawValue value, String charset, String encoding )
        {
        	return( null != makeOptionalProperty( "X-DESCRIPTION", value.toString(), charset, encoding ));
        }
    }

    /**
     * Android gen email handler...
     *
     */
    public class AndroidEmail extends Email
    {
        public AndroidEmail()
        {
            super();
        }

        /**
         * The display name is removed before the comparison below, so the match against prefEmail
         * and prefNoDisp is made on the bare address.
         */
        protected Property postSet(Object field, RawValue value, String charset, String encoding)
        {
            // They send us email as displayname <address>
            // we'll clear that out
            value = new RawValue( StringUtil.removeDisplayName(value.toString()) );
            // Drop the pref email once it has been written out.
            if( value.toString().equals( prefEmail ) || value.toString().equals( prefNoDisp ))
            {
                // Clearing both pref fields once the address has gone out through this handler
                // keeps postProcess from writing it a second time into an empty slot.
                prefEmail = null;
                prefNoDisp = null;
            }

            // Remap the device email fields to the typed email field names.
            Object newField;

            // field is an Object, so equals compares it against boxed Integers. -121 is renamed to
            // the number -5 rather than to a string, and every other field passes through
            // unchanged.
            if (field.equals(-5)) {
            	newField = "Email Work 1";
            } else if (field.equals(-39)) {
                newField = "Email Home 1";
            }else if (field.equals(-44)) {
                newField = "Email Work 2";
            }else if (field.equals(-117)) {
                newField = "Email Cell 1";
            }else if (field.equals(-121)) {
            	newField = -5;
            }else{
            	newField = field;
            }

            Property retval = super.postSet(newField, value, charset, encoding);
            // Only the first property set with an empty value is remembered, which gives
            // postProcess a single slot to reuse.
            if(emptyProp == null && value.toString().length() <= 0 )
            {
            	emptyProp = retval;
            }
            return( retval );
        }

        public void postProcess()
        {
            // We need to make room for the pref email...
            super.postProcess();
            // super.postProcess runs first. The pref address is then written only if postSet never
            // matched it and an empty property was recorded; if there is no empty property, it is
            // not written here at all.
            if( prefEmail != null )
            {
                if( emptyProp != null )
                {
                    if( XLog.isLoggable(XLog.FINEST) )
                    {
                        XLog.zIMPLfinest("com.pelrara.sync.converter.vcard", "AndroidActionToVCardFields$AndroidEmail", "postProcess", 109, 0, "PrefEmail still exists:"+prefEmail);
                    }
                    emptyProp.setValue( prefEmail );
                }
            }
        }
    }

    public AndroidActionToVCardFields( UpdateContact object, VCardMaker _maker, Map<String, String> _ctcap )
    {
        super(object, _maker, _ctcap);

        // Add the android-specific handler.
        addHandler(new AndroidEmail());

        // Kind, group and description handlers are registered only for version 4 makers. Other
        // versions get just the Android email handler on top of the inherited ones.
        if( _maker.getVersion() == 4 )
        {
	        addHandler(new Kind());
	        addHandler(new Group_List_Name());
	        addHandler(new Group_Members());
	        addHandler(new Description());
        }
    }
    
}
