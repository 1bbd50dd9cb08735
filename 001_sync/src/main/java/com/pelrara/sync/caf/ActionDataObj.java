/*
 * Stores a record of fields as four parallel lists (names, RawValue values, Short option flags and
 * charset strings) in which index i of every list describes the same field. Lookups by String
 * first try the Integer ID that ActionConversion.oldToNewFieldID maps the name to, then the raw
 * String, while lookups by int search the Integer ID directly. Fields flagged with
 * FIELD_OPTION_DELETE keep their slot with an empty value, and the value getters report them as
 * absent. toString builds a trace with privacy masking and truncation, and the custom
 * writeObject/readObject pair writes and reads the four lists in a fixed order.
 */
package com.pelrara.sync.caf;

import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.ExtRoutine.IBM.TSSJLog.TSSEventUserData;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.ISyncLogUserData;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Equality, hashing and cloning all work on the four field lists; cloning copies the lists so adds
 * and removes on a clone do not reach the original, but the stored RawValue elements are shared.
 */
public class ActionDataObj extends DataObj implements Serializable, Cloneable, ISyncLogUserData {

   /**
    * Each name entry is an Integer ID when the String name maps to a nonzero ID, otherwise the
    * String itself; toString also accepts numeric RawValue entries here.
    */
   private List<Object>  fieldNames = new ArrayList<Object> ();
   private List<Object>  fieldValues = new ArrayList<Object> ();
   private List<Object>  fieldOptions = new ArrayList<Object> ();
   private List<Object>  fieldCharsets = new ArrayList<Object> ();

    /**
     * Charset string stored for fields added without one and for deleted fields, and the text of
     * the placeholder RawValue those deleted fields hold.
     */
    private static final String EMPTY_CHARSET_ENCODING = "";
    public static final String EMPTY_CHARSET = "";
    public static final String EMPTY_ENCODING = "";

    private static final long serialVersionUID = 2480681059346772541L;

    private static final String LS = System.getProperty("line.separator");

    /**
     * Option values are bit flags that can be ORed and are tested with "& flag > 0"; for example
     * SERVER_WINS | DELETE gives 0x0005, which counts as deleted.
     */
    public static final short MERGE_OPTION_DEFAULT   = 0x0000;
    public static final short MERGE_OPTION_SERVER_WINS = 0x0001;
    public static final short MERGE_OPTION_CLIENT_WINS = 0x0002;
    public static final short FIELD_OPTION_DELETE = 0x0004;
    private static final boolean dumpEnabled = false;

    public static final String TRACE_BUFFER_TRUNCATION_MSG = LS + "Trace buffer exceeds limit.  Buffer is truncated." + LS;
    /**
     * Appended after a field value that toString cut to XLogManager's maximum trace record size.
     */
    public static final String TRACE_FIELD_TRUNCATION_MSG = "Truncated - trace field exceeds limit";

    /**
     * super.clone copies only the list references, so each list is replaced by an ArrayList.clone;
     * the casts need every list to be an ArrayList, which the defaults and readObject provide.
     */
    public Object clone() throws CloneNotSupportedException {
        ActionDataObj obj = null;
       obj = (ActionDataObj)super.clone();

        ArrayList<Object> tmpFieldName = (ArrayList<Object> )this.getFieldNamesList();
        ArrayList<Object>  tmpFieldValue = (ArrayList<Object> )this.getFieldValuesList();
        ArrayList<Object>  tmpFieldOptions = (ArrayList<Object> )this.getFieldOptionsList();
        ArrayList<Object>  tmpFieldCharsets = (ArrayList<Object> )this.getCharsetEncodingFieldList();

        if(null != tmpFieldName)                     {ArrayList<Object>  tmpFieldNameClone =  (ArrayList<Object> ) tmpFieldName.clone(); obj.setFieldNamesList( tmpFieldNameClone );}
        if(null != tmpFieldValue)                    {ArrayList<Object>  tmpFieldValueClone = (ArrayList<Object>) tmpFieldValue.clone(); obj.setFieldValuesList( tmpFieldValueClone );}
        if(null != tmpFieldOptions)               {ArrayList<Object> tmpFieldOptionsClone = (ArrayList<Object> ) tmpFieldOptions.clone(); obj.setFieldOptionsList( tmpFieldOptionsClone );}
        if(null != tmpFieldCharsets)           {ArrayList<Object> tmpFieldCharsetsClone =  (ArrayList<Object> ) tmpFieldCharsets.clone(); obj.setCharsetEncodingFieldList( tmpFieldCharsetsClone );}

        return obj;
    }


    /**
     * Lists are compared element by element in order, so the same fields added in a different
     * order make two objects unequal.
     */
    public boolean equals(Object obj) {
        if (this==obj) return true ;
        if (!(obj instanceof ActionDataObj)) return false ;

        ActionDataObj aObj = (ActionDataObj)obj ;

        if (aObj.getFieldNamesList() == null) {
            return getFieldNamesList() == null;
        } else if(getFieldNamesList() == null){
            return false;
        }

        // Compare all four field lists
        return aObj.getFieldNamesList().equals(getFieldNamesList()) &&
               aObj.getFieldValuesList().equals(getFieldValuesList()) &&
               aObj.getFieldOptionsList().equals(getFieldOptionsList()) &&
               aObj.getCharsetEncodingFieldList().equals(getCharsetEncodingFieldList());
    }

    /**
     * Uses only names and values, a subset of what equals compares, so equal objects always get
     * equal hash codes.
     */
    public int hashCode() {
        return (getFieldNamesList() == null ? 1 : getFieldNamesList().hashCode() + getFieldValuesList().hashCode());
    }

    /**
     * Turns a numeric field ID back into its old String name for display in toString.
     */
    public static String getFieldName(int fieldid){
        return ActionConversion.newToOldFieldID(fieldid);
    }

   public List<Object>  getFieldNamesList(){
    return fieldNames;
   }

   /**
    * Walks only the names; values and options at the same positions must be read through the
    * parallel lists.
    */
   public Iterator<Object>  interator(){
    return fieldNames.iterator();
   }

   public List<Object>  getFieldOptionsList(){
    return fieldOptions;
   }

   public List<Object>  getCharsetEncodingFieldList(){
    return fieldCharsets;
   }

   /**
    * An int ID is boxed, so indexOf matches only Integer entries. A String is first mapped to an
    * ID and searched by recursion; if that finds nothing, the raw String is searched. For example,
    * a name that maps to 12 and is stored as Integer 12 at index 3 returns source.get(3). The
    * final bounds check covers a source list shorter than the names list.
    */
   private Object getGenericValue(int fieldID, String fieldName, List<Object>  source){
       int index = -1;

       if (fieldID != 0){
        index = fieldNames.indexOf(fieldID);
       }
       else if(fieldName != null){
        int tmpid = ActionConversion.oldToNewFieldID(fieldName);
           Object tmpObj = null;
        if(tmpid != 0)
               tmpObj = getGenericValue(tmpid, null, source);
           if(tmpObj != null)
               return tmpObj;

           index = fieldNames.indexOf(fieldName);
       }

       if(index < source.size() && index >= 0)
           return source.get(index);
       else
           return null;
   }

   /**
    * An absent field has option MERGE_OPTION_DEFAULT, so it passes the delete check and the lookup
    * then returns null.
    */
   public RawValue getFieldValue(int fieldName){
       //get the field's option first, if the field was 'deleted' then return null
    if((getFieldOption(fieldName) & FIELD_OPTION_DELETE) > 0)
           return null;

       return (RawValue)getGenericValue(fieldName, null, fieldValues);
   }

   /**
    * A missing option reads as MERGE_OPTION_DEFAULT, so an absent option cannot be told apart from
    * an explicit default.
    */
   public short getFieldOption(int fieldName){
      Short obj = (Short)getGenericValue(fieldName, null, fieldOptions);
      if(obj != null)
           return obj.shortValue();
      else
          return ActionDataObj.MERGE_OPTION_DEFAULT;
   }

    /**
     * Charset entries have the form "charset/encoding", and the part before the first '/' is
     * returned; "UTF-8/base64" gives "UTF-8", while a string with no slash or a leading slash
     * gives null.
     */
    public String getFieldCharset(int fieldName) {
        String cevalue = (String)getGenericValue(fieldName, null, fieldCharsets);
        if (cevalue != null) {
            int i = cevalue.indexOf('/');
            if (i > 0)
                return cevalue.substring(0, i);
        }
        return null;
    }

    public String getFieldCharset(String fieldName) {
        String cevalue = (String)getGenericValue(0, fieldName, fieldCharsets);
        if (cevalue != null) {
            int i = cevalue.indexOf('/');
            if (i > 0)
                return cevalue.substring(0, i);
        }
        return null;
    }

    /**
     * Returns the text after the first '/': "UTF-8/base64" gives "base64", and "UTF-8/" gives null
     * because nothing follows the slash.
     */
    public String getFieldEncoding(int fieldName) {
        String cevalue = (String)getGenericValue(fieldName, null, fieldCharsets);
        if (cevalue != null) {
            int i = cevalue.indexOf('/');
            if (i > 0 && i+1 < cevalue.length())
                return cevalue.substring(i+1);
        }
        return null;
    }

    public String getFieldEncoding(String fieldName) {
        String cevalue = (String)getGenericValue(0, fieldName, fieldCharsets);
        if (cevalue != null) {
            int i = cevalue.indexOf('/');
            if (i > 0 && i+1 < cevalue.length())
                return cevalue.substring(i+1);
        }
        return null;
    }
   
   public short getFieldOption(String fieldName){
       Short obj = (Short)getGenericValue(0, fieldName, fieldOptions);
       if(obj != null)
           return obj.shortValue();
       else
           return ActionDataObj.MERGE_OPTION_DEFAULT;
   }

   /**
    * These converters return null, or 0 for the int forms, both for absent and for deleted fields,
    * so an int result of 0 is ambiguous.
    */
   public String getFieldValueAsString(int fieldName){
      RawValue rv = getFieldValue(fieldName);
      if(rv != null)
           return rv.toString();
      else
          return null;
   }
   public String getFieldValueAsString(String fieldName){
      RawValue rv = getFieldValue(fieldName);
      if(rv != null)
           return rv.toString();
      else
          return null;
   }
    public byte[] getFieldValueAsBytes(int fieldName) {
        RawValue rv = getFieldValue(fieldName);
        if (rv != null)
            return rv.getByteValue();
        else
            return null;
    }
   public byte[] getFieldValueAsBytes(String fieldName){
       RawValue rv = getFieldValue(fieldName);
       if(rv != null)
           return rv.getByteValue();
       else
           return null;
   }
   public int getFieldValueAsInt(int fieldName){
      RawValue rv = getFieldValue(fieldName);
      if(rv != null)
           return rv.toInt();
      else
          return 0;
   }
   public int getFieldValueAsInt(String fieldName){
      RawValue rv = getFieldValue(fieldName);
      if(rv != null)
           return rv.toInt();
      else
          return 0;
   }

   public RawValue getFieldValue(String fieldName){
    if((getFieldOption(fieldName) & FIELD_OPTION_DELETE) > 0)
           return null;
       return (RawValue)getGenericValue(0, fieldName, fieldValues);
   }

   public List<Object>  getFieldValuesList(){
    return fieldValues;
   }
   /**
    * A deleted field counts as not contained, because getFieldValue returns null for it.
    */
   public boolean containsField(int fieldName){
       return (null != getFieldValue(fieldName));
   }
   public boolean setFieldValue(int fieldName, RawValue value){
       return setFieldValue(fieldName, value, ActionDataObj.MERGE_OPTION_DEFAULT, EMPTY_CHARSET_ENCODING);
   }
   public boolean setFieldValue(int fieldName, RawValue value, short options){
       return setFieldValue(fieldName, value, options, EMPTY_CHARSET_ENCODING);
   }
   /**
    * An existing field is updated in place and the method returns true. The delete flag routes to
    * setDeletedField. Otherwise the call falls through to addFieldValue, which appends, or does
    * nothing when value is null, and false is returned.
    */
   private boolean setFieldValue(int fieldName, RawValue value, short options, String charsetStr){
       int index = fieldNames.indexOf(fieldName);

       if(index > -1 && index < fieldValues.size()){
           if((options & FIELD_OPTION_DELETE) > 0)
               return setDeletedField(fieldName, options);
           else if(value != null){
            fieldValues.set(index, value);

            // These guards cover option or charset lists shorter than the names list, which
            // setters or deserialization can produce.
            if(index < fieldOptions.size())
                   fieldOptions.set(index, Short.valueOf(options));

               if(index < fieldCharsets.size())
                   fieldCharsets.set(index, charsetStr);

               return true;
            }
       }
       //else add it
       addFieldValue( fieldName,  value,  options, charsetStr);
       return false;
   }

      /**
       * Marks an existing entry in place with an empty RawValue and the delete bit ORed into
       * options, returning true; if there is no entry, it appends a deleted entry and returns
       * false.
       */
      public boolean setDeletedField(int fieldName, short options){
          int index = fieldNames.indexOf(fieldName);

          if(index > -1 && index < fieldValues.size() && index < fieldOptions.size()){
            fieldValues.set(index, new RawValue(EMPTY_CHARSET_ENCODING));
            fieldOptions.set(index, Short.valueOf((short)(options | FIELD_OPTION_DELETE)));
            if(index < fieldCharsets.size())
                fieldCharsets.set(index, EMPTY_CHARSET_ENCODING);
            return true;
          }

        addDeletedField(fieldName, options);
        return false;
      }

      /**
       * When the name maps to a nonzero ID only the Integer entry is searched, otherwise only the
       * raw String; a miss appends a new deleted entry.
       */
      public boolean setDeletedField(String fieldName, short options){
          //if we have the field name specified then convert to an int ID
          int index = -1;
          if(fieldName != null){
            int fieldid = ActionConversion.oldToNewFieldID(fieldName);
            if(fieldid != 0)
                   index = fieldNames.indexOf(fieldid);
               else
                   index = fieldNames.indexOf(fieldName);
          }

          if(index > -1 && index < fieldValues.size() && index < fieldOptions.size()){
            fieldValues.set(index, new RawValue(EMPTY_CHARSET_ENCODING));
            fieldOptions.set(index, Short.valueOf((short)(options | FIELD_OPTION_DELETE)));
            if(index < fieldCharsets.size())
                fieldCharsets.set(index, EMPTY_CHARSET_ENCODING);
            return true;
          }

        addDeletedField(fieldName, options);
        return false;
      }

   public boolean setFieldValue(String fieldName, RawValue value){
       return setFieldValue(fieldName, value, ActionDataObj.MERGE_OPTION_DEFAULT, EMPTY_CHARSET_ENCODING);
   }
   public boolean setFieldValue(String fieldName, RawValue value, short options){
       return setFieldValue(fieldName, value, options, EMPTY_CHARSET_ENCODING);
   }
   /**
    * Searches by the mapped ID and then by the raw String, so entries stored under either form are
    * found. A null name skips straight to addFieldValue, which adds nothing for a null name.
    */
   private boolean setFieldValue(String fieldName, RawValue value, short options, String charsetStr){
       //if we have the field name specified then convert to an int ID
    if(fieldName != null){
        int fieldid = ActionConversion.oldToNewFieldID(fieldName);
        int index = -1;
        if(fieldid != 0)
               index = fieldNames.indexOf(fieldid);
           if(index < 0)
               index = fieldNames.indexOf(fieldName);

        if(index > -1 && index < fieldValues.size()){
            if((options & FIELD_OPTION_DELETE) > 0)
                return setDeletedField(fieldName, options);
            else if(value != null){
                fieldValues.set(index, value);

                if(index < fieldOptions.size())
                    fieldOptions.set(index, Short.valueOf(options));

                if(index < fieldCharsets.size())
                    fieldCharsets.set(index, charsetStr);

               return true;
            }
        }
    }

    //else add it
        addFieldValue( fieldName,  value,  options, charsetStr);
        return false;
   }

   public void addFieldValue(String fieldName, RawValue value){
       addFieldValue(fieldName, value, ActionDataObj.MERGE_OPTION_DEFAULT);
   }

   public void addFieldValue(String fieldName, RawValue value, short options){
       addFieldValue(fieldName, value, options, EMPTY_CHARSET_ENCODING);
   }

   /**
    * Stores the mapped Integer ID when there is one, so lookups by the old name or by the ID both
    * reach the entry. A null value without the delete flag adds nothing.
    */
   private void addFieldValue(String fieldName, RawValue value, short options, String charsetStr){
       if(fieldName != null && ((options & FIELD_OPTION_DELETE) > 0) )
        addDeletedField(fieldName, options);
       else if((value != null && fieldName != null)){
           int fieldid = ActionConversion.oldToNewFieldID(fieldName);
           if(fieldid != 0)
               fieldNames.add(fieldid);
           else if (fieldNames != null)
               fieldNames.add(fieldName);

           fieldValues.add(value);
           fieldOptions.add(options);
           fieldCharsets.add(charsetStr);

       }
   }

   public void addFieldValue(int fieldid, RawValue value){
       addFieldValue(fieldid,value, MERGE_OPTION_DEFAULT, EMPTY_CHARSET_ENCODING);
   }
   /**
    * Appends without checking for an existing entry, so a duplicate ID can exist; indexOf-based
    * lookups then see only the first one.
    */
   private void addFieldValue(int fieldid, RawValue value, short options, String charsetStr){
       if((options & FIELD_OPTION_DELETE) > 0)
        addDeletedField(fieldid, options);
       else if(fieldNames != null && value != null){
        fieldNames.add(fieldid);
           fieldValues.add(value);
           fieldOptions.add(options);
           fieldCharsets.add(charsetStr);
       }
   }

   /**
    * Appends one entry to each list so that all four stay the same length; existing entries are
    * not checked.
    */
   public void addDeletedField(int fieldid, short options){
       fieldNames.add(fieldid);
       fieldValues.add(new RawValue(EMPTY_CHARSET_ENCODING));
       fieldOptions.add(Short.valueOf((short)(options | FIELD_OPTION_DELETE)));
       fieldCharsets.add(EMPTY_CHARSET_ENCODING);
   }

   /**
    * Uses the same name-to-ID mapping as addFieldValue, so later lookups by either form find the
    * deleted entry.
    */
   public void addDeletedField(String fieldName, short options){
       if(fieldName != null){
        int fieldid = ActionConversion.oldToNewFieldID(fieldName);
        if(fieldid != 0)
               fieldNames.add(fieldid);
           else
               fieldNames.add(fieldName);
       }

       fieldValues.add(new RawValue(EMPTY_CHARSET_ENCODING));
       fieldOptions.add(Short.valueOf((short)(options | FIELD_OPTION_DELETE)));
       fieldCharsets.add(EMPTY_CHARSET_ENCODING);
   }

    /**
     * Removes the field name, value, option and charset entries for a field.
     * @param fieldName String representation of the field being removed.
     * @return True if field was previously registered
     */
    public boolean removeField(String fieldName){
        // Tries the mapped Integer ID first, then the raw String name.
        int fieldid = (fieldName != null) ? ActionConversion.oldToNewFieldID(fieldName) : 0;
        int index = -1;
        if(fieldid != 0)
            index = fieldNames.indexOf(fieldid);
        if(index < 0)
            index = fieldNames.indexOf(fieldName); //retrieve index
        if(index == -1)
            return false;
        // Removing an element shifts later entries down by one, so all four lists must drop the
        // same index to stay aligned; the size checks cover option and charset lists shorter than
        // the names list.
        try{
            fieldNames.remove(index);
            fieldValues.remove(index);

            if(index < fieldOptions.size())
                fieldOptions.remove(index);

            if(index < fieldCharsets.size())
                fieldCharsets.remove(index);

        }catch(Exception e){
            // A failure is logged at SEVERE level when that level is enabled, and false is
            // returned.
            if(XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.caf", "ActionDataObj", "removeField", 1123, 0, e);
            return false;
        }
        return true;
    }

    /**
     * Removes the field name, value, option and charset entries for a field.
     * @param fieldId ID of the field being removed.
     * @return True if field was previously registered
     */
    public boolean removeField(int fieldId){
        // Searches only Integer entries, so a field stored under its raw String name is not found
        // by ID.
        int index = fieldNames.indexOf(fieldId); //retrieve index
        if(index == -1)
            return false;
        try{
            fieldNames.remove(index);
            fieldValues.remove(index);

            if(index < fieldOptions.size())
                fieldOptions.remove(index);

            if(index < fieldCharsets.size())
                fieldCharsets.remove(index);

        }catch(Exception e){
            if(XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.caf", "ActionDataObj", "removeField", 1161, 0, e);
            return false;
        }
        return true;
    }

   /**
    * The given list replaces the current one without copying, so later changes by the caller show
    * up here; a null argument keeps the current list.
    */
   public void setFieldNamesList(List<Object> names){
    if(names != null)
           fieldNames = names;
   }

   public void setFieldValuesList(List<Object> values){
    if(values != null)
           fieldValues = values;
   }

   public void setFieldOptionsList(List<Object>  values){
    if(values != null)
           fieldOptions = values;
   }

   public void setCharsetEncodingFieldList(List<Object>  values){
    if(values != null)
           fieldCharsets = values;
   }


   public String toString() {
        // Uses the privacy settings held by the XLogManager singleton.
        return toString(XLogManager.getInstance().getPrivacyInfo());
   }
   
   /**
    * Print the contents of the field names and values
    */
   public String toString(SessionPrivacyInfo privacyInfo) {

      StringBuilder        buffer      = new StringBuilder(64);
      Iterator<Object>     nameIterator  = null;
      Iterator<Object>     valueIterator = null;

      if (fieldNames != null)
         nameIterator = fieldNames.iterator();

      if (fieldValues != null)
         valueIterator = fieldValues.iterator();

      // Separator used to end each traced field line.
      if ((nameIterator == null) || (valueIterator == null)) {
         buffer.append(" NO DATA ");
         return buffer.toString();
      }
      
      // The record counts as encrypted if it carries the encryption marker field
      boolean isEncrypted =fieldNames.contains(-274)|| 
      						fieldNames.contains("X-IBM-ENCRYPTED");

      Object name;
      
      // Names and values are walked together and the loop stops at the end of the shorter list.
      while (nameIterator.hasNext() && valueIterator.hasNext()) {
    	  name = nameIterator.next();
         String sName = null;
         String sNameSuffix = null;
         int SCA_id = 0;
         // Integer names and numeric RawValue names are treated as field IDs and shown by their
         // old names; any other name is shown as text with an ID of 0.
         if(name == null)
        	 sName = "{null}";
         else if( (name instanceof RawValue) && ((RawValue)(name)).isNumber()){
        	SCA_id =((RawValue)(name)).toInt();            
        	sName = getFieldName(SCA_id);
         }else if (name instanceof Integer){
        	SCA_id = ((Integer)(name)).intValue();
        	sName = getFieldName(SCA_id);
         }
         else
            sName = name.toString();

         RawValue value = (RawValue) valueIterator.next();
         String sValue = null;
         
         // A null value is logged without its name, and the name iterator has already moved past
         // that entry.
         if(value == null) {
            buffer.append(" NULL VALUE ");
            continue;
         }
         else {
        	 // The suffix shows the byte length, or ID and length, so ID 12 with a 7-byte value
        	 // gives "(12:7)".
        	 if (SCA_id == 0){
        		 sNameSuffix = "(" + value.getLength() + ")";
        	 }else
        		 sNameSuffix = "(" + SCA_id + ":" + value.getLength() + ")";
        	 // Masking depends on the field ID and on whether the record carries the encryption
        	 // marker; only the byte count is shown.
        	 if( privacyInfo.isPrivate(SCA_id,isEncrypted) && value.getLength() > 0) {
                sValue = "@@@ Sensitive Data Removed @@@ Length: " +value.getByteValue().length;           
                buffer.append(" DATA : "+sName+ sNameSuffix + " = " + sValue + LS);
                continue;
        	 }
        	 else if ((SCA_id == -61 ||
		        		 SCA_id == -62)
		        		 && value.isByteArray()) {
        		 sValue = "byte["+value.getLength()+"]";       		 
        		 buffer.append(" DATA : "+sName+ sNameSuffix + " = " + sValue + LS);
	        	 try {
	        		 
	        		 TSSEvent myEvent = value.getTSSEvent(null);	
	        		 
	        		 // A bad field in the event data could yield an exception,
	        		 // which shouldn't stop the rest of the log from being written,
	        		 // so the exception is ignored.
	        		 
	        		 TSSEventUserData privateEvent = new TSSEventUserData(myEvent);	        		 	        		
	        		 buffer.append(privateEvent.toString(privacyInfo)+ LS);
	        	 }catch(Exception e) {}
	        	 continue;
        	 }
        	 else
        		 sValue = value.toString();     		 
         }
         // Recomputed from the character length of the text form, replacing the byte-length
         // suffix; for example, a value "abc" with ID 0 gives "(3)".
         if (SCA_id == 0){
      		 sNameSuffix = "(" + sValue.length() + ")";
      	 }else
      		 sNameSuffix = "(" + SCA_id + ":" + sValue.length() + ")";

         // special case 3 time fields and append string representation of date
         if ((-244 == SCA_id)
        		 ||(-245 == SCA_id)
        		 ||(-246 == SCA_id))
         {
        	 try
        	 {
        		 // The text is read as seconds and multiplied by 1000 into milliseconds, so "60"
        		 // becomes a Timestamp of 60000 ms; a value that is not a number leaves the text
        		 // unchanged.
        		 long lTime = Long.valueOf(sValue).longValue();
        		 Timestamp time = new Timestamp(lTime * 1000);
        		 sValue = sValue + " - " + time.toString();
        	 }
        	 catch (Exception eIgnore)
        	 {}
         }
         
         buffer.append(" DATA : ").append(sName).append(sNameSuffix).append(" = ");

         // Values longer than the trace limit are cut to that many characters, followed by the
         // truncation message.
         if(sValue.length() > XLogManager.getInstance().getMaxTraceRecordSize())
             buffer.append(sValue.substring(0, XLogManager.getInstance().getMaxTraceRecordSize())).append(' ').append(TRACE_FIELD_TRUNCATION_MSG);
         else
             buffer.append(sValue);

         buffer.append(LS);
      }

      return buffer.toString();
   }
  @SuppressWarnings("unchecked")
private void readListObject(ObjectInputStream in, List<Object> list) throws IOException, ClassNotFoundException {
      if(null != in && null != list) {
         for (int length =in.readInt(); 0 < length; length--) {
             int size = in.readInt();
             if (0 < size) {
                 byte[] arr = new byte[size];
                 for (int read = 0; read < size; ) read += in.read(arr,read,size-read);
                 list.add(new RawValue(new java.io.DataInputStream(new java.io.ByteArrayInputStream(arr)), 3));
             }
             else                                    list.add( in.readObject());
          }
       }
   }

   @SuppressWarnings("unchecked")
private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
       // ensures correct initialization of fields when read...
       fieldNames = new java.util.ArrayList<Object> ();
       fieldValues = new java.util.ArrayList<Object> ();
       fieldOptions = new java.util.ArrayList<Object> ();
       fieldCharsets = new java.util.ArrayList<Object> ();
       readListObject(in, fieldNames);
       readListObject(in, fieldValues);
       readListObject(in, fieldOptions);
       readListObject(in, fieldCharsets);
   }
   /**
    * Writes the list size and then, for each element, either a RawValue's byte length and bytes or
    * a 0 marker followed by the serialized object, such as an Integer or String name, a Short
    * option or a charset String.
    */
   private void writeListObject(ObjectOutputStream out, List<? extends Object>  list) throws IOException {
       if( null != out && null != list) {
         out.writeInt(list.size());
         for (java.util.Iterator<? extends Object>  i = list.iterator(); i.hasNext(); ) {
             Object o = i.next();
             if(o instanceof RawValue) {
                byte[] sdata = ((RawValue)o).byteValue();
                out.writeInt(sdata.length);
                out.write(sdata);
             }
             else                     {
                 out.writeInt(0);
                 out.writeObject(o);
             }
          }
       }
   }
   /**
    * The order of the four lists here must match readObject, or the values would be read into the
    * wrong lists.
    */
   private void writeObject(ObjectOutputStream out) throws IOException {
       if( null != out) {
           writeListObject(out, fieldNames);
           writeListObject(out, fieldValues);
           writeListObject(out, fieldOptions);
           writeListObject(out, fieldCharsets);
       }
   }
}
