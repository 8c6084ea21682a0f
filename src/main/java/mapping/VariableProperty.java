/*
 * Pairs a project variable's identifier and type with an editable string value exposed as a JavaFX
 * property. It tracks whether the value has really changed, and commit checks the value through
 * the variable.
 */
package mapping;

import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import formula.Expression.DataType2;

public class VariableProperty {

    private final ProjectVariables.Variable variable;
    private final SimpleStringProperty valueProperty;
    private boolean changed = false;

    public VariableProperty(ProjectVariables.Variable var, String val) {
        this.valueProperty = new SimpleStringProperty(val);
        variable = var;
    }

    public StringProperty identifierProperty() {
        return variable.identifierProperty();
    }

    public ObjectProperty<DataType2> typeProperty() {
        return variable.typeProperty();
    }
    public String getValue() {
        return this.valueProperty.get();
    }

    public ReadOnlyStringProperty getValueProperty() {
        return this.valueProperty;
    }

    /**
     * Objects.equals makes setting the same value, including null over null, a no-op, so changed
     * stays false.
     */
    public void setValue(String s) {
        if (!Objects.equals(s,this.valueProperty.getValue())) {
            this.valueProperty.set(s);
            changed = true;
        }
    }

    /**
     * Validation errors are rethrown with the identifier prefixed, so variable x failing with
     * "bad" gives "[x] bad". Commit does not clear changed.
     */
    public void commit() throws Exception {
        try {
            variable.validateValue(this.getValue());
        } catch (Exception ex) {
            throw new Exception(String.format("[%s] %s",variable.getIdentifier(),ex.getMessage()),ex);
        }
    }
    public void clearChanged() {
        changed = false;
    }

    public boolean isChanged() {
        return changed;
    }

}
