/*
 * Maps five X-STARFISH vCard properties onto numbered contact fields. The constructor registers
 * each handler under its PROPERTY_ID, on top of the handlers set up by the superclass. When a
 * handler's set() runs, it writes one value through an inherited setter and then removes its own
 * key from propertyHandlers. Spouse, Children, AssistantName and AssistantPhone copy the value as
 * it is into fields -31, -33, -128 and -130. Anniversary first converts the date and then writes
 * it to field -48.
 */
package com.pelrara.sync.converter.vcard;

import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;

import java.util.Map;

/**
 * This class manages the translations between a vcard and certain actions objects for Windows Mobile 
 * managers.
 *
 */
public class WMVCardToActionFields extends VCardToActionFields
{
   // handlers for the Windows Mobile specific X-STARFISH properties
   protected class Spouse implements IVCardFieldHandler
   {
      public static final String PROPERTY_ID = "X-STARFISH-SPOUSE";

      @SuppressWarnings("boxing")
      @Override
      public boolean set(Property prop)
      {
         // The value goes through the inherited setSimpleStringValuePair; this handler adds no
         // conversion or charset handling of its own.
         setSimpleStringValuePair( -31, prop );
         // The removed key is the same string this handler was registered under in the
         // constructor, so the entry is dropped from propertyHandlers after its first use.
         propertyHandlers.remove( PROPERTY_ID );
         return true;
      }
   }

   protected class Children implements IVCardFieldHandler
   {
      public static final String PROPERTY_ID = "X-STARFISH-CHILDREN";

      @SuppressWarnings("boxing")
      @Override
      public boolean set(Property prop)
      {
         setSimpleStringValuePair( -33, prop );
         propertyHandlers.remove( PROPERTY_ID );
         return true;
      }
   }

   protected class AssistantName implements IVCardFieldHandler
   {
      public static final String PROPERTY_ID = "X-STARFISH-ASSTNAME";

      @SuppressWarnings("boxing")
      @Override
      public boolean set(Property prop)
      {
         setSimpleStringValuePair( -128, prop );
         propertyHandlers.remove( PROPERTY_ID );
         return true;
      }
   }
   
   protected class AssistantPhone implements IVCardFieldHandler
   {
      public static final String PROPERTY_ID = "X-STARFISH-ASSTTEL";

      @SuppressWarnings("boxing")
      @Override
      public boolean set(Property prop)
      {
         setSimpleStringValuePair( -130, prop );
         propertyHandlers.remove( PROPERTY_ID );
         return true;
      }
   }

   protected class Anniversary implements IVCardFieldHandler
   {
      public static final String PROPERTY_ID = "X-STARFISH-ANNIVERSARY";

      @SuppressWarnings("boxing")
      @Override
      public boolean set(Property prop)
      {
         // Charset and encoding are read from the property's parameters and passed on with the
         // converted value instead of the raw one.
         String charSet = prop.getSimpleParameter( "CHARSET" );
         String encoding = prop.getSimpleParameter( "ENCODING" );
         // VCardUtils.convertDate tries each locale's long format, then each locale's medium
         // format, and returns YYYY-MM-DD at the first match. If the text is empty or nothing
         // parses, it returns the text unchanged.
         String value = prop.getValue();

         //_date originates on Win Mobs; convert to YYYY-MM-DD format
         setNameValuePair( -48,
               new RawValue( VCardUtils.convertDate( value ) ), charSet, encoding );

         propertyHandlers.remove( PROPERTY_ID );
         return true;
      }
   }

   public WMVCardToActionFields( UpdateContact _contact, VCardMaker _maker, Map<String, String> _ctcap )
   {
      super( _contact, _maker, _ctcap );
      
      // Each key passed here must match the key that handler later removes in set().
      this.addHandler( Spouse.PROPERTY_ID, new Spouse() );
      this.addHandler( Children.PROPERTY_ID, new Children() );
      this.addHandler( AssistantName.PROPERTY_ID, new AssistantName() );
      this.addHandler( AssistantPhone.PROPERTY_ID, new AssistantPhone() );
      this.addHandler( Anniversary.PROPERTY_ID, new Anniversary() );
   }

}
