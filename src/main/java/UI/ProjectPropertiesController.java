/*
 * Runs the modal dialog that creates, opens, opens for execution or edits the properties of the
 * project held in designProject. showDialog loads the FXML view and calls loadProject, setStage
 * and setDialogType in that order. It then titles the window and blocks until the window is
 * hidden; the caller reads isConfirmed and the changed and read-only flags afterwards. Picking a
 * server type swaps a per-type connection sub-view into the source or target pane, and that
 * sub-view's controller is kept in sourceConnection or targetConnection. On OK, handleOKAction
 * checks the fields, both connections and the licence limits, and may ask how to treat recorded ID
 * mapping history. Only then does it write name, location, notes and both connections back into
 * the project settings.
 */
package UI;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import UI.dialogs.Dialogs;
import app.util.FileUtils;
import migration.MigrationServer;
import mapping.AppSettings;
import mapping.ConnectParameters;
import mapping.DataMappingDefinition;
import mapping.Project;

public class ProjectPropertiesController implements Initializable {
    /**
     * Dialog modes passed to setDialogType and showDialog; they decide which fields are editable,
     * the OK button text and the window title.
     */
    public static final int DIALOG_PROPERTIES = 0;
    public static final int DIALOG_OPEN = 1;
    public static final int DIALOG_NEW = 2;
    public static final int DIALOG_OPEN_EXECUTION = 3;

    /**
     * Project being shown; loadProject reads its settings, and they are written back only by a
     * successful OK.
     */
    private Project designProject = null;
    private Stage stage = null;
    /**
     * Controller of the sub-view in the source pane; it is null when the selected type has no
     * sub-view, and OK reports that as an error.
     */
    private ConnectionController sourceConnection = null;    // Connection Properties Control
    private ConnectionController targetConnection =null;
    /**
     * Becomes true only at the very end of a successful OK; cancel sets it back to false.
     */
    private boolean confirmed = false;
    private int dialogType = DIALOG_PROPERTIES;
    /**
     * Filled in from the connection controllers during OK, so the caller can still read them after
     * the window hides; loadProject resets the two changed flags.
     */
    private boolean sourceServerChanged = false;
    private boolean targetServerChanged = false;
    private boolean sourceReadOnly = false;
    private boolean targetReadOnly = false;


    @FXML
    private Pane sourceConnectionPane;

    @FXML
    private Pane targetConnectionPane;

    @FXML
    private TextField projectName;

    @FXML
    private ComboBox<String> sourceServerType;

    @FXML
    private ComboBox<String> targetServerType;

    @FXML
    private Button btnCancel;

    @FXML
    private Button btnOK;

    @FXML
    private TextField projectLocation;

    @FXML
    private Button btnBrowse;

    @FXML
    private TabPane thProperties;

    @FXML
    private Tab tabConnections;

    @FXML
    private Tab tabNotes;

    @FXML
    private TextArea txtNotes;

    @FXML
    private Label lblName;

    @FXML
    private Label lblProjectPropertiesNote;

    /**
     * Source and target combos are filled from two separate MigrationServer lists, so the target
     * choices need not match the source choices.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        sourceServerType.setItems(
                FXCollections.observableList(
                        MigrationServer.getAvailableServerTypes()));

        targetServerType.setItems(
                FXCollections.observableList(
                        MigrationServer.getTargetServerTypes()));

        // Browse stays enabled only while the location field is editable, which setDialogType
        // allows only in DIALOG_NEW.
        btnBrowse.disableProperty().bind(Bindings.not(projectLocation.editableProperty()));
    }

    public void setStage(Stage s) {
        stage = s;
    }

    /**
     * Runs after loadProject in showDialog, because it locks the connection controllers built
     * there and reads designProject for the notes label. Name and location are editable only when
     * creating a project.
     */
    public void setDialogType(int type) {
        projectName.setEditable(type== DIALOG_NEW);
        projectLocation.setEditable(type== DIALOG_NEW);
        dialogType = type;

        switch(type) {
            case DIALOG_NEW:
                btnOK.setText("Create");
                break;
            case DIALOG_OPEN:
            case DIALOG_OPEN_EXECUTION:
                btnOK.setText("Open");
                break;
            default:
                btnOK.setText("OK");
        }
        // Server types and connection details are locked in DIALOG_PROPERTIES (0) and
        // DIALOG_OPEN_EXECUTION (3), but stay editable in DIALOG_OPEN (1) and DIALOG_NEW (2).
        sourceServerType.disableProperty().set(type == DIALOG_PROPERTIES || type == DIALOG_OPEN_EXECUTION);
        targetServerType.disableProperty().set(type == DIALOG_PROPERTIES || type == DIALOG_OPEN_EXECUTION);

        if (sourceConnection != null)
            sourceConnection.setEditable(type != DIALOG_PROPERTIES && type != DIALOG_OPEN_EXECUTION);
        if (targetConnection != null)
            targetConnection.setEditable(type != DIALOG_PROPERTIES && type != DIALOG_OPEN_EXECUTION);

        lblProjectPropertiesNote.setText(buildNotes(designProject, dialogType));
        // Notes can be edited in every mode except open-for-execution.
        txtNotes.setEditable(type != DIALOG_OPEN_EXECUTION);
    }

    public boolean isSourceServerChanged() {
        return sourceServerChanged;
    }

    public boolean isTargetServerChanged() {
        return targetServerChanged;
    }

    public boolean isSourceReadOnly() {
        return sourceReadOnly;
    }

    public boolean isTargetReadOnly() {
        return targetReadOnly;
    }

    /**
     * True if the last OK flagged either server type as changed, or if either connection object
     * reports changes of its own; a null controller or connection counts as unchanged.
     */
    public boolean hasConnectionChanges() {
        return sourceServerChanged || targetServerChanged
                || sourceConnection!= null && sourceConnection.getConnection() != null && sourceConnection.getConnection().hasChanged()
                || targetConnection!= null && targetConnection.getConnection() != null && targetConnection.getConnection().hasChanged();
    }

    /**
     * Fills the form from the project settings. A connection sub-view is built only while its pane
     * is empty, so a repeated call keeps the existing controllers and only updates the combo
     * values. isNew is inverted before it is passed to showConnection.
     */
    public void loadProject(Project project, boolean isNew) {
        this.designProject = project;

        if (designProject.getSettings().isTemplate())
            lblName.setText("Template Name");

        // The combo value is set before the pane is built, so the following showSourceConnection
        // call builds the sub-view for the saved server type.
        if (designProject.getSettings().getSource() != null)
            sourceServerType.valueProperty().set(ConnectParameters.getServerTypeName(designProject.getSettings().getSource().getServerType()));
        if (sourceConnectionPane.getChildren().isEmpty()) {
            showSourceConnection(sourceServerType.valueProperty().get());
            if (sourceConnection != null)
                sourceConnection.showConnection(
                        ConnectParameters.ConnectionRole.SOURCE, designProject.getSettings().getSource(), designProject, !isNew);
        }

        if (designProject.getSettings().getTarget() != null)
            targetServerType.valueProperty().set(ConnectParameters.getServerTypeName(designProject.getSettings().getTarget().getServerType()));
        if (targetConnectionPane.getChildren().isEmpty()) {
            showTargetConnection(targetServerType.valueProperty().get());
            if (targetConnection != null)
                targetConnection.showConnection(
                        ConnectParameters.ConnectionRole.TARGET, designProject.getSettings().getTarget(), designProject, !isNew);
        }

        projectName.setText(designProject.getSettings().getName());
        projectLocation.setText(designProject.getSettings().getLocation());

        txtNotes.setText(designProject.getSettings().getNotes());

        // Cleared so that flags from an earlier confirmation do not carry over into this load.
        sourceServerChanged = false;
        targetServerChanged = false;
        // The Connections tab is brought to the front on every load.
        thProperties.getSelectionModel().select(tabConnections);

        lblProjectPropertiesNote.setText(buildNotes(designProject, dialogType));
    }

    public boolean isConfirmed() {
        return confirmed;
    }


    /**
     * Checks run in a fixed order and stop at the first failure with an error dialog, leaving the
     * window open and confirmed false. Project settings are written only after every check has
     * passed.
     */
    @FXML
    private void handleOKAction(ActionEvent event) {
        if (projectName.getText() == null || projectName.getText().isEmpty()) {
            Dialogs.showError(designProject, "Invalid Properties", "Name cannot be empty");
            return;
        }

        if (projectLocation.getText() == null || projectLocation.getText().isEmpty()) {
            Dialogs.showError(designProject, "Invalid Properties", "Location cannot be empty");
            return;
        }

        // The location must already be an existing directory; a SecurityException from the file
        // check is shown in a dialog rather than thrown.
        File testFile = new File(projectLocation.getText());
        try {
            if (!testFile.isDirectory()) {
                Dialogs.showError(designProject, "Invalid Properties", "Location specified does not exist");
                return;
            }
        }catch (SecurityException e) {
            Dialogs.showException(designProject, "Invalid Properties", e);
            return;
        }

        // Builds location/name/name.xml; for example, location C:\p and name Demo give
        // C:\p//Demo//Demo.xml. An existing file blocks only a new project.
        testFile= new File(String.format("%s//%s//%s.xml", projectLocation.getText(), projectName.getText(), projectName.getText()));
        try {
            if (dialogType == DIALOG_NEW && testFile.exists()) {
                Dialogs.showError(designProject, "Invalid Properties", "This project already exists. Please specify a different name or location");
                return;
            }
        }catch (SecurityException e) {
            Dialogs.showException(designProject, "Invalid Properties", e);
            return;
        }

        if (sourceConnection == null) {
            Dialogs.showError(designProject, "Invalid Properties", "No Source Server Specified");
            return;
        }

        // validateConnection reports its own problems, so a false result here just stops the OK.
        if (!sourceConnection.validateConnection("Source Connection"))
            return;

        if (targetConnection == null) {
            Dialogs.showError(designProject, "Invalid Properties", "No Target Server Specified");
            return;
        }

        if (!targetConnection.validateConnection("Target Connection"))
            return;

        // Under the same-type licence restriction, both connections must report the same server
        // type.
        if (AppSettings.getInstance().getLicence().isRestrictSameType()
                && sourceConnection.getConnection().getServerType() !=targetConnection.getConnection().getServerType()) {
            Dialogs.showError(
                    designProject,
                    "Licence Restriction",
                    "The current licence only allows you to migrate records between the same type of server.\n\nUpgrade to an unrestricted licence if you want to migrate between different server types.");
            return;
        }

        // Under the same-server restriction, both connections are collected in the TEST role with
        // no project and compared with equals, so source and target must describe the same server.
        if (AppSettings.getInstance().getLicence().isRestrictSameServer()) {
            if (!sourceConnection.collectConnection(null, ConnectParameters.ConnectionRole.TEST, false).
                    equals(targetConnection.collectConnection(null, ConnectParameters.ConnectionRole.TEST, false))) {
                Dialogs.showError(
                        designProject,
                        "Licence Restriction",
                        "The current licence only allows you to migrate records between the same source and target server.\n\nUpgrade to an unrestricted licence if you want to migrate between different servers");
                return;
            }
        }

        try {
            // Change and read-only states are captured first so the caller can read them after the
            // window hides, even if a later step fails.
            sourceServerChanged = sourceConnection.isChanged();
            targetServerChanged = targetConnection.isChanged();
            sourceReadOnly = sourceConnection.isReadOnly();
            targetReadOnly = targetConnection.isReadOnly();

            // The ID history question is asked only when a server changed and the project has been
            // executed at least once. A result of -1 aborts OK with no settings written, 1
            // invalidates ID history before the settings are written, and 0 keeps the history.
            if ((sourceServerChanged || targetServerChanged) && designProject.getSettings().getExecutionCount() > 0) {
                switch (confirmIdCacheUse(sourceServerChanged, targetServerChanged)) {
                    case -1:    // Cancelled
                        return;
                    case 1:
                        designProject.invalidateIdHistory();
                        break;
                }
                // The warning appears for every answer except cancel.
                notifyServerChanged(sourceServerChanged, targetServerChanged);
            }

            designProject.getSettings().setName(projectName.getText());
            designProject.getSettings().setLocation(projectLocation.getText());
            designProject.getSettings().setNotes(txtNotes.getText());

            // Connections are collected with the last flag true in every mode except DIALOG_NEW,
            // the same flag that handleSelectSourceServerType and handleSelectTargetServerType
            // pass to showConnection.
            designProject.getSettings().setSource(
                    sourceConnection.collectConnection(
                            designProject, ConnectParameters.ConnectionRole.SOURCE, (dialogType != DIALOG_NEW)));

            designProject.getSettings().setTarget(
                    targetConnection.collectConnection(
                            designProject, ConnectParameters.ConnectionRole.TARGET, (dialogType != DIALOG_NEW)));
        }catch (Exception ex) {
            // Any exception here stops OK before confirmed is set; setters that already ran keep
            // their values.
            Dialogs.showException(designProject, "Error While Setting Project Properties", ex);
            return;
        }

        // Hiding the stage ends showAndWait in showDialog, which then returns this controller to
        // be read.
        confirmed = true;
        stage.hide();
    }


    /**
     * Cancel writes nothing to the project and closes the window; a failure is shown as an alert
     * with the exception message, or with the class name when the message is null.
     */
    @FXML
    private void handleCancelProjectPropertiesAction(ActionEvent event) {
        try {
            confirmed = false;
            stage.close();
        }catch (Exception ex) {
            Dialogs.showAlert("Unexpected Error", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
        }
    }

    @FXML
    private void handleGetFolderButton(ActionEvent event) {
        try {
            // Replaces the location with the folder returned by FileUtils, which is given the
            // stage and the current location and name.
            projectLocation.setText(FileUtils.chooseProjectPath(stage, projectLocation.getText(), projectName.getText()));
        }catch (Exception ex) {
            Dialogs.showException(designProject, "Unexpected Error", ex);
        }
    }

    /**
     * Rebuilds the source sub-view for the newly picked type and loads the saved source connection
     * into it; a type with no sub-view leaves sourceConnection null and skips loading.
     */
    @FXML
    private void handleSelectSourceServerType(ActionEvent event) {
        try {
            showSourceConnection(sourceServerType.getValue());
            if (sourceConnection != null)
                sourceConnection.showConnection(
                        ConnectParameters.ConnectionRole.SOURCE, designProject.getSettings().getSource(), designProject, dialogType != DIALOG_NEW);
        } catch (Exception ex) {
            Dialogs.showException(designProject, "Unexpected Error", ex);
        }
    }

    /**
     * Same as the source handler, using the target pane, target settings and TARGET role.
     */
    @FXML
    private void handleSelectTargetServerType(ActionEvent event) {
        try {
            showTargetConnection(targetServerType.getValue());
            if (targetConnection != null)
                targetConnection.showConnection(
                        ConnectParameters.ConnectionRole.TARGET, designProject.getSettings().getTarget(), designProject, dialogType != DIALOG_NEW);
        } catch (Exception ex) {
            Dialogs.showException(designProject, "Unexpected Error", ex);
        }
    }

    /**
     * Maps the type name to an FXML resource beside this class; four source types have views, and
     * a null or unrecognised name gets an empty Pane and a null controller. The pane holds at most
     * one child, so the old child is removed before the new one is added. If loading throws, the
     * error is shown and the previous controller and pane stay in place.
     */
    private void showSourceConnection(String selectedServerType) {
        try {
            String fxml = null;

            ConnectParameters.ConnectionType serverType = ConnectParameters.parseServerType(selectedServerType);
            if (serverType != null) {
                switch(serverType) {
                    case REMEDY:
                        fxml = "ConnectionPropertiesRemedy.fxml";
                        break;
                    case SNOW:
                        fxml = "ConnectionPropertiesSNow.fxml";
                        break;
                    case ORACLE:
                        fxml = "ConnectionPropertiesOracleDB.fxml";
                        break;
                    case SQL_SERVER:
                        fxml = "ConnectionPropertiesSQLServerDB.fxml";
                        break;
                }
            }

            Pane pane;
            if (fxml != null) {
                FXMLLoader loader;
                loader = new FXMLLoader(getClass().getResource(fxml));
                pane = loader.load();
                sourceConnection = loader.getController();
            }
            else {    // New Project, or unknown Type
                pane = new Pane();
                sourceConnection = null;
            }

            if (sourceConnectionPane.getChildren().size() > 0)
                sourceConnectionPane.getChildren().remove(0);

            sourceConnectionPane.getChildren().add(pane);
        } catch (Exception e) {
            Dialogs.showException(designProject, "Failed to Initialise and Display Source Connection Properties", e);
        }
    }

    /**
     * Works like showSourceConnection, but only REMEDY and SNOW have target views; ORACLE or
     * SQL_SERVER therefore get an empty pane and a null targetConnection, which OK then reports.
     */
    private void showTargetConnection(String selectedServerType) {
        try {
            String fxml = null;

            ConnectParameters.ConnectionType serverType = ConnectParameters.parseServerType(selectedServerType);
            if (serverType != null) {
                switch(serverType) {
                    case REMEDY:
                        fxml = "ConnectionPropertiesRemedy.fxml";
                        break;
                    case SNOW:
                        fxml = "ConnectionPropertiesSNow.fxml";
                        break;
                }
            }

            Pane pane;
            if (fxml != null) {
                FXMLLoader loader;
                loader = new FXMLLoader(getClass().getResource(fxml));
                pane = loader.load();
                targetConnection = loader.getController();
            }
            else {    // New Project, or unknown Type
                pane = new Pane();
                targetConnection = null;
            }

            if (targetConnectionPane.getChildren().size() > 0)
                targetConnectionPane.getChildren().remove(0);

            targetConnectionPane.getChildren().add(pane);
        } catch (Exception e) {
            Dialogs.showException(designProject, "Failed to Initialise and Display Target Connection Properties", e);
        }
    }

    /**
     * Returns 0 to keep ID history, 1 to invalidate it and -1 to cancel. For each mapping the
     * settings list as an ID cache user, it checks for a history file named
     * historyFolder/<sanitised identifier>.dat. The user is asked only if at least one such file
     * exists: first Use or Invalidate, then a confirmation where 1 keeps the choice and any other
     * answer cancels.
     */
    private int confirmIdCacheUse(boolean srcServerChanged, boolean tgtServerChanged) {
        List<DataMappingDefinition> idCacheUserList = new ArrayList<>();
        String serversAffectedString = describeChangedServers(srcServerChanged, tgtServerChanged);
        // With no changed server there is nothing to ask, so history is kept.
        if (serversAffectedString == null)
            return 0;
        designProject.getSettings().collectIdCacheUsers(idCacheUserList);
        if (!idCacheUserList.isEmpty()) {

            File file;
            StringBuilder str = new StringBuilder(500);
            int fileCount = 0;
            for (DataMappingDefinition mappingDefinition : idCacheUserList) {
                file = new File(
                        String.format("%s%s%s.dat",
                                designProject.getHistoryFolder(), File.separator,
                                FileUtils.sanitizeFileName(mappingDefinition.getIdentifier())));

                if (file.exists()) {
                    fileCount++;
                    // Only the first five matching mappings are listed; for example, with 8
                    // matching files, five lines are listed and then a line with the remaining
                    // count 3.
                    if (fileCount <=5)
                        str.append(mappingDefinition.getSourceForm()).append(" -> ").append(mappingDefinition.getIdentifier()).append("\n");
                }
            }

            if (fileCount > 0) {
                if (fileCount > 5)
                    str.append("and ").append(fileCount-5).append("more.... \n");

                // The heading is inserted at the front only after the loop, because fileCount must
                // be known before any text is shown.
                str.insert(0,
                        String.format(
                                "The following Form Mappings use 'Server Defined Record ID' mapping and appear to have recorded ID Mapping data " +
                                        "from their previous executions against the previous %s.\n\n", serversAffectedString, serversAffectedString));
                // The final verb agrees with the subject: 'have' when both servers changed,
                // otherwise 'has'.
                str.append(String.format(
                        "\nIf the Record ID's on the new %s are NOT in sync with those on the previously used %s, these mappings may not operate correctly at execution time," +
                        " resulting in possible update of the wrong record and execution time errors.\n\n" +

                        "If you want to continue to use these mappings in future executions click 'USE'\n" +
                        "If you want to invalidate these mappings, so they will not be used, click 'INVALIDATE'\n\n" +
                        "Always click 'USE' if the actual %s being referenced with these connection details %s not changed.",
                        serversAffectedString, serversAffectedString, serversAffectedString, (srcServerChanged && tgtServerChanged? "have": "has")));

                // 0 means USE and 1 means INVALIDATE; any other answer, such as closing the
                // dialog, cancels.
                switch (Dialogs.chooseUseOrInvalidate("Server Changed: Confirm Use/Invalidate existing ID Mapping Data", str.toString())) {
                    case 0:
                        switch (Dialogs.confirm(
                                "Confirm Continued Use all ID Mapping History",
                                "-  All form migrations using 'Server Defined Record ID' key mapping will\n" +
                                        "   use existing ID mapping history records from previous executions to\n" +
                                        "   identify the target record to update (if any).\n\n" +

                                        "-  If the record ID's are NOT in sync on the old and new server, the wrong \n" +
                                        "   target entry can be updated or duplicates can be created.\n\n" +

                                        "-  Target Fields using a reference mapping defined against a\n" +
                                        "   'Server Defined Record ID' key mapping may be set incorrectly\n" +
                                        "   or set to NULL.\n\n" +

                                        "If you are in any way unsure, select 'Cancel', and make a copy of the project folder before changing the Source/Target Server."
                        )) {
                            case 1:
                                return 0;
                            default:
                                return -1;
                        }
                    case 1:
                        switch (Dialogs.confirm(
                                "Confirm Invalidation of all ID Mapping History",
                                "-  All form migrations using 'Server Defined Record ID' key mapping will\n" +
                                        "   ALWAYS create a new record on first execution.\n\n" +

                                        "-  All target fields using a reference mapping defined against\n" +
                                        "   a 'Server Defined Record ID' key mapping will be set to NULL unless\n" +
                                        "   the record they reference was created in this execution.\n\n" +

                                        "This will make changes in the project folder, however mapping information will not be deleted.\n" +
                                        "If you are in any way unsure, select 'Cancel' and make a copy of the project folder" +
                                        " before changing the Source/Target Server."
                        )) {
                            case 1:
                                return 1;
                            default:
                                return -1;
                        }
                    default:
                        return -1;
                }
            }
            else {    // No 'Server Defined ID' mappings with history files
                return 0;
            }
        }
        else    // No 'Server Defined ID' mappings
            return 0;
    }

    /**
     * Warns the user to recheck references on the new server; the '(s)' suffix is added only when
     * both servers changed.
     */
    private void notifyServerChanged(boolean srcServerChanged, boolean tgtServerChanged) {
        String serversAffectedString = describeChangedServers(srcServerChanged, tgtServerChanged);
        if (serversAffectedString != null){
            Dialogs.showWarning(
                    String.format("%s Changed", serversAffectedString),
                    String.format("You are advised to check that all form, field and value references within the project still exist on the new %s%s.\n\n" +
                                    "Changes made to Project Properties will apply immediately , and be recorded next time the project is saved.",
                            serversAffectedString, (srcServerChanged && tgtServerChanged )? "(s)" : ""));
        }
    }
    /**
     * Names the changed servers for dialog text, or returns null when neither changed; both
     * callers treat null as nothing to report.
     */
    private String describeChangedServers(boolean srcServerChanged, boolean tgtServerChanged) {
        if (srcServerChanged) {
            if (tgtServerChanged)
                return "Source and Target Servers";
            else
                return "Source Server";
        }
        else {
            if (tgtServerChanged)
                return "Target Server";
            else
                return null;
        }
    }

    /**
     * Builds the informational label from up to two notes, one for properties mode and one for
     * templates. It is an empty string when neither applies, for example DIALOG_NEW on a
     * non-template project.
     */
    private String buildNotes(Project project, int dialogTypeInt) {
        StringBuilder str = new StringBuilder();
        if (dialogTypeInt == DIALOG_PROPERTIES)
            str.append("Note: Server identity can only be changed when the project is first opened.\n");

        if (project != null && project.getSettings().isTemplate())
            str.append("Note: This is a Template Project and cannot be executed,\n");

        return str.toString();
    }

    /**
     * Opens the window-modal dialog owned by parentStage and blocks until it is hidden or closed.
     * loadProject always gets isNew false, so the first showConnection calls pass true;
     * setDialogType then applies the mode. Opening a template for execution throws after the
     * controller is set up but before the window is shown. newFromTemplateName only affects the
     * title of a new non-template project.
     */
    public static ProjectPropertiesController showDialog(Project designProject, Stage parentStage, int dialogType, String newFromTemplateName) throws Exception {
        FXMLLoader loader = new FXMLLoader(ProjectPropertiesController.class.getResource("ProjectProperties.fxml"));
        Stage newStage = new Stage();

        Parent root = (Parent)loader.load();
        ProjectPropertiesController controller = loader.getController();
        controller.loadProject(designProject, false);
        controller.setStage(newStage);
        controller.setDialogType(dialogType);

        Scene scene = new Scene(root);
        newStage.setScene(scene);

        boolean isTemplate = designProject.getSettings().isTemplate();
        switch(dialogType) {
            case ProjectPropertiesController.DIALOG_NEW:
                if (isTemplate)
                    newStage.setTitle("New Template");
                else if (newFromTemplateName != null)
                    newStage.setTitle(String.format("New Project from Template [%s]", newFromTemplateName));
                else
                    newStage.setTitle("New Project");
                break;

            case ProjectPropertiesController.DIALOG_OPEN:
                if (isTemplate)
                    newStage.setTitle(String.format("Open Template [%s]", designProject.getSettings().getName()));
                else
                    newStage.setTitle(String.format("Open Project [%s]", designProject.getSettings().getName()));
                break;

            case ProjectPropertiesController.DIALOG_OPEN_EXECUTION:
                if (!isTemplate)
                    newStage.setTitle(String.format("Open Project for Execution [%s]", designProject.getSettings().getName()));
                else
                    throw new Exception("Template Projects cannot be loaded for Execution");
                break;

            default:
                if (isTemplate)
                    newStage.setTitle(String.format("Template Properties [%s]", designProject.getSettings().getName()));
                else
                    newStage.setTitle(String.format("Project Properties [%s]", designProject.getSettings().getName()));
                break;
        }
        // Modality and owner must be set before the stage is first shown, which showAndWait then
        // does.
        newStage.initModality(Modality.WINDOW_MODAL);
        newStage.initOwner(parentStage);
        newStage.showAndWait();

        return controller;
    }



}
