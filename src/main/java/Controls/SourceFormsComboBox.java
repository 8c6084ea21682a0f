package Controls;

import app.form.Form;
import mapping.Project;

import javafx.beans.value.ChangeListener;

/**
 * Forms combo box listing the forms of the project's source server.
 */
public class SourceFormsComboBox extends FormsComboBox {

    /**
     * Loads the source forms accepted by the filter in the background
     * @param project project whose source session is listed
     * @param listStatusListener notified of the load status, may be null
     * @param filter form filter, may be null
     */
    public void load(Project project, ChangeListener<Number> listStatusListener, Form.FormFilter filter) {
        loadFormsInBackground(project.getSourceSession(), listStatusListener, filter);
    }
}
