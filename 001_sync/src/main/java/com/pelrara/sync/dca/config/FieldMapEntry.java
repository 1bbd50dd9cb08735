/*
 * Holds one field-map rule pairing a document field with a sync property: names, initial values,
 * type codes, alternates, use flags and formulas. Formula and trigger text is parsed once, when
 * set, into SimpleLisp Expressions through Lisp.evalProcedure under the name "field". The formula
 * and trigger getters hand back those parsed Expressions rather than the text. toString prints
 * only the parts that are set.
 */
package com.pelrara.sync.dca.config;

import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.Lisp;

public class FieldMapEntry extends DBEntry {
	private String fieldName = null;
	private Value fieldInitValue = null;
	private int fieldType = 0;
	
	/**
	 * Raw formula text, kept for toString; the parsed form is fieldExp.
	 */
	private String fieldFormula = null;
	private Expression fieldExp = null;
	
	private String[] alternateFields = null;
	/**
	 * Starts true, so a new entry is in use until setFieldUse(false) is called.
	 */
	private boolean fieldUse = true;

	private Expression fieldTriggerExp = null;

	/**
	 * Read through nullIsBlank and set through setNullIsBlank.
	 */
	private boolean fieldNullIsBlank = false;
	
	private String syncPropertyName = null;
	private int syncPropertyID = 0;
	private Value syncPropertyInitValue = null;
	private int syncPropertyType = 0;
	
	/**
	 * Raw text behind syncExp, kept only for toString.
	 */
	private String syncPropertyFormula = null;
	private Expression syncExp = null;

	private Object[][] alternateProperties = null;
	
	/**
	 * Starts true, like fieldUse, until setSyncPropertyUse(false) is called.
	 */
	private boolean syncPropertyUse = true;
	private Expression syncTriggerExp = null;

	public FieldMapEntry(String form, String guid) {
		super(form, guid);
	}
	
	public boolean fieldUse() {
		return fieldUse;
	}
	
	public String[] getAlternateFields() {
		return alternateFields;
	}
	
	public Object[][] getAlternateProperties() {
		return alternateProperties;
	}
	
	/**
	 * Returns the parsed Expression, or null if no non-empty formula has been set.
	 */
	public Expression getFieldFormula() {
		return fieldExp;
	}

	public Value getFieldInitValue() {
		return fieldInitValue;
	}
	
	public String getFieldName() {
		return fieldName;
	}

	public Expression getFieldTrigger() {
		return fieldTriggerExp;
	}
	
	public int getFieldType() {
		return fieldType;
	}
	public boolean nullIsBlank() {
		return fieldNullIsBlank;
	}
	
	
	public void setFieldUse(boolean use) {
		fieldUse = use;
	}
	
	public void setNullIsBlank(boolean nib) {
		fieldNullIsBlank = nib;
	}
	

	public Expression getSyncPropertyFormula() {
		return syncExp;
	}
	
	public int getSyncPropertyID() {
		return syncPropertyID;
	}
	
	
	
	public Value getSyncPropertyInitValue() {
		return syncPropertyInitValue;
	}
	
	public String getSyncPropertyName() {
		return syncPropertyName;
	}

	public Expression getSyncPropertyTrigger() {
		return syncTriggerExp;
	}
	
	public int getSyncPropertyType() {
		return syncPropertyType;
	}

	public void setAlternateFields(String[] alternate_fields) {
		alternateFields = alternate_fields;
	}
	
	public void setAlternateProperties(Object[][] alternate_properties) {
		alternateProperties = alternate_properties;
	}

	
	/**
	 * The text is stored whatever its value, but only a non-empty formula is parsed; null or empty
	 * input leaves fieldExp as it was, which is null until a non-empty formula arrives.
	 */
	public void setFieldFormula(String newFieldFormula) {
		fieldFormula = newFieldFormula;
		
		if (fieldFormula!= null && fieldFormula.length()>0) {
			Lisp lisp =new Lisp();
			fieldExp = lisp.evalProcedure("field", fieldFormula);
		}
	}
	
	
	public void setFieldInitValue(Value newFieldInitValue) {
		fieldInitValue = newFieldInitValue;
	}
	
	public void setFieldName(String newFieldName) {
		fieldName = newFieldName;
	}
	
	
	/**
	 * The trigger text itself is not kept. Only a non-empty formula replaces fieldTriggerExp; null
	 * or empty input leaves it unchanged.
	 */
	public void setFieldTrigger(String newTriggerFormula) {
		if (newTriggerFormula!=null && newTriggerFormula.length()>0) {
			Lisp lisp = new Lisp();
			fieldTriggerExp = lisp.evalProcedure("field", newTriggerFormula);
		}
	}
	
	public void setFieldType(int newFieldType) {
		fieldType = newFieldType;
	}
	
	
	
	/**
	 * Same pattern as setFieldFormula, storing the text and feeding syncExp.
	 */
	public void setSyncPropertyFormula(String newSyncFormula) {
		syncPropertyFormula = newSyncFormula;
		
		if (syncPropertyFormula!= null && syncPropertyFormula.length()>0) {
			Lisp lisp =new Lisp();
			syncExp = lisp.evalProcedure("field", syncPropertyFormula);
		}
	}
	
	
	public void setSyncPropertyID(int newSyncPropertyID) {
		syncPropertyID = newSyncPropertyID;
	}
	
	public void setSyncPropertyInitValue(Value newSyncPropertyInitValue) {
		syncPropertyInitValue = newSyncPropertyInitValue;
	}

	public void setSyncPropertyName(String newSyncProperty) {
		syncPropertyName = newSyncProperty;
	}

	/**
	 * Same as setFieldTrigger, for syncTriggerExp.
	 */
	public void setSyncTrigger(String newTriggerFormula) {
		if (newTriggerFormula!=null && newTriggerFormula.length()>0) {
			Lisp lisp = new Lisp();
			syncTriggerExp = lisp.evalProcedure("field", newTriggerFormula);
		}
	}
	
	public void setSyncPropertyType(int newSyncPropertyType) {
		syncPropertyType = newSyncPropertyType;
	}
	
	public void setSyncPropertyUse(boolean use) {
		syncPropertyUse = use;
	}

	public boolean syncPropertyUse() {
		return syncPropertyUse;
	}
	
	
	/**
	 * Each item appears only when set, meaning non-null or non-zero, so a type code or property ID
	 * of 0 is never shown. Formulas print as their text, while triggers, alternates and use flags
	 * are left out.
	 */
	@Override
	public String toString() {
		StringBuilder buffer= new StringBuilder(250);

		buffer.append("--- Field Map Entry ---");
		buffer.append(crlf);
		
		buffer.append("Field: ");
		if (getFieldName() != null)
			buffer.append("Field="+getFieldName()+", ");
		if (getFieldInitValue() != null)
			buffer.append("Field init=" + getFieldInitValue().toString() +", ");
		if (fieldFormula != null)
			buffer.append("Field formula=" + fieldFormula +", ");
		// The field type is written without a trailing ", ", being the last item on its line.
		if (getFieldType() != 0)
			buffer.append("Field type=" ).append(getFieldType());
		buffer.append(crlf);
		
		buffer.append("Property: ");		
		if (getSyncPropertyName() != null) 
			buffer.append("Property=" + getSyncPropertyName() +", ");
		if (getSyncPropertyID() != 0) 
			buffer.append("Property ID=" + getSyncPropertyID() +", ");
		if (getSyncPropertyInitValue() != null)
			buffer.append("Property init=" + getSyncPropertyInitValue().toString() +", ");
		if (getSyncPropertyType() != 0)  
			buffer.append("Property type=" + getSyncPropertyType()+", ");
		if (syncPropertyFormula != null) 
			buffer.append("Property formula=").append(syncPropertyFormula);
		
		buffer.append(crlf);
		
		return buffer.toString();
	}	
	
}
