/*
 * Inserts one row into ts_record_mapping, filling all thirteen of its listed columns from values
 * held by an immutable statement object. Each static entry point builds an instance from its
 * arguments and runs executeStatement, inherited from AbstractUpdateStatement. The overridden
 * getSqlString and setParameters supply the SQL text and the bound values. The
 * executeEnterpriseMigration variants first install an EnterpriseMigrationStatementExecutor as the
 * calling thread's default executer and reset that default afterwards, so the setting lasts for
 * only one insert. The overloads that take an ISQLExceptionFilter differ only in passing it on to
 * executeStatement.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class InsertRecordMappingAll extends AbstractUpdateStatement
{
	/**
	 * The column order here fixes the placeholder indexes used in setParameters: the first ? is
	 * TS_ACCOUNT_ID and the thirteenth is TS_CHANGE_MOVE. Adding or reordering a column therefore
	 * means renumbering every later set call.
	 */
	private static final String s_SQL = "INSERT INTO ts_record_mapping (TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_DEVICE_ID,TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TIME_SENT,TS_REMEMBER,TS_CHANGE_DATA,TS_TYPE_FIELD_ID,TS_FOLDER_GUD_RECORD_ID,TS_TAGGED_FOR_SLOW_SYNC,TS_CHANGE_READ,TS_CHANGE_MOVE)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("insert into @tab(ts_record_mapping)(ts_account_id,ts_gud_record_id,ts_device_id,ts_device_record_id,ts_time_sync_in_device,time_sent,ts_remember,ts_change_data,ts_type_field_id,ts_folder_gud_record_id,ts_tagged_for_slow_sync,ts_change_read,ts_change_move)values(?,?,?,?,?,?,?,?,?,?,?,?,?)");

	/**
	 * Every field is final and assigned only in the constructor, so each instance describes
	 * exactly one row and needs no further setup before it runs.
	 */
	private final long m_accountId;
	private final long m_gudRecordId;
	private final long m_deviceId;
	private final String m_deviceRecordId;
	private final long m_timeSyncInDevice;
	private final long m_timeSent;
	/**
	 * Holds the caller's array itself rather than a copy, so changing its contents before the
	 * statement runs changes the bytes that are written.
	 */
	private final byte[] m_tsRemember;
	private final int m_tsChangeData;
	private final long m_tsTypeId;
	private final long m_tsFolderGudRecId;
	private final int m_taggedForSS;
	private final int m_changeRead;
	private final int m_changeMove;

    @Override
    public String getSqlString() {
    	return s_SQL;
    }
	
	/**
	 * Plain insert on whatever executer the thread currently uses; it returns the value reported
	 * by executeStatement and lets any PersistenceException reach the caller.
	 */
	public static int execute(final long      accountId,
							  final long      gudRecordId,
							  final long      deviceId,
							  final String    deviceRecordId,
							  final long      timeSyncInDevice,
							  final long      timeSent,
							  final byte[]    tsRemember,
							  final int       tsChangeData,
							  final long      tsTypeId,
							  final long      tsFolderGudRecId,
							  final int       taggedForSS,
							  final int 	  changeRead,
							  final int       changeMove)
	throws PersistenceException
	{
		InsertRecordMappingAll q = new InsertRecordMappingAll(accountId,
															  gudRecordId,
															  deviceId,
															  deviceRecordId,
															  timeSyncInDevice,
															  timeSent,
															  tsRemember,
															  tsChangeData,
															  tsTypeId,
															  tsFolderGudRecId,
															  taggedForSS,
															  changeRead,
															  changeMove);
		// Both flags are false here, as they are at every executeStatement call in this class.
		return q.executeStatement(false, false);
	}
	
	/**
	 * Same insert, but routed through an EnterpriseMigrationStatementExecutor that is created for
	 * this call only.
	 */
	public static int executeEnterpriseMigration(final long      accountId,
			  									 final long      gudRecordId,
			  									 final long      deviceId,
			  									 final String    deviceRecordId,
			  									 final long      timeSyncInDevice,
			  									 final long      timeSent,
			  									 final byte[]    tsRemember,
			  									 final int       tsChangeData,
			  									 final long      tsTypeId,
			  									 final long      tsFolderGudRecId,
			  									 final int       taggedForSS,
			  									 final int 	     changeRead,
			  									 final int       changeMove)
										throws PersistenceException
	{
		// Set before the try so that the finally block resets only after the override is in place.
		// The constructor below only assigns fields, so nothing between this line and the try is
		// expected to throw.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	
		InsertRecordMappingAll q = new InsertRecordMappingAll(accountId,
															  gudRecordId,
															  deviceId,
															  deviceRecordId,
															  timeSyncInDevice,
															  timeSent,
															  tsRemember,
															  tsChangeData,
															  tsTypeId,
															  tsFolderGudRecId,
															  taggedForSS,
															  changeRead,
															  changeMove);
		int ret;
		try
		{
			ret = q.executeStatement(false, false);
		} 
		finally
		{
			// Runs whether executeStatement returns or throws, so a failed insert never leaves the
			// migration executer as this thread's default for later statements.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		
		return ret;
	}
	
	/**
	 * Filtered variant of execute: it writes the identical row, with the filter passed as the
	 * first argument of executeStatement.
	 */
	public static int execute(final long      accountId,
			  				  final long      gudRecordId,
			  				  final long      deviceId,
			  				  final String    deviceRecordId,
			  				  final long      timeSyncInDevice,
			  				  final long      timeSent,
			  				  final byte[]    tsRemember,
			  				  final int       tsChangeData,
			  				  final long      tsTypeId,
			  				  final long      tsFolderGudRecId,
			  				  final int       taggedForSS,
			  				  final int 	  changeRead,
			  				  final int       changeMove,
			  				  final ISQLExceptionFilter filter)
	throws PersistenceException
	{
		InsertRecordMappingAll q = new InsertRecordMappingAll(accountId,
															  gudRecordId,
															  deviceId,
															  deviceRecordId,
															  timeSyncInDevice,
															  timeSent,
															  tsRemember,
															  tsChangeData,
															  tsTypeId,
															  tsFolderGudRecId,
															  taggedForSS,
															  changeRead,
															  changeMove);
		return q.executeStatement(filter, false, false);
	}
	
	/**
	 * Combines the filter overload with the enterprise-migration executer, using the same set, try
	 * and finally order as the unfiltered migration variant.
	 */
	public static int executeEnterpriseMigration(final long      accountId,
												 final long      gudRecordId,
												 final long      deviceId,
												 final String    deviceRecordId,
												 final long      timeSyncInDevice,
												 final long      timeSent,
												 final byte[]    tsRemember,
												 final int       tsChangeData,
												 final long      tsTypeId,
												 final long      tsFolderGudRecId,
												 final int       taggedForSS,
												 final int 	     changeRead,
												 final int       changeMove,
												 final ISQLExceptionFilter filter)
										throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	
		InsertRecordMappingAll q = new InsertRecordMappingAll(accountId,
															  gudRecordId,
															  deviceId,
															  deviceRecordId,
															  timeSyncInDevice,
															  timeSent,
															  tsRemember,
															  tsChangeData,
															  tsTypeId,
															  tsFolderGudRecId,
															  taggedForSS,
															  changeRead,
															  changeMove);
		int ret;
		try
		{
			ret = q.executeStatement(filter, false, false);
		} 
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		
		return ret;
	}
	
	/**
	 * Stores the arguments as given, with no validation; nulls and any int or long values are
	 * accepted here and first meet the database when the parameters are bound.
	 */
	public InsertRecordMappingAll(final long      accountId,
							   	  final long      gudRecordId,
							   	  final long      deviceId,
							   	  final String    deviceRecordId,
							   	  final long      timeSyncInDevice,
							   	  final long      timeSent,
							   	  final byte[]    tsRemember,
							   	  final int       tsChangeData,
							   	  final long      tsTypeId,
							   	  final long      tsFolderGudRecId,
							   	  final int       taggedForSS,
							   	  final int 	  changeRead, 
							   	  final int 	  changeMove)
	{
        m_accountId = accountId;
        m_gudRecordId = gudRecordId;
        m_deviceId = deviceId;
        m_deviceRecordId = deviceRecordId;
        m_timeSyncInDevice = timeSyncInDevice;
        m_timeSent = timeSent;
        m_tsRemember = tsRemember;
        m_tsChangeData = tsChangeData;
        m_tsTypeId = tsTypeId;
        m_tsFolderGudRecId = tsFolderGudRecId;
        m_taggedForSS = taggedForSS;
        m_changeRead = changeRead;
        m_changeMove = changeMove;
    }

	/**
	 * Binds each field by the 1-based JDBC index that matches its position in s_SQL.
	 * TS_DEVICE_RECORD_ID is the only String and TS_REMEMBER the only byte array; the rest are
	 * longs and ints, following the field types.
	 */
	@Override
	protected void setParameters(PreparedStatement statement)
	throws SQLException
	{
        statement.setLong  (1,  m_accountId);
        statement.setLong  (2,  m_gudRecordId);
        statement.setLong  (3,  m_deviceId);
        statement.setString(4,  m_deviceRecordId);
        statement.setLong  (5,  m_timeSyncInDevice);
        statement.setLong  (6,  m_timeSent);
        statement.setBytes (7,  m_tsRemember);
        statement.setInt   (8,  m_tsChangeData);
        statement.setLong  (9,  m_tsTypeId);
        statement.setLong  (10, m_tsFolderGudRecId);
        statement.setInt   (11, m_taggedForSS);
        statement.setInt   (12, m_changeRead);
        statement.setInt   (13, m_changeMove);
    }
}
