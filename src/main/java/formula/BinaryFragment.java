package formula;

import mapping.VariableProperty;

import java.util.Map;
import java.util.Set;

/**
 * A fragment made of two expressions joined by an operator: an arithmetic operation or a comparison. What is asked
 * of the fragment is asked of both sides.
 */
public abstract class BinaryFragment extends Fragment {

    protected Expression left;
    protected Expression right;

    protected BinaryFragment(Fragment parent) {
        super(parent);
    }

    /**
     * get the expression left of the operator
     * @return the left hand expression
     */
    public Expression getLeft() {
        return left;
    }

    /**
     * get the expression right of the operator
     * @return the right hand expression
     */
    public Expression getRight() {
        return right;
    }

    /**
     * adds the names of the fields referenced on either side
     * @param identifiers the set to add the field names to
     */
    public void collectIdentifiers(Set<String> identifiers) {
        left.collectIdentifiers(identifiers);
        right.collectIdentifiers(identifiers);
    }

    @Override
    public void bindVariables(Map<String, Variable> variableList) throws Exception {
        left.bindVariables(variableList);
        right.bindVariables(variableList);
    }

    @Override
    public void bindValues(Map<String, VariableProperty> variableValues) throws EvalException {
        left.bindValues(variableValues);
        right.bindValues(variableValues);
    }

    @Override
    public int renameIdentifier(String oldIdentifier, String newIdentifier) {
        return left.renameIdentifier(oldIdentifier, newIdentifier) + right.renameIdentifier(oldIdentifier, newIdentifier);
    }

    @Override
    public boolean hasVariableReference() {
        return left.hasVariableReference() || right.hasVariableReference();
    }

    @Override
    public boolean hasVariable(String variableIdentifier) {
        return left.hasVariable(variableIdentifier) || right.hasVariable(variableIdentifier);
    }
}
