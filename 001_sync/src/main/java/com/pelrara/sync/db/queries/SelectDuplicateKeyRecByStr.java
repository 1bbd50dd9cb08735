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
 * Statement encapsulation for selecting (Date/Time)stamps using a String field for retrieval.
 * This is selecting the non unique columns that have a String as part of their identifier.
 * 
 * @see ResultSet
 *
 */


public final class SelectDuplicateKeyRecByStr extends AbstractListSelectStatement<SelectDuplicateKeyRecByStr.ResultRow> {


	

    /**
     * The four dialect strings return the same columns in the same order, because
     * buildResultRowObject reads them by position 1 to 5.
     */
    private static final String s_SQLDB2 = 
        "SELECT TS_GUD_RECORD_ID,TS_MOD_TIME_IN_DEVICE,TS_MOD_TIME_IN_GUD,TS_LOGICAL_DEL,TS_SHORT_VALUE FROM " +
        "ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_FIELD_ID=? AND TS_HASHCODE=? AND TS_LOGICAL_DEL=0";

    /**
     * The text matches s_SQLDB2. Each dialect is kept separate so one can change without touching
     * the others.
     */
    private static final String s_SQLServer = 
        "SELECT TS_GUD_RECORD_ID,TS_MOD_TIME_IN_DEVICE,TS_MOD_TIME_IN_GUD,TS_LOGICAL_DEL,TS_SHORT_VALUE FROM " +
        "ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_FIELD_ID=? AND TS_HASHCODE=? AND TS_LOGICAL_DEL=0";
        
    /**
     * The Derby properties hint is a SQL line comment, so it has to end with the carriage return.
     * Without it, the WHERE clause would be swallowed into the comment.
     */
    private static final String s_SQLCloudscape =  
    		"SELECT TS_GUD_RECORD_ID,TS_MOD_TIME_IN_DEVICE,TS_MOD_TIME_IN_GUD,TS_LOGICAL_DEL,TS_SHORT_VALUE " +
  	                 "FROM ts_gud_timestamp " +
  	                 " --DERBY-PROPERTIES constraint=PK_TS_GUD_TSTAMP \r" +
	                 " WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=?" +
    		         " AND TS_FOLDER_FIELD_ID=? AND TS_HASHCODE=? AND TS_LOGICAL_DEL=0";
    
    private static final String s_MySQL = 
            "SELECT TS_GUD_RECORD_ID,TS_MOD_TIME_IN_DEVICE,TS_MOD_TIME_IN_GUD,TS_LOGICAL_DEL,TS_SHORT_VALUE FROM " +
            "ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_FIELD_ID=? AND TS_HASHCODE=? AND TS_LOGICAL_DEL=0";
    	  
    /**
     * This is a marked-up copy of the query, used only to resolve the table name. It plays no part
     * in execution.
     */
    private static final String tableName =
    		SqlCalendarUtils.getTableNameFromSQL("select ts_gud_record_id,ts_mod_time_in_device,ts_mod_time_in_gud,ts_logical_del,ts_short_value" +
    							" from @tab(ts_gud_timestamp)" +
    		                    "@derbyconstraint(PK_TS_GUD_TSTAMP)" + 
    						    "where ts_account_id=? and ts_type_field_id=? and ts_folder_field_id=?" +
    		                    " and ts_hashcode=? and ts_logical_del=0");

 /**
  * The checks run in a fixed order: SQL Server, then MySQL, then Cloudscape. Any other database
  * gets the DB2 text.
  */
 public String getSqlString() {
        if (isSQLServer()) {
            return s_SQLServer;
        } else if (isMySQL()) {
            return s_MySQL;
        } else if (isCloudscape()) {
            return s_SQLCloudscape;
        } else {
            return s_SQLDB2;
        }
    }

 /**
  * The cursor for nextRow is per instance, despite its prefix. It stays null until the first call.
  */
 private Iterator<ResultRow> s_it = null;

private final long m_ACCOUNTID;
private final long m_typeFieldId;
private final long m_folderFieldId;
/**
 * This value is bound with setInt to the fourth placeholder, so it must stay an int to match
 * TS_HASHCODE.
 */
private final int m_hashcode;
/**
 * One row of ts_gud_timestamp. Because the query filters on TS_LOGICAL_DEL=0, tsLogicalDel is
 * always 0 here.
 */
public static final class ResultRow implements Cloneable {

	public long tsGudRecordId;
	public long tsModTimeInDevice;
	public long tsModTimeInGud;
	public int tsLogicalDel;
	public byte[] shortValue;
	
	/**
	 * Get the string representation of this data object.
	 * 
	 * @return  Result String
	 */
	public String toString() {
		// shortValue is a byte array, so this prints the array's identity and not its contents.
		return "tsGudRecordId=" + tsGudRecordId + "\n" + "tsModTimeInDevice=" + tsModTimeInDevice + "\n" + "tsModTimeInGud="
				+ tsModTimeInGud + "\n" + "tsLogicalDel=" + tsLogicalDel + "\n" + "shortValue=" + shortValue;
	}
	
	/**
	 * clone is shallow. The copy shares the same shortValue array as the original.
	 */
	public ResultRow copy() {
		try {
			return (ResultRow) clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
}

/**
 * Columns are read by position in SELECT order. Reordering the SELECT list without changing these
 * reads would shift values into the wrong fields.
 */
protected ResultRow buildResultRowObject(final ResultSet rs) throws SQLException {

	ResultRow rrow = new ResultRow();
	
	int psi = 1;

	// The row object is created before this check. A null ResultSet yields null rather than an
	// empty row.
	if (null == rs) {
		return null;
	}

	rrow.tsGudRecordId = rs.getLong(psi++);
	rrow.tsModTimeInDevice = rs.getLong(psi++);
	rrow.tsModTimeInGud = rs.getLong(psi++);
	rrow.tsLogicalDel = rs.getInt(psi++);
	// getBytes returns null when the column is SQL NULL.
	rrow.shortValue = rs.getBytes(psi++);
	
	return rrow;
}


/**
 * @param ACCOUNTID                   Parm1 of primary key
 * @param typeFieldId             Parm2 of primary key
 * @param folderFieldId             Parm3 of primary key
 * @param hashcode             Parm4 of primary key
 * @return ResultRow             Get a single row of the result set.
 * @throws PersistenceException  If the query fails
 */
 public static ResultRow getOneRow(final long ACCOUNTID,final long typeFieldId,final long folderFieldId,final int hashcode)
     throws PersistenceException {
 	
    SelectDuplicateKeyRecByStr q = new SelectDuplicateKeyRecByStr(ACCOUNTID,typeFieldId,folderFieldId,hashcode);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    // When there are several matches, this returns whichever comes first in result order, and null
    // when there are none.
    return q.nextRow();
 }

/**
 * Migration specific version.
 * 
 * @see #getOneRow(long, long, long, int)
 */
public static ResultRow getOneRowEnterpriseMigration(final long ACCOUNTID,final long typeFieldId,final long folderFieldId,final int hashcode)
    throws PersistenceException {
    // The migration executor is installed for the current thread only during execution. The
    // finally block restores the default even when the query throws.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SelectDuplicateKeyRecByStr q = new SelectDuplicateKeyRecByStr(ACCOUNTID,typeFieldId,folderFieldId,hashcode);
    try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    } finally {
        StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    // Reading results after the reset is possible because they are already held in the list.
    return q.nextRow();
}


/**
 * @param ACCOUNTID                   Parm1 of primary key
 * @param typeFieldId             Parm2 of primary key
 * @param folderFieldId             Parm3 of primary key
 * @param hashcode             Parm4 of primary key
 * @return ResultRow[]             Get an array of result set rows.
 * @throws PersistenceException  If the query fails
 */
 public static ResultRow[] getArray(final long ACCOUNTID,final long typeFieldId,final long folderFieldId,final int hashcode)
     throws PersistenceException {
 	
     // An empty result gives an empty array, not null.
     final List<ResultRow> v = getArrayList(ACCOUNTID,typeFieldId,folderFieldId,hashcode);
     return v.toArray(new ResultRow[v.size()]);
 }

/**
 * @param ACCOUNTID                   Parm1 of primary key
 * @param typeFieldId             Parm2 of primary key
 * @param folderFieldId             Parm3 of primary key
 * @param hashcode             Parm4 of primary key
 * @return List             Get a list of result set rows.
 * @throws PersistenceException  If the query fails
 */
 public static List<ResultRow> getArrayList(final long ACCOUNTID,final long typeFieldId,final long folderFieldId,final int hashcode)
     throws PersistenceException {
 	
     SelectDuplicateKeyRecByStr q = new SelectDuplicateKeyRecByStr(ACCOUNTID,typeFieldId,folderFieldId,hashcode);
     q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
     return q.getResults();
 }

public void execute() throws PersistenceException {
	executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
}

/**
 * Migration specific version.
 * 
 * @see #getArrayList(long, long, long, int)
 */
public static List<ResultRow> getArrayListEnterpriseMigration(final long ACCOUNTID,final long typeFieldId,final long folderFieldId,final int hashcode)
    throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SelectDuplicateKeyRecByStr q = new SelectDuplicateKeyRecByStr(ACCOUNTID,typeFieldId,folderFieldId,hashcode);
    try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    } finally {
        StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.getResults();
}


public SelectDuplicateKeyRecByStr(final long ACCOUNTID, final long typeFieldId, final long folderFieldId,final int hashcode) {
    super();
    this.m_ACCOUNTID = ACCOUNTID;
    this.m_typeFieldId = typeFieldId;
    this.m_folderFieldId = folderFieldId;
    this.m_hashcode = hashcode;
}

/**
 * The binding order must match the placeholder order, which is account, type, folder, then
 * hashcode.
 */
protected void setParameters(final PreparedStatement statement) throws SQLException {
	int psi = 1;
	statement.setLong(psi++, m_ACCOUNTID);
	statement.setLong(psi++, m_typeFieldId);
	statement.setLong(psi++, m_folderFieldId);
	statement.setInt(psi++, m_hashcode);
}


	
	/**
	 * Each call advances a single shared iterator over the cached results and returns null once
	 * they are exhausted. The iterator is created on the first call, so executeStatement must run
	 * before it.
	 */
	public ResultRow nextRow() {

		if (s_it == null) {
			s_it = getResults().iterator();
		}

		if (!s_it.hasNext()) {
			return null;
		}

		return (ResultRow) s_it.next();
	}

}
