/*
 * Auto-completing combo box of forms, loaded from a FormCache either directly or on a background
 * task. loadForms pulls the filtered observable list, sorts it by display text and installs it as
 * the items. loadFormsInBackground runs that through the parent's background loader and, once the
 * task stops running, turns any text typed meanwhile into a selection via selectForm. Conversion
 * goes by toString, while selectForm matches on getName.
 */
package Controls;

import app.form.Form;
import app.form.FormCache;

import java.util.Comparator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.util.StringConverter;

public class FormsComboBox extends BackgroundLoadAutoCompleteComboBox<Form> {

    public FormsComboBox() {
        super();
        setConverter(new StringConverter<Form>() {
            @Override
            public String toString(Form form) {
                if(form==null) return null;
                return form.toString();
            }

            @Override
            public Form fromString(String string) {
                for (Form f : getItems()) {
                    if (f.toString().equals(string)) return f;
                }
                return null;
            }
        });
    }

    public void loadForms(FormCache cache, Form.FormFilter filter) throws Exception {
        // Only the filter is passed; every other criterion is null.
        ObservableList<Form> l=cache.observeForms(null,null,null,null,
            null,filter);
        l.sort(new Comparator<Form>() {
            @Override
            public int compare(Form o1, Form o2) {
                // Nulls sort first and the rest by case-insensitive text, so "alpha" comes before
                // "Beta".
                if(o1==null) {
                    if(o2==null) return 0;
                    return -1;
                }
                if(o2==null) return 1;
                return o1.toString().compareToIgnoreCase(o2.toString());
            }
        });
        setItems(l);
    }

    public void loadFormsInBackground(final FormCache cache, final ChangeListener<Number> listStatusListener,
                                      final Form.FormFilter filter) {
        Task task=new Task() {
            @Override
            protected Boolean call() throws Exception {
                loadForms(cache, filter);
                return true;
            }
        };
        task.runningProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue observable, Boolean oldValue, Boolean newValue) {
                if(!newValue) {
                    // Keeps a choice the user already made; otherwise resolves the typed text,
                    // e.g. "Intake" selects the form named Intake.
                    if(valueProperty().get()==null) {
                        selectForm(getEditor().getText());
                    }
                }
            }
        });
        loadInBackground(task,listStatusListener);
    }

    public synchronized void selectForm(String formName) {
        if(getItems()!=null) {
            for (Form f : getItems()) {
                if (f.getName().equals(formName)) {
                    setValue(f);
                    getEditor().setText(f.toString());
                    return;
                }
            }
        }
        // No item with that name, or no item list: clear the value but keep the text in the
        // editor.
        setValue(null);
        getEditor().setText(formName);
    }
}
