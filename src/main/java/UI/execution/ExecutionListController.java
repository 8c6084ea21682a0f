/*
 * Controller for the execution list view. load() builds the view from FXML, points the table at
 * the execution manager's list and sets up the cell and row factories. initialize() ties button
 * enabled states and two selection-following properties to the table selection. Toolbar buttons,
 * the row context menu and public callers act on Execution objects taken from the current
 * selection or the manager list: they confirm through Dialogs, then abort, unschedule, reschedule
 * or delete through Execution and ExecutionManager. Row colouring goes through RowFactory and the
 * pseudo-classes declared here, and columns, rows and items are configured only in load().
 */
package UI.execution;

import UI.ExecutionOptionsController;
import UI.dialogs.DialogHelper;
import UI.dialogs.Dialogs;

import app.execution.Execution;
import app.execution.ExecutionManager;
import mapping.AppSettings;
import mapping.Project;

import java.io.File;
import java.net.URL;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class ExecutionListController implements Initializable 
{
    @FXML
    private TableView<Execution>            tblExecutionList;
    @FXML
    private TableColumn<Execution,String>	colProjectName;
    @FXML
    private TableColumn<Execution,String>	colTargetServerName;
    @FXML
    private TableColumn<Execution,ZonedDateTime>	colNextExecutionTime;
    @FXML
    private TableColumn<Execution,String>	colStatus;
    @FXML
    private TableColumn<Execution,AppSettings.Priority> colPriority;
    @FXML
    private Button btnCancelSelected;
    
    /**
     * Package-visible so StatusClassProperty can switch them on rows; the strings are the
     * pseudo-class names a stylesheet selects on, e.g. :execFail.
     */
    static PseudoClass failPseudoClass      = PseudoClass.getPseudoClass("execFail");  
    static PseudoClass stagedPseudoClass    = PseudoClass.getPseudoClass("execStaged");  
    static PseudoClass runningPseudoClass   = PseudoClass.getPseudoClass("execRunning");  
    static PseudoClass completePseudoClass   = PseudoClass.getPseudoClass("execComplete");  
    static PseudoClass scheduledPseudoClass   = PseudoClass.getPseudoClass("execScheduled");  
    static PseudoClass unloadedPseudoClass   = PseudoClass.getPseudoClass("execStaged");  
    
    private BooleanProperty busyProperty = new SimpleBooleanProperty(false);
    private Task backgroundTask = null;
    private ContextMenu contextMenu = null;
    private Stage stage;



    @FXML
    private TableColumn<Execution,ZonedDateTime>	colLatestExecutionTime;
    @FXML
    private TableColumn<Execution,ZonedDateTime>	colEndExecutionTime;
    /**
     * Holds the project of the currently selected execution through a binding, or null when
     * nothing is selected; re-bound by the selection listener in initialize().
     */
    private ObjectProperty<Project> selectedTargetProperty = new SimpleObjectProperty(null);
    /**
     * Holds the status of the currently selected execution the same way, null when nothing is
     * selected.
     */
    private StringProperty selectedStatusProperty = new SimpleStringProperty(null);
    @FXML
    private Button btnUnloadAllComplete;
    @FXML
    private Button btnUnloadSelected;
    @FXML
    private Button btnCancelAllActive;
    @FXML
    private ProgressBar pbarProgress;
    @FXML
    private Label lblProgress;
    @FXML
    private Button btnScheduleSelected;
    @FXML
    private TableColumn<Execution,String> colDependsOnExecution;
    @FXML
    private TableColumn<Execution,String> colSourceServer;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // specify the selection mode for the execution list table
        tblExecutionList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        
        // bind button enabled status to selected items 
        btnCancelSelected.disableProperty().bind(tblExecutionList.getSelectionModel().selectedItemProperty().isNull());

        // Unload Selected shares the Cancel Selected rule, so it is disabled exactly when no row
        // is selected.
        btnUnloadSelected.disableProperty().bind(btnCancelSelected.disableProperty());
        // Scheduling needs exactly one selected row: with two selected the size is 2, not 1, so
        // the button is disabled, and with none it is 0, also disabled.
        btnScheduleSelected.disableProperty().bind(Bindings.size(tblExecutionList.getSelectionModel().getSelectedItems()).isNotEqualTo(1));
        
        // Mirrors Unload All Complete, whose own disable binding is only added in load();
        // initialize() runs inside loader.load(), so this chained binding picks that up later and
        // both buttons are disabled while the list is empty.
        btnCancelAllActive.disableProperty().bind(btnUnloadAllComplete.disableProperty());
        
        
        tblExecutionList.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Execution>() {
            @Override
            public void changed(ObservableValue<? extends Execution> observable, Execution oldValue, Execution newValue) {
                
                // A bound JavaFX property cannot be set, so each property is unbound before being
                // reset to null; otherwise setValue would throw once an earlier selection had
                // bound it.
                selectedTargetProperty.unbind();
                selectedTargetProperty.setValue(null);

                selectedStatusProperty.unbind();
                selectedStatusProperty.setValue(null);
                
                // With a new selection the properties follow that execution's project and status
                // live, so later status changes reach listeners without another selection event.
                if (newValue != null) {
                    selectedTargetProperty.bind(newValue.projectProperty());
                    selectedStatusProperty.bind(newValue.statusProperty());
                }
            }
        });
        
        // The end-time column is set up with a cell factory in initColumns() but starts hidden.
        colEndExecutionTime.setVisible(false);
    }   
    
    /**
     * Stage passed as owner to the scheduling dialog in scheduleSelected(); until this is called,
     * null is passed.
     */
    public void setStage(Stage s)
    {
        stage = s;
    }
    
    /**
     * Loads the ExecutionList into the parent pane
     * @param parentPane
     */
    public static ExecutionListController load(AnchorPane parentPane) throws Exception
    {
        // The FXML must declare this class as its controller, since the result is cast to it;
        // loader.load() creates the controller, injects the @FXML fields and calls initialize()
        // before returning.
        FXMLLoader    loader = new FXMLLoader(ExecutionListController.class.getResource("/UI/Execution/ExecutionList.fxml"));
        AnchorPane    p = (AnchorPane)loader.load();
        parentPane.getChildren().add(p);
        
        // Zero anchors on all four sides stretch the loaded view to fill the parent pane.
        AnchorPane.setBottomAnchor(p, 0.0);
        AnchorPane.setTopAnchor(p, 0.0);
        AnchorPane.setRightAnchor(p, 0.0);
        AnchorPane.setLeftAnchor(p, 0.0);
        
        ExecutionListController controller = (ExecutionListController)loader.getController();
        
        // Columns and the row factory are configured here, after field injection, and nowhere
        // else.
        controller.initColumns();
        
        // The table shows the ObservableList returned by the manager, so changes made to that list
        // appear in the table.
        controller.tblExecutionList.setItems(ExecutionManager.getInstance().executionList());
        
        // Disabled while the table has no items; Cancel All Active follows this through its
        // binding in initialize().
        controller.btnUnloadAllComplete.disableProperty().bind(Bindings.isEmpty(controller.tblExecutionList.getItems()));

        return ((ExecutionListController)loader.getController());
    }
    
    private void initColumns()
    {    
        // A fixed wrapper rather than a bound property, so the text is computed when the cell
        // value is requested and not re-evaluated later, e.g. display name Nightly with version 3
        // gives "Nightly (v3)".
        colProjectName.setCellValueFactory((cellData) -> new ReadOnlyObjectWrapper<>(String.format("%s (v%d)", cellData.getValue().getDisplayName(), cellData.getValue().getProject().getSettings().getVersion()))
        );
        
        colDependsOnExecution.setCellValueFactory((cellData) -> cellData.getValue().executionIdProperty());
        
        
        // These columns use the execution's own properties, so their cells refresh when those
        // properties change.
        colStatus.setCellValueFactory(cellData -> cellData.getValue().statusProperty());
        colTargetServerName.setCellValueFactory(cellData -> cellData.getValue().targetServerProperty());
        colSourceServer.setCellValueFactory(cellData -> cellData.getValue().sourceServerProperty());
        colNextExecutionTime.setCellValueFactory(cellData -> cellData.getValue().scheduledTimeProperty());
        colLatestExecutionTime.setCellValueFactory(cellData -> cellData.getValue().latestTimeProperty());
        colEndExecutionTime.setCellValueFactory(cellData -> cellData.getValue().finishTimeProperty());
        colPriority.setCellValueFactory(cellData -> cellData.getValue().priorityProperty());
        
        // The priority column shows labels and the three date columns share one formatter-based
        // cell factory.
        setPriorityCellFactory(colPriority);
        setDateCellFactory(colNextExecutionTime);
        setDateCellFactory(colLatestExecutionTime);
        setDateCellFactory(colEndExecutionTime);
        
        configureRowFactory(tblExecutionList);
    }
    
    /**
     * Configures column factory to format the date with the execution timestamp format
     * @param col table column to configure
     */
    private void setDateCellFactory(TableColumn<Execution,ZonedDateTime> col)
    {
        // Each cell the column asks for is a new anonymous cell; super.updateItem must run first
        // so the cell's item and empty state are current.
        col.setCellFactory(column -> {return new TableCell<Execution,ZonedDateTime>(){
                protected void updateItem(ZonedDateTime item, boolean empty) {

                    super.updateItem(item, empty);                    
                    // Empty rows and null timestamps both show no text, so reused cells never keep
                    // a stale date.
                    if (!empty) { 
                        setText(item == null ? null : item.format(Execution.TIMESTAMP_FORMATTER));
                    }
                    else { setText(null); }
                }
            };
        }
        );

    }
    
    /**
     * Create the TableView row class to change the row color based upon status
     */
    private void configureRowFactory(TableView<Execution> table)
    {
        // One factory instance creates every row, each with a multi-click filter; see RowFactory.
        table.setRowFactory(new RowFactory(this));
    }
    
    private void setPriorityCellFactory(TableColumn<Execution,AppSettings.Priority> col)
    {
        col.setCellFactory(column -> {return new TableCell<Execution,AppSettings.Priority>(){
                protected void updateItem(AppSettings.Priority item, boolean empty) {

                    super.updateItem(item, empty);                    
                    // Non-empty cells take their text from AppSettings.getPriorityLabel, which is
                    // also called when the priority value itself is null.
                    if (!empty) {                         
                            setText(AppSettings.getPriorityLabel(item));
                    }
                    else { setText(null); }
                }
            };
        }
        );
        
    }
    
     /*
   * Interface
   */
    public ReadOnlyObjectProperty<Execution> selectedExecutionProperty() { return tblExecutionList.getSelectionModel().selectedItemProperty(); }
    /**
     * Read-only view; its value is driven by the selection listener set up in initialize().
     */
    public ReadOnlyObjectProperty<Project> selectedTargetProperty() { return selectedTargetProperty; }
    public ReadOnlyStringProperty selectedStatusProperty() { return selectedStatusProperty; }
    
    public ObservableList<Execution> getSelectedExecutions()
    {
        // Unmodifiable view over the selection model's list, so callers see selection changes but
        // cannot alter the selection through it.
        return FXCollections.unmodifiableObservableList(tblExecutionList.getSelectionModel().getSelectedItems());
    }

    
      public void cancelAllActive()
      {
        // Matching executions are collected first, so the count is fixed for the confirmation text
        // and the actions run over that fixed set.
        List<Execution> eList = ExecutionManager.getInstance().executionList().stream()
                                    .filter(e -> (e.isExecuting() || e.getStatus() == "Scheduled") )
                                    .collect(Collectors.toList());
          
        if (eList.size() > 0)
        {
            // Wording follows the count: 1 gives "1 Execution that is", 3 gives "3 Executions that
            // are"; any result from Dialogs.confirm other than -1 counts as confirmation.
            if (Dialogs.confirm("Cancel Executions", String.format(
                "Please confirm you would like to cancel the %d Execution%s that %s either executing or scheduled.\n\n"
                + "The Executions that are currently executing will be cancelled.\n"
                + "The Executions that are scheduled will be 'Unscheduled'",
                eList.size(), eList.size() == 1 ? "" : "s", eList.size() == 1 ? "is" : "are"))
                        != -1)
            {
                eList.forEach(execution -> {
                    // Only the exact statuses Executing and Scheduled have an action; an execution
                    // that passed the filter through isExecuting() with some other status text is
                    // left unchanged.
                    switch (execution.getStatus())
                    {
                        case "Executing":
                            execution.abort("User Cancelled");
                            break;
                        case "Scheduled":
                            execution.unschedule();
                            break;
                    }
                });
            }
        }
        else Dialogs.showWarning("Cancel All Executions", "No Executions currently have a status of 'Scheduled' or 'Executing'");
        
      }
    
    public void cancelSelected()
    {
        // Same rules and actions as cancelAllActive(), restricted to the selected rows.
        List<Execution> eList = tblExecutionList.getSelectionModel().getSelectedItems().stream()
                                    .filter(e -> (e.isExecuting() || e.getStatus() == "Scheduled") )
                                    .collect(Collectors.toList());
          
        if (eList.size() > 0)
        {
            if (Dialogs.confirm("Cancel Selected Executions", String.format(
                "Please confirm you would like to cancel the %d selected Execution%s that %s either executing or scheduled.\n\n"
                + "The Executions that are currently executing will be cancelled.\n"
                + "The Executions that are scheduled will be 'Unscheduled'",
                eList.size(), eList.size() == 1 ? "" : "s", eList.size() == 1 ? "is" : "are"))
              != -1)
            {
                eList.forEach(execution -> {
                    switch (execution.getStatus())
                    {
                        case "Executing":
                            execution.abort("User Cancelled");
                            break;
                        case "Scheduled":
                            execution.unschedule();
                            break;
                    }
                });
            }
        }
        else Dialogs.showWarning("Cancel Executions", "No selected Executions currently have a status of 'Scheduled' or 'Executing'");
        
    }
    
      public void unloadSelected()
      {
        // Only finished or pending executions with no duplicate running qualify; collecting first
        // means the deletions loop over a fixed list instead of the live selection.
        List<Execution> eList = tblExecutionList.getSelectionModel().getSelectedItems().stream()
                                    .filter(e -> ((e.isFinished() || e.isPending()) && !e.isDuplicateRunning()))
                                    .collect(Collectors.toList());
          
        if (eList.size() > 0)
        {
                
            if (Dialogs.confirm("Unload Selected Executions", String.format(
                "Please confirm you would like to unload the %d Execution%s.\n"
                + "These executions are not currently executing and have no dependent executions.\n\n"
                + "The Executions will be removed from the Execution list.\n",
                eList.size(), eList.size() == 1 ? "" : "s", eList.size() == 1 ? "is" : "are"))
                    != -1)
            {
                // Failures are counted from deleteExecution returning false; one warning covers
                // any number of failures.
                int failCount = 0;
                
                for (Execution execution : eList)
                {
                    if (!ExecutionManager.getInstance().deleteExecution(execution)) failCount++;
                }
                if (failCount > 0) Dialogs.showWarning("Unload Executions", "Not all Executions selected could be unloaded.");
            }
        }
        else Dialogs.showWarning("Unload Executions", "No Executions can be unloaded");
      }
      
    private void unloadSingleExecution()
    {
        // Acts on the single selected item for the context menu; the checks are the same as the
        // UNLOAD enable rule in getContextMenu().
        Execution execution = tblExecutionList.getSelectionModel().getSelectedItem();
          
        if (execution != null && (execution.isFinished() || execution.isPending()) && !execution.isDuplicateRunning())
        {
                
            if (Dialogs.confirm("Unload Execution", String.format(
                "Please confirm you would like to unload Execution %s.\n"
                + "The Executions will be removed from the Execution list.\n", execution.getDisplayName()))
                    != -1)
            {
                int failCount = 0;
                
                if (!ExecutionManager.getInstance().deleteExecution(execution)) failCount++;
                if (failCount > 0) Dialogs.showWarning("Unload Executions", "The Execution selected could not be unloaded.");
            }
        }
        else Dialogs.showWarning("Unload Executions", "The Execution cannot be unloaded");
    }
    
    private void cancelSingleExecution()
    {
        Execution execution = tblExecutionList.getSelectionModel().getSelectedItem();
          
        if (execution != null && (execution.isExecuting() || execution.getStatus() == "Scheduled") )
        {
          // A running execution is aborted; otherwise its status is Scheduled and it is
          // unscheduled, each after its own confirmation.
          if (execution.isExecuting())
          {
            if (Dialogs.confirm("Cancel Execution", String.format(
                "Please confirm you would like to cancel Execution %s.\n"
                + "An order to terminate execution will be sent to the executing process.\n", execution.getDisplayName()))
              != -1)
              execution.abort("User Cancelled");
          }
          else
            if (Dialogs.confirm("Cancel Execution", String.format(
                "Please confirm you would like to cancel scheduled Execution %s.\n"
                + "The execution will be un-scheduled.\n", execution.getDisplayName()))
              != -1)
              execution.unschedule();
        }
        else Dialogs.showWarning("Cancel Executions", "The Execution cannot be cancelled");
        
    }
    
      public void unloadAllComplete()
      {
        // isFinished() alone decides; the copy is taken before deleting, so removals from the
        // manager list do not disturb the iteration.
        List<Execution> eList = ExecutionManager.getInstance().executionList().stream()
                                    .filter(e -> e.isFinished())
                                    .collect(Collectors.toList());
          
        if (eList.size() > 0)
        {
            if (Dialogs.confirm("Unload All Completed Executions", String.format(
                "Please confirm you would like to unload the %d Execution%s that %s either completed, cancelled or failed.\n\n"
                + "The Executions will be removed from the Execution list.\n",
                eList.size(), eList.size() == 1 ? "" : "s", eList.size() == 1 ? "is" : "are"))
                    != -1)
            {
                for (Execution execution : eList)
                {
                    ExecutionManager.getInstance().deleteExecution(execution);
                }
            }
        }
        else Dialogs.showWarning("Unload Executions", "No Executions have currently completed");
        
      }

    public void viewLog() 
    {
        Execution execution = tblExecutionList.getSelectionModel().getSelectedItem();
        if (execution == null) Dialogs.showError("No Execution Selected", "Please select an execution from the list.");
        else
        {
            try 
            {
                // With no log path recorded nothing happens; a path that is not an existing
                // regular file gives a warning showing its absolute form.
                if (execution.getLogFilePath() != null)
                {
                    File file = new File(execution.getLogFilePath());
                    if (!file.isFile()) Dialogs.showWarning("Cannot Open Execution Log File", String.format("Log file %s does not exist", file.getAbsoluteFile() ));
                    else
                    {
                        DialogHelper.openFile(file, "Failed to open Execution Log File", "Unable to open the log file %s.\n%s");
                    }
                }
            } 
          catch (Exception ex) 
          {
              // Any exception from checking or opening the file ends here and is reported with the
              // log path and the exception message.
              Dialogs.showError("Failed to open Execution Log File", String.format("Unable to open the log file %s.\n%s", execution.getLogFilePath(), ex.getMessage()));
          }
        }
     
    }    

    /**
     * Called when the schedule for the selected execution must change (or first initiated if the execution hasn't yet been scheduled)
     */
    public void scheduleSelected()
    {
        try
        {
            // check that an execution is selected
            Execution execution = tblExecutionList.getSelectionModel().getSelectedItem();

            if (execution == null) Dialogs.showError("No Execution Selected", "Please Select an execution from the list that has either finished executing or is awaiting execution");
            else
            {                
                // The dialog returns a code: 1 unschedules or reopens, 2 reschedules, and any
                // other value leaves the execution unchanged.
                switch (ExecutionOptionsController.open(stage, execution.getProject(), execution))
                {
                    case 1: // UNSCHEDULE
                        try 
                        { 
                            pbarProgress.visibleProperty().setValue(false);
                            lblProgress.setText(String.format("Initialising %s...", execution.getDisplayName()));
                            // A scheduled execution is unscheduled; any other is reopened, and
                            // either way the user is told how to schedule it.
                            if (execution.isScheduled())
                            {
                                execution.unschedule();
                                Dialogs.showInformation("Execution Unscheduled", "To schedule this execution, select from the list and use the 'Schedule Selected' option.");
                            }
                            else
                            {
                                execution.reopen();
                                Dialogs.showInformation("Execution Loaded", "Execution is not yet scheduled, to schedule it, select from the list and use the 'Schedule Selected' option.");
                            }
                        }
                        finally
                        {
                            // The finally block clears the progress label even when unschedule or
                            // reopen throws; the exception then reaches the outer catch.
                            pbarProgress.visibleProperty().setValue(false);
                            lblProgress.setText("");
                        }
                        break;

                    case 2: // RESCHEDULE
                        try 
                        { 
                            pbarProgress.visibleProperty().setValue(false);
                            lblProgress.setText(String.format("Scheduling %s...", execution.getDisplayName()));  
                            // reschedule() reports refusal by returning false, shown as an error
                            // listing the statuses it accepts.
                            if (!execution.reschedule()) Dialogs.showError("Execution could not be re-scheduled", "To be re-scheduled, the execution must have either finished executing (Complete, Failed or Cancelled) or be awaiting Execution (Loaded or Scheduled)");
                        }
                        finally
                        {
                            pbarProgress.visibleProperty().setValue(false);
                            lblProgress.setText("");
                        }
                        break;
                }        
            }
        }
        catch (Exception ex)
        {
            // Any exception from the dialog or the execution calls is shown with its message
            // instead of propagating to the caller.
            Dialogs.showError("Error While Changing Execution Settings", ex.getMessage());

        }


    }      
    
    /**
     * Button handlers named in the FXML; each only delegates, so the same actions are also
     * available as public methods.
     */
    @FXML
    private void handleUnloadAllComplete(ActionEvent event) 
    {
        unloadAllComplete();
    }

    @FXML
    private void handleUnloadSelected(ActionEvent event) 
    {
        unloadSelected();
    }

    @FXML
    private void handleCancelAllActive(ActionEvent event) 
    {
        cancelAllActive();
    }
    
    @FXML
    private void handleCancelSelected(ActionEvent event) 
    {
        cancelSelected();
    }

    /**
     * Handle when schedule button is clicked
     * @param event 
     */
    @FXML
    private void handleScheduleSelected(ActionEvent event) 
    {
        scheduleSelected();
    }

    /*
    * BINDING PROPERTIES
    */
    ReadOnlyBooleanProperty busyProperty() { return busyProperty; }

    
    final ContextMenu getContextMenu()
    {
        // Built on first request and then reused; item states are recomputed each time the menu is
        // shown.
        if (contextMenu == null)
        {
            contextMenu = new ContextMenu();
            contextMenu.setOnShown(new EventHandler<WindowEvent>()
              {
                @Override public void handle(WindowEvent e)
                {
                    // Read when the menu appears, so the enabled states match the row selected at
                    // that moment.
                    Execution execution = tblExecutionList.getSelectionModel().getSelectedItem();
                    
                    for( MenuItem menuItem : contextMenu.getItems())
                    {
                        // Items without an id map to an empty string, since switching on a null
                        // String throws; such items match no case and stay unchanged.
                        switch (menuItem.getId() == null ? "" : menuItem.getId())
                        {
                            case "UNLOAD":
                                // Same rule as unloadSingleExecution(): pending or finished, with
                                // no duplicate running.
                                menuItem.setDisable(execution == null || execution.isDuplicateRunning() || !(execution.isPending() || execution.isFinished()));
                                break;
                                
                            case "CANCEL":
                                // Enabled only for executions that are executing or scheduled.
                                menuItem.setDisable(execution == null || !(execution.isExecuting() || execution.isScheduled()));
                                break;
                                
                            case "CHANGE_SCHEDULE":
                                menuItem.setDisable(execution == null || !(execution.isPending() || execution.isFinished()));
                                break;
                                
                            case "VIEW_LOG":
                                menuItem.setDisable(execution == null);
                                break;
                        }
                    }
                }
              }
            );
          
            MenuItem miSchedule = new MenuItem("Change Scheduling");  
            // Each id must match a case in the onShown handler above, or that item's enabled state
            // is never updated.
            miSchedule.setId("CHANGE_SCHEDULE");
            miSchedule.setOnAction(new EventHandler() 
            {
                @Override public void handle(Event t) { scheduleSelected(); } 
            });  
            
            MenuItem miUnload = new MenuItem("Unload");  
            miUnload.setId("UNLOAD");
            miUnload.setOnAction(new EventHandler() 
            {
                @Override public void handle(Event t) { unloadSingleExecution(); } 
            });        
            
            MenuItem miCancel = new MenuItem("Cancel");  
            miCancel.setId("CANCEL");
            miCancel.setOnAction(new EventHandler() 
            {
                @Override public void handle(Event t) { cancelSingleExecution(); } 
            });
            
            MenuItem miViewLog = new MenuItem("View Log");  
            miViewLog.setId("VIEW_LOG");
            miViewLog.setOnAction(new EventHandler() 
            {
                @Override public void handle(Event t) { viewLog(); } 
            });
            
            contextMenu.getItems().add(miSchedule);
            contextMenu.getItems().add(miUnload);
            contextMenu.getItems().add(miCancel);
            contextMenu.getItems().add(miViewLog);
            
        }
        return contextMenu;
    }
    
    
    
}
