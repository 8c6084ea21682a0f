package migration;

import app.form.FieldDef;
import app.form.Form;
import diagnostics.Logger;
import formula.Expression;
import records.Record;
import records.Result;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

  public abstract String formatValue (Object value, Expression.DataType2 dataType) throws Exception;

  public abstract Date fromUtcDate (Date date) throws Exception;

  public abstract Date toUtcDate (Date date) throws Exception;

  @Override
  public boolean isConnected () {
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
    if (qual == null || qual.serverQualifier == null || ((String) qual.serverQualifier).isEmpty()) {
      strQual = TRUE_CONDITION;
    }
    else {
      strQual = (String) qual.serverQualifier;
    }
    String qry = String.format(SELECT_TEMPLATE, COUNT_ALL, form, strQual, "");
    ResultSet r = null;
    try {
      r = executeQuery(qry);
      r.next();
      return r.getInt(1);
    }
    finally {
      if (r != null) {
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
    StringBuilder fieldList = new StringBuilder(fields.size() * 50);
    if (keyColumn != null) {
      fieldList.append(keyColumn).append(", ");
    }
    for (String fieldName : fields) {
      fieldList.append(quoteName(fieldName)).append(", ");
    }
    if (fieldList.length() > 0) {
      return fieldList.substring(0, fieldList.length() - 2);
    }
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
    return formName;
  }


  protected String buildColumnList (String... cols) {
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
    int baseType = fld.getPosition();
    return (baseType == Types.CHAR ||
            baseType == -15/*Types.NCHAR*/ ||
            baseType == -9/*Types.NVARCHAR*/ ||
            baseType == Types.VARCHAR);
  }


  // ==============- Constants -==============-


  public static final String SELECT_TEMPLATE = "SELECT %s FROM %s WHERE %s %s";
  public static final String SELECT_FIRST_TEMPLATE = "SELECT FIRST %s FROM %s WHERE %s";


  public static final String NULL_LITERAL = "NULL";
  public static final String TRUE_CONDITION = "1=1";
  public static final String FALSE_CONDITION = "1=0";
  public static final String COUNT_ALL = "Count(*)";

  // ==============- Protected Fields -==============-

  protected Connection connection = null;


}
