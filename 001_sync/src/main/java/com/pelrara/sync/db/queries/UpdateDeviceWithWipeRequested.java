/*
 * Sets the WIPEREQUESTED column and refreshes MOD_TIME on the device rows that match a device id
 * and user name. Each static entry point builds an instance and calls the inherited
 * executeStatement. That call uses getSqlString to pick one of four dialect strings and
 * setParameters to bind the value, device id and user name to the three placeholders. The
 * executeEnterpriseMigration variants run the same update with an
 * EnterpriseMigrationStatementExecutor installed for the current thread and reset it afterwards.
 * The filter overloads pass an ISQLExceptionFilter through to executeStatement.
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
 * UPDATE device statement that sets the wipe-requested value
 * of a user's device.
 */  
public final class UpdateDeviceWithWipeRequested extends AbstractUpdateStatement
{  
	/**
	 * All four variants bind the same three placeholders in the same order and differ only in how
	 * MOD_TIME is stamped. DB2 subtracts current timezone from current timestamp to get UTC, SQL
	 * Server uses GETUTCDATE(), MySQL uses UTC_TIMESTAMP(6), and the Cloudscape text uses current
	 * timestamp with no offset.
	 */
	private static final String s_SQLDB2       = "UPDATE device SET " + "WIPEREQUESTED=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";
	private static final String s_SQLServer    = "UPDATE device SET " + "WIPEREQUESTED=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";
	private static final String s_SQLCloudscape = "UPDATE device SET WIPEREQUESTED=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";
	private static final String s_MySQL         = "UPDATE device SET WIPEREQUESTED=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL( "UPDATE @tab(DEVICE)SET wipeRequested=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?" );

	private final long		m_wipeRequested;
	private final String m_device_id;
	private final String m_username;

	/* 
	 * Picks the statement variant matching the database in use.
	 */
	@Override
	public String getSqlString() {
		// SQL Server is tested first and MySQL second. Any database that is neither of these and
		// not Cloudscape falls through to the DB2 text, so a new dialect needs its own branch here
		// or it gets DB2 syntax.
		if( isSQLServer() ) {
			return s_SQLServer;
		}
		if( isMySQL() ) {
			return s_MySQL;
		}
		return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
	}
      
public static int execute(long wipeRequested, String device_id, String username) throws PersistenceException
{
	UpdateDeviceWithWipeRequested q = new UpdateDeviceWithWipeRequested(wipeRequested, device_id, username);
	return q.executeStatement(false, true);
}

/**
 * Runs the update with the enterprise migration statement executer
 * installed for the current thread.
 */
public static int executeEnterpriseMigration(long wipeRequested, String device_id, String username) throws PersistenceException
{
	// The executer is installed before the try and reset in finally. Even when executeStatement
	// throws, later statements on this thread then stop running through the migration executer.
	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	UpdateDeviceWithWipeRequested q = new UpdateDeviceWithWipeRequested(wipeRequested, device_id, username);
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

public static int execute(long wipeRequested, String device_id, String username, ISQLExceptionFilter filter) throws PersistenceException
{
	UpdateDeviceWithWipeRequested q = new UpdateDeviceWithWipeRequested(wipeRequested, device_id, username);
	return q.executeStatement(filter, false, true);
}

/**
 * Runs the update with the enterprise migration statement executer
 * installed for the current thread.
 */
public static int executeEnterpriseMigration(long wipeRequested, String device_id, String username, ISQLExceptionFilter filter) throws PersistenceException
{
	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	UpdateDeviceWithWipeRequested q = new UpdateDeviceWithWipeRequested(wipeRequested, device_id, username);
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

public UpdateDeviceWithWipeRequested( final long wipeRequested, final String device_id, final String username )
{
	m_wipeRequested		= wipeRequested;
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
    // Indexes follow the placeholder order shared by all four SQL strings: value 1, device id 2,
    // user name 3. Reordering the columns in any variant means changing these bindings together
    // with every other variant.
    statement.setLong  ( 1, m_wipeRequested );
    statement.setString( 2, m_device_id 	);
    statement.setString( 3, m_username 		);
}

}
