/*
 * Edits one assignment mapping in a form. open loads the mapping's expression text, default value
 * and error action into the controls. Apply, Validate and the observer update all pass through
 * hasChanges: it checks a candidate mapping built from the controls, then asks the project to
 * build the formatted assignment and writes that text back into the editor. Only canApply then
 * copies the control values onto the mapping, notifies its observers and hands it to the session.
 * open must run before any handler, because the handlers read the project, session and mapping
 * that it sets.
 */
package UI;

import Controls.ShortcutFriendlyTextArea;
import Controls.ShortcutFriendlyTextField;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.ResourceBundle;

import app.util.AppConstants;
import diagnostics.LogEntry;
import formula.Expression;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import mapping.AssignmentMapping;
import mapping.ChangeEvent;
import mapping.FieldMapping;
import mapping.MappingDefinition;
import mapping.Project;

/**
 * Controller for an Assignment Mapping.
 */
public class AssignmentMappingController extends AbstractFormView implements Initializable {
          
    /**
     * The mapping being edited, set by open; it stays null until then.
     */
    private AssignmentMapping assignment;
       
    // shared tooltip instance
    private static final Tooltip tooltip = new Tooltip();
    
    /**
     * Result of getVariableValue for the current mapping, computed at the end of open and passed
     * to the expression builder when it is opened.
     */
    private Expression.DataType2 expressionState;
    
    @FXML
    private AnchorPane paneMain;
    @FXML
    private Label lblTitle;        
    @FXML
    private VBox  paneAssignmentMapping;
    @FXML
    private ShortcutFriendlyTextArea txtExpression;
    @FXML
    private Label lblErrorAction;
    @FXML
    private ComboBox<String> cboErrorAction;
    @FXML
    private Label lblDefaultValue;
    @FXML
    private ShortcutFriendlyTextField txtDefaultValue;
    @FXML
    private Button btnApply;
    @FXML
    private Button btnValidate;
    @FXML
    private Button btnRevert;

    /**
     * Handles the [Apply] button and associated accelerator.
     * 
     * @param event
     */
    @FXML
    private void handleApply(ActionEvent event) {
        try {
            // The boolean result is not used, because the validation path already shows its own
            // error dialogs; only exceptions it does not handle reach the catch below.
            canApply();
        }catch (Exception ex) {
            UI.dialogs.Dialogs.showError(project, "Unexpected Error", ex);
        }
    }
    
    /**
     * Reverts the assignment back to its beginning state.
     * 
     * @param event 
     */
    @FXML
    private void handleRevert(ActionEvent event) {  
        try{
            // 1 = user confirmed
            if (UI.dialogs.Dialogs.confirm("Confirm Revert", "Do you want to return "
                    + "the assignment to its previous value?") == 1) {
                // Only the expression text is restored from the stored mapping; the default value
                // and error action keep whatever was edited.
                txtExpression.setText(assignment.getAssignmentText());
            }
        }catch(Exception ex){
            UI.dialogs.Dialogs.showError(project, "Unexpected Error", ex);
        }
    }
    
    /**
     * Validate the expression associated with an assignment, showing a
     * message when it is valid.
     */
    @FXML
    private void handleValidate(ActionEvent event) {
        // hasChanges both validates and replaces the editor text with the built assignment, so the
        // info message appears only when both steps succeed; a failure has already shown its own
        // error.
        if (hasChanges())
            UI.dialogs.Dialogs.showInfo("Assignment Validation", "The assignment is valid");
    }
    
    /**
     * Launches the expression builder to edit the assignment.
     */
    @FXML
    private void handleOpenExpressionBuilder(ActionEvent event) {
        // The builder stage is window-modal over this form's stage, and showAndWait blocks until
        // it closes, so the result is read only after the user has finished with it.
        Stage newStage = new Stage();               
        try {
            final FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/UI/AssignmentExpressionDialog.fxml"));
            Parent root = loader.load();
            final ExpressionBuilderController controller = loader.getController();
            Scene scene;
            scene = new Scene(root);
            newStage.setScene(scene);            
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(stage);
            controller.setStage(newStage);
            
            newStage.setTitle("Expression Builder");
            // The builder gets the project, session and expression state first, then the current
            // editor text rather than the stored assignment text.
            controller.open(project, session, expressionState);
            controller.setExpression(txtExpression.getText());
            newStage.showAndWait();

            //If changes are not cancelled
            if (!controller.isCancelled()) txtExpression.setText(controller.getExpression());
            
        } catch (Exception ex) {
            UI.dialogs.Dialogs.showError(project, "Failed to Open Query Builder Dialog", ex);
        }
    }
    
       
    @Override
    public boolean hasChanges() {
        // A separate candidate mapping is built from the control values so that a failed check
        // leaves the stored mapping untouched.
        AssignmentMapping candidate =  new AssignmentMapping(session, assignment.getTargetField(),
                                               assignment.getTargetKind(), txtExpression.getText(),
                txtDefaultValue.getText(), cboErrorAction.getValue());
        List<LogEntry> errorList = new ArrayList<>();
        if (! candidate.collectErrors(errorList, "Assignment Mapping: ")) {
            // Only the first collected entry is shown; if collectErrors adds three entries, the
            // user sees just the first message.
            UI.dialogs.Dialogs.showError("Invalid Assignment Mapping", errorList.get(0).getMessage());
            return false;
        }
        // Reached only when the candidate has no errors; applyExpression may replace the editor
        // text even though nothing is stored yet.
        return applyExpression(); 
    }
    
     /**
     * Builds the edited expression and, if successful, replaces the
     * expression text with the formatted assignment.
     * 
     * When the expression is not valid, an error message is displayed
     * and the function returns false.
     * 
     * @return true if the action was successful.
     */
    private boolean applyExpression() {
        try {
            txtExpression.setText(buildExpression()); 
            return true;
        } catch (Exception ex) {
            // The exception message is passed through project.getTargetName and the result is
            // shown; when that returns null, the exception class name, such as
            // java.lang.IllegalStateException, is shown instead.
            String msg = project.getTargetName(ex.getMessage());
            if (msg == null) {  // fall back to the exception type
                msg = ex.getClass().getName();
            }
            UI.dialogs.Dialogs.showError(project, "Invalid Assignment", msg);
            return false; 
        }
    }
  
    
    private String buildExpression() throws Exception
    {        
        // Builds from the editor text, not the stored text, using the session's data mapping
        // definition and the target kind and field of the mapping being edited.
        return project.buildAssignment(session.getDataMappingDefinition(), assignment.getTargetKind(),         
            assignment.getTargetField(), txtExpression.getText());
    }
        
    

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // nothing to do - wait until the form is actually opened...
    } 

    
    @Override
    public boolean isOwnedBy(Node n) {
        return isDescendantOf(paneMain, n);
    }
    
    // sets up the form to handle the relevant source or assignment mapping.  If the
    // field cannot be interpreted, throw an exception
    @Override
    public void open(Project project, MappingDefinition definition, FieldMapping field) throws Exception {
        
        // The shortcut binding and the error-action list are set up only when a different project
        // arrives, so reopening for another mapping in the same project does neither again.
        if (this.project != project) {
            this.project = project;                  
            //Add shortcut
            bindShortcut(btnApply.getScene(), btnApply, paneAssignmentMapping, KeyCode.A);
            cboErrorAction.setItems(FXCollections.observableArrayList(AssignmentMapping.getErrorActionNames()));
        }
             
        session = definition;        
        this.assignment = (AssignmentMapping)field;        
        txtExpression.textProperty().set(assignment.getAssignmentText());
        txtDefaultValue.textProperty().set(assignment.getDefaultValue());
        cboErrorAction.setValue(assignment.getErrorActionLabel());              
        lblTitle.textProperty().setValue(String.format("%s   [Assignment Expression Mapping]", assignment.getTargetField()));   
        
        // The default-value field is enabled only while the combo value equals "Set Default"; any
        // other choice, or no choice, disables it, and the label follows the field's disabled
        // state.
        txtDefaultValue.disableProperty().bind(Bindings.notEqual(cboErrorAction.valueProperty(), 
                new SimpleStringProperty("Set Default")));        
        lblDefaultValue.disableProperty().bind(txtDefaultValue.disableProperty());

        // Computed after the controls are filled, from the mapping just assigned.
        expressionState = getVariableValue(assignment); 
        
    }

    
    @Override
    public boolean canApply() { 
        // The mapping is changed only when validation and building succeed; by then hasChanges has
        // replaced the editor text with the built form, so that formatted text is what gets
        // stored.
        if (hasChanges()) {
            assignment.setAssignmentText(txtExpression.getText());
            assignment.setDefaultValue(txtDefaultValue.getText());
            assignment.setErrorActionName(cboErrorAction.getValue());
            assignment.notifyObservers(new ChangeEvent(assignment, ChangeEvent.ChangeKind.UPDATE));
            // Observers are notified before the session receives the updated mapping.
            session.updateAssignment(assignment);
            return true;
        } else return false;        
    }
    
    /**
     * Returns the current field being edited in the controller, or null 
     * if no field is currently selected.
     * 
     * @return fieldmapping or null
     */
    @Override
    public FieldMapping getSelectedField() {
        return assignment;
    }  
    
    @Override
    public Node getView() {
        // The expression editor is returned as this form's view node.
        return txtExpression;
    }
    
    
    @Override
    public boolean isEditable() {        
        // Returns true as soon as one of the three control values differs from the stored mapping
        // under AppConstants.equalsOrBothEmpty; for example, an unchanged expression with a new
        // default value gives true, and the remaining comparisons are skipped by short-circuiting.
        boolean changed = false;        
        changed = changed || !AppConstants.equalsOrBothEmpty(assignment.getAssignmentText(),  txtExpression.getText()); 
        changed = changed || !AppConstants.equalsOrBothEmpty(assignment.getDefaultValue(), txtDefaultValue.getText()); 
        changed = changed || !AppConstants.equalsOrBothEmpty(assignment.getErrorActionLabel(), getComboText(cboErrorAction));        
        return changed;
    }    
    
    @Override
    public synchronized void detach() {  
        super.detach();  
    }

    
    @Override
    public double getScale() {
        // Returns the main pane's preferred height.
        return paneMain.getPrefHeight();   
    }
    
    @Override
    public void update(Observable o, Object arg) {
        super.update(o, arg);
        // Only UPDATE change events reload the form; open rereads every control from the mapping,
        // discarding unapplied edits, and any exception from reopening is ignored.
        if (arg instanceof ChangeEvent && ((ChangeEvent)arg).getKind() == ChangeEvent.ChangeKind.UPDATE) {
            try {
                open(project, session, this.assignment);               
            } catch (Exception e) { }
        }
    }
}
