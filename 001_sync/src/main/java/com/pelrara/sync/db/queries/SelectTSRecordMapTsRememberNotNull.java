/*
 * Reads every ts_record_mapping row whose TS_REMEMBER column is set, and returns each as a
 * ResultRow holding three ids and the raw remember bytes. Each static helper builds a fresh query
 * and runs it through the inherited executeStatement with the configured auto-commit flag. It then
 * returns the whole result list, an array copy, or the first row through nextRow. The
 * EnterpriseMigration variants install another thread-default executer only while the query
 * executes.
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

public final class SelectTSRecordMapTsRememberNotNull extends AbstractListSelectStatement<SelectTSRecordMapTsRememberNotNull.ResultRow> {

	private static final String s_SQL = "SELECT TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_DEVICE_ID,TS_REMEMBER FROM ts_record_mapping WHERE TS_REMEMBER IS NOT NULL";
		
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_DEVICE_ID,TS_REMEMBER from @tab(ts_record_mapping)where ts_remember is not null");
	
	public String getSqlString()  {
		return s_SQL; 
	}

	/**
	 * Cursor over getResults(), created on the first nextRow call and never reset in this class,
	 * so later calls keep walking that same list.
	 */
	private Iterator<ResultRow> s_it = null;
		
	public static final class ResultRow implements Cloneable {
				
		public long tsAccountId;
		public long gudrecordid;
		public long deviceid;
		public byte[] remember;
		
		public String toString(){
			return "tsAccountId="+tsAccountId+"\ngudrecordid="+gudrecordid+"\ndeviceid="+deviceid+"\nremember="+remember;
		}
		
		/**
		 * Object.clone makes a shallow copy, so the copy shares its remember array with this row;
		 * the catch exists only because clone declares the checked exception.
		 */
		public ResultRow copy() {
			try {
				return (ResultRow)this.clone();
			} catch (CloneNotSupportedException e) {
				return null;				
			}
		}
	}
	
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		final ResultRow rrow = new ResultRow();
	
		if (null == rs) {
			return null;
		}
				
		// Columns are read by position in s_SQL's SELECT order, so reordering that list changes
		// which field gets each value; getLong yields 0 for SQL NULL, and the WHERE clause keeps
		// TS_REMEMBER non-null.
		rrow.tsAccountId = rs.getLong(1);
		rrow.gudrecordid = rs.getLong(2);
		rrow.deviceid = rs.getLong(3);
		rrow.remember = rs.getBytes(4);
		return rrow;
	}

	public static ResultRow getOneRow() throws PersistenceException 
	{
		SelectTSRecordMapTsRememberNotNull q = new SelectTSRecordMapTsRememberNotNull();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		// Only the first row is returned, or null when the query matched nothing.
		return (q.nextRow());    
	}
	
	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
		// Set before execution and reset in finally, so a failing query does not leave this thread
		// on the migration executer; results are read after the reset.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectTSRecordMapTsRememberNotNull q = new SelectTSRecordMapTsRememberNotNull();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return (q.nextRow());
	}	
	

    public static ResultRow[] getArray() throws PersistenceException
	{
		final List<ResultRow> v = getArrayList();
		return v.toArray(new ResultRow[v.size()]);
	}
	
	public static List<ResultRow> getArrayList() throws PersistenceException
	{
		SelectTSRecordMapTsRememberNotNull q = new SelectTSRecordMapTsRememberNotNull();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return (q.getResults());
	}
	
	public void execute() throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectTSRecordMapTsRememberNotNull q = new SelectTSRecordMapTsRememberNotNull();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return (q.getResults());
	}
	
	/**
	 * s_SQL has no placeholders, so there is nothing to bind.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		
	}

	public ResultRow nextRow() {
		
		if (s_it == null)
			s_it = getResults().iterator();
	
		// Once the cursor is exhausted, each further call returns null.
		if (!s_it.hasNext())
			return null;
		
		return (ResultRow)s_it.next();	

	}
}
