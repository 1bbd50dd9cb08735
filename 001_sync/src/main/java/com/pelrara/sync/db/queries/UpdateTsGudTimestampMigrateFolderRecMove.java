package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Moves TS_GUD_TIMESTAMP rows from one folder record id to another within one account and type
 * field. One SQL text serves every vendor.
 */
public final class UpdateTsGudTimestampMigrateFolderRecMove extends AbstractUpdateStatement
{

////////////////////////////////////////////////////////////////////////////////
//
// Database specific queries.
//

    private static final String s_SQL = "UPDATE TS_GUD_TIMESTAMP SET TS_FOLDER_GUD_RECORD_ID=? WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_GUD_RECORD_ID=?";


////////////////////////////////////////////////////////////////////////////////
//
// Member fields.
//

    private final long m_newTsFolderGudRecordId;
    /**
     * These fields match markers 2 to 4 in the WHERE clause. The new id is marker 1, in the SET
     * clause.
     */
    private final long m_accountId;
    private final long m_typeFieldId;
    private final long m_oldTsFolderGudRecordId;

////////////////////////////////////////////////////////////////////////////////
//
// Query string based on the database type.
//

  /**
  * This method gets the type specific sql, based on the db vendor type.
  * @return SQL String
  */
    protected String getSqlString()
    {
        // Every vendor gets the same string, so the statement has to stay portable SQL with no
        // vendor date functions.
        return s_SQL;
    }

////////////////////////////////////////////////////////////////////////////////
//
// Static methods.
//

    /**
    * This is a static utility method to execute this query.
    * @param newTsFolderGudRecordId new folder gud record id
    * @param accountId account ID
    * @param typeFieldId type ID
    * @param oldTsFolderGudRecordId existing folder gud record id
    * @return numberOfRowAffected - int
    * @throws PersistenceException whenever there is an error
    */
    public static int execute(long newTsFolderGudRecordId, long accountId, long typeFieldId, long oldTsFolderGudRecordId)
        throws PersistenceException
    {
        UpdateTsGudTimestampMigrateFolderRecMove q =
            new UpdateTsGudTimestampMigrateFolderRecMove(newTsFolderGudRecordId, accountId, typeFieldId, oldTsFolderGudRecordId);
        // The return value is the row count. Zero means no row matched the account, type field and
        // old folder id, and that is not an error.
        return q.executeStatement(false, false);
    }


	/**
	 * This is a static utility method to execute this query.
	 * 
	 * @param newTsFolderGudRecordId
	 * @param accountId
	 * @param typeFieldId
	 * @param oldTsFolderGudRecordId
	 * @param filter
	 *             ISQLExceptionFilter
	 * @return numberOfRowAffected - int
	 * @throws PersistenceException
	 *             whenever there is an error
	 */
    public static int execute(long newTsFolderGudRecordId, long accountId, long typeFieldId, long oldTsFolderGudRecordId,
            ISQLExceptionFilter filter) throws PersistenceException
    {
        UpdateTsGudTimestampMigrateFolderRecMove q =
            new UpdateTsGudTimestampMigrateFolderRecMove(newTsFolderGudRecordId, accountId, typeFieldId, oldTsFolderGudRecordId);
        // The filter goes to executeStatement, which decides which SQLExceptions it handles.
        return q.executeStatement(filter, false, false);
    }

    /**
    * This is a static utility method to execute this query.
    * @param newTsFolderGudRecordId new folder gud record id
    * @param accountId account id
    * @param typeFieldId type id
    * @param oldTsFolderGudRecordId existing folder gud record id
    * @return numberOfRowAffected - int
    * @throws PersistenceException whenever there is an error
    */
    public static int executeMoveManager(long newTsFolderGudRecordId, long accountId, long typeFieldId, long oldTsFolderGudRecordId)
        throws PersistenceException
    {
        // Use the move manager statement executer.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());

        // The move manager executer is fetched from a getter, not created new as the enterprise
        // migration executer is. It is installed on the thread only for the length of this call.
        int ret;

        UpdateTsGudTimestampMigrateFolderRecMove q =
            new UpdateTsGudTimestampMigrateFolderRecMove(newTsFolderGudRecordId, accountId, typeFieldId, oldTsFolderGudRecordId);

        try {
            // The reset in finally runs whether this call succeeds or throws, so the thread's
            // default executer does not stay switched.
            ret = q.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    /**
    * This is a static utility method to execute this query.
    * @param newTsFolderGudRecordId new folder gud record id
    * @param accountId account id
    * @param typeFieldId type id
    * @param oldTsFolderGudRecordId existing folder gud record id
    * @param filter filter
    * @return numberOfRowAffected - int
    * @throws PersistenceException whenever there is an error
    */
    public static int executeMoveManager(long newTsFolderGudRecordId, long accountId, long typeFieldId, long oldTsFolderGudRecordId,
        ISQLExceptionFilter filter) throws PersistenceException
    {
        // Use the move manager statement executer.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        int ret;

        UpdateTsGudTimestampMigrateFolderRecMove q =
            new UpdateTsGudTimestampMigrateFolderRecMove(newTsFolderGudRecordId, accountId, typeFieldId, oldTsFolderGudRecordId);

        try {
            // This uses the same thread-scoped executer pattern as the overload above, with the
            // filter passed through.
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
    * This is a static utility method to execute this query with the enterprise migration statement executer.
    * @param newTsFolderGudRecordId new folder gud record id
    * @param accountId account ID
    * @param typeFieldId type ID
    * @param oldTsFolderGudRecordId existing folder gud record id
    * @return numberOfRowAffected - int
    * @throws PersistenceException whenever there is an error
    */
    public static int executeEnterpriseMigration(long newTsFolderGudRecordId, long accountId, long typeFieldId, long oldTsFolderGudRecordId)
        throws PersistenceException
    {
        // Use the enterprise migration statement executer.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
       
        int ret;

        UpdateTsGudTimestampMigrateFolderRecMove q =
            new UpdateTsGudTimestampMigrateFolderRecMove(newTsFolderGudRecordId, accountId, typeFieldId, oldTsFolderGudRecordId);

        try {
            // The enterprise migration executer is installed before this call and removed in
            // finally, so it covers only this one statement.
            ret = q.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }


    /**
    * This is a static utility method to execute this query with the enterprise migration statement executer.
    * @param newTsFolderGudRecordId new folder gud record id
    * @param accountId account ID
    * @param typeFieldId type ID
    * @param oldTsFolderGudRecordId existing folder gud record id
    * @param filter filter
    * @return numberOfRowAffected - int
    * @throws PersistenceException whenever there is an error
    */
    public static int executeEnterpriseMigration(long newTsFolderGudRecordId, long accountId, long typeFieldId, long oldTsFolderGudRecordId,
        ISQLExceptionFilter filter) throws PersistenceException
    {
        // Use the enterprise migration statement executer.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
       
        int ret;

        UpdateTsGudTimestampMigrateFolderRecMove q =
            new UpdateTsGudTimestampMigrateFolderRecMove(newTsFolderGudRecordId, accountId, typeFieldId, oldTsFolderGudRecordId);

        try {
            // The reset in finally holds even if the filter lets an exception through.
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

////////////////////////////////////////////////////////////////////////////////
//
// Constructor and initializers.
//


	/**
	 * Constructor for UpdateTsGudTimestampMigrateFolderRecMove.
	 * 
	 * @param newTsFolderGudRecordId
	 * @param accountId
	 * @param typeFieldId
	 * @param oldTsFolderGudRecordId
	 */
    public UpdateTsGudTimestampMigrateFolderRecMove (long newTsFolderGudRecordId,
                                                     long accountId,
                                                     long typeFieldId,
						     long oldTsFolderGudRecordId)
    {
        // Constructor arguments follow SET-then-WHERE order. Since every value is a long, swapping
        // the new and old ids would still compile and would run the move backwards.
        m_newTsFolderGudRecordId = newTsFolderGudRecordId;
	m_accountId = accountId;
	m_typeFieldId = typeFieldId;
	m_oldTsFolderGudRecordId = oldTsFolderGudRecordId;
    }

////////////////////////////////////////////////////////////////////////////////
//
// Parameter marker sets.
//

    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // Marker order follows the SQL text: new id (SET), account, type field, old id (WHERE). If
        // the SQL changes, this order has to change with it.
        statement.setLong(1, m_newTsFolderGudRecordId);
        statement.setLong(2, m_accountId);
        statement.setLong(3, m_typeFieldId);
        statement.setLong(4, m_oldTsFolderGudRecordId);
    }
}
