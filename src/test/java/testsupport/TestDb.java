package testsupport;

import org.h2.tools.RunScript;
import weaver.conn.RecordSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Test database helper over the RecordSet connection (the in-memory database surefire sets in jcl.db.url).
 */
public final class TestDb {

    private TestDb() {
    }

    /** Empties every table, then runs the shipped schema scripts again so their seed rows (form modes, system items) are back. */
    public static void reset() {
        try (Connection connection = RecordSet.getConnection(); Statement st = connection.createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("select table_name from information_schema.tables"
                    + " where lower(table_schema) = 'public' and table_type = 'BASE TABLE'")) {
                while (rs.next()) {
                    tables.add(rs.getString(1).toLowerCase());
                }
            }
            for (String table : tables) {
                st.execute("truncate table " + table + " restart identity");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("reset failed", e);
        }
        for (String script : RecordSet.SCHEMA_SCRIPTS) {
            load(script);
        }
    }

    /** Runs a SQL file from the test class path (e.g. "/actions.sql"). */
    public static void load(String classpathSqlResource) {
        String name = classpathSqlResource.startsWith("/") ? classpathSqlResource : "/" + classpathSqlResource;
        InputStream in = TestDb.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalArgumentException("no such test resource: " + name);
        }
        try (Connection connection = RecordSet.getConnection();
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            RunScript.execute(connection, reader);
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("loading " + name + " failed: " + e.getMessage(), e);
        }
    }
}
