/*
 * Finds the device-side record ids mapped to one backend guid for a given account and device, by
 * joining guidmap to ts_record_mapping on the caf guid. Each static helper builds a query object
 * holding the three bound values and runs it through the inherited executeStatement, using the
 * configured auto-commit flag. It then returns the first row, a list or an array. The framework
 * calls setParameters to bind the placeholders and buildResultRowObject once per fetched row. The
 * EnterpriseMigration variants install a per-thread statement executor only for the duration of
 * that run.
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

/**
* Retrieves device_record_id from ts_record_mapping table
*/
public final class SelectDeviceRecordIDByUNID extends AbstractListSelectStatement<SelectDeviceRecordIDByUNID.ResultRow>
{
    /**
     * The SQL statement
     */
    private final static String s_SQL = "SELECT M.TS_DEVICE_RECORD_ID " +
                            "FROM ts_record_mapping  M ," + 
                                 "guidmap  G " +
                            "WHERE G.TS_ACCOUNT_ID=? " +
                            "AND G.BACKEND_GUID=? " + 
                            "AND G.CAF_GUID=M.TS_GUD_RECORD_ID " + 
                            "AND M.TS_DEVICE_ID=?"; 

    //Table this query operates on
    @SuppressWarnings("unused")
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
        "select m.ts_device_record_id from @tab(ts_record_mapping;m),@tab(guidmap;g)" + 
        "where g.ts_account_id=? " +
        "and g.backend_guid=? " +
        "and g.caf_guid=m.ts_gud_record_Id " +
        "and m.ts_device_id=?"
        );    
    
    /**
    * Returns the SQL string
    * @return the sql statement
    */
    public String getSqlString() {
      // The same SQL text is used for every database. Its three placeholders are bound in this
      // order: account id, backend guid, device id.
      return s_SQL;
    }

    /**
     * Container for the data as it is read from the database. Each getXXX
     * call from the database will place its data in a ResultRow object
     */
    public final static class ResultRow implements Cloneable {
        /**
         * Filled from column 1 (TS_DEVICE_RECORD_ID) with getString, so it is null when the column
         * is SQL NULL.
         */
        public String deviceRecordId;
        
        public String toString() {
            return "deviceRecordId=" + this.deviceRecordId;
        }
        
        /**
         * Object.clone makes a shallow field copy. Because the class implements Cloneable, the
         * null branch is not reached.
         */
        public ResultRow copy() {
            try {
                return (ResultRow)this.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }
    
    /**
    * Hooked by the framework to build each ResultRow
    * @param the result set
    * @return a result row
    */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        // The row is allocated before the null check, but a null result set still returns null
        // rather than an empty row.
        ResultRow rrow = new ResultRow();
        if(null == rs) { return null; }
        // position advances once per read, so fields map to SELECT columns in order; here only
        // column 1 is read.
        int position = 1;
        rrow.deviceRecordId=rs.getString(position++);
        return(rrow);
    }
    
    /**
     * Returns a single row
     * @return a row
     */
    public static ResultRow getOneRow(long accountId,
                                      String backendGuid,
                                      long tsDeviceId) throws PersistenceException {
        // Returns the first matching row, or null when nothing matches; any further matches are
        // ignored.
        SelectDeviceRecordIDByUNID q = new SelectDeviceRecordIDByUNID(accountId,backendGuid,tsDeviceId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return(q.nextRow());
    }
    /**
     * Returns a single row
     * @return a row
     */
    public static ResultRow getOneRowEnterpriseMigration(long accountId,
                                                         String backendGuid,
                                                         long tsDeviceId) throws PersistenceException {
    	// The executor is installed before the query runs. The finally block resets it even if
    	// executeStatement throws a PersistenceException.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceRecordIDByUNID q = new SelectDeviceRecordIDByUNID(accountId,backendGuid,tsDeviceId);
        try {
        	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // nextRow reads the rows gathered during execution, after the executor has already been
        // reset.
        return(q.nextRow());
    }
    
    
    /**
     * Returns an array of rows
     * @return an array of rows
     */
    public static ResultRow[] getArray(long accountId,
                                       String backendGuid,
                                       long tsDeviceId) throws PersistenceException {
      // Copies the list into an array of exactly its size; no matches gives a zero-length array.
      List<ResultRow> v = getArrayList(accountId,backendGuid,tsDeviceId);
      return(v.toArray(new ResultRow[v.size()]));
    }
    
    /**
     * Returns a list of rows
     * @return a list of rows
     */
    public static List<ResultRow> getArrayList(long accountId,
                                               String backendGuid,
                                               long tsDeviceId) throws PersistenceException {
      SelectDeviceRecordIDByUNID q = new SelectDeviceRecordIDByUNID(accountId,backendGuid,tsDeviceId);
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      return(q.getResults());
    }

    /**
     * Runs an instance built with the constructor; the caller then reads the rows through nextRow
     * or getResults.
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    /**
     * Returns a list of rows
     * @return a list of rows
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(long accountId,
                                                                  String backendGuid,
                                                                  long tsDeviceId) throws PersistenceException {
    	// Same install, run and reset pattern as getOneRowEnterpriseMigration, but returns every
    	// row.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceRecordIDByUNID q = new SelectDeviceRecordIDByUNID(accountId,backendGuid,tsDeviceId);
        try {
        	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return(q.getResults());
    }
    

    //Bound Columns
    private final long m_accountId;
    /**
     * Bound with setString and compared to G.BACKEND_GUID; the other two values are bound as
     * longs.
     */
    private final String m_backendGuid;
    private final long m_tsDeviceId;
    
    /**
    * Constructor -- wants the account id, backend guid and the device id
    */
    public SelectDeviceRecordIDByUNID(long accountId,
                                      String backendGuid,
                                      long tsDeviceId) { 
        // The constructor only stores the values; no database work happens until a statement is
        // executed.
        m_accountId=accountId;
        m_backendGuid=backendGuid;
        m_tsDeviceId=tsDeviceId;
    }
    
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // The indexes 1 to 3 must stay aligned with the placeholder order in s_SQL.
        statement.setLong(1,m_accountId);
        statement.setString(2,m_backendGuid);
        statement.setLong(3,m_tsDeviceId);
    }
    
    /**
     * Instance iterator created lazily on the first nextRow call and kept afterwards, so
     * successive calls advance through the same results.
     */
    private Iterator<ResultRow> s_it = null;

    /**
     * Example: with two matching rows, calls return row one, then row two, then null on every
     * later call.
     */
    public ResultRow nextRow() {
      if (s_it == null) s_it = getResults().iterator();
      if (!s_it.hasNext()) return null;
      return s_it.next();
    }
    
}
