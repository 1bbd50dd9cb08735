/*
 * Inserts one client_versions row from a client type, a version string, an assignment list, a
 * default state and a file image byte array. Static entry points wrap the five values in an
 * instance and call the inherited executeStatement, which takes the SQL from getSqlString and
 * binds the values via setParameters. Migration variants make an
 * EnterpriseMigrationStatementExecutor the thread's default executor just for that call and reset
 * it in a finally block. Filter variants forward an ISQLExceptionFilter to executeStatement.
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

public final class ClientVersionInsert extends AbstractUpdateStatement {
	private static final String s_SQL = 
	"INSERT INTO client_versions (CLIENTTYPE,VERSION,ASSIGNMENTLIST,DEFAULTSTATE,FILEIMAGE)" +
	"VALUES(?,?,?,?,?)";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("INSERT INTO @tab(CLIENT_VERSIONS)(CLIENTTYPE,VERSION,ASSIGNMENTLIST,DEFAULTSTATE,FILEIMAGE)VALUES(?,?,?,?,?)");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }
    
	/**
	 * Each call inserts the row built from its five arguments and returns the int that
	 * executeStatement produces, with both flags false.
	 */
	public static int execute (int clientType, String version, String assignmentList, int defaultState, byte[] fileImage) throws PersistenceException
	{
		ClientVersionInsert q = new ClientVersionInsert(clientType, version, assignmentList, defaultState, fileImage);
		return q.executeStatement(false,false);
	}

	
	public static int executeEnterpriseMigration (int clientType, String version, String assignmentList, int defaultState, byte[] fileImage) throws PersistenceException
	{
		 // The override applies only to this thread and this statement. The finally block removes
		 // it even when the insert throws, so later statements use the usual executor.
		 StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            ClientVersionInsert q = new ClientVersionInsert(clientType, version, assignmentList, defaultState, fileImage);
            int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
		 	StatementExecuter.resetThreadDefaultStatementExecuter();
		}
               return ret;
    }
	
	
	public static int execute(int clientType, String version, String assignmentList, int defaultState, byte[] fileImage, ISQLExceptionFilter filter) throws PersistenceException
	{
		ClientVersionInsert q = new ClientVersionInsert(clientType, version, assignmentList, defaultState, fileImage);
		// Identical to the five-argument execute apart from forwarding the filter to
		// executeStatement.
		return q.executeStatement(filter,false,false);
	}

	
	public static int executeEnterpriseMigration(int clientType, String version, String assignmentList, int defaultState, byte[] fileImage, ISQLExceptionFilter filter) throws PersistenceException
	{
		 StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            ClientVersionInsert q = new ClientVersionInsert(clientType, version, assignmentList, defaultState, fileImage);
            int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
		 	StatementExecuter.resetThreadDefaultStatementExecuter();
		}
               return ret;
    }
    
	private final int m_clientType;
	private final String m_version;
	        
	private final String m_assignmentList;
	private final int m_defaultState;
	private final byte[] m_fileImage;
	
	/**
	 * The constructor keeps the caller's byte array itself rather than a copy. Changes made to
	 * that array before the statement runs therefore change the stored FILEIMAGE.
	 */
	public ClientVersionInsert (int clientType, String version, String assignmentList, int defaultState, byte[] fileImage) {
		m_clientType        = clientType;
		m_version           = version;
                m_assignmentList    = assignmentList;
                m_defaultState      = defaultState;
                m_fileImage         = fileImage;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Indexes 1 to 5 follow the column list in s_SQL: CLIENTTYPE, VERSION, ASSIGNMENTLIST,
		// DEFAULTSTATE, FILEIMAGE. Reordering the columns in the SQL requires reordering these
		// calls to match.
		statement.setInt(1,m_clientType);
		statement.setString(2,m_version);
                statement.setString(3,m_assignmentList);
                statement.setInt(4,m_defaultState);
                
                // The whole array is bound as the FILEIMAGE value through setBytes.
                statement.setBytes(5,m_fileImage);
	}
}
