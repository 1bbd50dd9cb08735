/*
 * Updates one row of the device table, matched by device ID and user name, with a banned value,
 * two flag integers and a failure reason code, and stamps MOD_TIME with the current time. Static
 * entry points build an instance holding the six values. The base class's executeStatement binds
 * them through setParameters into the statement getSqlString picks for the connected database. The
 * migration variants set an EnterpriseMigrationStatementExecutor as the thread's default executer
 * and reset it in a finally block, so the change lasts only for the one call.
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
 * Holds the values of one update; instances are immutable, since each field is final and set once
 * in the constructor.
 */
public final class UpdateDeviceSecurityInfo extends AbstractUpdateStatement
{
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
	   "UPDATE @tab(DEVICE)"+
	   "SET banned=?,appFlags=?,appFlagsFailed=?,failedReasonCode=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?"  );
	
    /**
	 * Statement data
	 */
	private final String  m_banned;
	/**
	 * Passed through as given, with no range check.
	 */
	private final int m_app_flags, m_app_flags_failed, m_failed_reason_code;
	private final String  m_device_id, m_username;

	public static int execute( String banned,
							   int app_flags,
							   int app_flags_failed,
							   int failed_reason_code, 
							   String device_id,
			                   String username) throws PersistenceException
	{
		UpdateDeviceSecurityInfo q = new UpdateDeviceSecurityInfo( banned,
																   app_flags, 
																   app_flags_failed,
																   failed_reason_code, 
																   device_id,
				                                                   username);
		// All four entry points pass the same flag pair (false, true) to executeStatement, so the
		// plain and migration paths run the statement alike apart from the executer.
		return q.executeStatement(false, true);
	}

    public static int executeEnterpriseMigration( String banned,
                                                     int app_flags,
                                                     int app_flags_failed,
                                                     int failed_reason_code,
                                                     String device_id,
                                                     String username)
        throws PersistenceException
    {
        StatementExecuter mes = new EnterpriseMigrationStatementExecutor();
        // Set before the try, so the finally resets only after a successful install; the reset
        // also runs when executeStatement throws.
        StatementExecuter.setThreadDefaultStatementExecuter( mes );
        UpdateDeviceSecurityInfo q = new UpdateDeviceSecurityInfo( banned,
                                                                   app_flags,
                                                                   app_flags_failed,
                                                                   failed_reason_code,
                                                                   device_id,
                                                                   username);
        int ret;
        try{
          ret= q.executeStatement(false, true);
        }finally{
          StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

  public static int execute( String banned,
                                int app_flags,
                                int app_flags_failed,
                                int failed_reason_code,
                                String device_id,
			                        String username, ISQLExceptionFilter exceptionFilter) throws PersistenceException
	{
	  UpdateDeviceSecurityInfo q = new UpdateDeviceSecurityInfo( banned,
																														 app_flags,
																														 app_flags_failed,
																														 failed_reason_code,
																														 device_id,
                                                                                                                         username);
		return q.executeStatement(exceptionFilter, false, true);
	}

  public static int executeEnterpriseMigration( String banned,
                                                   int app_flags,
                                                   int app_flags_failed,
                                                   int failed_reason_code,
                                                   String device_id,
                                                   String username, ISQLExceptionFilter exceptionFilter) throws PersistenceException
  {
    StatementExecuter mes = new EnterpriseMigrationStatementExecutor();
    StatementExecuter.setThreadDefaultStatementExecuter( mes );
    UpdateDeviceSecurityInfo q = new UpdateDeviceSecurityInfo( banned,
                                                               app_flags,
                                                               app_flags_failed,
                                                               failed_reason_code,
                                                               device_id,
                                                               username);
    int ret;
    try{
      ret= q.executeStatement(exceptionFilter, false, true);
    }finally{
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

	public UpdateDeviceSecurityInfo(String banned,
																	int app_flags,
																	int app_flags_failed,
																	int failed_reason_code,
																	String device_id,
				                                                    String username)
	{
		// Strings are stored by reference and may be null; the constructor does no validation.
		m_banned       = banned;
		m_app_flags    = app_flags;
		m_app_flags_failed    = app_flags_failed;
		m_failed_reason_code     = failed_reason_code;
		m_device_id        = device_id;
		m_username     = username;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
	    // Bind order matches the text: the four SET values first, then device ID and user name for
	    // the WHERE clause; MOD_TIME has no placeholder because each dialect computes it in SQL.
	    statement.setString( 1, m_banned);
	    statement.setInt( 2, m_app_flags);
	    statement.setInt( 3, m_app_flags_failed);
	    statement.setInt( 4, m_failed_reason_code);
	    statement.setString( 5, m_device_id);
	    statement.setString( 6, m_username);
	}

  /**
   * current timestamp - current timezone subtracts the server's offset from local time, giving
   * UTC.
   */
  private static final String s_SQLDB2 =
         "UPDATE device "+
         "SET BANNED=?,APPFLAGS=?,APPFLAGSFAILED=?,FAILEDREASONCODE=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";

	/**
	 * GETUTCDATE() returns the current UTC time directly.
	 */
	private static final String s_SQLServer = 
		 "UPDATE device "+
		 "SET BANNED=?,APPFLAGS=?,APPFLAGSFAILED=?,FAILEDREASONCODE=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";
	

/**
 * Uses current timestamp with no timezone adjustment, so MOD_TIME here holds the database's local
 * time.
 */
private static final String s_SQLCloudscape = 
	 "UPDATE device "+
	 "SET BANNED=?,APPFLAGS=?,APPFLAGSFAILED=?,FAILEDREASONCODE=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";


/**
 * UTC_TIMESTAMP(6) gives UTC with six fractional digits, microsecond precision.
 */
private static final String s_MySQL = 
"UPDATE device "+
"SET BANNED=?,APPFLAGS=?,APPFLAGSFAILED=?,FAILEDREASONCODE=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";


	@Override
	public String getSqlString() {
	// Dialect order is SQL Server, then MySQL, then Cloudscape; every other database falls through
	// to the DB2 form.
	if( isSQLServer() )
	    return s_SQLServer;
	  if( isMySQL() )
		    return s_MySQL;
	    
	return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;	
		
	}

}
