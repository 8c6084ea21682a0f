/*
 * Builds and maintains the rows of a table that pairs each target field or project variable of a
 * data mapping definition with its field mapping. reload fills the list in three groups, in this
 * order: mappings whose target no longer resolves, the definition's variables, then the target
 * form's fields as returned by the target session, with the given filters applied to each group.
 * The view registers itself as an observer of the mappings, variables and definition it shows, and
 * update() then patches single rows from their change events instead of reloading. markDifferences
 * attaches the definition's reported differences to matching rows and makes listeners redraw.
 */
package UI.mapping;

import mapping.ChangeEvent;
import mapping.ChangeEvent.ChangeKind;
import mapping.ConnectionSource;
import mapping.DataMappingDefinition;
import mapping.FieldMapping;
import mapping.Project;
import mapping.ProjectVariables.Variable;
import app.form.ChoiceOption;
import app.form.FieldDef;
import migration.report.difference.Difference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class FieldMappingView implements Observer {

    private final Project context;
    private final DataMappingDefinition form;
    /**
     * Rows shown by the table, owned by this view: reload rebuilds them wholesale and update()
     * edits them in place. getEntries exposes the list itself and getEntriesView a read-only
     * wrapper.
     */
    private final ObservableList<FieldRow> entries;

    /**
     * Runs a full unfiltered reload during construction, so construction throws when the target
     * session does not know the definition's target form.
     */
    public FieldMappingView(Project context, DataMappingDefinition form) throws Exception {
        this.context = context;
        this.form = form;
        this.entries = FXCollections.observableArrayList();
        reload(form.getTargetForm(), form.getSourceForm(), null, null, false, null, null, null, null);
    }

    /**
     * Subscribes to the definition's mapping collection so its change events reach update();
     * reload on its own only subscribes to individual mappings, variables and the definition.
     */
    public void observeModel() {
        if (form != null) {
            form.getFieldMappings().addObserver(this);
        }
    }

    /**
     * Calls deleteObservers rather than removing only this view, and leaves the per-row mapping
     * and variable subscriptions made by reload in place.
     */
    public void unobserveModel() {
        form.getFieldMappings().deleteObservers();
    }

    public ObservableList<FieldRow> getEntries() {
        return entries;
    }

    /**
     * Reloads the mapping table
     *
     * @param nameFilter Filter by Field name
     * @param typeFilter Filter by Field type
     * @param mandatoryOnly If TRUE only mandatory fields
     * @param excludeFilter Excluded fields
     * @param includeFilter Included fields
     * @param sourceFilter Filter by mapping value
     * @throws Exception if the target form is not found
     */
    public final void reload(String targetForm, String sourceForm, String nameFilter, String typeFilter, boolean mandatoryOnly, Set<String> excludeFilter, Set<String> includeFilter, String sourceFilter, String mappingTypeFilterString) throws Exception {

        // A null type string means no mapping-type filtering; otherwise it is parsed once here and
        // compared by identity with each mapping's type below.
        FieldMapping.MappingType fieldMappingTypeFilter = (mappingTypeFilterString == null) ? null
                : FieldMapping.parseType(mappingTypeFilterString);

        // Detaches this view from the mappings of the rows about to be discarded. It can only
        // reach rows still in the list, so it must run before entries.clear().
        for (FieldRow row : entries) {
            if (row.mapping != null) {
                row.mapping.deleteObserver(this);
            }
        }

        entries.clear();
        // The name, type, mandatory, exclude and include filters are passed to the target session
        // here and are not checked again for these fields below. The form comes from the
        // definition, not from the targetForm argument, and a null result means that form is
        // unknown.
        List<FieldDef> serverFields = context.getTargetSession().getFields(form.getTargetForm(), nameFilter, typeFilter, mandatoryOnly, excludeFilter, includeFilter);
        if (serverFields == null) {
            throw new Exception(context.getTargetName(String.format("[#Form#] not found %s", form.getTargetForm())));
        }
        // remove fields excluded by the target server
        {
            // Fields are dropped through the iterator so the list can shrink while it is being
            // walked.
            Iterator<FieldDef> iterator = serverFields.iterator();
            while (iterator.hasNext()) {
                if (context.getTargetServer().isExcluded(iterator.next())) {
                    iterator.remove();
                }
            }
        }
        // Mappings are looked up in this map by variable identifier and by field name below.
        Map<String, FieldMapping> fieldMappings = form.getFieldMappings().getMappingMap();
        for (FieldMapping fieldMapping : fieldMappings.values()) {
            // A mapping whose target no longer resolves gets a placeholder row. Only the
            // source-value and mapping-type filters apply to these rows, so the name, type and
            // mandatory filters never hide them.
            if (fieldMapping.lookupTarget() == null) {
                FieldRow row = createUnmappedRow(fieldMapping);
                boolean include = true;
                if (sourceFilter != null) {
                    // Case-insensitive substring match: a filter of "cust" keeps a mapping whose
                    // display value is "CustomerId".
                    include = fieldMapping.getDisplayValue(sourceForm, targetForm).toUpperCase().contains(sourceFilter.toUpperCase());
                }
                if (fieldMappingTypeFilter != null) {
                    include = include && fieldMapping.getType() == fieldMappingTypeFilter;
                }
                if (include) {
                    entries.add(row);
                }
            }
        }

        // Observes the definition so that its change events reach update().
        form.getDefinition().addObserver(this);
        for (Variable variable : form.getDefinition().getVariables()) {
            // Observers are attached before filtering, so a variable or mapping whose row is
            // filtered out still sends events to update(), which finds no row for it and changes
            // nothing.
            FieldMapping mapping = fieldMappings.get(variable.getIdentifier());
            if (mapping != null) {
                mapping.addObserver(this);
            }
            variable.addObserver(this);
            FieldRow row = new FieldRow(mapping, variable);
            boolean include = true;
            // The filters are combined with AND; with only a name filter, "ord" keeps a variable
            // named "OrderDate".
            if (nameFilter != null) {
                include = variable.getName().toUpperCase().contains(nameFilter.toUpperCase());
            }
            if (typeFilter != null) {
                include &= variable.getCatalogName().toUpperCase().contains(typeFilter.toUpperCase());
            }
            if (sourceFilter != null) {
                include &= mapping != null && mapping.getDisplayValue(sourceForm, targetForm).toUpperCase().contains(sourceFilter.toUpperCase());
            }
            if (fieldMappingTypeFilter != null) {
                include &= mapping != null && mapping.getType() == fieldMappingTypeFilter;
            }
            // mandatoryOnly hides every variable row whatever the other filters say; for fields,
            // mandatory filtering was already done by getFields.
            if (mandatoryOnly) {
                include = false;
            }
            if (include) {
                entries.add(row);
            }
        }
        // Target form fields come last. A field without a mapping still gets a row unless a source
        // or mapping-type filter is set, because both of those filters require a mapping.
        for (FieldDef fieldDef : serverFields) {
            FieldMapping mapping = fieldMappings.get(fieldDef.getName());
            if (mapping != null) {
                mapping.addObserver(this);
            }
            FieldRow row = new FieldRow(mapping, fieldDef);
            boolean include = true;
            if (sourceFilter != null) {
                include = mapping != null && mapping.getDisplayValue(sourceForm, targetForm).toUpperCase().contains(sourceFilter.toUpperCase());
            }
            if (fieldMappingTypeFilter != null) {
                include = include && mapping != null && mapping.getType() == fieldMappingTypeFilter;
            }
            if (include) {
                entries.add(row);
            }
        }
        // Attaches differences to the freshly built rows; the boolean result is not used here.
        markDifferences();
    }

    /**
     * Moves this view's subscription from the row's old mapping to the new one, so the old mapping
     * stops notifying this view. A null mapping leaves the row unmapped and unsubscribed. Throws
     * when the new mapping's display value cannot be computed.
     */
    public void setRowMapping(FieldRow row, FieldMapping fieldMapping) throws Exception {
        if (row.hasMapping()) {
            row.getMapping().deleteObserver(this);
        }
        row.setMapping(fieldMapping);
        if (fieldMapping != null) {
            fieldMapping.addObserver(this);
        }
    }

    /**
     * Copies a variable's details into the row's display properties the same way
     * FieldRow.refreshValues copies its own target: the description takes the kind and the
     * required flag takes the system flag. The row's target is not changed, so getName and the
     * related getters still report the old target.
     */
    public void fillRowFromVariable(FieldRow row, Variable variable) {
        row.nameProperty().setValue(variable.getName());
        row.descriptionProperty().setValue(variable.getKind());
        row.labelProperty().setValue(variable.getLabel());
        row.typeProperty().setValue(variable.getCatalogName());
        row.requiredProperty().setValue(variable.isSystem());
    }

    /**
     * Read-only wrapper over the same list, so it reflects the reloads and updates made by this
     * view.
     */
    public ObservableList<FieldRow> getEntriesView() {
        return FXCollections.unmodifiableObservableList(entries);
    }

    /**
     * Only ChangeEvent arguments are handled. Mapping events are matched to rows by comparing the
     * mapping's target field with the row's name. Variable events are matched by object identity
     * with the row's target. Exceptions in either branch are logged rather than thrown, so one
     * failing event does not break the observer.
     */
    @Override
    public void update(Observable source, Object arg) {
        if (arg != null && arg instanceof ChangeEvent) {
            ChangeEvent event = (ChangeEvent) arg;
            try {
                if (event.getSource() instanceof FieldMapping) {
                    FieldMapping fieldMapping = (FieldMapping) event.getSource();
                    // ADD and UPDATE both rebind the first row whose name equals the mapping's
                    // target field. When no row matches, for example a filtered-out field, nothing
                    // changes and no row is added.
                    if (event.getKind() == ChangeKind.ADD || event.getKind() == ChangeKind.UPDATE) {
                        for (FieldRow row : entries) {
                            if (row.getName().equals(fieldMapping.getTargetField())) {
                                if (event.getKind() == ChangeKind.UPDATE || event.getKind() == ChangeKind.ADD) {
                                    setRowMapping(row, fieldMapping);
                                    break;
                                }
                            }
                        }
                        return;
                    } else if (event.getKind() == ChangeKind.REMOVE) {
                        Iterator<FieldRow> iterator = entries.iterator();
                        while (iterator.hasNext()) {
                            FieldRow row = iterator.next();
                            if (row.getName().equals(fieldMapping.getTargetField())) {
                                if (fieldMapping.lookupTarget() == null) {
                                    // The row is removed through the iterator because the list is
                                    // being walked.
                                    iterator.remove();
                                } else {
                                    setRowMapping(row, null);
                                }
                                return;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                context.getLog().error(ex);
            }
            if (event.getSource() instanceof Variable) {
                try {
                    Variable variable = (Variable) event.getSource();
                    if (event.getKind() == ChangeKind.REMOVE || event.getKind() == ChangeKind.UPDATE) {
                        for (FieldRow row : entries) {
                            // Only rows built from this exact variable instance match. The break
                            // after the switch stops the loop before it moves on over a list that
                            // REMOVE has just changed.
                            if (row.target == variable) {
                                switch (event.getKind()) {
                                    case UPDATE:
                                        row.refreshValues();
                                        break;
                                    case REMOVE:
                                        entries.remove(row);
                                        break;
                                }
                                break;
                            }
                        }
                    } else if (event.getKind() == ChangeKind.ADD) {
                        // The new variable is observed before its row exists, so its later UPDATE
                        // and REMOVE events are handled.
                        variable.addObserver(this);
                        // Inserts before the first row whose name sorts after the new name, using
                        // case-sensitive compareTo. With rows "Alpha" and "Delta" and a new
                        // "Beta", "Delta" is the first greater name, so the row goes in at index
                        // 1. The new row starts without a mapping.
                        for (int i = 0; i < entries.size(); i++) {
                            if (entries.get(i).name.getValue().toString().compareTo(variable.getName()) > 0) {
                                entries.add(i, new FieldRow(null, variable));
                                return;
                            }
                        }
                        // Appended when no existing name sorts after it, which includes an empty
                        // list.
                        entries.add(new FieldRow(null, variable));
                    }
                } catch (Exception ex) {
                    context.getLog().error(ex);
                }
            }
        }
    }

    /**
     * Replacing each element with itself makes the list fire a replace change for every index,
     * which prompts bound views to redraw. Differences are then cleared, so no row is flagged
     * until markDifferences runs again.
     */
    public void refreshEntries() {
        for (int i = 0; i < entries.size(); i++) {
            entries.set(i, entries.get(i));
            entries.get(i).clearDifferences();
        }
    }

    /**
     * Rebuilds the difference flags from scratch: every row is cleared, then each of the
     * definition's differences is attached to the row whose target is that difference's field.
     * Differences with no shown row are ignored. Returns true when at least one difference landed
     * on a row, because addDifference reports true after any add.
     */
    public boolean markDifferences() {

        // Keyed by the row's target object. If two rows shared a target, only the later one would
        // receive differences.
        Map<ConnectionSource, FieldRow> map = new HashMap<>(entries.size());
        for (FieldRow row : entries) {
            row.clearDifferences();
            map.put(row.target, row);
        }
        boolean hasDifferences = false;
        for (Difference diff : form.getDifferences()) {
            FieldRow relatedEntry = map.get(diff.getField());
            if (relatedEntry != null) {
                hasDifferences |= relatedEntry.addDifference(diff);
            }
        }

        // Self-replacement fires list changes so views redraw the rows whose flags changed.
        for (int i = 0; i < entries.size(); i++) {
            entries.set(i, entries.get(i));
        }

        return hasDifferences;
    }

    /**
     * Inner, non-static row type, because getMappedValue and getSourceValue read the outer
     * definition's forms. The xProperty members are snapshots copied from the target by
     * refreshValues, while getName, getLabel and the similar getters read the target live, so the
     * two can differ until refreshValues runs.
     */
    public class FieldRow {

        /**
         * The field, variable or placeholder this row describes; it is fixed for the row's
         * lifetime.
         */
        private final ConnectionSource target;
        private FieldMapping mapping;
        private final Property name = new SimpleStringProperty();
        private final Property label = new SimpleStringProperty();
        private final Property type = new SimpleStringProperty();
        private final SimpleBooleanProperty required = new SimpleBooleanProperty();
        private final Property mappingProperty = new SimpleStringProperty();
        private final Property mappedValue = new SimpleStringProperty();
        private final Property description = new SimpleStringProperty();
        /**
         * True while at least one difference is attached; addDifference and clearDifferences keep
         * it in step with the differences list.
         */
        private final SimpleBooleanProperty differenceFlag = new SimpleBooleanProperty();
        private final ObservableList<Difference> differences = FXCollections.observableArrayList();

        /**
         * setMapping runs before target is assigned; it reads only the mapping and the outer
         * definition, not target. When target is null, the display properties stay empty.
         */
        public FieldRow(FieldMapping mapping, ConnectionSource target) throws Exception {
            setMapping(mapping);
            this.target = target;
            if (target != null) {
                refreshValues();
            }
        }

        /**
         * Requires a non-null target.
         */
        protected final void refreshValues() {
            nameProperty().setValue(target.getName());
            descriptionProperty().setValue(target.getKind());
            labelProperty().setValue(target.getLabel());
            typeProperty().setValue(target.getCatalogName());
            requiredProperty().setValue(target.isSystem());
        }

        /**
         * Private; outside callers go through FieldMappingView.setRowMapping, which also moves the
         * observer registration. Throws if the mapping's display value cannot be computed.
         */
        private void setMapping(FieldMapping fieldMapping) throws Exception {
            this.mapping = fieldMapping;
            mappedValueProperty().setValue(getMappedValue());
            mappingProperty().setValue(getMappingType());
        }

        public boolean hasMapping() {
            return mapping != null;
        }

        public final Property nameProperty() {
            return name;
        }

        public final String getName() {
            return target == null ? null : target.getName();
        }

        public final Property descriptionProperty() {
            return description;
        }

        public final String getDescription() {
            return target == null ? null : target.getKind();
        }

        public Property mappingProperty() {
            return mappingProperty;
        }

        public String getMappingType() {
            return mapping == null ? null : FieldMapping.getTypeName(mapping.getType());
        }

        public final Property labelProperty() {
            return label;
        }

        public String getLabel() {
            return target == null ? null : target.getLabel();
        }

        public final Property typeProperty() {
            return type;
        }

        public String getType() {
            return target == null ? null : target.getCatalogName();
        }

        public final SimpleBooleanProperty requiredProperty() {
            return required;
        }

        /**
         * A row is required when its target is a system item; a row with no target is not
         * required.
         */
        public boolean isRequired() {
            return target != null && target.isSystem();
        }

        public Property mappedValueProperty() {
            return mappedValue;
        }

        /**
         * The display value is computed for the outer definition's source and target forms.
         */
        public String getMappedValue() throws Exception {
            return mapping == null ? null : mapping.getDisplayValue(form.getSourceForm(), form.getTargetForm());
        }

        public BooleanProperty differenceFlagProperty() {
            return differenceFlag;
        }

        /**
         * Always returns true, because the list is non-empty right after the add; markDifferences
         * ORs this result into its own.
         */
        boolean addDifference(Difference diff) {
            differences.add(diff);
            differenceFlag.setValue(differences.size() > 0);
            return differenceFlag.getValue();
        }

        public void clearDifferences() {
            differences.clear();
            differenceFlag.setValue(false);
        }

        /**
         * Rows without a mapping show the literal "Unmapped"; otherwise the mapping describes
         * itself for the definition's forms.
         */
        public String getSourceValue() throws Exception {
            return mapping == null ? "Unmapped" : mapping.describe(form.getSourceForm(), form.getTargetForm());
        }

        public FieldMapping getMapping() {
            return mapping;
        }

        /**
         * For placeholder rows this is the mapping's target field.
         */
        public String getKey() {
            return target.getSchemaName();
        }

        public ObservableList<Difference> getDifferences() {
            return FXCollections.unmodifiableObservableList(differences);
        }

        /**
         * Anything that is not a Variable counts as a field, including the placeholder targets
         * made by createUnmappedRow.
         */
        public FieldMapping.TargetType getMappingKind() {
            return (target instanceof Variable) ? FieldMapping.TargetType.VARIABLE : FieldMapping.TargetType.FIELD;
        }
    }

    /**
     * Builds a row for a mapping whose target is not among the form's fields or variables. The
     * anonymous target reads the mapping's target field live for its name, label and schema name,
     * and returns empty strings for kind and catalog name. It is neither system nor editable,
     * contains no values and returns null from its object lookups, so the row shows only the field
     * name.
     */
    private FieldRow createUnmappedRow(FieldMapping mapping) throws Exception {
        return new FieldRow(mapping, new ConnectionSource() {
            @Override
            public String getName() {
                return mapping.getTargetField();
            }

            @Override
            public String getLabel() {
                return mapping.getTargetField();
            }

            @Override
            public String getKind() {
                return "";
            }

            @Override
            public boolean isSystem() {
                return false;
            }

            @Override
            public String getSchemaName() {
                return mapping.getTargetField();
            }

            @Override
            public String getCatalogName() {
                return "";
            }

            @Override
            public boolean isEditable() {
                return false;
            }

            @Override
            public boolean contains(String val) {
                return false;
            }

            @Override
            public boolean isLoaded() {
                return true;
            }

            @Override
            public ChoiceOption findObject(String identifier) {
                return null;
            }

            @Override
            public List<ChoiceOption> listObjects() {
                return null;
            }

            @Override
            public String getObjectKind(String val) {
                return null;
            }

            @Override
            public String getOwnerName() {
                return null;
            }

        });
    }
}
