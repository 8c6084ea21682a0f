/*
 * Runs a modal JavaFX dialog that collects the options for copying, moving or renaming a project
 * and returns them as a ProjectAction. showDialog loads the FXML layout, which runs initialize to
 * wire the enable/disable bindings, then injects the project, stage and action type before
 * configureForAction and populateFields shape the layout and defaults. handleOKAction builds the
 * action, then checks the target directory, validation and ID cache loss in that order, clearing
 * result whenever the user backs out. The caller reads result only after showAndWait returns, so a
 * cancelled or failed dialog yields null.
 */
package UI;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import UI.dialogs.Dialogs;
import app.util.FileUtils;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import mapping.DataMappingDefinition;
import mapping.Project;
import mapping.ProjectAction;
import mapping.ProjectAction.TransferType;

public class CopyMoveRenameController implements Initializable {

    // Fields
    private final SimpleObjectProperty<TransferType> actionType = new SimpleObjectProperty<>(TransferType.COPY);
    /**
     * Given a value directly in showDialog, then bound to the project-type toggle group in
     * selectProjectType; after that binding it can no longer be set directly.
     */
    private final SimpleBooleanProperty templateProject = new SimpleBooleanProperty(false);

    /**
     * The current project
     */
    private Project project;

    /**
     * The Stage
     */
    private Stage stage;

    /**
     * The ProjectAction to be returned by the dialog.
     */
    private ProjectAction result = null;

    // UI Elements - Location
    @FXML
    private VBox paneLocation;
    @FXML
    private Label lblLocationTitle;
    @FXML
    private Label lblName;
    @FXML
    private Label lblLocation;
    @FXML
    private TextField txtName;
    @FXML
    private TextField txtLocation;
    @FXML
    private Button btnBrowse;

    // UI Elements - Project Type
    @FXML
    private VBox paneProjectType;
    @FXML
    private Label lblProjectTypeTitle;
    @FXML
    private RadioButton optStandardProject;
    @FXML
    private RadioButton optTemplateProject;

    // UI Elements - Copy Options
    @FXML
    private VBox paneCopyOptions;
    @FXML
    private Label lblCopyOptionsTitle;
    @FXML
    private CheckBox chkRetainVersion;
    @FXML
    private CheckBox chkCopyHistory;
    @FXML
    private CheckBox chkCopyProjectSettings;
    @FXML
    private CheckBox chkCopyProjectLog;
    @FXML
    private CheckBox chkCopyExecutionLogs;
    @FXML
    private CheckBox chkCopyExecutionReports;
    @FXML
    private CheckBox chkCopyIDCache;

    // UI Elements - Buttons
    @FXML
    private Button btnOK;
    @FXML
    private Button btnCancel;

    @FXML
    private ToggleGroup grpProjectType;

    /**
     * Event handler for browse button events
     *
     * @param event the action event
     */
    @FXML
    private void handleGetFolderButton(ActionEvent event) {
        // The chooser gets the current location and name as its starting point, and whatever path
        // it returns replaces the location text.
        try {
            txtLocation.setText(
                    FileUtils.chooseProjectPath(stage, txtLocation.getText(), txtName.getText())
            );
        } catch (Exception ex) {
            Dialogs.showException(project, "Unexpected Error", ex);
        }
    }

    /**
     * Event handler for OK button click events
     *
     * @param event The action event
     */
    @FXML
    private void handleOKAction(ActionEvent event) {
        // The template prompt applies only to standard projects; a template project has no other
        // type to change to.
        if (!project.getDefinition().isTemplate()) {
            if (grpProjectType.getSelectedToggle() == optTemplateProject) {
                // A result of -1 abandons OK and leaves the dialog open, 0 reverts the choice to a
                // standard project and continues, and any other value keeps the template choice.
                switch (Dialogs.confirmYesNoCancel("Confirm Make Project a Template",
                        "Template projects cannot be executed, and cannot be changed back into standard projects.\n\n"
                        + "Do you still want to change this project to a template?")) {
                    case -1:
                        return;
                    case 0:
                        // Changing the toggle here also updates templateProject through its
                        // binding, so the actions built below see the reverted value.
                        grpProjectType.selectToggle(optStandardProject);
                }
            }
        }

        // Only COPY passes the checkbox values on; MOVE takes just the location and RENAME just
        // the name and template flag.
        switch (actionType.getValue()) {
            case COPY:
                result = ProjectAction.createCopy(project, txtLocation.getText(), txtName.getText(), templateProject.getValue(),
                        chkRetainVersion.isSelected(), chkCopyHistory.isSelected(), chkCopyProjectSettings.isSelected(),
                        chkCopyIDCache.isSelected(), chkCopyProjectLog.isSelected(), chkCopyExecutionLogs.isSelected(),
                        chkCopyExecutionReports.isSelected());
                break;
            case MOVE:
                result = ProjectAction.createMove(project, txtLocation.getText());
                break;
            case RENAME:
                result = ProjectAction.createRename(project, txtName.getText(), templateProject.getValue());
                break;
            default:
                return;
        }
        // Check that the directory the project folder goes in exists and, if not, offer to create it
        File locFile = new File(result.targetDirectory).getAbsoluteFile().getParentFile();
        if (!locFile.exists()) {
            // Any answer other than 1 clears the result and returns, leaving the dialog open for
            // another attempt.
            if (Dialogs.confirm("Target Directory Not Found",
                    String.format("The Directory '%s' does not exist.\n\nWould you like to create it and continue?", locFile)) != 1) {
                result = null;
                return;
            }
            try {
                // Creates every missing level of the parent path; an exception here clears the
                // result so nothing half-checked is returned.
                locFile.mkdirs();
            } catch (Exception e) {
                Dialogs.showException(project, "Failed to Create Directory", e);
                result = null;
                return;
            }
        }
        try {
            // Validation runs after the directory step, so it sees a parent folder the user just
            // agreed to create.
            result.validate();
        } catch (Exception ex) {
            Dialogs.showException(project,
                    "Invalid "
                            + ProjectAction.getActionName(actionType.getValue())
                            + " Options", ex);
            result = null;
            return;
        }
        if (!result.copyIdCache) // The ID mapping cache is not copied, check whether that loses recorded mappings
        {
            // Only a copy can drop the ID cache, so moves and renames never see this warning.
            if (result.type == TransferType.COPY) {
                if (!confirmIdCacheLoss()) {
                    result = null;
                    return;
                }
            }
        }
        // Closing the stage ends showAndWait in showDialog, which then returns the accepted
        // result.
        stage.close();
    }

    /**
     * Helper method for handleOK. This method identifies target forms in the current project which have recorded ID Mapping
     * Data that will not be copied. If there are any, it offers the user the chance to cancel and return
     * to the dialog.
     *
     * @return false if the user chose not to continue, otherwise true
     */
    private boolean confirmIdCacheLoss() {
        // Filled by the project definition with every mapping that uses the ID cache; a mapping
        // only counts toward the warning if its cache file is actually present.
        List<DataMappingDefinition> idCacheUserList = new ArrayList<>();
        project.getDefinition().collectIdCacheUsers(idCacheUserList);
        if (!idCacheUserList.isEmpty()) {
            StringBuilder message = new StringBuilder(500);
            int fileCount = 0;
            for (DataMappingDefinition mapping : idCacheUserList) {
                // The cache file path is the project's ID cache directory plus the sanitized
                // mapping identifier with a .dat extension, e.g. directory /p/cache and identifier
                // Orders give /p/cache/Orders.dat.
                File file = new File(String.format("%s%s%s.dat",
                        project.getIdCacheDirectory(),
                        File.separator,
                        FileUtils.sanitizeFileName(mapping.getIdentifier())));
                if (file.exists()) {
                    // Every existing file is counted but only the first five target forms are
                    // listed; with seven files the message names five forms and then adds a line
                    // for the remaining 2.
                    if (++fileCount <= 5) {
                        message.append(mapping.getTargetForm()).append("\n");
                    }
                }
            }
            if (fileCount > 0) {
                if (fileCount > 5) {
                    message.append("and ").append(fileCount - 5).append("more.... \n");
                }
                // The explanation is inserted at the front afterwards, because the form list has
                // to be built before it is known whether a message is needed.
                message.insert(0, "Mappings for the following target forms appear to have recorded"
                        + " ID Mapping data from their previous executions.\n"
                        + "If these are not copied, the first execution of these mappings in the copied project"
                        + " will ALWAYS create new records, possibly resulting in duplicates."
                        + " In addition, any reference mappings refrencing this form will ALWAYS be set to"
                        + " NULL in the first execution.\nThis is usually only desirable if you are planning to"
                        + " change the source and/or target server in the copied project.\n\n");
                message.append("\nAre you sure you want to continue without copying these ID mappings?");
                // Only a result of 0 stops the action; any other answer lets OK continue.
                if (Dialogs.confirmWarning("Confirm Continue Without Copying ID Mapping Data", message.toString()) == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Event handler for Cancel button click events
     *
     * @param event the action event
     */
    @FXML
    private void handleCancelAction(ActionEvent event) {
        // Clearing result here means a cancel returns null even if an earlier OK attempt had built
        // an action.
        result = null;
        stage.close();
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // These bindings follow actionType, so they take effect when showDialog later sets the
        // real type, not just the COPY default.
        lblLocation.disableProperty().bind(actionType.isEqualTo(TransferType.RENAME));
        lblName.disableProperty().bind(actionType.isEqualTo(TransferType.MOVE));

        // The text fields and browse button follow their labels, so each row is switched on or off
        // through one property.
        txtLocation.disableProperty().bind(lblLocation.disableProperty());
        txtName.disableProperty().bind(lblName.disableProperty());
        btnBrowse.disableProperty().bind(lblLocation.disableProperty());
        paneCopyOptions.disableProperty().bind(actionType.isNotEqualTo(TransferType.COPY));
        // Copying history is only offered while the version is retained.
        chkCopyHistory.disableProperty().bind(Bindings.not(chkRetainVersion.selectedProperty()));
        chkRetainVersion.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Unticking Retain Version also clears Copy History, because the disable binding
                // alone would leave a ticked but disabled history box that still reports as
                // selected.
                if (oldValue && !newValue) chkCopyHistory.setSelected(false);
            }
        });
    }

    /**
     * Set up the state of UI elements given an action
     */
    private void configureForAction() {
        // Nodes are taken out of the layout rather than hidden, so each mode shows only its own
        // rows; the removed controls still exist and keep their bindings and values.
        switch (this.actionType.get()) {
            case MOVE:
                // For a standard project this gives a title such as "Move  Project [Sales]".
                stage.setTitle(
                        "Move "
                                + (project.getDefinition().isTemplate() ? "Template [" : " Project [")
                                + project.getDefinition().getName() + "]");
                lblLocationTitle.setText("Move To [Location]");
                removeFromParent(paneProjectType);
                removeFromParent(paneCopyOptions);
                removeFromParent(txtName);
                removeFromParent(lblName);
                break;
            case RENAME:
                stage.setTitle(
                        "Rename"
                                + (project.getDefinition().isTemplate() ? " Template [" : " Project [")
                                + project.getDefinition().getName() + "]");
                lblLocationTitle.setText("Rename To [Name]");
                // A template cannot be turned back into a standard project, so the type choice is
                // shown only when renaming a standard project.
                if (project.getDefinition().isTemplate()) removeFromParent(paneProjectType);
                else {
                    lblProjectTypeTitle.setText("Change Project Type");
                }
                removeFromParent(paneCopyOptions);
                removeFromParent(btnBrowse);
                removeFromParent(txtLocation);
                removeFromParent(lblLocation);
                // The name box starts with the current name, fully selected, so typing replaces
                // it.
                txtName.setText(project.getDefinition().getName());
                txtName.selectAll();
                txtName.requestFocus();
                break;
            case COPY:
            default:
                stage.setTitle("Save As");
                lblLocationTitle.setText("Save As [Name and Location]");
                // The project-type choice is removed for copies, so copies keep the source's type
                // through selectProjectType.
                removeFromParent(paneProjectType);
        }
    }

    /**
     * Set default values in fields
     */
    private void populateFields() {
        // Set default values for location-related fields
        txtLocation.setText(project.getDefinition().getLocation());
        // Both fields start with the source project's values whatever the action, so a field that
        // is disabled still holds a meaningful value.
        txtName.setText(project.getDefinition().getName());

        // Select current project type
        selectProjectType();

        switch (actionType.get()) {
            case MOVE:
                txtLocation.requestFocus();

                // Default move options are true
                chkCopyHistory.setSelected(true);
                chkRetainVersion.setSelected(true);
                chkCopyProjectLog.setSelected(true);
                chkCopyProjectSettings.setSelected(true);
                chkCopyIDCache.setSelected(true);
                chkCopyExecutionReports.setSelected(true);
                chkCopyExecutionLogs.setSelected(true);
                break;
            case RENAME:
                txtName.requestFocus();

                // Default rename options are true
                chkCopyHistory.setSelected(true);
                chkRetainVersion.setSelected(true);
                chkCopyProjectLog.setSelected(true);
                chkCopyProjectSettings.setSelected(true);
                chkCopyIDCache.setSelected(true);
                chkCopyExecutionReports.setSelected(true);
                chkCopyExecutionLogs.setSelected(true);
                break;
            default:
                txtName.requestFocus();
                txtLocation.selectAll();
                txtName.setText(project.getDefinition().getName());

                // Default copy options
                chkCopyHistory.setSelected(false);
                chkRetainVersion.setSelected(false);
                chkCopyProjectLog.setSelected(false);
                chkCopyProjectSettings.setSelected(true);
                chkCopyIDCache.setSelected(true);
                chkCopyExecutionReports.setSelected(false);
                chkCopyExecutionLogs.setSelected(false);
                break;
        }
    }


    /**
     * Selects the toggle that matches the project's current type before binding templateProject,
     * so the binding starts from the project's real type.
     */
    private void selectProjectType() {
        if (project.getDefinition().isTemplate()) {
            grpProjectType.selectToggle(optTemplateProject);
        } else {
            grpProjectType.selectToggle(optStandardProject);
        }
        // Binding here, after showDialog set the same value directly, keeps that direct set from
        // failing, since a bound property cannot be set.
        templateProject.bind(grpProjectType.selectedToggleProperty().isEqualTo(optTemplateProject));
    }


    /**
     * Gets a ProjectAction to copy, move or rename a project from an FXMLLoader.
     *
     * @param parentStage The parent window from which the dialog is called.
     * @param project     The project to be copied, moved or renamed.
     * @param type        The type of action to be performed (Copy, Move or Rename)
     * @return The ProjectAction, or null if the dialog was cancelled or failed to open
     */
    public static ProjectAction showDialog(Stage parentStage, Project project, TransferType type) {
        try {
            // Loading the FXML runs initialize, so the controls and bindings exist before the
            // fields below are set.
            FXMLLoader loader = new FXMLLoader(CopyMoveRenameController.class.getResource("CopyMoveRenameDialog.fxml"));
            Stage newStage = new Stage();
            Parent root = loader.load();
            CopyMoveRenameController controller = loader.getController();
            // These fields must be set before configureForAction and populateFields, which read
            // project, stage and actionType.
            controller.project = project;
            controller.templateProject.setValue(project.getDefinition().isTemplate());
            controller.stage = newStage;
            controller.actionType.set(type);
            controller.configureForAction();
            controller.populateFields();
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            // Window-modal with the parent as owner, so the parent window is blocked while this
            // dialog is open.
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(parentStage);

            // Blocks until the stage closes through OK, Cancel or the window frame, after which
            // result holds whatever those handlers left.
            newStage.showAndWait();

            return controller.result;
        } catch (Exception ex) {
            // A failure while loading or showing is reported and the method falls through to
            // return null, the same value a cancel gives.
            Dialogs.showException(project, "Failed to Open Dialog", ex);
        }
        return null;
    }

    /**
     * Helper method to remove a node from its parent pane.
     *
     * @param node The node to remove
     * @return Whether the operation succeeded.
     */
    private boolean removeFromParent(Node node) {
        boolean removedOK = false;

        // Only children of a Pane are removed; a node with no parent, a parent of another type, or
        // one already removed gives false and leaves the layout unchanged.
        Parent p = node.getParent();
        if (p != null) {
            if (p instanceof Pane) {
                Pane parentNode = (Pane) p;
                removedOK = parentNode.getChildren().remove(node);
            }
        }
        return removedOK;
    }
}
