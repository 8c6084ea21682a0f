package Controls;

import mapping.Project;

import javafx.beans.value.ChangeListener;

/**
 * Field combo box listing the fields of a form on the project's source server.
 */
public class SourceFieldComboBox extends FieldsComboBox {

    /**
     * Loads the fields of the given source form in the background
     * @param project project whose source session holds the form
     * @param form source form name
     * @param listStatusListener notified of the load status (see BackgroundLoadAutoCompleteComboBox.STATUS_*), may be null
     */
    public void loadFields(Project project, String form, ChangeListener<Number> listStatusListener) {
        loadFieldsInBackground(project.getSourceSession(), form, null, listStatusListener);
    }
}
