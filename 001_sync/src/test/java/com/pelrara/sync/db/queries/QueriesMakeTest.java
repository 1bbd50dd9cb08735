package com.pelrara.sync.db.queries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelrara.sync.db.schemamake.CreateTableMake;

/**
 * Runs a query maker as its users do, in a folder of its own, and compares a class it writes with
 * the committed class of the same row.
 */
class QueriesMakeTest
{
    /** Comments, string literals, words and single characters of Java source. */
    private static final Pattern TOKEN = Pattern.compile("/\\*.*?\\*/|//[^\\n]*|\"(?:\\\\.|[^\"\\\\])*\"|\\w+|\\S",
            Pattern.DOTALL);

    /** The tokens of a source file without its comments and white space. */
    private static List<String> tokens(String source)
    {
        List<String> tokens = new ArrayList<String>();
        Matcher m = TOKEN.matcher(source);
        while (m.find())
        {
            if (!m.group().startsWith("/*") && !m.group().startsWith("//"))
                tokens.add(m.group());
        }
        return tokens;
    }

    @Test
    void regeneratedSelectMatchesCommittedClass(@TempDir Path dir) throws Exception
    {
        Process make = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), CAFSelectMake.class.getName()).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(dir.resolve("make.log").toFile()).start();
        assertEquals(0, make.waitFor());

        // TestTableExistence is the row "SELECT GUIDNEXT FROM @tab(GUIDNEXT)" of CAFSelectMake
        String generated = Files.readString(dir.resolve("TestTableExistence.java"));
        String committed = Files.readString(Path.of("src/main/java/com/pelrara/sync/db/queries/TestTableExistence.java"));
        assertEquals(tokens(committed), tokens(generated));
    }

    /** The SQL literal that a statement class assigns to s_SQL. */
    private static String sql(String source)
    {
        List<String> tokens = tokens(source);
        return tokens.get(tokens.indexOf("s_SQL") + 2);
    }

    @Test
    void regeneratedDropsKeepTheirSql(@TempDir Path dir) throws Exception
    {
        Process make = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), CreateTableMake.class.getName()).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(dir.resolve("make.log").toFile()).start();
        assertEquals(0, make.waitFor());

        // the drops of "CREATE INDEX @index(IDX_ACCOUNT_3) ON @tab(ACCOUNT) ..." and of
        // "ALTER TABLE @tab(ACCOUNT) ADD CONSTRAINT PK_ACCOUNT ..."
        for (String name : new String[] { "DropAccountCreateIDXSql3", "DropAccountAlterSqlPK" })
        {
            String generated = Files.readString(dir.resolve(name + ".java"));
            String committed = Files.readString(Path.of("src/main/java/com/pelrara/sync/db/schema/" + name + ".java"));
            assertEquals(sql(committed), sql(generated), name);
        }
    }
}
