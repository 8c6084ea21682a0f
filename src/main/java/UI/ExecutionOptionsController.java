/*
 * Runs the modal dialog that collects the settings for loading or scheduling a project's migration
 * execution. open() loads the FXML and calls loadInBackground, which starts a thread that connects
 * to the target and fetches its application scopes while the controls stay disabled. When that
 * finishes, populateFields fills the controls from the project's saved AppSettings and
 * readFieldValues copies them into this controller's fields as a baseline. The Save, Load and
 * Schedule handlers read the controls again, pass them through validateSettings, and then
 * writeSettings copies the fields into an AppSettings. dialogResult tells the caller of open()
 * which path closed the dialog.
 */
package UI;

import Controls.EditingCellCommitOnLoseFocus;
import Controls.IntegerTextField;
import Controls.TimeTextField;

import UI.execution.ExecutionConfirmationDialog;
import UI.dialogs.Dialogs;
import UI.dialogs.DialogHelper;
import UI.mapping.VariableListModel;

import app.util.AppConstants;
import diagnostics.Logger;
import app.execution.Execution;
import app.execution.ExecutionManager;
import mapping.AppSettings;
import mapping.Project;
import mapping.VariableProperty;
import migration.MigrationServer;
import migration.ServiceNowMigrator;

import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class ExecutionOptionsController implements Initializable {
    
    /**
     * Stays null until loadInBackground sets it. setStage dereferences it, so open() must call
     * loadInBackground first.
     */
    private mapping.Project project;
    private Stage stage;
    /**
     * Returned by open(): 0 when the dialog is cancelled or fails, 1 when Load Execution succeeds,
     * 2 when Schedule Execution succeeds.
     */
    private int dialogResult = 0;
    //SETTINGS
    private String logFilePath = null;
    /**
     * These settings fields hold the values readFieldValues last took from the controls. They feed
     * validateSettings and writeSettings, and hasUnsavedChanges compares the controls against
     * them.
     */
    private diagnostics.Logger.LogLevel logLevel = null;
    private boolean includeDebugLog = false;
    private mapping.AppSettings.UpdateOption updateOption = null;
    private mapping.AppSettings.CreateOption createOption = null;
    private mapping.AppSettings.MigrationAction businessHoursAction = null;
    /**
     * Starts at 20, the same fallback readFieldValues uses when the retry count text does not
     * parse.
     */
    private int retryCount = 20;
    private mapping.AppSettings.ConnectErrorAction connectionErrorAction = mapping.AppSettings.ConnectErrorAction.ABORT;
    private boolean missingTargetFieldWarning = false;
    private boolean removeMissingTargetMappings = false;
    private boolean unmappedTargetWarning = false;
    private migration.MigrationServer.MigrationMethod migrationMethod = null;
    /**
     * Index 0 holds the Run Business Rules option and index 1 the Migrate Sys ID option. These
     * match the option indexes passed to getMigrationOptions, isMigrationOptionAllowed and
     * setMigrateOption.
     */
    private final migration.MigrationServer.OptionValue[] migrationOptions = new migration.MigrationServer.OptionValue[2];
    private boolean migrationReport = false;
    private migration.report.FilteredReport.FilterLevel migrationReportLevel = null;
    private boolean overwriteLogFile = false;
    /**
     * Set to p.getState() in loadInBackground, so it is the same object that project.getState()
     * returns elsewhere. While it is null, onScheduleTypeChanged ignores schedule type changes.
     */
    private mapping.AppSettings savedSettings;
    private VariableListModel variables;
    private int migrationChunkSize = 10000;
    private int maxAttachmentSize = 10;
    private boolean reloadObjectCache = false;
    /**
     * Decides whether the Load and Schedule handlers ask before saving changed settings to file.
     * For a new execution, changes are always saved.
     */
    private boolean hasExistingExecution = false;
    /**
     * "{default}" is the placeholder shown in place of a real application scope. populateFields
     * replaces it with the saved scope.
     */
    private String application = "{default}";
    private mapping.AppSettings.ScheduleType scheduleType = mapping.AppSettings.ScheduleType.ASAP;
    private LocalDate earliestDate = null;
    private LocalTime earliestTime = null;
    private LocalDate latestDate = null;
    private LocalTime latestTime = null;
    private mapping.AppSettings.Priority schedulePriority = mapping.AppSettings.Priority.MEDIUM;
    private String dependsOnExecutionName = null;
    private mapping.AppSettings.CoordinationType coordinateType = mapping.AppSettings.CoordinationType.NONE;
    
    /**
     * Starts true, so the Advanced, Validation and Migration Options panels bound to it are
     * disabled until populateFields sets it from whether an execution was passed in.
     */
    private BooleanProperty hasExecutionProperty = new SimpleBooleanProperty(true);
    private Execution existingExecution = null;
    /**
     * Set true by Cancel and by either initialisation callback. The listener added in
     * loadInBackground cancels the background task when this value changes.
     */
    private BooleanProperty cancelledProperty = new SimpleBooleanProperty(false);

    /**
     * Written by the background task and read by onInitialisationCompleted. Until then it is the
     * shared immutable empty list.
     */
    List<String> applicationList = Collections.EMPTY_LIST;
    
    /**
     * Refills both option combos with the options the project allows for the newly chosen method.
     * A combo is shown only when its list lacks the NONE label, and it is disabled when it has one
     * entry or none. The selection is then fixed: an empty list clears it, a single entry is
     * picked, and otherwise the current value is kept if still offered, else the first entry is
     * used. Each combo has its own try, so a failure on one does not stop the other.
     */
    private final ChangeListener<String> migrationMethodListener = new ChangeListener<String>(){

        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            // Turns the combo's display label back into a MigrationMethod value for the project
            // lookups below.
            MigrationServer.MigrationMethod m = MigrationServer.parseMethodLabel(newValue);
            try{
                // Option index 1 is the sys ID option.
                cboMigrateSysIDs.setItems(FXCollections.observableArrayList(project.getMigrationOptions(m, 1, false, false)));
                cboMigrateSysIDs.setVisible(!cboMigrateSysIDs.getItems().contains(MigrationServer.getOptionLabel(MigrationServer.OptionValue.NONE)));
                cboMigrateSysIDs.setDisable(cboMigrateSysIDs.getItems().size() <= 1);
                // For example, with three offered entries and a current value that is not among
                // them, the first entry becomes the value.
                switch(cboMigrateSysIDs.getItems().size()){
                    case 0: cboMigrateSysIDs.setValue(null);
                        break;
                    case 1: cboMigrateSysIDs.setValue(cboMigrateSysIDs.getItems().get(0));
                        break;
                    default: //Invalid value selected
                         if(!cboMigrateSysIDs.getItems().contains(cboMigrateSysIDs.getValue()))
                             cboMigrateSysIDs.setValue(cboMigrateSysIDs.getItems().get(0));
                }
                
            }catch(Exception ex){}
            
            try{
                // Option index 0 is the business rules option.
                cboMigrateBusinessRules.setItems(FXCollections.observableArrayList(project.getMigrationOptions(m, 0, false, false)));
                cboMigrateBusinessRules.setVisible(!cboMigrateBusinessRules.getItems().contains(MigrationServer.getOptionLabel(MigrationServer.OptionValue.NONE)));
                cboMigrateBusinessRules.setDisable(cboMigrateBusinessRules.getItems().size() <= 1);
                switch(cboMigrateBusinessRules.getItems().size()){
                    // When the list is empty, this combo is set to the NONE constant's name,
                    // whereas the sys ID combo above is cleared.
                    case 0: cboMigrateBusinessRules.setValue(MigrationServer.OptionValue.NONE.name());
                        break;
                    case 1: cboMigrateBusinessRules.setValue(cboMigrateBusinessRules.getItems().get(0));
                        break;
                    default: //Invalid value selected
                         if(!cboMigrateBusinessRules.getItems().contains(cboMigrateBusinessRules.getValue()))
                             cboMigrateBusinessRules.setValue(cboMigrateBusinessRules.getItems().get(0));
                }
            }catch(Exception ex){}
        }
        
    };
 
    @FXML
    private ComboBox<String> cboLoggingLevel;

    @FXML
    private TextField txtLogFilePath;

    @FXML
    private ComboBox<String> cboUpdateOption;

    @FXML
    private ComboBox<String> cboCreateOption;

    @FXML
    private Button btnCancel;

    @FXML
    private CheckBox chkIncludeDebug;

    @FXML
    private ComboBox<String> cboMigrationMethod;

    @FXML
    private ComboBox<String> cboBusinessHoursRestrictionAction;

    @FXML
    private Label lblMigrationMethod;

    @FXML
    private Tab tabVariableValues;

    @FXML
    private TableView<VariableProperty> tblVariables;

    @FXML
    private TableColumn<VariableProperty, String> colIdentifier;

    @FXML
    private TableColumn<VariableProperty, String> colType;

    @FXML
    private TableColumn<VariableProperty, String> colValue;

    @FXML
    private Button btnVarSetNull;

    @FXML
    private Tab tabMigrationOptions;

    @FXML
    private Tab tabLogging;

    /**
     * The tab pane is disabled by loadInBackground and re-enabled once initialisation completes.
     */
    @FXML
    private TabPane thExecutionSettings;

    @FXML
    private CheckBox chkMigrationReport;

    @FXML
    private ComboBox<String> cboMigrationReportLevel;

    @FXML
    private Label lblMigrationReportLevel;

    @FXML
    private CheckBox chkUnmappedTargetWarning;

    @FXML
    private CheckBox chkMissingTargetFieldWarning;

    @FXML
    private Button btnBrowse;

    @FXML
    private Button btnSetLogDefaults;

    /**
     * The chunk size text is parsed by readFieldValues with a fallback of 0, which
     * validateSettings then rejects.
     */
    @FXML
    private IntegerTextField txtMigrationChunkSize;

    @FXML
    private CheckBox chkReloadObjectCache;

    @FXML
    private Label lblApplication;

    @FXML
    private ComboBox<String> cboApplication;

    @FXML
    private Tab tabAdvanced;

    @FXML
    private CheckBox chkAllowImportSetGeneration;

    @FXML
    private Button btnSaveSettings;

    @FXML
    private Label lblImportSetApplication;

    @FXML
    private ComboBox<String> cboImportSetApplication;

    @FXML
    private Label lblMaxAttachmentSize;

    @FXML
    private IntegerTextField txtMaxAttachmentSize;

    @FXML
    private CheckBox chkUseS2SAttachmentMigration;

    @FXML
    private Label lblMigrateBusinessRules;

    @FXML
    private Label lblMigrateSysIDs;

    @FXML
    private ComboBox<String> cboMigrateSysIDs;

    @FXML
    private ComboBox<String> cboMigrateBusinessRules;

    @FXML
    private CheckBox chkRemoveMissingTargetMappings;

    @FXML
    private Tab tabSchedule;

    @FXML
    private HBox pnlScheduleEarliestDateTime;

    @FXML
    private DatePicker cboScheduleEarliestDate;

    @FXML
    private HBox pnlScheduleLatestDateTime;

    @FXML
    private DatePicker cboScheduleLatestDate;

    @FXML
    private TimeTextField txtScheduleLatestTime;

    @FXML
    private ComboBox<String> cboSchedulePriority;

    /**
     * Holds Execution objects, not labels. When a saved parent execution cannot be found, only the
     * editor text carries its name.
     */
    @FXML
    private ComboBox<Execution> cboScheduleDependsOnExecution;

    @FXML
    private Button btnScheduleExecution;

    @FXML
    private Button btnLoadExecution;

    @FXML
    private Label lblScheduleType;

    @FXML
    private ComboBox<String> cboScheduleType;

    @FXML
    private Label lblScheduleEarliestDateTime;

    @FXML
    private Label lblScheduleLatestDateTime;

    @FXML
    private Label lblSchedulePriority;

    @FXML
    private Label lblScheduleCoordinateExecutionsOption;

    @FXML
    private ComboBox<String> cboScheduleCoordinateType;

    @FXML
    private TimeTextField txtScheduleEarliestTime;

    @FXML
    private Label lblScheduleEarliestTimeZone;

    @FXML
    private Label lblScheduleLatestTimeZone;
    
    /**
     * Registered in initialize, but onScheduleTypeChanged does nothing until savedSettings is set.
     */
    private final ChangeListener<String> scheduleTypeListener = (observable, oldValue, newValue) -> onScheduleTypeChanged(observable, oldValue, newValue);

    /**
     * Shown while the background initialisation runs and hidden by either callback.
     */
    @FXML
    private HBox pnlProgress;

    @FXML
    private ProgressBar pBarInitialising;

    @FXML
    private Label lblInitialising;

    /**
     * Holds the action buttons. It is disabled during initialisation so no handler runs before the
     * fields are populated.
     */
    @FXML
    private HBox pnlControls;

    @FXML
    private CheckBox chkDependsOnExecution;

    @FXML
    private ComboBox<String> cboActionFollowingConnectionError;

    @FXML
    private IntegerTextField txtRetryCount;

    @FXML
    private AnchorPane pnlScheduling;

    @FXML
    private AnchorPane pnlVariables;

    @FXML
    private AnchorPane pnlMigrationOptions;

    @FXML
    private AnchorPane pnlLogging;

    /**
     * Along with pnlAdvanced and pnlMigrationOptions, it is bound to hasExecutionProperty in
     * initialize.
     */
    @FXML
    private AnchorPane pnlValidation;

    @FXML
    private AnchorPane pnlAdvanced;

    /**
     * These warning labels are visible exactly while their matching panel is disabled, which is
     * when an existing execution was passed in.
     */
    @FXML
    private Label lblMigOptWarning;

    @FXML
    private Label lblValWarning;

    @FXML
    private Label lblAdvWarning;

    
    /**
     * Sets up only bindings, listeners and the fixed option lists. Project-dependent values are
     * filled later by populateFields.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each label follows its control's disabled and visible state, so the label and its
        // control never disagree.
        lblMigrationMethod.disableProperty().bind(cboMigrationMethod.disableProperty());
        lblMigrateBusinessRules.disableProperty().bind(cboMigrateBusinessRules.disableProperty());
        lblMigrateSysIDs.disableProperty().bind(cboMigrateSysIDs.disableProperty());
        lblMigrateBusinessRules.visibleProperty().bind(cboMigrateBusinessRules.visibleProperty());
        lblMigrateSysIDs.visibleProperty().bind(cboMigrateSysIDs.visibleProperty());
        lblApplication.disableProperty().bind(cboApplication.disableProperty());
        lblScheduleEarliestDateTime.disableProperty().bind(pnlScheduleEarliestDateTime.disableProperty());
        // The listener is attached now, but it ignores events until savedSettings exists, so
        // setting the FXML default value does not trigger it.
        cboScheduleType.valueProperty().addListener(scheduleTypeListener);
        
        lblAdvWarning.visibleProperty().bind(pnlAdvanced.disableProperty());
        lblMigOptWarning.visibleProperty().bind(pnlMigrationOptions.disableProperty());
        lblValWarning.visibleProperty().bind(pnlValidation.disableProperty());
        //Disable the following panels from editing if an execution has already been loaded
        pnlAdvanced.disableProperty().bind(hasExecutionProperty);
        pnlAdvanced.disableProperty().bind(hasExecutionProperty);
        // Because these panels are bound, they cannot be enabled or disabled directly later.
        // JavaFX rejects a set on a bound property.
        pnlValidation.disableProperty().bind(hasExecutionProperty);
        pnlMigrationOptions.disableProperty().bind(hasExecutionProperty);
                
        //DISABLING AND INITING CONTROLS
        chkIncludeDebug.disableProperty().bind(Bindings.or(Bindings.equal(cboLoggingLevel.valueProperty(), "None"), Bindings.isNull(cboLoggingLevel.valueProperty())));
        // Clears the debug tick whenever the checkbox becomes disabled, so a level of "None" or no
        // level never leaves includeDebugLog true.
        chkIncludeDebug.disableProperty().addListener(new ChangeListener<Boolean>(){

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if(newValue)chkIncludeDebug.setSelected(false);
            }
            
        });
        
        
        // Set NULL works on the selected row, so it is enabled only while a row is selected.
        btnVarSetNull.disableProperty().bind(tblVariables.getSelectionModel().selectedItemProperty().isNull());
        
        cboMigrationReportLevel.setItems(FXCollections.observableList(AppSettings.getLogLevelNames()));
        cboBusinessHoursRestrictionAction.setItems(FXCollections.observableList(AppSettings.getMigrationActionNames()));
        cboActionFollowingConnectionError.setItems(FXCollections.observableList(AppSettings.getConnectErrorActionNames()));
        // The report level combo is enabled only while the report is ticked. readFieldValues still
        // reads its value either way.
        cboMigrationReportLevel.disableProperty().bind(Bindings.not(chkMigrationReport.selectedProperty()));
        lblMigrationReportLevel.disableProperty().bind(cboMigrationReportLevel.disableProperty());
        cboScheduleType.setItems(FXCollections.observableArrayList(AppSettings.SCHEDULE_TYPE_NAMES));
        cboSchedulePriority.setItems(FXCollections.observableArrayList(AppSettings.PRIORITY_NAMES));
        cboScheduleCoordinateType.setItems(FXCollections.observableArrayList(AppSettings.COORDINATION_TYPE_NAMES));
        // The parent execution combo can be chosen only while "depends on" is ticked.
        cboScheduleDependsOnExecution.disableProperty().bind(chkDependsOnExecution.selectedProperty().not());
        chkDependsOnExecution.selectedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> onDependsOnChanged(observable, (Boolean) oldValue, (Boolean) newValue));
    }    

    /**
     * Needs project to be set already, because the title uses the project name. open() replaces
     * this title afterwards.
     */
    public void setStage(Stage s){
        stage = s;
        this.stage.setTitle(String.format("Execution Options [%s]", this.project.getProjectInfo().getName()));
    }
    
    /**
     * Fills every control from savedSettings and the target server. It runs once after the
     * background task, so it relies on project, savedSettings and variables already being set. The
     * order matters: the method list and its listener go in before the method value, so that
     * setting the method fills the option combos before the saved options are applied.
     */
    private void populateFields(mapping.Project p, List<String> appScopeList, Execution existingExecution) throws Exception{
        hasExistingExecution = existingExecution != null;
        // Needs the variable model that loadInBackground created.
        initVariableTable();
        // Drives the panel-disabling bindings set up in initialize.
        hasExecutionProperty.setValue(existingExecution != null);
        this.existingExecution = existingExecution;
        //Get the list of available migration methods
        
        cboMigrationMethod.getItems().addAll(project.getTargetServer().getMigrationMethodLabels(false, false));
        // Added before the value is set further down, so that setValue fills the two option
        // combos.
        cboMigrationMethod.valueProperty().addListener(migrationMethodListener);
        // With one method or none there is nothing to choose.
        cboMigrationMethod.disableProperty().set(cboMigrationMethod.getItems().size() <= 1);
        //Populate combo boxes
        cboUpdateOption.getItems().addAll(AppSettings.getUpdateOptionNames(false, false));
        cboCreateOption.getItems().addAll(AppSettings.getCreateOptionNames(false, false));
        // Application scope and import set application lists are offered only for a ServiceNow
        // target. appScopeList is the list the background task fetched.
        if(project.getTargetServer().isServiceNow()){
            cboApplication.setItems(FXCollections.observableList(appScopeList));
            cboImportSetApplication.setItems(FXCollections.observableArrayList(ServiceNowMigrator.getImportSetApplications()));
        }else{//If the target does not use ServiceNow, disable these
            cboApplication.disableProperty().set(true);
            cboImportSetApplication.disableProperty().set(true);
            lblImportSetApplication.disableProperty().set(true);
            cboImportSetApplication.disableProperty().set(true);
        }
        //Server to server attachment migration needs both the target and the source server
        if(!MigrationServer.isDualQueryable(project.getTargetServer(), project.getSourceServer())){
            chkUseS2SAttachmentMigration.disableProperty().set(true);
        }else chkUseS2SAttachmentMigration.setSelected(savedSettings.isUseS2SAttachmentMigration());
        //Disable attachment size if not supported by the target
        if(!project.getTargetServer().supportsMaxAttachmentSize()){
            lblMaxAttachmentSize.disableProperty().set(true);
            txtMaxAttachmentSize.disableProperty().set(true);
        }else txtMaxAttachmentSize.setText(Integer.toString(savedSettings.getMaxAttachSizeMb()));
        //Set the combos
        cboMigrationMethod.setValue(savedSettings.getMigrateMethodLabel(project.getTargetServer().getServerType()));
        cboMigrateBusinessRules.setValue(savedSettings.getMigrateOptionLabel(project.getTargetServer().getServerType(), 0));
        cboMigrateSysIDs.setValue(savedSettings.getMigrateOptionLabel(project.getTargetServer().getServerType(), 1));
        //A saved option its list doesn't offer gives way to the project's default
        for(int i = 0; i < 2; i++){
            ComboBox<String> cbo = (i == 0) ? cboMigrateBusinessRules : cboMigrateSysIDs;
            if(!cbo.getItems().contains(cbo.getValue()))
                cbo.setValue(MigrationServer.getOptionLabel(project.getDefaultMigrationOption(MigrationServer.parseMethodLabel(cboMigrationMethod.getValue()), i, false, false)));
        }
        cboUpdateOption.setValue(savedSettings.getUpdateOptionLabel());
        cboCreateOption.setValue(savedSettings.getCreateOptionLabel());
        this.application = savedSettings.getApplicationScope();
        chkAllowImportSetGeneration.setSelected(savedSettings.isAllowImportSetWsCreation());
        cboImportSetApplication.setValue(savedSettings.getImportSetApplication());
        // A missing saved import set application falls back to "global".
        if(cboImportSetApplication.getValue() == null) cboImportSetApplication.setValue("global");
        // The saved scope is selected only if the target offered it. Otherwise the "{default}"
        // placeholder is shown.
        if(cboApplication.getItems() != null && cboApplication.getItems().contains(application)){
            cboApplication.setValue(application);
        }else cboApplication.setValue("{default}");
        cboBusinessHoursRestrictionAction.setValue(savedSettings.getMigrationActionLabel());
        txtRetryCount.setText(Integer.toString(savedSettings.getConnectErrorRetryCount()));
        cboActionFollowingConnectionError.setValue(savedSettings.getConnectErrorActionLabel());
        //Set the debug flag and the logging level
        chkIncludeDebug.setSelected(savedSettings.isExecutionLogIncDebug());
        // Items are set before the value, so the saved level's label has a list to match.
        cboLoggingLevel.setItems(FXCollections.observableList(Logger.getLevelNames()));
        cboLoggingLevel.setValue(Logger.getLevelLabel(savedSettings.getExecutionLogLevel()));
        String customLogFilePath = savedSettings.getExecutionLogFile();
        // A null or empty saved path is shown as "{default}", which writeSettings turns back into
        // null.
        if(customLogFilePath != null && !customLogFilePath.isEmpty()){
            txtLogFilePath.setText(savedSettings.getExecutionLogFile());
        }else txtLogFilePath.setText("{default}");
        
        chkMigrationReport.setSelected(savedSettings.isWriteMigrateReport());
        cboMigrationReportLevel.setValue(savedSettings.getMigrateReportLevelLabel());
        
        //Set the chunk size
        txtMigrationChunkSize.setText(Integer.toString(savedSettings.getMigrateChunkSize()));
        
        chkUseS2SAttachmentMigration.setSelected(savedSettings.isUseS2SAttachmentMigration());
        
        //Refresh the object cache
        chkReloadObjectCache.setSelected(savedSettings.isRefreshObjectCache());
        
        // The target field checks apply only when the project enables target field validation.
        // Otherwise they are unticked and disabled, so readFieldValues reads false.
        if(project.getProjectInfo().isTargetFieldValidationEnabled()){
            chkMissingTargetFieldWarning.setDisable(false);
            chkUnmappedTargetWarning.setDisable(false);
            chkMissingTargetFieldWarning.setSelected(savedSettings.isMissingTargetFieldCheck());
            chkUnmappedTargetWarning.setSelected(savedSettings.isUnmappedTargetFieldCheck());
        }else{
            chkMissingTargetFieldWarning.setDisable(true); //Disable flags if controls not enabled
            chkUnmappedTargetWarning.setDisable(true); //Disable flags if controls not enabled
            chkMissingTargetFieldWarning.setSelected(false);
            chkUnmappedTargetWarning.setSelected(false);
        }
        //Put a tick next to the checkbox if missing field mappings should be removed
        chkRemoveMissingTargetMappings.setSelected(savedSettings.isRemoveMissingTargetMappings());
        
        //SCHEDULE TAB
        cboScheduleType.setValue(AppSettings.getScheduleTypeLabel(savedSettings.getScheduleType()));
        //Even if scheduled is run_asap, populate the schedule dates - they will be used if changed by the user to run specific time
        if(isDateTimePast(savedSettings.getSchEarliestDate(), savedSettings.getSchEarliestTime(), project.getTargetServer().getTimeZone()))cboScheduleEarliestDate.setValue(null);
        else cboScheduleEarliestDate.setValue(savedSettings.getSchEarliestDate());
        // Saved dates that have already passed in the target server's time zone are cleared
        // instead of being offered. For example, a saved latest date of yesterday leaves the
        // latest date empty.
        if(isDateTimePast(savedSettings.getSchLatestDate(), savedSettings.getSchLatestTime(), project.getTargetServer().getTimeZone()))cboScheduleLatestDate.setValue(null);
        else cboScheduleLatestDate.setValue(savedSettings.getSchLatestDate());
        
        // Setting the schedule type above has already run onScheduleTypeChanged, so both dates
        // here are either the saved value or null. This line copies the saved earliest time only
        // when one of them was cleared.
        if(!Objects.equals(cboScheduleEarliestDate.getValue(), savedSettings.getSchEarliestDate()) || !Objects.equals(cboScheduleLatestDate.getValue(), savedSettings.getSchLatestDate()))
            txtScheduleEarliestTime.setTime(savedSettings.getSchEarliestTime());
        
        txtScheduleLatestTime.setTime(savedSettings.getSchLatestTime());
        cboSchedulePriority.setValue(AppSettings.getPriorityLabel(savedSettings.getPriority()));
        // Lists the executions that can be chosen as a parent, excluding those under this
        // project's name.
        cboScheduleDependsOnExecution.setItems(ExecutionManager.getInstance().listExcluding(project.getProjectInfo().getName()));
        // An empty saved parent name means there is no dependency.
        chkDependsOnExecution.setSelected(!savedSettings.getSchDepProject().isEmpty());
        if(chkDependsOnExecution.isSelected()){
            // Finds the saved parent execution by name.
            cboScheduleDependsOnExecution.setValue(ExecutionManager.getInstance().findUnique(savedSettings.getSchDepProject(), true));
            //Just in case it was previously deleted
            if(cboScheduleDependsOnExecution.getValue() == null)cboScheduleDependsOnExecution.getEditor().setText(savedSettings.getSchDepProject());
        }
        cboScheduleCoordinateType.setValue(AppSettings.getCoordinationTypeLabel(savedSettings.getCoordinationType()));
        // Shows the target server's zone, which is the zone the date checks in validateSettings
        // and isDateTimePast use.
        lblScheduleEarliestTimeZone.setText(project.getTargetServer().getTimeZone().getID());
        lblScheduleLatestTimeZone.setText(project.getTargetServer().getTimeZone().getID());
    }
    
    /**
     * Opens a save dialog for choosing the execution log file and writes the chosen absolute path
     * into the text field. Cancelling the chooser leaves the text unchanged.
     */
    @FXML
    private void handleBrowseButtonClick(ActionEvent event) {
        FileChooser fc = new FileChooser();
        fc.setTitle("Select Execution Log File");
        fc.getExtensionFilters().add(new ExtensionFilter("Log Files", "*.log"));
        fc.getExtensionFilters().add(new ExtensionFilter("All Files", "*.*"));
        //Select folder to start in - if the path currently entered is invalid, create the folder specified
        if(txtLogFilePath.getText().isEmpty()){
            File initialFolder = new File(project.getLogFile());
            if(initialFolder.isDirectory())fc.setInitialDirectory(initialFolder);
            else{
                //Folder does not exist - try to create it (may throw)
                try{
                    initialFolder.mkdir();
                    fc.setInitialDirectory(initialFolder);
                }catch(Exception e1){}
            }
        }else{
            File initialFile = new File(txtLogFilePath.getText());
            File initialDirectory = initialFile.getParentFile();
            // Starts from an entered path only when its parent folder exists, and then also
            // prefills the file name. For example, "{default}" has no parent, so the chooser opens
            // with its own default.
            if(initialDirectory != null && initialDirectory.isDirectory()){
                fc.setInitialDirectory(initialDirectory);
                fc.setInitialFileName(initialFile.getName());    
            }
        }
        // The chooser is owned by this dialog's owner, which is the parent stage given to open().
        File f = fc.showSaveDialog(this.stage.getOwner());
        if(f != null)txtLogFilePath.textProperty().set(f.getAbsolutePath());
        
    }

    /**
     * Saves the current controls into the project state and then to file without closing the
     * dialog. An invalid setting stops it after its error is shown.
     */
    @FXML
    private void handleSaveSettingsAction(ActionEvent event) {        
        try{
            readFieldValues();
            if(!validateSettings()) return;
            writeSettings(project.getState(), true);
            Dialogs.showInformation("Settings Saved", "The execution settings have been saved to file.");
        }catch(Exception ex){
            Dialogs.showException(project, "Failed to Save Execution Settings To File", ex);
        }
    }
    
    /**
     * Changing cancelledProperty cancels the background task if it is still running. dialogResult
     * stays 0.
     */
    @FXML
    private void handleCancelButtonClick(ActionEvent event) {
        cancelledProperty.setValue(true);
        stage.close();
    }

    /**
     * Restores the log tab to the default path placeholder, no debug, and INFO level.
     */
    @FXML
    private void handleSetLogDefaultsButtonClick(ActionEvent event) {
        txtLogFilePath.setText("{default}");
        chkIncludeDebug.setSelected(false);
        cboLoggingLevel.setValue(Logger.getLevelLabel(diagnostics.Logger.LogLevel.INFO));
    }
        
    //Check if the options selected contain an error
    private boolean validateSettings(){
                
         // Shows an error for the first invalid setting found and returns false. Otherwise it
         // returns true. It reads the fields that readFieldValues filled just before, apart from
         // the depends-on and import set controls, which it reads directly. Variables are checked
         // first, then the schedule, migration options, logging, sizes and the import set
         // application. Date comparisons use the target server's time zone, or UTC if it cannot be
         // read.
         final TimeZone tz;
         //Get the timezone so we can perform date comparisons
         TimeZone tzLocal = TimeZone.getTimeZone("UTC");
         try{
             tz = project.getTargetServer().getTimeZone();
             tzLocal = tz;
         }catch(Exception ex){}
         
         // "Now" in the target zone, so that a time typed in the dialog means the same zone shown
         // beside it.
         final LocalDateTime now = LocalDateTime.now(tzLocal.toZoneId());
        //Validate all the controls
        //Commit any changes in the variables
        for(VariableProperty v : variables.getEntries()){
            try{
                // Committing parses the variable's entered value. The first one that fails is
                // selected on the variables tab so it can be corrected.
                v.commit();
            }catch(Exception ex){
                Dialogs.showException(project, "Invalid Variable Value", ex);
                //Switch to the variable tab
                thExecutionSettings.getSelectionModel().select(tabVariableValues);
                //Set the focus to the invalid variable
                tblVariables.requestFocus();
                tblVariables.getSelectionModel().select(v);
                return false;
            }
        }
        if(this.scheduleType == null){
            Dialogs.showError("Invalid Execution Settings", "'Schedule Type' option is invalid or empty");
            return false;
        }
        // A specific-time schedule must have a time. Its date may be empty.
        if(this.scheduleType == mapping.AppSettings.ScheduleType.SPECIFICTIME){
            if(this.earliestTime == null){
                 Dialogs.showError("Invalid Execution Settings", "'Schedule Earliest Time' is invalid or empty");
                 return false;
            }
            if(this.earliestDate != null && earliestDate.atTime(earliestTime).isBefore(now)){
                Dialogs.showError("Invalid Execution Settings", "'Schedule Earliest Date/Time' is earlier than the current Date/Time");
                return false;
            }
        }
        
        // A latest date without a time cannot be compared, so both parts are required together, or
        // neither.
        if(this.latestDate != null && this.latestTime == null){
            Dialogs.showError("Invalid Execution Settings", "'Schedule Latest Date/Time' If the Date element has a value, the time element must also have a valid value, or both must be empty");
            return false;
        }
        if(this.latestDate != null){
            if(this.latestDate.atTime(latestTime).isBefore(now)){
                Dialogs.showError("Invalid Execution Settings", "'Schedule Latest Date/Time' is earlier than the current Date/Time");
                return false;
            }
            //Check that the latest date is after the earliest
            if(this.scheduleType == mapping.AppSettings.ScheduleType.SPECIFICTIME){
                //Get the earliest date - if none specified, today (or tomorrow if the time has already passed today)
                LocalDate scheduledDate;
                // For example, with an earliest time of 08:00, no earliest date, and now at 10:00,
                // the earliest run becomes tomorrow at 08:00. A latest time of today at 18:00 then
                // fails the check below.
                if(this.earliestDate == null){
                    scheduledDate = now.toLocalDate();
                    if(now.toLocalDate().atTime(this.earliestTime).isBefore(now))
                        scheduledDate = scheduledDate.plusDays(1); //Today is past the time so advance to next day.
                }else scheduledDate = this.earliestDate;
                //Check the latest date and time is not before the earliest date and time
                if(this.latestDate.atTime(this.latestTime).isBefore(scheduledDate.atTime(this.earliestTime))){
                    Dialogs.showError("Invalid Execution Settings", "'Schedule Latest Date/Time' must be later than 'Schedule Earliest Date/Time'");
                    return false;
                }
            }
        }
        
        //Schedule Priority   
        if(this.schedulePriority == null){
            Dialogs.showError("Invalid Execution Settings", "'Schedule Priority' is invalid or empty");
            return false;
        }
        
        // A parent execution is needed only when "depends on" is ticked, and it must report itself
        // active.
        if(chkDependsOnExecution.isSelected()){
            if(cboScheduleDependsOnExecution.getValue() == null){
                Dialogs.showError("Invalid Execution Settings", "'Schedule Depends on Previous Execution' is empty");
                return false;
            }else if(!cboScheduleDependsOnExecution.getValue().isActive()){
                Dialogs.showError("Invalid Execution Settings", String.format("'Schedule Depends on Previous Execution' option is invalid. The selected Execution has a status of %s. The Execution must be either 'Scheduled', 'Executing' or 'Completed' to be a valid parent", cboScheduleDependsOnExecution.getValue().getStatus()));
                return false;
            }
        }
        if(this.coordinateType == null){
            Dialogs.showError("Invalid Execution Settings", "'Schedule Coordinate Option' is invalid or empty");
            return false;
        }
        
        if(this.updateOption == null){
            Dialogs.showError("Invalid Execution Settings", "'Entry Exists' option is invalid or empty");
            return false;
        }
        if(this.createOption == null){
            Dialogs.showError("Invalid Execution Settings", "'No Entry Exists' option is invalid or empty");
            return false;
        }
        if(this.businessHoursAction == null){
            Dialogs.showError("Invalid Execution Settings", "'Business Hours Restriction Action' option is invalid or empty");
            return false;
        }
        //Connect Error Retry Count
        if(this.retryCount < 0){
            Dialogs.showError("Invalid Execution Settings", "'Connect Error Retry Count' option is invalid");
            return false;
        }
        if(this.connectionErrorAction == null){
            Dialogs.showError("Invalid Execution Settings", "'Connect Error Action' option is invalid or empty");
            return false;
        }
        try{
            if(this.migrationMethod == null || !project.getTargetServer().isMigrationMethodSupported(migrationMethod)){
                Dialogs.showError("Invalid Execution Settings", "'Migration Method' option is invalid or empty");
                return false;
            }
        }catch(Exception ex){
            Dialogs.showError("Invalid Execution Settings", "Unable to validate 'Migration Method' option");
            return false;
        }
        try{
            for(int i = 0; i < this.migrationOptions.length; ++i){
                // Each option must be set and allowed for the chosen method. Its index picks the
                // name shown in the error.
                if(this.migrationOptions[i] == null || !project.isMigrationOptionAllowed(this.migrationMethod, i, this.migrationOptions[i], false, false)){
                    Dialogs.showError("Invalid Execution Settings", String.format("'%s' option is invalid or empty", i == 0 ? "Run Business Rules" : (i == 1 ? "Migrate Sys ID" : "#UNDEFINED")));
                    return false;
                }
            }
        }catch(Exception ex){
            Dialogs.showError("Invalid Execution Settings", "Unable to validate migration option");
            return false;
        }
        //Log file path and settings
        
        if(this.logLevel == null){
            Dialogs.showError("Invalid Execution Settings", "'Log Level' selection is invalid or empty");
            return false;
        }
        // A null path is always rejected. An empty path is accepted only when the log level is
        // NONE, and "{default}" passes as a non-empty path.
        if(this.logFilePath == null || (this.logFilePath.isEmpty() && this.logLevel != diagnostics.Logger.LogLevel.NONE)){
            Dialogs.showError("Invalid Execution Settings", "'Log File Path' is empty");
            return false;
        }           
        if(this.migrationReport && this.migrationReportLevel == null){
            Dialogs.showError("Invalid Execution Settings", "'Migration Report Level' is invalid or empty");
            return false;
        }
        if(this.migrationChunkSize <= 0){
            Dialogs.showError("Invalid Execution Settings", "'Migration Chunk Size' must be an integer greater than 0");
            return false;
        }
        // The attachment size is checked only when the target supports it, which is when the field
        // is enabled.
        if(!this.txtMaxAttachmentSize.isDisabled() && this.maxAttachmentSize <= 0){
            Dialogs.showError("Invalid Execution Settings", "'Maximum Attachment Size' must be an integer greater than 0");
            return false;
        }
        //Check the import set application is supplied and valid
        try{
            // Targets other than ServiceNow have no import set application, so validation ends
            // here.
            if(!project.getTargetServer().isServiceNow())return true;
            if(cboImportSetApplication.getValue() == null){
                Dialogs.showError("Invalid Execution Settings", "'Import Set Application' is not selected");
                return false;
            }
            try{
                ServiceNowMigrator.validateImportSetApplication((String)cboImportSetApplication.getValue());
                return true;
            }catch(Exception ex){
                Dialogs.showError("Invalid Execution Settings", String.format("Advanced Settings: Import Set Application is Invalid\n%s", (String)cboImportSetApplication.getValue()));
                return false;
            }
        }catch(Exception e1){}        
        return true;
    }
    
    /**
     * Asks whether to overwrite only when the log path names an existing file. Answer 0 appends
     * and answer 1 overwrites. Any other answer leaves overwriteLogFile as it was. The result is
     * stored in savedSettings for the execution to use.
     */
    private void confirmOverwrite(){
        File f = new File(this.logFilePath);
        if(f.isFile()){
            switch(Dialogs.askYesNoCancel("Confirm Execution Settings", "The log file already exists. Would you like to overwrite it?\n(Select 'No' below to append to the existing log)")){
                case 0: this.overwriteLogFile = false; 
                    break;
                case 1: this.overwriteLogFile = true;
                    break;
            }
        }else this.overwriteLogFile = false;
        savedSettings.setLogOverwriteOption(this.overwriteLogFile); //The execution opens its log as chosen
    }
        
    /**
     * Sets up the variable table so that the value column is edited in cells that commit when
     * focus leaves, and the identifier and type columns show each variable's properties. Rows come
     * from the variables model that loadInBackground built.
     */
    private void initVariableTable(){
        Callback<TableColumn<VariableProperty,String>,TableCell<VariableProperty, String>> cellFactory = 
            new Callback<TableColumn<VariableProperty,String>, TableCell<VariableProperty,String>>(){
                @Override
                public TableCell call( TableColumn p ) {
                    return new EditingCellCommitOnLoseFocus<VariableProperty, TextField>(tblVariables, new TextField());
                }
            };
        
        // A committed edit is written to the VariableProperty in the edited row, which
        // hasUnsavedChanges and validateSettings later read.
        colValue.setOnEditCommit(
            new EventHandler<CellEditEvent<VariableProperty, String>>(){
                @Override
                public void handle(CellEditEvent<VariableProperty, String> t) {
                    ((VariableProperty) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                        ).setValue(t.getNewValue());
                }
            }
        );
        colValue.setCellFactory(cellFactory);
        colIdentifier.setCellValueFactory(new Callback<CellDataFeatures<VariableProperty, String>, ObservableValue<String>>(){
            @Override
            public ObservableValue<String> call(CellDataFeatures<VariableProperty, String> t) {
                return t.getValue().identifierProperty();
            }
        });
        colType.setCellValueFactory(new Callback<CellDataFeatures<VariableProperty, String>, ObservableValue<String>>(){
            @Override
            public ObservableValue<String> call(CellDataFeatures<VariableProperty, String> t) {
                // The type property is shown as its string form.
                return (ObservableValue<String>) t.getValue().typeProperty().asString();
            }
        });
        colValue.setCellValueFactory(new Callback<CellDataFeatures<VariableProperty, String>, ObservableValue<String>>(){
            @Override
            public ObservableValue<String> call(CellDataFeatures<VariableProperty, String> t) {
                return t.getValue().getValueProperty();
            }
        });
        tblVariables.setItems(variables.getEntries());
        DialogHelper.fitColumnWidths(tblVariables, 0.4d, 120, 0.6);
    }
    
    //Copies the selected values into the settings, saving them to file if requested
    private void writeSettings(AppSettings settings, boolean writeToFile) throws Exception{
        settings.setCreateOption(this.createOption, true);
        settings.setMigrationAction(this.businessHoursAction);
        settings.setConnectErrorAction(connectionErrorAction);
        settings.setConnectErrorRetryCount(retryCount);
        settings.setMissingTargetFieldCheck(this.missingTargetFieldWarning);
        settings.setRemoveMissingTargetMappings(removeMissingTargetMappings);
        settings.setUnmappedTargetFieldCheck(this.unmappedTargetWarning);
        settings.setUpdateOption(this.updateOption, true);
        settings.setMigrateMethod(this.project.getTargetServer(), this.migrationMethod, false);
        // Option index 0 is business rules and index 1 is sys IDs. The values are parsed again
        // from the combos rather than taken from migrationOptions.
        settings.setMigrateOption(project, 0, MigrationServer.parseOptionValue((String)cboMigrateBusinessRules.getValue(), false), false); 
        settings.setMigrateOption(project, 1, MigrationServer.parseOptionValue((String)cboMigrateSysIDs.getValue(), false), false);
        settings.setApplicationScope(this.application);
        settings.setImportSetApplication((String)cboImportSetApplication.getValue());
        settings.setAllowImportSetWsCreation(chkAllowImportSetGeneration.isSelected());
        settings.setMigrateChunkSize(this.migrationChunkSize);
        settings.setUseS2SAttachmentMigration(this.chkUseS2SAttachmentMigration.isSelected());
        settings.setMaxAttachSizeMb(this.maxAttachmentSize);
        settings.setRefreshObjectCache(reloadObjectCache);
        settings.setExecutionLogLevel(logLevel);
        settings.setExecutionLogIncDebug(includeDebugLog);
        settings.setWriteMigrateReport(migrationReport);
        settings.setMigrateReportLevel(migrationReportLevel);
        //Default log file specified - pass null to use the default
        if(logFilePath.equals("{default}")){
            settings.setExecutionLogFile((String)null); 
        }else settings.setExecutionLogFile(logFilePath);
        settings.setScheduleType(this.scheduleType);
        settings.setSchEarliestDate(this.earliestDate);
        settings.setSchEarliestTime(this.earliestTime);
        settings.setSchLatestDate(this.latestDate);
        settings.setSchLatestTime(this.latestTime);
        settings.setPriority(this.schedulePriority);
        settings.setSchDepProject(dependsOnExecutionName);
        settings.setCoordinationType(this.coordinateType);
        // Cleared first, so that variables no longer in the list do not stay in the settings.
        settings.clearVariables();
        for(VariableProperty v : this.variables.getEntries()){
            settings.setVariable(v.identifierProperty().get(), v.getValue());
        }
        if(writeToFile){
            try{
                // Saves project.getState(), which is the same object as savedSettings.
                project.saveState();
            }catch(Exception ex){
                throw ex;
            }
        }
    }
    
    
    /**
     * Copies every control into its field, turning combo labels into enum values with the parse
     * methods. validateSettings checks the results for null. It must run after any
     * hasUnsavedChanges call that should see the old values.
     */
    private void readFieldValues(){
        this.logFilePath = txtLogFilePath.getText();
        this.logLevel = Logger.parseLevel((String)cboLoggingLevel.getValue());
        this.includeDebugLog = chkIncludeDebug.isSelected();
        this.migrationReport = chkMigrationReport.isSelected();
        this.migrationReportLevel = AppSettings.parseReportLevel((String)cboMigrationReportLevel.getValue());
        this.updateOption = AppSettings.parseUpdateOption((String)cboUpdateOption.getValue(), false);
        this.createOption = AppSettings.parseCreateOption((String)cboCreateOption.getValue(), false);
        this.businessHoursAction = AppSettings.parseMigrationAction((String)cboBusinessHoursRestrictionAction.getValue());
        connectionErrorAction = AppSettings.parseConnectErrorAction((String)cboActionFollowingConnectionError.getValue());
        // Text that does not parse falls back to 20 retries, and the chunk size falls back to 0 so
        // that it fails the "greater than 0" check.
        retryCount = AppSettings.parseIntOrDefault(txtRetryCount.getText(), 20);
        missingTargetFieldWarning = chkMissingTargetFieldWarning.isSelected();
        removeMissingTargetMappings = chkRemoveMissingTargetMappings.isSelected();
        unmappedTargetWarning = chkUnmappedTargetWarning.isSelected();
        this.migrationMethod = MigrationServer.parseMigrationMethod((String)cboMigrationMethod.getValue(), false);
        this.migrationOptions[0] = MigrationServer.parseOptionValue((String)cboMigrateBusinessRules.getValue(), false);
        this.migrationOptions[1] = MigrationServer.parseOptionValue((String)cboMigrateSysIDs.getValue(), false);
        migrationChunkSize = AppSettings.parseIntOrDefault(txtMigrationChunkSize.getText(), 0);
        // A disabled attachment field is not read, so maxAttachmentSize keeps its previous value,
        // 10 by default.
        if(!txtMaxAttachmentSize.isDisable()){
            maxAttachmentSize = AppSettings.parseIntOrDefault(txtMaxAttachmentSize.getText(), 0);
        }
        reloadObjectCache = chkReloadObjectCache.isSelected();
        // A null scope selection keeps the previous application value.
        if(cboApplication.getValue() != null) this.application = (String)cboApplication.getValue();
        scheduleType = AppSettings.parseScheduleType((String)cboScheduleType.getValue());
        earliestDate = cboScheduleEarliestDate.getValue();
        earliestTime = txtScheduleEarliestTime.getTime();
        latestDate = cboScheduleLatestDate.getValue();
        latestTime = txtScheduleLatestTime.getTime();
        schedulePriority = AppSettings.parsePriority((String)cboSchedulePriority.getValue());
        // The parent name is the selected execution's name if there is one. Otherwise it is the
        // saved name, which covers a saved parent that no longer exists. When unticked, it is ""
        // for no dependency.
        if(chkDependsOnExecution.isSelected()){
            //Prefer the selected execution object, otherwise keep the saved name
            if(cboScheduleDependsOnExecution.getValue() != null){
                dependsOnExecutionName = cboScheduleDependsOnExecution.getValue().getName();
            }else dependsOnExecutionName = savedSettings.getSchDepProject();
        }else dependsOnExecutionName = "";

        coordinateType = AppSettings.parseCoordinationType((String)cboScheduleCoordinateType.getValue());
    }
    
    //Returns true if any value differs from those last read from the controls
    private boolean hasUnsavedChanges(){
        boolean isChanged = false;
        isChanged |= !Objects.equals(logFilePath, txtLogFilePath.getText());
        isChanged |= !Objects.equals(logLevel, Logger.parseLevel((String)cboLoggingLevel.getValue()));
        isChanged |= !Objects.equals(includeDebugLog, chkIncludeDebug.isSelected());
        isChanged |= !Objects.equals(migrationReport, chkMigrationReport.isSelected());
        isChanged |= !Objects.equals(migrationReportLevel, AppSettings.parseReportLevel((String)cboMigrationReportLevel.getValue()));
        isChanged |= !Objects.equals(updateOption, AppSettings.parseUpdateOption((String)cboUpdateOption.getValue(), false));
        isChanged |= !Objects.equals(createOption, AppSettings.parseCreateOption((String)cboCreateOption.getValue(), false));
        isChanged |= !Objects.equals(businessHoursAction, AppSettings.parseMigrationAction((String)cboBusinessHoursRestrictionAction.getValue()));
        isChanged |= !Objects.equals(connectionErrorAction, AppSettings.parseConnectErrorAction((String)cboActionFollowingConnectionError.getValue()));
        // The same fallback values readFieldValues uses are applied here, so unparseable text
        // compares the same on both sides.
        isChanged |= !Objects.equals(retryCount, AppSettings.parseIntOrDefault(txtRetryCount.getText(), 20));
        isChanged |= !Objects.equals(missingTargetFieldWarning, chkMissingTargetFieldWarning.isSelected());
        isChanged |= !Objects.equals(removeMissingTargetMappings, chkRemoveMissingTargetMappings.isSelected());
        isChanged |= !Objects.equals(unmappedTargetWarning, chkUnmappedTargetWarning.isSelected());
        isChanged |= !Objects.equals(migrationMethod, MigrationServer.parseMigrationMethod((String)cboMigrationMethod.getValue(), false));
        isChanged |= !Objects.equals(migrationOptions[0], MigrationServer.parseOptionValue((String)cboMigrateBusinessRules.getValue(), false));
        isChanged |= !Objects.equals(migrationOptions[1], MigrationServer.parseOptionValue((String)cboMigrateSysIDs.getValue(), false));
        isChanged |= !Objects.equals(migrationChunkSize, AppSettings.parseIntOrDefault(txtMigrationChunkSize.getText(), 0));
        if(!txtMaxAttachmentSize.isDisable()){
            isChanged |= !Objects.equals(maxAttachmentSize, AppSettings.parseIntOrDefault(txtMaxAttachmentSize.getText(), 0));
        }
        isChanged |= !Objects.equals(reloadObjectCache, chkReloadObjectCache.isSelected());
        isChanged |= !Objects.equals(savedSettings.isUseS2SAttachmentMigration(), chkUseS2SAttachmentMigration.isSelected());
        isChanged |= !Objects.equals(savedSettings.isAllowImportSetWsCreation(), chkAllowImportSetGeneration.isSelected());
        isChanged |= !Objects.equals(savedSettings.getImportSetApplication(), cboImportSetApplication.getValue());
        if(cboApplication.getValue() != null){
            isChanged |= !Objects.equals(application, cboApplication.getValue());
        }
        isChanged |= !Objects.equals(scheduleType, AppSettings.parseScheduleType((String)cboScheduleType.getValue()));
        isChanged |= !Objects.equals(earliestDate, cboScheduleEarliestDate.getValue());
        isChanged |= !Objects.equals(earliestTime, txtScheduleEarliestTime.getTime());
        isChanged |= !Objects.equals(latestDate, cboScheduleLatestDate.getValue());
        isChanged |= !Objects.equals(latestTime, txtScheduleLatestTime.getTime());
        isChanged |= !Objects.equals(schedulePriority, AppSettings.parsePriority((String)cboSchedulePriority.getValue()));
        // An empty parent combo compares as "", the same as the unticked case in readFieldValues.
        isChanged |= !Objects.equals(dependsOnExecutionName, cboScheduleDependsOnExecution.getValue() != null ? (cboScheduleDependsOnExecution.getValue().getName() ) : "");
        isChanged |= !Objects.equals(coordinateType, AppSettings.parseCoordinationType((String)cboScheduleCoordinateType.getValue()));

       for(VariableProperty v : tblVariables.getItems()){
           isChanged |= v.isChanged();
       }
        return isChanged;
    }

    /**
     * Stores the "{NULL}" marker as the selected variable's value. The button is enabled only with
     * a selection.
     */
    @FXML
    private void handleSetVariableNULL(ActionEvent event) {
        ((VariableProperty)tblVariables.getSelectionModel().getSelectedItem()).setValue("{NULL}");
    }

    /**
     * Schedules the execution. Once validation and confirmation pass, it sets dialogResult to 2,
     * stores changed settings in the project state (on file if allowed), refreshes any existing
     * execution and closes. Returning early at any prompt leaves the dialog open.
     */
    @FXML
    private void handleScheduleExecutionButtonClick(ActionEvent event) {
        // Taken before readFieldValues replaces the baseline that the comparison depends on.
        boolean changedSettings = hasUnsavedChanges(); //If changes then prompt to save them to file
        //Should settings be written to file at the end of this method
        boolean saveSettings = true;
        try{
            readFieldValues();
            // Overriding the business hours restriction needs an extra confirmation. A result of
            // -1 abandons scheduling.
            if(businessHoursAction == AppSettings.MigrationAction.OVERRIDE){
                if(Dialogs.askOkCancel("Confirm Override of Business Hours Restriction", String.format("You have disabled Business Hours Restrictions for this Execution. %nPlease confirm you would like to continue"))==-1)
                    return;
            }
            if(!validateSettings())return;
            //If the execution already exists and the user has unsaved changes, prompt so the next execution uses these settings
            if(hasExistingExecution && changedSettings){
                // saveSettings becomes true only when the answer is 1 (yes). For a new execution
                // it stays true, so changes always go to file.
                saveSettings = (((Dialogs.askYesNo("Save Changes to Execution Settings To File", "Do you want to save the changes made to the execution settings to file?\nThey will be used as defaults next time the project is loaded for execution") == 1) ? 1 : 0) == 1);
            }
            //Confirm whether an existing log file should be overwritten
            confirmOverwrite();
            
            String message;
            // The confirmation message lists each setting that can pause the execution for user
            // input. For example, a PROMPT connection error action adds the connection error line.
            if(connectionErrorAction == AppSettings.ConnectErrorAction.PROMPT
                    || (businessHoursAction == AppSettings.MigrationAction.PROMPT && project.getProjectInfo().isBusinessHoursRestrictionEnabled())
                    || project.getProjectInfo().isDeleteConfirmationEnabled()){
                message = String.format("Please CAREFULLY check the Execution Options selected above and continue only if you would like to schedule the project for execution.\n\nNOTE: The Execution settings state that the execution may pause for user input under the following circumstances:\n\n%s%s%s\nExecution of this project will be paused and any other scheduled project executions will not be started until a user response has been obtained.\n\nWhen executed, the project will migrate data to the target server."
                        , connectionErrorAction == AppSettings.ConnectErrorAction.PROMPT
                            ?"   - After an unresolved target or source server connection error \n"
                            :""
                        , businessHoursAction == AppSettings.MigrationAction.PROMPT && project.getProjectInfo().isBusinessHoursRestrictionEnabled()
                            ?"   - If a disallowed migration during business hours is detected\n"
                            :""
                        , project.getProjectInfo().isDeleteConfirmationEnabled() ?"   - To Confirm Record Deletions\n":""
                );
            }else message = "Please CAREFULLY check the Execution Options selected above and continue only if you would like to schedule the project for execution.\n\nWhen executed, the project will will migrate data to the target server.";
            //CONFIRM EXECUTION - GRAPHIC AND TEXT INFORMATION ON DIALOG
            AppSettings settings = new AppSettings();
            //Load the values above into a non-persisted setting for the confirmation dialog
            try{
                // A throwaway AppSettings carries the chosen values to the confirmation dialog
                // without touching the project state.
                writeSettings(settings, false);
            }catch(Exception e1){}
            
            if(!ExecutionConfirmationDialog.confirm(stage, "Confirm Execution", project, settings, message)){
                return;
            }
                
            // Set only after confirmation, so backing out of any earlier prompt keeps the result
            // at 0.
            this.dialogResult = 2;
            try{
                // Without changes, nothing is written. saveSettings only decides whether the
                // project state also goes to file.
                if(changedSettings)writeSettings(project.getState(), saveSettings);
                if(existingExecution != null)existingExecution.refresh();
            }catch(Exception ex){
                Dialogs.showException(project, "Failed to save Execution Settings", ex);
            }
            this.stage.close();
            
        }catch(Exception e1){
            Dialogs.showException(project, "Failed to Schedule the Execution", e1);
        }
    }
    /**
     * Returns true when the date, and for today also the time, is already past in the given zone,
     * or in the system zone when tz is null. A null date, or today's date with a null time, counts
     * as not past. For example, today at 09:00 with the time now 10:00 gives true, and tomorrow at
     * 09:00 gives false.
     */
    private static boolean isDateTimePast(LocalDate date, LocalTime time, final TimeZone tz){
        
        LocalDate dateNow = tz == null ? LocalDate.now(): LocalDate.now(tz.toZoneId());
        
        if(date == null)return false; //No value so not set
        if(date.isBefore(dateNow)) return true; //Date too early for execution
        if(date.equals(dateNow)){
            if(time == null)return false; //Date today and no time so not set
            LocalTime timeNow = tz == null ? LocalTime.now() : LocalTime.now(tz.toZoneId());
            if(time.isBefore(timeNow))return true; //Time is in the past
        }
        return false;
    }

    /**
     * Loads the execution without scheduling it. It follows the same read, validate, save prompt
     * and overwrite steps as scheduling, but shows no confirmation dialog, then sets dialogResult
     * to 1 and closes. Changed settings are written into savedSettings, which is the project's
     * state object.
     */
    @FXML
    private void handleLoadExecutionButtonClick(ActionEvent event) {
        // Must be taken before readFieldValues replaces the baseline.
        boolean changedSettings = hasUnsavedChanges();
        //Should settings be written to file at the end of this method
        boolean saveSettings = true;
        try{
            readFieldValues();
            if(!validateSettings())return;
            //If the execution already exists and the user has unsaved changes, prompt so the next execution uses these settings
            if(hasExistingExecution && changedSettings){
                saveSettings = (((Dialogs.askYesNo("Save Changes to Execution Settings To File", "Do you want to save the changes made to the execution settings to file?\nThey will be used as defaults next time the project is loaded for execution") == 1) ? 1 : 0) == 1);
            }
            //Confirm whether an existing log file should be overwritten
            confirmOverwrite();
            this.dialogResult = 1;
            try{
                if(changedSettings)writeSettings(this.savedSettings, saveSettings);
                if(existingExecution != null)existingExecution.refresh();
            }catch(Exception ex){
                Dialogs.showException(project, "Failed to save Execution Settings", ex);
            }
            //Close the dialog
            this.stage.close();
            
        }catch(Exception e1){
            Dialogs.showException(project, "Failed to Load the Execution", e1);
        }
    }
    
    
    
    /**
     * Builds and shows the dialog, blocks until it closes, and returns dialogResult.
     * loadInBackground must come before setStage, because setStage reads the project it sets. The
     * button labels and states depend on the existing execution, if any. Any exception while
     * opening is shown, and 0 is returned.
     */
    public static int open(Stage parentStage, mapping.Project project, Execution existingExecution) throws Exception{
        
        try {
            FXMLLoader loader = new FXMLLoader(ExecutionOptionsController.class.getResource("ExecutionOptions.fxml"));
            Stage newStage = new Stage();
            Parent root = loader.load();
            ExecutionOptionsController execOptionsController = (ExecutionOptionsController) loader.getController();
            //Attach and collate information
            
            execOptionsController.loadInBackground(project, existingExecution);            
                                    
            execOptionsController.setStage(newStage);
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.setTitle(String.format("Execution - %s", project.getProjectInfo().getName()));
            newStage.initModality(Modality.APPLICATION_MODAL);
            newStage.initOwner(parentStage);
            
            //existingExecution can be null if this is a new execution
            if(existingExecution == null){
                execOptionsController.btnLoadExecution.setText("Load Execution");
                execOptionsController.btnScheduleExecution.setText("Schedule Execution");
            }else{
                // A pending execution can be unscheduled or rescheduled, and a scheduled one only
                // rescheduled. A finished one can be scheduled again. Any other state disables
                // both buttons.
                if(existingExecution.isPending()){
                    execOptionsController.btnLoadExecution.setText("Un-Schedule Execution");
                    execOptionsController.btnScheduleExecution.setText("Re-Schedule Execution");
                } else if(existingExecution.isScheduled()){
                    //Disable load button but allow rescheduling
                    execOptionsController.btnLoadExecution.setDisable(true);
                    execOptionsController.btnScheduleExecution.setText("Re-Schedule Execution");
                }else if(existingExecution.isFinished()){
                    //Disable load function but allow scheduling
                    execOptionsController.btnLoadExecution.setDisable(true);
                    execOptionsController.btnScheduleExecution.setText("Schedule Execution");
                }else{
                    //Disable load and schedule
                    execOptionsController.btnLoadExecution.setDisable(true);
                    execOptionsController.btnScheduleExecution.setDisable(true);
                }
            }
            
            // The dialog always opens on the schedule tab.
            execOptionsController.thExecutionSettings.getSelectionModel().select(execOptionsController.tabSchedule);
            // Blocks until the dialog closes. The background task's callbacks meanwhile populate
            // the controls or close the stage.
            newStage.showAndWait();  
            
            return execOptionsController.dialogResult;
            
            
        } catch (Exception ex) {
            Dialogs.showError("Failed to Display Execution Settings", ex.getMessage());
            return 0;
        }
    }
    
    /**
     * Starts the background task that fetches the application scopes. It also sets project,
     * savedSettings and variables and disables the controls until a callback enables them or
     * closes the dialog. Those fields are set before the thread starts, so the callbacks and
     * setStage find them.
     */
    private void loadInBackground(Project p, Execution existingExecution){        
        
        Callback exceptionCallback = (error)->{
            return onInitialisationFailed(p, (Throwable)error);
        };
        
        Callback completedCallback = (task)->{
            return onInitialisationCompleted(p, existingExecution, (UI.tasks.BackgroundTask)task);
        };
        UI.tasks.BackgroundTask t = new UI.tasks.BackgroundTask("Initialising Dialog", this, exceptionCallback, completedCallback){
            @Override        
            protected Object call() throws Exception {       
                
                try{
                    // The background task only fetches the scope list. Populating the controls is
                    // left to the completion callback.
                    applicationList = loadApplicationList(p);
                    return true;
                }catch(InterruptedException e){
                    // An interrupted load, for example one cancelled through cancelledProperty,
                    // ends with a false result instead of an exception.
                    return false;
                }
            }        
        };
        //If cancel is clicked set this task as cancelled
        cancelledProperty.addListener(new ChangeListener<Boolean>(){

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Any change to cancelledProperty cancels the task. Passing true allows the
                // running thread to be interrupted.
                t.cancel(true);
            }
        });
        
        this.project = p;
        this.savedSettings = p.getState();
        
        // Built from the project definition, and needed by initVariableTable inside
        // populateFields.
        variables = new VariableListModel(p, p.getProjectInfo().getDefinition());  
        
        Thread th = new Thread(t);
        // A daemon thread, so it does not keep the JVM running if the application exits during
        // initialisation.
        th.setDaemon(true);
        //Show the progress indicator
        this.pnlProgress.visibleProperty().setValue(true);
        //Disable the controls until the project is initialised
        this.thExecutionSettings.disableProperty().setValue(true);
        this.pnlControls.disableProperty().setValue(true);
        
        th.start();
        
    }
    
    /**
     * Only a MigrationTarget server can list application scopes. The target session is connected
     * first, and any other target gives an empty list.
     */
    private List<String> loadApplicationList(Project p) throws Exception{
        if(p.getTargetServer() instanceof migration.MigrationTarget){
            p.getTargetSession().connect(p.getSettings().getTarget()); //A project loaded for execution is connected as its execution connects it
            return ((migration.MigrationTarget)p.getTargetServer()).getApplicationScopes();
        }
        return Collections.EMPTY_LIST;
    }
    
    /**
     * Fills the controls, records the baseline for change detection, and then enables the dialog.
     * Any failure shows the error, cancels, and closes the dialog, so open() returns 0. The null
     * return is just the callback's result.
     */
    private String onInitialisationCompleted(Project p, Execution existingExecution, UI.tasks.BackgroundTask task){
        try{            
            populateFields(p, this.applicationList, existingExecution);
            readFieldValues(); //Set vars for change test later
            for(int i = 0; i < 2; i++) migrationOptions[i] = savedSettings.getMigrateOptionValue(i); //A default shown in place of a saved option is a change to save
            //Hide the progress indicator
            this.pnlProgress.visibleProperty().setValue(false);
            //Enable the controls now the project is initialised
            this.thExecutionSettings.disableProperty().setValue(false);
            this.pnlControls.disableProperty().setValue(false);           
            
        }catch(Exception e){
            Dialogs.showException(p, "Error While initiaising Execution Options", e);
            this.cancelledProperty.set(true); //Cancels the background task
            this.stage.close();
        }
        return null;
    }
    
    /**
     * Hides the progress indicator, shows the error, and closes the dialog. dialogResult stays 0.
     */
    private String onInitialisationFailed(Project p, Throwable error){
        //Hide the progress indicator
        this.pnlProgress.visibleProperty().setValue(false);
        
        Dialogs.showException(p, "Open Execution Options Dialog Failed", error);
        this.cancelledProperty.setValue(true);
        this.stage.close();
        return null;
    }
    
    /**
     * Clears the parent execution only when the new value is null. Unticking leaves the selection
     * in place, and readFieldValues then stores an empty name.
     */
    private void onDependsOnChanged(ObservableValue observable, Boolean oldValue, Boolean newValue){
        //Clear the selected execution if the value is cleared
        if(newValue == null){
            cboScheduleDependsOnExecution.setValue(null);
        }
    }
    
    /**
     * ASAP and every other type except SPECIFICTIME clear and disable the earliest date and time.
     * SPECIFICTIME restores the saved time and enables them. When a saved date exists, it also
     * sets the date that AppConstants.nextAvailableDate returns for the saved date, time and
     * target zone, which is UTC if the zone cannot be read.
     */
    private void onScheduleTypeChanged(ObservableValue observable, String oldValue, String newValue){

        if(savedSettings == null) return; //Ignore changes if the fields have not been populated yet
        //Enable or disable the earliest date fields depending on the selected schedule type
        switch(AppSettings.parseScheduleType(newValue)){
            case ASAP: 
                this.cboScheduleEarliestDate.setValue(null);
                txtScheduleEarliestTime.setTime(null);
                pnlScheduleEarliestDateTime.disableProperty().setValue(true);
                break;
            case SPECIFICTIME:
                txtScheduleEarliestTime.setTime(savedSettings.getSchEarliestTime());
                TimeZone tz;
                try{
                    tz = this.project.getTargetServer().getTimeZone();
                }catch(Exception ex){
                    tz = TimeZone.getTimeZone("UTC");
                }
                if(savedSettings.getSchEarliestDate() != null)
                    cboScheduleEarliestDate.setValue(AppConstants.nextAvailableDate(savedSettings.getSchEarliestDate(), savedSettings.getSchEarliestTime(), tz));
                txtScheduleEarliestTime.setTime(savedSettings.getSchEarliestTime());
                pnlScheduleEarliestDateTime.disableProperty().setValue(false);
                break;
            default:
                this.cboScheduleEarliestDate.setValue(null);
                txtScheduleEarliestTime.setTime(null);
                pnlScheduleEarliestDateTime.disableProperty().setValue(true);
        }
        
    }
    //Text field cell that commits its edit when focus is lost
    private static class EditingTableCell extends TableCell<VariableProperty, String>{

        /**
         * Shown as the cell's graphic for every non-empty row. Its text is what gets committed.
         */
        private TextField textField;
        private StringProperty itemProperty = null;
        /**
         * Holds the field's latest text, updated on every change.
         */
        private String lastText = "";
        
        /**
         * Gaining focus starts editing this cell's row and column in the table. Losing focus
         * commits the field's current text.
         */
        public EditingTableCell(){
            super();
            textField = new TextField();
            textField.textProperty().addListener(new ChangeListener<String>(){

                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    System.out.println("" + newValue);
                    lastText = newValue;
                }
            
            });
            textField.focusedProperty().addListener(new ChangeListener<Boolean>(){

                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if(newValue){
                        getTableView().edit(getIndex(), getTableColumn());
                    }else{
                        commitEdit(textField.getText());
                    }
                }
            
            });
            //Hide the border on each individual cell
            textField.setStyle("-fx-text-box-border: transparent;");
            // The text field is set as the graphic once and reused as the cell is given different
            // items.
            setGraphic(textField);
                        
        }
        
        /**
         * Non-empty cells show only the text field, filled with the item. Empty cells switch to
         * text display, so the field is hidden.
         */
        @Override
        protected void updateItem(String item, boolean empty){
            super.updateItem(item, empty);
            if(!empty){
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                textField.setText(item);
            }else{
                setContentDisplay(ContentDisplay.TEXT_ONLY);
            }
        }
                
    }
}
