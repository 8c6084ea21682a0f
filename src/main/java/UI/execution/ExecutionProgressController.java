/*
 * Shows the progress of the running execution as a table of per-form progress items, an overall
 * progress bar, a title, and cancel and view-log buttons. showExecution takes the execution
 * together with ExecutionManager's current FormLoadTask. It binds the bar and the auto-scrolling
 * to that task's ProgressTracker and registers listeners that turn the task's messages and form
 * results into dialogs. Those dialogs run on the FX thread while the caller blocks until they are
 * answered, and the answer is written back. A listener on the manager's progress property swaps
 * the table items and headline labels whenever a new tracker is published. When the task stops
 * running, its message listener and the cancel binding are dropped, and when the execution's
 * status becomes "Unloaded", clearExecution resets the view.
 */
package UI.execution;

import Controls.UnlimitedDurationTooltip;

import UI.DeletionConfirmDialog;

import UI.dialogs.DialogHelper;
import UI.dialogs.Dialogs;

import UI.dialogs.StatusIcons;

import app.execution.Execution;
import app.execution.ExecutionManager;
import app.execution.FormLoadTask;
import app.execution.FormLoadTask.FormResult;
import app.execution.ExecutionTask.TaskMessage;
import app.execution.ProgressTracker;
import app.execution.ProgressTracker.ProgressItem;

import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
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
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.ProgressBarTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import mapping.Project;

public class ExecutionProgressController implements Initializable {

    private static final Image warningImage
            = new Image(ExecutionProgressController.class.getResourceAsStream("/resources/icons/warning.png"));

    private static final Image errorImage
            = new Image(ExecutionProgressController.class.getResourceAsStream("/resources/icons/error.png"));

    @FXML
    private VBox pnlVBox;
    @FXML
    private Label lblTitle;
    @FXML
    private TableView<ProgressItem> tblStagingProgress;
    @FXML
    private TableColumn<ProgressItem, String> colMapping;
    @FXML
    private TableColumn<ProgressItem, String> colStatus;
    @FXML
    private TableColumn<ProgressItem, String> colMessage;
    @FXML
    private TableColumn<ProgressItem, String> colWarningIcon;
    @FXML
    private ProgressBar pBar;
    @FXML
    private ImageView imgIcon;
    @FXML
    private Button btnViewLog;
    @FXML
    private Button btnCancel;
    @FXML
    private TableColumn<ProgressItem, Double> colProgress;

    @FXML
    private Label lblMessage;

    @FXML
    private Label lblWarning;

    @FXML
    private Tooltip lblWarningTooltip;

    /**
     * Set through setStage and passed as the owner of the deletion confirmation dialog.
     */
    private Stage stage = null;

    /**
     * Runs on whichever thread changes the task's message. The prompt is posted to the FX thread
     * with runLater, and futureTask.get blocks the caller until the user answers, so the task
     * waits for the reply. Message type 4 shows an error, 6 a warning, 7 info, 9 a record-fetch
     * confirmation, 11 an import confirmation, and any other type a plain message. The dialog's
     * return value is stored with setStatus.
     */
    private final ChangeListener<TaskMessage> taskMessageListener = new ChangeListener<TaskMessage>() {

        @Override
        public void changed(ObservableValue<? extends TaskMessage> observable, TaskMessage oldValue, TaskMessage newValue) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // A null message shows nothing, but the FutureTask still completes, so the
                    // waiting caller is released.
                    if (newValue == null) {
                        return;
                    }
                    switch (newValue.messageType) {
                        case 4:
                            newValue.setStatus(Dialogs.showErrorPrompt(newValue.title, newValue.message));
                            break;
                        case 6:
                            newValue.setStatus(Dialogs.showWarningPrompt(newValue.title, newValue.message));
                            break;
                        case 7:
                            newValue.setStatus(Dialogs.showInfoPrompt(newValue.title, newValue.message));
                            break;
                        case 9:
                            newValue.setStatus(Dialogs.confirmRecordFetch(newValue.title, newValue.message));
                            break;
                        case 11:
                            newValue.setStatus(Dialogs.confirmImport(newValue.title, newValue.message));
                            break;
                        default:
                            newValue.setStatus(Dialogs.showMessage(newValue.title, newValue.message));
                    }
                }
            };
            // show the dialog on the FX thread and wait until it has been answered
            FutureTask<TaskMessage> futureTask = new FutureTask<>(runnable, newValue);
            try {
                Platform.runLater(futureTask);
                futureTask.get();
            } catch (InterruptedException | ExecutionException ex) {
                // If the wait is interrupted or the dialog throws, the message gets status -3
                // instead of an answer; the null guard covers a cleared message.
                if (newValue != null) {
                    newValue.setStatus(-3);
                }
            }
        }
    };

    /**
     * Uses the same post-and-block pattern for form results. The deletion dialog shows the form
     * name, column names and rows; the result is marked loaded only when the dialog returns true,
     * so a decline leaves it unmarked. Exceptions from the dialog are wrapped with a "Failed to
     * Confirm Deletions" message and passed to markFailed, and failures while waiting are ignored.
     */
    private final ChangeListener<FormLoadTask.FormResult> resultListener = new ChangeListener<FormResult>() {

        @Override
        public void changed(ObservableValue<? extends FormResult> observable, FormResult oldValue, FormResult newValue) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (newValue == null) {
                        return;
                    }
                    try {
                        if (DeletionConfirmDialog.showDialog(stage, newValue.formName, newValue.fieldColumnNames, newValue.rows)) {
                            newValue.markLoaded();
                        }
                    } catch (Exception ex) {
                        newValue.markFailed(new Exception(String.format("Failed to Confirm Deletions.%n%s", ex.getMessage()), ex));
                    }
                }
            };
            FutureTask<FormResult> futureTask = new FutureTask<>(runnable, newValue);
            try {
                Platform.runLater(futureTask);
                futureTask.get();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Keeps the current item in view by testing its index against the visible range shrunk by one
     * row at each end. For example, with rows 10..19 visible the range is 11..18, and current 25
     * scrolls to 25 + (11 - 18) = 18. If the skin cannot be read, both helpers return 0, the range
     * becomes 1..-1, every index counts as out of view, and the target is current + 2.
     */
    private final ChangeListener<ProgressItem> scrollListener = new ChangeListener<ProgressItem>() {
        @Override
        public void changed(ObservableValue<? extends ProgressItem> observable, ProgressItem oldValue, ProgressItem newValue) {

            if (newValue != null) {
                int currentIndex = tblStagingProgress.getItems().indexOf(newValue);
                int firstVisibleIndex = getFirstVisibleIndex() + 1;
                int lastVisibleIndex = getLastVisibleIndex() - 1;
                if (currentIndex < firstVisibleIndex
                        || currentIndex > lastVisibleIndex) { // if the newly stage form being imported is out of view, scroll down to it
                    tblStagingProgress.scrollTo(currentIndex + (firstVisibleIndex - lastVisibleIndex));
                }
            }
        }
    };

    /**
     * A non-null execution enables the log button and drives the progress bar's visibility.
     */
    private final SimpleObjectProperty<Execution> executionProperty = new SimpleObjectProperty(null);
    /**
     * Holds the running task and is cleared when the task stops, which makes isTaskRunning return
     * false.
     */
    private final SimpleObjectProperty<FormLoadTask> activeTaskProperty = new SimpleObjectProperty(null);
    /**
     * Starts with an empty tracker so the bar and table have something to bind to before any
     * execution is shown.
     */
    private final SimpleObjectProperty<ProgressTracker> progressListProperty = new SimpleObjectProperty(new ProgressTracker());
    private final StringProperty messageProperty = new SimpleStringProperty("");

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Cancel stays disabled until showExecution binds it to the task's running state.
        btnViewLog.disableProperty().bind(executionProperty.isNull());
        btnCancel.setDisable(true);

        // While an execution is set, the bar is visible only while its status is "Executing".
        // Clearing the execution unbinds the bar before hiding it, because setVisible on a bound
        // property would throw.
        executionProperty.addListener((ChangeListener<Execution>) (observable, oldValue, newValue) -> {
            if (newValue == null) {
                pBar.visibleProperty().unbind();
                pBar.setVisible(false);
            } else {
                pBar.visibleProperty().bind(((Execution) newValue).statusProperty().isEqualTo("Executing"));
            }
        });

        setupTable();
    }

    public void setStage(Stage s) {
        stage = s;
    }

    public static ExecutionProgressController load(Pane parentPane) throws Exception {
        FXMLLoader loader = new FXMLLoader(ExecutionStagingProgressController.class.getResource("/UI/Execution/ExecutionProgress.fxml"));
        VBox p = loader.load();
        parentPane.getChildren().add(p);
        AnchorPane.setBottomAnchor(p, 0.0);
        AnchorPane.setTopAnchor(p, 0.0);
        AnchorPane.setRightAnchor(p, 0.0);
        AnchorPane.setLeftAnchor(p, 0.0);

        return loader.getController();
    }

    /**
     * Setting null fires the listener above, which hides the bar; visibility is then bound to
     * isNotNull so the bar shows again when the next execution arrives. The bar and table are
     * rebound to a fresh empty tracker.
     */
    public void clearExecution() {
        executionProperty.setValue(null);
        pBar.visibleProperty().bind(executionProperty.isNotNull());
        progressListProperty.setValue(new ProgressTracker());
        pBar.progressProperty().bind(progressListProperty.getValue().progressProperty());
        tblStagingProgress.setItems(progressListProperty.getValue().getItems());
        lblTitle.setText("No Executions Currently Running");

    }

    /**
     * Relies on ExecutionManager having a current task. If it has none, the getProgressModel call
     * fails, the error is shown, and the active task and bar binding are cleared, while the
     * execution set above stays in place.
     */
    public void showExecution(final Execution execution) {

        try {
            executionProperty.setValue(execution);

            final FormLoadTask activeTask = ExecutionManager.getInstance().getCurrentTask();
            activeTaskProperty.setValue(activeTask);

            final ProgressTracker progressList = activeTask.getProgressModel();
            progressListProperty.setValue(progressList);
            progressList.currentItemProperty().addListener(scrollListener);
            pBar.progressProperty().bind(progressList.progressProperty());

            // listen before the task starts (the manager publishes it on the FX thread first), not in a later pulse
            activeTask.messageProperty.addListener(taskMessageListener);
            activeTask.resultProperty.addListener(resultListener);
            // Deferred to the FX thread: the title, the cancel button enabled only while the task
            // runs, and the cleanup hook on the task's running state.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    lblTitle.setText(String.format("Executing: %s", execution.toString()));
                    btnCancel.disableProperty().bind(Bindings.not(activeTaskProperty.getValue().runningProperty()));
                    bindRunningState(activeTask);
                }
            });

            // Reset the view once the execution reports the "Unloaded" status.
            executionProperty.getValue().statusProperty().addListener(new ChangeListener<String>() {
                public void update(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    if ("Unloaded".equals(newValue)) {
                        clearExecution();
                    }
                }

                // Declared with the raw ObservableValue type, so it casts and forwards to update.
                @Override
                public void changed(ObservableValue observable, String oldValue, String newValue) {
                    update((ObservableValue<? extends String>) observable, oldValue, newValue);
                }
            });

        } catch (Exception ex) {
            Dialogs.showError("Failed to Initialise the Project for Execution", ex.getMessage());

            activeTaskProperty.setValue(null);
            pBar.progressProperty().unbind();
        }
    }

    /**
     * Each column reads one property of its ProgressItem; the custom factories then decide colour,
     * tooltip, progress bar and icon.
     */
    private void setupTable() {
        colMapping.setCellValueFactory(cellData -> cellData.getValue().nameProperty());
        colStatus.setCellValueFactory(cellData -> cellData.getValue().statusProperty());
        colMessage.setCellValueFactory(cellData -> cellData.getValue().messageProperty());
        colWarningIcon.setCellValueFactory(cellData -> cellData.getValue().severityProperty());
        colProgress.setCellValueFactory(cellData -> cellData.getValue().itemProgressProperty());

        setStatusCellFactory(colStatus);
        setMessageCellFactory(colMessage);
        setProgressCellFactory(colProgress);
        setWarningCellFactory(colWarningIcon);

        // Whenever the manager publishes a new tracker, the table and both labels are rebound to
        // it. A null tracker resets the title and removes those bindings along with the bar's.
        ExecutionManager.getInstance().progressProperty().addListener(new ChangeListener<ProgressTracker>() {
            @Override
            public void changed(ObservableValue<? extends ProgressTracker> observable, ProgressTracker oldValue, ProgressTracker newValue) {
                if (newValue != null) {
                    tblStagingProgress.setItems(newValue.getItems());
                    lblMessage.textProperty().bind(newValue.headlineProperty());
                    lblWarning.textProperty().bind(newValue.detailProperty());
                    lblWarningTooltip.textProperty().bind(newValue.detailProperty());
                } else {
                    lblTitle.setText("No Executions Currently Running");
                    pBar.progressProperty().unbind();
                    lblMessage.textProperty().unbind();
                    lblWarning.textProperty().unbind();
                    lblWarningTooltip.textProperty().unbind();
                }
            }
        });
    }

    /**
     * Colours the status text by the row item's status. Unknown statuses are drawn in black, and
     * empty cells reset to black so reused cells keep no stale colour.
     */
    private void setStatusCellFactory(TableColumn<ProgressItem, String> col) {
        col.setCellFactory(tableColumn -> new TableCell<ProgressItem, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty) {
                    this.setText(item);
                    ProgressItem e = (ProgressItem) this.getTableRow().getItem();
                    if (this.getTableRow() != null && e != null) {
                        switch (e.getStatus()) {
                            case "Failed":
                            case "Incomplete":
                            case "Error":
                                this.setTextFill(Color.RED);
                                break;
                            case "Warning":
                                this.setTextFill(Color.DARKORANGE);
                                break;
                            case "Skipped":
                                this.setTextFill(Color.DARKGRAY);
                                break;
                            case "Complete":
                                this.setTextFill(Color.BLUE);
                                break;
                            case "In Progress":
                                this.setTextFill(Color.GREEN);
                                break;
                            default:
                                this.setTextFill(Color.BLACK);
                                break;
                        }
                    }
                } else {
                    this.setText(null);
                    this.setTextFill(Color.BLACK);
                }
            }
        });
    }

    /**
     * Each row shows its own item's progress as a bar.
     */
    private void setProgressCellFactory(TableColumn<ProgressItem, Double> col) {
        col.setCellFactory(ProgressBarTableCell.forTableColumn());
    }

    /**
     * Gives the cell a tooltip holding the item's full message when that message is non-empty, and
     * removes it otherwise, so reused cells keep no stale tooltip.
     */
    private void setMessageCellFactory(TableColumn<ProgressItem, String> col) {
        col.setCellFactory(tableColumn -> new TableCell<ProgressItem, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty) {
                    this.setText(item);
                    ProgressItem e = (ProgressItem) this.getTableRow().getItem();
                    if (this.getTableRow() != null && e != null) {
                        String str = e.messageProperty().getValue();
                        if (str != null && !str.isEmpty()) {
                            this.setTooltip(new UnlimitedDurationTooltip(str, 500d));
                        } else {
                            this.setTooltip(null);
                        }
                    }
                } else {
                    this.setText(null);
                    this.setTextFill(Color.BLACK);
                    this.setTooltip(null);
                }
            }
        });
    }

    /**
     * Severity "Warning" or "Error" gets an icon, and any other value gets none. The graphic is
     * set once at the end, so reused cells lose old icons. Double-clicking a non-empty cell opens
     * the row item's log.
     */
    private void setWarningCellFactory(TableColumn<ProgressItem, String> col) {
        col.setCellFactory(tableColumn -> {
            TableCell cell = new TableCell<ProgressItem, String>() {

                @Override
                protected void updateItem(String item, boolean empty) {
                    Node graphic = null;
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        switch (item) {
                            case "Warning":
                                graphic = StatusIcons.createWarningIcon("Warnings. Double Click for details.");
                                this.setGraphic(null);
                                break;
                            case "Error":
                                graphic = StatusIcons.createErrorIcon("Errors. Double Click for details.");
                                this.setGraphic(null);
                                break;
                            default:
                                break;
                        }
                    }
                    this.setGraphic(graphic);
                }
            };
            cell.setOnMouseClicked(rawEvent -> {
                MouseEvent event = (MouseEvent) rawEvent;
                if (event.getClickCount() == 2 && !cell.isEmpty()) {
                    Dialogs.showMessage("Warning and Error Messages",  ((ProgressItem) cell.getTableRow().getItem()).getLog());
                }
            });
            return cell;
        });
    }

    /**
     * Does nothing when no execution is set or its status is already "Cancelled"; otherwise it
     * asks the execution to cancel with a progress message.
     */
    @FXML
    private void handleCancelExecution(ActionEvent event) {
        if (executionProperty.getValue() == null || "Cancelled".equals(((Execution) executionProperty.getValue()).statusProperty().getValue())) {
            return;
        }
        ((Execution) executionProperty.getValue()).cancel("CANCELLED. Cancellation of execution is in progress...\n Please wait for confirmation");
    }

    /**
     * Does nothing without an execution or log path, warns when the path is not a regular file,
     * and otherwise opens the file through DialogHelper. Any exception is reported together with
     * the path.
     */
    @FXML
    private void handleViewLog(ActionEvent event) {

        try {
            if (executionProperty.getValue() == null || ((Execution) executionProperty.getValue()).getLogFilePath() == null) {
                return;
            }

            File file = new File(((Execution) executionProperty.getValue()).getLogFilePath());
            if (!file.isFile()) {
                Dialogs.showWarning("Cannot Open Execution Log File", String.format("Log file %s does not exist", file.getAbsoluteFile()));
            } else {
                DialogHelper.openFile(file, "Failed to open Execution Log File", "Unable to open the log file %s.\n%s");
            }
        } catch (Exception ex) {
            Dialogs.showError("Failed to open Execution Log File", String.format("Unable to open the log file %s.\n%s", ((Execution) executionProperty.getValue()).getLogFilePath(), ex.getMessage()));
        }
    }

    /**
     * When running turns false, the task stops sending prompts here, the cancel button keeps its
     * last disabled state unbound, and the active task is cleared.
     */
    private void bindRunningState(final FormLoadTask task) {
        Boolean rst = Boolean.FALSE;
        if (task != null) {
            task.runningProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
                if (!newValue) {

                    task.messageProperty.removeListener(taskMessageListener);
                    btnCancel.disableProperty().unbind();
                    activeTaskProperty.setValue(null);
                }
            });
        }
    }

    /**
     * Returns false when no task is active; otherwise it reports the task's own running state.
     */
    public boolean isTaskRunning() {
        if (activeTaskProperty.getValue() == null) {
            return false;
        }
        return activeTaskProperty.getValue().isRunning();
    }

    public Project getProject() {
        if (executionProperty.getValue() == null) {
            return null;
        }
        return executionProperty.getValue().getProject();
    }

    public ReadOnlyObjectProperty<Execution> activeExecutionProperty() {
        return this.executionProperty;
    }

    public ReadOnlyStringProperty messageProperty() {
        return this.messageProperty;
    }

    /**
     * Reads the table skin's second child as its VirtualFlow. Any failure, such as no skin yet, a
     * different child layout or no visible cell, yields 0, which scrollListener treats as
     * everything out of view.
     */
    private int getLastVisibleIndex() {
        try {
            TableViewSkin<?> ts = (TableViewSkin<?>) tblStagingProgress.getSkin();
            VirtualFlow<?> vf = (VirtualFlow<?>) ts.getChildren().get(1);
            return vf.getLastVisibleCell().getIndex();
        } catch (Exception ex) {
            return 0;
        }
    }

    private int getFirstVisibleIndex() {
        try {
            TableViewSkin<?> ts = (TableViewSkin<?>) tblStagingProgress.getSkin();
            VirtualFlow<?> vf = (VirtualFlow<?>) ts.getChildren().get(1);
            return vf.getFirstVisibleCell().getIndex();
        } catch (Exception ex) {
            return 0;
        }
    }
}
