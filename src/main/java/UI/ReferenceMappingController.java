/*
 * Drives a JavaFX form that edits one ReferenceFieldMapping. open loads the project, the
 * source-field list and the filtered key-mapping choices into the controls, then copies the
 * mapping's values into them. Listeners keep the key-mapping list and the dependent controls in
 * step. Edits stay in the controls until the apply handler runs hasChanges, which validates a
 * temporary mapping built from the controls, and then canApply, which writes the values back,
 * notifies observers and updates the session. The controller observes the current mapping and
 * listens to the project's form mappings, and open and detach remove these registrations before
 * replacing or dropping them.
 */
package UI;

import Controls.BackgroundLoadAutoCompleteComboBox;
import Controls.FieldMappingComboBox;
import Controls.KeyMappingSelectionComboBox;
import Controls.ShortcutFriendlyTextField;
import Controls.SourceFieldComboBox;
import UI.dialogs.Dialogs;
import app.form.FieldDef;
import app.util.AppConstants;
import diagnostics.LogEntry;
import mapping.ChangeEvent;
import mapping.ChangeEvent.ChangeKind;
import mapping.DataMappingDefinition;
import mapping.FieldMapping;
import mapping.KeyMapping.KeyType;
import mapping.Project;
import mapping.MappingDefinition;
import mapping.ReferenceFieldMapping;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

/**
 * FXML Controller class
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ReferenceMappingController extends AbstractFormView {

    // Key types allowed in the key-mapping combo: only definitions whose key mapping is of one of
    // these kinds are offered.
    private static final KeyType[] REFERENCE_SOURCE_TYPES = new KeyType[]{KeyType.Mappings, KeyType.RecordID};
    // Set form of the array, which is what buildMappingOptions and refreshMappingOptions take;
    // being unmodifiable, the shared static cannot be altered through it.
    private static final Set<KeyType> REFERENCE_SOURCE_TYPE_SET = Collections.unmodifiableSet(Arrays.stream(REFERENCE_SOURCE_TYPES).collect(Collectors.toSet()));

    // Mapping currently shown; this controller is registered as its observer from open until the
    // next open or detach.
    private ReferenceFieldMapping referenceMapping;
    // List shown in cboKeyMapping; keyMappingListener refilters this same list object in place
    // instead of replacing it.
    private ObservableList<DataMappingDefinition> keyMappingItems;
    // Kept so the listener can be removed from the project's form mappings on the next open or on
    // detach; otherwise every open would add another one.
    private ListChangeListener<DataMappingDefinition> keyMappingListener;

    @FXML
    private Label lblTitle;
    @FXML
    private AnchorPane paneReferenceMapping;
    @FXML
    private SourceFieldComboBox cboSourceField;
    @FXML
    private ComboBox<String> cboNoMatchAction;
    @FXML
    private ComboBox<String> cboMultiMatchAction;
    @FXML
    private ShortcutFriendlyTextField txtDefaultValue;
    @FXML
    private Button btnSourceFieldSearch;
    @FXML
    private Label lblDefaultValue;
    @FXML
    private ProgressBar pBarLoading;
    @FXML
    private Button btnApply;
    @FXML
    private Label lblLoading;
    @FXML
    private Label lblSourceField;
    @FXML
    private AnchorPane paneMain;
    @FXML
    private KeyMappingSelectionComboBox cboKeyMapping;
    @FXML
    private Label lblKeyMapping;
    @FXML
    private Label lblWarning;
    @FXML
    private Button btnValidate;
    @FXML
    private Button btnRevert;
    @FXML
    private VBox paneKeyMappingOptions;
    @FXML
    private RadioButton optUseRecordID;
    @FXML
    private ToggleGroup referenceSourceOption;
    @FXML
    private RadioButton optUseMapping;
    @FXML
    private FieldMappingComboBox cboSourceFieldMapping;
    @FXML
    private CheckBox chkUseSecondarySourceID;

    // Runs once when the FXML is loaded, before any open: sets the apply tooltip, wires the
    // key-mapping value listener and binds the referenced-mapping combo to the option buttons.
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        super.initialize(url, rb);

        this.btnApply.setTooltip(new Tooltip("(CTRL+A)\nApply Changes made to this mapping."));

        // Add a listener to refresh the list of available mappings when the associated key mapping changes.
        cboKeyMapping.valueProperty().addListener(new ChangeListener<DataMappingDefinition>() {
            @Override
            public void changed(ObservableValue<? extends DataMappingDefinition> observable, DataMappingDefinition oldValue,
                    DataMappingDefinition newValue) {
                // Three cases: a record-ID key mapping shows the warning and hides the options;
                // any other non-mappings key hides both; a mappings key, or no selection, shows
                // the options and reloads the field mappings of the selected definition.
                if (newValue != null && !newValue.getKeyMapping().isMappings()) {
                    if (newValue.getKeyMapping().isRecordID()) {
                        lblWarning.setVisible(true);
                        paneKeyMappingOptions.setVisible(false);
                    } else {
                        lblWarning.setVisible(false);
                        paneKeyMappingOptions.setVisible(false);
                    }

                } else {
                    lblWarning.setVisible(false);
                    paneKeyMappingOptions.setVisible(true);
                    refreshSourceFieldMappings();
                    // With no key mapping there are no field mappings to pick from, so the
                    // referenced mapping is cleared as well.
                    if (newValue == null) {
                        cboSourceFieldMapping.setValue(null);
                    }
                }

                // The secondary-ID checkbox only applies when the key mapping collects an
                // alternate source id; its label is built from the source session's display name
                // for the key mapping's source form.
                if (newValue != null && newValue.getKeyMapping().isAlternateSourceIdCollected()) {
                    chkUseSecondarySourceID.setVisible(true);
                    try {
                        chkUseSecondarySourceID.setText(String.format(project.getSourceSession()
                                .resolve("Source [#Field#] references the '%s' field"),
                                project.getSourceSession().getFormDisplay(newValue.getSourceForm())));
                    } catch (Exception ex) {
                        // Fall back to a generic label when the form name cannot be resolved
                        chkUseSecondarySourceID.setText("Source Field references the '<Secondary ID>' field");
                    }
                } else {
                    chkUseSecondarySourceID.setVisible(false);
                    // A null value leaves the checkbox untouched; otherwise it is unchecked, with
                    // a warning first only if it had been checked.
                    if (newValue != null) {
                        if (chkUseSecondarySourceID.isSelected()) {
                            Dialogs.showWarning("Invalid Refeference Mapping",
                                    "The Key Mapping selected does not support lookup using a Secondary Identifier (instance id).\n This option has been un-checked.");
                        }
                        chkUseSecondarySourceID.setSelected(false);
                    }
                }
            }
        });

        // The field-mapping combo is enabled only while "use mapping" is selected; choosing record
        // ID greys it out without clearing its value.
        cboSourceFieldMapping.disableProperty().bind(Bindings.not(optUseMapping.selectedProperty()));
    }    // End of initialise()

    @Override
    public double getScale() {
        // The main pane's preferred height is used as the scale.
        return this.paneMain.getPrefHeight();
    }

    @Override
    public boolean isOwnedBy(Node node) {
        return isDescendantOf(this.paneMain, node);
    }

    @Override
    public void open(Project project, MappingDefinition mappingDefinition, FieldMapping fieldMapping) throws Exception {

        // Uses the previously stored project, so the old listener is detached before this.project
        // may be replaced below; on the first open the listener is null and nothing is removed.
        if (this.keyMappingListener != null) {
            this.project.getSettings().getFormMappings().removeListener(this.keyMappingListener);
        }

        this.btnSourceFieldSearch.disableProperty().bind(this.cboSourceField.disableProperty());
        this.lblSourceField.setText(project.getSourceName(this.lblSourceField.getText()));

        // The shortcut binding and the action lists depend only on the project, so they are set up
        // once per project, not on every open.
        if (this.project != project) {
            // Project changed so set extra properties
            this.project = project;

            // Bind Ctrl+A to the apply button
            bindShortcut(this.btnApply.getScene(), this.btnApply, this.paneReferenceMapping, KeyCode.A);

            this.cboNoMatchAction.setItems(FXCollections.observableArrayList(ReferenceFieldMapping.getNoMatchActionNames()));
            this.cboMultiMatchAction.setItems(FXCollections.observableArrayList(ReferenceFieldMapping.getMultiMatchActionNames()));
        }

        // Source fields are reloaded only for a new mapping definition or when the combo holds no
        // items, for instance after a failed load; reopening the same definition reuses the loaded
        // list.
        if (this.session != mappingDefinition || this.cboSourceField.getItems() == null || this.cboSourceField
                .getItems().size() == 0) {
            this.session = mappingDefinition;
            // Create listener to keep track of load progress.
            // The combo stays disabled until loading has finished (2) or failed (-1).
            final ChangeListener<Number> listStatusListener = new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue observable, Number oldValue, Number newValue) {
                    // Disabled for every status except done or failed; a failed load still enables
                    // the combo so the form stays usable.
                    ReferenceMappingController.this.cboSourceField.disableProperty().set(newValue.intValue() != BackgroundLoadAutoCompleteComboBox.STATUS_DONE && newValue
                            .intValue() != BackgroundLoadAutoCompleteComboBox.STATUS_FAILED);
                    updateLoadingState();
                }
            };

            this.cboSourceField.loadFields(project, mappingDefinition.getSourceForm(), listStatusListener);
        }

        // Runs on every open, whether or not a new load was started above.
        this.cboSourceField.restoreItems();

        // Choices are built for the current data mapping definition and limited to
        // REFERENCE_SOURCE_TYPE_SET; the refresh listener passes the same false flag and set, so
        // both produce the same filtering.
        this.keyMappingItems = project.getSettings().buildMappingOptions(mappingDefinition.getDataMappingDefinition(),
                false, REFERENCE_SOURCE_TYPE_SET);

        this.cboKeyMapping.setItems(null);
        this.cboKeyMapping.setItems(this.keyMappingItems);

        // This listener re-filters the key mapping list whenever the available mappings change
        this.keyMappingListener = createKeyMappingListener(mappingDefinition.getDataMappingDefinition());
        // The new listener captures the current definition and refilters keyMappingItems whenever
        // the project's form mappings change.
        this.project.getSettings().getFormMappings().addListener(this.keyMappingListener);

        // Remove observer to last mapping definition
        if (this.referenceMapping != null) {
            // Detaching first stops the previous mapping from calling update on this form once
            // another mapping is shown.
            this.referenceMapping.deleteObserver(this);
        }
        // Now safe to set a new mapping definition
        this.referenceMapping = (ReferenceFieldMapping) fieldMapping;
        // Add a listener to detect changes
        this.referenceMapping.addObserver(this);

        this.cboSourceField.selectField(this.referenceMapping.getSourceField());
        this.txtDefaultValue.textProperty().set(this.referenceMapping.getDefaultValue());
        this.chkUseSecondarySourceID.setSelected(this.referenceMapping.isUseSecondarySourceId());
        // Set after the checkbox because setting the key mapping fires the value listener from
        // initialize, which can uncheck the secondary-ID box (with a warning) when the key mapping
        // does not collect an alternate source id.
        this.cboKeyMapping.valueProperty().set(this.referenceMapping.getKeyMapping());

        // A stored referenced mapping means "use mapping", none means record ID; both buttons are
        // set so the toggle group ends in a consistent state.
        this.optUseMapping.setSelected(this.referenceMapping.getReferencedMapping() != null);
        this.optUseRecordID.setSelected(this.referenceMapping.getReferencedMapping() == null);
        this.cboSourceFieldMapping.valueProperty().set(this.referenceMapping.getReferencedMapping());

        this.cboNoMatchAction.valueProperty().set(this.referenceMapping.getNoMatchActionText());
        this.cboMultiMatchAction.valueProperty().set(this.referenceMapping.getMultiMatchActionText());

        // Format Layout
        this.lblTitle.textProperty().setValue(String.format("%s   [Reference Mapping]", this.referenceMapping.getTargetField()));

        // The default value is editable when either action is "Set Default"; for example no-match
        // "Set Default" with any multi-match action enables it. bind replaces the binding made by
        // an earlier open.
        this.txtDefaultValue.disableProperty().bind(Bindings.notEqual(this.cboNoMatchAction.valueProperty(),
                new SimpleStringProperty("Set Default")).and(
                Bindings.notEqual(this.cboMultiMatchAction.valueProperty(), new SimpleStringProperty("Set Default"))));
        this.lblDefaultValue.disableProperty().bind(this.txtDefaultValue.disableProperty());
    }    // End of open()

    // Passes the field mappings of the selected key-mapping definition to cboSourceFieldMapping,
    // or null when nothing is selected, so the combo is emptied.
    private void refreshSourceFieldMappings() {
        ObservableMap<String, FieldMapping> fieldMappingMap = null;

        if (this.cboKeyMapping.getSelectionModel().getSelectedItem() != null) {
            fieldMappingMap = ((DataMappingDefinition) this.cboKeyMapping.getSelectionModel().getSelectedItem()).getFieldMappings()
                    .getMappingMap();
        }

        this.cboSourceFieldMapping.setMappings(fieldMappingMap, true, false);

    }    // End of refreshSourceFieldMappings()

    @Override
    public boolean isEditable() {
        // Each check runs only while nothing has differed yet, so the result is true as soon as
        // one control departs from the stored mapping and false when all match.
        boolean changed = false;

        changed = changed || !AppConstants.equalsOrBothEmpty(this.referenceMapping.getSourceField(),
                getSourceFieldText(this.cboSourceField));
        changed = changed || !AppConstants.equalsOrBothEmpty(this.referenceMapping.getDefaultValue(),
                this.txtDefaultValue.getText());
        // Key mappings are compared as strings rather than by object identity.
        changed = changed || !AppConstants.equalsAsStrings(this.referenceMapping.getKeyMapping(),
                this.cboKeyMapping.getValue());
        changed = changed || !AppConstants.equalsOrBothEmpty(this.referenceMapping.getNoMatchActionText(),
                getComboText(this.cboNoMatchAction));
        changed = changed || !AppConstants.equalsOrBothEmpty(this.referenceMapping.getMultiMatchActionText(),
                getComboText(this.cboMultiMatchAction));
        changed = changed || this.chkUseSecondarySourceID.isSelected() != this.referenceMapping.isUseSecondarySourceId();

        return changed;
    }    // End of isEditable()

    /**
     * Persists the properties of interest and notifies observers
     *
     * @return true
     */
    @Override
    public boolean canApply() {
        // Warn the user when the selected key mapping is no longer available; it is cleared below
        if (this.cboKeyMapping.getValue() != null && !this.cboKeyMapping.getItems().contains(this.cboKeyMapping
                .getValue())) {
            Dialogs.showWarning("Invalid Key Mapping",
                    "Value has been cleared. Select a key value and click 'Apply' again.");
        }
        // The key mapping is stored only if it is still among the combo's items, otherwise it is
        // cleared; if setKeyMapping throws, it is cleared and the exception message is shown.
        try {
            if (cboKeyMapping.getValue() != null && this.cboKeyMapping.getItems().contains(this.cboKeyMapping
                    .getValue())) {
                this.referenceMapping.setKeyMapping(this.cboKeyMapping.getValue());
            } else {
                this.referenceMapping.setKeyMapping(null);
            }
        } catch (Exception ex) {
            try {
                this.referenceMapping.setKeyMapping(null);
                Dialogs.showInformation("Invalid Key Mapping Selected", String
                        .format("%s\n\nThe Key mapping selected will be removed", ex.getMessage()));
            } catch (Exception dontcare) {
                // Ignored
            }
        }

        try {
            // The referenced mapping is only updated when a key mapping survived the step above;
            // it stores the target field of the chosen field mapping, not the mapping object.
            if (this.referenceMapping.getKeyMapping() != null) {
                if (this.optUseMapping.isSelected()) {
                    if (this.cboSourceFieldMapping.getValue() != null && this.cboSourceFieldMapping.getItems().contains(this.cboSourceFieldMapping
                            .getValue())) {
                        this.referenceMapping.setReferencedMapping(this.cboSourceFieldMapping.getValue().getTargetField());
                    } else {
                        // An invalid mapping has been found so warn the user
                        Dialogs.showWarning("Invalid Mapping Selected",
                                "Value has been cleared. Select a mapping to use to populate the value and click 'Apply' again.");
                    }
                } else {
                    this.referenceMapping.setReferencedMapping(null);
                }
            }
        } catch (Exception ex) {
            try {
                this.referenceMapping.setReferencedMapping(null);
                Dialogs.showInformation("Invalid Mapping Selected", String.format(
                        "%s\n\nThe mapping selected to populate the value will be removed", ex.getMessage()));
            } catch (Exception dontcare) {
                // Ignored
            }
        }

        // These fields are written every time, even when the key mapping was cleared above.
        this.referenceMapping.setSourceField(getSourceFieldText(this.cboSourceField));
        this.referenceMapping.setDefaultValue(this.txtDefaultValue.getText());
        this.referenceMapping.setNoMatchActionFromText(this.cboNoMatchAction.getValue());
        this.referenceMapping.setMultiMatchActionFromText(this.cboMultiMatchAction.getValue());
        this.referenceMapping.setUseSecondarySourceId(this.chkUseSecondarySourceID.isSelected());

        // Observers receive the UPDATE event before the session is given the updated mapping.
        this.referenceMapping.notifyObservers(new ChangeEvent(this.referenceMapping, ChangeKind.UPDATE));
        this.session.updateFieldMapping(this.referenceMapping);

        // Returns true on every path; problems are reported only through dialogs.
        return true;
    }    // End of canApply()

    /**
     * When handling navigation to this view, set the primary focus
     *
     * @return Control
     */
    @Override
    public Node getView() {
        // Navigation to this view puts the focus on the source field combo.
        return this.cboSourceField;
    }

    /**
     * Called when the search button is clicked and opens the combo drop down
     * allowing quick selection of the required source field
     *
     * @param event
     */
    @FXML
    private void handleSourceFieldSearchAction(ActionEvent event) {
        try {
            // Opens the combo's drop-down for quick selection; any failure is shown in an
            // exception dialog.
            populateCombo(this.cboSourceField);
        } catch (Exception ex) {
            Dialogs.showException(this.project, this.project.getSourceName("Unable to Open [#Field#] Search Dialog"), ex);
        }
    }

    @Override
    public FieldMapping getSelectedField() {
        return this.referenceMapping;
    }

    // Called by the load-status listener: shows the loading label, progress bar and wait cursor
    // while the source list loads, then reports a failed load in an error dialog. Needs stage to
    // be set.
    void updateLoadingState() {

        final boolean loading = !this.cboSourceField.isLoadComplete();

        this.lblLoading.visibleProperty().set(loading);
        this.pBarLoading.visibleProperty().set(loading);
        if (loading) {
            this.stage.getScene().setCursor(Cursor.WAIT);
        } else {
            this.stage.getScene().setCursor(Cursor.DEFAULT);
        }

        // Get any errors
        if (!loading) {
            StringBuilder failures = new StringBuilder();
            int errorCount = 0;

            if (this.cboSourceField.statusProperty().get() == BackgroundLoadAutoCompleteComboBox.STATUS_FAILED) {
                if (failures.length() > 0) {
                    failures.append("\n\n");
                }
                // A failed status is expected to carry its exception in exceptionProperty, whose
                // message is appended to the report.
                failures.append(this.project.getSourceName(String.format(
                        "Failed to Load Target Server [#Field#] List.\n%s",
                        ((Throwable) this.cboSourceField.exceptionProperty().get()).getMessage())));
                errorCount++;
            }

            if (errorCount > 0) {
                // With one failure the title reads "1 Failure while initialising lists"; with two
                // it would read "2 Failures".
                Dialogs.showError(this.project, String.format("%d Failure%s while initialising lists", errorCount, (errorCount == 1
                        ? "" : "s")), failures.toString());
            }
        }
    }

    /**
     * Handles click action for apply button. Saves the mapping when it
     * passes validation
     *
     * @param event
     */
    @FXML
    private void handleApplyAction(ActionEvent event) {
        try {
            // hasChanges is false only when validation returns 2 (errors), so a mapping with
            // warnings is still applied.
            if (hasChanges()) {
                canApply();
            }
        } catch (Exception ex) {
            Dialogs.showException(this.project, "Unexpected Error", ex);
        }
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Reacts only to notifications from a ReferenceFieldMapping whose argument equals
        // ReferenceFieldMapping.observerArg.
        if (observable instanceof ReferenceFieldMapping && arg instanceof Integer && ((Integer) arg)
                .equals(ReferenceFieldMapping.observerArg)) {
            ReferenceFieldMapping mapping = (ReferenceFieldMapping) observable;
            // If the combo's key mapping is no longer valid for the mapping, the combo reverts to
            // the mapping's stored key mapping, which fires the value listener again.
            if (this.cboKeyMapping.getValue() != null && !mapping.isValidKeyMapping(this.cboKeyMapping.getValue())) {
                this.cboKeyMapping.valueProperty().set(mapping.getKeyMapping());
            }
        }
    }    // End of update()

    /**
     * Creates a list change listener to monitor changes in the available
     * mappings.
     *
     * @param currentDMD
     * @return the listener
     */
    private ListChangeListener<DataMappingDefinition> createKeyMappingListener(DataMappingDefinition currentDMD) {
        ListChangeListener<DataMappingDefinition> listener = new ListChangeListener<DataMappingDefinition>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends DataMappingDefinition> change) {
                // Captured before the refresh because refiltering the list in place can drop the
                // combo's selection.
                DataMappingDefinition keyMappingDMD = cboKeyMapping.getValue();
                // Re-apply the key type filter to the list
                project.getSettings().refreshMappingOptions(keyMappingItems,
                        currentDMD, false, REFERENCE_SOURCE_TYPE_SET);
                // Reset the value explicitly to refresh the display text
                cboKeyMapping.valueProperty().set(keyMappingDMD);
            }
        };

        return listener;
    }    // End of createKeyMappingListener()

    /**
     * Detach observers from all fields
     */
    @Override
    public void detach() {
        // Cleanup only runs when keyMappingItems is set, that is, after an open that was not
        // followed by a detach; a second detach does nothing.
        if (this.keyMappingItems != null) {
            // Remove the listener on the key mapping list
            if (this.project != null) {
                this.project.getSettings().getFormMappings().removeListener(this.keyMappingListener);
            }
            this.keyMappingListener = null;
            this.keyMappingItems = null;
            if (this.referenceMapping != null) {
                // Remove observer to last mapping definition
                this.referenceMapping.deleteObserver(this);
            }
        }
    }

    // Returns the name of the selected source field, or null when none is selected
    private String getSelectedSourceFieldName() {
        if (this.cboSourceField.getValue() == null) {
            return null;
        }
        // Assumes the combo's value is a FieldDef.
        return ((FieldDef) this.cboSourceField.getValue()).getName();
    }

    @FXML
    private void handleValidateAction(ActionEvent event) {
        try {
            // Only result 0 shows the success message; warnings (1) and errors (2) have already
            // shown their own dialogs inside validateMapping.
            if (validateMapping() == 0) {
                Dialogs.showInformation("Reference Mapping Validation", "The reference mapping is valid.");
            }
        } catch (Exception ex) {
            Dialogs.showException(this.project, "Unexpected Error", ex);
        }

    }

    @FXML
    private void handleRevertAction(ActionEvent event) {
        try {
            // Reopening with the same project, definition and mapping reloads the stored values
            // into the controls, discarding unapplied edits; the source list is not reloaded
            // unless it is empty.
            open(this.project, this.session, this.referenceMapping);
        } catch (Exception ex) {
            Dialogs.showException(this.project, "Failed to Display Mapping", ex);
        }
    }

    /**
     * Validates the mapping shown in the form
     *
     * @return false if the mapping is invalid, otherwise true
     */
    @Override
    public boolean hasChanges() {
        // True for 0 (valid) and 1 (warning), false for 2 (invalid).
        return validateMapping() != 2;
    }

    /**
     * @return 0 if valid, 1 if warning, 2 if invalid
     */
    private int validateMapping() {
        // Builds a separate mapping from the control values so the checks run without changing the
        // mapping being edited.
        ReferenceFieldMapping tmpFieldMapping = new ReferenceFieldMapping(this.referenceMapping.getTargetField(),
                this.referenceMapping.getTargetKind(), getSelectedSourceFieldName(), this.cboNoMatchAction.getValue(),
                this.cboMultiMatchAction.getValue(), this.txtDefaultValue.getText(), this.cboKeyMapping.getValue(),
                this.cboSourceFieldMapping.getValue(), this.chkUseSecondarySourceID.isSelected());

        StringBuilder errors = new StringBuilder();

        // Checked before checkErrors, so a missing referenced mapping is reported on its own and
        // the other checks are skipped.
        if (this.optUseMapping.isSelected() && this.cboSourceFieldMapping.getValue() == null) {
            Dialogs.showError(this.project, "Error while Performing Validation", "The mapping to use when populating the value has not been selected");
            return 2;
        }

        try {
            // checkErrors appends its messages to errors and returns how many it found.
            int errorCount = tmpFieldMapping.checkErrors(errors, this.project, this.session);
            if (errorCount > 0) {
                Dialogs.showErrorMessage("Mapping is Invalid", errors.toString());
                return 2;
            }
            // Additional checks on reference mappings
            List<LogEntry> warnings = new ArrayList<>();
            // true from validateKeyMapping means restricted use, with the reasons collected in
            // warnings; returning 1 still lets apply go ahead.
            if (tmpFieldMapping.validateKeyMapping("", this.session.getDataMappingDefinition().getInclusionSourceDmd(), warnings)) {
                StringBuilder warningStr = new StringBuilder(300);
                warningStr.append(
                        "The Key Mapping selected can only be used to return mappings for records previously migrated. ");
                warningStr.append(
                        "If, during migration, an attempt is made to identify a target record that has NOT been migrated earlier in this execution\n");
                warningStr.append(" the reference mapping will be unable to lookup the target value and the 'No Match' action will be followed.\n");
                warningStr.append("\nThe reason for this restriction is given below:\n");
                warnings.stream().forEach(p -> warningStr.append("\n    ").append(p.getMessage()));
                Dialogs.showWarning("Restricted Use Warning", warningStr.toString());
                return 1;
            }
            return 0;
        } catch (Exception ex) {
            Dialogs.showException(this.project, "Error while Performing Validation", ex);
            // Any exception during the checks counts as invalid, which blocks apply.
            return 2;
        }
    }

}    // End of ReferenceMappingController class
