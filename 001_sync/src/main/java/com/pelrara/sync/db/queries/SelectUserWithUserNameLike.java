/*
 * Searches the users table for rows whose USERNAME matches a LIKE pattern and maps each row into a
 * ResultRow holding the name, account id, full name, state and the two FMAIL columns. Each static
 * helper builds a statement around the pattern, runs it with the configured auto-commit flag, and
 * returns the first row, the full list or an array. The EnterpriseMigration variants do the same
 * work while a migration statement executor is installed as the current thread's default.
 * getSqlString, setParameters and buildResultRowObject are the overrides that supply the query
 * text, the bound pattern and the per-row mapping.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class SelectUserWithUserNameLike 
    extends AbstractListSelectStatement<SelectUserWithUserNameLike.ResultRow> 
    {

    /**
     * There is one public field per selected column. The String fields can hold null for NULL
     * columns, while account_id and ustate read as 0 for NULL, following JDBC getLong/getInt
     * behaviour.
     */
    public static final class ResultRow implements Cloneable {
        // the bean class for the result row

        public String user_name;
        public long account_id;
        public String full_name;
        public int ustate;
        public String fmail_server;
        public String fmail_file;

        public String toString() {
            return "user_name=" + 
                    user_name + 
                    "\naccount_id=" + 
                    account_id + 
                    "\nfull_name=" + 
                    full_name + 
                    "\nustate=" + 
                    ustate +
                     "\nfmail_server=" + 
                    fmail_server + 
                    "\nfmail_file=" + 
                    fmail_file; 
            }

        /**
         * The clone is shallow, but every field is a String or a primitive, so the copy shares no
         * mutable state. Because the class implements Cloneable, the catch cannot fire, and null
         * is not returned in practice.
         */
        public ResultRow copy() {
            try {
                return (ResultRow) clone();
            }
            catch(CloneNotSupportedException e) {
                return null;
            }
        }
    }

    protected ResultRow buildResultRowObject(ResultSet rs)
        throws SQLException
    {
            ResultRow rrow = new ResultRow();

            if(null == rs)
                    return null;
            // Columns are read by position 1 to 6, so these reads must follow the SELECT list
            // order in s_SQL. Reordering one without the other silently swaps values, for example
            // putting FULLNAME into user_name.
            int i = 1;

            rrow.user_name = rs.getString(i++);
                            rrow.account_id = rs.getLong(i++);
                            rrow.full_name = rs.getString(i++);
                            rrow.ustate = rs.getInt(i++);
                            rrow.fmail_server = rs.getString(i++);
                            rrow.fmail_file = rs.getString(i++);

            return rrow;
    }
    
    /**
     * Returns only the first matching row, or null when nothing matches. The SQL has no ORDER BY,
     * so which match comes first is up to the database.
     */
    public static ResultRow getOneRow(
                String inputUserName)
        throws PersistenceException
        {
            SelectUserWithUserNameLike q = new SelectUserWithUserNameLike(
                            inputUserName);
    
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);

            return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration(
                String inputUserName)
        throws PersistenceException
        {
            // run this statement with the enterprise migration executor for the current thread
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

            // The statement is created after the thread default is switched, so its execution goes
            // through the migration executor.
            SelectUserWithUserNameLike q = new SelectUserWithUserNameLike(
                            inputUserName);
           
            // The finally block restores the thread's default executor even when execution throws,
            // so later statements on this thread do not keep using the migration executor.
            try {
                        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
            }
            finally {
                        StatementExecuter.resetThreadDefaultStatementExecuter();
            }
           
        return q.nextRow();
    }

    /**
     * Copies the list from getArrayList into an array sized to match it.
     */
    public static ResultRow[] getArray(
                String inputUserName)
        throws PersistenceException
        {
        List<ResultRow> v = getArrayList(
                            inputUserName);

            return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
    }
    
    public static List<ResultRow> getArrayList(
                String inputUserName)
        throws PersistenceException
        {
            SelectUserWithUserNameLike q = new SelectUserWithUserNameLike(
                            inputUserName);

            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);

            return q.getResults();
    }

    /**
     * Instance entry point for a caller that constructs the statement itself. Afterwards, results
     * are read through getResults or nextRow.
     */
    public void execute() throws PersistenceException {
            executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(
                String inputUserName)
        throws PersistenceException
        {
            // run this statement with the enterprise migration executor for the current thread
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

            SelectUserWithUserNameLike q = new SelectUserWithUserNameLike(
                            inputUserName);

            try {
                        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
            }
            finally {
                        StatementExecuter.resetThreadDefaultStatementExecuter();
            }

            return q.getResults();
    }

    /**
     * The pattern goes to LIKE unchanged, so the caller supplies any wildcards. For example, "ab%"
     * matches names starting with "ab", while a pattern with no % or _ acts as an equality test.
     * No UPPER is applied, so case sensitivity follows the database collation.
     */
    public SelectUserWithUserNameLike(
            String inputUserName
            ) {

                                m_inputUserName
                    = inputUserName;
            }

    /**
     * Binds the only ? placeholder. JDBC parameter indexes start at 1.
     */
    protected void setParameters(PreparedStatement statement)
        throws SQLException
        {
        int i = 1;
        statement.setString(i++, m_inputUserName);

    }

    /**
     * A single SQL text serves every database type, unlike the count queries, which choose a text
     * per database.
     */
    private static final String s_SQL =
        "SELECT USERNAME,ACCOUNT_ID,FULLNAME,USTATE,FMAILSERVER,FMAILFILE FROM users WHERE USERNAME LIKE ?"; 

    private static final String tableName = 
            com.pelrara.sync.db.SqlCalendarUtils.getTableNameFromSQL(
            "SELECT username,ACCOUNT_ID,fullname,ustate,fmailserver,fmailfile FROM @tab(USERS)WHERE username LIKE ?");

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Despite the s_ prefix, this field is per instance, so each statement object has its own
     * cursor over its results. The first nextRow call creates it.
     */
    private Iterator<ResultRow> s_it = null;
    // for nextRow() implementation

    private final String m_inputUserName;

    public ResultRow
                    nextRow()
    {
        // this is a convenience method intended for single threaded use
        // in a one row return scenario:  it holds an internal interator and successively returns "rows" from it.
        if(s_it == null)
            s_it = getResults().iterator();
        // Once the iterator is exhausted, every later call returns null. It is never reset, so
        // this method cannot walk the results a second time.
        if(!s_it.hasNext())
            return null;
        return (ResultRow) s_it.next();
    }
}
