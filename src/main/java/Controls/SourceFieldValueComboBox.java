package Controls;

import mapping.Project;

import javafx.beans.value.ChangeListener;

/**
 * Combo box of the choice values of a field of the project's source server.
 */
public class SourceFieldValueComboBox extends FieldValueComboBox {

    /**
     * Loads the values of a source field in the background
     * @param project project whose source session holds the form
     * @param form source form name
     * @param field field name
     * @param listStatusListener notified of the load status, may be null
     */
    public void loadValues(Project project, String form, String field, ChangeListener<Number> listStatusListener) {
        loadValuesInBackground(project.getSourceSession(), form, field, listStatusListener);
    }
}
