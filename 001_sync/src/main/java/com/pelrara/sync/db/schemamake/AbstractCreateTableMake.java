/*
 * Generates Java source files from a table of query rows: one class per DDL statement plus several
 * caller classes. Each row holds a class name, a description, the SQL text and, optionally, an
 * Integer that selects a database or a page size. buildCreateStmtFiles drives the run. It writes
 * every statement class through generate, and unless only migration statements are wanted it also
 * derives a Drop class for each CREATE INDEX or ALTER ... ADD CONSTRAINT row. It then hands the
 * rows to the defragger and index-checker generators and writes the CreateQueryCaller,
 * VolatileQueryCaller and CloudscapeDbObjQueryCaller classes. Each writer produces a .new file
 * that the inherited replaceFile checks against the matching .java file; its result code marks the
 * file as changed, unchanged or failed for the summary printed at the end.
 */
package com.pelrara.sync.db.schemamake;

import com.pelrara.sync.db.queries.SqlMangler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * Generates JAVA Source files for creation of all DB Objects
 * 
 */
public class AbstractCreateTableMake extends LegacyMigrationTableMake
{
    /**
     * Builds the statement files.
     * 
     * @param queries queries
     * @param packageName package name
     * @param useMangler true if separate variants of SQL are desired
     * @param migrationQueries true if only the statement files are to be generated
     * @throws IOException if file operation error
     */
    protected static void buildCreateStmtFiles(final Object[][] queries, final String packageName, final boolean useMangler,
            final boolean migrationQueries) throws IOException
    {
        // count totals only the files reported as changed; unchanged files add nothing, and
        // failures are collected as text in error instead of stopping the run.
        int count = 0;
        final StringBuilder error = new StringBuilder(256);

        // Every row's statement class is written before any drop or caller output, so an
        // IOException from generate stops the run before any caller class is produced.
        for (int i = 0; i < queries.length; i++)
        {
            count += generateStmtFile(queries[i], packageName, useMangler, error);
        }

        // With migrationQueries set, only the per-row statement classes are written; the drop
        // classes, defragger, index checker and the three caller classes are all skipped, but the
        // summary is still printed.
        if (!migrationQueries)
        {
            // The defragger and index-checker generators receive the same row array, in the same
            // order, as the rest of this method.
            DefraggerMake.generateDefraggerCallerFile(queries, packageName);

            IndexCheckerMake.generate(queries, packageName);

            /*
             * Generate queries for dropping the indexes and constraints that are created.
             */
            for (int i = 0; i < queries.length; i++)
            {
                String query = "";
                final String name = (String) queries[i][0];
                final String description = (String) queries[i][1];
                // Upper-casing with the English locale keeps keyword matching independent of the
                // row's casing and of the default locale's case rules; the drop statement built
                // from this text is therefore upper case too.
                query = doubleBackslash(smashSpaces((String) queries[i][2])).toUpperCase(Locale.ENGLISH);

                // both drop queries are all in one line.. so once we find the string "CREATE" or "ALTER"
                // then we can cut the string and retrieve other tokens from the same line
                final boolean isIndex = ((query.indexOf("CREATE") >= 0) && (query.indexOf(" INDEX") > 0));
                // Both tests are plain substring checks anywhere in the text; a row matching both
                // gets the constraint form, because that branch runs second and overwrites
                // dropQuery.
                final boolean isConstraint = ((query.indexOf("ALTER") >= 0) && (query.indexOf("ADD") > 0) && (query.indexOf("CONSTRAINT") > 0));

                if (isIndex || isConstraint)
                {
                    // The drop class name is the row name with Drop in front, so a row named
                    // IX_FILE gives DropIX_FILE.java.
                    final String dropName = "Drop" + name;
                    String dropQuery = "";
                    File newFile;

                    // The cut starts at the first INDEX and ends at the first blank found from six
                    // characters later, that is after the blank following INDEX; for CREATE INDEX
                    // IX_A ON T (C) that is INDEX IX_A, giving DROP INDEX IX_A.
                    if (isIndex)
                    {
                        /* extract the drop name from the create index and build the file */
                        dropQuery = "DROP " + query.substring(query.indexOf("INDEX"), query.indexOf(" ", query.indexOf("INDEX") + 6)).trim();
                        // for MySQL index ... use this format
                        // DROP INDEX fileversion.FILE_ID;

                        final String MySQLSuffix = "ON";
                        // smashSpaces leaves no blank after the ')' of @index(...), so the cut
                        // ends in ")ON" and that ON is stripped. A plain name ending in ON keeps it.
                        if (dropQuery.endsWith(")" + MySQLSuffix))
                            dropQuery = dropQuery.substring(0, (dropQuery.length() - 2));
                    }

                    if (isConstraint)
                    {
                        //  get the constraint name following the CONSTRAINT keyword

                        String temp = query.substring(query.indexOf("CONSTRAINT") + 10).trim();

                        // The drop keeps the ALTER TABLE prefix up to the ')' of @tab(...) that
                        // smashSpaces joins to ADD, so an ADD inside the table name is not taken,
                        // and appends DROP CONSTRAINT with the constraint name. For "ALTER TABLE
                        // @tab(T) ADD CONSTRAINT PK_T PRIMARY KEY (ID)" this gives "ALTER TABLE
                        // @TAB(T)DROP CONSTRAINT PK_T". If nothing follows the name, indexOf(' ')
                        // returns -1 and substring throws.
                        dropQuery = query.substring(0, query.indexOf(")ADD ") + 1) + "DROP CONSTRAINT " + temp.substring(0, temp.indexOf(' '));
                    }

                    System.out.println(dropName + ".java");
                    // The drop class goes through the same generate path as the create classes, so
                    // with useMangler it also gets per-database variants of the DROP text, and it
                    // reuses the create row's description.
                    newFile = generate(dropName, description, dropQuery, packageName, useMangler);
                    final File oldFile = new File(dropName + ".java");
                    // Case 0 falls through on purpose into the break of case 2: a changed file
                    // adds one to count, an unchanged file adds nothing, and any other code is
                    // recorded as an error without stopping the loop.
                    switch (replaceFile(newFile, oldFile))
                    {
                    case 0: // changed
                        count++;
                    case 2: // same
                        break;

                    default:
                        error.append("    cannot create " + dropName + ".java\n");
                    }

                }
            }

            // The three caller classes are built from the whole row array, so a row whose own
            // class failed to be replaced is still referenced by them.
            System.out.println("CreateQueryCaller.java");

            File newFile = generateCallerFile(queries, packageName);
            File oldFile = new File("CreateQueryCaller.java");

            switch (replaceFile(newFile, oldFile))
            {
            case 0: // changed
                count++;
            case 2: // same
                break;
            default:
                error.append("    cannot create CreateQueryCaller.java\n");
            }

            // Generate VolatileQueryCaller
            System.out.println("VolatileQueryCaller.java");
            newFile = generateVolatileCallerFile(queries, packageName);
            oldFile = new File("VolatileQueryCaller.java");
            switch (replaceFile(newFile, oldFile))
            {
            case 0: // changed
                count++;
            case 2: // same
                break;
            default:
                error.append("    cannot create VolatileQueryCaller.java\n");
            }

            // Generate CloudscapeDbObjQueryCaller
            System.out.println("CloudscapeDbObjQueryCaller.java");
            newFile = generateCloudscapeDBObjectCallerFile(queries, packageName);
            oldFile = new File("CloudscapeDbObjQueryCaller.java");
            switch (replaceFile(newFile, oldFile))
            {
            case 0: // changed
                count++;
            case 2: // same
                break;
            default:
                error.append("    cannot create CloudscapeDbObjQueryCaller.java\n");
            }
        }

        // The summary goes to standard error even when error is empty, in which case an empty line
        // is printed before the count.
        System.err.println("\nSummary: ");
        System.err.println(error);
        System.err.println("  " + count + " file(s) generated");
    }

    /**
     * Writes the statement class for one row and returns 1 only when replaceFile reports it as
     * changed, otherwise 0; a failure is appended to the shared error buffer. Positions 0 to 2 of
     * the row must be Strings, or the casts throw ClassCastException.
     */
    protected static int generateStmtFile(final Object[] queries, final String packageName, final boolean useMangler,
            final StringBuilder error) throws IOException
    {
            String query = "";
            final String name = (String) queries[0];
            final String description = (String) queries[1];
            // Unlike the drop path, the text is not upper-cased here, so the generated statement
            // keeps the row's own casing.
            query = doubleBackslash(smashSpaces((String) queries[2]));

            System.out.println(name + ".java");

            final File newFile = generate(name, description, query, packageName, useMangler);
            final File oldFile = new File(name + ".java");
            switch (replaceFile(newFile, oldFile))
            {
            case 0: // changed
                return 1;
            case 2: // same
                break;
            default:
                error.append("    cannot create ").append(name).append(".java\n");
            }
            return 0;
    }

    /**
     * Generates CreateQueryCaller.java.
     */

    private static File generateCallerFile(final Object[][] query, final String packageName) throws IOException
    {
        // Output goes to CreateQueryCaller.new; buildCreateStmtFiles then checks it against
        // CreateQueryCaller.java.
        final File file = new File("CreateQueryCaller.new");
        final PrintWriter out = new PrintWriter(new FileWriter(file));

        out.println(getCopyrightHeader());

        out.println();
        out.println("/*");
        out.println(" * This code was generated by CreateTableMake.");
        out.println(" * This code should not be edited since any changes");
        out.println(" * made would be lost the next time the code is generated.");
        out.println(" */");
        out.println();

        out.println("package " + packageName + ";");
        out.println();
        out.println("import java.sql.PreparedStatement;");
        out.println("import java.sql.SQLException;");
        out.println("import com.pelrara.sync.db.cloudscape.CloudscapeTools;");
        out.println("import com.pelrara.sync.db.StatementExecuter;");
        out.println("import com.pelrara.sync.db.PersistenceException;");
        out.println("import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;");
        out.println();
        out.println("/**");
        out.println("  * CreateQueryCaller calls all other classes containing queries to create DB Schema. ");
        out.println("  */");
        out.println("public final class CreateQueryCaller {");
        out.println();
        out.println(" public static void executeQueries(final boolean isEnterpriseMigration) throws PersistenceException {");

        out.println("    if (isEnterpriseMigration)");
        out.println("    {");
        // The generated method swaps the thread's statement executer for the migration run. It
        // resets it in a finally block, so an exception from any query does not leave the
        // migration executer set on that thread.
        out.println("        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());");
        out.println("    }");
        out.println();
        out.println("    try");
        out.println("    {");

        // Each row becomes at most one execute() call, emitted in array order, so the order of
        // rows is the order in which the generated code runs the statements.
        for (int i = 0; i < query.length; i++)
        {
            final String callerQuery = (String) query[i][0];

            if (query[i].length <= 3) {
                // no vendor setting: execute for everything but Cloudscape
                out.println("    if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())");
                out.println("    {");
                out.println("        " + callerQuery + ".execute();  ");
                out.println("    }");
            }

            // query[i].length > 3

            else if ((Integer) query[i][3] < 4) {

                // Values below 4 select databases: 1 runs only on SQL Server, 2 only on DB2, 3 on
                // anything but SQL Server and Cloudscape, and 0 or a negative value on anything
                // but Cloudscape. The fourth element must be an Integer; another type throws
                // ClassCastException and null throws NullPointerException on unboxing.
                if ((Integer) query[i][3] == 1 ) {
                    out.println("    if (StatementExecuter.getThreadDefaultStatementExecuter().isSQLServer())");
                    out.println("    {");
                    out.println("        " + callerQuery + ".execute();  ");
                    out.println("    }");
                }
                else if ((Integer) query[i][3] == 2 ) {
                    out.println("    if (StatementExecuter.getThreadDefaultStatementExecuter().isDB2())");
                    out.println("    {");
                    out.println("        " + callerQuery + ".execute();  ");
                    out.println("    }");
                }
                else if ((Integer) query[i][3] == 3 ) {
                    out.println("    if (!StatementExecuter.getThreadDefaultStatementExecuter().isSQLServer() && !StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())");
                    out.println("    {");
                    out.println("        " + callerQuery + ".execute();  ");
                    out.println("    }");
                }
                else {
                    out.println("    if (!StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape())");
                    out.println("    {");
                    out.println("        " + callerQuery + ".execute();  ");
                    out.println("    }");
                }
            }

            // query[i].length > 3 && query[i].[3] >=4

            // Skip DB2VolatileSql, SeqSql, CloudscapeIDX and Drop queries

            else if ((callerQuery.indexOf("DB2VolatileSql") != -1)
                    || (callerQuery.indexOf("SeqSql") != -1)
                    || (callerQuery.indexOf("CloudscapeIDX") != -1)
                    || callerQuery.toUpperCase(Locale.ENGLISH).startsWith("DROP")) {
            }

            // Now set the page size for Cloudscape, if any and generate
            else {

                // The name-based skip above applies only to rows with a value of 4 or more; such
                // rows run with no database guard. configPageSize is emitted only for the first
                // row, or when the previous row had no fourth element or a different value
                // (compared with equals, so by value). The previous row counts even if it was
                // skipped or guarded. Rows 4096, 4096, 32768 give configPageSize(4096) before the
                // first call, none before the second, and configPageSize(32768) before the third.
                if (query[i].length > 3 && (i == 0 || query[i-1].length <= 3 || (query[i-1].length > 3 && !query[i-1][3].equals(query[i][3]))))
                    out.println("    CloudscapeTools.configPageSize(" + query[i][3] + ");  ");

                out.println("    " + callerQuery + ".execute();  ");
            }
        }

        // This closes the try opened before the loop; the finally restores the thread's default
        // executer only when the migration flag swapped it in.
        out.println("    }");
        out.println("    finally");
        out.println("    {");
        out.println("    if (isEnterpriseMigration)");
        out.println("    {");
        out.println("        StatementExecuter.resetThreadDefaultStatementExecuter();");
        out.println("    }");
        out.println("    }");

        out.println(" }");
        out.println();
        // The generated setParameters is empty and the constructor private, so the caller class is
        // used only through its static executeQueries.
        out.println("    protected void setParameters(final PreparedStatement statement) throws SQLException {");
        out.println("    }");
        out.println();

        // Constructor

        out.println("    private CreateQueryCaller() {");
        out.println("    super();");
        out.println("    }");
        out.println("}");
        out.close();
        return file;
    }

    /**
     * Generates CloudscapeDbObjQueryCaller.java.
     */

    private static File generateCloudscapeDBObjectCallerFile(final Object[][] query, final String packageName) throws IOException
    {
        final File file = new File("CloudscapeDbObjQueryCaller.new");
        final PrintWriter out = new PrintWriter(new FileWriter(file));

        out.println(getCopyrightHeader());

        out.println();
        out.println("/*");
        out.println(" * This code was generated by CreateTableMake.");
        out.println(" * This code should not be edited since any changes");
        out.println(" * made would be lost the next time the code is generated.");
        out.println(" */");
        out.println();

        out.println("package " + packageName + ";");
        out.println();
        out.println("import java.sql.PreparedStatement;");
        out.println("import java.sql.SQLException;");
        out.println("import com.pelrara.sync.db.PersistenceException;");
        out.println();
        out.println("/**");
        out.println("  * QueryCaller calls all other classes containing queries to create DB Schema. ");
        out.println("  */");
        out.println("public final class CloudscapeDbObjQueryCaller {");
        out.println();
        // Unlike the other two callers, the generated executeQueries takes no migration flag and
        // never touches the thread's statement executer.
        out.println(" public static void executeQueries() throws PersistenceException {");
        out.println();

        for (int i = 0; i < query.length; i++)
        {
            final String volatileTableQuery = (String) query[i][0];
            // The match is case-sensitive and ignores the fourth element, so this includes
            // CloudscapeIDX rows that CreateQueryCaller leaves out when their value is 4 or more,
            // and each call is unguarded and in array order.
            if (volatileTableQuery.indexOf("Cloudscape") != -1) {
                out.println("    " + volatileTableQuery + ".execute();  ");

            }
        }

        out.println(" }");
        out.println();
        out.println("    protected void setParameters(final PreparedStatement statement) throws SQLException {");
        out.println("    }");
        out.println();

        // Constructor

        out.println("    private CloudscapeDbObjQueryCaller() {");
        out.println("    super();");
        out.println("    }");
        out.println("}");
        out.close();
        return file;
    }

    /**
     * Generates VolatileQueryCaller.java.
     */

    private static File generateVolatileCallerFile(final Object[][] query, final String packageName) throws IOException
    {
        final File file = new File("VolatileQueryCaller.new");
        final PrintWriter out = new PrintWriter(new FileWriter(file));

        out.println(getCopyrightHeader());

        out.println();
        out.println("/*");
        out.println(" * This code was generated by CreateTableMake.");
        out.println(" * This code should not be edited since any changes");
        out.println(" * made would be lost the next time the code is generated.");
        out.println(" */");
        out.println();

        out.println("package " + packageName + ";");
        out.println();
        out.println("import java.sql.PreparedStatement;");
        out.println("import java.sql.SQLException;");
        out.println("import com.pelrara.sync.db.PersistenceException;");
        out.println("import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;");
        out.println("import com.pelrara.sync.db.StatementExecuter;");
        out.println();
        out.println("/**");
        out.println("  * QueryCaller calls all other classes containing queries to create DB Schema. ");
        out.println("  */");
        out.println("public final class VolatileQueryCaller {");
        out.println();
        out.println(" public static void executeQueries(final boolean isEnterpriseMigration) throws PersistenceException {");

        out.println("    if (isEnterpriseMigration)");
        out.println("    {");
        out.println("        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());");
        out.println("    }");
        out.println();
        out.println("    try");
        out.println("    {");

        for (int i = 0; i < query.length; i++)
        {
            final String volatileTableQuery = (String) query[i][0];
            // Only rows whose name contains DB2VolatileSql are called here, unguarded and in array
            // order; CreateQueryCaller leaves such rows out when their value is 4 or more, but
            // runs them under its own guard otherwise.
            if (volatileTableQuery.indexOf("DB2VolatileSql") != -1) {
                out.println("    " + volatileTableQuery + ".execute();  ");
            }
        }
        out.println("    }");
        out.println("    finally");
        out.println("    {");
        out.println("    if (isEnterpriseMigration)");
        out.println("    {");
        out.println("        StatementExecuter.resetThreadDefaultStatementExecuter();");
        out.println("    }");
        out.println("    }");
        out.println(" }");
        out.println();
        out.println("    protected void setParameters(final PreparedStatement statement) throws SQLException {");
        out.println("    }");
        out.println();

        // Constructor

        out.println("    private VolatileQueryCaller() {");
        out.println("    super();");
        out.println("    }");
        out.println("}");
        out.close();
        return file;
    }

    /**
     * Generates the JAVA class which will execute this DDL statement involved in creation/ modification of DB objects
     * 
     * @param className class name
     * @param description comments in the generated JAVA files. No tokens/parameters should be made in the description.
     *        The description will not be used in the JAVA logic.
     * @param sql SQL command
     * @param packageName package name
     * @param useMangler true if separate VARIANTS of SQL is desired
     * @return the source file
     * @throws IOException if file operation error
     */

    private static File generate(final String className, final String description, final String sql,
                                 final String packageName, final boolean useMangler) throws IOException
    {
        // The class is written to className.new in the working directory; the caller then checks
        // it against className.java.
        final File file = new File(className + ".new");
        final PrintWriter out = new PrintWriter(new FileWriter(file));

        out.println(getCopyrightHeader());

        out.println();
        out.println("/*");
        out.println(" * This code was generated by CreateTableMake.");
        out.println(" * This code should not be edited since any changes");
        out.println(" * made would be lost the next time the code is generated.");
        out.println(" */");
        out.println();

        out.println("package " + packageName + ";");
        out.println();
        out.println("import java.sql.PreparedStatement;");
        out.println("import java.sql.SQLException;");
        out.println();
        out.println("import com.pelrara.sync.db.AbstractUpdateStatement;");
        out.println("import com.pelrara.sync.db.ISQLExceptionFilter;");
        out.println("import com.pelrara.sync.db.PersistenceException;");
        out.println("import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;");
        out.println("import com.pelrara.sync.db.StatementExecuter;");

        out.println();
        out.println("/**");
        // The description is copied into the generated Javadoc as is, so any text that ends a Java
        // comment would break the generated source.
        out.println("  * " + description);
        out.println("  */");
        out.println("public final class " + className + " extends " + "AbstractUpdateStatement" + " {");
        out.println();

        boolean multipleQueries = false;
        boolean isAS400sameAsDB2 = false;
        // db2SQL stays null when useMangler is false, so the four generated Javadoc blocks below
        // then contain the word null instead of the SQL.
        String db2SQL = null;
        if (useMangler)
        {
            // mangler variants: 1 = DB2, 7 = SQL Server, 3 = Cloudscape, 12 = AS400 DB2, 4 = MySQL
            db2SQL = SqlMangler.mangle(sql, 1);
            final String sqlServer = SqlMangler.mangle(sql, 7);
            final String cloudscapeSQL = SqlMangler.mangle(sql, 3);
            final String as400db2SQL = SqlMangler.mangle(sql, 12);
            final String mySQL = SqlMangler.mangle(sql, 4);
            // The five dialects come from the mangler. A single s_SQL constant is written only
            // when the DB2, Cloudscape, SQL Server, AS400 and MySQL forms all match.
            isAS400sameAsDB2 = db2SQL.equals(as400db2SQL);
            if (db2SQL.equals(cloudscapeSQL) && db2SQL.equals(sqlServer)
                    && isAS400sameAsDB2 && db2SQL.equals(mySQL))
            {
                out.println("    private static final String s_SQL = ");
                // The SQL is placed between double quotes as a Java string literal; callers pass
                // it through doubleBackslash before it reaches this method.
                out.println("\"" + db2SQL + "\";");
            }
            else
            {
                out.println("    private static final String s_SQLDB2 = ");
                out.println("\"" + db2SQL + "\";");
                out.println("    private static final String s_SQLServer = ");
                out.println("\"" + sqlServer + "\";");
                out.println("    private static final String s_MySQL = ");
                out.println("\"" + mySQL + "\";");
                out.println("    private static final String s_SQLCloudscape = ");
                out.println("\"" + cloudscapeSQL + "\";");
                // When AS400 matches DB2, no s_SQLDB2AS400 constant is written and the generated
                // getSqlString has no AS400 branch.
                if (!isAS400sameAsDB2)
                {
                    out.println("    private static final String s_SQLDB2AS400 = ");
                    out.println("\"" + as400db2SQL + "\";");
                }
                // multipleQueries stays false on the single-constant path, so getSqlString then
                // returns s_SQL for every database.
                multipleQueries = true;
            }
        }
        else
        {
            // Without the mangler the SQL is written unchanged as the only constant.
            out.println("    private static final String s_SQL = ");
            out.println("\"" + sql + "\";");
        }

        out.println();

        // There could be multiple queries ... DB2/MySQL/SQLServer/Cloudscape variations
        out.println("    @Override");
        out.println("    public String getSqlString() {");
        if (multipleQueries)
        {
            // AS400 DB2 has to be checked before DB2 when it has its own variant
            if(isAS400sameAsDB2)
            { 
                out.println("    if(isDB2()) ");
                out.println("    {");    
                out.println("             return s_SQLDB2;");
                out.println("    }");
            }
            else
            {
                out.println("    if (isAS400DB2())");
                out.println("    {");    
                out.println("             return s_SQLDB2AS400;");
                out.println("    }");
                out.println("    else if(isDB2()) ");
                out.println("    {");
                out.println("             return s_SQLDB2;");
                out.println("    }");
            }
            out.println("    else if(isCloudscape()) ");
            out.println("    {");
            out.println("             return s_SQLCloudscape;");
            out.println("    }");
            out.println("    else if(isMySQL())");
            out.println("    {");
            out.println("             return s_MySQL;");
            out.println("    }");
            // Any database not recognised as DB2, Cloudscape or MySQL receives the SQL Server
            // text.
            out.println("    else ");
            out.println("    {");
            out.println("             return s_SQLServer;");
            out.println("    }");
        }
        else
        {
            out.println("       return s_SQL;");
        }
        out.println("    }");
        out.println();

        // the static method to query and update DB will be called from outside

        out.println("    /**");
        out.println("     *  " + db2SQL); // for documentation, not for exec
        out.println("     */");
        // The generated execute() builds a new statement object on every call and returns the int
        // from executeStatement, called with the flags false and true.
        out.println("    public static int execute() throws PersistenceException {");
        out.println("        final " + className + " stmt = new " + className + '(' + ");");
        out.println("        return stmt.executeStatement(false, true);");
        out.println("    }");
        out.println();

        out.println("    /**");
        out.println("     *  " + db2SQL); // for documentation, not for exec
        out.println("     */");
        // The migration variant installs an EnterpriseMigrationStatementExecutor on the current
        // thread before building the statement, runs it with the flags false and false, and resets
        // the executer in finally before returning the result.
        out.println("    public static int executeEnterpriseMigration() throws PersistenceException {");
        out.println("        int ret;");
        out.println("        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());");
        out.println("        final " + className + " stmt = new " + className + '(' + ");");
        out.println("        try");
        out.println("        {");
        out.println("            ret = stmt.executeStatement(false, false);");
        out.println("        }");
        out.println("        finally");
        out.println("        {");
        out.println("            StatementExecuter.resetThreadDefaultStatementExecuter();");
        out.println("        }");
        out.println("        return ret;");
        out.println("    }");
        out.println();

        out.println("    /**");
        out.println("     *  " + db2SQL); // for documentation, not for exec
        out.println("     */");
        // The filter overloads pass the ISQLExceptionFilter to executeStatement ahead of the
        // flags; the filtered migration variant uses false and true, the same as execute(filter),
        // inside the same executer swap.
        out.println("    public static int execute(final ISQLExceptionFilter filter) throws PersistenceException {");
        out.println("        final " + className + " stmt = new " + className + '(' + ");");
        out.println("        return stmt.executeStatement(filter, false, true);");
        out.println("    }");
        out.println();

        out.println("    /**");
        out.println("     *  " + db2SQL); // for documentation, not for exec
        out.println("     */");
        out.println("    public static int executeEnterpriseMigration(final ISQLExceptionFilter filter) throws PersistenceException {");
        out.println("        int ret;");
        out.println("        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());");
        out.println("        final " + className + " stmt = new " + className + '(' + ");");
        out.println("        try");
        out.println("        {");
        out.println("            ret = stmt.executeStatement(filter, false, true);");
        out.println("        }");
        out.println("        finally");
        out.println("        {");
        out.println("            StatementExecuter.resetThreadDefaultStatementExecuter();");
        out.println("        }");
        out.println("        return ret;");
        out.println("    }");
        out.println();

        // Constructor
        out.println("    /**");
        // Unlike the caller classes, the statement class has a public no-argument constructor, so
        // it can be created directly as well as through its static methods.
        out.println("     * Builds a request for the database change.");
        out.println("     */");
        out.println("    public " + className + "() {");
        out.println("    super();");
        out.println("    }");
        out.println();

        out.println("    @Override");
        // The DDL takes no bind parameters, so the generated override is left empty.
        out.println("    protected void setParameters(final PreparedStatement statement) throws SQLException {");
        out.println("    //no params");
        out.println("    }");
        out.println("}");
        // Closing the writer flushes the buffered text to the file before it is returned for the
        // replace check.
        out.close();
        return file;
    }
}
