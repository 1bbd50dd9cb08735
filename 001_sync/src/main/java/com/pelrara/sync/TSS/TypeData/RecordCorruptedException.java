package com.pelrara.sync.TSS.TypeData;

import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;

/**
 * Exception thrown on a data integrity check when corrupted data is encountered.
 */
public class RecordCorruptedException extends Exception {

	private static final long serialVersionUID = -2106675572668000965L;

	private final GUDRecordID m_GUDRecordID;

	/**
	 * The id may be null; it is kept so handlers can tell which record failed.
	 */
	public RecordCorruptedException(GUDRecordID id) {
		super();
		m_GUDRecordID = id;
	}

	public RecordCorruptedException(GUDRecordID id, String s) {
		super(s);
		m_GUDRecordID = id;
	}

	public GUDRecordID getGUDRecordID() {
		return m_GUDRecordID;
	}

}
