/*
 * Sets one Derby database property by calling SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY, with the
 * property name bound to the first placeholder and the value to the second; runStoredProc wraps
 * building and running the statement in one call.
 */
package com.pelrara.sync.db.cloudscape;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Utility to set a derby property parameter to a value.
 */
public final class SetDatabasePropertyStoredProc
        extends AbstractUpdateStatement {

    private static final String s_SQL =
        "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(?,?)";

    private final String value_name;
    private final String actual_value;

    @Override protected String getSqlString() { return s_SQL; }

    /**
     * Builds a one-shot statement and returns the int from executeStatement(false, true); a
     * PersistenceException from that call goes straight back to the caller.
     */
    public static int runStoredProc(String valueName, String actualValue)
            throws PersistenceException {
        final SetDatabasePropertyStoredProc q
            = new SetDatabasePropertyStoredProc(valueName, actualValue);
        return q.executeStatement(false, true);
    }

    public SetDatabasePropertyStoredProc(String valueName, String actualValue) {
        this.value_name = valueName;
        this.actual_value = actualValue;
    }

    @Override protected void setParameters(PreparedStatement statement)
    throws SQLException {
        statement.setString(1, value_name);
        statement.setString(2, actual_value);
    }
}
