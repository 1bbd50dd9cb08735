/*
 * Builds the status for a processed calendar notice from the SyncObj's identifiers; replies keep
 * the GUID, and other notices get a ForceDeleteStatus with a changed or random GUID.
 */
package com.pelrara.sync.dca;

import com.pelrara.sync.caf.ForceDeleteStatus;
import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.caf.Status;

import java.util.Random;

public class Outlook2013CalHandler extends DominoCnS
{
	@Override
	protected Status createNoticeProcessSuccessStatus(String sContentType)
	{
		Status status;

		if (sContentType != null && sContentType.contains("method=REPLY")) //$NON-NLS-1$
		{
			status = new Status((short) 1, (short) 1);
			status.setGUID(syncObj.getGUID(), syncObj.getDatabaseURI());
		}
		else
		{
			status = new ForceDeleteStatus((short) 1, (short) 1);

			String unid = syncObj.getGUID();
			// On a create the GUID keeps its length: eight zeros are prefixed and the last eight
			// characters dropped, so 32 characters in gives eight zeros followed by the first 24.
			if (unid != null && syncObj.getActionType() == IActionTypes.ACTIONTYPE_CREATE)
				unid = "00000000" + unid.substring(0, unid.length() - 8); //$NON-NLS-1$
			else if (unid == null)
			{
				Random rand = new Random();
				unid = Integer.toString(rand.nextInt());
			}

			status.setGUID(unid, syncObj.getDatabaseURI());
		}

		status.setLGUID(syncObj.getLGUID());
		status.setActionType(syncObj.getActionType());

		return status;
	}
}
