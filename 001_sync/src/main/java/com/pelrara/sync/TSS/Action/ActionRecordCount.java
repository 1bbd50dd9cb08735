/*
 * Carries record-count statistics for one device and folder. The total count rides in the device
 * record ID. The insert, update, delete and status counts fill row 0 of columns one to four, and
 * the device name sits in the fifth column. Constructors write these values, and the getters read
 * row 0 back.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.IRecordIDStringTooLongException;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;

public final class ActionRecordCount extends ActionView
{
	private static final long serialVersionUID = -3029619202024056920L;

	public ActionRecordCount(String deviceName, String folder, String infoType, long actual, int insertcount, int updatecount, int deletecount, int statuscount)
	{
		super(ActionConstants.ACTION_RECORD_COUNT, new DeviceRecordID(actual), TSSDate.TSSDATE0, folder, infoType);
		addFifthElement(deviceName);
		setCounts(insertcount, updatecount, deletecount, statuscount);
	}

	public ActionRecordCount(String deviceName, String folder, String infoType, long actual, int insertcount, int updatecount, int deletecount)
	{
		super(ActionConstants.ACTION_RECORD_COUNT, new DeviceRecordID(actual), TSSDate.TSSDATE0, folder, infoType);
		addFifthElement(deviceName);
		// This shorter constructor stores a status count of 0.
		setCounts(insertcount, updatecount, deletecount, 0);
	}


	public ActionRecordCount(ActionObject actionObject)
	{
		super(actionObject);
		Assertion.isEqual(actionObject.getActionType(), ActionConstants.ACTION_RECORD_COUNT);
	}
	
	/**
	 * Reads the total back from the device record ID. If getLongValue throws
	 * IRecordIDStringTooLongException, the count is reported as 0.
	 */
	public long getRecordCount()
	{
		try
		{
			return getDeviceRecordID().getLongValue();
		}
		catch(IRecordIDStringTooLongException e)
		{
			return 0;
		}
	}
	
	/**
	 * Appends one RawValue per column. The getters read only row 0, so the first values written
	 * here are the ones reported.
	 */
	private void setCounts(int insertcount, int updatecount, int deletecount, int statuscount)
	{
		addFirstElement(new RawValue(insertcount));
		addSecondElement(new RawValue(updatecount));
		addThirdElement(new RawValue(deletecount));
		addFourthElement(new RawValue(statuscount));
	}
	
	public int getInsertCount()
	{
		return firstIntAt(0);
	}

	public int getUpdateCount()
	{
		return secondIntAt(0);
	}

	public int getDeleteCount()
	{
		return thirdIntAt(0);
	}

	public int getStatusCount()
	{
		return fourthIntAt(0);
	}
	
	public String getDeviceName()
	{
		return fifthStringAt(0);
	}
	
}
