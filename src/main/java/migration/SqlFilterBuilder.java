/*
 * Turns parsed qualification expressions into Oracle SQL WHERE-clause text for migration source
 * queries. buildFilter parses and binds the qualification string. buildFilterExpression then walks
 * the condition through the builder that builderFor picks, and renderFilter produces the final
 * text. The overridden append hooks and formatLiteral emit Oracle syntax for fields, literals,
 * keywords and arithmetic, and resolveDataType decides which operand types may be compared. The
 * static helpers convert Oracle interval values to seconds or months, list the JDBC types usable
 * as current-entry variables, and AND a length- and count-limited OR list of inclusion values onto
 * an existing filter.
 */
package migration;

import app.form.FieldDef;
import app.form.FormCache;
import diagnostics.Identifiable;
import diagnostics.Logger;
import formula.Arithmetic;
import formula.Expression.DataType2;
import formula.FieldReference;
import formula.Fragment;
import formula.Keyword;
import formula.Qualifier;
import formula.Relational;
import formula.Value2;
import mapping.ProjectVariables;
import mapping.VariableProperty;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * Oracle flavour of FilterBuilder; the inherited expression walker calls the protected overrides
 * below to write each piece of SQL.
 */
public class SqlFilterBuilder extends FilterBuilder {

    /**
     * Lazily creates one SqlFilterBuilder and keeps it in the static instance field, so later
     * calls return that same object.
     */
    public static FilterBuilder getInstance() {
        if (instance == null)
            instance = new SqlFilterBuilder();
        return instance;
    }

    /**
     * The builder of the cache's server: SQL Server's writes Transact-SQL, Oracle's the syntax of this class.
     */
    private static FilterBuilder builderFor(FormCache cache) {
        // The choice rests on the runtime type of the cache's connection; any connection that is
        // not a JdbcServer falls back to the shared instance.
        return (cache.getConnection() instanceof JdbcServer) ? ((JdbcServer) cache.getConnection()).getSourceQueries() : getInstance();
    }

    /**
     * Parses the qualification string and builds the Oracle WHERE clause for the given form.
     */
    public static MigrationServer.QueryContext buildFilter(FormCache cache,  Map<String, VariableProperty> variableValues, String formName, String strQual) throws Exception {
        Qualifier qual = new Qualifier(Fragment.Purpose.SOURCE_FILTER, strQual);
        // Values must be bound before the expression is built, because buildFilterExpression
        // records the evaluated values in the context's variableMap.
        qual.bindValues(variableValues);
        MigrationServer.QueryContext dbQualObject = buildFilterExpression(cache, cache, formName, null, null, null, qual);
        // The clause is rendered by the server-specific builder, not necessarily this class, and
        // the result replaces the input string.
        strQual = builderFor(cache).renderFilter(dbQualObject, variableValues);
        // The isEnabled check avoids building the log message when detail logging is off.
        if (cache.getConnection().getLog().isEnabled())
            cache.getConnection().getLog().log(Logger.LogLevel.DETAIL, "Create Oracle Query Filter: %s", dbQualObject.serverQualifier.toString());
        // The returned context keeps the qualifier and variable map from the built expression but
        // carries the rendered text as its filter.
        return new MigrationServer.QueryContext(cache.getConnection(), dbQualObject.qualifier, strQual, dbQualObject.variableMap);
    }

    /**
     * Builds a full WHERE clause from the expressions and statements in the Qualifier. Value objects returned by this
     * function will be the Oracle WHERE clause.
     */
    public static MigrationServer.QueryContext buildFilterExpression(FormCache fieldCache, FormCache variableCache, String searchFormName,
                                                  String currentFormName, Map<String, FieldDef> currentFields, Map<String, ProjectVariables.Variable> tempVariables, Qualifier qual) throws Exception {
        Map<MigrationServer.EvaluatedValue, String> variableValues = new HashMap<>();
        // A null or incomplete qualifier yields "1=1", a condition true for every row, with an
        // empty value map, so callers still get a usable WHERE clause.
        if (qual == null || !qual.isComplete())
            return new MigrationServer.QueryContext(fieldCache.getConnection(), qual, "1=1", variableValues);

        StringBuilder queryFilter = new StringBuilder();

        // Logical nodes go to appendLogical and relational nodes have their Relational payload
        // unwrapped; for any other kind the builder stays empty and the returned filter text is
        // "".
        switch (qual.getCondition().getKind()) {
            case AND:
            case OR:
            case NOT:
                //noinspection ConstantConditions
                builderFor(fieldCache).appendLogical(queryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields,
                        tempVariables, qual.getCondition(), variableValues);
                break;
            case RELOP:
                //noinspection ConstantConditions
                builderFor(fieldCache).appendRelational(queryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields,
                        tempVariables, (Relational) qual.getCondition().getPayload(), variableValues);
                break;
            default:
                break;
        }
        return new MigrationServer.QueryContext(fieldCache.getConnection(), qual, queryFilter.toString(), variableValues);
    }


    /**
     * Gathers Current-Entry variables for the input expression.
     */
    public static ProjectVariables collectVariables(Identifiable logSource, Map<String, FieldDef> currentFields, Qualifier qual) throws Exception {
        Map<String, formula.Variable> varMap = qual.getVariableMap();
        // The whole call fails before any variable is examined if the qualifier cannot use
        // current-field values.
        if (!qual.supportsCurrentFields()) {
            throw new Exception("Qualification does not support Current Field values.");
        }
        ProjectVariables vList = new ProjectVariables(logSource);
        for (Map.Entry<String, formula.Variable> e : varMap.entrySet()) {
            // Variables whose getName2() returns true are skipped and are never looked up in
            // currentFields.
            if (e.getValue().getName2())
                continue;
            FieldDef field = currentFields.get(e.getKey());
            // A variable naming a field absent from currentFields aborts the whole collection
            // rather than being skipped.
            if (field == null)
                throw new Exception(String.format("Current Entry Field #%s# was not found ", e.getKey()));
            // The field's getPosition() value is matched against java.sql.Types codes; for example
            // Types.VARCHAR maps to STRING and Types.NUMERIC to DECIMAL. Any code not listed
            // throws, so one unsupported field fails the whole call.
            switch (field.getPosition()) {
                case Types.CHAR:
                case -15/*Types.NCHAR*/:
                case -9/*Types.NVARCHAR*/:
                case Types.VARCHAR:
                case Types.CLOB:
                case 2011/*Types.NCLOB*/:
                    vList.addVariable(e.getKey(), DataType2.STRING);
                    break;
                case Types.NUMERIC:
                    vList.addVariable(e.getKey(), DataType2.DECIMAL);
                    break;
                case Types.DATE:
                    vList.addVariable(e.getKey(), DataType2.DATE);
                    break;
                case Types.TIMESTAMP:
                case -101/*Oracle TIMESTAMP WITH TIME ZONE*/:
                case -102/*Oracle TIMESTAMP WITH LOCAL TIME ZONE*/:
                    vList.addVariable(e.getKey(), DataType2.TIMESTAMP);
                    break;
                case Types.INTEGER:
                    vList.addVariable(e.getKey(), DataType2.INTEGER);
                    break;
                default:
                    throw new Exception(String.format("Current Entry Value [%s] Data Type not Supported.", e.getKey()));
            }
        }
        return vList;
    }

    @Override
    protected void appendField(StringBuilder dbqueryFilter, FormCache cache, String searchFormName, FieldReference expressionField,
            DataType2 targetDataType) throws Exception {
        // The field is resolved in the search form by the expression's name, and the FieldDef's
        // own name is written unquoted as the column reference.
        FieldDef field = cache.getField(searchFormName, expressionField.getName2());
        if (field == null)
            throw new Exception(String.format("Field [%s] not found.", expressionField.getName2()));
        dbqueryFilter.append(field.getName());
    }

    /**
     * Adds a Datatype-appropriate string representation of the Value to the query filter.
     *
     * @param dbqueryFilter            the query filter being built
     * @param targetAssignmentDataType desired data type for the value
     */
    @Override
    protected void appendValue(StringBuilder dbqueryFilter, Value2 expressionValue, DataType2 targetAssignmentDataType) throws Exception {
        // A null value always writes NULL whatever the target type. A STRING has single quotes
        // doubled, so it's becomes 'it''s'. DATE and other types not listed reach the default
        // branch and throw.
        if (expressionValue != null) {
            switch (targetAssignmentDataType) {
                case NULL:
                    dbqueryFilter.append("NULL");
                    break;
                case STRING:
                    dbqueryFilter.append("'").append(escapeQuotes(expressionValue.getStringValue())).append("'");
                    break;
                case DECIMAL:
                    dbqueryFilter.append(expressionValue.getDoubleValue());
                    break;
                case INTEGER:
                    dbqueryFilter.append(expressionValue.getIntegerValue());
                    break;
                case TIMESTAMP:
                    // The timestamp text is parsed and reformatted through DATE_TIME_FORMAT;
                    // TO_TIMESTAMP accepts the result only if that format yields year-month-day
                    // hours:minutes:seconds to match the mask.
                    Date d1 = AbstractMigrationServer.DATE_TIME_FORMAT.parse(expressionValue.getStringValue());
                    dbqueryFilter.append("TO_TIMESTAMP('").append(AbstractMigrationServer.DATE_TIME_FORMAT.format(d1))
                            .append("','yyyy-mm-dd HH24:MI:SS')");
                    break;
                default:
                    throw new Exception(String.format("Data Type of Value [%s] not supported. [%s]",
                            expressionValue.getNameArray(), expressionValue.getDataType()));

            }
        } else {
            dbqueryFilter.append("NULL");
        }
    }

    @Override
    protected void appendKeyword(AbstractMigrationServer server, StringBuilder dbqueryFilter, Keyword keyword) throws Exception {
        // TIMESTAMP becomes the server clock via SYSDATE and USER becomes the connected user name
        // as a quoted literal; every other keyword throws.
        switch (keyword.getName2()) {
            case NULL:
                dbqueryFilter.append("NULL");
                break;
            case TIMESTAMP:
                dbqueryFilter.append("SYSDATE");
                break;
            case USER:
                dbqueryFilter.append("'").append(escapeQuotes(server.getUserName())).append("'");
                break;
            default:
                throw new Exception(String.format("Keyword '%s' not supported", keyword.getName2().name()));
        }
    }

    @Override
    protected DataType2 resolveDataType(DataType2 lhsDataType, DataType2 rhsDataType, Relational.Operator op) throws Exception {
        // NULL on either side wins over every other rule, so a comparison with NULL never fails
        // here.
        if (lhsDataType == DataType2.NULL || rhsDataType == DataType2.NULL)
            return DataType2.NULL;

        // Identical types pass straight through, so CLOB compared with CLOB returns CLOB before
        // the LIKE-only rule below is reached.
        if (lhsDataType == rhsDataType)
            return lhsDataType;

        // Check the compatible type lists. If found, return what all items translate to.
        DataType2 dt = resolveNumeric(lhsDataType, rhsDataType);
        if (dt != null) return dt;

        dt = resolveTemporal(lhsDataType, rhsDataType);
        if (dt != null) return dt;

        // A CLOB paired with a STRING is allowed only under LIKE and is then treated as STRING;
        // for example CLOB = STRING with any other operator throws.
        if ((lhsDataType == DataType2.CLOB || rhsDataType == DataType2.CLOB) && (lhsDataType == DataType2.STRING || rhsDataType == DataType2.STRING)) {
            if (op != Relational.Operator.LIKE) throw new Exception(String.format(
                    "only the 'LIKE' operator can be used to compare a CLOB value",
                    lhsDataType, rhsDataType));
            return DataType2.STRING;
        }

        throw new Exception(String.format("Data Types %s and %s cannot be compared in a relational operation",
                lhsDataType, rhsDataType));
    }

    @Override
    protected void appendConcat(StringBuilder dbqQueryFilter, FormCache fieldCache, FormCache variableCache, String searchFormName,
            String currentFormName, Map<String, FieldDef> currentFields, Map<String, ProjectVariables.Variable> tempVariables, Arithmetic arith,
            Map<MigrationServer.EvaluatedValue, String> variableValues, DataType2 targetDataType) throws Exception {
        // Only PLUS is accepted, and both operands are rendered as STRING, so a + b becomes
        // CONCAT(a,b) and a + b + c nests as CONCAT(CONCAT(a,b),c) when the left operand is itself
        // a concatenation.
        if (!arith.getOperator().equals(Arithmetic.Operator.PLUS))
            throw new Exception(String.format("String Arithmatic only supports the '+' (Concatenate) operator\n" +
                    "[%s]", arith.toString()));
        dbqQueryFilter.append("CONCAT(");
        appendExpression(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                arith.getLeft(), "", variableValues, DataType2.STRING);
        dbqQueryFilter.append(",");
        appendExpression(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                arith.getRight(), "", variableValues, DataType2.STRING);
        dbqQueryFilter.append(")");
    }

    @Override
    protected void appendArithmetic(StringBuilder dbqQueryFilter, FormCache fieldCache, FormCache variableCache, String searchFormName,
            String currentFormName, Map<String, FieldDef> currentFields, Map<String, ProjectVariables.Variable> tempVariables,
            Arithmetic arith, Map<MigrationServer.EvaluatedValue, String> variableValues, DataType2 targetDataType) throws Exception {
        // MOD has no infix operator in Oracle, so it is written as MOD(left,right); the other
        // operators are written infix between the operands with no parentheses added here.
        if (arith.getOperator().equals(Arithmetic.Operator.MOD)) {
            dbqQueryFilter.append("MOD(");
            appendExpression(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                    arith.getLeft(), "", variableValues, targetDataType);
            dbqQueryFilter.append(",");
            appendExpression(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                    arith.getRight(), "", variableValues, targetDataType);
            dbqQueryFilter.append(")");
            return;
        }
        appendExpression(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                arith.getLeft(), "", variableValues, targetDataType);
        switch (arith.getOperator()) {
            case PLUS:
                dbqQueryFilter.append("+");
                break;
            case MINUS:
                dbqQueryFilter.append("-");
                break;
            case DIVIDE:
                dbqQueryFilter.append("/");
                break;
            case MULTIPLY:
                dbqQueryFilter.append("*");
                break;
        }
        appendExpression(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                arith.getRight(), "", variableValues, targetDataType);
    }

    @Override
    protected void appendTimestampArithmetic(StringBuilder dbqQueryFilter, FormCache fieldCache, FormCache variableCache,
            String searchFormName, String currentFormName, Map<String, FieldDef> currentFields, Map<String, ProjectVariables.Variable> tempVariables,
            Arithmetic arith, Map<MigrationServer.EvaluatedValue, String> variableValues, DataType2 targetDataType) throws Exception {

        // The left operand is forced to TIMESTAMP and the right to INTEGER seconds. Oracle date
        // arithmetic counts in days, so the seconds are divided by 86400; for example ts + 3600
        // becomes ts+(3600/86400), one twenty-fourth of a day.
        appendExpression(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                arith.getLeft(), "", variableValues, DataType2.TIMESTAMP);
        switch (arith.getOperator()) {
            case PLUS:
                dbqQueryFilter.append("+(");
                break;
            case MINUS:
                dbqQueryFilter.append("-(");
                break;
            default:
                throw new Exception(String.format("Timestamp Arithmatic only supports the '+ and -' (Add/Subtract Seconds) operators\n" +
                        "[%s]", arith.toString()));
        }
        appendExpression(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                arith.getRight(), "", variableValues, DataType2.INTEGER);
        // seconds are converted to a fraction of a day
        dbqQueryFilter.append("/86400)");
    }

    @Override
    protected void appendDateArithmetic(StringBuilder dbqQueryFilter, FormCache fieldCache, FormCache variableCache, String searchFormName,
            String currentFormName, Map<String, FieldDef> currentFields, Map<String, ProjectVariables.Variable> tempVariables,
            Arithmetic arith, Map<MigrationServer.EvaluatedValue, String> variableValues, DataType2 targetDataType) throws Exception {
        // The right operand is an INTEGER day count added or subtracted directly, since Oracle
        // date arithmetic is already in days; only PLUS and MINUS are accepted.
        appendExpression(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                arith.getLeft(), "", variableValues, DataType2.TIMESTAMP);
        switch (arith.getOperator()) {
            case PLUS:
                dbqQueryFilter.append("+");
                break;
            case MINUS:
                dbqQueryFilter.append("-");
                break;
            default:
                throw new Exception(String.format("Date Arithmatic only supports the '+ and -' (Add/Subtract Days) operators\n" +
                        "[%s]", arith.toString()));
        }
        appendExpression(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                arith.getRight(), "", variableValues, DataType2.INTEGER);
    }

    /**
     * Returns the passed value, adjusted for Oracle syntax. Oracle string and timestamp literals need to be
     * enclosed or cast, depending on usage.
     */
    @Override
    protected String formatLiteral(String val, DataType2 dType) {
        // A null value or a NULL type both give NULL. DATE and TIMESTAMP are wrapped in
        // TO_TIMESTAMP with a date-only or full mask, STRING is quoted with doubled quotes, and
        // every other type, such as numbers, is returned as given.
        if ((val == null) || (dType == DataType2.NULL)) {
            return "NULL";
        }
        switch (dType) {
            case DATE:
                return String.format("TO_TIMESTAMP('%s','YYYY-MM-DD')", escapeQuotes(val));
            case TIMESTAMP:
                return String.format("TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS')", escapeQuotes(val));
            case STRING:
                return String.format("'%s'", escapeQuotes(val));
            default:
                return val;
        }
    }

    private static String escapeQuotes(String val) {
        // Doubling each single quote is how SQL embeds a quote inside a literal; null passes
        // through unchanged.
        return (val == null) ? null : val.replace("'", "''");
    }

    /**
     * The interval string holds an optional day count followed by a time of form &lt;n&gt;:&lt;n&gt;:&lt;n&gt;.&lt;fraction&gt;,
     * where the number of colon-delimited numbers is between 1 and 3.
     *
     * @return the interval in seconds
     */
    public static long intervalDsToSeconds(INTERVALDS interval) {
        // Worked example: "3 04:05:06.5" gives 3*86400 = 259200, then 4*3600 = 14400 and 5*60 =
        // 300. Adding 6.5 through += narrows the sum back to long, so the result is 273906 and the
        // fraction is dropped.
        long seconds = 0;

        String s = interval.stringValue();
        String[] parts = s.split(" ");
        String dayFraction;
        int negate = 1;
        // More than two space-separated parts returns 0. A negative day count sets negate, so the
        // time parts are subtracted; for example "-1 02:00:00" gives -86400 - 7200 = -93600.
        switch (parts.length) {
            case 1:
                dayFraction = parts[0];
                break;
            case 2:
                seconds += Integer.parseInt(parts[0]) * 3600 * 24;
                if (seconds < 0)
                    negate = -1;
                dayFraction = parts[1];
                break;
            default:
                return 0;
        }
        parts = dayFraction.split(":");
        if (parts.length >= 1)
            seconds += Integer.parseInt(parts[0]) * 3600 * negate;
        if (parts.length >= 2)
            seconds += Integer.parseInt(parts[1]) * 60 * negate;
        if (parts.length >= 3)
            seconds += Double.parseDouble(parts[2]) * negate;
        return seconds;
    }

    /**
     * Only a five-byte encoding is read: the first four bytes form a big-endian value minus
     * 0x80000000 for years, and the fifth byte minus 60 gives months. For example, bytes 80 00 00
     * 01 3F give 1 year and 3 months, so 15; any other length returns 0.
     */
    public static long intervalYmToMonths(INTERVALYM interval) {
        byte[] bytes = interval.toBytes();
        long months = 0;
        if (bytes.length == 5) {
            long years = (((bytes[0] & 0xFFL) << 24) | ((bytes[1] & 0xFFL) << 16) | ((bytes[2] & 0xFFL) << 8) | (bytes[3] & 0xFFL)) - 0x80000000L;
            months += years * 12;
            months += (bytes[4] & 0xFF) - 60;
        }
        return months;
    }

    /**
     * Restricts the base query to the values supplied by the inclusion.
     */
    public static Object buildInclusionFilter(JdbcServer sourceServer, MigrationServer.QueryContext baseQuery, MigrationServer.ValueSetCursor inclusion, String serverValueFieldName, boolean includeNULLCause) throws Exception {
        // A null inclusion leaves the base filter unchanged. An empty inclusion with no NULL
        // clause returns null instead of a filter.
        if (inclusion == null)
            return baseQuery.serverQualifier;
        if (!inclusion.hasMore() && !includeNULLCause)
            return null;

        // The base qualifier is cast to String here, so this method needs the server qualifier to
        // be text.
        String baseQual = (String) baseQuery.serverQualifier;
        StringBuilder inclusionQual = new StringBuilder(1000);
        // The total length is budgeted at 3000 characters minus the base filter. For example, a
        // 2900-character base leaves 100 characters for the OR list.
        int remainingQueryLength = 3000 - baseQuery.serverQualifier.toString().length();
        int clauseCount = 0;
        if (includeNULLCause) {
            inclusionQual.append(serverValueFieldName).append(" IS NULL ");
            clauseCount++;
        }
        // The budget and the 50-clause cap are checked before each value, so the last value added
        // may exceed the length budget. The optional NULL clause counts toward the 50, and values
        // past either limit are not read from the cursor here.
        while ((remainingQueryLength > 0) && (clauseCount < 50) && inclusion.hasMore()) {
            clauseCount++;
            Object val = inclusion.nextValue().value;
            if (inclusionQual.length() > 0) {
                inclusionQual.append(" OR ");
            }
            inclusionQual.append(serverValueFieldName);
            // String values are quoted with doubled quotes. BigDecimal uses toPlainString so no
            // exponent notation reaches the SQL, and other Numbers use their toString.
            if (val instanceof String) {
                inclusionQual.append("='").append(val.toString().replace("'", "''")).append("'");
            }
            else if (val instanceof BigDecimal) {
                inclusionQual.append("=").append(((BigDecimal) val).toPlainString()).append(" ");
            }
            else if (val instanceof Number) {
                inclusionQual.append("=").append(val).append(" ");
            }
            else if (val == null) {
                inclusionQual.append(" IS NULL");
            }
            else if (val instanceof TIMESTAMP) {
                inclusionQual.append("=").append(String.format("TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS')", AbstractMigrationServer.DATE_TIME_FORMAT.format(((OracleConnector) sourceServer).toDate((TIMESTAMP) val))));
            }
            else if (val instanceof TIMESTAMPTZ) {
                inclusionQual.append("=").append(String.format("TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS')", AbstractMigrationServer.DATE_TIME_FORMAT.format(((OracleConnector) sourceServer).toDate((TIMESTAMPTZ) val))));
            }
            else if (val instanceof TIMESTAMPLTZ) {
                inclusionQual.append("=").append(String.format("TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS')", AbstractMigrationServer.DATE_TIME_FORMAT.format(((OracleConnector) sourceServer).toDate((TIMESTAMPLTZ) val))));
            }
            else if (val instanceof Timestamp) {
                inclusionQual.append("=").append(sourceServer.getSourceQueries().formatLiteral(AbstractMigrationServer.DATE_TIME_FORMAT.format((Timestamp) val), DataType2.TIMESTAMP));
            }
            else {
                throw new Exception("Data type not supported in inclusion query");
            }
            // The remaining budget is recomputed from the current OR-list length after every
            // appended clause.
            remainingQueryLength = 3000 - baseQuery.serverQualifier.toString().length() - inclusionQual.length();
        }
        // With no base filter, the OR list is returned alone. Otherwise it is parenthesised so its
        // ORs cannot bind to the base condition; for example base A=1 with one value x gives A=1
        // AND (F='x' ).
        if ((baseQual == null) || baseQual.isEmpty()) {
            return inclusionQual.toString();
        }
        else {
            return baseQual + " AND (" + inclusionQual.toString() + ")";
        }
    }

    /**
     * Holds the shared builder that getInstance creates on first use.
     */
    protected static FilterBuilder instance = null;
}
