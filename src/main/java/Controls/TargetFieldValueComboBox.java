package Controls;

import mapping.Project;

import javafx.beans.value.ChangeListener;

/**
 * Combo box of the choice values of a field of the project's target server.
 */
public class TargetFieldValueComboBox extends FieldValueComboBox {

    /**
     * Loads the values of a target field in the background
     * @param project project whose target session holds the form
     * @param form target form name
     * @param field field name
     * @param listStatusListener notified of the load status, may be null
     */
    public void loadValues(Project project, String form, String field, ChangeListener<Number> listStatusListener) {
        loadValuesInBackground(project.getTargetSession(), form, field, listStatusListener);
    }
}
