/*
 * Edits one ID replacement mapping through a JavaFX form. open copies the mapping's settings into
 * the controls and reloads the choice lists when the session changes. One shared listener keeps a
 * dirty flag by comparing every control with the stored mapping. Apply first builds a throwaway
 * mapping from the controls and validates it, then writes the control values back into the edited
 * mapping and the session. The FXML controls must be injected and initialize must run before open,
 * and open must run before any handler, because it sets the mapping the other methods read.
 */
package UI;

import Controls.FieldMappingComboBox;
import Controls.FieldsComboBox;
import Controls.SourceFieldFilteredComboBox;
import Controls.SourceFormsComboBox;
import Controls.TargetFormsComboBox;

import UI.dialogs.Dialogs;
import app.form.FieldDef;
import app.form.Form;
import app.util.AppConstants;
import formula.Expression;
import java.net.URL;
import java.util.HashSet;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import mapping.ChangeEvent;
import mapping.ConnectionSource;
import mapping.FieldMapping;
import mapping.IdListMapping;
import mapping.IdReplaceMapping;
import mapping.MappingDefinition;
import mapping.Project;
import mapping.ProjectVariables;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;

/**
 * Controller for the ID replacement panel; project and session are inherited from
 * AbstractFormView, while mapping is the edited object, which this controller also observes.
 */
public class ConditionMappingController extends AbstractFormView implements Initializable {

    /**
     * Both labels are list items and also the values that bindings, listeners, isEditable and
     * canApply compare against, so changing either text changes all those checks.
     */
    public static final String SOURCE_FIELD_LABEL = "Source Field";
    public static final String TEMPORARY_VARIABLE_LABEL = "Temporary Variable";

    /**
     * Holds the connection source returned by the mapping's lookupTarget, reset on every open.
     */
    private final SimpleObjectProperty<ConnectionSource> selectedSourceProperty = new SimpleObjectProperty();
    /**
     * Public so callers can observe unsaved edits; Apply and Revert are enabled only while it is
     * true, and canApply sets it back to false.
     */
    public final SimpleBooleanProperty dirtyProperty = new SimpleBooleanProperty();
    private IdReplaceMapping mapping;
    
    /**
     * A single listener shared by every editable control; it reruns the full comparison on each
     * change, so setting a control back to its stored value clears the flag again.
     */
    private final ChangeListener<Object> dirtyListener = new ChangeListener<Object>() {
        @Override
        public void changed(ObservableValue observable, Object oldValue, Object newValue) {
            dirtyProperty.setValue(isEditable());
        }
    };

    private final ChangeListener<String> sourceTypeListener = new ChangeListener<String>() {
        /**
         * Configure the Source Label depending on the data source type.
         */
        public void updateSourceLabel(ObservableValue observable, String oldValue, String newValue) {
            // If the new value is null, equals throws and the catch leaves the label text as it
            // was.
            try {
                if (newValue.equals(TEMPORARY_VARIABLE_LABEL))
                    lblSourceElement.setText("Source Variable");
                else
                    lblSourceElement.setText("Source Field");
            } catch (Exception ex) { }
        }
        @Override
        public void changed(ObservableValue<? extends String> value, String o, String o1) {
            updateSourceLabel(value, o, o1);
        }
    };
    
    /**
     * Tracks the source table checkbox; the label names a mapping rather than a table while it is
     * ticked.
     */
    private final ChangeListener<Boolean> sourceTableUseMappingListener = new ChangeListener<Boolean>() {
        /**
         * Configure the Source Table Label depending on whether a mapping supplies the table.
         */
        public void updateSourceTableLabel(ObservableValue observable, Boolean oldValue, Boolean newValue) {
            try {
                if (newValue) {
                    lblSourceTable.setText("Source Table Mapping");
                } else 
                    lblSourceTable.setText("Source Table");
            } catch (Exception ex) { }
        }
        @Override
        public void changed(ObservableValue<? extends Boolean> value, Boolean o, Boolean o1) {
            updateSourceTableLabel(value, o, o1);
        }
    };
    
    /**
     * Same labelling rule as the source side, applied to the target table checkbox.
     */
    private final ChangeListener<Boolean> targetTableUseMappingListener = new ChangeListener<Boolean>() {
        /**
         * Configure the Target Table Label depending on whether a mapping supplies the table.
         */
        public void updateTargetTableLabel(ObservableValue observable, Boolean oldValue, Boolean newValue) {
            try {
                if (newValue) {
                    lblTargetTable.setText("Target Table Mapping");
                } else 
                    lblTargetTable.setText("Target Table");
            } catch (Exception ex) { }
        }
        @Override
        public void changed(ObservableValue<? extends Boolean> value, Boolean o, Boolean o1) {
            updateTargetTableLabel(value, o, o1);
        }
    };
    
    /**
     * Injected by the FXML loader and null before loading, which is why open and the handlers
     * depend on loading having happened first.
     */
    @FXML private Label lblTitle;
    @FXML private Label lblSourceElement;
    @FXML private ComboBox<String> cboNoMatch;
    @FXML private ComboBox<String> cboMultiMatch;
    @FXML private ComboBox<ProjectVariables.Variable> cboTempVariable;
    @FXML private SourceFieldFilteredComboBox cboSourceField;
    @FXML private ComboBox<String> cboSourceType;
    @FXML private Button btnApply;
    @FXML private Button btnValidate;
    @FXML private Button btnRevert;
    @FXML private ProgressBar pBarLoading;
    @FXML private Label lblLoading;
    @FXML private AnchorPane pnlMain;
    @FXML private Label lblSourceTable;
    @FXML private Label lblTargetTable;
    @FXML private TargetFormsComboBox cboTargetTable;
    @FXML private FieldMappingComboBox cboTargetTableMapping;
    @FXML private FieldMappingComboBox cboSourceTableMapping;
    @FXML private SourceFormsComboBox cboSourceTable;
    @FXML private CheckBox chkSourceTableUseMapping;
    @FXML private CheckBox chkTargetTableUseMapping;
    @FXML private CheckBox chkIncludeEncodedQueryStrings;
    @FXML private CheckBox chkIncludeIDOnlyValues;
    @FXML private Tab tabGeneral;
    @FXML private Tab tabStandaloneID;
    @FXML private FieldMappingComboBox cboTargetReferenceTableMapping;
    @FXML private Label lblSourceReferenceTableMapping;
    @FXML private Label lblTargetReferenceTableMapping;
    @FXML private FieldMappingComboBox cboSourceReferenceTableMapping;
    @FXML private Tab tabQueryString;
    @FXML private TabPane thProperties;

    @Override
    /**
     * Lifecycle event when the controller is loaded.
     */
    public void initialize(URL url, ResourceBundle rb) {
        // The initial value is set before the label listener is attached, so this first selection
        // does not fire it.
        cboSourceType.getItems().add(SOURCE_FIELD_LABEL);
        cboSourceType.getItems().add(TEMPORARY_VARIABLE_LABEL);
        cboSourceType.setValue(SOURCE_FIELD_LABEL);
        cboSourceType.valueProperty().addListener(sourceTypeListener);
        chkSourceTableUseMapping.selectedProperty().addListener(sourceTableUseMappingListener);
        chkTargetTableUseMapping.selectedProperty().addListener(targetTableUseMappingListener);
        
        // Exactly one of the field and variable combos is visible; for example, choosing Temporary
        // Variable makes isNotEqualTo false, which hides the field combo and shows the variable
        // combo.
        cboSourceField.visibleProperty().bind(cboSourceType.valueProperty().isNotEqualTo(TEMPORARY_VARIABLE_LABEL));
        cboTempVariable.visibleProperty().bind(Bindings.not(cboSourceField.visibleProperty()));
        // Ticking a use-mapping checkbox hides the direct table combo, and the mapping combo's
        // visibility is bound as the negation, so only one of the pair ever shows.
        cboSourceTable.visibleProperty().bind(Bindings.not(chkSourceTableUseMapping.selectedProperty()));
        cboTargetTable.visibleProperty().bind(Bindings.not(chkTargetTableUseMapping.selectedProperty()));
        cboSourceTableMapping.visibleProperty().bind(Bindings.not(cboSourceTable.visibleProperty()));
        cboTargetTableMapping.visibleProperty().bind(Bindings.not(cboTargetTable.visibleProperty()));
        // The query string and standalone ID tabs stay disabled until their include checkbox is
        // ticked.
        tabQueryString.disableProperty().bind(Bindings.not(chkIncludeEncodedQueryStrings.selectedProperty()));
        tabStandaloneID.disableProperty().bind(Bindings.not(chkIncludeIDOnlyValues.selectedProperty()));
        
        cboNoMatch.getItems().addAll(IdReplaceMapping.noMatchActionNames());
        cboMultiMatch.getItems().addAll(IdReplaceMapping.multiMatchActionNames());

        // Every control that feeds isEditable is registered here; a control left off this list
        // would not enable Apply when it changes.
        cboSourceType.valueProperty().addListener(dirtyListener);
        cboSourceField.valueProperty().addListener(dirtyListener);
        cboTempVariable.valueProperty().addListener(dirtyListener);
        cboNoMatch.valueProperty().addListener(dirtyListener);
        cboMultiMatch.valueProperty().addListener(dirtyListener);
        
        cboSourceTableMapping.valueProperty().addListener(dirtyListener);
        cboTargetTableMapping.valueProperty().addListener(dirtyListener);
        cboTargetTable.valueProperty().addListener(dirtyListener);
        cboSourceTable.valueProperty().addListener(dirtyListener);
        chkSourceTableUseMapping.selectedProperty().addListener(dirtyListener);
        chkTargetTableUseMapping.selectedProperty().addListener(dirtyListener);
        chkIncludeEncodedQueryStrings.selectedProperty().addListener(dirtyListener);
        chkIncludeIDOnlyValues.selectedProperty().addListener(dirtyListener);
        
        cboSourceReferenceTableMapping.valueProperty().addListener(dirtyListener);
        cboTargetReferenceTableMapping.valueProperty().addListener(dirtyListener);

        // Validate is not bound, so it stays usable when nothing has changed.
        btnApply.disableProperty().bind(Bindings.not(dirtyProperty));
        btnRevert.disableProperty().bind(Bindings.not(dirtyProperty));
    }

    @Override
    public void open(Project project, MappingDefinition session, FieldMapping mapping) throws Exception {
        // The A-key shortcut for Apply is bound only when a different project arrives, not on
        // every open.
        if (project != this.project) {
            this.project = project;
            bindShortcut(btnApply.getScene(), btnApply, pnlMain, KeyCode.A);
        }
        
        // Each open starts on the General tab, even if another tab was showing before.
        thProperties.getSelectionModel().select(tabGeneral);

        // Compared before the field is overwritten, so it shows whether the caller switched
        // sessions.
        boolean sessionChanged = this.session != session;
        this.session = session;

        // Lists are rebuilt only for a new session or when the field list is still empty on first
        // use; repeat opens in the same session reuse them and only reset the values below.
        if (sessionChanged || cboSourceField.getItems().isEmpty()) {
            // The observer moves from the old mapping to the new one, so change events come only
            // from the mapping being shown.
            if (this.mapping != null) {
                this.mapping.deleteObserver(this);
            }
            // The cast requires the given FieldMapping to be an IdReplaceMapping; any other kind
            // throws ClassCastException.
            this.mapping = (IdReplaceMapping) mapping;
            this.mapping.addObserver(this);
            
            // The source field list is limited by createSourceFieldFilter to string fields; source
            // tables are unfiltered, while target tables exclude virtual forms.
            cboSourceField.loadFields(project.getSourceSession(), session.getSourceForm(), createSourceFieldFilter());
            cboSourceTable.loadForms(project.getSourceSession(), null);
            cboTargetTable.loadForms(project.getTargetSession(), Form.nonVirtualFilter());
            // All four mapping combos offer the same session mapping map.
            cboTargetTableMapping.setMappings(session.getMappingMap(), true, true);
            cboSourceTableMapping.setMappings(session.getMappingMap(), true, true);
            cboSourceReferenceTableMapping.setMappings(session.getMappingMap(), true, true);
            cboTargetReferenceTableMapping.setMappings(session.getMappingMap(), true, true);
            cboTempVariable.setItems(session.getProject().getVariables().getVariables());
        }

        // Assigned on every open so the values below come from the mapping just passed in, even
        // when the lists above were not rebuilt.
        this.mapping = (IdReplaceMapping) mapping;
        // For a target field named ParentId the title reads "ParentId   [ID Replacement Mapping]".
        this.lblTitle.setText(String.format("%s   [ID Replacement Mapping]", this.mapping.getTargetField()));
        selectedSourceProperty.set(this.mapping.lookupTarget());
        selectedSourceProperty.get();

        // For a variable source the field combo is cleared and the variable combo gets the stored
        // element; for a field source it is the reverse, so the hidden combo holds no stale value.
        cboSourceType.setValue(this.mapping.isTempVariableSource() ? TEMPORARY_VARIABLE_LABEL : SOURCE_FIELD_LABEL);
        cboSourceField.selectField(this.mapping.isTempVariableSource() ? null : this.mapping.getSourceField());
        cboTempVariable.setValue(this.mapping.isTempVariableSource() ? (ProjectVariables.Variable) this.mapping.getSourceElement() : null);
        cboNoMatch.setValue(IdReplaceMapping.noMatchActionLabel(this.mapping.getNoMatchAction()));
        cboMultiMatch.setValue(IdReplaceMapping.multiMatchActionLabel(this.mapping.getMultiMatchAction()));
        // The stored table name is looked up either as a mapping in the session or as a form in
        // the source session; the other combo is cleared and the checkbox set so the visibility
        // bindings show the matching combo.
        if (this.mapping.isSourceTableFromMapping()) {
            this.cboSourceTableMapping.setValue(this.session.findMapping(this.mapping.getSourceTable()));
            this.cboSourceTable.setValue(null);
            this.chkSourceTableUseMapping.setSelected(true);
        } else {
            this.cboSourceTableMapping.setValue(null);
            this.cboSourceTable.setValue(project.getSourceSession().findForm(this.mapping.getSourceTable()));
            this.chkSourceTableUseMapping.setSelected(false);
        }
        
        if (this.mapping.isTargetTableFromMapping()) {
            this.cboTargetTableMapping.setValue(this.session.findMapping(this.mapping.getTargetTable()));
            this.cboTargetTable.setValue(null);
            this.chkTargetTableUseMapping.setSelected(true);
        } else {
            this.cboTargetTableMapping.setValue(null);
            this.cboTargetTable.setValue(project.getTargetSession().findForm(this.mapping.getTargetTable()));
            this.chkTargetTableUseMapping.setSelected(false);
        }
        // Setting these checkboxes also enables or disables the two extra tabs through the
        // bindings in initialize.
        this.chkIncludeEncodedQueryStrings.setSelected(this.mapping.isIncludeEncodedQueries());
        this.chkIncludeIDOnlyValues.setSelected(this.mapping.isIncludeStandaloneIDs());
        // The reference table mappings are loaded whether or not standalone IDs are included.
        this.cboSourceReferenceTableMapping.setValue(session.findMapping(this.mapping.getStandaloneSourceRefTable()));
        this.cboTargetReferenceTableMapping.setValue(session.findMapping(this.mapping.getStandaloneTargetRefTable()));
    }

    @Override
    public boolean canApply() {
        if (Objects.equals(cboSourceType.getValue(), TEMPORARY_VARIABLE_LABEL)) {
            this.mapping.setTempVariableSource(true);
            // When no variable or field is selected, the previous source name is kept and only the
            // source type flag changes.
            if (cboTempVariable.getValue() != null) {
                mapping.setSourceField(cboTempVariable.getValue().getIdentifier());
            }
        } else {
            this.mapping.setTempVariableSource(false);
            if (cboSourceField.getValue() != null) {
                mapping.setSourceField(cboSourceField.getValue().getName());
            }
        }
        this.mapping.setNoMatchAction(IdReplaceMapping.parseNoMatchAction(cboNoMatch.getValue()));
        this.mapping.setMultiMatchAction(IdReplaceMapping.parseMultiMatchAction(cboMultiMatch.getValue()));
        // The stored name plus the checkbox flag tell whether the name refers to a mapping's
        // target field or to a form; getSourceTableName picks which one.
        this.mapping.setSourceTable(getSourceTableName(), this.chkSourceTableUseMapping.isSelected());
        this.mapping.setTargetTable(getTargetTableName(), this.chkTargetTableUseMapping.isSelected());
        
        this.mapping.setIncludeEncodedQueries(this.chkIncludeEncodedQueryStrings.isSelected());
        this.mapping.setIncludeStandaloneIDs(this.chkIncludeIDOnlyValues.isSelected());
        // A reference table is stored as the target field of the chosen mapping, or null when none
        // is chosen.
        this.mapping.setStandaloneSourceRefTable(this.cboSourceReferenceTableMapping.getValue() == null ? null : cboSourceReferenceTableMapping.getValue().getTargetField());
        this.mapping.setStandaloneTargetRefTable(this.cboTargetReferenceTableMapping.getValue() == null ? null : cboTargetReferenceTableMapping.getValue().getTargetField());
        // Observers are notified before the session is updated.
        mapping.notifyObservers(new ChangeEvent(this.mapping, ChangeEvent.ChangeKind.UPDATE));
        session.updateMapping(this.mapping);
        this.dirtyProperty.setValue(false);
        return true;
    }

    @Override
    public FieldMapping getSelectedField() {
        return mapping;
    }

    @Override
    public Node getView() {
        return cboSourceType;
    }

    @Override
    public boolean isEditable() {
        boolean changed = false;
        // src is the selected variable when the source type is Temporary Variable, otherwise the
        // selected field, and its name is compared with the stored source name.
        ConnectionSource src = IdListMapping.selectSource(Objects.equals(cboSourceType.getValue(), TEMPORARY_VARIABLE_LABEL), (FieldDef) cboSourceField.getValue(), (ProjectVariables.Variable) cboTempVariable.getValue());
        changed = changed || mapping.isTempVariableSource() != Objects.equals(cboSourceType.getValue(), TEMPORARY_VARIABLE_LABEL);
        changed = changed || !AppConstants.equalsOrBothEmpty(mapping.getSourceField(), src == null ? null : src.getName());
        // Only the resolved table names are compared; for example, ticking the mapping checkbox
        // with no mapping chosen yields null, which differs from a stored name and counts as a
        // change.
        changed = changed || !Objects.equals(mapping.getSourceTable(), getSourceTableName());
        changed = changed || !Objects.equals(mapping.getTargetTable(), getTargetTableName());
        // The combo labels are parsed back to action values before comparing, so the labels must
        // round-trip through the parse methods.
        changed = changed || mapping.getNoMatchAction() != IdReplaceMapping.parseNoMatchAction(cboNoMatch.getValue());
        changed = changed || mapping.getMultiMatchAction() != IdReplaceMapping.parseMultiMatchAction(cboMultiMatch.getValue());

        changed = changed || mapping.isIncludeEncodedQueries() != this.chkIncludeEncodedQueryStrings.isSelected();
        changed = changed || mapping.isIncludeStandaloneIDs() != this.chkIncludeIDOnlyValues.isSelected();;
        changed = changed || !Objects.equals(mapping.getStandaloneSourceRefTable(), this.cboSourceReferenceTableMapping.getValue() == null ? null : cboSourceReferenceTableMapping.getValue().getTargetField());
        changed = changed || !Objects.equals(mapping.getStandaloneTargetRefTable(), this.cboTargetReferenceTableMapping.getValue() == null ? null : cboTargetReferenceTableMapping.getValue().getTargetField());
        

        return changed;
    }

    @Override
    public boolean hasChanges() {
        ConnectionSource src = IdReplaceMapping.chooseSourceElement(Objects.equals(cboSourceType.getValue(), TEMPORARY_VARIABLE_LABEL), (FieldDef) cboSourceField.getValue(), (ProjectVariables.Variable) cboTempVariable.getValue());
        IdReplaceMapping newMapping = new IdReplaceMapping(this.project, this.session, mapping.getTargetField(), mapping.getTargetKind(), 
                cboSourceType.getValue().equals(TEMPORARY_VARIABLE_LABEL), src == null ? null : src.getName(), 
                chkSourceTableUseMapping.isSelected(), getSourceTableName(), chkTargetTableUseMapping.isSelected(), getTargetTableName(), 
                chkIncludeEncodedQueryStrings.isSelected(), chkIncludeIDOnlyValues.isSelected(), 
                cboSourceReferenceTableMapping.getValue() == null ? null : cboSourceReferenceTableMapping.getValue().getTargetField(), 
                cboTargetReferenceTableMapping.getValue() == null ? null : cboTargetReferenceTableMapping.getValue().getTargetField()
                , IdReplaceMapping.parseNoMatchAction(cboNoMatch.getValue()), 
                IdReplaceMapping.parseMultiMatchAction(cboMultiMatch.getValue()));

        StringBuilder errors = new StringBuilder();
        int errorCount = 0;
        try {
            // If collectErrors returns 2, the collected text is shown in one error dialog and the
            // method returns false, so handleApply stops before canApply.
            errorCount = newMapping.collectErrors(errors, this.project, this.session);
            if (errorCount > 0)
                Dialogs.showError("Mapping is Invalid", errors.toString());
        } catch (Exception ex) {
            // A failure during validation is reported in its own dialog and also counts as
            // invalid.
            Dialogs.showException(this.project, "Error while Performing Validation", ex);
            return false;
        }

        return errorCount == 0;
    }

    @Override
    public double getScale() {
        // Returns the main pane's preferred height.
        return pnlMain.getPrefHeight();
    }

    @FXML
    private void handleApply(ActionEvent event) {
        try {
            // Nothing is written unless validation passes; invalid input has already been reported
            // by hasChanges.
            if (!this.hasChanges())
                return;   
            canApply();
        } catch (Exception ex) {
            Dialogs.showException(project, "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleValidate(ActionEvent event) {
        try {
            // Only the success message is shown here, because hasChanges already displays any
            // errors.
            if (!this.hasChanges())
                return;   
            Dialogs.showInfo("Condition Mapping Validation", "The Condition mapping is valid.");
        } catch (Exception ex) {
            Dialogs.showException(project, "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleRevert(ActionEvent event) {
        try {
            // Reopening with the same project, session and mapping restores every control from the
            // stored mapping without rebuilding the lists, which leaves nothing to apply.
            open(project, session, mapping);
        } catch( Exception ex ) {
            Dialogs.showException(project, "Failed to Display Mapping", ex);
        }
    }
    
    private FieldsComboBox.FieldListFilter createSourceFieldFilter() {
        // Only STRING source fields are offered; the remaining filter arguments are passed as
        // null, null and true.
        Set<Expression.DataType2> includeTypes = new HashSet();
        includeTypes.add(Expression.DataType2.STRING);
        return SourceFieldFilteredComboBox.createFilter(null, null, includeTypes, true);
    }
    
    private String getSourceTableName() {
        // With the checkbox ticked the name is the chosen mapping's target field, otherwise the
        // chosen form's name; the combo that is not selected is ignored, and an empty selection
        // gives null.
        if (this.chkSourceTableUseMapping.isSelected()) {
            return this.cboSourceTableMapping.getValue() == null ? null : cboSourceTableMapping.getValue().getTargetField();
        }
        return this.cboSourceTable.getValue() == null ? null : this.cboSourceTable.getValue().getName();
    }
    
    private String getTargetTableName() {
        // Same rule as getSourceTableName, using the target checkbox and target combos.
        if (this.chkTargetTableUseMapping.isSelected()) {
            return this.cboTargetTableMapping.getValue() == null ? null : cboTargetTableMapping.getValue().getTargetField();
        }
        return this.cboTargetTable.getValue() == null ? null : this.cboTargetTable.getValue().getName();
    }
}
