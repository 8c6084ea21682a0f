package formula;

import mapping.VariableProperty;

import java.util.Map;

/**
 * the parameter of a keyword, e.g. the 5 in DAYSAGO(5): a value or a variable
 */
public class KeywordParameters extends Fragment {

    /**
     * the kind of parameter
     */
    public enum ParameterType {
        /** no parameter was given */
        NONE,
        /** a number or quoted string */
        VALUE,
        /** a variable (#name#) */
        VARIABLE
    }

    /**
     * the kind of parameter
     */
    final ParameterType type;

    private Value2 value = null;
    private Variable variable = null;

    /**
     * constructor - parses the text inside the keyword's brackets
     * @param parent the keyword, positioned on the parameter text
     * @throws Exception if the parameter is neither a value nor a variable
     */
    public KeywordParameters(Keyword parent) throws Exception {
        super(parent);
        chars = parent.chars;
        length = parent.length;
        offset = parent.offset;
        trimWhitespace();

        if (length <= 0) {
            type = ParameterType.NONE;
        } else if (chars[offset] == '#') {
            type = ParameterType.VARIABLE;
            variable = new Variable(this);
        } else if (chars[offset] == '\'' || isDecimal()) {
            type = ParameterType.VALUE;
            value = new Value2(this);
        } else {
            throw new Exception(String.format("Value or Variable expected. [position %d]%n%s", offset + 1, describePosition(offset + 1)));
        }
    }

    /**
     * get the parameter as a value
     * @return the value, or null if the parameter is not a value
     */
    public Value2 asValue() {
        return value;
    }

    /**
     * get the parameter as a variable
     * @return the variable, or null if the parameter is not a variable
     */
    public Variable asVariable() {
        return variable;
    }

    @Override
    public void bindVariables(Map<String, Variable> variableList) throws Exception {
        if (variable != null) variable.bindVariables(variableList);
    }

    @Override
    public void bindValues(Map<String, VariableProperty> variableValues) throws EvalException {
        if (variable != null) variable.bindValues(variableValues);
    }

    @Override
    public int renameIdentifier(String oldIdentifier, String newIdentifier) {
        if (variable != null) return variable.renameIdentifier(oldIdentifier, newIdentifier);
        return 0;
    }

    @Override
    public boolean hasVariableReference() {
        return variable != null && variable.hasVariableReference();
    }

    @Override
    public boolean hasVariable(String variableIdentifier) {
        return variable != null && variable.hasVariable(variableIdentifier);
    }

    @Override
    public String toString() {
        switch (type) {
            case VALUE:
                return value.toString();
            case VARIABLE:
                return variable.toString();
            default:
                return "";
        }
    }
}
