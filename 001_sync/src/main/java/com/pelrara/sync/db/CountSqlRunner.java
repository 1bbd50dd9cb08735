/*
 * Totals the first column of every row a SQL statement returns, keeping the running sum in a field
 * that getCount reads once the statement has been processed.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.logging.XLog;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public final class CountSqlRunner extends SelectSqlRunner {

	/**
	 * Never reset, so if a second result set is processed, its values are added to the earlier
	 * total.
	 */
	private long m_Count = 0;

	public CountSqlRunner(String Sql) {
		super(Sql);
	}

	@Override
	protected int processResultSet(ResultSet resultSet) throws SQLException {
		ResultSetMetaData md = resultSet.getMetaData();
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.db", "CountSqlRunner", "processResultSet", 37, 0, md.getColumnCount(), md.toString());
		
		// Sums the first column over all returned rows.
		while (resultSet.next() && md.getColumnCount() > 0) {
			m_Count += resultSet.getLong(1);
        }
		return 1;
	}

	public long getCount() {
		return m_Count;
	}
}
