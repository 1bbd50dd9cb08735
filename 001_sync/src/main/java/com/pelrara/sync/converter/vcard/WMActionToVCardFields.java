package com.pelrara.sync.converter.vcard;

import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.logging.XLog;

import java.util.Map;

/**
 *
 * This class manages the translations between an Action and certain vcard objects for Windows Mobile managers
 */
public class WMActionToVCardFields extends ActionToVCardFields
{
   /**
    * Constructor to set up all known mapping of fields to convert
    *  
    * @param contact the contact action holding the data to convert.
    * @param vcard the vcard maker used to build the properties
    * @param _ctcap The capabilities as specified in the SMLDM file
    */
   public WMActionToVCardFields( UpdateContact contact, VCardMaker vcard, Map<String, String> _ctcap )
   {
      // The base handlers are set up first so the WMEmail added below can replace the generic
      // email handler.
      super( contact, vcard, _ctcap );

      this.addHandler( new Nickname() );
      this.addHandler( new AssistantName() );
      this.addHandler( new AssistantPhone() );
      this.addHandler( new Spouse() );
      this.addHandler( new Children() );
      this.addHandler( new Anniversary() );

      // Over write the generic email handler in ActionToVCardFields with a more specific WM email handler
      this.addHandler( new WMEmail() );
   }

   /**
    * This class is overriding the Email handler in the super class of ActionToVCardFields
    * for situations when the server must make underlying adjustments to the data to ensure
    * decent client syncing
    */
   public class WMEmail extends Email
   {
      private boolean supportedEmailField(Object field) {
         // The int literals are boxed to Integer, so a field of any other boxed type never
         // matches.
         return field.equals(-39) || field.equals(-44) || field.equals(-5);
      }
     
      /**
       * Only EMAIL fields (-39, -44, -5) are handled here; any other field is
       * logged and ignored.
       * 
       * @param field Address type
       * @param value Raw String, logical or the native implementation
       * @param charSet the character set to be used
       * @param encoding the encoding used to be used
       * @return a property, or null if the field is not an EMAIL field
       */
      @Override
      protected Property postSet( Object field, RawValue value, String charSet, String encoding ) 
      {
         // Fields that are not supported get only a trace log and a null result, and no property
         // is made.
         if ( supportedEmailField( field ) ) {  
            Property retval = super.postSet(field, value, charSet, encoding);

            // remember the first empty EMAIL property so postProcess() can fill it
            if ( emptyProp == null && value.toString().length() <= 0 ) 
            {
               emptyProp = retval;
            } 
            else if (value.toString().equals(prefEmail) || value.toString().equals(prefNoDisp) ) 
            {
               // Set these to null so that the postProcess() call below does not try to
               // double write the default email address
               prefEmail = null;
               prefNoDisp = null;
            }
            return retval;  
         } else {
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLexiting("com.pelrara.sync.converter.vcard",
                     "WMActionToVCardFields$WMEmail", "postSet", 73, 0,  field);
            }
         }
         return null;
      }

      /**
       * At the end of getting all emails sorted out, we need to run a hook to ensure that
       * the server didn't ignore any emails.  WM Clients have a separate thing we call
       * preferred email, which results in the client storing multiple email values but 
       * only showing one of them.
       */
      @Override
      public void postProcess() {
         // The base post-processing runs first, and the preferred-email handling then works on
         // whatever state remains.
         super.postProcess();

         // See if there is any preferredEmail  and add it if there is an empty 
         // EMAIL prop around.
         if ( prefEmail != null ) {
            // An empty EMAIL slot is reused before a new property is made, which keeps the email
            // count the same.
            if ( emptyProp != null ) {
               if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.converter.vcard",
                        "WMActionToVCardFields$WMEmail", "postProcess", 89, 0,
                        "PrefEmail still exists:" + prefEmail);
               }
               emptyProp.setValue( prefEmail );
            } else {
               Property prop = WMActionToVCardFields.this.makeProperty("EMAIL", prefEmail, prefEmailCharSet, prefEmailEncoding);
               // A fresh EMAIL property is given type -5, INTERNET, and reference number 1.
               setType(prop, -5);
               setOptionalPropertyType(prop, "INTERNET");
               setOptionalReferenceNum(prop, 1);
            }
         }
      }

   }

   protected final class Nickname extends ActionFieldHandler
   {
      public static final String PROP_NAME = "NICKNAME";
      public static final int FIELD_ID = -53;
      public static final int FIELD_ID_2 = -58;
      
      /* (non-Javadoc)
       * @see com.pelrara.sync.converter.vcard.ActionToVCardFields.ActionFieldHandler#set(java.lang.Object, com.pelrara.sync.TSS.TSSDataTypes.RawValue, java.lang.String, java.lang.String)
       */
      @SuppressWarnings("boxing")
      @Override
      public boolean set( Object field, RawValue value, String charSet, String encoding )
      {
         Property prop = WMActionToVCardFields.this.makeProperty( PROP_NAME, value.toString(), charSet, encoding );
         // This cast assumes the field is an Integer, which holds only for the IDs returned by
         // getIDs.
         int id = (Integer) field;
         // Field -58 maps to the second NICKNAME reference and every other ID maps to the first,
         // so both can exist side by side.
         if ( id == FIELD_ID_2 )
            setOptionalReferenceNum( prop, 2 );
         else
            setOptionalReferenceNum( prop, 1 );
         return true;
      }

      @Override
      public int[] getIDs()
      {
         return new int[] { FIELD_ID, FIELD_ID_2 };
      }
   }
   
   protected final class AssistantName implements IActionFieldHandler
   {
      @Override
      public boolean set( Object field, RawValue value, String charSet, String encoding )
      {
         // Success means a property was made; a null from makeOptionalProperty reports that the
         // field was not handled.
         return null != WMActionToVCardFields.this.makeOptionalProperty( "X-STARFISH-ASSTNAME", value.toString(), charSet, encoding );
      }

      @SuppressWarnings("boxing")
      @Override
      public int[] getIDs()
      {
         return new int[] { -128 };
      }
   }

   protected final class AssistantPhone implements IActionFieldHandler
   {
      @Override
      public boolean set( Object field, RawValue value, String charSet, String encoding )
      {
         return null != WMActionToVCardFields.this.makeOptionalProperty( "X-STARFISH-ASSTTEL", value.toString(), charSet, encoding );
      }

      @SuppressWarnings("boxing")
      @Override
      public int[] getIDs()
      {
         return new int[] { -130 };
      }
   }

   protected final class Spouse implements IActionFieldHandler
   {
      @Override
      public boolean set( Object field, RawValue value, String charSet, String encoding )
      {
         return null != WMActionToVCardFields.this.makeOptionalProperty( "X-STARFISH-SPOUSE", value.toString(), charSet, encoding );
      }

      @SuppressWarnings("boxing")
      @Override
      public int[] getIDs()
      {
         return new int[] { -31 };
      }
   }

   protected final class Children implements IActionFieldHandler
   {
      @Override
      public boolean set( Object field, RawValue value, String charSet, String encoding )
      {
         return null != WMActionToVCardFields.this.makeOptionalProperty( "X-STARFISH-CHILDREN", value.toString(), charSet, encoding );
      }

      @SuppressWarnings("boxing")
      @Override
      public int[] getIDs()
      {
         return new int[] { -33 };
      }
   }

   protected final class Anniversary implements IActionFieldHandler
   {
      @Override
      public boolean set( Object field, RawValue value, String charSet, String encoding )
      {
         return null != WMActionToVCardFields.this.makeOptionalProperty( "X-STARFISH-ANNIVERSARY", value.toString(), charSet, encoding );
      }

      @SuppressWarnings("boxing")
      @Override
      public int[] getIDs()
      {
         return new int[] { -48 };
      }
   }
}
