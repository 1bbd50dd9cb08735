package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;

import java.util.Iterator;

/**
 * Query for the purge date of one appointment, keyed by APPT_UNID; each instance runs once and is
 * then read through nextRow or getResults.
 */
public final class GetPurgeDate extends AbstractListSelectStatement<GetPurgeDate.ResultRow>{

// This is the SQL string that will be executed on the database. 
// Be sure to use ?'s to mark parameter locations if parameters are used.
private static final String s_SQL = "SELECT PURGE_DATE FROM invitee_status WHERE APPT_UNID=?";

/**
 * @return Returns the sql string to be executed on the db.
 */
@Override
public java.lang.String getSqlString() {
	return s_SQL;
}


// The table name isn't fully qualified in the SQL statement.
// Often there's a SCHEMA that needs to be specified as well.  For databases that don't
// fully qualify their table names, there needs to be a way we can figure out the table name.

private static final String tableName = com.pelrara.sync.db.SqlCalendarUtils.getTableNameFromSQL("select PURGE_DATE from @tab(INVITEE_STATUS)where APPT_UNID=?");


// A class which holds a single row of results.

public static final class ResultRow implements Cloneable {

// These are the members of the class.  They are loaded via JDBC getter methods
// in the buildResultRowObject method.
public long purgeDate;

@Override
public java.lang.String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append("purgeDate=");
	sb.append(purgeDate);
	return sb.toString();
}

public ResultRow copy() {
	try {
		return (ResultRow)clone();
	} catch (CloneNotSupportedException e) {
		// Unreachable in practice because ResultRow implements Cloneable; the clone is shallow.
		return null;
	}
}
}
/**
 * This is where the row of results from the JDBC ResultSet object is inserted into a ResultRow object.
 */
@Override
protected ResultRow buildResultRowObject(java.sql.ResultSet rs) throws java.sql.SQLException {
	ResultRow rrow = new ResultRow();
	if (null == rs) {
		return null;
	}
	// Column 1 is PURGE_DATE read as a long; an SQL NULL comes back as 0, so a row with no purge
	// date cannot be told apart from a stored zero.
	rrow.purgeDate = rs.getLong(1);
	return rrow;
}

/**
 * Returns the first matching row, or null when the appointment has no row; any further rows are
 * ignored.
 */
public static ResultRow getOneRow(String apptunid) throws com.pelrara.sync.db.PersistenceException {
	GetPurgeDate q= new GetPurgeDate(apptunid);
	q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	return q.nextRow();
}

public static ResultRow getOneRowEnterpriseMigration(String apptunid) throws com.pelrara.sync.db.PersistenceException {
		// The migration executor is set as the thread default before the statement runs, and the
		// finally block restores the default even when executeStatement throws, so later queries
		// on this thread do not inherit it.
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
			
		GetPurgeDate q= new GetPurgeDate(apptunid);
		try {
			q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	    
		// nextRow runs after the executor is reset; it only reads results already gathered by
		// executeStatement.
		return q.nextRow();
	
}

public static ResultRow[] getArray(String apptunid) throws com.pelrara.sync.db.PersistenceException {
	java.util.List<ResultRow> v = getArrayList(apptunid);
	// An empty result gives a zero-length array, never null.
	return v.toArray(new ResultRow[v.size()]);
}

public static java.util.List<ResultRow> getArrayList(String apptunid) throws com.pelrara.sync.db.PersistenceException {
	GetPurgeDate q = new GetPurgeDate(apptunid);
	q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	return q.getResults();
}

public void execute() throws com.pelrara.sync.db.PersistenceException {
	executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
}

public static java.util.List<ResultRow> getArrayListEnterpriseMigration(String apptunid) throws com.pelrara.sync.db.PersistenceException {
	com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		
	GetPurgeDate q= new GetPurgeDate(apptunid);
	try {
		q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	} finally {
		com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
	}
        
	return q.getResults();

}


// Iterator over the results, created on the first call to nextRow.
	
private Iterator<ResultRow> s_it = null;

public GetPurgeDate(String apptunid) {
	m_apptunid = apptunid;	}

private final String m_apptunid;

/**
 * This method sets the different ?'s in the SQL query with these values.  Note we use an integer index here,
 * because we're using a prepared statement.
 */
@Override
protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
{
	statement.setString(1, m_apptunid);
}

}


/**
 * Walks the results one row at a time, creating the iterator on the first call so it sees the rows
 * from the last execution; returns null once the rows run out. Not safe for concurrent callers on
 * one instance.
 */
public ResultRow nextRow(){
    if (s_it==null){
    	java.util.List<ResultRow> v = getResults();
    	s_it = v.iterator();
    }
    if (!s_it.hasNext())
    	return null;
    else
    	 return s_it.next();
}
}
