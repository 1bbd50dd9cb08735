/*
 * Wraps the result enumeration handed to newIEnumObject in an inner IEnumObject that returns each
 * chunk with the same items and count. On every Next call it only logs, at FINEST level: the
 * attachment names of email items (FIELD_TYPE_EMAIL_ID), the information type of other SyncObj
 * items, and any non-SyncObj entry.
 */
package com.pelrara.sync.caf;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.SessionInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public final class ExampleTravelerSyncObjHook
	extends TravelerSyncObjHook
{

	private final class AttachmentFilterIEnumObject
		implements IEnumObject
	{
		final IEnumObject e;

		public AttachmentFilterIEnumObject(IEnumObject ienum)
		{
			e = ienum;
		}

		@Override
		public int Next(Object[] chunk)
			throws CAFException
		{
			if( XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLentering("com.pelrara.sync.caf", "ExampleTravelerSyncObjHook$AttachmentFilterIEnumObject", "Next", 41, 0);
			}
			int retNumber = 0;
			// The wrapped enumeration fills only the first retNumber slots of chunk, so the loop
			// below stops at retNumber rather than at chunk.length.
			retNumber = e.Next(chunk);

			for( int i = 0 ; i < retNumber ; ++i ) {
				Object next = chunk[i];
				if( next instanceof SyncObj ) {
					SyncObj so = (SyncObj)next;
					// Only the email type gets attachment handling; every other information type
					// is logged by number and left as it is.
					switch( so.getInformationType() ) {
					// email information type
					case ActionConstants.FIELD_TYPE_EMAIL_ID:
							handleEmail( so );
							break;
					default:
						if( XLog.isLoggable(XLog.FINEST) ) {
							XLog.zIMPLfinest("com.pelrara.sync.caf", "ExampleTravelerSyncObjHook$AttachmentFilterIEnumObject", "Next", 55, 0, Integer.toString(so.getInformationType()));
						}
						break;
					}
				} else {
					if( XLog.isLoggable(XLog.FINEST) ) {
						XLog.zIMPLfinest("com.pelrara.sync.caf", "ExampleTravelerSyncObjHook$AttachmentFilterIEnumObject", "Next", 60, 0, next.toString());
					}
				}
			}
			if( XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLexiting("com.pelrara.sync.caf", "ExampleTravelerSyncObjHook$AttachmentFilterIEnumObject", "Next", 63, 0);
			}
			// The count from the wrapped enumeration is returned unchanged, so callers get exactly
			// the items it produced.
			return retNumber;
		}

		private void handleEmail( SyncObj so )
		{
			List<AttachmentObj> atts = so.getAttachmentList();
			// A null list and an empty list are treated alike and log "No attachments".
			if( atts == null || atts.isEmpty() ) {
				if( XLog.isLoggable(XLog.FINEST) ) {
					XLog.zIMPLfinest("com.pelrara.sync.caf", "ExampleTravelerSyncObjHook$AttachmentFilterIEnumObject", "handleEmail", 77, 0, "No attachments");
				}
			} else {
				for( Iterator<AttachmentObj> it = atts.iterator() ; it.hasNext() ; ) {
					AttachmentObj att = it.next();
					if( XLog.isLoggable(XLog.FINEST) ) {
						XLog.zIMPLfinest("com.pelrara.sync.caf", "ExampleTravelerSyncObjHook$AttachmentFilterIEnumObject", "handleEmail", 84, 0, att.getName() + " attachment");
					}
				}
			}
		}

	}

	public ExampleTravelerSyncObjHook(Properties props)
	{
		super(props);
	}

	@Override
	public IEnumObject newIEnumObject(SessionInfo sessionInfo, MappedURI mtdb, IEnumObject results, boolean requestingFullItem)
	{
		// The isLoggable guard keeps the message string from being built when FINEST is off.
		if( XLog.isLoggable(XLog.FINEST) ) {
			XLog.zIMPLfinest("com.pelrara.sync.caf", "ExampleTravelerSyncObjHook", "newIEnumObject", 110, 0, sessionInfo.getLoginName()+" @ "+mtdb.toString()+" is requesting items");
		}
		// Each call builds a new wrapper around the given results, so no state is shared between
		// requests.
		return new AttachmentFilterIEnumObject(results);
	}
}
