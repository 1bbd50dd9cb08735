package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateMappingRemapLong extends AbstractUpdateStatement {
	
	/**
	 * BACKEND_GUID is both rewritten and used as the lookup key, so the row is found by oldGuid
	 * and then receives newGuid; every mapping of that account with oldGuid is changed.
	 */
	private static final String s_SQL = 
		"UPDATE guidmap SET CAF_GUID=?,BACKEND_GUID=?,TYPE=?,FOLDER=? WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?";
		
	/**
	 * tableName is not read here; keep its table in step with s_SQL.
	 */
	private static final String tableName = 
		SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(guidmap)SET CAF_GUID=?,BACKEND_GUID=?,TYPE=?,FOLDER=? WHERE TS_ACCOUNT_ID=? and BACKEND_GUID=?");
		
	public String getSqlString() {
		return s_SQL;
	}
	
	/**
	 * Executes this UpdateMappingRemapLong statement with the given parameters.
	 * 
	 * <pre>Changes the mapping key of an existing mapping.
	 * </pre>
	 * 
	 * 
	 * @param lguid
	 * @param newGuid
	 * @param infoType
	 * @param newFolder
	 * @param tsAccountID
	 * @param oldGuid
	 * 
	 * @return PreparedStatement update count
	 * 
	 * @throws PersistenceException
	 */
	public static int execute(long lguid, String newGuid, int infoType, String newFolder, long tsAccountID, String oldGuid) throws PersistenceException{
        // The update count is returned unchanged; zero means no mapping for this account had
        // oldGuid as its backend key.
        UpdateMappingRemapLong q = new UpdateMappingRemapLong(lguid, newGuid, infoType, newFolder, tsAccountID, oldGuid);
        return q.executeStatement(false, true);
    }
    
	/**
	 * Executes this UpdateMappingRemapLong statement with the given parameters for an Enterprise migration.
	 * 
	 * <pre>Changes the mapping key of an existing mapping.
	 * </pre>
	 * 
	 * @param lguid
	 * @param newGuid
	 * @param infoType
	 * @param newFolder
	 * @param tsAccountID
	 * @param oldGuid
	 * 
	 * @return PreparedStatement update count
	 * 
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(long lguid, String newGuid, int infoType, String newFolder, long tsAccountID, String oldGuid) throws PersistenceException{
	    // The migration executor is scoped to this call by the finally reset, so other statements
	    // on the same thread keep the normal executor.
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateMappingRemapLong q = new UpdateMappingRemapLong(lguid, newGuid, infoType, newFolder, tsAccountID, oldGuid);
        int ret;
		try {
		    ret = q.executeStatement(false, true);
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    /**
     * As execute(lguid, newGuid, infoType, newFolder, tsAccountID, oldGuid) except that the passed
     * exception filter will be used to filter out selected SQLExceptions that would
     * otherwise be thrown as a PersistenceException. 
     *  
     * @param lguid
     * @param newGuid
     * @param infoType
     * @param newFolder
     * @param tsAccountID
     * @param oldGuid
     * @param filter
     * @return update count
     * @throws PersistenceException
     */
    public static int execute(long lguid, String newGuid, int infoType, String newFolder, long tsAccountID, String oldGuid, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        UpdateMappingRemapLong  q = new UpdateMappingRemapLong(lguid, newGuid, infoType, newFolder, tsAccountID, oldGuid);
        return q.executeStatement(filter, false, true);
    }

	/**
	 * As executeEnterpriseMigration(lguid, newGuid, infoType, newFolder, tsAccountID, oldGuid) except that the passed
	 * exception filter will be used to filter out selected SQLExceptions that would
	 * otherwise be thrown as a PersistenceException. 
	 *
	 * @param lguid
	 * @param newGuid
	 * @param infoType
	 * @param newFolder
	 * @param tsAccountID
	 * @param oldGuid
	 * @param filter
	 * @return update count
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(long lguid, String newGuid, int infoType, String newFolder, long tsAccountID, String oldGuid, ISQLExceptionFilter filter)
	    throws PersistenceException
	{
	    // Identical scoping to the unfiltered migration variant; only the filter argument differs.
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateMappingRemapLong  q = new UpdateMappingRemapLong(lguid, newGuid, infoType, newFolder, tsAccountID, oldGuid);
        int ret;
		try {
		    ret = q.executeStatement(filter, false, true);
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    private final long m_lguid; 
    private final String m_newGuid; 
    private final int m_infoType; 
    private final String m_newFolder; 
    private final long m_tsAccountID; 
    private final String m_oldGuid; 
    
    public UpdateMappingRemapLong(long lguid, String newGuid, int infoType, String newFolder, long tsAccountID, String oldGuid) {
		m_lguid = lguid; 
		m_newGuid = newGuid; 
		m_infoType = infoType; 
		m_newFolder = newFolder; 
		m_tsAccountID = tsAccountID; 
		m_oldGuid = oldGuid; 
	}

	protected void setParameters(PreparedStatement statement)
		throws SQLException {
			// Bind order follows s_SQL: CAF_GUID from lguid, new BACKEND_GUID, TYPE, FOLDER, then
			// account and old BACKEND_GUID for the WHERE clause.
			statement.setLong(1, m_lguid);
			// newGuid and newFolder go through setString, so a null is sent to the driver as
			// given.
			statement.setString(2, m_newGuid);
			statement.setInt(3, m_infoType);
			statement.setString(4, m_newFolder);
			statement.setLong(5, m_tsAccountID);
			// oldGuid must stay the sixth parameter; binding newGuid here instead would look up
			// the row by its new key and match nothing.
			statement.setString(6, m_oldGuid);
	}
	

    

}
