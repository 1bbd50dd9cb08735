package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;

import java.util.Iterator;

/**
 * Reads the newest capture queue monitor sample per send queue; the query takes no parameters.
 */
public final class GetQREPMQueue extends AbstractListSelectStatement<GetQREPMQueue.ResultRow>{

// This is the SQL string that will be executed on the database. 
// Be sure to use ?'s to mark parameter locations if parameters are used.
private static final String s_SQL = "SELECT MONITOR_TIME,SENDQ,TRANS_PUBLISHED,QFULL_ERROR_COUNT,MQ_MESSAGES FROM ASN.IBMQREP_CAPQMON C1 WHERE MONITOR_TIME=(SELECT MAX(MONITOR_TIME)FROM ASN.IBMQREP_CAPQMON C2 WHERE C2.SENDQ=C1.SENDQ)";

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

private static final String tableName = com.pelrara.sync.db.SqlCalendarUtils.getTableNameFromSQL("select MONITOR_TIME,SENDQ,TRANS_PUBLISHED,QFULL_ERROR_COUNT,MQ_MESSAGES from @schema(ASN)IBMQREP_CAPQMON where MONITOR_TIME in(select MAX(MONITOR_TIME)from @schema(ASN)ibmqrep_capqmon c2 group by sendq)");


// A class which holds a single row of results.

public static final class ResultRow implements Cloneable {

// These are the members of the class.  They are loaded via JDBC getter methods
// in the buildResultRowObject method.
public java.sql.Timestamp monitorTime;
public String sendQ;
public int transPub;
public int qFullErrors;
public int mqMessages;

@Override
public java.lang.String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append("monitorTime=");
	sb.append(monitorTime);
	sb.append("\nsendQ=");
	sb.append(sendQ);
	sb.append("\ntransPub=");
	sb.append(transPub);
	sb.append("\nqFullErrors=");
	sb.append(qFullErrors);
	sb.append("\nmqMessages=");
	sb.append(mqMessages);
	return sb.toString();
}

public ResultRow copy() {
	try {
		return (ResultRow)clone();
	} catch (CloneNotSupportedException e) {
		// Unreachable in practice because ResultRow implements Cloneable; the copy is shallow and
		// shares the Timestamp.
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
	// The timestamp uses the calendar tied to this table so that stored times are read in the
	// table's time zone rather than the JVM default.
	rrow.monitorTime = rs.getTimestamp(1,com.pelrara.sync.db.SqlCalendarUtils.getCalendarInstanceForTable(tableName));
	rrow.sendQ = rs.getString(2);
	// Columns 3 to 5 are read as int, so an SQL NULL becomes 0 and a value beyond the int range is
	// not kept as it is.
	rrow.transPub = rs.getInt(3);
	rrow.qFullErrors = rs.getInt(4);
	rrow.mqMessages = rs.getInt(5);
	return rrow;
}

/**
 * Returns the first row only; with no ORDER BY, which send queue it belongs to is not fixed. Null
 * when no rows are found.
 */
public static ResultRow getOneRow() throws com.pelrara.sync.db.PersistenceException {
        GetQREPMQueue q= new GetQREPMQueue();
	q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	return q.nextRow();
}

public static ResultRow getOneRowEnterpriseMigration() throws com.pelrara.sync.db.PersistenceException {
		// The migration executor is set as the thread default for this one statement and reset in
		// finally, so an exception cannot leave it in place for other queries on the thread.
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
			
                GetQREPMQueue q= new GetQREPMQueue();
		try {
			q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	    
		return q.nextRow();
	
}

public static ResultRow[] getArray() throws com.pelrara.sync.db.PersistenceException {
	java.util.List<ResultRow> v = getArrayList();
	// An empty result gives a zero-length array, never null.
	return v.toArray(new ResultRow[v.size()]);
}

public static java.util.List<ResultRow> getArrayList() throws com.pelrara.sync.db.PersistenceException {
	GetQREPMQueue q = new GetQREPMQueue();
	q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	return q.getResults();
}

public void execute() throws com.pelrara.sync.db.PersistenceException {
	executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
}

public static java.util.List<ResultRow> getArrayListEnterpriseMigration() throws com.pelrara.sync.db.PersistenceException {
	com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		
        GetQREPMQueue q= new GetQREPMQueue();
	try {
		q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	} finally {
		com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
	}
        
	return q.getResults();

}


// Iterator over the results, created on the first call to nextRow.
	
private Iterator<ResultRow> s_it = null;


/**
 * This query has no parameters, so nothing is set on the prepared statement.
 */
@Override
protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
{ }

}


/**
 * Creates the iterator on the first call, then hands out rows in list order and returns null when
 * none remain; not safe for concurrent callers on one instance.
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
