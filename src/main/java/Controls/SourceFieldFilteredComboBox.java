package Controls;

import app.form.FormCache;

/**
 * Source field combo box whose list is restricted by a FieldListFilter (see FieldsComboBox.createFilter).
 */
public class SourceFieldFilteredComboBox extends FieldsComboBox {

    /**
     * Loads, in the background, the fields of the given source form that pass the filter
     * @param cache source session
     * @param form source form name
     * @param filter field filter, may be null
     */
    public void loadSourceFields(FormCache cache, String form, FieldListFilter filter) {
        loadFieldsInBackground(cache, form, filter, null);
    }
}
