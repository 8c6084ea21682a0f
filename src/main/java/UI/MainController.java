/*
 * Main window controller for a JavaFX desktop app that switches between a design view (project
 * tree plus a tab pane of mapping editors and reports) and an execution view (staging, current
 * execution, history and execution list panels), driven by the executionView flag. The open design
 * project lives in projectProperty. setProject swaps observers and listeners, then
 * runBackgroundTask connects the project's source and target on a worker thread before the tree is
 * filled and menus are enabled. Any action that replaces or closes the project first calls
 * getActionFlags, which asks about saving and about unapplied editor changes and returns a
 * bitmask. It then calls finishAction, which applies, saves or reverts according to those bits
 * and, when FLAG_CLOSE is set, closes the project. Each editor and report tab carries a property
 * map (Project, Controller, Source, Type) written by registerTab; findTab and the unsaved-change
 * helpers read that map.
 */
package UI;

import Controls.TreeViewWithData;
import Controls.UnlimitedDurationTooltip;

import UI.dialogs.Dialogs;
import UI.difference.DifferenceReportController;
import UI.dialogs.DialogHelper;
import UI.dialogs.ProjectSelector;
import UI.dialogs.UiTaskEvent;
import UI.execution.ExecutionListController;
import UI.execution.ExecutionProgressController;
import UI.execution.ExecutionStagingProgressController;
import UI.reports.ExecutionHistoryController;
import UI.reports.TargetCountDialog;
import UI.tasks.BackgroundTask;
import UI.tasks.TaskTracker;
import app.execution.Execution;
import app.execution.ExecutionManager;
import app.execution.FormLoadTask;
import app.util.AppConstants;
import app.util.FileUtils;
import diagnostics.CsvReader;
import mapping.AppSettings;
import mapping.ChangeEvent;
import mapping.ConnectionConfig;
import mapping.DataMappingDefinition;
import mapping.Licence;
import mapping.Project;
import mapping.ProjectAction;
import mapping.ProjectModel;
import mapping.StatefulItem;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableSet;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class MainController implements Observer, Initializable {

    /**
     * Sentinel returned when the user cancels a prompt or a tab vetoes closing. As an int, -1 has
     * every bit set, so callers compare with == before testing flag bits; otherwise (flags &
     * FLAG_SAVE) would look true for a cancel.
     */
    final static private int TYPE_ERROR = -1;
    /**
     * Open type passed to ProjectPropertiesController.showDialog when a new project or template is
     * created. The edit paths pass 0 (current project), 1 (project being opened) and 3 (project
     * loaded for execution). These values are not flag bits.
     */
    final static private int TYPE_CREATE = 2;
    /**
     * Action bits combined with OR by getSaveFlags and closeProject. For example, answering Yes to
     * the apply prompt gives 0x0004 | 0x0008 = 0x000C, and closeProject then adds 0x0040 to give
     * 0x004C.
     */
    final static private int FLAG_SAVE = 0x0004;
    final static private int FLAG_APPLY = 0x0008;
    final static private int FLAG_EXTRA = 0x0010;
    final static private int FLAG_CLOSE = 0x0040;

    /**
     * Owning window, set by setStage. It stays null until then, and updateTitle does nothing while
     * it is null.
     */
    private Stage primaryStage;
    /**
     * The design-view project. The listener added in initialize mirrors its name into projectName
     * and binds canRunDifference to its connected state.
     */
    private final ObjectProperty<Project> projectProperty = new SimpleObjectProperty<Project>();
    private final ObjectProperty<Project> effectiveProject = new SimpleObjectProperty<Project>(); // Effective project: the currently viewed design or the target project for a selected execution
    private final ObjectProperty<String> projectName = new SimpleObjectProperty<String>();
    /**
     * Drives the disabled state of the Run Difference Report menu item. It is bound to the open
     * project's connectedProperty and reset to false when no project is open.
     */
    private final BooleanProperty canRunDifference = new SimpleBooleanProperty(false);
    /**
     * Whether difference columns are shown in mapping editors and mapping lists. New editor tabs
     * read it on creation, setShowMappings pushes changes to tabs already open, and finishAction
     * clears it on close.
     */
    private final BooleanProperty showMappings = new SimpleBooleanProperty(false);
    private final BooleanProperty executionView = new SimpleBooleanProperty(true); // If true shows the Execution tabs, else shows standard tab view 
    /**
     * Maps each open DmdEditorController to the listener attached to its backgroundTaskProperty,
     * so the tab's onClosed handler can remove that exact listener instance.
     */
    private final Map<Object, ChangeListener<UiTaskEvent>> uiEventListeners = new HashMap();
    /**
     * Built lazily by getMappingContextMenu and reused by every mapping cell in the tree. Its item
     * states are refreshed each time it is shown.
     */
    private ContextMenu mappingContextMenu;
    private ContextMenu projectContextMenu;
    /**
     * Each Image is loaded once and shared. getIconFor wraps it in a new ImageView per cell
     * because a JavaFX node can only sit in one place in the scene graph.
     */
    private final Image projectIcon = new Image(getClass().getResourceAsStream("/resources/images/Project.png"));
    private final Image templateIcon = new Image(getClass().getResourceAsStream("/resources/images/ProjectTemplate.png"));
    private final Image projectErrorIcon = new Image(getClass().getResourceAsStream("/resources/images/Project_Error.png"));
    private final Image dmdIcon = new Image(getClass().getResourceAsStream("/resources/images/DMD.png"));
    private final Image dmdErrorIcon = new Image(getClass().getResourceAsStream("/resources/images/DMD_Error.png"));
    /**
     * Stored so that setProject's error path can remove the same listener instances it added to
     * the project settings.
     */
    private ChangeListener<Number> versionListener = null;
    private ChangeListener<String> nameListener = null;
    /**
     * Created in initialize around the status progress bar and label. It runs the editors'
     * background tasks and can report whether tasks are still pending for a given source, which
     * openFormMapping checks.
     */
    private TaskTracker taskRunner;
    private final ObservableSet<Task> runningTasks = null;
    /**
     * CSV file in the templates folder that buildTemplateMenu reads to build the New Project from
     * Template submenu.
     */
    private static final String TEMPLATE_METADATA_FILE = "templateMetaData.csv";
    private static final String TEMPLATES_FOLDER = "templates";
    /**
     * Execution-view panel controllers created by bindExecutionPanels. They stay null if that call
     * throws during initialize.
     */
    private ExecutionStagingProgressController executionStaging = null;
    private ExecutionProgressController currentExecution = null;
    private ExecutionHistoryController executionReports = null;
    private ExecutionListController executionList = null;

    /**
     * Project tree. Its root is a ProjectTreeItem or an empty placeholder, and setTreeRoot hands
     * it the project's form mapping list through setData.
     */
    @FXML
    TreeViewWithData treeProject;

    @FXML
    AnchorPane paneTree;

    @FXML
    TabPane tpElements;

    // Menu Items
    @FXML
    private MenuItem mi_NewProject;

    @FXML
    private MenuItem mi_openProject;

    @FXML
    private MenuItem mi_ProjectProperties;

    @FXML
    private MenuItem btnHelpAbout;

    @FXML
    private MenuItem mi_SaveProject;

    @FXML
    private MenuItem mi_CloseProject;

    @FXML
    private MenuItem mi_DMDList;

    @FXML
    private MenuItem mi_Execute;

    @FXML
    private MenuItem mi_NewMapping;

    @FXML
    private Label lblLoading;

    @FXML
    private ProgressBar pBarLoading;

    @FXML
    private Region menuBar;

    @FXML
    private Region toolBar;

    @FXML
    private Menu men_File;

    /**
     * Rebuilt from the recent-project list each time the File menu is shown.
     */
    @FXML
    private Menu menOpenRecent;

    /**
     * Execution-view counterpart of the recent list, rebuilt by handleEShowFileMenu. Its entries
     * load a project for execution instead of opening it for design.
     */
    @FXML
    private Menu menELoadRecent;

    @FXML
    private Menu men_Project;

    @FXML
    private Menu men_Help;

    @FXML
    private MenuItem mi_Licence;

    @FXML
    private MenuItem mi_ProjectVariables;

    @FXML
    private MenuItem mi_ProjectBusinessHours;

    @FXML
    private MenuItem mi_ProjectLogging;

    @FXML
    private MenuItem mi_ViewMigrationReport;

    @FXML
    private MenuItem mi_SaveAs;

    @FXML
    private MenuItem mi_MoveProject;

    @FXML
    private MenuItem mi_RenameProject;

    @FXML
    private MenuItem mi_ExitApplication;

    @FXML
    private MenuItem mi_Configure;

    @FXML
    private Menu menNew;

    @FXML
    private MenuItem mi_NewTemplate;

    /**
     * Filled once by buildTemplateMenu from the template metadata CSV.
     */
    @FXML
    private Menu menNewProjectFromTemplate;

    @FXML
    private MenuItem mi_NewProjectFromTemplateBrowse;

    @FXML
    private Menu men_Report;

    @FXML
    private MenuItem mi_TargetCountReport;

    @FXML
    private MenuItem mi_RunDifferenceReport;

    @FXML
    private MenuItem mi_userguide;

    @FXML
    private Menu menView;

    @FXML
    private MenuItem miViewDesign;

    @FXML
    private Menu menExecute;

    @FXML
    private AnchorPane pnlStaging;

    @FXML
    private AnchorPane pnlExecutionList;

    @FXML
    private AnchorPane pnlCurrentExecution;

    @FXML
    private AnchorPane pnlExecutionReports;

    @FXML
    private MenuItem miViewExecution;

    @FXML
    private AnchorPane pnlDesignView;

    @FXML
    private AnchorPane paneElements;

    @FXML
    private AnchorPane pnlExecutionView;

    /**
     * Removed from thProgress in bindExecutionPanels and re-added by showInitialisationTab only
     * while an execution is being staged.
     */
    @FXML
    private Tab tabInitialisationProgress;

    /**
     * Removed at startup and appended by showCurrentExecutionTab when the execution manager starts
     * a task.
     */
    @FXML
    private Tab tabCurrentExecution;

    @FXML
    private TabPane thProgress;

    @FXML
    private Menu menEFile;

    @FXML
    private MenuItem miELoad;

    @FXML
    private MenuItem miEUnloadSelected;

    @FXML
    private MenuItem miEUnloadComplete;

    @FXML
    private MenuItem miEScheduleSelected;

    @FXML
    private MenuItem miECancelAll;

    @FXML
    private MenuItem miECancelSelected;

    @FXML
    private MenuItem miViewLog;

    /**
     * Shows the display name and identifier of the running execution, and is hidden when no task
     * is current.
     */
    @FXML
    private Label lblExecutionInProgress;

    /**
     * Stores the window and forwards it to whichever execution panel controllers initialize has
     * already created. It then installs a close-request handler that runs the same shutdown
     * sequence as the Exit menu item, without the initial confirmation.
     */
    public void setStage(Stage stage) {
        primaryStage = stage;
        if (executionStaging != null) {
            executionStaging.setStage(stage);
        }
        if (executionReports != null) {
            executionReports.setStage(stage);
        }
        if (executionList != null) {
            executionList.setStage(stage);
        }
        if (currentExecution != null) {
            currentExecution.setStage(stage);
        }
        // Consuming the event keeps the window open. Any exception thrown inside is swallowed
        // without consuming, so the window then closes.
        stage.setOnCloseRequest(new EventHandler() {

            @Override
            public void handle(Event event) {
                try {
                    // Passes true so the user is asked whether to save before the project closes.
                    // A cancel at that prompt, or a failed save, keeps the window open.
                    if (!closeProject(MainController.this.projectProperty.getValue(), true)) {
                        event.consume();
                        return;
                    }
                    if (!cancelExecutions(true)) {
                        event.consume();
                        return;
                    }
                    // Global settings are written only if they were loaded, so a failed start does
                    // not overwrite the stored file.
                    if (AppSettings.getInstance().isLoaded()) {
                        AppSettings.saveGlobalSettings();
                    }
                } catch (Exception e1) {
                    //N/a
                }
            }

        });
        // The title depends on primaryStage, which was null until now.
        updateTitle();

    }

    public Stage getStage() {
        return primaryStage;
    }

    public TabPane getTabPane() {
        return tpElements;
    }

    /**
     * Shared by New Project and New Template. It first settles the current project's pending
     * changes without closing it, builds a default-named model in the last-used folder, and shows
     * the properties dialog in create mode. Only on confirmation does it close the old project and
     * adopt the new one, so cancelling the dialog leaves the current project open.
     */
    private void createProject(boolean isTemplate) {
        try {
            // A TYPE_ERROR result means the user cancelled a save or apply prompt, or an open
            // difference report refused to close.
            int flags = getActionFlags(this.projectProperty.getValue(), false);
            if (flags == TYPE_ERROR) {
                return;
            }
            // There is no FLAG_CLOSE here: this step only applies, saves or reverts according to
            // the user's answers, and the actual close waits for the dialog to be confirmed.
            if (!finishAction(this.projectProperty.getValue(), flags)) {
                return;
            }
            File lastProjectDir = new File(AppSettings.getInstance().getLastFolder(isTemplate));
            ProjectModel pd = null;
            Project project = null;
            try {
                // The default name is MappingProject, or MappingProjectTemplate when isTemplate is
                // true; the user can change it in the dialog.
                pd = new ProjectModel(String.format("MappingProject%s", isTemplate? "Template" : ""), lastProjectDir.toString(), null, null);
                pd.setTemplate(isTemplate);
                project = new Project(pd);
                pd.setProjectFiles(project);
            } catch (Exception ex) {
                // pd is still null if the ProjectModel constructor itself threw.
                Dialogs.showError(pd, String.format("Error Creating %s", isTemplate? "Template" : "Project"), ex);
                return;
            }
            // Short-circuit order matters. In create mode the dialog also writes the new project
            // files, and only then does finishAction close the old project (calling
            // setProject(null)) before the new one is set and connected.
            if (openProjectPropertiesDialog(project, TYPE_CREATE, null) && finishAction(this.projectProperty.getValue(), FLAG_CLOSE)) {
                setProject(project);
                // Runs after setProject so the log path is updated for the project that is now
                // current.
                pd.updateLogPath();
                AppSettings.getInstance().setLastFile(this.projectProperty.getValue().getProjectFolder(), isTemplate);
            }
        } catch (Exception ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Unexpected Error", ex);
        }
    }
    
    public BooleanProperty showMappingsProperty() {
        return showMappings;
    }

    @FXML
    private void handleNewProjectAction(ActionEvent event) {
        createProject(false);
    }

    @FXML
    private void handleNewTemplateAction(ActionEvent event) {
        createProject(true);
    }

    /**
     * Lets the user pick a template file, then turns the loaded template into a new, non-template
     * project. The existing project is settled and closed only after the properties dialog is
     * confirmed.
     */
    @FXML
    private void handleNewProjectFromTemplateAction(ActionEvent event) {
        ProjectSelector pl = new ProjectSelector(primaryStage);
        boolean rst = false;
        do {
            try {
                rst = pl.selectTemplate(true);
            } catch (Exception ex) {
                Dialogs.showError("Failed to open Template", ex.getMessage());
                // A template that loaded but then failed is closed before the chooser is shown
                // again.
                if (pl.isLoaded()) {
                    pl.getProjectDefinition().close();
                }
            }
        } while (pl.isLoaded() && (!pl.isTemplate() || !rst)); // choose again until a template is opened or the chooser is cancelled
        if (pl.isLoaded() && pl.isTemplate()) {
            Project project = pl.getProjectDefinition();
            try {
                int flags = getActionFlags(this.projectProperty.getValue(), false);
                if (flags == TYPE_ERROR) {
                    return;
                }
                if (!finishAction(this.projectProperty.getValue(), flags)) {
                    return;
                }
                // Resets the loaded template's settings so the copy becomes a fresh project named
                // MappingProject, version "1", in the last project folder. The template's file
                // name is passed to the dialog as the source name.
                File lastProjectDir = new File(AppSettings.getInstance().getLastFolder(false));
                project.getSettings().setLocation(lastProjectDir.toString());
                project.getSettings().setName("MappingProject");
                project.getSettings().setTemplate(false);
                project.getSettings().setVersion("1");
                if (openProjectPropertiesDialog(project, TYPE_CREATE, pl.getProjectFile() == null? null : pl.getProjectFile().getName()) && finishAction(this.projectProperty.getValue(), FLAG_CLOSE)) {
                    setProject(project);
                    AppSettings.getInstance().setLastFile(project.getProjectFolder(), false);
                }

            } catch (Exception ex) {
                Dialogs.showError(this.projectProperty.getValue(), "Unexpected Error", ex);
            }
        }
    }

    /**
     * Builds the action for one entry of the template menu built by buildTemplateMenu. It follows
     * the same steps as handleNewProjectFromTemplateAction, but opens the fixed templateDirectory
     * instead of asking the user to choose.
     */
    public EventHandler<ActionEvent> createTemplateHandler(File templateDirectory) {
        return new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                ProjectSelector pl = new ProjectSelector(primaryStage);
                boolean rst = false;
                do {
                    try {
                        rst = pl.openTemplate(templateDirectory, true);
                    } catch (Exception ex) {
                        Dialogs.showError("Failed to open Template", ex.getMessage());
                        if (pl.isLoaded()) {
                            pl.getProjectDefinition().close();
                        }
                        break; // the folder is fixed: opening it again fails again
                    }
                } while (pl.isLoaded() && !rst);
                if (pl.isLoaded() && pl.isTemplate()) {
                    Project project = pl.getProjectDefinition();
                    try {
                        int flags = getActionFlags(MainController.this.projectProperty.getValue(), false);
                        if (flags == TYPE_ERROR) {
                            return;
                        }
                        if (!finishAction(MainController.this.projectProperty.getValue(), flags)) {
                            return;
                        }
                        project.getState();
                        File lastProjectDir = new File(AppSettings.getInstance().getLastFolder(false));
                        // As in the chooser path, location, name, template flag and version are
                        // overwritten so the template becomes a new project.
                        project.getSettings().setLocation(lastProjectDir.toString());
                        project.getSettings().setName("MappingProject");
                        project.getSettings().setTemplate(false);
                        project.getSettings().setVersion("1");
                        if (openProjectPropertiesDialog(project, TYPE_CREATE, pl.getProjectFile() == null? null : pl.getProjectFile().getName()) && finishAction(MainController.this.projectProperty.getValue(), FLAG_CLOSE)) {
                            setProject(project);
                            AppSettings.getInstance().setLastFile(project.getProjectFolder(), false);
                        }

                    } catch (Exception ex) {
                        Dialogs.showError(MainController.this.projectProperty.getValue(), "Unexpected Error", ex);
                    }
                }
            }
        };
    }

    /**
     * Builds the action for an Open Recent entry. A null directory makes the handler do nothing;
     * otherwise the current project is settled and openProject loads the given folder without
     * showing a chooser.
     */
    public EventHandler<ActionEvent> openProjectHandler(File projectDirectroy) {
        return new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                if (projectDirectroy != null) {
                    int flags = getActionFlags(MainController.this.projectProperty.getValue(), false);
                    if (flags == TYPE_ERROR) {
                        return;
                    }
                    if (!finishAction(MainController.this.projectProperty.getValue(), flags)) {
                        return;
                    }

                    try {
                        openProject(projectDirectroy, false);
                    } catch (Exception ex) {
                        Dialogs.showError(MainController.this.projectProperty.getValue(), "Failed to Open Project", ex);
                    }
                }
            }
        };
    }

    @FXML
    private void handleViewAboutAction(ActionEvent event) {
        showAboutDialog();
    }

    @FXML
    private void handleOpenUserGuide(ActionEvent event) {
        DialogHelper.openUserGuide();
    }

    @FXML
    private void handleViewProjectPropertiesAction(ActionEvent event) {
        try {
            if (this.projectProperty.getValue() != null) {
                openProjectPropertiesDialog(this.projectProperty.getValue(), 0, null);
            }
        } catch (Exception ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleViewProjectVariablesAction(ActionEvent event) {
        try {
            if (this.projectProperty.getValue() != null) {
                showProjectVariables(this.projectProperty.getValue());
            }
        } catch (Exception ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleViewProjectBusinessHoursAction(ActionEvent event) {
        try {
            if (this.projectProperty.getValue() != null) {
                showBusinessHours(this.projectProperty.getValue());
            }
        } catch (Exception ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleViewMigrationReportAction(ActionEvent event) {
        try {
            showMigrationReport(this.projectProperty.getValue());
        } catch (Exception ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Unexpected Error", ex);
        }
    }

    /**
     * The report's project depends on the view. In the execution view it is the project of the
     * execution selected in the list; in the design view it is the open project. Nothing is shown
     * when neither exists.
     */
    @FXML
    private void handleViewTargetCountReport(ActionEvent event) {
        Project p = null;
        try {
            if (executionView.getValue()) {
                Execution e1 = executionList.selectedExecutionProperty().getValue();
                if (e1 != null) {
                    p = e1.getProject();
                }
            } else {
                p = this.projectProperty.getValue();
            }
            if (p != null) {
                showTargetCountReport(p);
            }
        } catch (Exception ex) {
            Dialogs.showError(p, "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleDifferenceReport(ActionEvent event) {
        try {
            if (this.projectProperty.getValue() != null) {
                showDifferenceReport(this.projectProperty.getValue());
            }
        } catch (Exception ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleViewLoggingAction(ActionEvent event) {
        try {
            if (this.projectProperty.getValue() != null) {
                showLogging(this.projectProperty.getValue());
            }
        } catch (Exception ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleOpenProjectAction(ActionEvent event) {
        try {
            int flags = getActionFlags(this.projectProperty.getValue(), false);
            if (flags == TYPE_ERROR) {
                return;
            }
            if (!finishAction(this.projectProperty.getValue(), flags)) {
                return;
            }
            // A null directory makes ProjectSelector show its chooser.
            openProject((File) null, false);
        } catch (Exception e) {
            Dialogs.showError(this.projectProperty.getValue(), "Failed to Complete Open Project Action", e);
        }
    }

    @FXML
    private void handleDisplayDMDListAction(ActionEvent event) {
        try {
            showDmdList(this.projectProperty.getValue());
        } catch (Exception ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Unexpected Error", ex);
        }
    }

    /**
     * Asks the save and apply prompts without closing the project, then hands the design project
     * to execution staging. The view switches to execution only if staging accepted it; a
     * TYPE_ERROR from the prompts makes applyActions return false, so nothing starts.
     */
    @FXML
    private void handleExecuteAction(ActionEvent event) {
        try {
            Project prj = this.projectProperty.getValue();
            int flags = getActionFlags(prj, false);
            if (applyActions(prj, flags, false)) {
                if (startExecution(prj)) {
                    executionView.set(true);
                }
            }
        } catch (Exception ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleTestAction(ActionEvent event) {
    }

    @FXML
    private void handleSaveProjectAction(ActionEvent event) {
        // Passes saveConfirmed as true, so the only prompt that can appear is the one about
        // unapplied editor changes.
        saveCurrentProject(this.projectProperty.getValue());
    }

    /**
     * Copies the project through the transfer dialog. After execute, the files are saved with
     * isNew set when the copy is not in place, which skips the backup and version increment, and
     * the new folder is recorded as the last and recent project.
     */
    @FXML
    private void handleSaveAsAction(ActionEvent event) {
        ProjectAction action = CopyMoveRenameController.showDialog(this.primaryStage, this.projectProperty.getValue(), mapping.ProjectAction.TransferType.COPY);
        if (action != null) {
            try {
                action.execute();
                saveProjectFiles(this.projectProperty.getValue(), !action.inPlace);
                AppSettings.getInstance().setLastFile(this.projectProperty.getValue().getProjectFolder(), this.projectProperty.getValue().getSettings().isTemplate());
                AppSettings.getInstance().addRecentProject(this.projectProperty.getValue().getProjectFolder());
            } catch (Exception ex) {
                Dialogs.showError(this.projectProperty.getValue(), "Save As Operation Failed", ex);
            }
        }
    }

    @FXML
    private void handleMoveProjectAction(ActionEvent event) {
        // The folder is captured before the move so the recent-project entry can be replaced with
        // the new location afterwards.
        String oldProject = this.projectProperty.getValue().getProjectFolder();
        ProjectAction action = CopyMoveRenameController.showDialog(this.primaryStage, this.projectProperty.getValue(), mapping.ProjectAction.TransferType.MOVE);
        if (action != null) {
            try {
                action.execute();
                AppSettings.getInstance().setLastFile(this.projectProperty.getValue().getProjectFolder(), this.projectProperty.getValue().getSettings().isTemplate());
                AppSettings.getInstance().replaceRecentProject(oldProject, this.projectProperty.getValue().getProjectFolder());

            } catch (Exception ex) {
                Dialogs.showError(this.projectProperty.getValue(), "Move Operation Failed", ex);
            }
        }
    }

    @FXML
    private void handleRenameProjectAction(ActionEvent event) {
        String oldProject = this.projectProperty.getValue().getProjectFolder();
        ProjectAction action = CopyMoveRenameController.showDialog(this.primaryStage, this.projectProperty.getValue(), mapping.ProjectAction.TransferType.RENAME);
        if (action != null) {
            try {
                action.execute();
                // Refreshes the action menu items after the rename, passing true for the
                // initialised flag and the project's template setting.
                setProjectActionsEnabled(true, true, this.projectProperty.getValue().getSettings().isTemplate());
                AppSettings.getInstance().setLastFile(this.projectProperty.getValue().getProjectFolder(), this.projectProperty.getValue().getSettings().isTemplate());
                AppSettings.getInstance().replaceRecentProject(oldProject, this.projectProperty.getValue().getProjectFolder());
            } catch (Exception ex) {
                Dialogs.showError(this.projectProperty.getValue(), "Rename Operation Failed", ex);
            }
        }
    }

    @FXML
    private void handleCloseProjectAction(ActionEvent event) {
        closeProject(this.projectProperty.getValue(), true);
    }

    @FXML
    private void handleExitApplicationAction(ActionEvent event) {
        try {
            // askYesNo returns 1 for Yes; any other answer aborts the exit.
            if (Dialogs.askYesNo("Close Precision Bridge", "Are you sure you want to exit the Application?") != 1) {
                return;
            }
            if (!closeProject(this.projectProperty.getValue(), true)) {
                return;
            }
            // Running or staging executions are cancelled only after the project has closed;
            // declining to cancel them keeps the application running.
            if (!cancelExecutions(true)) {
                return;
            }
            if (AppSettings.getInstance().isLoaded()) {
                AppSettings.saveGlobalSettings();
            }
            System.exit(0);
        } catch (Exception e) {
            Dialogs.showError(this.projectProperty.getValue(), "Failed to Close Application", e);
        }
    }

    @FXML
    private void handleConfigureAction(ActionEvent event) {
        try {
            launchConfigTool();
        } catch (Exception e) {
            Dialogs.showError(this.projectProperty.getValue(), "Failed to Run Configuration Application", e);
        }
    }

    @FXML
    private void handleNewMappingAction(ActionEvent event) {
        showNewMappingDialog(this.projectProperty.getValue());
    }

    @FXML
    private void handleViewLicenceAction(ActionEvent event) {
        try {
            Licence licence = AppSettings.getInstance().getLicence();
            showLicenceDialog(licence);
            setLicenceMenusEnabled(licence.isLicensed());
        } catch (Exception ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Unexpected Error", ex);
        }
    }

    /**
     * With promptForSave the user is asked whether to save; without it the save is treated as
     * already confirmed. FLAG_CLOSE is ORed in, and a cancel stays a cancel because -1 | 0x0040 is
     * still -1, so finishAction returns false.
     */
    private boolean closeProject(Project prj, boolean promptForSave) {
        try {
            int flags = getActionFlags(prj, !promptForSave);
            return finishAction(prj, flags | FLAG_CLOSE);
        } catch (Exception ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Unexpected Error", ex);
            return false;
        }
    }

    /**
     * Returns true at once when the execution manager has no current task and staging is not
     * initialising. Otherwise it asks (when prompt is set); an answer of 0 leaves everything
     * running and returns false, and any other answer cancels the current task and the staging
     * before returning true.
     */
    private boolean cancelExecutions(boolean prompt) {
        try {
            if (ExecutionManager.getInstance().currentTaskProperty().getValue() == null && !executionStaging.isInitialising()) {
                return true;
            }
            if (prompt) {
                if (Dialogs.askConfirmation("Cancel Active Executions", "Execution(s) are currnetly running or being loaded.\n\nDo you want to cancel them?") == 0) {
                    return false;
                }
            }
            ExecutionManager.getInstance().cancelCurrent();
            executionStaging.cancel();
            return true;
        } catch (Exception ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Unexpected Error", ex);
            return false;
        }
    }

    /**
     * Opens a project folder, or a chooser when projectDirectory is null. If a project is loaded
     * and any current project closes, it asks for the loaded project's properties and adopts it on
     * confirmation. It returns the loaded definition even when it was not adopted.
     */
    private Project openProject(File projectDirectory, boolean noTemplates) throws Exception {
        ProjectSelector pl = new ProjectSelector(primaryStage);
        if (pl.openProject(projectDirectory, noTemplates)) {
            // The current project is closed only when one exists; callers have already settled its
            // changes with finishAction.
            if (this.projectProperty.getValue() == null || finishAction(this.projectProperty.getValue(), FLAG_CLOSE)) {
                if (editProjectProperties(pl.getProjectDefinition())) {
                    setProject(pl.getProjectDefinition());
                }
            }
        }
        return pl.getProjectDefinition();
    }

    /**
     * Builds the save part of the action bitmask through up to two prompts. The save prompt
     * appears only for a configured project when the save is not already confirmed. askYesNoCancel
     * gives -1 (cancel, so TYPE_ERROR), 1 (FLAG_SAVE) or 0 (No, which also skips the second
     * prompt). The second prompt, about unapplied editor changes, adds FLAG_APPLY | FLAG_SAVE on
     * Yes. For example, an unconfigured project with edited editors and a Yes answer yields
     * 0x000C.
     */
    private int getSaveFlags(Project project, boolean saveConfirmed) {
        int rVal = 0;
        boolean saveCancelled = false;

        if (project == null) {
            return 0;
        }
        if (project.isConfigured()) {
            if (saveConfirmed) {
                rVal |= FLAG_SAVE;
            } else {
                switch (Dialogs.askYesNoCancel("Save Changes?", String.format("Do you want to save changes to %s?", project.getSettings().getName()))) {
                    case -1:
                        rVal = TYPE_ERROR;
                        break;
                    case 1:
                        rVal |= FLAG_SAVE;
                        break;
                    case 0:
                        saveCancelled = true;
                        break;
                }
            }
        }
        // After a No to saving, the editor prompt is skipped and the flags stay 0, so finishAction
        // later reverts the editors instead of applying them.
        if (!saveCancelled && rVal != TYPE_ERROR) {
            if (hasUnsavedMappings(project)) {
                switch (Dialogs.askYesNoCancel("Changes Made but not Applied", new StringBuilder(500).append("Changes to the following elements have not yet been Applied:\n\n").append(getUnsavedMappingNames(project)).append("\nDo you want to Apply and save these changes?").toString())) {
                    case -1:
                        rVal = TYPE_ERROR;
                        break;
                    case 1:
                        rVal = rVal | FLAG_APPLY | FLAG_SAVE;
                        break;
                    case 0:
                        break;
                }
            }
        }
        return rVal;
    }

    /**
     * Adds no bits: it only turns an open difference report's refusal to close into TYPE_ERROR,
     * and returns 0 when no report tab is open or it agrees to close.
     */
    private int getDifferenceFlags(Project project) {
        DifferenceReportController ctl = findDifferenceController();
        if (ctl == null) {
            return 0;
        }
        if (!ctl.confirmClose()) {
            return TYPE_ERROR;
        }
        return 0;
    }

    /**
     * Finds the first tab registered with Type "DifferenceReport" and returns the controller that
     * registerTab stored with it.
     */
    private DifferenceReportController findDifferenceController() {
        for (Tab t : tpElements.getTabs()) {
            if (Objects.equals(t.getProperties().get("Type"), "DifferenceReport")) {
                return (DifferenceReportController) t.getProperties().get("Controller");
            }
        }
        return null;
    }

    /**
     * Combines the save flags and the difference-report veto, and stops at the first TYPE_ERROR.
     * prj only decides whether anything is asked; both checks look at the project currently held
     * in projectProperty.
     */
    private int getActionFlags(Project prj, boolean saveConfirmed) {
        int rVal = 0;
        if (prj == null) {
            return 0;
        }
        int actionFlags = getSaveFlags(this.projectProperty.getValue(), saveConfirmed);
        if (actionFlags == TYPE_ERROR) {
            return TYPE_ERROR;
        }
        rVal |= actionFlags;
        actionFlags = getDifferenceFlags(this.projectProperty.getValue());
        if (actionFlags == TYPE_ERROR) {
            return TYPE_ERROR;
        }
        rVal |= actionFlags;
        return rVal;
    }

    /**
     * Saves without closing: it asks or confirms the save, then applies and writes according to
     * the resulting flags.
     */
    private boolean saveProject(Project prj, boolean saveConfirmed, boolean isNew) {
        int flags = getSaveFlags(prj, saveConfirmed);
        return applyActions(prj, flags, isNew);
    }

    /**
     * Applies pending editor changes first and writes files only if every apply succeeded, so a
     * rejected editor change stops the project files being written. isNewProject skips the backup
     * and version increment in saveProjectFiles.
     */
    private boolean applyActions(Project prj, int actionFlags, boolean isNewProject) {
        boolean success = true;
        if (actionFlags == TYPE_ERROR) {
            return false;
        }

        if ((actionFlags & FLAG_APPLY) > 0) {
            // Apply pending changes in the open mapping editors
            success = canApplyMappings(prj);
        }
        if ((actionFlags & FLAG_SAVE) > 0) {
            // Save project changes
            if (success) {
                success = success && saveProjectFiles(prj, isNewProject);
            }
        }
        return success;
    }

    /**
     * Completes a settled action. It applies or saves per the flags, reverts editor changes the
     * user chose not to apply, and closes the project when FLAG_CLOSE is set. A failure at any
     * step returns false and leaves the project open.
     */
    private boolean finishAction(Project prj, int actionFlags) {
        boolean success = true;
        if (actionFlags == TYPE_ERROR) {
            return false;
        }
        if (success) {
            success = applyActions(prj, actionFlags, false);
        }
        if (hasUnsavedMappings(prj) && success && (actionFlags & FLAG_APPLY) == 0) {
            // Revert mapping editor changes that were not applied
            applyMappings(prj);
        }
        // A failed apply or save skips the close, so the user does not lose the project while
        // changes are unsaved.
        if (success && this.projectProperty.getValue() != null) {
            if ((actionFlags & FLAG_CLOSE) > 0) { //Close project and mapping editors 
                // Tabs are closed before setProject(null), because closeProjectTabs matches tabs
                // against the project still held in projectProperty.
                closeProjectTabs();
                showMappings.setValue(false);
                this.projectProperty.getValue().close();
                setProject((Project) null);
            }
        }
        return success;
    }

    /**
     * FXML initialisation. It binds the view panels and menus to executionView, tracks the open
     * project's name and connection, installs the empty tree and the cell factory, creates the
     * task tracker, and finally loads the execution panels.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        bindMenus();
        pnlExecutionView.visibleProperty().bind(executionView);
        pnlDesignView.visibleProperty().bind(Bindings.not(executionView));
        // canRunDifference is unbound before it is set, because JavaFX rejects set on a bound
        // property.
        this.projectProperty.addListener((observable, oldValue, newValue) -> {
            projectName.setValue(newValue == null ? "" : newValue.getSettings().getName());
            if (newValue == null) {
                canRunDifference.unbind();
                canRunDifference.setValue(Boolean.FALSE);
            } else {
                canRunDifference.bind(newValue.connectedProperty());
            }

        });
        // Switching views rebinds effectiveProject, the project the Target Count menu item depends
        // on. The design view follows the open project; the execution view follows the execution
        // list's selected target.
        executionView.addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue) {// Design View
                    effectiveProject.bind(projectProperty);
                } else {
                    effectiveProject.bind(executionList.selectedTargetProperty());
                }
                updateTitle();
            }
        });
        // Starts with no project: placeholder tree root, disabled project menus and a design
        // title.
        setProject((Project) null);
        treeProject.setCellFactory(new Callback<TreeView<String>, TreeCell<String>>() {
            @Override
            public TreeCell<String> call(TreeView<String> p) {
                return new ProjectTreeCell();
            }
        });
        taskRunner = new TaskTracker(pBarLoading, lblLoading);
        // This runs before bindExecutionPanels, which is safe because the false branch of the view
        // listener does not touch executionList.
        executionView.set(false);// To ensure the change listener above is always invoked
        try {
            // A failure here is only printed; the execution panel fields then stay null.
            bindExecutionPanels();
        } catch (Exception ex) {
            System.err.println("Initialisation Error");
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Closes every tab whose Source property equals the given mapping. Each tab is removed from
     * the pane through the iterator first, and is then passed to DialogHelper.closeTab if
     * canCloseTab allows it.
     */
    public void closeDmdTabs(DataMappingDefinition source) {
        Iterator<Tab> i = tpElements.getTabs().iterator();
        while (i.hasNext()) {
            Tab t = i.next();
            ConnectionConfig d = (ConnectionConfig) t.getProperties().get("Source");
            if (d != null && source != null) {
                if (d.equals(source)) {
                    i.remove();
                    if (DialogHelper.canCloseTab(t)) {
                        DialogHelper.closeTab(t);
                    }
                }
            }
        }
    }

    /**
     * Closes every tab whose Project property equals the open project. Tabs without a Project
     * property, or any tab when no project is open, are left alone.
     */
    public void closeProjectTabs() {
        Iterator<Tab> i = tpElements.getTabs().iterator();
        while (i.hasNext()) {
            Tab t = i.next();
            Project p = (Project) t.getProperties().get("Project");
            if (p != null && this.projectProperty.getValue() != null) {
                if (p.equals(this.projectProperty.getValue())) {
                    i.remove();
                    if (DialogHelper.canCloseTab(t)) {
                        DialogHelper.closeTab(t);
                    }
                }
            }
        }
    }

    /**
     * Loads About.fxml into a new window-modal stage owned by the main window. showAndWait blocks
     * this handler until the dialog closes. The other dialog helpers below follow the same load,
     * wire, show pattern.
     */
    private void showAboutDialog() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("About.fxml"));
            Stage newStage = new Stage();
            Parent root = loader.load();
            AboutController controller = loader.getController();
            controller.setStage(newStage);
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.setTitle("About Precision Bridge");
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(primaryStage);
            newStage.showAndWait();
        } catch (IOException ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Failed to open About Dialog", ex);
        }
    }

    /**
     * Properties step for a project being opened (open type 1). On confirmation, connection
     * changes prompt a save, and the project is disconnected so the connection is made again when
     * openProject calls setProject. Returns whether the dialog was confirmed.
     */
    private boolean editProjectProperties(Project prj) {
        ProjectPropertiesController controller;
        try {
            controller = ProjectPropertiesController.showDialog(prj, primaryStage, 1, null);
        } catch (Exception ex) {
            Dialogs.showError(prj, "Failed to open Project Properties", ex);
            return false;
        }
        if (controller.isConfirmed()) {
            if (controller.hasConnectionChanges()) {
                saveProject(prj, false, false);
            }
            try {
                prj.disconnect();
            } catch (Exception ex) {
                Dialogs.showError(prj, "Authentication Update Failed", ex);
            }
        }
        return controller.isConfirmed();
    }

    /**
     * Properties dialog for creating a project (TYPE_CREATE) or editing the open one (0). Source
     * and target resets are applied to the currently open project. A confirmed create writes the
     * files as new and reports success. A confirmed edit with connection changes reconnects in the
     * background and then refreshes the menus.
     */
    private boolean openProjectPropertiesDialog(Project prj, int openType, String newFromTemplateName) {
        ProjectPropertiesController controller;
        try {
            controller = ProjectPropertiesController.showDialog(prj, primaryStage, openType, newFromTemplateName);
        } catch (Exception ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Failed to open Project Properties", ex);
            return false;
        }
        if (this.projectProperty.getValue() != null) {
            if (controller.isSourceServerChanged()) {
                this.projectProperty.getValue().resetSource();
            }
            if (controller.isTargetServerChanged()) {
                this.projectProperty.getValue().resetTarget();
            }
        }
        // saveProjectFiles runs only for a confirmed create, because && stops at the first false
        // test.
        if (controller.isConfirmed() && openType == TYPE_CREATE && saveProjectFiles(prj, openType == TYPE_CREATE)) {
            Dialogs.showInfo(String.format("%s Created", prj.getSettings().isTemplate() ? "Template" : "Project"), String.format("%s %s has been created.", prj.getSettings().isTemplate() ? "Template" : "Project", prj.getSettings().getName()));
        }
        if (controller.isConfirmed()) {
            try {
                prj.disconnect();
            } catch (Exception ex) {
                Dialogs.showError(prj, "Authentication Update Failed", ex);
            }
        }
        if (controller.hasConnectionChanges() && controller.isConfirmed() && openType == 0) {
            // These controls are disabled and show a wait cursor while the reconnect task runs.
            Region[] lockControls = {treeProject, menuBar, toolBar};
            Callback runOnComplete = new Callback() {
                @Override
                public Object call(Object param) {
                    setProjectMenuEnabled(MainController.this.projectProperty.getValue() != null);
                    setProjectActionsEnabled(MainController.this.projectProperty.getValue() != null, MainController.this.projectProperty.getValue() != null && MainController.this.projectProperty.getValue().isConnected(), MainController.this.projectProperty.getValue() != null && MainController.this.projectProperty.getValue().getSettings().isTemplate());
                    pBarLoading.visibleProperty().unbind();
                    lblLoading.visibleProperty().unbind();
                    lblLoading.setVisible(false);
                    pBarLoading.setVisible(false);
                    return null;
                }
            };
            // The same callback is passed for success and failure, so the menus are refreshed from
            // the project's connection state either way.
            runBackgroundTask(prj, pBarLoading, lblLoading, lockControls, runOnComplete, runOnComplete);
        }
        return controller.isConfirmed();
    }

    private void showProjectVariables(Project prj) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("ProjectVariableEditor.fxml"));
            Stage newStage = new Stage();
            Parent root = loader.load();
            VariableEditorController controller = loader.getController();
            // The editor works directly on the project's settings object.
            controller.setVariableSource(prj.getSettings());
            controller.setStage(newStage);
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.setTitle("Precision Bridge - Project Variables");
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(primaryStage);
            newStage.showAndWait();
        } catch (IOException ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Failed to open Project Variables", ex);
        }
    }

    private void showBusinessHours(Project prj) throws Exception {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("BusinessHours.fxml"));
            Stage newStage = new Stage();
            Parent root = loader.load();
            BusinessHoursController controller = loader.getController();
            controller.setStage(newStage);
            controller.setProject(prj);
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.setTitle(String.format("Precision Bridge - Project Business Hours", prj.getSettings().getName()));
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(primaryStage);
            newStage.showAndWait();
        } catch (IOException ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Failed to open Project Business Hours", ex);
        }
    }

    /**
     * Delegates to the execution history panel's load dialog.
     */
    public void showMigrationReport(Project prj) {
        executionReports.showLoadDialog();
    }

    public void showTargetCountReport(Project prj) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("reports/TargetCountReportDialog.fxml"));
            Stage newStage = new Stage();
            Parent root = loader.load();
            TargetCountDialog rptController = loader.getController();
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            rptController.setStage(newStage);
            newStage.setTitle("Precision Bridge - Target Count Report");
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(primaryStage);
            // The project is set and the report refreshed before showAndWait, so data is already
            // loaded when the dialog appears.
            rptController.setProject(prj);
            rptController.refresh();
            newStage.showAndWait();
        } catch (Exception ex) {
            Dialogs.showError(prj, "Failed to open report dialog", ex);
        }
    }

    private void showLogging(Project prj) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("DesignTimeLogging.fxml"));
            Stage newStage = new Stage();
            Parent root = loader.load();
            LogSettingsDialog controller = loader.getController();
            controller.setSettings(prj);
            controller.setDialogStage(newStage);
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.setTitle(String.format("Precision Bridge - Logging", prj.getSettings().getName()));
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(primaryStage);
            newStage.showAndWait();
        } catch (IOException ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Failed to open Project Variables", ex);
        }
    }

    /**
     * Shows the New Data Mapping dialog for p and, if it produced a mapping, opens that mapping in
     * an editor tab for the current project. Returns false only when the dialog cannot be loaded.
     */
    public boolean showNewMappingDialog(Project p) {
        NewFormMappingController controller;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("NewDMDMapping.fxml"));
            Stage popupStage = new Stage();
            Parent root = loader.load();
            Scene scene = new Scene(root);
            popupStage.setScene(scene);
            popupStage.setTitle(String.format("New Data Mapping"));
            popupStage.initModality(Modality.WINDOW_MODAL);
            popupStage.initOwner(primaryStage);
            controller = loader.getController();
            controller.setContext(p);
            controller.setStage(popupStage);
            popupStage.showAndWait();
            // Resets the main window's cursor after the modal dialog closes.
            this.getStage().getScene().setCursor(Cursor.DEFAULT);

        } catch (IOException ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Failed to Open New Mapping Dialog", ex);
            return false;
        }
        if (controller.getResult() != null) {
            this.openFormMapping(controller.getResult(), this.projectProperty.getValue());
            return true;
        }
        return true;
    }

    /**
     * Enables the file-level project items whenever a project is open, whether or not it is
     * connected.
     */
    public void setProjectMenuEnabled(boolean projectIsOpen) {
        mi_CloseProject.setDisable(!projectIsOpen);
        mi_SaveProject.setDisable(!projectIsOpen);
        mi_MoveProject.setDisable(!projectIsOpen);
        mi_SaveAs.setDisable(!projectIsOpen);
        mi_RenameProject.setDisable(!projectIsOpen);
    }

    /**
     * Properties and Logging need only an open project. Mapping list, New Mapping, Variables and
     * Business Hours also need the project to be initialised. Execute also needs it not to be a
     * template. For example, a connected template leaves everything enabled except Execute.
     */
    public void setProjectActionsEnabled(boolean projectIsOpen, boolean projectIsInitialised, boolean projectIsTemplate) {

        mi_ProjectProperties.setDisable(!projectIsOpen);
        mi_DMDList.setDisable(!projectIsOpen || !projectIsInitialised);
        mi_Execute.setDisable(!projectIsOpen || !projectIsInitialised || projectIsTemplate);
        mi_NewMapping.setDisable(!projectIsOpen || !projectIsInitialised);
        mi_ProjectVariables.setDisable(!projectIsOpen || !projectIsInitialised);
        mi_ProjectBusinessHours.setDisable(!projectIsOpen || !projectIsInitialised);
        mi_ProjectLogging.setDisable(!projectIsOpen);
    }

    /**
     * Without a licence, both views' file menus, the Project menu and the Execute menu are
     * disabled.
     */
    public void setLicenceMenusEnabled(boolean productIsLicenced) {
        men_File.setDisable(!productIsLicenced);
        men_Project.setDisable(!productIsLicenced);
        menEFile.setDisable(!productIsLicenced);
        menExecute.setDisable(!productIsLicenced);
    }

    /**
     * Makes prj the design project. It moves this controller's observer from the old settings to
     * the new, attaches the title listeners, and records the folder as recent. For a non-null
     * project, the source and target are connected on a worker thread with the UI locked, and the
     * tree and menus are filled only on success. A failed connection unloads the project again. A
     * null project skips the task and applies the empty state straight away.
     */
    public void setProject(final Project prj) {
        Region[] lockControls = {treeProject, menuBar, toolBar};
        Callback runOnComplete = new Callback() {
            @Override
            public Object call(Object param) {
                // Identifiers are assigned only after both connections succeed.
                if (prj!= null) prj.getSettings().autoAssignIdentifiers();
                setTreeRoot(prj);
                updateTitle();
                setProjectMenuEnabled(prj != null);
                setProjectActionsEnabled(prj != null, prj != null && prj.isConnected(), prj != null && prj.getSettings().isTemplate());
                return null;
            }
        };
        Callback runOnError = new Callback() {
            @Override
            public Object call(Object param) {
                // On failure all observers are removed from the settings, along with the stored
                // title listeners, before the project is cleared.
                if (MainController.this.projectProperty.getValue() != null) {
                    MainController.this.projectProperty.getValue().getSettings().deleteObservers();
                    MainController.this.projectProperty.getValue().getSettings().versionProperty().removeListener(versionListener);
                    MainController.this.projectProperty.getValue().getSettings().nameProperty().removeListener(nameListener);
                }
                MainController.this.projectProperty.setValue(null);
                setProjectMenuEnabled(false);
                setProjectActionsEnabled(false, false, false);
                setTreeRoot(null);
                updateTitle();
                return null;
            }
        };
        if (this.projectProperty.getValue() != null) {
            this.projectProperty.getValue().getSettings().deleteObserver(this);
        }
        // Setting the property fires the listener from initialize, which updates projectName and
        // the difference-report binding.
        this.projectProperty.setValue(prj);
        if (this.projectProperty.getValue() != null) {
            this.projectProperty.getValue().getSettings().addObserver(this);
            versionListener = createVersionListener();
            this.projectProperty.getValue().getSettings().versionProperty().addListener(versionListener);
            nameListener = createNameListener();
            this.projectProperty.getValue().getSettings().nameProperty().addListener(nameListener);
            AppSettings.getInstance().addRecentProject(this.projectProperty.getValue().getProjectFolder());
        }
        updateTitle();
        if (prj != null) {
            runBackgroundTask(prj, pBarLoading, lblLoading, lockControls, runOnComplete, runOnError);
        } else {
            runOnComplete.call(null);
        }
    }

    /**
     * Returns the first tab whose Type equals tabType and whose Source equals source, matched with
     * equals. Tabs registered without either value never match. The types in use are "DMD",
     * "DMDList" and "DifferenceReport".
     */
    public Tab findTab(String tabType, Object source) {

        for (Tab t : tpElements.getTabs()) {
            String iType = (String) t.getProperties().get("Type");
            Object iSource = (Object) t.getProperties().get("Source");
            if (iType != null && iSource != null) {
                if (iType.equals(tabType) && iSource.equals(source)) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Writes the property keys that findTab, findDifferenceController, setShowMappings and the
     * unsaved-change helpers read; a tab registered without them is invisible to those methods.
     */
    public void registerTab(Tab tab, Project project, Object controller, String type, StatefulItem source, String tooltip) {
        tab.getProperties().put("Project", project);
        tab.getProperties().put("Controller", controller);
        tab.getProperties().put("Source", source);
        tab.getProperties().put("Type", type);
        tab.setTooltip(new Tooltip(tooltip));
    }

    /**
     * Observer callback from the project settings, registered in setProject. Only
     * INVALIDATE_MAPPING change events from a ProjectModel produce a warning; everything else is
     * ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof ProjectModel && arg instanceof ChangeEvent) {
            if (((ChangeEvent) arg).getKind() == ChangeEvent.ChangeKind.INVALIDATE_MAPPING) {
                Dialogs.showWarning("Invalid References Detected", ((ChangeEvent) arg).getMessage());
            }
        }
    }

    /**
     * Opens or focuses the editor tab for one form mapping. A new tab is prepared here and its
     * loading runs as a BackgroundTask through taskRunner. The completion callback registers the
     * tab, installs its close handlers and adds it to the pane only if loading did not fail, so a
     * failed load leaves no tab behind.
     */
    public void openFormMapping(DataMappingDefinition dmd, Project project) {
        WeakReference<DataMappingDefinition> src = new WeakReference<>(dmd);
        if (dmd == null) {
            return;
        }
        // A mapping with tasks still pending in the tracker cannot be opened again until they
        // finish.
        if (this.taskRunner.hasTasks(dmd)) {
            Dialogs.showWarning("Operation in Progress", "Please wait for the current operation to complete");
            return;
        }
        try {
            if (dmd.findTargetForm() == null) {
                Dialogs.showError(dmd, "Unable to Open Form Mapping", "The Target Form to which this Form Mapping relates to does not exist on the Target Server.");
                return;
            }
            FXMLLoader loader = new FXMLLoader(getClass().getResource("DMD.fxml"));
            AnchorPane p = loader.load();
            // An existing tab for the same mapping is selected instead of opening a second editor.
            Tab existingTab = findTab("DMD", dmd);
            if (existingTab != null) {
                this.getTabPane().getSelectionModel().select(existingTab);
                return;
            }
            Tab dmdTab = new Tab(String.format("%s", dmd.getIdentifier()));
            dmdTab.setContent(p);
            DmdEditorController controller = loader.getController();
            controller.attachStage(primaryStage);
            controller.initialiseForms(project, dmd);
            controller.setOwnerTab(dmdTab);
            controller.populateTypeFilter();
            controller.onFirstShow();
            controller.initOptions();
            // New editors start with the current difference-column setting.
            controller.setDifferenceColumnVisible(showMappings.getValue());

            Callback<Throwable, String> exceptionCallback = new Callback<Throwable, String>() {
                @Override
                public String call(Throwable ex) {
                    Dialogs.showError(project, "Failed to Initialise Mappings List", ex);
                    return ex.getMessage();
                }
            };
            Callback<BackgroundTask, String> completionCallback = new Callback<BackgroundTask, String>() {
                @Override
                public String call(BackgroundTask bgTask) {
                    if (!bgTask.isFailed()) {
                        controller.setFiltersShown(false);
                        // The tab title follows the mapping's identifier, so Change Identifier
                        // renames an open tab.
                        dmdTab.textProperty().bind(dmd.identifierProperty());
                        MainController.this.registerTab(dmdTab, project, controller, "DMD", dmd, String.format("Mappings %s->%s", dmd.getSourceDisplayName(), dmd.getTargetDisplayName()));
                        dmdTab.setOnCloseRequest(new EventHandler<Event>() {
                            @Override
                            public void handle(Event event) {
                                if (controller != null) {
                                    // The prompt is skipped for a mapping marked DELETED, which
                                    // the tree's Delete action sets. askYesNoCancel gives -1 to
                                    // keep the tab open, 1 to apply (keeping the tab open if the
                                    // apply fails) and 0 to close and discard.
                                    if (controller.hasUnsavedChanges() && dmd.stateProperty().getValue() != StatefulItem.ItemState.DELETED) {
                                        switch (Dialogs.askYesNoCancel(dmdTab.getText() + " : Changes not Applied ", controller.describePendingChanges() + "\n\nDo you want to apply these changes before closing?")) {
                                            case -1:
                                                event.consume();
                                                break;
                                            case 1:
                                                if (!controller.applyChanges()) {
                                                    event.consume();
                                                }
                                                break;
                                            case 0:
                                                break;
                                        }
                                    }
                                }
                            }
                        });
                        dmdTab.setOnClosed(new EventHandler<Event>() {
                            @Override
                            public void handle(Event event) {
                                if (controller != null) {
                                    // Removes the map entry and detaches the same listener from
                                    // the editor. The tab's properties are then cleared and its
                                    // handlers dropped, so closed tabs keep no references to the
                                    // controller or the mapping.
                                    ChangeListener c = MainController.this.uiEventListeners.remove(controller);
                                    controller.dispose();
                                    controller.backgroundTaskProperty.removeListener(c);
                                    dmdTab.getProperties().clear();
                                    dmdTab.setOnClosed(null);
                                    dmdTab.setOnCloseRequest(null);
                                }
                            }
                        });
                        MainController.this.getTabPane().getTabs().add(dmdTab);
                        // Forwards the editor's UI task requests to handleUiEvent, which runs them
                        // through the shared task tracker.
                        ChangeListener<UiTaskEvent> uiEventListener = new ChangeListener<UiTaskEvent>() {
                            @Override
                            public void changed(ObservableValue<? extends UiTaskEvent> observable, UiTaskEvent oldValue, UiTaskEvent newValue) {
                                if (newValue != null) {
                                    MainController.this.handleUiEvent(newValue);
                                }
                            }
                        };
                        controller.backgroundTaskProperty.addListener(uiEventListener);
                        MainController.this.uiEventListeners.put(controller, uiEventListener);
                        MainController.this.getTabPane().getSelectionModel().select(dmdTab);
                        try {
                            // Runs after the tab is shown; a failure is reported but leaves the
                            // editor open.
                            controller.removeInvalidTargets();
                        } catch (Exception ex) {
                            Dialogs.showError(dmd, "Orphan Mapping Check Failed", ex);
                        }

                        controller.configureColumnResize();

                    }
                    return null;
                }

            };

            // Loading steps run in this order: source filter set up, mappings loaded (told whether
            // the mapping has differences), source filter reloaded, key mappings and deletion
            // options prepared.
            BackgroundTask task = new BackgroundTask(String.format("Loading Mappings %s->%s...", dmd.getSourceDisplayName(), dmd.getTargetDisplayName()), dmd, exceptionCallback, completionCallback) {

                @Override
                protected Object call() throws Exception {
                    controller.initSourceFilter();
                    controller.loadMappings(dmd.hasDifferences());
                    controller.reloadSourceFilter();
                    controller.initKeyMappings();
                    controller.initDeletionOptions();
                    return null;
                }
            };
            taskRunner.submit(task);
        } catch (Exception ex) {
            Dialogs.showError(project, "Failed to Open Mappings List", ex);
        }
    }

    /**
     * Stores the new setting and pushes it to every open editor tab, which also refreshes its
     * entries, and to every mapping list tab.
     */
    public void setShowMappings(boolean show) {
        showMappings.setValue(show);
        for (Tab tab : tpElements.getTabs()) {
            String tabType = (String) tab.getProperties().get("Type");
            if (tabType != null) {
                if (tabType.equals("DMD")) {
                    DmdEditorController controller = (DmdEditorController) tab.getProperties().get("Controller");
                    controller.mappingList.refreshEntries();
                    controller.setDifferenceColumnVisible(show);
                }
                if (tabType.equals("DMDList")) {
                    MappingListController controller = (MappingListController) tab.getProperties().get("Controller");
                    controller.setDifferencesVisible(show);
                }
            }
        }
    }

    /**
     * Writes the project in three stages. For an existing project it first backs up and increments
     * the version, so the saved file carries the new number (version 4 becomes 5, and the title
     * follows through the version listener). It then writes the XML definition, then the project
     * state. A failure in the first two stages returns false; a state failure is only reported,
     * and true is still returned because the definition was written.
     */
    private boolean saveProjectFiles(Project prj, boolean isNew) {
        try {
            if (!isNew) {
                prj.backupProject();
                prj.getSettings().incrementVersion();
            }
        } catch (Exception e) {
            Dialogs.showError(prj, "Save Project Failed.", e);
            return false;
        }
        try {
            prj.getSettings().saveToFile(prj.getProjectXmlFile());
        } catch (Exception e) {
            if (isNew) {
                Dialogs.showError(prj, "Failed to Create New Project", e);

            } else {
                Dialogs.showError(prj, "Failed to Save Project", e);
            }
            return false;
        }
        try {
            prj.saveState();
        } catch (Exception ex) {
            Dialogs.showError(prj, "Failed to Save ProjectSettings", String.format("The Project Definition was saved, but failed to save Project Settings%n%s", ex.getMessage()));
        }
        return true;
    }

    /**
     * Save action for the menu: no project or a false result from saveProject, including a
     * cancelled apply prompt, is reported to the user.
     */
    private void saveCurrentProject(Project project) {
        try {
            if (project == null) {
                Dialogs.showError("Failed to Save Project", "No project is currently open");
                return;
            }
            if (!saveProject(project, true, false)) {
                Dialogs.showError("Save Failed", String.format("Project '%s' was not saved", project.getSettings().getName()));
            }
        } catch (Exception ex) {
            Dialogs.showError(project, "Unexpected Error", ex);
        }
    }

    /**
     * Prompts for a new identifier; the validator accepts only non-empty values the mapping
     * reports as unique and shows an error for anything else. When promptInput returns null the
     * identifier is left unchanged.
     */
    public void changeIdentifier(DataMappingDefinition dmd) {
        if (dmd != null) {
            String newIdentifier = Dialogs.promptInput("Set New Identifier", "Enter New Identifier", dmd.getIdentifier(),
                    new Callback<String, Boolean>() {
                @Override
                public Boolean call(String param) {
                    if (param != null && !param.isEmpty()) {
                        if (dmd.isUniqueIdentifier(param)) {
                            return true;
                        }
                    }
                    Dialogs.showError("Invalid Value", String.format("The Identifier for this Form Mapping must be non-null and unique within the Project\n[%s]", param));
                    return false;
                }
            }
            );
            if (newIdentifier != null)
                dmd.setIdentifier(newIdentifier);
        }
    }

    /**
     * Opens the project's Mappings List tab, or selects the existing one, keyed by the project
     * settings object. The tooltip is built from the project's location and name and passed
     * through project.getTargetName.
     */
    private void showDmdList(Project project) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("DMDList.fxml"));
            AnchorPane p = loader.load();
            Tab existingTab = findTab("DMDList", project.getSettings());
            if (existingTab != null) {
                tpElements.getSelectionModel().select(existingTab);
                return;
            }
            MappingListController controller = loader.getController();
            controller.setMappingModel(project);
            controller.setNavigator(this);
            Tab dmdList = new Tab("Mappings List");
            this.registerTab(dmdList, project, controller, "DMDList", project.getSettings(), project.getTargetName(String.format("%s/%s - [#Form#] Mapping List", project.getSettings().getLocation(), project.getSettings().getName())));
            dmdList.setContent(p);
            tpElements.getTabs().add(dmdList);
            tpElements.getSelectionModel().select(dmdList);
            controller.setDifferencesVisible(showMappings.getValue());
            controller.styleTable();
        } catch (IOException ex) {
            Dialogs.showError(project, "Failed to Open Mappings List", ex);
        }
    }

    /**
     * Opens one Difference Report tab per project settings object. Closing is vetoed when the
     * report's confirmClose refuses; otherwise the report's link back to this controller is
     * cleared.
     */
    private void showDifferenceReport(Project project) {
        try {
            Tab existingTab = findTab("DifferenceReport", project.getSettings());
            if (existingTab != null) {
                tpElements.getSelectionModel().select(existingTab);
                return;
            }
            FXMLLoader loader = new FXMLLoader(getClass().getResource("reports/difference/DifferenceReport.fxml"));
            AnchorPane p = loader.load();
            DifferenceReportController rptController = loader.getController();
            rptController.setMainController(this);
            rptController.setProject(project);
            Tab tabDiffRpt = new Tab("Difference Report");
            this.registerTab(tabDiffRpt, project, rptController, "DifferenceReport", project.getSettings(), "Difference Report");
            tabDiffRpt.setOnCloseRequest(new EventHandler<Event>() {

                @Override
                public void handle(Event event) {
                    if (!rptController.confirmClose()) {
                        event.consume();
                    } else {
                        rptController.setMainController((MainController) null);
                    }
                }
            });
            tabDiffRpt.setContent(p);
            tpElements.getTabs().add(tabDiffRpt);
            tpElements.getSelectionModel().select(tabDiffRpt);
        } catch (IOException ex) {
            Dialogs.showError(project, "Failed to Open Differences Report", ex);
        }
    }

    /**
     * Chooses the tree context menu by exact class, so subclasses of these types get no menu.
     */
    private ContextMenu getContextMenuFor(Class c) {
        if (c.equals(DataMappingDefinition.class)) {
            return getMappingContextMenu();
        } else if (c.equals(Project.class)) {
            return getProjectContextMenu();
        } else {
            return null;
        }
    }

    /**
     * Picks the tree icon by exact class. The placeholder project, which has null settings, gets
     * none. A mapping gets the error icon when either its source or target form cannot be found.
     */
    private ImageView getIconFor(Object item) {
        if (item.getClass().equals(Project.class)) {
            if (((Project) item).getSettings() == null) {
                return null;
            } else if (((Project) item).getSettings().isTemplate()) {
                return new ImageView(templateIcon);
            } else {
                return new ImageView(projectIcon);
            }
        } else if (item.getClass().equals(DataMappingDefinition.class)) {
            DataMappingDefinition dmd = (DataMappingDefinition) item;
            if (dmd.findTargetForm() != null && dmd.findSourceForm() != null) {
                return new ImageView(dmdIcon);
            } else {
                return new ImageView(dmdErrorIcon);
            }
        } else {
            return null;
        }
    }

    /**
     * Only connection configurations get a tooltip; it is rebuilt from describe each time it is
     * shown.
     */
    private Tooltip getTooltipFor(Object item) {
        if (item instanceof ConnectionConfig) {
            return new SourceTooltip((ConnectionConfig) item);
        } else {
            return null;
        }
    }

    /**
     * Builds the mapping context menu once. Every time it is shown, Move Up and Move Down are
     * disabled at the ends of the list, the toggle item's text is set from the selected mapping,
     * and items flagged NEEDS_CACHE are disabled while the project is not connected.
     */
    private ContextMenu getMappingContextMenu() {
        if (mappingContextMenu == null) {
            mappingContextMenu = new ContextMenu();
            mappingContextMenu.setOnShown(new EventHandler() {

                @Override
                public void handle(Event t) {
                    DataMappingDefinition selectedItem = (DataMappingDefinition) getSelectedItemValue();
                    for (MenuItem m : mappingContextMenu.getItems()) {
                        if (m.getText() != null) {
                            if (m.getText().equals("Move Up")) {
                                m.setDisable(MainController.this.projectProperty.getValue().getSettings().isFirstMapping(selectedItem));
                            }
                            if (m.getText().equals("Move Down")) {
                                m.setDisable(MainController.this.projectProperty.getValue().getSettings().isLastMapping(selectedItem));
                            }
                            // The toggle item is found by id rather than text because its text
                            // switches between Enable and Disable.
                            if (m.getId() != null && m.getId().equals("toggleEnable")) {
                                if (!selectedItem.isEnabled()) {
                                    m.setText("Enable");
                                } else {
                                    m.setText("Disable");
                                }
                            }
                        }
                        if (m.getProperties().get("NEEDS_CACHE") != null) {
                            m.disableProperty().set((MainController.this.projectProperty.getValue() == null || !MainController.this.projectProperty.getValue().isConnected()));
                        }
                    }
                }
            });
            // The View Mappings label is passed through the project's getTargetName when the menu
            // is first built, and the item is flagged so it needs a connected project.
            MenuItem viewMappings = new MenuItem(this.projectProperty.getValue().getTargetName("View [#Field#] Mappings"));
            viewMappings.getProperties().put("NEEDS_CACHE", true);
            viewMappings.setOnAction(new EventHandler() {

                @Override
                public void handle(Event t) {
                    DataMappingDefinition selectedItem = (DataMappingDefinition) getSelectedItemValue();
                    if (selectedItem != null) {
                        openFormMapping(selectedItem, MainController.this.projectProperty.getValue());
                    }
                }
            });
            MenuItem moveUpItem = new MenuItem("Move Up");
            moveUpItem.setOnAction(new EventHandler() {

                @Override
                public void handle(Event t) {
                    try {
                        // The tree item is captured before the move and selected again afterwards,
                        // so the selection follows the moved mapping.
                        TreeItem selectedItem = getSelectedTreeItem();
                        DataMappingDefinition selectedObject = (DataMappingDefinition) getSelectedItemValue();
                        if (selectedItem != null) {
                            MainController.this.projectProperty.getValue().getSettings().moveFormMappingUp(selectedObject);
                            treeProject.getSelectionModel().select(selectedItem);
                        }
                    } catch (Exception ex) {
                        Dialogs.showError(MainController.this.projectProperty.getValue(), "Unexpected Error", ex);
                    }

                }
            });
            MenuItem moveDownItem = new MenuItem("Move Down");
            moveDownItem.setOnAction(new EventHandler() {

                @Override
                public void handle(Event t) {
                    try {
                        TreeItem selectedItem = getSelectedTreeItem();
                        DataMappingDefinition selectedObject = (DataMappingDefinition) getSelectedItemValue();
                        if (selectedItem != null) {
                            MainController.this.projectProperty.getValue().getSettings().moveFormMappingDown(selectedObject);
                            treeProject.getSelectionModel().select(selectedItem);
                        }
                    } catch (Exception ex) {
                        Dialogs.showError(MainController.this.projectProperty.getValue(), "Unexpected Error", ex);
                    }
                }
            });
            MenuItem deleteItem = new MenuItem("Delete");
            deleteItem.setOnAction(new EventHandler() {

                @Override
                public void handle(Event t) {
                    try {
                        DataMappingDefinition selectedItem = (DataMappingDefinition) getSelectedItemValue();
                        if (selectedItem != null) {
                            // askYesNo returns 1 for Yes. The mapping is removed from the
                            // settings, the tree selection is cleared, and the mapping is then
                            // marked DELETED, which makes an open editor tab skip its apply prompt
                            // when closed.
                            if (Dialogs.askYesNo(String.format("Confirm Delete of mapping for %s",
                                    selectedItem.getTargetDisplayName()),
                                    MainController.this.projectProperty.getValue().getTargetName(String.format("Any [#Field#] mappings or other information stored will also be removed.%nDo you still want to delete the Mapping for '%s'", selectedItem.getTargetDisplayName()))) == 1) {
                                try {
                                    MainController.this.projectProperty.getValue().getSettings().removeFormMapping(selectedItem);
                                    treeProject.getSelectionModel().select(null);
                                    selectedItem.stateProperty().set(StatefulItem.ItemState.DELETED);
                                } catch (Exception ex) {
                                    Dialogs.showError("Failed to Remove Form Mapping", ex.getMessage());
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Dialogs.showError(MainController.this.projectProperty.getValue(), "Unexpected Error", ex);
                    }
                }
            });
            MenuItem changeIDItem = new MenuItem("Change Identifier");
            changeIDItem.setOnAction(new EventHandler() {

                @Override
                public void handle(Event t) {
                    try {
                        DataMappingDefinition selectedItem = (DataMappingDefinition) getSelectedItemValue();
                        changeIdentifier(selectedItem);
                    } catch (Exception ex) {
                        Dialogs.showError(MainController.this.projectProperty.getValue(), "Unexpected Error", ex);
                    }
                }
            });
            MenuItem toggleEnableItem = new MenuItem("Enable");
            toggleEnableItem.setId("toggleEnable");
            toggleEnableItem.setOnAction(new EventHandler() {

                @Override
                public void handle(Event t) {
                    try {
                        DataMappingDefinition selectedItem = (DataMappingDefinition) getSelectedItemValue();
                        // Flips the mapping's enabled flag; the cell then styles disabled mappings
                        // with the treeItemDisabled class.
                        selectedItem.setEnabled(!selectedItem.isEnabled());
                    } catch (Exception ex) {
                        Dialogs.showError(MainController.this.projectProperty.getValue(), "Unexpected Error", ex);
                    }

                }
            });

            // Order of the final menu: View Mappings, separator, Change Identifier,
            // Enable/Disable, Move Up, Move Down, separator, Delete.
            mappingContextMenu.getItems().add(viewMappings);
            mappingContextMenu.getItems().add(new SeparatorMenuItem());

            mappingContextMenu.getItems().add(changeIDItem);
            mappingContextMenu.getItems().add(toggleEnableItem);
            mappingContextMenu.getItems().add(moveUpItem);
            mappingContextMenu.getItems().add(moveDownItem);

            mappingContextMenu.getItems().add(new SeparatorMenuItem());

            mappingContextMenu.getItems().add(deleteItem);

        }
        return mappingContextMenu;
    }

    private ContextMenu getProjectContextMenu() {
        return projectContextMenu;
    }

    /**
     * Returns the selected tree value only while the tree has focus, and null otherwise.
     */
    private Object getSelectedItemValue() {
        if (treeProject.isFocused()) {
            return ((TreeItem) treeProject.getSelectionModel().getSelectedItem()).getValue();
        } else {
            return null;
        }
    }

    private TreeItem getSelectedTreeItem() {
        if (treeProject.isFocused()) {
            return (TreeItem) treeProject.getSelectionModel().getSelectedItem();
        } else {
            return null;
        }
    }

    /**
     * Rebuilds Open Recent each time the File menu opens, skipping entries whose folder no longer
     * exists. Each entry is inserted at index 0, so the map's order is reversed: entries A, B, C
     * appear as C, B, A. The full path is shown as a tooltip.
     */
    @FXML
    private void handleShowFileMenu(Event event) {
        menOpenRecent.getItems().clear();
        for (Map.Entry<String, String> e : AppSettings.getInstance().getRecentProjectNames().entrySet()) {
            File projectFile = new File(e.getKey());
            if (projectFile.isDirectory()) {
                Label lbl = new Label(e.getValue());
                lbl.setMaxWidth(400);
                CustomMenuItem mi = new CustomMenuItem(lbl);
                menOpenRecent.getItems().add(0, mi);
                Tooltip.install(mi.getContent(), new Tooltip(projectFile.getPath()));
                mi.setOnAction(openProjectHandler(projectFile));
            }
        }
    }

    @FXML
    private void handleChangeToDesignView(ActionEvent event) {
        executionView.set(false);
    }

    @FXML
    private void handleChangeToExecutionView(ActionEvent event) {
        executionView.set(true);
    }

    @FXML
    private void handleLoadExecution(ActionEvent event) {
        try {
            // A null directory makes the project selector ask the user for a folder.
            loadProjectForExecution((File) null);
        } catch (Exception ex) {
            Dialogs.showError(null, "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleEUnloadSelected(ActionEvent event) {
        executionList.unloadSelected();
    }

    @FXML
    private void handleEUnloadComplate(ActionEvent event) {
        executionList.unloadAllComplete();
    }

    @FXML
    private void handleEScheduleSelected(ActionEvent event) {
        executionList.scheduleSelected();
    }

    @FXML
    private void handleECancelAll(ActionEvent event) {
        executionList.cancelAllActive();
    }

    @FXML
    private void handleECancelSelected(ActionEvent event) {
        executionList.cancelSelected();
    }

    /**
     * Same as the design-view recent list, but it also skips folders whose names start with _TEM_,
     * the prefix buildTemplateMenu strips from template folder names to find their project file.
     * Each entry loads the folder for execution.
     */
    @FXML
    private void handleEShowFileMenu(Event event) {
        menELoadRecent.getItems().clear();
        for (Map.Entry<String, String> e : AppSettings.getInstance().getRecentProjectNames().entrySet()) {
            File projectFile = new File(e.getKey());
            if (projectFile.isDirectory() && !projectFile.getName().startsWith("_TEM_")) {
                Label lbl = new Label(e.getValue());
                lbl.setMaxWidth(400);
                CustomMenuItem mi = new CustomMenuItem(lbl);
                menELoadRecent.getItems().add(0, mi);
                Tooltip.install(mi.getContent(), new Tooltip(projectFile.getPath()));
                mi.setOnAction(openExecutionHandler(projectFile));
            }
        }
    }

    @FXML
    private void handleEViewLog(ActionEvent event) {
        executionList.viewLog();
    }

    /**
     * Chooses the window title. In the execution view it shows the running execution's display
     * name or the plain view name. In the design view it shows the design label, or the project
     * name, a TEMPLATE tag and the version; a template named Sales at version 3 gives "APP_NAME -
     * Sales [TEMPLATE version 3]". Any exception is ignored and the title is left as it was.
     */
    private void updateTitle() {
        try {
            if (primaryStage != null) {
                if (executionView.getValue()) {
                    if (ExecutionManager.getInstance().currentTaskProperty().getValue() != null) {
                        primaryStage.setTitle(String.format("%s - Executing %s...", AppConstants.APP_NAME, ((FormLoadTask) ExecutionManager.getInstance().currentTaskProperty().getValue()).getExecution().getDisplayName()));
                    } else {
                        primaryStage.setTitle(String.format("%s - Execution View", AppConstants.APP_NAME));
                    }
                } else if (projectProperty.getValue() == null) {
                    primaryStage.setTitle(String.format("%s - Design View", AppConstants.APP_NAME));
                } else {
                    primaryStage.setTitle(String.format("%s - %s [%sversion %d]", AppConstants.APP_NAME, this.projectProperty.getValue().getSettings().getName(), this.projectProperty.getValue().getSettings().isTemplate() ? "TEMPLATE " : "", this.projectProperty.getValue().getSettings().getVersion()));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Connects the project's source and then its target on a new thread, wrapping each failure in
     * a message that names which side failed while keeping the original stack trace. While the
     * task runs, the lock controls are disabled with a wait cursor and the progress bar and label
     * follow it. When running turns false, the success or error callback runs and these bindings
     * are released.
     */
    private void runBackgroundTask(Project prj, ProgressBar pBar, Label pLabel, Region[] lockControls, Callback runOnSuccess, Callback runOnError) {
        Task task = new Task() {
            @Override
            protected Object call() throws Exception {
                try {
                    updateMessage("Initialising Source Connection and Cache...");
                    prj.connectSource(true);
                } catch (Exception ex) {
                    Exception newEx = new Exception(String.format("Source Server Initialisation Failed.\n%s", ex.getMessage()));
                    newEx.setStackTrace(ex.getStackTrace());
                    throw newEx;
                }
                try {
                    updateMessage("Initialising Target Connection and Cache...");
                    prj.connectTarget(true);
                } catch (Exception ex) {
                    Exception newEx = new Exception(String.format("Target Server Initialisation Failed.\n%s", ex.getMessage()));
                    newEx.setStackTrace(ex.getStackTrace());
                    throw newEx;
                }
                return null;
            }

        };
        // Every failure is reported to the user here, separately from the error callback.
        task.exceptionProperty().addListener(new ChangeListener<Throwable>() {
            @Override
            public void changed(ObservableValue<? extends Throwable> observable, Throwable oldValue, Throwable newValue) {
                Dialogs.showError(MainController.this.projectProperty.getValue(), "Initialisation Error", newValue);
            }
        });
        task.runningProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                    // Neither callback runs when runOnSuccess is null.
                    if (runOnSuccess != null) {
                        if (task.exceptionProperty().getValue() == null) {
                            runOnSuccess.call(this);
                        } else {
                            runOnError.call(this);
                        }
                    }
                    if (lockControls != null) {
                        // The disabled property was bound to the task's running state, so it is
                        // unbound here to give control back to the other code.
                        for (Region c : lockControls) {
                            c.setCursor(Cursor.DEFAULT);
                            c.disableProperty().unbind();
                        }
                    }
                    if (pLabel != null) {
                        pLabel.visibleProperty().unbind();
                        pLabel.textProperty().unbind();
                    }
                    if (pBar != null) {
                        pBar.visibleProperty().unbind();
                    }
                }
            }
        });
        if (lockControls != null) {
            for (Region c : lockControls) {
                c.disableProperty().bind(task.runningProperty());
                c.setCursor(Cursor.WAIT);
            }
        }
        if (pBar != null) {
            pBar.visibleProperty().bind(task.runningProperty());
            pBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        }
        if (pLabel != null) {
            pLabel.visibleProperty().bind(task.runningProperty());
            pLabel.textProperty().bind(task.messageProperty());
        }
        Thread th = new Thread(task);
        th.start();
    }

    /**
     * Runs at startup to validate the licence. A stored key is activated quietly. A valid licence
     * expiring within 5 days triggers a warning: 1 day gives "1 day", 3 gives "3 days", and 0 or
     * less gives the end-of-today message. An unlicensed product opens the licence dialog. Menus
     * follow the final state, which is returned.
     */
    public boolean checkLicence() {
        Licence licence = AppSettings.getInstance().getLicence();
        if (licence.hasKey()) {
            try {
                licence.activate();
            } catch (Exception e1) {
                // Silently fail at this point
            }
        }
        if (licence.isLicensed()) {
            if (licence.expiresWithin(5)) {
                int days = licence.daysRemaining();
                if (days > 0) {
                    Dialogs.showWarning("Product Licence Expires Soon", String.format("Your Licence will expire in %d day%s", days, days == 1 ? "" : "s"));
                } else {
                    Dialogs.showWarning("Product Licence Expires Soon", "Your Licence expires at the end of today!");
                }
            }
        } else {
            showLicenceDialog(licence);
        }
        setLicenceMenusEnabled(licence.isLicensed());
        return licence.isLicensed();
    }

    /**
     * Shows the licence dialog modally, then saves global settings whatever the user did. It
     * returns the licence's state after the dialog, or false if the dialog cannot be loaded.
     */
    private boolean showLicenceDialog(Licence licence) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("Licensing.fxml"));
            Stage newStage = new Stage();
            Parent root = loader.load();
            LicenceController controller = loader.getController();
            controller.setStage(newStage);
            controller.setLicence(licence);
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.setTitle("Precision Bridge - Licence Properties");
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(primaryStage);
            newStage.showAndWait();
            try {
                AppSettings.saveGlobalSettings();
            } catch (Exception ex) {
                Dialogs.showError("Failed to Save Licence Information", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
            }
        } catch (IOException ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Failed to open Project Properties", ex);
            return false;
        }
        return licence.isLicensed();

    }

    /**
     * Replaces the tree's root. A real project gets a ProjectTreeItem, and its form mapping list
     * is passed to the tree's setData.
     */
    private void setTreeRoot(Project prj) {
        if (prj == null) {
            // An empty placeholder root keeps the tree valid while no project is open
            TreeItem<Project> dummyNode = new TreeItem(new Project(null));
            treeProject.setRoot(dummyNode);
            treeProject.getRoot().getChildren().clear();
        } else {
            TreeItem<Project> rootNode = new ProjectTreeItem(prj);
            treeProject.setRoot(rootNode);
            treeProject.setData(prj.getSettings().getFormMappings());
        }
    }

    /**
     * Root tree item for a project. It refires a value-changed event on itself whenever the
     * project's name or version changes, so the tree redraws the root's text. If the item's value
     * is replaced, it moves both listeners to the new project.
     */
    private class ProjectTreeItem extends TreeItem<Project> {

        /**
         * Reference to this item that the anonymous listeners below use as the event target.
         */
        TreeItem itemSelf = this;

        private final ChangeListener<Number> versionListener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                TreeModificationEvent<Number> event = new TreeModificationEvent(TreeItem.valueChangedEvent(), itemSelf);
                Event.fireEvent(itemSelf, event);
            }
        };

        private final ChangeListener<String> nameListener = new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                TreeModificationEvent<String> event = new TreeModificationEvent(TreeItem.valueChangedEvent(), itemSelf);
                Event.fireEvent(itemSelf, event);
            }
        };

        public ProjectTreeItem(final Project project) {
            super(project);
            project.getSettings().versionProperty().addListener(versionListener);
            project.getSettings().nameProperty().addListener(nameListener);
            this.valueProperty().addListener(new ChangeListener<Project>() {

                @Override
                public void changed(ObservableValue<? extends Project> observable, Project oldValue, Project newValue) {
                    if (oldValue != null) {
                        oldValue.getSettings().versionProperty().removeListener(versionListener);
                        oldValue.getSettings().nameProperty().removeListener(nameListener);
                    }
                    if (newValue != null) {
                        newValue.getSettings().versionProperty().addListener(versionListener);
                        newValue.getSettings().nameProperty().addListener(nameListener);
                    }
                }
            }
            );
        }
    }

    /**
     * Tree cell shared by the project root and the mapping children. Cells are recycled, so the
     * non-empty branch sets text, menu, icon, tooltip, style and the click filter, and the empty
     * branch clears every one of them.
     */
    private class ProjectTreeCell<T> extends TreeCell<T> {

        @Override
        public void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            if (item != null && !empty) {
                setText(item.toString());
                setContextMenu(getContextMenuFor(item.getClass()));
                setGraphic(getIconFor(item));
                // Disabled mappings only get the treeItemDisabled style class. Enabled ones are
                // red when either form is missing, sea green when the target form is highlighted,
                // and black otherwise.
                if (item instanceof DataMappingDefinition) {
                    if (!((DataMappingDefinition) item).isEnabled()) {
                        if (!this.getStyleClass().contains("treeItemDisabled")) this.getStyleClass().add("treeItemDisabled");
                    } else {
                        this.getStyleClass().remove("treeItemDisabled");
                        if (((DataMappingDefinition) item).findTargetForm() == null || ((DataMappingDefinition) item).findSourceForm() == null) {
                            this.setTextFill(Color.RED);
                        } else if (((DataMappingDefinition) item).findTargetForm().isHighlighted()) {
                            this.setTextFill(Color.SEAGREEN);
                        } else {
                            this.setTextFill(Color.BLACK);
                        }
                    }
                }

                setTooltip(getTooltipFor(item));
                addEventFilter(MouseEvent.MOUSE_CLICKED, clickHandler);
            } else {
                setText(null);
                setGraphic(null);
                setTooltip(null);
                setContextMenu(null);
                removeEventFilter(MouseEvent.MOUSE_CLICKED, clickHandler);
                this.getStyleClass().remove("treeItemDisabled");
            }
        }

        /**
         * A double-click opens an editor for a mapping, or the mappings list for the project.
         * Either happens only while the open project is connected.
         */
        private final EventHandler<MouseEvent> clickHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.getClickCount() > 1) {
                    ProjectTreeCell clickedItem = (ProjectTreeCell) event.getSource();
                    if (clickedItem != null) {
                        Class c = clickedItem.getItem().getClass();
                        if (c.equals(DataMappingDefinition.class)) {
                            if (MainController.this.projectProperty.getValue().isConnected()) {
                                MainController.this.openFormMapping((DataMappingDefinition) clickedItem.getItem(), MainController.this.projectProperty.getValue());
                            }
                        }
                        if (c.equals(Project.class)) {
                            if (MainController.this.projectProperty.getValue().isConnected()) {
                                MainController.this.showDmdList((Project) clickedItem.getItem());
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Tooltip for a connection configuration. Its text is recomputed from describe every time it
     * is shown, so later changes to the configuration appear.
     */
    private class SourceTooltip extends Tooltip {

        public SourceTooltip(ConnectionConfig m) {
            getStyleClass().add("tooltip");
            setText(m.describe());
            setOnShown(new EventHandler() {

                @Override
                public void handle(Event e) {
                    setText(m.describe());
                }
            });
        }

    }

    /**
     * Only UI_RUN_BG_TASK events do anything: their argument is submitted to the shared task
     * tracker. Other event types are ignored.
     */
    private void handleUiEvent(UiTaskEvent event) {
        switch (event.type) {
            case UI_RUN_BG_TASK:
                BackgroundTask task = (BackgroundTask) event.argument;
                taskRunner.submit(task);
                break;
            default:
                break;
        }
    }

    /**
     * True as soon as any editor tab registered for prj reports unapplied changes; other tab types
     * are ignored.
     */
    private boolean hasUnsavedMappings(Project prj) {
        for (Tab t : tpElements.getTabs()) {
            if (t.getProperties().get("Project").equals(prj)) {
                Object controller = t.getProperties().get("Controller");
                if (controller != null && controller instanceof DmdEditorController) {
                    DmdEditorController fmController = (DmdEditorController) controller;
                    if (fmController.hasUnsavedChanges()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Lists each edited editor tab as its title, a colon and its pending changes. Newlines in the
     * description become commas, so "x\ny\nz" becomes "x, y, z", which replaceLast is then given
     * with ", " and " and ".
     */
    private String getUnsavedMappingNames(Project prj) {
        StringBuilder str = new StringBuilder(500);
        for (Tab t : tpElements.getTabs()) {
            if (t.getProperties().get("Project").equals(prj)) {
                Object controller = t.getProperties().get("Controller");
                if (controller != null && controller instanceof DmdEditorController) {
                    DmdEditorController fmController = (DmdEditorController) controller;
                    if (fmController.hasUnsavedChanges()) {
                        str.append(t.getText()).append(": ");
                        str.append(DialogHelper.replaceLast(fmController.describePendingChanges().replaceAll("\n", ", "), ", ", " and ")).append("\n");
                    }
                }
            }
        }
        return str.toString();
    }

    /**
     * Applies each edited editor of prj in tab order and stops at the first one that refuses.
     * Editors applied before that stay applied.
     */
    private boolean canApplyMappings(Project prj) {
        for (Tab t : tpElements.getTabs()) {
            if (t.getProperties().get("Project").equals(prj)) {
                Object controller = t.getProperties().get("Controller");
                if (controller != null && controller instanceof DmdEditorController) {
                    DmdEditorController fmController = (DmdEditorController) controller;
                    if (fmController.hasUnsavedChanges()) {
                        if (!fmController.applyChanges()) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reverts, rather than applies, unapplied changes in every editor tab of prj; finishAction
     * calls it when the user chose not to apply.
     */
    private void applyMappings(Project prj) {
        for (Tab t : tpElements.getTabs()) {
            if (t.getProperties().get("Project").equals(prj)) {
                Object controller = t.getProperties().get("Controller");
                if (controller != null && controller instanceof DmdEditorController) {
                    DmdEditorController fmController = (DmdEditorController) controller;
                    if (fmController.hasUnsavedChanges()) {
                        fmController.revertChanges();
                    }
                }
            }
        }
    }

    /**
     * Version and name changes both refresh the title; setProject keeps these instances so they
     * can be removed later.
     */
    private ChangeListener<Number> createVersionListener() {
        return new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                updateTitle();
            }
        };
    }

    private ChangeListener<String> createNameListener() {
        return new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                updateTitle();
            }
        };
    }

    /**
     * Starts the configuration tool as a separate Java process, using this application's jar and
     * run class with the config-only flags. The command line and the child's output go to
     * startup.log in the user home folder, or to standard error when that folder is unusable. The
     * calling thread waits for the process to end, and only then is the output read.
     */
    private void launchConfigTool() throws Exception {
        List<String> command = new ArrayList();
        String userHome;
        command.add("java");
        try {
            String root = DialogHelper.getApplicationPath();
            File rootFile = new File(root);
            if (!rootFile.exists()) {
                throw new Exception("Unable to build the Precision Bridge Config tool path");
            }
            String appPath = AppConstants.getJarPath();
            command.add("-cp");
            command.add(appPath);
            command.add(AppConstants.RUN_CLASS_NAME);
        } catch (Exception ex) {
            Dialogs.showError(this.projectProperty.getValue(), "Failed to open the Congiguration Tool", ex);
        }
        // These flags are added even when building the class path failed.
        command.add("-configOnly");
        command.add("-openConfig");
        command.add("-promptForRestart");
        PrintStream outputLog = null;
        try {
            try {
                userHome = "";
                try {
                    userHome = FileUtils.getUserHomeFolder();
                    if (userHome != null && new File(userHome).isDirectory()) {
                        // The log goes to startup.log directly under the user's home folder.
                        String startupFilePath = String.format("%s%s%s", userHome, File.separator, "startup.log");
                        outputLog = new PrintStream(startupFilePath);
                    } else {
                        outputLog = System.err;
                        userHome = "";
                    }
                } catch (FileNotFoundException ex) {
                    outputLog = System.err;
                    outputLog.printf("ERROR: Unable initialise output streams\n%s", ex.getMessage());
                    ex.printStackTrace(outputLog);
                    userHome = "";
                }
                outputLog.println("Opening Precision Bridge Configuration Tool...");
                outputLog.println("Executing Java....");
                for (String s : command) {
                    outputLog.print(s + " ");
                }
                outputLog.printf("\n");
            
                Runtime runTime = Runtime.getRuntime();
                Process newProcess = runTime.exec(command.toArray(new String[]{}));
                newProcess.waitFor();
                try (BufferedReader err = new BufferedReader(new InputStreamReader(newProcess.getErrorStream()))) {
                    String s;
                    // ready() stops reading once no buffered data is left, so only output already
                    // produced when the process ended is copied.
                    while (err.ready() && (s = err.readLine()) != null) {
                        outputLog.println(s);
                    }
                    err.close();
                } catch (Exception ex) {
                    outputLog.println(String.format("WARNING: Unable to Collect error output.\n%s", ex.getMessage()));
                    ex.printStackTrace(outputLog);
                }
                try (BufferedReader in = new BufferedReader(new InputStreamReader(newProcess.getInputStream()))) {
                    String s;
                    while (in.ready() && (s = in.readLine()) != null) {
                        outputLog.println(s);
                    }
                    in.close();
                } catch (Exception ex) {
                    outputLog.println(String.format("WARNING: Unable to Collect system output.\n%s", ex.getMessage()));
                    ex.printStackTrace(outputLog);
                }
            } catch (IOException | InterruptedException ex) {
                outputLog.println(String.format("ERROR: Failed to run Precision Bridge Config [%s]\n%s", command.toString(), ex.getMessage()));
                ex.printStackTrace(outputLog);
            }
        } finally {
            // Standard error is never closed here; only a log file opened by this method is.
            if (outputLog != null && outputLog != System.err) {
                try {
                    outputLog.close();
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Builds the template submenu from the metadata CSV. The templates folder and the CSV are each
     * looked for under the jar location first and then under the application directory. Each
     * record is read with 8 fields: 0 to 2 give the submenu path, 3 the label, 4 a relative
     * folder, 5 the template folder name, 6 a description and 7 a release. Returns false only when
     * the folder or CSV cannot be found; a parse error part way through is printed and true is
     * still returned.
     */
    private boolean buildTemplateMenu(Menu rootMenu) {
        String appFolder = FileUtils.getJarLocation();
        if (appFolder == null) {
            System.err.printf("ERROR: Unable to build template menu.\n");
            return false;
        }
        File templateFolder = new File(String.format("%s%s%s", appFolder, File.separator, TEMPLATES_FOLDER));
        if (!templateFolder.exists()) {
            System.err.printf("ERROR: OOTB Templates folder not found. File not found\n [%s]\n", templateFolder.getPath());
            // Fall back to the application directory
            templateFolder = new File(String.format("%s%s%s", FileUtils.getAppDirectory(), File.separator, TEMPLATES_FOLDER));
            if (!templateFolder.exists()) {
                System.err.printf("ERROR: OOTB Templates folder not found. File not found\n [%s]\n", templateFolder.getPath());
                return false;
            }
        }
        File templateDefinitionsCSV = new File(String.format("%s%s%s%s%s", appFolder, File.separator, TEMPLATES_FOLDER, File.separator, TEMPLATE_METADATA_FILE));
        if (!templateDefinitionsCSV.exists()) {
            System.err.printf("ERROR: Unable to build template menu. File not found\n [%s]\n", templateDefinitionsCSV.getPath());
            // Fall back to the application directory
            templateDefinitionsCSV = new File(String.format("%s%s%s%s%s", FileUtils.getAppDirectory(), File.separator, TEMPLATES_FOLDER, File.separator, TEMPLATE_METADATA_FILE));
            if (!templateDefinitionsCSV.exists()) {
                System.err.printf("ERROR: Unable to build template menu. File not found\n [%s]\n", templateDefinitionsCSV.getPath());
                return false;
            }
        }
        try (BufferedReader f = new BufferedReader(new FileReader(templateDefinitionsCSV))) {
            // Skip the header record
            CsvReader.readRecord(f, 8);
            String[] values = null;
            // CsvReader returns null at end of file, which ends the loop.
            while ((values = CsvReader.readRecord(f, 8)) != null) {
                Label lbl = new Label(values[3]);
                lbl.setPrefWidth(200);
                CustomMenuItem m = new CustomMenuItem(lbl);
                // Backslashes in the relative folder are converted to the platform separator. With
                // folder "Std\\HR" and name "_TEM_Leave", the template folder is
                // templates/Std/HR/_TEM_Leave and the project file is Leave.xml inside it.
                File templateProjectFolder = new File(String.format("%s%s%s%s%s", templateFolder, File.separator, values[4].replace("\\", File.separator), File.separator, values[5]));
                File templateProjectFile = new File(String.format("%s%s%s.xml", templateProjectFolder.toString(), File.separator, values[5].replace("_TEM_", "")));
                // A template whose project file is absent is still listed, but disabled.
                if (!templateProjectFile.exists()) {
                    m.setDisable(true);
                    System.err.printf("ERROR: Template %s does not exist. Project File not found\n [%s]\n", values[5], templateProjectFile.getPath());
                } else {
                    m.setOnAction(createTemplateHandler(templateProjectFolder));
                    // The tooltip shows the folder name, release and description, and only when a
                    // description is present.
                    if (!values[6].isEmpty()) {
                        UnlimitedDurationTooltip t = new UnlimitedDurationTooltip(String.format("%s [Release %s]\n%s", values[5], values[7], values[6]));
                        t.setMaxWidth(400);
                        t.setWrapText(true);
                        UnlimitedDurationTooltip.install(m.getContent(), t);
                    }
                }
                addMenuItemToPath(rootMenu, values[0], values[1], values[2], m);
            }
        } catch (Exception ex) {
            System.err.printf("ERROR: Unable to build template menu\n[%s]\n", ex.getMessage());
            ex.printStackTrace(System.err);
        }
        return true;
    }

    /**
     * Places menuItem up to three submenus deep, reusing an existing submenu with the same text or
     * creating one. An empty category stops the descent at that level, so ("HR", "", "") attaches
     * directly under an HR submenu. New first-level submenus are inserted at index 0, ahead of the
     * existing items; deeper ones are appended.
     */
    private static void addMenuItemToPath(Menu rootMenu, String cat1, String cat2, String cat3, MenuItem menuItem) {
        Menu attachToMenu = rootMenu;
        boolean found = false;
        if (!cat1.isEmpty()) {
            for (MenuItem m : attachToMenu.getItems()) {
                if (m instanceof Menu && m.getText().equals(cat1)) {
                    attachToMenu = (Menu) m;
                    found = true;
                    break;
                }
            }
            if (!found) {
                Menu m = new Menu(cat1);
                attachToMenu.getItems().add(0, m);
                attachToMenu = m;
            }
            if (!cat2.isEmpty()) {
                found = false;
                for (MenuItem m : attachToMenu.getItems()) {
                    if (m instanceof Menu && m.getText().equals(cat2)) {
                        attachToMenu = (Menu) m;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    Menu m = new Menu(cat2);
                    attachToMenu.getItems().add(m);
                    attachToMenu = m;
                }
                if (!cat3.isEmpty()) {
                    found = false;
                    for (MenuItem m : attachToMenu.getItems()) {
                        if (m instanceof Menu && m.getText().equals(cat3)) {
                            attachToMenu = (Menu) m;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        Menu m = new Menu(cat3);
                        attachToMenu.getItems().add(m);
                        attachToMenu = m;
                    }
                }
            }
        }
        attachToMenu.getItems().add(menuItem);
    }

    /**
     * Binds menu visibility and disabled states to the view and project properties, builds the
     * template menu, then snapshots the File, Project and Report items. The same MenuItem objects
     * also fill the tree's project context menu, so each of these menus clears itself and re-adds
     * its saved list every time it is about to show.
     */
    private void bindMenus() {
        List<MenuItem> projectMenuItems = new ArrayList();
        List<MenuItem> fileMenuItems = new ArrayList();
        List<MenuItem> reportMenuItems = new ArrayList();

        List<MenuItem> projectContextMenuItems = new ArrayList();

        men_File.visibleProperty().bind(Bindings.not(executionView));
        menEFile.visibleProperty().bind(executionView);
        men_Project.visibleProperty().bind(Bindings.not(executionView));
        menExecute.visibleProperty().bind(executionView);

        miViewDesign.disableProperty().bind(Bindings.not(executionView));
        miViewExecution.disableProperty().bind(executionView);
        // Target Count follows effectiveProject, so it is enabled in the execution view only while
        // an execution target is selected.
        mi_TargetCountReport.disableProperty().bind(effectiveProject.isNull());
        mi_RunDifferenceReport.disableProperty().bind(Bindings.not(canRunDifference));
        mi_RunDifferenceReport.visibleProperty().bind(Bindings.not(executionView));
        mi_ViewMigrationReport.visibleProperty().bind(executionView);
        // Built before the File items are snapshotted, so the snapshot already contains the
        // template submenu.
        buildTemplateMenu(menNewProjectFromTemplate);
        projectMenuItems.addAll(men_Project.getItems());
        fileMenuItems.addAll(men_File.getItems());
        reportMenuItems.addAll(men_Report.getItems());
        projectContextMenuItems.add(mi_SaveProject);
        projectContextMenuItems.add(mi_SaveAs);
        projectContextMenuItems.add(new SeparatorMenuItem());
        projectContextMenuItems.add(mi_MoveProject);
        projectContextMenuItems.add(mi_RenameProject);
        projectContextMenuItems.add(new SeparatorMenuItem());
        projectContextMenuItems.add(mi_CloseProject);
        projectContextMenuItems.add(new SeparatorMenuItem());
        projectContextMenuItems.add(mi_DMDList);
        projectContextMenuItems.add(mi_NewMapping);
        projectContextMenuItems.add(new SeparatorMenuItem());
        projectContextMenuItems.add(mi_ProjectProperties);
        projectContextMenuItems.add(mi_ProjectVariables);
        projectContextMenuItems.add(mi_ProjectBusinessHours);
        projectContextMenuItems.add(new SeparatorMenuItem());
        projectContextMenuItems.add(mi_ProjectLogging);
        projectContextMenuItems.add(mi_ViewMigrationReport);
        projectContextMenuItems.add(mi_TargetCountReport);

        men_Project.setOnShowing(new EventHandler() {
            @Override
            public void handle(Event event) {
                men_Project.getItems().clear();
                men_Project.getItems().addAll(projectMenuItems);
            }
        });
        men_File.setOnShowing(new EventHandler() {
            @Override
            public void handle(Event event) {
                men_File.getItems().clear();
                men_File.getItems().addAll(fileMenuItems);
            }
        });
        men_Report.setOnShowing(new EventHandler() {
            @Override
            public void handle(Event event) {
                men_Report.getItems().clear();
                men_Report.getItems().addAll(reportMenuItems);
            }
        });
        projectContextMenu = new ContextMenu();
        projectContextMenu.getItems().addAll(projectContextMenuItems);
        projectContextMenu.setOnShowing(new EventHandler() {
            @Override
            public void handle(Event event) {
                projectContextMenu.getItems().clear();
                projectContextMenu.getItems().addAll(projectContextMenuItems);
            }
        });
    }

    /**
     * Loads the four execution panels into their placeholders and hides both progress tabs until
     * they are needed. Closing the initialisation tab resets staging. A new current task in the
     * execution manager opens the current-execution tab, refreshes the title and shows the
     * in-progress label. When staging's execution is cleared, its tab is removed.
     */
    private void bindExecutionPanels() throws Exception {
        executionStaging = ExecutionStagingProgressController.loadInto(pnlStaging);
        currentExecution = ExecutionProgressController.load(pnlCurrentExecution);
        executionReports = ExecutionHistoryController.loadInto(pnlExecutionReports);
        executionList = ExecutionListController.load(pnlExecutionList);
        thProgress.getTabs().remove(tabInitialisationProgress);
        thProgress.getTabs().remove(tabCurrentExecution);
        tabInitialisationProgress.setOnClosed(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                executionStaging.reset();
            }
        });
        ExecutionManager.getInstance().currentTaskProperty().addListener(new ChangeListener<FormLoadTask>() {
            @Override
            public void changed(ObservableValue<? extends FormLoadTask> observable, FormLoadTask oldValue, FormLoadTask newValue) {
                if (newValue != null) {
                    showCurrentExecutionTab();
                    currentExecution.showExecution(newValue.getExecution());
                    updateTitle();
                    lblExecutionInProgress.setText(String.format("Execution in Progress... %s [%s]", newValue.getExecution().getDisplayName(), newValue.getExecution().getIdentifier()));
                } else {
                    lblExecutionInProgress.setText(null);
                }
                lblExecutionInProgress.setVisible(newValue != null);
            }
        });
        executionStaging.executionProperty().addListener(new ChangeListener<Execution>() {
            @Override
            public void changed(ObservableValue<? extends Execution> observable, Execution oldValue, Execution newValue) {
                if (newValue == null) {
                    thProgress.getTabs().remove(tabInitialisationProgress);
                }
            }
        });
    }

    /**
     * Loads a project folder (or a chooser when null) for execution, with templates excluded. Only
     * one project can be staging at a time. After the properties dialog in open type 3, the
     * options dialog returns 1 to load, 2 to load and schedule, and anything else to cancel. The
     * project is then handed to staging and the initialisation tab is shown.
     */
    private boolean loadProjectForExecution(File projectDirectory) {
        if (executionStaging.isInitialising()) {
            Dialogs.showError("Unable to Initialise the Project for Execution", String.format("Project '%s' is currently being initialised", executionStaging.getProject().getSettings().getName()));
            return false;
        }
        ProjectSelector pl = new ProjectSelector(primaryStage);
        try {
            if (!pl.openProject(projectDirectory, true)) {
                return false;
            }
            ProjectPropertiesController controller = ProjectPropertiesController.showDialog(pl.getProjectDefinition(), primaryStage, 3, null);
            if (!controller.isConfirmed()) {
                return false;
            }
            boolean scheduleAfterLoad = false;
            switch (ExecutionOptionsController.open(primaryStage, pl.getProjectDefinition(), null)) {
                case 1:
                    scheduleAfterLoad = false;
                    break;
                case 2:
                    scheduleAfterLoad = true;
                    break;
                default:
                    return false;
            }
            // The design path in startExecution passes true for the second argument; this path
            // passes false.
            executionStaging.createExecution(pl.getProjectDefinition(), false, scheduleAfterLoad);
            showInitialisationTab();
            return true;
        } catch (Exception ex) {
            Dialogs.showError("Failed to Load Project for Execution", ex.getMessage());
            return false;
        }

    }

    /**
     * Stages the open design project for execution after clearing its state. It uses the same
     * options dialog and the same one-at-a-time rule as loadProjectForExecution, and returns true
     * once staging has accepted the project.
     */
    private boolean startExecution(Project designProject) {
        if (executionStaging.isInitialising()) {
            Dialogs.showError("Unable to Initialise the Project for Execution", String.format("Project '%s' is currently being initialised", executionStaging.getProject().getSettings().getName()));
            return false;
        }
        try {
            designProject.clearState();
            boolean scheduleAfterLoad = false;
            switch (ExecutionOptionsController.open(primaryStage, designProject, null)) {
                case 1:
                    scheduleAfterLoad = false;
                    break;
                case 2:
                    scheduleAfterLoad = true;
                    break;
                default:
                    return false;
            }
            executionStaging.createExecution(designProject, true, scheduleAfterLoad);
            showInitialisationTab();
            return true;
        } catch (Exception ex) {
            Dialogs.showError("Failed to Load Project for Execution", ex.getMessage());
            return false;
        }

    }

    /**
     * Builds the action for a recent entry in the execution-view file menu, loading that folder
     * for execution.
     */
    public EventHandler<ActionEvent> openExecutionHandler(File projectDirectory) {
        return new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                loadProjectForExecution(projectDirectory);
            }
        };
    }

    /**
     * Does nothing when staging holds no project. Otherwise the tab is inserted at index 0, so it
     * always comes before the current-execution tab, and is then selected.
     */
    private void showInitialisationTab() {
        if (executionStaging.getProject() == null) {
            return;
        }
        if (!thProgress.getTabs().contains(tabInitialisationProgress)) {
            thProgress.getTabs().add(0, tabInitialisationProgress);
        }
        thProgress.getSelectionModel().select(tabInitialisationProgress);
    }

    /**
     * Appends the tab if it is absent, then selects it, so each new task brings it to the front.
     */
    private void showCurrentExecutionTab() {
        if (!thProgress.getTabs().contains(tabCurrentExecution)) {
            thProgress.getTabs().add(tabCurrentExecution);
        }
        thProgress.getSelectionModel().select(tabCurrentExecution);
    }

}
