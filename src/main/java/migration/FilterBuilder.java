/*
 * Turns the condition tree of a lookup qualifier into the text of a SQL WHERE clause. The two
 * static build methods pick the form cache, the current form and its fields, then hand the parsed
 * Qualifier to SqlFilterBuilder.buildFilterExpression. From there appendLogical recurses through
 * AND, OR and NOT into appendRelational, which resolves the operand types. It then writes either a
 * full comparison or a numbered marker, while appendExpression passes each operand kind to the
 * abstract syntax hooks. The variableValues map is shared along the whole walk and numbers the
 * markers, and renderFilter later swaps those markers for per-entry conditions through
 * appendCondition.
 */
package migration;

import app.form.FieldDef;
import app.form.FormCache;
import formula.Arithmetic;
import formula.Expression;
import formula.Expression.DataType2;
import formula.FieldReference;
import formula.Fragment;
import formula.Keyword;
import formula.Qualifier;
import formula.Relational;
import formula.Value2;
import formula.Variable;
import mapping.DataMappingDefinition;
import mapping.ProjectVariables;
import mapping.VariableProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Walks the condition tree of a formula.Qualifier and writes it as the WHERE clause of a database query. The
 * sub class supplies the server's syntax for fields, values, keywords and arithmetic.
 * <p>
 * Values taken from the current entry (lookups) are not known when the query is built: each comparison with such a
 * value is written as a marker, recorded as a {@link JdbcServer.ColumnRef} in the query's variable map, and replaced
 * per entry by {@link #appendCondition(JdbcServer.ColumnRef, String, StringBuilder)}.
 */
public abstract class FilterBuilder {

    /**
     * Markers are numbered by the variable map's size when written, so the first is "{#0#}" and
     * the next "{#1#}". The closing "#}" keeps "{#1#}" from matching inside "{#10#}" when
     * appendCondition searches for it.
     */
    private static final String MARKER_FORMAT = "{#%d#}";

    /**
     * Builds a lookup query of a form mapping, run against the source server or, if isTarget, the target server.
     * The current entry values are those of the mapping's source (or target) form.
     */
    public static MigrationServer.QueryContext build(MigrationServer sourceServer, MigrationServer targetServer, String searchForm,
            DataMappingDefinition dmd, boolean isTarget, String strQual) throws Exception {
        // The cache and the current form come from the same side, so a target lookup takes its
        // current entry fields from the target server's cache.
        FormCache cache = isTarget ? targetServer.getCache() : sourceServer.getCache();
        String currentForm = isTarget ? dmd.getTargetForm() : dmd.getSourceForm();
        // If the current form is not in the cache, currentFields is null and getVariableType gives
        // no type for current entry fields. The comparison then takes the other operand's type, or
        // STRING.
        Map<String, FieldDef> currentFields = cache.hasForm(currentForm) ? cache.getForm(currentForm).getFieldMapByName() : null;
        Qualifier qual = new Qualifier(isTarget ? Fragment.Purpose.TARGET_LOOKUP : Fragment.Purpose.SOURCE_LOOKUP, strQual);
        return SqlFilterBuilder.buildFilterExpression(cache, cache, searchForm, currentForm, currentFields, dmd.getVariableMap(), qual);
    }

    /**
     * Builds a lookup query on a form, whose current entry values are fields of the same form in the variable cache.
     */
    public static MigrationServer.QueryContext build(FormCache fieldCache, FormCache variableCache, String searchForm, boolean isTarget,
            String strQual) throws Exception {
        // The search form is also the current form, and no variable map is passed, so temporary
        // variables resolve to no type here.
        Map<String, FieldDef> currentFields = variableCache.hasForm(searchForm) ? variableCache.getForm(searchForm).getFieldMapByName() : null;
        Qualifier qual = new Qualifier(isTarget ? Fragment.Purpose.TARGET_LOOKUP : Fragment.Purpose.SOURCE_LOOKUP, strQual);
        return SqlFilterBuilder.buildFilterExpression(fieldCache, variableCache, searchForm, searchForm, currentFields, null, qual);
    }

    /**
     * Gives the WHERE clause of a built query, with the markers of the given variables replaced by their values.
     */
    public String renderFilter(MigrationServer.QueryContext query, Map<String, VariableProperty> variableValues) throws Exception {
        // The filter is built in a new StringBuilder from the stored qualifier's text, so the
        // built query itself is not changed and can be rendered again for the next entry.
        StringBuilder filter = new StringBuilder(query.serverQualifier.toString());
        // With no variable map or no values, the clause is returned with its markers still in it.
        if (query.variableMap != null && variableValues != null) {
            for (Map.Entry<MigrationServer.EvaluatedValue, String> e : query.variableMap.entrySet()) {
                // Values are looked up by the name recorded as the map entry's value; a variable
                // with no value leaves its marker in the text.
                VariableProperty value = variableValues.get(e.getValue());
                if (value != null) {
                    // Both places in this class that add to the variable map store a
                    // JdbcServer.ColumnRef as the evaluated value, which this cast relies on.
                    appendCondition((JdbcServer.ColumnRef) e.getKey().value, value.getValue(), filter);
                }
            }
        }
        return filter.toString();
    }

    /**
     * Replaces a condition's marker with the condition for the value: "column op value", or "column IS [NOT] NULL"
     * for a null value. The value is as formatted by JdbcServer.formatValue.
     */
    public void appendCondition(JdbcServer.ColumnRef marker, String value, StringBuilder query) {
        // A value counts as null when it is Java null, the JDBC null literal, or "{Null}" in any
        // letter case.
        boolean isNull = (value == null) || value.equals(JdbcServer.NULL_LITERAL) || value.equalsIgnoreCase("{Null}");
        String condition;
        // A marker without a column stands for a bare operand, written by appendExpression; it is
        // replaced by the literal alone, or by the NULL literal of type DataType2.NULL.
        if (marker.fieldName == null) {
            condition = formatLiteral(isNull ? null : value, isNull ? DataType2.NULL : marker.dataType);
        }
        else if (isNull) {
            // The null operator is "IS NOT" when the comparison was NOT_EQUAL and "IS" otherwise,
            // e.g. "price IS NOT NULL".
            condition = String.format("%s %s NULL", marker.fieldName, marker.nullOperator);
        }
        else {
            condition = String.format("%s %s %s", marker.fieldName, marker.defaultOperator, formatLiteral(value, marker.dataType));
        }
        // Only the first occurrence is replaced, as each marker is written once. If the marker is
        // not found, the query is left unchanged.
        int pos = query.indexOf(marker.marker);
        if (pos >= 0) {
            query.replace(pos, pos + marker.marker.length(), condition);
        }
    }

    /**
     * Appends an AND, OR or NOT condition (or a comparison) and, recursively, its operands.
     */
    public void appendLogical(StringBuilder queryFilter, FormCache fieldCache, FormCache variableCache, String searchFormName,
            String currentFormName, Map<String, FieldDef> currentFields, Map<String, ProjectVariables.Variable> tempVariables,
            Qualifier.Condition condition, Map<MigrationServer.EvaluatedValue, String> variableValues) throws Exception {
        switch (condition.getKind()) {
            case AND:
            case OR:
                // The parentheses keep the tree's grouping in SQL, e.g. a AND (b OR c) is written
                // as "(a AND (b OR c))".
                queryFilter.append("(");
                appendLogical(queryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                        condition.getLeft(), variableValues);
                queryFilter.append(condition.getKind() == Qualifier.Condition.Kind.AND ? " AND " : " OR ");
                appendLogical(queryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                        condition.getRight(), variableValues);
                queryFilter.append(")");
                break;
            case NOT:
                // NOT uses only the left operand of its condition.
                queryFilter.append("NOT (");
                appendLogical(queryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                        condition.getLeft(), variableValues);
                queryFilter.append(")");
                break;
            default:
                // Every other kind is taken to be a comparison, with a Relational as its payload.
                appendRelational(queryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                        (Relational) condition.getPayload(), variableValues);
        }
    }

    /**
     * Appends a comparison. A comparison with a current entry value or a temporary variable becomes a marker.
     */
    public void appendRelational(StringBuilder queryFilter, FormCache fieldCache, FormCache variableCache, String searchFormName,
            String currentFormName, Map<String, FieldDef> currentFields, Map<String, ProjectVariables.Variable> tempVariables,
            Relational relational, Map<MigrationServer.EvaluatedValue, String> variableValues) throws Exception {
        Expression left = relational.getLeft();
        Expression right = relational.getRight();
        Relational.Operator op = relational.getOperator();
        Variable leftVar = getEntryVariable(left);
        Variable rightVar = getEntryVariable(right);

        // The right operand's type is resolved with the left's type passed in, so the left side
        // must be resolved first.
        DataType2 lhsDataType = (leftVar == null) ? left.resolveType(fieldCache, variableCache, searchFormName, null)
                : getVariableType(leftVar, currentFormName, currentFields, tempVariables, variableCache);
        DataType2 rhsDataType = (rightVar == null) ? right.resolveType(fieldCache, variableCache, searchFormName, lhsDataType)
                : getVariableType(rightVar, currentFormName, currentFields, tempVariables, variableCache);
        // A missing type is taken from the other side, and STRING is used if both are missing;
        // e.g. null and INTEGER become INTEGER and INTEGER.
        if (lhsDataType == null) {
            lhsDataType = (rhsDataType == null) ? DataType2.STRING : rhsDataType;
        }
        if (rhsDataType == null) {
            rhsDataType = lhsDataType;
        }
        // The sub class decides the comparison type, and its result is used for both operands and
        // for any marker.
        DataType2 dataType = resolveDataType(lhsDataType, rhsDataType, op);

        // Only when exactly one side is an entry variable does the comparison become a single
        // marker. When both are, the general path below writes each side as its own bare marker.
        if (leftVar != null && rightVar == null || rightVar != null && leftVar == null) {
            // the column side is written now, the value per entry
            Variable var = (leftVar != null) ? leftVar : rightVar;
            StringBuilder column = new StringBuilder();
            // The column side is written into its own builder, so it becomes the marker's column
            // text instead of going into the filter.
            appendExpression(column, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                    (leftVar != null) ? right : left, "", variableValues, dataType);
            // The operator is reversed so the column stays on the left: "$x$ < price" becomes
            // "price > value".
            if (leftVar != null) {
                op = reverse(op);
            }
            // The marker number is taken before the put, so it equals the entry's position in the
            // map, starting at 0.
            String marker = String.format(MARKER_FORMAT, variableValues.size());
            JdbcServer.ColumnRef ref = new JdbcServer.ColumnRef(searchFormName, column.toString(), marker, getSqlOperator(op),
                    (op == Relational.Operator.NOT_EQUAL) ? "IS NOT" : "IS", dataType);
            // The map value is the name renderFilter later uses to look up the entry value for
            // this marker.
            variableValues.put(new MigrationServer.EvaluatedValue(ref, dataType, var.getName2()), var.buildRegistry());
            queryFilter.append(marker);
            return;
        }

        appendExpression(queryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                left, "", variableValues, dataType);
        // For the NULL type, "=" becomes IS and "!=" becomes IS NOT, and any other operator is
        // rejected.
        if (dataType == DataType2.NULL) {
            switch (op) {
                case EQUAL:
                    queryFilter.append(" IS ");
                    break;
                case NOT_EQUAL:
                    queryFilter.append(" IS NOT ");
                    break;
                default:
                    throw new Exception(String.format("Only '=' and '!=' can compare with NULL [%s]", relational));
            }
        }
        else {
            // NOT_EQUAL is written as "<>", while other operators use their own symbol, with a
            // space on each side.
            queryFilter.append(" ").append(getSqlOperator(op)).append(" ");
        }
        appendExpression(queryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                right, "", variableValues, dataType);
    }

    /**
     * Appends an operand of a comparison or of an arithmetic operation, after the prefix.
     */
    public void appendExpression(StringBuilder queryFilter, FormCache fieldCache, FormCache variableCache, String searchFormName,
            String currentFormName, Map<String, FieldDef> currentFields, Map<String, ProjectVariables.Variable> tempVariables,
            Expression operand, String prefix, Map<MigrationServer.EvaluatedValue, String> variableValues, DataType2 targetDataType) throws Exception {
        // The prefix is written before the operand is examined, so it is already in the filter
        // even if the operand is then rejected.
        queryFilter.append(prefix);
        switch (operand.buildRegistry()) {
            case FIELD:
                appendField(queryFilter, fieldCache, searchFormName, operand.getReturnType(), targetDataType);
                break;
            case VALUE:
                appendValue(queryFilter, operand.getName2(), targetDataType);
                break;
            case KEYWORD:
                appendKeyword((AbstractMigrationServer) fieldCache.getConnection(), queryFilter, operand.getParamTypes());
                break;
            case TEMP_VARIABLE:
                Variable var = getVariable(operand);
                // An execution variable is written as a literal at once, while a current entry or
                // temporary variable becomes a bare marker, filled per entry.
                if (getEntryVariable(operand) == null) {
                    // an execution variable, replaced with its value
                    appendValue(queryFilter, var.getParamCount(), targetDataType);
                }
                else {
                    String marker = String.format(MARKER_FORMAT, variableValues.size());
                    // With no column and no operators, appendCondition replaces this marker with
                    // the formatted literal only.
                    JdbcServer.ColumnRef ref = new JdbcServer.ColumnRef(searchFormName, null, marker, null, null, targetDataType);
                    variableValues.put(new MigrationServer.EvaluatedValue(ref, targetDataType, var.getName2()), var.buildRegistry());
                    queryFilter.append(marker);
                }
                break;
            case ARITH:
                Arithmetic arith = operand.getParamCount();
                // The resolved type of the arithmetic picks the syntax: string concatenation,
                // timestamp or time arithmetic, date arithmetic, or plain numeric arithmetic for
                // any other type.
                DataType2 dataType = arith.resolveType(fieldCache, variableCache, searchFormName, targetDataType);
                queryFilter.append("(");
                if (dataType == DataType2.STRING) {
                    appendConcat(queryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                            arith, variableValues, dataType);
                }
                else if (dataType == DataType2.TIMESTAMP || dataType == DataType2.TIME) {
                    appendTimestampArithmetic(queryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields,
                            tempVariables, arith, variableValues, dataType);
                }
                else if (dataType == DataType2.DATE) {
                    appendDateArithmetic(queryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields,
                            tempVariables, arith, variableValues, dataType);
                }
                else {
                    appendArithmetic(queryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                            arith, variableValues, dataType);
                }
                queryFilter.append(")");
                break;
            default:
                // Any other operand kind, such as a function call, ends the build with an
                // exception.
                throw new Exception(String.format("Functions are not supported in database queries [%s]", operand));
        }
    }

    /**
     * @return the type both numeric types compare as, or null if one is not numeric
     */
    public DataType2 resolveNumeric(DataType2 lhsDataType, DataType2 rhsDataType) {
        // INTEGER, DECIMAL and CURRENCY count as numeric; INTEGER is kept only when both sides are
        // INTEGER, so INTEGER with CURRENCY gives DECIMAL.
        if (!isNumeric(lhsDataType) || !isNumeric(rhsDataType)) {
            return null;
        }
        return (lhsDataType == DataType2.INTEGER && rhsDataType == DataType2.INTEGER) ? DataType2.INTEGER : DataType2.DECIMAL;
    }

    /**
     * @return the type a date, time or timestamp compares as with another one, or with a string literal; null if
     * the types are not comparable as dates
     */
    public DataType2 resolveTemporal(DataType2 lhsDataType, DataType2 rhsDataType) {
        boolean lhsTemporal = isTemporal(lhsDataType);
        boolean rhsTemporal = isTemporal(rhsDataType);
        // The same temporal types keep their type. DATE with TIMESTAMP gives TIMESTAMP, and TIME
        // with a different temporal type gives null.
        if (lhsTemporal && rhsTemporal) {
            if (lhsDataType == rhsDataType) {
                return lhsDataType;
            }
            return (lhsDataType == DataType2.TIME || rhsDataType == DataType2.TIME) ? null : DataType2.TIMESTAMP;
        }
        // A string compared with a temporal type takes that temporal type, e.g. STRING against
        // DATE gives DATE.
        if (lhsTemporal && rhsDataType == DataType2.STRING) {
            return lhsDataType;
        }
        if (rhsTemporal && lhsDataType == DataType2.STRING) {
            return rhsDataType;
        }
        return null;
    }

    private static boolean isNumeric(DataType2 dataType) {
        return dataType == DataType2.INTEGER || dataType == DataType2.DECIMAL || dataType == DataType2.CURRENCY;
    }

    private static boolean isTemporal(DataType2 dataType) {
        return dataType == DataType2.DATE || dataType == DataType2.TIME || dataType == DataType2.TIMESTAMP;
    }

    private static String getSqlOperator(Relational.Operator op) {
        return (op == Relational.Operator.NOT_EQUAL) ? "<>" : op.getSymbol();
    }

    /**
     * the operator with its operands swapped: a &lt; b is b &gt; a
     */
    private static Relational.Operator reverse(Relational.Operator op) {
        // LIKE cannot be reversed, so a LIKE whose entry variable is on the left side ends with
        // this exception.
        if (op == Relational.Operator.LIKE) {
            throw new IllegalArgumentException("The pattern of LIKE must be on the right hand side");
        }
        return op.reverse();
    }

    /**
     * The variables of the operand are bound into a new map and the first one is returned. An
     * operand that binds none makes next() throw NoSuchElementException.
     */
    private static Variable getVariable(Expression operand) throws Exception {
        Map<String, Variable> vars = new HashMap<>();
        operand.bindVariables(vars);
        return vars.values().iterator().next();
    }

    /**
     * @return the variable if the operand is a current entry value or a temporary variable, otherwise null
     */
    private static Variable getEntryVariable(Expression operand) throws Exception {
        if (operand.buildRegistry() != Expression.AssignmentType.TEMP_VARIABLE) {
            return null;
        }
        Variable var = getVariable(operand);
        // The operand is an entry variable when any one of the three flags is true; otherwise it
        // is treated as an execution variable.
        return (var.getName2() || var.getReturnType() || var.getParamTypes()) ? var : null;
    }

    private static DataType2 getVariableType(Variable var, String currentFormName, Map<String, FieldDef> currentFields,
            Map<String, ProjectVariables.Variable> tempVariables, FormCache variableCache) throws Exception {
        // A variable of this kind takes its type from the temporary variables, looked up by
        // buildRegistry(), and has no type when none is found.
        if (var.getName2()) {
            ProjectVariables.Variable temp = (tempVariables == null) ? null : tempVariables.get(var.buildRegistry());
            return (temp == null) ? null : temp.getType();
        }
        // A current entry field must exist on the current form, or the build fails. Without
        // current fields, no type is given.
        if (currentFields != null) {
            FieldDef field = currentFields.get(var.buildRegistry());
            if (field == null) {
                throw new Exception(String.format("Current Entry Field #%s# was not found ", var.buildRegistry()));
            }
            // The type of the current field is resolved by the connection of the variable cache,
            // not the field cache.
            return variableCache.getConnection().getDataType(currentFormName, field);
        }
        return null;
    }

    // ==============- Server syntax -==============-

    protected abstract void appendField(StringBuilder queryFilter, FormCache cache, String searchFormName, FieldReference expressionField,
            DataType2 targetDataType) throws Exception;

    /**
     * Writes a literal operand, formatted for the comparison's resolved type.
     */
    protected abstract void appendValue(StringBuilder queryFilter, Value2 expressionValue, DataType2 targetDataType) throws Exception;

    /**
     * Receives the field cache's connection, cast to AbstractMigrationServer.
     */
    protected abstract void appendKeyword(AbstractMigrationServer server, StringBuilder queryFilter, Keyword keyword) throws Exception;

    /**
     * The result becomes the type of both operands and of any marker. Returning DataType2.NULL
     * makes appendRelational write IS or IS NOT.
     */
    protected abstract DataType2 resolveDataType(DataType2 lhsDataType, DataType2 rhsDataType, Relational.Operator op) throws Exception;

    /**
     * Used when an arithmetic operand resolves to STRING; the caller has already written the
     * opening parenthesis and writes the closing one.
     */
    protected abstract void appendConcat(StringBuilder queryFilter, FormCache fieldCache, FormCache variableCache, String searchFormName,
            String currentFormName, Map<String, FieldDef> currentFields, Map<String, ProjectVariables.Variable> tempVariables, Arithmetic arith,
            Map<MigrationServer.EvaluatedValue, String> variableValues, DataType2 targetDataType) throws Exception;

    /**
     * Used for arithmetic of any type other than string, date, time or timestamp, inside the
     * caller's parentheses.
     */
    protected abstract void appendArithmetic(StringBuilder queryFilter, FormCache fieldCache, FormCache variableCache, String searchFormName,
            String currentFormName, Map<String, FieldDef> currentFields, Map<String, ProjectVariables.Variable> tempVariables, Arithmetic arith,
            Map<MigrationServer.EvaluatedValue, String> variableValues, DataType2 targetDataType) throws Exception;

    /**
     * Used for arithmetic that resolves to TIMESTAMP or TIME.
     */
    protected abstract void appendTimestampArithmetic(StringBuilder queryFilter, FormCache fieldCache, FormCache variableCache,
            String searchFormName, String currentFormName, Map<String, FieldDef> currentFields, Map<String, ProjectVariables.Variable> tempVariables,
            Arithmetic arith, Map<MigrationServer.EvaluatedValue, String> variableValues, DataType2 targetDataType) throws Exception;

    /**
     * Used for arithmetic that resolves to DATE.
     */
    protected abstract void appendDateArithmetic(StringBuilder queryFilter, FormCache fieldCache, FormCache variableCache, String searchFormName,
            String currentFormName, Map<String, FieldDef> currentFields, Map<String, ProjectVariables.Variable> tempVariables, Arithmetic arith,
            Map<MigrationServer.EvaluatedValue, String> variableValues, DataType2 targetDataType) throws Exception;

    /**
     * @return the value as a literal of the server's SQL, or NULL
     */
    protected abstract String formatLiteral(String val, DataType2 dType);
}
