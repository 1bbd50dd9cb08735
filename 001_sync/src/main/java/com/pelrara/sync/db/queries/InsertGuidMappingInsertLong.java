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
 * An insert statement for inserting a single row into the guidmap table,
 * with the CAF GUID given as a long.
 */
public final class InsertGuidMappingInsertLong extends AbstractUpdateStatement {

	private static final String s_SQL = "INSERT INTO guidmap (CAF_GUID,BACKEND_GUID,TYPE,TS_ACCOUNT_ID,FOLDER)VALUES(?,?,?,?,?)";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("INSERT INTO @tab(guidmap)(CAF_GUID,BACKEND_GUID,TYPE,TS_ACCOUNT_ID,FOLDER)VALUES(?,?,?,?,?)");

	//these members hold the data neccessary for this insert statement
	private final long m_lguid;
	/**
	 * This is the string form bound to BACKEND_GUID, while the long m_lguid goes to CAF_GUID.
	 */
	private final String m_guid;
	private final int m_infoType;
	private final long m_tsAccountID;
	private final String m_folder;

	/* (non-Javadoc)
	 * @see com.pelrara.sync.db.AbstractUpdateStatement#getSqlString()
	 */
	public String getSqlString() {
		return s_SQL;
	}
	
	/** Convenience method to excecute this statement with all fields as parameters
	 * @return the number of updated records.
	 */
	public static int execute(long lguid,
	String guid, 
	int infoType, 
	long tsAccountID, 
	String folder) throws PersistenceException {
		InsertGuidMappingInsertLong q = new InsertGuidMappingInsertLong(lguid, 
			guid, 
			infoType, 
			tsAccountID, 
			folder);
		// The second flag is true for guidmap inserts, whereas both timestamp inserts pass false.
		return q.executeStatement(false, true);
	}
	
	/** Convenience method to excecute this EnterpriseMigration statement with all
	 * fields as parameters
	 * @return the number of updated records.
	 */
	public static int executeEnterpriseMigration(long lguid,
	String guid, 
	int infoType, 
	long tsAccountID, 
	String folder) throws PersistenceException {
		// Installs the migration executor for this thread; the finally block below removes it even
		// if the insert throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		InsertGuidMappingInsertLong q = new InsertGuidMappingInsertLong(lguid, 
			guid, 
			infoType, 
			tsAccountID, 
			folder);
		int ret;
		try{
			ret = q.executeStatement(false, true);
		}
		finally{
			// Without this reset, later statements on the same thread would keep using the
			// migration executor.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return(ret);
	}
	
	/** Convenience method to excecute this statement with all fields as parameters
	 * @return the number of updated records.
	 */
	public static int execute(long lguid,
	String guid, 
	int infoType, 
	long tsAccountID, 
	String folder,
	ISQLExceptionFilter filter) throws PersistenceException {
		InsertGuidMappingInsertLong q = new InsertGuidMappingInsertLong(lguid, 
			guid, 
			infoType, 
			tsAccountID, 
			folder);
		// This passes the caller's filter through to executeStatement with the same flags as the
		// unfiltered execute.
		return q.executeStatement(filter, false, true);
	}
	
	/** Convenience method to excecute this EnterpriseMigration statement with all
	 * fields as parameters
	 * @return the number of updated records.
	 */
	public static int executeEnterpriseMigration(long lguid,
	String guid, 
	int infoType, 
	long tsAccountID, 
	String folder,
	ISQLExceptionFilter filter) throws PersistenceException {
		// This swaps the executor the same way as the unfiltered migration overload, and the
		// filter goes to executeStatement.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		InsertGuidMappingInsertLong q = new InsertGuidMappingInsertLong(lguid, 
			guid, 
			infoType, 
			tsAccountID, 
			folder);
		int ret;
		try{
			ret = q.executeStatement(filter, false, true);
		}
		finally{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return(ret);
	}
	
	/** Constructor with all fields as parameters */
	public InsertGuidMappingInsertLong(long lguid,
	String guid, 
	int infoType, 
	long tsAccountID, 
	String folder) {
		m_lguid = lguid;
		m_guid = guid;
		m_infoType = infoType;
		m_tsAccountID = tsAccountID;
		m_folder = folder;
	}
	
	/* (non-Javadoc)
	 * @see com.pelrara.sync.db.AbstractUpdateStatement#setParameters(java.sql.PreparedStatement)
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Binding order follows the column list CAF_GUID, BACKEND_GUID, TYPE, TS_ACCOUNT_ID,
		// FOLDER. Both string parameters are passed to setString as given, including null.
		statement.setLong(1, m_lguid);
		statement.setString(2, m_guid);
		statement.setInt(3, m_infoType);
		statement.setLong(4, m_tsAccountID);
		statement.setString(5, m_folder);
	}
}
