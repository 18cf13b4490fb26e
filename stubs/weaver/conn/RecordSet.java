// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.conn;

import org.h2.tools.RunScript;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's database access class, over JDBC on H2 in MySQL mode.
 * <p>
 * The URL is the system property {@code jcl.db.url} (default: a file database under ./data). On the first
 * connection in a JVM the class-path scripts {@link #SCHEMA_SCRIPTS} are run in order (those present), each
 * written to be run again safely. Statements run with auto-commit; a query's rows are read whole, then walked
 * with {@link #next()}. Like the host's, a failing statement is logged and reported as {@code false}.
 */
public class RecordSet {

    private static final Logger log = LoggerFactory.getLogger(RecordSet.class);

    public static final String DEFAULT_URL =
            "jdbc:h2:file:./data/jcl;MODE=MySQL;DATABASE_TO_LOWER=TRUE;AUTO_SERVER=TRUE";

    /** Host tables, form-mode ids of the module's forms, the module's own tables. */
    public static final String[] SCHEMA_SCRIPTS = {"/host-schema.sql", "/host-formmodes.sql", "/jclAttendance-schema.sql"};

    /** Held open for the JVM's life so the database is not closed and reopened between statements. */
    private static Connection keeper;

    private String[] columnNames = new String[0];

    private List<Object[]> rows = new ArrayList<>();

    private int cursor = -1;

    public static String getUrl() {
        return System.getProperty("jcl.db.url", DEFAULT_URL);
    }

    /** A new connection to the database (the caller closes it); creates the schema on the first call. */
    public static Connection getConnection() throws SQLException {
        initSchema();
        return DriverManager.getConnection(getUrl(), "sa", "");
    }

    private static synchronized void initSchema() throws SQLException {
        if (keeper != null) {
            return;
        }
        Connection connection = DriverManager.getConnection(getUrl(), "sa", "");
        for (String script : SCHEMA_SCRIPTS) {
            InputStream in = RecordSet.class.getResourceAsStream(script);
            if (in == null) {
                continue;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                RunScript.execute(connection, reader);
            } catch (java.io.IOException | SQLException e) {
                connection.close();
                throw new SQLException("schema script " + script + " failed: " + e.getMessage(), e);
            }
        }
        keeper = connection;
    }

    public boolean executeQuery(String sql, Object... params) {
        columnNames = new String[0];
        rows = new ArrayList<>();
        cursor = -1;
        try (Connection connection = getConnection(); PreparedStatement ps = prepare(connection, sql, params);
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            columnNames = new String[meta.getColumnCount()];
            for (int i = 0; i < columnNames.length; i++) {
                columnNames[i] = meta.getColumnLabel(i + 1).toLowerCase();
            }
            while (rs.next()) {
                Object[] row = new Object[columnNames.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return true;
        } catch (SQLException e) {
            log.error("query failed: {} {}", sql, e.getMessage());
            return false;
        }
    }

    public boolean executeUpdate(String sql, Object... params) {
        try (Connection connection = getConnection(); PreparedStatement ps = prepare(connection, sql, params)) {
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            log.error("update failed: {} {}", sql, e.getMessage());
            return false;
        }
    }

    /** Runs sql once per parameter list, all or nothing. */
    public boolean executeBatchSql(String sql, List<List> params) {
        try (Connection connection = getConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (List<?> row : params) {
                    for (int i = 0; i < row.size(); i++) {
                        ps.setObject(i + 1, row.get(i));
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
                connection.commit();
                return true;
            } catch (SQLException e) {
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            log.error("batch failed: {} {}", sql, e.getMessage());
            return false;
        }
    }

    public boolean next() {
        if (cursor + 1 < rows.size()) {
            cursor++;
            return true;
        }
        return false;
    }

    public int getCounts() {
        return rows.size();
    }

    /** Lower-case column names of the last query, in order. */
    public String[] getColumnName() {
        return columnNames.clone();
    }

    /** Value of the current row's column at 1-based index as text; null for SQL NULL. */
    public String getString(int index) {
        Object value = rows.get(cursor)[index - 1];
        return value == null ? null : value.toString();
    }

    /** Value of the current row's column by name (any case) as text; null for SQL NULL or an unknown column. */
    public String getString(String columnName) {
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i].equalsIgnoreCase(columnName)) {
                return getString(i + 1);
            }
        }
        return null;
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
        return ps;
    }
}
