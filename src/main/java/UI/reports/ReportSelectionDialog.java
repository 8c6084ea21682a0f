/*
 * Lets the user pick a migration report CSV, either by browsing for any file or by choosing an
 * execution folder and target form inside the project's storage folder. It validates the choice
 * and keeps it in selectedFile. The caller calls setStage and configure, shows the stage, and
 * after it closes reads getSelectedFile, getTitle and getDescription. The two combo boxes are
 * chained by listeners set in initialize: picking an execution reloads the target forms found in
 * that folder, and picking a target form scans it for report orders. Choosing a project report
 * stores its path in the project state, which configure reads next time to preselect the same
 * execution and form.
 */
package UI.reports;

import mapping.Project;

import UI.dialogs.Dialogs;

import app.util.AppConstants;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * FXML Controller class
 */
public class ReportSelectionDialog implements Initializable {

    /**
     * Holds the execution and target-form combos; it is disabled whenever
     * optSelectProjectMigration is not selected.
     */
    @FXML
    private GridPane paneSelectProjectMigrationFields;
    @FXML
    private RadioButton optSelectProjectMigration;
    @FXML
    private Label lblTimestamp;
    @FXML
    private Label lblTargetForm;
    @FXML
    private ComboBox<String> cboTimestamp;
    @FXML
    private ComboBox<String> cboDMDIdentifier;
    /**
     * Holds the path field and Browse button; it is enabled only while optSelectFile is selected.
     */
    @FXML
    private HBox paneSelectFileFields;
    @FXML
    private RadioButton optSelectFile;
    @FXML
    private Label lblFileName;
    @FXML
    private TextField txtFileName;
    @FXML
    private Button btnBrowse;
    @FXML
    private Button btnCancel;
    @FXML
    private Button btnView;
    
    /**
     * Null when the dialog is used for plain file selection; configure then disables the project
     * option and loads no items into the combos.
     */
    private Project project;
    private Stage stage;
    /**
     * Stays null until OK passes validation, so a null from getSelectedFile means the dialog was
     * closed without a valid choice.
     */
    private File selectedFile = null;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // Each pane's disabled state is bound to the negation of its radio button, so the inputs
        // of whichever option is not selected cannot be edited.
        paneSelectFileFields.disableProperty().bind(Bindings.not(optSelectFile.selectedProperty()));
        paneSelectProjectMigrationFields.disableProperty().bind(Bindings.not(optSelectProjectMigration.selectedProperty()));

        // Listener for Execution Timestamp selection change
        cboTimestamp.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Fires for changes made in code too, such as the preselection in syncSelection,
                // so every change of execution reloads the target form list.
                onTimestampChanged();
            }
        });
        
        // Listener for Target Form selection change
        cboDMDIdentifier.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Also fires when loadTargetForms clears the value or auto-selects a single form,
                // so the order scan follows every change of target form.
                onTargetFormChanged();
            }
        });
    }

    /**
     * Must be called before the dialog is shown, because Browse, Cancel and OK all use this stage.
     */
    public void setStage(Stage s) {
        stage = s;
    }

    /**
     * Sets up the dialog for the given project and optional execution
     *
     * @param proj the project, or null to only allow selecting a file
     * @param execIdentifier the execution to preselect, or null for all executions
     * @return false if the user chose not to continue without reports
     */
    public boolean configure(Project proj, String execIdentifier) {
        project = proj;

        // Without a project the migration option cannot be chosen at all.
        optSelectProjectMigration.disableProperty().setValue(project == null);
        if (proj != null) {
            // Executions must be loaded before syncSelection, which looks the identifier up in the
            // timestamp list. Setting the timestamp there in turn fills the target forms that the
            // same method then searches.
            loadExecutions(execIdentifier);
            // The path last saved by handleOKButtonAction seeds both the file field and the
            // preselection, so reopening the dialog shows the previous choice.
            File initialFile = new File(this.project.getState().getLastMigrationReport());
            txtFileName.setText(project.getState().getLastMigrationReport());
            // Preselect the execution and target form matching the initial file
            syncSelection(initialFile, execIdentifier);
        
            // The project option is the default; the branches below switch to the file option when
            // no reports exist and the user still wants to continue.
            optSelectProjectMigration.setSelected(true);
            if (execIdentifier == null) {
                if (cboTimestamp.getItems().isEmpty()) {
                    int choice = Dialogs.confirm("No Migration Reports Found", 
                            String.format("There are no reports currently in the report folder%n%n Do you still want to view Migration Reports?"));
                    // A choice of -1 from the confirm dialog ends with false so the caller can
                    // skip showing the dialog; any other choice falls back to browsing for a file.
                    if (choice == -1) {
                        return false;
                    } else {
                        optSelectFile.setSelected(true);
                    }
                }
            } else {
                // With a fixed execution the timestamp list holds at most that one identifier, so
                // this check looks at the target forms found in its folder instead.
                if (cboDMDIdentifier.getItems().size() == 0) {
                    int choice = Dialogs.confirm("No Migration Reports Found", 
                            String.format("There are no reports currently in the report folder for Execution %s%n%n "
                                    + "Do you still want to view Migration Reports?", execIdentifier));
                    if (choice == -1) {
                        return false;
                    } else {
                        optSelectFile.setSelected(true);
                    }
                }
                // Locking the timestamp combo keeps the selection tied to the requested execution.
                cboTimestamp.disableProperty().set(true);
            }
        } else {
            // Without a project, only file browsing is possible.
            optSelectFile.setSelected(true);
        }
        return true;
    }

    public File getSelectedFile() {
        return selectedFile;
    }

    @FXML
    private void handleFileBrowseAction(ActionEvent event) {
        FileChooser fc = new FileChooser();
        fc.setTitle("Select Migration Report File");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
        // With an empty field the chooser starts in the project storage folder when that exists;
        // otherwise it starts in the folder of the typed path and preselects the name when that
        // file exists.
        if (txtFileName.getText().isEmpty()) {
            if (project != null) {
                File initialFolder = new File(project.getStoragePath());
                if (initialFolder.isDirectory()) {
                    fc.setInitialDirectory(initialFolder);
                }
            }
        } else {
            File initialFile = new File(txtFileName.getText());
            File initialDirectory = initialFile.getParentFile();
            // Only existing directories are passed to the chooser; getParentFile is null for a
            // bare file name.
            if (initialDirectory != null && initialDirectory.isDirectory()) {
                fc.setInitialDirectory(initialDirectory);
            }
            if (initialFile.isFile()) {
                fc.setInitialFileName(initialFile.getName());
            }
        }
        File f = fc.showOpenDialog(stage.getOwner());
        // A null result means the chooser was dismissed, so the field keeps its text.
        if (f != null) {
            txtFileName.textProperty().set(f.getAbsolutePath());
        }
    }

    @FXML
    private void handleCancelButtonAction(ActionEvent event) {
        // Closing here leaves selectedFile unset, so getSelectedFile returns whatever an earlier
        // successful OK stored, or null.
        stage.close();
    }

    /**
     * Checks run in order and stop at the first problem with an error dialog, leaving the stage
     * open for correction; only a full pass sets selectedFile and closes the stage.
     */
    @FXML
    private void handleOKButtonAction(ActionEvent event) {
        // Check if data entry is complete
        
        if(optSelectFile.isSelected()) {
            // file path selected
            if(txtFileName.getText() == null || txtFileName.getText().isEmpty()) {
                Dialogs.showError("Invalid Report Selection", "Select the report file you want to open");
                return;
            }
            // String.endsWith is case-sensitive, so a name ending in .CSV is rejected here.
            if (!txtFileName.getText().endsWith(".csv")) {
                Dialogs.showError("Invalid Report Selection", "File must be of type .csv");
                return;
            }
            // Check if file exists
            File f = new File(txtFileName.getText());
            // isFile is false both for a missing path and for a directory.
            if(!f.isFile()) {
                Dialogs.showError("Invalid Report Selection", "Selected file not found");
                return;
            }
            selectedFile = f;
        } else if (optSelectProjectMigration.isSelected()) {
            // use the migration project selection
            if(cboTimestamp.getValue() == null) {
                Dialogs.showError("Invalid Report Selection", "No Execution Timestamp has been selected.");
                return;
            }
            if(cboDMDIdentifier.getValue() == null) {
                Dialogs.showError("Invalid Report Selection", "No Target Form has been selected.");
                return;
            }
            if(cboDMDIdentifier.getValue() == null) {
                Dialogs.showError("Invalid Report Selection", "No Migration Order has been selected.");
                return;
            }
            // Check if there is a report file that matches these options
            File f = new File(project.getDmdCsvFile(cboTimestamp.getValue(), cboDMDIdentifier.getValue()));
            // The path is built by the project from the chosen execution and target form; the
            // report must exist on disk before it is accepted.
            if(!f.isFile()) {
                Dialogs.showError("Invalid Report Selection", "No Report file found with these properties");
                return;
            }
            selectedFile = f;
            
            // store this selection in the project state
            if (project != null) {
                // Recorded in the project state so the next configure call can preselect this
                // report.
                project.getState().setLastMigrationReport(f.getPath());
            }
        } else {
            // Reached when neither radio button is selected.
            Dialogs.showError("Invalid Report Selection", "No option or report file selected");
            return;
        }
        
        // all is good, close dialog
        stage.close();
    }

    /**
     * An empty selection clears the target forms; an execution path that is not a directory leaves
     * the previous list in place.
     */
    private void onTimestampChanged() {
        if (cboTimestamp.getValue() == null || cboTimestamp.getValue().isEmpty()) {
            loadTargetForms((File)null);
        } else {
            // project is dereferenced here, so a non-empty timestamp relies on configure having
            // set a project.
            File selectedExecFolder = new File(project.getTimestampFolder(cboTimestamp.getValue()));
            if(selectedExecFolder.isDirectory()) {
                loadTargetForms(selectedExecFolder);
            }
        }
    }

    /**
     * Orders are scanned only when both an execution and a target form are chosen; otherwise
     * loadMigrationOrders gets nulls and returns at once.
     */
    private void onTargetFormChanged() {
        if (cboTimestamp.getValue() == null || cboTimestamp.getValue().isEmpty() ||
                cboDMDIdentifier.getValue() == null || cboDMDIdentifier.getValue().isEmpty()) {
            loadMigrationOrders((File)null, (String)null);
        } else {
            File selectedExecFolder = new File(project.getTimestampFolder(cboTimestamp.getValue()));
            if(selectedExecFolder.isDirectory()) {
                loadMigrationOrders(selectedExecFolder, cboDMDIdentifier.getValue());
            }
        }
    }
    
    /**
     * Lists the project storage folder and keeps subdirectories whose names start with the
     * execution prefix, taking the rest of the name as the identifier.
     */
    private void loadExecutions(String execIdentifier) {
        File folder = new File(this.project.getStoragePath());
        if (!folder.exists()) {
            return;
        }
        // A name must be at least as long as the prefix plus the text of the timestamp pattern, so
        // shorter folders are skipped.
        int prefixLen = AppConstants.EXECUTION_PREFIX.length();
        int timestampLen = AppConstants.FILE_TIMESTAMP_FORMAT.toPattern().length();
        int minFileLength = (prefixLen + timestampLen);
        List<String> identifiers = new ArrayList<>();
        try {
            File[] listOfDirectories = folder.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read; the loop
            // then throws, and the catch below reports it.
            for (File dir : listOfDirectories) {
                String dirName = dir.getName();
                if (dirName.length() >= minFileLength && dir.isDirectory()) {
                    if (dirName.startsWith(AppConstants.EXECUTION_PREFIX)) {
                        String eID = dirName.substring(prefixLen);
                        // With execIdentifier given, the list holds at most that single
                        // identifier, because folder names are unique.
                        if (execIdentifier == null || eID.equals(execIdentifier)) {
                            identifiers.add(eID);
                        }
                    }
                }
            }
            // Sort the list in reverse order to get the latest first
            Collections.sort(identifiers);
            // Reversing the ascending sort gives descending string order, so syncSelection
            // preselects the largest identifier when none is requested.
            Collections.reverse(identifiers);
            
            cboTimestamp.setItems(FXCollections.observableArrayList(identifiers));
        } catch (Exception ex) {
            Dialogs.showException(project, "Failed to populate Execution Instance List", ex);
        }
    }

    /**
     * Clearing both items and value first drops the forms of the previous execution, even when
     * execFolder is null.
     */
    private void loadTargetForms(File execFolder) {
        cboDMDIdentifier.setItems(null);
        cboDMDIdentifier.setValue(null);
        if (execFolder == null) {
            return;
        }
        
        List<String> targetForms = new ArrayList<>();
        File[] listOfFiles = execFolder.listFiles();
        for (File file : listOfFiles) {
            String fileName = file.getName();
            // Names that are not report CSVs give null and are skipped; the contains check keeps
            // each form once.
            String targetFormName = extractTargetForm(fileName);
            if(targetFormName != null && !targetForms.contains(targetFormName)) {
                targetForms.add(targetFormName);
            }
        }
        // Sort the list
        Collections.sort(targetForms);
        cboDMDIdentifier.setItems(FXCollections.observableArrayList(targetForms));
        // A lone form is selected automatically, which fires onTargetFormChanged.
        if(targetForms.size() == 1) {
            cboDMDIdentifier.getSelectionModel().select(targetForms.get(0));
        }
    }

    /**
     * Returns at once for a null folder or form, as passed by onTargetFormChanged for an
     * incomplete selection; otherwise it gathers the distinct order suffixes of files named with
     * the report prefix followed by the form.
     */
    private void loadMigrationOrders(File execFolder, String targetForm) {
        if (execFolder == null || targetForm == null) {
            return;
        }
        List<String> orders = new ArrayList<>();
        File[] listOfFiles = execFolder.listFiles();
        for (File file : listOfFiles) {
            String fileName = file.getName();
            String order = extractOrder(fileName);
            if(order != null && !orders.contains(order) && fileName.startsWith(AppConstants.MIGRATION_REPORT_PREFIX + targetForm)) {
                orders.add(order);
            }
        }
    }

    /**
     * Takes the four characters just before .csv: for a report name of length 12, substring(4, 8)
     * gives those four, e.g. a name ending in 0007.csv yields 0007; the length check keeps the
     * start index positive.
     */
    private String extractOrder(String fileName) {
        if(fileName.startsWith(AppConstants.MIGRATION_REPORT_PREFIX) && fileName.endsWith(".csv") && fileName.length() > 8) {
            return fileName.substring((fileName.length() - 8), fileName.length()-4);
        }
        return null;
    }
    
    /**
     * Returns the text between the report prefix and the four-character extension; a name not
     * starting with the prefix or not ending in .csv gives null.
     */
    private String extractTargetForm(String fileName) {
        if (fileName.startsWith(AppConstants.MIGRATION_REPORT_PREFIX) && fileName.endsWith(".csv") && fileName.length() > 4) {
            return fileName.substring(AppConstants.MIGRATION_REPORT_PREFIX.length(), fileName.length()-4);
        }
        return null;
    }
    
    /**
     * Strips the execution prefix from a folder name, matching the naming read by loadExecutions,
     * or gives null for other folders.
     */
    private String extractExecIdentifier(String dirName) {
        if(dirName.startsWith(AppConstants.EXECUTION_PREFIX)) {
            return dirName.substring(AppConstants.EXECUTION_PREFIX.length());
        }
        return null;
    }

    /**
     * Only a path under the project storage folder is matched; a report elsewhere leaves both
     * combos as they are.
     */
    private void syncSelection(File file, String execIdentifier) {
        String targetForm = null;
        String migOrder = null;
        if (file.getPath().startsWith(this.project.getStoragePath())) {
            // File is in the project storage folder, let us attempt synchronization
            if (file.exists()) {
                String fileName = file.getName();
                // The form is read from the name only if the file still exists, so a deleted
                // report selects an execution but no specific form.
                targetForm = extractTargetForm(fileName);
                migOrder = extractOrder(fileName);
            }
            // Setting cboTimestamp fires onTimestampChanged, which reloads cboDMDIdentifier before
            // the target form is looked up below.
            if (execIdentifier != null) {
                // Find execIdentifier in Execution list
                if(cboTimestamp.getItems().contains(execIdentifier)) {
                    cboTimestamp.setValue(execIdentifier);
                } else {
                    cboTimestamp.setValue((String)null);
                }
            } else {
                // Set to the first item if list not empty
                if(cboTimestamp.getItems().size() > 0) {
                    cboTimestamp.setValue(cboTimestamp.getItems().get(0));
                } else {
                    cboTimestamp.setValue((String)null);
                }
            }

            // The form is set only if the chosen execution's folder holds it; otherwise the value
            // left by loadTargetForms stays, which is the single form when there is exactly one.
            if (targetForm != null && cboDMDIdentifier.getItems().contains(targetForm)) {
                cboDMDIdentifier.setValue(targetForm);
            }
        }
    }

    /**
     * Builds a summary from the selected file's name and its parent folder's name; parts that
     * don't match the report or execution naming print as null through %s.
     */
    public String getDescription() {
        if (selectedFile == null) {
            return "{Report not selected}";
        }
        return String.format("Execution: %s%nTarget Form: %s%nOrder%s%nFile Path:%s", 
                extractExecIdentifier(selectedFile.getParentFile().getName()), 
                extractTargetForm(selectedFile.getName()),
                extractOrder(selectedFile.getName()),
                selectedFile.getPath());
    }

    /**
     * With target form X and order 0007 the title is "X [0007]".
     */
    public String getTitle() {
        if (selectedFile == null) {
            return "Migration Report";
        }
        return String.format("%s [%s]", 
                extractTargetForm(selectedFile.getName()),
                extractOrder(selectedFile.getName()));
    }
   
}
