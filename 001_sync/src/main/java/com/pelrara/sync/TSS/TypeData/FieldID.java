/*
 * Typed record ID for fields; the constructor passes the long straight to RecordID.
 */
package com.pelrara.sync.TSS.TypeData;

import com.pelrara.sync.TSS.TSSDataTypes.RecordID;

public final class FieldID extends RecordID {

	private static final long serialVersionUID = -8961017925385729016L;

	public FieldID(long recordID) {
		super(recordID);
	}

}
