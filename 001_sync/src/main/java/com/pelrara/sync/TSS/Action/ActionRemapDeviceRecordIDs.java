/*
 * Asks for device record IDs to be remapped. Old IDs go in as field names and new IDs as field
 * values through ActionRecord, so row i maps old ID i to new ID i. Optional flags and a number
 * occupy row 0 of the third, fourth and fifth columns, and info types are listed in the sixth
 * column. Each getter for an optional column checks that column's count first and falls back to
 * false or 0 when nothing was stored.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.logging.XLog;

import java.util.List;

public final class ActionRemapDeviceRecordIDs extends ActionRecord
{
    private static final long serialVersionUID = 609486894238001504L;

	public ActionRemapDeviceRecordIDs(TSSDate tsstime, List<String> oldDeviceRecordIDs, List<String> newDeviceRecordIDs, String folder, String[] types)
	{
		// The first type becomes the action's info type, or null when the array is empty. All
		// types, including the first, are also listed in the sixth column.
		super(ActionConstants.ACTION_REMAP_DEVICE_RECORDIDS, new DeviceRecordID(0L), tsstime, oldDeviceRecordIDs, newDeviceRecordIDs, folder, types.length > 0 ? types[0] : null);
		setMultipleInfoTypes(types);
	}

    public ActionRemapDeviceRecordIDs(TSSDate tsstime, List<String> oldDeviceRecordIDs, List<String> newDeviceRecordIDs, String folder, String infoType)
    {
        super(ActionConstants.ACTION_REMAP_DEVICE_RECORDIDS, new DeviceRecordID(0L), tsstime, oldDeviceRecordIDs, newDeviceRecordIDs, folder, infoType);
        setMultipleInfoTypes(infoType);
    }

    public ActionRemapDeviceRecordIDs(TSSDate tsstime, List<String> oldDeviceRecordIDs, List<String> newDeviceRecordIDs, String folder, String infoType, boolean ood)
    {
        super(ActionConstants.ACTION_REMAP_DEVICE_RECORDIDS, new DeviceRecordID(0L), tsstime, oldDeviceRecordIDs, newDeviceRecordIDs, folder, infoType);
        setMultipleInfoTypes(infoType);
        setRecordOOD(ood);
    }

    /**
     * Delegates to the ood constructor first, so the third column is filled before the fourth
     * receives the focused flag.
     */
    public ActionRemapDeviceRecordIDs(TSSDate tsstime, List<String> oldDeviceRecordIDs, List<String> newDeviceRecordIDs, String folder, String infoType, boolean ood, boolean focused)
    {
        this(tsstime, oldDeviceRecordIDs, newDeviceRecordIDs, folder, infoType, ood);
        setCreateFakeDeletes(focused);
    }

	public ActionRemapDeviceRecordIDs(ActionObject ao)
	{
		super(ao);
		Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_REMAP_DEVICE_RECORDIDS);
	}

    private void setCreateFakeDeletes(boolean fakedeletes)
    {
        if(XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.TSS.Action", "ActionRemapDeviceRecordIDs", "setCreateFakeDeletes", 149, 0, fakedeletes, m_actionObject);
        }
        addFourthElement(fakedeletes);
        if(XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.TSS.Action", "ActionRemapDeviceRecordIDs", "setCreateFakeDeletes", 151, 0, m_actionObject);
        }
    }

    /**
     * getCount(3) refers to the fourth column, since column indexes here start at 0. With no
     * entry, the answer is false.
     */
    public boolean shouldCreateFakeDeletes()
    {
        if(getCount(3) > 0)
        {
            return fourthBooleanAt(0);
        } else
        {
            return false;
        }
    }

    private void setRecordOOD(boolean ood)
    {
        if(XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.TSS.Action", "ActionRemapDeviceRecordIDs", "setRecordOOD", 177, 0, ood, m_actionObject);
        }
        addThirdElement(ood);
        if(XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.TSS.Action", "ActionRemapDeviceRecordIDs", "setRecordOOD", 179, 0, m_actionObject);
        }
    }

    public boolean shouldSetRecordOOD()
    {
        if(getCount(2) > 0)
        {
            return thirdBooleanAt(0);
        } else
        {
            return false;
        }
    }


    public void setHighBit(int ood)
    {
        addFifthElement(ood);
    }

    /**
     * Returns 0 when the fifth column is empty, which is the case when setHighBit was never
     * called.
     */
    public int getHighBit()
    {
        if(getCount(4) > 0)
        {
            return fifthIntAt(0);
        } else
        {
            return 0;
        }
    }


    private void setMultipleInfoTypes(String[] infoTypes)
    {
        for (String infoType : infoTypes)
        {
            addSixthElement(infoType);
        }
    }

    private void setMultipleInfoTypes(String infoType)
    {
        addSixthElement(infoType);
    }

    /**
     * Counts the sixth-column entries. Valid indexes for getMultipleInfoType run from 0 to this
     * count minus 1.
     */
    public int getMultipleInfoTypeCount()
    {
        return getCount(5);
    }

    public String getMultipleInfoType(int index){
        return sixthStringAt(index);
    }

}
