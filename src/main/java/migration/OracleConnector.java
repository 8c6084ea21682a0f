/*
 * Exposes one Oracle schema over JDBC as forms (tables) and fields (columns) and turns its rows
 * into keyed, typed values. A connect call stores the connection details and opens the connection,
 * which buildFormMap, buildFieldMap and the date conversions all need. buildFormMap writes each
 * table's key columns into the H_SQL_KEY_FIELD attribute, and getFormKeyExpression later reads it
 * back to build the key column of a query. buildFieldMap stores each column's JDBC type code as
 * the field position, and mapFieldType and the type switches read that code back.
 */
package migration;

import diagnostics.Logger;
import formula.Expression.DataType2;
import formula.Operand;
import app.form.FieldDef;
import app.form.Form;
import mapping.ConnectParameters;
import mapping.OracleConnection;
import records.FieldValue;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * Oracle Database source, over the ojdbc thin driver. The tables of one schema are the forms and their columns the
 * fields. A table's records are keyed by its primary key columns, or by ROWID where it has no primary key. Filters are
 * written by SqlFilterBuilder, in Oracle SQL. Like SQL Server, Oracle is a source only.
 */
public class OracleConnector extends JdbcServer {

    private static final String DRIVER_CLASS = "oracle.jdbc.OracleDriver";
    private static final String URL_FORMAT = "jdbc:oracle:thin:@//%s:%d/%s";
    private static final int DEFAULT_PORT = 1521;
    /**
     * The owner must be passed as the stored (normally upper-case) schema name, because the
     * comparison is an exact string match.
     */
    private static final String TABLES_QUERY = "SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER = '%s' ORDER BY TABLE_NAME";
    /**
     * Ordering by POSITION makes the key columns of a table arrive in key order, so the
     * comma-joined list built in buildFormMap follows the constraint's column order.
     */
    private static final String PRIMARY_KEYS_QUERY = "SELECT c.TABLE_NAME, cc.COLUMN_NAME FROM ALL_CONSTRAINTS c, ALL_CONS_COLUMNS cc "
            + "WHERE c.OWNER = '%s' AND c.CONSTRAINT_TYPE = 'P' AND cc.OWNER = c.OWNER AND cc.CONSTRAINT_NAME = c.CONSTRAINT_NAME "
            + "AND cc.TABLE_NAME = c.TABLE_NAME ORDER BY c.TABLE_NAME, cc.POSITION";
    // ROWNUM is given before ORDER BY, so the ordered query is numbered in an outer one
    private static final String PAGED_QUERY_FORMAT = "SELECT * FROM (SELECT T.*, ROWNUM AS ROW_NUM FROM (SELECT %s FROM %s WHERE %s ORDER BY %s) T "
            + "WHERE ROWNUM <= %d) WHERE ROW_NUM > %d";
    /**
     * ROWNUM <= 2 caps the result at two rows, whatever the filter matches.
     */
    private static final String TOP_QUERY_FORMAT = "SELECT %s FROM %s WHERE (%s) AND ROWNUM <= 2";
    private static final String ROWID_KEY = "ROWID";
    private static final String KEY_ALIAS = "ENTRY_KEY";

    /**
     * The connection settings are kept so that reconnect can open the same connection again.
     */
    private String dataSource = null;
    private int port = 0;
    private String serviceName = null;
    private String schemaName = null;
    private String userName = null;
    private String password = null;

    public OracleConnector(Logger log) {
        super(log, false);
    }

    public static boolean isDriverAvailable() {
        try {
            Class.forName(DRIVER_CLASS);
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    @Override
    public void connect(ConnectParameters connectParameters) throws Exception {
        // An open connection is closed before the parameters are read, so a second connect never
        // leaves the old one open.
        if (connection != null) {
            connection.close();
        }
        // The cast requires Oracle connection parameters; any other kind throws
        // ClassCastException.
        OracleConnection oc = (OracleConnection) connectParameters;
        connect(oc.getDataSource(), oc.getPort(), oc.getServiceName(), oc.getSchema(), oc.getUserName(), oc.getPassword());
    }

    /**
     * Connects to the service of an Oracle server; the schema, if none is given, is the user's own.
     */
    public void connect(String dataSource, int port, String serviceName, String schema, String user, String pwd) throws Exception {
        // The licence and driver checks run before any field is set, so a failed check leaves the
        // stored settings unchanged.
        checkLicence();
        if (!OracleConnector.isDriverAvailable()) {
            throw new Exception("Cannot find Oracle Driver. Set the path to the Oracle Driver using the Precision Bridge configuration tool, then restart Precision Bridge.");
        }
        this.dataSource = dataSource;
        this.port = port;
        this.serviceName = serviceName;
        userName = user;
        password = pwd;
        // Oracle keeps unquoted names in upper case, so a user "app_user" with no schema gives the
        // owner "APP_USER"; a given schema is only trimmed, keeping its case.
        schemaName = (schema == null || schema.trim().isEmpty()) ? ((user == null) ? null : user.toUpperCase()) : schema.trim();
        try {
            // Port 0 means the default, so host H, port 0 and service S give
            // jdbc:oracle:thin:@//H:1521/S.
            connection = DriverManager.getConnection(String.format(URL_FORMAT, dataSource, (port == 0) ? DEFAULT_PORT : port, serviceName),
                    user, pwd);
        } catch (SQLException e) {
            // The driver's message is kept after a fixed first line, and the original exception
            // stays attached as the cause.
            throw new SQLException(String.format("Oracle Database Connection Failure\n%s", e.getMessage()), e);
        }
    }

    @Override
    public void reconnect() throws Exception {
        // The stored schemaName is already resolved, so a reconnect uses the same owner as the
        // first connect even when no schema was given then.
        connect(dataSource, port, serviceName, schemaName, userName, password);
    }

    // ==============- Dates -==============-

    public Date toDate(TIMESTAMP value) throws SQLException {
        return value.timestampValue();
    }

    /**
     * A time with its zone; the connection's session gives the conversion.
     */
    public Date toDate(TIMESTAMPTZ value) throws SQLException {
        return value.timestampValue(connection);
    }

    /**
     * A time in the session's zone, which the connection gives.
     */
    public Date toDate(TIMESTAMPLTZ value) throws SQLException {
        return value.timestampValue(connection);
    }

    /**
     * Picks the conversion by the runtime class of a value read from a result set.
     */
    private Date toDate(Object value) throws SQLException {
        if (value instanceof TIMESTAMP) {
            return toDate((TIMESTAMP) value);
        } else if (value instanceof TIMESTAMPTZ) {
            return toDate((TIMESTAMPTZ) value);
        } else if (value instanceof TIMESTAMPLTZ) {
            return toDate((TIMESTAMPLTZ) value);
        } else if (value instanceof OffsetDateTime) {
            return Date.from(((OffsetDateTime) value).toInstant());
        }
        // Any other value must be a Date; copying its milliseconds into a plain java.util.Date
        // drops a java.sql.Timestamp's sub-millisecond nanoseconds.
        return new Date(((Date) value).getTime());
    }

    @Override
    public Date fromUtcDate(Date utcDate) throws Exception {
        // Dates are returned as read, with no zone shift.
        return utcDate;
    }

    // ==============- Forms and Fields -==============-

    @Override
    public Map<String, Form> buildFormMap() throws Exception {
        if (log != null && log.isDetailEnabled()) {
            log.write(Logger.LogLevel.DETAIL, "Build Form Map started...");
        }
        if (connection == null) {
            throw new Exception("Oracle Server not Connected");
        }
        // Single quotes are doubled so that the name stays one string literal inside both catalog
        // queries.
        String owner = schemaName.replace("'", "''");
        Map<String, String> keyColumns = new HashMap<>();
        ResultSet r = this.executeQuery(String.format(PRIMARY_KEYS_QUERY, owner));
        try {
            while (r.next()) {
                String table = r.getString(1);
                String column = quoteName(r.getString(2));
                // merge joins the columns of a multi-column key in arrival order, e.g. ID then
                // LINE gives "\"ID\", \"LINE\"".
                keyColumns.merge(table, column, (a, b) -> a + ", " + b);
            }
        } finally {
            // The statement is closed along with the result set in each finally, so none stays
            // open when a read fails.
            r.getStatement().close();
            r.close();
        }
        // A TreeMap keeps the forms sorted by their qualified names.
        Map<String, Form> fMap = new TreeMap<>();
        r = this.executeQuery(String.format(TABLES_QUERY, owner));
        try {
            while (r.next()) {
                String tableName = r.getString(1);
                // The form key is schema.table, e.g. HR.EMP, with either part quoted only if it is
                // not a plain upper-case name.
                String qualifiedTableName = qualifyName(schemaName) + "." + qualifyName(tableName);
                Form frm = new Form(this, qualifiedTableName, "Table", null, true, true);
                frm.setAttribute("Schema", schemaName);
                frm.setAttribute("Label", tableName);
                frm.setStringifier(this.getLabelCallback());
                // Tables with no primary key fall back to ROWID, which getFormKeyExpression turns
                // into a character key.
                frm.setAttribute("H_SQL_KEY_FIELD", keyColumns.getOrDefault(tableName, ROWID_KEY));
                fMap.put(qualifiedTableName, frm);
            }
        } finally {
            r.getStatement().close();
            r.close();
        }
        return fMap;
    }

    @Override
    public Map<String, FieldDef> buildFieldMap(String formName) throws Exception {
        if (connection == null) {
            throw new Exception("Oracle Server not Connected");
        }
        Map<String, FieldDef> fMap = new HashMap<>();
        // The false condition returns no rows, so the query is run only to get column metadata.
        String qry = String.format(SELECT_TEMPLATE, "*", formName, FALSE_CONDITION, "");
        ResultSet r = null;
        try {
            if (log != null && log.isDetailEnabled()) {
                log.write(Logger.LogLevel.DETAIL, "Build Field Map [%s] started...", formName);
            }
            r = this.executeQuery(qry);
            ResultSetMetaData metaData = r.getMetaData();
            for (int columnIndex = 1; columnIndex <= metaData.getColumnCount(); columnIndex++) {
                String name = metaData.getColumnName(columnIndex);
                String type = metaData.getColumnTypeName(columnIndex);
                int baseType = metaData.getColumnType(columnIndex);
                int scale = metaData.getScale(columnIndex);
                int precision = metaData.getPrecision(columnIndex);
                // NUMBER(p) holds whole numbers; NUMBER without precision has the undefined scale -127
                if (baseType == Types.NUMERIC && scale == 0 && precision > 0) {
                    baseType = Types.INTEGER;
                    type = "INTEGER";
                }
                // Only columns reported as not nullable are marked mandatory; the unknown
                // nullability state counts as optional.
                boolean mandatory = metaData.isNullable(columnIndex) == ResultSetMetaData.columnNoNulls;
                FieldDef fld = new FieldDef(name, name, type, mandatory);
                // The JDBC type code, after the NUMBER(p) rewrite, is kept as the field position;
                // mapFieldType and the value switches depend on it.
                fld.setPosition(baseType);
                switch (baseType) {
                    case Types.CHAR:
                    case Types.NCHAR:
                    case Types.VARCHAR:
                    case Types.NVARCHAR: {
                        // For character columns the metadata precision gives the length.
                        fld.setAttribute("Length", Integer.toString(precision));
                    }
                    break;
                    case Types.NUMERIC:
                    case Types.DECIMAL: {
                        fld.setAttribute("Precision", Integer.toString(precision));
                        if (scale != -127) {
                            fld.setAttribute("Scale", Integer.toString(scale));
                        }
                    }
                    break;
                }
                fMap.put(name, fld);
            }
        } catch (Exception ex) {
            // Any failure is rethrown with the form name added, and the finally block still closes
            // the statement.
            throw new Exception(String.format("Failure while obtaining Field List [%s]\n%s", formName, ex.getMessage()), ex);
        } finally {
            if (r != null) {
                r.getStatement().close();
                r.close();
            }
        }
        return fMap;
    }

    @Override
    public List<String> getSqlTypeNames() {
        List<String> list = new ArrayList<>();
        // The list begins with an empty entry and then keeps alphabetical order.
        list.add("");
        list.add("BINARY_DOUBLE");
        list.add("BINARY_FLOAT");
        list.add("BLOB");
        list.add("CHAR");
        list.add("CLOB");
        list.add("DATE");
        list.add("FLOAT");
        list.add("INTERVAL DAY TO SECOND");
        list.add("INTERVAL YEAR TO MONTH");
        list.add("LONG");
        list.add("NCHAR");
        list.add("NCLOB");
        list.add("NUMBER");
        list.add("NVARCHAR2");
        list.add("RAW");
        list.add("TIMESTAMP");
        list.add("TIMESTAMP WITH LOCAL TIME ZONE");
        list.add("TIMESTAMP WITH TIME ZONE");
        list.add("VARCHAR2");
        return list;
    }

    @Override
    public DataType2 mapFieldType(String form, FieldDef field) {
        // an Oracle DATE holds the time of day too
        if (field.getPosition() == Types.DATE && "DATE".equals(field.getCatalogName())) {
            return DataType2.TIMESTAMP;
        }
        // Every other column is mapped by its JDBC type code alone.
        return mapJdbcType(field.getPosition());
    }

    // ==============- Queries -==============-

    @Override
    protected String pagedQuery(String columns, String keyColumns, String formName, String qualification, int startIndex, int retrieveSize) {
        // Rows are numbered in the inner ordered query and then cut; e.g. startIndex 100 and
        // retrieveSize 50 give ROWNUM <= 150 and ROW_NUM > 100, i.e. rows 101 to 150 of the
        // ordering.
        return String.format(PAGED_QUERY_FORMAT, columns, formName, qualification, keyColumns, startIndex + retrieveSize, startIndex);
    }

    @Override
    protected Object readValue(ResultSet r, int column) throws SQLException {
        // Only CLOBs are turned into strings; every other value is passed on exactly as getObject
        // returns it.
        Object value = r.getObject(column);
        if (value instanceof Clob) {
            // read while the result set is open
            value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());
        }
        return value;
    }

    @Override
    public FilterBuilder getSourceQueries() {
        return SqlFilterBuilder.getInstance();
    }

    @Override
    public String getTopQueryFormat() {
        return TOP_QUERY_FORMAT;
    }

    /**
     * The record key: the primary key columns joined with '|', or the ROWID.
     */
    @Override
    public String getFormKeyExpression(Form frm) {
        // The attribute holds the comma-joined list built by buildFormMap, so the ", " separator
        // below must match it.
        String keyColumns = frm.getVisibleAttribute("H_SQL_KEY_FIELD", true);
        if (ROWID_KEY.equals(keyColumns)) {
            return "ROWIDTOCHAR(ROWID) AS " + KEY_ALIAS;
        }
        // Two key columns "\"ID\", \"LINE\"" become "\"ID\" || '|' || \"LINE\" AS ENTRY_KEY",
        // giving keys such as 7|2.
        return keyColumns.replace(", ", " || '|' || ") + " AS " + KEY_ALIAS;
    }

    @Override
    protected String quoteName(String objectName) {
        // Embedded double quotes are doubled, so a name like a"b becomes "a""b".
        return "\"" + objectName.replace("\"", "\"\"") + "\"";
    }

    /**
     * Quotes a schema or table name only where Oracle needs it, so that plain names stay readable.
     */
    protected String qualifyName(String name) {
        // Names that already match Oracle's unquoted form stay bare, e.g. EMP stays EMP while Emp
        // becomes "Emp", keeping the case Oracle stored.
        return name.matches("[A-Z][A-Z0-9_$#]*") ? name : quoteName(name);
    }

    // ==============- Values -==============-

    @Override
    public String formatValue(Object dbObject, DataType2 dataType) throws Exception {
        if (this.isNullValue(dbObject)) {
            return (String) this.getNullValue();
        } else if (dbObject instanceof BigDecimal) {
            // toPlainString avoids exponent notation, so a value scaled as 1E+3 is written as
            // 1000.
            return ((BigDecimal) dbObject).toPlainString();
        } else if (dbObject instanceof Boolean) {
            return ((Boolean) dbObject) ? "1" : "0";
        } else if (dbObject instanceof Date || dbObject instanceof TIMESTAMP || dbObject instanceof TIMESTAMPTZ
                || dbObject instanceof TIMESTAMPLTZ || dbObject instanceof OffsetDateTime) {
            // All the date and timestamp kinds go through toDate, so the zone-bearing ones are
            // converted with the open connection.
            Date d = toDate(dbObject);
            // The target data type picks the format: date only, time only, or date and time for
            // every other type.
            switch (dataType) {
                case DATE:
                    return DATE_FORMAT.format(d);
                case TIME:
                    return TIME_FORMAT.format(d);
                default:
                    return DATE_TIME_FORMAT.format(d);
            }
        }
        return dbObject.toString();
    }

    @Override
    public Operand toTypedValue(String formName, String fieldName, FieldValue val) throws Exception {
        // A missing field value, a null value or the server's null marker all become an empty
        // Operand.
        if (val == null || val.value == null || isNullValue(val.value)) {
            return new Operand();
        }
        switch (val.type) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                // NUMBER(p) past the int range keeps its whole value
                if (((Number) val.value).longValue() != ((Number) val.value).intValue())
                    return new Operand(new BigDecimal(val.value.toString()));
                return new Operand(((Number) val.value).intValue());
            case Types.BIGINT:
                if (((Number) val.value).longValue() != ((Number) val.value).intValue())
                    return new Operand(new BigDecimal(val.value.toString()));
                // The check above already guarantees the value fits an int, so toIntExact cannot
                // throw here.
                return new Operand(Math.toIntExact(((Number) val.value).longValue()));
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Decimal values keep their full precision; other number classes are rebuilt from
                // their text.
                return new Operand(val.value instanceof BigDecimal ? (BigDecimal) val.value : new BigDecimal(val.value.toString()));
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case 100:
            case 101:
                // Floating values pass through a double, so BigDecimal.valueOf gives the double's
                // shortest decimal text, e.g. 0.1f becomes 0.10000000149011612.
                return new Operand(BigDecimal.valueOf(((Number) val.value).doubleValue()));
            case -104:
                // The interval is turned into whole seconds; toIntExact throws ArithmeticException
                // once the total exceeds the int range.
                return new Operand(Math.toIntExact(SqlFilterBuilder.intervalDsToSeconds((INTERVALDS) val.value)));
            case -103:
                // Year-to-month intervals become a count of months, with the same int limit.
                return new Operand(Math.toIntExact(SqlFilterBuilder.intervalYmToMonths((INTERVALYM) val.value)));
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case -101:
            case -102:
                return new Operand(toDate(val.value), DataType2.TIMESTAMP);
            case Types.TIME:
                return new Operand(toDate(val.value), DataType2.TIME);
            default:
                // Any other type code becomes its text form.
                return new Operand(val.value.toString());
        }
    }

    // ==============- Identity and Capabilities -==============-

    @Override
    public int getServerKind() {
        return ORACLE_SERVER;
    }

    @Override
    public String getDescription() {
        return "Oracle DB";
    }

    @Override
    public String getDatabaseName() {
        // The service name stands for the database name, not the schema.
        return serviceName;
    }

    @Override
    public String getUserName() {
        return userName;
    }
}
