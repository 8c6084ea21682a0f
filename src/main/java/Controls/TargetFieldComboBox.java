package Controls;

import mapping.Project;

import javafx.beans.value.ChangeListener;

/**
 * Field combo box listing the fields of a form on the project's target server.
 */
public class TargetFieldComboBox extends FieldsComboBox {

    /**
     * Loads the fields of the given target form in the background
     * @param project project whose target session holds the form
     * @param form target form name
     * @param listStatusListener notified of the load status (see BackgroundLoadAutoCompleteComboBox.STATUS_*), may be null
     */
    public void loadFields(Project project, String form, ChangeListener<Number> listStatusListener) {
        loadFieldsInBackground(project.getTargetSession(), form, null, listStatusListener);
    }
}
