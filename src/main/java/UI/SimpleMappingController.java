/*
 * Drives the JavaFX form for a SimpleMapping, which pairs a target field with a source field and a
 * default value. open starts a background load of the source-field list when needed and copies the
 * mapping into the controls. The apply handler runs hasChanges, which validates a temporary
 * SimpleMapping built from the controls, and on success canApply writes the controls back,
 * notifies observers and updates the session. A status listener on the load toggles the combo and
 * the loading indicators, and no observers or list listeners are registered on the mapping.
 */
package UI;

import Controls.BackgroundLoadAutoCompleteComboBox;
import Controls.ShortcutFriendlyTextField;
import Controls.SourceFieldComboBox;
import UI.dialogs.Dialogs;
import app.form.FieldDef;
import app.util.AppConstants;
import mapping.ChangeEvent;
import mapping.ChangeEvent.ChangeKind;
import mapping.FieldMapping;
import mapping.MappingDefinition;
import mapping.Project;
import mapping.SimpleMapping;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;

/**
 * FXML Controller class
 */
@SuppressWarnings("rawtypes")
public class SimpleMappingController extends AbstractFormView implements Initializable {

    /**
     * Mapping being edited; set on each open and null before the first, which isEditable treats as
     * changed.
     */
    private SimpleMapping simpleMapping;

    @FXML
    private SourceFieldComboBox cboSource;
    @FXML
    private ShortcutFriendlyTextField txtDefault;
    @FXML
    private Label lblTitle;
    @FXML
    private AnchorPane paneSimpleMapping;
    @FXML
    private Button btnSearchSourceField;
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

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        super.initialize(url, rb);

        this.btnApply.setTooltip(new Tooltip("(CTRL+A)\nApply Changes made to this mapping."));
    }    // End of initialise()

    @Override
    public boolean isOwnedBy(Node node) {
        // A null node is never owned by this view.
        if (node != null) {
            return isDescendantOf(this.paneMain, node);
        } else {
            return false;
        }
    }

    @Override
    public void open(Project project, MappingDefinition mappingDefinition, FieldMapping fieldMapping)
            throws Exception {

        this.btnSearchSourceField.disableProperty().bind(this.cboSource.disableProperty());
        this.lblSourceField.setText(project.getSourceName(this.lblSourceField.getText()));

        // The shortcut is bound once per project, not on every open.
        if (this.project != project) {
            // Project changed so set extra properties
            this.project = project;

            // Bind Ctrl+A to the apply button
            bindShortcut(this.btnApply.getScene(), this.btnApply, this.paneSimpleMapping, KeyCode.A);
        }

        // Reloads only for a new mapping definition or an empty list, for instance after a failed
        // load; getItems is assumed non-null here.
        if (this.session != mappingDefinition || this.cboSource.getItems().size() == 0) {
            this.session = mappingDefinition;
            // Create listener to keep track of load progress.
            // The combo stays disabled until loading has finished (2) or failed (-1).
            final ChangeListener<Number> listStatusListener = new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue observable, Number oldValue, Number newValue) {
                    // The combo stays disabled while loading and is enabled again once the load is
                    // done or has failed.
                    SimpleMappingController.this.cboSource.disableProperty().set(newValue.intValue() != BackgroundLoadAutoCompleteComboBox.STATUS_DONE && newValue
                            .intValue() != BackgroundLoadAutoCompleteComboBox.STATUS_FAILED);
                    updateLoadingState();
                }
            };

            this.cboSource.loadFields(project, mappingDefinition.getSourceForm(), listStatusListener);
        }

        // Stored before the source field is selected and the title is built, since both read from
        // this mapping.
        this.simpleMapping = (SimpleMapping) fieldMapping;
        this.cboSource.restoreItems();

        this.lblTitle.textProperty().setValue(String.format("%s   [Simple Mapping]", this.simpleMapping.getTargetField()));

        this.cboSource.selectField(this.simpleMapping.getSourceField());
        this.txtDefault.setText(this.simpleMapping.getDefaultValue());

        // After open, dirty is always true: the first open sets it and later opens leave it set.
        if (!this.dirty) {
            // First load so set dirty flag otherwise leave as whatever it is
            this.dirty = true;
        }
    }

    /**
     * Persists the properties of interest and notifies observers
     *
     * @return true
     */
    @Override
    public boolean canApply() {
        // The source field is written from the combo's text and the default from the text field.
        this.simpleMapping.setSourceField(getSourceFieldText(this.cboSource));
        this.simpleMapping.setDefaultValue(this.txtDefault.getText());

        // Observers are notified before the session is updated; the method returns true on every
        // path.
        this.simpleMapping.notifyObservers(new ChangeEvent(this.simpleMapping, ChangeKind.UPDATE));
        this.session.updateFieldMapping(this.simpleMapping);

        return true;
    }    // End of canApply()

    @Override
    public boolean hasChanges() {
        // Validates a temporary mapping built from the controls; the result is true only with zero
        // errors, and an exception shows a dialog and returns false.
        SimpleMapping tmpFieldMapping = new SimpleMapping(this.simpleMapping.getTargetField(),
                this.simpleMapping.getTargetKind(), getSelectedSourceFieldName(), this.txtDefault.getText());

        StringBuilder errors = new StringBuilder();
        int errorCount = 0;

        try {
            errorCount = tmpFieldMapping.countErrors(errors, this.project, this.session);
            if (errorCount > 0) {
                // On errors the dialog is shown here and false is returned below.
                Dialogs.showErrorMessage("Simple Mapping is Invalid", errors.toString());
            }
        } catch (Exception ex) {
            Dialogs.showException(this.project, "Error while Performing Validation", ex);
            return false;
        }
        return errorCount == 0;
    }

    /**
     * When handling navigation to this view, set the primary focus
     *
     * @return Control
     */
    @Override
    public Node getView() {
        // Navigation to this view puts the focus on the source combo.
        return this.cboSource;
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
            // Opens the combo's drop-down; any failure is shown in an exception dialog.
            populateCombo(this.cboSource);
        } catch (Exception ex) {
            Dialogs.showException(this.project, this.project.getSourceName("Unable to Open [#Field#] Search Dialog"), ex);
        }
    }

    /**
     * Detects if any common field value has been changed
     *
     * @return true if any change at all or no mapping is loaded, false otherwise
     */
    @Override
    public boolean isEditable() {
        boolean changed = false;

        // With no mapping loaded the form is treated as changed.
        if (this.simpleMapping == null) {
            return true;
        }

        // The second check runs only when the first found no difference.
        changed = changed || !AppConstants.equalsOrBothEmpty(this.simpleMapping.getSourceField(),
                getSourceFieldText(this.cboSource));
        changed = changed || !AppConstants.equalsOrBothEmpty(this.simpleMapping.getDefaultValue(), this.txtDefault
                .getText());

        return changed;
    }    // End of isEditable()

    @Override
    public FieldMapping getSelectedField() {
        return this.simpleMapping;
    }

    /**
     * Called by the load-status listener: shows the loading indicators and wait cursor during the
     * load, then reports a failed load in an error dialog. Needs stage to be set.
     */
    void updateLoadingState() {

        final boolean loading = !this.cboSource.isLoadComplete();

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

            // A failed status is expected to carry its exception in exceptionProperty, whose
            // message goes into the report.
            if (this.cboSource.statusProperty().get() == BackgroundLoadAutoCompleteComboBox.STATUS_FAILED) {
                failures.append(this.project.getSourceName(String.format("Failed to Load Source Server [#Field#] List.\n%s",
                        ((Throwable) this.cboSource.exceptionProperty().get()).getMessage())));
                errorCount++;
            }

            if (errorCount > 0) {
                // With the single possible failure the title reads "1 Failure while initialising
                // lists".
                Dialogs.showError(this.project, String.format("%d Failure%s while initialising lists", errorCount, (errorCount == 1
                        ? "" : "s")), failures.toString());
            }
        }
    }    // End of updateLoadingState()

    /**
     * Handles click action for apply button. Saves the mapping when it
     * passes validation
     *
     * @param event
     */
    @FXML
    private void handleApplyAction(ActionEvent event) {
        try {
            // Values are applied only when validation found no errors.
            if (hasChanges()) {
                canApply();
            }
        } catch (Exception ex) {
            Dialogs.showException(this.project, "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleRevertAction(ActionEvent event) {
        try {
            // Reopening with the same arguments reloads the stored values into the controls,
            // discarding unapplied edits.
            open(this.project, this.session, this.simpleMapping);
        } catch (Exception ex) {
            Dialogs.showException(this.project, "Failed to Display Mapping", ex);
        }
    }

    @FXML
    private void handleValidateAction(ActionEvent event) {
        try {
            // The success message appears only with zero errors; errors are already shown by
            // hasChanges.
            if (hasChanges()) {
                Dialogs.showInformation("Simple Mapping Validation", "The simple mapping is valid.");
            }
        } catch (Exception ex) {
            Dialogs.showException(this.project, "Unexpected Error", ex);
        }
    }

    // Returns the name of the selected source field, or null when none is selected
    private String getSelectedSourceFieldName() {
        if (this.cboSource.getValue() == null) {
            return null;
        }
        // Assumes the combo's value is a FieldDef.
        return ((FieldDef) this.cboSource.getValue()).getName();
    }    // End of getSelectedSourceFieldName()

    @Override
    public double getScale() {
        // The main pane's preferred height is used as the scale.
        return this.paneMain.getPrefHeight();
    }
}    // End of SimpleMappingController class
