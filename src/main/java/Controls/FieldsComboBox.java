package Controls;

import app.form.FieldDef;
import app.form.FormCache;
import formula.Expression;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.util.StringConverter;

public class FieldsComboBox extends BackgroundLoadAutoCompleteComboBox<FieldDef> {
    public FieldsComboBox() {
        super();
        setConverter(new StringConverter<FieldDef>() {
            @Override
            public String toString(FieldDef field) {
                if(field==null) return null;
                return field.toString();
            }

            @Override
            public FieldDef fromString(String string) {
                for(FieldDef f:getItems()) {
                    if(f.toString().equals(string)) return f;
                }
                return null;
            }
        });
    }

    /**
     * Created only through createFilter. Each member is optional: a null set or false flag skips
     * that rule.
     */
    public static class FieldListFilter {
        public final Set<String> includeFields;
        public final Set<String> excludeFields;
        public final Set<Expression.DataType2> includeDataTypes;
        public final boolean excludeUnlimitedStrings;

        private FieldListFilter(Set<String> includeFields, Set<String> excludeFields,
                                Set<Expression.DataType2> includeDataTypes, boolean excludeUnlimitedStrings) {
            this.includeFields=includeFields;
            this.excludeFields=excludeFields;
            this.includeDataTypes=includeDataTypes;
            this.excludeUnlimitedStrings=excludeUnlimitedStrings;
        }
    }

    /**
     * Synchronized with the other loading and selection methods, so calls on the same box run one
     * at a time.
     */
    public synchronized boolean loadFields(FormCache cache, String form, FieldListFilter filter) throws Exception {
        // The exclude and include sets are passed only when the filter and that set are non-null;
        // otherwise null is passed.
        ObservableList<FieldDef> l=cache.observeFields(form,null,
            null,
            false,
            filter!=null && filter.excludeFields!=null?filter.excludeFields:null,
            filter!=null && filter.includeFields!=null?filter.includeFields:null);
        // A null filter or a null includeDataTypes means no data type filtering.
        if(filter!=null && filter.includeDataTypes!=null) {
            filterByDataType(l,cache,form, filter.includeDataTypes);
        }
        if(filter!=null && filter.excludeUnlimitedStrings) removeExcludedFields((List<FieldDef>) l);
        // Sorted case-insensitively by display text before setItems, so the items listener stores
        // this sorted list as baseItems.
        FXCollections.sort(l, new Comparator<FieldDef>() {
            @Override
            public int compare(FieldDef o1, FieldDef o2) {
                return o1.toString().compareToIgnoreCase(o2.toString());
            }
        });
        setItems(l);
        return true;
    }

    public synchronized void loadFieldsInBackground(final FormCache cache, final String form,
                                                    final FieldListFilter filter,
                                final ChangeListener<Number> listStatusListener) {
        Task task=new Task() {
            @Override
            protected Boolean call() throws Exception {
                try {
                    return loadFields(cache,form,filter);
                } catch (Exception e) {
                    cache.getConnection().getLog().error(e);
                    throw e;
                }
            }
        };
        task.runningProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue observable, Boolean oldValue, Boolean newValue) {
                if(!newValue) {
                    // Background task is complete
                    if(valueProperty().get()==null && !getEditor().getText().isEmpty()) {
                        selectField(getEditor().getText());
                    }
                }
            }
        });
        loadInBackground(task,listStatusListener);
    }

    public synchronized void filterByDataType(List<FieldDef> list, FormCache cache, String form,
                                              Set<Expression.DataType2> includeDataTypes) {
        Iterator<FieldDef> fldIterator=list.iterator();
        while(fldIterator.hasNext()) {
            // Fields whose data type, as reported by the connection for this form, is not in the
            // set are removed; an empty set removes every field.
            if (!includeDataTypes.contains(cache.getConnection().getDataType(form, fldIterator.next()))) {
                fldIterator.remove();
            }
        }
    }

    public synchronized void removeExcludedFields(List<FieldDef> list) {
        Iterator<FieldDef> fldIterator=list.iterator();
        while(fldIterator.hasNext()) {
            // Fields of unlimited length are removed.
            if(fldIterator.next().isUnlimitedLength()) fldIterator.remove();
        }
    }

    /**
     * Matches on getName, while the converter uses toString. With no match the value is cleared
     * and the given name is left in the editor, with null shown as empty text.
     */
    public synchronized void selectField(String fieldName) {
        if(baseItems!=null) {
            for (FieldDef f : baseItems) {
                if (f.getName().equals(fieldName)) {
                    setValue(f);
                    getEditor().setText(f.toString());
                    return;
                }
            }
        }
        setValue(null);
        getEditor().setText(fieldName == null ? "" : fieldName);
    }

    public static FieldListFilter createFilter(Set<String> includeFields, Set<String> excludeFields,
                                               Set<Expression.DataType2> includeDataTypes,
                                               boolean excludeUnlimitedStrings) {
        return new FieldListFilter(includeFields, excludeFields, includeDataTypes, excludeUnlimitedStrings);
    }
}
