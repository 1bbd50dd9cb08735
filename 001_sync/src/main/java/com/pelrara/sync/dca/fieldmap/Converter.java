package com.pelrara.sync.dca.fieldmap;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.JSoupUtil;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.queries.SelectGUIDFromAccountIdLGUID;
import com.pelrara.sync.dca.BackEndMonitorFilter;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.DCADocument;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.access.MIMEStreamUtil;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.config.DBEntry;
import com.pelrara.sync.dca.config.FieldMapEntry;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.SimpleLisp.BaseNumber;
import com.pelrara.sync.util.SimpleLisp.Expression;
import com.pelrara.sync.util.SimpleLisp.Lisp;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 * This class implements the DCA field map processing between domino and SyncML.
 */

public class Converter {

	private ConverterInfo converterInfo = null;

	private CustomMapping customMappingClass = null;

	public static final String PROPERTY_TRIGGER = "@"; //$NON-NLS-1$

	public static final String PROPERTY_TRIGGER_PARAM_START = "("; //$NON-NLS-1$

	public static final String PROPERTY_TRIGGER_PARAM_END = ")"; //$NON-NLS-1$

	public static final String PROPERTY_ATTACHMENT = "@ATTACHMENT"; //$NON-NLS-1$

	public static final String PROPERTY_FOLDER = "@FOLDER"; //$NON-NLS-1$

	public static final String PROPERTY_USERID = "@USERID"; //$NON-NLS-1$

	public static final String PROPERTY_USERNAME = "@USERNAME"; //$NON-NLS-1$

	public static final String PROPERTY_GUID = "@GUID"; //$NON-NLS-1$

	public static final String PROPERTY_ACTINGUSER = "@ACTINGUSER"; //$NON-NLS-1$

	public static final String PROPERTY_URI = "@URI"; //$NON-NLS-1$

	public static final String PROPERTY_VIEW = "@VIEW"; //$NON-NLS-1$

	public static final String PROPERTY_LANGUAGE = "@LANGUAGE"; //$NON-NLS-1$

	public static final String PROPERTY_READ = "@READ"; //$NON-NLS-1$

	public static final String PROPERTY_READ_CHANGE = "@READCHANGE"; //$NON-NLS-1$

	public static final String PROPERTY_CATEGORY = "CATEGORIES"; //$NON-NLS-1$

	public static final String PROPERTY_VIEW_TRIGGER = "/"; //$NON-NLS-1$

	private Converter() {
		// Not used
	}

	/**
	 * Convert a value [which can be multi-valued, unlike RawValue] using the filter passed in.
	 * 
	 * @param a_lcbb conversion formula
	 * @param value
	 * @param a_type
	 * @param a_lisp
	 * @return
	 * @throws CAException
	 */
	public Value convert(Expression a_lcbb, Value value, int a_type, Lisp a_lisp) throws CAException {
		// Returns the input unchanged when there is nothing to convert or no formula, so a null or
		// empty value never reaches the Lisp evaluator.
		if (value == null || value.size() <= 0 || a_lcbb == null) {
			return value;
		}

		Expression rla_formulaResult = null;
		Object rlv_convertedValue = null;

		// Alternate representations are cleared first because each element is about to be replaced
		// by its converted form, and stale alternates would no longer match it.
		value.clearAlternateRepresentations();
		for (int li_outerIndex = 0; li_outerIndex < value.size(); li_outerIndex++) {
			// Type 2 values are passed to the evaluator as objects, while every type not listed is
			// passed as its string form.
			switch (value.getType()) {
			case 2:
				rla_formulaResult = a_lisp.evalL(value.getValueAt(li_outerIndex), a_lcbb);
				break;
			case 3:
			case 4:
            	rla_formulaResult = a_lisp.evalL(value.getValueAt(li_outerIndex),
		            											   a_lcbb);
				break;
			case 5:
            	rla_formulaResult = a_lisp.evalL(value.getValueAt(li_outerIndex),
		            											   a_lcbb);
				break;
			default:
				rla_formulaResult = a_lisp.evalL(value.getValueAt(li_outerIndex).toString(), a_lcbb);
				break;
			}

			// A null result from the evaluator is treated as a hard conversion failure; the
			// message carries the formula and the input value to identify which mapping failed.
			if (rla_formulaResult == null) {
				StringBuilder lrsb_debugInfo = new StringBuilder("Conversion error --> "); //$NON-NLS-1$
				lrsb_debugInfo.append(a_lcbb.toString()).append(" : ").append(value); //$NON-NLS-1$
				throw new CAException(
						(short) 302,
						(short) 0,
						null,
						lrsb_debugInfo.toString());
			}

			/* Check the result of conversion, as that will tell us. */
			switch (rla_formulaResult.getType()) {
			// A result of "T" becomes Boolean.TRUE only when the target type is 2; any other
			// type-1 result falls through to the default case and is stored as its string.
			case 1:
				// handle T
				if (rla_formulaResult.toString().equals("T") //$NON-NLS-1$
						&& a_type == 2) {
					rlv_convertedValue = Boolean.TRUE;
					// The value's type is set only while converting the first element, so a
					// multi-valued value takes its type from its first converted element.
					if (li_outerIndex == 0) {
						value.setType(2);
					}
					break;
				}
				// otherwise treated as a string
			default:
				rlv_convertedValue = rla_formulaResult.toString();
				if (li_outerIndex == 0) {
					value.setType(7);
				}
				break;
			// A nil result maps to FALSE for target type 2 and to an empty string for target type
			// 7; for any other target type it keeps the nil's string form.
			case 20:
			{
				if (rla_formulaResult.isNil()) {
					// null from Lisp
					if (a_type == 2) {
						rlv_convertedValue = Boolean.FALSE;
						if (li_outerIndex == 0) {
							value.setType(2);
						}
					} else if (a_type == 7) {
						rlv_convertedValue = ""; //$NON-NLS-1$
						if (li_outerIndex == 0) {
							value.setType(7);
						}
					} else {
						rlv_convertedValue = rla_formulaResult.toString();
						if (li_outerIndex == 0) {
							value.setType(7);
						}
					}
				} else {
					rlv_convertedValue = rla_formulaResult.toString();
					if (li_outerIndex == 0) {
						value.setType(7);
					}
				}
				break;
			}
			case 100:
			case 101:
			case 102:
			case 103:
				// Every numeric result type (100 to 103) is widened to a Double, so integer
				// results reach the value as double values, for example 3 becomes 3.0.
				rlv_convertedValue = new Double(((BaseNumber) rla_formulaResult).getNumber().doubleValue());
				if (li_outerIndex == 0) {
					value.setType(5);
				}
				break;
			}
			// The converted element replaces the original in place, so the same Value instance is
			// both the input and the returned result.
			value.setValueAt(rlv_convertedValue, li_outerIndex);
		}
		return value;
	}

	/**
	 * This will convert a value from domino to a SyncDB value, using the indicated map table.
	 * 
	 * @param dominoValue
	 * @param mapEntry - mapping data from the local init's
	 * @param l - mapped in environment with all the keywords
	 * @return
	 * @throws CAException
	 */
	public RawValue convertSyncPropertyValue(Value dominoValue, FieldMapEntry mapEntry, Lisp l) throws CAException {
		// Converts a Domino value to a sync RawValue with the entry's field formula, using the
		// sync property type as the target.
		Value rlv_convertedvalue = null;
		rlv_convertedvalue = convert(mapEntry.getFieldFormula(), dominoValue, mapEntry.getSyncPropertyType(), l);
		if (null == rlv_convertedvalue) {
			// Do not set any value
			return null;
		}
		// The first argument of -1 is passed as the index to toTSSRawValue; the sync property type
		// selects the raw type.
		return rlv_convertedvalue.toTSSRawValue(-1, mapEntry.getSyncPropertyType());
	}

	/**
	 * This will convert a value over to a domino value, using a filtering set.
	 * 
	 * @param a_rv RawValue representing the sync property
	 * @param a_fme Field map entry which has mapping information
	 * @param a_lisp lisp environment
	 * @return
	 * @throws CAException
	 */
	public Value convertSyncPropertyValue(RawValue a_rv, FieldMapEntry a_fme, Lisp a_lisp) throws CAException {
		// A missing sync property gives a null Domino value, and the caller then skips that field.
		if (a_rv == null) {
			return null;
		}

		// The RawValue is wrapped in a Value of its own data type before the sync property formula
		// runs, and the result is converted to the Domino field type.
		Value rlv_value = convert(a_fme.getSyncPropertyFormula(), new Value(
				a_rv.getDataType(),
				a_rv,
				a_fme.getSyncPropertyType()), a_fme.getFieldType(), a_lisp);
		if (null != rlv_value) {
			// The field name is set after conversion because the wrapping Value is created without
			// one.
			rlv_value.setFieldName(a_fme.getFieldName());
			rlv_value.convertData(a_fme.getFieldType());
		}
		return rlv_value;
	}

	/**
	 * Loads the configured custom mapping class by name through reflection; an empty or absent
	 * name means no customization and returns null.
	 */
	private Object createCustomMappingClass() throws CAException {
		String customFinalizeClassName = converterInfo.getCustomMappingClassName();

		if (customFinalizeClassName == null || customFinalizeClassName.length() == 0) {
			return null;
		}

		Object customMappingClass = null;

		try {
			Class<?> finalizeClass = Class.forName(customFinalizeClassName);
			customMappingClass = finalizeClass.newInstance();
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.fieldmap", "Converter", "createCustomMappingClass", 325, 0, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			throw new CAException((short) 306,
					(short) 0,
					"customFinalizeClassName=" + customFinalizeClassName, //$NON-NLS-1$
					"", e); //$NON-NLS-1$
		}
		return customMappingClass;
	}

	/**
	 * A nonzero numeric property ID takes precedence over the property name; null means the entry
	 * has neither and is skipped by the caller.
	 */
	private Object createSyncPropertyName(FieldMapEntry a_entry) {
		Object rlo_name = null;

		int li_property = a_entry.getSyncPropertyID();
		if (li_property != 0) {
			rlo_name = li_property;
			return rlo_name;
		}

		String lrstr_name = a_entry.getSyncPropertyName();
		if (lrstr_name != null) {
			rlo_name = lrstr_name;
			return rlo_name;
		}

		return rlo_name;
	}

	/**
	 * Creates a caf partner object from a domino item.
	 * This will convert a domino item into data on syncObj.
	 * <p>
	 * This will use the method calls to extract and convert in a specific order:
	 * - extract the keywords
	 * - convert each field
	 * 
	 * CUSTOMIZATION POINTS:
	 * (1) exportDocCustom - call is made after the various pieces of key word and generic processing are done
	 * 
	 * Exceptions: CAException will represent any exception occurred;
	 * 
	 */

	public void exportDoc(Entry entry, SyncObj syncObj) throws CAException {
		// Order matters: the custom prepare step runs first, then the generic field map, then the
		// custom export, and each step runs only if the previous one returned true.
		try {
			if (syncObj != null && entry != null) {

				// The form is copied only when it is non-empty, so an existing form on the sync
				// object is not overwritten with a blank.
				if (null != entry.getDocFormName() && !entry.getDocFormName().isEmpty()) {
					syncObj.setForm(entry.getDocFormName());
				}

				boolean proceed = true;

				if (proceed && customMappingClass != null) {
					proceed = prepareSyncObj(syncObj, entry);
				}
				if (proceed && converterInfo.getFieldMapEntries() != null && converterInfo.getFieldMapEntries().size() > 0) {
					proceed = exportDocGeneric(syncObj, entry, null, null);
				}
				if (proceed && customMappingClass != null) {
					proceed = exportDocCustom(syncObj, entry);
				}
			}
		} catch (CanceledSyncException canceledSyncEx) { /* only push this one through */
			throw canceledSyncEx;
		} catch (CAException ex) {
			// Code 304 is added to an existing CAException along with the entry and object,
			// instead of creating a new exception.
			ex.appendCatchInfo((short) 304, null);
			StringBuilder debugBuf = new StringBuilder(100);
			debugBuf.append("  Entry:").append(entry).append(" syncOBj:").append(syncObj); //$NON-NLS-1$ //$NON-NLS-2$
			ex.appendDebugInfo(debugBuf.toString());
			throw ex;
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.fieldmap", "Converter", "exportDoc", 431, 0, ex.toString() + "  Entry:" + entry + " syncOBj:" + syncObj, ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			throw new CAException((short) 304, (short) 0, ex.toString(), ex);
		}
	}

	/**
	 * The lookup order is numeric ID, then the upper-cased property name, then each alternate
	 * property by its raw key and then by its upper-cased name; the first match wins.
	 */
	private RawValue findSyncPropertyValue(Map<Object, RawValue> syncfields, FieldMapEntry mapEntry) {
		String syncname = null;
		RawValue rawValue = syncfields.get(mapEntry.getSyncPropertyID());
		if (rawValue == null && (syncname = mapEntry.getSyncPropertyName()) != null) {
			// Names are upper-cased with Locale.ENGLISH to match the keys built in
			// importDocGeneric, which are also upper-cased in that locale.
			rawValue = syncfields.get(syncname.toUpperCase(Locale.ENGLISH));
		}
		if (rawValue == null) {
			Object[][] aprops = mapEntry.getAlternateProperties();
			if (null != aprops) {
				for (int i = 0; i < aprops.length && rawValue == null; i++) {
					if (aprops[i][0] != null) {
						rawValue = syncfields.get(aprops[i][0]);
					}
					// The alternate key is cast to String here, so any alternate that is not
					// matched by its raw key must be a String.
					if (rawValue == null && (syncname = (String) aprops[i][0]) != null) {
						rawValue = syncfields.get(syncname.toUpperCase(Locale.ENGLISH));
					}
				}
			}
		}
		return rawValue;
	}

	public ConverterInfo getConverterInfo() {
		return converterInfo;
	}

	/**
	 * Create domino Document from caf partner object.
	 * 
	 * It is assumed that the synObj is parsed before we used it here. Therefore all Data is read from the syncObj
	 * directly.
	 * <p>
	 * CUSTOMIZATION POINTS:
	 * (1) importDocCustom - call is made after the various pieces of key word and generic processing are done
	 * 
	 */
	public void importDoc(SyncObj syncObj, Entry entry) throws CAException {
		/* If logging for FINEST level, log the length of time this method takes to run. */
		long studTimeStarted = System.currentTimeMillis();
		try {
			boolean proceed = true;

			if (syncObj != null && entry != null) {

				// Field -312 carries a form supplied by the client; when present and non-empty it
				// replaces the form already on the sync object.
				String lrs_form = syncObj.getData().getFieldValueAsString(-312);
				// overwrite form setting when the client sends form data; otherwise, use original
				if (null != lrs_form && !lrs_form.isEmpty()) {
					syncObj.setForm(lrs_form);
				}

				// Follows the same three-step order as export: custom prepare, generic mapping,
				// custom import, each gated on the previous step's result.
				if (proceed && customMappingClass != null) {
					proceed = prepareDominoEntry(syncObj, entry);
				}
				if (proceed && converterInfo.getFieldMapEntries() != null && converterInfo.getFieldMapEntries().size() > 0) {
					proceed = importDocGeneric(syncObj, entry);
				}
				if (proceed && customMappingClass != null) {
					proceed = importDocCustom(syncObj, entry);
				}
			}
		} catch (CAException ex) {
			ex.appendCatchInfo((short) 305, null);
			throw ex;
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.fieldmap", "Converter", "importDoc", 550, 0, ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			throw new CAException((short) 305, (short) 0, ex.toString(), ex);
		} finally {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.fieldmap", "Converter", "importDoc", 555, 0, "Elapsed time: " + (System.currentTimeMillis() - studTimeStarted) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
		}
	}

	public Boolean valueOf(boolean val) {
		return (val ? Boolean.TRUE : Boolean.FALSE);
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder(500);
		buffer.append("*** Converter Information *** "); //$NON-NLS-1$
		buffer.append(ISyncConstants.CRLF);
		buffer.append(converterInfo.toString());
		return buffer.toString();
	}

	public String toStringDataType(int sourceType) {
		switch (sourceType) {
		case 1:
			return "RAWVALUE_TYPE_BYTEARRAY"; //$NON-NLS-1$
		case 2:
			return "RAWVALUE_TYPE_STRING"; //$NON-NLS-1$
		case 3:
			return "RAWVALUE_TYPE_INTEGER"; //$NON-NLS-1$
		case 4:
			return "RAWVALUE_TYPE_LONG"; //$NON-NLS-1$
		case 5:
			return "RAWVALUE_TYPE_DATE"; //$NON-NLS-1$
		case 6:
			return "RAWVALUE_TYPE_TIME"; //$NON-NLS-1$
		case 7:
			return "RAWVALUE_TYPE_BOOLEAN"; //$NON-NLS-1$
		}
		return "RAWVALUE_TYPE_UNKNOWN(" + sourceType + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns true, meaning skip the entry, only when a trigger exists and evaluates to nil; with
	 * no trigger the entry is always processed.
	 */
	private boolean triggeredSkip(Lisp l, Expression trigger, String field) {
		if (trigger != null) {
			Expression rla_formulaResult = null;
			if (null == field) {
				// A null field is evaluated as an empty string input.
				rla_formulaResult = l.evalL("", trigger); //$NON-NLS-1$
			} else {
				rla_formulaResult = l.evalL(field, trigger);
			}

			if (rla_formulaResult.isNil()) {
				return true;
			}
		}
		return false;
	}

	public Converter(ConverterInfo newConverterinfo) throws CAException {
		converterInfo = newConverterinfo;
		init();
	}

	private void init() throws CAException {
		// The custom class must implement CustomMapping, otherwise this cast throws
		// ClassCastException, which the constructor does not catch.
		customMappingClass = (CustomMapping) createCustomMappingClass();
		if (customMappingClass != null) {
			customMappingClass.init(converterInfo);
		}
	}

	/**
	 * CUSTOM EXTENSION POINT: any custom field processing done at the end from Domino.
	 * 
	 * @return true if processing should continue
	 * @throws CAException
	 * @throws ComponentStoppedException
	 */
	private boolean exportDocCustom(SyncObj syncObj, Entry entry) throws CAException, ComponentStoppedException {
		boolean proceed = true;

		if (customMappingClass != null) {
			proceed = customMappingClass.exportDoc(syncObj, entry);
		}
		return proceed;
	}

	/**
	 * export the data from Domino to the caf objects.
	 * 
	 * @param syncObj
	 * @param entry
	 * @param itemGUID
	 * @param cs
	 * @return
	 * @throws CAException
	 */
	public boolean exportDocGeneric(SyncObj syncObj, Entry entry, String itemGUID, ContentStore cs) throws CAException {
		// Works in two modes: with an Entry it reads the open document; with a null entry it reads
		// summary data by item GUID through the supplied ContentStore.
		boolean proceed = true;

		Document doc = null;
		boolean bNeedsPlainBody = true;
		DCADocument dcaDoc = null;

		List<DBEntry> fieldMapEntries = converterInfo.getFieldMapEntries();

		boolean rli_draft = false;

		if (entry != null) {
			doc = entry.getProcessedDoc();
			// In entry mode the cs argument is replaced by the entry's own content store.
			cs = entry.getContentStoreContext();
			// A plain body is needed for SyncML devices other than Windows Mobile and Symbian, and
			// for every ActiveSync session.
			bNeedsPlainBody = cs.getCafSession().getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian()
					|| cs.getCafSession().getProtocolType() == ActionConstants.SyncProtocol.ACTIVESYNC;

			dcaDoc = new DCADocument(cs.getServerName(),
					cs.getDatabaseName(),
					entry.getNoteID(),
					ActionConstants.FIELD_TYPE_EMAIL_ID == entry.getInfoType() && cs.getCafSession().supportsHtmlEmail(),
					bNeedsPlainBody,
					entry.isFullRetrieve(),
					cs.getCafSession(),
					entry.getInfoType());

			rli_draft = cs.isDraft(doc);
		} else {
			/* Summary retrieval by item GUID */
			dcaDoc = new DCADocument(cs.getServerName(),
					cs.getDatabaseName(),
					itemGUID,
					cs.getCafSession().supportsHtmlEmail(),
					true,
					false,
					cs.getCafSession(),
					ActionConstants.FIELD_TYPE_EMAIL_ID);

			// Summary mode reads the Form first; a missing form aborts the export and returns
			// false.
			dcaDoc.setItemData("Form", 7); //$NON-NLS-1$
			Value rlv_value = cs.getFieldAsSummary(dcaDoc);
			if (null == rlv_value) {
				/* punt on this document retrieval, this value should always be found [an unexpected condition] */
				return false;
			} else if ("Notice".equalsIgnoreCase(rlv_value.toString())) { //$NON-NLS-1$
				/* don't process any out of office notes that have gotten through */
				return false;
			}

			syncObj.setForm(rlv_value.toString());

			dcaDoc.setItemData("@@OIDModDate@@", 3); //$NON-NLS-1$
			rlv_value = cs.getFieldAsSummary(dcaDoc);
			if (null != rlv_value) {
				// The modification date summary is parsed as seconds and scaled to milliseconds,
				// for example "1700000000" becomes 1700000000000 ms.
				syncObj.setTimestamp(new Timestamp(Long.parseLong((String) rlv_value.getFirstValue()) * 1000L));
			}

			rli_draft = cs.isDraft(dcaDoc);
			syncObj.setSummarySyncedDraft(rli_draft);
		}

		/* Keywords without a field map entry */
		Lisp l = converterInfo.getLisp();
		Set<String> words = converterInfo.getFieldKeyword();
		if (words != null) {
			Iterator<String> e = words.iterator();
			while (e.hasNext()) {
				// Field keywords are read from the document before the field map runs, so the
				// map's formulas and triggers can refer to them in the Lisp environment.
				String kword = e.next().toUpperCase(Locale.ENGLISH);
				Value v = null;
				if (entry != null) {
					v = cs.readDocument(kword, doc, dcaDoc, entry);
				} else {
					dcaDoc.setItemData(kword, 7);
					v = cs.getFieldAsSummary(dcaDoc);
				}
				List<Object> vx = null;
				if (v != null) {
					vx = v.getValues();
					if (vx != null) {
						// A keyword is bound only when both the Value and its value list are
						// present, so missing fields leave any earlier binding in place.
						l.set(v.getFieldName(), Lisp.getLispItem(vx));
					}
				}
			}
		}

		/* Translate keywords via the device messages */
		words = converterInfo.getFieldXlate();
		if (words != null) {
			Iterator<String> i = words.iterator();
			while (i.hasNext()) {
				String ft = i.next();
				// Translatable words are bound to the device message for the default locale, or to
				// the word itself when no message exists.
				String tt = MsgResource.getDeviceMessage(ft, SyncLocale.getDefault());
				if (tt != null) {
					l.set(ft, Lisp.getLispItem(tt));
					continue;
				}
				l.set(ft, Lisp.getLispItem(ft));
			}
		}
		if (fieldMapEntries != null) {

			ActionDataObj data = syncObj.getData();

			ListIterator<DBEntry> it = fieldMapEntries.listIterator();
			while (it.hasNext()) {
				FieldMapEntry entry1 = (FieldMapEntry) it.next();

				if (!entry1.fieldUse()) {
					continue;
				}

				// Triggers are evaluated with an empty input, so they see only the keywords bound
				// above.
				if (triggeredSkip(l, entry1.getFieldTrigger(), null)) {
					continue;
				}

				Object propertyName = createSyncPropertyName(entry1);
				if (propertyName == null) {
					continue;
				}

				RawValue rlv_result = null;

				// An init value bypasses reading the document and formula conversion; it is
				// written straight into the data object.
				if (entry1.getSyncPropertyInitValue() != null) {
					/* Artificially create from the indicated initialization */
					rlv_result = (entry1.getSyncPropertyInitValue()).toTSSRawValue(
							-1,
							entry1.getSyncPropertyType());

					/* Write the result directly into data, without conversion */
					if (propertyName instanceof Integer) {
						data.addFieldValue(((Integer) propertyName).intValue(), rlv_result);
					} else {
						data.addFieldValue((String) propertyName, rlv_result);
					}
				} else {
					String fieldName = entry1.getFieldName();
					Value value = null;
					boolean bContactOverwrite = false; // For filling in blanks
					int contactOverwriteType = -1;
					if (null != fieldName) {
						if (fieldName.startsWith("@")) { //$NON-NLS-1$
							if (entry != null) {
								/* various local data, some with options */
								if (fieldName.equalsIgnoreCase(Converter.PROPERTY_FOLDER)) {
									String foldername = entry.getMainFolderName();
									if (foldername != null && foldername.length() > 0) {
										value = new Value(foldername, 7);
									}
								} else if (fieldName.equalsIgnoreCase(Converter.PROPERTY_READ)) {
									// The cached unread state on the entry is used when set;
									// otherwise native access is asked, and if that is unavailable
									// the document counts as read.
									boolean unread = false;
									if (entry.isUnreadSet()) {
										unread = entry.isUnread();
									} else {
										NativeAccess na = Dispatch.getNativeAccess();
										if (na != null) {
											unread = !na.getDocRead(cs.getServerName(),
													cs.getDatabaseName(),
													cs.getActingUserName(),
													entry.getNoteID());
										}
									}
									value = new Value(2);
									value.appendValue(valueOf(!unread));
								} else if (fieldName.equalsIgnoreCase(Converter.PROPERTY_READ_CHANGE)) {
									value = new Value(2);
									value.appendValue(valueOf(entry.isOnlyUnreadStateChange()));
									// A change that only affects the unread state marks the sync
									// object's change type accordingly.
									if (entry.isOnlyUnreadStateChange()) {
										syncObj.setTypeOfChange(false, true, false, false);
									}
								} else if (fieldName.toUpperCase(Locale.ENGLISH).startsWith(Converter.PROPERTY_ATTACHMENT)) {
									try {
										// For contacts (info type -2), embedded objects not stored
										// as $File items are skipped and not exported as
										// attachments.
										if (syncObj.getInformationType() == -2 && doc != null
												&& doc.hasEmbedded() && !doc.hasItem("$File")) { //$NON-NLS-1$
											if (XLog.isLoggable(XLog.FINEST)) {
												XLog.zIMPLfinest("com.pelrara.sync.dca.fieldmap", "Converter", "exportDocGeneric", 1051, 0, "Skipping attachment for Contact " + doc.getUniversalID() + " because it is not stored in a " + "$File"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
											}
										} else {
											if (dcaDoc.isSMIMEEncrypted()) {
												RawValue rv = new RawValue(1L); // let the client know the msg was encrypted
												data.addFieldValue(-315, rv);
											}
											if (dcaDoc.isSMIMESigned()) {
												RawValue rv = new RawValue(1L); // let the client know the msg was signed
												data.addFieldValue(-316, rv);
											}

											/*
											 * Do not retrieve attachments for encrypted email unless the full encrypted
											 * MIME is available and this session may receive encrypted data.
											 */
											if (entry.isEncrypted()
													&& (!dcaDoc.isSMIMEEncrypted() || !dcaDoc.isStreamFullMime())
													&& (!cs.getCafSession().supportsEncryptedEmail() || !entry.isFullRetrieve())) {
												if (XLog.isLoggable(XLog.FINEST)) {
													XLog.zIMPLfinest("com.pelrara.sync.dca.fieldmap", //$NON-NLS-1$
													"Converter", //$NON-NLS-1$
													"exportDocGeneric", //$NON-NLS-1$
													984,
													0,
													"Skipping attachment retrieval since this document is encrypted and this session should not receive encrypted data");
												}
											} else {

												cs.getAttachment(dcaDoc); // fetch attachments for the dcaDoc

												// With a full MIME stream, the stream flag, content
												// type and any encoding are sent; otherwise
												// attachments type 1 is set.
												if (dcaDoc.isStreamFullMime()) {
													RawValue rv = new RawValue(1L);
													data.addFieldValue("Email Stream Full Mime", rv); //$NON-NLS-1$
													String mime_content_type = dcaDoc.getStreamFullMimeContentType();
													rv = new RawValue(mime_content_type);
													syncObj.setStreamFullMimeContentType(rv);

													String mime_encoding = dcaDoc.getStreamFullMimeEncoding();
													if (mime_encoding != null && !mime_encoding.isEmpty()) {
														rv = new RawValue(mime_encoding);
														data.addFieldValue("Email Stream Full Mime - Encoding", //$NON-NLS-1$
																rv);
													}
												} else {

													syncObj.setAttachmentsType(1);
												}

												List<AttachmentObj> attList = dcaDoc.getAttachments();

												// Windows ActiveSync devices get attachment metadata
												// only, without data, unless this is a full
												// retrieve.
												if (!entry.isFullRetrieve()
														&& cs.getCafSession().getTssDeviceType().isWindowsActiveSyncDevice()) {
													// Attachment data is not sent to Windows ActiveSync devices without a full retrieve
													for (int index = 0; index < attList.size(); index++) {
														AttachmentObj att = attList.get(index);
														att.clearData();
														attList.set(index, att);
													}
												}

												syncObj.setAttachmentList(attList);

												/* Notice that this document had inlines stripped */
												if (dcaDoc.getMoreInLineAvailable() > 0) {
													if (XLog.isLoggable(XLog.FINEST)) {
														XLog.zIMPLfinest("com.pelrara.sync.dca.fieldmap", "Converter", "exportDocGeneric", 1043, 0, "Inlines were stripped:" + dcaDoc.getMoreInLineAvailable());
													}

													data.addFieldValue(-270, new RawValue(dcaDoc.getMoreInLineAvailable()));
												}
											}
										}
									} catch (NotesException neto) {
										if (XLog.isLoggable(XLog.SEVERE)) {
											XLog.zIMPLerror("com.pelrara.sync.dca.fieldmap", //$NON-NLS-1$
											"Converter", //$NON-NLS-1$
											"exportDocGeneric", //$NON-NLS-1$
											1057,
											0,
											neto);
										}

									}

								} else {
									/* Find the value of the field in the underlying document */
									value = cs.readDocument(fieldName, doc, dcaDoc, entry);
								}
							} else {
								if (fieldName.equalsIgnoreCase(Converter.PROPERTY_READ)) {
									boolean unread = false;
									NativeAccess na = Dispatch.getNativeAccess();
									if (na != null) {
										unread = !na.getDocRead(cs.getServerName(),
												cs.getDatabaseName(),
												cs.getActingUserName(),
												dcaDoc.getNoteId());
									}
									value = new Value(2);
									value.appendValue(valueOf(!unread));
								} else if (fieldName.equalsIgnoreCase(Converter.PROPERTY_FOLDER)) {
									// In summary mode only @READ and @FOLDER are supported; other
									// @ fields produce no value.
									String foldername = Entry.GetFolderName(cs, itemGUID, null);
									if (foldername != null && foldername.length() > 0) {
										value = new Value(foldername, 7);
									}
								}
							}
						} else {
							/* Find the value of the field in the underlying document */
							if (entry != null) {
								value = cs.readDocument(fieldName, doc, dcaDoc, entry);
							} else {
								dcaDoc.setItemData(fieldName, entry1.getFieldType());
								value = cs.getFieldAsSummary(dcaDoc);
							}

							// For contacts (info type -2), a field that exists is remembered, so
							// that a blank or unconvertible value still clears the contact field
							// on the device.
							if (value != null && syncObj.getInformationType() == -2) {
								bContactOverwrite = true;
								contactOverwriteType = value.getType();
							}

							/* A blank value is handled like a missing one, so the alternates are tried */
							if (value != null && value.toString().length() == 0) {
								value = null;
							}
							if (value == null) {
								String afields[] = entry1.getAlternateFields();
								if (afields != null) {
									// Alternates are tried in order until one returns a non-empty
									// value.
									for (int i = 0; i < afields.length && (value == null || value.size() < 1); i++) {
										/* Enter* alternates are only used for drafts */
										if (rli_draft) {
											/* draft's have value, if its blank, may as well stick with that */
										} else if (afields[i].startsWith("Enter")) { //$NON-NLS-1$
											continue;
										}

										if (entry != null) {
											// never sync the abstract of an encrypted document
											if (("$Abstract").equalsIgnoreCase(afields[i]) && entry.isEncrypted()) { //$NON-NLS-1$
												continue;
											}
											value = cs.readDocument(afields[i], doc, dcaDoc, entry);
										} else {
											dcaDoc.setItemData(afields[i], entry1.getFieldType());
											value = cs.getFieldAsSummary(dcaDoc);

											// In summary mode field -271 is set to "-1" each time
											// an alternate is tried.
											data.setFieldValue(-271, new RawValue(Integer.toString(-1)));

											if (("$Abstract").equalsIgnoreCase(afields[i])) { //$NON-NLS-1$
												dcaDoc.setItemData("Encrypt", entry1.getFieldType()); //$NON-NLS-1$
												Value lrvEncryptValue = cs.getFieldAsSummary(dcaDoc);
												String prompt;
												//  place the default prompt. Note the pre-pended newlines
												if (null != lrvEncryptValue
														&& "1".equals(lrvEncryptValue.toString())) { //$NON-NLS-1$
													if (rli_draft) {
														prompt = "\r\r\n-" //$NON-NLS-1$
																+ MsgResource.getDeviceMessage("ESM_AUTH_010", //$NON-NLS-1$
																		cs.getCafSession().getLocale());
														data.addFieldValue(-269, new RawValue(-1));
													} else {
														prompt = "\r\r\n-" //$NON-NLS-1$
																+ MsgResource.getDeviceMessage("ESM_DEVICE_101", //$NON-NLS-1$
																		cs.getCafSession().getLocale());
														data.addFieldValue(-274, new RawValue(-1));
													}
													value = null;
												} else {
													prompt = "\r\r\n-" //$NON-NLS-1$
															+ MsgResource.getDeviceMessage("ESM_AUTH_010", //$NON-NLS-1$
																	cs.getCafSession().getLocale());
												}
												// append the prompt to an existing value, otherwise the prompt is the value
												if (null == value || value.toString().isEmpty()) {
													value = new Value(prompt, 7);
												} else {
													value.appendValue(prompt);
												}
											}
										}
									}
								}
							}

							// An existing contact field with no usable value becomes an empty
							// value of its original type.
							if (value == null && bContactOverwrite) {
								value = new Value(contactOverwriteType);
							}
						}
						if (value != null) {
							int fieldtype = value.getType();
							// A string going to a type 8 field is first converted by name
							// conversion mode 1 before the field type conversion.
							if (fieldtype == 7 && entry1.getFieldType() == 8) {
								fieldtype = 8;
								cs.convertName(value, 1);
							} else if (fieldtype == 10) {
								/* Convert the language at this point */
								Locale locale = SyncLocale.getDefault();
								String lang = locale.getLanguage(); // language

								// If the default locale has no language, "en" is used for the
								// language value mapping.
								if (lang == null || lang.length() < 1) {
									lang = "en"; //$NON-NLS-1$
								}

								value.mapValue2Sync(converterInfo, lang);
							}

							/* Convert to the field type */
							value.convertData(entry1.getFieldType());

							rlv_result = convertSyncPropertyValue(value, entry1, l);

							/* Force a null result to blank where configured, and for existing contact fields */
							if (null == rlv_result && (entry1.nullIsBlank() || bContactOverwrite)) {
								rlv_result = new RawValue(""); //$NON-NLS-1$
							}

						} // value != null
					} // fieldName != null
					if (rlv_result != null) {
						// Sync properties starting with "@" set attributes of the sync object and
						// are never written to the data object.
						if (propertyName instanceof String && ((String) propertyName).startsWith("@")) { //$NON-NLS-1$
							if (((String) propertyName).equalsIgnoreCase(PROPERTY_FOLDER)) {
								String folderStr = BackEndMonitorFilter.dom2cafFolderName(rlv_result.toString());
								syncObj.setParentFolderName(folderStr);
								// The folder name is used both as the parent folder name and as
								// the parent folder GUID.
								syncObj.setParentFolderGuid(folderStr);
								continue;
							}

							if (((String) propertyName).equalsIgnoreCase(PROPERTY_USERID)) {
								syncObj.setUserID(rlv_result.toString());
								continue;
							}
							if (((String) propertyName).equalsIgnoreCase(PROPERTY_GUID)) {
								syncObj.setGUID(rlv_result.toString());
								continue;
							}
							continue;
						} else {
							// In entry mode, Body without a full MIME stream is split into the
							// plain slot -243 and the HTML slot -276, instead of being written
							// under its own property.
							if (null != entry && "Body".equalsIgnoreCase(fieldName) && //$NON-NLS-1$
									!dcaDoc.isStreamFullMime() &&
									(dcaDoc.isMimeProcessedBody() ||
									ActionConstants.FIELD_TYPE_EMAIL_ID == entry.getInfoType() && (!"Notice".equals(entry.getDocFormName()) //$NON-NLS-1$
											|| cs.getCafSession().getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian())
									&& dcaDoc.hasField(DCADocument.BODY_PLAIN))) {
								/* Set the Body Plain Slot in DATA */
								boolean bNeedsPlainText = true;
								if (dcaDoc.hasField(DCADocument.BODY_PLAIN)) {
									value = dcaDoc.getFieldValue(DCADocument.BODY_PLAIN);
									rlv_result = convertSyncPropertyValue(value, entry1, l);
									data.addFieldValue(-243, rlv_result);
									bNeedsPlainText = false;
								}
								if (dcaDoc.hasField(fieldName)) {
									value = dcaDoc.getFieldValue(fieldName);
									if (null != value && !value.toString().isEmpty()) {
										rlv_result = convertSyncPropertyValue(value, entry1, l);
										data.addFieldValue(-276, rlv_result);

										if (bNeedsPlainText) {
											/* No plain text exists, convert the html into it */
											String dominoValueStr = value.toString();
											if (XLog.isLoggable(XLog.FINEST)) {
												XLog.zIMPLfinest("com.pelrara.sync.dca.fieldmap", //$NON-NLS-1$
												"Converter", //$NON-NLS-1$
												"exportDocGeneric", //$NON-NLS-1$
												1329,
												0,
												"Converting html to plain text. Html text size is " + dominoValueStr.length());
											}

											String plainText;
											// bodies above the configured threshold use the abstract instead of a conversion
											if (Configuration.NTS_BODY_PLAIN_THRESHOLD.getInt() * 1000 < dominoValueStr.length()) {
												plainText = cs.getFieldAsString(doc, "$Abstract"); //$NON-NLS-1$
											} else {
												plainText = JSoupUtil.convertHtml2Text(dominoValueStr);
											}
											if (null != plainText && !plainText.isEmpty()) {
												value = new Value(plainText, 7);
												rlv_result = convertSyncPropertyValue(value, entry1, l);
												data.addFieldValue(-243, rlv_result);
											}
										}
									}
								}
							} else {
								if (propertyName instanceof Integer) {
									data.addFieldValue(((Integer) propertyName).intValue(), rlv_result);
								} else {
									data.addFieldValue((String) propertyName, rlv_result);
								}
							}
						}
					} // rlv_result != null
				}
			} // while field map has more entries
		} // fieldMapEntries = null

		// For drafts, the Enter* recipient fields replace the recipient slots -237 to -239, joined
		// with commas after name conversion.
		if (rli_draft) {
			ActionDataObj lrao_dataObj = syncObj.getData();

			try {
				Value lrla_sendTo = null;
				Value lrla_copyTo = null;
				Value lrla_blindCopyTo = null;
				if (null != entry) {
					lrla_sendTo = cs.getField(doc, "EnterSendTo"); //$NON-NLS-1$
					lrla_copyTo = cs.getField(doc, "EnterCopyTo"); //$NON-NLS-1$
					lrla_blindCopyTo = cs.getField(doc, "EnterBlindCopyTo"); //$NON-NLS-1$
				} else {
					dcaDoc.setItemData("EnterSendTo", 7); //$NON-NLS-1$
					lrla_sendTo = cs.getFieldAsSummary(dcaDoc);
					dcaDoc.setItemData("EnterCopyTo", 7); //$NON-NLS-1$
					lrla_copyTo = cs.getFieldAsSummary(dcaDoc);
					dcaDoc.setItemData("EnterBlindCopyTo", 7); //$NON-NLS-1$
					lrla_blindCopyTo = cs.getFieldAsSummary(dcaDoc);
				}

				// A slot is removed only when its Enter* field exists, so a draft with no Enter*
				// field keeps the value written by the field map.
				if (null != lrla_sendTo) {
					/* Only clear it out immediately prior to reset */
					lrao_dataObj.removeField(-237);
				}
				if (null != lrla_copyTo) {
					lrao_dataObj.removeField(-238);
				}
				if (null != lrla_blindCopyTo) {
					lrao_dataObj.removeField(-239);
				}

				if (null != lrla_sendTo && lrla_sendTo.size() > 0) {
					cs.convertName(lrla_sendTo, 1);
					lrao_dataObj.setFieldValue(-237, new RawValue(lrla_sendTo.toString(","))); //$NON-NLS-1$
				}
				if (null != lrla_copyTo && lrla_copyTo.size() > 0) {
					cs.convertName(lrla_copyTo, 1);
					lrao_dataObj.setFieldValue(-238, new RawValue(lrla_copyTo.toString(","))); //$NON-NLS-1$
				}
				if (null != lrla_blindCopyTo && lrla_blindCopyTo.size() > 0) {
					cs.convertName(lrla_blindCopyTo, 1);
					lrao_dataObj.setFieldValue(-239, new RawValue(lrla_blindCopyTo.toString(","))); //$NON-NLS-1$
				}
			} catch (CAException e) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.dca.fieldmap",
							"Converter",
							"exportDocGeneric",
							1435,
							0,
							"Unable to use Enter* fields for draft, will use SendTo fields instead.",
							e);
				}
			}
		}

		if (entry != null) {
			// A decrypt status code other than 1 is reported to the client with its code and
			// description.
			if (entry.getDecryptStatus() != null && entry.getDecryptStatus().getErrorCode() != 1) {
				syncObj.getData().addFieldValue(-273, new RawValue(entry.getDecryptStatus().getErrorCode()));
				syncObj.getData().addFieldValue(-286, new RawValue(entry.getDecryptStatus().getErrorDesc()));
			}
			/* Encrypted or private mail without an html slot gets its body text moved into it */
			if (!syncObj.getData().containsField(-276)) {
				RawValue keepPrivate = syncObj.getData().getFieldValue("X-IBM-KEEPPRIVATE"); //$NON-NLS-1$
				if (entry.isEncrypted() && (!dcaDoc.isStreamFullMime() || !dcaDoc.isSMIMEEncrypted())
						&& dcaDoc.wantsHtmlBody() && dcaDoc.wantsPlainTextBody()) {
					RawValue htmlText = syncObj.getData().getFieldValue("EMail Text"); //$NON-NLS-1$
					Value plainTextValue = dcaDoc.getFieldValue(DCADocument.BODY_PLAIN);
					RawValue plainText = null;
					if (plainTextValue != null) {
						plainText = plainTextValue.toTSSRawValue();
					}
					if (htmlText != null && plainText != null) {
						syncObj.getData().addFieldValue(-276, htmlText);
						syncObj.getData().setFieldValue(-243, plainText);
					}
				} else if ((entry.isEncrypted() && (!dcaDoc.isStreamFullMime() || !dcaDoc.isSMIMEEncrypted())
						|| null != keepPrivate && 0 < keepPrivate.toInt()) && dcaDoc.wantsHtmlBody()
						&& !dcaDoc.wantsPlainTextBody()) {
					RawValue htmlText = syncObj.getData().getFieldValue("EMail Text"); //$NON-NLS-1$
					if (htmlText != null) {
						syncObj.getData().addFieldValue(-276, htmlText);
						// When the client wants only HTML, the plain slot is removed so the body
						// is not sent twice.
						syncObj.getData().removeField(-243);
					}
				}
			}
			// The companion policy is sent with encrypted mail only when it has been configured
			// away from its default.
			if (entry.isEncrypted() && !Configuration.NTS_COMPANION_POLICY.isDefaultValue()) {
				syncObj.getData().addFieldValue(-282,
						new RawValue(Configuration.NTS_COMPANION_POLICY.getString()));
			}
			if (entry.isSigned()) {
				syncObj.getData().addFieldValue(-272, new RawValue(1L));
			}
		} else {
			ActionDataObj lrao_dataObj = syncObj.getData();
			/* Card creation date */
			if (!lrao_dataObj.containsField(-244)) {
				dcaDoc.setItemData("@@OIDCreateDate@@", 3); //$NON-NLS-1$
				Value rlv_value = cs.getFieldAsSummary(dcaDoc);
				if (null != rlv_value) {
					lrao_dataObj.setFieldValue(-244,
							new RawValue((String)rlv_value.getFirstValue()));
				}
			}

			/* Always write the signed field once */
			if (!lrao_dataObj.containsField(-272)) {
				dcaDoc.setItemData("Sign", 7); //$NON-NLS-1$
				Value rlv_value = cs.getFieldAsSummary(dcaDoc);
				if (null != rlv_value && "1".equals(rlv_value.toString())) { //$NON-NLS-1$
					lrao_dataObj.setFieldValue(-272,
							new RawValue(1));
				} else {
					lrao_dataObj.setFieldValue(-272,
							new RawValue(0));
				}
			}
		}
		return true;
	}

	/**
	 * CUSTOM EXTENSION POINT: any custom field processing done at the end from TSS.
	 * 
	 * @return true if processing should continue
	 * @throws CAException
	 * @throws ComponentStoppedException
	 */
	private boolean importDocCustom(SyncObj syncObj, Entry entry) throws CAException, ComponentStoppedException {
		boolean proceed = true;

		if (customMappingClass != null) {
			proceed = customMappingClass.importDoc(syncObj, entry);
		}
		return proceed;
	}

	/**
	 * Import data into the domino document, via the supplied CAObj object.
	 * 
	 * @param syncObj
	 * @param entry
	 * @return
	 * @throws CAException
	 */
	private boolean importDocGeneric(SyncObj syncObj, Entry entry) throws CAException {
		boolean proceed = true;

		List<DBEntry> fieldMapEntries = converterInfo.getFieldMapEntries();
		// The entry is dereferenced without a null check, so importDocGeneric requires a non-null
		// entry.
		Document doc = entry.getProcessedDoc();
		ContentStore cs = entry.getContentStoreContext();

		if (fieldMapEntries == null) {
			return true;
		}

		List<Object> syncPropertyNames = syncObj.getData().getFieldNamesList();
		List<Object> syncPropertyValues = syncObj.getData().getFieldValuesList();

		/* Facilitate any method which checks for a change on reply */
		entry.setOnlyUnreadStateChange(syncObj.isReadOnlyChange());

		boolean bAttachmentsRemoved;
		// Mail (info type -26) in Drafts or Outbox has its attachments cleared, except for
		// read-only changes, when -270 is present, or when the document is empty; the document is
		// saved, closed and reopened so later writes use the updated copy.
		if (syncObj.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID &&
				("Drafts".equals(syncObj.getParentFolderName()) || "Outbox".equals(syncObj.getParentFolderName())) && //$NON-NLS-1$ //$NON-NLS-2$
				!syncObj.isReadOnlyChange() && syncObj.getData().getFieldValue(-270) == null &&
				cs.getDocumentSize(doc) != 0) {

			/* not a read/unread change, so go ahead and remove attachments */
			cs.updateDocument(doc);
			cs.clearAttachments(doc);
			cs.closeDocument(doc);
			entry.reopenDocument(entry.getGUID());
			doc = entry.getProcessedDoc();
			bAttachmentsRemoved = true;
		} else {
			bAttachmentsRemoved = false;
		}

		// The $Abstract of an edited draft or outbox mail is removed so it is not left out of date
		// after the new body is written.
		if (syncObj.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID && ("Drafts".equals(syncObj.getParentFolderName()) || //$NON-NLS-1$
				"Outbox".equals(syncObj.getParentFolderName())) && //$NON-NLS-1$
				!syncObj.isReadOnlyChange() &&
				cs.hasField(doc, "$Abstract")) { //$NON-NLS-1$
			cs.removeField(doc, "$Abstract"); //$NON-NLS-1$
			cs.updateDocument(doc);
		}

		HashMap<Object, RawValue> syncfields = new HashMap<>();
		Lisp l = converterInfo.getLisp();

		Iterator<Object> e = syncPropertyNames.iterator();
		Iterator<Object> e2 = syncPropertyValues.iterator();
		// The names and values lists are walked together, so they must be the same length.
		while (e.hasNext()) {
			Object prename = e.next();
			RawValue rawvalue = (RawValue) e2.next();
			String name;
			// Numeric fields are stored under the number and under the old-style upper-cased name,
			// so map entries can find them either way.
			if (prename instanceof Integer) {
				// always add number content
				syncfields.put(prename, rawvalue);
				// and put a value in the uppercase SyncPropertyName.
				name = ActionConversion.newToOldFieldID((Integer) prename);
			} else {
				name = prename.toString();
			}
			syncfields.put(name.toUpperCase(Locale.ENGLISH), rawvalue);
		}

		/* Add the TSS keywords to the lisp environment */
		Set<String> words = converterInfo.getSyncKeyword();
		if (words != null) {
			Iterator<String> i = words.iterator();
			while (i.hasNext()) {
				String ft = i.next();

				ft = ft.toUpperCase(Locale.ENGLISH);
				Object save = null;

				if (ft.equalsIgnoreCase(Converter.PROPERTY_FOLDER)) {
					save = syncObj.getParentFolderName();
				} else {
					RawValue rawvalue = syncfields.get(ft);
					if (rawvalue != null) {
						int type = rawvalue.getDataType();
						switch (type) {
						case 3:
							save = Integer.valueOf(rawvalue.toInt());
							break;
						case 4:
							save = Long.valueOf(rawvalue.toLong());
							break;
						case 7:
							save = valueOf(rawvalue.toBoolean());
							break;
						default:
							save = rawvalue.toString();
							break;
						}
					}
				}
				// Missing keywords are bound as an empty string, so formulas never see an unbound
				// symbol.
				if (save == null) {
					/* Value will always be at least a blank value, so this should be passable into Lisp */
					save = ""; //$NON-NLS-1$
				}

				// Spaces in keyword names become underscores to form Lisp symbols, for example
				// "START DATE" becomes START_DATE.
				l.set(ft.replace(' ', '_'), Lisp.getLispItem(save));
			}
		}

		/* Translate keywords via the device messages */
		words = converterInfo.getSyncXlate();
		if (words != null) {
			Iterator<String> i = words.iterator();
			while (i.hasNext()) {
				String ft = i.next();
				String tt = MsgResource.getDeviceMessage(ft, SyncLocale.getDefault());
				if (tt != null) {
					l.set(ft, Lisp.getLispItem(tt));
					continue;
				}
				l.set(ft, Lisp.getLispItem(ft));
			}
		}

		boolean lbStreamMime = false;
		// A non-empty MIME stream in -314 is written natively for every form except "Notice"; in
		// that case Body and the recipient fields are taken from the stream, not from the field
		// map.
		if (syncObj.getData().containsField(-314) && null != syncObj.getForm() &&
				!"Notice".equalsIgnoreCase(syncObj.getForm())) { //$NON-NLS-1$
            try {
                byte[] mimeStreamData = syncObj.getData().getFieldValue(-314).getByteValue();
                NativeAccess lrla_accessNative = Dispatch.getNativeAccess();
                if (null != mimeStreamData && mimeStreamData.length != 0 && null != lrla_accessNative) {
					/* fetch back information to reset the item */
					lbStreamMime = true;
					String server = cs.getServerName();
					String database = cs.getDatabaseName();
					String unid = cs.getGUID(doc);
					String username = cs.getActingUserName();

					/* Remove items of interest. They will be restored below if needed */
					boolean lhasBody = cs.hasField(doc, "Body"); //$NON-NLS-1$
					Value lrla_body = null;

					Value lrla_sendTo = null;
					Value lrla_copyTo = null;
					Value lrla_blindCopyTo = null;

					// Body and the recipient fields are saved and removed before the stream write,
					// so the stream provides them; they are restored if the native write fails.
					if (lhasBody) {
						lrla_body = cs.getField(doc, "Body"); //$NON-NLS-1$
						doc.removeItem("Body"); //$NON-NLS-1$
					}

					if (cs.hasField(doc, "SendTo")) { //$NON-NLS-1$
						lrla_sendTo = cs.getField(doc, "SendTo"); //$NON-NLS-1$
						doc.removeItem("SendTo"); //$NON-NLS-1$
					}

					if (cs.hasField(doc, "CopyTo")) { //$NON-NLS-1$
						lrla_copyTo = cs.getField(doc, "CopyTo"); //$NON-NLS-1$
						doc.removeItem("CopyTo"); //$NON-NLS-1$
					}

					if (cs.hasField(doc, "BlindCopyTo")) { //$NON-NLS-1$
						lrla_blindCopyTo = cs.getField(doc, "BlindCopyTo"); //$NON-NLS-1$
						doc.removeItem("BlindCopyTo"); //$NON-NLS-1$
					}

					cs.updateDocument(doc);

					MIMEStreamUtil bodyStream = new MIMEStreamUtil(server, database, unid, username, mimeStreamData);
					// A nonzero return code from the native write means failure; processing
					// continues with the field map writing Body.
					int rlv_rc = lrla_accessNative.mimeStreamWrite(bodyStream);
					if (0 != rlv_rc) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.dca.fieldmap", "Converter", "importDocGeneric", 1827, 0, "Problem writing the MIME content to a stream in native - will continue processing document without this feature");
						}
						lbStreamMime = false;

						/* In case we were not able to write the full MIME, we will restore these fields */
						if (lhasBody && (null != lrla_body)) {
							cs.setField(doc, "Body", lrla_body); //$NON-NLS-1$
						}
						cs.setField(doc, "SendTo", lrla_sendTo); //$NON-NLS-1$
						cs.setField(doc, "CopyTo", lrla_copyTo); //$NON-NLS-1$
						cs.setField(doc, "BlindCopyTo", lrla_blindCopyTo); //$NON-NLS-1$
						cs.updateDocument(doc);
					}
					// The document is reopened after the native write so later changes apply to
					// the document that includes the written content.
					entry.reopenDocument(unid);
					doc = entry.getProcessedDoc();
					cs.updateDocument(doc);
				} else {
					lbStreamMime = false;
				}
			} catch (NotesException notesEx) {
				lbStreamMime = false;
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.fieldmap",
					"Converter",
					"importDocGeneric",
					1858,
					0,
					"Exception caught streaming MIME content into document; will continue processing document without this feature",
					notesEx);
				}
			}
		}

		ListIterator<DBEntry> mappingIterator = fieldMapEntries.listIterator();
		while (mappingIterator.hasNext()) {
			FieldMapEntry mapEntry = (FieldMapEntry) mappingIterator.next();
			if (!mapEntry.syncPropertyUse()) {
				continue;
			}

			if (triggeredSkip(l, mapEntry.getSyncPropertyTrigger(), null)) {
				continue;
			}

			String fieldName = mapEntry.getFieldName();
			if (fieldName == null) {
				continue;
			}

			Value value = null;

			if (mapEntry.getFieldInitValue() != null) {
				value = mapEntry.getFieldInitValue();
			} else {
				String propertyName = mapEntry.getSyncPropertyName();
				RawValue propertyValue = null;

				if (propertyName != null && propertyName.startsWith("@")) { //$NON-NLS-1$
					if (propertyName.equalsIgnoreCase(PROPERTY_FOLDER)) {
						String folderStr = BackEndMonitorFilter.caf2domFolderName(syncObj.getParentFolderName());
						propertyValue = new RawValue(folderStr);
					} else if (propertyName.equalsIgnoreCase(PROPERTY_ATTACHMENT) && !lbStreamMime) {
						boolean skipDefaultAttachmentHandling = false;
						if (customMappingClass != null) {
							skipDefaultAttachmentHandling = customMappingClass.doAttachments(syncObj, entry, cs.getCafSession().getTimeZone());
						}

						if (!skipDefaultAttachmentHandling) {
							List<AttachmentObj> att_list = syncObj.getAttachmentList();
							if (att_list != null && !att_list.isEmpty()) {
								try {
									// Contacts (info type -2) with an existing $FILE have old
									// attachments cleared and the document reopened before the new
									// ones are attached.
									if (syncObj.getInformationType() == -2 && doc.hasItem("$FILE")) { //$NON-NLS-1$
										cs.updateDocument(doc); /* force a push out */
										cs.clearAttachments(doc);
										cs.closeDocument(doc);
										entry.reopenDocument(entry.getGUID());
										doc = entry.getProcessedDoc();
									}
								} catch (NotesException neto) {
									if (XLog.isLoggable(XLog.SEVERE)) {
										XLog.zIMPLerror("com.pelrara.sync.dca.fieldmap", "Converter", "importDocGeneric", 1981, 0, neto);
									}
								}

								// Attachments are set after a save, then the document is closed
								// and reopened, so later field writes do not overwrite them.
								cs.updateDocument(doc);
								cs.setAttachment(doc, att_list);
								cs.closeDocument(doc);
								entry.reopenDocument(entry.getGUID());
								doc = entry.getProcessedDoc();
							}
						}
					} else if (propertyName.equalsIgnoreCase(PROPERTY_USERID)) {
						propertyValue = new RawValue(syncObj.getUserID());
					} else if (propertyName.equalsIgnoreCase(PROPERTY_GUID)) {
						propertyValue = new RawValue(syncObj.getGUID());
					} else if (propertyName.equalsIgnoreCase(PROPERTY_URI)) {
						propertyValue = new RawValue(syncObj.getDatabaseURI().toString());
					}
				} else {
					propertyValue = findSyncPropertyValue(syncfields, mapEntry);
				}

				if (propertyValue != null) {
					value = convertSyncPropertyValue(propertyValue, mapEntry, l);

					/* Make the rich text field changes */
					if (fieldName.equalsIgnoreCase("Body")) { //$NON-NLS-1$
						try {
							RawValue rvContentType = syncObj.getData().getFieldValue(-255);
							ActionDataObj dao = syncObj.getData();

							// Without a MIME stream, HTML in -276 replaces the body value
							// entirely; otherwise an HTML content type in -255 just marks the
							// existing value as HTML.
							if (!lbStreamMime) {
								String html = dao.getFieldValueAsString(-276);
								if (null != html && html.length() > 0) {
									/* Replace the value by the html body */
									value.setHtmlBody(true);
									while (value.size() > 0) {
										value.removeValueAt(value.size() - 1);
									}
									value.appendValue(html);
									value.setContentType(rvContentType == null ? "" : rvContentType.toString()); //$NON-NLS-1$
								} else if (rvContentType != null && rvContentType.toString().toLowerCase(Locale.ENGLISH).contains("text/html")) { //$NON-NLS-1$
									value.setHtmlBody(true);
									value.setContentType(rvContentType.toString());
								}
							}
						} catch (Exception ex) {
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.dca.fieldmap", "Converter", "importDocGeneric", 2075, 0, "Exception on getting Content Type; assuming plain text", ex);
							}
						}
					}
				}
			}

			if (value != null) {

				if (value.getType() == 10) {
					/* Convert the language at this point */
					Locale locale = SyncLocale.getDefault();
					String lang = locale.getLanguage(); // language

					if (lang == null || lang.length() < 1) {
						lang = "en"; //$NON-NLS-1$
					}

					value.mapValue2Sync(converterInfo, lang);
				}

				if (fieldName.startsWith("@")) { //$NON-NLS-1$
					/* Special fields are not written to the document */
				} else if (fieldName.equalsIgnoreCase(Converter.PROPERTY_CATEGORY)) {
					String foldername = value.toString();
					// "@UNFILED" means no category is written.
					if (!foldername.equals("@UNFILED")) { //$NON-NLS-1$
						cs.setFieldList(doc, fieldName, foldername, ","); //$NON-NLS-1$
					}
				} else {
					boolean bFieldWithdrawn = false;

					/* The form is only written when adding data and when there is no $TITLE */
					if ("FORM".equalsIgnoreCase(fieldName)) { //$NON-NLS-1$
						if (!(syncObj.getActionType() == IActionTypes.ACTIONTYPE_CREATE)) {
							bFieldWithdrawn = true;
						}
						if (null != cs.getField(doc, "$TITLE")) { //$NON-NLS-1$
							bFieldWithdrawn = true;
						}
					}

					if (fieldName.equalsIgnoreCase("Body")) { //$NON-NLS-1$
						if (lbStreamMime) {
							bFieldWithdrawn = true;
						} else if (bAttachmentsRemoved) {
							boolean lbStripHeaders = syncObj.getData().containsField(-284)
									|| syncObj.getData().containsField(-285);

							if (!lbStripHeaders) {
								cs.setField(doc, fieldName, value, null, true, syncObj, false);
								bFieldWithdrawn = true;
							} else {
								Document unencryptedOriginalDoc = entry.getUnencryptedCopy();

								if (null == unencryptedOriginalDoc) {
									unencryptedOriginalDoc = entry.getOriginalDoc();
								}
								String isPrivate = cs.getFieldAsString(unencryptedOriginalDoc, "$KeepPrivate"); //$NON-NLS-1$
								// skip setting the body for a private original email
								if (null != isPrivate && "1".equals(isPrivate)) { //$NON-NLS-1$
									bFieldWithdrawn = false;
								} else {
									cs.setSFSRBody(
											doc,
											unencryptedOriginalDoc,
											entry,
											fieldName,
											value,
											null,
											true,
											syncObj,
											true);
									entry.reopenDocument(entry.getGUID());
									doc = entry.getProcessedDoc();
									bFieldWithdrawn = true;
								}
							}
						}
					}

					// An existing non-empty $MessageID is never overwritten.
					if (fieldName.equalsIgnoreCase("$MessageID")) { //$NON-NLS-1$
						if (null != cs.getField(doc, "$MessageID") && //$NON-NLS-1$
								!(cs.getFieldAsString(doc, "$MessageID").isEmpty())) { //$NON-NLS-1$
							bFieldWithdrawn = true;
						}
					}

					/* Recipient fields written by the MIME stream are kept */
					if (lbStreamMime &&
							("SendTo".equalsIgnoreCase(fieldName) || //$NON-NLS-1$
							"CopyTo".equalsIgnoreCase(fieldName) || //$NON-NLS-1$
							"BlindCopyTo".equalsIgnoreCase(fieldName))) { //$NON-NLS-1$

						if (null != cs.getField(doc, fieldName) && !(cs.getFieldAsString(doc, fieldName).isEmpty())) {
							bFieldWithdrawn = true;
						} else {
							bFieldWithdrawn = false;
						}
					}

					if (!bFieldWithdrawn) {
						// Empty values for fields starting with "$" are not written at all; other
						// empty values clear the field, except for type 6.
						if ('$' == fieldName.charAt(0) && value.toString().length() <= 0) {
							/* No information to anything with the field */
						} else {
							if (value.toString().length() == 0 && value.getType() != 6) {
								cs.setField(doc, fieldName, ""); //$NON-NLS-1$
							} else {
								cs.setField(doc, fieldName, value, syncObj);
							}
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Receives an incoming email, calendar event or mobile contact and finds or creates the Notes document
	 * corresponding to the object.
	 * 
	 * @param syncObj An object representing either an email, a calendar event or a mobile contact.
	 * @param entry The Lotus Notes document to be modified. entry must be of a type appropriate to syncObj's type.
	 */
	public void lookForMatch(SyncObj syncObj, Entry entry, CAFSession a_cafSession) throws CAException {
		/* If logging for FINEST level, log the length of time this method takes to run. */
		long studTimeStarted = System.currentTimeMillis();
		TimeZone a_zone = a_cafSession.getTimeZone();
		String corresponding;

		// Without a custom mapping class there is no matching, and a new document is always
		// created.
		if (customMappingClass == null) {
			entry.createDocument();
		} else {
			boolean bCreate = true;

			long inReplyOrFwdToLguid = 0;
			boolean inReplyTo = true;

			if (syncObj.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID) {
				/* Check for the reply and then forward information */
				String inToDocument = syncObj.getData().getFieldValueAsString(-254);
				if (null == inToDocument || 0 >= inToDocument.length()) {
					inToDocument = syncObj.getData().getFieldValueAsString(-277);
					inReplyTo = false;
				}
				if (null == inToDocument || 0 >= inToDocument.length()) {
					inToDocument = syncObj.getData().getFieldValueAsString(-284);
					inReplyTo = true;
				}
				if (null == inToDocument || 0 >= inToDocument.length()) {
					inToDocument = syncObj.getData().getFieldValueAsString(-285);
					inReplyTo = false;
				}

				if (null != inToDocument && inToDocument.length() > 0) {
					try {
						inReplyOrFwdToLguid = Long.parseLong(inToDocument);
					} catch (NumberFormatException ne) {
						inReplyOrFwdToLguid = 0;
					}

					if (0 != inReplyOrFwdToLguid) {
						try {
							SelectGUIDFromAccountIdLGUID.ResultRow strarr = null;
							strarr = SyncDataStore.getInstance().getGUIDFromLGuid(a_cafSession.getAccountID(), inReplyOrFwdToLguid);

							if (null != strarr && null != strarr.guid) {
								/* An existing GUID means the processed document's content is copied over */
								if (null != syncObj.getGUID() && !syncObj.getGUID().isEmpty()) {
									entry.addRichTextCopyDoc(entry.getProcessedDoc());
								}
								entry.createReplyDocument(strarr.guid, inReplyOrFwdToLguid, inReplyTo, syncObj);
								bCreate = false;
							}

							strarr = null;
						} catch (DBConnectionsAllUsedException e) {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.dca.fieldmap", "Converter", "lookForMatch", 2344, 0, e);
							}
						} catch (PersistenceException e) {
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.dca.fieldmap", "Converter", "lookForMatch", 2348, 0, e);
							}
						}
					}
				}
			}

			/* No new document is needed when the processed document already has the sync object's GUID */
			if (bCreate && null != entry && null != entry.getProcessedDoc()) {
				try {
					// The sync GUID is compared to the document's universal ID ignoring case; a
					// match reuses the processed document.
					bCreate = !(syncObj.getGUID().equalsIgnoreCase(entry.getProcessedDoc().getUniversalID()));
				} catch (NotesException neto) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.dca.fieldmap", "Converter", "lookForMatch", 2362, 0, "Notes exception on document " + entry.getProcessedDoc(), neto);
					}
				}
			}

			if (bCreate) {
				corresponding = customMappingClass.findCorrespondingDoc(syncObj, entry, a_zone);

				// A new document is created only when the custom class finds no corresponding
				// document.
				if (corresponding == null) {
					entry.createDocument();
				}
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.fieldmap", "Converter", "lookForMatch", 2375, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"inReplyToLguid=" + inReplyOrFwdToLguid, //$NON-NLS-1$
						"inReplyTo=" + inReplyTo, //$NON-NLS-1$
						"needToCreate=" + bCreate, //$NON-NLS-1$
						"elapsed time=" + (System.currentTimeMillis() - studTimeStarted) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Receives the caf object and the domino entry(doc) which is prepared to store the object and makes some final
	 * adjustments on them.
	 * 
	 * @param syncObj An object representing either an email, a calendar event or an mobile contact.
	 * @param entry The Lotus Notes document to be modified.
	 */
	private boolean prepareDominoEntry(SyncObj syncObj, Entry entry) throws CAException {
		boolean proceed = true;

		if (customMappingClass != null) {
			proceed = customMappingClass.prepareDominoEntry(syncObj, entry);
		}
		return proceed;
	}

	/**
	 * Receives the caf object and the domino entry from which the data is extracted to put into the objects and makes
	 * some final adjustments on the SyncObj object.
	 * 
	 * @param syncObj An object representing either an exported email, a calendar event or an mobile contact.
	 * @param entry The Lotus Notes document that was exported.
	 */
	private boolean prepareSyncObj(SyncObj syncObj, Entry entry) throws CAException {
		boolean proceed = true;

		if (customMappingClass != null) {
			proceed = customMappingClass.prepareSyncObj(syncObj, entry);
		}
		return proceed;
	}
}
