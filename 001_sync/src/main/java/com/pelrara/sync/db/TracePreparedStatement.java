package com.pelrara.sync.db;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * TracePreparedStatement implements a wrapper for the PreparedStatement objects that records the parameter values set on the statement, so that
 * its <code>toString</code> shows the SQL with those values filled in.  This is done for debugging purposes only.
 */
final class TracePreparedStatement implements InvocationHandler {
    private final String sql;
    private final PreparedStatement statement;
    private final List<Object> parmValues = new ArrayList<Object>();

    /**
     * Return a PreparedStatement, wrapped in a TracePreparedStatement proxy when database debug logging or finest logging is enabled.
     * 
     * @param sql The SQL statement intended to be wrapped
     * @param statement The PreparedStatement that represents the SQL
     * @return the tracing proxy, or the given statement when tracing is off
     */
    public static PreparedStatement get(final String sql, final PreparedStatement statement) {
        // Without either debug setting, the raw statement is returned, so tracing adds no overhead
        // in normal operation.
        if (!Configuration.NTS_DEBUG_LOG_DB.getBoolean() && !XLog.isLoggable(XLog.FINEST)) {
            return (statement);
        }

        final Class<?> statementClass = statement.getClass();
        // The proxy implements only PreparedStatement, so callers cannot cast it back to a
        // driver-specific class.
        return (PreparedStatement) (Proxy.newProxyInstance(statementClass.getClassLoader(),
                new Class[] { PreparedStatement.class }, new TracePreparedStatement(sql, statement)));
    }

    /** Hidden constructor. */
    private TracePreparedStatement(final String sql, final PreparedStatement statement) {
        this.sql = sql;
        this.statement = statement;
    }

    /**
     * Records the values of 'set' calls and forwards every call to the wrapped statement; <code>toString</code> is answered by this object.
     * 
     * @param proxy The proxy instance that the method was invoked on
     * @param method The Method instance corresponding to the interface method invoked on the proxy instance
     * @param args Array of objects containing the values of the arguments passed in the method invocation on the proxy instance, or null if none
     * @return Object representing the value to return from the method invocation on the proxy instance
     * @throws Throwable any exception thrown by the wrapped method
     */
    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        final String name = method.getName();
        // toString is answered here rather than forwarded, which is what makes the proxy print the
        // SQL with its values filled in.
        if ("toString".equals(name)) {
            return (toString());
        }

        // try to add to the 'set' calls
        if (name.startsWith("set") && (null != args) && (1 < args.length)) {
            saveParmValue((Integer) (args[0]), args[1]);
        }

        // attempt the invocation of the wrapped method
        try {
            return (method.invoke(statement, args));
        } catch (final InvocationTargetException e) {
            // Unwrapping gives callers the driver's own SQLException rather than the reflection
            // wrapper.
            throw (e.getTargetException());
        }
    }

    // grow the parmValues list with placeholders as needed, then store the value at the 1-based index
    private void saveParmValue(final Integer index, final Object value) {
        // A null index fails when unboxed, and an index of 0 or below makes set fail with
        // IndexOutOfBoundsException; JDBC parameter indexes start at 1.
        int i = (index);
        while (this.parmValues.size() < i) {
            // Placeholders fill gaps, so setting parameter 3 first gives ["?", "?", value].
            this.parmValues.add("?");
        }

        // set the entry at the correct index
        this.parmValues.set(i - 1, value);
    }

    /**
     * Replaces the placeholders of the SQL string with the values accrued on each of the set calls to the PreparedStatement.
     * 
     * <p>Placeholders beyond the recorded values remain in the generated SQL string.
     * 
     * @return String value representing the SQL statement with the values filled in as far as known
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        // exercise the SQL statement, replacing the delimiters in order of activity
        StringTokenizer tokenizer = new StringTokenizer(this.sql, "?", true);
        int count = 0;
        while (tokenizer.hasMoreTokens()) {
            // build the token to be appended
            Object value = tokenizer.nextToken();
            if ("?".equals(value) && (count < this.parmValues.size())) {
                value = this.parmValues.get(count++);
            }

            // append the 'generated' token
            buffer.append(value);
        }

        // return the updated SQL statement
        return (buffer.toString());
    }
}
