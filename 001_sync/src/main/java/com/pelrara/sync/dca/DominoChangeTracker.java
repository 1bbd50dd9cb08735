package com.pelrara.sync.dca;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.caf.SessionPrivacyInfo;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.ChangeHistoryPurgeOlderThan;
import com.pelrara.sync.db.queries.SelectChangeHistoryForUser;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class DominoChangeTracker
{
	// Zero-based index of the last column
	private final static int LAST_COL = 16; 

	// The map of changes keyed by the document UNID.
	// Each entry holds a map of column keys to the recorded values.
	private final Map<String, Map<String, String>> dominoChangeTrackerMap = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());

	// Everything that is >= firstDataField will come from ActionDataObj's field_name/value arrays
	// Everything that is < firstDataField is taken directly from the SyncObj
	// Once the static initializer is complete, firstDataField will get the next index where the data from the ActionDataObj's arrays should be
	private static int firstDataField = 0;

	private static String SYNC_TIME = "Sync Time";
	private static String UNID = "Universal Note Id";
	private static String DIRECTION = "Dir";
	private static String DEVICE_ID = "Device Id";
	private static String S2D = "S2D";
	private static String D2S = "D2S";

	private static String INFO_TYPE = "InfoType";
	private static String TYPE = "Type";
	private static String TYPE_OF_CHANGE = "ChangeType";
	private static String DOC_NAME = "Name";
	private static String PARENT_FOLDER = "Parent Folder";
	private static String SOURCE_FOLDER = "Source Folder";
	private static String DEST_FOLDER = "Dest Folder";
	private static String MODIFIED_TIME = "Modified Time";

	public static String READ = "Read";
	private static String READ_ONLY = "Read Only";
	private static String CONTENT_TYPE = "Content Type";
	public static String ENCRYPTED = "Encrypted";
	private static String EVENT_TYPE = "EventType";

	private static String formatString = null;

	static
	{
		DataDescriptor.addColumn(SYNC_TIME, 0, 31);
		DataDescriptor.addColumn(UNID, 0, 33);
		DataDescriptor.addColumn(DEVICE_ID, 0, 46);
		DataDescriptor.addColumn(DIRECTION, 0, 4);
		DataDescriptor.addColumn(INFO_TYPE, 0, INFO_TYPE.length());
		DataDescriptor.addColumn(TYPE, 0, 11);
		DataDescriptor.addColumn(TYPE_OF_CHANGE, 0, 25);
		DataDescriptor.addColumn(DOC_NAME, 0, 20);
		DataDescriptor.addColumn(PARENT_FOLDER, 0, 33);
		DataDescriptor.addColumn(SOURCE_FOLDER, 0, 33);
		DataDescriptor.addColumn(DEST_FOLDER, 0, 33);
		DataDescriptor.addColumn(MODIFIED_TIME, 0, 31);

		// firstDataField is the count of columns filled straight from the SyncObj, 12 here, so
		// indexes 0 to 11 come from the SyncObj and index 12 onward is matched by field id in
		// add(). A column added above this line shifts that boundary.
		firstDataField = DataDescriptor.getNumberOfColumns(); // This must match the preceding columns exactly

		// The following columns are matched by field id against the ActionDataObj's field arrays
		DataDescriptor.addColumn(READ, -247, "EMail Read".length());
		DataDescriptor.addColumn(READ_ONLY, -268, "EMail Read Change Only".length());
		DataDescriptor.addColumn(CONTENT_TYPE, -255, 30);
		DataDescriptor.addColumn(ENCRYPTED, -269, "Encrypted".length());
		DataDescriptor.addColumn(EVENT_TYPE, -283, 10);

		StringBuilder sbFormat = new StringBuilder();
		// With 17 columns this builds "%-31s %-33s ... %-10s"; each width is a minimum pad for %s,
		// not a limit, so longer values widen the row.
		sbFormat.append("%-").append(DataDescriptor.getColumn(0).m_columnWidth);
		for (int i=1; i<DataDescriptor.getNumberOfColumns(); i++)
		{
			sbFormat.append("s %-").append(DataDescriptor.getColumn(i).m_columnWidth);
		}

		// Conversion for the last column
		sbFormat.append('s');
		formatString = sbFormat.toString();
	}
	
	// This tells us whether we are working server to device or device to server
	public enum SyncDirection
	{
		server2Device,
		device2server
	}

	private static final String ALARM_NAME = "DominoChanges";
	private static WallClock.Alarmable alarmable = new WallClock.Alarmable()
	{
		@Override
		public void alarmCallback()
		{
			// Returning here without adding a new alarm stops the purge cycle during shutdown.
			if (Dispatch.isQuitRequested())
			{
				if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoChangeTracker", "alarmCallback", 541, 0, "Quit has been requested, so this alarm is being aborted" );
				return;
			}
			
			
			int count=0;
			try
			{
				// A lifetime of zero or less turns purging off, but the alarm is still rescheduled
				// below.
				if (Configuration.NTS_DOMINO_CHANGE_TRACKER_LIFETIME_DAYS.getInt() > 0)
				{
					// Days are multiplied as long, so 30 days gives 30*24*60*60*1000 =
					// 2,592,000,000 ms, which would overflow int arithmetic. The cutoff uses
					// database time, not the local clock.
					final Timestamp expirationTime = new Timestamp(Heartbeat.getInstance().databaseTimeMillis() - (Configuration.NTS_DOMINO_CHANGE_TRACKER_LIFETIME_DAYS.getInt()*24L*60*60*1000));

					count = ChangeHistoryPurgeOlderThan.execute(expirationTime);
				}
			}
			catch(DBConnectionsAllUsedException e)
			{
				if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.dca", "DominoChangeTracker", "alarmCallback", 560, 0, e);
			}
			catch(PersistenceException e)
			{
				if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.dca", "DominoChangeTracker", "alarmCallback", 564, 0, e);
			}
			finally
			{
				// Reschedule the next purge
				WallClock.getInstance().addAlarm(ALARM_NAME, Configuration.NTS_DOMINO_CHANGE_TRACKER_CHECK_INTERVAL_SEC.getInt(), this);

				if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca", "DominoChangeTracker", "alarmCallback", 570, 0, "Purged " + count + " records from change_history table" );
			}
		}

		@Override
		public void alarmShutdown() { /* Take no action */ }	
	};

	// Static internal class for managing column headers and formating using String.format()
	static class DataDescriptor
	{	
		// List of headers - We use a list because its indexed starting at zero and has the add method that makes a fairly clean static initializer.
		static final List<ColumnDescriptor> columnDescriptions = new ArrayList<ColumnDescriptor>();

		// Utility map for looking up a column's index based on its key.
		static final Map<String, Integer> key2IndexMap= Collections.synchronizedMap(new HashMap<String, Integer>());
		
		static void addColumn(String colName, int actionConstId, int columnWidth)
		{
			columnDescriptions.add(new ColumnDescriptor(colName, actionConstId, colName, columnWidth));
			key2IndexMap.put(colName, columnDescriptions.size()-1);
		}

		// Get the number of configured columns. The columns returned match the size of the array returned by formatValues()
		static int getNumberOfColumns()
		{
			return columnDescriptions.size();
		}

		static boolean hasColumns()
		{
			return (!columnDescriptions.isEmpty());
		}

		static ColumnDescriptor getColumn(int index)
		{
			return columnDescriptions.get(index);
		}

		/**
		 * Format the input record based on the column configuration.
		 * Keys that have no configured column are collected into sbUnknown.
		 * @param syncTime time of the sync, or 0 for now
		 * @param unid the document UNID
		 * @param valuePairs the recorded values keyed by column key
		 * @param sbUnknown receives the keys and values that have no column
		 * @return the formatted column values
		 */
		static List<String> formatValues(final long syncTime, final String unid, final Map<String, String> valuePairs, final StringBuilder sbUnknown)
		{
			List<String> values = new ArrayList<String>(2 + valuePairs.size());

			// SYNC_TIME
			if (syncTime==0)
			{
				values.add(new Date().toString());
			}
			else
			{
				values.add(new Date(syncTime).toString());
			}
			values.add(unid);

			int processPairs = 0;
			if ((null != valuePairs) && (!valuePairs.isEmpty()))
			{
				// Column 0 is the sync time and column 1 the UNID, both added before this loop, so
				// lookup by key starts at index 2 and every later column adds exactly one entry,
				// even when empty, keeping the list length equal to the column count.
				for (int i = 2; i < columnDescriptions.size(); i++)
				{
					String fieldValue = "";
					
					ColumnDescriptor colDescr = columnDescriptions.get(i);

					String key = colDescr.m_Key;
					String value = valuePairs.get(key);
					if (null != value)
					{
						processPairs++;

						if ((colDescr.m_columnWidth > 0) && (value.length() > colDescr.m_columnWidth))
						{
							fieldValue = value.substring(0,	colDescr.m_columnWidth);
						}
						else
						{
							fieldValue = value;
						}
						
						if (READ.equalsIgnoreCase(colDescr.m_Key))
						{
							if ("1".equalsIgnoreCase(fieldValue))
							{
								fieldValue = "Read";
							}
							else if ("0".equalsIgnoreCase(fieldValue))
							{
								fieldValue = "Unread";							
							}
						}
						else if (ENCRYPTED.equalsIgnoreCase(colDescr.m_Key))
						{
							if ("1".equalsIgnoreCase(fieldValue))
							{
								fieldValue = "Encrypted";
							}
							else if ("0".equalsIgnoreCase(fieldValue))
							{
								fieldValue = "Unencrypted";							
							}
						}
					}
					values.add(fieldValue);
				}

				// processPairs counts only keys matched to a column, so any extra key in the
				// record, such as one taken from an ActionDataObj field with no column, makes the
				// counts differ.
				if (processPairs != valuePairs.size())
				{
					if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.dca", "DominoChangeTracker$DataDescriptor", "formatValues", 184, 0, "Mismatch of valuePairs and expected values. processPairs=" + processPairs +"!=" + valuePairs.size() + "=" + valuePairs.size());

					// Not every value has a column, so collect the unknown keys and report them.

					Set<String> knownKeys = new HashSet<String>();
					// This starts at 1, so the UNID column key is also treated as known; a value
					// stored under that key is not reported as unknown even though the loop above
					// never reads it.
					for (int i=1; i<columnDescriptions.size(); i++)
					{
						knownKeys.add(columnDescriptions.get(i).m_Key);
					}

					Set<String> valueKeys = new HashSet<String>(valuePairs.keySet());

					valueKeys.removeAll(knownKeys);
					if (!valueKeys.isEmpty())
					{
						for (String key : valueKeys)
						{
							if (sbUnknown.length()>0) sbUnknown.append(", ");
							sbUnknown.append(key).append("='").append(valuePairs.get(key)).append('\'');
						}
					}
				}
			}


			return values;
		}
	}

	// Class for managing the values of their respective columns
	// Making them use getters becomes clumsy when creating them in the static initializer.
	static class ColumnDescriptor
	{
		final String m_Header;
		int m_Id;
		final String m_Key;
		final int m_columnWidth;

		ColumnDescriptor(final String header, int id, final String key, final int colWidth)
		{
			m_Header = header;
			m_Id = id;
			m_Key = key;
			m_columnWidth = colWidth;
		}
	}

	public DominoChangeTracker()
	{
	}

	public boolean hasData()
	{
		return (!dominoChangeTrackerMap.isEmpty());
	}

	// Records the relevant fields of the SyncObj, keyed by its GUID
	public void add(SyncObj syncObj, SyncDirection direction, String deviceId)
	{
		SessionPrivacyInfo privacyInfo = XLogManager.getInstance().getPrivacyInfo();

		Map<String, String> unidRecord = new HashMap<String, String>();
		
		if (null != deviceId) unidRecord.put(DEVICE_ID, deviceId);

		// Record whether the change went from server to device or from device to server
		String strDirection = S2D;
		if (direction==SyncDirection.device2server) strDirection = D2S;
		unidRecord.put(DIRECTION, strDirection);
		unidRecord.put(INFO_TYPE, ActionConstants.infoTypeToString(syncObj.getInformationType()));
		unidRecord.put(TYPE, syncObj.getActionTypeString());

		// Log the type of change
		String actionType = syncObj.getActionTypeString();
		if (!actionType.isEmpty())
		{
			// This keeps the part after the first 20 characters of the action type string; a
			// string of 20 characters or fewer gives an empty value.
			unidRecord.put(TYPE_OF_CHANGE, actionType.substring(Math.min(20, actionType.length())));
		}

		String docName = syncObj.getNameField();
		String docSubName = docName;
		if (null != privacyInfo)
		{
			if (privacyInfo.hideAllFields())
			{
				// With privacy hiding all fields, only the length of the name is kept, for example
				// "...Length:0" when the name is null.
				docSubName = "@@@ Sensitive Data Removed @@@ Length:" + (null!=docName?docName.length():0);
			}
			else if (docName != null)
			{
				docSubName = docName.substring(0, Math.min(20, docName.length()));
			}
		}
		else if (docName != null)
		{
			docSubName = docName.substring(0, Math.min(20, docName.length()));
		}
		unidRecord.put(DOC_NAME, docSubName);

		// The parent folder is recorded only for information types -26 and -27.
		if ( ((ActionConstants.FIELD_TYPE_EMAIL_ID == syncObj.getInformationType()) || (ActionConstants.FIELD_TYPE_FOLDER_ID == syncObj.getInformationType())) )
		{
			unidRecord.put(PARENT_FOLDER, syncObj.getParentFolderGuid());
		}

		// Add destination and source folders if a move
		if ((IActionTypes.ACTIONTYPE_MOVE == syncObj.getActionType()) || ((IActionTypes.ACTIONTYPE_UPDATE == syncObj.getActionType()) && (syncObj.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID) && syncObj.isMove()))
		{
			if (!syncObj.getSourceFolderName().isEmpty()) unidRecord.put(SOURCE_FOLDER, syncObj.getSourceFolderName());
			if (!syncObj.getDestinationFolderName().isEmpty()) unidRecord.put(DEST_FOLDER, syncObj.getDestinationFolderName());
		}

		// Date Modified
		unidRecord.put(MODIFIED_TIME, syncObj.getTimestamp().toString());


		ActionDataObj data = syncObj.getData();
		if (null != data)
		{
			Iterator<Object> nameIterator = null;
			Iterator<Object> valueIterator = null;
			List<Object> fieldNames = data.getFieldNamesList();
			List<Object> fieldValues = data.getFieldValuesList();

			if (fieldNames != null) nameIterator = fieldNames.iterator();
			if (fieldValues != null) valueIterator = fieldValues.iterator();

			if ((nameIterator != null) && (valueIterator != null))
			{
				while (nameIterator.hasNext())
				{
					Object fieldName = nameIterator.next();
					// valueIterator is advanced in step with nameIterator; a values list shorter
					// than the names list throws NoSuchElementException here.
					Object fieldValue = valueIterator.next();		

					// Go through our preconfigured columns of data from the ActionDataObj to find a match by field id
					for (int i=firstDataField; i<DataDescriptor.getNumberOfColumns(); i++)
					{
						Integer key = DataDescriptor.columnDescriptions.get(i).m_Id;
						// Every data column is checked, so one field name could match more than
						// one column if ids repeat.
						if (key.toString().equalsIgnoreCase(fieldName.toString()))
						{
							unidRecord.put(DataDescriptor.columnDescriptions.get(i).m_Key, fieldValue.toString());
						}
					}
				}
			}
		}

		String id = syncObj.getGUID();
		// When the GUID is null or empty, the numeric LGUID is used as the key. A later add() for
		// the same id replaces the earlier record.
		if ((null == id) || (id.isEmpty())) id = Long.toString(syncObj.getLGUID());

		dominoChangeTrackerMap.put(id, unidRecord);
	}


	/**
	 * de-serialize and load the bytes into the map
	 */
	protected void load(byte[] serializedMap)
	{
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(serializedMap);
			ObjectInputStream in = new ObjectInputStream(bis);

			@SuppressWarnings("unchecked")
			final Map<String, Map<String, String>> dominoChangeTrackerMapTmp = (Map<String, Map<String, String>>)in.readObject();

			// putAll merges into the current map, so entries loaded here overwrite any existing
			// record with the same key. A read failure is logged and leaves the map as it was.
			dominoChangeTrackerMap.putAll(dominoChangeTrackerMapTmp);
		}
		catch(IOException ex)
		{
			if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.dca", "DominoChangeTracker", "load", 391, 0, ex);
		}
		catch(ClassNotFoundException ex)
		{
			if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.dca", "DominoChangeTracker", "load", 395, 0, ex);
		}
	}

	// serialize the map (does not persist to disk)
	public byte[] serializeMap()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out = null;

		try
		{
			out = new ObjectOutputStream(bos);   
			// The synchronized map is itself written, so it must stay Serializable for load() to
			// read it back as a Map.
			out.writeObject(dominoChangeTrackerMap);
		}
		catch(IOException ex)
		{
			if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.dca", "DominoChangeTracker", "serializeMap", 409, 0, ex);
		}

		// On an IOException the stream may be partial or empty, and those bytes are still
		// returned.
		return bos.toByteArray();
	}

	/**
	 * Print the contents of the DCA Changes to a PrintStream. 
	 * @param psOut
	 * @param accountId
	 */
	public static void printStatus(final PrintStream psOut, long accountId)
	{
		try
		{
			StringBuilder sbOut = new StringBuilder();

			List<SelectChangeHistoryForUser.ResultRow> results = SelectChangeHistoryForUser.getArrayList(accountId);
			boolean bPrintHeader = true;

			if ((null != results) && (!results.isEmpty()))
			{
				psOut.append("Total Records: ").append(Integer.toString(results.size())).append('\n');
				for (final SelectChangeHistoryForUser.ResultRow result : results)
				{
					// Each stored row is a separate serialized map, so a new tracker is loaded per
					// row to keep rows apart. The header is printed only before the first row.
					DominoChangeTracker domChgHist = new DominoChangeTracker();

					domChgHist.load(result.data);
					domChgHist.formatChanges(psOut, sbOut, result.entryTime.getTime(), bPrintHeader);

					bPrintHeader = false;
				}
			}
			else
			{
				psOut.append("Total Records: 0\n");
			}
		}
		catch(DBConnectionsAllUsedException e)
		{
			if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.dca", "DominoChangeTracker", "printStatus", 439, 0, e);
			psOut.append("DBConnectionsAllUsedException, unable to print status.");
		}
		catch(PersistenceException e)
		{
			if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.dca", "DominoChangeTracker", "printStatus", 444, 0, e);
			psOut.append("PersistenceException, unable to print status.");
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sbOut = new StringBuilder();
		// A single record has no stored entry time, so the current time is shown as the sync time.
		formatChanges(null, sbOut, System.currentTimeMillis(), true); // Have TimeStamp when rendering an individual record default to now

		return sbOut.toString();
	}
	
	// Print the header row with the column names
	private void printHeader(Formatter formatter)
	{
		// A mismatch is only logged; the header is still formatted with 17 fixed indexes, so fewer
		// columns would throw IndexOutOfBoundsException.
		if ((LAST_COL+1) != DataDescriptor.getNumberOfColumns())
		{
			if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.dca", "DominoChangeTracker", "printHeader", 463, 0, "The expected " + "column count does not match.  Expected=" + LAST_COL + "!=" + DataDescriptor.getNumberOfColumns() + "=Actual" );
		} 
		
		formatter.format(formatString,
				DataDescriptor.columnDescriptions.get(0).m_Header,
				DataDescriptor.columnDescriptions.get(1).m_Header,
				DataDescriptor.columnDescriptions.get(2).m_Header,
				DataDescriptor.columnDescriptions.get(3).m_Header,
				DataDescriptor.columnDescriptions.get(4).m_Header,
				DataDescriptor.columnDescriptions.get(5).m_Header,
				DataDescriptor.columnDescriptions.get(6).m_Header,
				DataDescriptor.columnDescriptions.get(7).m_Header,
				DataDescriptor.columnDescriptions.get(8).m_Header,
				DataDescriptor.columnDescriptions.get(9).m_Header,
				DataDescriptor.columnDescriptions.get(10).m_Header,
				DataDescriptor.columnDescriptions.get(11).m_Header,
				DataDescriptor.columnDescriptions.get(12).m_Header,
				DataDescriptor.columnDescriptions.get(13).m_Header,
				DataDescriptor.columnDescriptions.get(14).m_Header,
				DataDescriptor.columnDescriptions.get(15).m_Header,
				DataDescriptor.columnDescriptions.get(16).m_Header);
	}

	private void formatChanges(PrintStream psOut, StringBuilder sbOut, final long syncTime, final boolean bPrintHeader)
	{
		Formatter formatter = new Formatter(sbOut, Locale.ENGLISH);

		if (bPrintHeader)
		{
			printHeader(formatter);
			sbOut.append('\n');
		}

		SortedSet<String> sortedUnids = new TreeSet<String>();

		// Locking the synchronized map keeps add() and load() from changing it while its keys are
		// copied and values read.
		synchronized(dominoChangeTrackerMap)
		{
			sortedUnids.addAll(dominoChangeTrackerMap.keySet());

			// Output in unid sorted order
			Iterator<String> keys = sortedUnids.iterator();

			// Print the final results
			while(keys.hasNext())
			{
				String unid = keys.next();
				Map<String, String> values = dominoChangeTrackerMap.get(unid);

				List<String> formattedValues = null;

				try
				{
					StringBuilder sbUnknown = new StringBuilder();

					formattedValues = DataDescriptor.formatValues(syncTime, unid, values, sbUnknown);
					
					formatter.format(formatString,
							formattedValues.get(0),
							formattedValues.get(1),
							formattedValues.get(2),
							formattedValues.get(3),
							formattedValues.get(4),
							formattedValues.get(5),
							formattedValues.get(6),
							formattedValues.get(7).replaceAll("\\r\\n|\\r|\\n|\\t", " "),
							formattedValues.get(8),
							formattedValues.get(9),
							formattedValues.get(10),
							formattedValues.get(11),
							formattedValues.get(12),
							formattedValues.get(13),
							formattedValues.get(14).replaceAll("\\r\\n|\\r|\\n|\\t", " "),
							formattedValues.get(15),
							formattedValues.get(16));

					// Keys with no column are appended after the formatted row on the same line.
					if (sbUnknown.length()>0) sbOut.append(sbUnknown);

					if (null != psOut)
					{
						// If we have a PrintStream instance, then write line by line and clear the underlying StringBuilder
						psOut.println(sbOut.toString());
						sbOut.setLength(0);
					}
					else
					{
						// If we have no PrintStream instance, then append a newline as a separator to build multiple lines
						sbOut.append('\n');
					}
				}
				catch(Exception e)
				{
					if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.dca", "DominoChangeTracker", "formatChanges", 526, 0, "unid=" + unid + ", values=" + values + ", formattedValues=" + formattedValues, e);
				}
			}

		} // End synchronized block for dominoChangeTrackerMap
		formatter.close();
	}

	static public void startPurgeCycle()
	{
		// Check the table initially, then reschedule after that
		if (!Configuration.isInstallLotusLive())
		{
			// The first purge runs 10 seconds after start; later runs use the configured interval.
			// LotusLive installs never start the cycle.
			WallClock.getInstance().addAlarm(ALARM_NAME, 10, alarmable);
		}
	}
}
