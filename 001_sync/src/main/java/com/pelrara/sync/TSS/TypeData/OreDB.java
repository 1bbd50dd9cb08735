package com.pelrara.sync.TSS.TypeData;

import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.DBInt.CoreDB;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.DeleteGudRecordExById;
import com.pelrara.sync.db.queries.DeleteGudTimestampByID;
import com.pelrara.sync.db.queries.DeleteRecordMappingByGUDRecordIDAndDevice;
import com.pelrara.sync.db.queries.SelectDeviceRecordToGudMapping;
import com.pelrara.sync.db.queries.SelectGudExValueById;
import com.pelrara.sync.db.queries.SelectIdMappingByFieldName;
import com.pelrara.sync.db.queries.SelectNameMappingByFieldNameId;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DBConnectionsAllUsedException;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * Provides a method for converting a String field name to a ID value.
 */
public final class OreDB {
	/**
	 * These two caches are kept in step by updateFieldCache and hold every name looked up until
	 * clearCaches runs.
	 */
	private final static Map<String, FieldID> m_fieldIDCache = new Hashtable<String, FieldID>();
	private final static Map<FieldID, String> m_fieldNameCache = new Hashtable<FieldID, String>();

	private OreDB() {
	}

	public static void clearCaches() {
		m_fieldIDCache.clear();
		m_fieldNameCache.clear();
	}

	/**
	 * Returns null when the database has no free connection or the lookup fails; callers must
	 * handle null.
	 */
	public static FieldID getFieldID(final String fieldName) {
		try {
			return CoreDB.getFieldID(fieldName);
		}
		catch (DBConnectionsAllUsedException ex) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.TSS.TypeData", "OreDB", "getFieldID", 74, 0, ex);
			}
		}
		catch (PersistenceException ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.TypeData", "OreDB", "getFieldID", 79, 0, ex);
			}
		}
		return null;
	}

	public static FieldID fieldNameToFieldID(final String fieldName) throws PersistenceException {
		FieldID fieldID = (m_fieldIDCache.get(fieldName));

		if (fieldID != null) {
			return fieldID;
		}

		// A name missing from the table is not cached, so each later call queries again.
		SelectIdMappingByFieldName.ResultRow r = SelectIdMappingByFieldName.getOneRow(fieldName);

		if (null == r) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.TypeData", "OreDB", "fieldNameToFieldID", 106, 0, "field name " + fieldName + " does not exist");
			}
			return null;
		}
		fieldID = new FieldID(r.tsFieldNameId);

		updateFieldCache(fieldID, fieldName);

		return fieldID;
	}

	public static void updateFieldCache(FieldID fieldID, final String fieldName) {
		m_fieldIDCache.put(fieldName, fieldID);
		m_fieldNameCache.put(fieldID, fieldName);
	}

	public static String fieldIDToFieldName(FieldID fieldID) {
		// Zero is treated as no field and returns null without a query.
		if (null == fieldID || 0 == fieldID.getValue()) {
			return null;
		}

		String fieldName = m_fieldNameCache.get(fieldID);

		if (fieldName != null) {
			return fieldName;
		}

		// On a persistence error the result is null and nothing is cached.
		try {
			SelectNameMappingByFieldNameId.ResultRow r = SelectNameMappingByFieldNameId.getOneRow(fieldID.getValue());

			if (null == r) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.TypeData", "OreDB", "fieldIDToFieldName", 160, 0, "field name does not exist for id "
							+ fieldID.getValue(), new Exception("check the caller"));
				}
				return null;
			}
			fieldName = r.tsFieldName;
			updateFieldCache(fieldID, fieldName);
		}
		catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.TSS.TypeData", "OreDB", "fieldIDToFieldName", 171, 0, e);
			}
		}

		return fieldName;
	}

	public static int fieldIdToScaType(FieldID type) {
		return ActionConversion.oldToNewType(fieldIDToFieldName(type));
	}

	public static FieldID scaTypeToFieldId(int type) {
		return getFieldID(ActionConversion.newToOldType(type));
	}

	public static void clearAnchorsForUserDevice(long accountId, long deviceID) {
		try {
			// Only mappings of the "SyncML" kind for this account and device are removed.
			SelectDeviceRecordToGudMapping.ResultRow[] rrs = SelectDeviceRecordToGudMapping.getArray(accountId, deviceID, "SyncML");

			for (SelectDeviceRecordToGudMapping.ResultRow rr : rrs) {

				// For each mapped record, the device mapping, timestamp and extra record rows are
				// deleted one after another; a failure mid-way leaves earlier deletes in place.
				DeleteRecordMappingByGUDRecordIDAndDevice.execute(accountId, rr.gudRecId, deviceID);

				DeleteGudTimestampByID.execute(accountId, rr.gudRecId);

				DeleteGudRecordExById.execute(accountId, rr.gudRecId);
			}

		}
		catch (DBConnectionsAllUsedException ex) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.TSS.TypeData", "OreDB", "clearAnchorsForUserDevice", 207, 0, ex);
			}
		}
		catch (PersistenceException ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.TypeData", "OreDB", "clearAnchorsForUserDevice", 211, 0, ex);
			}

		}

	}

	/**
	 * @return byte[] containing the binary data for this object
	 */
	public static byte[] getBinaryRecord(long accountId, byte[] short_value, long gudId) {
		// if our short value is okay, just return it
		if ((short_value != null) && (short_value.length != 0)) {
			// A non-empty short value is returned as-is, without any database lookup.
			return short_value;
		}

		// might be some binary BLOB data or just some zeros here
		// to figure out, lookup the GUDexValue records for this id.
		// if we get any records, their values are concatenated
		// in sequence order
		try {
			SelectGudExValueById q1 = new SelectGudExValueById(accountId, gudId);
			q1.execute();
			SelectGudExValueById.ResultRow r1 = q1.nextRow();
			if (r1 == null) {
				// seems to be no multi parts, just return empty buffer array
				return new byte[0];
			}
			else {
				int seq = 1;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				for (; r1 != null; r1 = q1.nextRow()) {
					// Parts must come back numbered 1, 2, 3 and so on, so the bytes are joined in
					// order.
					Assertion.isEqual(r1.seq, seq, "sequence number returned out of order");
					seq++;
					// ok, good, append this to our buffer array!
					bos.write(r1.tsValue, 0, r1.tsValue.length);
				}
				return bos.toByteArray();
			}
		}
		catch (DBConnectionsAllUsedException ex) {
			// we failed, return what we have
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.TSS.TypeData", "OreDB", "getBinaryRecord", 250, 0, ex);
			}
			// On failure the caller gets back the short value it passed, which may be null or
			// empty.
			return short_value;
		}
		catch (PersistenceException ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.TypeData", "OreDB", "getBinaryRecord", 255, 0, ex);
			}
			return short_value;
		}
	}

	/**
	 * This method returns hashcode for a string by first converting it to uppercase then calculating the hashcode.
	 * 
	 * @param str the string to hash
	 * @return the hashcode of the string or zero if a null string is passed.
	 */
	public static int hashCode(String str) {

		// Uppercasing with the English locale makes names differing only in case hash alike,
		// whatever the default locale.
		return (str == null) ? 0 : str.toUpperCase(Locale.ENGLISH).hashCode();

	}
}
