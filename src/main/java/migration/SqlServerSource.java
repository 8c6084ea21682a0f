/*
 * Connects to Microsoft SQL Server over JDBC, describes its tables and views as forms and their
 * columns as field definitions, and converts values read from it into typed operands and formatted
 * strings. connectDirect stores the connection settings in instance fields, which reconnect
 * replays and the protected copy constructor duplicates. buildFormMap and buildFieldMap throw
 * until a connection object exists. buildFormMap keeps only tables and views that have a primary
 * key and stores the bracketed key column list on each form, which getFormKeyExpression later
 * turns into one concatenated key column. Queries for paging, column lists and schema filtering
 * are built by string formatting with SQL Server bracket quoting.
 */
package migration;

import diagnostics.Logger;
import formula.Expression.DataType2;
import formula.Operand;
import app.form.FieldDef;
import app.form.Form;
import mapping.AppSettings;
import mapping.ConnectParameters;
import mapping.SqlServerConnection;
import records.FieldValue;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.util.Callback;

import microsoft.sql.DateTimeOffset;

public class SqlServerSource extends JdbcServer {

    public static final String INFO_SCHEMA_TABLES = "INFORMATION_SCHEMA.TABLES";
    /**
     * Placeholders in order are the selected columns, the ordering key columns, the table, the
     * WHERE condition, then the first and last row number; ROW_NUMBER counts from 1 and BETWEEN
     * includes both ends.
     */
    private static final String PAGED_QUERY_FORMAT = "SELECT * FROM (SELECT %s, ROW_NUMBER() OVER(ORDER BY %s) AS NUMBER FROM %s WHERE %s ) AS TBL WHERE NUMBER BETWEEN %d AND %d ORDER BY NUMBER";
    /**
     * Selects at most two matching rows; the placeholders are the columns, the table and the
     * condition.
     */
    private static final String TOP_QUERY_FORMAT = "SELECT TOP 2 %s FROM %s WHERE %s";
    public static final String TABLE_NAME_COLUMN = "TABLE_NAME";
    public static final String TABLE_SCHEMA_COLUMN = "TABLE_SCHEMA";
    public static final String TABLE_TYPE_COLUMN = "TABLE_TYPE";
    public static final String BASE_TABLE_TYPE = "BASE TABLE";
    public static final String VIEW_TYPE = "VIEW";
    /**
     * Lists the table's column names alphabetically, leaving out columns whose user_type_id is 98;
     * the placeholder is the object name passed to OBJECT_ID.
     */
    public static final String COLUMN_NAMES_QUERY = "SELECT name FROM  sys.columns WHERE object_id = OBJECT_ID('%s') AND user_type_id!=98 ORDER BY name";

    /**
     * Connection settings saved by connectDirect so that reconnect can open the same connection
     * again.
     */
    private String databaseName = null;
    private int port = 0;
    private String userName = null;
    private String password = null;
    private String serverHost = null;
    /**
     * True when the schema given was null, empty or ALL; schemaName is then null and buildFormMap
     * reads every schema.
     */
    private boolean allSchemas = false;
    private String schemaName = "";
    protected ServerType serverType = ServerType.Other;
    private Callback<FieldDef, String> fieldLabelCallback;

    public SqlServerSource(Logger log) {
        super(log, false);
    }

    /**
     * Copies the saved connection settings and server type from another instance, so the copy can
     * reconnect with the same values while logging to the new logger.
     */
    protected SqlServerSource(SqlServerSource originalServer, Logger newLog) {
        super(originalServer, newLog);
        this.databaseName = originalServer.databaseName;
        this.port = originalServer.port;
        this.userName = originalServer.userName;
        this.password = originalServer.password;
        this.serverHost = originalServer.serverHost;
        this.allSchemas = originalServer.allSchemas;
        this.schemaName = originalServer.schemaName;
        this.serverType = originalServer.serverType;
    }

    /**
     * Returns false when the licence check fails; otherwise reports whether the SQL Server JDBC
     * driver class can be loaded.
     */
    public static boolean isDriverAvailable() {
        try {
            if (!AppSettings.getInstance().getLicence().isLicensed()) {
                return false;
            }
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    @Override
    public String formatValue(Object dbObject, DataType2 dataType) throws Exception {
        if (dbObject instanceof String) {
            return ((String) dbObject).toString();
        } else if (dbObject instanceof Long) {
            return ((Long) dbObject).toString();
        } else if (dbObject instanceof BigDecimal) {
            return ((BigDecimal) dbObject).toPlainString();
        } else if (dbObject instanceof Boolean) {
            return ((Boolean) dbObject) ? "1" : "0";
        } else if (dbObject instanceof Date) {
            // DATE and TIME keep only that part of the value; any other data type gets the full
            // date-time format.
            switch (dataType) {
                case DATE:
                    return DATE_FORMAT.format((Date) dbObject);
                case TIME:
                    return TIME_FORMAT.format(((java.util.Date) dbObject));
                default:
                    return DATE_TIME_FORMAT.format((Date) dbObject);
            }
        } else if (dbObject instanceof microsoft.sql.DateTimeOffset) {
            return DATE_TIME_FORMAT.format(((microsoft.sql.DateTimeOffset) dbObject).getTimestamp());
        } else if (this.isNullValue(dbObject)) {
            return (String) this.getNullValue();
        }
        String string = dbObject.toString();
        return string;
    }

    @Override
    public Date fromUtcDate(Date utcDate) throws Exception {
        return DATE_TIME_FORMAT.parse(utcDate.toString());
    }

    @Override
    public void reconnect() throws Exception {
        connectDirect(serverHost, port, databaseName, schemaName, serverType, userName, password);
    }

    @Override
    public Map<String, Form> buildFormMap() throws Exception {
        if (log.isDetailEnabled()) {
            log.write(Logger.LogLevel.DETAIL, "Build Form Map started...");
        }
        if (connection == null) {
            throw new Exception("SQL Server: Server not Connected");
        }
        DatabaseMetaData metaData = connection.getMetaData();
        // A null schemaName falls back to dbo; when allSchemas is set the filter is 1=1 and the
        // schema argument is ignored.
        String filter = schemaFilter(allSchemas, (schemaName == null) ? "dbo" : schemaName);
        Form frm;
        Map<String, Form> fMap = new TreeMap<>();
        // this map is used to ensure that form labels are unique, by adding in the schema name
        // where two or more tables of the same name exist in different schemas 
        Map<String, Form> formLabelMap = new HashMap<>();
        String qry = String.format("SELECT %s FROM %s WHERE %s %s", buildColumnList(TABLE_NAME_COLUMN, TABLE_SCHEMA_COLUMN, TABLE_TYPE_COLUMN),
                INFO_SCHEMA_TABLES, filter, orderByClause(TABLE_NAME_COLUMN));
        ResultSet r = this.executeQuery(qry);
        try {
            while (r.next()) {
                String type;
                String tableName = r.getString(TABLE_NAME_COLUMN);
                String schemaName = r.getString(TABLE_SCHEMA_COLUMN);
                // Tables without a primary key get null here and are skipped, so every form in the
                // result carries a non-null H_SQL_KEY_FIELD.
                String pkFields = this.getPrimaryKeyColumns(metaData, schemaName, tableName);
                if (pkFields != null) {
                    // Table types other than BASE TABLE and VIEW get an empty type text.
                    switch (r.getString(TABLE_TYPE_COLUMN)) {
                        case BASE_TABLE_TYPE:
                            type = "Table";
                            break;
                        case VIEW_TYPE:
                            type = "View";
                            break;
                        default:
                            type = "";
                            break;
                    }
                    // Prefix the schema name in all cases
                    String qualifiedTableName = this.qualifyTableName(schemaName, tableName);
                    frm = new Form(this, qualifiedTableName, type, null, true, true);
                    frm.setAttribute("Schema", schemaName);
                    frm.setStringifier(this.getLabelCallback());
                    // Check for duplicate form label - two or more tables of same name in different schemas
                    Form duplicateLabelForm = formLabelMap.get(tableName);
                    // For example, with a table Orders in both dbo and sales, whichever is read
                    // first is labelled Orders; when the second arrives, the first is relabelled
                    // Orders [its schema] and the new one gets Orders [its schema].
                    if (duplicateLabelForm != null) {
                        // Rename the existing form label by adding [schemeName]
                        duplicateLabelForm.setAttribute("Label", duplicateLabelForm.getVisibleAttribute("Label", true) + " [" + duplicateLabelForm.getVisibleAttribute("Schema", true) + "]");
                        // and the new form label
                        frm.setAttribute("Label", tableName + " [" + schemaName + "]");
                    } else {
                        frm.setAttribute("Label", tableName);
                    }
                    // The newest form for a table name replaces the earlier entry, so a later
                    // duplicate relabels only the form read just before it.
                    formLabelMap.put(tableName, frm);

                    frm.setAttribute("Schema", schemaName);

                    // Stores the bracketed, comma-separated key columns, for example [Id] or
                    // [OrderId], [Line], which getFormKeyExpression reads back.
                    frm.setAttribute("H_SQL_KEY_FIELD", pkFields);

                    fMap.put(qualifiedTableName, frm);
                }
            }
        } finally {
            // Closes the owning statement and then the result set, even when reading a row throws.
            if (r != null) {
                r.getStatement().close();
                r.close();
            }
        }
        return fMap;
    }

    @Override
    public Map<String, FieldDef> buildFieldMap(String formName) throws Exception {
        FieldDef fld;
        String name;
        String type;
        if (connection == null) {
            throw new Exception("SQL Server: Server not Connected");
        }
        Map<String, FieldDef> fMap = new HashMap<>();
        String qry = String.format("SELECT %s FROM %s WHERE %s %s", getColumnList(formName),
                formName, "1=0", "");
        ResultSet r = null;
        try {
            if (log.isDetailEnabled()) {
                log.write(Logger.LogLevel.DETAIL, "Build Field Map [%s] started...", formName);
            }
            r = this.executeQuery(qry);
            ResultSetMetaData metaData = r.getMetaData();
            for (int columnIndex = 1; columnIndex <= metaData.getColumnCount(); columnIndex++) {
                name = metaData.getColumnName(columnIndex);
                type = metaData.getColumnTypeName(columnIndex);
                int baseType = metaData.getColumnType(columnIndex);
                // NUMERIC with scale 0, such as numeric(10,0), is recorded as an INTEGER column,
                // so the switch below gives it no Precision or Scale attributes.
                if (baseType == Types.NUMERIC && metaData.getScale(columnIndex) == 0) {
                    baseType = Types.INTEGER;
                    type = "INTEGER";
                }
                int scale = metaData.getScale(columnIndex);
                int precision = metaData.getPrecision(columnIndex);
                // Only columns reported as columnNoNulls are mandatory; columnNullableUnknown
                // counts as optional.
                boolean mandatory = metaData.isNullable(columnIndex) == ResultSetMetaData.columnNoNulls;
                fld = new FieldDef(name, name, type, mandatory);
                // The JDBC type code is kept in the position slot; mapFieldType reads it back
                // through getPosition for type names it does not list.
                fld.setPosition(baseType);
                switch (baseType) {
                    case Types.CHAR:
                    case Types.NCHAR:
                    case Types.VARCHAR:
                    case Types.NVARCHAR: {
                        // For character columns JDBC precision is the declared length, so
                        // nvarchar(50) gives Length 50.
                        fld.setAttribute("Length", Integer.toString(precision));
                    }
                    break;
                    case Types.NUMERIC:
                    case Types.DECIMAL: {
                        fld.setAttribute("Precision", Integer.toString(precision));
                        // -127 marks an undefined scale
                        if (scale != -127) {
                            fld.setAttribute("Scale", Integer.toString(scale));
                        }
                    }
                    break;
                    case Types.BIT: {
                        // BIT columns are limited to the two fixed choices true and false.
                        fld.setFixedValuesOnly(true);
                        fld.addChoice("true", "True", 1);
                        fld.addChoice("false", "False", 0);
                    }
                    break;
                }
                fMap.put(name, fld);
            }
        } catch (Exception ex) {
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
    public void connect(ConnectParameters connectParameters) throws Exception {
        if (connection != null) {
            connection.close();
        }
        SqlServerConnection oc = (SqlServerConnection) connectParameters;
        connectDirect(oc.getDataSource(), oc.getPort(), oc.getDatabaseName(), oc.getSchema(),
                oc.getDatabaseType(), oc.getUserName(), oc.getPassword());
    }

    /**
     * Checks the licence and driver, saves every setting, then opens the JDBC connection and
     * returns true. The settings are saved before the attempt, so a failed connect still changes
     * what reconnect will use; a SQLException is rethrown with a connection-failure prefix on its
     * message.
     */
    public boolean connectDirect(String server, int port, String dbName, String schema, ServerType dbt, String user, String pwd) throws Exception {
        checkLicence();
        if (!SqlServerSource.isDriverAvailable()) {
            throw new Exception("Cannot find SQL Server Driver. Set the path to the SQL Server Driver using the Precision Bridge configuration tool, then restart Precision Bridge.");
        }
        // A schema of null, empty or ALL in any letter case, such as all, selects all schemas and
        // leaves schemaName null.
        allSchemas = (schema == null || schema.isEmpty() || schema.equalsIgnoreCase("ALL"));
        databaseName = dbName;
        userName = user;
        password = pwd;
        this.port = port;
        this.serverHost = server;
        schemaName = allSchemas ? null : schema;
        // A null server type keeps the current one.
        if (dbt != null) {
            this.serverType = dbt;
        }
        try {
            connection = DriverManager.getConnection(String.format("jdbc:sqlserver://%s:%d;databaseName=%s", server, (port == 0) ? 1433 : port, dbName),
                    user, pwd);
            return true;
        } catch (SQLException e) {
            throw new SQLException(String.format("SQL Database Connection Failure\n%s", e.getMessage()), e);
        }
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    @Override
    public List<String> getSqlTypeNames() {
        List<String> list = new ArrayList<>();
        list.add("");
        list.add("bigint");
        list.add("binary");
        list.add("bit");
        list.add("char");
        list.add("date");
        list.add("datetime");
        list.add("datetime2");
        list.add("datetimeoffset");
        list.add("decimal");
        list.add("double");
        list.add("float");
        list.add("int");
        list.add("image");
        list.add("money");
        list.add("nchar");
        list.add("ntext");
        list.add("numeric");
        list.add("nvarchar");
        list.add("real");
        list.add("smalldatetime");
        list.add("smallint");
        list.add("smallmoney");
        list.add("text");
        list.add("time");
        list.add("tinyint");
        list.add("varbinary");
        list.add("varchar");
        return list;
    }

    @Override
    protected String pagedQuery(String columns, String keyColumns, String formName, String qualification, int startIndex, int retrieveSize) {
        return String.format(PAGED_QUERY_FORMAT, columns, keyColumns, formName, qualification, startIndex + 1, startIndex + retrieveSize);
    }

    @Override
    public int getServerKind() {
        return 3;
    }

    @Override
    public String getDescription() {
        return "SQL Server DB";
    }

    @Override
    public DataType2 mapFieldType(String form, FieldDef field) {
        switch (field.getCatalogName()) {
            case "bigint":
                return DataType2.INTEGER;
            case "bit":
                return DataType2.INTEGER;
            case "char":
                return DataType2.STRING;
            case "date":
                return DataType2.DATE;
            case "datetime":
                return DataType2.TIMESTAMP;
            case "datetime2":
                return DataType2.TIMESTAMP;
            case "datetimeoffset":
                return DataType2.TIMESTAMP;
            case "decimal":
                return DataType2.DECIMAL;
            case "double":
                return DataType2.DECIMAL;
            case "float":
                return DataType2.DECIMAL;
            case "int":
                return DataType2.INTEGER;
            case "money":
                return DataType2.DECIMAL;
            case "nchar":
                return DataType2.STRING;
            case "ntext":
                return DataType2.STRING;
            case "numeric":
                return DataType2.DECIMAL;
            case "nvarchar":
                return DataType2.STRING;
            case "real":
                return DataType2.DECIMAL;
            case "smalldatetime":
                return DataType2.TIMESTAMP;
            case "smallint":
                return DataType2.INTEGER;
            case "smallmoney":
                return DataType2.DECIMAL;
            case "text":
                return DataType2.STRING;
            case "time":
                return DataType2.TIME;
            case "tinyint":
                return DataType2.INTEGER;
            case "xml":
                return DataType2.STRING;
            case "varchar":
                return DataType2.STRING;
            case "uniqueidentifier":
                return DataType2.STRING;
            default:
                // other names ("int identity", user types) by their JDBC type
                return mapJdbcType(field.getPosition());
        }
    }

    @Override
    public Operand toTypedValue(String formName, String fieldName, FieldValue val) throws Exception {
        if (val == null || val.value == null || isNullValue(val)) {
            return new Operand();
        }
        switch (val.type) {
            // Codes -6, 4 and 5 are TINYINT, INTEGER and SMALLINT; a value whose long and int
            // views differ, such as 5000000000, does not fit an int and becomes a BigDecimal,
            // while 42 stays an int.
            case -6:
            case 4:
            case 5:
                // numeric(p,0) is typed INTEGER by buildFieldMap and read as a BigDecimal
                if (((Number) val.value).longValue() != ((Number) val.value).intValue())
                    return new Operand(new BigDecimal(val.value.toString()));
                return new Operand(((Number) val.value).intValue());
            // Code -5 is BIGINT and the value must be a Long; the same fit test turns 3000000000
            // into a BigDecimal, so toIntExact only ever sees values within the int range.
            case -5:
                // bigint past the int range keeps its whole value
                if (((Long) val.value).longValue() != ((Long) val.value).intValue())
                    return new Operand(new BigDecimal(val.value.toString()));
                return new Operand(Math.toIntExact(((Long) val.value).longValue()));
            // Code -155 carries a DateTimeOffset, whose timestamp text is parsed with the
            // date-time format.
            case -155:
                microsoft.sql.DateTimeOffset offset = (microsoft.sql.DateTimeOffset) val.value;
                return new Operand(DATE_TIME_FORMAT.parse(offset.getTimestamp().toString()), DataType2.TIMESTAMP);
            case -1: // LONG VARCHAR
            case 1:
            case 12:
            case -9:
            case -15:
            case -16:
                return new Operand(((String) val.value));
            case 2:
            case 3:
                return new Operand(((BigDecimal) val.value));
            // Code -7 is BIT, read as a Boolean.
            case -7:
                return new Operand(((Boolean) val.value).booleanValue());
            // Codes 7 and 8 are REAL and DOUBLE; new BigDecimal(double) keeps the double's exact
            // binary value.
            case 7:
            case 8:
                return new Operand(new BigDecimal(((Number) val.value).doubleValue()));
            // Codes 91, 92 and 93 are DATE, TIME and TIMESTAMP, each parsed from the value's
            // toString text by the matching format.
            case 91:
                return new Operand(DATE_FORMAT.parse(((Date) val.value).toString()), DataType2.DATE);
            case 92:
                return new Operand(TIME_FORMAT.parse(((Date) val.value).toString()), DataType2.TIME);
            case 93:
                return new Operand(DATE_TIME_FORMAT.parse(((Date) val.value).toString()), DataType2.TIMESTAMP);
            // Any other code becomes the text of the FieldValue's toString.
            default:
                return new Operand(val.toString());
        }
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public String getTopQueryFormat() {
        return TOP_QUERY_FORMAT;
    }

    @Override
    protected String quoteName(String objectName) {
        return String.format("[%s]", objectName);
    }

    /**
     * Joins schema and table with a dot, bracketing a part only when it contains a space, bracket,
     * quote or other punctuation in the pattern: dbo and Orders give dbo.Orders, while dbo and
     * Order Lines give dbo.[Order Lines]. A null or empty schema leaves just the table name.
     */
    protected String qualifyTableName(String schema, String tableName) {
        StringBuilder str = new StringBuilder(200);
        if (schema != null && !schema.isEmpty()) {
            if (schema.matches(".*[\\\\\\*\\|%^&\\(\\){}+-/ \\]\\['\"].*")) {
                str.append("[").append(schema).append("]");
            } else {
                str.append(schema);
            }
            str.append(".");
        }
        if (tableName.matches(".*[\\\\\\*\\|%^&\\(\\){}+-/ \\]\\['\"].*")) {
            str.append("[").append(tableName).append("]");
        } else {
            str.append(tableName);
        }
        return str.toString();
    }

    /**
     * Builds the WHERE condition for INFORMATION_SCHEMA.TABLES: 1=1 for all schemas, TABLE_SCHEMA
     * = 'name' with single quotes doubled so a'b becomes 'a''b', or 1=0, matching nothing, when no
     * schema is given.
     */
    private String schemaFilter(boolean includeAll, String includeSchema) {
        if (includeAll) {
            return "1=1";
        } else if (includeSchema != null) {
            return String.format("%s = '%s'", TABLE_SCHEMA_COLUMN, includeSchema.replace("'", "''"));
        } else {
            return "1=0";
        }
    }

    @Override
    public String orderByClause(String colName) {
        if (colName == null || colName.isEmpty()) {
            return "";
        }
        return String.format("ORDER BY [%s]", colName);
    }

    /**
     * Reads the primary key through JDBC metadata for any catalog and joins the bracketed names
     * with ', ' in KEY_SEQ order: Line at KEY_SEQ 2 and OrderId at 1 give [OrderId], [Line].
     * Returns null when the table has no primary key, which makes buildFormMap skip it.
     */
    protected String getPrimaryKeyColumns(DatabaseMetaData metaData, String schemaName, String tableName) throws Exception {
        StringBuilder str = new StringBuilder(200);
        // JDBC lists the key columns by name; KEY_SEQ gives their order in the key
        Map<Short, String> keyColumns = new TreeMap<>();
        try (ResultSet rst = metaData.getPrimaryKeys(null, schemaName, tableName)) {
            while (rst.next()) {
                keyColumns.put(rst.getShort("KEY_SEQ"), quoteName(rst.getString("COLUMN_NAME")));
            }
        }
        for (String column : keyColumns.values()) {
            str.append(column).append(", ");
        }
        // remove trailing comma
        if (str.length() > 0) {
            return str.substring(0, str.length() - 2);
        } else {
            return null;
        }
    }

    /**
     * Relies on the ', ' separator and brackets from getPrimaryKeyColumns: [OrderId], [Line]
     * becomes (CAST([OrderId] as varchar(255))) +'|' + (CAST([Line] as varchar(255))) AS #KEY#,
     * and a single [Id] becomes (CAST([Id] as varchar(255))) AS #KEY#.
     */
    protected String buildKeyExpression(String keyColumnString) {
        // Converting key segments to varchar easily concatenates any type but limits the length 
        // of a key segment.
        return "(CAST(" + keyColumnString.replace("], [", "] as varchar(255))) +'|' + (CAST([") + " as varchar(255))) AS #KEY#";
    }

    @Override
    public String getFormKeyExpression(Form frm) {
        String keyMappingColumns = frm.getVisibleAttribute("H_SQL_KEY_FIELD", true);
        return buildKeyExpression(keyMappingColumns);
    }

    @Override
    public FilterBuilder getSourceQueries() {
        return QualifierBuilder.newFilterBuilder();
    }

    /**
     * Treats null as Other and returns the constant name unchanged, such as Sharepoint_2010.
     */
    public static String typeName(ServerType type) {
        if (type == null) {
            type = ServerType.Other;
        }
        return type.name();
    }

    /**
     * Replaces underscores with spaces, giving Sharepoint 2010, a form that parseType accepts
     * back.
     */
    public static String displayTypeName(ServerType type) {
        return typeName(type).replace("_", " ");
    }

    /**
     * Tries the exact constant name, then the name with spaces turned into underscores, so both
     * Sharepoint_2010 and Sharepoint 2010 parse; null or unmatched text, including a different
     * letter case, gives Other.
     */
    public static ServerType parseType(String typeName) {
        if (typeName == null) {
            return ServerType.Other;
        }
        try {
            return ServerType.valueOf(typeName);
        } catch (IllegalArgumentException e) {
            try {
                return ServerType.valueOf(typeName.replace(" ", "_"));
            } catch (IllegalArgumentException e2) {
                return ServerType.Other;
            }
        }
    }

    /**
     * Display names of every ServerType in declaration order: Other, then Sharepoint 2010.
     */
    public static List<String> getTypeNames() {
        List<String> list = new ArrayList<>();
        for (ServerType type : ServerType.values()) {
            list.add(displayTypeName(type));
        }
        return list;
    }

    public ServerType getDatabaseType() {
        return serverType;
    }

    /**
     * Queries sys.columns for the form's columns and joins them bracketed with ', ' in name order,
     * such as [Amount], [Id]. Single quotes in formName are doubled because it sits inside the
     * OBJECT_ID string literal. Returns null when no column is found and rethrows any failure with
     * the form name added.
     */
    public String getColumnList(String formName) throws Exception {
        String qry = String.format(COLUMN_NAMES_QUERY, formName.replace("'", "''"));
        StringBuilder str = new StringBuilder(500);
        ResultSet r = null;
        try {
            r = this.executeQuery(qry);
            while (r.next()) {
                str.append(quoteName(r.getString("NAME"))).append(", ");
            }
        } catch (Exception ex) {
            throw new Exception(String.format("Failure while obtaining Column Name List [%s]\n%s", formName, ex.getMessage()), ex);
        } finally {
            if (r != null) {
                r.getStatement().close();
                r.close();
            }
        }
        // remove trailing comma
        if (str.length() > 0) {
            return str.substring(0, str.length() - 2);
        } else {
            return null;
        }
    }

    @Override
    public String getUserName() {
        return userName;
    }

    /**
     * Kind of SQL Server installation; Other is the fallback for null or unknown names.
     */
    public enum ServerType {
        Other,
        Sharepoint_2010
    }
}
