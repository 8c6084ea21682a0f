/*
 * Maintains the rows of a value-mapping table for one source field and one target field. Rows come
 * from two places: the shared map of value mappings, keyed by source value, and the option list of
 * the currently bound source field. An integer mode chooses which rows appear. Listeners on the
 * source property, the mode and the map add, update or drop rows one at a time. Each ValueRow
 * resolves display labels and match flags against the source field and the target FieldDef.
 */
package UI.mapping;

import mapping.ConnectionSource;
import mapping.MappingDefinition;
import mapping.Project;
import mapping.ProjectVariables.Variable;
import mapping.ValueMapping2;
import app.form.ChoiceOption;
import app.form.FieldDef;

import java.util.Iterator;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

public class ValueMapper {

    private final Project context;
    /**
     * Bound to the caller's property in the constructor, so it follows that property and cannot be
     * set directly while bound.
     */
    SimpleObjectProperty<ConnectionSource> source = new SimpleObjectProperty<>();
    ConnectionSource targetField;
    private final MappingDefinition definition;
    private final ObservableList<ValueRow> rows;
    /**
     * Shared with the caller and keyed by source value; mapListener mirrors its changes into the
     * rows.
     */
    private final ObservableMap<String, ValueMapping2> valuesMap;
    // 0: mapped and unmapped values, 1: mapped values only, 2: unmapped source values only
    private SimpleIntegerProperty mode = new SimpleIntegerProperty();
    /**
     * The listeners are kept in fields so dispose can remove exactly these instances.
     */
    private final ChangeListener<ConnectionSource> valueListener;
    private final ChangeListener<Number> modeListener;
    private final MapChangeListener<String, ValueMapping2> mapListener;

    /**
     * The binding is made before valueListener is registered, so binding does not trigger
     * refreshRows.
     */
    public ValueMapper(Project context, MappingDefinition definition, SimpleObjectProperty<ConnectionSource> source, ConnectionSource targetField, ObservableMap<String, ValueMapping2> valuesMap) throws Exception {
        this.context = context;
        this.valuesMap = valuesMap;
        this.definition = definition;
        rows = FXCollections.observableArrayList();
        this.source.bind(source);
        this.targetField = targetField;
        valueListener = createSourceListener();
        this.source.addListener(valueListener);
        modeListener = createModeListener();
        mode.addListener(modeListener);
        mapListener = createMapListener();
        this.valuesMap.addListener(mapListener);
        // mode already holds 0, so this fires no change and modeListener does not run. Rows
        // therefore start empty until reset(), setMode or a source change fills them.
        mode.set(0);
    }

    private MapChangeListener<String, ValueMapping2> createMapListener() {
        return new MapChangeListener<String, ValueMapping2>() {
            @Override
            public void onChanged(MapChangeListener.Change<? extends String, ? extends ValueMapping2> change) {
                // A put that replaces an existing key reports both added and removed; checking
                // wasAdded first turns it into an add-or-update of the existing row. In mode 2 a
                // newly mapped value loses its row, because that mode lists only unmapped values.
                if (change.wasAdded()) {
                    if (mode.get() == 2) {
                        removeRow(change.getKey());
                    } else {
                        addOrUpdateRow(change.getValueAdded());
                    }
                } else if (change.wasRemoved()) {
                    // On removal, mode 1 drops the row and mode 2 adds the now unmapped value back
                    // as a row built from the string. Other modes keep the row without a mapping
                    // when the source field knows the value (matched) and drop it otherwise.
                    switch (mode.get()) {
                        case 1:
                            removeRow(change.getKey());
                            break;
                        case 2:
                            rows.add(new ValueRow(change.getValueRemoved().getSourceValue()));
                            break;
                        default:
                            removeRowBySource(change.getKey());
                            break;
                    }
                }
            }
        };
    }

    private ChangeListener<Number> createModeListener() {
        return new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if (oldValue != null && newValue != null) {
                    onModeChanged(newValue.intValue(), oldValue.intValue());
                }
            }
        };
    }

    /**
     * A different source field changes which source values can be listed, so the rows are rebuilt
     * against it.
     */
    private ChangeListener<ConnectionSource> createSourceListener() {
        return new ChangeListener<ConnectionSource>() {
            @Override
            public void changed(ObservableValue<? extends ConnectionSource> observable, ConnectionSource oldValue, ConnectionSource newValue) {
                refreshRows();
            }
        };
    }

    private ChangeListener<Variable> createBindingListener() {
        return new ChangeListener<Variable>() {
            @Override
            public void changed(ObservableValue<? extends Variable> observable, Variable oldValue, Variable newValue) {
                refreshRows();
            }
        };
    }

    public ObservableList<ValueRow> getRows() {
        return rows;
    }

    /**
     * A matched row stays and only loses its mapping; rows.set(i, row) fires a replace change for
     * that index so views redraw it. Only the first row with the value is touched.
     */
    private void removeRowBySource(String sourceValue) {
        for (int i = 0; i < rows.size(); i++) {
            ValueRow row = rows.get(i);
            if (row.sourceValue.getValue().equals(sourceValue)) {
                if (row.getMatched()) {
                    rows.set(i, row);
                    row.applyMapping(null);
                } else {
                    rows.remove(i);
                }
                return;
            }
        }
    }

    private boolean containsTarget(ChoiceOption val) {
        for (ValueRow row : this.rows) {
            if (row.sourceValue.getValue().equals(val.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps at most one row per source value: an existing row with the same value is remapped in
     * place, otherwise a new row is appended. The self-set fires a replace change so views redraw
     * the row.
     */
    private void addOrUpdateRow(ValueMapping2 mapping) {
        for (int i = 0; i < rows.size(); i++) {
            ValueRow row = rows.get(i);
            if (row.sourceValue.getValue().equals(mapping.getSourceValue())) {
                rows.set(i, row);
                row.applyMapping(mapping);
                return;
            }
        }
        rows.add(new ValueRow(mapping));
    }

    /**
     * Returns right after removing, so the enhanced for loop never moves on over the changed list.
     */
    private void removeRow(String srcValue) {
        for (ValueRow row : rows) {
            if (row.sourceValue.getValue().equals(srcValue)) {
                rows.remove(row);
                return;
            }
        }
    }

    /**
     * Compares the option's value with each row's source value, skipping rows whose source value
     * is null, and returns the first match or null.
     */
    public ValueRow findRowByTarget(ChoiceOption option) {
        for (ValueRow row : rows) {
            if (row.sourceValue != null && row.sourceValue.getValue() != null && row.sourceValue.getValue().equals(option.getValue())) {
                return row;
            }
        }
        return null;
    }

    public ValueRow findRowBySource(String srcVal) {
        for (ValueRow row : rows) {
            if (row.sourceValue != null && row.sourceValue.getValue() != null && row.sourceValue.getValue().equals(srcVal)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Rows without a mapping came from the old source's option list and are dropped. In mode 2
     * every row is dropped. The remaining mapped rows reapply their mapping so labels and match
     * flags are recomputed against the new source. Unless the mode is 1, the new source's unmapped
     * options are then added. Example: in mode 0 with a mapping for "A" and a new source listing A
     * and B, row A is refreshed and a row for B is added.
     */
    private void refreshRows() {
        Iterator<ValueRow> iter = rows.iterator();
        while (iter.hasNext()) {
            ValueRow row = iter.next();
            ValueMapping2 mapping = row.getMapping();
            if (mapping == null) {
                // Remove row
                iter.remove();
                continue;
            }
            if (mode.get() == 2) {
                // Remove row
                iter.remove();
                continue;
            }
            row.applyMapping(mapping);
        }
        if (source.get() != null && mode.get() != 1) {
            for (ChoiceOption option : source.get().listObjects()) {
                if (!valuesMap.containsKey(option.getValue())) {
                    rows.add(new ValueRow(option));
                }
            }
        }
    }

    /**
     * Moves the row list from the old mode to the new one without clearing it: each branch first
     * drops the rows the new mode excludes, then adds only what the old mode lacked. The oldVal
     * guards matter because option rows are appended without a duplicate check; going from 0 to 2,
     * the unmapped rows are already there and are not added again. When both arguments are equal,
     * as from reset(), every group the mode needs is added.
     */
    private void onModeChanged(int newVal, int oldVal) {
        switch (newVal) {
            case 1: {
                // Remove those without mapping
                Iterator<ValueRow> iter = rows.iterator();
                while (iter.hasNext()) {
                    ValueRow row = iter.next();
                    ValueMapping2 mapping = row.getMapping();
                    if (mapping == null) {
                        iter.remove();
                    }
                }
                // Coming from 0 the mapped rows are already present; from 1 or 2 they are added,
                // and addOrUpdateRow prevents duplicates.
                if (oldVal == 2 || oldVal == 1) {
                    // Add all mappings
                    for (ValueMapping2 mapping : valuesMap.values()) {
                        addOrUpdateRow(mapping);
                    }
                }
                break;
            }
            case 2: {
                // Remove those WITH mapping
                Iterator<ValueRow> iter = rows.iterator();
                while (iter.hasNext()) {
                    ValueRow row = iter.next();
                    ValueMapping2 mapping = row.getMapping();
                    if (mapping != null) {
                        iter.remove();
                    }
                }
                // Without a bound source field, no unmapped rows can be listed.
                if ((oldVal == 1 || oldVal == 2) && source.get() != null) {
                    // Add rows for unmapped source values
                    for (ChoiceOption foo : source.get().listObjects()) {
                        if (!valuesMap.containsKey(foo.getValue())) {
                            rows.add(new ValueRow(foo));
                        }
                    }
                }
                break;
            }
            default:
                // Coming from 2 the mapped rows are missing, and from 1 the unmapped ones; from 0,
                // which happens only through reset(), both groups are added.
                if (oldVal == 2 || oldVal == 0) {
                    // Add all mappings
                    for (ValueMapping2 mapping : valuesMap.values()) {
                        addOrUpdateRow(mapping);
                    }
                }
                if ((oldVal == 1 || oldVal == 0) && source.get() != null) {
                    // Add rows for unmapped source values
                    for (ChoiceOption foo : source.get().listObjects()) {
                        if (!valuesMap.containsKey(foo.getValue())) {
                            rows.add(new ValueRow(foo));
                        }
                    }
                }

        }
    }

    public void setMode(int newMode) {
        mode.set(newMode);
    }

    /**
     * Clearing first is required, because onModeChanged with equal old and new modes appends
     * option rows unconditionally and would duplicate any already present.
     */
    public void reset() {
        rows.clear();
        onModeChanged(mode.get(), mode.get());
    }

    /**
     * Detaches from the caller's property and map so their later changes no longer touch this
     * mapper's rows, then empties the rows.
     */
    public void dispose() {
        source.removeListener(valueListener);
        mode.removeListener(modeListener);
        valuesMap.removeListener(mapListener);
        source.unbind();
        rows.clear();
    }

    /**
     * Field meanings, following the code: sourceValue is the source data value and targetValue is
     * its display text from the source field. sourceLabel holds the mapping's target value and
     * targetLabel is that value's display text from the target field. matched and targetMatched
     * say whether each field contains its value.
     */
    public class ValueRow implements Comparable {

        private ValueMapping2 mapping;
        private final SimpleStringProperty sourceValue = new SimpleStringProperty();
        private final SimpleStringProperty sourceLabel = new SimpleStringProperty();
        private final SimpleStringProperty targetLabel = new SimpleStringProperty();
        private final SimpleStringProperty targetValue = new SimpleStringProperty();
        private final SimpleBooleanProperty matched = new SimpleBooleanProperty();
        private final SimpleBooleanProperty targetMatched = new SimpleBooleanProperty();

        public ValueRow(ValueMapping2 mapping) {
            applyMapping(mapping);
        }

        /**
         * Unmapped row for a source option, shown with the option's display label. In mode 1,
         * applyMapping(null) then nulls both values, because matched is true.
         */
        public ValueRow(ChoiceOption option) {
            sourceValue.setValue(option.getValue());
            targetValue.setValue(option.getDisplayLabel());
            matched.setValue(true);
            applyMapping(null);
        }

        /**
         * Unmapped row for a source value that has just lost its mapping. The display text comes
         * from the source session's label for the value. A lookup failure or a missing source
         * field leaves the label null, and the raw value is shown instead, so "3" without a label
         * displays as "3".
         */
        public ValueRow(String srcValue) {
            String srcLabel = null;
            try {
                if (source.get() != null) {
                    srcLabel = context.getSourceSession().getLabelForValue(definition.getSourceForm(), source.get().getName(), srcValue);
                }
            } catch (Exception ex) {
            }
            if (srcLabel == null) {
                sourceValue.setValue(srcValue);
                targetValue.setValue(srcValue);
                matched.setValue(true);
            } else {
                sourceValue.setValue(srcValue);
                targetValue.setValue(srcLabel);
                matched.setValue(true);
            }
            applyMapping(null);
        }

        /**
         * Sets or clears the mapping and recomputes labels and flags. With null, the mapping side
         * is blanked, and in mode 1 a matched row also loses its values. With a mapping, the
         * source side is resolved against the current source field: when there is none,
         * targetValue and matched keep their previous values, and a lookup error falls back to the
         * raw value with matched set to true. Returns whether a source value remains.
         */
        private boolean applyMapping(ValueMapping2 mapping) {
            this.mapping = mapping;
            if (mapping == null) {
                sourceLabel.setValue(null);
                targetLabel.setValue(null);
                if (ValueMapper.this.mode.get() == 1 && matched.getValue()) {
                    sourceValue.setValue(null);
                    targetValue.setValue(null);
                }
            } else {
                sourceValue.setValue(mapping.getSourceValue());
                try {
                    if (source.get() != null) {
                        targetValue.setValue(source.get().getObjectKind(mapping.getSourceValue()));
                        if (targetValue.getValue() == null) {
                            targetValue.setValue(mapping.getSourceValue());
                        }
                        matched.setValue(source.get().contains(mapping.getSourceValue()));
                    }
                } catch (Exception ex) {
                    targetValue.setValue(mapping.getSourceValue());
                    matched.setValue(true);
                }

                // The target side is resolved only when the target field is a FieldDef. Any other
                // target kind shows the raw value and is reported unmatched, and so is a null
                // target value or a lookup error.
                sourceLabel.setValue(mapping.getTargetValue());
                try {
                    if (mapping.getTargetValue() == null) {
                        targetLabel.setValue(null);
                        targetMatched.setValue(false);
                    } else if (targetField instanceof FieldDef) {
                        FieldDef fieldDef = (FieldDef) targetField;
                        targetLabel.setValue(fieldDef.getObjectKind(mapping.getTargetValue()));
                        if (targetLabel.getValue() == null) {
                            targetLabel.setValue(mapping.getTargetValue());
                        }
                        targetMatched.setValue(fieldDef.contains(mapping.getTargetValue()));
                    } else {
                        targetMatched.setValue(false);
                        targetLabel.setValue(mapping.getTargetValue());
                    }
                } catch (Exception ex) {
                    targetLabel.setValue(mapping.getTargetValue());
                    targetMatched.setValue(false);
                }
            }
            return sourceValue.getValue() != null;
        }

        public boolean isLinked() {
            return this.mapping != null;
        }

        public ValueMapping2 getMapping() {
            return mapping;
        }

        public final SimpleStringProperty sourceLabelProperty() {
            return sourceLabel;
        }

        public final String getSourceLabel() {
            return sourceLabel.getValue();
        }

        public final SimpleStringProperty targetLabelProperty() {
            return targetLabel;
        }

        public final String getTargetLabel() {
            return targetLabel.getValue();
        }

        public final SimpleStringProperty sourceValueProperty() {
            return sourceValue;
        }

        public final String getSourceValue() {
            return sourceValue.getValue();
        }

        public final SimpleStringProperty targetValueProperty() {
            return targetValue;
        }

        public final String getTargetValue() {
            return targetValue.getValue();
        }

        public final SimpleBooleanProperty targetMatchedProperty() {
            return targetMatched;
        }

        public final Boolean getTargetMatched() {
            return targetMatched.getValue();
        }

        public final SimpleBooleanProperty matchedProperty() {
            return matched;
        }

        public final Boolean getMatched() {
            return matched.getValue();
        }

        /**
         * Example: sourceLabel "3" with targetLabel "High" gives "Data value: 3" and "Display
         * value: High" on two lines. Equal labels give just "3", and two null labels give {NULL}.
         */
        public String displayText() {
            if (sourceLabel.getValue() == null) {
                if (targetLabel.getValue() == null) {
                    return "{NULL}";
                } else {
                    return targetLabel.getValue();
                }
            }
            if (sourceLabel.getValue().equals(targetLabel.getValue())) {
                return sourceLabel.getValue();
            } else if (targetLabel.getValue() == null) {
                return String.format("Data value: %s\nDisplay value: {NULL}", sourceLabel.getValue());
            } else {
                return String.format("Data value: %s\nDisplay value: %s", sourceLabel.getValue(), targetLabel.getValue());
            }
        }

        /**
         * Same rules as displayText, applied to sourceValue and its display text targetValue.
         */
        public String displayValue() {
            if (sourceValue.getValue() == null) {
                if (targetValue.getValue() == null) {
                    return "{NULL}";
                } else {
                    return targetValue.getValue();
                }
            }
            if (sourceValue.getValue().equals(targetValue.getValue())) {
                return sourceValue.getValue();
            } else if (targetValue.getValue() == null) {
                return String.format("Data value: %s\nDisplay value: {NULL}", sourceValue.getValue());
            } else {
                return String.format("Data value: %s\nDisplay value: %s", sourceValue.getValue(), targetValue.getValue());
            }
        }

        /**
         * Orders rows by source value ignoring case, so "apple" sorts before "Banana". The null
         * checks test the property objects, which are assigned when the row is created.
         */
        public int compareToRow(ValueRow v) {
            if (sourceValue == null) {
                return -1;
            }
            if (v.sourceValue == null) {
                return 1;
            }
            return sourceValue.getValue().compareToIgnoreCase(v.sourceValue.getValue());
        }

        @Override
        public String toString() {
            return sourceValue.getValue();
        }

        /**
         * Raw Comparable: any argument that is not a ValueRow makes the cast throw
         * ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            return compareToRow((ValueRow) o);
        }
    }
}
