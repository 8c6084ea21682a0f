/*
 * Runs a JavaFX window for building, running and reviewing a form difference report. A report
 * definition is a live list of target/source form pairs, each with three include options. It is
 * edited through the forms table and saved to or loaded from XML. Execution hands the definition
 * to a ReportTask on a background thread, whose result list is shown as it fills. Results can be
 * filtered, saved to CSV, reloaded from CSV on a daemon task, and pushed into the project's
 * settings so the project's mapping lists mark differences. The shared running flag disables most
 * buttons while a task works. setProject must be called before any action handler, since nearly
 * all of them use the project.
 */
package UI.difference;

import Controls.EditingCheckbox;

import UI.FormSelectionController;
import UI.MainController;
import UI.dialogs.Dialogs;

import app.form.FieldDef;
import app.form.Form;
import app.form.FormCache;
import app.report.diff.DifferenceReport;
import app.report.diff.FormMapping;
import app.util.FileUtils;
import diagnostics.CsvReader;
import diagnostics.Logger;
import migration.report.difference.Difference;
import migration.report.difference.Filter;
import migration.report.difference.ReportTask;

import mapping.DataMappingDefinition;
import mapping.Project;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Keeps one DifferenceReport for its whole life and swaps the results list per run or load. Every
 * background task reports back through property listeners on the FX thread.
 */
public class DifferenceReportController implements Initializable
{

    @FXML private TabPane thReport;
    @FXML private Tab tabDefinition;
    @FXML private Tab tabResults;
    @FXML private TableView<FormMapping> tblForms;
    @FXML private TableColumn<FormMapping, String> colTargetForm;
    @FXML private TableColumn<FormMapping, String> colSourceForm;
    @FXML private Button btnAddTargetForm;
    @FXML private Button btnAddAllFromProject;
    @FXML private Button btnRemoveSelected;
    @FXML private RadioButton optMatchID;
    @FXML private ToggleGroup grpMatchFieldOption;
    @FXML private RadioButton optMatchName;
    @FXML private CheckBox chkOptMissingSource;
    @FXML private CheckBox chkOptMissingTarget;
    @FXML private CheckBox chkOptFieldDifferences;
    @FXML private TableView<Difference> tblResults;
    @FXML private TableColumn<Difference, String> colResultServer;
    @FXML private TableColumn<Difference, String> colResultType;
    @FXML private TableColumn<Difference, String> colResultLocation;
    @FXML private TableColumn<Difference, String> colResultSourceValue;
    @FXML private TableColumn<Difference, String> colResultTargetValue;
    @FXML private ProgressBar pbarProgress;
    @FXML private Label lblProgress;
    @FXML private Button btnLoadDefinition;
    @FXML private Button btnSaveDefinition;
    @FXML private Button btnNewDefinition;
    @FXML private Button btnFilter;
    @FXML private Button btnSaveReport;
    @FXML private Button btnExecute;
    @FXML private Button btnCancel;
    @FXML private TableColumn<FormMapping, Boolean> colMissingTgt;
    @FXML private TableColumn<FormMapping, Boolean> colMissingSrc;
    @FXML private TableColumn<FormMapping, Boolean> colDifferences;
    @FXML private Button btnApplyFormOptionsSelected;
    @FXML private HBox pnlApplyOptions;
    /**
     * Kept in step with chkViewInProjectResults by a two-way binding made in initialize, so the
     * listener on this box covers both.
     */
    @FXML CheckBox chkViewInProject;
    @FXML CheckBox chkViewInProjectResults;
    @FXML private Button btnLoadResults;
    
    private static ObservableList<Difference> sharedResultList = FXCollections.observableArrayList();
    /**
     * Used as the owner of every modal dialog and file chooser opened here; while it is null those
     * windows have no owner.
     */
    private Stage ownerStage = null;
    /**
     * Set through setMainController; while it is non-null its show-mappings property is bound
     * two-way to chkViewInProject, and applyToProject pushes its task result into it.
     */
    private MainController mainController = null;
    private Project project;
    /**
     * The most recent execution, replaced on each run; kept so confirmClose and the Cancel button
     * can ask it to stop.
     */
    private ReportTask reportTask = null;
    /**
     * Final so the table items and the Execute binding made against its entry list stay valid;
     * loading, clearing and replacing change its entries, never the object. It starts in
     * match-by-ID mode.
     */
    private final DifferenceReport reportDefinition = new DifferenceReport(DifferenceReport.FieldMatchType.MATCH_ID);
    /**
     * Rebuilt from results by applyFilters; once filters have been applied the results table shows
     * this list instead of results.
     */
    private final ObservableList<Difference> filteredResults = FXCollections.observableArrayList();
    /**
     * Not final because executeReport and loadResults each swap in a fresh list; showResults must
     * then be called so the table points at the new one.
     */
    private ObservableList<Difference> results = FXCollections.observableArrayList();
    /**
     * True while a report, CSV load or apply task runs. During execution it is bound to the task,
     * otherwise it is set directly, so code that sets it unbinds first, because JavaFX rejects
     * set() on a bound property.
     */
    private final SimpleBooleanProperty running = new SimpleBooleanProperty(false);
    /**
     * Dirty flag for the definition: raised by definitionListener, lowered after a save, load,
     * discard or new definition. It enables the Save button and triggers the save prompts.
     */
    private final SimpleBooleanProperty definitionChanged = new SimpleBooleanProperty(false);
    /**
     * Path of the last loaded or saved definition file; chooseDefinitionFile opens in its folder
     * and reuses its name.
     */
    private final SimpleStringProperty definitionPath = new SimpleStringProperty("");
    /**
     * Path of the last saved or loaded results CSV; only its folder is reused by
     * chooseResultsFile.
     */
    private final SimpleStringProperty resultsPath = new SimpleStringProperty("");
    /**
     * True when the shown results came from a file or the project rather than a fresh run. It
     * disables Save Report, adds a warning to the completion notice, and skips the overwrite
     * question in handleExecuteAction. It starts true so Save Report stays disabled until a run
     * finishes.
     */
    private final SimpleBooleanProperty loadedFromFile = new SimpleBooleanProperty(true);
    /**
     * Filters returned by the filter dialog, keyed as that dialog provides them; matchesFilters
     * requires a row to pass all of them. The map is cleared when a run starts and when a CSV load
     * ends.
     */
    private final Map<String, Filter> filters = new HashMap<>();
    /**
     * Adapts the checkbox change event to handleViewInProjectChanged, casting the untyped values
     * to Boolean.
     */
    private final ChangeListener<Boolean> viewInProjectListener = (given0, given1, given2) -> handleViewInProjectChanged(given0, (Boolean)given1, (Boolean)given2);
    /**
     * Added to running by executeReport for one run and removed again in unbindExecution.
     */
    private final ChangeListener<Boolean> runningListener = (given0, given1, given2) -> handleRunningChanged(given0, (Boolean)given1, (Boolean)given2);
    /**
     * Any change to the forms table selection puts the three option checkboxes back to
     * indeterminate, so Apply changes only the options the user sets explicitly for the new
     * selection.
     */
    private final InvalidationListener selectionListener = observable -> {
        this.setCheckBoxesIndeterminate();
        this.chkOptFieldDifferences.setIndeterminate(true);
        this.chkOptMissingTarget.setIndeterminate(true);
        this.chkOptMissingSource.setIndeterminate(true);
    };
    /**
     * Attached to the definition in initialize; any invalidation of it marks the definition as
     * changed.
     */
    private final InvalidationListener definitionListener = observable -> {
        definitionChanged.setValue(Boolean.TRUE);
    };
    
    @FXML private HBox paneMatchFieldOption;
    @FXML private TableColumn<?, ?> colResultDifference;
    /**
     * Adapts a Boolean change event to syncViewResultsChanged, which copies the new value to both
     * view-in-project checkboxes.
     */
    private final ChangeListener<Boolean> syncViewResultsListener = (given0, given1, given2) -> syncViewResultsChanged(given0, (Boolean)given1, (Boolean)given2);
    

    /**
     * Builds a listener for a task's value property, which is set when the task succeeds. Values
     * are compared by identity, so only the Boolean.TRUE and Boolean.FALSE constants act. For
     * example, createCsvLoadTask returns Boolean.TRUE. Nothing happens when showInProject is
     * false.
     */
    private final ChangeListener completionListener(boolean showInProject) {
        return new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, 
                Object newValue) {
                StringBuilder msg = new StringBuilder(200);
                
                // Reads the results field at the moment the value arrives, not when the listener
                // was made; for a CSV load this is the same list the loader filled.
                if (newValue == Boolean.TRUE && showInProject) {

                    applyToProject(results, false);                  
                    Dialogs.showInfo("Execution Complete", buildReportNotice());
                }

                // A FALSE result clears the project's difference list, so a failed or empty
                // outcome leaves no stale markers.
                if (newValue == Boolean.FALSE && showInProject) {
                    applyToProject(null, false);
                    Dialogs.showWarning("Execution did not Complete", "No differences will be shown in the project");
                }
                
                
            }
        };
    }
    
    
    /**
     * Initializes the controller class.
     */
    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
                
        // The remaining setup binds button states to the running flag, the dirty flag and the
        // selection, so none of the handlers has to enable or disable controls itself.
        reportDefinition.attachListener(this.definitionListener);
        // Execute needs an idle controller and at least one form entry; the binding tracks the
        // entry list live.
        btnExecute.disableProperty().bind(running.or(Bindings.isEmpty(reportDefinition.getEntries())));
        btnLoadDefinition.disableProperty().bind(running);
        btnNewDefinition.disableProperty().bind(running);
        btnLoadResults.disableProperty().bind(running);
        chkViewInProject.disableProperty().bind(running);
        chkViewInProjectResults.disableProperty().bind(running);
        // Removing and applying options both need a selected row; the same null-selection test is
        // used for the apply panel below.
        btnRemoveSelected.disableProperty().bind(tblForms.getSelectionModel().selectedItemProperty().isNull());
        btnSaveDefinition.disableProperty().bind(Bindings.not(definitionChanged));
        btnCancel.disableProperty().bind(Bindings.not(running));
        // Saving a report is only offered for results from a finished run, never for results that
        // were loaded from file.
        btnSaveReport.disableProperty().bind(running.or(loadedFromFile));
        btnFilter.disableProperty().bind(running);
        pnlApplyOptions.disableProperty().bind(tblForms.getSelectionModel().selectedItemProperty().isNull());
        this.setCheckBoxesIndeterminate();
        // Two-way binding makes both checkboxes share one selected state, so a single listener on
        // chkViewInProject reacts to either.
        this.chkViewInProjectResults.selectedProperty().bindBidirectional(this.chkViewInProject.selectedProperty());
        this.chkViewInProject.selectedProperty().addListener(viewInProjectListener);
        
        // Radio choice drives the definition's match type; any toggle other than optMatchName,
        // including a cleared selection, means match by ID.
        grpMatchFieldOption.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
             @Override
             public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                 if (newValue == optMatchName) {
                     reportDefinition.matchTypeProperty().set(DifferenceReport.FieldMatchType.MATCH_NAME);
                 } else {
                     reportDefinition.matchTypeProperty().set(DifferenceReport.FieldMatchType.MATCH_ID);
                 }
             }
        });
        
        
        // The reverse direction keeps the radios in step when a loaded definition changes the
        // match type; the two listeners settle because setting an equal value or reselecting the
        // same toggle fires no further change.
        reportDefinition.matchTypeProperty().addListener(new ChangeListener<DifferenceReport.FieldMatchType>() {
             @Override
             public void changed(ObservableValue<? extends DifferenceReport.FieldMatchType> observable, DifferenceReport.FieldMatchType oldValue, DifferenceReport.FieldMatchType newValue) {
                 if (newValue == DifferenceReport.FieldMatchType.MATCH_NAME) {
                     grpMatchFieldOption.selectToggle(optMatchName);
                 } else {
                     grpMatchFieldOption.selectToggle(optMatchID);
                 }
             }
        });
        
        // Listens to the selected-items list rather than the single selected item, so adding rows
        // to a multi-selection also resets the option checkboxes.
        tblForms.getSelectionModel().getSelectedItems().addListener(selectionListener);

    }
    
    
    private void setCheckBoxesIndeterminate() {
        this.chkOptFieldDifferences.setIndeterminate(true);
        this.chkOptMissingTarget.setIndeterminate(true);
        this.chkOptMissingSource.setIndeterminate(true);
    }
    
    
    /**
     * Non-null binds the checkbox two-way to the main controller's show-mappings property;
     * bindBidirectional first copies that property's value onto the checkbox, which can fire
     * viewInProjectListener and apply or clear results in the project. Passing null undoes the
     * previous binding, and does nothing if none was made.
     */
    public void setMainController(MainController controller) {
        if (controller != null) {
            this.mainController = controller;
            this.chkViewInProject.selectedProperty().bindBidirectional(controller.showMappingsProperty());
        } else if (mainController != null){
            this.chkViewInProject.selectedProperty().unbindBidirectional(this.mainController.showMappingsProperty());
            this.mainController = null;
        }     
    }
    
    /**
     * Indicates if the controller is ready to be closed (valid state) or is still running.
     * If the the report definition has changed or if the report is running, the user is asked to Save or 
     * specify No if they wish to continue.
     * 
     */
    public boolean confirmClose() {
        // Answer codes from Dialogs as used here: -1 cancels the close, 1 saves, and any other
        // answer discards changes and clears the flag so a later call does not ask again.
        if (definitionChanged.getValue()) {
            
            switch (Dialogs.askYesNoCancel("Save Report Definition", "Do you want to Save changes to the current Difference Report Definition?")) {
                case -1:
                    return false;
                case 1:
                    boolean saved = false;
                    try {
                        // A cancelled save chooser returns false and keeps the window open, just
                        // like a save that throws.
                        saved = saveDefinition();
                        if (!saved) {
                            return false;
                        }
                    } catch (Exception ex){ 
                        Dialogs.showError("Save Difference Report Definition Failed", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
                        return false;
                    }
                    break;
                default:
                    definitionChanged.setValue(Boolean.FALSE);
                    break;
            }
        }
        
        // Only a yes lets the close proceed while running, and even then the task has only been
        // asked to cancel and may still be finishing.
        if (running.getValue()) {
            switch (Dialogs.askYesNo("Difference Report is Running", "Do you want to cancel execution of the Difference Report?")) {
                case 1:
                    if (reportTask != null) {
                        reportTask.cancel();
                    }
                    break;
                default:
                    return false;
            }
        }
                
        // Reached when nothing is dirty or the user resolved every prompt.
        return true;
    }
    
    
    /**
     * Must run before any handler, since they all use the project. It shows results kept in the
     * project's settings, and loadedFromFile keeps its initial true value so those results count
     * as loaded rather than freshly run.
     */
    public void setProject(Project project) {
        this.project = project;
        
        if (project.getSettings().getDifferenceResultsProperty().getValue() != null) {
            
            // Copies the stored differences into the current results list rather than sharing the
            // project's list.
            results.addAll(project.getSettings().getDifferenceResultsProperty().getValue());
            showResults(results);
        }
        
        this.selectDefaultOptions();
        this.definitionChanged.set(false);
        
        try {
            // Matching by ID needs both servers to support IDs; otherwise the option pane is
            // disabled and name matching is forced.
            boolean supportsIDMapping = (this.project.getSourceServer().isIdSupported() && this.project.getTargetServer().isIdSupported());
            this.paneMatchFieldOption.setDisable(!supportsIDMapping);

            if (!supportsIDMapping) {

                this.grpMatchFieldOption.selectToggle(optMatchName);
            }
        } catch (Exception e) {

        }
        
        // Columns are wired here rather than in initialize; the form column renderer reads entries
        // that only exist once a project is loaded.
        this.setupFormColumns();
        this.setupResultColumns();
    }
    
    
    /**
     * Sets the three option checkboxes selected; they may still show as indeterminate, which
     * handleApplyFormOptionsSelectedAction treats as leave-unchanged.
     */
    private void selectDefaultOptions() {
        this.chkOptMissingSource.selectedProperty().set(true);
        this.chkOptMissingTarget.selectedProperty().set(true);
        this.chkOptFieldDifferences.selectedProperty().set(true);
    }
    

    @FXML
    private void handleAddTargetFormsAction(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/UI/FormSelection.fxml"));   
            Stage newStage = new Stage();                      
            Parent root = loader.load();      
            FormSelectionController frmSelectController = loader.getController();
            Scene scene = new Scene(root);     
            newStage.setScene(scene); 
            frmSelectController.setStage(newStage);
            newStage.setTitle("Select Target Form(s) to Add");
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(this.ownerStage); 
            frmSelectController.load(this.project, this.project.getTargetSession());
            frmSelectController.loadForms();
            frmSelectController.setMultiSelect(true);
            newStage.showAndWait();
            List<FormMapping> replaceList = new ArrayList<>();
            for (Form f : frmSelectController.getSelectedForms()) {
                // Each picked form becomes an identity entry with all three options on. Only an
                // existing identity entry of the same name counts as a duplicate; these are
                // collected for one confirmation instead of being replaced silently.
                FormMapping duplicate = findFormEntry(f.getName());
                FormMapping newEntry = new FormMapping(f.getName(), f.getName(), true, true, true);
                if (duplicate == null) {
                    reportDefinition.addEntry(newEntry);
                } else {
                    replaceList.add(newEntry);
                }
            }
            
            if (replaceList.size() > 0) {
                this.confirmReplaceEntries(replaceList, reportDefinition);
            }
            
        } catch(Exception ex) {
            Dialogs.showError(project, "Failed to open Add Form Dialog", ex);
        }
    }
    
    
    /**
     * Lists the entries to be replaced and replaces them all on a yes; any other answer leaves the
     * definition unchanged.
     */
    private void confirmReplaceEntries(List<FormMapping> replacementEntryList, DifferenceReport reportDefinition) {
        StringBuilder str = new StringBuilder(500);
                                    
                        str.append(String.format("Definitions for the following %s in the list:\n\n", replacementEntryList.size() == 1 ? "Target [Source] Forms" : "Target [Source] Forms already exist"));
                        for (int i = 0; i < replacementEntryList.size(); i++) {
                            str.append(replacementEntryList.get(i).targetFormProperty().getValue());
                            // Entries whose source differs from the target show the source in
                            // brackets after the target name.
                            if (!replacementEntryList.get(i).isIdentityMapping()) {
                                str.append(" [").append(replacementEntryList.get(i).sourceFormProperty().getValue()).append("]");
                            }
                            str.append("\n");

                            // Caps the list at seven names. Example: with 10 entries, indexes 0 to
                            // 6 are listed, then at index 6 the note reads 3 more (10 - 6 - 1).
                            // With exactly 7 entries, index 6 is the last, so all seven are listed
                            // with no note.
                            if (i > 5 && i < replacementEntryList.size() - 1) {
                                str.append("[").append(replacementEntryList.size() - i - 1).append(" more]...\n");
                                break;
                            }
                        }

                        str.append("\nDo you want to replace?");

                        if (Dialogs.askYesNo("Replace Existing Entries Confirmation", str.toString()) == 1) {
                            reportDefinition.replaceEntries(replacementEntryList);
                        }
    }
    

    @FXML
    private void handleAddAllFromProjectAction(ActionEvent event) {
        try {
            List<FormMapping> allEntriesList = new ArrayList<>();
            List<FormMapping> replaceList = new ArrayList<>();
            int diffCount = 0;
            FormOptionDialog.MappingOption diffFormOption = FormOptionDialog.MappingOption.SAME_NAME_SOURCE;
            
            // Counts pairs with different source and target names; only then is the user asked how
            // to treat them.
            for (DataMappingDefinition dmd : project.getSettings().getFormMappings()) {
                if (!dmd.getSourceForm().equals(dmd.getTargetForm())) {
                    diffCount++;
                }
            }

            if (diffCount > 0) {
                diffFormOption = this.promptSourceFormOption(diffCount);
                // A null choice means the dialog failed or returned nothing, and the whole action
                // is abandoned before anything is added.
                if (diffFormOption == null) {
                    return;
                }
            }

            for (DataMappingDefinition dmd : project.getSettings().getFormMappings()) {
                FormMapping newEntry = null;
                switch (diffFormOption) {
                    // Keeps each pair's own source form; for differently named pairs the
                    // missing-form options are turned off and only field differences stay on.
                    case MAPPED_SOURCE:
                        if (dmd.getSourceForm().equals(dmd.getTargetForm())) {
                            newEntry = new FormMapping(dmd.getTargetForm(), dmd.getSourceForm(), true, true, true);
                        } else {
                            newEntry = new FormMapping(dmd.getTargetForm(), dmd.getSourceForm(), false, false, true);
                        }
                        break;
                    // Compares every target form with a source form of the same name. This is also
                    // the choice when no pair differs, where it gives the same result as
                    // MAPPED_SOURCE.
                    case SAME_NAME_SOURCE:
                        newEntry = new FormMapping(dmd.getTargetForm(), dmd.getTargetForm(), true, true, true);
                        break;
                    // Any other option adds only the identically named pairs and skips the rest.
                    default:
                        if (dmd.getSourceForm().equals(dmd.getTargetForm())) {
                            newEntry = new FormMapping(dmd.getTargetForm(), dmd.getSourceForm(), true, true, true);
                        }
                        break;
                }
                
                // Duplicates among the project mappings are dropped using FormMapping's own
                // equality.
                if (newEntry != null  && !allEntriesList.contains(newEntry)) {
                    allEntriesList.add(newEntry);
                }
                    
            }

            for (FormMapping mapping : allEntriesList) {
                // Entries already in the definition are collected for one replace confirmation;
                // new ones are added at once.
                if (this.reportDefinition.hasEntry(mapping)) {
                    replaceList.add(mapping);
                } else {
                    this.reportDefinition.addEntry(mapping);    
                }
            }
            
            if (replaceList.size() > 0) {
                confirmReplaceEntries(replaceList, reportDefinition);
            }
        } catch(Exception ex) {
            Dialogs.showError(project, "Failed to open Add Form Dialog", ex);
        }
    }
    

    @FXML
    private void handleRemoveSelectedAction(ActionEvent event) {
        // Asks for confirmation only when more than one row is selected; -1 aborts.
        if (tblForms.getSelectionModel().getSelectedItems().size() > 1) {

            if (Dialogs.confirmRemove("Confirm Remove", String.format("%d forms are selected. Do you want to remove them?", tblForms.getSelectionModel().getSelectedItems().size())) == -1) {
                return;
            }
        }

        // The selection is copied first because removing entries changes the table's items and its
        // selection list, which must not be the list passed for removal.
        List<FormMapping> removeSet = new ArrayList<>();
        
        for (FormMapping mapping : this.tblForms.getSelectionModel().getSelectedItems()) {
            removeSet.add(mapping);
        }
        
        this.reportDefinition.removeEntries(removeSet);
    }

    
    @FXML
    private void handleLoadDefinitionAction(ActionEvent event) {
        try {

            // Any answer other than cancel or yes discards the unsaved changes, since
            // loadDefinition clears the entries and the dirty flag.
            if (this.definitionChanged.getValue()) {
                switch (Dialogs.askYesNoCancel("Save Changes", "Do you want to save changes to the current definitions?")) {
                    case -1:
                        return;
                    case 1:
                        try {
                            // A cancelled or failed save stops the load so the unsaved definition
                            // is not lost.
                            if (!saveDefinition()) {
                                return;
                            }
                        } catch (Exception ex) {
                            Dialogs.showError(project, "Error While Saving Project", ex);
                            return;
                        }
                        break;
                }
            }

            loadDefinition();
        } catch (Exception ex) {
            Dialogs.showError(project, "Error While Loading Definition", ex);
        }
    }

    
    @FXML
    private void handleNewDefinitionAction(ActionEvent event) {
        try {
            if (this.definitionChanged.getValue()) {
                switch (Dialogs.askYesNoCancel("Save Changes", "Do you want to save changes to the current definitions?")) {
                    case -1:
                        return;
                    case 1:
                        try {
                            if (!saveDefinition()) {
                                return;
                            }
                        } catch (Exception ex) {
                            Dialogs.showError(project, "Error While Saving Project", ex);
                            return;
                        }
                        break;
                }
            }

            // The flag is cleared after clearing entries, because clearEntries itself fires
            // definitionListener and marks the definition dirty.
            reportDefinition.clearEntries();
            definitionPath.setValue("");
            definitionChanged.setValue(Boolean.FALSE);
        } catch (Exception ex) {
            Dialogs.showError(project, "Error While Creating New Definition", ex);
        }
    }
    

    @FXML
    private void handleLoadResultsAction(ActionEvent event) {
        try {
            // Load errors that loadResults catches are reported there and produce a false return;
            // this handler reports only errors that escape it.
            this.loadResults(this.chkViewInProject.isSelected());
        } catch(Exception ex) {
            Dialogs.showError(project, "Error While Loading Results", ex);
        }
    }
    
    @FXML
    private void handleSaveDefinitionAction(ActionEvent event) {
        try {
            this.saveDefinition();
        } catch(Exception ex) {
            Dialogs.showError(project, "Failure while saving Report Definition", ex);
        }
    }

    @FXML
    private void handleFilterResultsAction(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/UI/reports/difference/DifferenceReportFilter.fxml"));   
            Stage newStage = new Stage();                      
            Parent root = loader.load();      
            FilterDialog rptController = loader.getController();
            Scene scene = new Scene(root);     
            newStage.setScene(scene); 
            rptController.setStage(newStage);
            newStage.setTitle("Difference Report Filter");
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(this.ownerStage); 
            rptController.loadFilters(filters);
            newStage.showAndWait();
            // Cleared and refilled rather than reassigned so the map object stays the same.
            this.filters.clear();
            this.filters.putAll(rptController.getFilters());
            this.applyFilters();
            
        } catch (Exception ex) {
            Dialogs.showError(project, "Failed to filter dialog", ex);
        }
    }
    
        
    @FXML
    private void handleSaveReportAction(ActionEvent event) {
        try {
            this.saveReport();
        } catch(Exception ex) {
            Dialogs.showError(project, "Failure while saving Report", ex);
        }
    }
    
     
    @FXML
    private void handleExecuteAction(ActionEvent event) {
        try {
            // Only results from a previous run are worth protecting; results loaded from a file
            // are replaced without asking.
            if (results.size() > 0 && !loadedFromFile.getValue()) {

                if (Dialogs.confirmOverwrite("Confirm Overwrite of Existing Results", "Existing results will be cleared before execution.\n\nDo you want to continue?") == -1) {
                    return;
                }
            }

            // Marked as a fresh run before starting so Save Report becomes available when the run
            // ends.
            loadedFromFile.setValue(false);
            executeReport(this.chkViewInProject.isSelected());
        } catch (Exception ex) {
            Dialogs.showError(project, "Difference Report Execution Failed", ex);
        }
    }

    
    @FXML
    private void handleCancelAction(ActionEvent event) {
        // Cancelling is a request: the task ends on its own schedule and running drops when it
        // does, which re-enables the controls.
        if (running.getValue()) {
            if (reportTask != null) {
                if (reportTask.task.isRunning()) {
                    reportTask.cancel();
                    Dialogs.showInfo("Report Processing Cancelled", "A request has been sent to the report processing task and it will terminate shortly.");
                }
            }
        }
    }
    
    
    /**
     * Each cell value factory returns the entry's own property, so the table shows and edits the
     * live FormMapping objects in the definition.
     */
    private void setupFormColumns() {
     
        this.colTargetForm.setCellValueFactory( new Callback<CellDataFeatures<FormMapping, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<FormMapping, String> t) {
                return t.getValue().targetFormProperty();
            }
        });
        
        this.colSourceForm.setCellValueFactory( new Callback<CellDataFeatures<FormMapping, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<FormMapping, String> t) {
                return t.getValue().sourceFormProperty();
            }
        });
            
            
        this.colMissingTgt.setCellValueFactory( new Callback<CellDataFeatures<FormMapping, Boolean>, ObservableValue<Boolean>>() {
            @Override
            public ObservableValue<Boolean> call(CellDataFeatures<FormMapping, Boolean> t) {
                return t.getValue().incMissingTgtProperty();
            }
        });
        
        // The three option columns use editable checkbox cells tied to tblForms; checking a box
        // writes straight into the entry's include property.
        this.colMissingTgt.setCellFactory(new Callback<TableColumn<FormMapping, Boolean>, TableCell<FormMapping, Boolean>>() {
            @Override
            public TableCell call(TableColumn column) {
                return new EditingCheckbox<FormMapping>(tblForms, new CheckBox());
            }
        });
         
                        
        this.colMissingSrc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FormMapping, Boolean>, ObservableValue<Boolean>>() {
            @Override
            public ObservableValue<Boolean> call(CellDataFeatures<FormMapping, Boolean> t) {
                return t.getValue().incMissingSrcProperty();
            }
        });
        
        this.colMissingSrc.setCellFactory(new Callback<TableColumn<FormMapping, Boolean>, TableCell<FormMapping, Boolean>>() {
            @Override
            public TableCell call(TableColumn column) {
                return new EditingCheckbox<FormMapping>(tblForms, new CheckBox());
            }
        });
        
        this.colDifferences.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FormMapping, Boolean>, ObservableValue<Boolean>>() {
            @Override
            public ObservableValue<Boolean> call(CellDataFeatures<FormMapping, Boolean> t) {
                return t.getValue().incFieldDiffProperty();
            }
        });
        
        this.colDifferences.setCellFactory(new Callback<TableColumn<FormMapping, Boolean>, TableCell<FormMapping, Boolean>>() {
            @Override
            public TableCell call(TableColumn column) {
                return new EditingCheckbox<FormMapping>(tblForms, new CheckBox());
            }
        });

        // Paints the source name in the greenText style when it differs from the target name, i.e.
        // for non-identity mappings.
        this.colSourceForm.setCellFactory(new Callback<TableColumn<FormMapping, String>, TableCell<FormMapping, String>>() {
            @Override
            public TableCell<FormMapping, String> call(TableColumn<FormMapping, String> param) {
                return new TableCell<FormMapping, String>() {
                   @Override
                   protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);

                        // Cells are reused for other rows, so the style is removed before deciding
                        // again; without this a reused cell could stay green for an identity
                        // mapping.
                        this.getStyleClass().remove("greenText");
                        
                        if(!empty){
                            setText(item);
                            if (this.getTableRow().getItem() != null) {
                                FormMapping formMapping = (FormMapping) this.getTableRow().getItem();
                                if (!Boolean.valueOf(formMapping.isIdentityMapping())) {
                                   this.getStyleClass().add("greenText");
                                }
                            }
                        }
                        else {
                            setText(null);
                            setTooltip(null);
                        }
                   }
                 };
            }
        });

        // Multiple selection allows bulk remove and bulk option changes.
        this.tblForms.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The table shares the definition's entry list, so adds, removals and replacements show up
        // without refreshing.
        this.tblForms.setItems(reportDefinition.getEntries());
    }
    
    
    /**
     * Binds each result column to the matching property of a Difference row.
     */
    private void setupResultColumns() {
       
         this.colResultServer.setCellValueFactory( new Callback<CellDataFeatures<Difference, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<Difference, String> t) {
                return t.getValue().serverProperty();
            }
        });
        
        this.colResultType.setCellValueFactory( new Callback<CellDataFeatures<Difference, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<Difference, String> t) {
                return t.getValue().typeProperty();
            }
        });
        
         this.colResultLocation.setCellValueFactory( new Callback<CellDataFeatures<Difference, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<Difference, String> t) {
                return t.getValue().locationProperty();
            }
        });
       
        this.colResultSourceValue.setCellValueFactory( new Callback<CellDataFeatures<Difference, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<Difference, String> t) {
                return t.getValue().sourceValueProperty();
            }
        });
        
        this.colResultTargetValue.setCellValueFactory( new Callback<CellDataFeatures<Difference, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<Difference, String> t) {
                return t.getValue().targetValueProperty();
            }
        });

    }
    
    
    /**
     * Points the results table at the given list; later changes to that list appear live, but
     * changes to another list do not.
     */
    private void showResults(ObservableList<Difference> resultList) {
        tblResults.setItems(resultList);
    }
    
    
    /**
     * Rebuilds filteredResults from the current results and shows it. After this the table no
     * longer follows results, so rows added to results later stay hidden until the next call.
     */
    private void applyFilters() {
        filteredResults.clear();
        
        for (Difference rst : results) {
            if (this.matchesFilters(rst)) {
                filteredResults.add(rst);
            }
        }
            
        showResults(filteredResults);
    }
    
    
    /**
     * Order matters: every listener and binding is attached before start(), so no progress, value
     * or running change from the task is missed.
     */
    private void executeReport(boolean showInProject) throws Exception {
        
        this.reportTask = new ReportTask(project, reportDefinition);
        // Bound to the task for the length of the run; unbindExecution releases it when the run
        // ends.
        this.running.bind(reportTask.runningProperty());
        
        // Progress bindings from an earlier run or load are released first; binding an already
        // bound property would simply replace them, but the unbind also covers values set directly
        // by the load and apply tasks.
        pbarProgress.progressProperty().unbind();
        lblProgress.textProperty().unbind();
        pbarProgress.progressProperty().bind(reportTask.progressProperty());
        lblProgress.textProperty().bind(reportTask.messageProperty());
        this.reportTask.task.valueProperty().addListener(this.completionListener(showInProject));
        this.running.addListener(this.runningListener);
        this.filters.clear();
        // Shows the task's own result list, which it fills as it runs, and drops any earlier
        // filtered view.
        this.results = reportTask.getResults();
        this.showResults(this.results);
        this.reportTask.exceptionProperty().addListener(new ChangeListener<Exception>() {
            @Override
            public void changed(ObservableValue<? extends Exception> observable, Exception oldValue, Exception newValue) {
                Dialogs.showError(project, "Difference Report Execution Failed", newValue);
            }
        });
        // Reset just before start; what the flag controls lies inside ReportTask.
        this.reportTask.startedFlag().set(false);
        // Switches to the results tab so the user can watch rows arrive.
        this.thReport.getSelectionModel().select(this.tabResults);
        
        this.reportTask.start();
    }
    
    /**
     * Unbinds before setting false because a bound property cannot be set. The listener is removed
     * so later load and apply tasks, which also set running, do not trigger the end-of-run
     * handling.
     */
    private void unbindExecution() {
        running.unbind();
        running.set(false);
        running.removeListener(this.runningListener);
    }
    
    
    /**
     * A row is kept only if it passes every filter; filters on an unknown column are ignored, and
     * evaluation stops at the first failure. No filters means every row passes.
     */
    private boolean matchesFilters(Difference rst) {
        boolean include = true;
        
        for (Filter filter : this.filters.values()) {
            switch (filter.column) {
                case "Server":
                    include = include && matchesFilter(rst.serverProperty().getValue(), filter);
                    break;
                case "Type":
                    include = include && matchesFilter(rst.typeProperty().getValue(), filter);
                    break;    
                case "Location":
                    include = include && matchesFilter(rst.locationProperty().getValue(), filter);
                    break;
                case "Value":
                    include = include && matchesAnyValueFilter(rst.sourceValueProperty().getValue(), rst.targetValueProperty().getValue(), filter);
                    break;
                default:
            }
            
            if (!include) {
                return false;
            }
        }
        
        return include;
    }
    
    
    /**
     * Disabled filters always pass. A null value is treated as an empty string, matching is
     * case-insensitive, and an unknown operator passes. Example: type Missing Field with contains
     * field gives true.
     */
    private boolean matchesFilter(String value, Filter filter) {
        if (!filter.enabled){
            return true;
        }
        
        if (value == null) {
            value = "";
        }
        
        switch (filter.operator){
            case "is":
                return value.equalsIgnoreCase(filter.value);

            case "is not":
                return !value.equalsIgnoreCase(filter.value);

            case "contains":
                return value.toLowerCase().contains(filter.value.toLowerCase());
                
            case "starts with":
                return value.toLowerCase().startsWith(filter.value.toLowerCase());
        }
        
        return true;
    }
    
    
    /**
     * Tests the source and target values together. Positive operators pass if either value
     * matches, while is not needs both values to differ. Example: source A, target B, is not a
     * gives false, because the source equals a ignoring case.
     */
    private boolean matchesAnyValueFilter(String value1, String value2, Filter filter) {
        if (!filter.enabled){
            return true;
        }
        
        if (value2 == null) {
            value2 = "";
        }
        
        if (value1 == null) {
            value1 = "";
        }
        
        switch (filter.operator){
            case "is":
                return value1.equalsIgnoreCase(filter.value) || value2.equalsIgnoreCase(filter.value);

            case "is not":
                return !value1.equalsIgnoreCase(filter.value) && !value2.equalsIgnoreCase(filter.value);

            case "contains":
                return value1.toLowerCase().contains(filter.value.toLowerCase()) || value2.toLowerCase().contains(filter.value.toLowerCase());
                
            case "starts with":
                return value1.toLowerCase().startsWith(filter.value.toLowerCase()) || value2.toLowerCase().startsWith(filter.value.toLowerCase());
        }
        
        return true;
    }

    
    @FXML
    private void handleApplyFormOptionsSelectedAction(ActionEvent event) {
        for (FormMapping mapping : this.tblForms.getSelectionModel().getSelectedItems()) {
            if (!this.chkOptMissingTarget.isIndeterminate()) { 
                mapping.incMissingTgtProperty().set(this.chkOptMissingTarget.isSelected());
            }
            
            if (!this.chkOptMissingSource.isIndeterminate()) { 
                mapping.incMissingSrcProperty().set(this.chkOptMissingSource.isSelected());
            }
            
            if (!this.chkOptFieldDifferences.isIndeterminate()) { 
                mapping.incFieldDiffProperty().set(this.chkOptFieldDifferences.isSelected());
            }
        }
    }
    

    /**
     * Asks how differently named pairs should be added, showing the number found. Any failure is
     * logged and reported, and null is returned, which the caller treats as abort.
     */
    private FormOptionDialog.MappingOption promptSourceFormOption(int formCount) {      
      try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/UI/reports/difference/SelectDifferentSourceFormOptionDialog.fxml"));   
            Stage newStage = new Stage();                      
            Parent root = loader.load();      
            FormOptionDialog dlgController = loader.getController();
            Scene scene = new Scene(root);     
            newStage.setScene(scene); 
            dlgController.setStage(newStage);
            newStage.setTitle("Different Form Names Detected");
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(ownerStage); 
            dlgController.setMessage(formCount);
            newStage.showAndWait();
            return dlgController.getSelection();
            
      } catch(Exception ex) {
          this.project.getLog().log(ex);
          Dialogs.showError(project, "Failed to open dialog", ex);
          return null;
      }
    }
    
    
    /**
     * Finds an identity entry whose target and source names both equal the given name, or returns
     * null; an entry mapping that target to another source does not match.
     */
    private FormMapping findFormEntry(String frm) {
        for (FormMapping mapping : this.reportDefinition.getEntries()) {
            if (mapping.targetFormProperty().getValue().equals(frm) && mapping.sourceFormProperty().getValue().equals(frm)) {
                return mapping;
            }
        }
        
        return null;
    }
    
        
    /**
     * The entries are cleared before the file is read, so a missing or unreadable file leaves an
     * empty definition. The flag is cleared after clearing and again after reading, since both
     * change the entries and mark them dirty.
     */
    private boolean loadDefinition() throws Exception {
        File file = chooseDefinitionFile(false);
        if (file == null) {
            return false;
        }

        this.reportDefinition.clearEntries();
        this.definitionChanged.setValue(Boolean.FALSE);

        if (readDefinition(file.toString())) {
            definitionChanged.setValue(false);
            return true;
        }
        
        return false;
    }
    
    
    /**
     * Returns false without touching the definition when the file does not exist; a parse failure
     * throws to the caller.
     */
    private boolean readDefinition(String filePath) throws Exception {
        File xmlFile = new File(filePath);
        
        if (!xmlFile.exists()) {
            return false;
        }
         
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // definition files carry no DOCTYPE; refusing it blocks external entities
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(xmlFile);
        // normalize merges adjacent text nodes so the definition reader sees each value as one
        // node.
        doc.getDocumentElement().normalize();

        
        this.reportDefinition.load(doc);
        // The path is recorded only after a successful load, so the next chooser opens beside this
        // file.
        this.definitionPath.setValue(xmlFile.toString());

        return true;
    }

    
    /**
     * Called from the load task's background thread. Each row has eight columns in the order
     * saveReport writes them. The first five build the Difference; columns 5 and 6 name the
     * related target and source forms, and column 7 the related field.
     */
    private boolean loadResultsCsv(ObservableList<Difference> resultList, String filePath) throws Exception {
        File csvFile = new File(filePath);
        if (!csvFile.exists()) {
            return false;
        }

        BufferedReader  reader = new BufferedReader(new FileReader(filePath));
        
        try {
            // the first row holds the column headers
            CsvReader.readRow(reader, 8);

            FormCache srcCache = project.getSourceSession();
            FormCache tgtCache = project.getTargetSession();
            String values[];

            while ((values = CsvReader.readRow(reader, 8)) != null) {
                Difference newRow = new Difference(values[0], values[1], values[2], values[3], values[4]);
                Form tgtForm = values[5] == null ? null : tgtCache.getForm(values[5]);
                Form srcForm = values[6] == null ? null : srcCache.getForm(values[6]);
                FieldDef fld = null;
                
                // A field reported missing on the target exists only on the source form, so it is
                // resolved there; every other row resolves its field on the target form. Both
                // lookups run only when column 6 names a form.
                if (newRow.serverProperty().getValue().equals("TARGET") && newRow.typeProperty().getValue().equals("Missing Field")) {
                    if (values[6] != null && srcForm != null) {
                        fld = srcForm.getField(values[7]);
                    }
                } else {
                    if (values[6] != null && tgtForm != null) {
                        fld = tgtForm.getField(values[7]);
                    }
                }

                newRow.setRelated(tgtForm, srcForm, fld);
                // the list is shown in the results table: it changes on the FX thread only
                Platform.runLater(() -> resultList.add(newRow));
            }

            this.resultsPath.setValue(csvFile.toString());
        } catch (Exception ex) {
            // Rethrown unchanged so the task's exception listener reports it; finally still closes
            // the reader.
            throw ex;
        } finally {
            reader.close();
        } 
        
        return true;
    }
    
    
    /**
     * Returns false when the chooser is cancelled or setup fails, in which case the error is shown
     * here. Rows are read later on a background thread, so true means only that the load started.
     */
    private boolean loadResults(boolean viewInProject) throws Exception {
        try {
            File file = chooseResultsFile(false);
            
            if (file == null) {
                return false;
            }
            
            // A new list is created instead of clearing the old one, so a list still held by a
            // finished or running task is left alone.
            this.results = FXCollections.observableArrayList();
            this.filteredResults.clear();
            this.showResults(results);
            this.loadResultsInBackground(results, viewInProject, file.toString());
            
        } catch (Exception ex) {
            Dialogs.showError("Failed to Load Report", ex.getMessage());
            return false;
        }
        
        return true;
    }
    
    
    /**
     * Always opens a save chooser, prefilled from the last path. A cancelled chooser returns
     * false, which the callers treat as stop.
     */
    private boolean saveDefinition() throws Exception {
        File xmlFile = new File(definitionPath.getValue());
        xmlFile = chooseDefinitionFile(true);
        if (xmlFile == null) {
            return false;
        }

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        
        // The definition writes itself into the empty DOM, which is then serialized as indented
        // XML.
        this.reportDefinition.save(doc);
          
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        DOMSource source = new DOMSource(doc);
        xmlFile.createNewFile();

        StreamResult result = new StreamResult(xmlFile);
        transformer.transform(source, result);
        // Cleared only after the file is written; a transform failure throws and leaves the
        // definition marked dirty.
        this.definitionChanged.setValue(Boolean.FALSE);
        this.project.getLog().log(Logger.LogLevel.INFO, "Report Definition Saved.\n [%s]", xmlFile.toString());
        this.definitionPath.setValue(xmlFile.toString());
        // The project state is saved too, which stores the chosen location for later sessions.
        this.project.saveState();

        return true;
    }
    
        
    /**
     * Chooses between all results and the filtered rows, writes an eight-column CSV that
     * loadResultsCsv can read back, and remembers its path.
     */
    private boolean saveReport() throws Exception {
        boolean applyFilter;
        
        // A size mismatch means a filter is hiding rows. Answer 0 saves every result, 1 saves the
        // rows shown, and any other answer cancels.
        if (results.size() != this.tblResults.getItems().size()) {
            
            switch (Dialogs.askYesNoCancel("Confirm Report Content", "Do you want to apply the current filter to the content of the saved report?")) {
                case 0:
                    applyFilter = false;
                    break;
                case 1: 
                    applyFilter = true;
                    break;
                default:
                    return false;
            }
        } else {
            // With no filtering in effect both lists hold the same rows, so all results are
            // written.
            applyFilter = false;
        }
        
        // The chooser opens even when the filter question was answered; a cancel there also
        // returns false.
        File rptFile = chooseResultsFile(true);
        List<Difference> resultList;
        
        if (applyFilter) {
            resultList = this.tblResults.getItems();
        } else {
            resultList = this.results;
        }
        
        if (rptFile == null) {
            return false;
        }
        
        CsvReader report = new CsvReader(rptFile.getPath(), false, false);
        
        // This header row is the one loadResultsCsv skips on reading.
        report.writeRow(new String[] {"Server", "Type", "Location Description", "Target Value", "Source Value", "Related Target Form", "Related Source Form", "Related Field"});

        for (Difference row : resultList  ) {            
            // The related field is written by name; a row with no related field gets an empty
            // cell.
            report.writeRow(new String[] {row.serverProperty().getValue(), row.typeProperty().getValue(), row.locationProperty().getValue(), row.targetValueProperty().getValue(), row.sourceValueProperty().getValue(), row.getRelatedTargetForm(),
                                          row.getRelatedSourceForm(), row.getRelatedField() == null ? null : row.getRelatedField().getName()}
                               );
        }
                        
        this.resultsPath.setValue(rptFile.toString());
        report.close();
        Dialogs.showInfo("Report Saved", String.format("Location: %s", rptFile));
        
        return true;
    }

    
    /**
     * The initial folder is the last definition's folder if that file still exists, else the
     * project's last folder, else a Definitions folder under the project's storage path. The last
     * file name is reused, or a unique one is generated when no definition path is recorded.
     */
    private File chooseDefinitionFile(boolean openAsSave) {
        FileChooser fc = new FileChooser();
        fc.setTitle(String.format("%s Report Definition", openAsSave ? "Save" : "Load"));
        
        File file = null;
        
        String fileName = "";
        String filePathStr = this.definitionPath.getValue();
        file = new File(filePathStr);
        
        fileName = file.getName();
        File folder;
        
        if (file.exists()) {
            folder = file.getAbsoluteFile().getParentFile();
        } else {
            file = new File(this.project.getState().getLastFolder(false));
            if (file.exists()) {
                folder = file;
            } else  {
                folder = new File(String.format("%s%s%s%s%s", this.project.getStoragePath(), File.separator, "Definitions", File.separator, "Difference Report Definitions"));
            }
        }
        
        if (fileName.isEmpty()) {
            fileName = FileUtils.uniqueFileName(folder, "Difference Definition", "xml");
        }
        
        // The folder is created if needed so the chooser can open in it.
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        
        fc.setInitialDirectory(folder);
        fc.setInitialFileName(fileName);
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML Files", "*.xml"));
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
        
        File chosen = openAsSave ? fc.showSaveDialog(this.ownerStage) : fc.showOpenDialog(this.ownerStage);

        return chosen;
    }
    
    
    /**
     * Same folder fallback as for definitions, ending in a Difference Reports folder under
     * storage. The suggested name is always a new unique one, so a save never defaults to
     * overwriting an earlier report.
     */
    private File chooseResultsFile(boolean openAsSave) {
        FileChooser fc = new FileChooser();
        fc.setTitle(String.format("%s Report Results", openAsSave ? "Save" : "Load"));
        
        File file = null;
        
        String filePathStr = this.resultsPath.getValue();
        file = new File(filePathStr);
        File folder;
        
        if (file.exists()) {
            folder = file.getAbsoluteFile().getParentFile();
        } else {
            file = new File(this.project.getState().getLastFolder(false));
            if (file.exists()) {
                folder = file;
            } else  {
                folder = new File(String.format("%s%s%s", this.project.getStoragePath(), File.separator, "Difference Reports"));
            }
        }
        
        String fileName = FileUtils.uniqueFileName(folder, "Difference Report", "csv");
        
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        
        fc.setInitialDirectory(folder);
        fc.setInitialFileName(fileName);
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
        
        File chosen = openAsSave ? fc.showSaveDialog(this.ownerStage) : fc.showOpenDialog(this.ownerStage);

        return chosen;
    }
 
    
    /**
     * The task clears the project's stored differences before reading, so the project stops
     * showing old results during the load. It returns Boolean.TRUE, the constant
     * completionListener matches, once every row is read.
     */
    private Task createCsvLoadTask(ObservableList<Difference> resultList, String filePath) {
        Task t = new Task() {
            @Override
            protected Object call() throws Exception {
                
                DifferenceReportController.this.project.getSettings().clearDiffs();

                loadResultsCsv(resultList, filePath);
        
                return Boolean.TRUE;
            }
        }; 
        
        return t;
    }
    
    
    /**
     * Runs on a background thread: it always clears the project's differences, then stores the
     * given list and returns TRUE. A null list only clears and returns FALSE.
     */
    private Task createApplyTask(ObservableList<Difference> resultList) {
        Task t = new Task() {
            @Override
            protected Object call() throws Exception {
                
                DifferenceReportController.this.project.getSettings().clearDiffs();

                if (resultList != null ) {
                    DifferenceReportController.this.project.getSettings().setDiffList(resultList);
                    return Boolean.TRUE;
                }
                
                return Boolean.FALSE;
            }
        }; 
        
        return t;
    }
    
    
    /**
     * Starts a CSV load on a daemon thread, so it cannot keep the application alive on exit.
     * Progress and the running flag are driven by hand here, so any earlier bindings are released
     * first.
     */
    private void loadResultsInBackground(ObservableList<Difference> resultList, boolean viewInProject, String filePath) {
        Task t = createCsvLoadTask(resultList, filePath);
        pbarProgress.progressProperty().unbind();
        lblProgress.textProperty().unbind();
        running.unbind();
        
        t.valueProperty().addListener(this.completionListener(viewInProject));
        
        t.runningProperty().addListener((given0,given1,given2)-> {
                    // A progress of -1 shows the bar as indeterminate while loading, and 1 shows
                    // it full when done.
                    pbarProgress.progressProperty().setValue((Boolean)given2 ? -1 : 1);
                    lblProgress.setText((Boolean)given2 ? "Loading Results..." : "Processing Complete");
                    running.setValue((Boolean)given2);
                    
                    // On start the results count as loaded from file, which disables Save Report,
                    // and the filtered view is rebuilt from the still empty list.
                    if ((Boolean)given2) {
                        loadedFromFile.set(true);
                        applyFilters();
                    }
                    
                    // Runs on the change from running to stopped, whether the load succeeded or
                    // failed.
                    if ((Boolean)given1 && !(Boolean)given2) {
                        filters.clear();
                        // show the rows read, not those present when the load started
                        applyFilters();
                    }
        });
         
        // Failures arrive here on the FX thread; a null value only means the exception was reset.
        t.exceptionProperty().addListener(new ChangeListener<Throwable>() {
            @Override
            public void changed(ObservableValue<? extends Throwable> observable, Throwable oldValue, Throwable newValue) {
                if (newValue != null) {
                    Dialogs.showError(project, "Load Results Failed", newValue);
                }
            }
        });
        
        Thread th = new Thread(t);
        th.setDaemon(true);
        th.start();
    }
    
    /**
     * Pushes the given results into the project, or clears them when the list is null, on a daemon
     * thread. When done it can show a notice and passes the outcome to the main controller's
     * show-mappings setting.
     */
    private void applyToProject(ObservableList<Difference> resultList, boolean promptOnComplete) {
        Task t = createApplyTask(resultList);
        pbarProgress.progressProperty().unbind();
        lblProgress.textProperty().unbind();
        
        t.runningProperty().addListener((given0,given1,given2)-> {
                    pbarProgress.progressProperty().setValue((Boolean)given2 ? -1 : 1);
                    lblProgress.setText((Boolean)given2 ? "Applying Differences to Project..." : "Processing Complete");
                    // Unbound every time, because running may still be bound to an execution task
                    // when this is called.
                    running.unbind();
                    running.setValue((Boolean)given2);
                    
                    if ((Boolean)given1 && !(Boolean)given2) {
                        if (promptOnComplete) {
                            // Identity checks against the Boolean constants returned by
                            // createApplyTask: TRUE means results are now shown, FALSE means they
                            // were removed.
                            if (t.getValue() == Boolean.TRUE) {
                                Dialogs.showInfo("Action Complete", buildReportNotice());
                            } else if (t.getValue() == Boolean.FALSE) {
                                Dialogs.showInfo("Action Complete", "The current difference results are no longer visible in the project.");
                            }
                        }
                        
                        // A failed task has no Boolean value, so show-mappings is left alone.
                        // Otherwise the value goes back through the two-way binding to the
                        // checkbox, and fires its listener again only if the value really changed.
                        if (mainController != null && t.getValue() instanceof Boolean) {
                            mainController.setShowMappings((Boolean)t.getValue());
                        }
                    }
        });
       
        t.exceptionProperty().addListener(new ChangeListener<Throwable>() {
            @Override
            public void changed(ObservableValue<? extends Throwable> observable, Throwable oldValue, Throwable newValue) {
                if (newValue != null) {
                    Dialogs.showError(project, "Apply Differences to Project Failed", newValue);
                }
            }
        });
        
        Thread th = new Thread(t);
        th.setDaemon(true);
        th.start();
    }
    
        
    /**
     * The warning is added for results loaded from a file, because they may not match the servers
     * as they are now.
     */
    private String buildReportNotice() {
        StringBuilder msg = new StringBuilder(200);
                        msg.append("Forms and Target Fields that are different to the corresponding Form/Field\n on the source form will be identified with the (!) icon in the Form Mapping and Field Mapping lists.");
                        if (loadedFromFile.getValue()) {
                            msg.append("\n\nWARNING: This report was loaded from file and does not nessecarily reflect \nthe current differences between the objects on the source and target server.\nThis is particularly true if the report was generated using a \ndifferent source and target server.");
                        }
        return msg.toString();
    }
    
    
    /**
     * While a run lasts it is a listener on running. Any false value releases the execution
     * binding and removes this listener. A true-to-false change also marks the results as fresh
     * and rebuilds the filtered view, so the finished list is shown in full; filters were cleared
     * when the run started.
     */
    private void handleRunningChanged(ObservableValue observable, Boolean oldValue,
            Boolean newValue) {
        if (!newValue) {
            unbindExecution();
        }

        if (oldValue && !newValue) {
            loadedFromFile.set(false);
            applyFilters();
        }
    }
    
    
    /**
     * Both checkboxes get the same value; with the two-way binding the second call changes nothing
     * once the first has run.
     */
    private void syncViewResultsChanged(ObservableValue observable, Boolean oldValue,
            Boolean newValue) {
        
        this.chkViewInProjectResults.setSelected(newValue);
        this.chkViewInProject.setSelected(newValue);
    }
    
    
    /**
     * Checking the box pushes non-empty results into the project with a completion prompt, and
     * does nothing when there are none. Unchecking always clears the project's differences,
     * through a null list.
     */
    private void handleViewInProjectChanged(ObservableValue observable, Boolean oldValue,
            Boolean newValue) {
        
        if (newValue) {
            if (results != null && results.size() > 0) {
                this.applyToProject(results, true);
            }
        } else {
            this.applyToProject(null, true);
        }
    }
    
}
