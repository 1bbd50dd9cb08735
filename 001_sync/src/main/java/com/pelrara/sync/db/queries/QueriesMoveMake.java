/*
 * Generates Java source for move statement classes. buildFiles hands the rows to the inherited
 * build, which calls back into the hooks overridden here to add an import, drop the table name and
 * write the update or select methods. Each hook prints method text through a PrintWriter. The
 * plain forms run with the statement's normal executer. The MoveManager and EnterpriseMigration
 * forms either pass an executer expression to writeUpdateMethod or, for selects, install it as the
 * thread's default executer around the call and reset it in a finally block.
 */
package com.pelrara.sync.db.queries;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * Base of the makers of the statements that move a user between databases. Beside the methods of
 * a QueriesMake statement, each class gets MoveManager forms that run on the move manager's
 * executer, and EnterpriseMigration forms for every helper.
 */
public class QueriesMoveMake extends QueriesMake
{
    protected QueriesMoveMake()
    {
        super();
    }

    /**
     * Writes one move statement class per row into the current directory; the arguments are those
     * of QueriesMake.buildFiles.
     */
    protected static void buildFiles(String[][] query, boolean select, String packageName, boolean migrate,
            boolean highPriority) throws IOException
    {
        // Builds through an instance of this subclass so that build dispatches to the hooks
        // overridden below rather than those of QueriesMake.
        new QueriesMoveMake().build(query, select, packageName, migrate, highPriority);
    }

    protected void addImports(List<String> imports)
    {
        // The generated MoveManager forms name MoveManagerStatementExecuter, so its import is
        // added to every generated class.
        imports.add("com.pelrara.sync.db.MoveManagerStatementExecuter");
    }

    /** The move statements do not keep the table name of their SQL. */
    protected boolean hasTableName()
    {
        return false;
    }

    protected void writeUpdateMethods(PrintWriter w, String className, List<Column> sig, boolean highPriority)
    {
        // These are expressions in the generated source, not objects: the move manager form uses
        // whatever getExecuter returns on each call, while each migration call constructs a new
        // executor.
        String moveManager = "MoveManagerStatementExecuter.getExecuter()";
        String migration = "new EnterpriseMigrationStatementExecutor()";
        // The last argument is emitted as text. With highPriority true it reads "false, true", and
        // the filter variants prepend "filter, " to give "filter, false, true".
        writeUpdateMethod(w, className, sig, "execute", null, "false, " + highPriority);
        writeUpdateMethod(w, className, sig, "execute", null, "filter, false, " + highPriority);
        writeUpdateMethod(w, className, sig, "executeMoveManager", moveManager, "false, " + highPriority);
        writeUpdateMethod(w, className, sig, "executeMoveManager", moveManager, "filter, false, " + highPriority);
        writeUpdateMethod(w, className, sig, "executeEnterpriseMigration", migration, "false, " + highPriority);
        writeUpdateMethod(w, className, sig, "executeEnterpriseMigration", migration, "filter, false, " + highPriority);
    }

    protected void writeSelectMethods(PrintWriter w, String className, List<Column> sig, boolean highPriority)
    {
        String params = declarations(sig, null);
        String args = arguments(sig);
        // With highPriority false this yields
        // executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);, so the
        // generated code reads the auto-commit flag when it runs, not when it is generated.
        String exec = "executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), " + highPriority + ");";

        w.println("    public static ResultRow getOneRow(" + params + ") throws PersistenceException");
        w.println("    {");
        w.println("        " + className + " q = new " + className + "(" + args + ");");
        w.println("        q." + exec);
        w.println("        return q.nextRow();");
        w.println("    }");
        w.println();
        w.println("    public static ResultRow[] getArray(" + params + ") throws PersistenceException");
        w.println("    {");
        // The generated getArray delegates to getArrayList, so both run the query the same way and
        // differ only in the returned type.
        w.println("        List<ResultRow> v = getArrayList(" + args + ");");
        w.println("        return v.toArray(new ResultRow[v.size()]);");
        w.println("    }");
        w.println();
        w.println("    public static List<ResultRow> getArrayList(" + params + ") throws PersistenceException");
        w.println("    {");
        w.println("        " + className + " q = new " + className + "(" + args + ");");
        w.println("        q." + exec);
        w.println("        return q.getResults();");
        w.println("    }");
        w.println();
        w.println("    public void execute() throws PersistenceException");
        w.println("    {");
        w.println("        " + exec);
        w.println("    }");
        w.println();
        // Writes the two executer-bound families after the plain forms; the suffix only
        // distinguishes the method names.
        writeExecuterForms(w, className, params, args, exec, "MoveManager", "MoveManagerStatementExecuter.getExecuter()",
                highPriority);
        writeExecuterForms(w, className, params, args, exec, "EnterpriseMigration",
                "new EnterpriseMigrationStatementExecutor()", highPriority);
    }

    /**
     * Writes execute, getArray, getArrayList and getOneRow with the suffix, each running with the
     * executer as the thread's default executer.
     */
    private void writeExecuterForms(PrintWriter w, String className, String params, String args, String exec,
            String suffix, String executer, boolean highPriority)
    {
        w.println("    public void execute" + suffix + "() throws PersistenceException");
        w.println("    {");
        w.println("        StatementExecuter.setThreadDefaultStatementExecuter(" + executer + ");");
        w.println("        try");
        w.println("        {");
        // Unlike the plain execute, this form passes true rather than the configured auto-commit
        // flag.
        w.println("            executeStatement(true, " + highPriority + ");");
        w.println("        }");
        w.println("        finally");
        w.println("        {");
        // Resetting in finally keeps the installed executer from staying the thread's default for
        // later statements when executeStatement throws.
        w.println("            StatementExecuter.resetThreadDefaultStatementExecuter();");
        w.println("        }");
        w.println("    }");
        w.println();
        w.println("    public static ResultRow[] getArray" + suffix + "(" + params + ") throws PersistenceException");
        w.println("    {");
        w.println("        List<ResultRow> v;");
        w.println("        StatementExecuter.setThreadDefaultStatementExecuter(" + executer + ");");
        w.println("        try");
        w.println("        {");
        // Calls the plain generated getArrayList, which runs while the executer set above is the
        // thread default.
        w.println("            v = getArrayList(" + args + ");");
        w.println("        }");
        w.println("        finally");
        w.println("        {");
        w.println("            StatementExecuter.resetThreadDefaultStatementExecuter();");
        w.println("        }");
        w.println("        return v.toArray(new ResultRow[v.size()]);");
        w.println("    }");
        w.println();
        w.println("    public static List<ResultRow> getArrayList" + suffix + "(" + params + ") throws PersistenceException");
        w.println("    {");
        // The lines writeWithExecuter emits must leave a variable q in scope, because the next
        // generated line reads q.getResults(). Here exec still carries the configured auto-commit
        // flag, unlike the execute form above.
        writeWithExecuter(w, className, args, executer, "q." + exec);
        w.println("        return q.getResults();");
        w.println("    }");
        w.println();
        w.println("    public static ResultRow getOneRow" + suffix + "(" + params + ") throws PersistenceException");
        w.println("    {");
        // Same pattern as getArrayList, but returns only the next row of q, or whatever nextRow
        // yields when there is none.
        writeWithExecuter(w, className, args, executer, "q." + exec);
        w.println("        return q.nextRow();");
        w.println("    }");
        w.println();
    }
}
