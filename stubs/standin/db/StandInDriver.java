/*
 * Stand-in for Microsoft SQL Server and Oracle Database, which cannot run here: a JDBC driver that takes the
 * program's own jdbc:sqlserver: and jdbc:oracle:thin: URLs and opens an H2 database (com.h2database:h2) in its
 * MSSQLServer or Oracle compatibility mode instead. Only what the program's queries need is provided.
 *
 * It is active only when the system property pb.db.data names a data folder; without it the driver accepts no URL
 * and the real drivers (mssql-jdbc, ojdbc) are used as before. With it, every jdbc:sqlserver: and jdbc:oracle:thin:
 * URL opens the H2 file database
 *   <pb.db.data>/sqlserver/<host>/<databaseName>    for jdbc:sqlserver://host[:port];databaseName=db
 *   <pb.db.data>/oracle/<host>/<service or SID>     for jdbc:oracle:thin:@//host[:port]/service, @host:port:SID
 *                                                    and @host:port/service
 * (host and database names in lower case, the port is not used), so what is written there is stored in files.
 *
 * Users: H2 checks the user and password (from the properties, or user=/password= in a SQL Server URL, or
 * user/password@ in an Oracle URL) against the database's own users. The rule for the first user: a database that
 * does not exist yet is created on the first connect, and the user and password given then become its
 * administrator. On that connect (and on any admin connect to a database prepared with H2's own tools that lacks
 * them) the driver adds what SQL Server or Oracle has and H2 lacks, as far as the program queries it:
 *   SQL Server: the schema dbo (the default schema of every session), and in the schema sys, found unqualified
 *               through the schema search path, the view sys.columns (name, object_id, user_type_id) and the
 *               function OBJECT_ID('[schema.]table'), which give the same object_id for the same table (its
 *               "schema.table" name; NULL for an unknown table);
 *   Oracle:     a schema named after the first user (the session's default schema, as in Oracle), and in the
 *               schema SYS, found unqualified through the schema search path, the views
 *               ALL_TABLES (OWNER, TABLE_NAME), ALL_VIEWS (OWNER, VIEW_NAME),
 *               ALL_TAB_COLUMNS (OWNER, TABLE_NAME, COLUMN_NAME, DATA_TYPE, DATA_LENGTH, DATA_PRECISION,
 *               DATA_SCALE, NULLABLE, COLUMN_ID), ALL_CONSTRAINTS (OWNER, CONSTRAINT_NAME, CONSTRAINT_TYPE,
 *               TABLE_NAME) and ALL_CONS_COLUMNS (OWNER, CONSTRAINT_NAME, TABLE_NAME, COLUMN_NAME, POSITION).
 * Further users are made with H2's CREATE USER (and GRANT) by the administrator. Tables and rows are put in with
 * H2's own tools through this driver, e.g. org.h2.tools.RunScript -driver standin.db.StandInDriver -url <the URL>.
 *
 * Registration: META-INF/services/java.sql.Driver names this class. The program loads the vendor drivers itself
 * (SqlServerSource.isDriverAvailable calls Class.forName on the SQL Server driver), so they may be registered before
 * this one, and DriverManager asks the drivers in the order they were registered. When it is active, this driver
 * therefore moves the drivers registered before it that take the same URLs behind it, so that it is always asked
 * first and the real drivers never try to reach the host (deregistering runs a driver's DriverAction: ojdbc's stops
 * its own threads and pools, of which it has none before its first connection).
 */
package standin.db;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A JDBC driver that opens H2 databases in a data folder for SQL Server and Oracle thin URLs.
 */
public class StandInDriver implements Driver {

    /** The system property naming the data folder; the driver is active only when it is set. */
    public static final String DATA_PROPERTY = "pb.db.data";

    private static final String SQLSERVER_PREFIX = "jdbc:sqlserver:";
    private static final String ORACLE_PREFIX = "jdbc:oracle:thin:";

    private static final String[] SQLSERVER_CATALOG = {
        "CREATE SCHEMA IF NOT EXISTS dbo",
        "CREATE SCHEMA IF NOT EXISTS sys",
        "CREATE OR REPLACE VIEW sys.columns AS SELECT COLUMN_NAME AS name,"
            + " CONCAT(TABLE_SCHEMA, '.', TABLE_NAME) AS object_id,"
            // SQL Server's type ids; JAVA_OBJECT, H2's column of any value, is its sql_variant (98)
            + " CASE DATA_TYPE WHEN 'INTEGER' THEN 56 WHEN 'BIGINT' THEN 127 WHEN 'SMALLINT' THEN 52"
            + " WHEN 'TINYINT' THEN 48 WHEN 'BOOLEAN' THEN 104 WHEN 'NUMERIC' THEN 108 WHEN 'DECFLOAT' THEN 106"
            + " WHEN 'REAL' THEN 59 WHEN 'DOUBLE PRECISION' THEN 62 WHEN 'CHARACTER' THEN 175"
            + " WHEN 'CHARACTER VARYING' THEN 167 WHEN 'CHARACTER LARGE OBJECT' THEN 35 WHEN 'DATE' THEN 40"
            + " WHEN 'TIME' THEN 41 WHEN 'TIMESTAMP' THEN 42 WHEN 'TIMESTAMP WITH TIME ZONE' THEN 43"
            + " WHEN 'BINARY' THEN 173 WHEN 'BINARY VARYING' THEN 165 WHEN 'BINARY LARGE OBJECT' THEN 34"
            + " WHEN 'UUID' THEN 36 WHEN 'JAVA_OBJECT' THEN 98 ELSE 0 END AS user_type_id"
            + " FROM INFORMATION_SCHEMA.COLUMNS",
        "GRANT SELECT ON SCHEMA sys TO PUBLIC",
        "CREATE ALIAS IF NOT EXISTS sys.OBJECT_ID FOR 'standin.db.StandInDriver.objectId'"
    };

    private static final String[] ORACLE_CATALOG = {
        "CREATE SCHEMA IF NOT EXISTS SYS",
        "CREATE OR REPLACE VIEW SYS.ALL_TABLES AS SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME"
            + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'"
            + " AND TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'SYS')",
        "CREATE OR REPLACE VIEW SYS.ALL_VIEWS AS SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME AS VIEW_NAME"
            + " FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'SYS')",
        "CREATE OR REPLACE VIEW SYS.ALL_TAB_COLUMNS AS SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME, COLUMN_NAME,"
            + " CASE WHEN DATA_TYPE = 'CHARACTER VARYING' THEN 'VARCHAR2' WHEN DATA_TYPE = 'CHARACTER' THEN 'CHAR'"
            + " WHEN DATA_TYPE = 'CHARACTER LARGE OBJECT' THEN 'CLOB' WHEN DATA_TYPE = 'BINARY LARGE OBJECT' THEN 'BLOB'"
            + " WHEN DATA_TYPE = 'BINARY VARYING' THEN 'RAW' WHEN DATA_TYPE = 'REAL' THEN 'BINARY_FLOAT'"
            + " WHEN DATA_TYPE = 'DOUBLE PRECISION' THEN 'BINARY_DOUBLE'"
            + " WHEN DATA_TYPE IN ('NUMERIC', 'DECFLOAT', 'INTEGER', 'BIGINT', 'SMALLINT', 'TINYINT') THEN 'NUMBER'"
            // Oracle mode stores a DATE as TIMESTAMP(0)
            + " WHEN DATA_TYPE = 'TIMESTAMP' AND DATETIME_PRECISION = 0 THEN 'DATE'"
            + " WHEN DATA_TYPE = 'TIMESTAMP' THEN CONCAT('TIMESTAMP(', DATETIME_PRECISION, ')')"
            + " WHEN DATA_TYPE = 'TIMESTAMP WITH TIME ZONE'"
            + " THEN CONCAT('TIMESTAMP(', DATETIME_PRECISION, ') WITH TIME ZONE')"
            + " ELSE DATA_TYPE END AS DATA_TYPE,"
            + " CHARACTER_MAXIMUM_LENGTH AS DATA_LENGTH, NUMERIC_PRECISION AS DATA_PRECISION,"
            + " NUMERIC_SCALE AS DATA_SCALE, CASE WHEN IS_NULLABLE = 'YES' THEN 'Y' ELSE 'N' END AS NULLABLE,"
            + " ORDINAL_POSITION AS COLUMN_ID"
            + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'SYS')",
        "CREATE OR REPLACE VIEW SYS.ALL_CONSTRAINTS AS SELECT CONSTRAINT_SCHEMA AS OWNER, CONSTRAINT_NAME,"
            + " CASE CONSTRAINT_TYPE WHEN 'PRIMARY KEY' THEN 'P' WHEN 'UNIQUE' THEN 'U' WHEN 'FOREIGN KEY' THEN 'R'"
            + " ELSE 'C' END AS CONSTRAINT_TYPE, TABLE_NAME"
            + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE CONSTRAINT_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'SYS')",
        "CREATE OR REPLACE VIEW SYS.ALL_CONS_COLUMNS AS SELECT CONSTRAINT_SCHEMA AS OWNER, CONSTRAINT_NAME,"
            + " TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION AS POSITION"
            + " FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE WHERE CONSTRAINT_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'SYS')",
        "GRANT SELECT ON SCHEMA SYS TO PUBLIC"
    };

    static {
        try {
            StandInDriver driver = new StandInDriver();
            DriverManager.registerDriver(driver);
            if (System.getProperty(DATA_PROPERTY) != null) {
                // Move the drivers registered before this one that take the same URLs behind it
                List<Driver> ahead = new ArrayList<>();
                for (Driver other : Collections.list(DriverManager.getDrivers())) {
                    if (other == driver) {
                        break;
                    }
                    if (other.acceptsURL(SQLSERVER_PREFIX + "//") || other.acceptsURL(ORACLE_PREFIX + "@")) {
                        ahead.add(other);
                    }
                }
                for (Driver other : ahead) {
                    DriverManager.deregisterDriver(other);
                    DriverManager.registerDriver(other);
                }
            }
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && System.getProperty(DATA_PROPERTY) != null
            && (url.startsWith(SQLSERVER_PREFIX) || url.startsWith(ORACLE_PREFIX));
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties props = new Properties();
        if (info != null) {
            props.putAll(info);
        }
        boolean sqlServer = url.startsWith(SQLSERVER_PREFIX);
        String[] hostAndName = sqlServer ? parseSqlServerUrl(url, props) : parseOracleUrl(url, props);
        File dir = new File(new File(System.getProperty(DATA_PROPERTY), sqlServer ? "sqlserver" : "oracle"),
            plainName(hostAndName[0], url));
        String h2Url = "jdbc:h2:file:" + new File(dir, plainName(hostAndName[1], url)).getAbsolutePath()
            + (sqlServer ? ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"
                         : ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
        Properties h2Props = new Properties();
        h2Props.setProperty("user", props.getProperty("user", ""));
        h2Props.setProperty("password", props.getProperty("password", ""));
        Connection conn = org.h2.Driver.load().connect(h2Url, h2Props);
        try {
            if (sqlServer) {
                prepareSqlServer(conn);
            } else {
                prepareOracle(conn);
            }
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
        return conn;
    }

    /**
     * Reads a jdbc:sqlserver://host[\instance][:port][;property=value]... URL; user and password found there are
     * put into props unless given already.
     *
     * @return The host and the database name.
     */
    private static String[] parseSqlServerUrl(String url, Properties props) {
        String[] parts = url.substring(SQLSERVER_PREFIX.length()).replaceFirst("^//", "").split(";");
        String host = parts[0];
        String database = "master";
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = parts[i].substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String value = parts[i].substring(eq + 1).trim();
            switch (key) {
                case "databasename":
                case "database":
                    database = value;
                    break;
                case "servername":
                    if (host.isEmpty()) {
                        host = value;
                    }
                    break;
                case "user":
                case "username":
                    props.putIfAbsent("user", value);
                    break;
                case "password":
                    props.putIfAbsent("password", value);
                    break;
                default:
                    break;
            }
        }
        int colon = host.indexOf(':');
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        // a named instance is a database server of its own
        return new String[] {host.replace('\\', '_'), database};
    }

    /**
     * Reads a jdbc:oracle:thin:[user/password]@[//]host[:port](/service|:SID) URL; user and password found there
     * are put into props unless given already.
     *
     * @return The host and the service name or SID.
     */
    private static String[] parseOracleUrl(String url, Properties props) throws SQLException {
        String rest = url.substring(ORACLE_PREFIX.length());
        int at = rest.indexOf('@');
        if (at > 0) {
            String[] credentials = rest.substring(0, at).split("/", 2);
            props.putIfAbsent("user", credentials[0]);
            if (credentials.length > 1) {
                props.putIfAbsent("password", credentials[1]);
            }
        }
        String target = rest.substring(at + 1).replaceFirst("^//", "");
        int hostEnd = 0;
        while (hostEnd < target.length() && target.charAt(hostEnd) != ':' && target.charAt(hostEnd) != '/') {
            hostEnd++;
        }
        String host = target.substring(0, hostEnd);
        String name = target.substring(hostEnd).replaceFirst("^:\\d+", "");
        // after the port: ":SID" or "/service", a service may be followed by ":server" or "/instance"
        name = name.isEmpty() ? "" : name.substring(1).split("[:/]")[0];
        if (at < 0 || host.isEmpty() || name.isEmpty()) {
            throw new SQLException("The database stand-in takes Oracle URLs of the forms"
                + " jdbc:oracle:thin:@//host:port/service and jdbc:oracle:thin:@host:port:SID, not " + url);
        }
        return new String[] {host, name};
    }

    /**
     * A host or database name as the name of a file in the data folder.
     */
    private static String plainName(String name, String url) throws SQLException {
        if (name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\")) {
            throw new SQLException("The database stand-in cannot store [" + name + "] of " + url
                + " as a file in " + System.getProperty(DATA_PROPERTY));
        }
        return name.toLowerCase(Locale.ROOT);
    }

    private static void prepareSqlServer(Connection conn) throws SQLException {
        if (!schemaExists(conn, "sys")) {
            execute(conn, SQLSERVER_CATALOG);
        }
        conn.setSchema("dbo");
        execute(conn, "SET SCHEMA_SEARCH_PATH dbo, sys");
    }

    private static void prepareOracle(Connection conn) throws SQLException {
        String user = conn.getMetaData().getUserName();
        if (!schemaExists(conn, "SYS")) {
            execute(conn, ORACLE_CATALOG);
            execute(conn, "CREATE SCHEMA IF NOT EXISTS \"" + user.replace("\"", "\"\"") + "\" AUTHORIZATION \""
                + user.replace("\"", "\"\"") + "\"");
        }
        if (schemaExists(conn, user)) {
            conn.setSchema(user);
        }
        execute(conn, "SET SCHEMA_SEARCH_PATH \"" + conn.getSchema().replace("\"", "\"\"") + "\", SYS");
    }

    private static boolean schemaExists(Connection conn, String schema) throws SQLException {
        try (PreparedStatement s = conn.prepareStatement(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?")) {
            s.setString(1, schema);
            try (ResultSet r = s.executeQuery()) {
                r.next();
                return r.getInt(1) > 0;
            }
        }
    }

    private static void execute(Connection conn, String... statements) throws SQLException {
        try (Statement s = conn.createStatement()) {
            for (String sql : statements) {
                s.execute(sql);
            }
        }
    }

    /**
     * SQL Server's OBJECT_ID for tables and views: the id of a [database.][schema.]table name, brackets and
     * double quotes allowed, the schema by default the session's; the id is the "schema.table" name as
     * sys.columns.object_id gives it. H2 calls it with the session's connection.
     *
     * @return The id, or null when there is no such table or view.
     */
    public static String objectId(Connection conn, String name) throws SQLException {
        if (name == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        char close = 0;
        for (char c : name.trim().toCharArray()) {
            if (close != 0) {
                if (c == close) {
                    close = 0;
                } else {
                    part.append(c);
                }
            } else if (c == '[') {
                close = ']';
            } else if (c == '"') {
                close = '"';
            } else if (c == '.') {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString());
        String table = parts.get(parts.size() - 1);
        String schema = parts.size() > 1 ? parts.get(parts.size() - 2) : conn.getSchema();
        try (PreparedStatement s = conn.prepareStatement("SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
                + " WHERE UPPER(TABLE_SCHEMA) = UPPER(?) AND UPPER(TABLE_NAME) = UPPER(?)")) {
            s.setString(1, schema);
            s.setString(2, table);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getString(1) + "." + r.getString(2) : null;
            }
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
