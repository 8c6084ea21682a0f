/*
 * Drives a dialog that creates one form-to-form data mapping in a project. The caller calls
 * setContext with the project and then setStage with the window. Showing the stage starts
 * background loading of the source and target form lists, and each list's status listener enables
 * or disables the combo boxes and refreshes the shared loading indicator, which reports any load
 * failures once both lists finish. Picking a target form suggests an identifier, and the search
 * buttons open a selection dialog. Save validates the inputs, adds a new DataMappingDefinition to
 * the project settings and closes the stage, leaving the mapping in getResult; Cancel leaves the
 * result null.
 */
package UI;

import Controls.BackgroundLoadAutoCompleteComboBox;
import Controls.SourceFormsComboBox;
import Controls.TargetFormsComboBox;

import UI.dialogs.Dialogs;
import UI.dialogs.DialogHelper;
import app.form.Form;
import diagnostics.Identifiable;
import diagnostics.Logger;
import mapping.DataMappingDefinition;
import mapping.Project;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class NewFormMappingController implements Identifiable, Initializable {

    /**
     * Set by setContext; labels, loading, validation, identifier suggestions and logging all read
     * it, so it must be set before the stage is shown.
     */
    private Project context;
    private Stage stage;
    private Stage owner;
    /**
     * Stays null unless Save passes every check, so a caller reading getResult after the stage
     * closes gets null on Cancel or when the window is closed without saving.
     */
    private DataMappingDefinition result;
    /**
     * Target form from the previous change, so reselecting the same form never overwrites the
     * identifier.
     */
    private Form lastTargetForm;

    @FXML
    private TargetFormsComboBox targetForm;
    @FXML
    private SourceFormsComboBox sourceForm;
    @FXML
    private Button btnSave;
    @FXML
    private Button btnSelectSourceForm;
    @FXML
    private Button btnSelectTargetForm;
    @FXML
    private Button btnCancel;
    @FXML
    private Label lblLoading;
    @FXML
    private ProgressBar pBarLoading;
    @FXML
    private Label lblTarget;
    @FXML
    private Label lblSource;
    @FXML
    private TextField txtIdentifier;

    public NewFormMappingController() {
        result = null;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // FXML fields are injected only before initialize runs, so the combo box listener is
        // attached here rather than in the constructor.
        targetForm.valueProperty().addListener(targetFormListener);
    }

    // Suggests an identifier from the chosen target form unless the user typed their own.
    private final ChangeListener<Form> targetFormListener = new ChangeListener<Form>() {
        public void handleChange(ObservableValue<? extends Form> observable, Form oldValue, Form newValue) {
            // Replaces the identifier only for a new non-null form, and only when the field is
            // empty or its text is not distinct from the old form's name, i.e. it still looks like
            // the earlier suggestion. For example, going from form A to form B while the field
            // holds A's suggestion replaces it, while a name the user typed that is distinct from
            // A is kept.
            if ((newValue != null) &&
                    (!newValue.equals(lastTargetForm)) &&
                    ((txtIdentifier.getText() == null) ||
                            (txtIdentifier.getText().isEmpty()) ||
                            ((oldValue != null) && (!DataMappingDefinition.isIdentifierDistinct(txtIdentifier.getText(), oldValue.toString()))))) {
                // The suggestion is built against the project settings, the same settings the Save
                // check uses for uniqueness.
                txtIdentifier.setText(DataMappingDefinition.makeUniqueIdentifier(context.getSettings(), null, newValue.toString()));
            }
            // Updated even when the text is left alone, including to null when the selection is
            // cleared.
            lastTargetForm = newValue;
        }

        @Override
        public void changed(ObservableValue<? extends Form> observable, Form oldValue, Form newValue) {
            handleChange(observable, oldValue, newValue);
        }

    };

    @Override
    public Logger getLog() {
        // Logging goes through the project, so it needs setContext to have run.
        return context.getLog();
    }

    @FXML
    private void handleCancelNewDMDAction(ActionEvent event) {
        result = null;
        stage.close();
    }

    @FXML
    private void handleCreateNewDMDAction(ActionEvent event) throws Exception {
        // The checks run in order: source, target, identifier present, identifier unique. The
        // first failure shows one error and returns with the dialog still open. A null value with
        // editor text means the typed name matched no loaded form.
        if (sourceForm.getValue() == null) {
            if ((sourceForm.getEditor().getText() == null) || (sourceForm.getEditor().getText().isEmpty())) {
                Dialogs.error("Invalid Property", this.context.getSourceName("No Source [#Form#] Selected."));
            } else {
                Dialogs.error("Invalid Property", this.context.getSourceName("Source [#Form#] entered does not exist on this server."));
            }
            return;
        }
        if (targetForm.getValue() == null) {
            if ((targetForm.getEditor().getText() == null) || (targetForm.getEditor().getText().isEmpty())) {
                Dialogs.error("Invalid Property", this.context.getTargetName("No Target [#Form#] Selected."));
            } else {
                Dialogs.error("Invalid Property", this.context.getTargetName("Target [#Form#] entered does not exist on this server."));
            }
            return;
        }
        if (txtIdentifier.getText() == null || txtIdentifier.getText().isEmpty()){
            Dialogs.error("Invalid Property",this. context.getTargetName("You must specify an Identifier for this Form Mapping."));
            return;
        }
        // Checked with the same settings and null argument that the suggestion on the target
        // change uses.
        if (! DataMappingDefinition.isIdentifierAvailable(context.getSettings(),null,txtIdentifier.getText())){
            Dialogs.error("Invalid Property",this. context.getTargetName("The Identifier must be unique within this project."));
            return;
        }
        // The mapping stores the forms' names, not the Form objects, and is added to the settings
        // before the stage closes.
        result = new DataMappingDefinition(context, ((Form) sourceForm.getValue()).getName(), ((Form) targetForm.getValue()).getName(),txtIdentifier.getText());
        this.context.getSettings().addMapping(result, -1);
        stage.close();
    }  
    
    @FXML
    private void handleSourceFormSearchAction(ActionEvent event) {
        // Form names already used by mappings in the project go to the selection dialog with the
        // non-virtual filter, and the dialog writes its choice into the combo box.
        Set<String> sourceFormNames = context.getSettings().getSourceFormNames();
        try {
            DialogHelper.showFormSelectionDialog(this.context, this.stage, this.sourceForm, context.getSourceSession(), sourceFormNames, Form.nonVirtualFilter());
        } catch (Exception e) {
            Dialogs.clear();
            Dialogs.error(this, "Failed to obtain data from Source Server", e);
        }
    }
    
    @FXML
    private void handleTargetFormSearchAction(ActionEvent event) {
        Set<String> targetFormNames = context.getSettings().getTargetFormNames();
        try {
            // The search accepts only non-null forms that the target server reports it contains. A
            // server exception rejects that form instead of aborting the search.
            Form.FormFilter filter = new Form.FormFilter() {

                @Override
                public boolean accept(Form f) {
                    try {
                        return (f!= null) && context.getTargetServer().containsForm(f);
                    } catch (Exception ex) {
                        return false;
                    }
                }
            };            
            DialogHelper.showFormSelectionDialog(this.context, this.stage, this.targetForm, context.getTargetSession(), targetFormNames, filter);
        } catch (Exception e) {
            Dialogs.clear();
            Dialogs.error(this.context, "Failed to obtain data from Target Server", e);
        }       
    }
    

    /**
     * The FXML label texts are passed through the project's source and target naming, like the
     * error messages, so this rewrites the current text and belongs once per dialog.
     */
    public void setContext(Project project) {
        this.context = project;
        lblSource.setText(project.getSourceName(this.lblSource.getText()));
        lblTarget.setText(project.getTargetName(this.lblTarget.getText()));
    }

    public void setStage(Stage s) {
        this.stage = s;
        // Loading starts as the stage is about to show, so setContext must come before show or
        // startLoading would read a null project.
        this.stage.setOnShowing(new EventHandler() {

            @Override
            public void handle(Event t) {
                startLoading();
            }
        });
        this.sourceForm.valueProperty().addListener(new ChangeListener<Form>() {
            public void handleChange(
                    ObservableValue observable, Form oldValue, Form newValue) {
                Form selected = (Form) sourceForm.valueProperty().get();
            }

            @Override
            public void changed(ObservableValue<? extends Form> observable, Form oldValue, Form newValue) {
                handleChange(observable, oldValue, newValue);
            }
        });
    }

    public DataMappingDefinition getResult() {
        return this.result;
    }

    private void startLoading() {
        // A negative progress value puts the ProgressBar into its indeterminate animation while
        // the lists load.
        pBarLoading.progressProperty().set(-1.0);
        lblLoading.textProperty().set("Loading. Please Wait...");

        // Binding makes each search button follow its combo box's disabled state, so a list cannot
        // be searched while it is still loading.
        btnSelectSourceForm.disableProperty().bind(sourceForm.disableProperty());
        btnSelectTargetForm.disableProperty().bind(targetForm.disableProperty());

        // Keep the lists disabled until their load status is 2 or -1.
        ChangeListener<Number> listStatusListener = new ChangeListener<Number>() {
            public void handleChange(ObservableValue<? extends Number> observable, Number oldValue, Number newValue){
                // The source list's status sets the disabled state of both combo boxes, while the
                // target listener below sets only the target box.
                NewFormMappingController.this.sourceForm.disableProperty().set((newValue.intValue() != BackgroundLoadAutoCompleteComboBox.STATUS_DONE) && (newValue.intValue() != BackgroundLoadAutoCompleteComboBox.STATUS_FAILED));
                NewFormMappingController.this.targetForm.disableProperty().set((newValue.intValue() != BackgroundLoadAutoCompleteComboBox.STATUS_DONE) && (newValue.intValue() != BackgroundLoadAutoCompleteComboBox.STATUS_FAILED));
                // updateLoadingState looks at both lists, so the indicator stays up until both
                // have finished.
                NewFormMappingController.this.updateLoadingState();
            }

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                handleChange(observable, oldValue, newValue);
            }

        };

        try {
            // An exception thrown by load itself is shown as an error, and the target list still
            // starts loading afterwards.
            this.sourceForm.load(this.context,listStatusListener, Form.nonVirtualFilter());
       } catch (Exception ex) {
           Dialogs.error(this.context,"Source: Initialisation Failure",ex);
       }
        // The variable is reused for a separate listener that is handed only to the target list.
        listStatusListener = new ChangeListener<Number>() {
            public void handleChange(ObservableValue<? extends Number> observable, Number oldValue, Number newValue){
                NewFormMappingController.this.targetForm.disableProperty().set((newValue.intValue() != BackgroundLoadAutoCompleteComboBox.STATUS_DONE) && (newValue.intValue() != BackgroundLoadAutoCompleteComboBox.STATUS_FAILED));
                NewFormMappingController.this.updateLoadingState();
                if((newValue.intValue() != BackgroundLoadAutoCompleteComboBox.STATUS_DONE) && (newValue.intValue() != BackgroundLoadAutoCompleteComboBox.STATUS_FAILED)){
                }
            }

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                handleChange(observable, oldValue, newValue);
            }

        };
        try {
            // The target list keeps forms the target server contains plus virtual forms. A server
            // exception drops that form. Unlike the search filter, there is no null check here.
            Form.FormFilter filter = new Form.FormFilter() {
                @Override
                public boolean accept(Form f) {
                    try {
                        return (context.getTargetServer().containsForm(f) || (f.isVirtual()));
                    } catch (Exception ex) {
                        return false;
                    }
                 }
            }        ;
            this.targetForm.load(this.context,listStatusListener, filter);
       } catch (Exception ex) {
           Dialogs.error(this.context,"Target: Initialisation Failure",ex);
       }

    }

    private void updateLoadingState(){
        // Loading holds while either list is incomplete, and it drives the label, the progress bar
        // and the wait cursor together.
        boolean loading = (! sourceForm.isLoadComplete() || ! targetForm.isLoadComplete());
        lblLoading.visibleProperty().set(loading);
        pBarLoading.visibleProperty().set(loading);
        if (loading) {
            stage.getScene().setCursor(Cursor.WAIT);
        } else {
            stage.getScene().setCursor(Cursor.DEFAULT);
        }
        // Failures are reported only after both lists are complete, so both failures end up in one
        // dialog. Two failures produce the title "2 Failures while initialising lists" with the
        // messages separated by a blank line, and one failure produces "1 Failure while
        // initialising lists".
        if (!loading){
            StringBuilder errors = new StringBuilder();
            int errorCount = 0;
            // A status of -1 means the list failed to load.
            if (sourceForm.statusProperty().get() == BackgroundLoadAutoCompleteComboBox.STATUS_FAILED){
                // The stored exception is cast to Throwable to get its message, which is appended
                // below the source-named heading.
                errors.append(this.context.getSourceName(String.format("Failed to Load Source Server [#Form#] List.\n%s",((Throwable) sourceForm.exceptionProperty().get()).getMessage())));
                errorCount ++;
            }
            if (targetForm.statusProperty().get() == BackgroundLoadAutoCompleteComboBox.STATUS_FAILED){
                if (errors.length() > 0) errors.append("\n\n");
                errors.append(this.context.getTargetName(String.format("Failed to Load Target Server [#Form#] List.\n%s",((Throwable) targetForm.exceptionProperty().get()).getMessage())));
                errorCount ++;
            }
            if (errorCount > 0 ){
                Dialogs.error(this.context,String.format("%d Failure%s while initialising lists",errorCount,errorCount == 1?"": "s"),errors.toString());
            }

        }

    }



}
