/*
 * Edits the delete options of a form mapping through four combo boxes of enum labels, two query
 * areas, a key-mapping check box and a multi-select list of mapped target fields. loadModel copies
 * the stored DeleteOption into the controls and hasChanges compares the controls with it.
 * applyChanges checks both queries and only then writes every control back. The combo boxes hold
 * display labels, not enum values, so each private getter maps the chosen label back to its enum.
 * Bindings set up once in initialize decide which controls are enabled.
 */
package UI;

import app.util.AppConstants;
import formula.Fragment;
import formula.Qualifier;
import mapping.DataMappingDefinition;
import mapping.DeleteOption;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

/**
 * Controller of the Deletions tab of the form-mapping editor (DMDDeletionOptions.fxml).
 * Edits the delete options of the form mapping; changes are kept in the tab until applied.
 */
public class DeletionOptionsController implements Initializable {

    /**
     * Null before setModel or loadModel and after dispose; while it is null, hasChanges returns
     * false and refreshDisplay and onQualifierChanged do nothing.
     */
    private DataMappingDefinition mappingDefinition;
    private Stage stage;

    @FXML
    private ComboBox<String> cboDeleteType;
    @FXML
    private ComboBox<String> cboTiming;
    @FXML
    private ComboBox<String> cboExclusion;
    @FXML
    private ComboBox<String> cboSourceScope;
    @FXML
    private TextArea txtTargetQuery;
    @FXML
    private TextArea txtSourceQuery;
    @FXML
    private CheckBox chkUseKeyMapping;
    @FXML
    private ListView<String> lstMatchFields;
    @FXML
    private Label lblSourceFilter;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each combo box lists its enum's labels in declaration order. The getters below scan the
        // same enums to turn a label back into a value, so labels and values must stay one-to-one.
        List<String> labels = new ArrayList<>();
        for (DeleteOption.DeleteType t : DeleteOption.DeleteType.values()) {
            labels.add(DeleteOption.getDeleteTypeLabel(t));
        }
        cboDeleteType.setItems(FXCollections.observableList(labels));
        labels = new ArrayList<>();
        for (DeleteOption.DeleteTiming t : DeleteOption.DeleteTiming.values()) {
            labels.add(DeleteOption.getTimingLabel(t));
        }
        cboTiming.setItems(FXCollections.observableList(labels));
        labels = new ArrayList<>();
        for (DeleteOption.ExclusionOption o : DeleteOption.ExclusionOption.values()) {
            labels.add(DeleteOption.getExclusionLabel(o));
        }
        cboExclusion.setItems(FXCollections.observableList(labels));
        labels = new ArrayList<>();
        for (DeleteOption.SourceScope s : DeleteOption.SourceScope.values()) {
            labels.add(DeleteOption.getSourceScopeLabel(s));
        }
        cboSourceScope.setItems(FXCollections.observableList(labels));
        lstMatchFields.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Only the controls of the chosen delete type are enabled
        String none = DeleteOption.getDeleteTypeLabel(DeleteOption.DeleteType.NONE);
        String unmatched = DeleteOption.getDeleteTypeLabel(DeleteOption.DeleteType.DELETE_UNMATCHED);
        // Timing is disabled exactly when the chosen label is the NONE label.
        cboTiming.disableProperty().bind(Bindings.equal(cboDeleteType.valueProperty(), none));
        // Exclusion and the target query follow the timing box, so they are enabled for every
        // delete type except NONE.
        cboExclusion.disableProperty().bind(cboTiming.disableProperty());
        txtTargetQuery.disableProperty().bind(cboTiming.disableProperty());
        // The source-side controls are enabled only for DELETE_UNMATCHED; every other type,
        // including NONE, disables them.
        cboSourceScope.disableProperty().bind(Bindings.notEqual(cboDeleteType.valueProperty(), unmatched));
        chkUseKeyMapping.disableProperty().bind(cboSourceScope.disableProperty());
        // The match fields are also disabled while the key-mapping box is checked, even with
        // DELETE_UNMATCHED chosen.
        lstMatchFields.disableProperty().bind(cboSourceScope.disableProperty().or(chkUseKeyMapping.selectedProperty()));
        // The source query is editable only when DELETE_UNMATCHED and the DEFINED_QUERY scope are
        // both chosen.
        txtSourceQuery.disableProperty().bind(cboSourceScope.disableProperty().or(Bindings.notEqual(cboSourceScope.valueProperty(),
                DeleteOption.getSourceScopeLabel(DeleteOption.SourceScope.DEFINED_QUERY))));
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * @param dmd form mapping whose delete options are edited
     */
    public void setModel(DataMappingDefinition dmd) {
        // Only stores the mapping; unlike loadModel, it leaves the controls as they are.
        this.mappingDefinition = dmd;
    }

    /**
     * Shows the delete options of the form mapping, discarding any edit
     * @param dmd
     */
    public void loadModel(DataMappingDefinition dmd) {
        this.mappingDefinition = dmd;
        DeleteOption options = dmd.getDeleteOptions();
        cboDeleteType.setValue(DeleteOption.getDeleteTypeLabel(options.getDeleteOption()));
        cboTiming.setValue(DeleteOption.getTimingLabel(options.getTiming()));
        cboExclusion.setValue(DeleteOption.getExclusionLabel(options.getExclusionOption()));
        cboSourceScope.setValue(DeleteOption.getSourceScopeLabel(options.getSourceScope()));
        txtTargetQuery.setText(options.getTargetQuery());
        txtSourceQuery.setText(options.getSourceQuery());
        chkUseKeyMapping.setSelected(options.isUseKeyMapping());
        // The field list is reloaded from the current mapping before the stored names are
        // selected, because selecting by name needs the items to be in the list already.
        refreshDisplay();
        // Clearing discards the selection that refreshDisplay carried over, so only the stored
        // names end up selected.
        lstMatchFields.getSelectionModel().clearSelection();
        for (String field : options.getMappingFieldNames()) {
            lstMatchFields.getSelectionModel().select(field);
        }
        onQualifierChanged();
    }

    /**
     * Shows the current source filter, which the "Source Filter Query" scope uses
     */
    public void onQualifierChanged() {
        if (mappingDefinition != null) {
            String qualification = mappingDefinition.getSourceQualification();
            lblSourceFilter.setText(qualification == null || qualification.isEmpty() ? "(no source filter)" : qualification);
        }
    }

    /**
     * Reloads the list of mapped target fields the records can be matched on, keeping the selection;
     * on the FX thread, as a background task's mapping changes call it too
     */
    public void refreshDisplay() {
        // Off the FX thread, it reposts itself with runLater and returns at once, so the rebuild
        // happens later rather than before the caller goes on.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::refreshDisplay);
            return;
        }
        if (mappingDefinition == null) {
            return;
        }
        // The selection is copied before setItems replaces the list, then reapplied by field name
        // to the new sorted list.
        List<String> selected = new ArrayList<>(lstMatchFields.getSelectionModel().getSelectedItems());
        ObservableList<String> fields = FXCollections.observableArrayList(mappingDefinition.getFieldMappings().getMappedTargetFields());
        FXCollections.sort(fields);
        lstMatchFields.setItems(fields);
        for (String field : selected) {
            lstMatchFields.getSelectionModel().select(field);
        }
    }

    /**
     * @return true if the tab differs from the form mapping's delete options
     */
    public boolean hasChanges() {
        if (mappingDefinition == null) {
            return false;
        }
        DeleteOption options = mappingDefinition.getDeleteOptions();
        // Enums are compared by identity and the queries with equalsOrBothEmpty. The match fields
        // are compared as sets in both directions, so order and duplicates are ignored: a
        // selection of B, A against stored A, B counts as no change.
        return getDeleteType() != options.getDeleteOption()
                || getTiming() != options.getTiming()
                || getExclusion() != options.getExclusionOption()
                || getSourceScope() != options.getSourceScope()
                || !AppConstants.equalsOrBothEmpty(txtTargetQuery.getText(), options.getTargetQuery())
                || !AppConstants.equalsOrBothEmpty(txtSourceQuery.getText(), options.getSourceQuery())
                || chkUseKeyMapping.isSelected() != options.isUseKeyMapping()
                || !new ArrayList<>(lstMatchFields.getSelectionModel().getSelectedItems()).containsAll(options.getMappingFieldNames())
                || !options.getMappingFieldNames().containsAll(lstMatchFields.getSelectionModel().getSelectedItems());
    }

    /**
     * Checks the queries with the qualification parser, then writes the tab to the form mapping's delete options
     * @return true when applied
     * @throws Exception the parser's message when a query is invalid
     */
    public boolean applyChanges() throws Exception {
        String targetQuery = txtTargetQuery.getText();
        String sourceQuery = txtSourceQuery.getText();
        // Both queries are parsed before anything is written, so an invalid query throws and
        // leaves the options untouched. The Qualifier objects are built only for this check.
        try {
            new Qualifier(Fragment.Purpose.TARGET_FILTER, targetQuery);
        } catch (Exception ex) {
            // The message names the failing query, puts the parser's text on the next line and
            // keeps the parser exception as its cause.
            throw new Exception(String.format("Invalid Target Query\n%s", ex.getMessage()), ex);
        }
        try {
            new Qualifier(Fragment.Purpose.SOURCE_FILTER, sourceQuery);
        } catch (Exception ex) {
            throw new Exception(String.format("Invalid Source Query\n%s", ex.getMessage()), ex);
        }

        DeleteOption options = mappingDefinition.getDeleteOptions();
        options.setDeleteOption(getDeleteType());
        options.setDeleteTiming(getTiming());
        options.setExclusionOption(getExclusion());
        options.setSourceScope(getSourceScope());
        options.setTargetQuery(targetQuery);
        options.setSourceQuery(sourceQuery);
        options.setUseKeyMapping(chkUseKeyMapping.isSelected());
        List<String> matchFields = new ArrayList<>(lstMatchFields.getSelectionModel().getSelectedItems());
        // ArrayList.equals compares in order, so the mappings are cleared and re-added in
        // selection order whenever the names or their order differ.
        if (!matchFields.equals(options.getMappingFieldNames())) {
            options.clearMappings();
            for (String field : matchFields) {
                options.addMapping(field);
            }
        }
        // Always true once reached; a failed check shows up only as the exception.
        return true;
    }

    public void dispose() {
        mappingDefinition = null;
        stage = null;
    }

    private DeleteOption.DeleteType getDeleteType() {
        for (DeleteOption.DeleteType t : DeleteOption.DeleteType.values()) {
            if (DeleteOption.getDeleteTypeLabel(t).equals(cboDeleteType.getValue())) {
                return t;
            }
        }
        // A label that matches no enum falls back to NONE; this includes an empty box, whose value
        // is null.
        return DeleteOption.DeleteType.NONE;
    }

    private DeleteOption.DeleteTiming getTiming() {
        for (DeleteOption.DeleteTiming t : DeleteOption.DeleteTiming.values()) {
            if (DeleteOption.getTimingLabel(t).equals(cboTiming.getValue())) {
                return t;
            }
        }
        // An unmatched or empty timing box falls back to AFTER_MIGRATION.
        return DeleteOption.DeleteTiming.AFTER_MIGRATION;
    }

    private DeleteOption.ExclusionOption getExclusion() {
        for (DeleteOption.ExclusionOption o : DeleteOption.ExclusionOption.values()) {
            if (DeleteOption.getExclusionLabel(o).equals(cboExclusion.getValue())) {
                return o;
            }
        }
        // An unmatched or empty box falls back to NONE, and getSourceScope below does the same.
        return DeleteOption.ExclusionOption.NONE;
    }

    private DeleteOption.SourceScope getSourceScope() {
        for (DeleteOption.SourceScope s : DeleteOption.SourceScope.values()) {
            if (DeleteOption.getSourceScopeLabel(s).equals(cboSourceScope.getValue())) {
                return s;
            }
        }
        return DeleteOption.SourceScope.NONE;
    }
}
