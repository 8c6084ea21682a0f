/*
 * Drives a JavaFX panel that shows an Execution being initialised into staging. It starts a
 * ScheduledTask on a daemon thread, fills a table from that task's ProgressTracker, and binds the
 * progress bar, message label, error icon and buttons to the task and the execution.
 * currentExecution is the hub: setting it binds statusProperty to the execution's status, where
 * Unloaded and Cancelled values reset or unwind the panel, and clearing it hides the bar. Only one
 * task may run at a time, and taskProperty holds it until it stops, which also drives the Cancel
 * button. Prompts the task posts through its message property are shown as dialogs on the JavaFX
 * thread while the posting thread waits for the answer.
 */
package UI.execution;

import Controls.UnlimitedDurationTooltip;

import UI.dialogs.DialogHelper;
import UI.dialogs.Dialogs;

import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;

import app.execution.Execution;
import app.execution.ExecutionTask;
import app.execution.ProgressTracker;
import app.execution.ProgressTracker.ProgressItem;
import app.execution.ScheduledTask;

import mapping.Project;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class ExecutionStagingProgressController implements Initializable {
    
    @FXML
    private Label lblTitle;
    @FXML
    private TableView<ProgressTracker.ProgressItem> tblStagingProgress;
    @FXML
    private TableColumn<ProgressItem, String> colMapping;
    @FXML
    private TableColumn<ProgressItem, String> colStatus;
    @FXML
    private TableColumn<ProgressItem, String> colMessage;
    @FXML
    private ProgressBar pBar;
    @FXML
    private Label lblProgress;
    @FXML
    private Button btnViewLog;
    @FXML
    private Button btnCancel;
    @FXML
    private ImageView imgIcon;
    @FXML
    private Label lblErrorMessage;
    @FXML
    private VBox pnlVBox;
    
    /**
     * Dialog stage handed in through setStage; null until then.
     */
    private Stage stage = null;
    /**
     * Keeps the row being worked on in view as the tracker's current item moves down the table.
     */
    private final ChangeListener<ProgressItem> scrollListener = new ChangeListener<ProgressItem>() {
        @Override
        public void changed(ObservableValue<? extends ProgressItem> observable, ProgressItem oldValue, ProgressItem newValue) {
            if (newValue != null) {
                int currentIndex = tblStagingProgress.getItems().indexOf(newValue);
                // The first and last visible rows may be only partly shown, so the window is
                // narrowed by one row on each side; if either lookup fails and returns 0, the
                // window becomes 1 to -1 and every change scrolls.
                int firstVisibleIndex = getFirstVisibleIndex() + 1;
                int lastVisibleIndex = getLastVisibleIndex() - 1;
                // Example: visible rows 0 to 9 give a window of 1 to 8; current index 12 is
                // outside, so scrollTo(12 + 1 - 8) puts row 5 on top and row 12 lands near the
                // bottom.
                if (currentIndex < firstVisibleIndex || currentIndex > lastVisibleIndex) tblStagingProgress.scrollTo(currentIndex + firstVisibleIndex - lastVisibleIndex);
            }
        }
    };
    /**
     * The execution the panel shows; the listener added in initialize rebinds status handling and
     * bar visibility on every change, and null disables View Log.
     */
    private final SimpleObjectProperty<Execution> currentExecution = new SimpleObjectProperty(null);
    /**
     * Mirror of the current execution's status, so statusListener can stay attached to one
     * property across executions.
     */
    private final SimpleStringProperty statusProperty = new SimpleStringProperty(null);
    /**
     * The initialisation task, or null; Cancel is enabled only while it is set.
     */
    private final SimpleObjectProperty<ScheduledTask> taskProperty = new SimpleObjectProperty(null);
    /**
     * Only ever set to a new ProgressTracker in this class, so it is never null and lblProgress
     * stays visible.
     */
    private final SimpleObjectProperty<ProgressTracker> stagingProperty = new SimpleObjectProperty(new ProgressTracker());
    private final StringProperty messageText = new SimpleStringProperty("");
    /**
     * Listener that listenToTask attached to the task's messageProperty, kept so it can be
     * detached when the task stops uncancelled.
     */
    private ChangeListener<ExecutionTask.TaskMessage> taskStateListener;
        
    /**
     * Reacts to status changes of the current execution once the initialize listener has attached
     * it.
     */
    private final ChangeListener<String> statusListener = new ChangeListener<String>() {
         @Override
         public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
             // Unloaded resets the form only when there was a previous status value.
             if (newValue == "Unloaded" && oldValue != null) reset();
             else if (newValue == "Cancelled") Platform.runLater(() -> {
                 imgIcon.visibleProperty().unbind();
                 lblErrorMessage.textProperty().unbind();
                 lblProgress.textProperty().unbind();
                 pBar.progressProperty().unbind();
                 // The cancellation text is written only when the task itself reports cancelled;
                 // otherwise the label keeps the last message it was bound to.
                 if (taskProperty.getValue() != null && taskProperty.getValue().isCancelled()) lblErrorMessage.setText("CANCELLED. Initialisation terminated.");
                 // Clearing the task disables Cancel and lets startInitialisation accept a new
                 // run.
                 taskProperty.setValue(null);
             });
         }
    };
    
    /**
     * Loads the ExecutionStagingProgress FXML layout into the specified Pane, returning the Controller
     * @param parentPane the pane that receives the loaded layout
     * @return the controller of the loaded layout
     * @throws Exception if the layout cannot be loaded
     */
    public static ExecutionStagingProgressController loadInto(Pane parentPane) throws Exception {
        // The resource path is resolved from the classpath root; the loaded root must be a VBox,
        // or the assignment fails with a ClassCastException.
        FXMLLoader loader = new FXMLLoader(ExecutionStagingProgressController.class.getResource("/UI/Execution/ExecutionStagingProgress.fxml"));
        VBox box = loader.load();
        parentPane.getChildren().add(box);
        // Zero anchors stretch the box to fill the parent when it is an AnchorPane; other pane
        // types ignore these constraints.
        AnchorPane.setBottomAnchor(box, 0d);
        AnchorPane.setTopAnchor(box, 0d);
        AnchorPane.setRightAnchor(box, 0d);
        AnchorPane.setLeftAnchor(box, 0d);
        // Returns the controller instance FXMLLoader created and initialized while loading.
        return loader.getController();
    }    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // bind components to properties
        lblProgress.visibleProperty().bind(stagingProperty.isNotNull());
        // Both buttons follow the properties, so no code enables or disables them directly.
        btnViewLog.disableProperty().bind(currentExecution.isNull());
        btnCancel.disableProperty().bind(taskProperty.isNull());
        currentExecution.addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                // Clearing the execution hides the bar and detaches statusListener; unbinding
                // keeps the last status value.
                pBar.visibleProperty().unbind();
                pBar.setVisible(false);
                statusProperty.unbind();
                statusProperty.removeListener(statusListener);
            } else {
                // The listener is removed before rebinding so that the jump from the old
                // execution's status to the new one is not handled as an Unloaded or Cancelled
                // event, and so that it is never registered twice.
                statusProperty.removeListener(statusListener);
                statusProperty.bind(currentExecution.getValue().statusProperty());
                statusProperty.addListener(statusListener);
                // The bar shows only while the new execution's status equals Initialising.
                pBar.visibleProperty().bind(newValue.statusProperty().isEqualTo("Initialising"));
            }
        });
        
        // initialise columns
        initColumns();
    }
    
    /**
     * Resets the form
     */
    public void reset() {
        // Setting null runs the initialize listener, which hides the bar and detaches status
        // handling.
        currentExecution.setValue(null);
        // A new empty tracker and matching table items replace the previous run's rows.
        stagingProperty.setValue(new ProgressTracker());
        tblStagingProgress.setItems(stagingProperty.getValue().getItems());
        lblTitle.setText("No Executions being Initialised");
    }
    
    /**
     * Sets the DialogStage reference
     * @param s the stage
     */
    public void setStage(Stage s) { stage = s; }
    
    /**
     * Creates an Execution instance for Initialisation and execution from the given Project
     * @param project the project to execute
     * @param isDesignProject whether the project has to be loaded again as a separate copy
     * @param scheduleAfterLoad whether the execution is scheduled once initialised
     * @return the created Execution, or null if it could not be created
     */
    public Execution createExecution(Project project, boolean isDesignProject, boolean scheduleAfterLoad) {
        Execution execution = null;
        try {
            Project execProject;
            // A design project gets its own instance reloaded from its project XML file, and the
            // mappings held by the original are copied into it.
            if (isDesignProject) {
                // load a separate copy of the project and copy over its mappings
                execProject = Project.load(new File(project.getProjectXmlFile()), false, false);
                execProject.getSettings().getSourceMappings().copyFrom(project.getSettings().getSourceMappings());
                execProject.getSettings().getTargetMappings().copyFrom(project.getSettings().getTargetMappings());
                // When the original project's state is not loaded, the copy is bound to it as
                // parent using the copy's own log.
                if (!project.getState().isLoaded()) execProject.bindParent(project, execProject.getLog());
            } else {
                execProject = project;
            }
            execution = new Execution(execProject);
        } catch (Exception ex) {
            Dialogs.showError("Unable to Create Execution Instance", ex.getMessage());
            return null;
        }
        // startInitialisation may still refuse when a task is running, yet the created Execution
        // is returned.
        startInitialisation(execution, scheduleAfterLoad);
        return execution;
    }
    
    /**
     * Starts the initialisation of the project into staging
     * @param execution the execution to initialise
     * @param scheduleOnCompletion whether the execution is scheduled once initialised
     */
    public void startInitialisation(Execution execution, boolean scheduleOnCompletion) {

        // ensure that no previous initialisation is still running
        ScheduledTask it = taskProperty.getValue();
        // A finished task left in taskProperty does not block a new run; only a running one does.
        if (it != null && it.isRunning()) {
            Dialogs.showError("Unable to Initialise the Project for Execution", "Another project is currently being initialised");
            return;
        }
        
        // initialise the Execution and start the ScheduledTask
        try {
            // Setting the execution first makes the initialize listener bind status handling and
            // bar visibility before the task exists.
            currentExecution.setValue(execution);
            ProgressTracker pList = new ProgressTracker();
            stagingProperty.setValue(pList);
            tblStagingProgress.setItems(pList.getItems());
            // Changes to the tracker's current item drive scrollListener.
            pList.currentItemProperty().addListener(scrollListener);

            // wrap the staging process into a background Task that is scheduled for execution
            ScheduledTask newInitialisationTask = new ScheduledTask(execution, pList, scheduleOnCompletion);
            // Set before the thread starts, so Cancel is enabled at once and a second call sees
            // this task.
            taskProperty.setValue(newInitialisationTask);
            // listen before the task starts, so that none of its prompts is posted unseen
            taskStateListener = listenToTask(newInitialisationTask);
            Thread th = new Thread(newInitialisationTask);
            // As a daemon thread it does not keep the JVM alive if the application exits
            // mid-initialisation.
            th.setDaemon(true);
            th.start();
            lblTitle.setText(String.format("Loading: %s", execution.toString()));
            // The bar follows the tracker's progress, the label follows the task's message, and
            // the icon appears once the task holds an exception.
            pBar.progressProperty().bind(stagingProperty.getValue().progressProperty());
            lblErrorMessage.textProperty().bind(newInitialisationTask.messageProperty());
            imgIcon.visibleProperty().bind(newInitialisationTask.exceptionProperty().isNotNull());
            // When the task stops without being cancelled, the bindings are released so the panel
            // keeps its final values, the prompt listener is detached and the task slot is freed;
            // a cancelled run is unwound by statusListener instead.
            newInitialisationTask.runningProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue && !newInitialisationTask.isCancelled()) {
                    imgIcon.visibleProperty().unbind();
                    lblErrorMessage.textProperty().unbind();
                    lblProgress.textProperty().unbind();
                    pBar.progressProperty().unbind();
                    newInitialisationTask.messageProperty.removeListener(taskStateListener);
                    taskProperty.setValue(null);
                }
            });
            // An exception replaces the bound message text with its own message; unbinding first
            // is needed because a bound property rejects setValue.
            newInitialisationTask.exceptionProperty().addListener(new ChangeListener<Throwable>() {
                @Override
                public void changed(ObservableValue observable, Throwable oldValue, Throwable newValue) {
                    if (newValue != null) {
                        lblErrorMessage.textProperty().unbind();
                        lblErrorMessage.textProperty().setValue(newValue.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            // On failure the task slot is cleared and the bindings released, but currentExecution
            // stays set to the new execution.
            Dialogs.showError("Failed to Initialise the Project for Execution", ex.getMessage());
            taskProperty.setValue(null);
            pBar.progressProperty().unbind();
            lblErrorMessage.textProperty().unbind();
            lblProgress.textProperty().unbind();
            imgIcon.visibleProperty().unbind();
        }
    }
    
    /* INITIALISE COLUMNS */
    private void initColumns() {
        // set up cell value factories for the columns
        colMapping.setCellValueFactory((cellData) -> { return cellData.getValue().nameProperty(); });
        // Each column reads a live property of its row's ProgressItem, so rows update as the task
        // changes them.
        colStatus.setCellValueFactory((cellData) -> { return cellData.getValue().statusProperty(); });
        colMessage.setCellValueFactory((cellData) -> { return cellData.getValue().messageProperty(); });
        // set the cell factories for the status and message cells
        setStatusCellFactory(colStatus);
        setMessageCellFactory(colMessage);
    }
    
    // Status Column TableCell factory
    private void setStatusCellFactory(TableColumn<ProgressItem, String> col) {
        // Colour comes from the row item's status rather than the cell value; Failed and
        // Incomplete share red, and any unlisted status is black.
        col.setCellFactory((column) -> {
            return new TableCell<ProgressItem, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty) {
                        setText(item);
                        ProgressItem rowItem = (ProgressItem)getTableRow().getItem();
                        if (getTableRow() != null && rowItem != null) {
                            switch (rowItem.getStatus()) {
                                case "Failed":
                                case "Incomplete": setTextFill(Color.RED); break;
                                case "Warning": setTextFill(Color.ORANGE); break;
                                case "Skipped": setTextFill(Color.DARKGRAY); break;
                                case "Complete": setTextFill(Color.BLUE); break;
                                case "In Progress": setTextFill(Color.GREEN); break;
                                default: setTextFill(Color.BLACK);
                            }
                        }
                    } else {
                        // Cells are reused for other rows, so an empty cell must clear its text
                        // and colour.
                        setText(null);
                        setTextFill(Color.BLACK);
                    }
                }
            };
        });
    }
    
    // Message Column Table Cell factory
    private void setMessageCellFactory(TableColumn<ProgressItem, String> col) {
        // A non-empty message gets a hover tooltip carrying its full text.
        col.setCellFactory((column) -> {
            return new TableCell<ProgressItem, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty) {
                        setText(item);
                        ProgressItem rowItem = (ProgressItem)getTableRow().getItem();
                        if (getTableRow() != null && rowItem != null) {
                            String str = rowItem.messageProperty().getValue();
                            if (str != null && !str.isEmpty()) {
                                setTooltip(new UnlimitedDurationTooltip(str, 500d));
                            } else {
                                // A reused cell must drop the tooltip left from an earlier row
                                // that had a message.
                                setTooltip(null);
                            }
                        }
                    } else {
                        setText(null);
                        setTextFill(Color.BLACK);
                        setTooltip(null);
                    }
                }
            };
        });
    }
    
    /* HANDLE BUTTON CLICKS */
    @FXML
    private void handleCancelExecution(ActionEvent event) {
        // Abort is requested only when an execution exists and its status is not already
        // Cancelled, so repeated clicks do not abort twice.
        if (currentExecution.getValue() != null && !"Cancelled".equals(currentExecution.getValue().statusProperty().getValue()))
            currentExecution.getValue().abort("CANCELLED. Cancellation of initialisation is in progress...\n Please wait for confirmation");
    }

    @FXML
    private void handleViewLog(ActionEvent event) {
        try {
            // Nothing happens without an execution or a log path.
            if (currentExecution.getValue() != null && currentExecution.getValue().getLogFilePath() != null) {
                File file = new File(currentExecution.getValue().getLogFilePath());
                // A missing path or a directory gives a warning instead of an attempt to open it.
                if (!file.isFile()) Dialogs.showWarning("Cannot Open Execution Log File", String.format("Log file %s does not exist", file.getAbsoluteFile()));
                else DialogHelper.openFile(file, "Failed to open Execution Log File", "Unable to open the log file %s.\n%s");
            }
        } catch (Exception ex) {
            // Any exception while opening is reported with the log path and the exception's
            // message.
            Dialogs.showError("Failed to open Execution Log File", String.format("Unable to open the log file %s.\n%s", currentExecution.getValue().getLogFilePath(), ex.getMessage()));
        }
    }
 
    // listens for state messages from a Task and executes the handling code in the JavaFX Application thread (while blocking the task thread)
    private ChangeListener<ExecutionTask.TaskMessage> listenToTask(ScheduledTask initialisationTask) {
        // Each new TaskMessage picks its dialog by messageType, and the user's answer is written
        // back into the message with setStatus.
        ChangeListener<ExecutionTask.TaskMessage> listener = (observable, oldValue, newValue) -> {

            // Run the Message handler (Dialog) in the JavaFX event thread
            Runnable runnable = () -> {
                // check for null
                if (newValue == null) return;
                // show and capture the Dialog response
                switch(newValue.messageType) {
                    // Types 4, 6, 7, 9 and 11 each choose the matching multi-button dialog; any
                    // other type falls back to a single OK dialog.
                    case 4:  newValue.setStatus(Dialogs.askYesNo(newValue.title, newValue.message)); break;
                    case 6:  newValue.setStatus(Dialogs.askYesNoCancel(newValue.title, newValue.message)); break;
                    case 7:  newValue.setStatus(Dialogs.askOkCancel(newValue.title, newValue.message)); break;
                    case 9:  newValue.setStatus(Dialogs.askRetryCancel(newValue.title, newValue.message)); break;
                    case 11: newValue.setStatus(Dialogs.askAbortRetryIgnore(newValue.title, newValue.message)); break;
                    default: newValue.setStatus(Dialogs.askOk(newValue.title, newValue.message));
                }
            };
            
            // send the runnable to the JavaFX thread, ensuring blocking until finished
            FutureTask<ExecutionTask.TaskMessage> futureTask = new FutureTask<>(runnable, newValue);
            try {
                // The FutureTask lets get() wait until the dialog has run on the JavaFX thread; it
                // yields newValue once the runnable finishes, including the null case that returns
                // early.
                Platform.runLater(futureTask);
                futureTask.get();
            } catch (InterruptedException | ExecutionException ex) {
                // If waiting is interrupted or the dialog code throws, the message gets status -3
                // instead of a dialog result.
                if (newValue != null) newValue.setStatus(-3);
            }
        };
        // The listener is attached here and also returned, so the caller can detach it later.
        initialisationTask.messageProperty.addListener(listener);
        return listener;
    }
    
    /**
     * Returns whether the Execution is in the process of initialising
     * @return true while the initialisation task is running
     */
    public boolean isInitialising() {
        // No task means nothing is initialising; a finished task left in the slot reports false
        // through isRunning.
        if (taskProperty.getValue() == null) return false;
        return taskProperty.getValue().isRunning();
    }
    
    /**
     * Returns the Project that is currently being initialised if there is an execution
     * @return the project, or null if there is no execution
     */
    public Project getProject() {
        // Returns the execution's own project, which is the reloaded copy for a design project.
        if (currentExecution.getValue()== null) return null;
        return currentExecution.getValue().getProject();
    }
    
    /**
     * Read-only views let callers observe the execution and the message text without replacing
     * them.
     */
    public ReadOnlyObjectProperty<Execution> executionProperty() { return currentExecution; }
    public ReadOnlyStringProperty messageProperty() { return messageText; }
    
    /**
     * Returns the index of the last visible row in the tableview
     * @return the index, or 0 if it cannot be determined
     */
    private int getLastVisibleIndex() {
        try {
            // Assumes the skin's second child is the VirtualFlow; a missing skin, a different
            // layout or no visible cell throws and is reported as 0.
            TableViewSkin<?> ts = (TableViewSkin)tblStagingProgress.getSkin();
            VirtualFlow<?> vf = (VirtualFlow) ts.getChildren().get(1);
            return vf.getLastVisibleCell().getIndex();
        } catch (Exception ex) { return 0; }
    }
    
    /**
     * Returns the index of the first visible row in the tableview
     * @return the index, or 0 if it cannot be determined
     */
    private int getFirstVisibleIndex() {
        try {
            TableViewSkin<?> ts = (TableViewSkin)tblStagingProgress.getSkin();
            VirtualFlow<?> vf = (VirtualFlow) ts.getChildren().get(1);
            // Same lookup as getLastVisibleIndex, reading the first visible cell instead.
            return vf.getFirstVisibleCell().getIndex();            
        } catch (Exception ex) { return 0; }
    }
    
    /**
     * Cancels interruptible processes in the execution
     */
    public void cancel() {
        try {
            // Unlike handleCancelExecution, which aborts with a message, this interrupts the
            // execution, and only while the task is running; any exception is swallowed.
            if (taskProperty.getValue() != null && taskProperty.getValue().isRunning()) currentExecution.getValue().interrupt();
        } catch (Exception e) {
            // fail gracefully
        }
    }
    
}
