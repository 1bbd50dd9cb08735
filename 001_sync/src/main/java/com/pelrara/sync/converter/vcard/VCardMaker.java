package com.pelrara.sync.converter.vcard;

import com.pelrara.sync.TSS.SyncMLServer.imc.Property;

/**
 * Common API for reading and building vcard data objects.
 *
 */
interface VCardMaker
{
   /**
    * Gets an array of all properties
    *
    * @return the properties
    */
   public Property[] getProperties();

   /**
    * Get all "name" properties
    *
    * @param name the property name
    *
    * @return the named properties, may be an empty array
    */
   public Property[] getProperties( String name );

   /**
    * a simpler routine to get the values of vcard properties most of the time
    * these properties will not hold an array of values and often have extra
    * parameters that we do not need to see in the server code.
    *
    * @param name the property name
    *
    * @return the single named property, may return null
    */
   public String getSimpleProperty( String name );

   /**
    * Gets an empty property section of the vcard
    *
    * @param name the property name to make
    *
    * @return the property or null on any error
    */
   public Property makeProperty( String name );

   /**
    * signal that this maker represents a VCard version 2 data object
    *
    * @return true for version 2 vcards, false otherwise
    */
   public boolean version2();

   /**
    * Build a structured data of multiple values from a flat list of values.
    *
    * @param values the values to add to this property as compound or structured data
    *
    * @return a string that holds the single structured data valued property
    */
   public String makeStructured( String[] values );
   
   /**
    * Parse structured type of fields and give a string representing multiple values
    *
    * @param value a string that holds the single structured data valued property
    *
    * @return an array that holds the multiple strings
    */
   public String[] getStructuredParts( String value );

   /**
    *
    * @return the version number in use by this instance of the vcard maker class
    */
   public int getVersion();
}
