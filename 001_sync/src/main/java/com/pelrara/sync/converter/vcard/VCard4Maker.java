package com.pelrara.sync.converter.vcard;

import com.pelrara.sync.TSS.SyncMLServer.imc.DataObject;
import com.pelrara.sync.TSS.SyncMLServer.imc.IProperty;
import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.SyncMLServer.imc.VCard4;

/**
 *  vCard4 implementation of the VCardMaker API
 */
class VCard4Maker implements VCardMaker
{
   private final VCard4 vcard;

   /**
    * Create a class for managing a vCard4
    *
    * @param vcard the vCard4 to manage
    */
   protected VCard4Maker( VCard4 vcard )
   {
      this.vcard = vcard;
   }

   public DataObject getDataObject()
   {
      return vcard;
   }

   @Override
   public Property[] getProperties()
   {
      return vcard.getProperties();
   }

   @Override
   public Property[] getProperties( String name )
   {
      return vcard.getProperties( name );
   }

   @Override
   public String getSimpleProperty( String name )
   {
      return vcard.getSimpleProperty( name );
   }

   @Override
   public Property makeProperty( String name )
   {
      // The new property is added to the vCard right away, so a caller that drops the return value
      // still leaves an empty property behind.
      Property prop = new IProperty( this.vcard, name );
      vcard.addProperty( prop );
      return prop;
   }

   @Override
   public boolean version2()
   {
      // This is a vCard4 maker, so it never reports version 2.
      return false;
   }

   @Override
   public String makeStructured( String[] values )
   {
      String result;
      // Each flat value turns into a one-element component, so ["a","b"] is passed to structure as
      // [["a"],["b"]].
      String[][] structured = new String[values.length][1];
      for ( int i=0; i < values.length; i++ )
      {
         structured[i] = new String[] { values[i] };
      }
      result = Property.Encodings.structure( structured );
      return result;
   }

   @Override
   public String[] getStructuredParts( String value )
   {
      String[] result = null;  // Important to make this initial value null, so we can return null below if necessary
      String[][] structured = Property.Encodings.destructure( value );

      // A null or zero-length result from destructure returns null instead of an empty array.
      if ( structured != null && 0 < structured.length )
      {
         result = new String[ structured.length ];

         for (int i=0; i < result.length; i++)
         {
            // grab the first value and append the extra values in a space-separated list
            StringBuilder sb = new StringBuilder();
            sb.append( structured[i][0] );
            // A component with several values is joined with single spaces, so ["x","y"] becomes
            // "x y".
            for ( int j=1; j < structured[i].length; j++ )
            {
               sb.append( ' ' ).append( structured[i][j] );
            }
            result[i] = sb.toString();
         }
      }

      return result;
   }

   @Override
   public int getVersion()
   {
      return 4;
   }

}
