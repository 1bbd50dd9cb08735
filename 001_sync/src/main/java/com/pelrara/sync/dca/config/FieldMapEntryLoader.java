/*
 * Builds configuration entries from documents in a field map database. copyDoc2Entry reads each
 * document's Form item and hands the document to one of three builders: a field-to-property sync
 * map, a keyword list, or a key-to-key keyword set. Documents with any other form produce null.
 * Each builder reads items through the ContentStore and fills a fresh entry, with defaults where
 * an item is empty. copyEntry2Doc has an empty body, so entries are only read, never written back.
 * getSearchKey indexes loaded entries by field name.
 */
package com.pelrara.sync.dca.config;

import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import lotus.domino.Document;

public class FieldMapEntryLoader extends DBEntryLoader {

    /**
     * Form names that copyDoc2Entry compares case-insensitively to choose a builder.
     */
    static public final String FORM_SYNCMAP        = "SyncMapForm";
    static public final String FORM_KEYWORD_LIST   = "FieldKeywords";
    static public final String FORM_MAPKEYWORD     = "KeywordForm";
    static public final String FIELD_MAP_DB_VIEW_NAME = "($ByIndex)";
    static public final String FIELD_MAP_DB_FORM_NAME = "MapNTFForm";
    /**
     * Item names read from SyncMapForm documents by getSyncMapEntry.
     */
    static public final String FIELD_NAME          = "FieldName";
    static public final String FIELD_TYPE          = "FieldType";
    static public final String FIELD_FORMULA       = "FieldFormula";
    static public final String FIELD_INIT_VALUE    = "FieldInitValue";
    static public final String FIELD_USE           = "FieldUse";
    static public final String FIELD_TRIGGER       = "FieldTrigger";
    static public final String FIELD_NULL_IS_BLANK = "FieldNullIsBlank";
    static public final String SYNC_PROPERTY_NAME  = "SyncPropertyName";
    static public final String SYNC_PROPERTY_ID    = "SyncPropertyID";
    static public final String SYNC_PROPERTY_TYPE  = "SyncPropertyType";
    static public final String SYNC_PROPERTY_INIT_VALUE = "SyncPropertyInitValue";
    static public final String SYNC_PROPERTY_FORMULA    = "SyncPropertyFormula";
    static public final String SYNC_USE = "SyncPropertyUse";
    static public final String SYNC_TRIGGER = "SyncPropertyTrigger";

    /**
     * Item names read from KeywordForm documents by getKeyfields; FIELD_KEYWORDS holds the same
     * text as FORM_KEYWORD_LIST.
     */
    static public final String SYNC_KEYWORDS = "SyncKeywords";
    static public final String FIELD_KEYWORDS= "FieldKeywords";
    static public final String SYNC_XLATE    = "SyncXlate";
    static public final String FIELD_XLATE   = "FieldXlate";
    

    /**
     * Item names read from FieldKeywords documents by getKeywordFieldMapping.
     */
    static private final String FIELD_FIELD_NAME = "FieldName";
    static private final String FIELD_LANGUAGES = "Languages";
    static private final String FIELD_KEYWORD_LIST = "Keywords";
    
    /**
     * Languages used when a keyword list document has no usable Languages item.
     */
    static private final String [] DEFAULT_LANGUAGES = { "en", "en_US" };

    /**
     * Returns codes that are internal to the API as specified in ActionConstants.
     */
    private int getTagID(String name) throws Exception  {
        // is this in the format #TagName
        if (name.charAt(0) == '#') {
            // find the value of this constant
            Class clazz =  Class.forName("com.pelrara.sync.TSS.Action.ActionConstants");
            // A "#Name" value drops the hash and reads the public static int field Name of
            // ActionConstants by reflection. An unknown field or an empty string throws, and
            // getSyncMapEntry turns that into a CAException.
            String fieldname = name.substring(1,name.length());
            Field nameField = clazz.getField(fieldname);
            return nameField.getInt(null);
        }
        // the name was already converted from text to ID
        if (name.charAt(0) == '-') {
            // A leading minus marks an ID that is already numeric, so "-12" parses to -12.
            return Integer.parseInt(name);
        }
        // Any other text is a name passed to ActionConversion for mapping to an ID.
        return ActionConversion.oldToNewFieldID(name);
    }
    
    @Override
    public DBEntry copyDoc2Entry (Document document, ContentStore _cs) throws CAException {
        DBEntry retentry = null;
        String formName = _cs.getFieldAsString(document, "Form");
        String guid = _cs.getGUID(document);
        // An unmatched form leaves retentry null, so the caller receives null for that document.
        if (formName.equalsIgnoreCase(FORM_SYNCMAP))
        {
            retentry = getSyncMapEntry(formName, guid, document, _cs);
        }
        else
        if (formName.equalsIgnoreCase(FORM_KEYWORD_LIST))
        {
            retentry = getKeywordFieldMapping(formName, document, _cs);
        }
        else
        if (formName.equalsIgnoreCase(FORM_MAPKEYWORD))
        {
            retentry = getKeyfields(formName, guid, document, _cs);
        }
        return retentry;
    } // copyDoc2Entry

    private Set<String> toSet(Value vset) {
        // Returns null when the Value is null, has no values, or has empty text as its first
        // value. The callers then skip the setter, and the entry keeps its existing set. Only the
        // first value is checked for emptiness.
        if (vset!= null && vset.size() > 0 && (!"".equals( vset.getFirstValue().toString() )) ) {
            Set<String> set = new HashSet<String>();
            Iterator<Object> i = vset.getValues().iterator();
            while (i.hasNext()) {
                // Values are upper-cased in the English locale so case variants collapse, e.g.
                // ["a","A","b"] gives {"A","B"}.
                set.add(i.next().toString().toUpperCase(Locale.ENGLISH));
            }
            return set;
        }
        return null;
        
    }
    
    /**
     * Intentionally empty; this loader only reads documents into entries.
     */
    @Override
    public void copyEntry2Doc(DBEntry entry , Document doc , ContentStore _cs) throws CAException   {
    }

    @Override
    public String getDbFormName() {
        return FIELD_MAP_DB_FORM_NAME;
    }

    @Override
    public String getDbViewName() {
        return FIELD_MAP_DB_VIEW_NAME;
    }
    private DBEntry getKeyfields(String formName, String guid, Document document, ContentStore _cs) throws CAException
    {
        // Each of the four keyword sets is assigned only when its item yields a non-null set from
        // toSet.
        KeyFieldMapEntry entry = new KeyFieldMapEntry(formName, guid);
        Set<String> set = toSet(_cs.getField(document, FIELD_KEYWORDS));
        if (set!= null) { entry.setFieldKeywords(set); }
        set = toSet(_cs.getField(document, FIELD_XLATE));
        if (set!= null) { entry.setFieldXlateWords(set); }
        set = toSet(_cs.getField(document, SYNC_KEYWORDS));
        if (set!= null) { entry.setSyncKeywords(set); }
        set = toSet(_cs.getField(document, SYNC_XLATE));
        if (set!= null) { entry.setSyncXlateWords(set); }
        
        return entry;
    }
    private DBEntry getKeywordFieldMapping( String formName , Document document , ContentStore _cs) throws CAException {
        KeywordFieldListEntry  entry = null;
        String fieldname = _cs.getFieldAsString(document, FIELD_FIELD_NAME);
        // A keyword list without a FieldName produces no entry at all.
        if (fieldname == null || fieldname.length() < 1) return entry;
        Value t = _cs.getField(document, FIELD_LANGUAGES);
        String [] l = DEFAULT_LANGUAGES;
        if(t != null && t.size() > 0) {
            l = t.toStringArray();
            // A Languages item that converts to a null or empty array falls back to the defaults,
            // the same as a missing item.
            if (l==null || l.length < 1 ) l = DEFAULT_LANGUAGES ;
        }
        t = _cs.getField(document, FIELD_KEYWORD_LIST);
        // With no keyword lines there is nothing to map, so no entry is built.
        if(t == null || t.size() < 1) return null;
        String [] kw = t.toStringArray();
        if(kw == null || kw.length < 1) return null;
        entry =  new KeywordFieldListEntry(formName , _cs.getGUID(document) );
        entry.setFieldName(fieldname);
        entry.setLanguages(l);
        StringTokenizer st ;
        for (int i=0;i<kw.length;i++) {
            // each line is "keyword|value|value..."
            st = new StringTokenizer(kw[i], "|");
            String val;
            // Skips lines made only of delimiters, since StringTokenizer then returns no tokens.
            if (!st.hasMoreTokens()) continue;
            String keyword = st.nextToken().trim();
            boolean first = true;
            while (st.hasMoreTokens()) {
                val = st.nextToken().trim();
                // StringTokenizer already drops empty tokens between pipes; this skips tokens that
                // were only spaces before trim.
                if (val == null || val.length() <= 0) continue;
                if (first) {
                    entry.addField2Sync(keyword, val);
                    first = false;
                }
                entry.addSync2Field(val,keyword);
            }
        }
        return entry;
        
    } // getKeywordFieldMapping
    
    private DBEntry getSyncMapEntry(String formName, String guid, Document document , ContentStore _cs) throws CAException	{
	    FieldMapEntry entry = new FieldMapEntry(formName, guid);
	    String syncPropertyTypeStr = _cs.getFieldAsString(document, SYNC_PROPERTY_TYPE);
	    // Local fallback type used to convert the init value when SyncPropertyType is empty. The
	    // setter is not called in that case, so the entry keeps its own default.
	    int syncPropertyType = 7;
	    if ( syncPropertyTypeStr != null &&  syncPropertyTypeStr.equals("")==false)  {
		    syncPropertyType = Value.parseValueType(syncPropertyTypeStr);
		    entry.setSyncPropertyType(syncPropertyType);
	    }
	    String fieldTypeStr = _cs.getFieldAsString(document, FIELD_TYPE);
	    int fieldType = 7;
	    if ( fieldTypeStr != null &&  fieldTypeStr.equals("")==false)  {
		    fieldType = Value.parseValueType(fieldTypeStr);
		    entry.setFieldType(fieldType);
	    }
	    String fieldUseStr = _cs.getFieldAsString(document, FIELD_USE);
	    if ( fieldUseStr != null &&  fieldUseStr.length() > 0)  {
		    // The content of FieldUse is ignored; any non-empty text disables the field.
		    entry.setFieldUse(false);  // if this text exists set to disabled
	    }
	    // The first FieldName value becomes the field name, and the rest become alternate field
	    // names. For example, ["Subject","Title","Topic"] gives the name Subject and the
	    // alternates [Title, Topic].
	    Value nameValue = _cs.getField(document,FIELD_NAME);
	    int numvalues = 0;
	    String fieldNameStr = null;
	    if ( nameValue != null ) {
	        numvalues = nameValue.size();
	        if ( numvalues > 0 ) {
	            List<Object> nameList = nameValue.getValues();
	            fieldNameStr = nameList.get(0).toString();
	            if ( fieldNameStr != null &&  fieldNameStr.length() > 0)  {
	                entry.setFieldName(fieldNameStr);
	            }	        
	            if ( numvalues > 1) {
	                nameList.remove(0);
	                Object[] alternate = nameList.toArray();
	                String [] alternatefields = new String[alternate.length];
	                for ( int i=0; i < alternate.length; i++ ) {
	                    alternatefields[i] = alternate[i].toString();
	                }
	                entry.setAlternateFields(alternatefields);
	            }
            }
        }
	    // Any non-empty FieldNullIsBlank text turns the flag on.
	    String fieldNIBStr = _cs.getFieldAsString(document, FIELD_NULL_IS_BLANK);
	    if ( fieldNIBStr != null &&  fieldNIBStr.length() > 0)  {
		    entry.setNullIsBlank(true); 
	    }
	    String fieldInitStr = _cs.getFieldAsString(document, FIELD_INIT_VALUE);
	    if ( fieldInitStr != null &&  fieldInitStr.equals("")==false)  {
            Value fieldInitValue = null;
            // A conversion failure is logged and leaves fieldInitValue null, so one malformed init
            // value does not stop the entry from loading.
            try {
                // this is to recover while the initial value is wrong format
                fieldInitValue = new Value(fieldInitStr, fieldType);
            } catch (Exception e) {
                String debugInfo ="Could not init field '" + fieldNameStr + "'  value '" +  fieldInitStr 
                + "'  type = " + fieldTypeStr + ":" + fieldType;
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.config", "FieldMapEntryLoader", "getSyncMapEntry", 430, 0, debugInfo, (Throwable) e);
                }
            }
            // Called even after a failed conversion, storing null as the init value.
            entry.setFieldInitValue(fieldInitValue);
	    }
	    String fieldFormulaStr = _cs.getFieldAsString(document, FIELD_FORMULA);
	    if ( fieldFormulaStr != null &&  fieldFormulaStr.length() > 0)  {
		    entry.setFieldFormula(fieldFormulaStr);
	    }	        
       	// get trigger conditions
	    String fieldTrigger = _cs.getFieldAsString(document, FIELD_TRIGGER);
	    if (fieldTrigger != null && fieldTrigger.length() > 0 ) {
	        entry.setFieldTrigger(fieldTrigger);
	    }	         

	    nameValue = _cs.getField(document, SYNC_PROPERTY_NAME);
	    numvalues = 0;
	    String syncPropertyNameStr = null;
	    // Each row pairs an alternate property name with its ID. Names come from the extra
	    // SyncPropertyName values, and the IDs are filled from SyncPropertyID below.
	    Object [] [] alternateprops = null; // [i][0] = name  [i][1] = id
	    if ( nameValue != null) {
	        numvalues = nameValue.size();
	        if ( numvalues > 0 ) {
	            List<Object> nameList = nameValue.getValues();
	            syncPropertyNameStr = nameList.get(0).toString();
	            if ( syncPropertyNameStr != null &&  syncPropertyNameStr.length() > 0)  {
		            entry.setSyncPropertyName(syncPropertyNameStr);
	            }
	            if ( numvalues > 1) {
	                nameList.remove(0);
	                Object[] alternate = nameList.toArray();
	                alternateprops = new Object[alternate.length][2];
	                for ( int i=0; i < alternate.length; i++ ) {
	                    alternateprops[i][0] = alternate[i].toString();
	                    alternateprops[i][1] = null;
	                }
	            }
            }
        }
	    String propertyInitStr = _cs.getFieldAsString(document, SYNC_PROPERTY_INIT_VALUE);
        if ( propertyInitStr != null && propertyInitStr.equals("") == false)  {
		    // Unlike the field init value, this conversion is not wrapped in a try, so a failure
		    // here leaves getSyncMapEntry.
		    Value initValue = new Value(propertyInitStr, syncPropertyType);
		    entry.setSyncPropertyInitValue(initValue);
        }
	    String syncUseStr = _cs.getFieldAsString(document, SYNC_USE);
        if ( syncUseStr != null &&  syncUseStr.length() > 0)  {
	        entry.setSyncPropertyUse(false);  // if this text exists set to disabled
        }
	    
        Value propValue = _cs.getField(document, SYNC_PROPERTY_ID);
        // Only the first SyncPropertyID value becomes the main ID. A result of 0 counts as an
        // unknown name and is thrown, so every failure reaches the catch below.
        if ( propValue != null && propValue.size() > 0 )  {
            List<Object> propList = propValue.getValues();
            String syncPropertyIDItem = propList.get(0).toString();
            try {
                // this is a name and may need to be converted to an id
                int tagID = getTagID(syncPropertyIDItem);
                if (tagID == 0) {
                    String debugInfo ="**** Exception converting infoTypeName***  Unknown infoTypeName = " +  syncPropertyIDItem;
                    throw new Exception(debugInfo);
                }
               	entry.setSyncPropertyID(tagID);
               	// now look for any alternate for the property
               	if ( propList.size() > 1) {
                    propList.remove(0);
                    Object[] alternate = propList.toArray();
                    // Without alternate names, a new array is made whose name column stays null,
                    // so the rows carry IDs only.
                    boolean newprop = (null == alternateprops);
                    if (null == alternateprops) alternateprops = new Object[alternate.length][2];
                    for ( int i=0; i < alternate.length; i++ ) {            
                        // A literal "0" skips lookup. A 0 from either path stores a null ID for
                        // that row, while a non-zero ID is boxed, e.g. "-5" gives Integer -5.
                        if ("0".equals(alternate[i])) tagID = 0;
                        else tagID = getTagID(alternate[i].toString() );
                        if ( newprop ) alternateprops[i][0] = null;
                        alternateprops[i][1] = tagID == 0 ? null : Integer.valueOf(tagID);
                    }
               		
               	}
            }
            catch (Exception exception) {
                String debugInfo ="syncPropertyIDItem=" +  syncPropertyIDItem;
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.config", 
                                    "FieldMapEntryLoader", "getSyncMapEntry", 588, 0, 
                                    debugInfo, exception);
                }
                // Every ID failure is logged and rethrown, so a document with a bad property ID
                // yields no entry.
                throw new CAException((short) 403, (short) 24, "" , debugInfo, exception);
            }
        }
        // Set only when extra names or extra IDs were present.
        if ( null != alternateprops) {
            entry.setAlternateProperties(alternateprops);
        }
	    String syncPropertyFormulaStr = _cs.getFieldAsString(document, SYNC_PROPERTY_FORMULA);
	    if ( syncPropertyFormulaStr != null &&  syncPropertyFormulaStr.length() > 0)  {
	        entry.setSyncPropertyFormula(syncPropertyFormulaStr);
	    }
        // get trigger conditions
	    String syncTrigger = _cs.getFieldAsString(document, SYNC_TRIGGER);
	    if (syncTrigger != null && syncTrigger.length() > 0 ) {
	        entry.setSyncTrigger(syncTrigger);
	    }	    
	    
	    return entry;
    } // getSyncMapEntry

    @Override
    protected String getSearchKey(DBEntry entry)  throws CAException
    {
        // Entries are indexed by the field name of a FieldMapEntry.
        FieldMapEntry fieldMapEntry = (FieldMapEntry) entry;
        return fieldMapEntry.getFieldName();
    }
    
    @Override
    public String toString()
    {
        // Identifies the loader by its database name and server for logs.
        return "FieldMapEntryLoader, " + getDbName()+"/"+getDbServer();
    }

}
