/*
 * Holds a record as rows that pair a field name in the first column with a field value in the
 * second, with storage handled by ActionView and its m_actionObject. The list constructors add the
 * name list and then the value list, so the two lists line up by row index. Lookups scan rows in
 * order by string name or by numeric ID and return the first match. Device record mapping rows
 * reuse these rows with a reserved numeric name and extend into the third and fourth columns.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.logging.XLog;

import java.util.List;

abstract public class ActionRecord extends ActionView
{
	private static final long serialVersionUID = -6178200972739166339L;

	public ActionRecord(int action, DeviceRecordID id, TSSDate tsstime, List fieldnames, List fieldvalues, String folder, String infotype)
	{
		super(action, id, tsstime, folder, infotype);
		addFirstStrings(fieldnames);
		addSecondElements(fieldvalues);
	}
	
	public ActionRecord(int action, DeviceRecordID id, TSSDate tsstime, List fieldnames, List fieldvalues, int folder, int infotype)
	{
		super(action, id, tsstime, folder, infotype);
		addFirstElements(fieldnames);
		addSecondElements(fieldvalues);
	}

	public ActionRecord(int action, DeviceRecordID id, TSSDate tsstime, List fieldnames, List fieldvalues, String folder, int infotype)
	{
		super(action, id, tsstime, folder, infotype);
		addFirstStrings(fieldnames);
		addSecondElements(fieldvalues);
	}

    public ActionRecord(int action, DeviceRecordID id, TSSDate tsstime, List fieldnames, List fieldvalues, String folder, String infotype, String folderlguid, DeviceRecordID folderid, boolean latest)
    {
        super(action, id, tsstime, folder, infotype, folderlguid, folderid, latest);
        addFirstStrings(fieldnames);
        addSecondElements(fieldvalues);
    }

    public ActionRecord( ActionObject ao )
    {
		super( ao );
    }
    
    public final TSSDate getRecordModTime()
    {
        return getModTime();
    }

    public final int getFieldCount()
    {
        return getBothCount();
    }

    /**
     * Compares against getFieldName, so a numeric name matches in its converted string form.
     * Duplicate names resolve to the earliest row, and -1 means no match. A null fieldname throws
     * NullPointerException unless there are no rows.
     */
    public int findFieldRow(String fieldname)
    {
        for (int index = 0; index < getFieldCount(); ++index)
        {
            if (fieldname.equals(getFieldName(index)))
            {
                return index;
            }
        }
        return -1;
    }

    /**
     * Same scan as the string overload, but on getFieldNameID: names [5, 7, 5] searched for 5 give
     * row 0.
     */
    public int findFieldRow(int fieldname)
    {
        for (int index = 0; index < getFieldCount(); ++index)
        {
            if (fieldname == getFieldNameID(index))
            {
                return index;
            }
        }
        return -1;
    }

    public RawValue findFieldValue(String fieldname)
    {
        // Returns null when the name is absent; the int overload below behaves the same way.
        int row = findFieldRow(fieldname);
		if (row < 0)
		{
			return null;
		}
        else
        {
            return getFieldValue(row);
        }
    }

    public RawValue findFieldValue(int fieldname)
    {
        int row = findFieldRow(fieldname);
		if (row < 0)
		{
			return null;
		}
        else
        {
            return getFieldValue(row);
        }
    }

    public final String getFieldName(int row)
    {
        RawValue fieldname = firstElementAt(row);

        // string field names are returned as-is; numeric ones are converted to their old string form

        if ( ! fieldname.isNumber() )
            return firstStringAt(row);

        int intname = firstIntAt(row);

        return ActionConversion.newToOldFieldID(intname);
    }

    /*
    **  Return the numeric value of the field name at the given row.
    */
    public final int getFieldNameID(int row)
    {
        return getFieldNameIDAt(row);
    }

    /**
     * A null type is ignored. Every other call appends another "!Content Type" row instead of
     * replacing one, so after two calls findFieldValue returns the first value added.
     */
    public void setContentTypeValue(String contentType)
    {
        if(contentType == null)
        {
            return;
        }
        addFieldPair("!Content Type", new RawValue(contentType));
        if(XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.Action", "ActionRecord", "setContentTypeValue", 272, 0, "Adding content value=" + contentType);
        }
    }

    public final RawValue getFieldValue(int row)
    {
        return secondElementAt(row);
    }

    public final void setFieldValue(int row, RawValue value)
    {
        setSecondElementAt(row, value);
    }

    /**
     * Name and value are appended together, so both columns grow by one and keep their rows
     * paired.
     */
    public final void addFieldPair(String name, RawValue value)
    {
        addFirstElement(name);
        addSecondElement(value);
    }

    public final void addFieldPair(int name, RawValue value)
    {
        addFirstElement(name);
        addSecondElement(value);
    }

    /**
     * The getters below read the device ID, record ID and sync time from columns two to four at
     * the row that holds the reserved name. All four adds must therefore happen together.
     */
    public final void addDeviceRecordMapping(String deviceid, String recordid, TSSDate lastsync)
    {
        // -65 marks a device record mapping row
        addFirstElement(-65);
        addSecondElement(deviceid);
        ensureThirdColumnFilled();
        addThirdElement(recordid);
        ensureFourthColumnFilled();
        addFourthElement(lastsync);
    }

    public final String getDeviceRecordMappingDeviceID(int row)
    {
            // Each mapping getter first checks through Assertion.isEqual that the row's name ID
            // equals the reserved value, compared as a long.
            Assertion.isEqual(getFieldNameIDAt(row), -65L);
        
        return secondStringAt(row);
    }

    public final String getDeviceRecordMappingRecordID(int row)
    {
            Assertion.isEqual(getFieldNameIDAt(row), -65L);
        
        return thirdStringAt(row);
    }

    public final TSSDate getDeviceRecordMappingTime(int row)
    {
            Assertion.isEqual(getFieldNameIDAt(row), -65L);
        
        return fourthDateAt(row);
    }

	public void setObjectSize(int objectSize) 
	{
		m_actionObject.setObjectSize(objectSize);
	}
	/**
	 * Returns m_actionObject.calculateObjectSize() rather than reading back the value passed to
	 * setObjectSize.
	 */
	public int getObjectSize() 
	{
		return m_actionObject.calculateObjectSize();
	}
	/**
	 * Returns the number of columns (without regard to row count) in the object.
	 * Use getFirstCount() to get to the row count for the first column. 
	 */
	public int numberOfColumns() { return m_actionObject.numberOfColumns(); }
}
