/*
 * Holds one allowed value of a field with an optional display label and a sort position. The
 * display label falls back to the value whenever no distinct label is kept, and instances sort
 * case-insensitively by value.
 */
package app.form;

import javafx.beans.property.SimpleStringProperty;

/**
 * Class to model a fixed value of a field.
 */
public class ChoiceOption implements Comparable {
    private final String value;
    private final String label;
    private final int order;
    
    /**
     * Case-insensitive comparison of values: a null value on this side sorts first, e.g. null
     * against "a" gives -1, while a null only on the other side gives 1.
     */
    public int compareByValue(ChoiceOption other) {
        if (value == null) {
            return -1;
        }
        if (other.value == null) {
            return  1;
        }
        return value.compareToIgnoreCase(other.value);
    }
    

    public ChoiceOption(String value, String label, int order) {
        this.order = order;
        this.value = value;
        // A label identical to the value is stored as null, so getDisplayLabel and describe treat
        // the option as having no separate label.
        if (label.equals(value)) {
            this.label = null;
        } else {
            this.label = label;
        }
    }
    
    public String getValue() {
        return value;
    }
    
    public String getDisplayLabel() {
        if (label == null) {
            return value;
        }
        else {
            return label;
        }
    }
    
    public int getOrder() {
        return order;
    }
    
    public String describe() {
        if (value == null) {
            return "{null}";
        }    
        else if (label == null || value.equals(label)) {
            return String.format("Value :%s", value);
        } else {
            return String.format("Value :%s%nDisplay Label:%s",value, label);
        }  
    }
    
    /**
     * Each call builds a new property holding the current value; the field is final, so the
     * property never follows later changes.
     */
    public SimpleStringProperty valueProperty() {
        return new SimpleStringProperty(value);
    }
    
    public SimpleStringProperty labelProperty() {
        return new SimpleStringProperty(label);
    }
    
    @Override
    public String toString() {
        return getDisplayLabel();
    }
    
    @Override
    public int compareTo(Object o) {
        return compareByValue((ChoiceOption) o);
    }
}
