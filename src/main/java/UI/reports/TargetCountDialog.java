/*
 * Shows, for each form mapping in the project settings, the number of records in its target form,
 * counted on a background thread and filled into a table row by row. The caller calls setStage,
 * then setProject to bind the columns, then refresh; the Refresh button repeats refresh. Rows from
 * the worker go through upsertRow onto the FX thread. A count error is published through the
 * failure property, whose listener blocks the worker until the user answers on the FX thread, and
 * the answer decides whether to retry, mark an error or stop. The cancelRequested flag is checked
 * before each mapping, and finished counts can be saved as CSV.
 */
package UI.reports;

import migration.MigrationServer;

import mapping.DataMappingDefinition;
import mapping.Project;

import diagnostics.CsvReader;

import UI.dialogs.Dialogs;

import java.io.File;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

public class TargetCountDialog implements Initializable {
    
    /**
     * Carries one failed count to the failure listener and back: status is filled from the user's
     * answer, where 1 retries the mapping, -1 stops counting, and any other value, including the
     * default 0, marks the row as Error.
     */
    private class CountFailure {
        
        public final Exception error;
        public final DataMappingDefinition dmd;
        /**
         * Written on the FX thread and read by the worker only after queryTask.get returns, which
         * makes the written answer visible to the worker.
         */
        public int status;
        
        public CountFailure(Exception ex, DataMappingDefinition dmd) {
            this.dmd = dmd;
            this.error = ex;
        }
    }
    
    /**
     * One table row per mapping; its three string properties feed the columns through bindColumns.
     */
    private class CountRow{
        
        private final SimpleStringProperty identifier;
        private final SimpleStringProperty targetForm;
        private final SimpleStringProperty count;
        
        protected CountRow(String identifier, String tgtFormName, String count) {
            this.identifier = new SimpleStringProperty(identifier);
            this.targetForm = new SimpleStringProperty(tgtFormName);
            this.count = new SimpleStringProperty(count);
        }

        /**
         * Equality uses only the identifier, so indexOf in upsertRow finds the existing row for
         * the same mapping whatever its count text, and the new row replaces it.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj != null && obj instanceof CountRow) {
                CountRow tr = (CountRow)obj;
                return this.identifier.getValue().equals(tr.identifier.getValue());
            }
            return false;
        }

        /**
         * Hashes the identifier alone to stay consistent with equals.
         */
        @Override
        public int hashCode() {
            int hash = 3;
            hash = 23 * hash + Objects.hashCode(this.identifier.getValue());
            return hash;
        }
        
        public SimpleStringProperty identifierProperty() {
            return identifier;
        }

        public SimpleStringProperty targetFormProperty() {
            return targetForm;
        }

        public SimpleStringProperty countProperty() {
            return count;
        }
        
    }
    
    private Project project;
    /**
     * Backs the table; it is changed only through upsertRow, which moves every change onto the FX
     * thread.
     */
    private final ObservableList<CountRow> rows = FXCollections.observableArrayList();
    /**
     * Read by the worker before each mapping, so a request takes effect once the current count
     * finishes.
     */
    private boolean cancelRequested = false;
    /**
     * The worker sets a new CountFailure here for each error; since each is a new object, every
     * set fires failureListener on the worker's own thread.
     */
    private final SimpleObjectProperty<CountFailure> failure = new SimpleObjectProperty<>();
    
    private Stage stage = null;
    
    /**
     * Runs on the worker thread that set the failure: it posts the error dialog to the FX thread
     * and waits on the FutureTask until the user answers, so the worker reads status only after
     * the dialog closes. The property therefore must not be set from the FX thread, which would
     * then wait on itself.
     */
    private final ChangeListener<CountFailure> failureListener = new ChangeListener<CountFailure>(){

        @Override
        public void changed(ObservableValue<? extends CountFailure> ov, CountFailure t, CountFailure newFailure) {

            Runnable r = new Runnable() {

                @Override
                public void run() {
                    if (newFailure == null) {
                        return;
                    }

                    // Display the error and retrieve an action to take
                    newFailure.status = Dialogs.showErrorWithRetry(String.format("Failed to get count from target form %s", newFailure.dmd.getTargetForm()), 
                            newFailure.error.getMessage());
                }
            };

            // The FutureTask yields newFailure when done; only its completion matters here.
            FutureTask<CountFailure> queryTask = new FutureTask<>(r, newFailure);
            try {

                // Schedule on FX UI thread
                Platform.runLater(queryTask);

                // Wait to get the response
                queryTask.get();

            } catch (InterruptedException | ExecutionException ex) {
                // If waiting is interrupted or the dialog code throws, status -1 makes the worker
                // stop counting.
                if(newFailure != null) {
                    newFailure.status = -1;
                }
            }
        }
        
        
    };
    
    @FXML
    private TableColumn<CountRow, String> colIdentifier;
    @FXML
    private TableColumn<CountRow, String> colTargetForm;
    @FXML
    private TableColumn<CountRow, String> colCount;
    @FXML
    private TableView<CountRow> tblCounts;
    @FXML
    private Label lblProgress;
    @FXML
    private Button btnCancel;
    @FXML
    private Button btnSave;
    @FXML
    private Button btnRefresh;
    @FXML
    private ProgressBar pbarProgress;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Registered once, when FXML loading initializes the controller.
        failure.addListener(failureListener);
    }    

    public void setStage(Stage s) {
        stage = s;
        // This listener fires when the stage's close-request handler property is replaced, and
        // then requests cancellation.
        stage.onCloseRequestProperty().addListener(new ChangeListener<EventHandler<WindowEvent>>() {

            @Override
            public void changed(ObservableValue<? extends EventHandler<WindowEvent>> ov, EventHandler<WindowEvent> t, EventHandler<WindowEvent> t1) {
                cancelRequested = true;
            }
        });
    }

    /**
     * Must come before refresh, since it binds the columns and the table items.
     */
    public void setProject(Project p) {
        project = p;
        bindColumns();
    }
    
    /**
     * Runs on the FX thread, so the rows are added at once; because rows match by identifier, a
     * repeated refresh resets existing rows to Pending... instead of adding duplicates.
     */
    public void refresh() {
        
        // Pre-populate rows with all mappings in target
        for(DataMappingDefinition dmd : project.getSettings().getFormMappings()) {
            upsertRow(new CountRow(dmd.getIdentifier(), dmd.getTargetForm(), "Pending..."));
        }
        
        startCounting();
    }
    
    private void bindColumns() {
        
        // Each factory returns the row's own property, so the cell shows that row's text.
        colIdentifier.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<CountRow, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<CountRow, String> t) {
                // Return identifier property of given object
                return t.getValue().identifierProperty();
            }
        });
        
        colTargetForm.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<CountRow, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<CountRow, String> t) {
                // Return target form property of given object
                return t.getValue().targetFormProperty();
            }
        });
        
        colCount.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<CountRow, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<CountRow, String> t) {
                // Return count property of given object
                return t.getValue().countProperty();
            }
        });
        
        // When both texts parse as integers the larger count sorts first, e.g. 10 before 5 since
        // 5.compareTo(10) is -1. A numeric o1 against a non-numeric o2 sorts first. When neither
        // was parsed, the texts use plain string order with null last.
        colCount.setComparator(new Comparator(){

            private int compareCounts(String o1, String o2) {
                Integer count1 = null;
                Integer count2 = null;
                
                // Parsing stops at the first failure, so o2 is parsed only when o1 is numeric; if
                // o1 is not a number, both values stay null and the texts are compared as strings.
                try {
                    count1 = Integer.parseInt(o1);
                    count2 = Integer.parseInt(o2);
                } catch (Exception ex) {}
                
                if(count2 == null) {
                    if(count1 != null) {
                        return -1;
                    } else {
                        if(o1 != null) {
                            return o2 == null ? -1 : o1.compareTo(o2);
                        } else {
                            return o2 == null ? 0 : 1;
                        }
                    }
                } else if (count1 == null) {
                    return 1;
                } else {
                    return count2.compareTo(count1);
                }
            }
            
            @Override
            public int compare(Object o1, Object o2) {
                return compareCounts((String)o1, (String)o2);
            }
        });
        
        // Set the bound observable list as the source for the table items
        tblCounts.setItems(rows);
    }
    
    /**
     * Called from both threads: off the FX thread it re-posts itself with runLater, because the
     * list backs the table and may change only on the FX thread. A row equal by identifier is
     * replaced in place; any other is appended.
     */
    private void upsertRow(CountRow newRow) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> upsertRow(newRow));
            return;
        }
        int i = rows.indexOf(newRow);
        if(i < 0) {
            rows.add(newRow);
        } else {
            rows.set(i, newRow);
        }
    }

    private void startCounting() {
        
        // Reset so that a refresh after a cancel counts again.
        cancelRequested = false;
        Task task = new Task(){

            @Override
            protected Object call() throws Exception {

                // call runs on the worker, so the progress controls are shown through runLater.
                Platform.runLater(() -> {
                    pbarProgress.setVisible(true);
                    lblProgress.setVisible(true);
                });
                int completeCount = 0;
                for (DataMappingDefinition dmd : project.getSettings().getFormMappings()) {
                    boolean retry = false;
                    // After a cancel, each remaining mapping gets a Cancelled row without being
                    // counted.
                    if (cancelRequested) {
                        // mark the remaining rows as cancelled
                        upsertRow(new CountRow(dmd.getIdentifier(), dmd.getTargetForm(), "Cancelled"));
                    } else {
                        do {
                            retry = false;
                            // Progress is completed mappings over the total; with 8 mappings and 2
                            // done it is 0.25. Task delivers progress and message to the FX
                            // thread.
                            updateProgress(completeCount, project.getSettings().getFormMappings().size());
                            updateMessage(String.format("Counting %s...", dmd.getTargetForm()));
                            try {
                                // A missing target form gives Form not Found, a form that is not
                                // countable gives N/A, and otherwise the server count runs with no
                                // query context.
                                if(dmd.findTargetForm() == null) {
                                    upsertRow(new CountRow(dmd.getIdentifier(), dmd.getTargetForm(), "Form not Found"));
                                } else if(dmd.findTargetForm().isNotCountable()) {
                                    upsertRow(new CountRow(dmd.getIdentifier(), dmd.getTargetForm(), "N/A"));
                                } else {
                                    int count = project.getTargetServer().countQualified(dmd.getTargetForm(), (MigrationServer.QueryContext)null);
                                    upsertRow(new CountRow(dmd.getIdentifier(), dmd.getTargetForm(), Integer.toString(count)));
                                }
                            } catch (Exception ex) {
                                // Blocks here until the user answers the error dialog, then acts
                                // on the status that failureListener stored.
                                failure.setValue(new CountFailure(ex, dmd));
                                switch(failure.getValue().status) {
                                    case -1:
                                        // Stopping marks this mapping Error through the line after
                                        // the switch, and later iterations mark the rest
                                        // Cancelled.
                                        cancelRequested = true;
                                        break;
                                    case 1:
                                        retry = true;
                                        upsertRow(new CountRow(dmd.getIdentifier(), dmd.getTargetForm(), "Retrying..."));
                                        // continue inside a do-while jumps to the while(retry)
                                        // test, which is true, so the same mapping is counted
                                        // again without an Error row.
                                        continue;
                                    default:
                                        break;
                                }
                                // Reached for status -1 and for any value other than 1.
                                upsertRow(new CountRow(dmd.getIdentifier(), dmd.getTargetForm(), "Error"));
                            }
                        }while(retry);
                    }
                    // Incremented for every mapping, whatever its outcome.
                    completeCount++;
                }
                return null;
            }
        };
        // Task updates message and progress on the FX thread, so these listeners can set controls
        // directly.
        task.messageProperty().addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> ov, String t, String newMessage) {
                lblProgress.textProperty().setValue((String) newMessage);
            }
        });
        task.progressProperty().addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> ov, Number t, Number newProgress) {
                pbarProgress.progressProperty().set(newProgress.doubleValue());
            }
        });
        // While running, Save is disabled and the button cancels; afterwards it reads Close, and
        // handleCancelAction closes the stage because the label is hidden again.
        task.runningProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean newRunning) {
                pbarProgress.setVisible(newRunning);
                lblProgress.setVisible(newRunning);
                btnSave.setDisable(newRunning);
                btnCancel.setText(newRunning ? "Cancel" : "Close");
            }
        });
        
        // Run as a daemon thread so it does not keep the application alive
        Thread th = new Thread(task);
        th.setDaemon(true);
        th.start();
    }

    /**
     * Starts in the last report folder from the project state; if that is empty or no longer a
     * directory, it uses a TargetCountReports folder under the storage path, creating it if
     * needed. Returns null when the user cancels, declines to overwrite, or an error is shown.
     */
    private String promptSavePath() {
        try {
            FileChooser fc = new FileChooser();
            fc.setTitle("Save Report");
            File folder = null;
            String filePathStr = this.project.getState().getLastTcReportFolder();
            if(!filePathStr.isEmpty()) {
                folder = new File(this.project.getState().getLastTcReportFolder());
            }
            if(folder == null || !folder.isDirectory()) {
                folder = new File(String.format("%s%s%s", this.project.getStoragePath(), File.separator, "TargetCountReports"));
                if(!folder.isDirectory()) {
                    folder.mkdirs();
                }
            }
            fc.setInitialDirectory(folder);
            LocalDateTime now = LocalDateTime.now();
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
            // The default name is TC_ followed by year, month, day, hour, minute and second,
            // zero-padded to 4 and 2 digits, so month 3 becomes 03.
            fc.setInitialFileName(String.format("TC_%04d_%02d_%02d_%02d_%02d_%02d", now.getYear(), now.getMonthValue(),
                    now.getDayOfMonth(), now.getHour(), now.getMinute(),
                    now.getSecond()));
            File f = fc.showSaveDialog(stage);
            if (f == null) {
                return null;
            }
            if (f.exists()) {
                // An answer of 0 keeps the existing file by returning null; any other answer lets
                // the path through to be overwritten.
                switch (Dialogs.askYesNo("File Already Exists", "Overwrite Existing File?")) {
                    case 0:
                        return null;
                }
            }
            return f.getPath();
        } catch (Exception ex) {
            // Some exceptions carry no message, so the class name is shown instead.
            Dialogs.showError("Failed to Open Save File Dialog", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
        }
        return null;
    }

    @FXML
    private void handleSaveAction(ActionEvent event) {
        
        // A null path means nothing is to be saved.
        String path = promptSavePath();
        if(path == null) {
            return;
        }
        saveReport(path);
    }

    private void saveReport(String path) {
        try {
            // CsvReader is used here to write: a header row, then one row per entry of rows in
            // list order.
            CsvReader report = new CsvReader(path, false, false);
            report.writeRow(new String[]{"Identifier", "Target Form", "Record Count"});
            for (CountRow row : rows) {
                report.writeRow(new String[]{row.identifier.getValue(), row.targetForm.getValue(), row.count.getValue()});
            }
            report.close();
            Dialogs.showInformation("Report Saved", String.format("Location: %s", path));
        } catch (Exception ex) {
            Dialogs.showException(project, "Failed to Write Report", ex);
        }
        
        // Runs even if writing failed; the folder is stored and the project state saved only when
        // it differs from the recorded folder, so the next save starts there.
        try {
            // Update the project settings with this file's parent folder
            if (!this.project.getState().getLastTcReportFolder().equals(new File(path).getParent())) {
                this.project.getState().setLastTcReportFolder(new File(path).getParent());
                project.saveState();
            }
        } catch (Exception ex) {
            Dialogs.showException(this.project, "Failed to Update Project Settings", ex);
        }
    }

    @FXML
    private void handleCancelAction(ActionEvent event) {
        // If progress bar is showing, user intends to cancel progress
        if (lblProgress.isVisible()) {
            // Cancel operation
            cancelRequested = true;
            // lblProgress is visible only while the task runs, as set by the running listener; the
            // worker reads the flag before its next mapping, so the count in progress finishes
            // first.
            lblProgress.setText("Cancelled by User...");
        } else {
            // Cancel button as close
            stage.close();
        }
    }

    @FXML
    private void handleRefreshAction(ActionEvent event) {
        // Recounts every mapping, first resetting the rows to Pending....
        refresh();
    }
}
