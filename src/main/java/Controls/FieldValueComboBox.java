package Controls;

import app.form.ChoiceOption;
import app.form.FormCache;

import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.util.StringConverter;

/**
 * Combo box of the choice values of one field; base of SourceFieldValueComboBox and TargetFieldValueComboBox,
 * which only pick the session to load from.
 */
public class FieldValueComboBox extends BackgroundLoadAutoCompleteComboBox<ChoiceOption> {

    public FieldValueComboBox() {
        super();
        setConverter(new StringConverter<ChoiceOption>() {
            @Override
            public String toString(ChoiceOption option) {
                if(option==null) return null;
                return option.toString();
            }

            @Override
            public ChoiceOption fromString(String string) {
                return findItem(string);
            }
        });
    }

    /**
     * Loads the values of the field in the background
     * @param cache session holding the form
     * @param form form name
     * @param field field name
     * @param listStatusListener notified of the load status, may be null
     */
    public synchronized void loadValuesInBackground(final FormCache cache, final String form, final String field,
                                                    final ChangeListener<Number> listStatusListener) {
        Task task=new Task() {
            @Override
            protected Boolean call() throws Exception {
                setItems(cache.observeValues(form, field, null, null, null));
                return true;
            }
        };
        loadInBackground(task,listStatusListener);
    }

    /**
     * Re-selects a value that was set before the list finished loading, using the matching item of the loaded list
     */
    public synchronized void applyPendingValue() {
        ChoiceOption pending=getValue();
        if(pending==null || getItems()==null) return;
        for(ChoiceOption option:getItems()) {
            if(option!=null && option.getValue()!=null && option.getValue().equals(pending.getValue())) {
                setValue(option);
                return;
            }
        }
    }
}
