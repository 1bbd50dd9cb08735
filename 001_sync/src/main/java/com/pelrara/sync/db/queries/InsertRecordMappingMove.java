/*
 * Inserts one row into ts_record_mapping but names only ten columns. It leaves
 * TS_TAGGED_FOR_SLOW_SYNC, TS_CHANGE_READ and TS_CHANGE_MOVE out of the statement, so the table's
 * defaults, or NULL, apply to them. Static entry points construct an immutable instance and call
 * executeStatement, while getSqlString and setParameters supply the text and the bindings. There
 * are three routes: the thread's current executer, the executer returned by
 * MoveManagerStatementExecuter.getExecuter(), or a new EnterpriseMigrationStatementExecutor. The
 * last two are installed as the thread default for one call and reset in a finally block, and each
 * route has an overload that also passes an ISQLExceptionFilter.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class InsertRecordMappingMove extends AbstractUpdateStatement
{
	/**
	 * Ten columns and ten placeholders; setParameters binds indexes 1 to 10 in exactly this order,
	 * so any column change here needs the matching change there.
	 */
	private static final String s_SQL = "INSERT INTO ts_record_mapping (TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_DEVICE_ID,TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TIME_SENT,TS_REMEMBER,TS_CHANGE_DATA,TS_TYPE_FIELD_ID,TS_FOLDER_GUD_RECORD_ID)VALUES(?,?,?,?,?,?,?,?,?,?)";

	private final long m_accountId;
	private final long m_gudRecordId;
	private final long m_deviceId;
	private final String m_deviceRecordId;
	private final long m_timeSyncInDevice;
	private final long m_timeSent;
	/**
	 * Stored by reference, not copied, so changes the caller makes to the array before execution
	 * show up in the bound bytes.
	 */
	private final byte[] m_tsRemember;
	private final int m_tsChangeData;
	private final long m_tsTypeId;
	private final long m_tsFolderGudRecId;
	
    /**
     * Protected, unlike the public override in the other insert classes. It is reachable from this
     * package and through the base class's own calls, and since the class is final there are no
     * subclasses.
     */
    @Override
    protected String getSqlString() {
    	return s_SQL;
    }
	
	/**
	 * Plain insert on the thread's current executer, returning whatever executeStatement reports.
	 */
	public static int execute(final long accountId,
							  final long gudRecordId,
							  final long deviceId,
							  final String deviceRecordId,
							  final long timeSyncInDevice,
							  final long timeSent,
							  final byte[] tsRemember,
							  final int tsChangeData,
							  final long tsTypeId,
							  final long tsFolderGudRecId)
	throws PersistenceException
	{
		InsertRecordMappingMove q = new InsertRecordMappingMove(accountId,
														        gudRecordId,
														        deviceId,
														        deviceRecordId,
														        timeSyncInDevice,
														        timeSent,
														        tsRemember,
														        tsChangeData,
														        tsTypeId,
														        tsFolderGudRecId);
		return q.executeStatement(false, false);
	}
	
	/**
	 * Same row as the plain execute; the filter is handed to executeStatement together with the
	 * same two false flags.
	 */
	public static int execute(final long accountId,
							  final long gudRecordId,
							  final long deviceId,
							  final String deviceRecordId,
							  final long timeSyncInDevice,
							  final long timeSent,
							  final byte[] tsRemember,
							  final int tsChangeData,
							  final long tsTypeId,
							  final long tsFolderGudRecId,
							  final ISQLExceptionFilter filter)
	throws PersistenceException
	{
		InsertRecordMappingMove q = new InsertRecordMappingMove(accountId,
														        gudRecordId,
														        deviceId,
														        deviceRecordId,
														        timeSyncInDevice,
														        timeSent,
														        tsRemember,
														        tsChangeData,
														        tsTypeId,
														        tsFolderGudRecId);
		return q.executeStatement(filter, false, false);
	}
	
	/**
	 * Runs the insert with the move-manager executer as the thread default. The executer is
	 * obtained from getExecuter on each call, unlike the migration path, which constructs a new
	 * one.
	 */
	public static int executeMoveManager(final long accountId,
										 final long gudRecordId,
							  			 final long deviceId,
							  			 final String deviceRecordId,
							  			 final long timeSyncInDevice,
							  			 final long timeSent,
							  			 final byte[] tsRemember,
							  			 final int tsChangeData,
							  			 final long tsTypeId,
							  			 final long tsFolderGudRecId)
								  throws PersistenceException
	{
		// Installed before construction and before the try, so the finally block never resets a
		// default that this method did not set.
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		
		InsertRecordMappingMove q = new InsertRecordMappingMove(accountId,
														        gudRecordId,
														        deviceId,
														        deviceRecordId,
														        timeSyncInDevice,
														        timeSent,
														        tsRemember,
														        tsChangeData,
														        tsTypeId,
														        tsFolderGudRecId);
		int ret;
		try
		{
			ret = q.executeStatement(false, false);
		} 
		finally
		{
			// Resetting in finally keeps the move-manager executer from leaking into later
			// statements on this thread if the insert throws.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		
		return ret;
	}
	
	/**
	 * Filtered form of executeMoveManager, with the same set, try and finally sequence around the
	 * filtered executeStatement call.
	 */
	public static int executeMoveManager(final long accountId,
			  							 final long gudRecordId,
			  							 final long deviceId,
			  							 final String deviceRecordId,
			  							 final long timeSyncInDevice,
			  							 final long timeSent,
			  							 final byte[] tsRemember,
			  							 final int tsChangeData,
			  							 final long tsTypeId,
			  							 final long tsFolderGudRecId,
			  							 final ISQLExceptionFilter filter)
								  throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		
		InsertRecordMappingMove q = new InsertRecordMappingMove(accountId,
														        gudRecordId,
														        deviceId,
														        deviceRecordId,
														        timeSyncInDevice,
														        timeSent,
														        tsRemember,
														        tsChangeData,
														        tsTypeId,
														        tsFolderGudRecId);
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
	 * Routes the ten-column insert through a new EnterpriseMigrationStatementExecutor created for
	 * this call.
	 */
	public static int executeEnterpriseMigration(final long accountId,
												 final long gudRecordId,
												 final long deviceId,
												 final String deviceRecordId,
												 final long timeSyncInDevice,
												 final long timeSent,
												 final byte[] tsRemember,
												 final int tsChangeData,
												 final long tsTypeId,
												 final long tsFolderGudRecId)
									throws PersistenceException
	{
		// A fresh executer per call; nothing here keeps or reuses it after the reset below.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	
		InsertRecordMappingMove q = new InsertRecordMappingMove(accountId,
														        gudRecordId,
														        deviceId,
														        deviceRecordId,
														        timeSyncInDevice,
														        timeSent,
														        tsRemember,
														        tsChangeData,
														        tsTypeId,
														        tsFolderGudRecId);
		int ret;
		try
		{
			ret = q.executeStatement(false, false);
		} 
		finally
		{
			// Always runs after the insert attempt, so a failure still restores the thread's
			// default executer.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		
		return ret;
	}
	
	/**
	 * Filtered form of the migration insert, differing only in the extra filter argument to
	 * executeStatement.
	 */
	public static int executeEnterpriseMigration(final long accountId,
												 final long gudRecordId,
												 final long deviceId,
												 final String deviceRecordId,
												 final long timeSyncInDevice,
			  									 final long timeSent,
			  									 final byte[] tsRemember,
			  									 final int tsChangeData,
			  									 final long tsTypeId,
			  									 final long tsFolderGudRecId,
			  									 final ISQLExceptionFilter filter)
										throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	
		InsertRecordMappingMove q = new InsertRecordMappingMove(accountId,
														        gudRecordId,
														        deviceId,
														        deviceRecordId,
														        timeSyncInDevice,
														        timeSent,
														        tsRemember,
														        tsChangeData,
														        tsTypeId,
														        tsFolderGudRecId);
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
	 * Copies the arguments into final fields without checks; a null deviceRecordId or tsRemember
	 * reaches the JDBC setters unchanged.
	 */
	public InsertRecordMappingMove(final long accountId,
							   	   final long gudRecordId,
							   	   final long deviceId,
							   	   final String deviceRecordId,
							   	   final long timeSyncInDevice,
							   	   final long timeSent,
							   	   final byte[] tsRemember,
							   	   final int tsChangeData,
							   	   final long tsTypeId,
							   	   final long tsFolderGudRecId)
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
    }

	/**
	 * Binds indexes 1 to 10 in s_SQL's column order, using setString only for the device record id
	 * and setBytes only for TS_REMEMBER.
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
    }
}
