/*
 * Wraps an ActionObject as a table of RawValue cells addressed by column and row, with columns 0
 * to 5 exposed as first to sixth. Constructors either adopt a given ActionObject or build one from
 * an action type, device record ID, modification time and folder or info-type data, always passing
 * 0L to SObject. Typed adder overloads box each value in a RawValue and add it to a column. Typed
 * readers convert a cell back through RawValue's toString, toInt, toBoolean, toTSSDate or
 * getLocaleValue. Counts, lookups and key searches read column 0, and key searches return the
 * paired values from column 1.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TypeData.SObject;
import com.pelrara.sync.TSS.Util.Assertion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public abstract class ActionView extends SObject
{
	private static final long serialVersionUID = 1857404594023447087L;

	/**
	 * Every getter and adder works on this one object. The ActionObject constructor keeps the
	 * passed reference, so the view and any other holder of it see the same data.
	 */
	protected final ActionObject m_actionObject;

	public ActionView(final ActionObject ao)
   {
      super(0L);
      m_actionObject = ao;
   }

	public ActionView(final int actionType, final DeviceRecordID devRecID, final TSSDate actionModTime)
   {
      super(0L);
      m_actionObject = new ActionObject(actionType, devRecID, actionModTime);
   }

	public ActionView(final int actionType, final DeviceRecordID devRecID, final TSSDate actionModTime, final String folder, final String infoType)
   {
      super(0L);
      m_actionObject = new ActionObject(actionType, devRecID, actionModTime, folder, infoType);
   }

	public ActionView(final int actionType, final DeviceRecordID devRecID, final TSSDate actionModTime, final int folderID, final int infoTypeID)
   {
      super(0L);
      m_actionObject = new ActionObject(actionType, devRecID, actionModTime, folderID, infoTypeID);
   }

	public ActionView(final int actionType, final DeviceRecordID devRecID, final TSSDate actionModTime, final String folder, final int infoTypeID)
   {
      super(0L);
      m_actionObject = new ActionObject(actionType, devRecID, actionModTime, folder, infoTypeID);
   }

	/**
	 * Builds a bare ActionObject from the type alone, then sets folder and info type by name, so
	 * no device record ID or modification time is supplied.
	 */
	public ActionView(final int actionType, final String folder, final String infoType)
   {
      super(0L);
      m_actionObject = new ActionObject(actionType);
      m_actionObject.setFolder(folder);
      m_actionObject.setInfoType(infoType);
   }

	public ActionView(final int actionType, final int folderID, final int infoTypeID)
   {
      super(0L);
      m_actionObject = new ActionObject(actionType);
      m_actionObject.setFolder(folderID);
      m_actionObject.setInfoType(infoTypeID);
   }

	/**
	 * Builds the five-argument ActionObject first, then records the folder's LGUID, its device
	 * record ID and whether the folder is in the device.
	 */
	public ActionView(final int actionType, final DeviceRecordID devRecID, final TSSDate actionModTime, final String folder, final String infoType, final String folderLGUID, final DeviceRecordID folderDevRecID, final boolean folderInDevice)
   {
      super(0L);
      m_actionObject = new ActionObject(actionType, devRecID, actionModTime, folder, infoType);
      m_actionObject.setFolderLGUID(folderLGUID);
      m_actionObject.setFolderDevRecordID(folderDevRecID);
      m_actionObject.setFolderInDevice(folderInDevice);
   }

	public ActionView(final int actionType)
   {
      super(0L);
      m_actionObject = new ActionObject(actionType);
   }

	public final ActionObject getActionObject()
   {
      return m_actionObject;
   }

	public final int getActionType()
   {
      return m_actionObject.getActionType();
   }

	public final String getFolder()
   {
      return m_actionObject.getFolder();
   }

	public final int getFolderID()
   {
      return m_actionObject.getFolderID();
   }

	public final String getInfoType()
   {
      return m_actionObject.getInfoType();
   }

	public final int getInfoTypeID()
   {
      return m_actionObject.getInfoTypeID();
   }

	public final TSSDate getModTime()
   {
      return m_actionObject.getModTime();
   }

	public final TSSDate getReceivedTime()
   {
      return m_actionObject.getReceivedTime();
   }

	public final DeviceRecordID getDeviceRecordID()
   {
      return m_actionObject.getDeviceRecordID();
   }

	/**
	 * Every adder ends here, so how a column index outside the table is handled is decided by
	 * ActionObject.addElement.
	 */
	private final void addElement(final int column, final RawValue value)
   {
      m_actionObject.addElement(column, value);
   }

	/**
	 * Wraps the text in a RawValue. addFifthElement(String) and addSixthElement call this overload
	 * directly.
	 */
	private final void addElement(final int column, final String value)
   {
      addElement(column, new RawValue(value));
   }

	public final void addFirstElement(final RawValue value)
   {
      addElement(0, value);
   }

	public final void addFirstElement(final boolean value)
   {
      addElement(0, new RawValue(value));
   }

	public final void addFirstElement(final String value)
   {
      addFirstElement(new RawValue(value));
   }

	public final void addFirstElement(final int value)
   {
      addFirstElement(new RawValue(value));
   }

	public final void addSecondElement(final RawValue value)
   {
      addElement(1, value);
   }

	public final void addSecondElement(final String value)
   {
      addSecondElement(new RawValue(value));
   }

	public final void addSecondElement(final boolean value)
   {
      addSecondElement(new RawValue(value));
   }

	public final void addSecondElement(final int value)
   {
      addSecondElement(new RawValue(value));
   }

	public final void addSecondElement(final TSSDate date)
   {
      addSecondElement(new RawValue(date));
   }

	public final void addThirdElement(final int value)
   {
      addElement(2, new RawValue(value));
   }

	public final void addThirdElement(final boolean value)
   {
      addElement(2, new RawValue(value));
   }

	public final void addThirdElement(final RawValue value)
   {
      addElement(2, value);
   }

	public final void addThirdElement(final TSSDate date)
   {
      addThirdElement(new RawValue(date));
   }

	public final void addThirdElement(final String value)
   {
      addThirdElement(new RawValue(value));
   }

	public final void addFourthElement(final RawValue value)
   {
      addElement(3, value);
   }

	public final void addFifthElement(final RawValue value)
   {
      addElement(4, value);
   }

	public final void addFourthElement(final int value)
   {
      addFourthElement(new RawValue(value));
   }

	public final void addFourthElement(final boolean value)
   {
      addFourthElement(new RawValue(value));
   }

	public final void addFourthElement(final TSSDate date)
   {
      addFourthElement(new RawValue(date));
   }

	public final void addFifthElement(final TSSDate date)
   {
      addFifthElement(new RawValue(date));
   }

	public final void addFourthElement(final String value)
   {
      addFourthElement(new RawValue(value));
   }

	public final void addFifthElement(final String value)
   {
      addElement(4, value);
   }

	public final void addFifthElement(final boolean value)
   {
      addElement(4, new RawValue(value));
   }

	public final void addFifthElement(final int value)
   {
      addElement(4, new RawValue(value));
   }

	public final void addSixthElement(final String value)
   {
      addElement(5, value);
   }

	/**
	 * Reads row pos of column 5, the sixth column.
	 */
	public final String sixthStringAt(final int pos)
   {
      return stringAt(5, pos);
   }

	/**
	 * col is a zero-based column index, as the wrappers below show: 2 for the third column and 3
	 * for the fourth.
	 */
	public final void ensureColumnsFilled(final int col)
   {
      m_actionObject.ensureColumnsFilled(col);
   }

	public final void ensureThirdColumnFilled()
   {
      ensureColumnsFilled(2);
   }

	public final void ensureFourthColumnFilled()
   {
      ensureColumnsFilled(3);
   }

	/**
	 * Adds each list item to column col in list order. A String is wrapped in a RawValue, a
	 * DeviceRecordID contributes its getValue() result, and any other item is cast to RawValue, so
	 * other types throw ClassCastException. An empty list adds nothing.
	 */
	protected final void addElements(final int col, final List values)
   {
      for (int i = 0; i < values.size(); i++)
      {
         if (values.get(i) instanceof String)
            addElement(col, (String)values.get(i));
         else if (values.get(i) instanceof DeviceRecordID)
            addElement(col, ((DeviceRecordID)values.get(i)).getValue());
         else
            addElement(col, (RawValue)values.get(i));
      }
   }

	/**
	 * Like addElements but without the DeviceRecordID branch, so such an item reaches the RawValue
	 * cast and throws ClassCastException.
	 */
	private final void addStrings(final int col, final List values)
   {
      for (int i = 0; i < values.size(); i++)
      {
         if (values.get(i) instanceof String)
            addElement(col, (String)values.get(i));
         else
            addElement(col, (RawValue)values.get(i));
      }
   }

	protected final void addFirstElements(final List values)
   {
      addElements(0, values);
   }

	protected final void addFirstStrings(final List values)
   {
      addStrings(0, values);
   }

	protected final void addSecondElements(final List values)
   {
      addElements(1, values);
   }

	protected final void addSecondStrings(final List values)
   {
      addStrings(1, values);
   }

	protected final void addThirdElements(final List values)
   {
      addElements(2, values);
   }

	public final void addElementAt(final int col, final RawValue value)
   {
      addElement(col, value);
   }

	public final RawValue getElementAt(final int col, final int row)
   {
      return elementAt(col, row);
   }

	/**
	 * Goes through addElements, so unlike addFirstStrings and addSecondStrings it also accepts
	 * DeviceRecordID items.
	 */
	protected final void addThirdStrings(final List values)
   {
      addElements(2, values);
   }

	protected final int getCount(final int col)
   {
      return m_actionObject.getCount(col);
   }

	protected final int getFirstCount()
   {
      return getCount(0);
   }

	protected final int getSecondCount()
   {
      return getCount(1);
   }

	protected final int getThirdCount()
   {
      return getCount(2);
   }

	protected final int getFourthCount()
   {
      return getCount(3);
   }

	protected final int getFifthCount()
   {
      return getCount(4);
   }

	/**
	 * Returns only the length of column 0; column 1 is neither read nor compared.
	 */
	protected final int getBothCount()
   {
      return m_actionObject.getCount(0);
   }

	/**
	 * Checks through Assertion that columns 1 and 2 have the same length as column 0, then returns
	 * the column 0 length; lengths 4, 4 and 4 give 4.
	 */
	protected final int getThreeCount()
   {
      int a = m_actionObject.getCount(0);
      int b = m_actionObject.getCount(1);
      int c = m_actionObject.getCount(2);

      Assertion.isEqual(a, b);
      Assertion.isEqual(a, c);

      return a;
   }

	private final RawValue elementAt(final int col, final int row)
   {
      return m_actionObject.elementAt(col, row);
   }

	private final void setElementAt(final int col, final int row, final RawValue value)
   {
      m_actionObject.setElementAt(col, row, value);
   }

	/**
	 * Text of a cell via RawValue.toString. The typed readers below each convert the stored
	 * RawValue on every call with the matching RawValue method.
	 */
	protected final String stringAt(final int col, final int row)
   {
      return m_actionObject.elementAt(col, row).toString();
   }

	private final TSSDate dateAt(final int col, final int row)
   {
      return m_actionObject.elementAt(col, row).toTSSDate();
   }

	private final Locale localeAt(final int col, final int row)
   {
      return m_actionObject.elementAt(col, row).getLocaleValue();
   }

	private final int intAt(final int col, final int row)
   {
      return m_actionObject.elementAt(col, row).toInt();
   }

	private final boolean booleanAt(final int col, final int row)
   {
      return m_actionObject.elementAt(col, row).toBoolean();
   }

	public final RawValue firstElementAt(final int row)
   {
      return elementAt(0, row);
   }

	public final boolean firstBooleanAt(final int row)
   {
      return booleanAt(0, row);
   }

	public final String firstStringAt(final int row)
   {
      return stringAt(0, row);
   }

	public final int firstIntAt(final int row)
   {
      return intAt(0, row);
   }

	/**
	 * Column 0 may hold a field name either as a number or as text. A numeric cell is returned as
	 * its int, while a text cell is mapped to a field ID by ActionConversion.oldToNewFieldID.
	 */
	public final int getFieldNameIDAt(final int row)
   {
      final RawValue name = firstElementAt(row);
      if (name.isNumber())
      {
         return firstIntAt(row);
      }
      else
      {
         return ActionConversion.oldToNewFieldID(firstStringAt(row));
      }
   }

	public final RawValue secondElementAt(final int row)
   {
      return elementAt(1, row);
   }

	public final void setSecondElementAt(final int row, final RawValue value)
   {
      setElementAt(1, row, value);
   }

	public final RawValue fourthElementAt(final int row)
   {
      return elementAt(3, row);
   }

	public final String fourthStringAt(final int row)
   {
      return stringAt(3, row);
   }

	public final RawValue thirdElementAt(final int row)
   {
      return elementAt(2, row);
   }

	public final boolean thirdBooleanAt(final int row)
   {
      return booleanAt(2, row);
   }

	public final String secondStringAt(final int row)
   {
      return stringAt(1, row);
   }

	public final String thirdStringAt(final int row)
   {
      return stringAt(2, row);
   }

	public final int thirdIntAt(final int row)
   {
      return intAt(2, row);
   }

	public final int fourthIntAt(final int row)
   {
      return intAt(3, row);
   }

	public final boolean fourthBooleanAt(final int row)
   {
      return booleanAt(3, row);
   }

	public final int fifthIntAt(final int row)
   {
      return intAt(4, row);
   }

	public final boolean secondBooleanAt(final int row)
   {
      return booleanAt(1, row);
   }

	public final TSSDate secondDateAt(final int row)
   {
      return dateAt(1, row);
   }

	public final Locale secondLocaleAt(final int row)
   {
      return localeAt(1, row);
   }

	public final int secondIntAt(final int row)
   {
      return intAt(1, row);
   }

	public final TSSDate thirdDateAt(final int row)
   {
      return dateAt(2, row);
   }

	public final TSSDate fourthDateAt(final int row)
   {
      return dateAt(3, row);
   }

	public final RawValue fifthElementAt(final int row)
   {
      return elementAt(4, row);
   }

	public final String fifthStringAt(final int row)
   {
      return stringAt(4, row);
   }

	/**
	 * Linear scan of column 0 comparing with equals. It returns the first matching row, or -1 if
	 * nothing matches or the column is empty. value must not be null, because equals is called on
	 * it.
	 */
	public int getSearchValue(final String value)
   {

      for (int i = 0; i < getFirstCount(); i++)
      {
         if (value.equals(firstStringAt(i)))
            return i;
      }
      return -1;
   }

	/**
	 * Collects the column 1 string of every row whose column 0 string contains aKey as a
	 * substring, in row order. With aKey "Phone", rows named "Work Phone" and "Home Phone" both
	 * match. An empty column 0 yields an empty list, and an empty aKey matches every row, since
	 * indexOf("") is 0.
	 */
	public Collection<String> getAllEntriesByKey(final String aKey)
   {
      final Collection<String> entries = new ArrayList<String>();

      int valuePairCount = getBothCount();
      if (valuePairCount == 0)
         return entries;

      for (int i = 0; i < valuePairCount; i++)
      {
         if (firstStringAt(i).indexOf(aKey) > -1)
            entries.add(secondStringAt(i));
      }
      return entries;
   }
}
