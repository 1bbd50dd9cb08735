/*
 * Collects actions in an in-memory list instead of sending them: add ignores null and appends
 * under the object lock, getObjectHolder returns the live list, and sendAction does nothing and
 * returns 0.
 */
package com.pelrara.sync.TSS.AppSrv;

import com.pelrara.sync.TSS.Action.ActionObject;

import java.util.ArrayList;
import java.util.List;

public final class ServerAccessDataMgr extends ActionServerMgr
{
	private final List<ActionObject> m_list;

	public ServerAccessDataMgr()
	{
		m_list = new ArrayList<ActionObject>();
	}

    @Override
    public synchronized void add(ActionObject actionObject) {
        if(null == actionObject) {
            return;
        }
        m_list.add(actionObject);
    }

	public List<ActionObject> getObjectHolder()
	{
		return m_list;
	}

	@Override
	public int sendAction(ActionObject ao)	{	return 0;	}
}
