package migration;

import app.form.FieldDef;
import app.form.Form;
import app.form.FormCache;
import diagnostics.Logger;
import formula.Expression;
import formula.Expression.DataType2;
import formula.Keyword.KeywordName;
import formula.Qualifier;
import mapping.AppSettings;
import mapping.DataMappingDefinition;
import mapping.ProjectVariables;
import mapping.VariableProperty;
import records.Record;
import records.RecordSet;
import records.Result;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.util.Callback;

/**
 * Abstract base for JDBC source servers. Data can be read and counted but never written, deleted
 * or looked up by record ID; those calls throw UnsupportedOperationException.
 */
public abstract class JdbcServer extends AbstractMigrationServer {

  protected JdbcServer (Logger logger, boolean isTarget) {
    super(logger, isTarget);
  }

  protected JdbcServer (JdbcServer originalServer, Logger newLog) {
    super(originalServer, newLog);
  }

  @Override
  public boolean isReadOnly () {
    return false;
  }

  @Override
  public boolean isSearchable (FieldDef field) {
    return true;
  }

  @Override
  public boolean isWritable (FieldDef field) {
    return false;
  }

  @Override
  public Object lookup (String strID) {
    throw new UnsupportedOperationException("Database Server does not support Record ID's");
  }

  @Override
  public boolean isAvailable () {
    return false;
  }

  @Override
  public boolean hasMultipleTables () {
    return true;
  }

  @Override
  public boolean isCaseSensitive () {
    return false;
  }

  @Override
  public Result.Action migrateEntry (MigrationMethod migrateMethod, String form, Record entry, List<FieldDef> fields) throws ServerConnectException {
    throw new UnsupportedOperationException("Updates and Inserts are not Supported.");
  }

  /**
   * Database source servers are a licensed addon: without a licence they refuse to connect.
   */
  protected static void checkLicence () throws Exception {
    // Every subclass that calls this before connecting fails with this exception when no licence
    // is present.
    if (!AppSettings.getInstance().getLicence().isLicensed()) {
      throw new Exception("Licence Restriction: The Database Source Server Addon is not Licenced. Please contact your supplier.");
    }
  }

  public abstract String formatValue (Object value, Expression.DataType2 dataType) throws Exception;

  public abstract Date fromUtcDate (Date date) throws Exception;

  public Date toUtcDate(Date utcDate) throws Exception {
    return utcDate;
  }

  @Override
  public boolean isConnected () {
    // Only checks that a Connection object is held. A connection the server has dropped still
    // counts as connected until disconnect() runs.
    return connection != null;
  }

  @Override
  public void disconnect () {
    if (connection != null) {
      try {
        connection.close();
      } catch (Exception e) {
        log.logError(e);
      }
    }
    // Cleared even when close() threw, so isConnected() is false afterwards and a failed close is
    // only logged.
    connection = null;
  }

  public abstract void reconnect () throws Exception;

  @Override
  public List<String> getFormNames () {
    List<String> l = new ArrayList<>();
    l.add("Table");
    l.add("View");
    return l;
  }

  @Override
  public int countQualified (String form, QueryContext qual) throws Exception {
    String strQual;
    // A missing or empty server qualifier counts every row ("1=1").
    if (qual == null || qual.serverQualifier == null || ((String) qual.serverQualifier).isEmpty()) {
      strQual = TRUE_CONDITION;
    }
    else {
      strQual = (String) qual.serverQualifier;
    }
    // A cachedValue, such as the filter stored by applyInclusion, replaces the server qualifier.
    // fetchRecords chooses its qualifier by the same rule.
    if (qual != null && qual.cachedValue != null) {
      strQual = (String) qual.cachedValue;
    }
    // The fourth slot is left empty, so the query ends in a space, e.g. "SELECT Count(*) FROM
    // Orders WHERE 1=1 ".
    String qry = String.format(SELECT_TEMPLATE, COUNT_ALL, form, strQual, "");
    ResultSet r = null;
    try {
      r = executeQuery(qry);
      // A COUNT(*) query always returns exactly one row, so the result of next() is not checked.
      r.next();
      return r.getInt(1);
    }
    finally {
      if (r != null) {
        // The statement is closed along with the result set because executeQuery hands both to the
        // caller.
        r.getStatement().close();
        r.close();
      }
    }
  }

  @Override
  public int getMaxFieldLength () {
    return 1000;
  }

  @Override
  public int getMaxFormLength () {
    throw new UnsupportedOperationException("Data Update is not supported");
  }

  @Override
  public int getMaxNameLength () {
    return 10;
  }

  @Override
  public boolean matchesValue (String form, String ID) throws Exception {
    throw new UnsupportedOperationException("Delete is not supported");
  }

  /**
   * The caller owns the returned result set and must close it and its statement
   * (r.getStatement()).
   */
  public ResultSet executeQuery (String qry) throws Exception {
    PreparedStatement s;
    try {
      if (connection.isClosed()) {
        reconnect();
      }
      s = connection.prepareStatement(qry);
      s.execute();
    }
    catch (SQLException ex) {
      // Network-level failures, recognised by driver message text, become ServerConnectException
      // so callers can tell a lost server from a bad query. Every other SQL error is rethrown with
      // the query text.
      if (ex.getMessage().contains("Connection reset by peer") ||
              ex.getMessage().contains("Connection refused") ||
              ex.getMessage().contains("recv failed") ||
              ex.getMessage().contains("connect timed out")) {
        throw new ServerConnectException(this, ex.getMessage());
      }
      else {
        throw new Exception(String.format("Failure while executing Query:\n%s\n%s", qry, ex.getMessage()), ex);
      }
    }
    catch (Exception e) {
      throw e;
    }
    // Null when the statement produced an update count rather than rows.
    ResultSet r = s.getResultSet();
    return r;
  }

  public abstract String getTopQueryFormat ();

  public abstract String getFormKeyExpression (Form form);

  /**
   * Creates a Field list suitable for passing commands to an RDBMS
   *
   * @param fields A standard list of fields to create a field list from.
   * @param keyColumn Optional key column placed first in the list.
   */
  public String buildSelectColumns (List<String> fields, String keyColumn) {
    // The key column is an expression and is added unquoted. Field names go through quoteName.
    // E.g. key "ID" and fields [A, B] give "ID, A, B" with the default quoteName.
    StringBuilder fieldList = new StringBuilder(fields.size() * 50);
    if (keyColumn != null) {
      fieldList.append(keyColumn).append(", ");
    }
    for (String fieldName : fields) {
      fieldList.append(quoteName(fieldName)).append(", ");
    }
    if (fieldList.length() > 0) {
      // Drops the trailing ", ".
      return fieldList.substring(0, fieldList.length() - 2);
    }
    // With no key and no fields the select list is the literal NULL, so the statement stays valid.
    return NULL_LITERAL;
  }

  public abstract FilterBuilder getSourceQueries ();

  public static class ColumnRef {

    public final String marker;
    public final String table;
    public final String fieldName;
    public final Expression.DataType2 dataType;
    public final String defaultOperator;
    public final String nullOperator;

    public ColumnRef (String table, String fieldName, String variableMarker,
            String defaltOperator, String nullOperator, Expression.DataType2 targetDataType) {
      this.defaultOperator = defaltOperator;
      this.nullOperator = nullOperator;
      this.marker = variableMarker;
      this.dataType = targetDataType;
      this.table = table;
      this.fieldName = fieldName;
    }
  }

  /**
   * Returns the backend-specific type name for the common types used by the application.
   *
   * @param baseType A recognized base type.
   * @return Backend specific type name for the canonical types, or null if the type is not recognized.
   */
  public String getSqlTypeName (int baseType) {
    // -15, -9 and 2011 are the values of Types.NCHAR, Types.NVARCHAR and Types.NCLOB.
    switch (baseType) {
      case Types.CHAR:
        return "CHAR";
      case Types.VARCHAR:
        return "VARCHAR";
      case -15:
        return "NCHAR";
      case -9:
        return "NVARCHAR";
      case Types.NUMERIC:
        return "NUMERIC";
      case Types.DATE:
        return "DATE";
      case Types.TIMESTAMP:
        return "TIMESTAMP";
      case Types.INTEGER:
        return "INTEGER";
      case Types.CLOB:
        return "CLOB";
      case 2011:
        return "NCLOB";
      case Types.BLOB:
        return "BLOB";
      case Types.ROWID:
        return "ROWID";
    }
    return null;
  }

  /**
   * Returns the application's data type for a JDBC type code (java.sql.Types, and Oracle's own codes).
   */
  public Expression.DataType2 mapJdbcType (int baseType) {
    // Any code not listed, including CHAR, VARCHAR and ROWID, maps to STRING.
    switch (baseType) {
      case Types.CLOB:
      case Types.NCLOB:
        return Expression.DataType2.CLOB;
      case Types.BIT:
      case Types.BOOLEAN:
      case Types.INTEGER:
      case Types.SMALLINT:
      case Types.TINYINT:
      case Types.BIGINT:
      case -104: // Oracle INTERVAL DAY TO SECOND, in seconds
      case -103: // Oracle INTERVAL YEAR TO MONTH, in months
        return Expression.DataType2.INTEGER;
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
      case 100: // Oracle BINARY_FLOAT
      case 101: // Oracle BINARY_DOUBLE
        return Expression.DataType2.DECIMAL;
      case Types.DATE:
        return Expression.DataType2.DATE;
      case Types.TIME:
        return Expression.DataType2.TIME;
      case Types.TIMESTAMP:
      case Types.TIMESTAMP_WITH_TIMEZONE:
      case -101: // Oracle TIMESTAMP WITH TIME ZONE
      case -102: // Oracle TIMESTAMP WITH LOCAL TIME ZONE
      case -155: // SQL Server datetimeoffset
        return Expression.DataType2.TIMESTAMP;
      case Types.BLOB:
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        return Expression.DataType2.BINARY;
      default:
        return Expression.DataType2.STRING;
    }
  }

  @Override
  public String getFormLabel () {
    return "Form";
  }

  @Override
  public String getFieldLabel () {
    return "Field";
  }

  @Override
  public boolean hasForm (String errorText) {
    throw new UnsupportedOperationException("Source Server Support Only");
  }

  @Override
  public boolean isTransactional () {
    return false;
  }


  public String orderByClause (String colName) {
    // A null or empty column name gives no ORDER BY clause. Any other name is inserted as given,
    // without quoting.
    if ((colName == null) || colName.isEmpty()) {
      return "";
    }
    return String.format("ORDER BY %s", colName);
  }


  /**
   * Surrounds a form name, usually with quotes. Sub classes may override this to handle server-specific naming.
   *
   * @param formName The form (table) name.
   * @return The quoted form name.
   */
  protected String quoteName (String formName) {
    // Returns the name unchanged; subclasses add their own quoting.
    return formName;
  }


  protected String buildColumnList (String... cols) {
    // With no columns this returns an empty string rather than a dangling separator.
    if (cols.length == 0) {
      return "";
    }
    StringBuilder columns = new StringBuilder();
    for (String col : cols) {
      columns.append(quoteName(col)).append(", ");
    }
    return columns.substring(0, columns.length() - 2);
  }


  @Override
  public boolean isFieldUpdatable (FieldDef fld) {
    // For this server getPosition() holds the JDBC type code, as fetchRecordsByQualifier also
    // assumes. Only character columns count as updatable.
    int baseType = fld.getPosition();
    return (baseType == Types.CHAR ||
            baseType == -15/*Types.NCHAR*/ ||
            baseType == -9/*Types.NVARCHAR*/ ||
            baseType == Types.VARCHAR);
  }


  @Override
  public RecordSet fetchRecords(Form form, QueryContext serverQualObj, int startIndex, int retrieveSize, LinkedHashMap<String, FieldDef> fields) throws Exception {
    String qualStr = null;
    form.getName();
    // Only a non-empty String qualifier is used. Anything else falls back to matching all rows.
    if (serverQualObj != null && serverQualObj.serverQualifier instanceof String && !((String) serverQualObj.serverQualifier).isEmpty()) {
      qualStr = (String) serverQualObj.serverQualifier;
    } else {
      qualStr = "1=1";
    }

    // If a resolved qualifier is defined use that one
    if (serverQualObj != null && serverQualObj.cachedValue != null) {
      qualStr = (String) serverQualObj.cachedValue;
    }
    return fetchRecordsByQualifier(form, qualStr, startIndex, retrieveSize, fields);
  }

  public RecordSet fetchRecordsByQualifier(Form form, String qualification, int startIndex, int retrieveSize, LinkedHashMap<String, FieldDef> fields)
          throws Exception {
    // The field map's iteration order fixes the column order, so names, types and result columns
    // stay aligned.
    int[] fieldTypes = new int[fields.size()];
    String formName = form.getName();
    // These key columns go to pagedQuery, which orders by them; a stable order is what makes
    // startIndex paging repeatable.
    String keyMappingColumns = form.getVisibleAttribute("H_SQL_KEY_FIELD", true);

    List<String> fieldNames = new ArrayList<>(fields.size());
    int index = 0;
    for (Map.Entry<String, FieldDef> e : fields.entrySet()) {
      fieldTypes[index++] = e.getValue().getPosition();
      fieldNames.add(e.getKey());
    }
    // Column 1 of every row is the form key expression and the fields start at column 2, so
    // getFormKeyExpression must not return null.
    String qry = pagedQuery(buildSelectColumns(fieldNames, getFormKeyExpression(form)),
            keyMappingColumns, formName, qualification, startIndex, retrieveSize);
    ResultSet r = null;
    try {
      r = this.executeQuery(qry);
      // Only a starting capacity, e.g. 60 for a page of 100.
      RecordSet entries = new RecordSet(fieldNames, 10 + (retrieveSize / 2));
      while (r.next()) {
        Record entry = new Record(fieldNames);
        for (index = 0; index < fieldTypes.length; index++) {
          // index + 2 skips the key in column 1 and converts to JDBC's 1-based column numbers.
          entry.setValue(index, readValue(r, index + 2), fieldTypes[index]);
        }
        // The record ID is the key expression read as a string.
        entry.setEntryId(r.getString(1));
        entries.putEntry(entry);
      }
      return entries;
    } finally {
      if (r != null) {
        r.getStatement().close();
        r.close();
      }
    }
  }

  /**
   * The query for one page of records: the key expression and the fields (columns), ordered by the key columns,
   * from startIndex (counted from 0) on, at most retrieveSize rows.
   */
  protected abstract String pagedQuery(String columns, String keyColumns, String formName, String qualification, int startIndex, int retrieveSize);

  /**
   * The value of a column of the current row, read while the result set is open.
   */
  protected Object readValue(ResultSet r, int column) throws SQLException {
    // Subclasses override this for driver-specific column types.
    return r.getObject(column);
  }

  @Override
  public RecordSet fetchRecordsById(String formName, java.util.List<String> idList, int startIndex,
                                    int retrieveSize, java.util.LinkedHashMap<String, FieldDef> fields) throws Exception {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public QueryContext buildQualifier(String form, Map<String, VariableProperty> variableValues, String strQual) throws Exception {
    return SqlFilterBuilder.buildFilter(cache, variableValues, form, strQual);
  }

  @Override
  public QueryContext buildQualifier(String searchForm, DataMappingDefinition dmd, String strQual, boolean isTargetQuery) throws Exception {
    QueryContext svrQual = FilterBuilder.build(dmd.getProject().getSourceServer(), dmd.getProject().getTargetServer(), searchForm, dmd, isTargetQuery, strQual);
    return svrQual;
  }

  @Override
  public QueryContext buildCachedQualifier(FormCache currentValueCache, String searchForm, String strQual, boolean isTargetQuery) throws Exception {
    QueryContext svrQual = FilterBuilder.build(getCache(), currentValueCache, searchForm, isTargetQuery, strQual);
    return svrQual;
  }

  @Override
  public int convertToNative(DataType2 type, int targetDataType) {
    throw new UnsupportedOperationException("Source Server Support Only");
  }

  @Override
  public int getNativeType(DataType2 type) {
    throw new UnsupportedOperationException("Source Server Support Only");
  }

  @Override
  public Object parseValue(String strValue, int dType) throws Exception {
    throw new UnsupportedOperationException("Source Server Support Only");
  }

  @Override
  public Object normalizeValue(String strValue, int dType) throws Exception {
    // A null string normalises to an empty string, never to the null marker.
    if (strValue == null) {
      return "";
    } else {
      return strValue;
    }
  }

  @Override
  public Object toTargetValue(String strTargetValue, int dType) throws Exception {
    throw new UnsupportedOperationException("Source Server Support Only");
  }

  @Override
  public boolean isNullValue(Object val) {
    // The string "NULL" is the null marker (see getNullValue). A real value "NULL" cannot be told
    // apart from a missing one.
    return val == null || (val instanceof String && ((String) val).equals("NULL"));
  }

  @Override
  public Object getNullValue() {
    return "NULL";
  }

  @Override
  public FieldDef getOwnerField(Form form) throws Exception {
    return null;
  }

  @Override
  public FieldDef getSequenceField(Form form) throws Exception {
    return null;
  }

  @Override
  public boolean supportsFunction(FunctionSupport function) {
    switch (function) {
      case SUPPORT_QUALIFIER_LIKE:
      case SUPPORT_QUAL_VARIABLES:
      case SUPPORT_QUALIFIER_NOT:
      case SUPPORT_QUALIFIER_ARITH:
        return true;
      default:
        return false;
    }
  }

  @Override
  public Set<String> getRequiredFields(String formName) throws Exception {
    return new HashSet<>();
  }

  @Override
  public String fieldValueToString(FieldDef field, Object value) {
    // This does not store quotes round the value in the data mapping file.
    return value.toString();
  }

  @Override
  public boolean isNullOrTimestamp(KeywordName type) {
    return type == KeywordName.NULL || type == KeywordName.TIMESTAMP;
  }

  @Override
  public boolean canCompareFields(FieldDef field1, FieldDef field2) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public boolean canSearchForm(Form form) {
    throw new UnsupportedOperationException("Source Server Support Only");
  }

  @Override
  public boolean isFieldVirtual(FieldDef field) {
    return false;
  }

  @Override
  public int getMaxRecords() {
    return 100;
  }

  @Override
  public void applyInclusion(QueryContext baseQuery, ValueSetCursor inclusion, FieldDef valueSetField, boolean includeNULLs) throws Exception {
    // The result goes into cachedValue, which countQualified and fetchRecords prefer over
    // serverQualifier.
    baseQuery.cachedValue = SqlFilterBuilder.buildInclusionFilter(this, baseQuery, inclusion, valueSetField.getName(), includeNULLs);
  }

  @Override
  public boolean canBeTargetForm(Form targetForm) {
    return false;
  }

  @Override
  public boolean canBeSourceForm(Form sourceForm) {
    return false;
  }

  @Override
  public ProjectVariables buildFilter(Map<String, FieldDef> currentFields, Qualifier qual) throws Exception {
    return SqlFilterBuilder.collectVariables(this, currentFields, qual);
  }

  private Callback<Form, String> formLabelCallback;

  @Override
  public Callback<Form, String> getLabelCallback() {
    // Created once per server on first request and reused after that. The label comes from the
    // form's "Label" attribute.
    if (formLabelCallback == null) {
      formLabelCallback = (Form form) -> {
        return form.getVisibleAttribute("Label", true);
      };
    }
    return formLabelCallback;
  }

  @Override
  public boolean isPagingSupported() {
    return true;
  }


  // ==============- Constants -==============-


  public static final String SELECT_TEMPLATE = "SELECT %s FROM %s WHERE %s %s";
  public static final String SELECT_FIRST_TEMPLATE = "SELECT FIRST %s FROM %s WHERE %s";


  /**
   * Emitted as the select list when there are no columns to read.
   */
  public static final String NULL_LITERAL = "NULL";
  /**
   * Used in a WHERE clause when there is no qualifier, so the query matches every row.
   */
  public static final String TRUE_CONDITION = "1=1";
  public static final String FALSE_CONDITION = "1=0";
  public static final String COUNT_ALL = "Count(*)";

  // ==============- Protected Fields -==============-

  protected Connection connection = null;


}
