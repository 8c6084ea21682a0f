/*
 * Shows a modal dialog where the user picks a migration execution's summary report in one of two
 * ways: a project folder plus an execution id, or an execution report folder chosen directly.
 * `show` lazily builds one shared controller and stage, and `initialize` fills the recent projects
 * and wires the listeners and bindings. Choosing a project folder fires the listener, which scans
 * that project's storage folder and fills the execution combo. `handleLoad` resolves the CSV,
 * reads it into a `ReportHistory` entry, registers it, and keeps it in `loadedReport` for
 * `getLoadedReport`. Because the instance is reused, the last folders and the last loaded report
 * carry over between openings.
 */
package UI.reports;

import mapping.AppSettings;
import mapping.Project;
import app.execution.Execution;
import app.util.AppConstants;
import app.util.FileUtils;
import migration.report.ReportFile;
import migration.report.ReportHistory;
import UI.dialogs.Dialogs;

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
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Select a migration execution and load its summary report
 */
public class LoadExecutionReportsController implements Initializable {

    @FXML
    private Button btnBrowseFolder;

    @FXML
    private ComboBox<String> cboProjectFolder;

    @FXML
    private ComboBox<String> cboExecution;

    @FXML
    private Button btnLoad;

    @FXML
    private Button btnClose;
    /**
     * Assigned only in `show`, so `getStage`, `handleLoad` and the browse handlers rely on the
     * controller having been created through `show` rather than loaded elsewhere.
     */
    private Stage stage = null;

    public Stage getStage() {
        return stage;
    }

    /**
     * Cached controller; once set, later `show` calls return it unchanged and ignore their
     * `parentStage` and `title` arguments.
     */
    private static LoadExecutionReportsController instance = null;

    // load project listener
    private ChangeListener<String> projectFolderListener = new ChangeListener<String>() {
        // Reads a readable storage folder into the execution list and preselects its first id; for
        // a null value or an unreadable folder it falls through to the reset, which leaves the
        // execution value null.
        public void onProjectFolderChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            if (newValue != null) {
                File f = new File(Project.getStorageFolder(newValue));
                if (f.canRead()) {
                    cboExecution.setDisable(false);
                    cboExecution.setItems(FXCollections.observableArrayList(findExecutionIds(f)));
                    // Enabled just above so the list can be set, then disabled again if the scan
                    // found no execution folders.
                    cboExecution.disableProperty().setValue(cboExecution.getItems().size() == 0);
                    if (cboExecution.getItems().size() >= 1) {
                        // The first item is the highest id in string order because
                        // `findExecutionIds` returns a descending list.
                        cboExecution.setValue(cboExecution.getItems().get(0));
                    }
                    return;
                }
            }
            // reset the UI
            cboExecution.setDisable(true);
            // Clearing items and value keeps the Load button disabled unless the report folder
            // field has text.
            cboExecution.setItems(FXCollections.emptyObservableList());
            cboExecution.setValue(null);
        }

        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            onProjectFolderChanged(observable, oldValue, newValue);
        }
    };

    /**
     * Start folder for the project chooser; replaced by each directory picked in
     * `handleBrowseProject`.
     */
    private String lastProjectFolder = AppSettings.getInstance().getLastFolder(false);
    /**
     * Start folder for the execution-folder chooser; replaced by the parent of each folder picked.
     */
    private String lastReportFolder = AppSettings.getInstance().getLastMigrationReport();

    /**
     * Set only after a successful load and never cleared, so a failed later attempt leaves the
     * previous entry readable.
     */
    private ReportHistory.Entry loadedReport = null;
    @FXML
    private Label lblProject1;
    @FXML
    private Button btnBrowseFolder1;
    @FXML
    private ToggleGroup optionGroup;
    @FXML
    private GridPane pnlSelectByProject;
    @FXML
    private HBox pnlSelectByReport;
    @FXML
    private RadioButton optSelectByProject;
    @FXML
    private RadioButton optSelectByReportFolder;
    @FXML
    private TextField txtReportExecutionFolder;
    @FXML
    private Tooltip ttipProjectFolder;
    @FXML
    private Tooltip ttipReportFolder;

    /**
     * Returns the shared dialog controller, creating its modal stage on first
     * use
     *
     * @return the dialog controller
     * @throws Exception if the view cannot be loaded
     */
    public static LoadExecutionReportsController show(Stage parentStage, String title) throws Exception {
        if (instance == null) {
            Stage s = new Stage();
            LoadExecutionReportsController controller = LoadExecutionReportsController.loadView(s);
            s.initModality(Modality.APPLICATION_MODAL);
            controller.stage = s;
            instance = controller;
            instance.stage.initOwner(parentStage);
            instance.stage.setTitle(title);
            // Clearing the field makes its text null, which feeds the Load button's disable
            // binding and the report tooltip's prompt.
            instance.txtReportExecutionFolder.setText(null);
        }
        return instance;
    }

    private static LoadExecutionReportsController loadView(Stage s) throws Exception {
        // The FXML root must be a `VBox`, or the cast below throws `ClassCastException`, which
        // `show` passes on to its caller.
        FXMLLoader loader = new FXMLLoader(LoadExecutionReportsController.class.getResource("/UI/reports/LoadExecutionReports.fxml"));
        VBox p = (VBox) loader.load();
        Scene scene = new Scene(p);
        s.setScene(scene);
        return (LoadExecutionReportsController) loader.getController();
    }

    @FXML
    private VBox pnlMain;

    @FXML
    private Label lblProject;

    @FXML
    private Label lblExecution;

    // ____________________________________________________
    // Initializable
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // populate the recent projects, then watch for changes to this combo
        this.cboProjectFolder.setItems(FXCollections.observableArrayList(AppSettings.getInstance().getRecentProjectNames().keySet()));
        // Items are set first; setting items does not change the value, so the listener first
        // fires on a real selection.
        this.cboProjectFolder.valueProperty().addListener(projectFolderListener);
        // Load stays disabled only while both the execution value and the folder text are null, so
        // it can be enabled under the other option; `showLoadDialog` therefore rechecks which
        // option is selected.
        this.btnLoad.disableProperty().bind(
                this.cboExecution.valueProperty().isNull().and(this.txtReportExecutionFolder.textProperty().isNull())
        );
        // Each selection panel is disabled unless its own radio button is selected.
        this.pnlSelectByProject.disableProperty().bind(optSelectByProject.selectedProperty().not());
        this.pnlSelectByReport.disableProperty().bind(optSelectByReportFolder.selectedProperty().not());
        // tooltips
        this.ttipProjectFolder.textProperty().bind(Bindings.createStringBinding(() -> {
            if (cboProjectFolder.getValue() == null) {
                return "Select a project root folder";
            } else {
                return cboProjectFolder.getValue();
            }
        }, cboProjectFolder.valueProperty()));

        this.ttipReportFolder.textProperty().bind(Bindings.createStringBinding(() -> {
            if (txtReportExecutionFolder.getText() == null) {
                return "Select the folder containing the reports for an execution.";
            } else {
                return txtReportExecutionFolder.getText();
            }
        }, txtReportExecutionFolder.textProperty()));

        // The combo stores raw execution ids and shows them through
        // `Execution.toDisplayTimestamp`, so `getValue` still returns the id used to build paths.
        this.cboExecution.setConverter(new StringConverter<String>() {
            @Override
            public String toString(String value) {
                if (value == null) {
                    return null;
                }
                return Execution.toDisplayTimestamp(value);
            }

            @Override
            public String fromString(String string) {
                if (string == null) {
                    return null;
                }
                return Execution.toDisplayTimestamp(string);
            }
        });
    }

    /**
     * Look through the reports folder and list the ids of the execution
     * folders that start with the execution prefix, in descending order
     *
     * @return the execution ids
     */
    private List<String> findExecutionIds(File reportsFolder) {

        // Shorter names cannot hold the prefix and a full timestamp; for example, a 4-character
        // prefix and a 15-character pattern skip names under 19 characters.
        int prefixLen = AppConstants.EXECUTION_PREFIX.length();
        int timestampLen = AppConstants.FILE_TIMESTAMP_FORMAT.toPattern().length();
        int minFileLength = prefixLen + timestampLen;

        List<String> l = new ArrayList<>();
        try {
            // `listFiles` returns null when the path is not a directory or cannot be listed, and
            // the loop's `NullPointerException` then lands in the catch below.
            File[] listOfDirectories = reportsFolder.listFiles();
            for (File dir : listOfDirectories) {
                String dirName = dir.getName();
                if (dirName.length() >= minFileLength) {
                    if (dir.isDirectory() && dirName.startsWith(AppConstants.EXECUTION_PREFIX)) {
                        // The id is everything after the prefix, so the timestamp part and any
                        // suffix stay in the id.
                        String eID = dirName.substring(prefixLen);
                        l.add(eID);
                    }
                }
            }
            // Sorting and then reversing gives descending string order.
            Collections.sort(l);
            Collections.reverse(l);
        } catch (Exception ex) {
            Dialogs.showError("Unable to Populate Exection Instance List", ex.getMessage());
            // Returns an immutable empty list after the error dialog, so the combo shows no
            // executions.
            return Collections.EMPTY_LIST;
        }
        return l;
    }

    private void populateExecutionList() {
        ObservableList<String> l = this.cboExecution.getItems();
        for (String s : AppSettings.getInstance().getRecentProjectNames().keySet()) {
            if (!l.contains(s)) {
                l.add(s);
            }
        }
    }

    /**
     * Add the project folder as the most recent entry in the ComboBox
     *
     * @param newProjectPath
     */
    private void rememberProjectFolder(String newProjectPath) {
        // Removing first moves a repeated path to the top instead of duplicating it; the list is
        // then trimmed to 20 by dropping the oldest entry.
        this.cboProjectFolder.getItems().remove(newProjectPath);
        this.cboProjectFolder.getItems().add(0, newProjectPath);
        if (this.cboProjectFolder.getItems().size() > 20) {
            this.cboProjectFolder.getItems().remove(this.cboProjectFolder.getItems().size() - 1);
        }
        // A null value fires the project listener, which disables and empties the execution combo.
        this.cboProjectFolder.setValue(null);
    }

    // ____________________________________________________
    // Form controls
    @FXML
    private void handleLoad(ActionEvent event) {
        // The stage closes only on success; on failure the error has already been shown and the
        // dialog stays open.
        if (showLoadDialog()) {
            this.stage.close();
        }
    }

    @FXML
    private void handleClose(ActionEvent event) {
        this.stage.close();
    }

    // load the summary report
    private boolean showLoadDialog() {
        try {
            File f = null;
            // In project mode, both combos must be set and the path comes from
            // `Project.getSecondaryCsvPath`; in folder mode, `summary_report.csv` is appended,
            // e.g. `/runs/e1` becomes `/runs/e1/summary_report.csv`.
            if (this.optSelectByProject.isSelected() && this.cboExecution.getValue() != null && this.cboProjectFolder.getValue() != null) {
                f = new File(Project.getSecondaryCsvPath(this.cboProjectFolder.getValue(), this.cboExecution.getValue()));
            } else if (this.optSelectByReportFolder.isSelected() && this.txtReportExecutionFolder.getText() != null) {
                f = new File(String.format("%s%ssummary_report.csv", this.txtReportExecutionFolder.getText(), File.separator));
            } else {
                Dialogs.showError("Unable to Load Execution Summary Report", "Please select a value for all fields");
                return false;
            }

            // `canRead` is false for a missing file as well as an unreadable one.
            if (f.canRead()) {
                ReportHistory.Entry e = ReportFile.readExecution(f);
                ReportHistory.getInstance().putEntry(e);
                // This also runs in report-folder mode when the project combo still holds a value.
                if (this.cboProjectFolder.getValue() != null && !this.cboProjectFolder.getValue().isBlank()) {
                    rememberProjectFolder(this.cboProjectFolder.getValue());
                }
                // Stored only after `putEntry` succeeds, so an exception while reading or
                // registering leaves the previous value.
                loadedReport = e;
            } else {
                Dialogs.showError("Unable to Load Execution Summary Report", String.format("The Execution Summary Report does not exist, or cannot be read.\n[%s]", f.getPath()));
                return false;
            }
            // done
            return true;
        } catch (Exception ex) {
            Dialogs.showError("Error while loading Execution Summary Report", ex.getMessage());
            return false;
        }
    }

    public ReportHistory.Entry getLoadedReport() {
        return this.loadedReport;
    }

    @FXML
    private void handleBrowseProject(ActionEvent event) {
        try {
            // A null result means the chooser was cancelled.
            File projectFolder = FileUtils.chooseProjectFolder(this.stage, this.lastProjectFolder);
            if (projectFolder == null) {
                return;
            }
            if (projectFolder.isDirectory()) {
                // Setting the value triggers the project listener, which scans the folder for
                // executions.
                this.cboProjectFolder.setValue(projectFolder.getPath());
                this.lastProjectFolder = projectFolder.getPath();
            }
        } catch (Exception ex) {
            Dialogs.showError("Unable to Set Project Folder Location", ex.getMessage());
        }
    }

    @FXML
    private void handleBrowseReport(ActionEvent event) {
        try {
            File reportFile = FileUtils.chooseExecutionFolder(this.stage, this.lastReportFolder);
            if (reportFile == null) {
                return;
            }
            this.txtReportExecutionFolder.setText(reportFile.getPath());
            // The parent is kept so the next browse opens beside the chosen execution folder.
            this.lastReportFolder = reportFile.getParent();
        } catch (Exception ex) {
            Dialogs.showError("Unable to Set Report Execution Folder Location", ex.getMessage());
        }
    }
}
