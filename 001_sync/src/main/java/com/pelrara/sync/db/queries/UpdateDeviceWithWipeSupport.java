/*
 * Sets the WIPESUPPORTED column and refreshes MOD_TIME on the device rows matching a device id and
 * user name. A static execute or executeEnterpriseMigration call builds an instance and runs the
 * inherited executeStatement. That call takes its SQL from getSqlString, which chooses per
 * database, and its bound values from setParameters. The migration variants surround the run with
 * installing and resetting an EnterpriseMigrationStatementExecutor for the thread. The overloads
 * with an ISQLExceptionFilter hand it on to executeStatement with the same two flags.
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

/** 
 * UPDATE device statement that sets the wipe-supported value
 * of a user's device.
 */
public final class UpdateDeviceWithWipeSupport extends AbstractUpdateStatement
{ 
	/**
	 * The variants differ only in the MOD_TIME expression. DB2 shifts current timestamp by current
	 * timezone to reach UTC, SQL Server and MySQL call their UTC functions, and the Cloudscape
	 * text stores current timestamp without any shift.
	 */
	private static final String s_SQLDB2         = "UPDATE device SET WIPESUPPORTED=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";
	private static final String s_SQLServer      = "UPDATE device SET WIPESUPPORTED=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";
	private static final String s_SQLCloudscape  = "UPDATE device SET WIPESUPPORTED=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";
	private static final String s_MySQL          = "UPDATE device SET WIPESUPPORTED=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL( "UPDATE @tab(DEVICE)SET wipeSupported=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?" );

	/**
	 * Unlike the long wipe-requested value in the sibling statement, this value is a String and is
	 * bound with setString exactly as passed in.
	 */
	private final String m_wipeSupported;
	private final String m_device_id;
	private final String m_username;

	/* 
	 * Picks the statement variant matching the database in use.
	 */
	@Override
	public String getSqlString() {
		// Branch order matters: SQL Server, then MySQL, then Cloudscape. Every other database
		// receives the DB2 string.
		if( isSQLServer() ) {
			return s_SQLServer;
		}
		if( isMySQL() ) {
			return s_MySQL;
		}
		return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
	}
       
public static int execute(String wipeSupported, String device_id, String username) throws PersistenceException
{
	UpdateDeviceWithWipeSupport q = new UpdateDeviceWithWipeSupport(wipeSupported, device_id, username);
	return q.executeStatement(false, true);
}

/**
 * Runs the update with the enterprise migration statement executer
 * installed for the current thread.
 */
public static int executeEnterpriseMigration(String wipeSupported, String device_id, String username) throws PersistenceException
{
	// The reset sits in finally so that a PersistenceException from executeStatement cannot leave
	// the migration executer installed on this thread.
	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	UpdateDeviceWithWipeSupport q = new UpdateDeviceWithWipeSupport(wipeSupported, device_id, username);
	int ret;
	try
	{
		ret = q.executeStatement(false, true);
	}
	finally
	{
		StatementExecuter.resetThreadDefaultStatementExecuter();
	}
	return ret;
}

public static int execute(String wipeSupported, String device_id, String username, ISQLExceptionFilter filter) throws PersistenceException
{
	UpdateDeviceWithWipeSupport q = new UpdateDeviceWithWipeSupport(wipeSupported, device_id, username);
	return q.executeStatement(filter, false, true);
}

/**
 * Runs the update with the enterprise migration statement executer
 * installed for the current thread.
 */
public static int executeEnterpriseMigration(String wipeSupported, String device_id, String username, ISQLExceptionFilter filter) throws PersistenceException
{
	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	UpdateDeviceWithWipeSupport q = new UpdateDeviceWithWipeSupport(wipeSupported, device_id, username);
	int ret;
	try
	{
		ret = q.executeStatement(filter, false, true);
	}
	finally
	{
		StatementExecuter.resetThreadDefaultStatementExecuter();
	}
	return ret;
}

public UpdateDeviceWithWipeSupport( final String wipeSupported, final String device_id, final String username )
{
	m_wipeSupported 	= wipeSupported;
	m_device_id 	= device_id;
	m_username 		= username;
}

/**
** This method sets the parameters on the statement, in the order
** of the placeholders in the SQL string.
**
** @param     statement PreparedStatement
** @exception SQLException
*/
@Override
protected void setParameters( PreparedStatement statement ) throws SQLException
{

    // Binding order must match the placeholders in every variant: WIPESUPPORTED first, then
    // DEVICEID, then USERNAME. A swapped index would write the device id into the column and
    // filter on the wrong values.
    statement.setString( 1, m_wipeSupported );
    statement.setString( 2, m_device_id 	);
    statement.setString( 3, m_username 		);
}

}
