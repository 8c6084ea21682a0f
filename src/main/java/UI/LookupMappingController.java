/*
 * Edits one LookupMapping in the field-mapping pane. open loads the mapping's query, value field,
 * no-match and multi-match actions and default value into the controls. Choosing a query reloads
 * the value-field list from the server that query searches. isEditable compares the controls with
 * the stored mapping; hasChanges builds a candidate mapping from the controls and validates it,
 * showing any errors; canApply writes the controls back into the mapping, notifies its observers
 * and updates the mapping definition. Apply runs validation before the write-back, and Revert
 * simply reruns open.
 */
package UI;

import Controls.ShortcutFriendlyTextField;
import UI.dialogs.Dialogs;
import app.form.FormCache;
import app.util.AppConstants;
import mapping.ChangeEvent;
import mapping.FieldMapping;
import mapping.LookupMapping;
import mapping.LookupQuery;
import mapping.MappingDefinition;
import mapping.Project;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;

/**
 * Editor of a lookup field mapping (FieldMappingLookup.fxml): the target takes a field of the record found by one of
 * the form mapping's lookup queries.
 */
public class LookupMappingController extends AbstractFormView {

    private LookupMapping lookupMapping;

    @FXML
    private AnchorPane paneMain;
    @FXML
    private Label lblTitle;
    @FXML
    private ComboBox<LookupQuery> cboLookupQuery;
    @FXML
    private ComboBox<String> cboValueField;
    @FXML
    private ComboBox<String> cboNoMatchAction;
    @FXML
    private ComboBox<String> cboMultiMatchAction;
    @FXML
    private ShortcutFriendlyTextField txtDefaultValue;
    @FXML
    private Button btnApply;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        super.initialize(url, rb);
        // Both action combos hold the describe* labels; canApply and isEditable turn them back
        // into enum values with the matching parse* methods.
        List<String> labels = new ArrayList<>();
        for (LookupQuery.NoMatchAction action : LookupQuery.NoMatchAction.values()) {
            labels.add(LookupQuery.describeNoMatchAction(action));
        }
        cboNoMatchAction.setItems(FXCollections.observableList(labels));
        labels = new ArrayList<>();
        for (LookupQuery.ConcatMode mode : LookupQuery.ConcatMode.values()) {
            labels.add(LookupQuery.describeConcatMode(mode));
        }
        cboMultiMatchAction.setItems(FXCollections.observableList(labels));
        String setDefault = LookupQuery.describeNoMatchAction(LookupQuery.NoMatchAction.Set_Default);
        // The default value box is disabled unless at least one of the two action combos currently
        // shows the Set_Default description.
        txtDefaultValue.disableProperty().bind(Bindings.notEqual(cboNoMatchAction.valueProperty(), setDefault)
                .and(Bindings.notEqual(cboMultiMatchAction.valueProperty(), setDefault)));
        // Fires for each value change, including the setValue in open, so the value-field list
        // follows the query shown.
        cboLookupQuery.valueProperty().addListener(new ChangeListener<LookupQuery>() {
            @Override
            public void changed(ObservableValue<? extends LookupQuery> observable, LookupQuery oldValue, LookupQuery newValue) {
                loadValueFields(newValue);
            }
        });
        btnApply.setTooltip(new Tooltip("(CTRL+A)\nApply Changes made to this mapping."));
    }

    @Override
    public boolean isOwnedBy(Node node) {
        // Only nodes inside paneMain count as owned; null never does.
        return node != null && isDescendantOf(paneMain, node);
    }

    @Override
    public void open(Project project, MappingDefinition mappingDefinition, FieldMapping fieldMapping) throws Exception {
        // The Ctrl+A shortcut is bound only when the project changes, so reopening mappings of the
        // same project does not bind it again.
        if (this.project != project) {
            this.project = project;
            bindShortcut(btnApply.getScene(), btnApply, paneMain, KeyCode.A);
        }
        this.session = mappingDefinition;
        this.lookupMapping = (LookupMapping) fieldMapping;

        cboLookupQuery.setItems(mappingDefinition.getOwner().getLookupQueries());
        lblTitle.setText(String.format("%s   [Lookup Mapping]", lookupMapping.getTargetField()));
        // This setValue triggers the query listener, which reloads the value-field list before the
        // value field is set on the next line.
        cboLookupQuery.setValue(mappingDefinition.getOwner().findLookupQuery(lookupMapping.getQueryIdentifier()));
        cboValueField.setValue(lookupMapping.getValueField());
        cboNoMatchAction.setValue(LookupQuery.describeNoMatchAction(lookupMapping.getNoMatchAction()));
        cboMultiMatchAction.setValue(LookupQuery.describeConcatMode(lookupMapping.getMultiMatchAction()));
        txtDefaultValue.setText(lookupMapping.getDefaultValue());
    }

    // Lists the fields of the search form of the query
    private void loadValueFields(LookupQuery query) {
        // Before the first open the project is null, so the list is simply emptied.
        if (query == null || project == null) {
            cboValueField.setItems(FXCollections.observableArrayList());
            return;
        }
        try {
            // A TARGET query searches the target session; any other type, null included, searches
            // the source session.
            FormCache cache = LookupQuery.TARGET.equals(query.getType()) ? project.getTargetSession() : project.getSourceSession();
            cboValueField.setItems(FXCollections.observableList(cache.getFieldNames(query.getSearchForm(), null, null, false, null, null)));
        } catch (Exception ex) {
            // On failure the error is shown and the combo keeps its previous items.
            Dialogs.showError(project, "Failed to List the Search Form Fields", ex);
        }
    }

    private String getQueryIdentifier() {
        // No chosen query gives a null identifier, which canApply stores as such.
        return cboLookupQuery.getValue() == null ? null : cboLookupQuery.getValue().getIdentifier();
    }

    @Override
    public boolean canApply() {
        // Writes the controls into the mapping without validating; handleApply only calls this
        // after hasChanges has passed.
        lookupMapping.setQueryIdentifier(getQueryIdentifier());
        lookupMapping.setValueField(getComboText(cboValueField));
        lookupMapping.setNoMatchAction(LookupQuery.parseNoMatchAction(cboNoMatchAction.getValue()));
        lookupMapping.setMultiMatchAction(LookupQuery.parseConcatMode(cboMultiMatchAction.getValue()));
        lookupMapping.setDefaultValue(txtDefaultValue.getText());
        // Observers are told of the update before the mapping definition stores the mapping.
        lookupMapping.notifyObservers(new ChangeEvent(lookupMapping, ChangeEvent.ChangeKind.UPDATE));
        session.updateFieldMapping(lookupMapping);
        return true;
    }

    /**
     * Validates the edited mapping, showing the errors found
     * @return true if it is valid
     */
    @Override
    public boolean hasChanges() {
        // A separate candidate is built from the controls, with the action combo labels passed as
        // they stand, so the stored mapping is untouched until canApply.
        LookupMapping candidate = new LookupMapping(session, lookupMapping.getTargetField(), lookupMapping.getTargetKind(),
                getQueryIdentifier(), getComboText(cboValueField), cboNoMatchAction.getValue(),
                cboMultiMatchAction.getValue(), txtDefaultValue.getText());
        StringBuilder errors = new StringBuilder();
        try {
            // validateMapping appends messages to errors and returns their count; any count above
            // zero rejects the edit.
            if (candidate.validateMapping(errors, project, session) > 0) {
                Dialogs.showErrorMessage("Lookup Mapping is Invalid", errors.toString());
                return false;
            }
        } catch (Exception ex) {
            Dialogs.showException(project, "Error while Performing Validation", ex);
            return false;
        }
        return true;
    }

    /**
     * @return true if the edit differs from the mapping (or no mapping is loaded)
     */
    @Override
    public boolean isEditable() {
        // With no mapping loaded there is nothing to compare, so it counts as changed.
        if (lookupMapping == null) {
            return true;
        }
        // Text values compare with equalsOrBothEmpty, so null and an empty string are equal; the
        // actions compare as parsed enum values.
        return !AppConstants.equalsOrBothEmpty(lookupMapping.getQueryIdentifier(), getQueryIdentifier())
                || !AppConstants.equalsOrBothEmpty(lookupMapping.getValueField(), getComboText(cboValueField))
                || lookupMapping.getNoMatchAction() != LookupQuery.parseNoMatchAction(cboNoMatchAction.getValue())
                || lookupMapping.getMultiMatchAction() != LookupQuery.parseConcatMode(cboMultiMatchAction.getValue())
                || !AppConstants.equalsOrBothEmpty(lookupMapping.getDefaultValue(), txtDefaultValue.getText());
    }

    @Override
    public FieldMapping getSelectedField() {
        return lookupMapping;
    }

    @Override
    public Node getView() {
        return cboLookupQuery;
    }

    @Override
    public double getScale() {
        return paneMain.getPrefHeight();
    }

    @FXML
    private void handleApply(ActionEvent event) {
        // The mapping is written only when validation succeeds.
        if (hasChanges()) {
            canApply();
        }
    }

    @FXML
    private void handleValidate(ActionEvent event) {
        // The success message appears only if validation found no errors; failures are already
        // reported inside hasChanges.
        if (hasChanges()) {
            Dialogs.showInformation("Lookup Mapping Validation", "The lookup mapping is valid.");
        }
    }

    @FXML
    private void handleRevert(ActionEvent event) {
        try {
            // Reloads the controls from the stored mapping; the project is unchanged, so no
            // shortcut is rebound.
            open(project, session, lookupMapping);
        } catch (Exception ex) {
            Dialogs.showException(project, "Failed to Display Mapping", ex);
        }
    }
}
