/*
 * Copies record details from an iterator into a chunk, skipping those whose record id the session
 * reports as cached.
 */
package com.pelrara.sync.caf.util;

import com.pelrara.sync.dca.CGudRecordDetails;
import com.pelrara.sync.util.SessionInfo;

import java.util.Iterator;

/** Class to filter out any syncObjs that are in the cached list
 */
public class EnumMinusCached implements IEnumObject
{
	private final Iterator <CGudRecordDetails>enumeration;
	private final SessionInfo sInfo;

	public EnumMinusCached(Iterator <CGudRecordDetails>iterator, SessionInfo sessionInfo)
	{
		enumeration = iterator;
		sInfo = sessionInfo;
	}

	@Override
	public int Next(Object[] chunk)
	{
		CGudRecordDetails next ;
		int count=chunk.length;
		int pos=0;
		// Skipped items use no chunk slot, so reading continues until the chunk fills or the
		// iterator ends.
		while(pos < count && enumeration.hasNext()) {
			next = enumeration.next();
			if (!sInfo.isCachedSyncObj(next.getGuidRecordID())){
				chunk[pos++] = next;
			}
		}
		return pos;
	}
}
