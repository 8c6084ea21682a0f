/*
 * Holds one table row as JavaFX observable properties: a selection flag, an identifier and five
 * string data columns. The constructor copies its six strings into the properties once. After that
 * each value lives only in its property and is read or changed through the matching accessor, so
 * anything bound to or listening on a property sees each later change.
 */
package app.execution;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Represents a row of data selected from data columns with additional columns
 * reserved for an identifier and selection checkbox.
 * 
 */
public class DataRow {

    /**
     * Starts unchecked for every new row, since the constructor never sets it.
     */
    private final SimpleBooleanProperty selected = new SimpleBooleanProperty(false);
    /** Identifier of the row */
    private final SimpleStringProperty identifier = new SimpleStringProperty();

    /* Data columns in the row */
    private final SimpleStringProperty column1 = new SimpleStringProperty();
    private final SimpleStringProperty column2 = new SimpleStringProperty();
    private final SimpleStringProperty column3 = new SimpleStringProperty();
    private final SimpleStringProperty column4 = new SimpleStringProperty();

    private final SimpleStringProperty column5 = new SimpleStringProperty();

    public DataRow(String id, String col1, String col2, String col3, String col4, String col5) {
        identifier.setValue(id);
        column1.setValue(col1);
        column2.setValue(col2);
        column3.setValue(col3);
        column4.setValue(col4);
        column5.setValue(col5);
    }

    public SimpleBooleanProperty selectedProperty() {
        return selected;
    }

    public SimpleStringProperty identifierProperty() {
        return identifier;
    }

    public SimpleStringProperty column1Property() {
        return column1;
    }

    public SimpleStringProperty column2Property() {
        return column2;
    }

    public SimpleStringProperty column3Property() {
        return column3;
    }

    public SimpleStringProperty column4Property() {
        return column4;
    }

    public SimpleStringProperty column5Property() {
        return column5;
    }

    @Override
    public String toString() {
        // Reads the identifier's current value, so the text follows later edits made through
        // identifierProperty, and it is null if the row was built with a null id.
        return identifier.getValue();
    }

}
