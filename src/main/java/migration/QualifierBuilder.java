package migration;

import app.form.FieldDef;
import app.form.FormCache;
import formula.Arithmetic;
import formula.Expression.DataType2;
import formula.Keyword;
import formula.Value2;
import mapping.ProjectVariables;

import java.util.Map;

/**
 * The filter builder of SQL Server: SqlFilterBuilder's filters in Transact-SQL. Date and time literals, the current
 * time, the modulo operator and date arithmetic are written the SQL Server way; everything else is common SQL.
 */
public class QualifierBuilder extends SqlFilterBuilder {

    /**
     * Returns one shared instance, created on the first call and reused after that.
     */
    public static FilterBuilder newFilterBuilder() {
        if (tsqlInstance == null)
            tsqlInstance = new QualifierBuilder();
        return tsqlInstance;
    }

    @Override
    protected void appendValue(StringBuilder dbqueryFilter, Value2 expressionValue, DataType2 targetAssignmentDataType) throws Exception {
        // A TIMESTAMP value is parsed and then formatted with the same DATE_TIME_FORMAT, so the
        // literal always has that format's pattern before formatLiteral turns its space into 'T'.
        // Text the format cannot parse throws ParseException. A null value goes to the common SQL
        // path.
        if (expressionValue != null && targetAssignmentDataType == DataType2.TIMESTAMP) {
            String d1 = AbstractMigrationServer.DATE_TIME_FORMAT.format(AbstractMigrationServer.DATE_TIME_FORMAT.parse(expressionValue.getStringValue()));
            dbqueryFilter.append(formatLiteral(d1, DataType2.TIMESTAMP));
        } else {
            super.appendValue(dbqueryFilter, expressionValue, targetAssignmentDataType);
        }
    }

    @Override
    protected void appendKeyword(AbstractMigrationServer server, StringBuilder dbqueryFilter, Keyword keyword) throws Exception {
        if (keyword.getName2() == Keyword.KeywordName.TIMESTAMP) {
            // The current-time keyword becomes SQL Server's GETDATE(); every other keyword is
            // written the common way.
            dbqueryFilter.append("GETDATE()");
        } else {
            super.appendKeyword(server, dbqueryFilter, keyword);
        }
    }

    @Override
    protected void appendArithmetic(StringBuilder dbqQueryFilter, FormCache fieldCache, FormCache variableCache, String searchFormName,
            String currentFormName, Map<String, FieldDef> currentFields, Map<String, ProjectVariables.Variable> tempVariables,
            Arithmetic arith, Map<MigrationServer.EvaluatedValue, String> variableValues, DataType2 targetDataType) throws Exception {
        // Only MOD is rewritten, because Transact-SQL writes modulo as '%'. Both operands keep the
        // target type of the whole expression.
        if (!arith.getOperator().equals(Arithmetic.Operator.MOD)) {
            super.appendArithmetic(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                    arith, variableValues, targetDataType);
            return;
        }
        appendExpression(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                arith.getLeft(), "", variableValues, targetDataType);
        dbqQueryFilter.append("%");
        appendExpression(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                arith.getRight(), "", variableValues, targetDataType);
    }

    /**
     * Adds or subtracts seconds: DATEADD(second, n, timestamp).
     */
    @Override
    protected void appendTimestampArithmetic(StringBuilder dbqQueryFilter, FormCache fieldCache, FormCache variableCache,
            String searchFormName, String currentFormName, Map<String, FieldDef> currentFields, Map<String, ProjectVariables.Variable> tempVariables,
            Arithmetic arith, Map<MigrationServer.EvaluatedValue, String> variableValues, DataType2 targetDataType) throws Exception {
        appendDateAdd("second", dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                arith, variableValues, "Timestamp Arithmatic only supports the '+ and -' (Add/Subtract Seconds) operators\n[%s]");
    }

    /**
     * Adds or subtracts days: DATEADD(day, n, date).
     */
    @Override
    protected void appendDateArithmetic(StringBuilder dbqQueryFilter, FormCache fieldCache, FormCache variableCache, String searchFormName,
            String currentFormName, Map<String, FieldDef> currentFields, Map<String, ProjectVariables.Variable> tempVariables,
            Arithmetic arith, Map<MigrationServer.EvaluatedValue, String> variableValues, DataType2 targetDataType) throws Exception {
        appendDateAdd("day", dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                arith, variableValues, "Date Arithmatic only supports the '+ and -' (Add/Subtract Days) operators\n[%s]");
    }

    private void appendDateAdd(String datePart, StringBuilder dbqQueryFilter, FormCache fieldCache, FormCache variableCache, String searchFormName,
            String currentFormName, Map<String, FieldDef> currentFields, Map<String, ProjectVariables.Variable> tempVariables,
            Arithmetic arith, Map<MigrationServer.EvaluatedValue, String> variableValues, String error) throws Exception {
        // DATEADD takes the count first and the base value last, so the right operand is written
        // before the left. For example "ts - n" becomes DATEADD(second, -(n), ts). The parentheses
        // make the minus negate a compound right side as a whole. Any operator other than + and -
        // throws the given message, filled in with the arithmetic's text.
        switch (arith.getOperator()) {
            case PLUS:
                dbqQueryFilter.append("DATEADD(").append(datePart).append(", (");
                break;
            case MINUS:
                dbqQueryFilter.append("DATEADD(").append(datePart).append(", -(");
                break;
            default:
                throw new Exception(String.format(error, arith.toString()));
        }
        // The count is written as INTEGER and the base value as TIMESTAMP, whatever type the
        // enclosing filter expects.
        appendExpression(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                arith.getRight(), "", variableValues, DataType2.INTEGER);
        dbqQueryFilter.append("), ");
        appendExpression(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                arith.getLeft(), "", variableValues, DataType2.TIMESTAMP);
        dbqQueryFilter.append(")");
    }

    /**
     * Dates and timestamps are cast from ISO 8601 text, which SQL Server reads the same whatever its date format.
     */
    @Override
    protected String formatLiteral(String val, DataType2 dType) {
        if (val != null && dType == DataType2.DATE) {
            // Single quotes are doubled so the value cannot end the string literal early.
            return String.format("CAST('%s' AS date)", val.replace("'", "''"));
        } else if (val != null && dType == DataType2.TIMESTAMP) {
            // The text is trimmed and its space becomes 'T': "yyyy-MM-dd HH:mm:ss" is written as
            // "yyyy-MM-ddTHH:mm:ss", the ISO 8601 form.
            return String.format("CAST('%s' AS datetime2)", val.trim().replace(' ', 'T').replace("'", "''"));
        }
        return super.formatLiteral(val, dType);
    }

    /**
     * Null until newFilterBuilder first runs.
     */
    private static FilterBuilder tsqlInstance = null;
}
