package formula;

import app.form.FormCache;
import formula.Expression.DataType2;
import mapping.VariableProperty;
import records.Record;

import java.util.Map;
import java.util.Set;

/**
 * a single element occurrence in a larger formula.
 * It can evaluate to a value or represent a keyword
 */
public interface Operand2 {

    /**
     * get the evaluated result
     * @param sourceCache the cache containing all of the source's data. Do NOT Set this cache to NULL unless you are 100% certain that the operand does not reference any supported column elements
     * @param targetCache the cache containing all of the target's data. Do NOT Set this cache to NULL unless you are 100% certain that the operand does not reference any targeted column elements
     * @param catalog the name of the catalog holding the data row, or an empty string to signify the default catalog
     * @param sourceEntry the entry representing source column's data
     * @param targetEntry the entry representing target column's data
     * @param targetDataType the target's data type
     * @return the evaluated value
     * @throws Exception if there is a problem aquiring the values (e.g. unable to connect, unable to locate the column, etc)
     */
    public Operand evaluate(FormCache sourceCache, FormCache targetCache, String catalog, Record sourceEntry, Record targetEntry, DataType2 targetDataType) throws Exception ;

    public DataType2 resolveType(FormCache fieldCache, FormCache variableCache, String form, DataType2 targetDataType) throws Exception;

    public DataType2 getDataType() throws Exception;

    public void collectIdentifiers(Set<String> identifiers);

    /**
     * collects the variables referenced by this operand
     * @param variableList the map to add the variables to
     * @throws Exception if the variables cannot be collected
     */
    void bindVariables(Map<String, Variable> variableList) throws Exception;

    /**
     * replaces all variables with a value
     * @param variableValues the list of values to bind
     * @throws EvalException if there was no value to bind to one of the internal tokens
     */
    void bindValues(Map<String, VariableProperty> variableValues) throws EvalException;

    int renameIdentifier(String oldIdentifier, String newIdentifier);

    /**
     * returns TRUE if the formula references a temporary variable
     * @return TRUE if the formula has temporary variable references
     */
    boolean hasVariableReference();

    /**
     * returns TRUE if the formula has the specified variable references (#var#)
     * @param variableIdentifier the name of the variable to look for
     * @return TRUE if the formula has variable references
     */
    boolean hasVariable(String variableIdentifier);

    interface NamedOperand extends Operand2 {
        public String getNameArray();
    }
}
