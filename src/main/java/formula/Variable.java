package formula;

import migration.MigrationServer;

import app.form.FormCache;
import formula.Expression.DataType2;
import mapping.VariableProperty;
import records.Record;

import java.util.Map;
import java.util.Set;

/**
 * evaluates an embedded (compiled) variable
 */
public class Variable extends Fragment implements Operand2.NamedOperand, ServerEvaluable {

    /**
     * the scope of a variable
     */
    public enum VariableScope {
        /** the variable is replaced with a value before execution */
        EXEC_VARIABLE,
        /** the variable belongs to the source server */
        CURRENT_SOURCE,
        /** the variable belongs to the target server */
        CURRENT_TARGET,
        /** the variable is a temporary, processing only variable */
        TEMP_VARIABLE
    }

    /**
     * temporary variable prefix
     */
    public static String tempPrefix ="!";

    /**
     * temporary variable prefix character
     */
    public static char tempPrefixChar ='!';

    /**
     * the name of the variable, or a reference to another element
     */
    private String name;

    /**
     * the assigned value
     */
    private Value2 value;

    /**
     * the scope of the variable value
     */
    private final VariableScope scope;

    /**
     * true if the variable has been resolved
     */
    private boolean resolved;


    /**
     * constructor - creates a new instance
     * @param parent the parent fragment
     * @throws Exception if there were syntax errors
     */
    public Variable(Fragment parent) throws Exception{
        super(parent);

        chars = parent.chars;
        length = parent.length;
        offset = parent.offset;

        if (chars[offset] == '#'){
            int delimEnd = findClosingDelim(offset);
            // The closing '#' must end the fragment; the position is 1-based, just past it.
            if (delimEnd != this.getEnd())
                throw new Exception(String.format("Unexpected characters found. [position %d]%n%s", delimEnd+2, describePosition(delimEnd+2)));
            advance(1);
            shorten(1);

            // Doubled '#' inside the delimiters is unescaped, so #a##b# names a#b.
            String varName = String.copyValueOf(chars,offset,length).replace("##","#");

            // A temporary variable needs a parent that is an assignment or a lookup, and a name
            // that starts and ends with '!'. The '!' marks stay in the stored name, e.g. #!tmp!#
            // gives "!tmp!".
            if ((parent.kind == Purpose.ASSIGNMENT || parent.kind == Purpose.SOURCE_LOOKUP || parent.kind == Purpose.TARGET_LOOKUP) && varName.startsWith(tempPrefix) && varName.endsWith(tempPrefix)){
                scope = VariableScope.TEMP_VARIABLE;
                name = varName;
            } else if (kind == Purpose.TARGET_LOOKUP && varName.toUpperCase().startsWith("SRC.")) {
                propagateScope(Location.SOURCE);
                scope = VariableScope.CURRENT_SOURCE;
                name = varName.substring(4);
            } else {
                // The scope follows the parent's purpose, while the location propagated below
                // follows this fragment's own purpose. Other purposes propagate nothing.
                switch (parent.kind) {
                    case SOURCE_LOOKUP:
                        scope = VariableScope.CURRENT_SOURCE;
                        break;
                    case TARGET_LOOKUP:
                        scope = VariableScope.CURRENT_TARGET;
                        break;
                    default:
                        scope = VariableScope.EXEC_VARIABLE;
                }
                name = varName;

                switch (kind) {
                    case SOURCE_LOOKUP:
                        propagateScope(Location.SOURCE);
                        break;
                    case TARGET_LOOKUP:
                        propagateScope(Location.TARGET);
                        break;
                    case SOURCE_FILTER:
                    case TARGET_FILTER:
                        propagateScope(Location.EXEC);
                        break;
                }
            }
        } else {
            throw new Exception(String.format("Variable expected. [position %d]%n%s", offset+1, describePosition(offset+1)));
        }
    }

    @Override
    public Operand evaluate(FormCache fieldCache, FormCache variableCache, String form, Record sourceEntry, Record targetEntry, DataType2 targetDataType) throws Exception {
        // Exec variables must be bound through bindValues before evaluation. Temp variables come
        // from the server's variable store, and the rest are read from the source or target
        // record.
        if (scope == VariableScope.EXEC_VARIABLE) {
            if (value == null) throw new Exception(String.format("Variable %s has not yet been replaced with a value", name));
            return value.evaluateOnServer((MigrationServer) null);
        } else if (scope == VariableScope.TEMP_VARIABLE) {
            return variableCache.getConnection().getVariableValue(form, name, targetEntry.getValue(name));
        } else {
            Record entry = scope == VariableScope.CURRENT_SOURCE ? sourceEntry : targetEntry;
            if (entry == null) throw new Exception(String.format("Value for %s cannot be found", name));
            return variableCache.fillField(form, name, entry.getValue(name));
        }
    }

    @Override
    public Operand evaluateOnServer(MigrationServer svr) throws Exception {
        // Scope is ignored here; only a bound value can be evaluated on the server.
        if (value == null) throw new Exception(String.format("Variable %s has not yet been replaced with a value", name));
        return value.evaluateOnServer(svr);
    }


    @Override
    public DataType2 resolveType(FormCache fieldCache, FormCache variableCache, String catalog, DataType2 targetDataType) throws Exception {
        // An unbound variable resolves to null, which lets a keyword's parameter type check pass.
        if (value == null) {
            return null;
        }
        boolean invalid = false;
        return value.getDataType();
    }

    @Override
    public DataType2 getDataType() throws Exception {
        // An unbound variable reports STRING.
        if (value == null) return DataType2.STRING;
        return value.getDataType();
    }

    @Override
    public void collectIdentifiers(Set<String> identifiers) {}

    @Override
    public String toString(){
        // The "SRC." prefix is written back so the text parses to the same source-scoped variable.
        if (scope == VariableScope.CURRENT_SOURCE && this.getKind() == Purpose.TARGET_LOOKUP && !this.getName2())
            return String.format("#SRC.%s#", name);
        else
            return String.format("#%s#",name);
    }

    /**
     * get whether the variable is a temporary variable
     * @return true if the variable is a temporary variable
     */
    public boolean getName2(){
        return (scope== VariableScope.TEMP_VARIABLE);
    }

    /**
     * get whether the variable is from the source store
     * @return the whether the variable is from the source store
     */
    public boolean getReturnType(){
        return (scope== VariableScope.CURRENT_SOURCE);
    }

    /**
     * get whether the variable is from the target store
     * @return the whether the variable is from the target store
     */
    public boolean getParamTypes(){
        return scope == VariableScope.CURRENT_TARGET;
    }

    /**
     * replaces the variable with the specified property
     * @param variableValues the values, by variable name
     * @throws EvalException if no value exists for this variable
     */
    @Override
    public void bindValues(Map<String, VariableProperty> variableValues) throws EvalException {
        VariableProperty val = variableValues.get(name);
        if (val == null) throw new EvalException(this, String.format("Value for Variable %s not found", name), null);

        // "{Null}" in any case binds a NULL-typed value with null text; otherwise the property's
        // text and type are used.
        if (val.getValue().equalsIgnoreCase("{Null}"))
            value = new Value2(this, null, DataType2.NULL);
        else
            value = new Value2(this, val.getValue(), val.typeProperty().getValue());

    }


    @Override
    public boolean hasVariable(String variableIdentifier){
        return name.equals(variableIdentifier);
    }

    @Override
    public int renameIdentifier(String oldIdentifier, String newIdentifier){
        // The match is exact and case-sensitive. The 1 or 0 result lets callers count renames
        // across fragments.
        if (name.equals(oldIdentifier)) {
            name = newIdentifier;
            return 1;
        } else return 0;
    }

    @Override
    public boolean hasVariableReference(){
        // Only temporary variables count as variable references.
        return this.getName2();
    }

    /**
     * adds this variable to the map of variables, keyed by its name
     * @param variableMap the list of available variables
     */
    @Override
    public void bindVariables(Map<String, Variable> variableMap) throws Exception {
        // A later variable with the same name replaces an earlier one in the map.
        variableMap.put(name, this);
    }

    /**
     * get the current value of the variable
     * @return the current value of the variable
     */
    public Value2 getParamCount(){
        return value;
    }

    /**
     * marks the variable as having been resolved
     */
    public void getParamTypeNames(){
        resolved = true;
    }

    /**
     * get whether the variable has been evaluated
     * @return true if the variable has been evaluated
     */
    public boolean describe(){
        return resolved;
    }

    /**
     * get the name of the variable
     * @return the name of the variable
     */
    @Override
    public String getNameArray(){
        // The same prefix without the '#' delimiters, used when the variable sits in a target
        // filter.
        if (scope == VariableScope.CURRENT_SOURCE && this.getKind() == Purpose.TARGET_FILTER && !this.getName2())
            return String.format("SRC.%s", name);
        else
            return name;
    }

    /**
     * get the name of the variable
     * @return the name of the variable
     */
    public String buildRegistry(){
        return name;
    }

    /**
     * set the variables default value, represented by a defaulted value in its specific data type
     * @param assignDataType the data type of the assignment holding the variable
     */
    public void setDefaultValue(DataType2 assignDataType) {
        // Replaces any value bound earlier.
        value = Value2.defaultValue(this, assignDataType);
    }

}
